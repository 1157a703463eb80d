/*
 * Stand-in for the chat-completion services the AI advisor asks (stubs/, not part of the app):
 * OpenAI-style POST .../chat/completions under each provider's host. The reply is made from the
 * conversation in the request: it quotes the latest question, refers back to the previous one and
 * counts the turns. A provider can be set out of quota: it then answers 402 as the real services
 * do when the balance is used up. Requests are counted per host.
 */
package com.melvitro.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AiService implements StubServer.Handler {
    public static final String[] HOSTS = {"open.bigmodel.cn", "dashscope.aliyuncs.com", "qianfan.baidubce.com"};
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final Set<String> noQuota = new HashSet<>();

    public static AiService install(StubServer s) {
        AiService a = new AiService();
        for (String h : HOSTS) s.handle(h, a);
        return a;
    }

    public void outOfQuota(String host) { noQuota.add(host); }

    @Override public StubServer.Response handle(StubServer.Request r) throws Exception {
        requests.merge(r.host, 1, Integer::sum);
        if (!r.path.endsWith("/chat/completions")) return StubServer.Response.of(404, "text/plain", "no such endpoint");
        if (noQuota.contains(r.host)) {
            StubServer.Response q = StubServer.Response.json("{\"error\":{\"code\":\"insufficient_quota\",\"message\":\"insufficient balance\"}}");
            q.code = 402;
            return q;
        }
        JSONArray msgs = new JSONObject(r.text()).getJSONArray("messages");
        String last = "", prev = null;
        int turns = 0;
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            if (!"user".equals(m.getString("role"))) continue;
            turns++;
            prev = turns > 1 ? last : null;
            last = m.getString("content");
        }
        String reply = "关于「" + last + "」" + (prev == null ? "，" : "，接着你刚才问的「" + prev + "」，")
                + "这是我们的第 " + turns + " 轮对话。";
        JSONObject out = new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                .put("message", new JSONObject().put("role", "assistant").put("content", reply))));
        return StubServer.Response.json(out.toString());
    }
}
