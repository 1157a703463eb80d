/*
 * Collects local video files into Video lists and formats their durations and sizes for display.
 * scanAll first reads rows from the MediaStore video table. It then walks every directory returned
 * by storageRoots, sharing one path set so that a file found by both passes is listed once.
 * Finally it sorts the list and hands it to the callback. scanFolder runs only the directory walk
 * on one folder, and enrich fills a single Video's missing fields from the file itself. Directory
 * pruning depends on the SKIP_DIRS and SKIP_NAMES sets filled in the static block, which
 * shouldSkip checks on every directory visited.
 */
package com.melvitro.music.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.melvitro.music.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地视频扫描工具
 * <p>
 * 两层扫描策略：
 * <ul>
 *   <li>Layer 1 — {@link MediaStore}：覆盖系统相册、相机拍摄、下载等"已入库"视频</li>
 *   <li>Layer 2 — 目录枚举 + 扩展名匹配 + 魔数嗅探：补全 MediaStore 未索引的视频</li>
 * </ul>
 *
 * <p>线程模型：
 * <ul>
 *   <li>{@link #scanAll} 必须在非主线程调用，{@link ScanCallback} 在调用线程上直接回调。
 *       {@link MediaMetadataRetriever} 也不能在主线程跑。</li>
 *   <li>{@link #scanFolder} 与 {@link #enrich} 同样是耗时/阻塞 IO，
 *       请在后台线程上调用</li>
 * </ul>
 */
public class VideoScanUtil {

    private static final String TAG = "VideoScanUtil";

    /** 扫描深度上限，防止符号链接或畸形目录造成无限递归 */
    private static final int MAX_DEPTH = 10;

    /** 视频文件最小体积（30 KB），小于此大小的文件不纳入结果 */
    private static final long MIN_VIDEO_SIZE = 30 * 1024L;

    /** 仅对"无扩展名"或"扩展名不在白名单"的候选文件做魔数探测时使用的更高阈值（200 KB），
     *  避免对海量图片/文本文件发起读取造成卡顿 */
    private static final long MIN_SNIFF_SIZE = 200 * 1024L;

    /** 黑名单目录：直接跳过，避免无意义递归 */
    private static final Set<String> SKIP_DIRS = new HashSet<>();
    /** 黑名单目录名（路径任意位置命中即跳过） */
    private static final Set<String> SKIP_NAMES = new HashSet<>();

    static {
        // 完整系统根目录黑名单
        SKIP_DIRS.add("/proc");
        // shouldSkip matches these entries as whole path prefixes, so "/sys" skips "/sys" and
        // "/sys/kernel" but not "/system/app" (that one is caught by its own "/system" entry).
        SKIP_DIRS.add("/sys");
        SKIP_DIRS.add("/dev");
        SKIP_DIRS.add("/system");
        SKIP_DIRS.add("/data/data");
        SKIP_DIRS.add("/.android_secure");
        SKIP_DIRS.add("/lost.dir");
        SKIP_DIRS.add("/cache");
        SKIP_DIRS.add("/obb");

        // 路径中包含这些目录名时跳过（缩略图 / 缓存 / 隐藏系统目录 等）
        SKIP_NAMES.add(".thumbnails");
        // These names are matched only as whole, case-sensitive path segments: "/a/.cache/b" is
        // skipped, but "/a/.cachex" is not, and ".Temp" does not match ".temp".
        SKIP_NAMES.add(".thumbcache");
        SKIP_NAMES.add(".cache");
        SKIP_NAMES.add(".Temp");
        SKIP_NAMES.add("CodeCache");
        SKIP_NAMES.add("app_webview");
        SKIP_NAMES.add("app_textures");
        SKIP_NAMES.add("shared_prefs");
        SKIP_NAMES.add("databases");
        SKIP_NAMES.add("no_backup");

        // VCS 目录
        SKIP_NAMES.add(".git");
        SKIP_NAMES.add(".svn");
    }

    /**
     * 进度回调（在扫描线程上触发）
     */
    public interface ScanCallback {
        /**
         * 扫描完成
         *
         * @param result 完整结果（已按标题字典序排序）
         */
        void onFinish(List<Video> result);

        /**
         * 每扫出若干个视频时触发一次
         *
         * @param currentDir 当前正在扫描的目录或阶段描述
         * @param count      至此累计找到的视频数
         */
        void onProgress(String currentDir, int count);
    }

    // ==================== 公开 API ====================

    /**
     * 全盘深度扫描，回调在调用线程上执行
     * <p>
     * <b>警告：</b>必须在非主线程调用。
     *
     * @param ctx      Context
     * @param callback 进度回调，可为 null
     */
    public static void scanAll(Context ctx, ScanCallback callback) {
        // Both layers share result and seen. MediaStore rows are keyed by their DATA string and
        // walked files by their absolute path, so a file is deduplicated only when the two strings
        // are equal.
        List<Video> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // Layer 1: MediaStore —— 系统相册/相机/下载等已入库视频，速度快、覆盖广
        List<Video> fromMs = scanByMediaStore(ctx);
        for (Video v : fromMs) {
            // Rows with no path are dropped. When MediaStore returns the same path twice, the
            // first row wins.
            if (v.path != null && seen.add(v.path)) {
                result.add(v);
            }
        }
        if (callback != null) {
            // This first progress report carries the number of videos taken from MediaStore alone.
            callback.onProgress("媒体库扫描完成", result.size());
        }

        // Layer 2: 目录枚举兜底 —— 补全 MediaStore 未索引的视频（如微信私有目录、网盘下载等）
        for (File root : storageRoots()) {
            // Roots can nest (for example, a public Movies directory also lies under the storage
            // root), so a directory may be traversed twice. The seen check inside walk still adds
            // each absolute path only once.
            walk(root, result, seen, callback, 0);
        }

        // 排序：标题 A→Z 忽略大小写
        sort(result);

        if (callback != null) {
            // The callback receives the same list object that was filled and sorted above.
            callback.onFinish(result);
        }
    }

    /**
     * 扫描指定文件夹（同步，耗时操作）
     * <p>
     * 调用方需要自己丢到后台线程；扫描完成后请在主线程更新 UI。
     *
     * @param folder 要扫描的目录对象
     */
    public static List<Video> scanFolder(File folder) {
        List<Video> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A null argument or one that is not a directory yields an empty list.
        if (folder == null || !folder.isDirectory()) return result;
        // A fresh seen set and a null callback are used, so there is no MediaStore deduplication
        // and no progress reporting.
        walk(folder, result, seen, null, 0);
        sort(result);
        return result;
    }

    /**
     * 按标题字典序排序（忽略大小写）
     */
    private static void sort(List<Video> result) {
        Collections.sort(result, new Comparator<Video>() {
            @Override
            public int compare(Video a, Video b) {
                // displayTitle must return a non-null value for every element, otherwise
                // compareToIgnoreCase throws and the sort aborts.
                return a.displayTitle().compareToIgnoreCase(b.displayTitle());
            }
        });
    }

    /**
     * 使用 MediaMetadataRetriever 读取单个视频的时长与分辨率
     * <p>
     * <b>警告：</b>该方法是阻塞 IO，必须在后台线程调用，切勿在主线程中直接调用。
     */
    public static void enrich(Video v) {
        // A null video or null path returns without touching any field.
        if (v == null || v.path == null) return;
        MediaMetadataRetriever r = null;
        try {
            r = new MediaMetadataRetriever();
            r.setDataSource(v.path);
            // Only unset fields (zero or negative numbers, null or empty title) are filled, so
            // values already taken from MediaStore are kept. An unparsable string leaves the field
            // unchanged.
            if (v.duration <= 0) {
                String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (d != null) {
                    try {
                        v.duration = Long.parseLong(d);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Both dimensions are re-read if either one is missing. Each is parsed separately, so
            // one can be set while the other stays unchanged.
            if (v.width <= 0 || v.height <= 0) {
                String w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (w != null) try {
                    v.width = Integer.parseInt(w);
                } catch (Exception ignored) {
                }
                if (h != null) try {
                    v.height = Integer.parseInt(h);
                } catch (Exception ignored) {
                }
            }
            if (v.title == null || v.title.isEmpty()) {
                String t = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (t != null && !t.isEmpty()) v.title = t;
            }
        } catch (Exception e) {
            Log.w(TAG, "读取元信息失败: " + e.getMessage());
        } finally {
            // The release call sits in finally, so the retriever is freed on both the success and
            // the failure paths.
            if (r != null) {
                try {
                    r.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // ==================== 内部：MediaStore 查询 ====================

    private static List<Video> scanByMediaStore(Context ctx) {
        List<Video> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.RESOLUTION,
            };
            // The ASC order only decides which of two rows with the same path is kept first in
            // scanAll, because scanAll re-sorts the final list.
            cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null, null,
                    MediaStore.Video.Media.TITLE + " ASC");
            // A null cursor yields an empty list rather than an error.
            if (cursor == null) return result;

            // getColumnIndex returns -1 for an absent column. Each read below is guarded and falls
            // back: the title comes from the file name, the duration becomes 0 and the size
            // becomes the file length.
            int colData = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int colTitle = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            int colDur = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            int colSize = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            int colW = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
            int colH = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);

            while (cursor.moveToNext()) {
                try {
                    String path = colData >= 0 ? cursor.getString(colData) : null;
                    if (path == null) continue;
                    File f = new File(path);
                    // Rows whose file no longer exists or is empty are skipped, so stale index
                    // entries never reach the result.
                    if (!f.exists() || f.length() <= 0) continue;

                    Video v = new Video();
                    v.path = path;
                    v.title = colTitle >= 0 ? cursor.getString(colTitle) : stripExt(f.getName());
                    v.duration = colDur >= 0 ? cursor.getLong(colDur) : 0;
                    v.size = colSize >= 0 ? cursor.getLong(colSize) : f.length();
                    // The extension always comes from the file name, not from a MediaStore column.
                    v.ext = extOf(f.getName());
                    if (colW >= 0) v.width = cursor.getInt(colW);
                    if (colH >= 0) v.height = cursor.getInt(colH);
                    // The per-row try lets one bad row be skipped without ending the loop.
                    result.add(v);
                } catch (Exception ignored) {
                    // 单行错误跳过，不影响整体
                }
            }
        } catch (Exception e) {
            // When the query itself fails, the rows collected so far are still returned.
            Log.w(TAG, "MediaStore 查询失败: " + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    // ==================== 内部：目录遍历 ====================

    /**
     * 递归遍历目录，收集视频文件并通过回调汇报进度
     *
     * @param dir      当前待遍历目录
     * @param result   累计结果列表（调用方负责线程安全）
     * @param seen     已发现视频的绝对路径集合，用于与 MediaStore 结果去重
     * @param callback 进度回调，可为 null
     * @param depth    当前递归深度（0 = 起点根目录）
     */
    private static void walk(File dir, List<Video> result, Set<String> seen,
                             ScanCallback callback, int depth) {
        // The root is depth 0 and anything deeper than MAX_DEPTH is refused. So root/d1/…/d10 is
        // listed, while d11 inside it is not.
        if (dir == null || !dir.isDirectory() || depth > MAX_DEPTH) return;
        String path = dir.getAbsolutePath();
        if (shouldSkip(path)) return;

        // listFiles returns null for unreadable directories, and those are skipped silently.
        File[] entries = dir.listFiles();
        if (entries == null) return;

        // per-directory 流（HLS/DASH）检测：若本层同时存在 .m3u8/.mpd 等索引文件，
        // 则其同级 .ts/.m4s/.m4v 分片文件不独立纳入列表，避免分片碎片污染播放列表
        boolean inStreamDir = false;
        // This first pass sets the flag before any file is judged, so the fragment filter works
        // whatever order the entries are listed in.
        for (File e : entries) {
            if (e != null && e.isFile()) {
                String nl = e.getName().toLowerCase();
                if (nl.endsWith(".m3u8") || nl.endsWith(".mpd")
                        || nl.endsWith(".f4m") || nl.endsWith(".ism")) {
                    inStreamDir = true;
                    break;
                }
            }
        }

        for (File entry : entries) {
            if (entry.isDirectory()) {
                // Subdirectories are walked immediately, in listing order. inStreamDir applies
                // only to the files at this level.
                walk(entry, result, seen, callback, depth + 1);
                continue;
            }

            String name = entry.getName();
            long size = entry.length();
            // Zero-length files are skipped before any extension check or read.
            if (size <= 0) continue;

            // 流目录中，分片文件不单独纳入
            if (inStreamDir) {
                String nl = name.toLowerCase();
                if (nl.endsWith(".ts") || nl.endsWith(".m4s") || nl.endsWith(".m4v")) continue;
            }

            // 白名单扩展名直接放行（基于可信扩展名不需要魔数探测）；
            // 其余文件（无扩展名 / 扩展名不在白名单）先过 200 KB 大小过滤，
            // 再对剩余候选执行魔数探测，避免对海量小文件（图片/文本/logcat 等）发起无谓 I/O
            boolean canPlay = VideoFormatUtil.isVideoExt(name);
            // Files without a whitelisted extension are sniffed only from 200 KB upward. For
            // example, a 150 KB file with an unknown extension is dropped without being read.
            if (!canPlay && size >= MIN_SNIFF_SIZE) {
                if (VideoFormatUtil.sniff(entry) != null) canPlay = true;
            }
            if (!canPlay) continue;

            // 最小体积保护：小于 30 KB 的文件直接过滤（播放列表本身很小，不受此限）
            if (size < MIN_VIDEO_SIZE && !VideoFormatUtil.isManifestExt(name)) continue;

            // Files reaching here are at least 30 KB or have a manifest extension: a 10 KB .m3u8
            // passes, a 10 KB .mp4 does not.
            String key = entry.getAbsolutePath();
            // A false return means MediaStore or an earlier root already supplied this exact
            // absolute path.
            if (!seen.add(key)) continue;

            Video v = new Video();
            v.path = key;
            v.title = stripExt(name);
            v.size = size;
            v.ext = extOf(name);
            // sniff runs again for every accepted file, including whitelisted ones. A non-empty
            // result replaces the extension taken from the name.
            String detected = VideoFormatUtil.sniff(entry);
            if (detected != null && !detected.isEmpty()) {
                v.ext = detected;
            }
            result.add(v);

            // 每 20 个回调一次，避免频繁回调影响扫描吞吐
            if (callback != null && result.size() % 20 == 0) {
                // The count includes MediaStore entries, so with 37 found there the next report
                // fires when the total reaches 40. The directory reported is the one being listed,
                // not a subdirectory.
                callback.onProgress(path, result.size());
            }
        }
    }

    private static boolean shouldSkip(String path) {
        // A null path counts as skipped.
        if (path == null) return true;
        for (String base : SKIP_DIRS) {
            // Appending "/" stops prefix collisions, so "/cache" does not skip "/cachedfiles".
            if (path.equals(base) || path.startsWith(base + "/")) return true;
        }
        for (String name : SKIP_NAMES) {
            // The name can appear either as a middle segment or as the final directory itself.
            if (path.contains("/" + name + "/") || path.endsWith("/" + name)) return true;
        }
        return false;
    }

    // ==================== 内部：存储根目录枚举 ====================

    /**
     * 返回手机主要视频分布目录列表
     * <p>
     * 由系统公共目录、内置存储下的常见视频目录、内置存储根以及外置挂载点合并去重而成。
     * 目录不存在或不是目录会被跳过。
     */
    private static List<File> storageRoots() {
        // This seen set holds canonical root paths and is separate from the file-level set used in
        // scanAll.
        List<File> roots = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // 1. 系统公共目录：多数设备映射到 /storage/emulated/0/
        addRoot(roots, seen, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
        addRoot(roots, seen, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        addRoot(roots, seen, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        addRoot(roots, seen, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

        // 2. 内置存储根下的常见视频目录
        File primary = Environment.getExternalStorageDirectory();
        // The app-specific subdirectories are tried only when the primary storage directory
        // exists. Missing ones are then dropped by addRoot.
        if (primary != null && primary.exists()) {
            String[][] subPaths = {
                    {"tencent", "MicroMsg"},
                    {"tencent", "MobileQQ"},
                    {"Tencent", "MicroMsg"},
                    {"Tencent", "MobileQQ"},
                    {"Android", "data", "com.tencent.mm"},
                    {"Android", "data", "com.tencent.mobileqq"},
                    {"DCIM", "Camera"},
                    {"Movies"},
                    {"Video"},
                    {"Videos"},
                    {"Download"},
                    {"Downloads"},
                    {"BaiduNetdisk"},
                    {"Quark"},
                    {"quark"},
                    {"UCdownloads"},
                    {"Xunlei"},
                    {"Thunder"},
                    {"douyin"},
                    {"Douyin"},
                    {"aweme"},
                    {"ksvideo"},
                    {"kuaishou"},
                    {"Bilibili"},
                    {"bilibili"},
                    {"Youku"},
                    {"iqiyi"},
                    {"QQLive"},
            };
            for (String[] sub : subPaths) {
                File target = primary;
                // Each array is joined part by part, so {"Android","data","com.tencent.mm"}
                // becomes primary/Android/data/com.tencent.mm.
                for (String part : sub) target = new File(target, part);
                addRoot(roots, seen, target);
            }
        }

        // 3. 兜底：根存储本身也纳入（walk 的黑名单会跳过无关目录）
        addRoot(roots, seen, primary);

        // 4. 外置 SD 卡 / USB / OTG：先 /storage/* 枚举，再 /mnt/* 常见挂载点
        for (File m : externalMounts()) addRoot(roots, seen, m);

        return roots;
    }

    private static void addRoot(List<File> roots, Set<String> seen, File dir) {
        // Null, missing or non-directory candidates are ignored.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        String key;
        try {
            // The canonical path resolves links, so two paths that lead to the same directory
            // collapse into one root. The absolute path is the fallback if resolution throws.
            key = dir.getCanonicalPath();
        } catch (Exception e) {
            key = dir.getAbsolutePath();
        }
        // The first path added for a given directory wins, and later aliases are dropped.
        if (!seen.add(key)) return;
        roots.add(dir);
    }

    /**
     * 枚举外置 / 物理外置存储挂载点（SD 卡、OTG、USB）。
     * <p>
     * 先读取 /storage 下非内置卡的子目录；
     * 再探测若干常见外置路径，取存在且可读的目录。
     */
    private static List<File> externalMounts() {
        List<File> result = new ArrayList<>();
        // 从 /storage 枚举：所有卷（内置 + 物理 SD 卡）都在其下
        try {
            File storage = new File("/storage");
            File[] vols = storage.listFiles();
            // listFiles returns null if /storage cannot be listed, in which case only the probe
            // paths below are tried.
            if (vols != null) {
                for (File v : vols) {
                    if (!v.isDirectory()) continue;
                    String n = v.getName();
                    // 跳过 emulated（内置卡的别名）与 self
                    if ("emulated".equals(n) || "self".equals(n)) continue;
                    // 收录以 sd / usb 开头的卷，或其他可读的卷
                    if (n.toLowerCase().startsWith("sd") || n.toLowerCase().startsWith("usb")
                            || v.canRead()) {
                        // Volumes whose names start with sd or usb are added even when unreadable.
                        // walk then returns early on them because listFiles gives null.
                        result.add(v);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // 直接探测少数厂商外置路径
        String[] mntProbe = {
                "/mnt/sdcard", "/mnt/extsd", "/mnt/ext_sd", "/mnt/usb",
                "/mnt/udisk", "/storage/sdcard1", "/storage/extSdCard",
                "/storage/usbdisk"
        };
        for (String p : mntProbe) {
            File f = new File(p);
            // A probe may duplicate a /storage volume; addRoot removes repeats by canonical path.
            if (f.exists() && f.isDirectory() && f.canRead()) result.add(f);
        }
        return result;
    }

    // ==================== 工具方法 ====================

    /**
     * 返回文件扩展名（小写、不带点），无扩展名返回空串
     */
    public static String extOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading-dot name such as ".mp4" as having no extension. "a.MP4" gives
        // "mp4", and "a." gives "".
        if (dot > 0) return name.substring(dot + 1).toLowerCase();
        return "";
    }

    /**
     * 去掉扩展名后的文件名（原文）
     */
    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        // This uses the same dot rule as extOf: "clip.v2.mp4" gives "clip.v2", and ".hidden" stays
        // ".hidden". The name must be non-null.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 格式化时长（毫秒 → {@code H:mm:ss} 或 {@code mm:ss}）
     */
    public static String formatDuration(long ms) {
        // Zero or negative durations show a placeholder instead of "00:00".
        if (ms <= 0) return "--:--";
        // Milliseconds are truncated to whole seconds. 3725999 ms becomes 3725 s, which is h=1,
        // m=2, s=5 and prints "1:02:05". 59999 ms prints "00:59".
        long total = ms / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return String.format("%d:%02d:%02d", h, m, s);
        return String.format("%02d:%02d", m, s);
    }

    /**
     * 格式化文件大小（B / KB / MB / GB / TB）
     */
    public static String formatSize(long bytes) {
        // Zero or negative sizes are shown as unknown.
        if (bytes <= 0) return "未知";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int idx = 0;
        double v = bytes;
        // The value is divided until it falls below 1024 or reaches TB. 1536 bytes prints "1.50
        // KB", while anything past TB stays in TB, for example "2048.00 TB".
        while (v >= 1024 && idx < units.length - 1) {
            v /= 1024.0;
            idx++;
        }
        return String.format("%.2f %s", v, units[idx]);
    }
}
