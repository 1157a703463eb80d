/*
 * Runs a blocking text search against the Freesound v2 API and turns the JSON reply into Sound
 * records. search checks the enable flag and the query, builds a URL with encoded parameters, and
 * fetches it through getWithAuth with a Token header from apiKey. It then keeps only results that
 * have a name and a preview link. apiKey and clientId prefer a value stored through PrefsUtil over
 * the built-in one, which dec recovers by XOR with a single constant. Failures end in an empty or
 * partial list rather than an exception.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Freesound API v2 客户端
 *
 * 按文本搜索音效，取 MP3 预览地址。Token 通过 Authorization 头传递。
 */
public final class FreesoundApi {

    private static final String TAG = "FreesoundApi";
    private static final String BASE = "https://freesound.org/apiv2/";
    // 内置 API Key（XOR 混淆）。可在设置里覆盖
    private static final char[] KEY_ENC = {};
    private static final char[] CID_ENC = {};
    private static final int XOR = 0x37;

    /**
     * Each char is XORed with the XOR constant. Since XOR with the same value is its own inverse,
     * running dec on its output restores the input.
     */
    private static String dec(char[] e) {
        char[] out = new char[e.length];
        for (int i = 0; i < e.length; i++) out[i] = (char) (e[i] ^ XOR);
        return new String(out);
    }

    /** 当前生效的 API Key（用户自定义 > 内置） */
    public static String apiKey(Context ctx) {
        if (ctx != null) {
            try {
                String k = PrefsUtil.getFreesoundKey(ctx);
                // A stored key counts only if at least 8 characters remain after trimming.
                // Anything shorter, or a lookup that throws, falls back to the built-in key.
                if (k != null && k.trim().length() >= 8) return k.trim();
            } catch (Exception ignore) {}
        }
        return dec(KEY_ENC);
    }

    public static String clientId(Context ctx) {
        if (ctx != null) {
            try {
                String c = PrefsUtil.getFreesoundId(ctx);
                // Same rule as apiKey but with a 6-character minimum; otherwise the built-in
                // client id is returned.
                if (c != null && c.trim().length() >= 6) return c.trim();
            } catch (Exception ignore) {}
        }
        return dec(CID_ENC);
    }

    public static boolean enabled(Context ctx) {
        // Without a context, or if the preference read throws, the search is treated as enabled.
        if (ctx == null) return true;
        try {
            return PrefsUtil.isFreesoundEnabled(ctx);
        } catch (Exception ignore) {
            return true;
        }
    }

    /** 同步搜索 最多 limit 首（必须在工作线程调用） */
    public static List<Sound> search(Context ctx, String query, int limit) {
        List<Sound> out = new ArrayList<>();
        if (!enabled(ctx)) return out;
        if (query == null || query.trim().isEmpty()) return out;
        if (limit <= 0) limit = 10;
        try {
            // page_size is capped at 30, and a non-positive limit has already become 10. For
            // example, limit 50 requests 30 results and limit 0 requests 10. Only one page is
            // fetched, so the cap also bounds the returned list.
            int page = (limit > 30) ? 30 : limit;
            String url = BASE + "search/text/?query=" + url(query.trim())
                    + "&page_size=" + page
                    + "&fields=" + url("id,name,username,license,duration,previews,url,tags,avg_rating")
                    + "&sort=rating_desc";
            // 用 Authorization: Token 头
            String raw = getWithAuth(ctx, url);
            // A reply not starting with '{' is treated as no results. This covers error pages and
            // the null returned by a failed request.
            if (raw == null || raw.isEmpty() || raw.charAt(0) != '{') return out;
            JSONObject root = new JSONObject(raw);
            JSONArray results = root.optJSONArray("results");
            // A reply without a results array is logged with its detail message when one is
            // present.
            if (results == null) {
                String detail = root.optString("detail", "");
                if (!detail.isEmpty()) Log.d(TAG, "Freesound 无结果: " + detail);
                return out;
            }
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.optJSONObject(i);
                if (r == null) continue;
                Sound s = new Sound();
                // Concatenating with an empty string keeps id a String whatever optString returns
                // for the id field.
                s.id = "" + r.optString("id", "");
                s.name = r.optString("name", "");
                s.username = r.optString("username", "");
                s.license = r.optString("license", "");
                s.duration = r.optDouble("duration", 0);
                s.pageUrl = r.optString("url", "");
                s.rating = r.optDouble("avg_rating", 0);
                JSONObject prev = r.optJSONObject("previews");
                if (prev != null) {
                    s.previewHq = prev.optString("preview-hq-mp3", "");
                    s.previewLq = prev.optString("preview-lq-mp3", "");
                }
                JSONArray tags = r.optJSONArray("tags");
                if (tags != null) {
                    StringBuilder sb = new StringBuilder();
                    // At most the first six tags are kept, joined with spaces.
                    for (int j = 0; j < tags.length() && j < 6; j++) {
                        if (sb.length() > 0) sb.append(" ");
                        sb.append(tags.optString(j, ""));
                    }
                    s.tags = sb.toString();
                }
                // Entries with no name, or with neither preview link, are dropped, so the list can
                // be shorter than page_size.
                if (!s.name.isEmpty() && !s.playableUrl().isEmpty()) {
                    out.add(s);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "" + e.getMessage());
        }
        return out;
    }

    private static String getWithAuth(Context ctx, String url) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Token " + apiKey(ctx));
            // 12000 is passed as the timeout argument. Any exception is logged and becomes null,
            // which search treats as an empty result.
            return NetworkUtil.get(url, headers, 12000);
        } catch (Exception e) {
            Log.d(TAG, "" + e.getMessage());
            return null;
        }
    }

    private static String url(String s) {
        try {
            // If encoding throws, the raw string is inserted unencoded.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static final class Sound {
        public String id = "";
        public String name = "";
        public String username = "";
        public String license = "";
        public double duration = 0;
        public String previewHq = "";
        public String previewLq = "";
        public String pageUrl = "";
        public String tags = "";
        public double rating = 0;

        /**
         * Prefers the high-quality preview, then the low-quality one. An empty result means
         * neither is set, and search uses that to drop the entry.
         */
        public String playableUrl() {
            if (previewHq != null && !previewHq.isEmpty()) return previewHq;
            if (previewLq != null && !previewLq.isEmpty()) return previewLq;
            return "";
        }
    }
}
