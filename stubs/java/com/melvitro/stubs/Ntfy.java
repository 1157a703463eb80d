/*
 * Stand-in for the ntfy signalling server (stubs/, not part of the app), so that two devices on
 * this machine meet: GET /<topic>[,<topic>...]/json streams one JSON event per line (an "open"
 * event, then every message published to those topics from then on, with a keepalive now and then);
 * POST /<topic> publishes its body to the topic's subscribers.
 */
package com.melvitro.stubs;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Ntfy implements StubServer.Handler {
    private final Map<String, List<BlockingQueue<String>>> subscribers = new ConcurrentHashMap<>();
    private long nextId = 1;

    public static Ntfy install(StubServer s) {
        Ntfy n = new Ntfy();
        s.handle("ntfy.sh", n);
        return n;
    }

    private List<BlockingQueue<String>> of(String topic) {
        return subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
    }

    @Override public StubServer.Response handle(StubServer.Request r) throws Exception {
        String path = r.path.substring(1);
        if ("GET".equals(r.method) && path.endsWith("/json")) return subscribe(path.substring(0, path.length() - 5).split(","));
        if ("POST".equals(r.method) || "PUT".equals(r.method)) {
            JSONObject ev;
            synchronized (this) {
                ev = new JSONObject().put("id", "m" + nextId++).put("time", System.currentTimeMillis() / 1000)
                        .put("event", "message").put("topic", path).put("message", r.text());
            }
            for (BlockingQueue<String> q : of(path)) q.add(ev.toString());
            return StubServer.Response.json(ev.toString());
        }
        return StubServer.Response.of(404, "text/plain", "not found");
    }

    private StubServer.Response subscribe(final String[] topics) {
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();
        for (String t : topics) of(t).add(q);
        StubServer.Response r = StubServer.Response.of(200, "application/x-ndjson", "");
        r.stream = (OutputStream out) -> {
            try {
                write(out, new JSONObject().put("event", "open").put("topic", String.join(",", topics)).toString());
                while (true) {
                    String ev = q.poll(30, TimeUnit.SECONDS);
                    write(out, ev != null ? ev : "{\"event\":\"keepalive\"}");
                }
            } catch (IOException | InterruptedException | org.json.JSONException e) {
                for (String t : topics) of(t).remove(q);
            }
        };
        return r;
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
