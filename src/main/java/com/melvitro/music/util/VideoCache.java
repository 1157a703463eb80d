/*
 * Persists the video library list as one Java-serialized ArrayList in the app's private files
 * directory. save replaces that file, and load reads it back, dropping entries whose files no
 * longer exist. has only checks that a non-empty file is present, and clear deletes it. Failures
 * are logged or swallowed and reported as null or false rather than thrown.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.util.Log;

import com.melvitro.music.model.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频库的本地缓存工具。
 *
 * 读取时会校验文件是否仍然存在，不存在的条目会被丢弃。
 *
 * 缓存格式：Java 序列化的 ArrayList<Video>，
 * 读取失败（如类结构变动导致反序列化异常）时视为无缓存。
 */
public class VideoCache {
    private static final String TAG = "VideoCache";
    private static final String FILE = "video_cache.dat";

    /**
     * Does not read the contents, so true does not guarantee that load will succeed.
     */
    public static boolean has(Context c) {
        if (c == null) return false;
        File f = new File(c.getFilesDir(), FILE);
        return f.exists() && f.length() > 0;
    }

    @SuppressWarnings("unchecked")
    public static List<Video> load(Context c) {
        // Null means no usable cache: no context, no file, or any read or cast failure. An empty
        // list means the cache was read but no entry survived the filter.
        if (c == null) return null;
        File f = new File(c.getFilesDir(), FILE);
        if (!f.exists()) return null;
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(f);
            in = new ObjectInputStream(fis);
            List<Video> l = (List<Video>) in.readObject();
            List<Video> ok = new ArrayList<>();
            for (Video v : l) {
                // Drops null items, items without a path and items whose file is gone; the cache
                // file itself is left unchanged.
                if (v != null && v.path != null && new File(v.path).exists()) {
                    ok.add(v);
                }
            }
            return ok;
        } catch (Exception e) {
            Log.w(TAG, "读缓存失败: " + e.getMessage());
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
        }
    }

    public static boolean save(Context c, List<Video> list) {
        if (c == null || list == null) return false;
        ObjectOutputStream out = null;
        try {
            File f = new File(c.getFilesDir(), FILE);
            out = new ObjectOutputStream(new FileOutputStream(f));
            // Copying into an ArrayList makes the stored object an ArrayList whatever list type
            // the caller passed, which matches load's cast. A non-serializable element throws
            // here, and save returns false.
            out.writeObject(new ArrayList<>(list));
            out.close();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "写缓存失败: " + e.getMessage());
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }

    public static void clear(Context c) {
        if (c == null) return;
        try {
            File f = new File(c.getFilesDir(), FILE);
            if (f.exists()) f.delete();
        } catch (Exception ignored) {
        }
    }
}
