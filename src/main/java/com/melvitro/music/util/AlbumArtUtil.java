package com.melvitro.music.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.melvitro.music.model.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * 专辑封面获取：嵌入画面 / 文件夹封面 / 在线抓取（Audius 等）。
 */
public class AlbumArtUtil {

    private static final String TAG = "AlbumArtUtil";

    /* 在线抓取结果的内存 LRU 缓存，最多保留 200 条。 */
    private static final java.util.Map<String, String> ART_CACHE
            = new java.util.LinkedHashMap<String, String>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, String> e) {
            return size() > 200;
        }
    };

    /** 封面缓存目录 */
    public static File artDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "albumart");
        if (!dir.exists()) dir.mkdirs();
        NoMediaGuard.mark(dir);
        return dir;
    }

    private static File fileFor(Context ctx, Song s) {
        return new File(artDir(ctx), md5(s.key()) + ".jpg");
    }

    /** 获取已缓存的用户保存封面 */
    public static Bitmap getUserArt(Context ctx, Song s) {
        File f = fileFor(ctx, s);
        if (f.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp != null) return bmp;
        }
        return null;
    }

    /** 保存封面 Bitmap 文件 */
    public static void saveUserArt(Context ctx, Song s, Bitmap bmp) {
        try (FileOutputStream out = new FileOutputStream(fileFor(ctx, s))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, out);
            out.flush();
        } catch (Exception e) {
            Log.w(TAG, "保存写真失败: " + e.getMessage());
        }
    }

    /** 删除封面 Bitmap 文件（还原默认）*/
    public static void clearUserArt(Context ctx, Song s) {
        File f = fileFor(ctx, s);
        if (f.exists()) f.delete();
    }

    /**
     * 从音频文件元数据中抠嵌入的专辑封面。
     */
    public static Bitmap getEmbeddedArt(String path) {
        return getEmbeddedArt(path, 0);
    }

    /** 抠取嵌入的专辑封面：指定 size 时解码时按采样缩小，降低大封面的内存峰值。*/
    public static Bitmap getEmbeddedArt(String path, int size) {
        MediaMetadataRetriever r = null;
        try {
            r = new MediaMetadataRetriever();
            r.setDataSource(path);
            byte[] art = r.getEmbeddedPicture();
            if (art == null || art.length == 0) return null;
            if (size <= 0) return BitmapFactory.decodeByteArray(art, 0, art.length);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(art, 0, art.length, o);
            o.inSampleSize = sample(o.outWidth, o.outHeight, size);
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(art, 0, art.length, o);
        } catch (Exception e) {
            return null;
        } finally {
            if (r != null) try { r.release(); } catch (Exception ignored) {}
        }
    }

    /** 取最接近目标尺寸的 2 的幂采样率（仅取缩小，不放大）。*/
    private static int sample(int w, int h, int target) {
        if (w <= 0 || h <= 0 || target <= 0) return 1;
        int s = 1, m = Math.max(w, h);
        while (m / (s * 2) >= target) s *= 2;
        return s;
    }

    /** 从歌曲文件所在目录找常见封面文件（*.jpg/*.png 等） */
    public static Bitmap getFolderArt(Song s) {
        try {
            File f = new File(s.path);
            File dir = f.getParentFile();
            if (dir == null) return null;

            String base = f.getName();
            int dot = base.lastIndexOf('.');
            if (dot > 0) base = base.substring(0, dot);

            String[] candidates = {
                    base + ".jpg", base + ".png",
                    "cover.jpg", "Cover.jpg", "folder.jpg", "Folder.jpg",
                    "album.jpg", "Album.jpg", "front.jpg", "artwork.jpg"
            };
            for (String name : candidates) {
                File img = new File(dir, name);
                if (img.exists() && img.length() > 0) {
                    Bitmap bmp = BitmapFactory.decodeFile(img.getAbsolutePath());
                    if (bmp != null) return bmp;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** 从网络查封面 URL（多源检索） */
    public static String fetchArtUrl(Song s) {
        if (s == null) return null;
        // 标题含噪声时，先用去噪后的标题查一次，无果再用原标题查
        String raw = s.displayTitle();
        String clean = ArtistDB.cleanTitle(raw);
        if (clean != null && !clean.isEmpty() && !clean.equals(raw)) {
            try {
                String r = doFetchArtUrl(new com.melvitro.music.model.Song(
                        s.path, clean, s.displayArtist(), s.album, s.duration, s.size, s.encrypted));
                if (r != null && !r.isEmpty()) return r;
            } catch (Exception ignored) {}
        }
        return doFetchArtUrl(s);
    }

    private static String doFetchArtUrl(Song s) {
        String k = cacheKey(s);
        synchronized (ART_CACHE) {
            if (ART_CACHE.containsKey(k)) {
                Log.d(TAG, "写真缓存命中: " + k);
                String cached = ART_CACHE.get(k);
                return (cached == null || cached.isEmpty()) ? null : cached;
            }
        }
        String url = null;
        try {
            MediaFinder.Found f = MediaFinder.findArt(s, true);
            if (f != null && f.content != null && !f.content.isEmpty()) {
                url = f.content;
                Log.i(TAG, "写真命中 [" + f.source + "] 得分 " + f.score);
            }
        } catch (Exception e) {
            Log.w(TAG, "多源写真检索失败: " + e.getMessage());
        }
        // 无果也缓存空串，避免重复检索
        synchronized (ART_CACHE) {
            if (ART_CACHE.size() > 200) ART_CACHE.clear();
            ART_CACHE.put(k, url == null ? "" : url);
        }
        return url;
    }

    private static String cacheKey(Song s) {
        String t = s.displayTitle();
        String a = s.displayArtist();
        return (t == null ? "" : t) + "\u0001" + (a == null ? "" : a);
    }

    /** 按歌手名取歌手图片，先查 iTunes Search 公开接口，再以 Audius 兜底 */
    public static String fetchArtistArtUrl(String artist) {
        try {
            String enc = java.net.URLEncoder.encode(artist, "UTF-8");
            // ① 按歌手实体查询，取其图片并换成 600 尺寸
            String ci = NetworkUtil.get("https://itunes.apple.com/search?term=" + enc
                    + "&entity=musicArtist&limit=1&country=CN");
            // No answer from iTunes goes on to the Audius step below.
            if (ci == null) throw new java.io.IOException("iTunes 无响应");
            org.json.JSONObject r0 = new org.json.JSONObject(ci);
            org.json.JSONArray results = r0.optJSONArray("results");
            if (results != null && results.length() > 0) {
                String u = results.getJSONObject(0).optString("artworkUrl100", null);
                if (u != null && !u.isEmpty()) return u.replace("100x100bb", "600x600bb");
            }
            // ② 按歌曲查询，取首条结果的封面作为兜底
            String su = NetworkUtil.get("https://itunes.apple.com/search?term=" + enc
                    + "&entity=song&limit=1&country=CN");
            if (su == null) throw new java.io.IOException("iTunes 无响应");
            org.json.JSONObject r = new org.json.JSONObject(su);
            org.json.JSONArray arr = r.optJSONArray("results");
            if (arr != null && arr.length() > 0) {
                String u = arr.getJSONObject(0).optString("artworkUrl100", null);
                if (u != null && !u.isEmpty()) return u.replace("100x100bb", "600x600bb");
            }
        } catch (Exception e) {
            Log.w(TAG, "抓取歌手写真失败: " + e.getMessage());
        }
        // ③ 在 Audius 搜索结果中取第一张封面
        try {
            java.util.List<com.melvitro.music.util.AudiusApi.TrackItem> hits = com.melvitro.music.util.AudiusApi.search(null, artist, 3);
            if (hits != null) {
                for (com.melvitro.music.util.AudiusApi.TrackItem t : hits) {
                    if (t != null && !t.artUrl.isEmpty()) return t.artUrl;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** 通过网络 URL 下载封面 Bitmap */
    public static Bitmap downloadBitmap(String url) {
        byte[] data = com.melvitro.music.util.NetworkUtil.getBytes(url);
        if (data == null) return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static String md5(String s) {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] b = d.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(Math.abs(s.hashCode()));
        }
    }
}
