/*
 * Describes one local video file as a serializable record with display helpers. The title falls
 * back to the file name minus its extension, fileName strips the directory, and resolution formats
 * width and height when both are known.
 */
package com.melvitro.music.model;

import java.io.Serializable;

/**
 * 一个本地视频文件。
 */
public class Video implements Serializable {
    private static final long serialVersionUID = 1L;

    public String path;
    public String title;
    public long duration;   // 毫秒
    public long size;        // 字节
    public String ext;       // 扩展名
    public int width;        // 宽度
    public int height;       // 高度
    public long id;

    public Video() {}

    public Video(String path, String title, long duration, long size, String ext) {
        this.path = path;
        this.title = title;
        this.duration = duration;
        this.size = size;
        this.ext = ext;
    }

    public String displayTitle() {
        if (title != null && title.trim().length() > 0) return title;
        if (path == null) return "未知视频";
        int slash = path.lastIndexOf('/');
        String s = slash >= 0 ? path.substring(slash + 1) : path;
        int dot = s.lastIndexOf('.');
        return dot > 0 ? s.substring(0, dot) : s;
    }

    public String fileName() {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    public String resolution() {
        // Both sides must be positive: 1920 and 1080 give "1920x1080", while a zero on either side
        // falls through to the unknown label.
        if (width > 0 && height > 0) return width + "x" + height;
        return "未知";
    }
}
