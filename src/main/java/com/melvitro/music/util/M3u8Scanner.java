/*
 * Decides whether a playlist file can be played and explains why when it cannot. check parses the
 * file with M3u8Parser and fills a Health record by testing each local segment file on disk.
 * findPlayable and worthListing filter files through check and the record's playable and ratio.
 */
package com.melvitro.music.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描目录下的 m3u8 文件，判断是否"可播放"，并给出诊断说明。
 */
public class M3u8Scanner {

    /** 播放健康度 */
    public static class Health {
        public int total = 0;          // segment 总数
        /**
         * After check runs, present, missing and empty add up to total; a null entry or a null URI
         * counts as missing.
         */
        public int present = 0;        // 本地存在且非空
        public int missing = 0;        // 本地缺失
        public int empty = 0;          // 存在但 0 字节
        public long bytes = 0;         // 累计字节
        public boolean encrypted = false;
        public String keyMethod = "";
        public boolean remote = false;

        /** 是否可播放（未加密，且为远程流或至少有一个分片在） */
        public boolean playable() {
            if (encrypted) return false;
            if (remote) return true;       // 远程流直接能播
            if (total == 0) return false;
            return present > 0;
        }

        /** 存在分片比例（0-1） */
        public float ratio() {
            if (total <= 0) return 0;
            // E.g. 3 of 4 segments present gives 0.75; empty files do not count as present.
            return (float) present / total;
        }

        /** 诊断文案 */
        public String diagnose() {
            // The checks run in a fixed order: encryption is reported even for a remote list, and
            // missing files outrank empty ones.
            if (encrypted) {
                return "该视频使用 " + keyMethod + " 加密，本播放器不解密。\n"
                        + "请用对应的官方客户端播放。";
            }
            if (remote) return "在线流媒体，将直接联网播放。";
            if (total == 0) return "播放列表里没有任何分片。";
            if (missing == total) {
                return "分片文件全部缺失（只下载到了播放列表，没有实际视频数据）。\n\n"
                        + "请重新下载，确保 m3u8 和 ts 分片在同一目录。";
            }
            if (missing > 0) {
                // With 10 segments and 3 missing, the text reports 70% remaining.
                return String.format(
                        "分片不完整：共 %d 个，缺失 %d 个（还有 %.0f%%）。\n\n"
                        + "缺失部分会播放中断，建议重新下载完整。",
                        total, missing, ratio() * 100);
            }
            if (empty > 0) {
                return String.format("有 %d 个分片是空文件（0 字节），可能是下载出错。", empty);
            }
            return String.format("分片完整：%d 个，共 %s。", present, VideoScanUtil.formatSize(bytes));
        }
    }

    /** 扫描一个 m3u8 文件 */
    public static Health check(File m3u8) {
        Health out = new Health();
        // Null, non-file and unparseable inputs return a zeroed Health, which playable() rejects.
        if (m3u8 == null || !m3u8.isFile()) return out;

        M3u8Parser.Playlist pl = M3u8Parser.parse(m3u8);
        if (pl == null) return out;

        out.encrypted = pl.encrypted;
        out.keyMethod = pl.keyMethod;
        out.remote = pl.isRemote();

        if (pl.segments.isEmpty()) return out;
        out.total = pl.segments.size();

        if (out.remote) {
            // 远程：没法在本地判断，假设可播
            out.present = out.total;
            return out;
        }

        for (M3u8Parser.Segment s : pl.segments) {
            if (s == null || s.uri == null) { out.missing++; continue; }
            File seg = new File(s.uri);
            if (!seg.exists()) { out.missing++; continue; }
            if (seg.length() <= 0) { out.empty++; continue; }
            out.present++;
            out.bytes += seg.length();
        }
        return out;
    }

    /** 扫描目录下所有可播放的 m3u8 */
    public static List<File> findPlayable(File dir) {
        List<File> out = new ArrayList<File>();
        if (dir == null || !dir.isDirectory()) return out;
        File[] kids = dir.listFiles();
        if (kids == null) return out;
        for (File f : kids) {
            if (f == null || !f.isFile()) continue;
            // Only direct children are scanned, and the extension test ignores case.
            if (!f.getName().toLowerCase().endsWith(".m3u8")) continue;
            Health h = check(f);
            if (h.playable()) out.add(f);
        }
        return out;
    }

    /** 判断 m3u8 是否值得列出：可播放且超过一半的分片存在 */
    public static boolean worthListing(File m3u8) {
        Health h = check(m3u8);
        // Strictly more than half: 2 of 4 present gives 0.5, which is not listed.
        return h.playable() && h.ratio() > 0.5f;
    }
}
