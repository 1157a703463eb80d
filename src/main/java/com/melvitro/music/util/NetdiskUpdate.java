/*
 * Searches three file-share sources in turn, Quark, then 123pan, then Baidu Netdisk, for the
 * highest-numbered update package and a direct download link for it. scan calls scanSource once
 * per source. For Quark, scanSource gets a token, walks folders through quarkWalk and asks for a
 * download link by fid. For the other two, it fetches candidate pages and crawls links with drill.
 * Every path raises one Found per source, using the number that parseIndex reads from NAME_PAT
 * matches. The static visited list is shared crawl state that scanSource clears, so two scans
 * running at once would share it.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网盘检测（多源挨个试），按「文件名里的序号」找最高 index（RT/TR音乐N.zip）。
 * 依次试 夸克 → 123云盘 → 百度网盘，某个网盘拿到序号且有直链即返回。
 */
public class NetdiskUpdate {

    /**
     * Display names copied into Found.panName by scanSource; they also appear in the diag text.
     */
    public static final String PAN_NAME = "夸克网盘";
    public static final String PAN_NAME_BD = "百度网盘";
    public static final String PAN_NAME_123 = "123云盘";

    /**
     * Default shareUrl and pageUrl of every Found, and the page scanned when the Quark API yields
     * no index.
     */
    public static final String SHARE_URL = "https://pan.quark.cn/s/d9530d492c8d";
    public static final String SHARE_PWD = "2222";
    public static final String SHARE_URL_BD = "https://pan.baidu.com/s/1WUV4CUhMxJLNR8I9Biz0kw?pwd=2222";
    public static final String SHARE_URL_123 = "https://4005145249.share.123pan.cn/123pan/q4o3wh-nPow";

    // 夸克
    private static final String QUARK_API = "https://drive.quark.cn/1/clouddrive/share/sharepage";
    /**
     * Sent as pwd_id in the token, detail and download requests.
     */
    private static final String QUARK_PWD_ID = "d9530d492c8d";
    /**
     * Desktop browser User-Agent sent with every request.
     */
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    // 百度 / 123 分享标识
    private static final String SHARE_ID = "1WUV4CUhMxJLNR8I9Biz0kw";
    private static final String SHARE2_KEY = "q4o3wh";

    private static final String TAG = "NetdiskUpdate";

    // 文件名序号： RT/TR + 音乐(中英) + 序号(1-4 位数字 / 中文数字)
    private static final Pattern NAME_PAT = Pattern.compile(
            "(?:RT|TR)\\s*(?:音乐|Music)\\s*[-_. ]*[vV]?([0-9]{1,4}|[零一二三四五六七八九十百]{1,5})",
            Pattern.CASE_INSENSITIVE);

    /**
     * Depth limit for drill: a page at this depth is still read for links and numbers, but its
     * links are not followed.
     */
    private static final int MAX_DEPTH = 4;
    /**
     * URLs drill has already fetched for the current source, so pages that link to each other are
     * fetched once; scanSource clears it before each source.
     */
    private static final List<String> visited = new ArrayList<String>();

    /**
     * Link text and absolute URL taken from a page by extractEntries.
     */
    public static class Entry {
        public String name; public String url;
        Entry(String n,String u){name=n;url=u;}
        @Override
        public String toString() { return name + " -> " + url; }
    }

    /**
     * Result of scanning one source; index 0 means no numbered package was seen, and scan accepts
     * a Found with index > 0 and a non-empty directUrl as final.
     */
    public static class Found {
        public int index = 0;
        public String fileName = "";
        public String directUrl = "";      // 可直接下载的正包直链(或首可下载包)
        public boolean reachable = false;  // 接口有响应
        public boolean listed = false;     // 读到文件清单(列到文件)
        public String panName = "夸克网盘";
        public String shareUrl = SHARE_URL;
        public String pageUrl = SHARE_URL;  // 最后有响应的那一页
        public String fileFid = "";         // 最高 index 包的 fid(夸克取直链用)
        /**
         * Distinct file names collected during listing, capped at 40 by both writers.
         */
        public List<String> seen = new ArrayList<String>();
        /**
         * Status text; scanSource always fills it before returning.
         */
        public String diag = "";
    }

    public static String fallbackShareUrl() { return SHARE_URL; }

    /** 按序号拼包名：RT音乐N.zip */
    public static String guessName(int idx) { return "RT音乐" + idx + ".zip"; }

    // ================= 夸克（API) =================
    private static String quarkToken() {
        // Posts the share id with an empty passcode to the token endpoint and returns the stoken,
        // or "" on any failure so callers can test isEmpty.
        try {
            java.util.Map<String,String> h = new java.util.HashMap<String,String>();
            h.put("User-Agent", UA); h.put("Content-Type", "application/json");
            h.put("Referer", "https://pan.quark.cn/"); h.put("Origin", "https://pan.quark.cn");
            String body = NetworkUtil.post(QUARK_API + "/token?pr=ucpro&fr=pc",
                    h, ("{\"pwd_id\":\"" + QUARK_PWD_ID + "\",\"passcode\":\"\"}").getBytes("UTF-8"),
                    "application/json", 15000);
            if (body == null || body.isEmpty()) return "";
            JSONObject r = new JSONObject(body);
            JSONObject d = r.optJSONObject("data");
            if (d == null) return "";
            String st = d.optString("stoken", "");
            if (!st.isEmpty()) return st;
            // 兜底：字段名不同时正则捞 stoken
            java.util.regex.Matcher m = Pattern.compile("\"stoken\"\\s*:\\s*\"([^\"]{4,200})\"").matcher(body);
            if (m.find()) return m.group(1);
        } catch (Throwable e) { Log.d(TAG, "夸克 token 失败: " + e.getMessage()); }
        return "";
    }

    /**
     * Lists one folder, where an empty or null fid means the root "0"; only page 1 with size 100
     * is requested, so a folder with more entries is listed in part.
     */
    private static String quarkList(String stoken, String pdirFid) {
        if (stoken == null || stoken.isEmpty()) return "";
        try {
            String url = QUARK_API + "/detail?pr=ucpro&fr=pc&pwd_id=" + QUARK_PWD_ID
                    + "&stoken=" + enc(stoken)
                    + "&pdir_fid=" + (pdirFid == null || pdirFid.isEmpty() ? "0" : enc(pdirFid))
                    + "&force=0&_page=1&_size=100";
            java.util.Map<String,String> h = new java.util.HashMap<String,String>();
            h.put("User-Agent", UA); h.put("Referer", "https://pan.quark.cn/");
            return NetworkUtil.get(url, h, 15000);
        } catch (Throwable e) { Log.d(TAG, "夸克 detail 失败: " + e.getMessage()); return ""; }
    }

    /**
     * Falls back to the raw string if UTF-8 is reported unsupported.
     */
    private static String enc(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }

    /**
     * Gets its own fresh token rather than reusing the walk's, then returns the first http(s)
     * value under any of the listed link keys, or "".
     */
    private static String quarkDownloadUrl(String fid) {
        if (fid == null || fid.isEmpty()) return "";
        String st = quarkToken();
        if (st.isEmpty()) return "";
        try {
            String body = "{\"fids\":[\"" + fid + "\"],\"pwd_id\":\"" + QUARK_PWD_ID + "\",\"stoken\":\"" + st + "\"}";
            java.util.Map<String,String> h = new java.util.HashMap<String,String>();
            h.put("User-Agent", UA); h.put("Content-Type", "application/json");
            h.put("Referer", "https://pan.quark.cn/");
            String r = NetworkUtil.post(QUARK_API + "/download?pr=ucpro&fr=pc", h,
                    body.getBytes("UTF-8"), "application/json", 15000);
            if (r == null || r.isEmpty()) return "";
            java.util.regex.Matcher m = Pattern.compile(
                    "\"(?:download_url|downloadUrl|url|link|dlink)\"\\s*:\\s*\"(https?:[^\"]{10,800})\"").matcher(r);
            // The regex reads raw JSON text, where slashes may be escaped as \/.
            if (m.find()) return m.group(1).replace("\\/", "/");
        } catch (Throwable e) { Log.d(TAG, "夸克 download 失败: " + e.getMessage()); }
        return "";
    }

    private static class QItem { String name = ""; String fid = ""; boolean dir = false; }

    /**
     * Returns the first non-empty value among the keys, in order; e.g. {"name":"a"} with keys
     * file_name, name gives "a", and no match gives "".
     */
    private static String first(JSONObject o, String... keys) {
        for (String k : keys) { String v = o.optString(k, ""); if (v != null && !v.isEmpty()) return v; }
        return "";
    }

    /**
     * Tries data.list, data.file_list, data.files, then a top-level list; entries with no name are
     * dropped, and a parse error just leaves the list empty.
     */
    private static List<QItem> parseQuarkItems(String json) {
        List<QItem> out = new ArrayList<QItem>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONObject jr = new JSONObject(json);
            JSONObject data = jr.optJSONObject("data");
            JSONArray lst = null;
            if (data != null) {
                lst = data.optJSONArray("list");
                if (lst == null) lst = data.optJSONArray("file_list");
                if (lst == null) lst = data.optJSONArray("files");
            }
            if (lst == null) lst = jr.optJSONArray("list");
            if (lst != null) {
                for (int i = 0; i < lst.length(); i++) {
                    JSONObject o = lst.optJSONObject(i);
                    if (o == null) continue;
                    QItem it = new QItem();
                    it.name = first(o, "file_name", "name", "filename", "FileName");
                    it.fid = first(o, "fid", "id", "file_id");
                    String ft = o.optString("dir", "");
                    // Any one form marks a folder: dir as "1" or 1, file_type "folder", or type
                    // "directory", compared case-insensitively.
                    boolean isDirF = "1".equals(ft) || o.optInt("dir", -1) == 1
                            || "folder".equalsIgnoreCase(o.optString("file_type", ""))
                            || "directory".equalsIgnoreCase(o.optString("type", ""));
                    it.dir = isDirF;
                    if (!it.name.isEmpty()) out.add(it);
                }
            }
        } catch (Throwable e) { /* 非预期结构 */ }
        // Regex fallback only when JSON gave nothing; the name must come before its fid within 300
        // non-brace characters, and these items keep dir false, so they are never descended into.
        if (out.isEmpty()) {
            java.util.regex.Matcher m = Pattern.compile(
                    "\"(?:file_name|name|filename)\"\\s*:\\s*\"([^\"]{1,200})\"[^}]{0,300}?\"(?:fid|id)\"\\s*:\\s*\"([^\"]{2,80})\"")
                    .matcher(json);
            while (m.find()) { QItem it = new QItem(); it.name = m.group(1); it.fid = m.group(2); out.add(it); }
        }
        return out;
    }

    // 递归进子目录找「最高 index 且带 fid 的包/包名」
    private static final int QUARK_MAX_CALLS = 8;
    private static final int QUARK_MAX_DEPTH = 3;    // 0=根,1=子夹,2=再下一层,3=再再下一层
    private static final int QUARK_MAX_DIRS = 3;     // 每层最多进3个子夹
    /**
     * Depth-first walk: calls is a one-element array, so the limit of 8 detail requests covers the
     * whole recursion, and visitedFids stops a folder from being listed twice. For example, the
     * root takes 1 call and its first subfolder chain can go 3 levels deep for 3 more, which
     * leaves 4 calls for the remaining folders.
     */
    private static void quarkWalk(String token, String pdirFid, int depth, Found f,
                                   java.util.Set<String> visitedFids, int[] calls) {
        if (depth > QUARK_MAX_DEPTH) return;
        if (calls[0] >= QUARK_MAX_CALLS) return;
        // The root arrives as "0"; null is keyed the same way.
        String visitKey = (pdirFid == null ? "0" : pdirFid);
        if (!visitedFids.add(visitKey)) return;
        // Counted before the request, so a failed listing still uses up budget.
        calls[0]++;
        String r = quarkList(token, pdirFid);
        if (r == null || r.isEmpty()) return;
        f.reachable = true; f.pageUrl = SHARE_URL;
        List<QItem> items = parseQuarkItems(r);
        // With no parseable items, the raw text is scanned instead; fileName is then guessed and
        // fileFid stays unset, so no download link follows from this result.
        if (items.isEmpty()) { int mi2 = maxIndexInText(r); if (mi2 > f.index) { f.index = mi2; f.fileName = guessName(mi2); } return; }
        List<QItem> subdirs = new ArrayList<QItem>();
        for (QItem it : items) {
            if (!f.seen.contains(it.name) && f.seen.size() < 40) f.seen.add(it.name);
            f.listed = true;
            int idx = indexOfName(it.name);
            // Strictly greater, so the first item with the top number wins; names without an RT/TR
            // pattern give 0 and are ignored. fileFid can be empty if that item had no fid.
            if (idx > 0 && idx > f.index) { f.index = idx; f.fileName = it.name; f.fileFid = it.fid; }
            if (it.dir && !it.fid.isEmpty()) subdirs.add(it);
        }
        if (f.index > 0 && depth > 0 && !f.fileFid.isEmpty()) {}
        // 优先进名字像 rtmusic/trmusic/app/音乐 的子夹
        if (subdirs.isEmpty()) return;
        List<QItem> pri = new ArrayList<QItem>();
        // Folders named like the package's home are preferred; if none match, all subfolders are
        // used in listing order.
        for (QItem sd : subdirs) { String n = sd.name == null ? "" : sd.name.toLowerCase();
            if (n.contains("rtmusic") || n.contains("trmusic") || n.equals("app") || n.contains("音乐")) pri.add(sd); }
        List<QItem> useList = pri.isEmpty() ? subdirs : pri;
        int dirCount = 0;
        // At most 3 subfolders per level, and the loop stops early once the shared call budget is
        // spent.
        for (QItem sd : useList) { if (dirCount >= QUARK_MAX_DIRS) break;
            if (calls[0] >= QUARK_MAX_CALLS) break;
            quarkWalk(token, sd.fid, depth + 1, f, visitedFids, calls); dirCount++; }
    }

    // ================= 123云盘 / 百度网盘(页面抓取)=================
    private static String[] candidateUrls123() {
        // Tried in this order by scanSource: two JSON info endpoints first, then page URLs.
        return new String[]{
                "https://www.123pan.com/b/api/share/info?shareKey=q4o3wh",
                "https://www.123pan.com/api/share/info?shareKey=q4o3wh",
                "https://www.123pan.com/s/q4o3wh",
                SHARE_URL_123
        };
    }
    private static String[] candidateUrlsBd() {
        // Share page first, then the mobile file list and init pages, each with the share id and
        // code in the query.
        return new String[]{
                SHARE_URL_BD,
                "https://pan.baidu.com/wap/share/filelist?surl=" + SHARE_ID + "&pwd=2222",
                "https://pan.baidu.com/share/init?surl=" + SHARE_ID + "&pwd=2222"
        };
    }

    /** 中文大写/小写数字 → 整数（零一二三四五六七八九 十百千，支持十几/二十几）*/
    static int cn2num(String s) {
        // Digits set a pending value and units multiply it into the total, with a bare unit
        // counting as 1. "二十三": 二 sets 2, 十 adds 20, 三 leaves 3, giving 23. "十五" gives 10+5=15,
        // and "一百零五" gives 100+0+5=105. Other characters are skipped, and adjacent digits keep
        // only the last one.
        if (s == null || s.isEmpty()) return 0;
        int total = 0, tmp = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int d = cnDigit(ch);
            if (d >= 0) { tmp = d; }
            else if (ch == '十') { if (tmp == 0) tmp = 1; total += tmp * 10; tmp = 0; }
            else if (ch == '百') { if (tmp == 0) tmp = 1; total += tmp * 100; tmp = 0; }
            else if (ch == '千') { if (tmp == 0) tmp = 1; total += tmp * 1000; tmp = 0; }
        }
        return total + tmp;
    }
    /**
     * Accepts both common and formal numerals; returns -1 for anything else, including units.
     */
    private static int cnDigit(char c) {
        switch (c) {
            case '零': return 0;
            case '一': case '壹': return 1;
            case '二': case '两': case '贰': return 2;
            case '三': case '叁': return 3;
            case '四': case '肆': return 4;
            case '五': case '伍': return 5;
            case '六': case '陆': return 6;
            case '七': case '柒': return 7;
            case '八': case '捌': return 8;
            case '九': case '玖': return 9;
            default: return -1;
        }
    }

    /** 序号文本转数字：首字是阿拉伯数字用 parseInt，否则走 cn2num（TR一=1，TR二=2）*/
    static int parseIndex(String surl) {
        // Returns 0 for null or blank text. A leading ASCII digit means parseInt, so "007" gives 7
        // and text like "1二" fails and gives 0; anything else goes to cn2num.
        if (surl == null) return 0;
        surl = surl.trim();
        if (surl.isEmpty()) return 0;
        char c0 = surl.charAt(0);
        if (c0 >= '0' && c0 <= '9') {
            try { return Integer.parseInt(surl); } catch (Exception e) { return 0; }
        }
        return cn2num(surl);
    }

    /** 名字文本里取最高序号：用 NAME_PAT（必须带 TR/RT 前缀）*/
    static int indexOfName(String s) {
        // Takes the largest of all matches; e.g. "rt music v7 / TR音乐12" gives 12, since the
        // pattern ignores case and allows a space and an optional v.
        if (s == null) return 0; int best = 0;
        java.util.regex.Matcher m = NAME_PAT.matcher(s);
        while (m.find()) { int n = parseIndex(m.group(1)); if (n > best) best = n; }
        return best;
    }

    // ================= 页面抓取（共用）=================
    private static Map<String,String> browserHeaders() {
        // A new map is built per call, so callers may change it.
        Map<String,String> h = new HashMap<String,String>();
        h.put("User-Agent", UA);
        h.put("Accept", "text/html,application/xhtml+xml,*/*");
        h.put("Accept-Language", "zh-CN,zh;q=0.9");
        return h;
    }
    /**
     * Returns null instead of throwing, for an empty URL or any failure, and logs the URL.
     */
    private static String fetch(String url) {
        if (url == null || url.isEmpty()) return null;
        try { return NetworkUtil.get(url, browserHeaders(), 15000); }
        catch (Throwable e) { Log.d(TAG, "抓取失败 " + url + " : " + e.getMessage()); return null; }
    }
    private static String abs(String base, String href) {
        if (href == null || href.isEmpty()) return "";
        href = href.trim();
        if (href.startsWith("http://") || href.startsWith("https://")) return href;
        if (href.startsWith("//")) return "https:" + href;
        if (href.startsWith("/")) {
            // A base without "//" after its first character cannot yield a site, so the
            // root-relative href is returned unchanged.
            int io = base.indexOf("//"); if (io <= 0) return href;
            int s2 = base.indexOf('/', io + 2); String site = s2 > 0 ? base.substring(0, s2) : base;
            return site + href;
        }
        return base + (base.endsWith("/") ? "" : "/") + href;
    }
    /**
     * Three passes over the same text add entries from anchors with plain text, from title
     * attributes placed before href, and from JSON name/link pairs; one link can appear more than
     * once.
     */
    private static List<Entry> extractEntries(String html, String base) {
        List<Entry> out = new ArrayList<Entry>();
        if (html == null || html.isEmpty()) return out;
        Pattern a = Pattern.compile("<a\\b[^>]*href=[\"']([^\"']+)[\"'][^>]*>([^<]{1,120})</a>", Pattern.CASE_INSENSITIVE);
        Matcher ma = a.matcher(html);
        while (ma.find()) { String href=ma.group(1), text=ma.group(2).trim();
            // Empty texts, fragment links and javascript: links are skipped.
            if (text.isEmpty()||href.startsWith("#")||href.startsWith("javascript:")) continue;
            out.add(new Entry(text, abs(base, href))); }
        Pattern t = Pattern.compile("title=[\"']([^\"']{1,120})[\"'][^>]*href=[\"']([^\"]+)[\"']", Pattern.CASE_INSENSITIVE);
        Matcher mt = t.matcher(html);
        while (mt.find()) out.add(new Entry(mt.group(1).trim(), abs(base, mt.group(2))));
        // The second group may be a bare id rather than a URL; abs then appends it to base as a
        // relative path.
        Pattern j = Pattern.compile("\"(?:name|title|filename)\"\\s*:\\s*\"([^\"]{1,120})\"[^}]{0,200}?\"(?:url|link|href|down|id)\"\\s*:\\s*\"([^\"]{1,300})\"", Pattern.CASE_INSENSITIVE);
        Matcher mj = j.matcher(html);
        while (mj.find()) out.add(new Entry(mj.group(1).trim(), abs(base, mj.group(2))));
        return out;
    }
    /**
     * Same scan as indexOfName but over a whole page; returns 0 for null or empty text.
     */
    private static int maxIndexInText(String html) {
        if (html == null || html.isEmpty()) return 0; int best=0;
        Matcher m = NAME_PAT.matcher(html);
        while (m.find()) { int n=parseIndex(m.group(1)); if (n>best) best=n; }
        return best;
    }
    /**
     * Chooses among absolute .zip/.apk links. A link with a number wins, keeping the first of
     * equal numbers, then the first zip, then the first apk. Only when no absolute link exists is
     * a quoted root-relative path resolved against base.
     */
    private static String findApkLink(String html, String base) {
        if (html == null) return "";
        // 优先带序号的直链(zip/apk 都算「正包」)，否则首个 zip，再否则首个 apk
        Pattern p = Pattern.compile("(https?://[^\"'\\s<>\\\\]{10,400}?\\.(?:zip|apk)(?![\\w]))", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);
        String firstZip = "", firstApk = "", bestNum = ""; int bestIdx = 0;
        while (m.find()) { String u = m.group(1).replace("\\/", "/");
            if (NAME_PAT.matcher(u).find()) { int ui = indexOfName(u); if (bestNum.isEmpty() || ui > bestIdx) { bestIdx = ui; bestNum = u; } continue; }
            String lu = u.toLowerCase();
            if (lu.endsWith(".zip") && firstZip.isEmpty()) firstZip = u;
            if (lu.endsWith(".apk") && firstApk.isEmpty()) firstApk = u; }
        if (!bestNum.isEmpty()) return bestNum;
        if (!firstZip.isEmpty()) return firstZip;
        if (!firstApk.isEmpty()) return firstApk;
        Pattern pr = Pattern.compile("[\"'](/[^\"'\\s<>\\\\]{3,300}?\\.(?:zip|apk))[\"']", Pattern.CASE_INSENSITIVE);
        Matcher mr = pr.matcher(html);
        if (mr.find()) return abs(base, mr.group(1).replace("\\/", "/"));
        return "";
    }
    /**
     * Crawls one page: marks the source reachable, keeps the first direct link found on any page,
     * raises index without setting fileName, then follows links by depth.
     */
    private static void drill(String url, int depth, Found f) {
        if (depth > MAX_DEPTH || url == null || url.isEmpty()) return;
        if (visited.contains(url)) return; visited.add(url);
        String html = fetch(url);
        if (html == null || html.isEmpty()) return;
        f.reachable = true; f.pageUrl = url;

        String apk = findApkLink(html, url);
        if (!apk.isEmpty() && f.directUrl.isEmpty()) f.directUrl = apk;
        int mi = maxIndexInText(html);
        if (mi > f.index) f.index = mi;

        // Pages at the depth limit are read but not followed.
        if (depth == MAX_DEPTH) return;
        List<Entry> entries = extractEntries(html, url);
        if (entries.isEmpty()) return;
        // Depth 0 follows the RTMusic entry. Depth 1 prefers app and falls back to RTMusic. Deeper
        // pages follow up to 6 folder-like links.
        if (depth == 0) {
            tryEnter(entries, "RTMusic", url, depth, f);
        } else if (depth == 1) {
            if (!tryEnter(entries, "app", url, depth, f)) tryEnter(entries, "RTMusic", url, depth, f);
        } else {
            int c=0; for (Entry e : entries) { if (c>=6) break;
                if (isDirUrl(e.url)) { drill(e.url, depth+1, f); c++; } }
        }
    }
    /**
     * Exact case-insensitive name match is tried before substring match, and only the first hit is
     * followed; true means a link was followed, not that it found anything.
     */
    private static boolean tryEnter(List<Entry> entries, String kw, String base, int depth, Found f) {
        String kl = kw.toLowerCase();
        for (Entry e : entries) { if (e.name!=null && e.name.toLowerCase().trim().equals(kl) && e.url!=null&&!e.url.isEmpty()) { drill(e.url,depth+1,f); return true; } }
        for (Entry e : entries) { if (e.name!=null && e.name.toLowerCase().trim().contains(kl) && e.url!=null&&!e.url.isEmpty()) { drill(e.url,depth+1,f); return true; } }
        return false;
    }
    /**
     * Archive endings are never folders; otherwise substring checks decide, so "dir" anywhere in
     * the URL counts.
     */
    private static boolean isDirUrl(String url) {
        if (url == null) return false; String u = url.toLowerCase();
        if (u.endsWith(".apk")||u.endsWith(".zip")||u.endsWith(".rar")) return false;
        return u.contains("/s/")||u.contains("/f/")||u.contains("/d/")||u.contains("dir")||u.contains("folder");
    }

    // ================= 对外入口：夸克（API）→ 123云盘 → 百度网盘 =================
    public static Found scan() {
        Found best = null;
        List<String> diags = new ArrayList<String>();
        // Sources are scanned in a fixed order: 0 is Quark, 1 is 123pan, 2 is Baidu.
        for (int s = 0; s < 3; s++) {
            Found f = scanSource(s);
            diags.add(f.panName + (f.reachable ? (f.listed ? "（已读到清单）" : "（有响应，读不到清单）") : "（连不上）"));
            Log.d(TAG, f.panName + " index=" + f.index + " seen=" + f.seen.size() + " direct=" + (f.directUrl.isEmpty()?"无":"有"));
            // A source with both a number and a direct link ends the scan, so later sources are
            // not contacted.
            if (f.index > 0 && !f.directUrl.isEmpty()) return f;
            // Strictly greater, so on equal index the earlier source is kept.
            if (best == null || f.index > best.index) best = f;
        }
        if (best == null) best = new Found();
        // The joined status of all sources is used only when the chosen Found has no diag of its
        // own.
        if (best.diag.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i2 = 0; i2 < diags.size(); i2++) { if (i2 > 0) sb.append(" / "); sb.append(diags.get(i2)); }
            best.diag = sb.toString();
        }
        return best;
    }

    /**
     * Builds and fills a Found for one source index, where 0 goes to the API path and 1 or 2 go to
     * page scraping.
     */
    private static Found scanSource(int source) {
        Found f = new Found();
        if (source == 0) { f.panName = PAN_NAME; f.shareUrl = SHARE_URL; }
        else if (source == 1) { f.panName = PAN_NAME_123; f.shareUrl = SHARE_URL_123; }
        else { f.panName = PAN_NAME_BD; f.shareUrl = SHARE_URL_BD; }
        // Page dedup is per source, so a URL crawled for one source is fetched again for the next.
        visited.clear();   // 每网盘各自的页面去重，串扫不互相妨碍
        // Default text, kept when the source responded but no listing was read.
        String diag = "有响应，但读不到文件清单";
        if (source == 0) {
            // 夸克：API 递归找最高 index，拿到 fid 再取直链
            String st = quarkToken();
            if (st.isEmpty()) { f.diag = "拿不到访问凭证（接口可能变了）"; }
            else {
                // Starts at the root with a fresh fid set and a call counter at zero.
                quarkWalk(st, "0", 0, f, new java.util.HashSet<String>(), new int[]{0});
                // A download link is requested only when the top-numbered item carried a fid.
                if (f.index > 0 && !f.fileFid.isEmpty()) {
                    String dl = quarkDownloadUrl(f.fileFid);
                    if (!dl.isEmpty()) { f.directUrl = dl; }
                }
            }
            // 兜底：API 没识别到序号 → 抓公开分享页扫包名序号
            if (f.index <= 0) {
                // Fallback when the API found no number: scan the public share page text, which
                // gives a guessed fileName but no fid or link.
                String spHtml = fetch(SHARE_URL);
                if (spHtml != null && !spHtml.isEmpty()) {
                    f.reachable = true;
                    int mi = maxIndexInText(spHtml);
                    if (mi > f.index) { f.index = mi; f.fileName = guessName(mi); }
                }
            }
            // Token failure keeps its own text. Otherwise: not reachable gives "cannot connect",
            // listed gives the package number or the count of unnumbered items, and reachable but
            // unlisted keeps the default.
            if (f.diag.isEmpty()) { if (f.reachable) { if (f.listed) diag = f.index>0? "已读到清单，识别到第 "+f.index+" 包" : "读到 "+f.seen.size()+" 项，但没有 RT音乐N 命名的包"; } else diag="连不上"; f.diag=diag; }
            return f;
        }
        // 百度 / 123：页面多候选 + 递归
        String[] cands = (source == 1) ? candidateUrls123() : candidateUrlsBd();
        // Candidates are tried in order; a page that fails or is empty is skipped.
        for (String url : cands) {
            String html0 = fetch(url);
            if (html0 == null || html0.isEmpty()) continue;
            f.reachable = true; f.pageUrl = url;
            // listed is set only when the payload names carry a number; names are added to seen
            // either way.
            if (maxIndexInPayload(html0, f) > 0) f.listed = true;
            // drill starts from this same URL at depth 0; visited is kept across candidates, so
            // pages are not crawled twice within the source.
            drill(url, 0, f);
            int mi = maxIndexInText(html0);
            // fileName is guessed only when the raw text beats the current index.
            if (mi > f.index) { f.index = mi; f.fileName = guessName(mi); }
            // Stops at the first candidate that yields both a number and a direct link.
            if (f.index > 0 && !f.directUrl.isEmpty()) break;
        }
        // Unreachable gives "cannot connect", listed reports the seen count, and reachable but
        // unlisted keeps the default.
        if (f.diag.isEmpty()) { if (f.reachable) { if (f.listed) diag = "已读到网盘清单，共 "+f.seen.size()+" 项"; } else diag="连不上"; f.diag=diag; }
        return f;
    }

    // 按文件名在清单里找 fid；JSON 解析不到时在名字所在的 {...} 里正则兜底
    private static String fidOf(String json, String name) {
        // First compares file_name, or name when that is absent, to the given name ignoring case
        // in data.list or data.file_list; failing that, takes an id from the text block around the
        // name's first occurrence.
        if (json == null || json.isEmpty() || name == null) return "";
        try {
            JSONObject d = new JSONObject(json).optJSONObject("data");
            if (d != null) {
                JSONArray lst = d.optJSONArray("list");
                if (lst == null) lst = d.optJSONArray("file_list");
                if (lst != null) {
                    for (int i = 0; i < lst.length(); i++) {
                        JSONObject o = lst.optJSONObject(i);
                        if (o != null && o.optString("file_name", o.optString("name", "")).equalsIgnoreCase(name)) {
                            String fid = o.optString("fid", o.optString("id", ""));
                            if (!fid.isEmpty()) return fid;
                        }
                    }
                }
            }
        } catch (Throwable e) { /* 非预期结构 */ }
        try {
            int at = json.indexOf(name);
            if (at >= 0) {
                // The block runs from the nearest '{' before the name to the next '}' after it, so
                // a nested object cuts it short.
                int lb = json.lastIndexOf('{', at);
                int rb = json.indexOf('}', at);
                if (lb >= 0 && rb > lb) {
                    String block = json.substring(lb, rb + 1);
                    Matcher m = Pattern.compile("\"(?:fid|id|file_id)\"\\s*:\\s*\"([^\"]{4,80})\"").matcher(block);
                    if (m.find()) return m.group(1);
                }
            }
        } catch (Throwable e) { /* 忽略 */ }
        return "";
    }

    // 从页面 payload 抽文件名 + 直链
    private static int maxIndexInPayload(String html, Found f) {
        // Collects up to 40 distinct names into seen and returns the best number in this payload
        // alone. Because of >=, a later name with an equal number replaces fileName.
        if (html == null || html.isEmpty()) return 0; int best=0;
        Matcher m = Pattern.compile("\"(?:server_filename|filename|file_name|FileName|name)\"\\s*:\\s*\"([^\"]{1,200})\"", Pattern.CASE_INSENSITIVE).matcher(html);
        while (m.find()) { String fname=m.group(1);
            if (f.seen.size()<40 && !f.seen.contains(fname)) f.seen.add(fname);
            int idx=indexOfName(fname); if (idx<=0) continue;
            if (idx>best) best=idx; if (idx>=f.index) { f.index=idx; f.fileName=fname; } }
        // A link is read only if none is set yet, so the first one found keeps priority.
        if (f.directUrl.isEmpty()) {
            Matcher m2 = Pattern.compile("\"(?:dlink|downloadUrl|download_url|downUrl)\"\\s*:\\s*\"(https?:[^\"]{10,600})\"", Pattern.CASE_INSENSITIVE).matcher(html);
            if (m2.find()) { String u=m2.group(1).replace("\\/","/"); if (u.startsWith("http")) f.directUrl=u; }
        }
        return best;
    }
}
