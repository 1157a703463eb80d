/*
 * Finds lyrics and cover or artist images for a Song by querying many web services. Each candidate
 * is scored by how closely its reported title and artist match the query, and the highest-scoring
 * one is picked. findLyric tries lyric sources in a fixed order and returns the first whose best
 * candidate passes acceptable; if none does, it falls back to the strongest weak candidate.
 * findArt tries the artist's preferred image sources one at a time, then all image sources until
 * one candidate reaches 80. The collectors append Found objects to a list the caller supplies and
 * catch their own network and parse failures, so a failing service only means fewer candidates.
 * The application context stored by init is shared static state read by the Jamendo calls, and
 * score, similarity and norm supply the common ranking.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.util.Log;

import com.melvitro.music.model.Song;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌词与写真的多源搜索：各源候选按曲名/歌手相似度打分，取最优者。
 */
public class MediaFinder {

    private static final String TAG = "MediaFinder";

    /**
     * Set by init and passed to the Jamendo lyric and image lookups. It is volatile so that a
     * value stored on one thread is seen by the search threads. Until init is called with a
     * non-null context it stays null, and that null is what the Jamendo calls receive.
     */
    private static volatile android.content.Context appCtx;

    public static void init(android.content.Context ctx) {
        // Keeps the application context rather than the argument itself, so an Activity passed in
        // is not pinned by this static field. A null argument leaves any earlier value in place.
        if (ctx != null) appCtx = ctx.getApplicationContext();
    }

    /**
     * Only the length of this list is read here, through sourceCount; the lyric search order is
     * fixed in findLyricInner.
     */
    private static final String[] LYRIC_SOURCES = {
        "lrclib", "selfhost", "genius",
        "netease", "qq", "kugou", "kuwo", "migu",
        "musicbrainz", "wikimedia", "azlyrics", "lyricsovh"
    };
    /**
     * The full pass of findArt walks these names in this order and hands each one to collectArt,
     * which maps a name to a request. Names that collectArt has no branch for add no candidates.
     */
    private static final String[] ART_SOURCES = {
        "musicbrainz", "wikimedia",
        "itunes", "deezer", "audiodb",
        "netease", "qq", "kugou", "kuwo", "migu", "lastfm",
        "jamendo",
        "openverse",
        "xiami", "5sing",
        "bandcamp", "ccmixter", "librivox", "incompetech",
        "audius", "musopen",
        "discogs", "genius", "musicbrainz_artist", "searchengine"
    };

    // 歌手 → 优先尝试的写真源
    private static final String[][] ARTIST_PREFERRED = {
        {"华晨宇","netease"},{"周杰伦","qq"},{"林俊杰","netease"},{"薛之谦","netease"},
        {"毛不易","netease"},{"李荣浩","netease"},{"邓紫棋","netease"},{"张艺兴","netease"},
        {"王一博","netease"},{"肖战","netease"},{"蔡徐坤","netease"},{"鹿晗","netease"},
        {"张杰","netease"},{"汪苏泷","netease"},{"许嵩","netease"},
        {"陈奕迅","qq"},{"张国荣","qq"},{"张学友","qq"},{"刘德华","qq"},{"周华健","qq"},{"王力宏","qq"},
        {"五月天","netease"},{"苏打绿","netease"},{"逃跑计划","netease"},{"痛仰乐队","netease"},
        {"万能青年旅店","netease"},{"赵雷","netease"},{"陈粒","netease"},{"房东的猫","netease"},
        {"告五人","netease"},{"草东没有派对","netease"},
        {"凤凰传奇","kugou"},{"刀郎","kugou"},{"庞麦郎","kugou"},
        {"许巍","netease"},{"朴树","netease"},{"老狼","netease"},
        {"Taylor Swift","itunes"},{"Ed Sheeran","itunes"},{"Adele","itunes"},{"Billie Eilish","itunes"},
        {"Imagine Dragons","itunes"},{"Coldplay","itunes"},{"Maroon 5","itunes"},{"Justin Bieber","itunes"},
        {"Eminem","lastfm"},{"Linkin Park","lastfm"},{"Beatles","itunes"},{"Queen","itunes"},
        {"Michael Jackson","itunes"},{"Madonna","itunes"},
        {"周深","netease"},{"张碧晨","netease"},{"郁可唯","netease"},
        {"BTS","itunes"},{"BLACKPINK","itunes"},{"IU","itunes"},
        {"RADWIMPS","itunes"},{"YOASOBI","itunes"},{"米津玄师","itunes"},{"宇多田光","itunes"},
    };

    // ===== 可用源总数 =====
    public static int sourceCount() {
        // 12 lyric names plus 25 image names gives 37. A name that appears in both lists, such as
        // netease, counts once for each list.
        return LYRIC_SOURCES.length + ART_SOURCES.length;
    }

    /** 某歌手之偏爱源（未命中则按是否含中文选网易云或 iTunes） */
    public static String[] preferredSources(String artistName) {
        // Matches case-insensitively by substring in either direction after trimming. For example,
        // "周杰伦 & 费玉清" contains the key 周杰伦 and yields qq, and "Taylor" is contained in the key
        // "taylor swift" and yields itunes. Sources are collected in table order, and each is kept
        // only once.
        List<String> matched = new ArrayList<>();
        if (artistName != null && !artistName.trim().isEmpty()) {
            String lower = artistName.trim().toLowerCase();
            for (String[] pair : ARTIST_PREFERRED) {
                String key = pair[0].toLowerCase();
                if (lower.contains(key) || key.contains(lower)) {
                    if (!matched.contains(pair[1])) matched.add(pair[1]);
                }
            }
        }
        if (matched.isEmpty()) {
            // With no table match, a name containing a Han character yields netease and anything
            // else yields itunes. A null or blank name has no Han characters, so it always gets
            // itunes.
            matched.add(hasChinese(artistName) ? "netease" : "itunes");
        }
        return matched.toArray(new String[0]);
    }

    private static boolean hasChinese(String s) {
        if (s == null) return false;
        // Checks only the CJK Unified Ideographs block U+4E00–U+9FFF. Kana, Hangul and Han
        // characters outside that block do not count.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fff') return true;
        }
        return false;
    }

    /**
     * One candidate. content is the lyric text or image address, source is a display name, and
     * score is the value that best compares; it comes either from the scoring helpers or from a
     * fixed number set by the collector. findLyric writes note after a candidate is chosen.
     */
    public static class Found {
        public String content;
        public String source;
        public int score;
        /** 补记（空则无），如“已按原版曲名匹配：…” */
        public String note = "";
        Found(String content, String source, int score) {
            this.content = content;
            this.source = source;
            this.score = score;
        }
    }

    /** 歌词候选可直接采用的最低分 */
    private static final int LYRIC_MIN_SCORE = 55;
    /** 偏爱源写真可直接采用的最低分 */
    private static final int ART_MIN_SCORE = 50;

    /**
     * Passes a null context on, which reaches the settings lookups for the self-hosted lyric
     * server and the Genius token.
     */
    public static Found findLyric(Song song) { return findLyric(null, song); }

    /**
     * 先用 ArtistDB 清理后的原版曲名搜索（与原曲名不同时），命中则附上说明；
     * 否则按原曲名搜索。context 可为 null。
     */
    public static Found findLyric(Context context, Song song) {
        String rawTitle = song.displayTitle();
        String cleanTitle = ArtistDB.cleanTitle(rawTitle);
        // The cleaned pass runs only when ArtistDB.cleanTitle returns a non-empty title that
        // differs from the display title; otherwise the search goes straight to the plain pass
        // below.
        if (cleanTitle != null && !cleanTitle.isEmpty() && !cleanTitle.equals(rawTitle)) {
            String[] sa = QueryUtil.splitTitleArtist(cleanTitle, song.displayArtist());
            Found cleaned = null;
            // Exceptions from the cleaned pass are dropped, so the plain pass below still runs.
            // The plain pass itself is not wrapped, so anything it throws reaches the caller.
            try {
                cleaned = findLyricInner(context, sa[0], sa[1], song);
            } catch (Exception ignored) { }
            // Only a candidate with non-empty content counts as a hit. A null or empty result
            // falls through to the plain search with the unmodified display title.
            if (cleaned != null && cleaned.content != null && !cleaned.content.isEmpty()) {
                cleaned.note = "（已按原版曲名匹配：" + cleanTitle + "）";
                return cleaned;
            }
        }
        return findLyricInner(context, song.displayTitle(), song.displayArtist(), song);
    }

    private static Found findLyricInner(Context context, String title, String artist, Song song) {
        // Re-splits the strings, because a title can carry the artist in it. Returns null when the
        // resulting title is not usable, before any network call.
        String[] qa0 = QueryUtil.splitTitleArtist(title, artist);
        title = qa0[0];
        artist = qa0[1];
        if (!QueryUtil.usable(title)) return null;

        // 1. LRCLIB
        ArrayList<Found> lrclibFound = new ArrayList<>();
        // Sources are tried in a fixed order, and the method returns at the first one whose best
        // candidate passes acceptable. Later services are contacted only when every earlier one
        // fell short.
        collectLrclib(lrclibFound, title, artist, song);
        Found best = best(lrclibFound);
        if (acceptable(best)) {
            Log.d(TAG, "歌词命中 ① 官方API LRCLIB");
            return best;
        }

        // 2. 自建歌词服务
        ArrayList<Found> selfhostFound = new ArrayList<>();
        collectSelfHost(context, selfhostFound, title, artist, song);
        Found selfhost = best(selfhostFound);
        if (acceptable(selfhost)) {
            Log.d(TAG, "歌词命中 ② 自建开源服务");
            return selfhost;
        }

        // 3. Lyrics.ovh（纯文本）
        ArrayList<Found> ovhFound = new ArrayList<>();
        collectLyricsOvh(ovhFound, title, artist);
        Found ovh = best(ovhFound);
        if (acceptable(ovh)) {
            Log.d(TAG, "歌词命中 ②·补 Lyrics.ovh");
            return ovh;
        }

        // 4. Jamendo
        try {
            // Any non-blank Jamendo text is taken at a fixed 70, without comparing titles. It is
            // returned directly and never joins the weak fallback below.
            String jmLyric = JamendoApi.fetchLyric(appCtx, null, title, artist);
            if (jmLyric != null && !jmLyric.trim().isEmpty()) {
                Log.d(TAG, "歌词命中 ②·补2 Jamendo");
                return new Found(jmLyric, "Jamendo", 70);
            }
        } catch (Exception ignored) { }

        // 5. 国内平台
        ArrayList<Found> cnFound = new ArrayList<>();
        // Candidates from the Chinese platforms are used only if they pass acceptable here; they
        // are left out of the fallback below.
        collectCnLyric(cnFound, title, artist, song);
        Found cn = best(cnFound);
        if (acceptable(cn)) {
            Log.d(TAG, "歌词命中 ②·补2 国内平台：" + cn.source);
            return cn;
        }

        // 6. Genius
        ArrayList<Found> geniusFound = new ArrayList<>();
        collectGenius(context, geniusFound, title, artist);
        Found genius = best(geniusFound);
        if (acceptable(genius)) {
            Log.d(TAG, "歌词命中 ③ 公开网页 Genius");
            return genius;
        }

        // 均未达标：从各源最优者中取最高分者（不含国内平台）
        List<Found> weak = new ArrayList<>();
        if (best != null) weak.add(best);
        if (selfhost != null) weak.add(selfhost);
        if (ovh != null) weak.add(ovh);
        if (genius != null) weak.add(genius);
        return best(weak);
    }

    /** 候选能否直接采用：内容不少于 20 字且分数达标 */
    private static boolean acceptable(Found f) {
        // For example, a candidate scoring 60 with 19 characters after trimming is rejected, while
        // the fixed 62 from Lyrics.ovh passes whenever its text has at least 20 characters.
        return f != null && f.content != null && f.content.trim().length() >= 20
                && f.score >= LYRIC_MIN_SCORE;
    }

    /**
     * 国内平台歌词：依次试酷我、咪咕、虾米，各取搜索首条。
     */
    private static void collectCnLyric(List<Found> out, String title, String artist, Song song) {
        // The same encoded query goes to all three platforms. Each platform block returns right
        // after adding a candidate, so out gains at most one entry, from the first platform that
        // yields lyrics.
        String q = QueryUtil.usable(artist) ? (title + " " + artist) : title;
        String enc;
        // If the query cannot be encoded, nothing is contacted and out stays unchanged.
        try { enc = URLEncoder.encode(q, "UTF-8"); } catch (Exception e) { return; }

        // ① 酷我：逐行歌词拼成 LRC
        try {
            String s = NetworkUtil.get("https://search.kuwo.cn/r.s?all=" + enc
                    + "&ft=music&itemset=web_2013&client=kt&pn=0&rn=5&rformat=json&encoding=utf8");
            if (s != null && s.trim().startsWith("{")) {
                JSONObject j = new JSONObject(s);
                JSONArray lst = j.optJSONArray("abslist");
                // The result list may sit under either key, so the second key is read when the
                // first is absent. Only the first result is used.
                if (lst == null) lst = j.optJSONArray("LIST");
                if (lst != null && lst.length() > 0) {
                    JSONObject t = lst.getJSONObject(0);
                    String rid = t.optString("MUSICRID", "");
                    // Removes the six-character prefix, so a MUSICRID of MUSIC_123 becomes 123 for
                    // the lyric request.
                    if (rid.startsWith("MUSIC_")) rid = rid.substring(6);
                    String tn = t.optString("SONGNAME", ""), ta = t.optString("ARTIST", "");
                    if (!rid.isEmpty()) {
                        String lr = NetworkUtil.get("https://m.kuwo.cn/newh5/singles/songinfoandlrc?musicId=" + rid);
                        if (lr != null) {
                            JSONObject d = new JSONObject(lr).optJSONObject("data");
                            JSONArray ll = d == null ? null : d.optJSONArray("lrclist");
                            if (ll != null && ll.length() > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < ll.length(); i++) {
                                    JSONObject row = ll.getJSONObject(i);
                                    String txt = row.optString("lineLyric", "");
                                    // Rows without text are skipped, so an all-empty list leaves
                                    // sb empty and the search moves on to the next platform.
                                    if (txt.isEmpty()) continue;
                                    double sec = row.optDouble("time", 0);
                                    // Converts seconds to an LRC stamp. For 75.5 seconds: minutes
                                    // 1, seconds 75.5 % 60 = 15, hundredths 0.5 × 100 = 50, which
                                    // gives [01:15.50].
                                    int mm = (int)(sec / 60), ss = (int)(sec % 60), cs = (int)((sec % 1) * 100);
                                    sb.append(String.format(Locale.US, "[%02d:%02d.%02d]%s\n", mm, ss, cs, txt));
                                }
                                if (sb.length() > 0) {
                                    // Scored with duration 0 and synced set to true, so the
                                    // maximum is 40 + 40 + 10 = 90 and there is never a duration
                                    // bonus.
                                    int sc = score(tn, ta, title, artist, 0, song, true, 0);
                                    out.add(new Found(sb.toString(), "酷我音乐", sc));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { Log.d(TAG, "酷我歌词失败: " + e.getMessage()); }

        // ② 咪咕
        try {
            String s = NetworkUtil.get("https://pd.musicapp.migu.cn/MIGUM3.0/v1.0/content/search_all.do?text="
                    + enc + "&pageNo=0&pageSize=5&searchSwitch={song:1}");
            if (s != null && s.trim().startsWith("{")) {
                JSONArray lst = new JSONObject(s).optJSONArray("songResultData");
                if (lst != null && lst.length() > 0) {
                    JSONObject t = lst.getJSONObject(0);
                    String cid = t.optString("copyrightId", "");
                    String tn = t.optString("songName", ""), ta = t.optString("singer", "");
                    if (!cid.isEmpty()) {
                        String lr = NetworkUtil.get("https://c.musicapp.migu.cn/MIGUM2.0/v1.0/content/download.do?contentId=" + cid + "&contentTp=songlyric");
                        if (lr != null) {
                            JSONObject lj = new JSONObject(lr);
                            String lrc = lj.optString("lyricLrc", "");
                            // 歌词可能在顶层，也可能在 data 层
                            if (lrc.isEmpty() && lj.optJSONObject("data") != null) lrc = lj.optJSONObject("data").optString("lyricLrc", "");
                            if (lrc.contains("[")) {
                                int sc = score(tn, ta, title, artist, 0, song, true, 0);
                                out.add(new Found(lrc, "咪咕音乐", sc));
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { Log.d(TAG, "咪咕歌词失败: " + e.getMessage()); }

        // ③ 虾米
        try {
            String s = NetworkUtil.get("https://www.xiami.com/api/search/searchSongs?key=" + enc);
            if (s != null && s.trim().startsWith("{")) {
                JSONObject data = new JSONObject(s).optJSONObject("data");
                JSONArray lst = data == null ? null : data.optJSONArray("songs");
                if (lst != null && lst.length() > 0) {
                    JSONObject t = lst.getJSONObject(0);
                    String lrc = t.optString("lyric", "");
                    // This platform returns the lyric inside the search result itself, so no
                    // second request is needed. As the last block, it simply ends instead of
                    // returning.
                    if (lrc.contains("[")) {
                        int sc = score(t.optString("songName", ""), t.optString("artistName", ""), title, artist, 0, song, true, 0);
                        out.add(new Found(lrc, "虾米音乐", sc));
                    }
                }
            }
        } catch (Exception e) { Log.d(TAG, "虾米歌词失败: " + e.getMessage()); }
    }

    // ===== 歌词采集 =====

    /**
     * LRCLIB：歌手可用时先用 /api/get 精确查询，再用 /api/search 取前 6 条候选逐一打分。
     */
    private static void collectLrclib(List<Found> out, String title, String artist, Song song) {
        try {
            // 精确查询：歌手与曲名一并传入
            if (QueryUtil.usable(artist)) {
                String gUrl = "https://lrclib.net/api/get?artist_name=" + URLEncoder.encode(artist, "UTF-8")
                        + "&track_name=" + URLEncoder.encode(title, "UTF-8");
                String gResp = NetworkUtil.get(gUrl);
                if (gResp != null && gResp.trim().startsWith("{")) {
                    JSONObject g = new JSONObject(gResp);
                    String gSynced = g.optString("syncedLyrics", "");
                    if (gSynced.contains("[")) {
                        // Timed text earns +10 from synced. The service's duration lets a track
                        // within 2 seconds of the song earn another +10, so an exact timed match
                        // reaches 100.
                        int sc = score(g.optString("trackName", ""), g.optString("artistName", ""),
                                title, artist, g.optInt("duration", 0), song, true, 0);
                        out.add(new Found(gSynced, "LRCLIB", sc));
                    } else {
                        // Without timed text the plain lyrics are taken, scored with synced set to
                        // false, so they lose the 10 timing points.
                        String gText = g.optString("plainLyrics", "");
                        if (!gText.isEmpty()) out.add(new Found(gText, "LRCLIB",
                                score(g.optString("trackName", ""), g.optString("artistName", ""),
                                        title, artist, g.optInt("duration", 0), song, false, 0)));
                    }
                }
            }
            // 模糊搜索：前 6 条，有时间轴取同步歌词，否则取纯文本
            String q = QueryUtil.usable(artist) ? (title + " " + artist) : title;
            String url = "https://lrclib.net/api/search?q=" + URLEncoder.encode(q, "UTF-8");
            String resp = NetworkUtil.get(url);
            if (resp == null || !resp.trim().startsWith("[")) return;
            JSONArray arr = new JSONArray(resp);
            // Looks at six results at most. Together with the exact lookup, out can gain up to
            // seven candidates, and the same track may appear twice; best keeps the first of equal
            // scores.
            for (int i = 0; i < arr.length() && i < 6; i++) {
                JSONObject o = arr.getJSONObject(i);
                String synced = o.optString("syncedLyrics", "");
                // Timed text is preferred for each result. The synced flag passed to score
                // reflects which of the two texts was taken.
                String lyric = synced.contains("[") ? synced : o.optString("plainLyrics", "");
                if (lyric.isEmpty()) continue;
                int sc = score(o.optString("trackName", ""), o.optString("artistName", ""),
                        title, artist, o.optInt("duration", 0), song, synced.contains("["), 0);
                out.add(new Found(lyric, "LRCLIB", sc));
            }
        } catch (Exception e) {
            Log.w(TAG, "LRCLIB 失败: " + e.getMessage());
        }
    }

    /**
     * 自建歌词服务：设置中填写服务地址（http/https），自动拼接 title、artist 参数；
     * 服务返回 JSON（lyric / lrc / lyrics 字段）或纯文本歌词。
     */
    private static void collectSelfHost(Context ctx, List<Found> out,
                                        String title, String artist, Song song) {
        String custom = PrefsUtil.getLyricServer(ctx);
        if (custom == null || custom.trim().isEmpty()) return;
        String t = custom.trim();
        if (!t.startsWith("http://") && !t.startsWith("https://")) return;
        try {
            String url = t + (t.contains("?") ? "&" : "?")
                    + "title=" + URLEncoder.encode(QueryUtil.cleanTitle(title), "UTF-8")
                    + "&artist=" + URLEncoder.encode(QueryUtil.cleanArtist(artist), "UTF-8");
            String resp = NetworkUtil.get(url);
            if (resp == null || resp.trim().isEmpty()) return;
            String lyric = resp.trim();
            // A JSON body is read through lyric, then lrc, then lyrics. A body that is not valid
            // JSON or has none of these keys adds nothing; a body not starting with '{' is used as
            // plain text.
            if (lyric.startsWith("{")) {
                try {
                    JSONObject o = new JSONObject(lyric);
                    lyric = o.optString("lyric", "");
                    if (lyric.isEmpty()) lyric = o.optString("lrc", "");
                    if (lyric.isEmpty()) lyric = o.optString("lyrics", "");
                } catch (Exception e) {
                    return;
                }
                if (lyric.isEmpty()) return;
            }
            if (lyric.length() < 20) return;
            // A rough timing check: text such as [00:12.30] counts as timed, while text with only
            // tags like [ar:…] and no "[0" does not.
            boolean hasSync = lyric.contains("[0") && lyric.contains("]");
            // The candidate is scored against the query itself, so title similarity is 1.0 (40
            // points), and artist similarity is 1.0 when the artist normalizes non-empty, or 0.5
            // (20 points) when both sides are empty. The song's own length in seconds is passed as
            // the candidate length, so the difference is 0 and gives +10 whenever the song has a
            // duration. Adding timed text, the score reaches 100.
            int sc = score(title, artist, title, artist,
                    song != null ? (int) (song.duration / 1000) : 0, song, hasSync, 0);
            out.add(new Found(lyric, "自建服务", sc));
        } catch (Exception e) {
            Log.w(TAG, "自建歌词服务失败: " + e.getMessage());
        }
    }

    /**
     * Genius：需在设置中配置 Token，未配置则跳过。
     */
    private static void collectGenius(Context ctx, List<Found> out,
                                      String title, String artist) {
        String token = PrefsUtil.getGeniusToken(ctx);
        // A blank or missing token skips Genius without any request.
        if (token == null || token.trim().isEmpty()) return;
        try {
            String q = QueryUtil.cleanTitle(title) + " " + QueryUtil.cleanArtist(artist);
            String url = "https://api.genius.com/search?q=" + URLEncoder.encode(q, "UTF-8");
            Map<String, String> hdr = new HashMap<>();
            // The token goes in a Bearer Authorization header, trimmed so that stray whitespace
            // from settings is not sent.
            hdr.put("Authorization", "Bearer " + token.trim());
            String resp = NetworkUtil.get(url, hdr);
            if (resp == null) return;
            JSONObject root = new JSONObject(resp).optJSONObject("response");
            if (root == null) return;
            JSONArray hits = root.optJSONArray("hits");
            if (hits == null || hits.length() == 0) return;
            // 取前三个命中，按曲名/歌手打分，达标者收其页面地址
            for (int i = 0; i < hits.length() && i < 3; i++) {
                JSONObject hit = hits.getJSONObject(i).optJSONObject("result");
                if (hit == null) continue;
                String gt = hit.optString("title", "");
                JSONObject pa = hit.optJSONObject("primary_artist");
                String ga = pa != null ? pa.optString("name", "") : "";
                // Scored without duration or timing, so the ceiling is 80. A hit needs at least 55
                // of those title-and-artist points to be kept.
                int sc = score(gt, ga, title, artist, 0, null, false, 0);
                if (sc >= LYRIC_MIN_SCORE) {
                    String body = hit.optString("url", "");
                    if (!body.isEmpty()) out.add(new Found(body, "Genius", sc));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Genius 失败: " + e.getMessage());
        }
    }

    // ===== 写真调度 =====

    public static Found findArt(Song song) { return findArt(song, true); }

    /**
     * 先按歌手偏爱源逐个尝试，达标即收；否则遍历全部写真源，
     * 出现 80 分以上者即停，最后取最高分者。
     */
    public static Found findArt(Song song, boolean preferArtistFirst) {
        String[] qa = QueryUtil.splitTitleArtist(song.displayTitle(), song.displayArtist());
        String title = qa[0];
        String artist = qa[1];
        // Gives up only when both title and artist are unusable; an artist-only query can still
        // find artist images.
        if (!QueryUtil.usable(title) && !QueryUtil.usable(artist)) return null;

        // ① 偏爱源
        if (preferArtistFirst) {
            // Each preferred source is searched on its own, and its best is returned at 50 or
            // more. Every preferred name also appears in ART_SOURCES, so a source that falls short
            // here is queried again in the full pass.
            for (String src : preferredSources(artist)) {
                ArrayList<Found> list = new ArrayList<>();
                collectArt(list, src, title, artist);
                Found first = best(list);
                if (first != null && first.score >= ART_MIN_SCORE) {
                    Log.d(TAG, "写真命中优先平台 " + src + "（" + artist + "）");
                    return first;
                }
            }
        }

        // ② 全部写真源
        ArrayList<Found> found = new ArrayList<>();
        // All sources share one list, so the check after each source sees the overall best.
        // Reaching 80 skips the remaining sources. When every candidate stays below 80, for
        // example when only fixed-60 sources answer, every source is tried and the top score wins.
        for (String src : ART_SOURCES) {
            collectArt(found, src, title, artist);
            Found bb = best(found);
            if (bb != null && bb.score >= 80) break;
        }
        return best(found);
    }

    private static void collectArt(List<Found> out, String source,
                                   String title, String artist) {
        // Maps a source name to its collector. null or a name without a branch leaves out
        // untouched.
        if (source == null) return;
        if ("itunes".equals(source)) {
            collectItunes(out, title, artist);
        } else if ("deezer".equals(source)) {
            collectDeezer(out, title, artist);
        } else if ("netease".equals(source)) {
            collectNeteaseArt(out, title, artist);
        } else if ("qq".equals(source)) {
            collectQQArt(out, title, artist);
        } else if ("kugou".equals(source)) {
            collectKugouArt(out, title, artist);
        } else if ("kuwo".equals(source)) {
            collectKuwoArt(out, title, artist);
        } else if ("migu".equals(source)) {
            collectMiguArt(out, title, artist);
        } else if ("audiodb".equals(source)) {
            collectAudioDb(out, title, artist);
        } else if ("lastfm".equals(source)) {
            collectLastFmArt(out, title, artist);
        } else if ("musicbrainz".equals(source)) {
            collectMusicBrainzArt(out, title, artist);
        } else if ("wikimedia".equals(source)) {
            collectWikimediaArt(out, title, artist);
        } else if ("jamendo".equals(source)) {
            collectJamendoArt(out, title, artist);
        } else if ("openverse".equals(source)) {
            collectOpenverseArt(out, title, artist);
        } else if ("searchengine".equals(source)) {
            collectSearchEngineArt(out, title, artist);
        }
    }

    // ===== 搜索引擎写真源 =====

    /** 音乐/百科类站点页面最多访问数 */
    private static final int SE_ART_PAGES = 6;
    /** 其余链接最多访问数 */
    private static final int SE_ART_LINKS = 4;
    /** 优先访问的站点（主机名包含即算） */
    private static final String[] SE_ART_TRUST = {
        "music.163", "y.qq", "kugou", "kuwo", "migu",
        "xiami", "5sing", "bandcamp", "discogs",
        "last.fm", "lastfm", "genius", "musicbrainz",
        "wikimedia", "wikipedia", "baike.baidu", "baike",
        "zhihu", "douban", "jamendo", "songkick", "allmusic",
        "pinterest", "deviantart", "flickr", "ccmixter", "librivox",
        "incompetech", "audius", "musopen", "freesound", "opengoldbergvariations"
    };

    /**
     * 搜索引擎写真：汇集各查询词的搜索结果，先访问音乐/百科类站点页面，
     * 再访问其余链接，任一页面抠出图片即止。
     */
    private static void collectSearchEngineArt(List<Found> out, String title, String artist) {
        try {
            List<String> queries = SearchEngine.queries(title, artist, "封面");
            String cleanArtist = artist == null ? "" : artist.trim();
            // The two extra artist-image queries are added only for a real artist, not for a blank
            // value or the placeholder 未知歌手.
            if (!cleanArtist.isEmpty() && !"未知歌手".equals(cleanArtist)) {
                queries.add(cleanArtist + " 歌手写真");
                queries.add(cleanArtist + " 高清图片");
            }
            if (queries.isEmpty()) return;

            // At most six pages on trusted hosts and four other pages are fetched for the whole
            // search, across all queries.
            int pageBudget = SE_ART_PAGES;
            int linkBudget = SE_ART_LINKS;
            Set<String> tried = new LinkedHashSet<>();
            List<String> deferredLinks = new ArrayList<>();   // 非优先站点的链接，稍后再试
            for (String q : queries) {
                List<String> links = SearchEngine.search(q, 3);
                if (links.isEmpty()) continue;
                for (String url : links) {
                    if (tried.contains(url)) continue;
                    // A trusted-host link is fetched right away while the page budget lasts, and
                    // the first page that yields a candidate ends the entire search. Once the
                    // budget is spent, further trusted links are skipped rather than queued.
                    if (isArtHost(url)) {
                        if (pageBudget <= 0) continue;
                        pageBudget--;
                        tried.add(url);
                        if (grabArtFromPage(out, url, title, artist)) return;
                        continue;
                    }
                    // Other links are queued in first-seen order, without duplicates, and tried
                    // only after every query has been searched.
                    if (!deferredLinks.contains(url)) deferredLinks.add(url);
                }
            }
            for (String url : deferredLinks) {
                if (linkBudget <= 0) return;
                // A trusted link that was already fetched is never fetched again, even if it also
                // sits in the queue.
                if (tried.contains(url)) continue;
                tried.add(url);
                linkBudget--;
                if (grabArtFromPage(out, url, title, artist)) return;
            }
        } catch (Exception e) {
            Log.w(TAG, "搜索引擎写真失败: " + e.getMessage());
        }
    }

    private static boolean grabArtFromPage(List<Found> out, String pageUrl,
                                           String title, String artist) {
        // Each extraction step runs only when the earlier ones added nothing. Success is measured
        // by the growth of out, so a candidate appended by any step makes this return true.
        String body = NetworkUtil.getWithUa(pageUrl, 8000);
        if (body == null || body.isEmpty()) return false;
        int before = out.size();
        // 先取 meta 图片标签，最后退回页面中面积最大的 <img>
        extractJsonImages(out, body, "og:image", "网页检索", title, artist);
        if (out.size() > before) return true;
        extractJsonImages(out, body, "twitter:image", "网页检索", title, artist);
        if (out.size() > before) return true;
        extractJsonImages(out, body, "image_src", "网页检索", title, artist);
        if (out.size() > before) return true;
        extractLargestImg(out, body, title, artist);
        return out.size() > before;
    }

    /**
     * 在页面前 60 个 <img> 中按 width×height 取面积最大者，跳过图标、占位图、gif/svg 等。
     */
    private static void extractLargestImg(List<Found> out, String html,
                                          String title, String artist) {
        if (html == null || html.isEmpty()) return;
        Pattern tag = Pattern.compile("<img[^>]+>", Pattern.CASE_INSENSITIVE);
        Matcher m = tag.matcher(html);
        String best = null;
        int bestArea = 0;
        int scanned = 0;
        // Stops after 60 <img> tags, so a long page costs at most 60 attribute scans.
        while (m.find() && scanned < 60) {
            scanned++;
            String t = m.group();
            String src = attrOf(t, "src");
            // Lazy-loaded images often keep their address in data-src, so it is used when src is
            // missing or empty.
            if (src == null || src.isEmpty()) src = attrOf(t, "data-src");
            if (src == null || src.isEmpty()) continue;
            String s = src.toLowerCase();
            if (s.contains("logo") || s.contains("icon") || s.contains("placeholder")
                    || s.contains("spacer") || s.endsWith(".gif") || s.startsWith("data:")
                    || s.endsWith(".svg")) continue;
            // Besides common photo extensions, any address containing "image" passes, which admits
            // paths that end without an extension.
            if (!(s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png")
                    || s.endsWith(".webp") || s.contains("image"))) continue;
            // A tag without a numeric width or height gives area 0, which never beats the starting
            // 0, so only images with both sizes can be chosen. For example, 800×600 = 480000
            // replaces an earlier 300×300 = 90000.
            int w = intAttrOf(t, "width"), h = intAttrOf(t, "height");
            int area = w * h;
            if (area > bestArea) { bestArea = area; best = src; }
        }
        if (best == null) return;
        try {
            if (best.startsWith("//")) best = "https:" + best;
            else if (best.startsWith("/")) return;
            if (!best.startsWith("http")) return;
        } catch (Exception e) { return; }
        // The candidate names passed are empty, so against a non-empty title and artist both
        // similarities are 0 and only the size counts: sqrt(480000) ≈ 692 is at least 600 and
        // gives 5, and a side of 1000 or more gives 8.
        int sc = score("", "", title, artist, 0, null, false,
                bestArea > 0 ? (int) Math.sqrt(bestArea) : 300);
        out.add(new Found(best, "网页检索", sc));
    }

    /** 取标签属性值：支持带引号与不带引号两种写法 */
    private static String attrOf(String tag, String name) {
        // Tries the quoted form first, so width="300" and width='300' both give 300. Only then
        // does it try a bare width=300. The name is placed into the pattern as it is, so callers
        // pass plain words.
        Pattern qv = Pattern.compile(
                name + "\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
        Matcher a = qv.matcher(tag);
        if (a.find()) return a.group(1);
        Pattern bare = Pattern.compile(
                name + "\\s*=\\s*([^\\s>]+)", Pattern.CASE_INSENSITIVE);
        Matcher b = bare.matcher(tag);
        return b.find() ? b.group(1) : null;
    }

    private static int intAttrOf(String tag, String name) {
        String v = attrOf(tag, name);
        if (v == null) return 0;
        // Non-digits are removed first, so "300px" gives 300. Text with no digits, such as "auto",
        // leaves an empty string, whose parse fails and yields 0.
        try { return Integer.parseInt(v.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; }
    }

    private static boolean isArtHost(String url) {
        if (url == null) return false;
        String h = SearchEngine.hostOf(url);
        if (h.isEmpty()) return false;
        // Substring match on the host: y.music.163.com contains music.163 and counts. A host that
        // SearchEngine.hostOf cannot extract, returned as empty, never counts.
        for (String t : SE_ART_TRUST) if (h.contains(t)) return true;
        return false;
    }

    private static void collectJamendoArt(List<Found> out, String title, String artist) {
        try {
            String url = JamendoApi.fetchArtUrl(appCtx, title, artist);
            if (url != null && !url.isEmpty()) {
                // The candidate names are empty, so with a non-empty title and artist the score is
                // only the size bonus of 5. This Jamendo image therefore ranks under fixed-60
                // sources.
                int sc = score("", "", title, artist, 0, null, false, 600);
                out.add(new Found(url, "Jamendo", sc));
            }
        } catch (Exception e) { }
    }

    @SuppressWarnings("unused")
    private static void collectJamendoArtLegacy(List<Found> out, String title, String artist) {
        try {
            String a = QueryUtil.cleanArtist(artist);
            if (a.isEmpty()) return;
            String url = "https://api.jamendo.com/v3.0/artists/?client_id=YOUR_JAMENDO_CLIENT_ID"
                    + "&format=json&limit=5&namesearch=" + URLEncoder.encode(a, "UTF-8");
            String resp = NetworkUtil.get(url, 12000);
            if (resp == null || resp.isEmpty()) return;
            JSONObject root = new JSONObject(resp);
            JSONArray arr = root.optJSONArray("results");
            if (arr == null) return;
            for (int i = 0; i < arr.length() && i < 5; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String img = o.optString("image", "");
                if (!img.isEmpty()) {
                    String hd = img.replace("/c300/", "/c600/");
                    int sc = score("", o.optString("name", ""), title, artist, 0, null, false, 600);
                    out.add(new Found(hd, "Jamendo", sc));
                }
            }
        } catch (Exception ignored) {}
    }

    private static void collectOpenverseArt(List<Found> out, String title, String artist) {
        try {
            String a = QueryUtil.cleanArtist(artist);
            // Openverse is searched by artist only; a name that cleans to empty sends no request.
            if (a.isEmpty()) return;
            String url = "https://api.openverse.org/v1/images/?q=" + URLEncoder.encode(a + " musician", "UTF-8")
                    + "&page_size=5&license_type=all";
            String resp = NetworkUtil.get(url, 12000);
            if (resp == null || resp.isEmpty()) return;
            JSONObject root = new JSONObject(resp);
            JSONArray arr = root.optJSONArray("results");
            if (arr == null) return;
            for (int i = 0; i < arr.length() && i < 5; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String img = o.optString("url", "");
                if (!img.isEmpty()) {
                    // The raw artist is compared with itself, giving 40 when it normalizes
                    // non-empty. The empty title gives 0, the size bonus is 0, and then 12 is
                    // subtracted, so the usual score is 28.
                    int sc = score("", artist, title, artist, 0, null, false, 0) - 12;
                    out.add(new Found(img, "Openverse", sc));
                }
            }
        } catch (Exception ignored) {}
    }

    /** 网易云音乐：歌→专辑封面 */
    private static void collectNeteaseArt(List<Found> out, String title, String artist) {
        try {
            // Title and artist are always joined with a space here, even when the artist is empty.
            String q = QueryUtil.cleanTitle(title) + " " + QueryUtil.cleanArtist(artist);
            String url = "https://music.163.com/api/search/get/web?s="
                    + URLEncoder.encode(q, "UTF-8") + "&type=1&limit=5";
            String resp = NetworkUtil.get(url);
            if (resp != null && resp.contains("picUrl")) {
                extractJsonImages(out, resp, "picUrl", "网易云音乐", title, artist);
            }
        } catch (Exception e) {
            Log.w(TAG, "网易云写真失败: " + e.getMessage());
        }
    }

    /** QQ音乐：歌→专辑封面 */
    private static void collectQQArt(List<Found> out, String title, String artist) {
        try {
            String q = QueryUtil.cleanTitle(title) + " " + QueryUtil.cleanArtist(artist);
            String url = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?p=1&n=5&w="
                    + URLEncoder.encode(q, "UTF-8");
            String resp = NetworkUtil.get(url);
            // 抠 albummid → 拼图片地址
            if (resp != null && resp.contains("albummid")) {
                int idx = 0, count = 0;
                while (count < 5) {
                    // In "albummid":"…", the key is 8 characters long, so the search for a quote
                    // starts 10 characters after it, past the key's closing quote and the colon,
                    // and lands on the opening quote of the value. e then marks the value's end.
                    idx = resp.indexOf("albummid", idx);
                    if (idx < 0) break;
                    int s = resp.indexOf('"', idx + 10);
                    int e = resp.indexOf('"', s + 1);
                    if (s >= 0 && e >= 0 && e > s + 1) {
                        String mid = resp.substring(s + 1, e);
                        // Values of five characters or fewer are skipped. Each kept value becomes
                        // a cover address at a fixed 60, and no more than five are added.
                        if (mid.length() > 5) {
                            String cover = "https://y.gtimg.cn/music/photo_new/T002R500x500M000" + mid + ".jpg";
                            out.add(new Found(cover, "QQ音乐", 60));
                            count++;
                        }
                        idx = e;
                        continue;
                    }
                    // With no usable quote pair, the scan moves past this occurrence so that the
                    // loop cannot find it again.
                    idx += 8;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "QQ音乐写真失败: " + e.getMessage());
        }
    }

    /** 酷狗音乐：歌→专辑封面 */
    private static void collectKugouArt(List<Found> out, String title, String artist) {
        try {
            String q = QueryUtil.cleanTitle(title) + " " + QueryUtil.cleanArtist(artist);
            String url = "https://songsearch.kugou.com/song_search_v2?keyword="
                    + URLEncoder.encode(q, "UTF-8") + "&page=1&pagesize=5";
            String resp = NetworkUtil.get(url);
            if (resp != null) {
                // The response is passed as it is, and the key scan decides which "img" values are
                // image addresses.
                extractJsonImages(out, resp, "img", "酷狗音乐", title, artist);
            }
        } catch (Exception e) {
            Log.w(TAG, "酷狗写真失败: " + e.getMessage());
        }
    }

    /** 酷我音乐：歌→专辑封面 */
    private static void collectKuwoArt(List<Found> out, String title, String artist) {
        try {
            String q = QueryUtil.cleanTitle(title) + " " + QueryUtil.cleanArtist(artist);
            String url = "https://search.kuwo.cn/r.s?all=" + URLEncoder.encode(q, "UTF-8") + "&ft=music&rn=5";
            String resp = NetworkUtil.get(url);
            // Kuwo and Migu go through the same key scan, but only when the response mentions img
            // at all.
            if (resp != null && resp.contains("img")) {
                extractJsonImages(out, resp, "img", "酷我音乐", title, artist);
            }
        } catch (Exception e) {
            Log.w(TAG, "酷我写真失败: " + e.getMessage());
        }
    }

    /** 咪咕音乐：歌→专辑封面 */
    private static void collectMiguArt(List<Found> out, String title, String artist) {
        try {
            String q = QueryUtil.cleanTitle(title) + " " + QueryUtil.cleanArtist(artist);
            String url = "https://pd.musicapp.migu.cn/MIGUM2.0/v1.0/content/search_all.do?text="
                    + URLEncoder.encode(q, "UTF-8") + "&pageNo=0&pageSize=5";
            String resp = NetworkUtil.get(url);
            if (resp != null && resp.contains("img")) {
                extractJsonImages(out, resp, "img", "咪咕音乐", title, artist);
            }
        } catch (Exception e) {
            Log.w(TAG, "咪咕写真失败: " + e.getMessage());
        }
    }

    /** Last.fm：从搜索页抠 og:image / cover-art 后的图片链 */
    private static void collectLastFmArt(List<Found> out, String title, String artist) {
        try {
            String q = QueryUtil.cleanTitle(title) + " " + QueryUtil.cleanArtist(artist);
            String url = "https://www.last.fm/search?q=" + URLEncoder.encode(q, "UTF-8");
            String html = NetworkUtil.get(url);
            if (html != null) {
                String[] tags = {"og:image", "cover-art"};
                for (String tag : tags) {
                    // Tags are tried in order, and the first one that yields a .jpg or .png ends
                    // the search with a single candidate at 60.
                    int idx = html.indexOf(tag);
                    if (idx >= 0) {
                        // The address must begin within 120 characters after the tag, which keeps
                        // an unrelated link further down the page from being taken.
                        int s = html.indexOf("http", idx);
                        if (s > 0 && s - idx < 120) {
                            // 取双引号与单引号中较近者作为结尾
                            int e = html.indexOf('"', s);
                            int sq = html.indexOf('\'', s);
                            if (e < 0) e = sq;
                            if (sq >= 0 && sq < e) e = sq;
                            if (e > s) {
                                String cover = html.substring(s, e);
                                if (cover.endsWith(".jpg") || cover.endsWith(".png")) {
                                    out.add(new Found(cover, "Last.fm", 60));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Last.fm 写真失败: " + e.getMessage());
        }
    }

    /** MusicBrainz：查专辑组（release-group），取 Cover Art Archive 封面 */
    private static void collectMusicBrainzArt(List<Found> out, String title, String artist) {
        try {
            // A search query such as release:'Title' AND artist:'Artist'. Up to three release
            // groups come back, and each yields its cover address.
            String q = "release:'" + QueryUtil.cleanTitle(title) + "' AND artist:'" + QueryUtil.cleanArtist(artist) + "'";
            String url = "https://musicbrainz.org/ws/2/release-group?fmt=json&limit=3&query="
                    + URLEncoder.encode(q, "UTF-8");
            String resp = NetworkUtil.get(url);
            if (resp == null || !resp.contains("release-groups")) return;
            JSONObject root = new JSONObject(resp);
            JSONArray rgs = root.optJSONArray("release-groups");
            if (rgs == null) return;
            for (int i = 0; i < rgs.length() && i < 3; i++) {
                String rgId = rgs.getJSONObject(i).optString("id", "");
                // Entries whose id is shorter than 10 characters are skipped. Cover addresses are
                // built from the id at a fixed 60, without fetching the image.
                if (rgId.length() < 10) continue;
                // Cover Art Archive
                String cover = "https://coverartarchive.org/release-group/" + rgId + "/front-500";
                out.add(new Found(cover, "MusicBrainz", 60));
            }
        } catch (Exception e) {
            Log.w(TAG, "MusicBrainz 写真失败: " + e.getMessage());
        }
    }

    /** 维基共享资源：先按歌手、再按曲名+歌手检索图片，某轮有收即止 */
    private static void collectWikimediaArt(List<Found> out, String title, String artist) {
        try {
            // Searches by artist first, then by title plus artist. The loop ends after the first
            // query that yields any image, and blank queries are skipped.
            String[] queries = {QueryUtil.cleanArtist(artist),
                    QueryUtil.cleanTitle(title) + " " + QueryUtil.cleanArtist(artist)};
            for (String q : queries) {
                if (q == null || q.trim().isEmpty()) continue;
                String url = "https://commons.wikimedia.org/w/api.php?action=query&format=json&generator=search&gsrsearch="
                        + URLEncoder.encode("filetype:bitmap " + q, "UTF-8")
                        + "&gsrlimit=5&prop=imageinfo&iiprop=url&iiurlwidth=600";
                String resp = NetworkUtil.get(url);
                if (resp == null || !resp.contains("imageinfo")) continue;
                JSONObject query = new JSONObject(resp).optJSONObject("query");
                if (query == null) continue;
                JSONObject pages = query.optJSONObject("pages");
                if (pages == null) continue;
                Iterator<String> keys = pages.keys();
                int added = 0;
                while (keys.hasNext() && added < 5) {
                    JSONObject page = pages.getJSONObject(keys.next());
                    JSONArray info = page.optJSONArray("imageinfo");
                    if (info == null || info.length() == 0) continue;
                    JSONObject first = info.getJSONObject(0);
                    String img = first.optString("thumburl", "");
                    // The 600-pixel thumbnail is preferred, with the full file address used when
                    // no thumbnail is given.
                    if (img.isEmpty()) img = first.optString("url", "");
                    if (img.isEmpty() || !img.startsWith("http")) continue;
                    // The file page title is compared with the song title, and the artist is
                    // compared with itself. A non-empty artist alone gives 40 + 5, so such results
                    // always pass the 30 bar. Kept results are lifted to at least 60.
                    int sc = score(page.optString("title", ""), artist, title, artist, 0, null, false, 600);
                    if (sc >= 30) {
                        out.add(new Found(img, "维基共享", Math.max(sc, 60)));
                        added++;
                    }
                }
                if (added > 0) return;
            }
        } catch (Exception e) {
            Log.w(TAG, "维基共享失败: " + e.getMessage());
        }
    }

    /** 在文本中查找 imgKey 之后引号内的图片 URL，最多收 5 个 */
    private static void extractJsonImages(List<Found> out, String json, String imgKey,
                                           String sourceName, String title, String artist) {
        int found = 0, idx = 0;
        while (found < 5 && idx < json.length()) {
            idx = json.indexOf(imgKey, idx);
            if (idx < 0) break;
            // The value is the text between the first double quote after the end of the key (and
            // after the key's own closing quote, if any) and the next double quote. Only http URLs
            // ending in .jpg, .png or .jpeg that pass isJunkImage are kept, at a fixed 60. Scanning
            // resumes from the closing quote.
            int from = idx + imgKey.length();
            if (from < json.length() && json.charAt(from) == '"') from++;
            int s = json.indexOf('"', from);
            if (s < 0) break;
            int e = json.indexOf('"', s + 1);
            if (e < 0) break;
            String url = json.substring(s + 1, e);
            if (url.startsWith("http") && (url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".jpeg"))) {
                if (!isJunkImage(url)) {
                    out.add(new Found(url, sourceName, 60));
                    found++;
                }
            }
            idx = e;
        }
    }

    /** 过滤图标、头像、占位图、背景等非封面图片 */
    private static boolean isJunkImage(String url) {
        if (url == null) return true;
        // Matches any listed word anywhere in the lower-cased address, so a path like
        // …/default/cover.jpg or …/bg.jpg is also rejected.
        String lower = url.toLowerCase(Locale.US);
        String[] junk = {"logo","icon","avatar","placeholder","default","sprite","banner",
            "button","bg.","background","favicon","loading","blank","spacer","pixel","1x1",
            "transparent","no-image","noimage"};
        for (String j : junk) if (lower.contains(j)) return true;
        return false;
    }

    /** iTunes Search：歌曲封面，放大到 600x600 */
    private static void collectItunes(List<Found> out, String title, String artist) {
        try {
            // The artist is put first in the search term when usable. Up to six songs are searched
            // in the CN store.
            String term = QueryUtil.usable(artist) ? (artist + " " + title) : title;
            String url = "https://itunes.apple.com/search?term="
                    + URLEncoder.encode(term, "UTF-8") + "&entity=song&limit=6&country=CN";
            String resp = NetworkUtil.get(url);
            if (resp == null) return;
            JSONObject root = new JSONObject(resp);
            int count = root.optInt("resultCount", 0);
            if (count <= 0) return;
            JSONArray arr = root.getJSONArray("results");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String cover = o.optString("artworkUrl100", "");
                if (!cover.isEmpty()) {
                    // Rewrites the 100-pixel artwork address to its 600-pixel form. Candidates
                    // score at most 40 + 40 + 5 = 85.
                    String hd = cover.replace("100x100bb", "600x600bb");
                    int sc = score(o.optString("trackName", ""), o.optString("artistName", ""),
                            title, artist, 0, null, false, 600);
                    out.add(new Found(hd, "iTunes", sc));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "iTunes 失败: " + e.getMessage());
        }
    }

    /** Deezer：专辑封面（cover_xl） */
    private static void collectDeezer(List<Found> out, String title, String artist) {
        try {
            String term = QueryUtil.usable(artist) ? (artist + " " + title) : title;
            String url = "https://api.deezer.com/search?q="
                    + URLEncoder.encode(term, "UTF-8") + "&limit=5";
            String resp = NetworkUtil.get(url);
            if (resp == null) return;
            JSONObject root = new JSONObject(resp);
            JSONArray data = root.optJSONArray("data");
            if (data == null) return;
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                JSONObject album = o.optJSONObject("album");
                String cover = album != null ? album.optString("cover_xl", "") : "";
                // The album cover is preferred, and a cover_xl on the result itself is used when
                // the album has none.
                if (cover.isEmpty()) cover = o.optString("cover_xl", "");
                if (!cover.isEmpty()) {
                    JSONObject art = o.optJSONObject("artist");
                    String aname = art != null ? art.optString("name", "") : "";
                    // The candidate's duration is passed, but with song set to null no duration
                    // bonus applies. The 1000 size bonus adds 8, so the ceiling is 88.
                    int sc = score(o.optString("title", ""), aname,
                            title, artist, o.optInt("duration", 0), null, false, 1000);
                    out.add(new Found(cover, "Deezer", sc));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Deezer 失败: " + e.getMessage());
        }
    }

    /**
     * TheAudioDB：按歌手查艺人写真，按艺人名相似度打分。
     */
    private static void collectAudioDb(List<Found> out, String title, String artist) {
        // TheAudioDB looks up the artist only, so the title plays no part in the request or the
        // score.
        if (!QueryUtil.usable(artist)) return;   // 无可用歌手则跳过
        try {
            String url = "https://www.theaudiodb.com/api/v1/json/1/search.php?s="
                    + URLEncoder.encode(artist, "UTF-8");
            String resp = NetworkUtil.get(url);
            if (resp == null || !resp.trim().startsWith("{")) return;
            JSONObject root = new JSONObject(resp);
            JSONArray arr = root.optJSONArray("artists");
            if (arr == null) return;
            for (int i = 0; i < arr.length() && i < 3; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String aName = o.optString("strArtist", "");
                String thumb = o.optString("strArtistThumb", "");
                String fanart = o.optString("strArtistFanart", "");
                // The thumbnail is preferred over fan art, and an entry with neither adds nothing.
                String cover = thumb.isEmpty() ? fanart : thumb;
                if (!cover.isEmpty()) {
                    int sc = scoreArtistOnly(aName, artist);
                    out.add(new Found(cover, "TheAudioDB", sc));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "TheAudioDB 失败: " + e.getMessage());
        }
    }

    // ===== 纯文本匹配打分 =====

    private static int scoreArtistOnly(String aName, String artist) {
        // Equal names score 92, and containment scores 80: "adele" against "adel" gives 80.
        // Otherwise the edit-distance ratio is scaled to 80 and kept within 35–78. "beatles"
        // against "beetles" has distance 1 over 7, sim 0.857, giving 68. Either name empty gives
        // 40.
        String t = norm(aName), a = norm(artist);
        if (t.isEmpty() || a.isEmpty()) return 40;
        if (t.equals(a)) return 92;
        if (t.contains(a) || a.contains(t)) return 80;
        int d = editDistance(t, a);
        int mx = Math.max(t.length(), a.length());
        if (mx == 0) return 40;
        double sim = 1.0 - (double) d / mx;
        return Math.max(35, Math.min(78, (int) (sim * 80)));
    }

    private static int editDistance(String a, String b) {
        // The Levenshtein distance kept in two rolling rows. After each row the arrays swap, so
        // the finished row sits in prev.
        int la = a.length(), lb = b.length();
        if (la == 0) return lb;
        if (lb == 0) return la;
        int[] prev = new int[lb + 1];
        int[] curr = new int[lb + 1];
        for (int j = 0; j <= lb; j++) prev[j] = j;
        for (int i = 1; i <= la; i++) {
            curr[0] = i;
            for (int j = 1; j <= lb; j++) {
                int c = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + c);
            }
            int[] tmp = prev; prev = curr; curr = tmp;
        }
        return prev[lb];
    }

    /** Lyrics.ovh：纯文本歌词，无时间轴 */
    private static void collectLyricsOvh(List<Found> out, String title, String artist) {
        // Both title and artist are needed, because both form the request path.
        if (!QueryUtil.usable(title) || !QueryUtil.usable(artist)) return;
        try {
            String url = "https://api.lyrics.ovh/v1/"
                    + URLEncoder.encode(artist, "UTF-8") + "/"
                    + URLEncoder.encode(title, "UTF-8");
            String resp = NetworkUtil.get(url);
            if (resp == null || !resp.trim().startsWith("{")) return;
            JSONObject o = new JSONObject(resp);
            String lyrics = o.optString("lyrics", "");
            if (lyrics == null || lyrics.trim().length() < 20) return;
            // Takes a fixed 62 with no title check, so any text of 20 or more characters passes
            // acceptable.
            out.add(new Found(lyrics.trim(), "Lyrics.ovh", 62));
        } catch (Exception e) {
            Log.w(TAG, "Lyrics.ovh 失败: " + e.getMessage());
        }
    }

    // ===== 评分 =====

    private static int score(String tTitle, String tArtist,
                             String wTitle, String wArtist,
                             int tDur, Song song, boolean synced, int imgMax) {
        // Artist and title similarities give up to 40 each. A length within 2, 5 or 15 seconds of
        // the song adds 10, 7 or 4; timed lyrics add 10, and an image size of 1000 or 600 adds 8
        // or 5. The total is clamped to 0–100. For example, an exact title and artist, 1 second
        // apart and timed, gives 40 + 40 + 10 + 10 = 100.
        int s = 0;
        s += (int) (similarity(norm(tArtist), norm(wArtist)) * 40);
        s += (int) (similarity(norm(tTitle), norm(wTitle)) * 40);
        if (song != null && tDur > 0 && song.duration > 0) {
            // The song's duration is in milliseconds and tDur is in seconds, hence the division.
            // The bonus applies only when both are positive and a song is given.
            long diff = Math.abs(song.duration / 1000 - tDur);
            if (diff <= 2) s += 10;
            else if (diff <= 5) s += 7;
            else if (diff <= 15) s += 4;
        }
        if (synced) s += 10;
        if (imgMax >= 1000) s += 8; else if (imgMax >= 600) s += 5;
        return Math.max(0, Math.min(100, s));
    }

    private static double similarity(String a, String b) {
        if (a == null || b == null) return 0;
        // Two empty strings give 0.5, so a candidate and a query that both lack an artist earn 20
        // of the 40 artist points. Exactly one empty side gives 0.
        if (a.isEmpty() && b.isEmpty()) return 0.5;
        if (a.isEmpty() || b.isEmpty()) return 0;
        if (a.equals(b)) return 1.0;
        // Containment scores 0.85 to 1.0 by length ratio: "jay" inside "jaychou" gives 0.85 + 3/7
        // × 0.15 ≈ 0.914, which is 36 points once scaled by 40.
        if (a.contains(b) || b.contains(a)) {
            int mn = Math.min(a.length(), b.length());
            int mx = Math.max(a.length(), b.length());
            return 0.85 + (mn / (double) mx) * 0.15;
        }
        // Otherwise 1 minus the edit distance over the longer length: "kitten" against "sitting"
        // has distance 3 over 7, giving about 0.571.
        double lev = 1.0 - (double) levenshtein(a, b) / Math.max(a.length(), b.length());
        return Math.max(0, Math.min(1, lev));
    }

    private static String norm(String s) {
        if (s == null) return "";
        // Lower-cases the text and strips whitespace, dashes, underscores, brackets of both widths
        // and common punctuation, so "Jay-Chou (Live)" becomes "jaychoulive" before comparison.
        return s.toLowerCase().replaceAll("[\\s\\-_（）()\\[\\]【】,，.。!！?？'\"`~]", "").trim();
    }

    private static int levenshtein(String a, String b) {
        int la = a.length(), lb = b.length();
        // Full (la+1)×(lb+1) table version of the same distance editDistance computes; similarity
        // uses this one.
        int[][] m = new int[la + 1][lb + 1];
        for (int i = 0; i <= la; i++) m[i][0] = i;
        for (int j = 0; j <= lb; j++) m[0][j] = j;
        for (int i = 1; i <= la; i++) {
            for (int j = 1; j <= lb; j++) {
                int c = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                m[i][j] = Math.min(Math.min(m[i - 1][j] + 1, m[i][j - 1] + 1), m[i - 1][j - 1] + c);
            }
        }
        return m[la][lb];
    }

    // ===== 选取 =====

    /** 最优者分数不低于 minScore 时返回它，否则 null */
    private static Found best(List<Found> list, int minScore) {
        Found b = best(list);
        return b != null && b.score >= minScore ? b : null;
    }

    private static Found best(List<Found> list) {
        // Entries with null or empty content are skipped. The score must be strictly higher to
        // replace the leader, so ties keep the earliest entry. A list with no content at all gives
        // null.
        if (list == null || list.isEmpty()) return null;
        Found top = null;
        for (Found f : list) {
            if (f.content == null || f.content.isEmpty()) continue;
            if (top == null || f.score > top.score) top = f;
        }
        return top;
    }
}
