/*
 * Fetches current conditions, an hourly forecast and a daily forecast from the QWeather v7 API
 * into one WeatherUtil.Weather. fetch reads the stored key, builds the location with loc, then
 * makes three requests in order. Only the current-conditions request is required; the hourly and
 * daily lists are filled only when their requests succeed. Numeric strings go through dbl and ISO
 * times through pickTime.
 */
package com.melvitro.music.util;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 和风天气直连客户端
 *
 * 位置必须用 "经度,纬度"。
 * 调用 3 个接口：实况 / 24小时 / 7天。
 */
public class WeatherQWeather {

    // 和风天气开发版域名
    private static final String HOST = "https://devapi.qweather.com";

    /**
     * WeatherSource uses this to decide whether to try this source at all; a whitespace-only key
     * counts as missing.
     */
    public static boolean available(Context ctx) {
        String k = PrefsUtil.getQWeatherKey(ctx);
        return k != null && !k.trim().isEmpty();
    }

    /**
     * Longitude comes first, rounded to two decimals with Locale.US so the separator is a dot: lat
     * 31.2304, lon 121.4737 gives "121.47,31.23".
     */
    private static String loc(double lat, double lon) {
        return String.format(Locale.US, "%.2f,%.2f", lon, lat); // 经度,纬度
    }

    /**
     * A Weather is returned on every path. ok stays false, with error set, when the key is
     * missing, the current request fails or returns a non-200 code, or an exception is thrown. ok
     * becomes true once the current step passes, even if hours and days stay empty.
     */
    public static WeatherUtil.Weather fetch(Context ctx, double lat, double lon) {
        WeatherUtil.Weather out = new WeatherUtil.Weather();
        out.lat = lat; out.lon = lon;
        out.sourceName = "和风天气";

        String key = PrefsUtil.getQWeatherKey(ctx);
        if (key == null || key.trim().isEmpty()) {
            out.error = "未填写和风天气 Key"; return out;
        }
        String q = loc(lat, lon);

        try {
            // 1) 实况
            String r1 = NetworkUtil.get(HOST + "/v7/weather/now?location=" + q + "&key=" + key, 12000);
            // A null or non-JSON body ends the fetch, since there are no current conditions to
            // show.
            if (r1 == null || !r1.trim().startsWith("{")) { out.error = "和风请求失败"; return out; }
            JSONObject jr = new JSONObject(r1);
            // The body carries its own status in "code"; anything other than "200" ends the fetch.
            if (!"200".equals(jr.optString("code"))) {
                out.error = "和风返回 " + jr.optString("code") + "（Key 无效或超配额）"; return out;
            }
            JSONObject nowJ = jr.optJSONObject("now");
            if (nowJ != null) {
                out.now.temp     = dbl(nowJ.optString("temp"));
                out.now.feels    = dbl(nowJ.optString("feelsLike", nowJ.optString("temp")));
                out.now.humidity = (int) dbl(nowJ.optString("humidity"));
                out.now.wind     = dbl(nowJ.optString("windSpeed"));
                out.now.windDir  = nowJ.optString("windDir", "");
                out.now.text     = nowJ.optString("text", "");
                // Day or night comes from the device clock (hours 6 through 18 count as day), not
                // from sunrise data, and picks the icon variant.
                out.now.isDay    = isDaytime();
                out.now.code     = WeatherUtil.mapCnText(out.now.text, out.now.isDay);
            }

            // 2) 24 小时
            String r2 = NetworkUtil.get(HOST + "/v7/weather/24h?location=" + q + "&key=" + key, 12000);
            // A failed hourly request is silent: hours stays empty and WeatherSource marks the
            // result partial.
            if (r2 != null && r2.trim().startsWith("{")) {
                JSONObject jr2 = new JSONObject(r2);
                if ("200".equals(jr2.optString("code"))) {
                    JSONArray hourly = jr2.optJSONArray("hourly");
                    if (hourly != null) {
                        for (int i = 0; i < hourly.length() && out.hours.size() < 24; i++) {
                            JSONObject h = hourly.optJSONObject(i);
                            if (h == null) continue;
                            WeatherUtil.Hour hh = new WeatherUtil.Hour();
                            String t = h.optString("fxTime", "");          // 2024-06-01T13:00+08:00
                            hh.label = pickTime(t);
                            hh.hour = WeatherUtil.parseHourSafe(hh.label);
                            hh.precipProb = (int) dbl(h.optString("pop"));
                            hh.precipMm   = dbl(h.optString("precip"));
                            hh.temp       = dbl(h.optString("temp"));
                            out.hours.add(hh);
                        }
                        // The now response has no rain chance, so it is copied from the first
                        // hourly entry.
                        if (!out.hours.isEmpty()) out.now.precipProb = out.hours.get(0).precipProb;
                    }
                }
            }

            // 3) 7 天
            String r3 = NetworkUtil.get(HOST + "/v7/weather/7d?location=" + q + "&key=" + key, 12000);
            if (r3 != null && r3.trim().startsWith("{")) {
                JSONObject jr3 = new JSONObject(r3);
                if ("200".equals(jr3.optString("code"))) {
                    JSONArray daily = jr3.optJSONArray("daily");
                    if (daily != null) {
                        for (int i = 0; i < daily.length(); i++) {
                            JSONObject d = daily.optJSONObject(i);
                            if (d == null) continue;
                            WeatherUtil.Day dd = new WeatherUtil.Day();
                            dd.date        = d.optString("fxDate", "");
                            dd.weekday     = WeatherUtil.weekdayOf(dd.date, i);
                            dd.text        = d.optString("textDay", "");
                            // Daily codes always use the daytime variant, matching textDay.
                            dd.code        = WeatherUtil.mapCnText(dd.text, true);
                            dd.max         = dbl(d.optString("tempMax"));
                            dd.min         = dbl(d.optString("tempMin"));
                            dd.precipProb  = (int) dbl(d.optString("pop"));
                            dd.precipMm    = dbl(d.optString("precip"));
                            dd.sunrise     = pickTime(d.optString("sunrise", ""));
                            dd.sunset      = pickTime(d.optString("sunset", ""));
                            out.days.add(dd);
                        }
                    }
                }
            }

            out.ok = true;
            return out;
        } catch (Exception e) {
            // JSON errors from any step land here and leave ok false, even if some lists were
            // already filled.
            out.error = "和风解析失败：" + e.getMessage();
            return out;
        }
    }

    /** "2024-06-01T13:00+08:00" → "13:00" */
    private static String pickTime(String s) {
        if (s == null) return "";
        int t = s.indexOf('T');
        // Takes the five characters after the first "T": in the sample, "T" is at index 10, so
        // characters 11 to 15 are returned. A string with no "T", or too short after it, such as a
        // plain "06:12" sunrise, is returned unchanged.
        if (t >= 0 && s.length() >= t + 6) {
            return s.substring(t + 1, t + 6);
        }
        return s;
    }

    private static double dbl(String s) {
        if (s == null) return 0;
        try {
            // Keeps only digits, dot and minus, so "12.5km" becomes 12.5. Empty input gives 0, and
            // leftovers that still fail to parse, such as "1-2", also give 0 through the catch.
            String x = s.replaceAll("[^0-9.\\-]", "");
            return x.isEmpty() ? 0 : Double.parseDouble(x);
        } catch (Exception e) { return 0; }
    }

    private static boolean isDaytime() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h >= 6 && h < 19;
    }
}
