/*
 * Classifies an audio file as a platform-specific encrypted container purely by its file
 * extension, and builds advice text for the user when it is one; no audio data is read or decoded.
 * identify is the core path: extOf takes a lowercase extension, contains checks it against five
 * static extension groups, and a match sets the encrypted flag, a platform label and then the
 * advice from buildAdvice. platformOf, isEncrypted and decryptToCache all go through identify.
 * cleanCache separately deletes a "decrypted" folder under the app cache directory, recursively
 * through deleteDir.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * 加密音频格式识别（合规版）。
 *
 * ⚠️ 这里【不实现】任何音乐平台的 DRM 解密/破解算法，
 *    也不提供任何绕过版权/加密的能力。
 *
 * 本类只做两件事：
 *   1) 按文件扩展名识别是不是平台加密容器格式；
 *   2) 给出明确的提示，引导用户通过【合规途径】使用：
 *      • 用对应平台的官方客户端/正版渠道播放；
 *      • 把你本机已有合法使用权的加密文件，
 *        在平台客户端内导出为标准 mp3/flac，再导入本播放器播放。
 */
public class DecryptUtil {

    private static final String TAG = "DecryptUtil";

    // ══════════════════ 已知加密容器扩展名 ══════════════════
    // QQ音乐 / 酷我
    private static final String[] QMC_EXTS       = { "qmc0", "qmc2", "qmc3", "qmc4", "qmc6", "qmc8",
                                                     "mgg", "mgg2", "mflac", "qm2", "qmcflac", "qmcogg",
                                                     "qmap", "tkm" };
    // 网易云
    private static final String[] NCM_EXTS       = { "ncm" };
    // 酷狗
    private static final String[] KGM_EXTS       = { "kgm", "kgma", "vpr" };
    // 咪咕
    private static final String[] MIGU_EXTS      = { "mg3d", "migu" };
    // 其他平台
    private static final String[] OTHER_EXTS     = { "kwm", "xm", "mfa" };

    /**
     * 识别结果。
     */
    public static class FormatInfo {
        public boolean encrypted = false;   // 是否为平台加密容器
        public String  platform  = "";      // 所属平台
        public String  ext       = "";      // 小写扩展名
        public String  advice    = "";      // 给用户的合规建议（encrypted=false 时为空）

        /**
         * Every instance starts unencrypted with empty platform and advice; identify fills these
         * in only when the extension matches a group.
         */
        FormatInfo(String ext) {
            this.ext = ext;
        }
    }

    /**
     * 加密文件所属平台的简称（取 "/" 之前的部分）；非加密文件或出错时返回 null。
     */
    public static String platformOf(String pathOrName) {
        try {
            FormatInfo fi = identify(pathOrName);
            if (fi == null) return null;
            if (!fi.encrypted) return null;
            if (fi.platform == null) return null;
            String p = fi.platform;
            // A label can hold several names joined by '/'; only the trimmed part before the first
            // slash is returned, so "A / B" gives "A". With no slash, or a slash at index 0, the
            // whole label is returned.
            int slash = p.indexOf('/');
            return slash > 0 ? p.substring(0, slash).trim() : p;
        } catch (Exception e) {
            return null;
        }
    }

    /** 是否为已知的平台加密容器格式。 */
    public static boolean isEncrypted(String pathOrName) {
        // identify always returns a FormatInfo, so null or extension-less input yields false
        // instead of throwing.
        return identify(pathOrName).encrypted;
    }

    /**
     * 识别文件/路径扩展名，返回格式信息 + 合规引导文案。
     * @param pathOrName  文件路径或文件名
     */
    public static FormatInfo identify(String pathOrName) {
        String ext = extOf(pathOrName);
        FormatInfo fi = new FormatInfo(ext);
        // An empty extension comes from null input, a name without a dot, or a suffix longer than
        // eight characters; the result stays unencrypted.
        if (ext.isEmpty()) return fi;

        // Groups are tested in order and the first match wins; no extension appears in two groups,
        // so the order does not change the outcome.
        if (contains(ext, QMC_EXTS)) {
            fi.encrypted = true;
            fi.platform = "QQ音乐 / 酷我";
        } else if (contains(ext, NCM_EXTS)) {
            fi.encrypted = true;
            fi.platform = "网易云音乐";
        } else if (contains(ext, KGM_EXTS)) {
            fi.encrypted = true;
            fi.platform = "酷狗音乐";
        } else if (contains(ext, MIGU_EXTS)) {
            fi.encrypted = true;
            fi.platform = "咪咕音乐";
        } else if (contains(ext, OTHER_EXTS)) {
            fi.encrypted = true;
            fi.platform = "其他音乐平台";
        }

        if (fi.encrypted) {
            fi.advice = buildAdvice(fi);
        }
        return fi;
    }

    /**
     * Only reached for encrypted results, so the platform label is never empty here; it appears
     * twice in the text and the extension once.
     */
    private static String buildAdvice(FormatInfo fi) {
        return "检测到 " + fi.platform + " 的私有加密音频（." + fi.ext + "）\n\n"
            + "本软件【不实现任何解密算法】，无法直接播放这类文件。\n\n"
            + "建议选择以下合规方式：\n"
            + "1. 用 " + fi.platform + " 官方客户端播放；\n"
            + "2. 若你拥有该音频的合法使用权，可在官方客户端内\n"
            + "   导出为标准格式（mp3 / flac），再导入本软件；\n"
            + "3. 直接从正规渠道购买或下载标准音频文件。\n\n"
            + "本软件仅播放你本机已有的标准音频文件，\n"
            + "不提供下载，也不破解任何版权保护。";
    }

    private static boolean contains(String ext, String[] arr) {
        // The comparison is case-sensitive; matching works for mixed-case input only because extOf
        // lowercases first and every listed extension is lowercase.
        for (String e : arr) if (e.equals(ext)) return true;
        return false;
    }

    /**
     * 获取文件扩展名（小写，不含点）。
     */
    public static String extOf(String pathOrName) {
        if (pathOrName == null) return "";
        // Only the last dot counts, so "song.qmc0.flac" yields "flac".
        int dot = pathOrName.lastIndexOf('.');
        if (dot < 0) return "";
        // Locale.US makes the lowercasing independent of the device language.
        String e = pathOrName.substring(dot + 1).toLowerCase(java.util.Locale.US);
        // 过滤异常扩展名
        if (e.length() > 8) return "";
        return e;
    }

    /**
     * 本方法固定返回 null（不处理加密文件），遇到加密文件只记录日志。
     */
    public static String decryptToCache(Context ctx, String encPath) {
        FormatInfo fi = identify(encPath);
        if (fi.encrypted) {
            Log.i(TAG, "加密文件，按合规策略不予处理: " + fi.ext + " (" + fi.platform + ")");
        }
        // Every input returns null, encrypted or not; only the log line differs between them.
        return null;
    }

    /** 清理缓存下的 decrypted 目录 */
    public static void cleanCache(Context ctx) {
        try {
            // A null ctx throws here and ends up in the catch as a logged warning.
            File dir = new File(ctx.getCacheDir(), "decrypted");
            deleteDir(dir);
        } catch (Exception e) {
            Log.w(TAG, "清理失败: " + e.getMessage());
        }
    }

    /**
     * Depth-first: children are deleted before their directory, since File.delete does not remove
     * a non-empty directory. Failures are ignored, so leftovers remain without notice.
     */
    private static void deleteDir(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            // listFiles returns null on an I/O error, hence the guard.
            if (kids != null) for (File k : kids) deleteDir(k);
        }
        try { f.delete(); } catch (Exception e) {}
    }

    /**
     * 返回所有被识别为“加密容器”的扩展名。
     */
    public static String[] allEncryptedExts() {
        // Each call builds a new array in group order, so callers can change it without touching
        // the lookup tables; that is 14 + 1 + 3 + 2 + 3 = 23 entries.
        int n = QMC_EXTS.length + NCM_EXTS.length + KGM_EXTS.length + MIGU_EXTS.length + OTHER_EXTS.length;
        String[] all = new String[n];
        int i = 0;
        for (String e : QMC_EXTS)   all[i++] = e;
        for (String e : NCM_EXTS)   all[i++] = e;
        for (String e : KGM_EXTS)   all[i++] = e;
        for (String e : MIGU_EXTS)  all[i++] = e;
        for (String e : OTHER_EXTS) all[i++] = e;
        return all;
    }
}
