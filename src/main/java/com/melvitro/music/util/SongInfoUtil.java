/*
 * Looks up an album name, release date and short Wikipedia summary for a title and artist, and
 * formats them as display text. query first checks a shared LRU cache keyed by title and artist.
 * It then calls the MusicBrainz recording search and the Chinese Wikipedia summary endpoint in
 * turn, each in its own try so that one failing does not stop the other. Only results with content
 * are cached. format turns an Info into labelled lines plus a source line, or a fixed message when
 * nothing was found.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌曲信息查询。
 * <p>
 * 数据来源：
 * - MusicBrainz 开放数据库（musicbrainz.org）获取专辑、发行时间；
 * - 维基百科摘要（zh.wikipedia.org）获取演唱者或歌曲的简短介绍摘要。
 * 结果做 LRU 缓存，避免重复读取。
 */
public class SongInfoUtil {

    private static final String TAG = "SongInfoUtil";
    /**
     * Access-ordered map: each get moves an entry to the end, and removeEldestEntry drops the
     * least recently used entry once a put takes the size past 60. Since get also reorders the
     * map, every access holds the CACHE lock.
     */
    private static final Map<String, Info> CACHE = new LinkedHashMap<String, Info>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Info> eldest) {
            return size() > 60;
        }
    };

    public static class Info {
        public String album;
        public String release;
        public String about;
        public String source;

        /**
         * source is not checked, so an Info with only a source name still counts as empty.
         */
        public boolean empty() {
            return isEmpty(album) && isEmpty(release) && isEmpty(about);
        }

        private static boolean isEmpty(String s) {
            return s == null || s.trim().isEmpty();
        }
    }

    /** 同步查询（在子线程调用）。 */
    public static Info query(String title, String artist) {
        Info info = new Info();
        if ((title == null || title.isEmpty()) && (artist == null || artist.isEmpty())) {
            return info;
        }
        // Null parts become empty, so ("Song", null) and ("Song", "") share the key "Song|". A hit
        // returns the cached instance itself, shared with earlier callers.
        String key = safe(title) + "|" + safe(artist);
        synchronized (CACHE) {
            Info cached = CACHE.get(key);
            if (cached != null) return cached;
        }

        StringBuilder src = new StringBuilder();
        // 1) MusicBrainz 开放数据库：专辑、发行时间
        try {
            String q = "recording:\"" + safe(title) + "\"";
            if (artist != null && !artist.isEmpty() && !"未知歌手".equals(artist)) {
                q += " AND artist:\"" + artist + "\"";
            }
            String url = "https://musicbrainz.org/ws/2/recording?query="
                    + URLEncoder.encode(q, "UTF-8") + "&fmt=json&limit=1";
            String json = NetworkUtil.get(url);
            if (json != null && !json.isEmpty()) {
                JSONObject root = new JSONObject(json);
                JSONArray recs = root.optJSONArray("recordings");
                if (recs != null && recs.length() > 0) {
                    JSONObject rec = recs.getJSONObject(0);
                    String firstDate = rec.optString("first-release-date", "");
                    // The recording's first-release-date is preferred. The first release's date is
                    // used only when that date is missing, and the album comes from the first
                    // listed release.
                    if (!firstDate.isEmpty()) info.release = firstDate;
                    JSONArray releases = rec.optJSONArray("releases");
                    if (releases != null && releases.length() > 0) {
                        JSONObject first = releases.getJSONObject(0);
                        String album = first.optString("title", "");
                        if (!album.isEmpty()) info.album = album;
                        if (info.release == null || info.release.isEmpty()) {
                            String d = first.optString("date", "");
                            if (!d.isEmpty()) info.release = d;
                        }
                    }
                    src.append("MusicBrainz");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "MusicBrainz 查询失败: " + e.getMessage());
        }

        // 2) 维基百科摘要：演唱者简介（无歌手时按歌名）
        try {
            String term = (artist != null && !artist.isEmpty() && !"未知歌手".equals(artist)) ? artist : title;
            // 路径段中空格需编码为 %20，而非表单编码的 +
            String url = "https://zh.wikipedia.org/api/rest_v1/page/summary/"
                    + URLEncoder.encode(safe(term), "UTF-8").replace("+", "%20");
            String json = NetworkUtil.get(url);
            if (json != null && !json.isEmpty()) {
                JSONObject root = new JSONObject(json);
                String extract = root.optString("extract", "");
                if (!extract.isEmpty()) {
                    // Extracts longer than 120 characters are cut to 120 plus an ellipsis, so a
                    // 300-character summary is stored as 121 characters.
                    info.about = extract.length() > 120 ? extract.substring(0, 120) + "…" : extract;
                    if (src.length() > 0) src.append("、");
                    src.append("维基百科");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "维基百科查询失败: " + e.getMessage());
        }

        info.source = src.toString();
        // Empty results are not cached, so a song with no data is queried again on the next call.
        if (!info.empty()) {
            synchronized (CACHE) {
                CACHE.put(key, info);
            }
        }
        return info;
    }

    /** 格式化为展示文本：专辑、发行、简介、来源。 */
    public static String format(Info info) {
        if (info == null || info.empty()) {
            return "暂无更多公开信息\n（这首歌在公开数据库里没找到记录）";
        }
        StringBuilder sb = new StringBuilder();
        if (notEmpty(info.album)) {
            sb.append("专辑：").append(info.album).append("\n");
        }
        if (notEmpty(info.release)) {
            sb.append("发行：").append(info.release).append("\n");
        }
        if (notEmpty(info.about)) {
            sb.append("\n").append(info.about).append("\n");
        }
        if (notEmpty(info.source)) {
            sb.append("\n来源：").append(info.source).append("（公开接口）");
        }
        // trim drops the trailing newline, and the leading blank line when only the summary is
        // present.
        return sb.toString().trim();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
