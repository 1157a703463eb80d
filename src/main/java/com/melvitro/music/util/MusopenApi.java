/*
 * Queries the Musopen web API for recordings and composer portraits, sending the user's token from
 * PrefsUtil as a query parameter. Each public call checks enabled first, builds a URL-encoded
 * request, fetches it through get with a 15-second timeout and parses the JSON with org.json.
 * Failures become an empty list or empty string instead of an exception. search hands each result
 * object to parse, which flattens nested composer and work objects into a Recording.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Musopen 开放 API 客户端。
 *
 * 使用用户自己在 musopen.org 账户页复制的 API token。
 */
public final class MusopenApi {

    private static final String TAG = "MusopenApi";
    private static final String BASE = "https://api.musopen.org/v1/";

    /** 是否启用：开关 + 已填 token */
    public static boolean enabled(Context ctx) {
        if (ctx == null) return false;
        try {
            if (!PrefsUtil.isMusopenEnabled(ctx)) return false;
            String token = PrefsUtil.getMusopenToken(ctx);
            // A token shorter than 8 characters after trimming counts as not filled in, and any
            // preferences exception also yields false.
            return token != null && token.trim().length() >= 8;
        } catch (Exception e) { return false; }
    }

    /** UI 提示：需要用户自己的 token */
    public static String needTokenHint() {
        return "Musopen 需要你自己的 API token：到 musopen.org 注册 → 账户页复制 token → 设置里填入。";
    }

    /**
     * Returns the trimmed token, or an empty string so URL building never receives null.
     */
    private static String token(Context ctx) {
        try {
            String t = ctx == null ? null : PrefsUtil.getMusopenToken(ctx);
            return t == null ? "" : t.trim();
        } catch (Exception e) { return ""; }
    }

    /** 一条 Musopen 录音的解析结果 */
    public static final class Recording {
        public String id = "", title = "", composer = "", work = "", license = "";
        public long duration = 0;
        /** 音频文件 URL */
        public String fileUrl = "";
        public String wavesUrl = "", pageUrl = "";
        /** 演奏者 */
        public String performer = "";
    }

    /**
     * 搜索录音。GET /recordings/?token=...&search=...
     * 返回结果列表（无网络/未启用/token 缺失时返回空列表）。
     */
    public static List<Recording> search(Context ctx, String query, int limit) {
        List<Recording> out = new ArrayList<>();
        if (!enabled(ctx) || query == null || query.trim().isEmpty()) return out;
        // A non-positive limit becomes 10, and anything above 30 is capped, so 50 requests 30.
        if (limit <= 0) limit = 10;
        int cap = limit > 30 ? 30 : limit;
        try {
            StringBuilder url = new StringBuilder(BASE);
            url.append("recordings/?token=").append(url(token(ctx)));
            url.append("&search=").append(url(query.trim()));
            url.append("&limit=").append(cap);
            String json = get(url.toString());
            if (json == null || json.isEmpty()) return out;
            // A body whose first character is neither { nor [, such as an error page, is treated
            // as no results.
            if (json.charAt(0) != '{' && json.charAt(0) != '[') return out;
            // 响应可能是对象（含 results）也可能直接是数组
            JSONObject root = json.charAt(0) == '{' ? new JSONObject(json) : null;
            JSONArray results = root != null ? root.optJSONArray("results") : null;
            // An object body supplies its results array; an array body is used directly as the
            // result list.
            if (results == null && json.charAt(0) == '[') {
                results = new JSONArray(json);
            }
            if (results == null) {
                // When an object has no results, its detail message, if present, is logged for
                // diagnosis.
                String msg = root != null ? root.optString("detail", "") : "";
                if (!msg.isEmpty()) Log.d(TAG, "Musopen 无结果: " + msg);
                return out;
            }
            for (int i = 0; i < results.length(); i++) {
                JSONObject o = results.optJSONObject(i);
                if (o == null) continue;
                Recording r = parse(o);
                // Only recordings with both a file URL and a title are kept.
                if (!r.fileUrl.isEmpty() && !r.title.isEmpty()) out.add(r);
            }
        } catch (Exception e) {
            Log.d(TAG, "搜索失败: " + e.getMessage());
        }
        return out;
    }

    /**
     * Every field is read with opt methods, so a missing key leaves an empty string or 0 instead
     * of throwing.
     */
    private static Recording parse(JSONObject o) {
        Recording r = new Recording();
        r.id = o.optString("id", "");
        r.title = o.optString("title", "");
        r.license = o.optString("license", "");
        r.duration = o.optLong("duration", 0);
        r.fileUrl = o.optString("file", "");
        r.wavesUrl = o.optString("waves", "");
        r.pageUrl = o.optString("page_url", "");
        JSONObject composer = o.optJSONObject("composer");
        if (composer != null) {
            r.composer = composer.optString("fullname", "");
            // Uses fullname when present, otherwise falls back to name.
            if (r.composer.isEmpty()) r.composer = composer.optString("name", "");
        }
        JSONObject work = o.optJSONObject("work");
        if (work != null) r.work = work.optString("title", "");
        r.performer = o.optString("performer", "");
        // When the response has no page URL, one is built from the recording id.
        if (r.pageUrl.isEmpty() && !r.id.isEmpty())
            r.pageUrl = "https://musopen.org/music/" + r.id + "/";
        return r;
    }

    /** 取作曲家肖像 URL（没有就返回空，调用方跳过） */
    public static String composerPortrait(Context ctx, String composerName) {
        if (!enabled(ctx) || composerName == null || composerName.trim().isEmpty()) return "";
        try {
            // 先搜作曲家
            String json = get(BASE + "composers/?token=" + url(token(ctx)) + "&search=" + url(composerName.trim()) + "&limit=1");
            if (json == null || json.isEmpty()) return "";
            JSONObject root = new JSONObject(json);
            JSONArray results = root.optJSONArray("results");
            if (results != null && results.length() > 0) {
                JSONObject c = results.optJSONObject(0);
                if (c == null) return "";
                // 肖像字段可能是字符串，也可能是带 url 的对象
                String portrait = c.optJSONObject("portrait") != null ? "" : c.optString("portrait", "");
                if (!portrait.isEmpty()) return portrait;
                JSONObject p = c.optJSONObject("portrait");
                if (p != null) return p.optString("url", "");
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /** 带短超时的 GET，返回 body，失败返回 null */
    private static String get(String url) {
        try {
            // Any network exception is logged and becomes null, which callers treat as no data.
            return NetworkUtil.get(url, null, 15000);
        } catch (Exception e) {
            Log.d(TAG, "请求失败: " + e.getMessage());
            return null;
        }
    }

    private static String url(String s) {
        // Form-encodes as UTF-8, turning spaces into '+'; on failure the raw string is returned
        // unchanged.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }
}
