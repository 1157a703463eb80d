package com.melvitro.music.model;

/** 一行歌词：时间（毫秒）+ 文本，按时间排序。 */
public class LyricLine implements Comparable<LyricLine> {
    public long time;
    public String text;

    public LyricLine(long time, String text) {
        this.time = time;
        this.text = text;
    }

    @Override
    public int compareTo(LyricLine o) {
        return Long.compare(time, o.time);
    }
}
