/*
 * Fetches search-engine result pages one at a time and pulls outbound candidate links out of their
 * HTML. search walks ENGINES in order and calls searchOne for each engine. searchOne URL-encodes
 * the keyword, downloads the page through NetworkUtil.getWithUa and hands the HTML to parseLinks,
 * which filters each match through decodeLink and isSelfHost. queries and cleanedQueries build the
 * keyword strings that are fed in, and add normalizes and deduplicates them. Every table is a
 * static constant and no mutable state is shared, so the methods need no call order.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 搜索引擎聚合:按顺序请求各搜索引擎的结果页,从 HTML 中提取外部候选链接。
 */
public final class SearchEngine {
    private static final String TAG = "SearchEngine";

    /** 候选链接数上限(单个引擎提取上限,也是多引擎累计上限)。 */
    private static final int MAX_LINKS_PER_ENGINE = 12;

    // 搜索引擎清单:{名称, 查询 URL 前缀},关键词 UTF-8 编码后直接拼接在前缀后。
    private static final String[][] ENGINES = {
        {"百度",     "https://www.baidu.com/s?wd="},
        {"搜狗",     "https://www.sogou.com/web?query="},
        {"360",      "https://www.so.com/s?q="},
        {"必应",     "https://cn.bing.com/search?q="},
        {"头条",     "https://so.toutiao.com/search?keyword="},
        {"神马",     "https://m.sm.cn/s?q="},
        {"夸克",     "https://quark.sm.cn/s?q="},
        {"搜狗微信", "https://weixin.sogou.com/weixin?type=2&query="},
        {"搜狗知乎", "https://www.sogou.com/sogou?query="},
        // ─── 海外 ───
        {"DuckDuckGo", "https://html.duckduckgo.com/html/?q="},     // HTML 版
        {"Mojeek",     "https://www.mojeek.com/search?q="},
        {"Yandex",     "https://yandex.com/search/?text="},
        {"Startpage",  "https://www.startpage.com/sp/search?query="},
        {"Searx",      "https://searx.be/search?q="},
        {"Marginalia", "https://search.marginalia.nu/search?query="},
        {"Brave",      "https://search.brave.com/search?q="},
    };

    // 搜索引擎自身及其资源域名,链接包含其中任一即跳过(直接 contains() 匹配)
    private static final String[] SELF_HOSTS = {
        "baidu.com", "bdstatic.com", "baidustatic.com", "bdimg.com",
        "sogou.com", "sogoucdn.com", "sogoustor.com",
        "so.com", "360.cn", "360safe.com", "qhimg.com",
        "quark.cn",
        "bing.com", "microsoft.com", "msn.com", "live.com",   // 必应
        "toutiao.com",                 // 头条
        "sm.cn", "shenma.com",         // 神马
        "duckduckgo.com",              // DDG HTML 版
        "mojeek.com",                  // Mojeek
        "yandex.com", "yandex.net",    // Yandex
        "startpage.com",               // Startpage
        "searx.be", "searx.me",        // SearX
        "marginalia.nu",               // Marginalia
        "search.marginalia.nu",
        "brave.com",                   // Brave Search
        "w3.org", "google.com", "gstatic.com",
    };

    private SearchEngine() {}

    // ─── 公开 API：多引擎串行搜索 ───

    /**
     * 多引擎串行搜索：依次请求前 maxResults 个引擎，去重合并结果，
     * 累计达到 {@link #MAX_LINKS_PER_ENGINE} 条即返回。
     *
     * @param query   搜索提示词（歌手 + 歌名）
     * @param maxResults 最多使用的引擎数
     * @return 候选链接列表（可能为空）
     */
    public static List<String> search(String query, int maxResults) {
        List<String> candidates = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return candidates;
        String q = query.trim();

        // 串行打开引擎（不并发以免 403/超时堆积）
        int limit = Math.min(maxResults, ENGINES.length);
        // Engine order matters because limit takes only the first rows, so a maxResults of 3
        // queries only the first three engines. A zero or negative maxResults makes limit
        // non-positive, and an empty list is returned.
        for (int i = 0; i < limit; i++) {
            List<String> links = searchOne(ENGINES[i][1], q);
            if (!links.isEmpty()) {
                // 去重合并
                for (String link : links) {
                    // Results are merged in engine order and the first occurrence wins. contains
                    // is a linear scan over a list kept small by the per-engine cap.
                    if (!candidates.contains(link)) candidates.add(link);
                }
                // The cap is checked only after a whole engine has been merged, so the result can
                // exceed it. For example, 8 links from the first engine plus 8 new ones from the
                // second returns 16.
                if (candidates.size() >= MAX_LINKS_PER_ENGINE) return candidates;
            }
        }
        return candidates;
    }

    /**
     * 单引擎搜索：{@code url + UTF-8编码(keyword)} → 从结果页提取候选链接。
     */
    public static List<String> searchOne(String baseUrl, String keyword) {
        ArrayList<String> links = new ArrayList<>();
        if (baseUrl == null || keyword == null) return links;
        try {
            // URLEncoder uses form encoding, so spaces become '+': "A Song" is appended to the
            // prefix as "A+Song".
            String encoded = URLEncoder.encode(keyword, "UTF-8");
            String url = baseUrl + encoded;
            // A null or empty page returns an empty list. An exception during download or parsing
            // is only logged, and whatever was collected so far is returned.
            String html = NetworkUtil.getWithUa(url, 10000);
            if (html == null || html.isEmpty()) return links;
            parseLinks(html, links);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "编码失败: " + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "搜索失败 " + baseUrl + ": " + e.getMessage());
        }
        return links;
    }

    // ─── 公开工具 ────

    /** 返回引擎清单(名称数组)。 */
    public static String[] engineNames() {
        String[] out = new String[ENGINES.length];
        // Names come back in ENGINES order, so index i names the engine that search queries at
        // step i.
        for (int i = 0; i < ENGINES.length; i++) out[i] = ENGINES[i][0];
        return out;
    }

    /** 返回引擎总数。 */
    public static int engineCount() { return ENGINES.length; }

    // ─── 构造搜索 query ────

    /**
     * 构造搜索 query,优先级:
     *  1. "artist title alb"
     *  2. "title artist alb"
     *  3. "title alb"
     *  4. "artist alb"
     * 空白 / 重复项由 add() 过滤;"未知歌手" / "unknown" 视为无歌手。
     */
    public static List<String> queries(String title, String artist, String alb) {
        ArrayList<String> q = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        String t = title == null ? "" : title.trim();
        String a = artist == null ? "" : artist.trim();
        // 过滤 "未知歌手" / "unknown" 等无意义标签,避免污染搜索 query
        if (a.isEmpty() || "未知歌手".equals(a) || "unknown".equalsIgnoreCase(a)) a = "";
        // alb is trimmed only after the emptiness check, so a whitespace-only album gives alb1 = "
        // ", which add's trim later removes. Example: title "Song", artist "A", album "X" yields
        // "A Song X", "Song A X", "Song X", "A X". A blank title and a blank artist yield an empty
        // list even when an album is given.
        String alb1 = (alb == null || alb.isEmpty()) ? "" : " " + alb.trim();

        if (!a.isEmpty() && !t.isEmpty()) {
            add(q, seen, a + " " + t + alb1);
            add(q, seen, t + " " + a + alb1);
        }
        // 兜底 title 单独
        if (!t.isEmpty()) add(q, seen, t + alb1);
        // 最后 artist 单独
        if (!a.isEmpty()) add(q, seen, a + alb1);
        return q;
    }

    /** 以第四个参数(清洗后的歌名)构造 query;第一个参数不参与构造。 */
    public static List<String> cleanedQueries(String title, String artist, String alb, String oldTitle) {
        ArrayList<String> q = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        String t = oldTitle == null ? "" : oldTitle.trim();
        // A blank cleaned title returns an empty list, because unlike queries there is no
        // artist-only fallback.
        if (t.isEmpty()) return q;
        String a = artist == null ? "" : artist.trim();
        if ("未知歌手".equals(a) || "unknown".equalsIgnoreCase(a)) a = "";
        String alb1 = (alb == null || alb.isEmpty()) ? "" : " " + alb.trim();
        if (!a.isEmpty()) {
            add(q, seen, a + " " + t + alb1);
            add(q, seen, t + " " + a + alb1);
        }
        // The title-only query is added whether or not an artist survived the filter above.
        add(q, seen, t + alb1);
        return q;
    }

    private static void add(List<String> q, Set<String> seen, String s) {
        if (s == null) return;
        // Runs of whitespace collapse to single spaces before the duplicate check, so "A  Song"
        // and "A Song" count as one query. seen holds the normalized forms and q keeps the output
        // order.
        s = s.trim().replaceAll("\\s+", " ");
        if (s.isEmpty() || seen.contains(s)) return;
        seen.add(s);
        q.add(s);
    }

    // ─── HTML 链接提取 ────

    /**
     * 从搜索结果页提取候选链接:先取 href= 绝对 URL,无结果时再依次尝试 mu= / data-url= 属性。
     */
    private static void parseLinks(String html, List<String> out) {
        if (html == null || html.isEmpty()) return;

        // Only double-quoted absolute http(s) URLs without whitespace are matched; relative links
        // and single-quoted attributes are ignored. c counts only accepted links, so self-host or
        // duplicate matches do not use up the cap.
        Matcher mA = Pattern.compile("href=\"(https?://[^\"\\s]+)\"").matcher(html);
        int c = 0;
        while (mA.find() && c < MAX_LINKS_PER_ENGINE) {
            String u = mA.group(1);
            String decoded = decodeLink(u, html);
            if (decoded == null || isSelfHost(decoded)) continue;
            if (out.contains(decoded)) continue;
            out.add(decoded);
            c++;
        }
        // 兜底：如果 0 结果，再试 mu / data-url 属性
        if (out.isEmpty()) {
            // out arrives empty from searchOne, so the fallbacks run only when the href pass
            // accepted nothing. mu= is tried first, and data-url= only if mu= also found nothing.
            // Fallback links bypass decodeLink and are kept exactly as matched.
            Matcher mBmu = Pattern.compile("mu=\"(https?://[^\"]+)\"").matcher(html);
            while (mBmu.find() && out.size() < MAX_LINKS_PER_ENGINE) {
                String u = mBmu.group(1);
                if (isSelfHost(u) || out.contains(u)) continue;
                out.add(u);
            }
        }
        if (out.isEmpty()) {
            Matcher mBd = Pattern.compile("data-url=\"(https?://[^\"]+)\"").matcher(html);
            while (mBd.find() && out.size() < MAX_LINKS_PER_ENGINE) {
                String u = mBd.group(1);
                if (isSelfHost(u) || out.contains(u)) continue;
                out.add(u);
            }
        }
    }

    /** 解码 uddg= 跳转链接;含 /link?url= 的跳转链接丢弃(返回 null);其余原样返回。 */
    private static String decodeLink(String u, String pageHtml) {
        if (u == null) return null;
        try {
            // uddg= 参数里是编码后的目标地址
            int uddg = u.indexOf("uddg=");
            if (uddg > 0) {
                String rest = u.substring(uddg + "uddg=".length());
                int amp = rest.indexOf('&');
                if (amp > 0) rest = rest.substring(0, amp);
                // URLDecoder throws IllegalArgumentException on malformed % escapes; the catch
                // below then falls through and returns the raw u unchanged.
                return URLDecoder.decode(rest, "UTF-8");
            }
            // Returning null makes parseLinks discard the link.
            if (u.contains("/link?url=")) return null;
        } catch (Exception ignored) { /* skip bad URL */ }
        return u;
    }

    /** 跳过搜索引擎自身及其资源域名。 */
    private static boolean isSelfHost(String u) {
        if (u == null) return true;
        String lower = u.toLowerCase(Locale.US);
        for (String h : SELF_HOSTS) {
            if (lower.contains(h)) return true;
        }
        return false;
    }

    /** 提取 url 的主机名(小写,不含端口)。 */
    public static String hostOf(String url) {
        if (url == null) return "";
        try {
            String rest = url.trim();
            int s = rest.indexOf("://");
            if (s >= 0) rest = rest.substring(s + 3);
            int slash = rest.indexOf('/');
            if (slash > 0) rest = rest.substring(0, slash);
            int port = rest.indexOf(':');
            if (port > 0) rest = rest.substring(0, port);
            return rest.toLowerCase(Locale.US);
        } catch (Exception e) { return ""; }
    }
}
