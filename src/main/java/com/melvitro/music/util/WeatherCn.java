/*
 * Gets current weather and today's high and low for a coordinate from weather.com.cn. fetch maps
 * the coordinate to the nearest CityIdDB city and requests the live and forecast pages, both with
 * the same Referer header. It strips the JavaScript wrapper around each JSON body and fills a
 * WeatherUtil.Weather. Failures are reported in ok and error, not as exceptions, so the call
 * blocks and must run off the main thread.
 */
package com.melvitro.music.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 中国天气网（weather.com.cn）接口。
 * 前提：当前位置附近要有 CityIdDB 中的城市。
 *
 * 两个接口：
 * 1. http://d1.weather.com.cn/sk_2d/{cityId}.html       → 实况
 * 2. http://d1.weather.com.cn/dingzhi/{cityId}.html      → 预报
 */
public class WeatherCn {

    /** 判断当前位置附近能否在 CityIdDB 里找到城市 */
    public static boolean available(double lat, double lon) {
        // Uses the same lookup as fetch, so a true result means fetch will at least find a city.
        return CityIdDB.nearest(lat, lon) != null;
    }

    /** 拉取气象数据，填进 Weather 对象。需在后台线程调用。 */
    public static WeatherUtil.Weather fetch(Context ctx, double lat, double lon) {
        WeatherUtil.Weather w = new WeatherUtil.Weather();
        w.lat = lat; w.lon = lon;

        CityIdDB.City city = CityIdDB.nearest(lat, lon);
        if (city == null) {
            w.error = "附近没有可匹配的城市";
            return w;
        }
        w.cityName = city.name;
        w.now.text = ""; // 没拿到实况时保持为空，下面据此判断成败

        try {
            // ======== 1. 实况 ========
            String skUrl = "http://d1.weather.com.cn/sk_2d/" + city.id + ".html";
            String skRaw = NetworkUtil.getWithHeader(skUrl, "Referer", "http://www.weather.com.cn/", 10000);
            // If the live request fails, the code still goes on to the forecast, and the live
            // fields keep their defaults.
            if (skRaw != null && !skRaw.isEmpty()) {
                JSONObject sk = parseJsVar(skRaw, "dataSK");
                if (sk != null) {
                    w.now.temp     = num(sk.optString("temp"));          // 温度
                    // e.g. "65%" becomes 65.
                    w.now.humidity = (int) num(sk.optString("sd").replace("%", "")); // 湿度
                    w.now.text     = sk.optString("weather", "");        // 天气现象
                    w.now.windDir  = sk.optString("wd", "");             // 风向 方位
                    // Keeps only digits and dots, e.g. "12km/h" becomes 12.
                    w.now.wind     = num(sk.optString("ws").replaceAll("[^0-9.]", "")); // 风速
                    w.now.isDay    = isDaytime();
                    w.now.code     = WeatherUtil.mapCnText(w.now.text, w.now.isDay);
                    w.now.feels    = w.now.temp;  // 无体感温度，取实况温度
                }
            }

            // ======== 2. 预报（仅当天） ========
            String dzUrl = "http://d1.weather.com.cn/dingzhi/" + city.id + ".html";
            String dzRaw = NetworkUtil.getWithHeader(dzUrl, "Referer", "http://www.weather.com.cn/", 10000);
            // When the forecast is missing, max and min stay 0, the same value as a real 0°
            // reading.
            double testMax = 0, testMin = 0;
            if (dzRaw != null && !dzRaw.isEmpty()) {
                JSONObject dz = parseJsVar(dzRaw, "cityDZ" + city.id);
                if (dz != null) {
                    testMax = num(dz.optString("temp"));    // 最高温
                    testMin = num(dz.optString("tempn"));   // 最低温
                }
            }

            // 把今天的预报填进去
            WeatherUtil.Day today = new WeatherUtil.Day();
            today.date    = todayDate();
            today.weekday = "今天";
            // Code and text come from the live reading, so they are empty when that request
            // failed.
            today.code    = w.now.code;
            today.text    = w.now.text;
            today.max     = testMax;
            today.min     = testMin;
            w.days.add(today);

            // Success needs a live reading with a nonzero temperature or nonempty text. A real 0°
            // reading with no weather text is therefore reported as empty.
            w.ok = (w.now.temp != 0 || !w.now.text.isEmpty());
            if (!w.ok) w.error = "返回数据为空";
            return w;

        } catch (Exception e) {
            // Covers network and JSON errors thrown above; whatever fields were already set stay
            // in w.
            w.error = "解析失败：" + e.getMessage();
            return w;
        }
    }

    /* ---- 工具方法 ---- */

    /** 剥去 JS 包裹，取纯 JSON 部分 */
    private static JSONObject parseJsVar(String raw, String varName) {
        try {
            // Takes everything from the first '{' to the last '}', e.g. "var dataSK={...};" gives
            // "{...}". It returns null when there are no braces or the JSON is invalid.
            int start = raw.indexOf('{');
            int end = raw.lastIndexOf('}');
            if (start >= 0 && end > start) {
                return new JSONObject(raw.substring(start, end + 1));
            }
        } catch (Exception ignore) {}
        return null;
    }

    private static double num(String s) {
        if (s == null) return 0;
        // Keeps digits, dots and minus signs, e.g. "-3℃" gives -3.0. Empty or ambiguous text such
        // as "1-2" fails to parse and returns 0.
        try { return Double.parseDouble(s.replaceAll("[^0-9.\\-]", "")); }
        catch (Exception e) { return 0; }
    }

    private static boolean isDaytime() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // 06:00 to 18:59 device local time counts as day.
        return h >= 6 && h < 19;
    }

    private static String todayDate() {
        // Locale.US keeps the digits ASCII; the date uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
