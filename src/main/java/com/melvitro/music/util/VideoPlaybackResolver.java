package com.melvitro.music.util;

import android.content.Context;

import com.melvitro.music.model.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 视频播放路径决策。按所需处理从少到多选择策略：
 * <ol>
 *   <li><b>直接播放</b> —— 非 m3u8 文件原样交给播放器。</li>
 *   <li><b>格式嗅探</b> —— 兜底：扩展名与文件头识别出的真实格式不一致时，按真实扩展名拷贝一份（不解码）。</li>
 *   <li><b>在线 HLS</b> —— 远程 m3u8 直接交给 MediaPlayer。</li>
 *   <li><b>本地代理</b> —— 本地 m3u8 用 {@link M3u8Proxy} 在 localhost 提供。</li>
 *   <li><b>分片合并</b> —— 代理启动失败时，纯 ts 分片流二进制拼接为完整 .ts。</li>
 * </ol>
 * 加密流与不支持的分片格式返回错误说明。
 */
public class VideoPlaybackResolver {

    /** 播放方案：调用方据此选择播放路径与状态文案。 */
    public static class Plan {
        /** 可交给 MediaPlayer 的 uri；为空表示本策略不适用或失败。 */
        public String uri;
        /** 策略代号（见 STRATEGY_* 常量）。 */
        public int strategy;
        /** 策略中文名，用于状态提示与日志。 */
        public String strategyName;
        /** 失败 / 不可播原因；成功时为 null。 */
        public String error;
        /** 附加说明（如"已合并为完整视频（临时文件）"）。 */
        public String note;
        /** 若使用了代理，保持其存活；不用时由调用方 release()。 */
        public M3u8Proxy proxy;
        /** 若生成了临时文件（合并 .ts / 嗅探副本），记录路径便于退出清理。 */
        public String tempFile;
        /** 供诊断 / UI 的 playlist 对象。 */
        public M3u8Parser.Playlist m3u8;

        /**
         * Success is decided only by a non-empty uri; error and note do not affect it.
         */
        public boolean ok() {
            return uri != null && uri.length() > 0;
        }
    }

    private static final int STRATEGY_DIRECT = 1;
    private static final int STRATEGY_SNIFF = 2;
    private static final int STRATEGY_REMOTE_HLS = 3;
    private static final int STRATEGY_LOCAL_HLS = 4;
    private static final int STRATEGY_CONCAT_TS = 5;

    /**
     * 为一个视频挑选可播的路径。可能涉及文件拷贝与网络请求，调用方应在后台线程调用。
     */
    public static Plan resolve(Context ctx, Video video) {
        Plan p = new Plan();
        if (video == null || video.path == null) { p.error = "文件路径为空"; return p; }
        File f = new File(video.path);
        if (!f.exists()) { p.error = "文件不存在"; return p; }

        // m3u8 播放列表单独处理。
        if (isM3u8File(f)) {
            return resolveM3u8(ctx, f, p);
        }

        // 其它文件直接交给播放器。
        p.uri = f.getAbsolutePath();
        p.strategy = STRATEGY_DIRECT;
        p.strategyName = "直接播放";
        return p;
    }

    /**
     * m3u8 流：解析播放列表 → 分片健康检查 → master 选最高码率子流 → 在线 HLS / 本地代理 / 分片合并。
     * 健康有残缺时仍尝试播放并给出说明。
     */
    private static Plan resolveM3u8(Context ctx, File f, Plan p) {
        M3u8Parser.Playlist pl = M3u8Parser.parse(f);
        // 分片健康检查：不可播则报错；有缺失 / 空分片时仍播放并附说明。
        M3u8Scanner.Health h = M3u8Scanner.check(f);
        if (!h.playable()) { p.error = h.diagnose(); p.m3u8 = pl; return p; }
        // Missing or empty segments do not stop playback; the diagnosis travels in note.
        if (h.missing > 0 || h.empty > 0) {
            p.note = h.diagnose();
        }
        // Master：取最高码率子流。
        if (pl != null && pl.master && !pl.variants.isEmpty()) {
            M3u8Parser.Variant best = bestVariant(pl.variants);
            if (best != null && best.uri != null) {
                String vu = best.uri.toLowerCase();
                if (vu.startsWith("http://") || vu.startsWith("https://")) {
                    // Network call with a 15000 ms timeout, one reason resolve must run off the
                    // main thread.
                    String body = NetworkUtil.get(best.uri, 15000);
                    pl = M3u8Parser.parseRemote(body, best.uri);
                } else {
                    File child = new File(best.uri);   // 本地子流播放列表
                    if (child.exists()) pl = M3u8Parser.parse(child);
                }
            }
        }
        if (pl == null || pl.segments.isEmpty()) {
            p.error = "m3u8 解析失败：没有找到任何分片";
            return p;
        }
        p.m3u8 = pl;

        // 加密流：客户端无法解密，报错（不尝试播放）。
        if (pl.encrypted) {
            p.error = "该 m3u8 使用了 " + pl.keyMethod + " 加密。\n\n"
                    + "本播放器不解密加密流（属于版权保护措施）。\n"
                    + "请使用对应的官方客户端播放，或导入未加密的标准视频文件。";
            return p;
        }

        // 远程播放列表：交给 MediaPlayer 在线拉流（不需要落盘）。
        if (pl.isRemote()) {
            p.uri = f.getAbsolutePath();   // 仍用原 m3u8 文件走 MediaPlayer 在线 HLS
            p.strategy = STRATEGY_REMOTE_HLS;
            p.strategyName = "在线 HLS";
            return p;
        }
        // 本地 m3u8：优先本地代理，纯 ts 分片再尝试合并。
        M3u8Proxy proxy = M3u8Proxy.start(pl);
        if (proxy != null) {
            p.uri = proxy.url();
            p.strategy = STRATEGY_LOCAL_HLS;
            p.strategyName = "本地代理 · " + pl.segments.size() + " 个分片";
            p.proxy = proxy;
            return p;
        }
        if (pl.isAllTs()) {
            String merged = concatTs(ctx, pl.segments);
            if (merged != null) {
                p.uri = merged;
                p.strategy = STRATEGY_CONCAT_TS;
                p.strategyName = "分片合并 · " + pl.segments.size() + " 个 ts";
                p.tempFile = merged;
                p.note = "已将分片合并为完整视频（临时文件，退出后清理）";
                return p;
            }
            p.error = "分片合并失败，存储空间可能不足";
            return p;
        }
        if (pl.isFmp4()) {
            p.error = "该视频是 fMP4 分片格式，本地代理未能启动，无法直接播放。\n可在电脑上用 ffmpeg 合并："
                    + "\nffmpeg -i playlist.m3u8 -c copy out.mp4";
        } else {
            p.error = "无法播放此 m3u8（分片格式不受支持）";
        }
        return p;
    }

    /** 取最高码率且有 uri 的 variant；全无 uri 返回 null。 */
    private static M3u8Parser.Variant bestVariant(List<M3u8Parser.Variant> vs) {
        M3u8Parser.Variant best = null;
        for (M3u8Parser.Variant v : vs) {
            if (v == null || v.uri == null) continue;
            // Strict greater-than keeps the first variant when bandwidths tie; variants without a
            // uri are never chosen.
            if (best == null || v.bandwidth > best.bandwidth) best = v;
        }
        return best;
    }

    /**
     * 把所有 ts 分片二进制拼接为单个 .ts（非重封装、无时间戳重写）。
     * 返回本地文件绝对路径，失败返回 null。要求目标盘空闲 ≥ 总大小 + 50MB（空闲空间未知时不限制）。
     */
    private static String concatTs(Context ctx, List<M3u8Parser.Segment> segs) {
        if (segs == null || segs.isEmpty()) return null;
        long total = 0;
        for (M3u8Parser.Segment s : segs) {
            // Init segments and entries without a uri or file are left out here with the same
            // filter as the copy loop, so the size estimate covers exactly the bytes that get
            // written.
            if (s == null || s.uri == null || s.init) continue;
            File sf = new File(s.uri);
            if (sf.exists()) total += sf.length();
        }
        // No readable segment data means there is nothing to merge; returning null makes the
        // caller report a merge failure.
        if (total <= 0) return null;
        File outDir = new File(ctx.getCacheDir(), "vmerged");
        if (!outDir.exists()) outDir.mkdirs();
        long free = outDir.getFreeSpace();
        // getFreeSpace reports 0 when the free space is unknown, so the limit only applies to a
        // positive reading. Example: 300 MB of segments needs at least 350 MB free.
        if (free > 0 && free < total + 50L * 1024 * 1024) return null;
        // The timestamp in the name keeps repeated merges from overwriting an earlier file that a
        // player may still be reading.
        File out = new File(outDir, "merged_" + System.currentTimeMillis() + ".ts");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            byte[] buf = new byte[256 * 1024];
            for (M3u8Parser.Segment s : segs) {
                if (s == null || s.uri == null || s.init) continue;
                File sf = new File(s.uri);
                if (!sf.exists()) continue;
                FileInputStream in = null;
                try {
                    in = new FileInputStream(sf);
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                } catch (Exception ignore) {
                    // 单个分片读取失败时跳过，继续拼接后续分片
                } finally {
                    // Each segment stream is closed inside the loop, so a playlist with hundreds
                    // of segments never holds more than one input open.
                    if (in != null) try { in.close(); } catch (Exception ignored) {}
                }
            }
            fos.flush();
        } catch (Exception e) {
            return null;
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
        // When every segment was skipped the output is empty, which counts as failure rather than
        // an unplayable zero-byte file.
        return (out.exists() && out.length() > 0) ? out.getAbsolutePath() : null;
    }

    /** 是否为 m3u8 播放列表文件（按扩展名；无扩展名时按文件头内容）。 */
    public static boolean isM3u8File(File f) {
        if (f == null || !f.isFile()) return false;
        String n = f.getName().toLowerCase();
        if (n.endsWith(".m3u8") || n.endsWith(".m3u")) return true;
        // Only files without an extension are inspected by content, using their first 64 bytes.
        if (!n.contains(".")) return M3u8Parser.looksLikeM3u8(headText(f, 64));
        return false;
    }

    private static String headText(File f, int bytes) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] buf = new byte[bytes];
            int n = in.read(buf);
            // An unreadable or empty file yields an empty string, never null.
            return n > 0 ? new String(buf, 0, n, "UTF-8") : "";
        } catch (Exception e) {
            return "";
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * 兜底：真实格式与扩展名不一致时，按真实格式扩展名拷贝一份临时文件供播放。
     * 不解码，仅字节拷贝。
     */
    public static Plan resolveFallback(Context ctx, Video video) {
        Plan p = new Plan();
        if (video == null || video.path == null) { p.error = "文件路径为空"; return p; }
        File f = new File(video.path);
        if (!f.exists()) { p.error = "文件不存在"; return p; }
        String sniffed = VideoFormatUtil.sniff(f);
        if (sniffed == null || sniffed.isEmpty()) { p.error = "无法识别文件格式"; return p; }
        String ext = VideoScanUtil.extOf(f.getName());
        // When the sniffed format matches the extension there is no mismatch to correct, so no
        // copy is made and the failure is put down to damage or codec.
        if (sniffed.equalsIgnoreCase(ext)) {
            p.error = "文件可能已损坏，或系统解码器不支持此编码";
            return p;
        }
        File cacheDir = new File(ctx.getCacheDir(), "vsniff");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        File dst = new File(cacheDir,
                "sniff_" + System.currentTimeMillis() + "." + sniffed);
        if (!copyFile(f, dst)) {
            p.error = "复制临时文件失败，存储空间可能不足";
            return p;
        }
        p.uri = dst.getAbsolutePath();
        p.strategy = STRATEGY_SNIFF;
        p.strategyName = "格式嗅探（真实为 " + sniffed.toUpperCase() + "）";
        p.tempFile = dst.getAbsolutePath();
        p.note = "原扩展名与实际内容不符，已按真实格式重新封装";
        return p;
    }

    /** 256 KB 块拷贝，失败返回 false 由调用方提示。 */
    private static boolean copyFile(File src, File dst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * 释放 Plan 持有的资源（代理服务器、临时文件）。调用方在不再使用该方案时调用，
     * 避免线程 / 文件泄漏。
     */
    public static void release(Plan p) {
        if (p == null) return;
        // Fields are cleared after release, so calling release twice on the same plan does nothing
        // the second time.
        if (p.proxy != null) { try { p.proxy.stop(); } catch (Exception ignored) {} p.proxy = null; }
        if (p.tempFile != null) { try { new File(p.tempFile).delete(); } catch (Exception ignored) {} p.tempFile = null; }
    }
}
