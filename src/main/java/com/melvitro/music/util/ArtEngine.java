/*
 * Resolves album-cover bitmaps for a Song through layered lookups. The layers are an in-memory LRU
 * of full images, local sources from AlbumArtUtil (user-chosen, embedded, folder image), a JPEG
 * disk cache under filesDir/artcache keyed by an MD5 of normalized title and artist, and an
 * optional network fetch. get goes through getMerged, which lets one doGet run per
 * path-and-network-flag key while concurrent callers wait on a shared monitor object. thumb serves
 * size-bucketed small images from a separate LRU and the artcache_t directory and does not call
 * the download helpers. load is a separate chain that prefers images whose short edge reaches
 * MIN_SHARP_PX and reports the source in a Result; the remaining public methods trim, clear or
 * measure the two disk directories.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.util.LruCache;

import com.melvitro.music.model.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 封面引擎。
 *
 * <p>查找优先级（{@link #get(Context, Song, boolean)}）：
 * <ol>
 *   <li>LruCache 命中</li>
 *   <li>本地封面：1.1 用户手动指定 → 1.2 内嵌 → 1.3 目录图</li>
 *   <li>磁盘缓存 {@code filesDir/artcache/} 命中</li>
 *   <li>（{@code allowNetwork==true} 时）联网补拉 → 写缓存</li>
 * </ol>
 */
public class ArtEngine {

    private static final String TAG = "ArtEngine";

    /**
     * Name of the full-size cache directory under filesDir; the thumbnail directory name
     * artcache_t is written inline in thumbFile, clearAll and cacheSize, so renaming this does not
     * move thumbnails.
     */
    private static final String DIR = "artcache";

    /** 内存热层：大图，上限 24 MB。 */
    private static final LruCache<String, Bitmap> MEM =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                // Size is counted in bitmap bytes, so the 24 MB cap holds about four 1200x1200
                // ARGB_8888 images (5,760,000 bytes each against 25,165,824).
                @Override protected int sizeOf(String k, Bitmap v) {
                    return v == null ? 0 : v.getByteCount();
                }
            };

    /**
     * 缩略图小层——与 {@link #MEM} 分离，只由 {@link #thumb(Context, Song, int)} 填充：
     * <ul>
     *   <li>按档位解码到 96/160/320/640；</li>
     *   <li>整层 ≤ 6 MB。</li>
     * </ul>
     */
    private static final LruCache<String, Bitmap> THUMB_MEM =
            new LruCache<String, Bitmap>(6 * 1024 * 1024) {
                // A square 640 px ARGB_8888 thumbnail costs 1,638,400 bytes, so only three of
                // those fit in the 6 MB layer, while a 96 px square costs 36,864 bytes.
                @Override protected int sizeOf(String k, Bitmap v) {
                    return v == null ? 0 : v.getByteCount();
                }
            };

    /**
     * Thirty days in milliseconds (2,592,000,000), compared against file lastModified by trimCache
     * and trim.
     */
    private static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000;

    /** 本地无真图的 miss 记录有效期：5 分钟内跳过本地三级扫描。 */
    private static final long MISS_TTL = 5L * 60 * 1000;

    /**
     * 本地 miss 表：key 是 memKey；value 是上次扫描时的 {@link System#currentTimeMillis()}。
     * accessOrder=true 让 LRU 行为生效——超过 {@link #MAX_LOCAL_MISS} 时自动淘汰最久未访问的 miss。
     */
    private static final int MAX_LOCAL_MISS = 200;
    /**
     * The map itself is not synchronized; markLocalMiss, isLocalMiss and invalidate all lock on
     * LOCAL_MISS. Each get in isLocalMiss also refreshes access order, and removeEldestEntry drops
     * the eldest entry once a put makes the size 201.
     */
    private static final Map<String, Long> LOCAL_MISS = new LinkedHashMap<String, Long>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_LOCAL_MISS;
        }
    };

    /** 单次抓图：同 key 的并发 get 只保留 1 条真正执行链，其余等待同一次结果。 */
    private static final Map<String, Object> INFLIGHT = new HashMap<String, Object>();
    /**
     * Guards INFLIGHT; each value is a fresh Object used only as the wait/notify monitor for one
     * in-progress lookup.
     */
    private static final Object INFLIGHT_LOCK = new Object();

    /** 内存热层键：歌曲路径。 */
    private static String memKey(Song song) {
        // Songs without a path map to the empty string, which memGet, putMem, markLocalMiss and
        // isLocalMiss all treat as a no-op, so such songs are never cached in MEM or marked as
        // missed.
        return (song != null && song.path != null) ? song.path : "";
    }

    // ========================================================================
    // 缩略图层
    // ========================================================================

    /**
     * 缩略图 / 小封面访问器。
     * <ul>
     *   <li>走 {@link #THUMB_MEM} 小层，不触碰 {@link #MEM}；</li>
     *   <li>按 {@code reqPx} 归入档位（96/160/320/640）解码；</li>
     *   <li>缓存链：THUMB 热层 → {@code artcache_t/} 小盘 → 从 {@code artcache/} 大盘缩一份 →
     *       {@link #localSource} 本地源（用户选图/内嵌/目录）。<b>不联网</b>。</li>
     * </ul>
     *
     * @param reqPx 目标像素边长，按档位捕捉（&lt;=96→96；&lt;=160→160；&lt;=320→320；否则 640）。
     */
    public static Bitmap thumb(Context ctx, Song song, int reqPx) {
        if (ctx == null || song == null || song.path == null) return null;
        int b = bucketOf(reqPx);
        // Key joins path and bucket, e.g. path "/a.mp3" with reqPx 200 gives "/a.mp3|t320";
        // invalidate removes exactly the four bucket suffixes, so a new bucket must be added there
        // too.
        String k = song.path + "|t" + b;
        // 1) 热层
        synchronized (THUMB_MEM) {
            Bitmap hit = THUMB_MEM.get(k);
            if (good(hit)) return hit;
        }
        // 2) artcache_t/ 磁盘
        File tf = thumbFile(ctx, song, b);
        if (tf != null && tf.exists()) {
            // Decoding only subsamples by powers of two, so a file that is already at or under the
            // bucket size comes back unchanged.
            Bitmap d = decodeFile(tf, b);
            if (good(d)) { putThumb(k, d); return d; }
            // A file that fails to decode or is under 80 px is removed so the next call rebuilds
            // it from the full cache or local source.
            try { tf.delete(); } catch (Exception ignore) {}
        }
        // 3) 从 artcache/ 大盘缩一份落 artcache_t/
        File full = cacheFile(ctx, song);
        if (full != null && full.exists()) {
            // Subsampling here can exceed the bucket: a 1200x1200 cache file with bucket 320 gets
            // sample 2 and decodes to 600x600, and that size is what gets saved and cached.
            Bitmap d = decodeFile(full, b);
            if (good(d)) { saveThumb(tf, d, b); putThumb(k, d); return d; }
        }
        // 4) 从本地源（用户选图/内嵌/目录）缩一份，落 artcache_t/ 并记入热层
        Bitmap src = localSource(ctx, song, b);
        if (good(src)) {
            // localSource has already scaled user and folder art; this second scale matters for
            // embedded art, which AlbumArtUtil returns at whatever size it decoded.
            Bitmap s = scale(src, b);
            if (good(s)) { saveThumb(tf, s, b); putThumb(k, s); return s; }
        }
        return null; // 本地无封面，不联网
    }

    /** reqPx → 档位桶（相近尺寸归一，桶内共用一份缩略图）。 */
    private static int bucketOf(int reqPx) {
        // Examples: reqPx 0 or negative gives 96, 200 gives 320, 1000 gives 640.
        if (reqPx <= 96) return 96;
        if (reqPx <= 160) return 160;
        if (reqPx <= 320) return 320;
        return 640;
    }

    private static void putThumb(String key, Bitmap b) {
        if (key == null || !good(b)) return;
        synchronized (THUMB_MEM) { THUMB_MEM.put(key, b); }
    }

    /** {@code filesDir/artcache_t/<key>_<bucket>}，与 {@link #cacheFile} 同一 {@link #key}。 */
    private static File thumbFile(Context ctx, Song song, int bucket) {
        try {
            if (ctx == null || song == null) return null;
            // Created on demand so that saveThumb's FileOutputStream can open a file inside it.
            File d = new File(ctx.getFilesDir(), "artcache_t");
            if (!d.exists()) d.mkdirs();
            String k = key(song);
            if (k == null) return null;
            // Name has no extension, e.g. "<32 hex chars>_320".
            return new File(d, k + "_" + bucket);
        } catch (Exception e) {
            return null;
        }
    }

    /** 把源图缩到 reqPx 以内（保持比例，只缩不放）。 */
    private static Bitmap scale(Bitmap src, int reqPx) {
        if (!good(src)) return null;
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) return null;
        // Only shrinks: 1000x600 with reqPx 320 gives s = 0.32 and 320x192, while 200x100 gives s
        // = 1 and keeps its size.
        float s = Math.min(1f, reqPx / (float) Math.max(w, h));
        int nw = Math.max(1, Math.round(w * s));
        int nh = Math.max(1, Math.round(h * s));
        try {
            return Bitmap.createScaledBitmap(src, nw, nh, true);
        } catch (Throwable t) { // 极端大图瞬时 OOM：放弃本张
            return null;
        }
    }

    /** 按优先级取一张<b>本地</b>源图供 {@link #thumb} 做小图：用户手动指定→内嵌→目录。 */
    private static Bitmap localSource(Context ctx, Song song, int bucket) {
        Bitmap u = AlbumArtUtil.getUserArt(ctx, song);
        if (good(u)) return scale(u, bucket);
        // The bucket is passed to AlbumArtUtil as a size hint instead of scaling afterwards; thumb
        // still runs scale on the result.
        Bitmap e = AlbumArtUtil.getEmbeddedArt(song.path, bucket);
        if (good(e)) return e;
        Bitmap f = AlbumArtUtil.getFolderArt(song);
        if (good(f)) return scale(f, bucket);
        return null;
    }

    /** 把缩略图写入 {@code artcache_t/}（JPEG quality 85）。 */
    private static void saveThumb(File tf, Bitmap b, int bucket) {
        if (tf == null || !good(b)) return;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tf);
            // JPEG quality 85 drops any alpha; write errors are ignored and thumb still returns
            // the in-memory bitmap.
            b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
        } catch (Exception ignore) {
        } finally {
            close(fos);
        }
    }

    /** 本地封面确认无真图时调用，标记 {@link #MISS_TTL} 内不再反复扫同一首歌。 */
    private static void markLocalMiss(String memKey) {
        if (memKey == null || memKey.isEmpty()) return;
        synchronized (LOCAL_MISS) {
            LOCAL_MISS.put(memKey, System.currentTimeMillis());
        }
    }

    /** 命中：TTL 内表里有；过期或不存在都返回 false（让真正扫描一次）。 */
    private static boolean isLocalMiss(String memKey) {
        if (memKey == null || memKey.isEmpty()) return false;
        synchronized (LOCAL_MISS) {
            Long ms = LOCAL_MISS.get(memKey);
            if (ms == null) return false;
            // Example: a miss marked at time t still counts at t + 300,000 ms, but at t + 300,001
            // ms it is removed and a real scan is allowed again.
            if (System.currentTimeMillis() - ms > MISS_TTL) {
                LOCAL_MISS.remove(memKey);
                return false;
            }
            return true;
        }
    }

    /** 按优先级取封面；{@code allowNetwork} 为 true 时本地全 miss 会联网补拉。 */
    public static Bitmap get(Context ctx, Song song, boolean allowNetwork) {
        if (ctx == null || song == null) return null;
        return getMerged(ctx, song, allowNetwork);
    }

    /** 仅读内存 Lru；无则 null。 */
    private static Bitmap memGet(String memK) {
        if (memK == null || memK.isEmpty()) return null;
        synchronized (MEM) {
            Bitmap hit = MEM.get(memK);
            return good(hit) ? hit : null;
        }
    }

    /**
     * {@link #get(Context, Song, boolean)} 内实现：
     * 同 key 多线程并发时，<b>只执行一条</b> {@link #doGet}，其余最多等待 8 秒后读 {@link #MEM}，未命中再自行执行。
     */
    private static Bitmap getMerged(Context ctx, Song song, boolean allowNetwork) {
        // Fast path outside the in-flight bookkeeping; a memory hit never touches INFLIGHT.
        final String memK = memKey(song);
        Bitmap m = memGet(memK);
        if (m != null) return m;
        // A recent local miss short-circuits only local-only calls with no disk cache file; with
        // network allowed, the call goes on to the disk cache and the network.
        if (isLocalMiss(memK) && !allowNetwork) {
            File c = cacheFile(ctx, song);
            // When the disk file exists the call continues, and doGet then skips the local scan
            // and reads that file.
            if (c == null || !c.exists()) return null;
        }

        // The network flag is part of the key, so "/a.mp3|0" and "/a.mp3|1" run as separate
        // flights and never wait on each other.
        final String ik = memK + "|" + (allowNetwork ? 1 : 0);
        Object flight;
        boolean owner;
        // Claim-or-join is done under one lock so only one caller at a time becomes owner for a
        // key.
        synchronized (INFLIGHT_LOCK) {
            flight = INFLIGHT.get(ik);
            if (flight == null) {
                flight = new Object();
                INFLIGHT.put(ik, flight);
                owner = true;
            } else {
                owner = false;
            }
        }
        if (!owner) {
            synchronized (flight) {
                try {
                    // Wakes on the owner's notifyAll or after 8000 ms, whichever comes first.
                    flight.wait(8000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers further up still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
            m = memGet(memK);
            // If MEM still has nothing (the owner found nothing, or is still running after the
            // timeout), the waiter runs its own doGet, so doGet can run more than once for a key.
            return m != null ? m : doGet(ctx, song, allowNetwork, memK);
        }
        try {
            return doGet(ctx, song, allowNetwork, memK);
        } finally {
            synchronized (INFLIGHT_LOCK) {
                INFLIGHT.remove(ik);
            }
            synchronized (flight) {
                flight.notifyAll();
            }
        }
    }

    private static Bitmap doGet(Context ctx, Song song, boolean allowNetwork, String memK) {
        if (ctx == null || song == null) return null;

        /* ---------------- 1) 本地封面（1.1 用户 → 1.2 embedded → 1.3 folder）---------------- */
        if (!isLocalMiss(memK)) {
            Bitmap user = AlbumArtUtil.getUserArt(ctx, song);
            if (good(user)) { putMem(memK, user); return user; }

            // Called without a size hint, so embedded art is taken at the size AlbumArtUtil
            // returns by default.
            Bitmap embedded = AlbumArtUtil.getEmbeddedArt(song.path);
            if (good(embedded)) { putMem(memK, embedded); return embedded; }

            Bitmap folder = AlbumArtUtil.getFolderArt(song);
            if (good(folder)) { putMem(memK, folder); return folder; }

            // 三级本地全 miss → 短期内不再重扫
            markLocalMiss(memK);
        }

        /* ---------------- 2) 磁盘缓存命中 ---------------- */
        File cache = cacheFile(ctx, song);
        if (cache != null && cache.exists()) {
            // Target 720 keeps the long edge at least 720: a 1200 px file decodes at full size, a
            // 1600 px file at sample 2 to 800 px.
            Bitmap disk = decodeFile(cache, 720);
            if (good(disk)) {
                Log.d(TAG, "写真落盘缓存命中");
                putMem(memK, disk);
                return disk;
            }
            // decode 失败的坏文件主动清掉
            try { cache.delete(); } catch (Exception ignore) {}
        }

        /* ---------------- 3) 联网补拉（仅 allowNetwork=true 才走） ---------------- */
        if (!allowNetwork) return null;
        // Falls back to an artist image URL looked up by displayArtist when no song-level URL is
        // found.
        String url = AlbumArtUtil.fetchArtUrl(song);
        if (url == null || url.isEmpty()) {
            url = AlbumArtUtil.fetchArtistArtUrl(song.displayArtist());
        }
        if (url == null || url.isEmpty()) {
            return null;
        }
        // Tries the upscaled URL first, then the URL as given.
        Bitmap dl = downloadHighRes(url);
        if (!good(dl)) return null;
        // Written to disk so later local-only calls find it in the disk step after MEM eviction or
        // a restart.
        save(ctx, song, dl);
        putMem(memK, dl);
        return dl;
    }

    private static void putMem(String memK, Bitmap b) {
        if (memK == null || memK.isEmpty() || !good(b)) return;
        synchronized (MEM) {
            MEM.put(memK, b);
        }
    }

    /** 清理指定歌曲的内存热层、缩略图层与本地 miss 记录 */
    public static void invalidate(Song song) {
        // Clears only path-keyed memory state; disk files stay until clear or clearAll.
        if (song == null || song.path == null) return;
        synchronized (MEM) {
            MEM.remove(song.path);
        }
        synchronized (THUMB_MEM) {
            // These suffixes must match the "|t" + bucket keys built in thumb.
            THUMB_MEM.remove(song.path + "|t96");
            THUMB_MEM.remove(song.path + "|t160");
            THUMB_MEM.remove(song.path + "|t320");
            THUMB_MEM.remove(song.path + "|t640");
        }
        synchronized (LOCAL_MISS) {
            LOCAL_MISS.remove(song.path);
        }
    }

    /** 清理 {@code filesDir/artcache/}：删除超过 30 天的文件，总量仍超 60 MB 时按修改时间从旧到新删除。 */
    public static void trimCache(Context ctx) {
        if (ctx == null) return;
        try {
            File d = new File(ctx.getFilesDir(), DIR);
            if (!d.isDirectory()) return;
            File[] fs = d.listFiles();
            if (fs == null || fs.length == 0) return;
            long total = 0;
            // Total covers every file before the age pass and is reduced as files are deleted.
            for (File f : fs) if (f != null) total += f.length();
            final long MAX_DIR_BYTES = 60L * 1024 * 1024;
            long now = System.currentTimeMillis();
            for (File f : fs) {
                if (f == null) continue;
                // Age pass: files untouched for more than 30 days are deleted and their size
                // subtracted.
                if (now - f.lastModified() > MAX_AGE) {
                    total -= f.length();
                    try { f.delete(); } catch (Exception ignore) {}
                }
            }
            if (total > MAX_DIR_BYTES) {
                // Sorts the same array in place, oldest lastModified first; files already deleted
                // remain in it and are skipped by the exists check below.
                File[] sorted = fs;
                Arrays.sort(sorted, new Comparator<File>() {
                    @Override public int compare(File a, File b) {
                        if (a == null || b == null) return 0;
                        return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
                    }
                });
                for (File f : sorted) {
                    // Example: 70 MB left after the age pass deletes oldest files until the
                    // running total is at or under 60 MB.
                    if (total <= MAX_DIR_BYTES) break;
                    if (f == null || !f.exists()) continue;
                    total -= f.length();
                    try { f.delete(); } catch (Exception ignore) {}
                }
            }
        } catch (Exception ignore) {}
    }

    /** 不联网的 {@link #get(Context, Song, boolean)}（本地封面与磁盘缓存）。 */
    public static Bitmap getLocal(Context ctx, Song song) {
        return get(ctx, song, false);
    }

    /**
     * Decodes with target 1400, larger than doGet's 720, and deletes a file that fails the 80 px
     * check.
     */
    private static Bitmap readCache(Context ctx, Song song) {
        try {
            File f = cacheFile(ctx, song);
            if (f == null || !f.exists()) return null;
            // Example: a 3000 px file gets sample 2 and decodes to 1500 px.
            Bitmap b = decodeFile(f, 1400);
            if (good(b)) return b;
            f.delete();
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Tries song.artUrl first when it starts with "http" (which includes https), then the URL from
     * AlbumArtUtil.fetchArtUrl; unlike doGet there is no artist-image fallback.
     */
    private static Bitmap fetchNet(Context ctx, Song song) {
        Bitmap net = null;
        try {
            if (song != null && song.artUrl != null && song.artUrl.startsWith("http")) {
                net = downloadHighRes(song.artUrl);
                // downloadHighRes already tries the upscaled and original forms; this fetches the
                // original once more directly.
                if (!good(net)) net = tryDownload(song.artUrl);
                if (good(net)) return net;
            }
        } catch (Exception ignore) {
        }
        try {
            String url = AlbumArtUtil.fetchArtUrl(song);
            if (url != null && !url.isEmpty()) {
                net = downloadHighRes(url);
                if (!good(net)) net = tryDownload(url);
                if (good(net)) return net;
            }
        } catch (Exception e) {
            Log.d(TAG, "联网写真失败: " + e.getMessage());
        }
        return null;
    }

    /** 圆形遮罩，给上层圆形封面用 */
    public static Bitmap circular(Bitmap src) {
        // Center-crops to a square of the short edge and paints it through a shader as an oval, so
        // corners are transparent.
        if (src == null) return null;
        try {
            int sz = Math.min(src.getWidth(), src.getHeight());
            if (sz <= 0) return null;
            Bitmap output = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // Example: a 400x300 source gives sz 300, left 50 and top 0.
            int left = (src.getWidth() - sz) / 2;
            int top = (src.getHeight() - sz) / 2;
            Rect srcRect = new Rect(left, top, left + sz, top + sz);
            RectF dst = new RectF(0, 0, sz, sz);
            BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // sz equals the short edge, so scale is always 1 and the matrix only shifts the source
            // by (-50, 0) in the 400x300 example.
            float scale = sz / (float) Math.min(src.getWidth(), src.getHeight());
            m.setScale(scale, scale);
            m.postTranslate(-left * scale, -top * scale);
            shader.setLocalMatrix(m);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setShader(shader);
            canvas.drawOval(dst, p);
            return output;
        } catch (Exception e) {
            // On failure the uncropped source is returned, not null.
            return src;
        }
    }

    /** 视为清晰大图的最小短边像素。 */
    public static final int MIN_SHARP_PX = 500;

    /** 短边 ≥ {@link #MIN_SHARP_PX} 才视为清晰大图。 */
    public static boolean isSharp(Bitmap b) {
        if (b == null || b.isRecycled()) return false;
        // Example: 600x480 has short edge 480, under 500, so it is not sharp.
        return Math.min(b.getWidth(), b.getHeight()) >= MIN_SHARP_PX;
    }

    /** 优先取清晰大图；都不够清晰时回退到内嵌或目录小图（from="small"）。 */
    public static Result load(Context ctx, Song song, boolean allowNet) {
        Result out = new Result();
        if (ctx == null || song == null) return out;

        // 内存 L1
        String ram = memKey(song);
        // Songs without a path skip the memory check, and putMem ignores them too.
        if (!ram.isEmpty()) {
            synchronized (MEM) {
                Bitmap m = MEM.get(ram);
                if (good(m)) { out.bmp = m; out.from = "cache"; return out; }
            }
        }

        // 优先级链：用户指定 → 磁盘缓存 → 内嵌 → 目录
        Bitmap user = AlbumArtUtil.getUserArt(ctx, song);
        // User-chosen art wins at any size, as long as it passes the 80 px check.
        if (good(user)) { putMem(ram, user); out.bmp = user; out.from = "user"; return out; }

        Bitmap cached = readCache(ctx, song);
        // A non-sharp cached image is discarded here and is not used as a fallback.
        if (isSharp(cached)) { putMem(ram, cached); out.bmp = cached; out.from = "cache"; return out; }

        // Embedded art is fetched without a size hint, as in doGet.
        Bitmap embedded = AlbumArtUtil.getEmbeddedArt(song.path);
        if (isSharp(embedded)) { putMem(ram, embedded); out.bmp = embedded; out.from = "embedded"; return out; }
        // 不够清晰的 embedded/folder 只作回退，不进 MEM
        Bitmap smallEmb = good(embedded) ? embedded : null;

        Bitmap folder = AlbumArtUtil.getFolderArt(song);
        // A sharp folder image is taken only after embedded art proved not sharp.
        if (isSharp(folder)) { putMem(ram, folder); out.bmp = folder; out.from = "folder"; return out; }
        // 有内嵌小图时优先用内嵌
        Bitmap smallFolder = (!good(folder) || smallEmb != null) ? smallEmb : folder;

        // 网络拉取
        if (allowNet) {
            Bitmap net = fetchNet(ctx, song);
            // Only a sharp network image is saved and cached, and only this path sets net to true.
            if (isSharp(net)) {
                save(ctx, song, net);
                putMem(ram, net);
                out.bmp = net;
                out.net = true;
                out.from = "net";
                return out;
            }
            // 网络也未得到清晰图：不落盘、不写内存主缓存，仅用下列小图
        }

        // smallFolder equals smallEmb whenever embedded art exists, otherwise it is the folder
        // image if that passes good.
        if (smallFolder != null) { out.bmp = smallFolder; out.from = "small"; return out; }
        if (smallEmb != null) { out.bmp = smallEmb; out.from = "small"; return out; }

        // Nothing usable: bmp is null and from is "".
        return out;
    }

    /**
     * Creates the directory on demand so save can open files inside it.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * File name is "<md5>.jpg"; null when the song has neither title nor artist, which turns disk
     * caching off for it.
     */
    private static File cacheFile(Context ctx, Song song) {
        String k = key(song);
        if (k == null) return null;
        return new File(dir(ctx), k + ".jpg");
    }

    /**
     * Example: title " The Title " and artist "An Artist" normalize to "thetitle|anartist" before
     * hashing.
     */
    private static String key(Song song) {
        String t = norm(song.displayTitle());
        String a = norm(song.displayArtist());
        if (t.isEmpty() && a.isEmpty()) return null;
        return md5(t + "|" + a);
    }

    private static String norm(String s) {
        if (s == null) return "";
        // Lowercases, then removes all whitespace, not just the ends.
        return s.toLowerCase().trim().replaceAll("\\s+", "");
    }

    private static void save(Context ctx, Song song, Bitmap bmp) {
        // 联网拉到的图落磁盘缓存；写入失败只记日志，不影响展示。
        File f = cacheFile(ctx, song);
        if (f == null || bmp == null) return;
        OutputStream os = null;
        try {
            os = new FileOutputStream(f);
            // Quality 90, above the 85 used for thumbnails.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.flush();
            Log.i(TAG, "写真已落盘: " + f.getName());
        } catch (Exception e) {
            Log.w(TAG, "写真落盘失败: " + e.getMessage());
        } finally {
            close(os);
        }
    }

    /** 删除该 song 的缓存封面 */
    public static void clear(Context ctx, Song song) {
        // Deletes only the full-size file; memory layers and thumbnails stay.
        File f = cacheFile(ctx, song);
        if (f == null || !f.exists()) return;
        try { f.delete(); } catch (Exception ignore) {}
    }

    /**
     * 清空封面磁盘缓存，返回删除的文件数。
     * <ul>
     *   <li>{@code filesDir/artcache/} 大盘</li>
     *   <li>{@code filesDir/artcache_t/} 缩略盘（{@link #thumb} 写入）</li>
     * </ul>
     */
    public static int clearAll(Context ctx) {
        // Counts files actually deleted in both directories; memory layers are untouched.
        int n = 0;
        File[] fs = dir(ctx).listFiles();
        if (fs != null) {
            for (File f : fs) {
                if (f == null || !f.isFile()) continue;
                try { if (f.delete()) n++; } catch (Exception ignore) {}
            }
        }
        // Not created if absent; listFiles then returns null and the loop is skipped.
        File thumbs = new File(ctx.getFilesDir(), "artcache_t");
        File[] ts = thumbs.listFiles();
        if (ts != null) {
            for (File f : ts) {
                if (f == null || !f.isFile()) continue;
                try { if (f.delete()) n++; } catch (Exception ignore) {}
            }
        }
        return n;
    }

    /** 封面缓存总占用字节（大盘 {@code filesDir/artcache/} + 缩略盘 {@code filesDir/artcache_t/}）。 */
    public static long cacheSize(Context ctx) {
        // Sums only regular files in both directories.
        long sum = 0;
        File[] fs = dir(ctx).listFiles();
        if (fs != null) for (File f : fs) if (f != null && f.isFile()) sum += f.length();
        File[] ts = new File(ctx.getFilesDir(), "artcache_t").listFiles();
        if (ts != null) for (File f : ts) if (f != null && f.isFile()) sum += f.length();
        return sum;
    }

    /** 按 MAX_AGE 清理大盘过期缓存（返回删除数）。 */
    public static int trim(Context ctx) {
        // Age-only pass over the full-size directory, with no size cap, unlike trimCache.
        File[] fs = dir(ctx).listFiles();
        if (fs == null) return 0;
        long now = System.currentTimeMillis();
        int n = 0;
        for (File f : fs) {
            if (f == null || !f.isFile()) continue;
            if (now - f.lastModified() > MAX_AGE) {
                try { if (f.delete()) n++; } catch (Exception ignore) {}
            }
        }
        return n;
    }

    /**
     * Two passes: bounds first to choose inSampleSize, then the real decode. A non-image gives
     * outWidth -1, calcSample returns 1, and the second decode yields null.
     */
    private static Bitmap decodeFile(File f, int maxEdge) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            o.inSampleSize = calcSample(o.outWidth, o.outHeight, maxEdge);
            o.inJustDecodeBounds = false;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the largest power of two that keeps the long edge at or above target: 3000 with
     * target 640 goes 1, 2, 4 (750 px) and stops, because 3000/8 = 375.
     */
    private static int calcSample(int w, int h, int target) {
        if (w <= 0 || h <= 0) return 1;
        int s = 1;
        int max = Math.max(w, h);
        while ((max / (s * 2)) >= target) s *= 2;
        return s;
    }

    /**
     * With no size pattern in the URL, upscale returns an equal string and only one download is
     * made.
     */
    private static Bitmap downloadHighRes(String url) {
        String hi = upscale(url);
        Bitmap b = tryDownload(hi);
        if (good(b)) return b;
        if (!hi.equals(url)) {
            b = tryDownload(url);
            if (good(b)) return b;
        }
        return null;
    }

    /**
     * Each rewrite changes only text that matches its pattern, so other URLs pass through
     * unchanged.
     */
    static String upscale(String url) {
        if (url == null) return null;
        String out = url;
        // Example: ".../100x100bb.jpg" becomes ".../1200x1200bb.jpg".
        out = out.replaceAll("(\\d+)x(\\d+)bb", "1200x1200bb");
        // Example: "/300x300-000000-80-0-0.jpg" becomes "/1200x1200-000000-80-0-0.jpg".
        out = out.replaceAll("/(\\d+)x(\\d+)(-\\d+)*-(\\d+)-(\\d+)-(\\d+)\\.", "/1200x1200-000000-80-0-0.");
        out = out.replace("/250x250", "/1200x1200");
        out = out.replace("/500x500", "/1200x1200");
        out = out.replace("/34s/", "/300x300/");
        out = out.replace("/64s/", "/300x300/");
        return out;
    }

    /**
     * Fetches the whole body via NetworkUtil.getBytes, then decodes it with target 1200; a 2500 px
     * image gets sample 2 and ends at 1250 px.
     */
    private static Bitmap tryDownload(String url) {
        if (url == null || url.isEmpty()) return null;
        InputStream is = null;
        try {
            byte[] body = NetworkUtil.getBytes(url);
            if (body == null || body.length == 0) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(body, 0, body.length, o);
            o.inSampleSize = calcSample(o.outWidth, o.outHeight, 1200);
            o.inJustDecodeBounds = false;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(body, 0, body.length, o);
        } catch (Exception e) {
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * Shared validity test: null, recycled, or under 80 px on either edge counts as no image
     * anywhere in this class.
     */
    private static boolean good(Bitmap b) {
        return b != null && !b.isRecycled() && b.getWidth() >= 80 && b.getHeight() >= 80;
    }

    /**
     * Normally 32 lowercase hex chars; on failure a decimal hash string, which names a different
     * file for the same song.
     */
    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(Math.abs(s.hashCode()));
        }
    }

    /**
     * Accepts either stream type and ignores errors from close.
     */
    private static void close(Object c) {
        if (c == null) return;
        try {
            if (c instanceof OutputStream) ((OutputStream) c).close();
            else if (c instanceof InputStream) ((InputStream) c).close();
        } catch (Exception ignore) {}
    }

    /** {@link #load} 的结果：图片、来源与是否来自网络 */
    public static class Result {
        /**
         * bmp is null when load finds nothing; from is one of "cache", "user", "embedded",
         * "folder", "net", "small" or "".
         */
        public Bitmap bmp;
        public boolean net;
        public String from = "";
    }
}
