/*
 * Turns lyric text into time-ordered LyricLine lists and finds the line to highlight for a
 * playback position. getLyric is the main entry. It checks an in-memory LRU keyed by song path and
 * a record of recent misses, and lets one caller per key run the slow lookup. getLyricRaw then
 * tries, in order, the disk cache under files/lrc, text files beside the audio, embedded lyrics
 * and finally MediaFinder. Online hits are written back through saveLyric, which also refreshes
 * the memory cache. The static maps are shared across threads, each guarded by its own monitor,
 * with LRC_LOCK guarding LRC_INFLIGHT.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.melvitro.music.model.LyricLine;
import com.melvitro.music.model.Song;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词工具：解析 lrc → LyricLine 列表，按时间查找当前行。
 * 同时提供本地缓存功能和从本地文件读取。
 */
public class LrcUtil {

    /**
     * Minutes take 1 to 3 digits and seconds 1 to 2, with an optional fraction of 1 to 3 digits
     * after '.' or ':'; "[01:02.5]" gives groups "01", "02" and "5".
     */
    private static final Pattern TIME = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

    /* ---------- 快速缓存层 & 防抖 ---------- */
    // 打开歌词面板时：先查内存缓存，秒出；未命中再走磁盘/内嵌/在线
    private static final Map<String, List<LyricLine>> LRC_MEM = new LinkedHashMap<String, List<LyricLine>>(16, 0.75f, true) {
        // With access order on, a get counts as use, so after each put the least recently used
        // song is dropped once more than 64 are held.
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<LyricLine>> e) { return size() > 64; } // LRU 惰性释放
    };
    // 短时防抖：同一首歌 5 分钟内未命中则不再重复检索
    private static final Map<String, Long> LRC_MISS = new LinkedHashMap<String, Long>(16, 0.75f, true) {
        // Capped at 120 entries the same way; entries older than LRC_MISS_TTL are removed lazily
        // when getLyric next reads them.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> e) { return size() > 120; }
    };
    // 相同 key 的并发 getLyric：第二个进入方等第一个完成后直接读内存缓存。
    private static final Map<String, Object> LRC_INFLIGHT = new HashMap<>();
    /**
     * Guards LRC_INFLIGHT, a plain HashMap that is read and written only inside this monitor.
     */
    private static final Object LRC_LOCK = new Object();
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long LRC_MISS_TTL = 5 * 60 * 1000L;

    /**
     * Builds fresh LyricLine objects, so inMode's in-place text conversion never alters what
     * LRC_MEM holds; null elements are dropped and null input gives null.
     */
    private static List<LyricLine> cloneLines(List<LyricLine> src) {
        if (src == null) return null;
        List<LyricLine> out = new ArrayList<>(src.size());
        for (LyricLine line : src) {
            if (line == null) continue;
            out.add(new LyricLine(line.time, line.text));
        }
        return out;
    }

    /**
     * Songs without a path get "" as key. That key skips the memory cache, miss records and
     * in-flight waiting.
     */
    private static String lrcKey(Song song) {
        return song == null || song.path == null ? "" : song.path;
    }

    /**
     * 是否能快速拿到歌词：内存缓存、磁盘缓存或同目录同名歌词文件。
     */
    public static boolean hasFastLyric(Context ctx, Song song) {
        if (song == null) return false;
        String key = lrcKey(song);
        if (!key.isEmpty()) {
            synchronized (LRC_MEM) {
                List<LyricLine> hit = LRC_MEM.get(key);
                if (hit != null && !hit.isEmpty()) return true;
            }
        }
        // cacheFile can create the lrc directory as a side effect; any failure here just falls
        // through to the next check.
        try {
            File f = cacheFile(ctx, song);
            if (f != null && f.exists() && f.length() > 0) return true;
        } catch (Exception ignored) {}
        // Only existence and non-zero length are checked, not whether the file parses, and only
        // the three same-name candidates; cover.lrc is not among them.
        if (song.path != null) {
            try {
                File audio = new File(song.path);
                File dir = audio.getParentFile();
                if (dir != null) {
                    String base = audio.getName();
                    // dot > 0 keeps a name such as ".hidden" whole, while "song.mp3" becomes
                    // "song".
                    int dot = base.lastIndexOf('.');
                    if (dot > 0) base = base.substring(0, dot);
                    String[] names = new String[]{base + ".lrc", base + ".LRC", base + ".txt"};
                    for (String n : names) { File f = new File(dir, n); if (f.exists() && f.length() > 0) return true; }
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * 获取歌词：先查内存缓存与未命中记录，同 key 并发时只让一个调用方真正检索，
     * 结果按当前的歌词文字模式转换后返回。
     */
    public static List<LyricLine> getLyric(Context ctx, Song song) {
        if (song == null) return null;
        String key = lrcKey(song);

        if (!key.isEmpty()) {
            synchronized (LRC_MEM) {
                List<LyricLine> hot = LRC_MEM.get(key);
                if (hot != null && !hot.isEmpty()) return inMode(ctx, cloneLines(hot));
            }
            synchronized (LRC_MISS) {
                Long missAt = LRC_MISS.get(key);
                if (missAt != null) {
                    // A miss under five minutes old returns null at once; an older one is removed
                    // so the lookup below runs again.
                    if (System.currentTimeMillis() - missAt <= LRC_MISS_TTL) return null;
                    LRC_MISS.remove(key);
                }
            }
        }

        Object lock;
        boolean owner;
        // The first caller for a key registers a fresh lock object and becomes owner; later
        // callers share that object and wait. An empty key always makes its caller owner, so
        // pathless songs never wait on each other.
        synchronized (LRC_LOCK) {
            Object older = LRC_INFLIGHT.get(key);
            if (older != null && !key.isEmpty()) {
                lock = older;
                owner = false;
            } else {
                lock = new Object();
                LRC_INFLIGHT.put(key, lock);
                owner = true;
            }
        }
        if (!owner) {
            synchronized (lock) {
                // Waits at most 8 s; the owner's notifyAll ends the wait early. Afterwards only
                // LRC_MEM is read, so an owner miss or a timeout yields null here.
                try { lock.wait(8000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            }
            synchronized (LRC_MEM) {
                List<LyricLine> hot = LRC_MEM.get(key);
                return (hot == null || hot.isEmpty()) ? null : inMode(ctx, cloneLines(hot));
            }
        }

        List<LyricLine> got;
        try {
            got = getLyricRaw(ctx, song);
            if (got != null && !got.isEmpty()) {
                // Only non-empty results are cached. Null or empty records a miss, which blocks
                // new lookups for LRC_MISS_TTL.
                // A copy of the unconverted lines, so every hit is converted to the mode of its time.
                if (!key.isEmpty()) synchronized (LRC_MEM) { LRC_MEM.put(key, cloneLines(got)); }
            } else if (!key.isEmpty()) {
                synchronized (LRC_MISS) { LRC_MISS.put(key, System.currentTimeMillis()); }
            }
        } finally {
            // Runs even if getLyricRaw throws. The in-flight entry is removed before notifying, so
            // a caller arriving later becomes a new owner instead of waiting on a finished lookup.
            synchronized (LRC_LOCK) { LRC_INFLIGHT.remove(key); }
            synchronized (lock) { lock.notifyAll(); }
        }
        // The owner's own list is converted in place; the cache keeps its separate unconverted
        // copy.
        return inMode(ctx, got);
    }

    /** 按当前的歌词文字模式就地转换 */
    private static List<LyricLine> inMode(Context ctx, List<LyricLine> got) {
        try {
            if (ctx != null && got != null) {
                int mode = PrefsUtil.getLrcTextMode(ctx);
                // Mode 0 leaves text unchanged; if conversion throws partway, the list is returned
                // with the lines converted so far.
                if (mode != 0) {
                    for (LyricLine ln : got) {
                        if (ln == null || ln.text == null) continue;
                        ln.text = ChineseConvert.convert(ln.text, mode);
                    }
                }
            }
        } catch (Exception ignored) {}
        return got;
    }

    /**
     * 按来源顺序取原始歌词（不做文字模式转换）。
     */
    private static List<LyricLine> getLyricRaw(Context ctx, Song song) {
        // 1) 自己缓存（上次在线抓到的）
        List<LyricLine> cached = loadCache(ctx, song);
        // The first source giving a non-empty list wins; later sources are not consulted.
        if (cached != null && !cached.isEmpty()) return cached;
        // 2) 本地硬盘歌词（同名 .lrc 或 cover.lrc）
        List<LyricLine> local = loadLocalLrc(song.path);
        if (local != null && !local.isEmpty()) return local;
        // 3) 音频文件内嵌歌词
        String emb = readEmbeddedLyric(song.path);
        // Embedded text is parsed only if it contains '[', a cheap hint that time tags may be
        // present.
        if (emb != null && emb.contains("[")) {
            List<LyricLine> e = parse(emb);
            if (e != null && !e.isEmpty()) return e;
        }
        // 4) 在线多源检索（命中后写入缓存）
        return fetchOnline(ctx, song);
    }

    /**
     * 以「标题|歌手」的 MD5 作为缓存文件名。
     */
    private static String cacheName(Song s) {
        // The key uses title and artist, not path, so songs at different paths with the same tags
        // share one cache file. A null part becomes empty; title "A" with no artist hashes "A|".
        String key = (s.title == null ? "" : s.title) + "|" + (s.artist == null ? "" : s.artist);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits, giving a 32-character name plus
            // ".lrc".
            for (byte b : digest) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString() + ".lrc";
        } catch (Exception e) {
            // Fallback when MD5 or UTF-8 is unavailable: the absolute string hash becomes the
            // name.
            return Math.abs(key.hashCode()) + ".lrc";
        }
    }

    /**
     * 返回歌词缓存文件（位于 files/lrc 目录下）。
     */
    private static File cacheFile(Context ctx, Song s) {
        File dir = new File(ctx.getFilesDir(), "lrc");
        // The directory is created and marked on every call, so callers need no setup step first.
        if (!dir.exists()) dir.mkdirs();
        NoMediaGuard.mark(dir);
        return new File(dir, cacheName(s));
    }

    /** 保存歌词到本地，下次直接读不联网 */
    public static boolean saveLyric(Context ctx, Song s, List<LyricLine> lines) {
        if (ctx == null || s == null || lines == null || lines.isEmpty()) return false;
        File f = cacheFile(ctx, s);
        FileOutputStream fos = null;
        try {
            StringBuilder sb = new StringBuilder();
            for (LyricLine l : lines) {
                long t = l.time;
                // t = 83456 gives m = 1, sec = 23, ms = 456, written as "[01:23.456]"; minutes
                // above 99 print three digits, which TIME still accepts.
                long m = t / 60000, sec = (t % 60000) / 1000, ms = t % 1000;
                sb.append(String.format("[%02d:%02d.%03d]%s\n", m, sec, ms, l.text));
            }
            fos = new FileOutputStream(f);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            // 🔧 保存成功后立即刷新内存缓存，下次打开秒开
            String key = lrcKey(s);
            if (!key.isEmpty()) {
                // Clearing the miss record lets the next getLyric for this path be served from
                // memory at once.
                synchronized (LRC_MEM) { LRC_MEM.put(key, lines); }
                synchronized (LRC_MISS) { LRC_MISS.remove(key); }
            }
            return true;
        } catch (Exception e) {
            Log.w("LrcUtil", "保存歌词失败: " + e.getMessage());
            return false;
        } finally {
            close(fos);
        }
    }

    /** 读取本地缓存的歌词 */
    public static List<LyricLine> loadCache(Context ctx, Song s) {
        if (ctx == null || s == null) return null;
        try {
            File f = cacheFile(ctx, s);
            // An absent or empty file means no cache; read or parse errors also give null.
            if (!f.exists() || f.length() <= 0) return null;
            String text = readFile(f);
            return parse(text);
        } catch (Exception e) { return null; }
    }

    /**
     * 清除该歌曲的内存缓存、未命中记录和磁盘缓存文件；返回是否删除了文件。
     */
    public static boolean clearCache(Context ctx, Song s) {
        if (ctx == null || s == null) return false;
        String key = lrcKey(s);
        if (!key.isEmpty()) {
            synchronized (LRC_MEM) { LRC_MEM.remove(key); }
            synchronized (LRC_MISS) { LRC_MISS.remove(key); }
        }
        try {
            File f = cacheFile(ctx, s);
            // Returns false when no file existed, even though the memory entries were still
            // removed.
            return f.exists() && f.delete();
        } catch (Exception e) { return false; }
    }

    /**
     * 删除 60 天前的缓存歌词文件。
     */
    public static void trimCache(Context ctx) {
        if (ctx == null) return;
        try {
            File dir = new File(ctx.getFilesDir(), "lrc");
            if (!dir.isDirectory()) return;
            File[] files = dir.listFiles();
            if (files == null) return;
            long now = System.currentTimeMillis();
            // 60 days × 86400000 ms = 5184000000 ms, compared against each file's last-modified
            // time.
            long ttl = 60L * 24 * 60 * 60 * 1000;
            for (File f : files) {
                if (f == null) continue;
                if (now - f.lastModified() > ttl) { try { f.delete(); } catch (Exception ignored) {} }
            }
        } catch (Exception ignored) {}
    }

    /** 关闭流，忽略异常。 */
    private static void close(Closeable c) { if (c != null) { try { c.close(); } catch (Exception ignored) {} } }

    /** 读取本地歌词：同名 .lrc / 同名 .txt / 文件夹下 cover.lrc */
    public static List<LyricLine> loadLocalLrc(String audioPath) {
        if (audioPath == null) return null;
        try {
            File audio = new File(audioPath);
            File dir = audio.getParentFile();
            if (dir == null) return null;
            String base = audio.getName();
            int dot = base.lastIndexOf('.');
            if (dot > 0) base = base.substring(0, dot);
            // Checked in this order. A file that exists but yields no timed lines is skipped for
            // the next name, so a .txt counts only if it has time tags.
            String[] names = {base + ".lrc", base + ".LRC", base + ".txt", "cover.lrc"};
            for (String n : names) {
                File f = new File(dir, n);
                if (f.exists() && f.length() > 0) {
                    String txt = readFile(f);
                    List<LyricLine> r = parse(txt);
                    if (r != null && !r.isEmpty()) return r;
                }
            }
        } catch (Exception e) { Log.w("LrcUtil", "读取本地歌词失败: " + e.getMessage()); }
        return null;
    }

    /** 音频文件内嵌歌词：暂未实现，始终返回 null。 */
    private static String readEmbeddedLyric(String audioPath) {
        return null;
    }

    /** 多源在线检索歌词，命中且有 ctx 时写入本地缓存 */
    public static List<LyricLine> fetchOnline(Song s) { return fetchOnline(null, s); }
    /**
     * 通过 MediaFinder 检索歌词；带时间戳则按 lrc 解析，否则按纯文本逐行生成。
     */
    public static List<LyricLine> fetchOnline(Context ctx, Song s) {
        try {
            MediaFinder.Found f = MediaFinder.findLyric(ctx, s);
            if (f != null && f.content != null && !f.content.isEmpty()) {
                Log.i("LrcUtil", "歌词命中 [" + f.source + "] 得分 " + f.score);
                List<LyricLine> out2;
                // Content with '[' is parsed as lrc; if no tag matches, each line is still kept as
                // plain text.
                if (f.content.contains("[")) {
                    out2 = parse(f.content);
                    if (out2 == null || out2.isEmpty()) out2 = plainToLines(f.content);
                } else out2 = plainToLines(f.content);
                // Saving needs a Context, so fetchOnline(Song) never writes the disk or memory
                // cache.
                if (out2 != null && !out2.isEmpty() && ctx != null) { saveLyric(ctx, s, out2); }
                return out2;
            }
        } catch (Exception e) { Log.w("LrcUtil", "多源歌词检索失败: " + e.getMessage()); }
        return null;
    }
    /**
     * 无时间戳的纯文本歌词：每个非空行间隔 4 秒。
     */
    private static List<LyricLine> plainToLines(String txt) {
        List<LyricLine> out = new ArrayList<>();
        String[] ls = txt.split("\\r?\\n");
        long t = 0;
        // Blank lines add no time; three non-empty lines get 0, 4000 and 8000 ms.
        for (String l : ls) if (!l.trim().isEmpty()) { out.add(new LyricLine(t, l.trim())); t += 4000; }
        return out;
    }

    /** parse 转换/结构化。 */
    public static List<LyricLine> parse(String lrc, int mode) {
        // The mode is applied in place to the freshly parsed list; a null result or mode 0 returns
        // it unchanged.
        List<LyricLine> out = parse(lrc);
        if (out == null || mode == 0) return out;
        for (LyricLine l : out) {
            if (l == null || l.text == null) continue;
            l.text = ChineseConvert.convert(l.text, mode);
        }
        return out;
    }

    /** parse 转换/结构化。 */
    public static List<LyricLine> parse(String lrc) {
        if (lrc == null || lrc.trim().isEmpty()) return null;
        List<LyricLine> out = new ArrayList<>();
        // Every time tag on a line yields its own LyricLine sharing that line's text.
        // "[00:01.5][00:10.20]Hi" gives 1500 and 10200 ms, both with "Hi".
        for (String raw : lrc.split("\\r?\\n")) {
            if (raw == null) continue;
            Matcher m = TIME.matcher(raw);
            int lastEnd = 0;
            String text = null;
            boolean matched = false;
            while (m.find()) {
                matched = true;
                lastEnd = m.end();
                int min = Integer.parseInt(m.group(1));
                int sec = Integer.parseInt(m.group(2));
                String ms = m.group(3);
                long t = min * 60000L + sec * 1000L;
                if (ms != null) {
                    int len = ms.length();
                    int v = Integer.parseInt(ms);
                    // The fraction is scaled by its digit count: one digit is tenths, two are
                    // hundredths and three are milliseconds, so ".5", ".50" and ".500" all add
                    // 500.
                    if (len == 1) t += v * 100L;
                    else if (len == 2) t += v * 10L;
                    else t += v;
                }
                // Text is found once per raw line, at the first tag: adjacent tags after it are
                // skipped with lookingAt, and the rest is the text.
                if (text == null) {
                    // 一行多个时间标签时，歌词文本从最后一个相邻标签之后开始
                    Matcher rest = TIME.matcher(raw);
                    int textStart = lastEnd;
                    rest.region(textStart, raw.length());
                    while (rest.lookingAt()) {
                        textStart = rest.end();
                        rest.region(textStart, raw.length());
                    }
                    text = raw.substring(textStart);
                }
                out.add(new LyricLine(t, text == null ? "" : text.trim()));
            }
            // Lines with no time tag produce no LyricLine.
            if (!matched) {
                String trimmed = raw.trim();
                if (!trimmed.isEmpty()) {
                    trimmed.startsWith("[");
                }
            }
        }
        // Null, not an empty list, when no tag matched anywhere, so callers test for both.
        if (out.isEmpty()) return null;
        // Sorting makes tags given out of order, or repeated across lines, come out in time order
        // for findLineIndex.
        Collections.sort(out);
        return out;
    }

    /** 找当前应高亮的歌词行索引(二分)。 */
    public static int findLineIndex(List<LyricLine> lines, long posMs) {
        if (lines == null || lines.isEmpty()) return -1;
        // Returns the last index whose time is at or before posMs, or -1 before the first line;
        // times 0, 5000, 9000 with pos 6000 give 1. The list must be sorted by time.
        int lo = 0, hi = lines.size() - 1, ans = -1;
        while (lo <= hi) {
            // The unsigned shift halves the sum without overflowing into a negative value.
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).time <= posMs) { ans = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return ans;
    }

    private static String readFile(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            fis.close();
            String text = new String(bos.toByteArray(), "UTF-8");
            // A leading byte-order mark is dropped, but only when the text is longer than three
            // characters; any read error returns null, which parse turns into null.
            if (text.length() > 3 && text.charAt(0) == '\uFEFF') text = text.substring(1);
            return text;
        } catch (Exception e) { return null; }
    }

    /** 返回与音频同名的 .lrc 文件 Uri，不存在时返回 null。 */
    public static Uri lrcUriFor(Song s) {
        try {
            // A null song or path throws inside the try and yields null; only the lowercase ".lrc"
            // name is checked.
            File audio = new File(s.path);
            String base = audio.getName(); int dot = base.lastIndexOf('.');
            if (dot > 0) base = base.substring(0, dot);
            File lrc = new File(audio.getParentFile(), base + ".lrc");
            return lrc.exists() ? Uri.fromFile(lrc) : null;
        } catch (Exception e) { return null; }
    }
}
