/*
 * Parses #EXTM3U playlist text, from a local file or a downloaded string, into a Playlist that
 * holds master variants or media segments, plus key, version and duration data. Both entry points
 * turn their input into a list of lines and a base directory. parseLines then walks the lines
 * once. Tag lines set pending values (duration, byte range, stream info), which attach to the next
 * URI line and are then reset. Each URI is resolved against the base through resolve and counted
 * as local or remote, and the Playlist query methods and summary later read those counts.
 */
package com.melvitro.music.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * #EXTM3U playlist parser for local playlist files and downloaded remote
 * playlists. Recognizes #EXT-X-VERSION/TARGETDURATION/ENDLIST/KEY/MAP/
 * STREAM-INF/BYTERANGE/#EXTINF.
 *
 * Distinguishes:
 *  - encrypted (#EXT-X-KEY)
 *  - fmp4 (by the first segment's extension)
 *  - master playlist (#EXT-X-STREAM-INF variants)
 */
public class M3u8Parser {

    /**
     * Parse local playlist file (local playlist, file path)
     */
    public static Playlist parse(File file) {
        // Returns null for a missing path, a directory, or a file that yields no lines, so callers
        // must check for null.
        if (file == null || !file.isFile()) return null;
        List<String> lines = readLines(file);
        if (lines.isEmpty()) return null;
        String parent = file.getParent();
        if (parent == null) parent = "";
        // The trailing slash matters because resolve joins relative entries by plain
        // concatenation: parent /music/a and entry x.ts give /music/a/x.ts.
        if (!parent.endsWith("/")) parent = parent + "/";
        return parseLines(lines, parent, false);
    }

    /**
     * Parse remote playlist (already downloaded to string)
     * @param content playlist content
     * @param baseUrl the url of the playlist; its directory is used for relative-path completion
     */
    public static Playlist parseRemote(String content, String baseUrl) {
        if (content == null) return null;
        List<String> lines = new ArrayList<String>();
        // Splitting only on \n leaves a trailing \r on CRLF lines; parseLines trims each line,
        // which removes it.
        String[] arr = content.split("\n");
        for (String s : arr) lines.add(s);
        // With remote set to true, root-relative paths take the scheme and host from baseUrl
        // instead of being left as they are.
        return parseLines(lines, baseOfUrl(baseUrl), true);
    }

    /** Reads the file as UTF-8, retrying as GBK if reading fails */
    private static List<String> readLines(File f) {
        List<String> out = new ArrayList<String>();
        BufferedReader br = null;
        try {
            // The strict decoder reports malformed or unmappable bytes as an exception instead of
            // substituting characters, and that exception is what triggers the GBK retry.
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), Charset.forName("UTF-8").newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)));
            String line;
            while ((line = br.readLine()) != null) out.add(line);
        } catch (Exception e0) {
            try { if (br != null) br.close(); } catch (Exception ig0) {}
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f), "GBK"));
                // Clearing drops lines read before the UTF-8 failure, so the file is reread from
                // the start as GBK. If opening the GBK reader fails, the earlier partial lines
                // stay and are returned.
                out.clear();
                String ln;
                while ((ln = br.readLine()) != null) out.add(ln);
            } catch (Exception e1) {
            } finally {
                try { if (br != null) br.close(); } catch (Exception ig) {}
            }
        } finally {
            try { if (br != null) br.close(); } catch (Exception ig2) {}
        }
        return out;
    }

    /**
     * A URI after #EXT-X-STREAM-INF becomes a Variant. Any other URI becomes a Segment carrying
     * the last #EXTINF duration and #EXT-X-BYTERANGE value.
     */
    private static Playlist parseLines(List<String> lines, String baseUrl, boolean remote) {
        Playlist p = new Playlist();
        String pendingKey = null;
        int pendingBw = 0;
        int pendingW = 0, pendingH = 0;
        String pendingRange = null;
        double pendingDur = -1.0;

        for (int i = 0; i < lines.size(); i++) {
            String raw = lines.get(i);
            if (raw == null) continue;
            // A byte order mark is stripped only from the first line.
            String line = (i == 0 && raw.startsWith("\uFEFF") ? raw.substring(1) : raw).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTM3U")) continue;
            if (line.startsWith("#EXT-X-VERSION:")) {
                p.version = numAfterColon(line);
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                p.targetDuration = numAfterColon(line);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                p.endlist = true;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> a = attrs(line);
                p.keyMethod = attr(a, "METHOD");
                p.keyUri = attr(a, "URI");
                // Each #EXT-X-KEY overwrites the method and uri, but encrypted is never cleared
                // once set, even if a later key says NONE.
                if (p.keyMethod != null && p.keyMethod.length() > 0
                        && !"NONE".equalsIgnoreCase(p.keyMethod)) {
                    p.encrypted = true;
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> a = attrs(line);
                String uri = attr(a, "URI");
                if (!uri.isEmpty()) {
                    String full = resolve(uri, baseUrl, remote);
                    // The init section is stored in file order as a Segment with duration 0 and
                    // init set to true. It is counted as local or remote but adds nothing to the
                    // total duration.
                    p.segments.add(new Segment(full, 0, null, true));
                    countUri(p, full);
                }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                // Raw text such as 1000@0 is kept unparsed and attaches only to the next media
                // segment.
                pendingRange = line.substring(line.indexOf(':') + 1).trim();
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                p.master = true;
                Map<String, String> a = attrs(line);
                pendingBw = intAttr(a, "BANDWIDTH");
                String res = attr(a, "RESOLUTION");
                // The width must come before the x, so 1920x1080 gives 1920 and 1080. A parse
                // failure keeps the earlier pending values, possibly with only the width updated.
                if (res.indexOf('x') > 0) {
                    try {
                        String[] wh = res.split("x");
                        pendingW = Integer.parseInt(wh[0].trim());
                        pendingH = Integer.parseInt(wh[1].trim());
                    } catch (Exception e) {}
                }
                // Any non-null value works here; it only marks the next URI line as a variant.
                pendingKey = "pending";
            } else if (line.startsWith("#EXTINF:")) {
                // For #EXTINF:9.009,Title the text before the comma gives 9.009. An unparsable
                // value leaves -1, which is stored but not added to the total.
                String rest = line.substring(line.indexOf(':') + 1).trim();
                int c = rest.indexOf(',');
                if (c >= 0) rest = rest.substring(0, c);
                pendingDur = -1.0;
                try {
                    pendingDur = Double.parseDouble(rest.trim());
                } catch (Exception e) {}
            } else if (!line.startsWith("#")) {
                if (pendingKey != null) {
                    String full = resolve(line, baseUrl, remote);
                    p.variants.add(new Variant(full, pendingBw, pendingW, pendingH));
                    pendingKey = null;
                    // Width and height are reset here because the next #EXT-X-STREAM-INF only sets
                    // them when RESOLUTION contains an x.
                    pendingBw = 0; pendingW = 0; pendingH = 0;
                } else {
                    String full = resolve(line, baseUrl, remote);
                    p.segments.add(new Segment(full, pendingDur, pendingRange, false));
                    countUri(p, full);
                    // 9.009 s adds 9009 ms; the cast drops fractions of a millisecond.
                    if (pendingDur > 0) p.totalDurationMs += (long) (pendingDur * 1000);
                    pendingRange = null;
                    pendingDur = -1.0;
                }
            }
        }
        return p;
    }

    private static void countUri(Playlist p, String uri) {
        if (uri == null) return;
        String l = uri.toLowerCase();
        if (l.startsWith("http://") || l.startsWith("https://")) p.remoteCount++;
        else p.localCount++;
    }

    // ================= paths and attributes =================

    /** Resolve a relative path into a full path/URL */
    public static String resolve(String path, String baseUrl, boolean remote) {
        if (path == null) return null;
        String p = path.trim();
        String l = p.toLowerCase();
        if (l.startsWith("http://") || l.startsWith("https://")) return p;
        if (l.startsWith("file://")) return p.substring(7);
        if (p.startsWith("/")) {
            if (!remote) return p;
            // Extract the host portion from baseUrl
            int idx = baseUrl.indexOf("//");
            if (idx > 0) {
                int s2 = baseUrl.indexOf('/', idx + 2);
                String host = s2 > 0 ? baseUrl.substring(0, s2) : baseUrl;
                return host + p;
            }
            return p;
        }
        // Joining is plain concatenation, so baseUrl must end with a slash or be empty.
        return baseUrl + p;
    }

    /** Take the "directory" part of a url (with trailing /) */
    public static String baseOfUrl(String url) {
        if (url == null) return "";
        int q = url.indexOf('?');
        if (q > 0) url = url.substring(0, q);
        int i = url.lastIndexOf('/');
        return i > 0 ? url.substring(0, i + 1) : "";
    }

    /**
     * Splits the text after the first colon into a map. For METHOD=AES-128,URI="k?a=1,b" it yields
     * METHOD to AES-128 and URI to k?a=1,b, with the quotes removed.
     */
    private static Map<String, String> attrs(String line) {
        Map<String, String> m = new HashMap<String, String>();
        if (line == null) return m;
        int c = line.indexOf(':');
        if (c < 0) return m;
        String body = line.substring(c + 1);
        // Parse KEY="val",KEY2=num
        int i = 0;
        int len = body.length();
        while (i < len) {
            while (i < len && (body.charAt(i) == ',' || body.charAt(i) == ' ')) i++;
            if (i >= len) break;
            int eq = body.indexOf('=', i);
            if (eq < 0) break;
            String key = body.substring(i, eq).trim();
            i = eq + 1;
            String val;
            // A quoted value runs to the next quote, so commas inside it are kept. An unclosed
            // quote takes the rest of the line.
            if (i < len && body.charAt(i) == '"') {
                int e = body.indexOf('"', i + 1);
                if (e < 0) { val = body.substring(i + 1); i = len; }
                else { val = body.substring(i + 1, e); i = e + 1; }
            } else {
                int e = body.indexOf(',', i);
                if (e < 0) { val = body.substring(i).trim(); i = len; }
                else { val = body.substring(i, e).trim(); i = e; }
            }
            // A repeated key overwrites the earlier value.
            if (key.length() > 0) m.put(key, val);
        }
        return m;
    }

    /**
     * Returns an empty string instead of null, so callers can use isEmpty or indexOf without a
     * null check.
     */
    private static String attr(Map<String, String> a, String key) {
        if (a == null) return "";
        String v = a.get(key);
        return v != null ? v : "";
    }

    /** The bare number of a tag such as "#EXT-X-VERSION:3" (no KEY=value list); 0 if absent. */
    private static int numAfterColon(String line) {
        // The number is read as a double and rounded, so 9.6 becomes 10; anything unparsable gives
        // 0.
        try { return (int) Math.round(Double.parseDouble(line.substring(line.indexOf(':') + 1).trim())); }
        catch (Exception e) { return 0; }
    }

    private static int intAttr(Map<String, String> a, String key) {
        String s = attr(a, key);
        if (s.isEmpty()) return 0;
        // A value outside int range, such as a very large BANDWIDTH, fails to parse and gives 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** Check whether the content looks like an #EXTM3U playlist */
    public static boolean looksLikeM3u8(String text) {
        if (text == null) return false;
        String t = text.trim();
        // trim skips leading whitespace but not a byte order mark, so text starting with one
        // returns false.
        return t.startsWith("#EXTM3U");
    }

    // ================= Data structures =================

    /** Parsed playlist */
    public static class Playlist {
        /**
         * Set by any #EXT-X-STREAM-INF line; the choices are then in variants.
         */
        public boolean master = false;
        public List<Variant> variants = new ArrayList<Variant>();
        public List<Segment> segments = new ArrayList<Segment>();
        public boolean encrypted = false;
        public String keyMethod = "";
        public String keyUri = "";
        public double targetDuration = 0;
        public boolean endlist = false;
        public int version = 0;
        public long totalDurationMs = 0;
        public int localCount = 0;
        public int remoteCount = 0;

        /**
         * Only playlists whose counted URIs are all one kind report true. A mix, or no counted
         * URIs, is neither local nor remote.
         */
        public boolean isLocal() { return localCount > 0 && remoteCount == 0; }
        public boolean isRemote() { return remoteCount > 0 && localCount == 0; }
        public boolean isFmp4() {
            if (segments.isEmpty()) return false;
            // Only the first segment is checked, and that is the #EXT-X-MAP init section when the
            // tag comes before the media URIs.
            String u = segments.get(0).uri;
            if (u == null) return false;
            String l = u.toLowerCase();
            return l.endsWith(".m4s") || l.endsWith(".mp4") || l.endsWith(".m4v")
                    || l.contains(".mp4?");
        }

        /** Are all media segment uris .ts? */
        public boolean isAllTs() {
            // Every segment, init sections included, must end in .ts once its query is cut. An
            // empty list gives false.
            if (segments.isEmpty()) return false;
            for (Segment s : segments) {
                if (s == null || s.uri == null) return false;
                String u = s.uri.toLowerCase();
                // Strip query parameters
                int q = u.indexOf('?');
                if (q > 0) u = u.substring(0, q);
                if (!u.endsWith(".ts")) return false;
            }
            return true;
        }
        public String summary() {
            StringBuilder sb = new StringBuilder();
            // A master playlist reports its variant count. Otherwise the text gives the segment
            // count and, when known, the total duration via fmt, then the key method and a local
            // or online marker.
            if (master) sb.append("主播放列表 · ").append(variants.size()).append(" 档清晰度");
            else {
                sb.append(segments.size()).append(" 个分片");
                if (totalDurationMs > 0) sb.append(" · ").append(M3u8Parser.fmt(totalDurationMs));
            }
            if (encrypted) sb.append(" · ").append(keyMethod).append(" 加密");
            if (isLocal()) sb.append(" · 本地");
            else if (isRemote()) sb.append(" · 在线");
            return sb.toString();
        }
    }

    public static class Variant {
        public String uri;
        public int bandwidth;
        /**
         * Both are 0 when RESOLUTION was absent.
         */
        public int width, height;
        Variant(String u, int b, int w, int h) {
            uri = u; bandwidth = b; width = w; height = h;
        }
    }

    public static class Segment {
        public String uri;
        /**
         * -1 when #EXTINF was missing or unparsable, 0 for an init section.
         */
        public double duration;
        /**
         * Raw #EXT-X-BYTERANGE text, or null when none came before this segment.
         */
        public String range;
        public boolean init;
        Segment(String u, double d, String r, boolean i) {
            uri = u; duration = d; range = r; init = i;
        }
    }

    private static String fmt(long ms) {
        // 3725000 ms gives s=3725, h=1, m=2, sec=5, so the result is 1:02:05. Under an hour the
        // hour field is omitted, so 65000 ms gives 01:05.
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        if (h > 0) return String.format("%d:%02d:%02d", h, m, sec);
        return String.format("%02d:%02d", m, sec);
    }
}
