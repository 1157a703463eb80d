package com.melvitro.music.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 开发者统计（可在设置里关闭）：本地累计各功能使用次数，开启时匿名上报到开发者自己的服务器
 * （聊天服务器地址 + ?action=stats），内容为匿名 id、机型、系统版本、应用版本与计数。
 */
public final class StatsUtil {
    private static final String PREF = "trmusic_stats";
    private static final String K_ON = "on", K_UID = "uid", K_LAST = "last_ms", C = "c_";
    private static volatile String lastFlush = "";

    private StatsUtil() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isOn(Context c) { return sp(c).getBoolean(K_ON, true); }

    public static void setOn(Context c, boolean on) { sp(c).edit().putBoolean(K_ON, on).apply(); }

    /** 生成匿名 id（首次），并计一次启动。 */
    public static void start(Context c) {
        SharedPreferences p = sp(c);
        if (p.getString(K_UID, "").isEmpty()) p.edit().putString(K_UID, UUID.randomUUID().toString()).apply();
        hit(c, "launch");
    }

    public static synchronized void hit(Context c, String feature) {
        SharedPreferences p = sp(c);
        p.edit().putInt(C + feature, p.getInt(C + feature, 0) + 1).apply();
    }

    public static String lastFlush() { return lastFlush; }

    public static void flush(Context c, boolean force) { flush(c, force, null); }

    /** 立即上报一次，并把结果弹出来。 */
    public static void flushWithToast(final Context c) {
        final Context app = c.getApplicationContext();
        flush(app, true, new Runnable() {
            @Override public void run() {
                Toast.makeText(app, lastFlush, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void flush(final Context c, boolean force, final Runnable done) {
        final Context app = c.getApplicationContext();
        if (!isOn(app)) return;
        if (!force && System.currentTimeMillis() - sp(app).getLong(K_LAST, 0) < 6 * 3600_000L) return;
        new Thread(new Runnable() {
            @Override public void run() {
                lastFlush = send(app);
                if (done != null) new Handler(Looper.getMainLooper()).post(done);
            }
        }, "stats").start();
    }

    private static String send(Context app) {
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        String server = PrefsUtil.getChatServer(app);
        if (server == null || server.trim().isEmpty() || server.contains("example.com"))
            return "❌ " + time + " 未设置服务器地址";
        try {
            SharedPreferences p = sp(app);
            JSONObject counts = new JSONObject();
            for (Map.Entry<String, ?> e : p.getAll().entrySet())
                if (e.getKey().startsWith(C)) counts.put(e.getKey().substring(C.length()), e.getValue());
            JSONObject o = new JSONObject();
            o.put("uid", p.getString(K_UID, ""));
            o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            o.put("os", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            o.put("app", UpdateUtil.versionText());
            o.put("counts", counts);
            String u = server.trim();
            String r = NetworkUtil.post(u + (u.contains("?") ? "&" : "?") + "action=stats", null,
                    o.toString().getBytes(StandardCharsets.UTF_8), "application/json", 12000);
            if (r == null) return "❌ " + time + " 上报失败（服务器无响应）";
            SharedPreferences.Editor ed = p.edit().putLong(K_LAST, System.currentTimeMillis());
            synchronized (StatsUtil.class) {
                for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
                    String k = it.next();
                    int left = p.getInt(C + k, 0) - counts.optInt(k);
                    if (left > 0) ed.putInt(C + k, left); else ed.remove(C + k);
                }
                ed.apply();
            }
            return "✅ " + time + " 已上报 " + counts.length() + " 项";
        } catch (Exception e) {
            return "❌ " + time + " 上报失败";
        }
    }
}
