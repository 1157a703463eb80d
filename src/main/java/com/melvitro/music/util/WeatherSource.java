/*
 * Chooses a weather source and caches the last good result so the UI can still show data when
 * refreshing fails. get compares the cached result with the requested position and age; otherwise
 * it calls fetchAll, which tries QWeather, then the China weather site, then Open-Meteo, returns
 * the first success and keeps one note per failed source. writeCache stores successes as JSON
 * under a single SharedPreferences key and readCache restores them field by field, so both must
 * use the same field names. The cache records its own write time, which get checks against a
 * 30-minute window.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 天气源调度（按顺序回退）
 *
 * 优先级：
 *   1) 和风天气（需 Key）
 *   2) 中国天气网（无 Key，附近有匹配城市时）
 *   3) Open-Meteo（无 Key 的国际兜底）
 *
 * 缓存策略：拿到任一来源的成功结果后写入 SharedPreferences；
 *           30 分钟内且位置相近时直接复用缓存；
 *           本次刷新失败时，把上次缓存标记为 stale 显示
 */
public class WeatherSource {

    /**
     * One preferences file holds the whole cache as a JSON string under K_JSON. K_TIME, K_LAT and
     * K_LON are field names inside that JSON, not separate preference entries.
     */
    private static final String PREFS = "trmusic_weather_cache";
    private static final String K_JSON = "json";
    private static final String K_TIME = "ts";
    private static final String K_LAT  = "lat";
    private static final String K_LON  = "lon";
    /**
     * 30 minutes in milliseconds, 1,800,000.
     */
    private static final long VALID_MS = 30L * 60 * 1000;

    /** 主入口：带缓存回退。forceRefresh=true 时跳过 30min 缓存 */
    public static WeatherUtil.Weather get(Context ctx, double lat, double lon, boolean forceRefresh) {
        // 1) 先读缓存，位置相近且未过期时直接返回
        WeatherUtil.Weather cached = readCache(ctx);
        // Nearby means within 0.5 degrees in both latitude and longitude. A cache at 31.2,121.4
        // matches a request at 31.6,121.0 but not one at 31.8,121.4.
        boolean cacheValid = cached != null
                && Math.abs(cached.lat - lat) < 0.5
                && Math.abs(cached.lon - lon) < 0.5;

        // A cached result is reused only when the call is not forced, the position is nearby and
        // cacheTs, the stored write time, is under 30 minutes old.
        if (!forceRefresh && cacheValid && cached.ok
                && System.currentTimeMillis() - cached.cacheTs < VALID_MS) {
            cached.fromCache = true;
            return cached;
        }

        WeatherUtil.Weather fresh = fetchAll(ctx, lat, lon);
        if (fresh.ok) {
            // Only successes are written, so a failed refresh never overwrites the last good data.
            writeCache(ctx, fresh);
            return fresh;
        }

        // 2) 拉失败 → 用旧缓存兜底（只要位置没太大变化）
        if (cacheValid && cached.ok) {
            cached.fromCache = true;
            cached.staleNote = "刷新失败，显示的是上次数据";
            return cached;
        }

        // 3) 缓存也没有 → 返回带错误信息
        return fresh;
    }

    /* ============ 真正的拉取 ============ */

    private static WeatherUtil.Weather fetchAll(Context ctx, double lat, double lon) {
        // out is returned only when all three sources fail. It carries the requested position and
        // the failure notes.
        WeatherUtil.Weather out = new WeatherUtil.Weather();
        out.lat = lat; out.lon = lon;

        List<String> notes = new ArrayList<>();

        // 1) 和风天气（需 Key，主源）
        if (WeatherQWeather.available(ctx)) {
            try {
                WeatherUtil.Weather q = WeatherQWeather.fetch(ctx, lat, lon);
                if (q.ok) {
                    q.sourceName = "和风天气";
                    // The result counts as partial when the hourly or daily request produced
                    // nothing, which fetch allows while still reporting ok.
                    q.partial = q.hours.isEmpty() || q.days.isEmpty();
                    return q;
                }
                notes.add("和风天气：" + q.error);
            } catch (Exception e) {
                notes.add("和风天气：异常 " + e.getMessage());
            }
        } else {
            notes.add("和风天气：未填写 Key（可在设置里免费申请）");
        }

        // 2) 中国天气网（无 Key 兜底）
        if (WeatherCn.available(lat, lon)) {
            // Tried only when WeatherCn finds a matching city for the position. Its results are
            // always marked partial.
            try {
                WeatherUtil.Weather cn = WeatherCn.fetch(ctx, lat, lon);
                if (cn.ok) {
                    cn.sourceName = "中国天气网";
                    cn.partial = true;
                    return cn;
                }
                notes.add("中国天气网：" + cn.error);
            } catch (Exception e) {
                notes.add("中国天气网：异常 " + e.getMessage());
            }
        } else {
            notes.add("中国天气网：附近无匹配城市");
        }

        // 3) Open-Meteo（国际兜底）
        try {
            // Open-Meteo needs no key and is always tried when the first two sources fail. Its
            // result is marked complete.
            WeatherUtil.Weather open = WeatherUtil.fetch(ctx, lat, lon);
            if (open.ok) {
                open.sourceName = "Open-Meteo";
                open.partial = false;
                return open;
            }
            notes.add("Open-Meteo：" + open.error);
        } catch (Exception e) {
            notes.add("Open-Meteo：异常 " + e.getMessage());
        }

        // 全都失败
        out.ok = false;
        // error joins the notes in source order; diagnose keeps the same list for per-source
        // display.
        out.error = join(notes);
        out.diagnose = notes;
        return out;
    }

    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            // Each note gets a bullet, and notes are separated by newlines: notes a and b become
            // "· a", a newline, then "· b". An empty list gives an empty string.
            if (sb.length() > 0) sb.append("\n");
            sb.append("· ").append(s);
        }
        return sb.toString();
    }

    /* ============ 缓存读写 ============ */

    private static void writeCache(Context ctx, WeatherUtil.Weather w) {
        try {
            JSONObject root = new JSONObject();
            // This is the write time, not the time the source produced the data; get's 30-minute
            // check relies on it.
            root.put(K_TIME, System.currentTimeMillis());
            root.put(K_LAT, w.lat);
            root.put(K_LON, w.lon);
            root.put("city", w.cityName);
            root.put("src", w.sourceName);
            root.put("partial", w.partial);

            JSONObject now = new JSONObject();
            now.put("code", w.now.code);
            now.put("text", w.now.text);
            now.put("temp", w.now.temp);
            now.put("feels", w.now.feels);
            now.put("hum", w.now.humidity);
            now.put("wind", w.now.wind);
            now.put("dir", w.now.windDir);
            now.put("pop", w.now.precipProb);
            now.put("day", w.now.isDay);
            root.put("now", now);

            JSONArray hs = new JSONArray();
            for (WeatherUtil.Hour h : w.hours) {
                JSONObject o = new JSONObject();
                o.put("label", h.label);
                o.put("hour", h.hour);
                o.put("pop", h.precipProb);
                o.put("mm", h.precipMm);
                o.put("temp", h.temp);
                hs.put(o);
            }
            root.put("hours", hs);

            JSONArray ds = new JSONArray();
            for (WeatherUtil.Day d : w.days) {
                JSONObject o = new JSONObject();
                o.put("date", d.date);
                o.put("wd", d.weekday);
                o.put("code", d.code);
                o.put("text", d.text);
                o.put("max", d.max);
                o.put("min", d.min);
                o.put("pop", d.precipProb);
                o.put("mm", d.precipMm);
                o.put("sr", d.sunrise);
                o.put("ss", d.sunset);
                ds.put(o);
            }
            root.put("days", ds);

            // apply writes to disk asynchronously. Any JSON error is swallowed, so the previous
            // cache stays in place.
            prefs(ctx).edit().putString(K_JSON, root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** UI 失败时直接读取上次缓存（返回 null 表示没有）。不区分 stale / fresh */
    public static WeatherUtil.Weather cachedForDisplay(Context ctx) {
        // Unlike get, this checks neither age nor position.
        return readCache(ctx);
    }

    private static WeatherUtil.Weather readCache(Context ctx) {
        try {
            String raw = prefs(ctx).getString(K_JSON, "");
            // Empty means nothing has been cached yet or the cache was cleared.
            if (raw.isEmpty()) return null;
            JSONObject root = new JSONObject(raw);
            WeatherUtil.Weather w = new WeatherUtil.Weather();
            // A missing timestamp reads as 0, which makes the cache look expired to get.
            w.cacheTs = root.optLong(K_TIME, 0);
            w.lat = root.optDouble(K_LAT, 0);
            w.lon = root.optDouble(K_LON, 0);
            w.cityName = root.optString("city", "");
            w.sourceName = root.optString("src", "");
            w.partial = root.optBoolean("partial", false);

            JSONObject now = root.optJSONObject("now");
            if (now != null) {
                // A missing code defaults to 1, and a missing day flag defaults to daytime.
                w.now.code = now.optInt("code", 1);
                w.now.text = now.optString("text", "");
                w.now.temp = now.optDouble("temp", 0);
                w.now.feels = now.optDouble("feels", 0);
                w.now.humidity = now.optInt("hum", 0);
                w.now.wind = now.optDouble("wind", 0);
                w.now.windDir = now.optString("dir", "");
                w.now.precipProb = now.optInt("pop", 0);
                w.now.isDay = now.optBoolean("day", true);
            }

            JSONArray hs = root.optJSONArray("hours");
            if (hs != null) {
                for (int i = 0; i < hs.length(); i++) {
                    JSONObject o = hs.optJSONObject(i);
                    WeatherUtil.Hour h = new WeatherUtil.Hour();
                    h.label = o.optString("label", "");
                    h.hour = o.optInt("hour", 0);
                    h.precipProb = o.optInt("pop", 0);
                    h.precipMm = o.optDouble("mm", 0);
                    h.temp = o.optDouble("temp", 0);
                    w.hours.add(h);
                }
            }

            JSONArray ds = root.optJSONArray("days");
            if (ds != null) {
                for (int i = 0; i < ds.length(); i++) {
                    JSONObject o = ds.optJSONObject(i);
                    WeatherUtil.Day d = new WeatherUtil.Day();
                    d.date = o.optString("date", "");
                    d.weekday = o.optString("wd", "");
                    d.code = o.optInt("code", 1);
                    d.text = o.optString("text", "");
                    d.max = o.optDouble("max", 0);
                    d.min = o.optDouble("min", 0);
                    d.precipProb = o.optInt("pop", 0);
                    d.precipMm = o.optDouble("mm", 0);
                    d.sunrise = o.optString("sr", "");
                    d.sunset = o.optString("ss", "");
                    w.days.add(d);
                }
            }
            // Every cache that parses is marked ok. fromCache and staleNote are not stored; get
            // sets them.
            w.ok = true;
            return w;
        } catch (Exception e) {
            // Any parse or field error makes the whole cache count as absent rather than partly
            // filled.
            return null;
        }
    }

    /** 手动清除缓存 */
    public static void clearCache(Context ctx) {
        // A null context is ignored instead of throwing.
        if (ctx == null) return;
        prefs(ctx).edit().remove(K_JSON).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
