/*
 * Identifies a local file's real audio format by reading up to its first 64 bytes and comparing
 * them with fixed signatures, ignoring the file name's extension. detect opens the file, and match
 * tests the signatures in a fixed order, returning the first hit as a RealFormat or the shared
 * UNKNOWN instance. canPlayDirectly, describe, guideFor and isEncryptedContainer each call detect
 * again on the path, so each one reads the file anew. platformOf maps a format code to a display
 * name, which guideFor and isEncryptedContainer use to tell encrypted containers apart from
 * unrecognized files.
 */
package com.melvitro.music.util;

import java.io.File;
import java.io.FileInputStream;

/**
 * 真实音频格式识别。
 *
 * 判断依据是文件的二进制"魔数"（文件头），而不是扩展名 ——
 * 扩展名可能与内容不符（例如一个 .mp3 可能是加密容器），
 * 只有读文件头才能看到它真实的格式。
 *
 * 同时把识别结果分两类：
 *   1. 真标准格式（MP3/FLAC/M4A/OGG/WAV/AAC/APE/WMA/AIFF...）→ 能直接播
 *   2. 加密容器（NCM/QMC/KGM/KWM/MGG/MFLAC...）→ 文件头是各平台私有，
 *      本播放器没有解密实现，无法直接播放
 *
 * 这样播放前能给出准确提示。
 */
public class AudioFormatUtil {

    /**
     * Result of one detection. Its fields are public and mutable, and UNKNOWN is a single instance
     * handed to every caller that gets it, so writing to its fields would change it for all of
     * them.
     */
    public static class RealFormat {
        /** 格式/平台标识，如 "mp3"、"flac"、"ncm" */
        public String format;
        /** mime（加密容器与未识别为 "*&#47;*"） */
        public String mime;
        /** true=标准可播格式；false=加密容器/不支持 */
        public boolean isAudio;
        /** 描述（展示给用户） */
        public String note;
        RealFormat(String f, String m, boolean a, String n) {
            format = f; mime = m; isAudio = a; note = n;
        }
    }

    /**
     * Every failure path returns this one object, and guideFor compares against it by reference,
     * so a failure must return this instance rather than a new one with equal values.
     */
    private static final RealFormat UNKNOWN = known(
            "unknown", "*/*", false, "未识别的文件头");

    /**
     * Wraps the package-private constructor, so code outside the package can build a RealFormat.
     */
    public static RealFormat known(String f, String m, boolean a, String n) {
        return new RealFormat(f, m, a, n);
    }

    /** 读文件头探测真实格式 */
    public static RealFormat detect(String filePath) {
        // Only the first 64 bytes are examined; the furthest check reaches byte 36 (eight bytes at
        // offset 28), which fits inside this buffer.
        byte[] h = new byte[64];
        FileInputStream fis = null;
        try {
            File f = new File(filePath);
            // Missing files and files shorter than 16 bytes are rejected before the file is
            // opened.
            if (!f.exists() || f.length() < 16) return UNKNOWN;
            fis = new FileInputStream(f);
            // One read may fill fewer than 64 bytes, and unfilled slots stay zero; a result under
            // 12, including -1 at end of stream, is reported as unknown.
            int n = fis.read(h);
            if (n < 12) return UNKNOWN;
            return match(h, n);
        } catch (Exception e) {
            // Any I/O or security error becomes UNKNOWN instead of propagating, so callers cannot
            // tell an unreadable file from an unrecognized one.
            return UNKNOWN;
        } finally {
            // Closing in finally releases the stream on every return path, including the early
            // returns above.
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * The first matching check wins, so order matters. Bytes FF F1 pass the ADTS test (F1 & F6 =
     * F0) and return aac; FF FB fails it (FB & F6 = F2) but passes the frame-sync test (FB & E0 =
     * E0) and returns mp3.
     */
    private static RealFormat match(byte[] h, int n) {
        // ---- 标准可播格式 ----
        // MP3（带 ID3）
        if (has(h, 0, "ID3")) return known("mp3", "audio/mpeg", true, "MP3（含 ID3 标签）");
        // AAC（ADTS）/ MP3（裸帧）
        if ((h[0] & 0xFF) == 0xFF && (h[1] & 0xF6) == 0xF0) return known("aac", "audio/aac", true, "AAC（ADTS 裸流）");
        if ((h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0) return known("mp3", "audio/mpeg", true, "MP3（裸帧同步）");
        // FLAC
        if (has(h, 0, "fLaC")) return known("flac", "audio/flac", true, "FLAC 无损");
        // OGG
        if (has(h, 0, "OggS")) {
            // Looks for the codec's header text at byte 28; any other Ogg content is reported as
            // Vorbis.
            if (has(h, 28, "OpusHead")) return known("opus", "audio/opus", true, "Opus（Ogg 封装）");
            if (has(h, 28, "Speex")) return known("spx", "audio/x-speex", true, "Speex（Ogg 封装）");
            return known("ogg", "application/ogg", true, "OGG Vorbis");
        }
        // WAV
        if (has(h, 0, "RIFF") && has(h, 8, "WAVE")) return known("wav", "audio/wav", true, "WAV");
        // ISO-BMFF / MP4 / M4A / AAC
        if (has(h, 4, "ftyp")) {
            // Non-printable bytes are dropped, so the brand may be shorter than four characters.
            // Every brand, matched or not, yields format m4a, and only the note differs.
            String brand = ascii(h, 8, 4);
            if (brand.startsWith("M4A")) return known("m4a", "audio/mp4", true, "M4A / AAC");
            if (brand.startsWith("mp4")) return known("m4a", "audio/mp4", true, "MP4 音频");
            if (brand.startsWith("dash")) return known("m4a", "audio/mp4", true, "MPEG-DASH 音频");
            return known("m4a", "audio/mp4", true, "ISO-BMFF 音频(" + brand + ")");
        }
        // AAC（与上方 ADTS 条件相同）
        if ((h[0] & 0xFF) == 0xFF && (h[1] & 0xF6) == 0xF0) return known("aac", "audio/aac", true, "AAC (ADTS)");
        // APE
        if (has(h, 0, "MAC ")) return known("ape", "audio/ape", true, "APE 无损");
        // WMA / ASF
        if ((h[0] & 0xFF) == 0x30 && (h[1] & 0xFF) == 0x26 &&
                (h[2] & 0xFF) == 0xB2 && (h[3] & 0xFF) == 0x75) {
            return known("wma", "audio/x-ms-wma", true, "WMA");
        }
        // AIFF
        if (has(h, 0, "FORM") && has(h, 8, "AIFF")) return known("aiff", "audio/aiff", true, "AIFF");
        // MIDI
        if (has(h, 0, "MThd")) return known("mid", "audio/midi", true, "MIDI");
        // AMR
        if (has(h, 0, "#!AMR")) return known("amr", "audio/amr", true, "AMR");
        // AU
        if (has(h, 0, ".snd")) return known("au", "audio/basic", true, "AU");

        // ---- 加密容器（无法播放） ----
        if (has(h, 0, "CTENGFMT")) return known("ncm", "*/*", false, "网易云 NCM 加密容器，无法直接播放");
        if (has(h, 0, "STags")) return known("qmc", "*/*", false, "QQ音乐 QMC 加密容器，无法直接播放");
        // These bytes are compared as signed values, which works without masking because all four
        // are below 0x80.
        if (h[0] == 0x05 && h[1] == 0x28 && h[2] == 0x62 && h[3] == 0x63)
            return known("kgm", "*/*", false, "酷狗 KGM 加密容器，无法直接播放");
        if (has(h, 0, "yeelion-kuwo")) return known("kwm", "*/*", false, "酷我 KWM 加密容器，无法直接播放");
        if (has(h, 0, "MGG")) return known("mgg", "*/*", false, "QQ音乐 MGG 加密容器，无法直接播放");
        if (has(h, 0, "MFLAC") || has(h, 0, "MG3D"))
            return known("mflac", "*/*", false, "咪咕加密音频，无法直接播放");

        // Matroska / WebM 音频
        if ((h[0] & 0xFF) == 0x1A && (h[1] & 0xFF) == 0x45 && (h[2] & 0xFF) == 0xDF && (h[3] & 0xFF) == 0xA3)
            return known("mka", "audio/x-matroska", true, "Matroska 音频");

        // MPC (Musepack)
        if (has(h, 0, "MPCK") || has(h, 0, "MP+"))
            return known("mpc", "audio/x-musepack", true, "Musepack（可能需系统解码器支持）");

        // TTA / WavPack / TAK
        if (has(h, 0, "TTA")) return known("tta", "audio/x-tta", true, "True Audio 无损");
        if (has(h, 0, "wvpk")) return known("wv", "audio/x-wavpack", true, "WavPack 无损");
        if (has(h, 0, "tBaK"))
            return known("tak", "audio/x-tak", true, "TAK 无损（可能需系统解码器支持）");

        // DSD (DSF / DFF)
        if (has(h, 0, "DSD ")) return known("dsf", "audio/x-dsf", true, "DSF（DSD 音频）");
        if (has(h, 0, "FRM8")) return known("dff", "audio/x-dff", true, "DSDIFF（DSD 音频）");

        // AC3
        if ((h[0] & 0xFF) == 0x0B && (h[1] & 0xFF) == 0x77) return known("ac3", "audio/ac3", true, "Dolby AC-3");

        // Unmatched headers return the shared UNKNOWN object, which guideFor recognizes by
        // identity.
        return UNKNOWN;
    }

    /**
     * Compares the text byte by byte starting at off. If the text would run past the buffer, it
     * returns false instead of throwing.
     */
    private static boolean has(byte[] h, int off, String ascii) {
        if (off + ascii.length() > h.length) return false;
        for (int i = 0; i < ascii.length(); i++) {
            if ((char)(h[off + i] & 0xFF) != ascii.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Keeps only printable ASCII (32 to 126) from up to len bytes at off and stops at the end of
     * the buffer.
     */
    private static String ascii(byte[] h, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < h.length; i++) {
            int b = h[i] & 0xFF;
            if (b >= 32 && b < 127) sb.append((char) b);
        }
        return sb.toString();
    }

    /** 该文件能否被本播放器播放（真实可播） */
    public static boolean canPlayDirectly(String filePath) {
        // True only for the standard group; encrypted containers and UNKNOWN both give false.
        return detect(filePath).isAudio;
    }

    /** 获取格式描述，用于提示用户 */
    public static String describe(String filePath) {
        RealFormat rf = detect(filePath);
        // Builds three newline-separated lines: the upper-cased format code, the note, and whether
        // the file can play.
        return "真实格式：" + rf.format.toUpperCase()
                + "\n类型：" + rf.note
                + "\n可播放：" + (rf.isAudio ? "是" : "否（内容为加密或不支持的容器）");
    }

    /** 平台显示名（用于生成明确的播放建议） */
    public static String platformOf(String fmt) {
        // A case-insensitive lookup. Null and any unlisted code return null, which callers read as
        // "no known platform".
        if (fmt == null) return null;
        String f = fmt.toLowerCase();
        if (f.equals("ncm")) return "网易云音乐";
        if (f.equals("qmc") || f.equals("qmc2") || f.equals("qmc3")
            || f.equals("qmc0") || f.equals("qm2") || f.equals("qm3")) return "QQ音乐";
        if (f.equals("kgm") || f.equals("kgma") || f.equals("vpr")) return "酷狗音乐";
        if (f.equals("kwm")) return "酷我音乐";
        if (f.equals("mgg") || f.equals("mflac")) return "咪咕音乐";
        return null;
    }

    /**
     * 针对不可播文件生成可操作的播放建议。
     *
     * 受平台版权保护的容器无法在本地解密，给出明确指引：
     * 在官方客户端导出标准格式 → 再导入本播放器。
     */
    public static String guideFor(String filePath) {
        RealFormat rf = detect(filePath);
        // Playable files get null, so callers must handle a null result.
        if (rf.isAudio) return null;   // 可播的文件不需要建议

        String platform = platformOf(rf.format);
        StringBuilder sb = new StringBuilder();
        // Reference comparison with the shared UNKNOWN. An unrecognized header gets the note-based
        // message; any other non-playable result is described as an encrypted file of its format.
        if (rf == UNKNOWN) {
            sb.append("无法识别此文件的格式（").append(rf.note).append("）\n\n");
        } else {
            sb.append("这是");
            if (platform != null) sb.append(platform).append("的");
            sb.append(rf.format.toUpperCase()).append("加密音频\n\n");
            sb.append("本播放器不会解密此类文件（属于平台版权保护措施）。\n\n");
        }
        sb.append("你可以这样听：\n");
        // For format ncm the platform name fills steps 1 and 2. UNKNOWN's format "unknown" maps to
        // null, so the generic wording appears instead. Step 3 is always added.
        if (platform != null) {
            sb.append("1. 用").append(platform).append("客户端播放\n");
            sb.append("2. 在").append(platform).append("里导出/下载为标准格式\n");
            sb.append("   （MP3 / FLAC 等），再导入本播放器\n");
        } else {
            sb.append("1. 用对应的官方音乐客户端播放\n");
            sb.append("2. 导出为标准音频格式（MP3 / FLAC 等）后再导入\n");
        }
        sb.append("3. 若是自己录制的音频，重新导出为通用格式即可");
        return sb.toString();
    }

    /** 判断该文件是否需要提示用户（加密容器） */
    public static boolean isEncryptedContainer(String filePath) {
        RealFormat rf = detect(filePath);
        // Both conditions are needed: UNKNOWN is also non-playable, but its format maps to no
        // platform, so this returns false for it.
        return !rf.isAudio && platformOf(rf.format) != null;
    }
}
