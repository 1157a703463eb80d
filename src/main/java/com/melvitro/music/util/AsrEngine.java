/*
 * Turns a WAV byte array into recognized text through one of two cloud speech services chosen in
 * preferences, then into timed lyric lines. recognize checks its input and the configuration, then
 * sends the audio either as a multipart upload to an OpenAI-compatible endpoint or as a JSON
 * upload to Baidu. Both paths report the outcome through a Result's ok flag, text and note rather
 * than by throwing. The Baidu path keeps one static access token and its expiry time, which every
 * call shares. toLines runs cleanText first, then splits the text into sentences and spreads the
 * time span over them by character count.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;

import com.melvitro.music.model.LyricLine;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 语音识别引擎。
 *
 * 支持两种云端服务商：
 *  1) OpenAI 兼容接口（提供 /audio/transcriptions 形态的服务）。
 *  2) 百度语音识别（RESTful api）。
 */
public class AsrEngine {

    private static final String TAG = "AsrEngine";

    /** 未选择服务商。 */
    public static final String PROV_NONE = "";
    public static final String PROV_OPENAI = "openai";
    public static final String PROV_BAIDU = "baidu";

    public static String SYSTEM_ASR_NOTE = "系统自带语音识别只能接收【麦克风】输入，\n" +
            "无法识别本地音频文件。\n" +
            "因此本应用改用可接收音频数据的云端接口。";

    /**
     * Starts out as a failure (ok false) with empty, non-null text and note, so any early return
     * only has to set note.
     */
    public static class Result {
        public boolean ok = false;
        public String text = "";
        public String note = "";
    }

    /** 设备是否具备系统语音识别（仅诊断，不参与实际识别）。 */
    public static boolean systemAsrAvailable(Context ctx) {
        if (ctx == null) return false;
        // Used only for diagnostics; any exception from the platform check is reported as
        // unavailable instead of being passed on.
        try { return SpeechRecognizer.isRecognitionAvailable(ctx); }
        catch (Exception e) { return false; }
    }

    /** 云端接口是否已正确配置（Key/终端非空）。 */
    public static boolean configured(Context ctx) {
        // Each provider has its own required settings; an empty or unknown provider id counts as
        // not configured.
        String prov = PrefsUtil.getAsrProvider(ctx);
        if (PROV_OPENAI.equals(prov)) {
            String ep = PrefsUtil.getAsrEndpoint(ctx), key = PrefsUtil.getAsrKey(ctx);
            // Whitespace-only values count as missing, the same rule the empty helper applies on
            // the Baidu branch.
            return ep != null && !ep.trim().isEmpty() && key != null && !key.trim().isEmpty();
        } else if (PROV_BAIDU.equals(prov)) {
            return !empty(PrefsUtil.getBaiduApiKey(ctx))
                    && !empty(PrefsUtil.getBaiduSecretKey(ctx));
        }
        return false; // 未选服务商
    }

    /** 字符串是否为 null 或仅含空白。 */
    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    /** 当前云端语音引擎的中文名称，便于 UI 显示。 */
    public static String providerName(Context ctx) {
        String prov = PrefsUtil.getAsrProvider(ctx);
        if (PROV_OPENAI.equals(prov)) return "OpenAI 兼容接口";
        if (PROV_BAIDU.equals(prov)) return "百度语音识别";
        return "未配置";
    }

    /**
     * 对一段 WAV 音频执行语音转文本。
     * @return Result，成功时 text 为识别文本；失败时 ok=false，note 为原因。
     */
    public static Result recognize(Context ctx, byte[] wav) {
        Result r = new Result();
        if (ctx == null) { r.note = "环境异常"; return r; }
        if (wav == null || wav.length == 0) { r.note = "没有可识别的音频"; return r; }

        // 系统自带识别只能接收麦克风输入，直接走云端
        if (!configured(ctx)) { r.note = "未配置语音识别服务"; return r; }
        String prov = PrefsUtil.getAsrProvider(ctx);
        if (PROV_OPENAI.equals(prov)) return openai(ctx, wav);
        if (PROV_BAIDU.equals(prov)) return baidu(ctx, wav);
        r.note = "未知的服务商"; return r;
    }

    // ============ OpenAI 兼容接口 ============
    private static Result openai(Context ctx, byte[] wav) {
        Result r = new Result();
        // Only the endpoint and key stored for this provider are read here.
        String ep = PrefsUtil.getAsrEndpoint(ctx).trim();
        String key = PrefsUtil.getAsrKey(ctx).trim();

        // 自动补全路径
        if (!ep.endsWith("/audio/transcriptions")) {
            if (ep.endsWith("/")) ep = ep.substring(0, ep.length() - 1);
            if (!ep.endsWith("/v1")) ep = ep + "/v1";
            ep = ep + "/audio/transcriptions";
        }
        try {
            // The same boundary string must go both into the body and into the Content-Type header
            // below, or the server cannot split the parts.
            String boundary = "----TRMusic" + System.currentTimeMillis();
            List<String[]> fields = new ArrayList<>();
            // Fixed form fields: the model name, a JSON reply and temperature 0.
            fields.add(new String[]{"model", "whisper-1"});
            fields.add(new String[]{"response_format", "json"});
            fields.add(new String[]{"temperature", "0"});
            byte[] body = NetworkUtil.buildMultipart(boundary, fields,
                    "file", "slice.wav", "audio/wav", wav);
            Map<String, String> hd = new HashMap<>();
            hd.put("Authorization", "Bearer " + key);
            String resp = NetworkUtil.post(ep, hd, body,
                    "multipart/form-data; boundary=" + boundary, 60000);
            // A null from NetworkUtil.post is treated as no reply at all, which is why the note
            // points to the network or the key.
            if (resp == null) { r.note = "识别服务无响应（检查网络或 Key）"; return r; }
            String text = null;
            // When the reply is JSON but has no "text" key, text stays null and ends in the "empty
            // result" note.
            try {
                JSONObject js = new JSONObject(resp);
                if (js.has("text")) text = js.getString("text");
            } catch (Exception ignored) {
                // 部分服务直接返回纯文本
                if (!resp.trim().isEmpty() && !resp.trim().startsWith("{")) text = resp.trim();
            }
            if (text == null || text.trim().isEmpty()) {
                r.note = "识别结果为空"; return r;
            }
            // The text is trimmed here, so callers never see leading or trailing whitespace from
            // the service.
            r.ok = true; r.text = text.trim(); return r;
        } catch (Exception e) {
            Log.w(TAG, "OpenAI 识别失败: " + e.getMessage());
            r.note = "识别失败：" + e.getMessage(); return r;
        }
    }

    // ============ 百度语音识别 ============
    private static String cachedBaiduToken = "";
    /**
     * Expiry as an epoch time in milliseconds; 0 forces a fetch on the next call.
     */
    private static long tokenExpireAt = 0;

    private static String baiduToken(Context ctx) {
        long now = System.currentTimeMillis();
        // The cached token is reused until its early expiry time. Two calls in a row therefore
        // make only one token request.
        if (!cachedBaiduToken.isEmpty() && now < tokenExpireAt) return cachedBaiduToken;
        try {
            String ak = PrefsUtil.getBaiduApiKey(ctx).trim();
            String sk = PrefsUtil.getBaiduSecretKey(ctx).trim();
            String url = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials"
                    + "&client_id=" + enc(ak) + "&client_secret=" + enc(sk);
            String resp = NetworkUtil.get(url, 15000);
            // Returning "" signals failure to baidu(), and the cache stays unchanged, so the next
            // call tries again.
            if (resp == null) return "";
            JSONObject js = new JSONObject(resp);
            if (!js.has("access_token")) return "";
            cachedBaiduToken = js.getString("access_token");
            // expires_in is in seconds and defaults to 2592000 when missing.
            int ttl = js.optInt("expires_in", 2592000);
            // 提前 300 秒视为过期
            tokenExpireAt = now + (ttl - 300L) * 1000L;
            return cachedBaiduToken;
        } catch (Exception e) {
            Log.w(TAG, "百度 token 获取失败: " + e.getMessage());
            return "";
        }
    }

    private static Result baidu(Context ctx, byte[] wav) {
        Result r = new Result();
        String token = baiduToken(ctx);
        if (token.isEmpty()) { r.note = "百度鉴权失败（检查 API Key / Secret Key）"; return r; }
        try {
            // NO_WRAP keeps line breaks out of the Base64 text, so it stays a single JSON string
            // value.
            String speech = Base64.encodeToString(wav, Base64.NO_WRAP);
            JSONObject body = new JSONObject();
            body.put("format", "wav");
            body.put("rate", 16000);
            body.put("channel", 1);
            body.put("cuid", "TRMusic_" + Build.MODEL);
            body.put("token", token);
            body.put("dev_pid", 1537);
            body.put("speech", speech);
            // len is the size of the raw WAV bytes, not of the Base64 text.
            body.put("len", wav.length);
            Map<String, String> hd = new HashMap<>();
            hd.put("Content-Type", "application/json");
            String resp = NetworkUtil.post("https://vop.baidu.com/server_api",
                    hd, body.toString().getBytes("UTF-8"), "application/json", 60000);
            if (resp == null) { r.note = "百度识别服务无响应"; return r; }
            JSONObject js = new JSONObject(resp);
            // A reply without err_no reads as -1 and is treated as an error.
            int err = js.optInt("err_no", -1);
            if (err != 0) {
                // Code 3302 means the token was rejected. Clearing both cache fields makes the
                // next call fetch a new token instead of reusing the bad one.
                if (err == 3302) { cachedBaiduToken = ""; tokenExpireAt = 0; }
                r.note = "百度返回错误 " + err + "：" + baiduErrMsg(err);
                return r;
            }
            StringBuilder sb = new StringBuilder();
            JSONArray arr = js.optJSONArray("result");
            // The result array is joined with no separator, and a missing array gives empty text.
            if (arr != null) for (int i = 0; i < arr.length(); i++) sb.append(arr.getString(i));
            String text = sb.toString().trim();
            if (text.isEmpty()) { r.note = "百度识别结果为空"; return r; }
            r.ok = true; r.text = text; return r;
        } catch (Exception e) {
            Log.w(TAG, "百度识别失败: " + e.getMessage());
            r.note = "识别失败：" + e.getMessage(); return r;
        }
    }

    /**
     * Maps the error codes handled here to user-facing reasons; any other code gives a generic
     * message.
     */
    private static String baiduErrMsg(int err) {
        switch (err) {
            case 3301: return "音频质量过低，识别失败";
            case 3304: return "请求 QPS 超限，稍后再试";
            case 3307: return "音频过长或识别失败";
            case 3308: return "音频过长（单段请控制在 60 秒内）";
            case 3309: return "音频数据问题";
            case 3310: return "输入的音频文件过大";
            case 3312: return "请求过于频繁";
            case 3300: return "输入参数不正确";
            case 3302: return "鉴权失败（token 无效或过期）";
            case 3303: return "服务器问题";
            case 3305: return "日调用量超限";
            default:   return "未知错误";
        }
    }

    private static String enc(String s) {
        // If encoding throws, the raw string is used instead of failing the token request.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // ============ 幻觉过滤 / 分句成歌词行 ============
    /** 识别结果中常见的幻觉文本（视频字幕套话等），过滤掉。 */
    private static final String[] HALLUCINATIONS = {
        "请不吝点赞", "投币", "收藏", "分享", "下次一定",
        "一键三连", "字幕由", "提供字幕", "字幕志愿者", "字幕组", "本字幕由",
        "感谢观看", "谢谢观看", "感谢收看", "欢迎收看", "请点赞", "记得订阅",
        "关注我们", "扫描二维码", "扫码", "本站提供", "更多资讯",
        "版权归", "如有侵权", "未经作者授权", "禁止转载",
        "Amara.org", "Subtitles by", "Thank you for watching",
        "Thanks for watching", "Subscribe", "Like and",
        "Please subscribe", "Music by", "Licensed to",
        "请说话", "我没有听清", "抱歉",
    };

    /**
     * 清洗识别结果:过滤空白、幻觉文本、短垃圾。
     * @return 清洗后的文本。若被判定为无效，返回 ""。
     */
    public static String cleanText(String raw) {
        if (raw == null) return "";
        // Line breaks become spaces first, so phrase matching and the length checks below work on
        // a single line.
        String t = raw.replaceAll("[\\r\\n]+", " ").trim();
        if (t.isEmpty()) return "";
        for (String bad : HALLUCINATIONS) {
            // The length check uses t as already shortened by earlier matches. "感谢观看" alone (4
            // chars, limit 4+4) returns "". A 12-char sentence that contains it keeps the other 8
            // chars.
            if (t.contains(bad)) {
                // 整段几乎都是幻觉 → 丢
                if (t.length() <= bad.length() + 4) return "";
                // 段落里含幻觉 → 只切掉幻觉词
                t = t.replace(bad, "");
            }
        }
        // Removing phrases can leave doubled spaces, which are folded into one here.
        t = t.replaceAll("[\\s]+", " ").trim();
        // 去掉首尾标点垃圾
        t = t.replaceAll("^[\\p{Punct}\\s]+", "").replaceAll("[\\p{Punct}\\s]+$", "");
        // A one-character result is kept only if it is a single CJK ideograph. An empty result or
        // a lone letter or digit gives "".
        if (t.length() < 2 && !t.matches("[\\u4e00-\\u9fa5]")) return "";
        return t;
    }

    /**
     * 把一段识别文本按标点分句，按字数比例分配时间生成歌词行。
     * @param startMs  片段在整首歌里的起始时间（毫秒）
     * @param totalMs  片段总时长（毫秒）
     * @return 歌词行列表
     */
    public static java.util.List<LyricLine> toLines(String raw, long startMs, long totalMs) {
        java.util.List<LyricLine> out = new java.util.ArrayList<>();
        if (raw == null) return out;
        String clean = cleanText(raw);
        if (clean.isEmpty()) return out;
        // 按标点分句
        String[] parts = clean.split("(?<=[。！？!?；;，,、.])|(?=[。！？!?])");
        java.util.List<String> seg = new java.util.ArrayList<>();
        for (String p : parts) {
            p = p.trim();
            // A piece that is only punctuation (the split also cuts before 。！？) is no line.
            if (p.isEmpty() || p.matches("\\p{P}+")) continue;
            // 过长则切成约 20 字的等长小段
            if (p.length() > 30) {
                // Pieces over 30 chars are cut into equal chunks of about 20. For 45 chars: chunks
                // = 3, step = 15, giving three 15-char lines. For 31 chars: chunks = 2, step = 16,
                // giving pieces of 16 and 15.
                int chunks = (int) Math.ceil(p.length() / 20.0);
                int step = (int) Math.ceil(p.length() / (double) chunks);
                for (int i = 0; i < p.length(); i += step) seg.add(p.substring(i, Math.min(p.length(), i + step)));
            } else seg.add(p);
        }
        // If every piece was punctuation only, the whole cleaned text becomes one line, so a
        // non-empty clean text always yields at least one line.
        if (seg.isEmpty()) seg.add(clean);
        int total = 0; for (String s : seg) total += s.length();
        // Guards the division below against a zero total.
        if (total <= 0) total = 1;
        long t = startMs;
        for (String s : seg) {
            out.add(new LyricLine(t, s));
            // Each line's share of totalMs follows its length. With pieces of 3 and 2 chars and
            // totalMs 5000, the lines start at startMs and startMs+3000.
            long dur = (long) s.length() * totalMs / total;
            // The 500 ms floor means later lines can start after startMs + totalMs when many short
            // pieces share a short span.
            if (dur < 500) dur = 500;
            t += dur;
        }
        return out;
    }
}
