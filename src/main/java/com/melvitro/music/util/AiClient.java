package com.melvitro.music.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * AI 点歌顾问的问答：依次询问 ApiQuota 里的各家大模型（OpenAI 兼容的 chat/completions），
 * 跳过已被停用的，失败时用 ApiQuota.scan/trip 记下原因，成功时 ApiQuota.ok。
 * ask 不阻塞，并且恰好在主线程回调一次。
 */
public final class AiClient {
    public static class Msg {
        public final String role;
        public final String content;
        public Msg(String role, String content) { this.role = role; this.content = content; }
    }

    public interface Callback {
        void onReply(String reply, String state);
        void onError(String msg);
    }

    /** 询问顺序：{ApiQuota 代号, 接口地址, 模型} */
    private static final String[][] PROVIDERS = {
            {ApiQuota.ZP, "https://open.bigmodel.cn/api/paas/v4/chat/completions", "glm-4-flash"},
            {ApiQuota.QW, "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions", "qwen-turbo"},
            {ApiQuota.QF, "https://qianfan.baidubce.com/v2/chat/completions", "ernie-speed-128k"},
    };
    private static final String PERSONA = "你是 TR，TR音乐里的 AI 点歌顾问。用简短、亲切的中文回答，"
            + "帮用户找歌、推荐歌、聊音乐。";
    private static final String[] DEEP_WORDS = {"为什么", "分析", "比较", "区别", "原理", "解释", "怎么理解"};

    private static Context app;

    private AiClient() {}

    public static void attach(Context c) {
        if (c != null) app = c.getApplicationContext();
    }

    /** 长问题或分析类问题算「深度思考」 */
    public static boolean isComplex(String text) {
        if (text == null) return false;
        if (text.length() > 40) return true;
        for (String w : DEEP_WORDS) if (text.contains(w)) return true;
        return false;
    }

    public static void ask(final List<Msg> history, final String question, final Callback cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                String lastErr = "没有可用的 AI 服务";
                for (String[] p : PROVIDERS) {
                    if (ApiQuota.isOff(app, p[0])) { lastErr = ApiQuota.label(p[0]) + " 已停用"; continue; }
                    final String[] res = call(p, history, question);
                    if (res[0] != null) {
                        ApiQuota.ok(app, p[0]);
                        final String state = ApiQuota.label(p[0]) + " · 已回答";
                        main.post(new Runnable() { @Override public void run() { cb.onReply(res[0], state); } });
                        return;
                    }
                    lastErr = ApiQuota.label(p[0]) + "：" + res[1];
                }
                final String msg = "AI 暂时无法回答（" + lastErr + "），稍后再试试吧。";
                main.post(new Runnable() { @Override public void run() { cb.onError(msg); } });
            }
        }, "ai-ask").start();
    }

    /** 返回 {回答, 错误}，二者恰有一个非空 */
    private static String[] call(String[] p, List<Msg> history, String question) {
        HttpURLConnection c = null;
        try {
            JSONArray msgs = new JSONArray();
            msgs.put(new JSONObject().put("role", "system").put("content", PERSONA));
            if (history != null) for (Msg m : history)
                msgs.put(new JSONObject().put("role", m.role).put("content", m.content));
            msgs.put(new JSONObject().put("role", "user").put("content", question));
            byte[] body = new JSONObject().put("model", p[2]).put("messages", msgs).toString()
                    .getBytes(StandardCharsets.UTF_8);
            c = (HttpURLConnection) new URL(p[1]).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.getOutputStream().write(body);
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String resp = in == null ? "" : read(in);
            if (code >= 200 && code < 300) {
                JSONObject o = new JSONObject(resp);
                String text = o.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
                if (text.trim().length() > 0) return new String[]{text.trim(), null};
            }
            int kind = ApiQuota.scan(p[0], code, resp);
            if (kind != ApiQuota.OK) ApiQuota.trip(app, p[0], ApiQuota.reasonOf(kind));
            return new String[]{null, kind != ApiQuota.OK ? ApiQuota.reasonOf(kind) : "HTTP " + code};
        } catch (Exception e) {
            return new String[]{null, "连接失败"};
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
