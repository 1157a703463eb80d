/*
 * Describes one local audio file as a serializable record and derives its display strings.
 * displayTitle falls back from the title to the file name without its extension, displayArtist
 * maps blank or unknown-style artists to a fixed label, and key joins the two. Equality and
 * hashing use only path, so two records for the same file compare equal whatever their metadata.
 */
package com.melvitro.music.model;

import java.io.Serializable;

/**
 * 一首本地音频。
 */
public class Song implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String path;      // 文件路径
    public String title;     // 显示标题
    public String artist;    // 显示歌手
    public String album;     // 专辑
    public String artUrl = ""; // 封面图片地址（可空）
    public long duration;    // 毫秒
    public long size;        // 字节
    public boolean encrypted; // 是否为加密格式
    public String ext;       // 扩展名

    public Song() {
    }

    public Song(String path, String title, String artist, String album,
                long duration, long size, boolean encrypted) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.encrypted = encrypted;
    }

    /** 列表 / 通知栏显示用标题；无标题时取文件名（去扩展名）。*/
    public String displayTitle() {
        if (title != null && title.trim().length() > 0) return title;
        if (path == null) return "未知歌曲";
        int slash = path.lastIndexOf('/');
        String s = slash >= 0 ? path.substring(slash + 1) : path;
        int dot = s.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole: "/music/.hidden" gives ".hidden",
        // while "/music/a.b.mp3" gives "a.b".
        return dot > 0 ? s.substring(0, dot) : s;
    }

    /** 列表 / 通知栏显示用歌手。*/
    public String displayArtist() {
        if (artist == null || artist.trim().length() == 0 || artist.equalsIgnoreCase("<unknown>")
                || artist.equalsIgnoreCase("unknown")) {
            return "未知歌手";
        }
        return artist;
    }

    /** 由标题和歌手组成的键。 */
    public String key() {
        return displayTitle() + "|" + displayArtist();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        Song s = (Song) o;
        // Two records that both have a null path are equal, which matches hashCode returning 0 for
        // a null path.
        if (path != null) return path.equals(s.path);
        return s.path == null;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}
