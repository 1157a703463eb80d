/*
 * Searches several public music catalogues and open-audio services for a query and turns each hit
 * into a Track. searchFast runs each source as its own task on a shared pool and merges results in
 * a coordinator thread that removes duplicates. It streams batches to a Sink on the main looper,
 * then sends one final ranked list and caches it per query. search does the same lookups one after
 * another on the calling thread and returns the ranked list directly. The platform helpers build
 * search-page links for streaming sites and pick a default site from the query text.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineSearch {

    /**
     * One search hit from any source, filled field by field by the collectors; string fields start
     * as "" so callers can test isEmpty without a null check, though a collector may copy a null
     * value in.
     */
    public static class Track {
        public String title = "";
        public String artist = "";
        public String album = "";
        public String year = "";
        public String source = "";
        public String link = "";
        public String artUrl = "";
        public String audioUrl = "";
        /**
         * True only when audioUrl can be streamed directly; playable tracks always sort ahead of
         * non-playable ones, whatever their score.
         */
        public boolean playable = false;
        /**
         * Set only by addOpen, for items that have a file to fetch but are not streamable; such
         * tracks stay non-playable.
         */
        public boolean downloadOnly = false;
        public String playNote = "";
        /**
         * Relevance rank; both ranked paths overwrite it with scoreOf before sorting.
         */
        public int score = 0;

        /**
         * Joins whichever of artist, album and year are non-empty with " · ", so a track with only
         * artist and year set gives "artist · year", and one with none of them gives "".
         */
        public String subtitle() {
            StringBuilder b = new StringBuilder();
            if (artist != null && !artist.isEmpty()) b.append(artist);
            if (album != null && !album.isEmpty()) {
                if (b.length() > 0) b.append(" · ");
                b.append(album);
            }
            if (year != null && !year.isEmpty()) {
                if (b.length() > 0) b.append(" · ");
                b.append(year);
            }
            return b.toString();
        }
    }

    /**
     * Receives results from searchFast; done is true on the last call for a search, and only that
     * call carries the full ranked list.
     */
    public interface Sink {
        void onMore(List<Track> more, boolean done);
    }

    /**
     * Returns at once and delivers results through sink; a cache hit or an empty query is reported
     * synchronously on the caller's thread, while every other call arrives later through the main
     * looper.
     */
    public static void searchFast(final Context context, String query, int limit, final Sink sink) {
        if (sink == null) return;
        // The lower-cased, trimmed query is the cache key, so queries that differ only in case or
        // surrounding spaces share one entry.
        final String q = (query == null ? "" : query.trim()).toLowerCase();
        if (q.isEmpty()) { sink.onMore(new ArrayList<Track>(), true); return; }
        // A zero or negative limit falls back to 20 results.
        final int maxResults = limit > 0 ? limit : 20;

        // The cache map is not thread-safe and its access order changes on get, so every read and
        // write holds its lock.
        synchronized (CACHE) {
            CacheEntry ce = CACHE.get(q);
            // Entries older than CACHE_TTL (five minutes) are ignored and the search runs again;
            // the stale entry is replaced when the new list is stored.
            if (ce != null && System.currentTimeMillis() - ce.time < CACHE_TTL) {
                // The hit is copied so trimming, or a sink changing the list, leaves the cached
                // list intact; the key ignores the limit, so a list cached by a search with limit
                // 10 still yields at most 10 for a later limit of 30.
                List<Track> hit = new ArrayList<>(ce.list);
                if (hit.size() > maxResults) hit = new ArrayList<>(hit.subList(0, maxResults));
                sink.onMore(hit, true);
                return;
            }
        }

        final Collector collector = new Collector();
        // Counts source tasks that have not finished; submit raises it before scheduling any task,
        // so it reaches 10 before the coordinator starts and hits zero only when every task has
        // ended.
        final AtomicInteger alive = new AtomicInteger(0);

        // Only the application context is passed to the pool threads.
        final Context app = context == null ? null : context.getApplicationContext();
        // The fast band runs four sources with a 3500 override, and the slow band runs six with
        // 5000.
        submit(collector, alive, app, q, maxResults, T_FAST, true);
        submit(collector, alive, app, q, maxResults, T_SLOW, false);

        // The coordinator polls the collector every 70 ms until all tasks end or TOTAL_MS (7 s)
        // passes, whichever comes first.
        new Thread(new Runnable() {
            @Override public void run() {
                List<Track> all = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                long started = System.currentTimeMillis();
                long lastPush = 0;
                boolean first = false;
                while (alive.get() > 0 && System.currentTimeMillis() - started < TOTAL_MS) {
                    List<Track> b = collector.drain();
                    long now = System.currentTimeMillis();
                    if (!b.isEmpty()) {
                        // Only tracks whose title-and-artist key has not been seen in this search
                        // get through, so a song returned by two sources appears once, in the form
                        // that arrived first.
                        List<Track> nb = dedup(b, seen, all, q);
                        if (!nb.isEmpty()) {
                            // push the first batch at once, then throttle pushes to one per 400 ms
                            if (!first || now - lastPush >= 400) {
                                send(sink, nb, false);
                                first = true;
                                lastPush = now;
                            }
                            // Pushed or held back, every new track belongs in the final list.
                            all.addAll(nb);
                        }
                    }
                    // An interrupt ends polling early, but the final drain, ranking, caching and
                    // done call below still run.
                    try { Thread.sleep(70); } catch (InterruptedException ie) { break; }
                }
                // Catches tracks that arrived between the last poll and the loop's exit.
                List<Track> rest = collector.drain();
                if (!rest.isEmpty()) {
                    List<Track> nb = dedup(rest, seen, all, q);
                    if (!nb.isEmpty()) all.addAll(nb);
                }
                // Scoring happens only here, so the streamed batches arrive in source order and
                // only the final list is ranked and cut to maxResults.
                List<Track> sorted = sorted(all, q, maxResults);
                synchronized (CACHE) { CACHE.put(q, new CacheEntry(sorted)); }
                // This last call goes through send like the earlier batches, so it is posted to the
                // main looper after them.
                send(sink, sorted, true);
            }
        }, "TR-online-coord").start();
    }

    /**
     * Posts one Sink call to the main thread; an empty intermediate batch is dropped, but the
     * final call is always posted, even when empty, so the sink always learns the search ended.
     */
    private static void send(final Sink sink, final List<Track> batch, final boolean done) {
        if (batch.isEmpty() && !done) return;
        // Posts to the main looper run in the order posted, which keeps batches from this
        // coordinator in sequence.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { sink.onMore(batch, done); }
        });
    }

    /**
     * Builds the key from the trimmed, lower-cased title and artist, so "Song A " by "Band" and
     * "song a" by "BAND " both become "song a|band"; a track with a null title is dropped, and a
     * null artist counts as "".
     */
    private static List<Track> dedup(List<Track> batch, Set<String> seen, List<Track> base, String q) {
        List<Track> nb = new ArrayList<>();
        for (Track t : batch) {
            if (t == null || t.title == null) continue;
            String anchor = (t.title.trim().toLowerCase() + "|"
                    + (t.artist == null ? "" : t.artist.trim().toLowerCase()));
            if (seen.contains(anchor)) continue;
            // The set is shared across all batches of one search, so the check covers every
            // earlier batch as well as this one.
            seen.add(anchor);
            nb.add(t);
        }
        return nb;
    }

    /**
     * Scores each track, sorts playable tracks first and then by score, highest first, and returns
     * the first max entries as a copy or the list itself when it is already short enough.
     */
    private static List<Track> sorted(List<Track> all, String q, int max) {
        for (Track t : all) t.score = scoreOf(t, q);
        Collections.sort(all, new Comparator<Track>() {
            @Override public int compare(Track a, Track b) {
                // Playability outranks score: a playable track scoring 33 sorts ahead of a
                // non-playable one scoring 145.
                if (a.playable != b.playable) return a.playable ? -1 : 1;
                // Collections.sort is stable, so equal scores keep their arrival order.
                return b.score - a.score;
            }
        });
        return all.size() > max ? new ArrayList<>(all.subList(0, max)) : all;
    }

    /**
     * Hand-off buffer between the pool tasks, which add to it, and the coordinator, which drains
     * it; both methods lock the same monitor, so no batch is lost or delivered twice.
     */
    private static final class Collector {
        private final List<Track> buf = new ArrayList<>();
        synchronized void add(List<Track> b) { buf.addAll(b); }
        /**
         * Returns a snapshot and empties the buffer in one locked step, so a batch added in the
         * meantime waits for the next drain.
         */
        synchronized List<Track> drain() {
            if (buf.isEmpty()) return new ArrayList<>();
            List<Track> c = new ArrayList<>(buf); buf.clear(); return c;
        }
    }

    /**
     * Timeout overrides, passed to NetworkUtil.setTimeoutOverride, for the fast and slow bands of
     * sources.
     */
    private static final int T_FAST = 3500;
    private static final int T_SLOW = 5000;
    /**
     * Upper bound in milliseconds on how long the coordinator waits before ranking whatever has
     * arrived.
     */
    private static final long TOTAL_MS = 7000;

    /**
     * Creates the shared pool lazily under the class lock, so concurrent first calls still build
     * only one pool.
     */
    private static synchronized ExecutorService pool() {
        // Eight threads serve the ten tasks of one search, so two of them queue until a thread
        // frees up.
        if (POOL == null) POOL = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TR-online-search");
                // Daemon threads do not keep the process alive once other threads end.
                t.setDaemon(true);
                return t;
            }
        });
        return POOL;
    }

    /**
     * Schedules one task per source in a band; the task's index picks the collector, so the case
     * lists and n (4 or 6) must stay in step.
     */
    private static void submit(final Collector col, final AtomicInteger alive, final Context appCtx, final String q, final int lim, final int timeout, final boolean fastBand) {
        final int n = fastBand ? 4 : 6;
        // Raised by the whole band before any task is scheduled, so a task that ends at once
        // cannot bring the count to zero while others are still pending.
        alive.addAndGet(n);
        for (int i = 0; i < n; i++) {
            final int idx = i;
            pool().execute(new Runnable() {
                @Override public void run() {
                    // The override is set before the collector runs and cleared in finally, so the
                    // pool thread does not carry it into the next task it runs.
                    NetworkUtil.setTimeoutOverride(timeout);
                    try {
                        List<Track> b = new ArrayList<>();
                        try {
                            if (fastBand) {
                                switch (idx) {
                                    case 0: collectItunes(b, q, lim); break;
                                    case 1: collectDeezer(b, q, lim); break;
                                    case 2: collectMusicBrainz(b, q, lim); break;
                                    default: collectJamendo(appCtx, b, q, lim); break;
                                }
                            } else {
                                switch (idx) {
                                    case 0: collectArchive(b, q, lim); break;
                                    case 1: collectWikidata(b, q, lim); break;
                                    case 2: collectFreesound(appCtx, b, q, lim); break;
                                    case 3: collectAudius(appCtx, b, q, lim); break;
                                    case 4: collectMusopen(appCtx, b, q, lim); break;
                                    default: collectOpenAudio(appCtx, b, q, lim); break;
                                }
                            }
                        } catch (Throwable ignore) {}
                        // Each source fills its own list and hands it over in one add, so the
                        // coordinator drains whole batches.
                        if (!b.isEmpty()) col.add(b);
                    } finally {
                        NetworkUtil.setTimeoutOverride(null);
                        // Decremented in finally, so a task that throws still counts as finished
                        // and the coordinator does not wait out the full TOTAL_MS for it.
                        alive.decrementAndGet();
                    }
                }
            });
        }
    }

    /**
     * Five minutes in milliseconds.
     */
    private static final long CACHE_TTL = 5 * 60 * 1000L;
    /**
     * An access-ordered LinkedHashMap that drops its least recently read or written entry once a
     * put takes it past 24 entries, giving a small LRU cache of final result lists.
     */
    private static final Map<String, CacheEntry> CACHE = new LinkedHashMap<String, CacheEntry>(24, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            return size() > 24;
        }
    };
    /**
     * A final ranked list with the time it was stored, used for the TTL check.
     */
    private static final class CacheEntry {
        long time; List<Track> list;
        CacheEntry(List<Track> l) { time = System.currentTimeMillis(); list = l; }
    }
    private static ExecutorService POOL;

    /**
     * Blocking version of searchFast: queries every source one after another on the calling
     * thread, with no cache and no removal of duplicates, and returns the ranked, trimmed list.
     */
    public static List<Track> search(Context context, String q, int limit) {
        List<Track> all = new ArrayList<Track>();
        // A null or blank query returns an empty list without any network call.
        if (q == null || q.trim().isEmpty()) return all;
        q = q.trim();
        if (limit <= 0) limit = 20;

        collectItunes(all, q, limit);
        collectDeezer(all, q, limit);
        collectMusicBrainz(all, q, limit);
        collectJamendo(context, all, q, limit);
        collectArchive(all, q, limit);
        collectWikidata(all, q, limit);
        collectFreesound(context, all, q, limit);
        collectAudius(context, all, q, limit);
        collectMusopen(context, all, q, limit);
        collectOpenAudio(context, all, q, limit);

        // scoreOf lower-cases both sides itself, so the trimmed but case-preserved query here
        // scores the same as the lower-cased one in searchFast.
        for (Track t : all) t.score = scoreOf(t, q);
        Collections.sort(all, new Comparator<Track>() {
            @Override public int compare(Track a, Track b) {
                if (a.playable != b.playable) return a.playable ? -1 : 1;
                return b.score - a.score;
            }
        });
        // Same ordering and cut as sorted(): playable first, then by score, at most limit entries.
        return all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
    }


    /**
     * Searches the Internet Archive for audio items, at most 10 rows, and adds them as
     * non-playable tracks linking to each item's details page.
     */
    private static void collectArchive(List<Track> out, String q, int limit) {
        try {
            // The mediatype filter is part of the encoded query, and the fl%5B%5D parameters are
            // the encoded form of fl[], which picks the fields returned.
            String url = "https://archive.org/advancedsearch.php?q="
                    + URLEncoder.encode(q + " AND mediatype:audio", "UTF-8")
                    + "&fl%5B%5D=identifier&fl%5B%5D=title&fl%5B%5D=creator&fl%5B%5D=year"
                    + "&rows=" + Math.min(limit, 10) + "&page=1&output=json";
            String body = NetworkUtil.get(url, 12000);
            // A missing body, or one that does not start with "{", is taken as an error page and
            // yields nothing.
            if (body == null || !body.trim().startsWith("{")) return;
            JSONObject resp = new JSONObject(body).optJSONObject("response");
            if (resp == null) return;
            JSONArray docs = resp.optJSONArray("docs");
            if (docs == null) return;
            for (int i = 0; i < docs.length(); i++) {
                JSONObject d = docs.optJSONObject(i);
                if (d == null) continue;
                String ident = d.optString("identifier", "");
                if (ident.isEmpty()) continue;
                Track t = new Track();
                // The identifier stands in for the title both when the title field is missing and,
                // in the check below, when it is present but empty.
                t.title = d.optString("title", ident);
                t.artist = d.optString("creator", "");
                t.album = "";
                t.year = d.optString("year", "");
                t.source = "Internet Archive";
                t.link = "https://archive.org/details/" + ident;
                t.playable = false;
                t.audioUrl = "";
                t.playNote = "";
                if (t.title.isEmpty()) t.title = ident;
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "Archive 失败: " + e.getMessage());
        }
    }

    /**
     * Looks up Wikidata items, at most 6 with Chinese labels, and keeps only those whose
     * description has one of the listed song, single, album or music keywords in Chinese or
     * English.
     */
    private static void collectWikidata(List<Track> out, String q, int limit) {
        try {
            String url = "https://www.wikidata.org/w/api.php?action=wbsearchentities"
                    + "&search=" + URLEncoder.encode(q, "UTF-8")
                    + "&language=zh&uselang=zh&format=json&limit=" + Math.min(limit, 6) + "&type=item";
            String body = NetworkUtil.get(url, 12000);
            if (body == null || !body.trim().startsWith("{")) return;
            JSONArray arr = new JSONObject(body).optJSONArray("search");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                String title = it.optString("label", "");
                String desc = it.optString("description", "");
                if (title.isEmpty()) continue;
                // The description check is case-sensitive, so an English description that writes
                // "Song" with a capital letter is dropped.
                if (!(desc.contains("歌曲") || desc.contains("单曲") || desc.contains("专辑")
                        || desc.contains("音乐") || desc.contains("song") || desc.contains("album")
                        || desc.contains("single"))) continue;
                Track t = new Track();
                t.title = title;
                t.artist = "";
                t.album = "";
                t.source = "Wikidata";
                // The built page link is used only when "url" is absent; when "url" is present but
                // empty, the next line falls back to the site root.
                t.link = it.optString("url", "https://www.wikidata.org/wiki/" + it.optString("id", ""));
                if (t.link.isEmpty()) t.link = "https://www.wikidata.org/";
                t.playable = false;
                t.audioUrl = "";
                t.playNote = "";
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "Wikidata 失败: " + e.getMessage());
        }
    }

    /**
     * Queries the iTunes search API for songs, at most 25; tracks with a preview URL become
     * playable with a short-preview note.
     */
    private static void collectItunes(List<Track> out, String q, int limit) {
        try {
            String url = "https://itunes.apple.com/search?term=" + URLEncoder.encode(q, "UTF-8")
                    + "&media=music&entity=song&limit=" + Math.min(limit, 25);
            String body = NetworkUtil.get(url, 12000);
            if (body == null || !body.trim().startsWith("{")) return;
            JSONArray results = new JSONObject(body).optJSONArray("results");
            if (results == null) return;
            for (int i = 0; i < results.length(); i++) {
                // getJSONObject throws on an element that is not an object, which ends the loop
                // through the outer catch; tracks added before it stay in out.
                JSONObject it = results.getJSONObject(i);
                Track t = new Track();
                t.title = it.optString("trackName", "");
                t.artist = it.optString("artistName", "");
                t.album = it.optString("collectionName", "");
                if (t.title.isEmpty()) continue;
                String rel = it.optString("releaseDate", "");
                // The year is the first four characters of the release date string.
                if (rel.length() >= 4) t.year = rel.substring(0, 4);
                String art = it.optString("artworkUrl100", "");
                // Swaps the 100x100bb size token in the artwork URL for 600x600bb to ask for
                // larger art; a URL without the token is kept as is.
                if (!art.isEmpty()) t.artUrl = art.replace("100x100bb", "600x600bb");
                String preview = it.optString("previewUrl", "");
                if (!preview.isEmpty()) {
                    t.audioUrl = preview;
                    t.playable = true;
                    t.playNote = "30 秒预览";
                }
                t.source = "Apple Music";
                t.link = it.optString("trackViewUrl", "");
                if (t.link.isEmpty()) t.link = "https://music.apple.com/us/search?term="
                        + URLEncoder.encode(q, "UTF-8");
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "iTunes 失败: " + e.getMessage());
        }
    }

    /**
     * Queries Deezer's search API, at most 20 results, reading the artist and album from nested
     * objects; a preview URL makes the track playable.
     */
    private static void collectDeezer(List<Track> out, String q, int limit) {
        try {
            String url = "https://api.deezer.com/search?q=" + URLEncoder.encode(q, "UTF-8")
                    + "&limit=" + Math.min(limit, 20);
            String body = NetworkUtil.get(url, 12000);
            if (body == null || !body.trim().startsWith("{")) return;
            JSONArray data = new JSONObject(body).optJSONArray("data");
            if (data == null) return;
            for (int i = 0; i < data.length(); i++) {
                JSONObject it = data.getJSONObject(i);
                Track t = new Track();
                t.title = it.optString("title", "");
                JSONObject artistObj = it.optJSONObject("artist");
                t.artist = artistObj != null ? artistObj.optString("name", "") : "";
                JSONObject album = it.optJSONObject("album");
                t.album = album != null ? album.optString("title", "") : "";
                if (t.title.isEmpty()) continue;
                String rel = it.optString("release_date", "");
                if (rel.length() >= 4) t.year = rel.substring(0, 4);
                if (album != null) {
                    String art = album.optString("cover_xl", "");
                    // Prefers the largest cover, falling back to the next size; when both are
                    // missing artUrl ends up "".
                    if (art.isEmpty()) art = album.optString("cover_big", "");
                    t.artUrl = art;
                }
                String preview = it.optString("preview", "");
                if (!preview.isEmpty()) {
                    t.audioUrl = preview;
                    t.playable = true;
                    t.playNote = "30 秒预览";
                }
                t.source = "Deezer";
                t.link = it.optString("link", "");
                if (t.link.isEmpty()) t.link = "https://www.deezer.com/search/"
                        + URLEncoder.encode(q, "UTF-8");
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "Deezer 失败: " + e.getMessage());
        }
    }

    /**
     * Queries MusicBrainz recordings, at most 20; these carry no audio, so the tracks are never
     * playable and their link points to a search page for the query, not to the recording.
     */
    private static void collectMusicBrainz(List<Track> out, String q, int limit) {
        try {
            String url = "https://musicbrainz.org/ws/2/recording?query=" + URLEncoder.encode(q, "UTF-8")
                    + "&fmt=json&limit=" + Math.min(limit, 20);
            String body = NetworkUtil.get(url, 12000);
            if (body == null || !body.trim().startsWith("{")) return;
            JSONArray recs = new JSONObject(body).optJSONArray("recordings");
            if (recs == null) return;
            for (int i = 0; i < recs.length(); i++) {
                JSONObject it = recs.getJSONObject(i);
                Track t = new Track();
                t.title = it.optString("title", "");
                if (t.title.isEmpty()) continue;
                JSONArray ac = it.optJSONArray("artist-credit");
                // Uses only the first artist credit, falling back to the nested artist name when
                // the credit has no name of its own.
                if (ac != null && ac.length() > 0) {
                    JSONObject a0 = ac.getJSONObject(0);
                    t.artist = a0.optString("name", "");
                    if (t.artist.isEmpty()) {
                        JSONObject n2 = a0.optJSONObject("artist");
                        if (n2 != null) t.artist = n2.optString("name", "");
                    }
                }
                JSONArray rels = it.optJSONArray("releases");
                // Album and year come from the first listed release only.
                if (rels != null && rels.length() > 0) {
                    JSONObject r0 = rels.getJSONObject(0);
                    t.album = r0.optString("title", "");
                    String date = r0.optString("date", "");
                    if (date.length() >= 4) t.year = date.substring(0, 4);
                }
                t.source = "MusicBrainz";
                t.link = "https://musicbrainz.org/search?query=" + URLEncoder.encode(q, "UTF-8")
                        + "&type=recording";
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "MusicBrainz 失败: " + e.getMessage());
        }
    }

    /**
     * Adapts JamendoApi results into tracks, keeping at most min(limit, 15) entries that have a
     * name.
     */
    private static void collectJamendo(Context context, List<Track> out, String q, int limit) {
        try {
            List<JamendoApi.Track> list = JamendoApi.searchForPlay(context, q, false);
            if (list == null || list.isEmpty()) return;
            int kept = 0;
            for (JamendoApi.Track jt : list) {
                if (jt == null || jt.name == null || jt.name.isEmpty()) continue;
                // The cap counts only kept entries, so nameless ones skipped above do not use up
                // the quota.
                if (kept >= Math.min(limit, 15)) break;
                kept++;
                Track t = new Track();
                t.title = jt.name;
                t.artist = jt.artistName;
                t.album = jt.albumName;
                if (jt.releasedate != null && jt.releasedate.length() >= 4)
                    t.year = jt.releasedate.substring(0, 4);
                // Artist image wins over the track image when both exist.
                t.artUrl = (jt.artistImage != null && !jt.artistImage.isEmpty())
                        ? jt.artistImage : jt.image;
                if (jt.audio != null && !jt.audio.isEmpty()) {
                    t.audioUrl = jt.audio;
                    t.playable = true;
                    t.playNote = "完整播放（CC 授权）";
                }
                t.source = "Jamendo";
                // The license field, when present, is used as the link in place of a search page.
                t.link = (jt.license != null && !jt.license.isEmpty()) ? jt.license
                        : "https://www.jamendo.com/search?q=" + URLEncoder.encode(q, "UTF-8");
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "Jamendo 失败: " + e.getMessage());
        }
    }

    /**
     * Adapts FreesoundApi results, at most 10; a track is playable only when playableUrl() returns
     * a non-empty URL.
     */
    private static void collectFreesound(Context context, List<Track> out, String q, int limit) {
        try {
            List<FreesoundApi.Sound> list = FreesoundApi.search(context, q, Math.min(limit, 10));
            if (list == null || list.isEmpty()) return;
            for (FreesoundApi.Sound s : list) {
                if (s == null) continue;
                Track t = new Track();
                t.title = s.name;
                // Empty usernames and tags are replaced with fixed labels so the subtitle is never
                // blank.
                t.artist = s.username.isEmpty() ? "Freesound 用户" : s.username;
                t.album = s.tags.isEmpty() ? "音效素材" : s.tags;
                t.artUrl = "";
                t.audioUrl = s.playableUrl();
                if (!t.audioUrl.isEmpty()) {
                    t.playable = true;
                    t.playNote = "预览片段（CC 授权，参考素材）";
                }
                t.source = "Freesound";
                t.link = s.pageUrl.isEmpty()
                        ? "https://freesound.org/search/?q=" + URLEncoder.encode(q, "UTF-8") : s.pageUrl;
                t.score = 20;
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "Freesound 失败: " + e.getMessage());
        }
    }

    /**
     * Adapts AudiusApi results, at most 12, building the album text from genre and mood joined by
     * " · ", or "Audius" when both are empty.
     */
    private static void collectAudius(Context context, List<Track> out, String q, int limit) {
        try {
            List<AudiusApi.TrackItem> list = AudiusApi.search(context, q, Math.min(limit, 12));
            if (list == null || list.isEmpty()) return;
            for (AudiusApi.TrackItem s : list) {
                if (s == null) continue;
                Track t = new Track();
                t.title = s.title;
                t.artist = s.artist.isEmpty() ? "Audius 独立音乐人" : s.artist;
                StringBuilder al = new StringBuilder();
                if (!s.genre.isEmpty()) al.append(s.genre);
                if (!s.mood.isEmpty()) { if (al.length() > 0) al.append(" · "); al.append(s.mood); }
                t.album = al.length() > 0 ? al.toString() : "Audius";
                t.artUrl = s.artUrl;
                t.audioUrl = s.streamUrl();
                if (!t.audioUrl.isEmpty()) {
                    t.playable = true;
                    t.playNote = "完整音频（艺术家授权上传）";
                }
                t.source = "Audius";
                t.link = s.pageUrl.isEmpty()
                        ? "https://audius.co/search/" + URLEncoder.encode(q, "UTF-8") : s.pageUrl;
                t.score = 45;
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "Audius 失败: " + e.getMessage());
        }
    }

    /**
     * Adapts MusopenApi results, at most 10; the album text joins work and license, and the
     * waveform image URL is used as art.
     */
    private static void collectMusopen(Context context, List<Track> out, String q, int limit) {
        try {
            List<MusopenApi.Recording> list = MusopenApi.search(context, q, Math.min(limit, 10));
            if (list == null || list.isEmpty()) return;
            for (MusopenApi.Recording s : list) {
                if (s == null) continue;
                Track t = new Track();
                t.title = s.title;
                t.artist = s.composer.isEmpty() ? "古典音乐" : s.composer;
                StringBuilder al = new StringBuilder();
                if (!s.work.isEmpty()) al.append(s.work);
                if (!s.license.isEmpty()) { if (al.length() > 0) al.append(" · "); al.append(s.license); }
                t.album = al.length() > 0 ? al.toString() : "Musopen";
                t.artUrl = s.wavesUrl;
                t.audioUrl = s.fileUrl;
                if (!t.audioUrl.isEmpty()) {
                    t.playable = true;
                    t.playNote = "完整音频（公有领域 / CC0，可下载）";
                }
                t.source = "Musopen";
                t.link = s.pageUrl.isEmpty() ? "https://musopen.org/music/" : s.pageUrl;
                t.score = 45;
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "Musopen 失败: " + e.getMessage());
        }
    }

    /**
     * Runs five open-audio lookups in a fixed order with a fixed score each, at most 8 items per
     * lookup; one shared try means an exception in one lookup skips all the lookups after it.
     */
    private static void collectOpenAudio(Context context, List<Track> out, String q, int limit) {
        try {
            int lim = Math.min(limit, 8);
            addOpen(out, OpenAudioApi.searchCcMixter(context, q, lim), 45);
            addOpen(out, OpenAudioApi.searchIncompetech(context, q, lim), 38);
            addOpen(out, OpenAudioApi.searchBandcamp(context, q, lim), 35);
            addOpen(out, OpenAudioApi.searchGoldberg(context, q, lim), 30);
            addOpen(out, OpenAudioApi.searchLibriVox(context, q, lim), 18);
        } catch (Exception e) {
            Log.d("OnlineSearch", "开放音源失败: " + e.getMessage());
        }
    }

    /**
     * Converts open-audio items into tracks, dropping null or untitled ones and filling an empty
     * artist and album from the item's source name.
     */
    private static void addOpen(List<Track> out, List<OpenAudioApi.Item> list, int score) {
        if (list == null || list.isEmpty()) return;
        for (OpenAudioApi.Item it : list) {
            if (it == null || it.title.isEmpty()) continue;
            Track t = new Track();
            t.title = it.title;
            t.artist = it.artist.isEmpty() ? it.source : it.artist;
            StringBuilder al = new StringBuilder();
            if (!it.album.isEmpty()) al.append(it.album);
            if (!it.license.isEmpty()) { if (al.length() > 0) al.append(" · "); al.append(it.license); }
            t.album = al.length() > 0 ? al.toString() : it.source;
            t.artUrl = it.artUrl;
            t.audioUrl = it.audioUrl;
            t.downloadOnly = it.downloadOnly;
            // An item marked download-only is never playable even with an audio URL; one with
            // neither audio nor the flag keeps playable false and an empty note.
            if (!t.audioUrl.isEmpty() && !it.downloadOnly) {
                t.playable = true;
                t.playNote = it.note.isEmpty() ? "完整音频（开放授权）" : it.note;
            } else if (it.downloadOnly) {
                t.playable = false;
                t.playNote = it.note.isEmpty() ? "可下载（无法直接播放）" : it.note;
            }
            t.source = it.source;
            // Without a page URL the link becomes a search on the source's site for "artist
            // title", or a general web search when platformSearchUrl does not know the source.
            t.link = it.pageUrl.isEmpty()
                    ? platformSearchUrl(it.source, t.artist + " " + t.title) : it.pageUrl;
            t.score = score;
            out.add(t);
        }
    }

    private static void collectJamendoLegacy(List<Track> out, String q, int limit) {
        try {
            String url = "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_JAMENDO_CLIENT_ID&format=json"
                    + "&limit=" + Math.min(limit, 15)
                    + "&search=" + URLEncoder.encode(q, "UTF-8")
                    + "&audioformat=mp32";
            String body = NetworkUtil.get(url, 12000);
            if (body == null || !body.trim().startsWith("{")) return;
            JSONArray results = new JSONObject(body).optJSONArray("results");
            if (results == null) return;
            for (int i = 0; i < results.length(); i++) {
                JSONObject it = results.getJSONObject(i);
                Track t = new Track();
                t.title = it.optString("name", "");
                t.artist = it.optString("artist_name", "");
                t.album = it.optString("album_name", "");
                if (t.title.isEmpty()) continue;
                String rel = it.optString("releasedate", "");
                if (rel.length() >= 4) t.year = rel.substring(0, 4);
                t.artUrl = it.optString("album_image", "");
                if (t.artUrl.isEmpty()) t.artUrl = it.optString("image", "");
                String audio = it.optString("audio", "");
                if (!audio.isEmpty()) {
                    t.audioUrl = audio;
                    t.playable = true;
                    t.playNote = "完整播放（CC 授权）";
                }
                t.source = "Jamendo";
                t.link = it.optString("shareurl", "");
                if (t.link.isEmpty()) t.link = "https://www.jamendo.com/search?q="
                        + URLEncoder.encode(q, "UTF-8");
                out.add(t);
            }
        } catch (Exception e) {
            Log.d("OnlineSearch", "Jamendo 失败: " + e.getMessage());
        }
    }

    // relevance: title match, then artist match, with bonuses for playable tracks and cover art
    private static int scoreOf(Track t, String q) {
        // Title matches score 100 for exact, 70 for prefix and 45 for substring; artist matches
        // add 90, 60 or 40. For the query "yesterday", a playable track titled "Yesterday (Live)"
        // with art and no artist match scores 70 + 25 + 8 = 103.
        String ql = q.toLowerCase(Locale.US);
        String title = t.title == null ? "" : t.title.toLowerCase(Locale.US);
        String artist = t.artist == null ? "" : t.artist.toLowerCase(Locale.US);
        int score = 0;
        // Only the best title match counts, since the branches are exclusive; an empty query
        // matches every title exactly.
        if (title.equals(ql)) score = 100;
        else if (title.startsWith(ql)) score = 70;
        else if (title.contains(ql)) score = 45;
        if (artist.equals(ql)) score += 90;
        else if (artist.startsWith(ql)) score += 60;
        else if (artist.contains(ql)) score += 40;
        if (t.playable) score += 25;
        if (t.artUrl != null && !t.artUrl.isEmpty()) score += 8;
        return score;
    }

    /**
     * Pairs of an artist name and a platform name, read in order by recommendPlatform; the first
     * name found in the text decides, so earlier rows take priority.
     */
    private static final String[][] ARTIST_PLATFORM = {
            {"华晨宇", "网易云音乐"}, {"周杰伦", "QQ音乐"}, {"陈奕迅", "QQ音乐"},
            {"林俊杰", "QQ音乐"}, {"薛之谦", "网易云音乐"}, {"毛不易", "网易云音乐"},
            {"许嵩", "网易云音乐"}, {"李荣浩", "网易云音乐"}, {"周深", "网易云音乐"},
            {"易烊千玺", "QQ音乐"}, {"王一博", "QQ音乐"}, {"肖战", "QQ音乐"},
            {"海来阿木", "QQ音乐"}, {"刀郎", "酷狗音乐"}, {"凤凰传奇", "酷狗音乐"},
            {"邓紫棋", "QQ音乐"}, {"张碧晨", "网易云音乐"}, {"张靓颖", "QQ音乐"},
            {"李宇春", "QQ音乐"}, {"谭维维", "网易云音乐"}, {"袁娅维", "网易云音乐"},
            {"郁可唯", "网易云音乐"}, {"吉克隽逸", "网易云音乐"}, {"黄霄云", "网易云音乐"},
            {"黄龄", "网易云音乐"}, {"金玟岐", "网易云音乐"}, {"姚晓棠", "QQ音乐"},
            {"希林娜依高", "QQ音乐"}, {"陈粒", "网易云音乐"}, {"梁静茹", "QQ音乐"},
            {"王菲", "QQ音乐"}, {"莫文蔚", "QQ音乐"}, {"蔡健雅", "网易云音乐"},
            {"杨丞琳", "QQ音乐"}, {"李佳薇", "网易云音乐"}, {"任然", "网易云音乐"},
            {"Taylor Swift", "Apple Music"}, {"Adele", "Apple Music"}, {"Eminem", "Apple Music"},
            {"Ed Sheeran", "Apple Music"}, {"Billie Eilish", "Apple Music"}, {"Linkin Park", "Apple Music"},
            {"周华健", "QQ音乐"}, {"张国荣", "QQ音乐"}, {"Beyond", "QQ音乐"}
    };

    /**
     * Matches the joined, lower-cased text against the table by substring; with no match it picks
     * the first fallback when the text has any Han character and the second otherwise.
     */
    public static String recommendPlatform(String primary, String secondary) {
        String text = ((primary == null ? "" : primary) + " " + (secondary == null ? "" : secondary))
                .toLowerCase(Locale.US);
        for (String[] pair : ARTIST_PLATFORM) {
            if (text.contains(pair[0].toLowerCase(Locale.US))) return pair[1];
        }
        return hasChinese(text) ? "QQ音乐" : "Apple Music";
    }

    /**
     * Checks only the basic CJK Unified Ideographs range U+4E00 to U+9FFF, so characters from the
     * extension blocks alone do not count as Chinese.
     */
    private static boolean hasChinese(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fff') return true;
        }
        return false;
    }

    /**
     * Builds one link-only, non-playable entry per platform, with the preferred or recommended
     * platform first and the fixed list after it, skipping repeats.
     */
    public static List<Track> platformEntries(String query, String preferred) {
        List<Track> out = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return out;
        String q = query.trim();
        List<String> platforms = new ArrayList<>();
        if (preferred != null && !preferred.isEmpty() && !platforms.contains(preferred)) platforms.add(preferred);
        // When no preferred platform is given, the one recommendPlatform picks for the query takes
        // the first slot.
        if (platforms.isEmpty()) platforms.add(recommendPlatform(q, ""));
        String[] all = {"QQ音乐", "网易云音乐", "酷狗音乐", "酷我音乐", "咪咕音乐", "汽水音乐", "5sing",
                "千千音乐", "Apple Music", "YouTube Music", "Spotify"};
        // A preferred name that also appears in the fixed list is not added again, so the list
        // holds 11 entries; a preferred name outside it makes 12.
        for (String p : all) {
            if (!platforms.contains(p)) platforms.add(p);
        }
        for (int i = 0; i < platforms.size(); i++) {
            String p = platforms.get(i);
            Track t = new Track();
            t.title = q;
            t.artist = "";
            t.album = "";
            t.source = p;
            t.link = platformSearchUrl(p, q);
            t.playable = false;
            t.audioUrl = "";
            t.playNote = "";
            // keep the listed order when sorting by score
            t.score = 1000 - i;
            out.add(t);
        }
        return out;
    }

    /**
     * Returns the search page for a known platform name with the UTF-8 URL-encoded query, where
     * spaces become "+"; a null or unknown platform gets a general web search, and the Open
     * Goldberg link ignores the query.
     */
    public static String platformSearchUrl(String platform, String query) {
        String k = query == null ? "" : query;
        try {
            k = URLEncoder.encode(k, "UTF-8");
            if ("QQ音乐".equals(platform)) return "https://y.qq.com/n/ryqq/search?w=" + k;
            if ("网易云音乐".equals(platform)) return "https://music.163.com/#/search/m/?s=" + k;
            if ("酷狗音乐".equals(platform)) return "https://www.kugou.com/yy/html/search.html#searchType=song&searchKeyWord=" + k;
            if ("酷我音乐".equals(platform)) return "https://www.kuwo.cn/search/search?key=" + k;
            if ("咪咕音乐".equals(platform)) return "https://music.migu.cn/v3/search?keyword=" + k;
            if ("Apple Music".equals(platform)) return "https://music.apple.com/cn/search?term=" + k;
            if ("YouTube Music".equals(platform)) return "https://music.youtube.com/search?q=" + k;
            if ("Deezer".equals(platform)) return "https://www.deezer.com/search/" + k;
            if ("汽水音乐".equals(platform)) return "https://qishui.douyin.com/search?keyword=" + k;
            if ("5sing".equals(platform)) return "https://www.5sing.com/search?k=" + k;
            if ("千千音乐".equals(platform)) return "https://music.taihe.com/search?key=" + k;
            if ("Spotify".equals(platform)) return "https://open.spotify.com/search/" + k;
            if ("Jamendo".equals(platform)) return "https://www.jamendo.com/search?q=" + k;
            if ("MusicBrainz".equals(platform)) return "https://musicbrainz.org/search?query=" + k + "&type=recording";
            if ("Internet Archive".equals(platform)) return "https://archive.org/search?query=" + k;
            if ("Wikidata".equals(platform)) return "https://www.wikidata.org/w/index.php?search=" + k;
            if ("Audius".equals(platform)) return "https://audius.co/search/" + k;
            if ("Musopen".equals(platform)) return "https://musopen.org/search/?search=" + k;
            if ("Freesound".equals(platform)) return "https://freesound.org/search/?q=" + k;
            if ("ccMixter".equals(platform)) return "https://ccmixter.org/search?q=" + k;
            if ("LibriVox".equals(platform)) return "https://librivox.org/search?primary_key=0&search_category=title&search_page=1&q=" + k;
            if ("Incompetech".equals(platform)) return "https://incompetech.com/music/royalty-free/index.html?keywords=" + k;
            if ("Bandcamp".equals(platform)) return "https://bandcamp.com/search?q=" + k;
            if ("Open Goldberg".equals(platform)) return "https://opengoldbergvariations.org/";
        } catch (Exception ignore) {}
        // Also reached when encoding throws, in which case k still holds the raw query.
        return "https://www.baidu.com/s?wd=" + k;
    }
}
