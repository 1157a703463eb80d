/*
 * Decides from a song's title, artist and album whether a fixed keyword set matches, and picks a
 * random image index; both are static and keep no state.
 */
package com.melvitro.music.util;

import com.melvitro.music.model.Song;

/**
 * 彩蛋工具类：检测歌曲是否命中指定歌手的关键词。
 * <p>
 * 触发规则（标题/歌手/专辑转小写后匹配）：
 * - 含 "华晨宇"
 * - 或英文 "huachenyu"（兼容 hua chenyu、chenyu hua 等空格变体）
 * - 或歌手字段含 "花花"
 */
public class MarsUtil {

    // 必须出现其一即可触发
    private static final String[] KEYS_ANY = {
            "华晨宇",
            "huachenyu",
            "hua chenyu",
            "chenyu hua",
            "chenyuhua"
    };

    // 这些词只在歌手字段里匹配
    private static final String[] KEYS_ARTIST_ONLY = {
            "花花"
    };

    public static final int IMAGE_COUNT = 2;

    public static boolean isMatch(Song song) {
        if (song == null) return false;
        try {
            String title  = safe(song.displayTitle());
            String artist = safe(song.displayArtist());
            String album  = safe(song.album);
            // Fields are trimmed, joined with spaces and lowercased, so the Latin keys match in
            // any capitalisation; any exception counts as no match.
            String blob   = (title + " " + artist + " " + album).toLowerCase();

            // 命中 KEYS_ANY 任一即可
            for (String k : KEYS_ANY) {
                if (blob.contains(k)) return true;
            }
            // 歌手里出现"花花"也触发
            String artistLow = artist.toLowerCase();
            for (String k : KEYS_ARTIST_ONLY) {
                if (artistLow.contains(k)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** 返回随机图片索引（0~IMAGE_COUNT-1）*/
    public static int randomImageIndex() {
        // Math.random is below 1, so with IMAGE_COUNT 2 this yields 0 or 1; the check falls back
        // to 0 as a guard.
        int i = (int)(Math.random() * IMAGE_COUNT);
        if (i < 0 || i >= IMAGE_COUNT) i = 0;
        return i;
    }

    private static String safe(String s) {
        if (s == null) return "";
        return s.trim();
    }
}
