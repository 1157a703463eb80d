/*
 * Stand-in for the outside services the app calls (stubs/, not part of the app).
 * One local server on 127.0.0.1 that the JVM's proxy settings route every outside request to:
 * plain requests are answered directly, CONNECT tunnels are answered over TLS with a self-made
 * certificate that only this test JVM trusts. Each host is served by a handler that computes its
 * answer from the request and from data it keeps; unknown hosts fail at once (502), so the app's
 * own fall-through runs. Settings that take an address (chat server, comment API, ...) point at
 * http://127.0.0.1:PORT/ and reach the handler registered under "127.0.0.1".
 */
package com.melvitro.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    /** One request as the handler sees it. */
    public static final class Request {
        public String method, host, path, query = "";
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String param(String name) {
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                if (k.equals(name)) {
                    try { return URLDecoder.decode(i < 0 ? "" : kv.substring(i + 1), "UTF-8"); }
                    catch (Exception e) { return ""; }
                }
            }
            return null;
        }

        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** A reply; a handler that streams writes to {@link #stream} itself until it returns. */
    public static final class Response {
        public int code = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Streamer stream;

        public static Response of(int code, String type, String body) {
            Response r = new Response();
            r.code = code;
            r.type = type;
            r.body = body.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response json(String body) { return of(200, "application/json; charset=utf-8", body); }
    }

    public interface Streamer { void write(OutputStream out) throws IOException; }

    public interface Handler { Response handle(Request r) throws Exception; }

    private static StubServer instance;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private final SSLContext tls;

    public static synchronized StubServer start() {
        if (instance == null) {
            try { instance = new StubServer(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        instance.route();
        return instance;
    }

    public int port() { return server.getLocalPort(); }

    /** http://127.0.0.1:PORT + path, for the app's address settings */
    public String url(String path) { return "http://127.0.0.1:" + port() + path; }

    /** host, or host + "/first-path-segment" for the services on this machine ("127.0.0.1/comment") */
    public void handle(String host, Handler h) { handlers.put(host, h); }

    private StubServer() throws Exception {
        tls = makeTls();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        Thread w = new Thread(new Runnable() { public void run() { serve(s); } }, "stub-conn");
                        w.setDaemon(true);
                        w.start();
                    } catch (IOException e) { return; }
                }
            }
        }, "stub-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Routes this JVM's outside HTTP(S) traffic to the server; loopback stays direct. */
    private void route() {
        String p = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", p);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", p);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        SSLContext.setDefault(tls);
    }

    private static SSLContext makeTls() throws Exception {
        File ks = new File("target/stubs/stub-tls.p12");
        char[] pw = "stubpass".toCharArray();
        if (!ks.exists()) {
            ks.getParentFile().mkdirs();
            Process pr = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stubs.local", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
            pr.getInputStream().readAllBytes();
            if (pr.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(120000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null) return;
            String[] rl = line.split(" ");
            if ("CONNECT".equals(rl[0])) {
                String host = rl[1].substring(0, rl[1].lastIndexOf(':'));
                while (!readLine(in).isEmpty()) { /* skip headers */ }
                if (!handlers.containsKey(host)) { out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes()); return; }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                InputStream sin = ssl.getInputStream();
                answer(readLine(sin), sin, ssl.getOutputStream(), host);
                ssl.close();
            } else {
                answer(line, in, out, null);
            }
        } catch (Exception ignored) {
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private void answer(String line, InputStream in, OutputStream out, String tunnelHost) throws IOException {
        if (line == null) return;
        String[] rl = line.split(" ");
        Request r = new Request();
        r.method = rl[0];
        String target = rl[1];
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            int i = h.indexOf(':');
            if (i > 0) r.headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
        }
        if (target.startsWith("http://")) {            // absolute form: proxied plain HTTP
            int slash = target.indexOf('/', 7);
            r.host = target.substring(7, slash < 0 ? target.length() : slash).replaceFirst(":\\d+$", "");
            target = slash < 0 ? "/" : target.substring(slash);
        } else {
            r.host = tunnelHost != null ? tunnelHost : "127.0.0.1";
        }
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) r.query = target.substring(q + 1);
        String len = r.headers.get("content-length");
        if (len != null) r.body = in.readNBytes(Integer.parseInt(len));
        int seg = r.path.indexOf('/', 1);
        Handler h = handlers.get(r.host + (seg < 0 ? r.path : r.path.substring(0, seg)));
        if (h == null) h = handlers.get(r.host);
        Response resp;
        try {
            resp = h == null ? Response.of(502, "text/plain", "no stand-in for " + r.host) : h.handle(r);
        } catch (Exception e) {
            resp = Response.of(500, "text/plain", String.valueOf(e));
        }
        if (resp == null) resp = Response.of(404, "text/plain", "not found");
        StringBuilder head = new StringBuilder("HTTP/1.1 " + resp.code + " X\r\nContent-Type: " + resp.type + "\r\nConnection: close\r\n");
        for (Map.Entry<String, String> e : resp.headers.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        if (resp.stream == null) head.append("Content-Length: ").append(resp.body.length).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (resp.stream != null) { out.flush(); resp.stream.write(out); }
        else out.write(resp.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c < 0 && b.size() == 0) return null;
        return b.toString(StandardCharsets.UTF_8);
    }
}
