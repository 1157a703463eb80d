package com.melvitro.music.util;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ntfy 信令：GET <服务器>/<主题1>,<主题2>/json 长连接订阅（每行一个 JSON 事件），
 * POST <服务器>/<主题> 发布。只在流意外断开时回调 onClose，close() 不回调。
 */
public class NtfySignal {
    static final String SERVER = "https://ntfy.sh";

    public interface Sink {
        void onMessage(String topic, String body);
        void onClose(String reason);
    }

    private final String topics;
    private final Sink sink;
    private volatile boolean closed;
    private volatile HttpURLConnection conn;

    public NtfySignal(String topicsCsv, Sink sink) {
        this.topics = topicsCsv;
        this.sink = sink;
    }

    /** 阻塞直到订阅建立（收到 open 事件）；成功返回 null，否则返回原因。 */
    public String connect() {
        final CountDownLatch opened = new CountDownLatch(1);
        final boolean[] gotOpen = new boolean[1];
        final BufferedReader in;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/" + topics + "/json").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(70000);   // 服务器约每 45 秒发一次 keepalive
            conn = c;
            int code = c.getResponseCode();
            if (code != 200) { c.disconnect(); return "ntfy HTTP " + code; }
            in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "ntfy 连接失败: " + e.getMessage();
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                String reason = "流已结束";
                try {
                    String line;
                    while (!closed && (line = in.readLine()) != null) {
                        if (line.trim().isEmpty()) continue;
                        JSONObject o = new JSONObject(line);
                        String ev = o.optString("event");
                        if ("open".equals(ev)) { gotOpen[0] = true; opened.countDown(); }
                        else if ("message".equals(ev))
                            sink.onMessage(o.optString("topic"), o.optString("message", ""));
                    }
                } catch (Exception e) {
                    reason = String.valueOf(e.getMessage());
                }
                opened.countDown();
                if (!closed) sink.onClose(reason);
            }
        }, "ntfy-reader");
        t.setDaemon(true);
        t.start();
        try {
            if (!opened.await(10, TimeUnit.SECONDS) || closed || !gotOpen[0]) { close(); return "ntfy 订阅超时"; }
        } catch (InterruptedException e) { close(); return "已中断"; }
        return null;
    }

    public boolean publish(String topic, byte[] payload) {
        return NetworkUtil.post(SERVER + "/" + topic, null, payload, "text/plain; charset=utf-8", 10000) != null;
    }

    public void close() {
        closed = true;
        HttpURLConnection c = conn;
        if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
    }
}
