package com.melvitro.music.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Audius 公开接口（独立音乐人上传的完整音频）。搜索无需凭证，只带 app_name；
 * 设置里填了 key / bearer 时一并带上。ctx 可为 null（视为开启）。
 */
public final class AudiusApi {
    private static final String API = "https://api.audius.co/v1";
    private static final String APP = "TRMusic";

    public static final class TrackItem {
        public String id = "";
        public String title = "";
        public String artist = "";
        public String genre = "";
        public String mood = "";
        public String artUrl = "";
        public String pageUrl = "";

        /** 完整音频流地址；没有 id 时为 "" */
        public String streamUrl() {
            return id.isEmpty() ? "" : API + "/tracks/" + id + "/stream?app_name=" + APP;
        }
    }

    private AudiusApi() {}

    public static List<TrackItem> search(Context ctx, String query, int limit) {
        List<TrackItem> out = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return out;
        if (ctx != null && !PrefsUtil.isAudiusEnabled(ctx)) return out;
        Map<String, String> h = new HashMap<>();
        String key = ctx == null ? "" : PrefsUtil.getAudiusKey(ctx);
        String bearer = ctx == null ? "" : PrefsUtil.getAudiusBearer(ctx);
        if (!key.isEmpty()) h.put("X-API-Key", key);
        if (!bearer.isEmpty()) h.put("Authorization", "Bearer " + bearer);
        String body;
        try {
            body = NetworkUtil.get(API + "/tracks/search?query=" + URLEncoder.encode(query.trim(), "UTF-8")
                    + "&limit=" + limit + "&app_name=" + APP, h, 10000);
        } catch (Exception e) { return out; }
        if (body == null) return out;
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("data");
            for (int i = 0; arr != null && i < arr.length() && out.size() < limit; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                TrackItem t = new TrackItem();
                t.id = o.optString("id", "");
                t.title = o.optString("title", "");
                t.genre = o.optString("genre", "");
                t.mood = o.optString("mood", "");
                JSONObject u = o.optJSONObject("user");
                if (u != null) t.artist = u.optString("name", "");
                JSONObject art = o.optJSONObject("artwork");
                if (art != null) t.artUrl = art.optString("480x480", art.optString("150x150", ""));
                String link = o.optString("permalink", "");
                if (!link.isEmpty()) t.pageUrl = "https://audius.co" + link;
                out.add(t);
            }
        } catch (Exception ignored) {}
        return out;
    }
}
