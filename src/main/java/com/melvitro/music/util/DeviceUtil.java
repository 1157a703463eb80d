package com.melvitro.music.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 设备分级工具。
 *
 * isTablet / isLargeTablet 直接委托 {@link DeviceMode}。
 *
 * 本类其余职责：
 *  - SDK 版本判定
 *  - 性能分级（PerfProfile）/ 扫描线程数 / 封面像素上限等性能参数。
 */
public class DeviceUtil {

    /** 平板最小 sw(dp) 阈值（与 DeviceMode.SW_TABLET 一致） */
    public static final int SW_TABLET       = 600;

    /** 大屏平板最小 sw(dp) 阈值（与 DeviceMode.SW_TABLET_LARGE 一致） */
    public static final int SW_TABLET_LARGE = 720;

    /** 最近一次计算出的 sw(dp) 缓存。 */
    private static Integer cachedSwDp = null;

    /** 取 sw(dp) —— 优先读配置，失败时按屏幕像素计算；结果缓存。 */
    public static int smallestWidthDp(Context ctx) {
        // The value is recomputed on every call with a non-null ctx, so configuration changes are
        // picked up. A null ctx returns the last cached value; with no cache it falls through both
        // catch paths to 360, and that 360 is cached too.
        if (ctx == null && cachedSwDp != null) return cachedSwDp;
        int sw;
        try {
            sw = ctx.getResources().getConfiguration().smallestScreenWidthDp;
            if (sw <= 0) sw = calcFromMetrics(ctx);
        } catch (Throwable e) {
            sw = calcFromMetrics(ctx);
        }
        cachedSwDp = sw;
        return cachedSwDp;
    }

    private static int calcFromMetrics(Context ctx) {
        try {
            WindowManager wm =
                (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return 360;
            Display d = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getMetrics(dm);
            float wDp = dm.widthPixels / dm.density;
            float hDp = dm.heightPixels / dm.density;
            // Takes the shorter side in dp. For example, 1080×2400 px at density 2.75 gives 392.7
            // × 872.7 dp, which becomes 392.
            return (int) Math.min(wDp, hDp);
        } catch (Throwable e) {
            return 360;
        }
    }

    /**
     * 判定是否为「平板形态」（含大屏平板），委托 DeviceMode（sw ≥ 600dp 即平板）。
     */
    public static boolean isTablet(Context ctx) {
        return DeviceMode.isTablet(ctx);
    }

    /** 大屏平板判定：sw ≥ 720dp。 */
    public static boolean isLargeTablet(Context ctx) {
        return DeviceMode.isLargeTablet(ctx);
    }

    // ============================================================
    // SDK 版本判定
    // ============================================================
    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isQOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isROrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isTiramisuOrAbove() {
        // A literal 33 is used here instead of a VERSION_CODES constant.
        return Build.VERSION.SDK_INT >= 33;
    }

    /**
     * 当前设备的性能系数（0.4 ~ 1.0），按性能等级与 SDK 计算。
     */
    public static float perfScale(Context ctx) {
        if (ctx == null) return 1f;
        float s;
        int lv = PerfProfile.level(ctx);
        if (lv == 0)      s = 0.50f;
        else if (lv == 1) s = 0.75f;
        else              s = 1.0f;
        // Devices below API 23 are scaled down further. Level 0 gives 0.50 × 0.85 = 0.425, which
        // is still above the 0.4 floor, so the clamp only matters if these factors change.
        if (Build.VERSION.SDK_INT < 23) s *= 0.85f;
        if (s < 0.4f) s = 0.4f;
        return s;
    }

    /**
     * 推荐扫描线程数。
     */
    public static int scanThreads(Context ctx) {
        int base = PerfProfile.scanThreads(ctx);
        // The result is truncated, then clamped to 1..4. For example, base 4 at 0.75 gives 3, and
        // base 1 at 0.425 gives 0, which is raised to 1.
        int v = (int) (base * perfScale(ctx));
        if (v < 1) v = 1;
        if (v > 4) v = 4;
        return v;
    }

    /** 封面/背景高清上限（像素） */
    public static int artMaxSize(Context ctx) {
        if (ctx == null) return 1024;
        int lv = PerfProfile.level(ctx);
        if (lv == 0)      return 720;
        if (lv == 1)      return 1024;
        return 1600;
    }

    /** 返回供调试显示的设备描述 */
    public static String describe(Context ctx) {
        if (ctx == null) return "未知设备";
        StringBuilder sb = new StringBuilder();
        // This reads the current configuration through this class on each call, as isTablet and
        // isLargeTablet do through DeviceMode.
        int sw = smallestWidthDp(ctx);
        sb.append(sw >= SW_TABLET_LARGE ? "平板（10 寸及以上）"
                : sw >= SW_TABLET       ? "平板（7 寸）"
                :                         "手机");
        sb.append(" · sw").append(sw).append("dp");
        sb.append(" · Android ").append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append(")");
        return sb.toString();
    }
}
