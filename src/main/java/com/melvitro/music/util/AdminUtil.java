/*
 * Sends password-authenticated admin operations to a chat server and turns each reply into a
 * Status or Result the UI can show. Every public method builds a JSON body holding the token and
 * an op name, then hands it to post. post checks the address, appends action=admin, sends the
 * request, and maps network and HTTP failures to a Raw carrying a readable message and code.
 * status parses the whole config and message list, while the other operations go through
 * parseSimple, which reads only ok and error. No state is shared between calls; each call opens
 * and closes its own connection.
 */
package com.melvitro.music.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台管理接口调用，用管理密码鉴权。
 *
 * 请求方式（JSON 放 body，密码不进 URL）：
 *   <地址>?action=admin
 *   body: { "token": "...", "op": "status|set|clear|delete|announce", ...参数 }
 */
public class AdminUtil {

    private static final String TAG = "AdminUtil";

    /**
     * Mirrors the server-side settings. The field defaults equal the fallbacks in readConfig, so a
     * field missing from the reply keeps the same value.
     */
    public static class Config {
        public boolean chatEnabled = true;    // 留言接收
        public boolean saveToDisk = false;    // 持久化
        public boolean filterOn = true;       // 开启敏感词过滤
        public boolean blockOnHit = false;    // 命中时拦截整条
        public boolean allowNewUser = true;   // 是否允许新用户
        /**
         * setConfig does not send maxKeep, so a value set here only reflects what the server
         * reported.
         */
        public int maxKeep = 200;             // 最多保留条数
    }

    public static class Status {
        public boolean ok = false;
        public String error = "";
        public Config config = new Config();
        public List<ChatUtil.Msg> messages = new ArrayList<>();
        /**
         * Taken from the server's count field rather than messages.size(), so the two can differ.
         */
        public int count = 0;
        public int httpCode = 0;    // >0 说明连上了服务器，但请求失败（如 401 密码错）
        public boolean isSample = false;  // 是示例地址
    }

    /** 拉取全局配置 + 当前全部消息。密码对不上时 ok=false */
    public static Status status(String endpoint, String token) {
        Status s = new Status();
        JSONObject p = new JSONObject();
        try {
            p.put("token", token);
            p.put("op", "status");
        } catch (Exception e) { s.error = "参数错误"; return s; }

        Raw raw = post(endpoint, p);
        // A null body means post failed. Copying its code lets callers tell local rejections and
        // exceptions (code 0) from HTTP errors such as 401.
        if (raw.body == null) {
            s.error = raw.error; s.httpCode = raw.code;
            // Sample addresses are recognised by the wording of post's sample-address message, so
            // rewording that message breaks this flag.
            s.isSample = (raw.code == 0 && raw.error != null
                    && raw.error.contains("示例地址"));
            return s;
        }
        try {
            JSONObject o = new JSONObject(raw.body);
            s.ok = o.optBoolean("ok", false);
            // The server answered with JSON but did not report ok, so the server's own error text
            // is used, or the fallback if it gave none.
            if (!s.ok) {
                s.error = o.optString("error", "密码错误或服务未开启管理接口");
                return s;
            }
            s.count = o.optInt("count", 0);
            readConfig(o.optJSONObject("config"), s.config);
            JSONArray arr = o.optJSONArray("messages");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // getJSONObject throws if an element is not an object. The catch then sets the
                    // parse error but leaves ok true and keeps the messages already added.
                    JSONObject m = arr.getJSONObject(i);
                    s.messages.add(new ChatUtil.Msg(
                            m.optLong("id", 0), m.optString("user", ""),
                            m.optString("text", ""), m.optLong("ts", 0)));
                }
            }
        } catch (Exception e) {
            s.error = "解析失败";
        }
        return s;
    }

    /** 服务器回报的配置（缺省字段取 Config 的默认值）；留言板客户端 ChatUtil 也用它 */
    static void readConfig(JSONObject c, Config into) {
        // A missing config object leaves every field of into unchanged.
        if (c == null) return;
        into.chatEnabled = c.optBoolean("chatEnabled", true);
        into.saveToDisk = c.optBoolean("saveToDisk", false);
        into.filterOn = c.optBoolean("filterOn", true);
        into.blockOnHit = c.optBoolean("blockOnHit", false);
        into.allowNewUser = c.optBoolean("allowNewUser", true);
        into.maxKeep = c.optInt("maxKeep", 200);
    }

    /** 保存配置 */
    public static Result setConfig(String endpoint, String token, Config cfg) {
        Result r = new Result();
        JSONObject p = new JSONObject();
        try {
            p.put("token", token);
            p.put("op", "set");
            p.put("chatEnabled", cfg.chatEnabled);
            p.put("saveToDisk", cfg.saveToDisk);
            p.put("filterOn", cfg.filterOn);
            p.put("blockOnHit", cfg.blockOnHit);
            p.put("allowNewUser", cfg.allowNewUser);
        } catch (Exception e) { r.error = "参数错误"; return r; }
        // parseSimple covers both failure paths: a Raw with no body, and a body that is not valid
        // JSON.
        parseSimple(r, post(endpoint, p));
        return r;
    }

    /** 清空留言 */
    public static Result clear(String endpoint, String token) {
        Result r = new Result();
        JSONObject p = new JSONObject();
        try { p.put("token", token); p.put("op", "clear"); }
        catch (Exception e) { r.error = "参数错误"; return r; }
        Raw raw = post(endpoint, p);
        parseSimple(r, raw);
        // Parses the body a second time to read the cleared count. If that parse fails, affected
        // stays 0 while ok stays true.
        if (r.ok && raw != null && raw.body != null) {
            try { r.affected = new JSONObject(raw.body).optInt("cleared", 0); }
            catch (Exception ignored) {}
        }
        return r;
    }

    /** 删单条 */
    public static Result delete(String endpoint, String token, long id) {
        Result r = new Result();
        JSONObject p = new JSONObject();
        try { p.put("token", token); p.put("op", "delete"); p.put("id", id); }
        catch (Exception e) { r.error = "参数错误"; return r; }
        parseSimple(r, post(endpoint, p));
        return r;
    }

    /** 发系统公告 */
    public static Result announce(String endpoint, String token, String text) {
        Result r = new Result();
        JSONObject p = new JSONObject();
        try { p.put("token", token); p.put("op", "announce"); p.put("text", text); }
        catch (Exception e) { r.error = "参数错误"; return r; }
        parseSimple(r, post(endpoint, p));
        return r;
    }

    public static class Result {
        public boolean ok = false;
        public String error = "";
        public int affected = 0;     // clear: 清掉几条
        public int httpCode = 0;     // >0 连上了服务器但请求失败
        public boolean isSample = false;
    }

    /**
     * Leaves ok false unless the body parses as JSON with ok true. A failed post copies its
     * message and HTTP code into r.
     */
    private static void parseSimple(Result r, Raw raw) {
        if (raw == null || raw.body == null) {
            // post always returns a Raw, so the connection-failed text is used only when a null
            // Raw is passed in.
            r.error = (raw == null) ? "连接失败" : raw.error;
            r.httpCode = (raw == null) ? 0 : raw.code;
            return;
        }
        try {
            JSONObject o = new JSONObject(raw.body);
            r.ok = o.optBoolean("ok", false);
            if (!r.ok) r.error = o.optString("error", "操作失败");
        } catch (Exception e) {
            // The body started with a brace or bracket, which post checks, yet is not a valid JSON
            // object.
            r.error = "服务端返回的不是 JSON，管理接口可能未启用";
        }
    }

    /** 连通性自检：发一条 status，把结果转成 Result */
    public static Result ping(String endpoint, String token) {
        // Reuses the full status request, so a ping also downloads the whole message list.
        Status s = status(endpoint, token);
        Result r = new Result();
        r.ok = s.ok;            // 密码对时是 true；密码错时 false，但 error 会细分
        r.error = s.error;
        r.httpCode = s.httpCode;
        r.isSample = s.isSample;
        return r;
    }

    /**
     * body is non-null only on success, and then error is null. code is 0 when no HTTP status was
     * received.
     */
    private static class Raw {
        String body; String error; int code;
        Raw(String b, String e, int c) { body = b; error = e; code = c; }
    }

    /**
     * 真正发请求，把底层各环节的错误转成可读提示返回。
     */
    private static Raw post(String endpoint, JSONObject payload) {
        // These address checks run before any network I/O. Each rejection returns code 0 so
        // callers can tell it from a server reply.
        if (endpoint == null || endpoint.trim().isEmpty())
            return new Raw(null, "还没填服务器地址", 0);
        String u = endpoint.trim();
        String low = u.toLowerCase();
        // Matching is on substrings of the lowercased address, so any address containing xxx is
        // treated as a sample.
        if (low.contains("example.com") || low.contains("your-domain")
                || low.contains("你的域名") || low.contains("xxx"))
            return new Raw(null, "这还是示例地址，请换成你自己的服务器", 0);
        if (!(low.startsWith("http://") || low.startsWith("https://")))
            return new Raw(null, "地址要以 http:// 或 https:// 开头", 0);

        boolean isCleartext = low.startsWith("http://");
        boolean isLocal = low.contains("://localhost") || low.contains("://127.0.0.1")
                || low.contains("://192.168.") || low.contains("://10.")
                || low.contains("://172.16.");
        if (isCleartext && !isLocal)
            return new Raw(null, "请用 HTTPS。Android 9+ 已禁止明文 HTTP", 0);

        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
            String url = u + (u.contains("?") ? "&" : "?") + "action=admin";
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Both timeouts are 12 seconds, matching the number in the timeout message below.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            os = conn.getOutputStream();
            os.write(data);
            os.flush();

            // Redirects are followed, so only the final status is checked here. A 401 reads the
            // error stream for the server's own text, other 4xx and 5xx codes get fixed messages,
            // and only codes below 400 reach the body.
            int code = conn.getResponseCode();
            if (code == 401) { is = conn.getErrorStream();
                return new Raw(null, pickError(is != null ? readAll(is) : "", "管理密码错误"), 401); }
            if (code == 404) return new Raw(null, "能连上服务器，但找不到服务文件（检查路径）", 404);
            if (code >= 500) return new Raw(null, "服务器内部错误（HTTP " + code + "）", code);
            if (code >= 400) return new Raw(null, "请求被拒绝（HTTP " + code + "）", code);

            is = conn.getInputStream();
            String body = readAll(is);
            if (body == null || body.trim().isEmpty())
                return new Raw(null, "服务端返回空内容", code);
            // Only the first non-blank character is checked. An HTML page starting with < is
            // reported as a server without the admin interface.
            char h = body.trim().charAt(0);
            if (h != '{' && h != '[')
                return new Raw(null, "服务端没开管理接口（请更新 server.js / chat.php）", code);
            return new Raw(body, null, code);

        } catch (MalformedURLException e) { return new Raw(null, "地址格式不对，检查有没有多余空格或中文", 0); }
        catch (UnknownHostException e) { return new Raw(null, "域名解析失败，地址可能写错了", 0); }
        catch (SocketTimeoutException e) { return new Raw(null, "连接超时，服务器没响应（12 秒）", 0); }
        catch (ConnectException e) { return new Raw(null, "连不上服务器，确认服务已启动、端口已放行", 0); }
        catch (SSLException e) { return new Raw(null, "HTTPS 证书有问题，换浏览器验证下地址", 0); }
        catch (IOException e) {
            // IOException is caught after its more specific subclasses above. A message mentioning
            // cleartext gets the HTTPS hint, and any other message is shortened by safeMsg.
            String m = e.getMessage();
            if (m != null && m.toLowerCase().contains("cleartext"))
                return new Raw(null, "系统拦截了明文 HTTP，请改用 HTTPS", 0);
            return new Raw(null, "网络异常：" + safeMsg(e.getMessage()), 0);
        } catch (Exception e) { return new Raw(null, "未知错误：" + safeMsg(e.getMessage()), 0); }
        finally {
            // Runs on every return path, including the early error returns. Each close has its own
            // try, so a failure in one does not skip the others.
            try { if (is != null) is.close(); } catch (Exception ignored) {}
            try { if (os != null) os.close(); } catch (Exception ignored) {}
            try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * For example, a body of {"error":"bad"} yields bad. An empty body, a body that is not JSON,
     * or an empty error field yields fallback.
     */
    private static String pickError(String body, String fallback) {
        if (body == null || body.trim().isEmpty()) return fallback;
        try { String e = new JSONObject(body).optString("error", "");
            return e.isEmpty() ? fallback : e; } catch (Exception ignored) {}
        return fallback;
    }

    private static String safeMsg(String m) {
        if (m == null) return "";
        // A 75-character message becomes its first 60 characters followed by an ellipsis. null
        // becomes an empty string.
        return m.length() > 60 ? m.substring(0, 60) + "…" : m;
    }

    /**
     * Reads the stream in 4 KB chunks and decodes the bytes as UTF-8. A read error yields an empty
     * string, which post reports as empty content.
     */
    private static String readAll(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
}
