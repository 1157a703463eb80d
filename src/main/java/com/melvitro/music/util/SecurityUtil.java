/*
 * Checks whether the installed package is signed with one expected certificate. isOfficial reads
 * the package's signers from PackageManager, hashes each with sha256 and compares the lowercase
 * hex with EXPECT_SHA256. Every failure path reports false.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/**
 * 安装包签名校验:读取安装包真实签名,与官方证书 SHA-256 比对。
 */
public final class SecurityUtil {

    private SecurityUtil() {}

    /** 签名校验开关。 */
    public static final boolean CHECK_SIGNATURE = false;

    /** 官方证书 SHA-256(小写十六进制)。 */
    private static final String EXPECT_SHA256 = "ccec60bb385b4d13e1f8344b7dce723b49dcbd3496ff4b569e03d42bcea4a902";

    /**
     * 当前安装包是否为官方签名:任一签名哈希命中官方证书即返回 true,
     * 取不到签名或出现任何异常时返回 false。
     */
    public static boolean isOfficial(Context ctx) {
        boolean ok = false;
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            Signature[] sigs;
            // signingInfo exists only from API 28, so older releases fall back to the deprecated
            // signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // P 及以上:GET_SIGNING_CERTIFICATES 取签名
                PackageInfo pinfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                sigs = (pinfo != null && pinfo.signingInfo != null) ? pinfo.signingInfo.getApkContentsSigners() : null;
            } else {
                // P 以下:走老 GET_SIGNATURES
                @SuppressWarnings("deprecation")
                PackageInfo pinfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigs = (pinfo != null) ? pinfo.signatures : null;
            }
            // One matching signer is enough. Null entries are skipped, and an absent or empty
            // array leaves ok false.
            if (sigs != null && sigs.length > 0) {
                for (Signature s : sigs) {
                    if (s == null) continue;
                    String hh = sha256(s.toByteArray());
                    // The comparison is exact and case-sensitive, so EXPECT_SHA256 must stay
                    // lowercase hex to match sha256's output.
                    if (hh != null && hh.equals(EXPECT_SHA256)) {
                        ok = true;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable also turns a missing package or a null ctx into false.
            ok = false; // 任何异常 → 视为验签失败
        }
        return ok;
    }

    private static String sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(data);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Masking with 0xFF stops negative bytes from sign-extending into "ffffffxx". The
                // padding turns 0x0A into "0a", so the digest always becomes 64 characters.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() < 2) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Throwable t) {
            // A null result fails the hh != null test in isOfficial, so that signer simply does
            // not match.
            return null;
        }
    }
}
