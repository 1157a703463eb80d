/*
 * Builds labelled credit rows for a song by merging two sources into one Info. The first source is
 * tags read from the local file with MediaMetadataRetriever. The second, when allowed and the
 * device is online, is a MusicBrainz recording search whose recording-level and work-level artist
 * relations are mapped to Chinese role labels. Every value goes through put, which merges repeats
 * under one label, so both sources share rows. get runs the local pass before the network pass,
 * and the two returned counts decide the sourceNote text.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.melvitro.music.model.Song;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌曲鸣谢（词 / 曲 / 编曲 / 演奏 等创作信息）。
 * <p>
 * 数据来源（两路合并）：
 * 1. 本地文件标签（MediaMetadataRetriever）：作曲 / 作词 / 专辑等；
 * 2. 在线联网：MusicBrainz 开放数据库，抓取
 *    作曲人 / 作词人 / 编曲 / 制作人 / 演奏者 等 "Music Credits"。
 */
public final class SongCredits {
    private static final String TAG = "SongCredits";

    /** 鸣谢条目：label + value */
    public static final class Row {
        public String label;
        public String value;
        Row(String label, String value) { this.label = label; this.value = value; }
    }

    public static final class Info {
        public final List<Row> rows = new ArrayList<>();
        /** 数据来源说明 */
        public String sourceNote = "";
        public boolean isEmpty() { return rows.isEmpty(); }
    }

    /**
     * 查询歌曲鸣谢，合并本地标签与在线信息。
     * @param context 上下文（判断网络）
     * @param song    当前歌曲
     * @param online  是否允许联网查询
     */
    public static Info get(Context context, Song song, boolean online) {
        Info info = new Info();
        if (song == null) return info;

        int fromLocal = fillFromLocal(info, song);
        int fromNet = 0;

        // The network pass runs only when the caller allows it and NetworkUtil reports a
        // connection. Otherwise fromNet stays 0, and the note falls through to the local-only or
        // empty case.
        if (online && NetworkUtil.isOnline(context)) {
            fromNet = fillFromMusicBrainz(info, song);
        }

        if (fromNet > 0 && fromLocal > 0) {
            info.sourceNote = "来源：MusicBrainz 开放数据库 + 本地文件标签";
        } else if (fromNet > 0) {
            info.sourceNote = "来源：MusicBrainz 开放数据库";
        } else if (fromLocal > 0) {
            // The suffix depends only on the online flag. For example, online=true with 3 local
            // rows and 0 network rows gives the local note plus the remark that the network source
            // has no record.
            info.sourceNote = "来源：本地文件标签" + (online ? "（网络源暂无该曲目记录）" : "");
        } else {
            info.sourceNote = "";
        }
        return info;
    }

    // ---------------- 本地标签 ----------------

    private static int fillFromLocal(Info info, Song song) {
        if (song.path == null || song.path.isEmpty()) return 0;
        if (song.path.startsWith("http")) return 0; // 网络流文件不做本地标签读取
        int count = 0;
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(song.path);
            count += put(info, "专辑", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            count += put(info, "专辑艺人", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
            count += put(info, "作曲", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
            count += put(info, "作词", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER));
            count += put(info, "年份", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            count += put(info, "流派", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            String disc = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            // A disc number of "0" counts as absent, so it produces no row.
            if (disc != null && !disc.isEmpty() && !"0".equals(disc)) {
                count += put(info, "唱片编号", disc);
            }
        } catch (Exception e) {
            Log.d(TAG, "读取本地标签失败: " + e.getMessage());
        } finally {
            // The retriever is released whether or not extraction failed. An error from release is
            // swallowed so that count is still returned.
            try { if (mmr != null) mmr.release(); } catch (Exception ignored) {}
        }
        return count;
    }

    // ---------------- 在线查询（MusicBrainz Music Credits） ----------------

    /**
     * 用 MusicBrainz 公开数据库抓取创作信息。
     * 按歌名+歌手搜录音，从 recording 及其 works 的 artist-relations 中抽取鸣谢。
     */
    private static int fillFromMusicBrainz(Info info, Song song) {
        String title = song.displayTitle();
        String artist = song.displayArtist();
        if (title == null || title.isEmpty()) return 0;

        try {
            // 搜录音，限定返回 1 条，并一次性带出 work 及其 artist-related 关系
            String q = "recording:\"" + title + "\"";
            // The artist clause is added only for a non-empty artist other than 未知歌手. Otherwise
            // the search uses the title alone.
            if (artist != null && !artist.isEmpty() && !"未知歌手".equals(artist)) {
                q += " AND artist:\"" + artist + "\"";
            }
            String url = "https://musicbrainz.org/ws/2/recording?query="
                    + URLEncoder.encode(q, "UTF-8")
                    + "&fmt=json&limit=1&inc=artist-rels+work-rels+work-level-rels";
            String json = NetworkUtil.get(url, null, 15000);
            // Any body not starting with '{' is treated as no result and yields 0 rows before
            // parsing.
            if (json == null || json.isEmpty() || json.charAt(0) != '{') return 0;

            JSONObject root = new JSONObject(json);
            JSONArray recs = root.optJSONArray("recordings");
            if (recs == null || recs.length() == 0) return 0;

            JSONObject rec = pickBest(recs, title, artist);
            if (rec == null) return 0;

            int added = 0;
            // 发行时间
            added += put(info, "发行年份", firstReleaseYear(rec));
            // 作品级鸣谢
            JSONArray work = rec.optJSONArray("work-relation-list");
            if (work != null) {
                for (int i = 0; i < work.length(); i++) {
                    JSONObject w = work.optJSONObject(i);
                    if (w == null) continue;
                    JSONObject wk = w.optJSONObject("work");
                    if (wk == null) continue;
                    added += put(info, "作品名", wk.optString("title", ""));
                    added += extractRelations(info, wk, true);
                }
            }
            // 录音级鸣谢
            added += extractRelations(info, rec, false);
            // added counts rows created plus rows extended. An exception anywhere returns 0, even
            // though rows already written stay in info.
            return added;
        } catch (Exception e) {
            Log.d(TAG, "MusicBrainz 失败: " + e.getMessage());
            return 0;
        }
    }

    /** MusicBrainz 关系类型关键字 → 显示标签 */
    private static final String[][] REL_MAP = new String[][]{
            {"composer", "作曲"}, {"lyricist", "作词"}, {"writer", "词曲"},
            {"arranger", "编曲"}, {"orchestrator", "管弦乐编配"},
            {"producer", "制作人"}, {"engineer", "录音师"},
            {"recording", "录音"}, {"mix", "混音师"}, {"mixing", "混音师"},
            {"mastering", "母带工程师"}, {"sound", "音效"},
            {"conductor", "指挥"}, {"performer", "表演者"}, {"vocal", "演唱"},
            {"instrument", "演奏"}, {"strings", "弦乐"}, {"guitar", "吉他"},
            {"bass", "贝斯"}, {"drums", "鼓手"}, {"keyboard", "键盘"}, {"piano", "钢琴"},
            {"remixer", "重混"}, {"editor", "编辑"}
    };

    /**
     * 从 artist-relation-list 里抽出作曲 / 作词 / 编曲 / 制作人 / 演奏等角色名字。
     * @param worksOnly 若为 true 只取作曲 / 作词 / 词曲 / 编曲 / 管弦乐编配关系
     */
    private static int extractRelations(Info info, JSONObject entity, boolean worksOnly) {
        JSONArray rels = entity.optJSONArray("artist-relation-list");
        if (rels == null) return 0;
        int added = 0;
        for (int i = 0; i < rels.length(); i++) {
            JSONObject r = rels.optJSONObject(i);
            if (r == null) continue;
            String type = r.optString("type", "");
            if (type.isEmpty()) continue;
            String label = null;
            String lower = type.toLowerCase();
            for (String[] m : REL_MAP) {
                if (lower.contains(m[0])) { label = m[1]; break; }
            }
            if (label == null) continue;
            if (worksOnly && !("作曲".equals(label) || "作词".equals(label)
                    || "词曲".equals(label) || "编曲".equals(label)
                    || "管弦乐编配".equals(label))) {
                continue;
            }
            JSONObject artist = r.optJSONObject("artist");
            String name = artist != null ? artist.optString("name", "") : "";
            if (name == null || name.isEmpty()) continue;
            added += put(info, label, name);
        }
        return added;
    }

    /**
     * Takes the first four characters of first-release-date, so "2003-05-01" gives "2003". A
     * shorter or missing date gives "", which put ignores.
     */
    private static String firstReleaseYear(JSONObject rec) {
        try {
            String d = rec.optString("first-release-date", "");
            if (d.length() >= 4) return d.substring(0, 4);
        } catch (Exception ignored) {}
        return "";
    }

    /** 在搜索结果里挑一条最匹配的录音：标题一致优先，否则取第一条 */
    private static JSONObject pickBest(JSONArray recs, String title, String artist) {
        String t = title == null ? "" : title.toLowerCase().trim();
        String ar = artist == null ? "" : artist.toLowerCase().trim();
        JSONObject best = null;
        int score = -1;
        for (int i = 0; i < recs.length(); i++) {
            JSONObject r = recs.optJSONObject(i);
            if (r == null) continue;
            String rt = r.optString("title", "").toLowerCase().trim();
            int s = 0;
            if (rt.equals(t)) s += 5;
            // A record scores 5 when its lowercased, trimmed title equals the song title, and 0
            // otherwise. The first 5 stops the scan; failing that, the first non-null record stays
            // best because 0 beats -1.
            if (s > score) { score = s; best = r; if (s >= 5) break; }
        }
        if (best == null) best = recs.optJSONObject(0);
        return best;
    }

    // ---------------- 公共写入工具 ----------------

    private static int put(Info info, String label, String value) {
        if (info == null || label == null || label.isEmpty()) return 0;
        if (value == null) return 0;
        value = value.trim();
        if (value.isEmpty() || "null".equals(value)) return 0;
        // 去重：同 label 已有则追加人名（不截断）
        for (Row row : info.rows) {
            if (row.label.equals(label)) {
                if (!row.value.contains(value)) {
                    row.value = row.value + "、" + value;
                    return 1;
                }
                return 0;
            }
        }
        info.rows.add(new Row(label, value));
        return 1;
    }
}
