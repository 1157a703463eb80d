/*
 * Stand-in for weather.com.cn's two city pages (stubs/, not part of the app): the live reading,
 * d1.weather.com.cn/sk_2d/<id>.html ("var dataSK = {...}"), and today's range,
 * d1.weather.com.cn/dingzhi/<id>.html ("var cityDZ<id> = {...}"). The city id is looked up in the
 * app's CityIdDB, which holds the host's ids, and each answer is computed from that city's
 * position and the date by OpenMeteo's climate model; the wind direction turns with the id and the
 * day. Like the real host, it refuses a request whose Referer is not weather.com.cn.
 */
package com.melvitro.stubs;

import com.melvitro.music.util.CityIdDB;

import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WeatherComCn implements StubServer.Handler {
    private static final Pattern PAGE = Pattern.compile("/(sk_2d|dingzhi)/(\\d+)\\.html");
    private static final Map<Integer, String> TEXT = Map.of(0, "晴", 2, "多云", 3, "阴", 61, "小雨");
    private static final String[] DIRS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};

    public static void install(StubServer s) { s.handle("d1.weather.com.cn", new WeatherComCn()); }

    @Override public StubServer.Response handle(StubServer.Request r) throws Exception {
        String ref = r.headers.get("referer");
        if (ref == null || !ref.contains("weather.com.cn")) return StubServer.Response.of(403, "text/html", "Forbidden");
        Matcher m = PAGE.matcher(r.path);
        CityIdDB.City c = m.matches() ? CityIdDB.byId(m.group(2)) : null;
        if (c == null) return StubServer.Response.of(404, "text/html", "Not Found");
        LocalDateTime now = OpenMeteo.localNow(c.lon);
        int rain = OpenMeteo.rainChance(c.lat, c.lon, now.toLocalDate());
        String weather = TEXT.get(OpenMeteo.code(rain));
        String js;
        if (m.group(1).equals("sk_2d")) {
            JSONObject sk = new JSONObject().put("city", c.id).put("cityname", c.name)
                    .put("temp", String.valueOf(Math.round(OpenMeteo.temp(c.lat, c.lon, now))))
                    .put("sd", OpenMeteo.humidity(c.lon, rain) + "%").put("weather", weather)
                    .put("wd", DIRS[Math.floorMod(c.id.hashCode() + now.getDayOfYear(), 8)])
                    .put("ws", Math.round(OpenMeteo.wind(c.lat)) + "km/h");
            js = "var dataSK = " + sk + ";";
        } else {
            JSONObject dz = new JSONObject().put("city", c.id).put("cityname", c.name).put("weather", weather)
                    .put("temp", Math.round(OpenMeteo.temp(c.lat, c.lon, now.toLocalDate().atTime(15, 0))) + "℃")
                    .put("tempn", Math.round(OpenMeteo.temp(c.lat, c.lon, now.toLocalDate().atTime(3, 0))) + "℃");
            js = "var cityDZ" + c.id + " = " + dz + ";";
        }
        return StubServer.Response.of(200, "text/html; charset=utf-8", js);
    }
}
