/*
 * Finds lyrics for a song in one of three ways and returns them in a Result: web search, a pasted
 * LRC text, or speech recognition of the song's vocal parts. Web search builds search phrases from
 * the cleaned title and artist, sends them to SearchEngine, fetches only pages on known lyric
 * sites, and parses each page with extractLyric. Audio recognition runs only when the device is
 * online, the web search found nothing and AsrEngine reports a configured service. It then decodes
 * the whole track, finds voiced spans by frame energy and zero-crossing rate, sends up to six
 * clips of up to 30 seconds, and merges the returned lines. Every method is static and keeps no
 * state between calls.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.melvitro.music.model.LyricLine;
import com.melvitro.music.model.Song;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词获取引擎：
 * 1) 从音频按帧计算能量 + 过零率，粗分人声段（VAD）；
 * 2) 联网：多条候选搜索词并搜 → 抓取候选歌词站页面 → 解析 LRC 或歌词文本；
 * 3) 音频识别：全网检索未命中且已配置识别服务时，将人声段发给用户配置的接口转写；
 * 4) 支持手动粘贴 LRC。
 */
public class LyricEngine {

    /**
     * Public message for callers; recognize writes the same text into Result.note when the device
     * is offline.
     */
    public static final String OFFLINE_MSG = "音频识别需要联网，当前无网络\n（全网检索可用，但音频识别不可用）";

    private static final String TAG = "LyricEngine";

    // 清洗文件名时剥离的常见噪音词
    private static final String[] NOISE = new String[]{
            "版", "版本", "改编", "翻唱", "翻唱版", "原唱", "伴奏", "纯音乐", "remix", "cover",
            "live", "现场", "现场版", "演唱会", "跨年", "dj", "dj版", "抖音", "快手", "搞笑",
            "恶搞", "鬼畜", "沙雕", "英文版", "中文版", "日语版", "粤语版", "国语版", "钢琴版",
            "吉他版", "女生版", "男生版", "童声", "清唱", "无词", "完整版", "高清", "官方",
            "mv", "官方mv", "音频"
    };

    private static final String[] ENGINE_NAMES = SearchEngine.engineNames();

    // 歌词页候选 host（用来提取 LRC）
    private static final String[] LYRIC_HOSTS = new String[]{
            "lrcgc", "5sing", "genius", "azlyrics", "lyrics.com", "musixmatch", "mojim",
            "cnlyric", "geci", "music.163", "y.qq", "kugou", "kuwo", "xiami", "lrclib"
    };

    /**
     * Outcome of one lookup. Callers check ok first, and then offline or needConfig to tell a
     * failed lookup from one that cannot run. lines is never null, since it starts as an empty
     * list.
     */
    public static class Result {
        public List<LyricLine> lines = new ArrayList<>();
        public String via = "";          // "auto" 全网检索 / "audio" 音频识别 / "manual" 手动 / ""
        /**
         * Human-readable origin label (site host, "手动添加" or the provider name), filled in only on
         * success.
         */
        public String source = "";
        public boolean ok = false;
        /**
         * Status or failure text meant for display; set on most return paths, including successful
         * ones.
         */
        public String note = "";
        /**
         * Count of merged voiced spans found by vadOnPcm; only recognizeByAudio sets it, and it
         * can exceed the number of clips actually sent.
         */
        public int vocalSegments = 0;

        /** 用户离线（全网检索可用但音频识别不可用） */
        public boolean offline = false;
        /** 全网检索未命中，且未配置语音识别服务 */
        public boolean needConfig = false;
        /** 是否走了"将音频发送至识别服务"的手段（告知用户实情） */
        public boolean usedAsr = false;
    }

    /** 用浏览器 UA 抓取页面，失败返回 null */
    private static String fetchPage(String url) {
        // Passes 12000 as the timeout argument; any exception becomes null, which callers treat
        // like an empty page.
        try {
            return com.melvitro.music.util.NetworkUtil.getWithUa(url, 12000);
        } catch (Exception e) {
            return null;
        }
    }

    /** 清洗歌名（从文件名到搜索关键词） */
    public static String cleanTitle(String raw) {
        if (raw == null) return "";
        String t = raw.trim();
        // 去扩展名（最后一个点后 ≤5 字符才认为是扩展名）
        int dot = t.lastIndexOf('.');
        // Only a dot in the last five characters counts as an extension: "Song.mp3" loses ".mp3",
        // but in "v1.2 remix" the dot sits 8 characters from the end, so it is kept.
        if (dot > 0 && t.length() - dot <= 5) t = t.substring(0, dot);
        // 取最后一个「 - 」后的部分（常见 歌手-歌名）
        int dash = t.lastIndexOf(" - ");
        // "Artist - Song (Live).mp3" becomes "Song (Live)" here; dash > 0 keeps a title that
        // starts with " - ".
        if (dash > 0) t = t.substring(dash + 3).trim();
        // 再取最后一个「-」后的部分
        int h = t.lastIndexOf("-");
        // h < length-1 ignores a trailing hyphen, so "Song-" is not cut down to nothing.
        if (h > 0 && h < t.length() - 1) {
            String tail = t.substring(h + 1).trim();
            if (!tail.isEmpty()) t = tail;
        }
        // 去「【...】」「(...)」「[...]」里的内容（括号里的常为标注/版本）
        t = t.replaceAll("[（(【\\[][^）)】\\]]*[）)】\\]]", "").trim();
        // 多轮去除常见尾缀噪音词
        for (int round = 0; round < 6; round++) {
            // Each round strips at most one suffix, and the first matching entry in NOISE order
            // wins. For "Song现场版", "版" is cut first, giving "Song现场", and the next round cuts
            // "现场", giving "Song". The length check keeps a title that is exactly a noise word,
            // such as "live".
            String lower = t.toLowerCase(Locale.US);
            boolean cut = false;
            for (String n : NOISE) {
                if (lower.endsWith(n) && t.length() > n.length()) {
                    t = t.substring(0, t.length() - n.length()).trim();
                    cut = true;
                    break;
                }
            }
            if (!cut) break;
        }
        return t.trim();
    }

    /** 生成多条候选搜索词（原名、清洗、带歌手等） */
    public static List<String> candidateQueries(Song song) {
        // The queries go from most specific to least, and autoSearch tries them in this order, so
        // the earlier ones use up the engine budget first.
        List<String> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        String rawTitle = song.title == null ? "" : song.title.trim();
        String artist = song.artist == null ? "" : song.artist.trim();
        String cleaned = cleanTitle(rawTitle);

        // With an empty artist this becomes "title " and addQ trims it to the same string as the
        // raw title query; the set then drops the later duplicate.
        addQ(out, seen, rawTitle + " " + artist);        // 原名+歌手
        addQ(out, seen, cleaned + " " + artist);         // 清洗名+歌手
        addQ(out, seen, rawTitle);                       // 原名
        addQ(out, seen, cleaned);                        // 清洗名
        // The cleaned query with "歌词" is added only when cleaning changed something; otherwise it
        // would repeat the raw one on the next line.
        if (!cleaned.equals(rawTitle)) addQ(out, seen, cleaned + " 歌词");
        addQ(out, seen, rawTitle + " 歌词");
        if (!artist.isEmpty()) addQ(out, seen, artist + " " + cleaned);
        return out;
    }

    /**
     * Trims the query and collapses whitespace runs before the duplicate check, so "A  B" and "A
     * B" count as one query; empty queries are dropped.
     */
    private static void addQ(List<String> out, Set<String> seen, String q) {
        q = q == null ? "" : q.trim().replaceAll("\\s+", " ");
        if (!q.isEmpty() && !seen.contains(q)) { seen.add(q); out.add(q); }
    }

    /**
     * 全网检索定位歌词。
     * 流程：多条候选搜索词 × 多页 → 抓取歌词页（限定候选 host）→ 解析 LRC。
     */
    public static Result autoSearch(Song song) {
        Result res = new Result();
        res.via = "auto";
        if (song == null) { res.note = "没有歌曲信息"; return res; }

        List<String> qs = candidateQueries(song);
        String cleaned = cleanTitle(song.title == null ? "" : song.title);
        // 拼入更多搜索词
        for (String q : SearchEngine.queries(song.title, song.artist, "歌词")) {
            // Uses a linear contains check on the list, so extra queries from SearchEngine keep
            // their order and are skipped if the same text is already present.
            if (!qs.contains(q)) qs.add(q);
        }
        for (String q : SearchEngine.cleanedQueries(song.title, song.artist, "歌词", cleaned)) {
            if (!qs.contains(q)) qs.add(q);
        }
        // Can only happen when the title and artist yield no text and SearchEngine adds no query
        // either.
        if (qs.isEmpty()) { res.note = "无法从文件名推断曲名"; return res; }

        // The budget counts engine requests across all queries: each query asks up to three
        // engines at once (SearchEngine.search takes a number of engines, not a page), so at most
        // five queries reach the search engines.
        int budget = 14;
        // Queries after the budget runs out are never searched, which is why the order set by
        // candidateQueries matters.
        for (String q : qs) {
            if (budget <= 0) break;
            int engines = Math.min(3, budget);
            budget -= engines;
            List<String> urls = SearchEngine.search(q, engines);
            if (urls.isEmpty()) continue;
            for (String u : urls) {
                // Stops at the first page that yields at least two lines; later URLs and queries
                // are not fetched.
                if (!isLyricHost(u)) continue;           // 只看候选歌词站，省无效请求
                String html = fetchPage(u);
                if (html == null || html.isEmpty()) continue;
                List<LyricLine> lines = extractLyric(html);
                if (lines != null && lines.size() >= 2) {
                    res.lines = lines;
                    res.ok = true;
                    // source uses SearchEngine's host parser, while note uses the local hostOf.
                    res.source = "网页检索（" + SearchEngine.hostOf(u) + "）";
                    res.note = "命中 " + hostOf(u);
                    return res;
                }
            }
        }
        res.note = "全网检索未找到可解析的歌词";
        return res;
    }

    /**
     * Plain substring test on the whole lowercased URL, so a listed name anywhere in the path or
     * query also matches, not just in the host.
     */
    private static boolean isLyricHost(String u) {
        if (u == null) return false;
        String l = u.toLowerCase(Locale.US);
        for (String h : LYRIC_HOSTS) if (l.contains(h)) return true;
        return false;
    }

    private static String hostOf(String u) {
        try {
            String x = u.replaceFirst("https?://", "");
            int s = x.indexOf('/');
            return s > 0 ? x.substring(0, s) : x;
        } catch (Exception e) { return u; }
    }

    /**
     * 从 HTML/文本里提取 LRC 歌词行。
     * 策略：① 优先 [mm:ss.xx]content 行 → 直接返回；② 否则把 HTML 去标签，按行筛出像歌词的行（网页检索歌词兜底）。
     */
    public static List<LyricLine> extractLyric(String html) {
        if (html == null) return null;
        // ① 标准 LRC 时间标签优先
        List<LyricLine> lrc = new ArrayList<>();
        // Accepts one- or two-digit minutes, two-digit seconds and an optional 1–3 digit fraction
        // after "." or ":". The text is capped at 80 characters and cannot contain brackets, so
        // for "[00:10][00:20]text" only the last tag captures text.
        Pattern p = Pattern.compile("\\[(\\d{1,2}):(\\d{2})(?:[.:](\\d{1,3}))?\\]([^\\[\\]\\n]{0,80})");
        Matcher m = p.matcher(html);
        while (m.find()) {
            try {
                int mm = Integer.parseInt(m.group(1));
                int ss = Integer.parseInt(m.group(2));
                int ms = 0;
                // The fraction is right-padded to three digits as a decimal: "[01:23.45]" gives
                // 60000 + 23000 + 450 = 83450 ms, and ".5" gives 500 ms.
                if (m.group(3) != null) { String s = m.group(3); while (s.length() < 3) s += "0"; ms = Integer.parseInt(s.substring(0,3)); }
                String text = m.group(4).trim();
                // Drops tag-only lines and any text longer than 60 characters.
                if (text.isEmpty() || text.length() > 60) continue;
                lrc.add(new LyricLine(mm * 60000L + ss * 1000L + ms, text));
            } catch (Exception ignored) {}
        }
        // Needs at least three timed lines before it trusts LRC mode; fewer are discarded and the
        // plain-text fallback runs instead.
        if (lrc.size() >= 3) { sortAndDedup(lrc); return lrc; }

        // ② 没有 LRC：把 HTML 当文本，按行找像歌词的行
        lrc.clear();
        String text = html;
        // 去 script/style
        text = text.replaceAll("(?is)<script.*?</script>", " ");
        text = text.replaceAll("(?is)<style.*?</style>", " ");
        // 去标签但保留换行
        text = text.replaceAll("(?s)<[^>]+>", "\n");
        // 解码常见实体
        text = text.replaceAll("&nbsp;", " ").replaceAll("&amp;", "&").replaceAll("&quot;", "\"").replaceAll("&#39;", "'");
        // Holds the current run of consecutive lyric-like lines. Any other line resets the run
        // unless it already has four or more, in which case scanning stops.
        List<String> candidate = new ArrayList<>();
        int cons = 0;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.length() >= 1 && line.length() <= 40 && looksLikeLyric(line)) {
                candidate.add(line);
                // A run is capped at 40 lines.
                if (++cons >= 40) break;
            } else {
                // 已积累一段歌词后遇到非歌词就停，否则重新积累
                if (cons >= 4) break;
                candidate.clear();
                cons = 0;
            }
        }
        // A run of four or more is returned with every time set to 0, so these lines carry no
        // timing. A shorter run, or no run at all, returns null.
        if (cons >= 4) {
            for (String l : candidate) lrc.add(new LyricLine(0, l));
            return lrc;
        }
        return null;
    }

    /**
     * Counts CJK Unified Ideographs (U+4E00–U+9FFF) and other letters; digits and punctuation
     * count for neither. Two Han characters are enough, while Latin text needs eight letters:
     * "Hello world" passes with 10, "Home" fails with 4.
     */
    private static boolean looksLikeLyric(String line) {
        if (line == null) return false;
        String t = line.trim();
        if (t.length() < 1 || t.length() > 40) return false;
        int zh = 0, other = 0;
        for (char c : t.toCharArray()) {
            if (c >= 0x4e00 && c <= 0x9fff) zh++;
            else if (Character.isLetter(c)) other++;
        }
        return zh >= 2 || other >= 8;
    }

    /**
     * Sorts by LyricLine's own ordering, then drops a line only when its text equals the line just
     * before it, so a chorus repeated later is kept. The list is refilled in place, so callers
     * keep the same list object.
     */
    private static void sortAndDedup(List<LyricLine> lines) {
        Collections.sort(lines);
        List<LyricLine> out = new ArrayList<>();
        String last = null;
        for (LyricLine l : lines) {
            if (last != null && last.equals(l.text)) continue;
            out.add(l); last = l.text;
        }
        lines.clear(); lines.addAll(out);
    }

    /** 手动 LRC：可带时间戳 [mm:ss.xx]content，或纯文本（无时间戳将均分） */
    public static Result fromManual(String lrc) {
        Result res = new Result();
        res.via = "manual";
        if (lrc == null || lrc.trim().isEmpty()) { res.note = "内容为空"; return res; }
        List<LyricLine> lines = new ArrayList<>();
        // Unlike the web pattern, this one has no length cap, and find uses only the first tag on
        // each line. Tags without digits, such as "[ar:...]", fall to the untimed branch and are
        // kept as text.
        Pattern p = Pattern.compile("\\[(\\d{1,2}):(\\d{2})(?:[.:](\\d{1,3}))?\\](.*)");
        for (String line : lrc.split("\n")) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                try {
                    int mm = Integer.parseInt(m.group(1));
                    int ss = Integer.parseInt(m.group(2));
                    int ms = 0;
                    if (m.group(3) != null) { String s = m.group(3); while (s.length() < 3) s += "0"; ms = Integer.parseInt(s.substring(0,3)); }
                    String text = m.group(4).trim();
                    if (!text.isEmpty()) lines.add(new LyricLine(mm * 60000L + ss * 1000L + ms, text));
                } catch (Exception ignored) {}
            } else {
                // 没时间戳的行：占位时间 0（之后均分）
                String text = line.trim();
                if (!text.isEmpty()) lines.add(new LyricLine(0, text));
            }
        }
        if (lines.isEmpty()) { res.note = "没有解析出歌词行"; return res; }
        // 没有任何时间戳：用均匀节奏排版（约 4 秒一行），避免挤在起点。
        boolean needSpread = true;
        // Spreading applies only when every line has time 0, which includes a paste where every
        // tag is [00:00].
        for (LyricLine l : lines) if (l.time != 0) { needSpread = false; break; }
        // With a 4000 ms step, lines get times 0, 4000, 8000 and so on.
        if (needSpread) {
            spreadEvenly(lines, 4000);
            res.note = "已按均匀节奏排版";
        } else sortAndDedup(lines);
        res.lines = lines;
        res.ok = true;
        res.source = "手动添加";
        return res;
    }

    /** 按固定间隔（毫秒/行）从 0 开始重新排时间 */
    public static void spreadEvenly(List<LyricLine> lines, long stepMs) {
        // Overwrites each line's time in place in list order; a null list is ignored and an empty
        // one is left as is.
        if (lines == null) return;
        long t = 0;
        for (LyricLine l : lines) { l.time = t; t += stepMs; }
    }

    /* ==================== 人声段探测（VAD）+ 识别 ==================== */

    /** 人声段：时间段（毫秒） */
    public static class VocalSegment {
        /**
         * Millisecond offsets from the start of the decoded stream, counted in 50 ms frames.
         */
        public long startMs, endMs;
    }

    /**
     * 用 MediaCodec 解码音频，按帧做短时能量 + 过零率粗分人声段。
     * 只检测前 maxMs 毫秒（≤0 表示不限）。返回人声段列表。
     */
    public static List<VocalSegment> detectVocal(String path, int maxMs) {
        List<VocalSegment> segs = new ArrayList<>();
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int audioIndex = selectAudioTrack(extractor);
            if (audioIndex < 0) return segs;
            extractor.selectTrack(audioIndex);
            MediaFormat fmt = extractor.getTrackFormat(audioIndex);
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            if (mime == null || !mime.startsWith("audio/")) return segs;

            // Falls back to 44100 Hz and one channel when the format omits them.
            int sampleRate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            long durUs = fmt.containsKey(MediaFormat.KEY_DURATION) ? fmt.getLong(MediaFormat.KEY_DURATION) : 0;

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(fmt, null, null, 0);
            codec.start();

            // maxMs <= 0 means no limit; a known track duration then caps the scan anyway.
            long maxUs = maxMs > 0 ? maxMs * 1000L : Long.MAX_VALUE;
            if (durUs > 0) maxUs = Math.min(maxUs, durUs);

            long frameMs = 50L; // 每帧 50ms
            // At the 44100 Hz default, used when the format omits a rate, a frame is 2205 samples
            // per channel. Interleaved channels multiply the samples in a frame.
            int channels = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            // Stereo at 44100 Hz gives 2205 × 2 = 4410 interleaved shorts per frame, so one frame
            // still covers 50 ms and frame index × 50 gives its start time.
            int hop = sampleRate / 20 * Math.max(1, channels); // 每帧采样数（约 50ms）
            List<Double> energies = new ArrayList<>();
            List<Double> zcrs = new ArrayList<>();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean outputDone = false;
            // 累积不足一帧时的残余样本
            short[] residual = new short[0];
            // Holds the presentation time of the last decoded buffer; the loop stops once it
            // reaches maxUs, even before end of stream.
            long lastPts = 0;

            // Each pass feeds at most one input buffer and drains at most one output buffer, each
            // with a 10 ms wait, until the output reports end of stream or the time cap is
            // reached.
            while (!outputDone && lastPts < maxUs) {
                int inIdx = codec.dequeueInputBuffer(10000);
                if (inIdx >= 0) {
                    ByteBuffer buf = codec.getInputBuffer(inIdx);
                    if (buf != null) {
                        int size = extractor.readSampleData(buf, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged end of stream is queued to let the decoder flush.
                        if (size < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            codec.queueInputBuffer(inIdx, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIdx = codec.dequeueOutputBuffer(info, 10000);
                if (outIdx >= 0) {
                    // The flag is read before the size check because the final buffer can carry
                    // both audio and the end flag.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                    if (info.size > 0) {
                        ByteBuffer out = codec.getOutputBuffer(outIdx);
                        if (out != null) {
                            // Reads the decoder output as 16-bit little-endian samples, two bytes
                            // each.
                            short[] pcm = new short[info.size / 2];
                            out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                            // Samples left over from the previous buffer go in front, so frames
                            // can span buffer boundaries and no samples are dropped.
                            short[] combined = new short[residual.length + pcm.length];
                            System.arraycopy(residual, 0, combined, 0, residual.length);
                            System.arraycopy(pcm, 0, combined, residual.length, pcm.length);
                            // 按帧分析
                            int pos = 0;
                            while (pos + hop <= combined.length) {
                                double energy = 0, zcr = 0;
                                for (int i = 0; i < hop; i++) {
                                    double v = combined[pos + i] / 32768.0;
                                    energy += v * v;
                                    // A zero crossing is a sign change between neighbouring
                                    // samples, with 0 counted as positive.
                                    if (i > 0) {
                                        double p = combined[pos + i - 1] / 32768.0;
                                        if ((v >= 0 && p < 0) || (v < 0 && p >= 0)) zcr++;
                                    }
                                }
                                // Both values are averaged per sample, so the thresholds do not
                                // depend on frame length.
                                energy /= hop;
                                zcr /= hop;
                                energies.add(energy);
                                zcrs.add(zcr);
                                pos += hop;
                            }
                            // 残余
                            residual = new short[combined.length - pos];
                            // Keeps fewer than hop samples for the next buffer.
                            System.arraycopy(combined, pos, residual, 0, residual.length);
                            lastPts = info.presentationTimeUs;
                        }
                    }
                    // Every dequeued output buffer is released, including empty and end-of-stream
                    // ones, so the codec does not run out of buffers.
                    codec.releaseOutputBuffer(outIdx, false);
                }
            }

            // Fewer than 10 frames (under 500 ms of analysed audio) gives no segments.
            if (energies.size() < 10) return segs;
            // 阈值：能量高于 均值 + 0.6 倍标准差，且过零率低于 0.35
            double meanE = 0;
            for (double e : energies) meanE += e;
            meanE /= energies.size();
            double stdE = 0;
            for (double e : energies) stdE += (e - meanE) * (e - meanE);
            stdE = Math.sqrt(stdE / energies.size());
            // The threshold adapts to each track. With mean 0.01 and standard deviation 0.005, a
            // frame needs energy above 0.013.
            double thrE = meanE + stdE * 0.6;
            // Reached only when every frame has zero energy; the fallback is then also 0, so no
            // frame is voiced.
            if (thrE <= 0) thrE = meanE * 1.5;

            long segStart = -1;
            for (int i = 0; i < energies.size(); i++) {
                // A low zero-crossing rate is also required, so loud noise-like frames with many
                // sign changes do not count as voice.
                boolean voiced = energies.get(i) > thrE && zcrs.get(i) < 0.35;
                if (voiced && segStart < 0) segStart = i * frameMs;
                else if (!voiced && segStart >= 0) {
                    long segEnd = i * frameMs;
                    // Closed segments shorter than 400 ms (eight frames) are dropped.
                    if (segEnd - segStart >= 400) {
                        VocalSegment s = new VocalSegment();
                        s.startMs = segStart;
                        s.endMs = segEnd;
                        segs.add(s);
                    }
                    segStart = -1;
                }
            }
            // A segment still open at the end is closed at the last frame with no length check.
            if (segStart >= 0) {
                VocalSegment s = new VocalSegment();
                s.startMs = segStart;
                s.endMs = energies.size() * frameMs;
                segs.add(s);
            }
        } catch (Exception e) {
            // On failure the segments are built only after decoding finishes, so usually an empty
            // list is returned.
            Log.d(TAG, "VAD 失败: " + e.getMessage());
        } finally {
            // Stops and releases the codec and the extractor on every path; errors during cleanup
            // are ignored.
            try { if (codec != null) { codec.stop(); codec.release(); } } catch (Exception ignored) {}
            try { if (extractor != null) extractor.release(); } catch (Exception ignored) {}
        }
        return segs;
    }

    /**
     * Returns the first track whose MIME type starts with "audio/", or -1.
     */
    private static int selectAudioTrack(MediaExtractor e) {
        for (int i = 0; i < e.getTrackCount(); i++) {
            MediaFormat f = e.getTrackFormat(i);
            String m = f.getString(MediaFormat.KEY_MIME);
            if (m != null && m.startsWith("audio/")) return i;
        }
        return -1;
    }

    /**
     * 音频识别：
     * - 离线：不可用（无法发送音频），明确告知用户；
     * - 在线：先全网检索，命中则直接返回；
     * - 未命中且未配置识别服务：提示用户去「设置 → 语音识别服务」配置，不擅自发送音频；
     * - 未命中且已配置：发送音频给用户自配的接口识别。
     */
    public static Result recognize(Context ctx, Song song) {
        Result res = new Result();
        res.via = "audio";
        if (song == null || song.path == null) { res.note = "没有正在播放的音频"; return res; }
        // 离线：音频识别不可用
        if (!com.melvitro.music.util.NetworkUtil.isOnline(ctx)) {
            // Checked before anything else, so an offline call returns without searching or
            // decoding.
            res.offline = true;
            res.note = "音频识别需要联网，当前无网络\n（全网检索可用，但音频识别不可用）";
            return res;
        }
        // 在线：先全网检索，没有则看识别服务是否配置
        Result searched = autoSearch(song);
        // A successful web result is copied with usedAsr false, so no audio leaves the device.
        if (searched.ok && searched.lines != null && !searched.lines.isEmpty()) {
            res.lines = searched.lines;
            res.ok = true;
            res.usedAsr = false;
            res.source = searched.source;
            res.note = "全网检索已命中，无需音频识别";
            return res;
        }
        // Returns needConfig instead of sending audio when no service is set up.
        if (!AsrEngine.configured(ctx)) {
            res.needConfig = true;
            res.note = "全网检索未找到歌词。\n语音识别需先在「设置 → 语音识别服务」配置自己的接口。";
            return res;
        }
        // 已配置：发送音频给用户的接口识别
        return recognizeByAudio(ctx, song);
    }

    /** 音频识别：解码音频 → 人声分段 → 每段发给用户配置的识别接口。 */
    private static Result recognizeByAudio(Context ctx, Song song) {
        Result res = new Result();
        res.via = "audio";
        res.usedAsr = true;
        // The rest of the method treats these samples as 16 kHz mono; 8000 samples is half a
        // second.
        short[] pcm = AudioCapture.decodeRange(song.path, 0, -1); // 整首
        if (pcm == null || pcm.length < 8000) { res.note = "音频解码失败，无法识别"; return res; }
        // 预处理：提高嘈杂音频的识别率
        pcm = AudioCapture.enhance(pcm, 16000);
        // Spans come back in milliseconds, already merged across gaps under 800 ms.
        List<long[]> vocal = vadOnPcm(pcm, 16000);
        if (vocal.isEmpty()) { res.note = "未检出人声（可能是纯音乐或伴奏）"; return res; }
        res.vocalSegments = vocal.size();
        List<LyricLine> lines = new ArrayList<>();
        int sent = 0, failed = 0;
        String failMsg = "";
        for (long[] seg : vocal) {
            // The limit of six is shared across all spans, so late vocal spans may never be sent.
            if (sent >= 6) break; // 限制请求数，避免大量调用
            // Converts milliseconds to sample indexes: a span starting at 12500 ms starts at
            // sample 200000.
            int a = (int) (seg[0] * 16000 / 1000), b = (int) (seg[1] * 16000 / 1000);
            if (a < 0) a = 0; if (b > pcm.length) b = pcm.length;
            // Spans shorter than 4000 samples (250 ms) are skipped.
            if (b - a < 4000) continue;
            // 每段最长约 30 秒，尽量在静音点切
            int maxSamples = 30 * 16000;
            // Cuts a long span into clips of up to 480000 samples (30 s). Leftover pieces under
            // 8000 samples are dropped.
            while (a < b && sent < 6) {
                int clen = Math.min(maxSamples, b - a); // 尽量长段
                if (clen < 8000) break;
                int cut = a + clen;
                // Only clips that end before the span end are shortened. For a = 0 and b = 600000,
                // cut is 480000; a silence point at 470000 lies between 4000 and 476000, so the
                // clip is 470000 samples long and the next one starts there.
                if (cut < b) { // 边界对齐静音点：静音点需离段首、段尾都留出余量才缩短
                    int slack = 4000;
                    int sil = AudioCapture.findSilencePoint(pcm, a, cut, 16000);
                    if (sil > a + 4000 && sil < cut - slack) clen = sil - a;
                }
                short[] chunk = new short[clen];
                System.arraycopy(pcm, a, chunk, 0, clen);
                // Clip start and length in milliseconds let AsrEngine.toLines place the returned
                // text on the song's timeline.
                long startMs = a * 1000L / 16000, lenMs = clen * 1000L / 16000;
                byte[] wav = AudioCapture.toWav(chunk, 16000);
                // A clip whose WAV encoding fails is skipped without using up one of the six
                // requests.
                if (wav == null) { a += clen; continue; }
                AsrEngine.Result ar = AsrEngine.recognize(ctx, wav);
                sent++;
                if (ar.ok && ar.text != null && !ar.text.trim().isEmpty()) {
                    lines.addAll(AsrEngine.toLines(ar.text, startMs, lenMs));
                } else {
                    failed++;
                    // Keeps only the most recent failure note for the final message.
                    if (ar.note != null && !ar.note.isEmpty()) failMsg = ar.note;
                }
                a += clen;
            }
        }
        // The failure text appears only when nothing at all was recognised; partial failures are
        // reported in the success note instead.
        if (lines.isEmpty()) { res.note = failed > 0 ? ("识别失败：" + failMsg) : "未识别出内容"; return res; }
        sortAndDedup(lines);
        // Runs after sorting, so each line is compared only with lines earlier in time.
        unifyRepeats(lines);
        res.lines = lines;
        res.ok = true;
        res.source = AsrEngine.providerName(ctx);
        res.note = "音频识别完成（" + (sent - failed) + " 段成功" +
                (failed > 0 ? "，" + failed + " 段失败" : "") + "，" + res.vocalSegments + " 段人声）";
        return res;
    }

    /**
     * 对 16-bit 单声道 PCM 做人声段 VAD（同 detectVocal 的能量+过零率判定，相邻段合并）。
     * @return 人声段列表（毫秒）
     */
    public static List<long[]> vadOnPcm(short[] pcm, int sampleRate) {
        // Expects 16-bit mono samples at sampleRate. It uses the same features and threshold as
        // detectVocal, but needs 500 ms for a closed segment and merges nearby segments.
        List<long[]> segs = new ArrayList<>();
        if (pcm == null || sampleRate <= 0) return segs;
        long frameMs = 50L;
        int hop = sampleRate / 20; // 50ms
        // Needs at least ten whole frames; samples after the last whole frame are ignored.
        if (hop < 1 || pcm.length < hop * 10) return segs;
        int frames = pcm.length / hop;
        double[] energies = new double[frames], zcrs = new double[frames];
        for (int f = 0; f < frames; f++) {
            double e = 0, zcr = 0;
            for (int i = 0; i < hop; i++) {
                double v = pcm[f * hop + i] / 32768.0;
                e += v * v;
                if (i > 0) {
                    double p = pcm[f * hop + i - 1] / 32768.0;
                    if ((v >= 0 && p < 0) || (v < 0 && p >= 0)) zcr++;
                }
            }
            energies[f] = e / hop;
            zcrs[f] = zcr / hop;
        }
        double meanE = 0;
        for (double v : energies) meanE += v;
        meanE /= frames;
        double stdE = 0;
        for (double v : energies) stdE += (v - meanE) * (v - meanE);
        stdE = Math.sqrt(stdE / frames);
        double thr = meanE + stdE * 0.6;
        if (thr <= 0) thr = meanE * 1.5;
        long segStart = -1;
        for (int f = 0; f < frames; f++) {
            boolean voiced = energies[f] > thr && zcrs[f] < 0.35;
            if (voiced && segStart < 0) segStart = f * frameMs;
            else if (!voiced && segStart >= 0) {
                long segEnd = f * frameMs;
                // Segments arrive in time order, so mergeOrAdd needs to compare only with the last
                // one.
                if (segEnd - segStart >= 500) mergeOrAdd(segs, segStart, segEnd);
                segStart = -1;
            }
        }
        // A segment still open at the end runs to the last whole frame and skips the 500 ms
        // minimum.
        if (segStart >= 0) mergeOrAdd(segs, segStart, frames * frameMs);
        return segs;
    }

    /** 把识别结果中明显重复的行归一（相似度高者统一为先出现的文本） */
    private static void unifyRepeats(List<LyricLine> lines) {
        if (lines == null || lines.size() < 2) return;
        for (int i = 1; i < lines.size(); i++) {
            String ti = lines.get(i).text;
            // Texts under four characters are never changed and never used as a target.
            if (ti == null || ti.length() < 4) continue;
            for (int j = 0; j < i; j++) {
                String tj = lines.get(j).text;
                if (tj == null || tj.length() < 4) continue;
                double sim = similarity(tj, ti);
                // Takes the text of the first earlier line that is similar enough; earlier lines
                // may already have been changed, so a chain of near repeats all ends up with one
                // text.
                if (sim >= 0.75) { lines.get(i).text = tj; break; }
            }
        }
    }

    /** LCS 相似度 [0,1] */
    private static double similarity(String a, String b) {
        if (a == null || b == null) return 0;
        if (a.equals(b)) return 1.0;
        int m = a.length(), n = b.length();
        if (m == 0 || n == 0) return 0;
        // If the shorter string is under half the longer one's length, it returns 0 without
        // running the table, which is sized (m+1)×(n+1).
        if (Math.min(m, n) * 2 < Math.max(m, n)) return 0;
        int[][] dp = new int[m + 1][n + 1];
        for (int i = 1; i <= m; i++)
            for (int j = 1; j <= n; j++)
                dp[i][j] = a.charAt(i - 1) == b.charAt(j - 1) ? dp[i - 1][j - 1] + 1 : Math.max(dp[i - 1][j], dp[i][j - 1]);
        // Common subsequence length divided by the longer length: "abcd" and "abed" share "abd",
        // so 3/4 = 0.75, which just meets the threshold in unifyRepeats.
        return (double) dp[m][n] / Math.max(m, n);
    }

    private static void mergeOrAdd(List<long[]> segs, long start, long end) {
        if (!segs.isEmpty()) {
            long[] last = segs.get(segs.size() - 1);
            // A gap under 800 ms joins the new span to the last one. For [1000,2000] then
            // [2500,4000], the gap is 500 ms, so the result is [1000,4000].
            if (start - last[1] < 800) { last[1] = end; return; } // 相邻段合并
        }
        segs.add(new long[]{start, end});
    }

    private static List<LyricLine> asrFromCloud(Song song, List<VocalSegment> vocal, String baseUrl) {
        return null;
    }
}
