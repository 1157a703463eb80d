/*
 * Saves the song list to one file in the app's private files directory as a single Java-serialized
 * list of flat Item records, and rebuilds Song objects from it on load. save and load are
 * synchronized on the class, so a write and a read of the file never interleave. hasCache and
 * clear run without that lock.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.util.Log;

import com.melvitro.music.model.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 音乐库缓存
 * 歌曲列表 → 序列化写入 filesDir/library.dat。
 * 只存路径+基础元数据。
 */
public class LibraryCache {

    private static final String TAG = "LibraryCache";
    private static final String FILE = "library.dat";

    /** 可序列化的简化条目 */
    public static class Item implements Serializable {
        /**
         * The ID is fixed so that caches written earlier still deserialize while the fields stay
         * compatible; if it changes, old files fail to read and load returns null.
         */
        private static final long serialVersionUID = 1L;
        public String path, title, artist, album;
        public long duration;
        public boolean encrypted;

        public Item() {}
        public Item(Song s) {
            // A null song leaves every field at its default; save skips nulls before it gets here.
            if (s == null) return;
            path = s.path; title = s.title; artist = s.artist;
            album = s.album; duration = s.duration; encrypted = s.encrypted;
        }
        public Song toSong() {
            Song s = new Song();
            s.path = path; s.title = title; s.artist = artist;
            s.album = album; s.duration = duration; s.encrypted = encrypted;
            return s;
        }
    }

    /** 保存完整歌曲列表到缓存 */
    public static synchronized boolean save(Context ctx, List<Song> songs) {
        if (ctx == null || songs == null) return false;
        ObjectOutputStream out = null;
        try {
            List<Item> items = new ArrayList<Item>();
            for (Song s : songs) {
                // Entries without a path are dropped because load checks that each file exists by
                // its path.
                if (s == null || s.path == null) continue;
                items.add(new Item(s));
            }
            File f = new File(ctx.getFilesDir(), FILE);
            // FileOutputStream truncates the file, so each save replaces the whole previous cache.
            out = new ObjectOutputStream(new FileOutputStream(f));
            out.writeObject(items);
            out.flush();
            Log.i(TAG, "已缓存 " + items.size() + " 首");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "保存缓存失败: " + e.getMessage());
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignore) {}
        }
    }

    /** 读取缓存为 Song 列表；无缓存/损坏返回 null */
    @SuppressWarnings("unchecked")
    public static synchronized List<Song> load(Context ctx) {
        if (ctx == null) return null;
        ObjectInputStream in = null;
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            // A missing or zero-length file is treated the same as a corrupt one: the caller gets
            // null, not an empty list.
            if (!f.exists() || f.length() == 0) return null;
            in = new ObjectInputStream(new FileInputStream(f));
            Object obj = in.readObject();
            if (!(obj instanceof List)) return null;
            List<Item> items = (List<Item>) obj;
            List<Song> out = new ArrayList<Song>();
            // If the list holds anything other than Item, the cast here throws ClassCastException,
            // and the catch turns that into null.
            for (Item it : items) {
                if (it == null || it.path == null) continue;
                // 只保留仍然存在的文件，过滤掉已删除的
                if (new File(it.path).exists()) out.add(it.toSong());
            }
            Log.i(TAG, "读取缓存 " + out.size() + " 首");
            return out;
        } catch (Exception e) {
            // 缓存损坏 → 返回 null
            Log.w(TAG, "读取缓存失败: " + e.getMessage());
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
    }

    /** 是否存在缓存 */
    public static boolean hasCache(Context ctx) {
        if (ctx == null) return false;
        File f = new File(ctx.getFilesDir(), FILE);
        // Only the size is checked, so this can be true while load still returns null for an
        // unreadable file.
        return f.exists() && f.length() > 0;
    }

    /** 清空缓存 */
    public static void clear(Context ctx) {
        // A null ctx throws inside the try and is ignored, as is the result of delete.
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (f.exists()) f.delete();
        } catch (Exception ignore) {}
    }
}
