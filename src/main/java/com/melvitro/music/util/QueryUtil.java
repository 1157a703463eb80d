/*
 * Turns raw track titles and artist names into plain search keys. Titles lose extensions, quality
 * tags, version words, bracketed parts and leading track numbers, and artists keep only the first
 * credited name. Both pass through normalize. splitTitleArtist falls back to an "Artist - Title"
 * file name when the artist is empty or a placeholder.
 */
package com.melvitro.music.util;

import java.util.regex.Pattern;

public class QueryUtil {

    public static String cleanTitle(String t) {
        if (t == null) return "";
        t = t.replaceAll("(?i)\\.(mp3|flac|wav|ogg|m4a|aac|ape|wma|opus|aiff|mgg2?|qm2?|qmc\\d?|ncm|kgma?|vpr)$", "");
        t = t.replaceAll("(?i)\\[?(?<![A-Za-z])(HQ|SQ|无损|lossless|FLAC|320K|128K|192K|超清|标准|极高)(?![A-Za-z])\\]?", "");
        // Latin keywords count only as whole words, so "Alive" keeps its "live".
        t = t.replaceAll("(?i)(?<![A-Za-z])(Live|现场版|演唱会|伴奏|纯音乐|Inst\\.?|Instrumental|Remix|混音|翻唱|Cover|Acoustic|Demo|MV|官方|Official|完整版|原声)(?![A-Za-z])", "");
        // Drops every bracketed segment, and the opener and closer need not match in kind. "01.
        // Song (Live).mp3" reaches this line as "01. Song ()" and leaves as "01. Song ". The next
        // step removes "01. ", and normalize trims the rest to "Song".
        t = t.replaceAll("[（(\\[【][^）)\\]】]*[）)\\]】]", "");
        t = t.replaceAll("^\\s*\\d{1,3}\\s*[.、\\-_]\\s*", "");
        return normalize(t);
    }

    public static String cleanArtist(String a) {
        if (a == null) return "";
        // The marker must start a word: "Daft Punk" is not cut at its "ft".
        a = a.replaceAll("(?i)(^|\\s+)(feat\\.?|ft\\.?|featuring|with)\\s+.*$", "");
        // Separators are tried in this order, and the first one with a non-empty first piece wins.
        // "A / B & C" gives "A". "/B" gives an empty first piece, so the loop moves on.
        String[] seps = {"/", "、", ",", "，", "&", ";", "；", "+"};
        for (String s : seps) {
            if (a.contains(s)) {
                String[] p = a.split(Pattern.quote(s));
                if (p.length > 0 && p[0].trim().length() > 0) { a = p[0]; break; }
            }
        }
        return normalize(a);
    }

    private static String normalize(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Full-width forms U+FF01 to U+FF5E map to ASCII by subtracting 0xFEE0, so 'Ａ' becomes
            // 'A'.
            if (c >= '！' && c <= '～') sb.append((char) (c - 0xFEE0));
            else if (c == 0x3000) sb.append(' ');
            else sb.append(c);
        }
        String r = sb.toString();
        r = r.replaceAll("^[\\s\\-_、.,，。]+", "");
        r = r.replaceAll("[\\s\\-_、.,，。]+$", "");
        r = r.replaceAll("\\s+", " ").trim();
        return r;
    }

    public static String[] splitTitleArtist(String rawTitle, String rawArtist) {
        String title = cleanTitle(rawTitle);
        String artist = cleanArtist(rawArtist);
        if (artist == null || artist.isEmpty()
                || artist.equals("未知歌手") || artist.equals("unknown") || artist.equalsIgnoreCase("<unknown>")) {
            String[] parts = null;
            if (rawTitle != null) {
                String t2 = rawTitle.replaceAll("(?i)\\.(mp3|flac|wav|ogg|m4a|aac|ape|wma)$", "");
                // The spaced separator is preferred, and a limit of 2 splits only at the first
                // dash, so any later dashes stay in the title.
                if (t2.contains(" - ")) parts = t2.split(" - ", 2);
                else if (t2.contains("-")) parts = t2.split("-", 2);
            }
            if (parts != null && parts.length == 2 && parts[0].trim().length() > 0 && parts[1].trim().length() > 0) {
                artist = cleanArtist(parts[0]);
                title = cleanTitle(parts[1]);
            } else {
                // When no usable split exists, the artist comes back empty instead of as a
                // placeholder.
                artist = "";
            }
        }
        return new String[]{title, artist};
    }

    public static boolean usable(String s) {
        // Rejects null, blank and digits-only text such as "123".
        return s != null && s.trim().length() > 0 && !s.trim().matches("^\\d+$");
    }
}
