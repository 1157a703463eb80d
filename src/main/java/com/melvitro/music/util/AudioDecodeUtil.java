/*
 * Works out how an audio file at a given path can be played by trying a fixed chain of fallbacks,
 * and returns a Result holding the playable path, the name of the step that worked and a readable
 * detail. Most steps write a derived copy of the file and then confirm it with the same
 * MediaPlayer probe, so the first step whose output prepares with a positive duration wins. The
 * format detected once at the start drives renaming, header stripping, the extension of cut files
 * and the final failure message. Renamed, stripped and cut copies go into the "decode" cache
 * folder, which cleanCache empties; transcoded WAVs go to a separate "pcm" folder.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 音频解析引擎 — 多级降级
 *
 * 策略链（逐级尝试）：
 *
 *   S1 直传      —— 文件可直接解码播放，直接返回原路径
 *   S2 扩展名纠正 —— 真实格式与扩展名不符，复制为正确扩展名后重试
 *   S-PCM 转码   —— 小众格式转码为 WAV 后重试
 *   S3 头部剥离  —— 跳过文件头部垃圾字节（有些文件前N字节是乱加的）
 *   S4 深度定位  —— 用 MediaExtractor 扫描文件，找到第一个可解码位置
 *   S5 重置重试  —— 重新创建解码器并 seek 到开头再试一次
 *
 * 无论哪级成功，都记录策略名。
 */
public class AudioDecodeUtil {

    private static final String TAG = "AudioDecodeUtil";

    /** 解析结果 */
    public static class Result {
        public boolean ok;           // 是否可播放
        public String path;          // 最终可播放路径
        public String strategy;      // 成功的策略名（用于 UI 显示）
        public String detail;        // 人读详情

        /**
         * Package-private, so callers outside this package build successful results only through
         * direct.
         */
        Result(boolean ok, String path, String strategy, String detail) {
            this.ok = ok; this.path = path; this.strategy = strategy; this.detail = detail;
        }
    }

    /** 直接返回原路径（无需处理） */
    public static Result direct(String path, String strategy, String detail) {
        // No check is made on the path here; the result is always marked playable.
        return new Result(true, path, strategy, detail);
    }

    /** 执行多级解码尝试，返回最佳结果 */
    public static Result resolve(Context ctx, String path) {
        // Every failure result carries a null path, so callers must check ok before using path.
        if (path == null) return new Result(false, null, "无", "路径为空");

        File f = new File(path);
        if (!f.exists() || !f.canRead()) {
            return new Result(false, null, "无", "文件不存在或不可读");
        }

        // Detected once and reused by S2, S3, S4 and the failure message, so the file content is
        // sniffed only one time.
        AudioFormatUtil.RealFormat rf = AudioFormatUtil.detect(path);

        // ---- S1: 直传 ----
        if (probePlayable(path)) {
            return new Result(true, path, "S1-直传", "系统解码器可直接播放");
        }

        // ---- S2: 扩展名纠正 ----
        if (rf.isAudio) {
            // The copy gets a timestamped name, so calling resolve again on the same file creates
            // another copy instead of reusing the first.
            String fixed = copyWithCorrectExt(ctx, path, rf.format);
            if (fixed != null && probePlayable(fixed)) {
                return new Result(true, fixed, "S2-扩展名纠正",
                        "真实格式为 " + rf.format.toUpperCase() + "，已纠正扩展名");
            }
        }

        // ---- S-PCM: 可转码的小众格式 → PCM 转 WAV ----
        NicheAudio.Spec niche = NicheAudio.detect(path);
        // The extension lookup is used only when content sniffing finds no niche format.
        if (niche == null) niche = NicheAudio.byExtension(path);
        if (niche != null && niche.transcodable) {
            try {
                File dir = new File(ctx.getCacheDir(), "pcm");
                if (!dir.exists()) dir.mkdirs();
                NoMediaGuard.mark(dir);
                // The name comes from the source path's hash, so the same path always maps to the
                // same WAV file, and a later transcode of it overwrites the earlier output.
                File out = new File(dir, Math.abs(path.hashCode()) + ".wav");
                PcmTranscode.Out po = PcmTranscode.toWav(f, out);
                if (po.ok && po.path != null && probePlayable(po.path)) {
                    return new Result(true, po.path, "S-PCM转码", po.detail);
                }
            } catch (Exception e) {
                // A transcoding error is only logged, and resolution continues with S3.
                Log.w(TAG, "PCM 转码失败: " + e.getMessage());
            }
        }

        // ---- S3: 头部剥离（跳过开头非音频字节） ----
        String stripped = stripToFirstFrame(ctx, path, rf);
        // stripToFirstFrame returns null unless it found a sync word after byte 0, so files that
        // already start on a frame fall through here.
        if (stripped != null && probePlayable(stripped)) {
            return new Result(true, stripped, "S3-头部剥离", "已跳过损坏的文件头");
        }

        // ---- S4: 深度定位（MediaExtractor 扫描找可解码段） ----
        int offset = deepScanOffset(path);
        // Only a positive offset leads to a cut copy; 0 or -1 goes straight on to S5.
        if (offset > 0) {
            String cut = copyFromOffset(ctx, path, offset, rf);
            if (cut != null && probePlayable(cut)) {
                return new Result(true, cut, "S4-深度定位",
                        "从第 " + offset + " 字节处定位到可解码数据");
            }
        }

        // ---- S5: 重置重试（重新创建解码器再试一次） ----
        if (retryWithReset(ctx, path)) {
            return new Result(true, path, "S5-重置重试", "重置解码参数后可用");
        }

        // ---- 全部失败：给出精确原因 ----
        NicheAudio.Plan plan = NicheAudio.plan(path, false);
        String why;
        if (plan.spec != null && !plan.canPlay) {
            why = plan.advice;   // 小众格式且无法播放：使用其给出的建议
        } else if (rf.isAudio) {
            why = "内容为 " + rf.format.toUpperCase() + "，但解码失败（文件可能损坏）";
        } else {
            why = "文件内容非标准音频（" + rf.format.toUpperCase() + "：" + rf.note + "）";
        }
        return new Result(false, null, "全部策略失败", why);
    }

    // ==================== 策略实现 ====================

    /** 能否被系统 MediaPlayer 解码 */
    private static boolean probePlayable(String path) {
        // prepare() runs synchronously, and any exception counts as not playable. The duration
        // must be positive, so a file that prepares but reports 0 or -1 also fails. The player is
        // released on both paths.
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(path);
            mp.prepare();
            int dur = mp.getDuration();
            mp.reset(); mp.release();
            return dur > 0;
        } catch (Exception e) {
            if (mp != null) try { mp.release(); } catch (Exception ignored) {}
            return false;
        }
    }

    /** S2: 复制内容，用真实格式扩展名 */
    private static String copyWithCorrectExt(Context ctx, String path, String realFormat) {
        try {
            File dir = cacheDir(ctx);
            File out = new File(dir, "fix_" + System.currentTimeMillis() + "." + realFormat);
            copy(new File(path), out);
            // A copy that ends up empty counts as a failure, the same as an exception.
            if (out.exists() && out.length() > 0) return out.getAbsolutePath();
        } catch (Exception ignored) {}
        return null;
    }

    /** S3: 扫描文件头 512KB 内第一个音频帧同步字，从此处切到 EOF 写新文件 */
    private static String stripToFirstFrame(Context ctx, String path, AudioFormatUtil.RealFormat rf) {
        FileInputStream in = null;
        try {
            File f = new File(path);
            // At most 512 KB is scanned, which keeps the int cast below safe. A 100 KB file is
            // read whole.
            long maxScan = 512 * 1024;
            long readable = Math.min(f.length(), maxScan);
            byte[] head = new byte[(int) readable];
            in = new FileInputStream(f);
            // One read call may fill less than the buffer, so the scans below use only the
            // returned count. An empty file returns -1 and is caught by the next check.
            int read = in.read(head);
            if (read < 64) return null;

            // 找音频同步字
            int syncAt = -1;
            if ("mp3".equals(rf.format)) {
                for (int i = 0; i < read - 1; i++) {
                    // MP3 frame sync is 0xFF followed by a byte with its top three bits set. For
                    // example, FF FB at offset 1024 gives syncAt = 1024.
                    if ((head[i] & 0xFF) == 0xFF && (head[i + 1] & 0xE0) == 0xE0) { syncAt = i; break; }
                }
            } else if ("aac".equals(rf.format)) {
                for (int i = 0; i < read - 1; i++) {
                    // Mask 0xF6 keeps the four high bits and the two layer bits, so this matches
                    // an ADTS header whose layer field is zero.
                    if ((head[i] & 0xFF) == 0xFF && (head[i + 1] & 0xF6) == 0xF0) { syncAt = i; break; }
                }
            } else {
                // 其他格式不做扫描
                syncAt = 0;
            }

            // syncAt of 0 means either no junk before the first frame or a format that was not
            // scanned. In both cases no file is written and the method returns null.
            if (syncAt > 0) {
                File dir = cacheDir(ctx);
                // Content that was not detected as audio gets an .mp3 extension.
                File out = new File(dir, "strip_" + System.currentTimeMillis() + "." + (rf.isAudio ? rf.format : "mp3"));
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    // 先写已读的同步开始
                    fos.write(head, syncAt, read - syncAt);
                    // 再流式写后续
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                    fos.flush();
                }
                return out.getAbsolutePath();
            }
        } catch (Exception ignored) {
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
        return null;
    }

    /** S4: 用 MediaExtractor 查找音频轨，找到返回 0，否则返回 -1 */
    private static int deepScanOffset(String path) {
        // Returns 0 as soon as any track has an audio/ MIME type, and -1 when there is none or the
        // extractor throws.
        MediaExtractor ex = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(path);
            int trackCount = ex.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                android.media.MediaFormat fmt = ex.getTrackFormat(i);
                String mime = fmt.getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    return 0;   // MediaExtractor 能打开 → 偏移 0 即可
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (ex != null) try { ex.release(); } catch (Exception ignored) {}
        }
        return -1;
    }

    /** S4 补充：从指定偏移复制到新文件 */
    private static String copyFromOffset(Context ctx, String path, int offset, AudioFormatUtil.RealFormat rf) {
        FileInputStream in = null; FileOutputStream out = null;
        try {
            File f = new File(path);
            // An offset at or past the end of the file yields no copy.
            if (offset >= f.length()) return null;
            in = new FileInputStream(f);
            // skip may move fewer bytes than asked for, and a short skip is treated as failure
            // rather than retried.
            if (in.skip((long) offset) != offset) return null;

            File dir = cacheDir(ctx);
            File of = new File(dir, "cut_" + System.currentTimeMillis() + "." + (rf.isAudio ? rf.format : "mp3"));
            out = new FileOutputStream(of);
            byte[] buf = new byte[64 * 1024]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            return of.getAbsolutePath();
        } catch (Exception ignored) {
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
        return null;
    }

    /** S5: 重新创建解码器，seek 到开头后再检查时长 */
    private static boolean retryWithReset(Context ctx, String path) {
        // Differs from probePlayable only by seeking to 0 before reading the duration. It is run
        // on the original path.
        MediaPlayer mp = null;
        boolean ok;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(path);
            mp.prepare();
            mp.seekTo(0);
            ok = mp.getDuration() > 0;
            mp.reset();
        } catch (Exception e) {
            if (mp != null) try { mp.release(); } catch (Exception ignored) {}
            return false;
        }
        // Release happens after the try block, so the result computed inside it is still returned.
        try { mp.release(); } catch (Exception ignored) {}
        return ok;
    }

    // ==================== 工具 ====================

    private static void copy(File src, File dst) throws Exception {
        // Overwrites dst if it exists. Both streams close even when the copy throws, and the
        // exception is passed to the caller.
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        }
    }

    private static File cacheDir(Context ctx) {
        // Shared by S2, S3 and S4, and recreated on demand if the folder has been removed.
        File d = new File(ctx.getCacheDir(), "decode");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 清理解析缓存目录 */
    public static void cleanCache(Context ctx) {
        try {
            File d = cacheDir(ctx);
            // Only the direct children of the decode folder are deleted, and single failed deletes
            // are ignored. listFiles returns null if the folder cannot be listed.
            File[] files = d.listFiles();
            if (files != null) for (File f : files) try { f.delete(); } catch (Exception ignored) {}
        } catch (Exception e) { Log.w(TAG, "清理解析缓存失败"); }
    }

    /** 读取元数据：[title, artist, album]，读取失败返回 null */
    public static String[] readMeta(String path) {
        // Missing fields become empty strings, so a non-null result always has three entries. Null
        // is returned only when opening or extracting throws.
        MediaMetadataRetriever r = null;
        String[] meta;
        try {
            r = new MediaMetadataRetriever();
            r.setDataSource(path);
            String title  = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album  = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            meta = new String[]{
                    title  != null ? title  : "",
                    artist != null ? artist : "",
                    album  != null ? album  : "",
            };
        } catch (Exception e) {
            if (r != null) try { r.release(); } catch (Exception ignored) {}
            return null;
        }
        try { r.release(); } catch (Exception ignored) {}
        return meta;
    }
}
