package com.melvitro.music.util;

import android.content.Context;

/**
 * 统一设备识别：手机 / 平板 / 大屏平板。
 *
 * 判定依据：sw（smallest screen width，dp）——旋转不变。
 *   sw < 600dp → 手机
 *   sw ≥ 600dp → 平板（含大屏平板）
 *   sw ≥ 720dp → 大屏平板
 */
public class DeviceMode {

    /** 平板最小 sw(dp) 阈值 */
    public static final int SW_TABLET       = 600;
    /** 大屏平板阈值（10 寸+） */
    public static final int SW_TABLET_LARGE = 720;

    private DeviceMode() {}

    /** 不区分 TV 形态，恒返回 false。 */
    public static boolean isTv(Context ctx) {
        return false;
    }

    public static boolean isTablet(Context ctx) {
        if (ctx == null) return false;
        return smallestWidthDp(ctx) >= SW_TABLET;
    }

    public static boolean isLargeTablet(Context ctx) {
        if (ctx == null) return false;
        return smallestWidthDp(ctx) >= SW_TABLET_LARGE;
    }

    /** 取 sw(dp)；异常兜底手机。 */
    public static int smallestWidthDp(Context ctx) {
        // Any missing or non-positive value falls back to 360, which is below 600, so it counts as
        // a phone.
        if (ctx == null) return 360;
        try {
            int sw = ctx.getResources().getConfiguration().smallestScreenWidthDp;
            if (sw > 0) return sw;
        } catch (Throwable ignored) { }
        return 360;
    }

    /** 经验缩放 1.0 ~ 1.25，统一 dp 系数。 */
    public static float uiScale(Context ctx) {
        if (!isTablet(ctx)) return 1.0f;
        // 600–719 dp gives 1.12, and 720 dp and above gives 1.25.
        return isLargeTablet(ctx) ? 1.25f : 1.12f;
    }

    /** 统一行高 dp（手机 62 / 平板 74 / 大平板 84）。 */
    public static float rowHeightDp(Context ctx) {
        if (!isTablet(ctx)) return 62f;
        return isLargeTablet(ctx) ? 84f : 74f;
    }
}
