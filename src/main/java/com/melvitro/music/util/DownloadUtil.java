/*
 * Downloads one HTTP(S) URL into a temporary file in the app cache, then copies it into the shared
 * Downloads location and reports the outcome in a Result. download checks the input, derives the
 * file name from the sanitized base name and an extension guessed from the URL, and streams the
 * response body to the cache. It then passes the temporary file to saveToDownloads, which uses
 * MediaStore on API 29 and above and the public Downloads directory below that. The temporary file
 * is deleted in finally whatever happens. Network and file I/O block, so download must run off the
 * main thread; exceptions are caught and reported through message.
 */
package com.melvitro.music.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * ================================
 * 直链下载工具
 * ================================
 *
 * 只做“纯 HTTP 文件下载”，不解析任何网站，不解密。
 * 把标准格式直链下载到公共「下载」目录：
 *   - Android 10+：通过 MediaStore 写入 Download 目录
 *   - Android 9-：公共 Download 目录
 */
public class DownloadUtil {

    /** 下载结果 */
    public static class Result {
        public boolean ok;
        public String path;     // 落地位置（文件路径或 content://）
        public String name;     // 文件名
        public String message;  // 说明
        public long bytes;      // 字节数
        /**
         * Every early return in download leaves ok false, path and name empty and bytes zero, so
         * callers should check ok before reading path.
         */
        public Result() { this.ok = false; this.path = ""; this.name = ""; this.message = ""; this.bytes = 0; }
    }

    /**
     * 同步下载（后台线程调用）。
     * @param ctx      上下文
     * @param urlStr   标准格式可播放直链（mp3/m4a/flac/wav/ogg）
     * @param baseName 保存的基础文件名（自动补扩展名）
     */
    public static Result download(Context ctx, String urlStr, String baseName) {
        Result res = new Result();
        // ctx is required later for the cache directory and the content resolver.
        if (ctx == null || urlStr == null || urlStr.isEmpty()) {
            res.message = "没有可下载的直链";
            return res;
        }
        // 只允许 http(s)
        if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
            res.message = "地址不合法";
            return res;
        }

        String ext = extFromUrl(urlStr);
        // Example: base name "A/B" with URL ".../x.FLAC?sig=1" gives "A_B.flac".
        String fileName = safeName(baseName) + ext;

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream os = null;
        File tmp = null;
        try {
            // 先下到缓存，再统一搬到系统下载目录
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // The read timeout limits each wait for data, not the total download time.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/110 Mobile Safari/537.36");
            int code = conn.getResponseCode();
            // Codes of 300 and above fail here. Redirects are followed by the connection, so
            // a 3xx seen here means the redirect could not be followed.
            if (code >= 300) {
                res.message = "服务器返回 " + code;
                return res;
            }

            in = conn.getInputStream();
            // The millisecond timestamp separates temporary files of downloads that start at
            // different times.
            tmp = new File(ctx.getCacheDir(), "dl_" + System.currentTimeMillis() + ext);
            os = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n; long total = 0;
            // read returns -1 at end of stream, so "> 0" ends the loop there.
            while ((n = in.read(buf)) > 0) { os.write(buf, 0, n); total += n; }
            // The stream is closed before copying so that all bytes are on disk when
            // saveToDownloads reads tmp; closing again in finally does nothing further.
            os.close();
            // An empty body is reported as a failure, and finally still removes the empty
            // temporary file.
            if (total <= 0) {
                res.message = "下载内容为空";
                return res;
            }

            // 搬到系统下载目录
            String loc = saveToDownloads(ctx, tmp, fileName, mimeOf(ext));
            // saveToDownloads returns null for every failure, so only a non-null location counts
            // as success.
            if (loc != null) {
                res.ok = true;
                res.path = loc;
                res.name = fileName;
                res.bytes = total;
                // Example: 1,572,864 bytes are reported as "1.5MB".
                res.message = "已保存到 下载/" + fileName + "（" + humanSize(total) + "）";
            } else {
                res.message = "保存到下载目录失败";
            }
        } catch (Exception e) {
            res.message = "下载失败：" + e.getMessage();
        } finally {
            try { if (os != null) os.close(); } catch (Exception ignore) {}
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (conn != null) conn.disconnect(); } catch (Exception ignore) {}
            // Runs on success too, because the data is already copied to the Downloads location.
            try { if (tmp != null && tmp.exists()) tmp.delete(); } catch (Exception ignore) {}
        }
        return res;
    }

    /** 把临时文件搬到系统「下载」目录，返回可见路径/URI */
    private static String saveToDownloads(Context ctx, File src, String fileName, String mime) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Android 10+：MediaStore.Downloads
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING = 1 keeps the entry hidden from other apps until the copy finishes.
                // It is reset to 0 below; an exception before that removes the entry.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri u = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) return null;
                try {
                    OutputStream os = ctx.getContentResolver().openOutputStream(u);
                    if (os == null) return null;
                    try {
                        copy(src, os);
                    } finally {
                        os.close();
                    }
                    // Clearing leaves only IS_PENDING in the update, so the name, type and path
                    // given at insert are not written again.
                    cv.clear();
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    ctx.getContentResolver().update(u, cv, null, null);
                    return u.toString(); // content://
                } catch (Exception e) {
                    try { ctx.getContentResolver().delete(u, null, null); } catch (Exception ignore) {}
                    return null;
                }
            } else {
                // Android 9-：公共 Download 目录（需 WRITE_EXTERNAL_STORAGE）
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) return null;
                if (!dir.exists()) dir.mkdirs();
                // FileOutputStream truncates an existing file of the same name, so an earlier
                // download with that name is overwritten.
                File out = new File(dir, fileName);
                OutputStream os = new FileOutputStream(out);
                try {
                    copy(src, os);
                } catch (Exception e) {
                    // A partial file is removed, and rethrowing sends control to the outer catch,
                    // which returns null.
                    try { os.close(); } catch (Exception ignore) {}
                    out.delete();
                    throw e;
                }
                os.close();
                return out.getAbsolutePath();
            }
        } catch (Exception e) {
            // Every exception in either branch, including a missing directory when the output is
            // opened, becomes a null return.
            return null;
        }
    }

    /**
     * Only the input stream is closed here; the caller owns and closes the output stream.
     */
    private static void copy(File src, OutputStream os) throws Exception {
        InputStream is = new FileInputStream(src);
        try {
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) os.write(b, 0, n);
        } finally {
            is.close();
        }
    }

    /** 从 URL 推扩展名（默认 .m4a） */
    private static String extFromUrl(String url) {
        String low = url.toLowerCase();
        int q = low.indexOf('?');
        // The query is cut off before matching, so ".../a.MP3?x=1" gives ".mp3"; an unrecognized
        // or missing suffix falls back to ".m4a".
        if (q > 0) low = low.substring(0, q);
        if (low.endsWith(".mp3")) return ".mp3";
        if (low.endsWith(".flac")) return ".flac";
        if (low.endsWith(".wav")) return ".wav";
        if (low.endsWith(".ogg")) return ".ogg";
        return ".m4a";
    }

    private static String mimeOf(String ext) {
        if (ext.equals(".mp3")) return "audio/mpeg";
        if (ext.equals(".flac")) return "audio/flac";
        if (ext.equals(".wav")) return "audio/wav";
        if (ext.equals(".ogg")) return "audio/ogg";
        // The fallback matches the default ".m4a" extension from extFromUrl.
        return "audio/mp4";
    }

    private static String safeName(String base) {
        if (base == null || base.trim().isEmpty()) return "music";
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and the
        // pipe each become "_", so "a:b?" gives "a_b_"; the result is then limited to 80
        // characters.
        String s = base.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (s.length() > 80) s = s.substring(0, 80);
        return s;
    }

    public static String humanSize(long b) {
        // 1023 gives "1023B", 1536 gives "1.5KB", and 5,242,880 gives "5.0MB".
        if (b < 1024) return b + "B";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.1fKB", b / 1024.0);
        return String.format(Locale.US, "%.1fMB", b / (1024.0 * 1024));
    }
}
