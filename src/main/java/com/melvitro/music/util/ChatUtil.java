package com.melvitro.music.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 开发者留言板客户端（与 AdminUtil 同一个服务地址）：
 *   GET  <地址>?action=list  → {"ok":true,"announce":"…","config":{…},"messages":[{id,user,text,ts}]}
 *   POST <地址>?action=send  body {"user":"…","text":"…"} → {"ok":true} / {"ok":false,"error":"…"}
 */
public final class ChatUtil {
    private ChatUtil() {}

    public static class Msg {
        public final long id;
        public final String user;
        public final String text;
        public final long ts;
        public Msg(long id, String user, String text, long ts) {
            this.id = id; this.user = user; this.text = text; this.ts = ts;
        }
    }

    /** 留言板的当前内容 */
    public static class Board {
        public boolean ok;
        public String error = "";
        public String announce = "";
        public AdminUtil.Config config = new AdminUtil.Config();
        public List<Msg> messages = new ArrayList<>();
    }

    private static String url(String server, String action) {
        String u = server == null ? "" : server.trim();
        return u + (u.contains("?") ? "&" : "?") + "action=" + action;
    }

    private static boolean usable(String server) {
        if (server == null) return false;
        String low = server.trim().toLowerCase();
        return (low.startsWith("http://") || low.startsWith("https://")) && !low.contains("example.com");
    }

    /** 服务器能否应答（留言板列表接口返回 JSON 即算连通） */
    public static boolean ping(String server) {
        return usable(server) && fetch(server).ok;
    }

    public static Board fetch(String server) {
        Board b = new Board();
        if (!usable(server)) { b.error = "还没填服务器地址"; return b; }
        String r = NetworkUtil.get(url(server, "list"), 8000);
        if (r == null) { b.error = "连不上服务器"; return b; }
        try {
            JSONObject o = new JSONObject(r);
            b.ok = o.optBoolean("ok", false);
            b.error = o.optString("error", "");
            b.announce = o.optString("announce", "");
            AdminUtil.readConfig(o.optJSONObject("config"), b.config);
            JSONArray arr = o.optJSONArray("messages");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                b.messages.add(new Msg(m.optLong("id"), m.optString("user"), m.optString("text"), m.optLong("ts")));
            }
        } catch (Exception e) {
            b.ok = false;
            b.error = "服务端返回的不是 JSON";
        }
        return b;
    }

    /** 发一条留言；成功返回 null，否则返回原因。 */
    public static String send(String server, String user, String text) {
        if (!usable(server)) return "还没填服务器地址";
        try {
            JSONObject p = new JSONObject();
            p.put("user", user);
            p.put("text", text);
            String r = NetworkUtil.post(url(server, "send"), null, p.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8", 8000);
            if (r == null) return "连不上服务器";
            JSONObject o = new JSONObject(r);
            return o.optBoolean("ok", false) ? null : o.optString("error", "发送失败");
        } catch (Exception e) {
            return "发送失败";
        }
    }
}
