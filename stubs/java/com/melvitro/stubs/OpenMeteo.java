/*
 * Stand-in for Open-Meteo's forecast API (stubs/, not part of the app). Each answer is computed
 * from the requested coordinates and the date: a fixed climate model in which temperature falls
 * with latitude and swings with the season (opposite in the southern hemisphere) and the hour,
 * humidity and rain follow longitude and the day, wind rises with latitude, and sunrise and sunset
 * come from the sun's declination. Local time is taken as UTC + longitude / 15.
 */
package com.melvitro.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public final class OpenMeteo implements StubServer.Handler {

    public static void install(StubServer s) { s.handle("api.open-meteo.com", new OpenMeteo()); }

    static double temp(double lat, double lon, LocalDateTime t) {
        double season = Math.cos(2 * Math.PI * (t.getDayOfYear() - 196) / 365.0) * (lat >= 0 ? 1 : -1);
        double daily = -Math.cos(2 * Math.PI * (t.getHour() - 3) / 24.0);
        return 28 - 0.45 * Math.abs(lat) + 0.3 * Math.abs(lat) * season + 4 * daily;
    }

    static int rainChance(double lat, double lon, LocalDate d) {
        return (int) Math.round(50 + 45 * Math.sin(lat * 0.7 + lon * 0.3 + d.getDayOfYear() * 0.9));
    }

    static LocalDateTime localNow(double lon) { return LocalDateTime.now(ZoneOffset.UTC).plusMinutes(Math.round(lon * 4)); }

    static int humidity(double lon, int rain) { return Math.min(100, (int) Math.round(55 + 25 * Math.sin(Math.toRadians(lon)) + rain / 5.0)); }

    static double wind(double lat) { return r1(6 + Math.abs(lat) / 3); }

    static int code(int rain) { return rain >= 70 ? 61 : rain >= 45 ? 3 : rain >= 25 ? 2 : 0; }

    /** hours of daylight from the solar declination, as "HH:mm" sunrise/sunset around local noon */
    static String[] sun(double lat, LocalDate d) {
        double decl = 23.44 * Math.sin(2 * Math.PI * (d.getDayOfYear() - 81) / 365.0);
        double x = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl));
        double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, x)))) / 15.0;
        return new String[]{d + "T" + hm(12 - half), d + "T" + hm(12 + half)};
    }

    private static String hm(double h) {
        int m = (int) Math.round(h * 60);
        return String.format("%02d:%02d", Math.min(23, m / 60), m % 60);
    }

    private static double r1(double v) { return Math.round(v * 10) / 10.0; }

    @Override public StubServer.Response handle(StubServer.Request r) throws Exception {
        if (!r.path.equals("/v1/forecast")) return StubServer.Response.of(404, "text/plain", "not found");
        double lat = Double.parseDouble(r.param("latitude")), lon = Double.parseDouble(r.param("longitude"));
        int days = r.param("forecast_days") == null ? 7 : Integer.parseInt(r.param("forecast_days"));
        LocalDateTime now = localNow(lon);
        LocalDate today = now.toLocalDate();
        int rainNow = rainChance(lat, lon, today);
        double t = temp(lat, lon, now);
        int hum = humidity(lon, rainNow);
        JSONObject cur = new JSONObject().put("temperature_2m", r1(t)).put("relative_humidity_2m", hum)
                .put("apparent_temperature", r1(t + (hum - 50) / 10.0)).put("is_day", now.getHour() >= 6 && now.getHour() < 18 ? 1 : 0)
                .put("weather_code", code(rainNow)).put("wind_speed_10m", wind(lat));
        JSONArray ht = new JSONArray(), htemp = new JSONArray(), hp = new JSONArray(), hmm = new JSONArray();
        for (int i = 0; i < 48; i++) {
            LocalDateTime h = today.atStartOfDay().plusHours(i);
            int p = Math.max(0, Math.min(100, rainChance(lat, lon, h.toLocalDate()) + (h.getHour() % 6) * 3 - 8));
            ht.put(h.toString());
            htemp.put(r1(temp(lat, lon, h)));
            hp.put(p);
            hmm.put(p >= 60 ? r1((p - 55) / 10.0) : 0);
        }
        JSONArray dt = new JSONArray(), dc = new JSONArray(), dmax = new JSONArray(), dmin = new JSONArray(),
                dpp = new JSONArray(), dps = new JSONArray(), dsr = new JSONArray(), dss = new JSONArray();
        for (int i = 0; i < days; i++) {
            LocalDate d = today.plusDays(i);
            int p = rainChance(lat, lon, d);
            String[] s = sun(lat, d);
            dt.put(d.toString());
            dc.put(code(p));
            dmax.put(r1(temp(lat, lon, d.atTime(15, 0))));
            dmin.put(r1(temp(lat, lon, d.atTime(3, 0))));
            dpp.put(p);
            dps.put(p >= 60 ? r1((p - 50) / 5.0) : 0);
            dsr.put(s[0]);
            dss.put(s[1]);
        }
        JSONObject out = new JSONObject().put("latitude", lat).put("longitude", lon).put("current", cur)
                .put("hourly", new JSONObject().put("time", ht).put("temperature_2m", htemp)
                        .put("precipitation_probability", hp).put("precipitation", hmm))
                .put("daily", new JSONObject().put("time", dt).put("weather_code", dc).put("temperature_2m_max", dmax)
                        .put("temperature_2m_min", dmin).put("precipitation_probability_max", dpp)
                        .put("precipitation_sum", dps).put("sunrise", dsr).put("sunset", dss));
        return StubServer.Response.json(out.toString());
    }
}
