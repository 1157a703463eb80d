/*
 * Fetches hot comments for a song by trying several sources in a fixed order and caching the first
 * non-empty result. fetchHotComments first checks an access-ordered cache keyed by lowercase title
 * and artist, then a user-configured self-hosted endpoint, then every source paired with every
 * mirror (search for an id, then fetch comments by that id), then Jamendo reviews, and finally
 * Genius and Reddit searches. Responses with differing JSON shapes are read through helpers that
 * try a list of candidate keys in order, and parseComment plus polish turn the entries into
 * filtered, deduplicated, like-sorted lists. Failures are appended to a static diagnostics buffer,
 * and lastError and lastSource record the outcome of the most recent call, so callers read them
 * after fetchHotComments returns.
 */
package com.melvitro.music.util;

import android.content.Context;

import com.melvitro.music.model.Comment;
import com.melvitro.music.model.Song;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多源热评抓取器（带诊断信息）。
 *
 * - 多个镜像按顺序尝试
 * - 自建 /comment 服务优先
 * - 所有失败原因放到 diagnostics
 */
public class CommentUtil {

    private static final String TAG = "CommentUtil";

    public static final String DEFAULT_SEARCH_API = "https://music-api.gdstudio.xyz/api.php?types=search&source=netease&name={KEY}&count=5";

    /**
     * The third constructor argument makes the map access-ordered, so each get moves its entry to
     * the end and removeEldestEntry evicts the least recently used key once more than 60 are held;
     * the synchronized wrapper guards single operations only.
     */
    private static final Map<String, List<Comment>> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, List<Comment>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<Comment>> eldest) {
                    return size() > 60;
                }
            });

    /**
     * The outer loop in fetchHotComments walks these in array order, so an earlier platform that
     * yields comments wins over later ones.
     */
    public static final String[] SOURCES = {
            "netease", "qq", "kugou", "kuwo", "migu", "xiami", "baidu", "5sing", "1ting"
    };

    /**
     * Every source is tried against every mirror in this order, giving up to 9 × 6 = 54 search
     * attempts per uncached fetch; the repeated first host gets a second attempt after the next
     * mirror.
     */
    public static final String[] MIRRORS = {
            "https://music-api.gdstudio.xyz/api.php",
            "https://api.vvhan.com/api/music/api.php",
            "https://music-api.gdstudio.xyz/api.php",   // 重试一次
            "https://api.i-meto.com/meting/api.php",
            "https://api.injahow.cn/meting/",
            "https://meting.qjqq.cn/api.php"
    };

    /**
     * Static and shared by all callers: it is cleared at the start of each uncached fetch and
     * appended to by every step that throws.
     */
    private static final StringBuilder DIAG = new StringBuilder();
    private static String lastError = "";
    private static String lastSource = "";

    public static String getLastError()  { return lastError; }
    public static String getLastSource() { return lastSource; }
    public static String getDiagnostics(){ return DIAG.toString(); }

    /**
     * Counts the setting as present only when it is longer than 8 characters after trimming, so
     * blank or very short values fall through to the public mirrors.
     */
    public static boolean hasSelfHost(Context ctx) {
        String url = PrefsUtil.getSelfCommentApi(ctx);
        return url != null && url.trim().length() > 8;
    }

    /**
     * Maps a source key to its display name; any key not listed is returned unchanged, and null
     * gets a fixed placeholder.
     */
    public static String sourceName(String src) {
        if (src == null) return "未知";
        if ("netease".equals(src))  return "网易云音乐";
        if ("qq".equals(src))       return "QQ音乐";
        if ("kugou".equals(src))    return "酷狗音乐";
        if ("kuwo".equals(src))     return "酷我音乐";
        if ("migu".equals(src))     return "咪咕音乐";
        if ("xiami".equals(src))    return "虾米音乐";
        if ("jamendo".equals(src))  return "Jamendo";
        if ("baidu".equals(src))    return "百度音乐";
        if ("5sing".equals(src))    return "5sing";
        if ("1ting".equals(src))    return "一听音乐";
        if ("genius".equals(src))   return "Genius";
        if ("reddit".equals(src))   return "Reddit";
        if ("self".equals(src))     return "自建服务";
        return src;
    }

    public static List<Comment> fetchHotComments(Context ctx, Song song) {
        List<Comment> out = new ArrayList<>();
        if (song == null) return out;
        String key = cacheKey(song);
        List<Comment> cached = CACHE.get(key);
        // Only a non-empty cached list short-circuits, and lastSource is left as the previous
        // uncached call set it.
        if (cached != null && !cached.isEmpty()) {
            lastError = "";
            return cached;
        }
        // Reset here, before any source is tried, so diagnostics and lastError describe only this
        // fetch.
        DIAG.setLength(0);
        lastError = "";

        String t = QueryUtil.cleanTitle(song.title);
        String a = QueryUtil.cleanArtist(song.artist);
        if (t == null) t = "";
        if (a == null) a = "";
        // The query puts the cleaned title before the artist; when both are missing it is the
        // empty string and still goes to every search.
        String q = (t + " " + a).trim();

        // 1) 自建 /comment
        if (ctx != null && hasSelfHost(ctx)) {
            List<Comment> self = trySelfHost(ctx, q);
            if (self != null && !self.isEmpty()) {
                return cache(key, self, "self");
            }
        }

        // 2) 公共镜像
        for (String src : SOURCES) {
            for (String mirror : MIRRORS) {
                if (!mirror.startsWith("http")) continue;
                try {
                    String songId = searchId(mirror, src, q);
                    // A missing id moves on to the next mirror without adding a diagnostic line;
                    // only thrown exceptions are recorded below.
                    if (songId == null || songId.isEmpty()) continue;
                    List<Comment> hot = fetchById(mirror, src, songId);
                    if (hot != null && !hot.isEmpty()) {
                        return cache(key, hot, src);
                    }
                } catch (Exception e) {
                    DIAG.append(src).append("@").append(host(mirror))
                            .append(": ").append(e.getMessage()).append("\n");
                }
            }
        }

        // 3) Jamendo
        try {
            // Receives the cleaned title and artist separately rather than the combined query
            // string.
            List<JamendoApi.Review> jam = JamendoApi.fetchReviews(ctx, null, t, a);
            if (jam != null && !jam.isEmpty()) {
                List<Comment> mapped = new ArrayList<>();
                for (JamendoApi.Review r : jam) {
                    if (r == null || r.text == null) continue;
                    String text = r.text.trim();
                    if (text.isEmpty()) continue;
                    String name = (r.user == null || r.user.isEmpty()) ? "Jamendo 用户" : r.user;
                    String date = r.date == null ? "" : r.date;
                    // Reviews get an empty avatar and zero likes, and this list is cached without
                    // going through polish, so it keeps the order the reviews came in.
                    mapped.add(new Comment(name, "", text, 0, date));
                }
                if (!mapped.isEmpty()) return cache(key, mapped, "jamendo");
            }
        } catch (Exception e) {
            DIAG.append("jamendo: ").append(e.getMessage()).append("\n");
        }

        // 4) 海外/通用源
        List<Comment> foreign = fetchForeign(ctx, song, t, a);
        if (foreign != null && !foreign.isEmpty()) {
            // fetchForeign sets lastSource to whichever of Genius or Reddit added an entry last,
            // so that value is what gets recorded here.
            return cache(key, foreign, lastSource);
        }

        if (cached != null) return cached;
        // The message reports the attempted platform and mirror counts, for example 9 and 6,
        // followed by every collected failure line.
        lastError = "未获取到评论。已尝试 " + SOURCES.length + " 个平台 × " + MIRRORS.length + " 个镜像。\n\n"
                + DIAG;
        return out;
    }

    /* ===================== 核心：搜索 → ID ===================== */
    private static String searchId(String mirror, String source, String q) throws Exception {
        // Asks for five results, but only the first result's id is used below.
        String url = mirror + "?types=search&source=" + source +
                "&name=" + URLEncoder.encode(q, "UTF-8") + "&count=5";
        String body = NetworkUtil.get(url, 6000);
        if (body == null || body.trim().isEmpty()) return null;
        // A body that does not start as JSON, such as an error page, yields null instead of a
        // parse exception.
        if (!body.trim().startsWith("{") && !body.trim().startsWith("[")) return null;

        // An array body makes this constructor throw; the exception reaches the caller's catch and
        // is logged under this source and mirror.
        JSONObject root = new JSONObject(body);
        Object data = firstNonNull(root, "data", "result", "songs", "list", "data.songs");
        JSONArray arr = null;
        if (data instanceof JSONArray) arr = (JSONArray) data;
        else if (data instanceof JSONObject) {
            Object sub = firstNonNull((JSONObject) data, "songs", "list", "data", "result");
            if (sub instanceof JSONArray) arr = (JSONArray) sub;
        }
        // Covers bodies where data or result resolved to something other than a song list while a
        // top-level songs array also exists.
        if (arr == null && root.has("songs")) {
            Object sub = root.get("songs");
            if (sub instanceof JSONArray) arr = (JSONArray) sub;
        }
        if (arr == null || arr.length() == 0) return null;

        JSONObject first = arr.optJSONObject(0);
        if (first == null) return null;
        // optString turns numeric ids into their decimal text, so numeric and string ids are
        // handled alike; the first non-blank key in this order wins.
        String id = firstNonNullStr(first,
                "id", "songid", "songId", "mid", "rid", "hash", "musicrid");
        return id != null ? id.trim() : null;
    }

    /* ===================== 拉评论 ===================== */
    private static List<Comment> fetchById(String mirror, String source, String songId) throws Exception {
        String url = mirror + "?types=comment&source=" + source +
                "&id=" + URLEncoder.encode(songId, "UTF-8") + "&count=30";
        String body = NetworkUtil.get(url, 8000);
        if (body == null || body.trim().isEmpty()) return null;
        if (!body.trim().startsWith("{") && !body.trim().startsWith("[")) return null;

        // For an array body root stays null, firstNonNull then returns null, and the top-level
        // array parse further down picks up the list.
        JSONObject root = body.trim().startsWith("{") ? new JSONObject(body) : null;
        List<Comment> list = new ArrayList<>();

        // 优先 hotComments
        JSONArray arr = null;
        Object hot = firstNonNull(root, "hotComments", "hot_comments", "hot");
        // The hot list is chosen only when it holds entries; otherwise the general comment
        // containers are searched.
        if (hot instanceof JSONArray && ((JSONArray) hot).length() > 0) arr = (JSONArray) hot;
        if (arr == null) {
            Object data = firstNonNull(root, "comments", "data", "result", "list");
            if (data instanceof JSONArray) arr = (JSONArray) data;
            else if (data instanceof JSONObject) {
                Object sub = firstNonNull((JSONObject) data, "comments", "hotComments", "list", "data");
                if (sub instanceof JSONArray) arr = (JSONArray) sub;
            }
        }
        if (arr == null) {
            try {
                JSONArray top = new JSONArray(body);
                if (top.length() > 0) arr = top;
            } catch (Exception ignored) {}
        }
        if (arr == null) return null;

        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null) continue;
            Comment cm = parseComment(c);
            if (cm != null) list.add(cm);
        }
        return polish(list);
    }

    private static Comment parseComment(JSONObject c) {
        // Nickname and avatar come from a nested user object when there is one; the top-level
        // fields are the fallback for each one separately.
        Object u = firstNonNull(c, "user", "userInfo", "author", "owner");
        String nick = "";
        String avatar = "";
        if (u instanceof JSONObject) {
            JSONObject uo = (JSONObject) u;
            nick = str(uo, "nickname", "nickName", "nick", "name", "userName", "username");
            avatar = str(uo, "avatarUrl", "avatar", "picUrl", "avatarurl", "userphoto");
        }
        if (nick.isEmpty()) {
            nick = str(c, "nickname", "nickName", "nick",
                    "userName", "username", "name", "author", "uid");
        }
        if (avatar.isEmpty()) avatar = str(c, "avatarUrl", "avatar", "avatarurl", "picUrl", "userPhoto");
        String content = str(c, "content", "text", "msg", "body", "comment", "message", "contentText");
        int liked = firstInt(c, 0,
                "likedCount", "likeCount", "liked", "likes", "upvotes",
                "praiseCount", "praisedCount", "score", "voteCount");
        long timeMs = firstLong(c, 0,
                "time", "timeStamp", "timestamp", "createdAt", "createTime");
        // A positive numeric timestamp takes precedence over any preformatted time string.
        String when = timeMs > 0 ? timeText(timeMs)
                : str(c, "timeStr", "time_str", "date", "created", "createdAt", "publishTime");
        if (content == null || content.trim().isEmpty()) return null;
        content = content.trim();
        // Comments shorter than two characters after trimming are dropped, and a missing nickname
        // is replaced with a fixed default label.
        if (content.length() < 2) return null;
        if (nick == null || nick.trim().isEmpty()) nick = "听友";
        if (when == null) when = "";
        return new Comment(nick.trim(), avatar, content, liked, when);
    }

    /* ===================== 海外源 ===================== */
    private static List<Comment> fetchForeign(Context ctx, Song song, String t, String a) {
        List<Comment> out = new ArrayList<>();
        // This query puts the artist before the title, the reverse of the one used for the Chinese
        // platforms.
        String q = (a + " " + t).trim();
        if (q.isEmpty()) return out;

        // Genius
        try {
            String token = ctx == null ? "" : PrefsUtil.getGeniusToken(ctx);
            // Genius is queried only when a stored token longer than 8 characters exists; just the
            // first hit is used, turned into a single entry holding its title and link.
            if (token != null && token.length() > 8) {
                String url = "https://api.genius.com/search?q=" +
                        URLEncoder.encode(q, "UTF-8");
                String resp = NetworkUtil.getWithHeader(url,
                        "Authorization", "Bearer " + token, 8000);
                if (resp != null && resp.trim().startsWith("{")) {
                    JSONObject root = new JSONObject(resp);
                    JSONObject respObj = root.optJSONObject("response");
                    if (respObj != null) {
                        JSONArray hits = respObj.optJSONArray("hits");
                        if (hits != null && hits.length() > 0) {
                            JSONObject hit = hits.optJSONObject(0)
                                    .optJSONObject("result");
                            if (hit != null) {
                                String full = str(hit, "full_title", "title");
                                String link = str(hit, "url");
                                if (full != null && !full.isEmpty()) {
                                    out.add(new Comment("Genius", "",
                                            "《" + full + "》\n" + (link != null ? link : ""),
                                            0, ""));
                                    lastSource = "genius";
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DIAG.append("genius: ").append(e.getMessage()).append("\n");
        }

        // Reddit 公开搜索（无需 key）
        try {
            String url = "https://www.reddit.com/search.json?q=" +
                    URLEncoder.encode(q, "UTF-8") + "&limit=10&sort=top";
            String resp = NetworkUtil.get(url, 8000);
            if (resp != null && resp.trim().startsWith("{")) {
                JSONObject root = new JSONObject(resp);
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    JSONArray children = data.optJSONArray("children");
                    if (children != null) {
                        for (int i = 0; i < children.length() && i < 10; i++) {
                            JSONObject ch = children.optJSONObject(i);
                            if (ch == null) continue;
                            JSONObject p = ch.optJSONObject("data");
                            if (p == null) continue;
                            String body = str(p, "selftext");
                            String title = str(p, "title");
                            // The post body is preferred when it exceeds 20 characters, else the
                            // title; texts under 10 characters are skipped, and longer ones are
                            // cut, so a 450-character body becomes its first 300 characters plus
                            // an ellipsis.
                            String text = (body != null && body.length() > 20) ? body : title;
                            if (text == null || text.length() < 10) continue;
                            if (text.length() > 300) text = text.substring(0, 300) + "…";
                            int ups = firstInt(p, 0, "ups", "score", "upvotes");
                            // The author field shows the subreddit name with an r/ prefix.
                            out.add(new Comment("r/" + str(p, "subreddit"),
                                    "", text, ups, ""));
                            lastSource = "reddit";
                        }
                    }
                }
            }
        } catch (Exception e) {
            DIAG.append("reddit: ").append(e.getMessage()).append("\n");
        }

        // Sorting by likes places Reddit posts by upvotes, while the Genius entry with 0 likes
        // usually ends up last.
        return polish(out);
    }

    /* ===================== 自建 ===================== */
    private static List<Comment> trySelfHost(Context ctx, String q) {
        try {
            // Only reached after hasSelfHost succeeded, so the stored value is present here.
            String base = PrefsUtil.getSelfCommentApi(ctx).trim();
            // Appending a slash only when absent means a base given with or without a trailing
            // slash produces the same comment URL.
            if (!base.endsWith("/")) base += "/";
            String url = base + "comment?key=" + URLEncoder.encode(q, "UTF-8") + "&count=30";
            String body = NetworkUtil.get(url, 8000);
            if (body == null || body.trim().isEmpty()) return null;
            if (!body.trim().startsWith("{") && !body.trim().startsWith("[")) return null;
            List<Comment> out = new ArrayList<>();
            JSONArray arr = null;
            if (body.trim().startsWith("[")) {
                arr = new JSONArray(body);
            } else {
                JSONObject root = new JSONObject(body);
                Object data = firstNonNull(root, "comments", "data", "list", "result");
                if (data instanceof JSONArray) arr = (JSONArray) data;
            }
            if (arr == null) return null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                if (c == null) continue;
                Comment cm = parseComment(c);
                if (cm != null) out.add(cm);
            }
            return polish(out);
        } catch (Exception e) {
            DIAG.append("self: ").append(e.getMessage()).append("\n");
            return null;
        }
    }

    /* ===================== 二级质量过滤 + 去重 + 排序 ===================== */
    private static List<Comment> polish(List<Comment> in) {
        // Null or empty input is returned as the same object rather than a new list.
        if (in == null || in.isEmpty()) return in;
        List<Comment> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Comment c : in) {
            if (c == null || c.content == null) continue;
            // The dedup key drops all whitespace, so texts differing only in spacing or line
            // breaks count as duplicates and the first one seen is kept.
            String key = c.content.trim().replaceAll("\\s+", "");
            if (key.length() < 2) continue;
            // Drops short filler such as three exclamation marks or a bare number: keys under 4
            // characters made only of punctuation, symbols or digits.
            if (key.length() < 4 && key.matches("[\\p{P}\\p{S}0-9]+")) continue;
            if (seen.contains(key)) continue;
            seen.add(key);
            out.add(c);
        }
        // Sorts by like count in descending order; Collections.sort is stable, so comments with
        // equal counts keep their input order.
        Collections.sort(out, new Comparator<Comment>() {
            @Override public int compare(Comment a, Comment b) {
                return b.likedCount - a.likedCount;
            }
        });
        // Keeps the 40 most-liked entries, copied into a new list so the result does not stay a
        // view of the larger one.
        if (out.size() > 40) out = new ArrayList<>(out.subList(0, 40));
        return out;
    }

    /**
     * Sets lastSource and clears lastError even for an empty list, but only non-empty lists are
     * stored.
     */
    private static List<Comment> cache(String key, List<Comment> list, String source) {
        lastSource = source; lastError = "";
        if (!list.isEmpty()) CACHE.put(key, list);
        return list;
    }

    /**
     * Built from the raw title and artist rather than the cleaned ones, lowercased so case
     * variants share one entry; a null field becomes empty.
     */
    private static String cacheKey(Song s) {
        return ((s.title == null ? "" : s.title) + "|" +
                (s.artist == null ? "" : s.artist)).toLowerCase();
    }

    /* ===================== 工具 ===================== */
    public static String timeText(long ts) {
        if (ts <= 0) return "";
        try {
            // Values below 100,000,000,000 are treated as seconds and scaled to milliseconds, so
            // 1,600,000,000 becomes 1,600,000,000,000 before formatting.
            long real = ts < 100000000000L ? ts * 1000L : ts;
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(real));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Plain keys skip absent values, JSON null and empty arrays; dotted keys walk nested objects
     * and skip a result that is an empty object. Returns the first value that passes, or null.
     */
    private static Object firstNonNull(JSONObject o, String... styles) {
        if (o == null) return null;
        for (String s : styles) {
            if (s.contains(".")) {
                String[] parts = s.split("\\.");
                JSONObject cur = o;
                Object val = null;
                for (String p : parts) {
                    if (cur == null) break;
                    val = cur.opt(p);
                    if (val instanceof JSONObject) cur = (JSONObject) val;
                }
                if (val != null && !(val instanceof JSONObject && ((JSONObject) val).length() == 0))
                    return val;
            } else {
                Object v = o.opt(s);
                if (v != null && v != JSONObject.NULL) {
                    if (v instanceof JSONArray && ((JSONArray) v).length() == 0) continue;
                    return v;
                }
            }
        }
        return null;
    }

    private static String firstNonNullStr(JSONObject o, String... styles) {
        for (String s : styles) {
            // Blank or whitespace-only strings are skipped so the next candidate key is tried.
            String v = o.optString(s, null);
            if (v != null && v.trim().length() > 0) return v;
        }
        return null;
    }

    /**
     * Numbers and other values are turned into text, the literal text null is skipped, and the
     * empty string rather than null is returned when no key matches.
     */
    private static String str(JSONObject o, String... keys) {
        for (String k : keys) {
            if (!o.has(k)) continue;
            Object v = o.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            String s = String.valueOf(v).trim();
            if (!s.isEmpty() && !"null".equals(s)) return s;
        }
        return "";
    }

    /**
     * Numbers are truncated by intValue, text ending in the wan suffix is scaled by 10000 (so 1.5
     * followed by it gives 15000), and an unparseable value moves on to the next key.
     */
    private static int firstInt(JSONObject o, int def, String... keys) {
        for (String k : keys) {
            Object v = o.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            try {
                if (v instanceof Number) return ((Number) v).intValue();
                String s = String.valueOf(v).trim();
                if (s.isEmpty() || "null".equals(s)) continue;
                if (s.endsWith("万")) {
                    double n = Double.parseDouble(s.substring(0, s.length() - 1));
                    return (int) (n * 10000);
                }
                return Integer.parseInt(s);
            } catch (Exception ignored) {}
        }
        return def;
    }

    /**
     * Like firstInt but without suffix handling; text that is not a plain integer moves on to the
     * next key.
     */
    private static long firstLong(JSONObject o, long def, String... keys) {
        for (String k : keys) {
            Object v = o.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            try {
                if (v instanceof Number) return ((Number) v).longValue();
                String s = String.valueOf(v).trim();
                if (s.isEmpty() || "null".equals(s)) continue;
                return Long.parseLong(s);
            } catch (Exception ignored) {}
        }
        return def;
    }

    /**
     * Returns the part between the scheme and the first slash, so a mirror URL reduces to its host
     * name for diagnostic lines; text without a scheme is cut at its first slash.
     */
    private static String host(String url) {
        try {
            int i = url.indexOf("://");
            String s = (i > 0) ? url.substring(i + 3) : url;
            int j = s.indexOf('/');
            return j > 0 ? s.substring(0, j) : s;
        } catch (Exception e) { return url; }
    }

    /**
     * Empties only the comment cache; diagnostics, lastError and lastSource stay as they are.
     */
    public static void clearCache() { CACHE.clear(); }
}
