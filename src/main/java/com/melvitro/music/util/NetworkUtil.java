package com.melvitro.music.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 统一的 HTTP 工具：失败一律返回 null（不抛受检异常），gzip 自动解压，
 * 每个请求先经 RateLimiter 按域名限流。
 */
public final class NetworkUtil {
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final String UA_APP = "TRMusic/2.0.121 (Android; +music player)";
    private static final String UA_BROWSER = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    /** 本线程的超时覆盖（OnlineSearch 的快/慢两档），优先于调用方给的超时 */
    private static final ThreadLocal<Integer> OVERRIDE = new ThreadLocal<>();

    private NetworkUtil() {}

    public static void setTimeoutOverride(Integer ms) {
        if (ms == null) OVERRIDE.remove(); else OVERRIDE.set(ms);
    }

    public static String get(String url) { return get(url, null, DEFAULT_TIMEOUT); }

    public static String get(String url, int timeoutMs) { return get(url, null, timeoutMs); }

    public static String get(String url, Map<String, String> headers) { return get(url, headers, DEFAULT_TIMEOUT); }

    public static String get(String url, Map<String, String> headers, int timeoutMs) {
        return text(request("GET", url, headers, null, null, timeoutMs, UA_APP));
    }

    public static String getWithHeader(String url, String name, String value, int timeoutMs) {
        return get(url, Collections.singletonMap(name, value), timeoutMs);
    }

    public static String getWithUa(String url, int timeoutMs) {
        return text(request("GET", url, null, null, null, timeoutMs, UA_BROWSER));
    }

    public static byte[] getBytes(String url) {
        Reply r = request("GET", url, null, null, null, DEFAULT_TIMEOUT, UA_APP);
        return r == null ? null : r.body;
    }

    /** POST 原始 body；2xx 的空回复返回 ""，失败或非 2xx 返回 null。 */
    public static String post(String url, Map<String, String> headers, byte[] body, String contentType, int timeoutMs) {
        return text(request("POST", url, headers, body, contentType, timeoutMs, UA_APP));
    }

    /** multipart/form-data：先文本字段 {name, value}，再一个文件字段。 */
    public static byte[] buildMultipart(String boundary, List<String[]> fields, String fileField,
                                        String fileName, String mime, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        if (fields != null) for (String[] f : fields) {
            sb.append("--").append(boundary).append("\r\n")
              .append("Content-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n")
              .append(f[1]).append("\r\n");
        }
        sb.append("--").append(boundary).append("\r\n")
          .append("Content-Disposition: form-data; name=\"").append(fileField)
          .append("\"; filename=\"").append(fileName).append("\"\r\n")
          .append("Content-Type: ").append(mime).append("\r\n\r\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        if (data != null) out.write(data, 0, data.length);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    public static boolean isOnline(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    private static final class Reply {
        byte[] body;
        String charset;
    }

    private static String text(Reply r) {
        if (r == null) return null;
        Charset cs = StandardCharsets.UTF_8;
        try { if (r.charset != null) cs = Charset.forName(r.charset); } catch (Exception ignored) {}
        return new String(r.body, cs);
    }

    private static Reply request(String method, String url, Map<String, String> headers, byte[] body,
                                 String contentType, int timeoutMs, String ua) {
        HttpURLConnection c = null;
        try {
            Integer ov = OVERRIDE.get();
            int timeout = ov != null ? ov : (timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT);
            RateLimiter.acquire(url);
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", ua);
            c.setRequestProperty("Accept-Encoding", "gzip");
            boolean typeSet = false;
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                c.setRequestProperty(e.getKey(), e.getValue());
                if (e.getKey().equalsIgnoreCase("Content-Type")) typeSet = true;
            }
            if (body != null) {
                if (!typeSet && contentType != null) c.setRequestProperty("Content-Type", contentType);
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream in = c.getInputStream();
            if ("gzip".equalsIgnoreCase(c.getContentEncoding())) in = new GZIPInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            Reply r = new Reply();
            r.body = out.toByteArray();
            String ct = c.getContentType();
            if (ct != null) {
                int i = ct.toLowerCase().indexOf("charset=");
                if (i >= 0) r.charset = ct.substring(i + 8).replace("\"", "").split(";")[0].trim();
            }
            return r;
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
