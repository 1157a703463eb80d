/*
 * Stand-in for the developer's own server (stubs/, not part of the app): the message board that
 * Settings' chat-server row points at (http://127.0.0.1:PORT/chat.php). Messages, the announcement,
 * the config and the stats reports are kept in memory.
 *   GET  ?action=list                 board: announce, config, messages
 *   POST ?action=send  {user,text}    post a message (config decides: open, new users, filter, block)
 *   POST ?action=admin {token,op,...} status | set | clear | delete | announce, 401 on a wrong password
 *   POST ?action=stats {...}          an app's usage report
 */
package com.melvitro.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DevServer implements StubServer.Handler {
    private static final String[] BANNED = {"fuck", "傻逼"};
    private final String password;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Set<String> users = new HashSet<>();
    private final JSONObject config = new JSONObject();
    private String announce = "";
    private long nextId = 1;
    public final List<JSONObject> statsReports = new ArrayList<>();

    public DevServer(String password) throws Exception {
        this.password = password;
        config.put("chatEnabled", true).put("saveToDisk", false).put("filterOn", true)
              .put("blockOnHit", false).put("allowNewUser", true).put("maxKeep", 200);
    }

    /** Serves it at http://127.0.0.1:PORT/chat.php and returns that address. */
    public String install(StubServer s) {
        s.handle("127.0.0.1/chat.php", this);
        return s.url("/chat.php");
    }

    private static StubServer.Response ok(JSONObject o) throws Exception { return StubServer.Response.json(o.put("ok", true).toString()); }

    private static StubServer.Response fail(int code, String why) throws Exception {
        StubServer.Response r = StubServer.Response.json(new JSONObject().put("ok", false).put("error", why).toString());
        r.code = code;
        return r;
    }

    @Override public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        String action = r.param("action");
        if ("list".equals(action)) {
            return ok(new JSONObject().put("announce", announce).put("config", config).put("messages", new JSONArray(messages)));
        }
        JSONObject in = new JSONObject(r.text().isEmpty() ? "{}" : r.text());
        if ("send".equals(action)) return send(in);
        if ("stats".equals(action)) { statsReports.add(in); return ok(new JSONObject()); }
        if (!"admin".equals(action)) return fail(404, "unknown action");
        if (!password.equals(in.optString("token"))) return fail(401, "管理密码错误");
        switch (in.optString("op")) {
            case "status":
                return ok(new JSONObject().put("count", messages.size()).put("config", config).put("messages", new JSONArray(messages)));
            case "set":
                for (String k : new String[]{"chatEnabled", "saveToDisk", "filterOn", "blockOnHit", "allowNewUser"})
                    if (in.has(k)) config.put(k, in.getBoolean(k));
                return ok(new JSONObject());
            case "clear":
                int n = messages.size();
                messages.clear();
                return ok(new JSONObject().put("cleared", n));
            case "delete":
                long id = in.optLong("id");
                if (!messages.removeIf(m -> m.optLong("id") == id)) return fail(200, "没有这条留言");
                return ok(new JSONObject());
            case "announce":
                announce = in.optString("text");
                return ok(new JSONObject());
            default:
                return fail(400, "unknown op");
        }
    }

    private StubServer.Response send(JSONObject in) throws Exception {
        String user = in.optString("user").trim(), text = in.optString("text").trim();
        if (user.isEmpty() || text.isEmpty()) return fail(200, "昵称和内容不能为空");
        if (!config.getBoolean("chatEnabled")) return fail(200, "留言已关闭");
        if (!config.getBoolean("allowNewUser") && !users.contains(user)) return fail(200, "暂不接受新用户");
        if (config.getBoolean("filterOn")) {
            for (String w : BANNED) {
                if (!text.toLowerCase().contains(w)) continue;
                if (config.getBoolean("blockOnHit")) return fail(200, "内容含敏感词");
                text = text.replaceAll("(?i)" + w, "*".repeat(w.length()));
            }
        }
        users.add(user);
        messages.add(new JSONObject().put("id", nextId++).put("user", user).put("text", text).put("ts", System.currentTimeMillis() / 1000));
        while (messages.size() > config.getInt("maxKeep")) messages.remove(0);
        return ok(new JSONObject());
    }
}
