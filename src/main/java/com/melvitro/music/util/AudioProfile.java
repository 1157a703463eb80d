/*
 * Builds a display-only summary of a local track from three sources: the caller's duration, text
 * checks on the song name through ArtistDB, and the first audio track's parameters read with
 * MediaExtractor. of fills a Profile, settles its quality tier from the extension, codec and
 * bitrate, and stores describe()'s one-line text in label. lowQualityTip and longFormTip supply
 * separate hint strings for the UI; longFormTip picks among the Profile's flags in a fixed
 * priority.
 */
package com.melvitro.music.util;

import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * 音源档案（纯展示用，不改播放逻辑）。
 *
 * 对本地文件扫描一次，得出四个事实：
 *   1) 码率/格式  → 给音质标签（低码率 / 标准 / 高品质 / 无损）
 *   2) 曲目时长   → 超长 = 现场整场/合辑，时间轴很可能不对应
 *   3) 现场/演出  → 由 ArtistDB 按歌名判断
 *   4) 节日曲目   → 由 ArtistDB 按歌名判断
 *
 * 结果供 UI 显示一条温和提示。
 */
public class AudioProfile {

    // 音质取值
    public static final int Q_UNKNOWN = 0;
    public static final int Q_LOW = 1;       // < 96 kbps
    public static final int Q_NORMAL = 2;    // 96-192，标准
    public static final int Q_HIGH = 3;      // >= 192，高品质
    public static final int Q_LOSSLESS = 4;  // FLAC/APE/ALAC 等无损

    /** 判定长音频阈值（毫秒）：≥10 分钟 */
    public static final long LONG_MS = 10 * 60 * 1000L;
    /** 判定超长/整场（毫秒）：≥30 分钟 */
    public static final long VERY_LONG_MS = 30 * 60 * 1000L;

    /**
     * Starts with zeroed or empty defaults, and any field the extractor cannot supply keeps its
     * default.
     */
    public static class Profile {
        public int quality = Q_UNKNOWN;   // 音质档
        public int bitrateKbps = 0;       // 码率 kbps（0=未知）
        public int sampleRate = 0;        // 采样率 Hz
        public int channels = 0;          // 声道数
        public String codec = "";         // 编码 mime，如 audio/flac
        public boolean longForm = false;  // 长音频
        public boolean veryLong = false;  // 超长/合辑
        public boolean live = false;      // 现场/演唱会
        public boolean festival = false;  // 节日
        public String label = "";         // 一行提示文案

        /** 给 UI 的一行文案 */
        public String describe() {
            // Example: Q_HIGH at 320 kbps with longForm true and veryLong false gives "高品质
            // (320kbps) · 长音频". The bitrate part is omitted when the bitrate is 0.
            StringBuilder sb = new StringBuilder();
            sb.append(AudioProfile.qualityName(quality));
            if (bitrateKbps > 0) sb.append(" (").append(bitrateKbps).append("kbps)");
            if (longForm) {
                sb.append(veryLong ? " · 超长" : " · 长音频");
            }
            if (live) sb.append(" · 现场/演出");
            if (festival) sb.append(" · 节日");
            return sb.toString();
        }
    }

    /** 同步扫描一次 */
    public static Profile of(String localPath, String songName, long durationMs) {
        Profile p = new Profile();
        // The two flags are set independently, so a 35-minute track sets both. describe and
        // longFormTip then show only the stronger label.
        p.longForm = durationMs >= LONG_MS;
        p.veryLong = durationMs >= VERY_LONG_MS;
        // live and festival are computed separately, so one title can set both.
        p.live = ArtistDB.isLiveOrFestival(songName);
        p.festival = ArtistDB.isFestivalSong(songName);

        // extOf lower-cases the extension, so FLAC and flac match alike. A lossless tier set here
        // is never downgraded later.
        String ext = extOf(localPath);
        // 无损后缀直接判无损
        if (ext.equals("flac") || ext.equals("ape") || ext.equals("wav")
                || ext.equals("wv") || ext.equals("tak") || ext.equals("tta")
                || ext.equals("alac") || ext.equals("aiff")
                || ext.equals("dsf") || ext.equals("dff")) {
            p.quality = Q_LOSSLESS;
        }

        // 用 MediaExtractor 读第一条音轨的真实参数
        MediaExtractor ex = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(localPath);
            // Stops at the first track whose mime starts with audio/, skipping any tracks of other
            // types before it.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat fmt = ex.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    p.codec = mime;
                    if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                        p.sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                        p.channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (fmt.containsKey(MediaFormat.KEY_BIT_RATE))
                        p.bitrateKbps = fmt.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
                    // 编码为 flac/raw/alac 即无损
                    if (mime.contains("flac") || mime.contains("raw") || mime.contains("alac")) {
                        p.quality = Q_LOSSLESS;
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
            // 解析不到就只靠后缀
        } finally {
            // Releasing in finally frees the extractor even when setDataSource throws.
            try { if (ex != null) ex.release(); } catch (Exception ignored) {}
        }

        // 按码率归档音质（无损已定，不动）
        if (p.quality != Q_LOSSLESS) {
            if (p.bitrateKbps <= 0) {
                p.quality = Q_UNKNOWN;
            } else if (p.bitrateKbps < 96) {
                p.quality = Q_LOW;
            } else if (p.bitrateKbps < 192) {
                p.quality = Q_NORMAL;
            } else {
                p.quality = Q_HIGH;
            }
        }

        p.label = p.describe();
        return p;
    }

    public static String qualityName(int q) {
        switch (q) {
            case Q_LOSSLESS: return "无损";
            case Q_HIGH: return "高品质";
            case Q_NORMAL: return "标准";
            case Q_LOW: return "低码率";
            default: return "未知";
        }
    }

    /** 低品质的温和提示文案（按当前时间挑一条） */
    public static String lowQualityTip() {
        String[] pool = {
            "这首音质偏低，听感可能发闷 —— 文件本身如此，不是播放问题",
            "低码率老资源，能听出压缩痕迹，将就一下",
            "音质一般，胜在能听",
            "这首是低码率文件，细节损失较多"
        };
        // Picks an entry by the current millisecond time modulo 4, so the choice varies between
        // calls without using a Random.
        return pool[(int) (System.currentTimeMillis() % pool.length)];
    }

    /** 长音频的温和提示（现场版时间轴常与录音室版不同） */
    public static String longFormTip(Profile p) {
        // Checks run in priority order and return only the first hint that applies; an empty
        // string means no hint.
        if (p.veryLong) {
            return "整场录音（超长），歌词时间轴可能不对应，属正常现象";
        }
        if (p.longForm) {
            return "长音频，已放宽歌词匹配（现场版时间轴常与录音室版不同）";
        }
        if (p.live) {
            return "现场/演出版本，歌词可能按录音室原版匹配";
        }
        if (p.festival) {
            return "节日曲目";
        }
        return "";
    }

    private static String extOf(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        // Returns the lower-cased text after the last dot, or an empty string for null, for no
        // dot, or for a dot at index 0.
        return (dot > 0) ? path.substring(dot + 1).toLowerCase() : "";
    }
}
