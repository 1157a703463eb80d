/*
 * Builds song lists from device storage, synchronously on the calling thread. scanAll first takes
 * MediaStore music rows, then walks the storage roots for files that DecryptUtil reports as
 * encrypted. A shared path set keeps each file once. It then drops encrypted songs when the hide
 * preference is on, sorts by display title and reports through ScanCallback. scanFolder walks one
 * chosen directory twice with a shared path set: first for encrypted files, then for any extension
 * in COMMON_EXT.
 */
package com.melvitro.music.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.melvitro.music.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 扫描工具：MediaStore 优先 + 全盘暴力扫描兜底，确保加密音频也能被找到。
 */
public class ScanUtil {

    private static final String TAG = "ScanUtil";

    /** 回调接口 */
    public interface ScanCallback {
        /**
         * In scanAll this is called once after the MediaStore phase and again for each encrypted
         * file the walk adds.
         */
        void onProgress(String scannedDir, int foundCount);
        void onFinish(List<Song> result);
    }

    /** 扫描用户所选文件夹时收录的后缀 */
    public static final String[] COMMON_EXT = {
            "mp3", "m4a", "aac", "ogg", "opus", "wma", "flac", "ape", "wav", "aiff",
            "aif", "aifc", "alac", "wv", "tta", "dsf", "dff", "tak", "mpc", "mpp",
            "shn", "ofr", "ofs", "als", "w64", "rf64", "snd", "oga", "mka", "mkv",
            "webm", "mp4", "3gp", "amr", "au", "mid", "midi", "ra", "caf", "ac3",
            "eac3", "dts", "m4b", "m4r", "oma", "aa3", "mod", "xm", "it", "s3m",
            "mgg", "mgg2", "qm2", "qmc0", "qmc2", "qmc3", "qmcflac", "mflac", "qmcogg", "ncm",
            "kgm", "kgma", "vpr"
    };

    /** 黑名单目录：这些目录走到请快速跳过 */
    private static final Set<String> SKIP_DIRS = new HashSet<String>();
    static {
        // walk matches these against absolute paths, either exactly or as a parent followed by
        // "/".
        SKIP_DIRS.add("/proc");
        SKIP_DIRS.add("/sys");
        SKIP_DIRS.add("/dev");
        SKIP_DIRS.add("/system");
        SKIP_DIRS.add("/data/data");
        SKIP_DIRS.add("/.android_secure");
        SKIP_DIRS.add("/lost.dir");
        SKIP_DIRS.add("/cache");
        SKIP_DIRS.add("/obb");
    }

    /**
     * 扫描全部音频。会先尝试 MediaStore（快），再用暴力扫描补充遗漏（含加密文件）。
     */
    public static void scanAll(final Context ctx, final ScanCallback cb) {
        List<Song> result = new ArrayList<Song>();
        final Set<String> seen = new HashSet<String>();

        // 1) MediaStore（系统收录，已识别元数据）
        List<Song> fast = scanByMediaStore(ctx);
        for (Song s : fast) {
            // Set.add returns false for a path already seen, so the first occurrence of a path
            // wins.
            if (s.path != null && seen.add(s.path)) {
                result.add(s);
            }
        }
        if (cb != null) cb.onProgress("媒体库扫描完成", result.size());

        // 2) 暴力扫描：找 MediaStore 漏掉的加密格式
        List<File> roots = storageRoots(ctx);
        for (File r : roots) {
            // seen is passed to the walk so files MediaStore already returned are not added again.
            walk(r, result, seen, cb, 0);
        }

        // 按开关隐藏加密（不可播）格式
        result = filterEncrypted(ctx, result);
        // 把过滤后剩余的 path 也加到 seen 里
        for (Song s : result) {
            if (s == null || s.path == null) continue;
            seen.add(s.path);
        }

        // 排序
        Collections.sort(result, new Comparator<Song>() {
            @Override public int compare(Song a, Song b) {
                return a.displayTitle().compareToIgnoreCase(b.displayTitle());
            }
        });
        if (cb != null) cb.onFinish(result);
    }

    /**
     * 按"加密文件隐藏"开关，过滤掉（或保留）加密文件。
     *   - 开关开（或无法读取）→ 过滤掉加密文件
     *   - 开关关 → 保留全部
     */
    public static List<Song> filterEncrypted(Context ctx, List<Song> in) {
        if (in == null) return new ArrayList<Song>();
        boolean hidden;
        // Filtering is on when ctx is null, when the preference is set, or when reading it throws.
        try { hidden = ctx == null || PrefsUtil.isHideEncrypted(ctx); }
        catch (Exception ignored) { hidden = true; }
        // With filtering off, the same list instance comes back, including any null songs; with it
        // on, a new list without them is returned.
        if (!hidden) return in;
        List<Song> keep = new ArrayList<Song>(in.size());
        int dropped = 0;
        for (Song s : in) {
            if (s == null || s.path == null) continue;
            boolean enc;
            // A failed detection counts as not encrypted, so the song is kept.
            try { enc = DecryptUtil.isEncrypted(s.path); } catch (Exception e) { enc = false; }
            if (enc) dropped++;
            else keep.add(s);
        }
        if (dropped > 0) {
            android.util.Log.i(TAG, "已隐藏 " + dropped + " 首加密音频（无法播放）");
        }
        return keep;
    }

    /** 加密扩展名集合 */
    private static boolean isEncExt(String ext) {
        if (ext == null) return false;
        // Lowercases the extension first, so "NCM" and "ncm" both match.
        ext = ext.toLowerCase();
        return ext.equals("ncm") || ext.equals("qmc") || ext.equals("qmc0") || ext.equals("qmc3")
                || ext.equals("qmcflac") || ext.equals("qmcogg") || ext.equals("mgg")
                || ext.equals("mflac") || ext.equals("mg3d") || ext.equals("mgf")
                || ext.equals("kgm") || ext.equals("vpr") || ext.equals("kwm");
    }

    /** 用 MediaStore 快速取一波 */
    private static List<Song> scanByMediaStore(Context ctx) {
        List<Song> out = new ArrayList<Song>();
        Cursor c = null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            String[] proj = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE
            };
            // Only rows flagged as music are returned, and they come back sorted by title.
            String sel = MediaStore.Audio.Media.IS_MUSIC + "!=0";
            c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    proj, sel, null, MediaStore.Audio.Media.TITLE + " ASC");
            if (c == null) return out;
            int iData = c.getColumnIndex(MediaStore.Audio.Media.DATA);
            int iTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int iArtist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int iAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int iDur = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int iSize = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
            while (c.moveToNext()) {
                // If the DATA column is missing, every row is skipped, because no path can be
                // built.
                String path = iData >= 0 ? c.getString(iData) : null;
                if (path == null) continue;
                File f = new File(path);
                // Rows whose file no longer exists on disk are dropped.
                if (!f.exists()) continue;
                String title = iTitle >= 0 ? c.getString(iTitle) : null;
                String artist = iArtist >= 0 ? c.getString(iArtist) : null;
                String album = iAlbum >= 0 ? c.getString(iAlbum) : null;
                long dur = iDur >= 0 ? c.getLong(iDur) : 0L;
                // The file length is used only when the SIZE column is absent.
                long sz = iSize >= 0 ? c.getLong(iSize) : f.length();
                String ext = DecryptUtil.extOf(path);
                // The known extension list decides first; only otherwise is the file content
                // probed through DecryptUtil.isEncrypted.
                boolean enc = (ext != null && isEncExt(ext));
                if (!enc) {
                    try { enc = DecryptUtil.isEncrypted(path); } catch (Exception ignored) {}
                }
                Song s = new Song(path, title, artist, album, dur, sz, enc);
                s.ext = ext;
                out.add(s);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "MediaStore 扫描失败: " + e.getMessage());
        } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) {}
        }
        return out;
    }

    /** 递归遍历文件树 */
    private static void walk(File dir, List<Song> result, Set<String> seen,
                             ScanCallback cb, int depth) {
        if (dir == null || !dir.isDirectory()) return;
        // The root is depth 0, so directories down to depth 8 are listed.
        if (depth > 8) return; // 防止极深递归
        String abs = dir.getAbsolutePath();
        // 跳过黑名单目录
        for (String s : SKIP_DIRS) {
            // The "/" suffix keeps "/systemx" from matching "/system" while "/system/app" still
            // matches.
            if (abs.equals(s) || abs.startsWith(s + "/")) return;
        }
        // 跳过隐藏系统目录（带 . 开头）
        String name = dir.getName();
        // Also applies to the starting directory, so a root whose name begins with "." yields
        // nothing.
        if (name.startsWith(".")) return;

        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                walk(f, result, seen, cb, depth + 1);
            } else if (f.isFile()) {
                String path = f.getAbsolutePath();
                String ext = DecryptUtil.extOf(path);
                // Only files DecryptUtil reports as encrypted pass; plain audio is left to the
                // MediaStore phase.
                boolean isMusic = DecryptUtil.isEncrypted(path);
                // 只扫描加密格式（普通 mp3/flac 已在 MediaStore 扫过）
                if (!isMusic) continue;
                if (!seen.add(path)) continue;
                // 构造简单的 Song
                String baseName = f.getName();
                int dotIdx = baseName.lastIndexOf('.');
                // dotIdx > 0 keeps a name such as ".ncm" whole instead of making it empty.
                String strip = dotIdx > 0 ? baseName.substring(0, dotIdx) : baseName;
                String title = strip;
                String artist = "未知歌手";
                // "A - B.ncm" gives artist "A" and title "B", and "a-b-c.kgm" gives artist "a" and
                // title "b-c" because of the limit of 2 parts.
                if (strip.contains(" - ")) {
                    String[] arr = strip.split(" - ", 2);
                    artist = arr[0].trim(); title = arr[1].trim();
                } else if (strip.contains("-")) {
                    String[] arr = strip.split("-", 2);
                    artist = arr[0].trim(); title = arr[1].trim();
                }
                Song s = new Song(path, title, artist, "", 0L, f.length(), true);
                s.ext = ext;
                result.add(s);
                // Reports the parent directory's name with the running total.
                if (cb != null) cb.onProgress(dir.getName(), result.size());
            }
        }
    }

    /** 收集所有可访问的存储根目录 */
    private static List<File> storageRoots(Context ctx) {
        List<File> roots = new ArrayList<File>();
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext != null && ext.exists()) roots.add(ext);
        } catch (Exception ignored) {}
        try {
            // 可能有多个外部存储
            File[] ds = ctx.getExternalFilesDirs(null);
            if (ds != null) {
                for (File d : ds) {
                    if (d != null) {
                        // 从 app 私有目录向上找到存储卷的根
                        File mainRoot = d;
                        // Climbs at most four parents, stopping at a /storage/X path. For example,
                        // /storage/emulated/0/Android/data/<package>/files climbs four times and
                        // ends at /storage/emulated/0.
                        for (int i = 0; i < 4; i++) {
                            if (mainRoot == null) break;
                            String abs = mainRoot.getAbsolutePath();
                            // 检查是否到了 /storage/xxxx 这一级
                            if (abs.startsWith("/storage/") && abs.split("/").length <= 3) {
                                break;
                            }
                            mainRoot = mainRoot.getParentFile();
                        }
                        // File.equals compares paths, so a volume root already added from the
                        // primary directory is not listed twice.
                        if (mainRoot != null && mainRoot.isDirectory() && !roots.contains(mainRoot)) {
                            roots.add(mainRoot);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // 兜底：直接扫 /sdcard
        if (roots.isEmpty()) {
            // Used only when neither source gave a usable root.
            File f = new File("/sdcard");
            if (f.exists()) roots.add(f);
        }
        return roots;
    }

    /** 扫指定目录（用户手动选文件夹时） */
    public static List<Song> scanFolder(File dir) {
        List<Song> result = new ArrayList<Song>();
        if (dir == null || !dir.isDirectory()) return result;
        Set<String> seen = new HashSet<String>();
        // The walk adds encrypted files and applies the depth, skip-list and hidden-directory
        // rules; walkCommon applies none of those limits.
        walk(dir, result, seen, null, 0);
        // 同时也扫描普通音频文件
        walkCommon(dir, result, seen);
        Collections.sort(result, new Comparator<Song>() {
            @Override public int compare(Song a, Song b) {
                return a.displayTitle().compareToIgnoreCase(b.displayTitle());
            }
        });
        return result;
    }

    /** 用户显式选的文件夹里，把所有 COMMON_EXT 也纳入（不只是加密格式） */
    private static void walkCommon(File dir, List<Song> result, Set<String> seen) {
        if (dir == null || !dir.isDirectory()) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                walkCommon(f, result, seen);
            } else {
                String ext = DecryptUtil.extOf(f.getName());
                boolean isMusic = false;
                for (String e : COMMON_EXT) {
                    if (e.equals(ext)) { isMusic = true; break; }
                }
                if (!isMusic) continue;
                String path = f.getAbsolutePath();
                if (!seen.add(path)) continue;
                String strip = stripExt(f.getName());
                // Plain files get the placeholder artist and no dash splitting, and they are
                // flagged not encrypted even if DecryptUtil would say otherwise.
                Song s = new Song(path, strip, "未知歌手", "", 0L, f.length(), false);
                s.ext = ext;
                result.add(s);
            }
        }
    }

    private static String stripExt(String name) {
        int i = name.lastIndexOf('.');
        // A leading dot alone does not count as an extension.
        return i > 0 ? name.substring(0, i) : name;
    }

    /** 辅助：格式化时长 */
    public static String formatDuration(long ms) {
        // Minutes are not capped at 59: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
        if (ms <= 0) return "--:--";
        long s = ms / 1000;
        long m = s / 60;
        s = s % 60;
        return String.format("%02d:%02d", m, s);
    }
}
