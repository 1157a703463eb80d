package com.melvitro.music.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Jamendo v3 接口（CC 授权音乐）：搜索可播放曲目、歌词、艺人图与乐评。
 * 需要在设置里保存 Jamendo client_id（PrefsUtil.getJamendoId），未填或已关闭时一律返回空。
 */
public final class JamendoApi {
    private static final String API = "https://api.jamendo.com/v3.0";

    public static final class Track {
        public String id = "";
        public String name = "";
        public String artistName = "";
        public String albumName = "";
        public String releasedate = "";
        public String artistImage = "";
        public String image = "";
        public String audio = "";
        public String license = "";
        public String lyrics = "";
    }

    public static final class Review {
        public String user = "";
        public String text = "";
        public String date = "";
    }

    private JamendoApi() {}

    private static String clientId(Context ctx) {
        if (ctx == null || !PrefsUtil.isJamendoEnabled(ctx)) return null;
        String id = PrefsUtil.getJamendoId(ctx);
        return id == null || id.isEmpty() ? null : id;
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private static JSONArray results(String url) {
        String body = NetworkUtil.get(url, 10000);
        if (body == null) return null;
        try { return new JSONObject(body).optJSONArray("results"); } catch (Exception e) { return null; }
    }

    /** withLyrics=true 时让接口带回歌词文本 */
    public static List<Track> searchForPlay(Context ctx, String query, boolean withLyrics) {
        List<Track> out = new ArrayList<>();
        String id = clientId(ctx);
        if (id == null || query == null || query.trim().isEmpty()) return out;
        JSONArray arr = results(API + "/tracks/?client_id=" + enc(id) + "&format=json&limit=20&audioformat=mp32&search="
                + enc(query) + (withLyrics ? "&include=lyrics" : ""));
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Track t = new Track();
            t.id = o.optString("id", "");
            t.name = o.optString("name", "");
            t.artistName = o.optString("artist_name", "");
            t.albumName = o.optString("album_name", "");
            t.releasedate = o.optString("releasedate", "");
            t.image = o.optString("image", o.optString("album_image", ""));
            t.audio = o.optString("audio", "");
            t.license = o.optString("license_ccurl", "");
            JSONObject mi = o.optJSONObject("musicinfo");
            if (mi != null) t.lyrics = mi.optString("lyrics", "");
            out.add(t);
        }
        return out;
    }

    /** trackId 为空时按「歌名 歌手」搜索，取第一首带歌词的 */
    public static String fetchLyric(Context ctx, String trackId, String title, String artist) {
        String id = clientId(ctx);
        if (id == null) return null;
        if (trackId != null && !trackId.isEmpty()) {
            JSONArray arr = results(API + "/tracks/?client_id=" + enc(id) + "&format=json&include=lyrics&id=" + enc(trackId));
            JSONObject o = arr == null ? null : arr.optJSONObject(0);
            JSONObject mi = o == null ? null : o.optJSONObject("musicinfo");
            return mi == null ? null : mi.optString("lyrics", null);
        }
        for (Track t : searchForPlay(ctx, (title + " " + (artist == null ? "" : artist)).trim(), true))
            if (!t.lyrics.trim().isEmpty() && t.name.equalsIgnoreCase(title)) return t.lyrics;
        return null;
    }

    public static String fetchArtUrl(Context ctx, String title, String artist) {
        String id = clientId(ctx);
        if (id == null || artist == null || artist.trim().isEmpty()) return null;
        JSONArray arr = results(API + "/artists/?client_id=" + enc(id) + "&format=json&limit=5&namesearch=" + enc(artist));
        if (arr == null) return null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            String img = o == null ? "" : o.optString("image", "");
            if (!img.isEmpty()) return img.replace("/c300/", "/c600/");
        }
        return null;
    }

    /** 乐评：trackId 为空时先按歌名搜到曲目 */
    public static List<Review> fetchReviews(Context ctx, String trackId, String title, String artist) {
        List<Review> out = new ArrayList<>();
        String id = clientId(ctx);
        if (id == null) return out;
        String tid = trackId;
        if (tid == null || tid.isEmpty()) {
            for (Track t : searchForPlay(ctx, (title + " " + (artist == null ? "" : artist)).trim(), false))
                if (t.name.equalsIgnoreCase(title)) { tid = t.id; break; }
        }
        if (tid == null || tid.isEmpty()) return out;
        JSONArray arr = results(API + "/reviews/tracks/?client_id=" + enc(id) + "&format=json&limit=30&id=" + enc(tid));
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Review r = new Review();
            r.user = o.optString("user_name", "");
            r.text = o.optString("text", o.optString("title", ""));
            r.date = o.optString("dateadded", "");
            out.add(r);
        }
        return out;
    }
}
