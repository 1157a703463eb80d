/*
 * Keeps one last-known location in private SharedPreferences and refreshes it from the system's
 * cached fixes without starting any location request. get is the main path: it returns the stored
 * value if it is under six hours old. Otherwise, if permission is held, it asks lastKnown, saves
 * any fix it finds and returns that. A "denied" flag is stored beside the location, but no method
 * here reads it for its own decisions; callers use it to decide whether to ask again via request.
 */
package com.melvitro.music.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.Locale;

/**
 * 简单定位工具类
 * - 读取系统已缓存的"粗略/精确"位置（无前台服务、无常驻后台）
 * - 自动 6 小时有效期管理、拒绝状态持久化
 *
 * 注意：不启动前台服务、不请求 ACCESS_BACKGROUND_LOCATION。
 */
public class LocationUtil {

    /** 重新获取位置的请求码（与 Runtime Permission 配套） */
    public static final int REQ_LOCATION = 8801;

    private static final String PREFS = "trmusic_location";
    private static final String K_LAT = "lat";
    private static final String K_LON = "lon";
    private static final String K_TIME = "ts";
    private static final String K_DENIED = "denied";
    private static final String K_NAME = "name";

    /** 缓存有效期：6 小时 */
    private static final long VALID_MS = 6L * 60 * 60 * 1000;

    // ==================== 公开 API ====================

    /** 是否已至少拥有一项位置权限（COARSE 或 FINE） */
    public static boolean hasPermission(Context ctx) {
        if (ctx == null) return false;
        // Before API 23, permissions are granted at install time, so this reports them as held.
        if (Build.VERSION.SDK_INT < 23) return true; // 老机型直接授予
        boolean coarse = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough, because lastKnown only reads fixes that are already cached.
        return coarse || fine;
    }

    /** 是否已标记为被用户拒绝 */
    public static boolean wasDenied(Context ctx) {
        if (ctx == null) return false;
        // The flag tracks what the caller recorded, not the real permission state; only markDenied
        // and clearDenied change it.
        return prefs(ctx).getBoolean(K_DENIED, false);
    }

    /** 标记已拒绝 */
    public static void markDenied(Context ctx) {
        if (ctx == null) return;
        prefs(ctx).edit().putBoolean(K_DENIED, true).apply();
    }

    /** 清除拒绝标记 */
    public static void clearDenied(Context ctx) {
        if (ctx == null) return;
        prefs(ctx).edit().putBoolean(K_DENIED, false).apply();
    }

    /** 向用户申请位置权限（coarse + fine） */
    public static void request(Activity act) {
        if (act == null) return;
        if (Build.VERSION.SDK_INT < 23) return;
        try {
            // The result arrives in the activity's onRequestPermissionsResult with REQ_LOCATION as
            // its request code.
            act.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                 Manifest.permission.ACCESS_FINE_LOCATION},
                    REQ_LOCATION);
        } catch (Exception ignored) {
        }
    }

    // ==================== 缓存读写 ====================

    public static class Loc {
        /**
         * Zero doubles as "not set", because cached decodes missing keys to 0.
         */
        public double lat = 0;
        public double lon = 0;
        public String name = "";   // 地名（可留空）
        /**
         * Milliseconds since the epoch, taken when the location was saved or read.
         */
        public long ts = 0;

        public boolean valid() { return lat != 0 && lon != 0; }
        /**
         * With the 6-hour window of 21,600,000 ms, a fix saved 5 hours ago (18,000,000 ms) is
         * fresh, and one saved 7 hours ago is not.
         */
        public boolean fresh() { return valid() && (System.currentTimeMillis() - ts) < VALID_MS; }
    }

    /** 读取已缓存的位置（可能过期 / 不存在） */
    public static Loc cached(Context ctx) {
        Loc l = new Loc();
        if (ctx == null) return l;
        SharedPreferences sp = prefs(ctx);
        // SharedPreferences has no double type, so the raw bits are stored as a long; the default
        // 0L decodes to 0.0, which makes a missing location invalid.
        l.lat = Double.longBitsToDouble(sp.getLong(K_LAT, Double.doubleToLongBits(0)));
        l.lon = Double.longBitsToDouble(sp.getLong(K_LON, Double.doubleToLongBits(0)));
        l.name = sp.getString(K_NAME, "");
        l.ts = sp.getLong(K_TIME, 0);
        return l;
    }

    /** 保存位置到本地 */
    public static void save(Context ctx, double lat, double lon, String name) {
        if (ctx == null) return;
        // The stored time is when save runs, not when the fix was taken.
        prefs(ctx).edit()
                .putLong(K_LAT, Double.doubleToLongBits(lat))
                .putLong(K_LON, Double.doubleToLongBits(lon))
                .putString(K_NAME, name == null ? "" : name)
                .putLong(K_TIME, System.currentTimeMillis())
                .apply();
    }

    /** 清除已保存的位置 */
    public static void clear(Context ctx) {
        if (ctx == null) return;
        // The denied flag is left untouched.
        prefs(ctx).edit()
                .remove(K_LAT).remove(K_LON).remove(K_TIME).remove(K_NAME)
                .apply();
    }

    // ==================== 即时获取（不弹权限） ====================

    /**
     * 尝试获取位置（非阻塞）：
     * 1. 若未强制刷新且缓存未过期，直接返回缓存
     * 2. 若无权限，返回已缓存结果（可能过期或空）
     * 3. 若有权限，尝试从系统 last-known 取一次
     */
    public static Loc get(Context ctx, boolean forceRefresh) {
        // cached never returns null, so l is safe to return on every path below.
        Loc l = cached(ctx);
        // 1. 缓存仍有效
        if (!forceRefresh && l.fresh()) return l;
        // 2. 无权限 → 返回缓存
        if (!hasPermission(ctx)) return l;
        // 3. 尝试从系统 last-known 取新值
        Loc fresh = lastKnown(ctx);
        if (fresh.valid()) {
            // Saving here lets the next call within six hours return from the cache without
            // querying the system.
            save(ctx, fresh.lat, fresh.lon, fresh.name);
            return fresh;
        }
        // When no provider has a fix, the stored value is returned even if it is stale.
        return l;
    }

    /** 从系统最后已知位置提供者取一次（不触发系统强制定位、不起前台服务） */
    private static Loc lastKnown(Context ctx) {
        Loc l = new Loc();
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return l;
            Location best = null;
            // 优先 NETWORK
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Location n = safeLast(lm, LocationManager.NETWORK_PROVIDER);
                if (n != null) best = n;
            }
            // 再试 GPS
            if (best == null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location g = safeLast(lm, LocationManager.GPS_PROVIDER);
                if (g != null) best = g;
            }
            // 再试 passive
            if (best == null) {
                // The passive provider is tried without checking isProviderEnabled.
                Location p = safeLast(lm, LocationManager.PASSIVE_PROVIDER);
                if (p != null) best = p;
            }
            if (best != null) {
                l.lat = best.getLatitude();
                l.lon = best.getLongitude();
                // The read time is used instead of the fix's own time, so an old system fix counts
                // as fresh for six hours after it is read.
                l.ts = System.currentTimeMillis();
                l.name = "";
            }
        } catch (Exception ignored) {
        }
        return l;
    }

    @SuppressWarnings("MissingPermission")
    private static Location safeLast(LocationManager lm, String provider) {
        try {
            // Returns null when the provider has no fix; a SecurityException, for example if
            // permission was revoked, also becomes null.
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException se) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // ==================== 格式化展示 ====================

    /** 友好展示：有地名显示地名，否则显示经纬度（保留 2 位） */
    public static String describe(Loc l) {
        if (l == null || !l.valid()) return "未获取位置";
        if (l.name != null && !l.name.isEmpty()) return l.name;
        // For example, lat -33.868 and lon 151.209 format as "33.87°S 151.21°E"; Locale.US keeps
        // the decimal point a dot.
        return String.format(Locale.US, "%.2f°%s %.2f°%s",
                Math.abs(l.lat), l.lat >= 0 ? "N" : "S",
                Math.abs(l.lon), l.lon >= 0 ? "E" : "W");
    }

    // ==================== 私有 ====================

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
