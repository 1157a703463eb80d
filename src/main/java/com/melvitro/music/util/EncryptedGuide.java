/*
 * Maps a protected audio file extension to a record naming the owning platform and its Android
 * package, plus user-facing text explaining why such a file, or an unrecognized one, cannot be
 * played here. get is the single lookup: it lowercases the extension, matches it against fixed
 * groups and builds an Info through of, which calls randomTease for the opening line. isEncrypted
 * and listEgg both go through get. Nothing is cached, so each call builds fresh text and may pick
 * a different random line.
 */
package com.melvitro.music.util;

public class EncryptedGuide {

    /**
     * Result of get; tip is a short label and detail is the multi-paragraph explanation shown to
     * the user.
     */
    public static class Info {
        public String format;
        public String platform;
        public String pkg;
        public String level;
        public String tip;
        public String detail;

        Info(String format, String platform, String pkg, String level, String tip, String detail) {
            this.format = format;
            this.platform = platform;
            this.pkg = pkg;
            this.level = level;
            this.tip = tip;
            this.detail = detail;
        }
    }

    /**
     * Returns null for null or for any extension outside the listed groups. Matching ignores case,
     * and in multi-extension groups format keeps the lowercased input, e.g. "QMCFLAC" becomes
     * "qmcflac".
     */
    public static Info get(String ext) {
        if (ext == null) return null;
        String lower = ext.toLowerCase();

        if ("ncm".equals(lower)) {
            return of("ncm", "网易云音乐", "com.netease.cloudmusic", "加密音频", "🔒");
        }
        if ("qmc".equals(lower) || "qmc0".equals(lower) || "qmc3".equals(lower)
                || "qmcflac".equals(lower) || "qmcogg".equals(lower) || "mgg".equals(lower)) {
            return of(lower, "QQ音乐", "com.tencent.qqmusic", "加密音频", "🔒");
        }
        if ("kgm".equals(lower) || "vpr".equals(lower)) {
            return of(lower, "酷狗音乐", "com.kugou.android", "加密音频", "🔒");
        }
        if ("kwm".equals(lower)) {
            return of("kwm", "酷我音乐", "cn.kuwo.player", "加密音频", "🔒");
        }
        if ("mflac".equals(lower) || "mg3d".equals(lower) || "mgf".equals(lower)) {
            return of(lower, "咪咕音乐", "cmccwm.mobilemusic", "加密音频", "🔒");
        }

        return null;
    }

    /**
     * True exactly when get finds a group; a null extension gives false.
     */
    public static boolean isEncrypted(String ext) {
        return get(ext) != null;
    }

    private static Info of(String format, String platform, String pkg,
                           String level, String marker) {
        // For example marker "🔒" and level "加密音频" give "🔒 <platform> 加密音频".
        String tip = marker + " " + platform + " " + level;
        // Opens with a random line, then repeats the platform name and the uppercased format
        // inside the explanation and steps.
        String detail =
                randomTease(platform) +
                "\n\n这是【" + platform + "】的加密音频（" + format.toUpperCase() + "）。" +
                "\n\n为什么播不了：" +
                "\n该文件带有平台版权保护（DRM），需要用" + platform + "的客户端验证身份后才能播放。" +
                "这是平台保护音乐版权的措施，本播放器不会也不应绕过它。" +
                "\n\n你可以这样听：" +
                "\n1. 打开" + platform + " App，在我的音乐里找到这首" +
                "\n2. 如果是会员/已购内容，在" + platform + "内可正常播放" +
                "\n3. 若是自己上传的音频，可在" + platform + "里导出为" +
                "\n   MP3 / FLAC 后，再用 TR音乐 播放" +
                "\n\n小提示：导出成 MP3 / FLAC 后，TR音乐 立刻就能播。" +
                "\n（其实大部分歌都听得，就这首比较有个性）";
        return new Info(format, platform, pkg, level, tip, detail);
    }

    private static String randomTease(String platform) {
        String[] jokes = {
                "这首我播不了，先说声抱歉 🙇",
                "不是软件坏了，是这首歌有主人",
                "这扇门我打不开，真的",
                "检测完毕：此曲有主，闲人免听",
                "我尽力了，但它就是不开门 🚪"
        };
        // Math.random() lies in [0, 1), so i is 0 to 4 for five entries; the range check still
        // falls back to index 0.
        int i = (int) (Math.random() * jokes.length);
        return jokes[i >= 0 && i < jokes.length ? i : 0];
    }

    /**
     * Without a match returns a generic label; otherwise picks one of eight lines filled with the
     * uppercased format and the platform name.
     */
    public static String listEgg(String ext) {
        Info i = get(ext);
        if (i == null) return "🔒 加密音频";
        String[] eggs = {
                "🔒 " + i.format.toUpperCase() + " · " + i.platform + "专属，回它家听吧",
                "🔒 这首被" + i.platform + "锁住了",
                "🔒 " + i.platform + "版权保护中，我也打不开",
                "🔒 需要" + i.platform + "客户端才认",
                "🔒 " + i.platform + "的私藏，外人不给听",
                "🔒 " + i.format.toUpperCase() + "格式 · 请找" + i.platform + "解锁",
                "🔒 钥匙在" + i.platform + "手里",
                "🔒 我倒是想播，可惜" + i.platform + "不同意"
        };
        int i2 = (int) (Math.random() * eggs.length);
        return eggs[i2 >= 0 && i2 < eggs.length ? i2 : 0];
    }

    /**
     * Picks between two texts: a real extension (not null, empty or "unknown") yields a conversion
     * hint whose command embeds the raw extension, while anything else lists possible causes. A
     * null filename shows a placeholder.
     */
    public static String unknownDetail(String filename, String ext) {
        StringBuilder sb = new StringBuilder();
        sb.append("这首暂时播不了。\n\n");
        sb.append("文件：").append(filename != null ? filename : "未知").append("\n");
        if (ext != null && !ext.isEmpty() && !"unknown".equals(ext)) {
            sb.append("识别到的格式：").append(ext.toUpperCase()).append("\n\n");
            sb.append("文件是完整的，但当前手机的系统解码器不支持这种编码。\n\n");
            sb.append("可以在电脑上转成通用格式再导入：\n");
            sb.append("  ffmpeg -i input.").append(ext).append(" -c:a libmp3lame output.mp3\n\n");
            sb.append("转成 MP3 后 TR音乐 就能播了。");
        } else {
            sb.append("\n可能原因：\n");
            sb.append("· 文件已损坏或下载不完整\n");
            sb.append("· 是某种私有加密格式\n");
            sb.append("· 文件其实不是音频（改了扩展名）\n\n");
            sb.append("建议：用对应平台的客户端打开，或重新下载。");
        }
        return sb.toString();
    }
}
