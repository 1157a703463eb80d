package com.melvitro.music.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 把一个 m3u8 包装成本地 HTTP 流。在 127.0.0.1 起一个极简 HTTP：
 *
 *   GET /playlist.m3u8   → 自动生成的 m3u8 文本，segment URL 指向本代理
 *   GET /seg/0           → 原 m3u8 里第 0 段的字节，支持 Range
 *   GET /seg/1           → 第 1 段……
 *
 * 分段来源可以是本地 file 或远程 http：
 *   - 本地：FileInputStream 跳到起始位置读取
 *   - 远程：每次请求用 HttpURLConnection，自带 Range 透传给上游
 *
 * 本类极简实现，不用第三方库。
 */
public class M3u8Proxy {

    private static final String TAG = "M3u8Proxy";
    /**
     * Caps how much of one segment is held in memory; readLocal cuts the range to this size, and
     * fetchRemote stops reading once it is passed.
     */
    private static final int MAX_SEGMENT = 64 * 1024 * 1024;   // 单段最大读入 64MB

    /**
     * Read by every connection thread at once; this class only reads it.
     */
    private final M3u8Parser.Playlist playlist;
    private ServerSocket server;
    private Thread acceptThread;
    /**
     * Stays -1 until start binds the socket; url() and buildPlaylist embed it in every URL.
     */
    private int port = -1;
    /**
     * volatile because stop clears it on the caller's thread while acceptLoop reads it on its own
     * thread.
     */
    private volatile boolean running = false;

    private M3u8Proxy(M3u8Parser.Playlist pl) {
        this.playlist = pl;
    }

    /** 启动代理；失败返回 null */
    public static M3u8Proxy start(M3u8Parser.Playlist pl) {
        // A playlist without segments yields no proxy, so callers must handle null.
        if (pl == null || pl.segments == null || pl.segments.isEmpty()) return null;
        try {
            M3u8Proxy p = new M3u8Proxy(pl);
            // Port 0 lets the system pick a free port, and the loopback bind accepts only local
            // connections.
            p.server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            p.port = p.server.getLocalPort();
            p.running = true;
            p.acceptThread = new Thread(new Runnable() {
                public void run() { p.acceptLoop(); }
            }, "m3u8-proxy");
            // Daemon, so an unstopped proxy does not keep the process alive.
            p.acceptThread.setDaemon(true);
            p.acceptThread.start();
            return p;
        } catch (Exception e) {
            Log.w(TAG, "代理启动失败: " + e.getMessage());
            return null;
        }
    }

    /** 代理的播放表 URL */
    public String url() {
        return "http://127.0.0.1:" + port + "/playlist.m3u8";
    }

    public int port() { return port; }

    public void stop() {
        // The flag is cleared before the close, so acceptLoop treats the exception from the closed
        // socket as shutdown rather than retrying.
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignore) {}
        try { if (acceptThread != null) acceptThread.interrupt(); } catch (Exception ignore) {}
    }

    // ------------------------------------------------------------- server
    private void acceptLoop() {
        // Each accepted socket gets its own daemon thread, so one slow segment does not block
        // other requests.
        while (running) {
            try {
                final Socket sock = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() { handle(sock); }
                }, "m3u8-conn");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // Errors while running are ignored and accepting resumes.
                if (!running) break;
            }
        }
    }

    private void handle(Socket sock) {
        InputStream is = null;
        OutputStream os = null;
        try {
            // 20 s read timeout, so a client that never finishes its headers cannot hold the
            // thread forever.
            sock.setSoTimeout(20000);
            is = sock.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String requestLine = br.readLine();
            if (requestLine == null) return;

            String range = null;
            String line;
            // Headers are read up to the blank line; only Range is kept, and its name is matched
            // case-insensitively.
            while ((line = br.readLine()) != null && line.length() > 0) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:")) range = line.substring(6).trim();
            }

            os = sock.getOutputStream();
            String[] parts = requestLine.split(" ");
            // For "GET /seg/3 HTTP/1.1" the second token is "/seg/3"; a one-token request line
            // falls back to "/" and gets a 404.
            String path = parts.length > 1 ? parts[1] : "/";

            if (path.startsWith("/playlist")) {
                sendPlaylist(os);
            } else if (path.startsWith("/seg/")) {
                int idx = tailInt(path);
                sendSegment(os, idx, range);
            } else {
                send404(os);
            }
            os.flush();
        } catch (Exception ignore) {
        } finally {
            // Any failure drops the connection without a response; the socket is closed either
            // way, one request per connection.
            closeQuietly(is);
            closeQuietly(os);
            try { sock.close(); } catch (Exception ignore) {}
        }
    }

    // ---------------------------------------------------------- playlist
    private String buildPlaylist() {
        StringBuilder sb = new StringBuilder();
        // Segment URLs use the original list index, so /seg/i maps straight back to
        // segments.get(i).
        String base = "http://127.0.0.1:" + port;
        List<M3u8Parser.Segment> segs = playlist.segments;

        sb.append("#EXTM3U\n");
        // 按实际版本给，至少 3
        int ver = Math.max(3, playlist.version);
        sb.append("#EXT-X-VERSION:").append(ver).append("\n");
        int td = (int) (playlist.targetDuration);
        // A missing or non-positive target duration falls back to 10 seconds.
        if (td <= 0) td = 10;
        sb.append("#EXT-X-TARGETDURATION:").append(td).append("\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n");

        // EXT-X-MAP（fMP4）
        for (int i = 0; i < segs.size(); i++) {
            M3u8Parser.Segment s = segs.get(i);
            // Only the first init segment becomes the map entry; init entries are left out of the
            // media list below.
            if (s != null && s.init) {
                sb.append("#EXT-X-MAP:URI=\"").append(base).append("/seg/").append(i).append("\"\n");
                break;
            }
        }

        for (int i = 0; i < segs.size(); i++) {
            M3u8Parser.Segment s = segs.get(i);
            // Skipped entries leave gaps in the numbering, e.g. an init segment at index 0 makes
            // the first media URL /seg/1.
            if (s == null || s.init) continue;
            // Segments without a positive duration are advertised as 4 seconds; Locale.US keeps a
            // dot as the decimal mark, e.g. 6.006.
            double dur = s.duration > 0 ? s.duration : 4.0;
            sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", dur)).append(",\n");
            sb.append(base).append("/seg/").append(i).append("\n");
        }
        sb.append("#EXT-X-ENDLIST\n");
        return sb.toString();
    }

    private void sendPlaylist(OutputStream out) throws IOException {
        String body = buildPlaylist();
        byte[] data = body.getBytes("UTF-8");
        writeHead(out, 200, "application/vnd.apple.mpegurl", data.length, null, data.length);
        out.write(data);
    }

    private void sendSegment(OutputStream out, int idx, String range) throws IOException {
        List<M3u8Parser.Segment> segs = playlist.segments;
        // A non-numeric path gives -1 from tailInt and ends here as a 404.
        if (idx < 0 || idx >= segs.size()) { send404(out); return; }
        M3u8Parser.Segment s = segs.get(idx);
        if (s == null || s.uri == null) { send404(out); return; }

        long start = 0;
        Long end = null;
        long suffix = -1;
        // bytes=100-199 gives start 100 and end 199; bytes=100- leaves end null; bytes=-500 sets
        // only suffix 500. A bad number keeps whatever was parsed before it.
        if (range != null && range.startsWith("bytes=")) {
            String r = range.substring(6).trim();
            int dash = r.indexOf('-');
            try {
                if (dash > 0) start = Long.parseLong(r.substring(0, dash).trim());
                if (dash == 0) suffix = Long.parseLong(r.substring(1).trim());
                else if (dash > 0 && dash + 1 < r.length()) {
                    end = Long.parseLong(r.substring(dash + 1).trim());
                }
            } catch (Exception ignore) {}
        }

        // Any URI that is not http or https is treated as a file path.
        boolean isLocal = !(s.uri.toLowerCase(Locale.US).startsWith("http://") ||
                s.uri.toLowerCase(Locale.US).startsWith("https://"));

        byte[] data;
        if (isLocal) {
            data = readLocal(s.uri, start, end);
        } else {
            data = fetchRemote(s.uri, start, end);
        }
        if (data == null) { send404(out); return; }
        // A suffix range is cut from a read that started at 0: for a 2000-byte segment and suffix
        // 500, bytes 1500 to 1999 are kept and start becomes 1500.
        if (suffix >= 0) {
            int from = (int) Math.max(0, data.length - suffix);
            data = Arrays.copyOfRange(data, from, data.length);
            start = from;
        }

        // The total is the whole resource's size: the local file's length, unknown ("*") for remote.
        File lf = new File(s.uri);
        // Retries with the URL-decoded path, as readLocal does, so the total is the length of the
        // file that was actually read.
        if (isLocal && !lf.exists()) try { lf = new File(URLDecoder.decode(s.uri, "UTF-8")); } catch (Exception ignore) {}
        long total = isLocal ? lf.length() : -1;
        // No Range and bytes=0- both answer 200; a later start or an end bound answers 206.
        int status = (start > 0 || end != null) ? 206 : 200;
        String ct = s.uri.toLowerCase(Locale.US).endsWith(".mp4") ||
                    s.uri.toLowerCase(Locale.US).endsWith(".m4s")
                ? "video/mp4" : "video/mp2t";
        // For 100 bytes from start 100 of a 5000-byte file this gives "bytes 100-199/5000".
        String cr = "bytes " + start + "-" + (start + data.length - 1) + "/" + (total > 0 ? String.valueOf(total) : "*");
        writeHead(out, status, ct, data.length, cr, total);
        out.write(data);
    }

    private byte[] readLocal(String path, long start, Long end) {
        File f = new File(path);
        if (!f.exists()) {
            try { f = new File(URLDecoder.decode(path, "UTF-8")); } catch (Exception ignore) {}
        }
        if (!f.exists() || !f.isFile()) return null;
        long size = f.length();
        // Start is clamped to the file and end is inclusive: for a 1000-byte file, start 900 and
        // end 1999 give s 900, e 1000, len 100.
        long s = Math.max(0, Math.min(start, size));
        long e = end != null ? Math.min(end + 1, size) : size;
        int len = (int) (e - s);
        if (len <= 0) return null;
        if (len > MAX_SEGMENT) len = MAX_SEGMENT;

        InputStream fis = null;
        try {
            fis = new FileInputStream(f);
            if (s > 0) {
                long remaining = s;
                while (remaining > 0) {
                    // skip may move fewer bytes than asked, so it repeats until the offset is
                    // reached or no progress is made.
                    long skipped = fis.skip(remaining);
                    if (skipped <= 0) break;
                    remaining -= skipped;
                }
            }
            byte[] buf = new byte[len];
            int off = 0;
            // read may return fewer bytes per call; the loop fills until len or end of file, and a
            // short result is trimmed.
            while (off < len) {
                int r = fis.read(buf, off, len - off);
                if (r < 0) break;
                off += r;
            }
            if (off <= 0) return null;
            if (off == len) return buf;
            return trimTo(buf, off);
        } catch (Exception ex) {
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    private byte[] fetchRemote(String url, long start, Long end) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/110 Mobile Safari/537.36");
            // The client's range is forwarded upstream in the same bytes=start-end form.
            if (start > 0 || end != null) {
                StringBuilder r = new StringBuilder("bytes=").append(start).append("-");
                if (end != null) r.append(end);
                conn.setRequestProperty("Range", r.toString());
            }
            int code = conn.getResponseCode();
            // A 4xx or 5xx reply becomes null, which sendSegment turns into a 404.
            if (code >= 400) return null;
            in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int r;
            while ((r = in.read(tmp)) > 0) {
                bos.write(tmp, 0, r);
                if (bos.size() > MAX_SEGMENT) break;
            }
            byte[] all = bos.toByteArray();
            // If upstream ignored Range and sent the whole body, the slice is cut here: start 100
            // and end 199 on a 1000-byte body return bytes 100 to 199.
            if (code != 206 && (start > 0 || end != null)) {
                int from = (int) Math.min(start, all.length);
                int to = end != null ? (int) Math.min(end + 1, all.length) : all.length;
                if (to <= from) return null;
                return Arrays.copyOfRange(all, from, to);
            }
            return all;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
            if (conn != null) conn.disconnect();
        }
    }

    private void writeHead(OutputStream out, int status, String ct,
                           long contentLength, String contentRange, long contentSize)
            throws IOException {
        // Any status other than 200 or 206 is labelled Not Found; send404 is the only other
        // caller.
        String statusText = status == 206 ? "Partial Content"
                : status == 200 ? "OK" : "Not Found";
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append(" ").append(statusText).append("\r\n");
        sb.append("Content-Type: ").append(ct).append("\r\n");
        sb.append("Content-Length: ").append(contentLength).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null) sb.append("Content-Range: ").append(contentRange).append("\r\n");
        sb.append("Connection: close\r\n");
        sb.append("Cache-Control: no-cache\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    private void send404(OutputStream out) throws IOException {
        byte[] data = "not found".getBytes("UTF-8");
        writeHead(out, 404, "text/plain", data.length, null, data.length);
        out.write(data);
    }

    /**
     * Takes the number after the last slash and drops a query: "/seg/12?t=1" gives 12, and
     * anything unparseable gives -1.
     */
    private static int tailInt(String p) {
        try {
            int slash = p.lastIndexOf('/');
            String name = slash >= 0 ? p.substring(slash + 1) : p;
            int q = name.indexOf('?');
            if (q > 0) name = name.substring(0, q);
            return Integer.parseInt(name.trim());
        } catch (Exception e) { return -1; }
    }

    private static byte[] trimTo(byte[] src, int n) {
        byte[] out = new byte[n];
        System.arraycopy(src, 0, out, 0, n);
        return out;
    }

    /**
     * Input streams are closed, but output streams are only flushed; handle closes the socket
     * afterwards.
     */
    private static void closeQuietly(Object c) {
        if (c == null) return;
        try {
            if (c instanceof InputStream) ((InputStream) c).close();
            else if (c instanceof OutputStream) ((OutputStream) c).flush();
            else if (c instanceof BufferedReader) ((BufferedReader) c).close();
        } catch (Exception ignore) {}
    }
}
