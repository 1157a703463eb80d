/*
 * Identifies a video file's real container by reading up to its first 4096 bytes. Those bytes are
 * checked first for text markers of streaming manifests, then against the magic bytes of each
 * SPECS entry in table order, with extra checks that separate formats sharing a signature. When
 * content gives no answer, callers can fall back to matching the file name's extension against the
 * same table. The resulting Spec supplies a display name, category label, note and conversion
 * command, which adviceFor assembles into user-facing text. The only state is the fixed table, so
 * the static methods do not depend on call order.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 视频格式识别与说明。
 *
 * 按文件头魔数（及流清单的文本内容）识别视频格式，
 * 识别不出时可按扩展名兜底，并给出格式说明与转码示例。
 */
public class VideoFormatUtil {

    private static final String TAG = "VideoFormatUtil";

    /** 分类：主流 */
    public static final int CAT_MAIN = 0;
    /** 分类：网页端 */
    public static final int CAT_WEB = 1;
    /** 分类：散装 / 老旧 */
    public static final int CAT_LOOSE = 2;

    /**
     * 一种已知视频格式的说明。
     * exts：该格式会对应的文件扩展名（小写，无点），用于按扩展名匹配。
     * magic：魔数字节（无魔数则为 null），offset：魔数在文件中的偏移。
     * cat：分类。cmd：转码示例。
     */
    public static class Spec {
        /**
         * detect compares key, not name, to choose its secondary checks, so renaming a key such as
         * "avi" or "ts" drops that entry's extra validation.
         */
        public final String key;
        public final String name;
        /**
         * sniff and the default command in adviceFor use exts[0] as the canonical extension, so
         * the first entry matters. byExtension and isVideoExt compare against a lowercased name,
         * so entries must be lowercase to match.
         */
        public final String[] exts;
        public final String mime;
        /**
         * offset is where magic must start in the header; match returns false when the header is
         * shorter than offset plus the magic length.
         */
        public final int offset;
        /**
         * A null magic makes match return false.
         */
        public final byte[] magic;
        public final int cat;
        public final String note;
        /**
         * A null cmd makes adviceFor build a generic command from exts[0]; any non-null value,
         * even an empty one, is printed as is.
         */
        public final String cmd;

        Spec(String key, String name, String[] exts, String mime, int offset,
             byte[] magic, int cat, String note, String cmd) {
            this.key = key; this.name = name; this.exts = exts; this.mime = mime;
            this.offset = offset; this.magic = magic; this.cat = cat;
            this.note = note; this.cmd = cmd;
        }

        /**
         * Any cat other than CAT_WEB or CAT_LOOSE, including out-of-range values, is labelled as
         * mainstream.
         */
        public String catName() {
            switch (cat) {
                case CAT_WEB:   return "网页端";
                case CAT_LOOSE: return "散装/老旧";
                default:        return "主流";
            }
        }
    }

    /**
     * ISO-8859-1 maps each char to one byte of the same value, so ASCII signatures become exact
     * byte patterns.
     */
    private static byte[] latin1Bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Spaces are removed and each pair of hex digits becomes one byte; for example "0A FF" gives
     * {10, -1}. An odd trailing digit is dropped by the integer division, and a non-hex digit
     * throws NumberFormatException while the class initialises.
     */
    private static byte[] hex(String s) {
        if (s == null) return new byte[0];
        s = s.replace(" ", "");
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return r;
    }

    // ─────────────────────────────────────────────────────────────
    // 已知格式表。
    // ─────────────────────────────────────────────────────────────
    private static final Spec[] SPECS = {
        new Spec("mp4", "MP4 / M4V", new String[]{"mp4", "m4v"}, "video/mp4",
                4, latin1Bytes("ftyp"), CAT_MAIN,
                "MPEG-4 容器，最常见（H.264 / H.265 / AAC）", null),
        new Spec("mkv", "Matroska", new String[]{"mkv", "mk3d"}, "video/x-matroska",
                0, hex("1A45DFA3"), CAT_MAIN,
                "Matroska 容器，能装几乎所有编码", null),
        new Spec("webm", "WebM", new String[]{"webm"}, "video/webm",
                0, hex("1A45DFA3"), CAT_WEB,
                "Google WebM（VP8 / VP9），网页常用", null),
        new Spec("avi", "AVI", new String[]{"avi", "divx", "xvid"}, "video/avi",
                0, latin1Bytes("RIFF"), CAT_MAIN,
                "AVI 容器（需确认后跟 AVI 标记）", null),
        new Spec("mov", "QuickTime MOV", new String[]{"mov", "qt"}, "video/quicktime",
                4, latin1Bytes("ftyp"), CAT_MAIN,
                "苹果 QuickTime 容器", null),
        new Spec("mov_old", "QuickTime (旧)", new String[]{"mov", "qt"}, "video/quicktime",
                4, latin1Bytes("moov"), CAT_MAIN,
                "旧版 QuickTime 容器", null),
        new Spec("wmv", "Windows Media", new String[]{"wmv", "asf"}, "video/x-ms-wmv",
                0, hex("3026B2758E66CF11A6D900AA0062CE6C"), CAT_MAIN,
                "微软 ASF/WMV 容器",
                "ffmpeg -i in.wmv -c:v libx264 -c:a aac out.mp4"),
        new Spec("flv", "Flash Video", new String[]{"flv", "f4v"}, "video/x-flv",
                0, latin1Bytes("FLV"), CAT_WEB,
                "Adobe FLV，早期网页视频",
                "ffmpeg -i in.flv -c:v libx264 -c:a aac out.mp4"),
        new Spec("3gp", "3GP", new String[]{"3gp", "3g2"}, "video/3gpp",
                4, latin1Bytes("ftyp"), CAT_MAIN,
                "移动设备早期格式", null),
        new Spec("ts", "MPEG-TS", new String[]{"ts", "m2ts", "mts"}, "video/mp2t",
                0, new byte[]{0x47}, CAT_MAIN,
                "MPEG 传输流，多见于录制视频", null),
        new Spec("mpg", "MPEG Program Stream", new String[]{"mpg", "mpeg", "mpe", "vob"}, "video/mpeg",
                0, hex("000001BA"), CAT_LOOSE,
                "MPEG-PS / VOB，DVD 常用",
                "ffmpeg -i in.mpg -c:v libx264 -c:a aac out.mp4"),
        new Spec("mpg_es", "MPEG 视频裸流", new String[]{"mpg", "mpeg", "m2v"}, "video/mpeg",
                0, hex("000001B3"), CAT_LOOSE,
                "MPEG 视频基本流（无容器）",
                "ffmpeg -i in.m2v -c:v libx264 out.mp4"),
        new Spec("ogv", "Ogg Video", new String[]{"ogv", "ogx"}, "video/ogg",
                0, latin1Bytes("OggS"), CAT_WEB,
                "Ogg 容器（Theora 视频）",
                "ffmpeg -i in.ogv -c:v libx264 -c:a aac out.mp4"),
        new Spec("rmvb", "RealMedia", new String[]{"rmvb", "rm"}, "video/x-pn-realvideo",
                0, hex("2E524D46"), CAT_LOOSE,
                "RealNetworks RMVB，老旧网络格式",
                "ffmpeg -i in.rmvb -c:v libx264 -c:a aac out.mp4"),
        new Spec("asf", "ASF", new String[]{"asf"}, "video/x-ms-asf",
                0, hex("3026B2758E66CF11A6D900AA0062CE6C"), CAT_LOOSE,
                "高级系统格式（ASF）",
                "ffmpeg -i in.asf -c:v libx264 -c:a aac out.mp4"),
        new Spec("dat", "VCD DAT", new String[]{"dat"}, "video/mpeg",
                0, hex("000001BA"), CAT_LOOSE,
                "VCD 光盘数据轨，实为 MPEG-PS",
                "ffmpeg -i in.dat -c:v libx264 -c:a aac out.mp4"),
        new Spec("mxf", "MXF", new String[]{"mxf"}, "application/mxf",
                0, hex("060E2B34020501010D0102010102"), CAT_LOOSE,
                "专业广电交换格式",
                "ffmpeg -i in.mxf -c:v libx264 -c:a aac out.mp4"),
        new Spec("y4m", "YUV4MPEG2", new String[]{"y4m"}, "video/x-yuv4mpeg",
                0, latin1Bytes("YUV4MPEG2"), CAT_LOOSE,
                "未压缩 YUV 序列，体积巨大",
                "ffmpeg -i in.y4m -c:v libx264 out.mp4"),
        new Spec("swf", "Shockwave Flash", new String[]{"swf"}, "application/x-shockwave-flash",
                0, latin1Bytes("CWS"), CAT_WEB,
                "Flash 动画，非标准视频，一般无法播放",
                "需先转为视频：ffmpeg -i in.swf out.mp4"),
        new Spec("swf_f", "Shockwave Flash (未压缩)", new String[]{"swf"}, "application/x-shockwave-flash",
                0, latin1Bytes("FWS"), CAT_WEB,
                "Flash 动画，非标准视频",
                "需先转为视频：ffmpeg -i in.swf out.mp4"),
    };

    // 视频流格式（清单 / 分片）的扩展名：它们本身不是单一视频容器，因此不参与 SPECS
    // 魔数识别。
    private static final String[] MANIFEST_EXTS = {"m3u8", "m3u", "mpd", "f4m", "ism", "ismv", "m4s"};

    // ─────────────────────────────────────────────────────────────
    // 识别
    // ─────────────────────────────────────────────────────────────

    /** 读取文件前缀字节用于魔数识别。 */
    private static byte[] head(File f, int want) {
        // Returns null for a null, missing, unreadable or empty file and on any I/O exception;
        // otherwise returns an array of min(want, length) bytes.
        if (f == null) return null;
        FileInputStream in = null;
        try {
            if (!f.exists() || !f.canRead()) return null;
            // Clamping to the file length keeps small files from allocating the full request; for
            // example, a 300-byte file gives n = 300.
            int n = (int) Math.min(want, f.length());
            if (n <= 0) return null;
            byte[] b = new byte[n];
            in = new FileInputStream(f);
            int off = 0;
            // read may return fewer bytes than asked, so the loop keeps filling from off until n
            // bytes are in or the stream ends; any unfilled bytes stay zero.
            while (off < n) {
                int r = in.read(b, off, n - off);
                if (r < 0) break;
                off += r;
            }
            return b;
        } catch (Exception e) {
            Log.w(TAG, "读取头部失败: " + e.getMessage());
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * For example, "ftyp" at offset 4 needs at least 8 header bytes; a shorter header gives false
     * rather than an index error.
     */
    private static boolean match(byte[] b, int off, byte[] magic) {
        if (b == null || magic == null) return false;
        if (off + magic.length > b.length) return false;
        for (int i = 0; i < magic.length; i++) {
            if (b[off + i] != magic[i]) return false;
        }
        return true;
    }

    /**
     * 嗅探文件真实格式，返回实际容器对应的"规范扩展名"（如 mp4 / avi /
     * mkv / flv）。无法识别返回 null。
     * 例如一个 .avi 文件实际是 mp4 时返回 "mp4"。
     */
    public static String sniff(File f) {
        // Directories and missing paths return null before any read. A detected Spec yields its
        // first extension, for example "mov" for the mov entry or "m3u8" for an HLS manifest; key
        // is used only when exts is empty.
        if (f == null || !f.isFile()) return null;
        Spec s = detect(f);
        if (s == null) return null;
        return (s.exts != null && s.exts.length > 0) ? s.exts[0] : s.key;
    }

    /** 识别文件真实格式；识别不出返回 null。 */
    public static Spec detect(File f) {
        // 4096 bytes covers the brand at offset 8, the byte at 188 for the TS check and the 512-
        // and 1024-byte text windows used below.
        byte[] b = head(f, 4096);
        if (b == null) return null;

        // 流清单优先（文本清单）——它们不是单一容器，需先于魔数识别。
        Spec m = detectManifest(f, b);
        if (m != null) return m;

        // Table order decides the result: the first Spec whose magic matches and whose extra
        // check, if any, passes is returned. A failed extra check uses continue, so later entries
        // with the same magic are still tried.
        for (Spec s : SPECS) {
            if (!match(b, s.offset, s.magic)) continue;

            // 二次校验，降低误判
            if (s.key.equals("avi")) {
                // RIFF 还要看标记是否 "AVI "（WAV/WebP 同为 RIFF，避免误判）
                if (!match(b, 8, latin1Bytes("AVI "))) continue;
            }
            // All three share "ftyp" at offset 4, so each entry accepts only its own major brand.
            // For example, a brand of "qt  " fails the mp4 test, continues to the mov entry and is
            // returned there; an unlisted brand passes none of the three.
            if (s.key.equals("mp4") || s.key.equals("mov") || s.key.equals("3gp")) {
                // 区分 iso 与 qt(MOV)、3gpp
                String brand = brand(b);
                // Headers shorter than 12 bytes have no brand and are skipped for this entry.
                if (brand == null) continue;
                if (s.key.equals("mp4") && isMp4Brand(brand)) return s;
                if (s.key.equals("mov") && brand.startsWith("qt")) return s;
                if (s.key.equals("3gp") && brand.startsWith("3g")) return s;
                continue;
            }
            if (s.key.equals("ts")) {
                // 单个 0x47 同步字节易撞机；要求紧随 188 字节后再次出现 0x47
                if (b.length > 188 && b[0] == 0x47 && b[188] == 0x47) return s;
                continue;
            }
            // WebM / MKV 同为 EBML 魔数，用 DocType 区分
            if (s.key.equals("webm")) {
                if (match(b, 0, hex("1A45DFA3")) && containsAscii(b, "webm")) return s;
                continue;
            }
            if (s.key.equals("mkv")) {
                // Because mkv comes before webm in the table, an EBML header without "matroska" in
                // its first 512 bytes continues past this entry to the webm one.
                if (match(b, 0, hex("1A45DFA3")) && containsAscii(b, "matroska")) return s;
                continue;
            }
            // Entries without an extra check are accepted on the magic alone.
            return s;
        }
        return null;
    }

    /**
     * Otherwise identical to detect(File), so a missing file also gives null through head.
     */
    public static Spec detect(String path) {
        if (path == null) return null;
        return detect(new File(path));
    }

    /**
     * ISO-8859-1 keeps each byte as one char, so the four brand bytes become a four-character
     * string.
     */
    private static String brand(byte[] b) {
        // ftyp box: offset 8 起 4 字节为 major brand
        if (b.length < 12) return null;
        try { return new String(b, 8, 4, "ISO-8859-1"); }
        catch (Exception e) { return null; }
    }

    /**
     * Prefix tests accept brand variants with different trailing characters; for example, "mp41"
     * and "mp42" both pass the "mp4" test.
     */
    private static boolean isMp4Brand(String brand) {
        return brand.startsWith("isom") || brand.startsWith("mp4")
                || brand.startsWith("avc")  || brand.startsWith("M4V")
                || brand.startsWith("dash") || brand.startsWith("MSNV")
                || brand.startsWith("NDSC") || brand.startsWith("mmp4");
    }

    /**
     * Only the first 512 bytes are searched. Latin-1 maps every byte value to a char, so this is a
     * raw byte-substring test.
     */
    private static boolean containsAscii(byte[] b, String k) {
        try {
            return new String(b, 0, Math.min(b.length, 512), "ISO-8859-1").contains(k);
        } catch (Exception e) { return false; }
    }

    /** 该扩展名是否为流清单类（m3u8/mpd 等） */
    public static boolean isManifestExt(String name) {
        // Only the text after the last dot counts, ignoring case: "Live.M3U8" is true, while
        // "a.m3u8.bak" and a name with no dot are false.
        if (name == null) return false;
        String low = name.toLowerCase();
        int idx = low.lastIndexOf('.');
        if (idx < 0) return false;
        String ext = low.substring(idx + 1);
        for (String e : MANIFEST_EXTS) if (e.equals(ext)) return true;
        return false;
    }

    /**
     * Builds a new Spec on each call, with null magic and offset 0; an unknown key returns null.
     */
    private static Spec manifestSpec(String key) {
        if ("m3u8".equals(key)) {
            return new Spec("m3u8", "HLS 播放列表", new String[]{"m3u8", "m3u"},
                    "application/vnd.apple.mpegurl", 0, null, CAT_WEB,
                    "纯文本分片索引，需与 ts / m4s 分片放在同一目录",
                    "ffmpeg -i playlist.m3u8 -c copy out.mp4");
        }
        if ("mpd".equals(key)) {
            return new Spec("mpd", "MPEG-DASH 清单", new String[]{"mpd"},
                    "application/dash+xml", 0, null, CAT_WEB,
                    "DASH 分片清单，Android 原生播放器不支持，需 ExoPlayer",
                    "ffmpeg -i manifest.mpd -c copy out.mp4");
        }
        if ("f4m".equals(key)) {
            return new Spec("f4m", "Adobe HDS 清单", new String[]{"f4m"},
                    "application/f4m+xml", 0, null, CAT_WEB,
                    "Adobe 已停止支持的老格式",
                    "ffmpeg -i manifest.f4m -c copy out.flv");
        }
        if ("ism".equals(key)) {
            return new Spec("ism", "Smooth Streaming", new String[]{"ism", "ismv"},
                    "application/vnd.ms-sstr+xml", 0, null, CAT_WEB,
                    "微软 Smooth Streaming，Android 原生不支持",
                    "ffmpeg -i manifest.ism -c copy out.mp4");
        }
        if ("m4s".equals(key)) {
            return new Spec("m4s", "DASH/HLS 分片", new String[]{"m4s"},
                    "video/mp4", 0, null, CAT_WEB,
                    "单独的分片文件，需配合 m3u8 / mpd 清单播放", "");
        }
        return null;
    }

    /** 对清单文件内容做识别，返回子格式；识别不出返回 null。 */
    private static Spec detectManifest(File f, byte[] b) {
        // The header bytes already read are reused, so the file is not opened again. Up to 1024
        // bytes are decoded as UTF-8, and the String constructor replaces malformed sequences
        // instead of throwing.
        if (b == null || b.length == 0) return null;
        String text;
        try { text = new String(b, 0, Math.min(b.length, 1024), "UTF-8"); }
        catch (Exception e) { return null; }
        // The markers below are plain substring tests in a fixed order, so text holding both
        // "#EXTM3U" and "<MPD" is reported as HLS.
        if (text.isEmpty()) return null;
        // HLS
        if (text.contains("#EXTM3U")) return manifestSpec("m3u8");
        // DASH
        if (text.contains("<MPD")) return manifestSpec("mpd");
        // Smooth Streaming
        if (text.contains("<smil")) return manifestSpec("ism");
        // Adobe HDS
        if (text.contains("<manifest")) return manifestSpec("f4m");
        return null;
    }

    /** 按扩展名兜底识别（不读文件，快速），返回第一个扩展名匹配的 Spec。 */
    public static Spec byExtension(String name) {
        // The extension is the lowercased text after the last dot, and the first Spec in table
        // order that lists it wins. So "mov" gives the mov entry rather than mov_old, and "mpg"
        // gives the program-stream entry. Manifest extensions are not in SPECS and return null
        // here.
        if (name == null) return null;
        String low = name.toLowerCase();
        int idx = low.lastIndexOf('.');
        if (idx < 0) return null;
        String ext = low.substring(idx + 1);
        for (Spec s : SPECS) {
            for (String e : s.exts) {
                if (e.equals(ext)) return s;
            }
        }
        return null;
    }

    /** 该扩展名是否属于"视频家族"（含已知容器 + 流清单）。 */
    public static boolean isVideoExt(String name) {
        // Checks the SPECS extensions first, then defers to isManifestExt, which parses the name
        // the same way.
        if (name == null) return false;
        String low = name.toLowerCase();
        int idx = low.lastIndexOf('.');
        if (idx < 0) return false;
        String ext = low.substring(idx + 1);
        for (Spec s : SPECS) {
            for (String e : s.exts) if (e.equals(ext)) return true;
        }
        return isManifestExt(name);
    }

    /** 全部已知视频扩展名（含流清单）。 */
    public static List<String> allExtensions() {
        // LinkedHashSet drops extensions listed by several Specs, such as "mov" or "swf", and
        // keeps first-seen order. Adding "ts" and "m2ts" again leaves the set unchanged, because
        // the ts entry already lists them.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Spec s : SPECS) for (String e : s.exts) set.add(e);
        for (String e : MANIFEST_EXTS) set.add(e);
        set.add("ts"); set.add("m2ts");
        return new ArrayList<>(set);
    }

    // ─────────────────────────────────────────────────────────────
    // 说明文本
    // ─────────────────────────────────────────────────────────────

    /** 给定一个视频路径，返回给用户看的格式说明 + 转换建议。 */
    public static String adviceFor(String path) {
        // Content detection reads the file and runs first, with the extension used only as a
        // fallback, so a renamed file is described by its real format.
        Spec s = detect(path);
        if (s == null) s = byExtension(path);
        if (s == null) return "未能识别该视频格式，可能文件已损坏或非视频文件。";

        StringBuilder sb = new StringBuilder();
        sb.append("已识别：").append(s.name).append("（").append(s.catName()).append("）\n\n");
        sb.append(s.note).append("\n\n");
        sb.append("系统解码器无法播放此文件。\n");
        sb.append("可在电脑上转换为 MP4（H.264 + AAC）后导入：\n");
        // A null cmd yields a generic command from exts[0], for example "ffmpeg -i in.mkv -c:v
        // libx264 -c:a aac out.mp4" for the mkv entry. The m4s manifest's empty cmd prints only
        // the indent.
        if (s.cmd != null) {
            sb.append("  ").append(s.cmd);
        } else {
            sb.append("  ffmpeg -i in.").append(s.exts[0])
              .append(" -c:v libx264 -c:a aac out.mp4");
        }
        return sb.toString();
    }

    /** 已知格式总数 */
    public static int specCount() {
        // Counts only SPECS entries; Specs built by manifestSpec are not included.
        return SPECS.length;
    }
}
