/*
 * Keeps a disable flag for each provider key in the "apiquota" preferences. trip records the time
 * and reason, isOff reports a provider as off for six hours after that, and ok or reset clear the
 * record. scan sorts a response into OK, LIMIT or BILLING, and reasonOf turns that kind into text.
 * scan never trips anything itself; the caller decides. Every method uses the passed context, or
 * else the one stored by init; with neither, reads return defaults and writes do nothing.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/*
 * 各接口的「不可用熔断器」
 *
 * 有的接口会欠费或额度用尽，有的只卡请求节奏。
 * 一旦确认某个接口不能用了就暂时停用，约六小时之后自动再试一次。
 */
public final class ApiQuota {

    public static final int OK      = 0; // 正常。
    public static final int LIMIT   = 1; // 请求过于频繁，过一会儿即恢复。
    public static final int BILLING = 2; // 欠费或额度已用尽。

    /**
     * These values prefix the preference keys "_off_at" and "_off_why", so each provider needs a
     * distinct value.
     */
    public static final String ZP = "zp", QF = "qf", QW = "qw", XF = "xf";
    public static final String[] ALL = {ZP, QF, QW, XF};

    private static final String TAG = "ApiQuota";
    private static final long PROBE_MS = 6L * 60 * 60 * 1000; // 停用后这么久再试一次。

    /**
     * This is the application context saved by init, and it serves any call whose context is null.
     */
    private static Context app;

    public static void init(Context c) {
        if (c != null) app = c.getApplicationContext();
    }

    private static Context ctx(Context c) { return c != null ? c : app; }

    private static SharedPreferences sp(Context c) {
        Context x = ctx(c);
        return x == null ? null : x.getSharedPreferences("apiquota", Context.MODE_PRIVATE);
    }

    public static String label(String p) {
        if (ZP.equals(p)) return "智谱 GLM";
        if (QF.equals(p)) return "百度千帆";
        if (QW.equals(p)) return "千问";
        if (XF.equals(p)) return "讯飞语音";
        return p;
    }

    public static boolean isOff(Context c, String p) {
        SharedPreferences s = sp(c);
        if (s == null || p == null) return false;
        long t = s.getLong(p + "_off_at", 0);
        // A stored time of 0 means the provider was never tripped or was cleared by ok or reset.
        if (t <= 0) return false;
        // Once six hours have passed this returns false, so the next call is allowed through, but
        // the stored time stays until ok or reset clears it.
        return System.currentTimeMillis() - t < PROBE_MS;
    }

    public static void trip(Context c, String p, String why) {
        SharedPreferences s = sp(c);
        if (s == null || p == null) return;
        // Tripping again overwrites the time, so the six-hour window restarts from the latest
        // failure.
        s.edit().putLong(p + "_off_at", System.currentTimeMillis())
         .putString(p + "_off_why", why).apply();
        Log.w(TAG, label(p) + " 已停用：" + why);
    }

    public static void ok(Context c, String p) {
        SharedPreferences s = sp(c);
        if (s == null || p == null) return;
        // This writes and logs only when a trip is on record, so routine successes cost nothing.
        if (s.getLong(p + "_off_at", 0) != 0) {
            s.edit().putLong(p + "_off_at", 0).putString(p + "_off_why", null).apply();
            Log.i(TAG, label(p) + " 已恢复");
        }
    }

    public static void reset(Context c, String p) {
        SharedPreferences s = sp(c);
        if (s == null || p == null) return;
        s.edit().putLong(p + "_off_at", 0).putString(p + "_off_why", null).apply();
    }

    public static void resetAll(Context c) {
        for (int i = 0; i < ALL.length; i++) reset(c, ALL[i]);
    }

    public static String why(Context c, String p) {
        SharedPreferences s = sp(c);
        if (s == null || p == null) return "";
        String v = s.getString(p + "_off_why", "");
        return v == null ? "" : v;
    }

    public static String statusText(Context c, String p) {
        if (!isOff(c, p)) return "正常";
        String w = why(c, p);
        if (w.length() == 0) w = "额度不可用";
        // Whole hours are left, rounded down. Example: tripped 90 minutes ago gives (6h − 1.5h) /
        // 1h = 4.5, shown as 4. sp(c) is not null here because isOff already found preferences.
        long left = (PROBE_MS - (System.currentTimeMillis() - sp(c).getLong(p + "_off_at", 0))) / 3600000L;
        if (left < 1) left = 1;
        return "已停用 · " + w + "（约 " + left + " 小时后自动重试）";
    }

    public static boolean anyOff(Context c) {
        for (int i = 0; i < ALL.length; i++) if (isOff(c, ALL[i])) return true;
        return false;
    }

    /* ---- 从接口返回里识别欠费/额度用尽与限流 ---- */

    // 欠费 / 额度用尽 / 已过期 / 账户欠费的信号。
    private static final String[] W_BILLING = {
        // English
        "arrearage", "insufficient balance", "insufficient_balance",
        "insufficient quota", "insufficient_quota", "insufficient_quota_error",
        "insufficient user quota", "insufficient_user_quota",
        "account_overdue", "account overdue", "overdue account",
        "out of service", "out_of_service", "isv.out_of_service",
        "payment required", "paymentrequired", "payment_required",
        "quota exceeded", "quotaexceeded", "quota_exceeded",
        "quotalimitexceeded", "quotalimitexpired",
        "qianfanapiexpired",
        "daily request limit reached", "out of credits", "run out of credits",
        "no available quota", "balance is not enough",
        // 中文
        "余额不足", "账号已欠费", "账户已欠费", "欠费", "额度不足",
        "额度已用尽", "免费额度", "超出免费额度", "未开通付费",
        "开通计费", "服务已过期", "账户余额"
    };

    // 暂时性限流信号。
    private static final String[] W_LIMIT = {
        // English
        "rate limit", "ratelimit", "rate_limit", "throttl", "qps limit",
        "qps_limit", "too many requests", "requests rate limit",
        "requeststhrottled", "rpm_rate_limit", "tpm_rate_limit",
        "high load", "serverhighload"
    };

    /** 识别一次接口返回的错误类型；返回 OK / LIMIT / BILLING。 */
    public static int scan(String prov, int statusCode, String body) {
        // For XF, the listed numeric codes in the body take priority over the HTTP status and over
        // keyword matching.
        if (XF.equals(prov) && body != null) {
            int code = xfCode(body);
            if (code == 11200 || code == 11201 || code == 10163) return BILLING;
            if (code == 10165) return LIMIT;
        }
        // HTTP 402 counts as BILLING whatever the body says.
        if (statusCode == 402) return BILLING;
        if (body == null || body.length() == 0) return OK;
        String low = body.toLowerCase();
        // Billing phrases are checked before limit phrases, so a body that matches both is treated
        // as BILLING.
        for (int i = 0; i < W_BILLING.length; i++) if (low.indexOf(W_BILLING[i]) >= 0) return BILLING;
        for (int i = 0; i < W_LIMIT.length; i++)   if (low.indexOf(W_LIMIT[i])   >= 0) return LIMIT;
        return OK;
    }

    // 从 {"code":NNNNNN,...} 里取出数字错误码，不做完整 JSON 解析。
    private static int xfCode(String b) {
        int i = b.indexOf("\"code\"");
        if (i < 0) return -1;
        // Adding 6 skips the quoted key, so i lands just past its closing quote.
        i += 6;
        int n = b.length();
        while (i < n && (b.charAt(i) == ' ' || b.charAt(i) == ':')) i++;
        int s = i;
        while (i < n && b.charAt(i) >= '0' && b.charAt(i) <= '9') i++;
        // A missing key, a quoted value or a leading minus sign finds no digits and returns -1.
        if (i == s) return -1;
        // A digit run too long for an int makes parseInt throw, which also yields -1. Example:
        // {"code": 11200} gives 11200.
        try { return Integer.parseInt(b.substring(s, i)); } catch (Exception e) { return -1; }
    }

    public static String reasonOf(int kind) {
        if (kind == BILLING) return "额度已用尽或账号欠费";
        if (kind == LIMIT)   return "调用过于频繁";
        // Any other kind, OK included, gets the generic text.
        return "接口返回异常";
    }

    private ApiQuota() {}
}
