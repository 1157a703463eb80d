/*
 * Writes an empty .nomedia file into the app's internal, cache and external storage directories so
 * media scanners skip them. apply walks a fixed list of locations through mark, which acts only on
 * directories that already exist and never creates them. ensureDir creates a directory first, then
 * marks it. countMarked reports how many of a subset of those locations carry the marker. apply,
 * mark and ensureDir catch exceptions rather than propagate them.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NoMediaGuard
 * <p>
 * 统一为应用自身目录下写入 .nomedia 标记，阻止媒体扫描器
 * （系统 MediaScanner / 第三方音乐库）遍历这些目录。
 * <p>
 * 设计要点：
 * <ul>
 *   <li>幂等：已存在则跳过，绝不重复写文件</li>
 *   <li>安全：失败只警告、绝不抛出，不影响主流程</li>
 *   <li>覆盖面：内部私有目录、外部 Files 目录、所有外部副本目录、缓存目录</li>
 * </ul>
 */
public class NoMediaGuard {

    private static final String TAG = "NoMediaGuard";
    private static final String NOMEDIA = ".nomedia";

    /** 为应用所有可能产生大量小文件的目录打 .nomedia 标记 */
    public static void apply(Context ctx) {
        if (ctx == null) return;
        try {
            // 内部私有目录及专辑图、歌词、PCM 缓存子目录
            mark(ctx.getFilesDir());
            // These subdirectories are marked only if something else already created them, since
            // mark returns false for missing paths.
            mark(new File(ctx.getFilesDir(), "albumart"));
            mark(new File(ctx.getFilesDir(), "lrc"));
            mark(ctx.getCacheDir());
            mark(new File(ctx.getCacheDir(), "pcm"));

            // 外部应用专属 Files 目录及崩溃日志子目录
            File extFiles = ctx.getExternalFilesDir(null);
            if (extFiles != null) {
                mark(extFiles);
                mark(new File(extFiles, "crash"));
            }

            // 外部所有副本目录（Android 4.4+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The array can hold null entries for unavailable volumes, and it repeats the
                // primary directory marked above. mark's existence check turns that repeat into a
                // no-op.
                File[] extDirs = ctx.getExternalFilesDirs(null);
                if (extDirs != null) {
                    for (File d : extDirs) {
                        if (d != null) mark(d);
                    }
                }
            }

            // 外部缓存
            File extCache = ctx.getExternalCacheDir();
            if (extCache != null) mark(extCache);

            // 外部存储根目录下的 TRMusic 文件夹
            try {
                // A separate try means a failure reaching shared external storage is swallowed
                // without the outer warning. The folder is marked only if it already exists.
                File trMusic = new File(Environment.getExternalStorageDirectory(), "TRMusic");
                if (trMusic.exists()) mark(trMusic);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.w(TAG, "应用 .nomedia 失败: " + e.getMessage());
        }
    }

    /**
     * 在指定目录写入 .nomedia 标记。
     * @return true 表示目录已存在标记（含本次写入成功与之前已存在）
     */
    public static boolean mark(File dir) {
        if (dir == null) return false;
        try {
            if (!dir.exists()) return false;
            if (!dir.isDirectory()) return false;
            File flag = new File(dir, NOMEDIA);
            // An existing marker returns true without being rewritten, so repeated calls cost only
            // an existence check.
            if (flag.exists()) return true;
            // 写入一个空文件作为标记
            new FileOutputStream(flag).close();
            return true;
        } catch (Exception e) {
            // 静默失败，磁盘满/只读等场景不影响主流程
            return false;
        }
    }

    /**
     * 在目录不存在时先创建它，再写入标记。
     * 适合在首次需要往新目录写文件前调用。
     */
    public static File ensureDir(File dir) {
        if (dir == null) return null;
        try {
            // The mkdirs result is ignored, and dir is returned even if creation failed, so
            // callers must check it themselves.
            if (!dir.exists()) dir.mkdirs();
            if (dir.isDirectory()) mark(dir);
            return dir;
        } catch (Exception e) {
            return dir;
        }
    }

    /** 返回应用目录中已有 .nomedia 标记的数量 */
    public static int countMarked(Context ctx) {
        if (ctx == null) return 0;
        int n = 0;
        // Only these six locations are checked, fewer than apply marks (no pcm, crash, extra
        // volumes or shared folder). Null external dirs are skipped, so the count ranges from 0 to
        // 6.
        File[] list = {
            ctx.getFilesDir(),
            new File(ctx.getFilesDir(), "albumart"),
            new File(ctx.getFilesDir(), "lrc"),
            ctx.getCacheDir(),
            ctx.getExternalFilesDir(null),
            ctx.getExternalCacheDir(),
        };
        for (File d : list) {
            if (d != null && new File(d, NOMEDIA).exists()) n++;
        }
        return n;
    }
}
