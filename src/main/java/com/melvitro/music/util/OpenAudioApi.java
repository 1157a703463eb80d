/*
 * Searches several free or openly licensed audio sources and turns each hit into an Item,
 * returning a list that may be empty. Each search method first asks on() whether its source is
 * enabled and, except the fixed-entry source, rejects a blank keyword. It then builds a request
 * URL with enc(), fetches it with NetworkUtil.get and maps JSON fields through first(), which
 * tries alternative key names in order. Exceptions are logged and end the search with whatever was
 * collected, so callers get a list rather than a throw. One source scrapes data embedded in an
 * HTML page, and one returns a fixed entry without any request.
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
 * 公开/免费音源 API
 *
 * 各源说明：
 *   ccMixter：Creative Commons 授权的混音/原创素材
 *   LibriVox：免费有声书（公有领域），以压缩包形式提供下载
 *   Incompetech：Kevin MacLeod 的免费 BGM（CC-BY，需署名）
 *   Bandcamp：独立音乐发现（解析搜索页，只给出页面链接）
 *   Open Goldberg：公有领域的古典钢琴《哥德堡变奏曲》（CC0）
 *
 * 每个源是否启用由 PrefsUtil.isOpenAudioEnabled 决定。
 */
public final class OpenAudioApi {

    private static final String TAG = "OpenAudioApi";

    /** 一首免费公开音源的统一结果 */
    public static final class Item {
        /**
         * String fields default to empty rather than null, so the search methods and callers test
         * them with isEmpty().
         */
        public String title = "";
        public String artist = "";
        public String album = "";
        public String license = "";
        /** 音频文件直链；为空表示没有可用的文件 */
        public String audioUrl = "";
        public String artUrl = "";
        /** 来源页面（用于点击查看原始授权/下载） */
        public String pageUrl = "";
        public long duration = 0;
        /** 来源标签（用于 UI 显示来源） */
        public String source = "";
        public String note = "";
        /** 仅下载的音源（audioUrl 为压缩包等下载直链，不作播放源） */
        public boolean downloadOnly = false;
    }

    // ==================== 1) ccMixter：Creative Commons 混音/原创素材 ====================
    // API：https://ccmixter.org/api/query?search=<关键词>&format=json&limit=N
    private static final String CCMIXTER = "https://ccmixter.org/api/query";

    /**
     * Defaults limit to 10 when it is zero or negative. Entries with no file link or no title are
     * dropped and do not count toward the cap.
     */
    public static List<Item> searchCcMixter(Context ctx, String keyword, int limit) {
        List<Item> out = new ArrayList<>();
        if (!on(ctx, "ccmixter") || keyword == null || keyword.trim().isEmpty()) return out;
        try {
            if (limit <= 0) limit = 10;
            String url = CCMIXTER + "?search=" + enc(keyword.trim())
                    + "&format=json&limit=" + limit;
            String json = NetworkUtil.get(url, null, 15000);
            if (json == null || json.isEmpty()) return out;
            // toArray accepts either a bare JSON array or an object that wraps one under a known
            // key.
            JSONArray arr = toArray(json);
            if (arr == null) return out;
            // Items are added one at a time until out reaches limit, so with limit 3 and a second
            // entry lacking a file, entries 1, 3 and 4 are kept and the loop stops there.
            for (int i = 0; i < arr.length() && out.size() < limit; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item m = new Item();
                m.source = "ccMixter";
                m.title = first(o, "upload_name", "title", "name");
                m.artist = first(o, "user_name", "artist", "uploader");
                m.license = first(o, "license", "license_name", "lic");
                m.audioUrl = pickFileUrl(o);
                m.pageUrl = first(o, "file_page_url", "page_url", "url", "permalink");
                // 只收录有文件直链的条目
                if (m.audioUrl.isEmpty()) continue;
                // The placeholder license is set only after the file check, so it never rescues an
                // entry that has no link.
                if (m.license.isEmpty()) m.license = "CC（以原站标注为准）";
                m.note = "CC 授权混音/原创";
                if (!m.title.isEmpty()) out.add(m);
            }
        } catch (Exception e) {
            Log.d(TAG, "ccMixter 失败: " + e.getMessage());
        }
        return out;
    }

    /** ccMixter 的 files 是数组：[{download_url,...},...]，取第一个有效直链 */
    private static String pickFileUrl(JSONObject o) {
        // Scans files in order and returns the first entry whose link keys give a non-empty value.
        // If files is absent or no entry qualifies, it falls back to link keys on the item itself.
        // Any exception yields the empty string, which the caller treats as having no file.
        try {
            JSONArray files = o.optJSONArray("files");
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.optJSONObject(i);
                    if (f == null) continue;
                    String u = first(f, "download_url", "file_url", "url");
                    if (!u.isEmpty()) return u;
                }
            }
            // 也可能直接给在根上
            return first(o, "download_url", "file_url", "audio_url");
        } catch (Exception e) {
            return "";
        }
    }

    // ==================== 2) LibriVox：免费有声书（公有领域）====================
    // API：https://librivox.org/api/feed/audiobooks?format=json&extended=1&limit=N&title=<关键词>
    private static final String LIBRIVOX = "https://librivox.org/api/feed/audiobooks";

    /**
     * Defaults limit to 8. Unlike ccMixter, an item without a download link is still listed if it
     * has a title.
     */
    public static List<Item> searchLibriVox(Context ctx, String keyword, int limit) {
        List<Item> out = new ArrayList<>();
        if (!on(ctx, "librivox") || keyword == null || keyword.trim().isEmpty()) return out;
        try {
            if (limit <= 0) limit = 8;
            String url = LIBRIVOX + "?format=json&extended=1&limit=" + limit
                    + "&title=" + enc(keyword.trim());
            String json = NetworkUtil.get(url, null, 15000);
            if (json == null || json.isEmpty()) return out;
            // The root must be a JSON object. Any other body makes this constructor throw, and the
            // catch returns an empty list.
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("books");
            if (arr == null) arr = toArray(json);
            if (arr == null) return out;
            for (int i = 0; i < arr.length() && out.size() < limit; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item m = new Item();
                m.source = "LibriVox";
                m.title = first(o, "title", "title_full");
                m.artist = authorOf(o);
                m.license = "公有领域（PD）";
                // zip 是整本打包，作为仅下载项
                m.audioUrl = first(o, "url_zip_file", "url_zip");
                // downloadOnly is true only when a zip link was found. Otherwise audioUrl stays
                // empty and the item is a page-only entry.
                m.downloadOnly = !m.audioUrl.isEmpty();
                m.pageUrl = first(o, "url_librivox", "url_text_source", "url");
                m.artUrl = first(o, "coverart_jpeg", "coverart", "url_photo");
                m.note = "有声书 · 压缩包需解压后收听";
                if (!m.title.isEmpty()) out.add(m);
            }
        } catch (Exception e) {
            Log.d(TAG, "LibriVox 失败: " + e.getMessage());
        }
        return out;
    }

    /**
     * Reads only the first author and joins first and last name with a space, then trims. For
     * example, an empty first_name and a last_name of X gives "X". A missing or empty authors
     * array, a non-object first entry or two blank names gives the fallback label.
     */
    private static String authorOf(JSONObject o) {
        try {
            JSONArray authors = o.optJSONArray("authors");
            if (authors != null && authors.length() > 0) {
                JSONObject a = authors.optJSONObject(0);
                if (a != null) {
                    String fn = a.optString("first_name", "");
                    String ln = a.optString("last_name", "");
                    String n = (fn + " " + ln).trim();
                    if (!n.isEmpty()) return n;
                }
            }
        } catch (Exception ignored) {}
        return "LibriVox 志愿者";
    }

    // ==================== 3) Incompetech：Kevin MacLeod 免费 BGM（CC 署名）====================
    // API：https://incompetech.com/api/tracks?search=<关键词>&limit=N
    private static final String INCOMPETECH = "https://incompetech.com/api/";

    /**
     * The base constant ends with a slash, so the path is appended directly. The artist is fixed
     * for every item, and an item with no audio link is still kept when it has a title.
     */
    public static List<Item> searchIncompetech(Context ctx, String keyword, int limit) {
        List<Item> out = new ArrayList<>();
        if (!on(ctx, "incompetech") || keyword == null || keyword.trim().isEmpty()) return out;
        try {
            if (limit <= 0) limit = 10;
            String url = INCOMPETECH + "tracks?search=" + enc(keyword.trim()) + "&limit=" + limit;
            String json = NetworkUtil.get(url, null, 15000);
            if (json == null || json.isEmpty()) return out;
            JSONArray arr = toArray(json);
            if (arr == null) return out;
            for (int i = 0; i < arr.length() && out.size() < limit; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item m = new Item();
                m.source = "Incompetech";
                m.title = first(o, "title", "name", "track");
                m.artist = "Kevin MacLeod";
                m.album = first(o, "album", "genre", "category");
                m.license = "CC-BY（使用时需署名作者）";
                m.audioUrl = first(o, "download_url", "audio_url", "url", "file");
                m.pageUrl = first(o, "page_url", "link");
                m.note = "免费 BGM · CC-BY 需署名";
                if (!m.title.isEmpty()) out.add(m);
            }
        } catch (Exception e) {
            Log.d(TAG, "Incompetech 失败: " + e.getMessage());
        }
        return out;
    }

    // ==================== 4) Bandcamp：独立音乐发现 ====================
    // 请求其搜索页，抓取内嵌的搜索结果数据。结构可能变，解析失败则返回空。
    // 只给出页面链接，不给音频直链。
    public static List<Item> searchBandcamp(Context ctx, String keyword, int limit) {
        List<Item> out = new ArrayList<>();
        if (!on(ctx, "bandcamp") || keyword == null || keyword.trim().isEmpty()) return out;
        try {
            if (limit <= 0) limit = 8;
            String html = NetworkUtil.get("https://bandcamp.com/search?q=" + enc(keyword.trim())
                    + "&item_type=t", null, 15000);
            if (html == null || html.isEmpty()) return out;
            // Looks first for the data attribute name, then for the HTML-escaped key text.
            int start = html.indexOf("data-search-items");
            if (start < 0) start = html.indexOf("&quot;search_items");
            if (start < 0) return out;
            // The slice runs from the first '[' after the marker up to the next closing div tag.
            // If the tag is missing or comes before the bracket, the method returns nothing.
            int open = html.indexOf('[', start);
            int close = html.indexOf("</div>", start);
            if (open < 0 || close <= open) return out;
            // &amp; is decoded after &quot;, so an escaped "&amp;quot;" ends up as the literal
            // text "&quot;" rather than a quote.
            String data = html.substring(open, close).replace("&quot;", "\"").replace("&amp;", "&")
                    .replace("&#39;", "'");
            // 按方括号配对，截出完整的 JSON 数组
            int end = -1;
            // Counts bracket depth to find where the outer array ends. For "[[1],[2]]x" the depth
            // goes 1,2,1,2,1,0, so end is 9 and "x" is cut off.
            int depth = 0;
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                if (c == '[') {
                    depth++;
                } else if (c == ']' && --depth == 0) {
                    end = i + 1;
                    break;
                }
            }
            // end stays -1 when the brackets never balance inside the slice.
            if (end <= 0) return out;
            JSONArray arr = new JSONArray(data.substring(0, end));
            for (int i = 0; i < arr.length() && out.size() < limit; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item m = new Item();
                m.source = "Bandcamp";
                m.title = first(o, "title", "name");
                m.artist = first(o, "artist", "band_name", "artist_name");
                m.album = first(o, "album", "release_title");
                // Only page and art links are filled. audioUrl stays empty for every Bandcamp
                // item.
                m.pageUrl = first(o, "item_url", "url", "link");
                m.artUrl = first(o, "art_url", "image", "art");
                m.license = "以艺人页面标注为准";
                m.note = "独立音乐 · 多为试听片段";
                if (!m.title.isEmpty()) out.add(m);
            }
        } catch (Exception e) {
            Log.d(TAG, "Bandcamp 失败: " + e.getMessage());
        }
        return out;
    }

    // ==================== 5) Open Goldberg：公有领域古典《哥德堡变奏曲》（CC0）====================
    private static final String GOLDBERG_PAGE = "https://opengoldbergvariations.org/";

    /**
     * Makes no request and returns at most one fixed item. A blank keyword passes the null check
     * but matches no term, so it returns an empty list.
     */
    public static List<Item> searchGoldberg(Context ctx, String keyword, int limit) {
        List<Item> out = new ArrayList<>();
        if (!on(ctx, "goldberg")) return out;
        if (keyword == null) return out;
        // Lower-casing lets "Bach" or "BWV" match. The Chinese terms are unaffected by it.
        String k = keyword.toLowerCase();
        // 关键词命中才回（古典/巴赫/哥德堡/钢琴等），避免污染无关搜索
        boolean hit = k.contains("goldberg") || k.contains("哥德堡") || k.contains("bach")
                || k.contains("巴赫") || k.contains("classical") || k.contains("古典")
                || k.contains("piano") || k.contains("钢琴") || k.contains("bwv");
        if (!hit) return out;

        Item m = new Item();
        m.source = "Open Goldberg";
        m.title = "Goldberg Variations BWV 988（哥德堡变奏曲）";
        m.artist = "J.S. Bach · Kimiko Ishizaka（演奏）";
        m.album = "Open Goldberg Variations";
        m.license = "CC0（公有领域）";
        // 不给 audioUrl，只放站点页
        m.pageUrl = GOLDBERG_PAGE;
        m.note = "公有领域古典钢琴录音";
        out.add(m);
        return out;
    }

    // ==================== 通用工具 ====================

    /** 该音源是否被用户开启 */
    private static boolean on(Context ctx, String key) {
        if (ctx == null) return true; // 无 ctx 时放行
        // A failure while reading the preference also counts as enabled.
        try {
            return PrefsUtil.isOpenAudioEnabled(ctx, key);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns null for an empty body, for a parse failure, or when no listed key holds an array.
     */
    private static JSONArray toArray(String json) {
        try {
            if (json == null || json.isEmpty()) return null;
            // Only the very first character is inspected. A body starting with whitespace or
            // anything other than a bracket or brace gives null.
            char c = json.charAt(0);
            if (c == '[') return new JSONArray(json);
            if (c == '{') {
                JSONObject o = new JSONObject(json);
                // Keys are tried in this order, and the first one holding an array wins even if a
                // later key also has one.
                String[] keys = {"data", "results", "books", "items", "tracks", "uploads"};
                for (String k : keys) {
                    JSONArray a = o.optJSONArray(k);
                    if (a != null) return a;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "解析失败（非 JSON？）: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the first key whose value is non-empty. optString turns numbers and booleans into
     * text, and the literal "null" is skipped.
     */
    private static String first(JSONObject o, String... keys) {
        if (o == null) return "";
        for (String k : keys) {
            String v = o.optString(k, "");
            // For {"title":null,"name":"X"} with keys title then name, the title text "null" is
            // rejected and "X" is returned.
            if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
        }
        return "";
    }

    private static String enc(String s) {
        // Encodes as UTF-8 form data, so "a b&c" becomes "a+b%26c". If encoding throws, the raw
        // string is used.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
