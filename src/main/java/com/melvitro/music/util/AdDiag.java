/*
 * Builds a plain-text ad diagnostics report in six labelled sections: package name,
 * signing-certificate fingerprints, configured slot IDs, SDK state, the SDK's raw diagnostic text
 * and a fixed checklist. Each section comes from a static method that reads PrefsUtil, Privacy or
 * UmengAds, and report concatenates them in order. The signature and raw-text sections catch any
 * Throwable and return a short failure line that names the exception class, so one failing section
 * does not stop the report.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * 广告诊断报文生成器。
 *
 * 把包名 / 签名指纹 / 代码位 ID、SDK 状态、平台原始报文和排查步骤
 * 排成一段文本。
 */
public final class AdDiag {

    private AdDiag() {}

    /** 组装完整诊断报文（6 段：包名 / 签名 / 代码位 / SDK / 平台原始 / 排查步骤）。 */
    public static String report(Context ctx) {
        return "【① 包名】\n" + ctx.getPackageName()
                + "\n\n【② 签名指纹】\n" + sigInfo(ctx)
                + "\n\n【③ 广告位 ID】\n" + slotInfo(ctx)
                + "\n\n【④ SDK 状态】\n" + sdkInfo(ctx)
                + "\n\n【⑤ 平台原始报文】\n" + rawInfo(ctx)
                + "\n\n【⑥ 排查顺序】\n" + advice();
    }

    /**
     * 读本包签名，算 MD5 和 SHA1。
     *
     * 后台"签名(MD5)"那一栏要填 MD5。
     */
    public static String sigInfo(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null || pi.signatures.length == 0) {
                return "读取失败：包信息里没有签名";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pi.signatures.length; i++) {
                Signature s = pi.signatures[i];
                if (s == null) continue;
                // Both hashes are taken over the certificate's encoded bytes from toByteArray,
                // giving one MD5 and one SHA1 per certificate.
                byte[] der = s.toByteArray();
                // The ordinal header appears only when there are several certificates, so a
                // package with one signature prints just the two hash lines.
                if (pi.signatures.length > 1) {
                    sb.append("第 ").append(i + 1).append(" 个：\n");
                }
                sb.append("MD5  ").append(hex(digest(der, "MD5"), false)).append('\n');
                sb.append("SHA1 ").append(hex(digest(der, "SHA1"), false)).append('\n');
            }
            sb.append("\n↑ 把 MD5 那串（无冒号）填进友盟后台的「签名(MD5)」");
            return sb.toString();
        } catch (Throwable t) {
            return "读取失败：" + t.getClass().getSimpleName();
        }
    }

    /**
     * This throws if the algorithm name is unsupported; the catch in sigInfo turns that into a
     * failure line.
     */
    private static byte[] digest(byte[] der, String algo) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algo);
        md.update(der);
        return md.digest();
    }

    private static String hex(byte[] b, boolean colon) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns the signed byte into 0–255 before formatting, and single
            // digits get a leading zero, so byte 0x0A prints "0a" and every byte yields two
            // characters.
            String h = Integer.toHexString(b[i] & 0xFF);
            if (h.length() == 1) sb.append('0');
            sb.append(h);
            if (colon && i < b.length - 1) sb.append(':');
        }
        return sb.toString().toLowerCase();
    }

    /** 显示当前代码位 ID 和备用组。 */
    public static String slotInfo(Context ctx) {
        return "信息流 " + PrefsUtil.getUmengSlotBanner(ctx) + "\n"
                + "插屏   " + PrefsUtil.getUmengSlotInter(ctx) + "\n"
                + "激励   " + PrefsUtil.getUmengSlotReward(ctx)
                + "\n\n备用组（B）：\n"
                + "信息流 SLOT_ID_B_FEED\n"
                + "插屏   SLOT_ID_B_INTER\n"
                + "激励   SLOT_ID_B_REWARD"
                + "\n\nappkey " + UmengAds.appkeyMasked();
    }

    /** SDK 当前状态——最快定位"为什么没广告" */
    public static String sdkInfo(Context ctx) {
        // Each line is a yes/no flag, and read in order they show where ads stop: SDK presence,
        // then privacy consent, then init, then a successful fill.
        return "SDK 存在  " + (UmengAds.available() ? "是" : "否（没放 aar）") + "\n"
                + "隐私政策  " + (Privacy.privacyAgreed(ctx) ? "已同意"
                        : "未同意（合规要求，未同意不初始化）") + "\n"
                + "初始化    " + (UmengAds.isInited() ? "已完成" : "尚未完成") + "\n"
                + "本启填充  " + (UmengAds.hasFilled() ? "有过成功" : "尚无成功");
    }

    /** 友盟 SDK 的原始诊断文本（只取最后 1200 个字符） */
    public static String rawInfo(Context ctx) {
        try {
            String t = UmengAds.diagText(ctx);
            if (t == null || t.trim().length() == 0) return "暂无（还没发起过请求）";
            final int MAX = 1200;
            // Only the tail is kept: a 1500-character text becomes an ellipsis plus its last 1200
            // characters.
            if (t.length() > MAX) t = "…" + t.substring(t.length() - MAX);
            return t;
        } catch (Throwable t) {
            return "读取失败：" + t.getClass().getSimpleName();
        }
    }

    /** 排查顺序。 */
    private static String advice() {
        return "1. 后台「签名(MD5)」是否等于上面的 MD5\n"
                + "   AIDE 直接编 = 调试签名，跟正式包不一样\n"
                + "2. 后台包名是否等于上面的包名\n"
                + "3. 代码位样式是否建对（激励=激励互动）\n"
                + "4. 代码位是否还在审核期\n"
                + "5. 代码位 ID 是否与当前 appkey 同属一个应用\n"
                + "   ID 属于另一个 appkey 时会直接报找不到";
    }
}
