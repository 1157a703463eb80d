/*
 * Identifies an audio file by reading up to 8192 bytes of its header and comparing them against a
 * priority-ordered table of format signatures, falling back to the file extension when no
 * signature matches. detect walks SPECS with match, adds second checks for AIFF and WAV, and then
 * tries two probes that sit outside the table: a module signature at byte 1080 and a raw MPEG
 * frame sync. plan combines the resulting Spec with the caller's own flag saying whether the
 * system decoder can play the file, and picks a strategy. When playback is impossible it builds a
 * user-facing message with a conversion command. Nothing here decodes audio.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * NicheAudio
 * <p>
 * 本类做「格式识别 + 策略判定」，不做解码。
 * <p>
 * 判定策略：
 * - 系统可解码 → 系统解码器直接播放
 * - 未压缩 PCM 容器且可内置转码 → 转为 WAV 后播放
 * - 格式已知但无法解码 → 提示用户转换，并给出推荐 FFmpeg 命令
 */
public class NicheAudio {

    private static final String TAG = "NicheAudio";

    // 五大类别
    public static final int CAT_PCM = 0;      // 未压缩 PCM 思路
    public static final int CAT_LOSSLESS = 1; // 无损
    public static final int CAT_LOSSY = 2;    // 有损
    public static final int CAT_DSD = 3;      // DSD 高解析
    public static final int CAT_CONTAINER = 4;// 音频容器
    public static final int CAT_MOD = 5;      // 模块/MIDI

    // MOD 魔数在偏移 1080
    private static final int MOD_OFFSET = 1080;

    /**
     * Immutable description of one known format. magic holds the bytes expected at offset in the
     * header, exts holds the lowercase extensions byExtension compares against, and ffmpegCmd
     * holds the suggested command, or null when none is offered. plan reads transcodable but never
     * systemDecodable.
     */
    public static class Spec {
        public final String key;
        public final String name;
        public final String[] exts;
        public final String mime;
        public final int offset;
        public final byte[] magic;
        public final int cat;
        public final boolean systemDecodable;
        public final boolean transcodable;
        public final String note;
        public final String ffmpegCmd;

        Spec(String key, String name, String[] exts, String mime, int offset,
             byte[] magic, int cat, boolean systemDecodable, boolean transcodable,
             String note, String ffmpegCmd) {
            this.key = key;
            this.name = name;
            this.exts = exts;
            this.mime = mime;
            this.offset = offset;
            this.magic = magic;
            this.cat = cat;
            this.systemDecodable = systemDecodable;
            this.transcodable = transcodable;
            this.note = note;
            this.ffmpegCmd = ffmpegCmd;
        }

        /**
         * Any cat value outside 0 to 5 falls through to the generic label.
         */
        public String catName() {
            switch (cat) {
                case CAT_PCM: return "未压缩";
                case CAT_LOSSLESS: return "无损压缩";
                case CAT_LOSSY: return "有损压缩";
                case CAT_DSD: return "DSD 高解析";
                case CAT_CONTAINER: return "容器";
                case CAT_MOD: return "模块/MIDI";
                default: return "其他";
            }
        }
    }

    /**
     * Mutable result filled in by plan. canPlay and strategy summarise the decision, advice is the
     * message to show, and spec is the matched format, or null when neither header nor extension
     * was recognised.
     */
    public static class Plan {
        public boolean canPlay;
        public String strategy;
        public String advice;
        public Spec spec;
    }

    /* ============== 文件头魔数工具 ============== */

    private static byte[] latin1(String s) {
        // ISO-8859-1 maps each char up to 0xFF to exactly one byte, so a signature such as "fLaC"
        // becomes its four byte values with no multibyte expansion.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** 十六进制字符串转字节数组，如 "0B77" → [0x0B,0x77] */
    private static byte[] hex(String s) {
        // Spaces are stripped so table entries may be grouped. Each following pair of hex digits
        // becomes one byte, and an odd trailing digit is dropped because r.length rounds down.
        s = s.replace(" ", "");
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return r;
    }

    /** 读取文件开头至多 max 字节；文件不可读、为空或出错时返回 null */
    private static byte[] head(File f, int max) {
        FileInputStream fis = null;
        try {
            // A missing or unreadable file yields null, which detect treats as no header rather
            // than as an error.
            if (!f.exists() || !f.canRead()) return null;
            // Capping at the file length gives a 300-byte file a 300-byte buffer, not 8192. The
            // int cast cannot overflow because the minimum never exceeds max.
            int len = (int) Math.min(max, f.length());
            if (len <= 0) return null;
            byte[] buf = new byte[len];
            fis = new FileInputStream(f);
            int off = 0;
            // read may return fewer bytes than asked, so the loop repeats until the buffer is
            // full. If the stream ends early, the unread tail stays zero-filled.
            while (off < len) {
                int n = fis.read(buf, off, len - off);
                if (n < 0) break;
                off += n;
            }
            return buf;
        } catch (Exception e) {
            Log.w(TAG, "读取头部失败: " + e.getMessage());
            return null;
        } finally {
            // Closing in finally releases the stream on both the success path and the exception
            // path. Close failures are swallowed so they cannot replace the result.
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
        }
    }

    private static boolean match(byte[] h, int off, byte[] magic) {
        if (h == null || magic == null) return false;
        // The bounds check comes first, so a short header, such as a 500-byte file probed at
        // offset 1080, simply fails to match instead of throwing ArrayIndexOutOfBoundsException.
        if (off + magic.length > h.length) return false;
        for (int i = 0; i < magic.length; i++) {
            if (h[off + i] != magic[i]) return false;
        }
        return true;
    }

    /* ============== 格式定义表 ============== */

    // 表中顺序即识别优先级
    private static final Spec[] SPECS = {
        new Spec("dsf", "DSD Stream File", new String[]{"dsf"},
                "audio/dsf", 0, latin1("DSD "), CAT_DSD, false, false,
                "索尼 DSF，1-bit DSD 直录流", "ffmpeg -i in.dsf -ar 88200 -c:a flac out.flac"),
        new Spec("dff", "DSDIFF", new String[]{"dff"},
                "audio/dff", 0, latin1("FRM8"), CAT_DSD, false, false,
                "飞利浦 DSDIFF 容器，需确认内部为 DSD", "ffmpeg -i in.dff -ar 88200 -c:a flac out.flac"),
        new Spec("tak", "Tom's lossless Audio Kompressor", new String[]{"tak"},
                "audio/tak", 0, latin1("tBaK"), CAT_LOSSLESS, false, false,
                "TAK 无损压缩，压缩率高，解码器闭源", "ffmpeg -i in.tak -c:a flac out.flac"),
        new Spec("tta", "True Audio", new String[]{"tta"},
                "audio/tta", 0, latin1("TTA"), CAT_LOSSLESS, false, false,
                "TTA 自适应预测无损压缩", "ffmpeg -i in.tta -c:a flac out.flac"),
        new Spec("wv", "WavPack", new String[]{"wv", "wvc"},
                "audio/wavpack", 0, latin1("wvpk"), CAT_LOSSLESS, false, false,
                "WavPack 无损/混合压缩，支持校正文件 .wvc", "ffmpeg -i in.wv -c:a flac out.flac"),
        new Spec("ape", "Monkey's Audio", new String[]{"ape", "mac"},
                "audio/ape", 0, latin1("MAC "), CAT_LOSSLESS, false, false,
                "Monkey's Audio 无损压缩", "ffmpeg -i in.ape -c:a flac out.flac"),
        new Spec("mpc", "Musepack", new String[]{"mpc", "mp+", "mpp"},
                "audio/musepack", 0, latin1("MPCK"), CAT_LOSSLESS, false, false,
                "Musepack SV8 无损/有损", "ffmpeg -i in.mpc -c:a flac out.flac"),
        new Spec("mpc7", "Musepack SV7", new String[]{"mpc", "mp+", "mpp"},
                "audio/musepack", 0, latin1("MP+"), CAT_LOSSLESS, false, false,
                "Musepack 旧版 SV7", "ffmpeg -i in.mpc -c:a flac out.flac"),
        new Spec("shn", "Shorten", new String[]{"shn"},
                "audio/shorten", 0, latin1("ajkg"), CAT_LOSSLESS, false, false,
                "Shorten 早期无损格式，多见于现场录音", "ffmpeg -i in.shn -c:a flac out.flac"),
        new Spec("ofr", "OptimFROG", new String[]{"ofr", "ofs"},
                "audio/optimfrog", 0, latin1("OFR "), CAT_LOSSLESS, false, false,
                "OptimFROG 高压缩率无损", "ffmpeg -i in.ofr -c:a flac out.flac"),
        new Spec("w64", "Wave64", new String[]{"w64"},
                "audio/w64", 0, hex("726966662E91CF11A5D628DB04C10000"), CAT_PCM, false, false,
                "Sony Wave64，64 位 WAV 扩展", "ffmpeg -i in.w64 -c:a pcm_s16le out.wav"),
        new Spec("rf64", "RF64", new String[]{"rf64"},
                "audio/rf64", 0, latin1("RF64"), CAT_PCM, false, false,
                "超过 4GB 的 WAV 扩展格式", "ffmpeg -i in.rf64 -c:a pcm_s16le out.wav"),
        new Spec("aiff", "AIFF", new String[]{"aiff", "aif", "aifc"},
                "audio/aiff", 0, latin1("FORM"), CAT_PCM, false, true,
                "苹果 AIFF，大端 PCM，可内置转 WAV", "ffmpeg -i in.aiff -c:a pcm_s16le out.wav"),
        new Spec("caf", "Core Audio Format", new String[]{"caf"},
                "audio/caf", 0, latin1("caff"), CAT_PCM, false, true,
                "苹果 CAF 容器，内部多为 PCM/ALAC", "ffmpeg -i in.caf -c:a pcm_s16le out.wav"),
        new Spec("au", "AU / Sun Audio", new String[]{"au", "snd"},
                "audio/basic", 0, latin1(".snd"), CAT_PCM, false, true,
                "Sun/NeXT AU，大端 PCM，可内置转 WAV", "ffmpeg -i in.au -c:a pcm_s16le out.wav"),
        new Spec("flac", "FLAC", new String[]{"flac"},
                "audio/flac", 0, latin1("fLaC"), CAT_LOSSLESS, true, false,
                "免费无损音频编码", null),
        new Spec("wav", "WAV", new String[]{"wav", "wave"},
                "audio/wav", 0, latin1("RIFF"), CAT_PCM, true, false,
                "RIFF WAVE，最常见未压缩容器", null),
        new Spec("amr", "AMR", new String[]{"amr", "awb", "3gp"},
                "audio/amr", 0, latin1("#!AMR"), CAT_LOSSY, true, false,
                "自适应多速率语音编码", null),
        new Spec("ogg", "Ogg Vorbis", new String[]{"ogg", "oga"},
                "audio/ogg", 0, latin1("OggS"), CAT_LOSSY, true, false,
                "Ogg 容器（Vorbis/Opus/Speex 需看内部）", null),
        new Spec("opus", "Opus", new String[]{"opus"},
                "audio/opus", 0, latin1("OggS"), CAT_LOSSY, true, false,
                "Opus 编码，通常封装在 Ogg 内", null),
        new Spec("wma", "Windows Media Audio", new String[]{"wma"},
                "audio/x-ms-wma", 0, hex("3026B2758E66CF11A6D900AA0062CE6C"), CAT_LOSSY, false, false,
                "微软 WMA，部分设备系统解码器支持", "ffmpeg -i in.wma -c:a libmp3lame out.mp3"),
        new Spec("ra", "RealAudio", new String[]{"ra", "rm", "rmvb"},
                "audio/x-pn-realaudio", 0, hex("2E7261FD"), CAT_LOSSY, false, false,
                "RealNetworks 早期流媒体格式", "ffmpeg -i in.ra -c:a libmp3lame out.mp3"),
        new Spec("ac3", "Dolby AC-3", new String[]{"ac3", "eac3"},
                "audio/ac3", 0, hex("0B77"), CAT_LOSSY, false, false,
                "杜比数字，多见于影音环绕声轨", "ffmpeg -i in.ac3 -c:a libmp3lame out.mp3"),
        new Spec("dts", "DTS", new String[]{"dts"},
                "audio/dts", 0, hex("7FFE8001"), CAT_LOSSY, false, false,
                "DTS 环绕声编码", "ffmpeg -i in.dts -c:a libmp3lame out.mp3"),
        new Spec("atrac", "ATRAC / OpenMG", new String[]{"oma", "aa3", "at3"},
                "audio/atrac", 0, latin1("EA3"), CAT_LOSSY, false, false,
                "索尼 ATRAC，需确认无 DRM 保护", "ffmpeg -i in.oma -c:a libmp3lame out.mp3"),
        new Spec("mp3", "MPEG Audio", new String[]{"mp3", "mp2", "mp1"},
                "audio/mpeg", 0, latin1("ID3"), CAT_LOSSY, true, false,
                "MPEG-1/2 Layer III（带 ID3 标签）", null),
        new Spec("aac_adif", "AAC ADIF", new String[]{"aac"},
                "audio/aac", 0, latin1("ADIF"), CAT_LOSSY, true, false,
                "裸 AAC（ADIF 头，无容器）", null),
        new Spec("mka", "Matroska Audio", new String[]{"mka", "mkv", "webm"},
                "audio/x-matroska", 0, hex("1A45DFA3"), CAT_CONTAINER, true, false,
                "Matroska/WebM 容器，能否播放取决于内部编码", null),
        new Spec("mp4", "MPEG-4 / M4A", new String[]{"m4a", "mp4", "m4b", "m4r"},
                "audio/mp4", 4, latin1("ftyp"), CAT_CONTAINER, true, false,
                "MP4 容器，内部多为 AAC 或 ALAC", null),
        new Spec("als", "MPEG-4 ALS", new String[]{"als"},
                "audio/als", 4, latin1("ftyp"), CAT_LOSSLESS, false, false,
                "MPEG-4 无损音频编码", "ffmpeg -i in.als -c:a flac out.flac"),
        new Spec("midi", "MIDI", new String[]{"mid", "midi"},
                "audio/midi", 0, latin1("MThd"), CAT_MOD, false, false,
                "音符序列，非波形音频，需音源合成", null),
        new Spec("it", "Impulse Tracker", new String[]{"it"},
                "audio/it", 0, latin1("IMPM"), CAT_MOD, false, false,
                "Tracker 模块音乐", null),
        new Spec("s3m", "ScreamTracker 3", new String[]{"s3m"},
                "audio/s3m", 0, latin1("SCRM"), CAT_MOD, false, false,
                "Tracker 模块音乐", null),
        new Spec("xm", "Extended Module", new String[]{"xm"},
                "audio/xm", 0, latin1("Extended Module"), CAT_MOD, false, false,
                "FastTracker XM 模块", null),
    };

    /**
     * Kept outside SPECS because detect probes it only after the whole table fails, and
     * allExtensions and specCount add this format by hand.
     */
    private static final byte[] MOD_MAGIC = latin1("M.K.");

    /** 通过头魔数识别 */
    public static Spec detect(File f) {
        // 8192 bytes covers every table offset plus the module signature at 1080. Smaller files
        // get a shorter buffer, and checks beyond its end just fail.
        byte[] h = head(f, 8192);
        if (h == null) return null;

        // 按表顺序匹配，首个命中即返回
        for (Spec s : SPECS) {
            if (match(h, s.offset, s.magic)) {
                // "FORM" alone is not enough: the form type at byte 8 must be AIFF or AIFC,
                // otherwise the loop keeps scanning later entries instead of returning.
                if (s.key.equals("aiff")) {
                    if (match(h, 8, latin1("AIFF")) || match(h, 8, latin1("AIFC"))) return s;
                    continue;
                }
                // A RIFF header counts as WAV only when bytes 8 to 11 read WAVE. Other RIFF files
                // continue down the table and, if nothing else matches, reach the fallback probes.
                if (s.key.equals("wav")) {
                    if (match(h, 8, latin1("WAVE"))) return s;
                    continue;
                }
                // Every other entry returns on its first signature hit, so when two entries share
                // a signature, the earlier one in SPECS is reported.
                return s;
            }
        }
        // MOD 魔数在偏移 1080
        if (match(h, MOD_OFFSET, MOD_MAGIC)) {
            // A fresh Spec is built on each hit because this format has no entry in SPECS.
            return new Spec("mod", "ProTracker MOD", new String[]{"mod"},
                    "audio/mod", MOD_OFFSET, MOD_MAGIC, CAT_MOD, false, false,
                    "Amiga ProTracker 模块音乐", null);
        }
        // 裸 MP3 帧同步
        if (h.length > 1 && h[0] == (byte) 0xFF && (h[1] & 0xE0) == 0xE0 && (h[1] & 0x06) != 0) {
            // Reached only when no signature matched. Byte 0 is 0xFF, the top three bits of byte 1
            // are set (completing the 11-bit frame sync), and the two layer bits are not both
            // zero. The magic stored here is descriptive only; detect never matches on it.
            return new Spec("mp3", "MPEG Audio", new String[]{"mp3"},
                    "audio/mpeg", 0, hex("FFFB"), CAT_LOSSY, true, false,
                    "MPEG-1/2 Layer III（无 ID3，帧同步）", null);
        }
        // Null means header recognition failed; plan then falls back to byExtension.
        return null;
    }

    public static Spec detect(String p) {
        if (p == null) return null;
        return detect(new File(p));
    }

    /** 通过扩展名辨认（兜底） */
    public static Spec byExtension(String path) {
        if (path == null) return null;
        String p = path.toLowerCase();
        int dot = p.lastIndexOf('.');
        if (dot < 0) return null;
        // Takes everything after the last dot, so "/music/Song.APE" gives "ape". A path whose only
        // dot is in a directory name yields a string that matches nothing.
        String ext = p.substring(dot + 1);
        for (Spec s : SPECS) {
            for (String e : s.exts) {
                // The first spec listing the extension wins, so "mpc" always resolves to the mpc
                // entry, never to mpc7.
                if (e.equals(ext)) return s;
            }
        }
        return null;
    }

    /* ============== 策略判定 ============== */

    public static Plan plan(String path, boolean systemDecoderCanPlay) {
        Plan p = new Plan();
        // The extension is consulted only when detect returns null, so a misnamed file is
        // classified by its content.
        Spec spec = detect(path);
        if (spec == null) spec = byExtension(path);
        p.spec = spec;

        if (spec == null) {
            // 完全识别不出来
            p.canPlay = systemDecoderCanPlay;
            p.strategy = systemDecoderCanPlay ? "系统解码器" : "无法识别";
            p.advice = systemDecoderCanPlay
                    ? "系统解码器可直接播放"
                    : "文件头不属于任何已知公开音频格式，可能已损坏";
            return p;
        }

        // The caller's flag, not spec.systemDecodable, decides this branch. It is checked before
        // transcodable, so a format the system already plays is never routed to conversion.
        if (systemDecoderCanPlay) {
            p.canPlay = true;
            p.strategy = "系统解码器";
            p.advice = spec.name + "（" + spec.catName() + "），系统解码器可直接播放";
            return p;
        }

        // For example, an AIFF file the system decoder rejects has transcodable true, so the plan
        // gets canPlay true and the built-in WAV conversion strategy. Only the aiff, caf and au
        // entries set this flag.
        if (spec.transcodable) {
            p.canPlay = true;
            p.strategy = "内置转码PCM";
            p.advice = spec.name + " 为未压缩 PCM 容器，将转为 WAV 后播放";
            return p;
        }

        // 无法内置解码 → 给出清晰引导
        p.canPlay = false;
        // Everything left is recognised but unplayable. For a WavPack file, the advice lists name,
        // category, note and the wv conversion command.
        p.strategy = "需转换";
        StringBuilder sb = new StringBuilder();
        sb.append("已识别：").append(spec.name).append("（").append(spec.catName()).append("）\n\n");
        sb.append(spec.note).append("\n\n");
        sb.append("本软件无法直接解码此格式。\n");
        sb.append("（AIDE 不支持 NDK，无法内置 FFmpeg 或原生解码器）\n\n");
        sb.append("可在电脑上转换为通用格式后导入：\n");
        // Module and MIDI entries carry no command, so for them the message goes straight to the
        // general recommendation.
        if (spec.ffmpegCmd != null) {
            sb.append("  ").append(spec.ffmpegCmd).append("\n\n");
        }
        sb.append("推荐转成 FLAC（保真）或 MP3（节省空间）");
        p.advice = sb.toString();
        return p;
    }

    /** 返回所有支持的扩展名（去重） */
    public static List<String> allExtensions() {
        // LinkedHashSet drops repeats while keeping first-seen table order, so "mpc", "mp+" and
        // "mpp", listed by two entries, appear once each.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Spec s : SPECS) {
            set.addAll(Arrays.asList(s.exts));
        }
        // Added by hand because the module format lives outside SPECS.
        set.add("mod");
        return new ArrayList<>(set);
    }

    /** 支持的格式总数（按规格计，含 MOD） */
    public static int specCount() {
        // The extra one counts the module format that detect builds outside the table.
        return SPECS.length + 1;
    }
}
