/*
 * Fetches a ten-day forecast from the Open-Meteo service for a coordinate and parses it into a
 * Weather object holding current conditions, up to 24 hourly entries and one entry per returned
 * day. fetch builds the query, reads the body through NetworkUtil.get and fills now, hours and
 * days, mapping WMO weather codes to the nine W_ types with mapCode and then to Chinese labels
 * with codeText. Failures are reported in the returned object instead of being thrown: ok stays
 * false and error holds a message. rainSummary and the public helpers turn the parsed data or
 * other inputs into text.
 */
package com.melvitro.music.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WeatherUtil —— 天气服务（Open-Meteo）
 *
 * 返回结构：
 * - now:   当前温度、天气类型、降水概率、风、湿度、体感
 * - hours: List<Hour> —— 未来24小时 每小时 {时间, 降水概率, 降水量mm, 温度}
 * - days:  List<Day> —— 未来10天 {日期, 星期, 天气码, 最高, 最低, 降水概率, 降水量mm, 日出, 日落}
 * - 顶层: cityName、lat/lon
 */
public class WeatherUtil {

    // 适配天气类型（W_XXX），由 WMO 天气码映射而来
    // wmo 码段：0-3 晴/阴，45-48 雾，51-57 毛毛雨，61-67 雨，71-77 雪，80-82 阵雨，85-86 阵雪，95-99 雷雨
    public static final int W_SUNNY = 0, W_CLOUDY = 1, W_OVERCAST = 2, W_RAIN = 3, W_THUNDER = 4,
            W_SNOW = 5, W_FOG = 6, W_NIGHT_CLEAR = 7, W_NIGHT_CLOUD = 8;

    /**
     * If the response has no "current" block, these defaults remain, including the cloudy type and
     * 未知 text.
     */
    public static class Now {
        public int code = 1;          // 适配天气类型
        public String text = "未知";   // 中文描述
        public double temp = 0;       // 当前温度 ℃
        public double feels = 0;      // 体感温度
        public int humidity = 0;      // 湿度 %
        public double wind = 0;       // 风速
        public String windDir = "";  // 风向文字
        public int precipProb = 0;    // 当前降水概率 %
        public boolean isDay = true;
    }

    /**
     * label is the HH:mm part of the API time, and hour is parsed from it, falling back to 0.
     */
    public static class Hour {
        public int hour;              // 0-23 点
        public String label;          // "HH:mm"
        public int precipProb = 0;    // 降水概率 %
        public double precipMm = 0;   // 降水量 mm
        public double temp = 0;
    }

    /**
     * code is always mapped as daytime, and sunrise and sunset hold only HH:mm.
     */
    public static class Day {
        public String date = "";      // yyyy-MM-dd
        public String weekday = "";   // 今天/明天/后天/周X
        public int code = 1;
        public String text = "";
        public double max = 0, min = 0;
        public int precipProb = 0;
        public double precipMm = 0;
        public String sunrise = "", sunset = "";
    }

    /**
     * ok becomes true only after fetch finishes parsing without an exception; otherwise error
     * explains why.
     */
    public static class Weather {
        public Now now = new Now();
        public List<Day> days = new ArrayList<Day>();
        public List<Hour> hours = new ArrayList<Hour>();
        public String cityName = "";
        public double lat = 0, lon = 0;
        public boolean ok = false;
        public String error = "";
        public boolean partial = false;
        public String sourceName = "";
        public boolean fromCache = false;
        public long cacheTs = 0;
        public String staleNote = "";
        public List<String> diagnose = new ArrayList<String>();

        /** 降雨概况：首个 >=50% 的降雨时刻及后续 */
        public String rainSummary() {
            // Falls back to a fixed phrase when the fetch failed or no hourly data exists.
            if (!ok || hours.isEmpty()) return "暂无降雨数据";
            int first = -1, last = -1;
            // Finds the first run of hours at 50% or more within the first 24 entries, allowing
            // one lower hour inside the run. For probabilities 60, 70, 40, 55, 20, 10 the run is
            // entries 0 to 3: hour 4 is tolerated, and hour 5 is two past the last rainy hour, so
            // the loop breaks.
            for (int i = 0; i < hours.size() && i < 24; i++) {
                Hour h = hours.get(i);
                if (h.precipProb >= 50) {
                    if (first < 0) first = i;
                    last = i;
                } else if (first >= 0) {
                    // 允许一小时间断，超过则结束
                    if (i > last + 1) break;
                }
            }
            // With no hour reaching 50%, the highest probability in the window is reported
            // instead.
            if (first < 0) {
                int m = 0;
                for (int i = 0; i < hours.size() && i < 24; i++) m = Math.max(m, hours.get(i).precipProb);
                return "未来 24 小时无明显降雨（最高降水概率 " + m + "%）";
            }
            String from = hours.get(first).label;
            String to = hours.get(last).label;
            // A run of a single hour is reported as rain around that time, with no end time.
            if (first == last) return "预计 " + from + " 前后有雨";
            return "预计 " + from + " 开始下雨，" + to + " 前后转小";
        }
    }

    /**
     * 主入口：同步网络请求，请勿在 UI 线程调用。
     */
    public static Weather fetch(Context ctx, double lat, double lon) {
        // A fresh Weather is returned on every path, so callers check ok and error instead of
        // catching exceptions.
        Weather w = new Weather();
        w.lat = lat; w.lon = lon;
        // Coordinates (0, 0) are treated as no location, and no request is made.
        if (lat == 0 && lon == 0) { w.error = "未获取到位置"; return w; }

        try {
            // timezone=auto makes the returned times local to the coordinate; lat and lon are
            // appended with Java's default double formatting.
            String weatherUrl = "https://api.open-meteo.com/v1/forecast"
                    + "?latitude=" + lat + "&longitude=" + lon
                    + "&current=temperature_2m,relative_humidity_2m,apparent_temperature,is_day,weather_code,wind_speed_10m"
                    + "&hourly=temperature_2m,precipitation_probability,precipitation"
                    + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,precipitation_sum,sunrise,sunset"
                    + "&timezone=auto"
                    + "&forecast_days=10";

            String json = NetworkUtil.get(weatherUrl, 15000);
            // Any body that does not start with "{" after trimming, including a null result,
            // counts as a failed fetch.
            if (json == null || !json.trim().startsWith("{")) { w.error = "天气数据获取失败"; return w; }

            JSONObject r = new JSONObject(json);
            // current
            JSONObject cur = r.optJSONObject("current");
            if (cur != null) {
                w.now.temp = cur.optDouble("temperature_2m", 0);
                // A missing apparent temperature falls back to the actual temperature, so the
                // speaker's "differs by 2 degrees" test will not mention it.
                w.now.feels = cur.optDouble("apparent_temperature", w.now.temp);
                w.now.humidity = cur.optInt("relative_humidity_2m", 0);
                w.now.wind = cur.optDouble("wind_speed_10m", 0);
                w.now.isDay = cur.optInt("is_day", 1) == 1;
                // A missing weather code defaults to WMO 3, which maps to overcast.
                int wmo = cur.optInt("weather_code", 3);
                w.now.code = mapCode(wmo, w.now.isDay);
                w.now.text = codeText(w.now.code);
            }
            // hourly → 取未来24小时（从当前小时对应的位置开始）
            JSONObject hr = r.optJSONObject("hourly");
            if (hr != null) {
                JSONArray ht = hr.optJSONArray("time");
                JSONArray hp = hr.optJSONArray("precipitation_probability");
                JSONArray hm = hr.optJSONArray("precipitation");
                JSONArray hx = hr.optJSONArray("temperature_2m");
                if (ht != null) {
                    // Hourly entries start at the first time whose hour matches the device's
                    // current hour, so up to 24 entries run forward from now.
                    int nowIdx = findNowIndex(ht);
                    for (int i = nowIdx; i < ht.length() && w.hours.size() < 24; i++) {
                        Hour h = new Hour();
                        String t = ht.optString(i, "");
                        // time: "yyyy-MM-ddTHH:mm"
                        int tp = t.indexOf('T');
                        // A time such as "...T14:00" yields "14:00"; a string too short keeps its
                        // whole value as the label.
                        h.label = (tp >= 0 && t.length() >= tp + 6) ? t.substring(tp + 1, tp + 6) : t;
                        h.hour = parseHour(h.label);
                        // Each array is read independently, so a missing probability, amount or
                        // temperature array leaves that field at 0.
                        h.precipProb = hp != null ? hp.optInt(i, 0) : 0;
                        h.precipMm = hm != null ? hm.optDouble(i, 0) : 0;
                        h.temp = hx != null ? hx.optDouble(i, 0) : 0;
                        w.hours.add(h);
                    }
                    // 当前小时降水概率也写进 now
                    if (!w.hours.isEmpty()) w.now.precipProb = w.hours.get(0).precipProb;
                }
            }
            // daily
            JSONObject dl = r.optJSONObject("daily");
            if (dl != null) {
                JSONArray dt = dl.optJSONArray("time");
                JSONArray dcode = dl.optJSONArray("weather_code");
                JSONArray dmax = dl.optJSONArray("temperature_2m_max");
                JSONArray dmin = dl.optJSONArray("temperature_2m_min");
                JSONArray dpp = dl.optJSONArray("precipitation_probability_max");
                JSONArray dpm = dl.optJSONArray("precipitation_sum");
                JSONArray dsr = dl.optJSONArray("sunrise");
                JSONArray dss = dl.optJSONArray("sunset");
                if (dt != null) {
                    for (int i = 0; i < dt.length(); i++) {
                        Day d = new Day();
                        d.date = dt.optString(i, "");
                        d.weekday = weekdayOf(d.date, i);
                        // Daily codes default to WMO 3 as well and are mapped with isDay true, so
                        // days never get night types.
                        int wc = dcode != null ? dcode.optInt(i, 3) : 3;
                        d.code = mapCode(wc, true);
                        d.text = codeText(d.code);
                        d.max = dmax != null ? dmax.optDouble(i, 0) : 0;
                        d.min = dmin != null ? dmin.optDouble(i, 0) : 0;
                        d.precipProb = dpp != null ? dpp.optInt(i, 0) : 0;
                        d.precipMm = dpm != null ? dpm.optDouble(i, 0) : 0;
                        d.sunrise = pickTime(dsr != null ? dsr.optString(i, "") : "");
                        d.sunset = pickTime(dss != null ? dss.optString(i, "") : "");
                        w.days.add(d);
                    }
                }
            }

            // Any exception before this point leaves ok false and puts its message in error, while
            // entries already added stay in the lists.
            w.ok = true;
        } catch (Exception e) {
            w.error = "天气解析失败：" + e.getMessage();
        }
        return w;
    }

    /**
     * Compares the device's current hour with the hour in each API time, which is local to the
     * location; the first match wins, and 0 is returned when none matches.
     */
    private static int findNowIndex(JSONArray times) {
        int nowH = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < times.length(); i++) {
            String t = times.optString(i, "");
            int tp = t.indexOf('T');
            if (tp >= 0 && t.length() >= tp + 3) {
                try {
                    int h = Integer.parseInt(t.substring(tp + 1, tp + 3));
                    if (h == nowH) return i;
                } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    // parseHour 的公开别名
    public static int parseHourSafe(String label) { return parseHour(label); }

    /**
     * "14:00" gives 14; a label without a colon, starting with one or not numeric gives 0.
     */
    private static int parseHour(String label) {
        try { int c = label.indexOf(':'); if (c > 0) return Integer.parseInt(label.substring(0, c)); } catch (Exception ignored) {}
        return 0;
    }

    /**
     * "...T06:12" gives "06:12"; anything without a T and five following characters is returned
     * unchanged.
     */
    private static String pickTime(String iso) {
        if (iso == null) return "";
        int tp = iso.indexOf('T');
        if (tp >= 0 && iso.length() >= tp + 6) return iso.substring(tp + 1, tp + 6);
        return iso;
    }

    /**
     * The first three indices get relative words regardless of the date; later entries parse
     * yyyy-MM-dd, and any parse failure gives an empty string.
     */
    public static String weekdayOf(String date, int i) {
        // 优先用“今天/明天/后天”语义
        if (i == 0) return "今天";
        if (i == 1) return "明天";
        if (i == 2) return "后天";
        try {
            String[] p = date.split("-");
            Calendar c = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus one.
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
            String[] wd = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
            return wd[c.get(Calendar.DAY_OF_WEEK) - 1];
        } catch (Exception e) { return ""; }
    }

    /** WMO 天气码 → 适配天气类型 */
    public static int mapCode(int wmo, boolean isDay) {
        // isDay only changes the result for clear and partly cloudy codes; unknown codes become
        // cloudy for day or night.
        switch (wmo) {
            case 0: return isDay ? W_SUNNY : W_NIGHT_CLEAR;
            case 1: case 2: return isDay ? W_CLOUDY : W_NIGHT_CLOUD;
            case 3: return W_OVERCAST;
            case 45: case 48: return W_FOG;
            case 51: case 53: case 55: return W_RAIN; // 毛毛雨归雨
            case 56: case 57: return W_RAIN;          // 冻雨
            case 61: case 63: case 65: return W_RAIN;
            case 66: case 67: return W_RAIN;
            case 71: case 73: case 75: return W_SNOW;
            case 77: return W_SNOW;
            case 80: case 81: case 82: return W_RAIN;
            case 85: case 86: return W_SNOW;
            case 95: return W_THUNDER;
            case 96: case 99: return W_THUNDER;
            default: return isDay ? W_CLOUDY : W_NIGHT_CLOUD;
        }
    }

    /** 适配天气类型 → 中文描述 */
    public static String codeText(int wmo) {
        // The argument is a W_ type from mapCode; raw WMO 3 maps to W_OVERCAST (2) and reads "阴",
        // whereas passing 3 directly would read "雨".
        switch (wmo) {
            case 0: return "晴";
            case 1: return "多云";
            case 2: return "阴";
            case 3: return "雨";
            case 4: return "雷阵雨";
            case 5: return "雪";
            case 6: return "雾";
            case 7: return "晴（夜间）";
            case 8: return "多云（夜间）";
            default: return "未知";
        }
    }

    /** 中文天气描述 → 适配天气类型 */
    public static int mapCnText(String text, boolean isDay) {
        // Order matters: thunder is checked before rain, so 雷阵雨 is thunder, and snow before rain,
        // so 雨夹雪 is snow.
        if (text == null || text.isEmpty()) return isDay ? W_CLOUDY : W_NIGHT_CLOUD;
        String t = text.trim();
        if (t.contains("雷")) return W_THUNDER;
        if (t.contains("雪") || t.contains("冰雹")) return W_SNOW;
        if (t.contains("雾") || t.contains("霾") || t.contains("浮尘")) return W_FOG;
        if (t.contains("雨")) return W_RAIN;
        if (t.contains("阴")) return W_OVERCAST;
        if (t.contains("晴")) return isDay ? W_SUNNY : W_NIGHT_CLEAR;
        if (t.contains("多云") || t.contains("云")) return isDay ? W_CLOUDY : W_NIGHT_CLOUD;
        return isDay ? W_CLOUDY : W_NIGHT_CLOUD;
    }

    /** 风向角度 → 八方位风向文字 */
    public static String windDirText(double deg) {
        String[] dirs = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        // Rounds to the nearest 45-degree sector, and modulo 8 folds 360 back to north; 350 gives
        // 7.78, rounded to 8, then 0 (北), and 100 gives 2 (东).
        int i = (int) Math.round(deg / 45.0) % 8;
        return dirs[i];
    }
}
