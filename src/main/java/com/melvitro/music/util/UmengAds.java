/*
 * Wraps a third-party union ad SDK entirely through reflection, so the app builds and runs whether
 * or not the SDK classes are packaged; each ad-loading entry point returns early when available()
 * is false or init() has not finished. init() runs only after privacy consent: on a background
 * thread it injects one of two built-in appkey groups through the base component class and then
 * starts the SDK. Banner, interstitial and reward loads go through loadRace, which requests each
 * group's slot in parallel, keeps the first ad returned and records per-group wins and losses in
 * SharedPreferences. Those scores decide which group's slot is tried first next time and, after
 * repeated failures, which appkey group the next launch initializes with. Request counters, last
 * errors and an init log are kept in static fields and turned into text by stateText and diagText.
 */
package com.melvitro.music.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitro.music.R;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 友盟联合广告（自渲染）：信息流/横幅、插屏、激励视频。
 * <p>
 * 全部通过反射调用，不直接引用 SDK 类——友盟 SDK 没打进包的时候，编译和运行都不受影响，
 * {@link #available()} 返回 false，广告保持隐藏。
 * <p>
 * 内置两套 appkey / 广告位，请求时两套并行竞速，并按本地成败记分择优与切换。
 */
public final class UmengAds {

    private static final String TAG = "UmengAds";

    /**
     * Primary SDK entry class name; wherever the SDK class is looked up, C_SDK_ALT is tried when
     * this one cannot be loaded.
     */
    private static final String C_SDK = "com.umeng.union.UMUnionSdk";
    private static final String C_SDK_ALT = "com.umeng.union.UMUnionAdSdk";
    /** UMAdConfig / UMUnionApi 在 com.umeng.union.api 包下 */
    private static final String C_API = "com.umeng.union.api.UMUnionApi";
    /**
     * Config class whose nested Builder is driven by buildConfig; diagText also reports whether it
     * loads.
     */
    private static final String C_ADCONFIG = "com.umeng.union.api.UMAdConfig";
    /**
     * Close-listener interface used by the three-argument interstitial call and tried first by
     * attachClose.
     */
    private static final String C_CLOSE = "com.umeng.union.api.UMUnionApi$AdCloseListener";
    /**
     * Reward-listener interface, the first candidate that playReward tries to register.
     */
    private static final String C_REWARD = "com.umeng.union.api.UMUnionApi$RewardAdListener";
    /** appkey / preInit 在友盟基础组件库 UMConfigure 里（com.umeng.commonsdk） */
    private static final String C_CFG = "com.umeng.commonsdk.UMConfigure";

    /** appkey 的 XOR 编码值 */
    private static final int XOR = 90;

    /* 内置 appkey，共 2 套，XOR 编码存放 */
    /** 主 appkey（第 1 组） */
    private static final char[] K_APPKEY = decArr(new int[]{15, 23, 31, 20, 29, 5, 27, 10, 10, 17, 31, 3, 5, 107});
    /** 备用 appkey（第 2 组） */
    private static final char[] K_APPKEY_B = decArr(new int[]{15, 23, 31, 20, 29, 5, 27, 10, 10, 17, 31, 3, 5, 104});
    /**
     * Turns each int into a char by XOR with 0x5A. It is called only by the two appkey array
     * initializers, so the keys are kept as char arrays and become Strings only inside appkey()
     * and appkeyMasked().
     */
    private static char[] decArr(int[] c) { char[] r = new char[c.length]; for (int i = 0; i < c.length; i++) r[i] = (char) (c[i] ^ 0x5A); return r; }
    /** 当前用哪组 appkey：0=第1组（默认），1=第2组 */
    private static String appkey(Context ctx) { return adSet(ctx) == 1 ? new String(K_APPKEY_B) : new String(K_APPKEY); }
    /** 已自动切换 appkey 组的次数 */
    private static final String P_SWITCH = "umeng_ad_switch";
    /** 第 1 套信息流/横幅广告位 */
    public static final String DEF_SLOT_BANNER = "100013922";
    /** 第 2 套信息流/横幅广告位 */
    public static final String DEF_SLOT_BANNER_B = "100013925";
    /**
     * Group-1 interstitial slot; showInterstitial uses DEF_SLOT_INTER_B directly instead when
     * group 2 won the last race.
     */
    public static final String DEF_SLOT_INTER = "100013923";
    /** 第 2 套插屏广告位 */
    public static final String DEF_SLOT_INTER_B = "100013926";
    /**
     * Group-1 reward-video slot; showReward itself takes its slot from PrefsUtil and races it
     * against DEF_SLOT_REWARD_B.
     */
    public static final String DEF_SLOT_REWARD = "100013924";
    /** 第 2 套激励视频广告位 */
    public static final String DEF_SLOT_REWARD_B = "100013927";

    /** 只有 init() 全部成功后才为 true，之后才允许请求广告 */
    private static boolean inited = false;

    /**
     * 【启动流水】init() 过程每一步的结果都记在这里，「广告测试」页面直接显示。
     */
    private static final StringBuilder INIT_LOG = new StringBuilder();
    /**
     * Appends one line to INIT_LOG for diagText and mirrors it to logcat. Nothing clears the
     * buffer, so it keeps every note made during this process.
     */
    private static void note(String s) {
        INIT_LOG.append(s).append('\n');
        Log.i(TAG, "[诊断] " + s);
    }

    /** true = 已调用 UMUnionSdk.init 并返回成功 */
    private static volatile boolean sdkInited = false;
    /** true = 已确认 UMConfigure（基础组件）被反射找到；若 false，appkey 无法注入，广告必然无填充 */
    private static volatile boolean cfgReady = false;
    /** 最近一次广告加载失败的原因 */
    private static volatile String lastError = null;
    /** 最近一次失败发生的时间 */
    private static volatile long lastErrorAt = 0L;

    /** 各广告位最近一次请求结果（诊断用，"广告测试"页面直接显示） */
    private static volatile String lastBanner = null;
    /**
     * Set only through markOk and markFail with kind "I"; diagText shows "未请求" while it is still
     * null.
     */
    private static volatile String lastInter = null;
    /**
     * Same as lastInter, for kind "R".
     */
    private static volatile String lastReward = null;
    /** 累计请求总数 / 成功次数 / 失败次数（诊断用） */
    private static volatile int okCount = 0;
    /**
     * Every markOk or markFail call also bumps reqCount, so reqCount always equals okCount plus
     * failCount.
     */
    private static volatile int failCount = 0;
    private static volatile int reqCount = 0;

    /**
     * A kind other than "B", "I" or "R" still raises the counters but updates no per-slot text. It
     * is synchronized together with markFail so the three counters change together.
     */
    private static synchronized void markOk(String kind) {
        reqCount++; okCount++;
        if ("B".equals(kind)) lastBanner = "成功";
        else if ("I".equals(kind)) lastInter = "成功";
        else if ("R".equals(kind)) lastReward = "成功";
    }
    /**
     * A null or empty error becomes a fixed placeholder, so lastError is never blank after a
     * failure. The per-slot text is cut to 60 characters plus an ellipsis: an 80-character error
     * shows only its first 60 there, while lastError keeps all 80 for diagText's raw-message line.
     */
    private static synchronized void markFail(String kind, String err) {
        reqCount++; failCount++;
        if (err == null || err.length() == 0) err = "未知原因";
        lastError = err; lastErrorAt = System.currentTimeMillis();
        String shortErr = (err.length() > 60) ? err.substring(0, 60) + "…" : err;
        if ("B".equals(kind)) lastBanner = "失败：" + shortErr;
        else if ("I".equals(kind)) lastInter = "失败：" + shortErr;
        else if ("R".equals(kind)) lastReward = "失败：" + shortErr;
        Log.w(TAG, "广告加载失败 [" + kind + "] " + err);
    }

    /* ===================== 两套广告位的本地成败记分与切换 ===================== */
    /** 当前初始化用哪组 appkey：0=第1组，1=第2组 */
    private static final String P_SET = "umeng_ad_set";
    /** 每组累计失败次数（后缀为组号） */
    private static final String P_FAIL = "umeng_ad_fail_";
    /** 每组累计成功次数（后缀为组号） */
    private static final String P_OK = "umeng_ad_ok_";
    /** 最近一次竞速胜出的组号 */
    private static final String P_WIN = "umeng_ad_win";
    /** 最多自动切换次数（防止两组都无填充时来回切） */
    private static final int MAX_SWITCH = 2;
    /** 当前组累计失败几次（且从未成功）后切到另一组 appkey */
    private static final int FAIL_THRESHOLD = 5;

    /**
     * Mode 0 is MODE_PRIVATE. Going through the application context lets callers pass an Activity.
     * anonUserId opens a preference file of the same name.
     */
    private static SharedPreferences adp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("trmusic_ad", 0);
    }

    /** 当前启动应该使用的 appkey 组号：0=第1组（默认） · 1=第2组 */
    private static int adSet(Context ctx) {
        // A null context, or any failure while reading the preference, falls back to group 0.
        if (ctx == null) return 0;
        try { return adp(ctx).getInt(P_SET, 0); } catch (Throwable ig) { return 0; }
    }

    /** 上次竞速胜出的组号，请求时优先排在前面 */
    private static int preferred(Context ctx) {
        // Returns the group stored by the last noteWin; raceSlots puts that group's slot first in
        // the list.
        if (ctx == null) return 0;
        try { return adp(ctx).getInt(P_WIN, 0); } catch (Throwable ig) { return 0; }
    }
    /** 记下这个广告位所在组胜出：写入优选组并累计一次成功 */
    private static void noteWin(Context ctx, String slotId) {
        // Reads the current count and writes count plus one in the same editor; apply() writes in
        // the background. Example: slot "100013925" maps to group 1, so P_WIN becomes 1 and
        // umeng_ad_ok_1 goes from 2 to 3.
        if (ctx == null || slotId == null) return;
        int set = setOfSlot(slotId);
        try {
            android.content.SharedPreferences p = adp(ctx);
            p.edit()
                .putInt(P_WIN, set)
                .putInt(P_OK + set, p.getInt(P_OK + set, 0) + 1)
                .apply();
        } catch (Throwable ig) {}
        Log.i(TAG, "竞速胜出：第 " + (set + 1) + " 组广告位");
    }
    /** 这个广告位本轮没拿到填充：所在组累计一次失败 */
    private static void noteLose(Context ctx, String slotId) {
        // Only the failure count of the slot's group changes; P_WIN is left as it was, so a loss
        // alone never reorders the race.
        if (ctx == null || slotId == null) return;
        int set = setOfSlot(slotId);
        try {
            android.content.SharedPreferences p = adp(ctx);
            p.edit()
                .putInt(P_FAIL + set, p.getInt(P_FAIL + set, 0) + 1)
                .apply();
        } catch (Throwable ig) {}
    }
    /** 这个 slotId 属于第几组：0=第1组 · 1=第2组 */
    private static int setOfSlot(String slotId) {
        // Group membership is decided by value. After trimming, only the three group-2 ids return
        // 1, and every other id returns 0, including any custom slot read from PrefsUtil. Example:
        // " 100013926 " trims to a group-2 id and returns 1.
        if (slotId == null) return 0;
        String s = slotId.trim();
        if ("100013925".equals(s) || "100013926".equals(s) || "100013927".equals(s)) return 1;
        return 0;
    }

    /**
     * 当前组从未成功且累计失败达到 {@link #FAIL_THRESHOLD} 次、切换次数未满 {@link #MAX_SWITCH} 时，
     * 把 adSet 改为另一组（并清零另一组的失败数），下次启动用另一套 appkey 初始化。
     */
    private static void maybeSwitchSet(Context ctx) {
        // Example: adSet is 0, umeng_ad_ok_0 is 0, umeng_ad_fail_0 reaches 5 and P_SWITCH is 0.
        // Then P_SET becomes 1, P_SWITCH becomes 1 and umeng_ad_fail_1 is reset to 0, so group 1
        // starts with a clean count. Any success in the current group, fewer than five failures,
        // or two earlier switches leaves everything unchanged. The new group takes effect only at
        // the next init(), because inited already blocks re-initialization in this process.
        if (ctx == null) return;
        try {
            android.content.SharedPreferences p = adp(ctx);
            int set = adSet(ctx);
            int other = 1 - set;
            int okSet = p.getInt(P_OK + set, 0);
            int failSet = p.getInt(P_FAIL + set, 0);
            int times = p.getInt(P_SWITCH, 0);
            if (okSet != 0 || failSet < FAIL_THRESHOLD || times >= MAX_SWITCH) return;
            p.edit().putInt(P_SET, other).putInt(P_SWITCH, times + 1).putInt(P_FAIL + other, 0).apply();
            note("第 " + (set + 1) + " 组连续 " + failSet + " 次无填充且从未成功 —— 下次启动改用第 " + (other + 1) + " 组 appkey 初始化");
        } catch (Throwable ig) {}
    }

    /**
     * 组出参与竞速的广告位列表：两者不同且都非空时返回两个，上次胜出的组排前面。
     * @param slotId   第 1 组广告位
     * @param fallback 第 2 组广告位（为空或与第一个相同时只返回一个）
     */
    private static String[] raceSlots(Context ctx, String slotId, String fallback) {
        // Both ids are trimmed. Example: slotId "100013922", fallback "100013925" and preferred()
        // == 1 give {"100013925", "100013922"}. An empty or equal fallback gives a one-element
        // array, and an empty first id with a real fallback gives just the fallback. Both empty
        // gives {""}, which loadRace then requests as a single slot.
        if (fallback == null) fallback = "";
        String first = slotId == null ? "" : slotId.trim();
        String second = fallback.trim();
        if (second.length() == 0 || second.equals(first)) {
            return new String[]{first};
        }
        if (first.length() == 0) return new String[]{second};
        int pref = preferred(ctx);
        if (pref == 1) return new String[]{second, first};
        return new String[]{first, second};
    }


    // =====================================================================
    // 诊断面板专用：appkey 脱敏预览 + 两套广告位状态
    // =====================================================================

    /** 脱敏的 appkey 预览：只露前 6 位和后 4 位，中间打码。给「广告测试」诊断页显示用。 */
    public static String appkeyMasked() {
        // Built from K_APPKEY. A key of 10 characters or fewer is returned whole. A longer one
        // keeps its first 6 and last 4 characters around four asterisks, so a 14-character key
        // shows 14 characters with the middle 4 masked.
        String k = new String(K_APPKEY);
        if (k.length() <= 10) return k;
        return k.substring(0, 6) + "****" + k.substring(k.length() - 4);
    }

    /**
     * 两套广告位并行竞速一览：当前用哪组 appkey，以及每组累计成败次数，直接展示在「广告测试」页。
     */
    public static String dualChannelText(Context ctx) {
        // adSet tolerates a null context, and adp(null) throws inside the try, so a null context
        // or any read failure still returns text, with all four counts at 0.
        int set = adSet(ctx);
        int okSet0 = 0, failSet0 = 0, okSet1 = 0, failSet1 = 0;
        try {
            android.content.SharedPreferences p = adp(ctx);
            okSet0 = p.getInt(P_OK + 0, 0);
            failSet0 = p.getInt(P_FAIL + 0, 0);
            okSet1 = p.getInt(P_OK + 1, 0);
            failSet1 = p.getInt(P_FAIL + 1, 0);
        } catch (Throwable ig) {}
        return "两套广告位并行竞速（哪套先返回素材就用哪套）\n"
                + "  当前初始化用第 " + (set + 1) + " 组 appkey\n"
                + "  累计：第一组 成功 " + okSet0 + " / 失败 " + failSet0
                + "　第二组 成功 " + okSet1 + " / 失败 " + failSet1;
    }

    /**
     * Any failure to load, including linkage errors, gives null, and every caller treats null as
     * "class not packaged".
     */
    private static Class<?> cls(String n) {
        try { return Class.forName(n); } catch (Throwable t) { return null; }
    }

    /** SDK 是否真的被打进包 */
    public static boolean available() {
        // True if either entry class name loads; the other SDK classes are probed separately where
        // they are needed.
        return cls(C_SDK) != null || cls(C_SDK_ALT) != null;
    }

    /** 供设置页显示当前状态（含本次启动的请求统计） */
    public static String stateText(Context ctx) {
        // 优先级：无SDK > 未同意隐私政策 > 已就位未初始化 > 已启用
        if (!available()) return "未检测到 SDK（需自行下载 aar 放入工程）";
        // Checked before inited because init() returns without starting anything until consent is
        // given.
        if (!Privacy.privacyAgreed(ctx)) {
            return "SDK 已就位，但用户尚未同意隐私政策"
                    + " —— 按合规要求未初始化，不会有广告";
        }
        // inited becomes true only at the end of init's background thread, so this text also shows
        // while that thread is running or after it ended in failure.
        if (!inited) {
            return "SDK 已就位，正在初始化（刚同意隐私政策的话稍等几秒）";
        }
        String base = "已启用 · 两套广告位（各含信息流 / 插屏 / 激励）并行竞速";
        // Counts cover this process only; the per-group totals from SharedPreferences are appended
        // further down.
        if (reqCount > 0) {
            base += "\n\n本次启动请求 " + reqCount + " 次，成功 " + okCount + " 次，失败 " + failCount + " 次";
        }
        // 全部失败的情况——明确告诉用户怎么排查
        if (failCount > 0 && okCount == 0) {
            // Added only when this launch has failures and not a single success.
            base += "\n\n⚠ 全部失败。最常见的原因是后台广告位还在审核期、或该广告位当前没有广告填充（新号前几天很常见）。";
        }
        // 附上两套广告位的累计成败
        try { base += "\n\n" + dualChannelText(ctx); } catch (Throwable ig) {}
        // The dualChannelText part is wrapped so that a failure while building it leaves the
        // earlier lines intact.
        return base;
    }

    /**
     * 【广告测试页专用】给面板用的完整诊断文本：看一眼就能判断卡在哪一步。
     * 包含：组件探测状态、init 每一步日志、最近一次各广告位请求结果、失败原因。
     */
    public static String diagText(Context ctx) {
        // Builds seven sections in a fixed order: components, privacy and init, the init log,
        // request counts, per-slot results, the last failure, and advice that appears only when
        // nothing has succeeded yet.
        StringBuilder sb = new StringBuilder();
        sb.append("【组件】\n");
        sb.append("  广告 SDK：").append(available() ? "已打入包" : "未检测到").append('\n');
        // cfgReady is set only by init's background thread, so it reads as missing until init()
        // has got past consent and SDK detection.
        sb.append("  基础组件库 UMConfigure：").append(cfgReady ? "已找到" : "缺失")
                .append(cfgReady ? "" : "（appkey 无法注入 → 必然无填充）").append('\n');
        sb.append("  广告位配置类 UMAdConfig：").append(cls(C_ADCONFIG) != null ? "已找到" : "缺失").append('\n');
        sb.append("  回调接口 UMUnionApi：").append(cls(C_API) != null ? "已找到" : "缺失").append('\n');
        sb.append("\n【隐私与初始化】\n");
        // A null context is reported as not agreed instead of being passed to Privacy.
        boolean agreed = ctx != null && Privacy.privacyAgreed(ctx);
        sb.append("  隐私政策：").append(agreed ? "已同意" : "未同意").append('\n');
        sb.append("  UMUnionSdk.init：").append(sdkInited ? "已成功" : "未完成").append('\n');
        // The log is shown indented and without blank lines, and the section is skipped while
        // INIT_LOG is still empty.
        String initLog = INIT_LOG.toString();
        if (initLog.length() > 0) {
            sb.append("\n【初始化流水】\n").append(indent(initLog));
        }
        sb.append("\n【请求情况】\n");
        if (reqCount == 0) {
            sb.append("  尚无请求记录（还没触发过广告加载）\n");
        } else {
            sb.append("  合计 ").append(reqCount).append(" 次，成功 ").append(okCount).append(" 次，失败 ").append(failCount).append(" 次\n");
        }
        sb.append("  信息流/横幅：").append(lastBanner == null ? "未请求" : lastBanner).append('\n');
        sb.append("  插屏：").append(lastInter == null ? "未请求" : lastInter).append('\n');
        sb.append("  激励视频：").append(lastReward == null ? "未请求" : lastReward).append('\n');
        // Shows both the translated message from friendlyError and the raw text, because the
        // translation can hide detail.
        if (lastError != null) {
            sb.append("\n【最后一次失败原因】\n");
            sb.append("  ").append(friendlyError(lastError)).append('\n');
            sb.append("  原始报文：").append(lastError).append('\n');
        }
        // Same all-failed condition as in stateText; adds errorAdvice plus the expected back-end
        // style for each slot type.
        if (failCount > 0 && okCount == 0) {
            sb.append("\n【排查建议】\n").append(indent(errorAdvice()));
            sb.append("\n【广告位样式核对】\n");
            sb.append("  横幅 → 后台样式应为「原生横幅」\n");
            sb.append("  插屏 → 应为「插屏」\n");
            sb.append("  激励 → 应为「激励互动」\n");
            sb.append("  样式建错会一直无填充，去后台核对一下。\n");
        }

        return sb.toString();
    }

    /**
     * Adds two spaces in front of each non-empty line and drops blank lines, so "a\n\nb" becomes "
     * a\n  b\n".
     */
    private static String indent(String s) {
        String[] parts = s.split("\n");
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) continue;
            r.append("  ").append(parts[i]).append('\n');
        }
        return r.toString();
    }

    /** 本次启动是否已有广告请求成功过 */
    public static boolean hasFilled() {
        // Reads the live counter, so it also counts an interstitial that markOk recorded as soon
        // as the direct load call returned.
        return okCount > 0;
    }

    /**
     * 把原始报文翻译成中文（也供设置页使用）
     */
    public static String friendlyError(String raw) {
        // Null or blank input gives a fixed generic message before any parsing.
        if (raw == null) raw = "";
        String r = raw.trim();
        if (r.length() == 0) return "广告没加载出来";
        // 1) 先按 JSON 提取常见字段
        String msg = null;
        // Real JSON is tried first. The first key in MSG_KEYS order with a non-blank value wins,
        // so "msg" beats "message" when both are present.
        if (r.length() > 0 && r.charAt(0) == '{') {
            try {
                JSONObject o = new JSONObject(r);
                for (String k : MSG_KEYS) {
                    if (o.has(k)) {
                        String v = o.optString(k, "");
                        if (v != null && v.trim().length() > 0) { msg = v.trim(); break; }
                    }
                }
            } catch (Throwable ig) {}
        }
        // 2) 字符串里直接捞字段（JSON 解析失败时的兜底）
        if (msg == null || msg.length() == 0) {
            // Text fallback for broken JSON or plain text that embeds "key": value fragments; the
            // keys are scanned in the same order.
            for (String k : MSG_KEYS) {
                msg = pickField(r, k);
                if (msg != null) break;
            }
        }
        // 3) 仍没拿到：是 JSON 就当作读不出内容，否则原文直接用
        if (msg == null || msg.length() == 0) {
            // JSON with no readable message field becomes empty, so the caller gets the
            // "unreadable result" text instead of raw JSON.
            if (r.length() > 0 && r.charAt(0) == '{') msg = "";
            else msg = r;
        }
        // 4) 词表匹配
        String csg = humanize(msg);
        // A keyword hit wins over the extracted text. Example: {"code":1,"msg":"请求超时"} yields
        // "请求超时", which contains "超时" and returns the timeout message.
        if (csg != null) return csg;
        // Without a keyword hit the text is capped at 30 characters. Example: "socket closed by
        // peer while reading" (35 characters) returns its first 30 plus an ellipsis.
        return msg.length() == 0 ? "广告平台返回了看不懂的结果" :
                (msg.length() > 30 ? msg.substring(0, 30) + "…" : msg);
    }

    /** 错误信息字段名：{@link #friendlyError(String)} 用 */
    private static final String[] MSG_KEYS = {"msg", "message", "errmsg", "errorMsg", "reason", "error", "desc"};
    /** 错误码字段名 */
    private static final String[] CODE_KEYS = {"code", "errcode", "errorCode", "status", "ret"};

    /**
     * 在字符串里查 "key": 后面的值，不依赖 JSONObject —— 即使 JSON 解析失败也能捞到字段。
     * 字符串值取双引号内的内容；其他值取到逗号、括号或空白为止。取不到或为空返回 null。
     */
    private static String pickField(String s, String key) {
        // Example: for {"code": 204, "msg":"x"} and key "code", the scan finds the colon, skips
        // the space, sees '2' and reads up to the comma, returning "204".
        if (s == null || key == null) return null;
        // 找到 "key" 后面的冒号
        String q = "\"" + key + "\"";
        // Only the first occurrence of the quoted key is used, wherever it sits in the text.
        int p = s.indexOf(q);
        if (p < 0) return null;
        // The colon search starts right after the quoted key, so "key" without a following colon
        // returns null.
        int q2 = s.indexOf(':', p + q.length());
        if (q2 < 0) return null;
        int q3 = q2 + 1;
        // 跳过空白
        while (q3 < s.length() && Character.isWhitespace(s.charAt(q3))) q3++;
        if (q3 >= s.length()) return null;
        char tc = s.charAt(q3);
        // 字符串值：取双引号内
        if (tc == '"') {
            int end = s.indexOf('"', q3 + 1);
            // With no closing quote, indexOf gives -1, which fails this check and returns null.
            if (end <= q3) return null;
            String v = s.substring(q3 + 1, end).trim();
            return v.length() > 0 ? v : null;
        }
        // 非字符串（数字/布尔/null）：直到 逗号 右花括号 方括号 空格 换行
        int esc = q3;
        while (esc < s.length()) {
            char c = s.charAt(esc);
            // Unquoted values stop at a comma, a closing brace or bracket, or whitespace, so
            // "ret":true} gives "true".
            if (c == ',' || c == '}' || c == ']' || c == ' ' || c == '\t' || c == '\r' || c == '\n') break;
            esc++;
        }
        if (esc <= q3) return null;
        String v = s.substring(q3, esc).trim();
        return v.length() > 0 ? v : null;
    }

    /**
     * 词表匹配：命中关键词就返回对应中文，否则 null，上层用原文兜底
     */
    private static String humanize(String s) {
        // The categories are checked in order and the first hit wins, so "network timeout" maps to
        // the timeout message, not the network one. The ASCII keywords are matched
        // case-sensitively, so "Timeout" matches none of them.
        if (s == null || s.length() == 0) return null;
        if (s.indexOf("未能找到") >= 0 || s.indexOf("没有合适") >= 0 || s.indexOf("无填充") >= 0
                || s.indexOf("没有广告") >= 0 || s.indexOf("暂无广告") >= 0
                || s.indexOf("无广告") >= 0) return "广告位暂时没有可展示的内容";
        if (s.indexOf("超时") >= 0 || s.indexOf("timeout") >= 0 || s.indexOf("timed out") >= 0) return "加载超时，稍后再试";
        if (s.indexOf("网络") >= 0 || s.indexOf("联网") >= 0 || s.indexOf("network") >= 0) return "网络不通，检查一下联网";
        if (s.indexOf("审核") >= 0 || s.indexOf("未上线") >= 0) return "广告位还在审核中";
        if (s.indexOf("签名") >= 0 || s.indexOf("appkey") >= 0 || s.indexOf("鉴权") >= 0 || s.indexOf("授权") >= 0) return "广告位鉴权未通过，检查后台配置";
        return null;
    }

    /** 人话讲解：常见错误 + 后台检查清单 */
    public static String errorAdvice() {
        // Fixed text that diagText appends when this launch has no successful request.
        return "请求发出去了，平台那边暂时没有可投的内容 —— 不是软件的问题。\n\n"
                + "常见原因：\n"
                + "· 广告位还在审核期（新应用通常要等几天）\n"
                + "· 后台「素材审核」里还没有素材\n"
                + "· 广告位样式与调用方式不匹配\n\n"
                + "去友盟后台确认广告位状态，审核通过后就会自动有内容。";
    }

    /**
     * 【广告测试页"试拉一次广告"按钮】拼一个 AdConfig → loadFeedAd 拉回一个 ad。
     * 拉回来了只是拿到对象，没继续 show。成功/失败通过 {@code cb} 回文字结果，结果也计入诊断统计。
     */
    public interface TestCb { void onDone(String msg); }
    /**
     * Early exits call cb at once on the caller's thread; the real request reports back later on
     * the main thread through postMain. A null cb is allowed everywhere.
     */
    public static void testRequest(final Context ctx, final TestCb cb) {
        if (ctx == null) { if (cb != null) cb.onDone("上下文为空"); return; }
        if (!available()) {
            if (cb != null) cb.onDone("未检测到友盟 SDK —— aar 没打进包");
            return;
        }
        if (!Privacy.privacyAgreed(ctx)) {
            if (cb != null) cb.onDone("未同意隐私政策，SDK 未初始化（合规要求）");
            return;
        }
        if (!inited) {
            if (cb != null) cb.onDone("SDK 正在初始化，请几秒后再试");
            return;
        }
        // The application context is what the worker thread keeps, so the caller's Activity is not
        // held by it.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                String out;
                // Only the configured banner slot is requested; no race and no group scoring
                // happen here.
                String sid = PrefsUtil.getUmengSlotBanner(app);
                try {
                    // loadSync passes a null kind, so loadSyncInner files the result under "B"
                    // from the first method name and counts it in the statistics. It waits up to
                    // 10 seconds, and the returned ad is neither shown nor kept.
                    Object ad = loadSync(app, sid, new String[]{"loadFeedAd", "loadNativeBannerAd"}, 10000L);
                    if (ad != null) out = "✅ 拉到了广告素材\n\n广告位 " + sid + "\n说明后台已给填充，代码链路是通的。";
                    else out = "❌ 返回空\n\n广告位 " + sid + "\n请求发出去了但没素材。";
                } catch (Throwable t) {
                    out = "❌ 请求失败\n\n广告位 " + sid + "\n原因：" + t.getMessage()
                            + "\n\n若提示「无填充」或「未审核」，那是后台状态问题，代码链路没问题。";
                }
                final String result = out;
                // The result string is final so the main-thread Runnable can capture it.
                postMain(app, new Runnable() {
                    @Override public void run() {
                        if (cb != null) cb.onDone(result);
                    }
                });
            }
        }).start();
    }

    /** 自渲染广告回调监听类（嵌套类名随 SDK 版本可能变，依次尝试几个候选） */
    private static Class<?> renderListener() {
        // Looks for a nested class with the simple name AdRenderListener in UMUnionApi first, then
        // two top-level class names, and returns null if none loads.
        Class<?> api = cls(C_API);
        if (api != null) {
            for (Class<?> c : api.getDeclaredClasses()) {
                if ("AdRenderListener".equals(c.getSimpleName())) return c;
            }
        }
        Class<?> r = cls("com.umeng.union.AdRenderListener");
        if (r != null) return r;
        return cls("com.umeng.union.AdLoadListener");
    }

    // =====================================================================
    // 初始化（隐私授权后调用），通过反射调用友盟公开 API
    // =====================================================================

    /**
     * 初始化友盟联合广告 SDK：先用 UMConfigure 注入 appkey，再调 UMUnionSdk.init。
     * <p><b>合规</b>：只有 {@link Privacy#privacyAgreed} 为 true 时才继续；用户没点「同意」
     * 时直接返回，不会调用任何友盟 API。</p>
     */
    public static synchronized void init(Context ctx) {
        // Synchronized only around these checks. The work runs on a new thread and inited turns
        // true at its end, so calls made in between see inited as false.
        if (ctx == null || inited) return;

        // 只有在用户同意隐私政策后才去初始化 SDK
        if (!Privacy.privacyAgreed(ctx)) {
            // The reason goes to INIT_LOG so diagText can show why no ads appear.
            note("用户尚未同意隐私政策 —— 按合规要求不初始化，广告不会有（这是合规红线，不能绕过）");
            Log.i(TAG, "隐私政策未同意，跳过友盟初始化（合规要求）");
            return;
        }
        if (!available()) {
            note("未检测到友盟 SDK —— 广告保持隐藏");
            Log.i(TAG, "未检测到友盟 SDK，广告保持隐藏");
            return;
        }
        // Only the application context goes to the SDK and the background thread.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // 没有 appkey 就不会有填充：先完成 UMConfigure 初始化
                    note("appkey " + appkeyMasked() + "（第 " + (adSet(app) + 1) + " 组，已内置）");
                    // The base component class must be configured before the SDK entry class is
                    // started; without it no appkey is passed anywhere.
                    Class<?> cfg = cls(C_CFG);
                    if (cfg != null) {
                        // Set as soon as the class loads, even if the calls below fail, so
                        // diagText's component line reports presence, not success.
                        cfgReady = true;
                        note("基础组件库 UMConfigure 已找到");
                        try {
                            // preInit is optional; its failure is only logged and the full init is
                            // still attempted.
                            java.lang.reflect.Method pre = cfg.getMethod("preInit", Context.class, String.class, String.class);
                            pre.invoke(null, app, appkey(app), "TRMusic");
                            note("preInit 成功");
                        } catch (Throwable pe) {
                            note("preInit 失败：" + pe.getClass().getSimpleName() + " " + pe.getMessage() + "（不影响主流程）");
                        }
                        try {
                            // UMConfigure.init(ctx, appkey, channel, deviceType, pushSecret)，最后一个传 null
                            int dt = deviceTypePhone(cfg);
                            java.lang.reflect.Method m = cfg.getMethod("init",
                                    Context.class, String.class, String.class, int.class, String.class);
                            // Passes the current group's appkey, the fixed channel string, the
                            // phone device type and a null final argument.
                            m.invoke(null, app, appkey(app), "TRMusic", dt, null);
                            note("UMConfigure.init 成功（appkey 已注入）");
                        } catch (Throwable ce) {
                            note("UMConfigure.init 失败：" + ce.getClass().getSimpleName() + " " + ce.getMessage() + " —— appkey 可能没注入，广告会无填充");
                        }
                        try {
                            // Reports consent as granted, which holds here because privacyAgreed
                            // was checked before this thread started.
                            java.lang.reflect.Method p = cfg.getMethod("submitPolicyGrantResult", Context.class, boolean.class);
                            p.invoke(null, app, true);
                            note("隐私授权结果已回传");
                        } catch (Throwable pe) {
                            note("submitPolicyGrantResult 失败：" + pe.getMessage());
                        }
                    } else {
                        note("缺少基础组件库 UMConfigure —— appkey 无法注入，广告必然无填充");
                    }

                    // Repeats the missing-class check only to write a logcat warning next to the
                    // INIT_LOG note.
                    if (cls(C_CFG) == null) {
                        Log.w(TAG, "未找到 com.umeng.commonsdk.UMConfigure：缺少友盟基础组件库，appkey 无法注入，广告不会有填充");
                    }

                    // Same fallback order as available(): the primary name, then the alternative.
                    Class<?> sdk = cls(C_SDK);
                    if (sdk == null) sdk = cls(C_SDK_ALT);
                    if (sdk == null) { note("未找到 UMUnionSdk —— 广告保持隐藏"); return; }
                    note("广告 SDK " + sdk.getSimpleName() + " 已找到");

                    // A false result leaves sdkInited and inited false, so every ad request keeps
                    // returning early.
                    boolean ok = callInit(sdk, app);
                    if (!ok) {
                        note("UMUnionSdk.init 调用失败 —— 广告保持隐藏");
                        return;
                    }
                    // Both flags are set only here, after callInit succeeded, and together they
                    // open the request paths.
                    sdkInited = true;
                    inited = true;
                    note("初始化完成，可以请求广告");
                } catch (Throwable t) {
                    // Any unexpected exception leaves inited false; only logcat gets the message,
                    // not INIT_LOG.
                    Log.w(TAG, "友盟初始化异常: " + t.getMessage());
                }
            }
        }).start();
    }

    /**
     * 调 SDK 初始化：先试 init(Context) / start(Context)，都没有再试无参的 init() / start()。
     */
    private static boolean callInit(Class<?> sdk, Context ctx) {
        // Tries init(Context), then start(Context), then init(), then start(), and stops at the
        // first that invokes without throwing. An exception thrown inside the SDK method also
        // counts as failure and moves on to the next form.
        for (String name : new String[]{"init", "start"}) {
            try {
                java.lang.reflect.Method m = sdk.getMethod(name, Context.class);
                m.invoke(null, ctx);
                return true;
            } catch (Throwable ig) {}
        }
        for (String name : new String[]{"init", "start"}) {
            try {
                sdk.getMethod(name).invoke(null);
                return true;
            } catch (Throwable ig) {}
        }
        return false;
    }

    /** 拿到友盟 DEVICE_TYPE_PHONE 常量值（反射拿不到就用 1） */
    private static int deviceTypePhone(Class<?> cfg) {
        // Reads the public static int constant; if it is missing or not readable as an int, 1 is
        // used.
        try {
            java.lang.reflect.Field f = cfg.getField("DEVICE_TYPE_PHONE");
            return f.getInt(null);
        } catch (Throwable t) {
            return 1;
        }
    }

    /** 友盟 SDK 是否已完成 init（给诊断 / 其它模块探测用） */
    public static boolean isInited() { return inited; }

    // =====================================================================
    // 内部：构造 UMAdConfig
    // =====================================================================

    private static Object buildConfig(Context ctx, String slotId) {
        // Returns null instead of throwing, and loadSyncInner and showInterstitial treat null as a
        // failed config.
        try {
            Class<?> cfg = cls(C_ADCONFIG);
            if (cfg == null) return null;

            // 找到 Builder 内部类
            Class<?> builderCls = null;
            // Keeps scanning after a match, so if several nested classes were named Builder, the
            // last one found would be used.
            for (Class<?> c : cfg.getDeclaredClasses()) {
                if (c.getSimpleName().equals("Builder")) { builderCls = c; }
            }
            if (builderCls == null) return null;

            // Needs an accessible no-argument constructor; otherwise the catch below returns null.
            Object builder = builderCls.newInstance();

            // 广告位 ID —— 核心
            builderCls.getMethod("setSlotId", String.class).invoke(builder, slotId);

            // 用户 id：可选
            try {
                builderCls.getMethod("setUserId", String.class).invoke(builder, anonUserId(ctx));
            } catch (Throwable ig) {}
            // 透传自定义数据：可选
            try {
                // Sends a fixed JSON string as custom data; a missing setter is ignored.
                builderCls.getMethod("setCustomData", String.class).invoke(builder,
                        "{\"app\":\"TRMusic\"}");
            } catch (Throwable ig) {}

            java.lang.reflect.Method build = builderCls.getMethod("build");
            return build.invoke(builder);
        } catch (Throwable t) {
            Log.w(TAG, "UMAdConfig 构造失败: " + t.getMessage());
            return null;
        }
    }

    /** 匿名用户 ID：首次随机生成后保存在本地 */
    private static String anonUserId(Context ctx) {
        // Example id: "tr_" followed by the first 16 hex characters of a dash-free random UUID, 19
        // characters in all. It is created once and then reused from the "anon_uid" key.
        if (ctx == null) return "anonymous";
        try {
            android.content.SharedPreferences p =
                    ctx.getSharedPreferences("trmusic_ad", Context.MODE_PRIVATE);
            String id = p.getString("anon_uid", null);
            if (id == null || id.length() == 0) {
                id = "tr_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                p.edit().putString("anon_uid", id).apply();
            }
            return id;
        } catch (Throwable t) { return "anonymous"; }
    }

    // =====================================================================
    // 内部：同步加载一次广告，返回 ad 对象
    // 用 InvocationHandler 代理回调，wait/notify 等 onRenderSuccess / onFailure
    // =====================================================================

    private static Object loadSync(Context ctx, String slotId, String[] methods, long timeoutMs)
            throws Exception {
        // Single-slot load with a null kind and counting enabled, so the outcome goes into the
        // statistics under a type derived from the method names.
        return loadSyncInner(ctx, slotId, methods, timeoutMs, null, false);
    }

    /**
     * 多个广告位并行拉取，哪个先返回素材就用哪个；最多等 timeoutMs + 1.5 秒。
     * 胜出的组记一次成功，其余组记一次失败；全部失败时每组各记一次失败，并检查是否需要切换 appkey 组。
     *
     * @param slots  参与竞速的广告位（只有一个时直接单拉）
     * @param kind   统计桶："B"/"I"/"R"
     */
    private static Object loadRace(final Context ctx, final String[] slots, final String[] methods, final long timeoutMs, final String kind)
            throws Exception {
        // A single slot is loaded directly with counting on. A success also records a win, while a
        // failure counts in markFail but records no group loss and triggers no appkey switch.
        if (slots == null || slots.length == 0) throw new Exception("no slot");
        if (slots.length == 1) {
            Object r = loadSyncInner(ctx, slots[0], methods, timeoutMs, kind, false);
            if (r != null) noteWin(ctx, slots[0]);
            return r;
        }
        // One-element arrays act as mutable holders shared with the worker threads; got and
        // gotSlot are written only while holding gate.
        final Object[] got = new Object[1];
        final String[] gotSlot = new String[1];
        final String[] errs = new String[slots.length];
        // Each worker decrements pending exactly once, whether it succeeded or failed, so the
        // waiter can stop as soon as all have reported.
        final int[] pending = new int[]{slots.length};
        final Object gate = new Object();
        for (int i = 0; i < slots.length; i++) {
            final String sid = slots[i];
            final int idx = i;
            new Thread(new Runnable() {
                @Override public void run() {
                    Object r = null;
                    String err = null;
                    try {
                        // quiet=true so the worker does not count on its own; the race is counted
                        // once below as a single request.
                        r = loadSyncInner(ctx, sid, methods, timeoutMs, kind, true);
                    } catch (Throwable t) {
                        err = t.getMessage();
                    }
                    errs[idx] = err;
                    synchronized (gate) {
                        // Only the first non-null ad is kept; a later one from the other group is
                        // logged and dropped.
                        if (r != null && got[0] == null) {
                            got[0] = r;
                            gotSlot[0] = sid;  // 记下是哪个广告位填充的
                        } else if (r != null) {
                            // 已有一组胜出，本组素材丢弃（竞速落败）
                            Log.i(TAG, "竞速落败，丢弃后到的素材");
                        }
                        pending[0]--;
                        gate.notifyAll();
                    }
                }
            }, "ad-race-" + i).start();
        }
        // The total wait allows 1.5 seconds beyond one slot's timeout for thread startup and
        // callback delivery. Example: 8000 ms gives a deadline 9500 ms from now.
        long deadline = System.currentTimeMillis() + timeoutMs + 1500;
        synchronized (gate) {
            // Exits when a winner is set, when every worker has reported, or at the deadline.
            // Early wakeups just recompute the remaining time.
            while (got[0] == null && pending[0] > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                try { gate.wait(left); } catch (InterruptedException ignored) {}
            }
        }
        // Workers still running are not waited for. If one of them later returns an ad, it only
        // logs that it lost.
        if (got[0] != null) {
            markOk(kind);
            // 胜出的组下次优先
            noteWin(ctx, gotSlot[0]);
            // 其余组本轮没拿到填充，各记一次失败
            for (int i = 0; i < slots.length; i++) {
                // Every slot except the winner's records a loss for its group. raceSlots never
                // returns two equal ids, so this compares by value.
                if (!slots[i].equals(gotSlot[0])) noteLose(ctx, slots[i]);
            }
            Log.i(TAG, "竞速完成，采用广告位：" + gotSlot[0]);
            return got[0];
        }
        String e = null;
        // The first non-null error in slot order, that is the preferred group first, becomes the
        // reason.
        for (int i = 0; i < errs.length; i++) if (errs[i] != null) { e = errs[i]; break; }
        String msg = (e == null) ? ("两套广告位均无回调（超时 " + timeoutMs + "ms）") : ("两套广告位均无填充：" + e);
        // 全部失败：每组各记一次失败
        for (int i = 0; i < slots.length; i++) noteLose(ctx, slots[i]);
        markFail(kind, msg);
        maybeSwitchSet(ctx);
        throw new Exception(msg);
    }

    /**
     * 真正的拉广告。{@code quiet=true} 时不计入请求统计（竞速时由 loadRace 统一计）。
     * 优先返回 onRenderSuccess 的素材，其次 onSuccess 的素材；都没有则抛出失败原因。
     */
    private static Object loadSyncInner(Context ctx, String slotId, String[] methods, long timeoutMs,
                                        String kind, boolean quiet)
            throws Exception {
        // Resolved again on each call, so a null here means no candidate listener class is
        // packaged.
        final Class<?> listener = renderListener();
        if (listener == null) throw new Exception("no render listener");

        Object config = buildConfig(ctx, slotId);
        if (config == null) throw new Exception("config build failed");

        // Monitor shared with the proxy callbacks, which may arrive on an SDK thread.
        final Object lock = new Object();
        final Object[] slot = new Object[1];   // 渲染成功的 ad
        final String[] err = new String[1];
        final Object[] stub = new Object[1];   // 加载成功但未回调渲染结果的 ad

        // Every listener method is routed here and returns null; only the four method names below
        // have any effect.
        Object proxy = Proxy.newProxyInstance(
                listener.getClassLoader(),
                new Class[]{listener},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object pr, Method m, Object[] a) {
                        String name = m.getName();
                        try {
                            if ("onRenderSuccess".equals(name)) {
                                // The second callback argument is kept as the rendered ad and
                                // wakes the waiter.
                                if (a != null && a.length >= 2) slot[0] = a[1];
                                wake(lock);
                            } else if ("onSuccess".equals(name)) {
                                // Kept as a fallback but does not wake the waiter, so a load that
                                // reports only onSuccess returns this object after the full
                                // timeout.
                                if (a != null && a.length >= 2) stub[0] = a[1];
                            } else if ("onFailure".equals(name) || "onRenderFailure".equals(name)) {
                                // The second argument is used as the error text; without it the
                                // reason is "load failed". Either failure callback wakes the
                                // waiter.
                                err[0] = (a != null && a.length >= 2 && a[1] != null)
                                        ? String.valueOf(a[1]) : "load failed";
                                wake(lock);
                            }
                        } catch (Throwable t) {
                            // A failure inside the handler becomes the error, so the waiter is
                            // released instead of waiting out the full timeout.
                            err[0] = String.valueOf(t.getMessage());
                            wake(lock);
                        }
                        return null;
                    }
                });

        // 按 loadXxx(config, listener) 签名尝试调用
        boolean invoked = invokeLoad(ctx, config, listener, proxy, methods);
        if (!invoked) throw new Exception("no ad method");

        synchronized (lock) {
            // Waits once, for at most timeoutMs. If a rendered ad or an error already arrived
            // before this point, it does not wait at all.
            try { if (slot[0] == null && err[0] == null) lock.wait(timeoutMs); } catch (InterruptedException ignored) {}
        }
        // kind 没传时按方法名反推广告类型
        if (kind == null) {
            // Example: {"loadRewardAd", "loadRewardVideoAd"} maps to "R", while {"loadFeedAd",
            // ...} or an empty list maps to "B".
            String firstMethod = (methods != null && methods.length > 0) ? methods[0] : "";
            kind = firstMethod.indexOf("Reward") >= 0 ? "R" : "B";
        }
        // A rendered ad beats a load-only ad; either one counts as a success unless quiet is set.
        if (slot[0] != null) { if (!quiet) markOk(kind); return slot[0]; }
        if (stub[0] != null) { if (!quiet) markOk(kind); return stub[0]; }
        String why = err[0];
        // With no callback at all, the reason says the timeout ran out.
        if (why == null) why = "超时：" + timeoutMs + "ms 内没有任何回调（请求没发出去？网络不通？）";
        if (!quiet) markFail(kind, why);
        throw new Exception(why);
    }

    /**
     * Takes the monitor because notifyAll requires owning it.
     */
    private static void wake(Object lock) { synchronized (lock) { lock.notifyAll(); } }

    /**
     * 按方法名顺序找可调用方法：名字相同、参数个数相同、每个非 null 实参类型兼容；找不到返回 null。
     */
    private static java.lang.reflect.Method matchMethod(Class<?> apiCls, String[] methods,
                                                        Object[] callArgs) {
        // The outer loop follows the order of the names passed in, so an earlier name wins even if
        // a later one also matches.
        if (apiCls == null) return null;
        java.lang.reflect.Method[] allM = apiCls.getMethods();
        for (String name : methods) {
            for (java.lang.reflect.Method m : allM) {
                if (!m.getName().equals(name)) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length != callArgs.length) continue;
                boolean compat = true;
                for (int i = 0; i < pt.length && compat; i++) {
                    Object a = callArgs[i];
                    // A null argument matches any parameter type. A primitive parameter never
                    // matches a non-null argument, because neither check accepts boxed values for
                    // primitive types.
                    if (a != null && !pt[i].isAssignableFrom(a.getClass()) && !pt[i].isInstance(a)) {
                        compat = false;
                    }
                }
                if (compat) return m;
            }
        }
        return null;
    }

    /**
     * Tries a static load method on the SDK class first, then the instance returned by its static
     * getApi(); true means one call was made without throwing.
     */
    private static boolean invokeLoad(Context ctx, Object config, Class<?> listener, Object proxy,
                                      String[] methods) {
        // ① 静态 UMUnionSdk.loadXxx
        Class<?> sdk = cls(C_SDK);
        if (sdk == null) sdk = cls(C_SDK_ALT);
        Object[] callArgs = new Object[]{config, proxy};   // 签名：(AdConfig, listener)
        if (sdk != null) {
            java.lang.reflect.Method m = matchMethod(sdk, methods, callArgs);
            if (m != null) {
                // If the static call throws, the exception is swallowed and the getApi route is
                // still tried.
                try { m.invoke(null, config, proxy); return true; } catch (Throwable ig) {}
            }
        }
        // ② UMUnionApi 实例（经 getApi()）
        if (sdk != null) {
            try {
                // Any failure from here on, including a missing getApi, makes the whole call
                // return false.
                java.lang.reflect.Method getApi = sdk.getMethod("getApi");
                Object api = getApi.invoke(null);
                if (api != null) {
                    java.lang.reflect.Method m = matchMethod(api.getClass(), methods, callArgs);
                    if (m != null) {
                        m.invoke(api, config, proxy);
                        return true;
                    }
                }
            } catch (Throwable ig) {}
        }
        return false;
    }

    // =====================================================================
    // Banner 横幅 —— 走「自渲染信息流广告」，渲染成卡片 view
    // =====================================================================

    /** 横幅结果回调 */
    public interface BannerCb { void onReady(View bannerView); void onFail(String reason); }

    /**
     * bannerView and bannerAd are set together on the main thread after a successful render, and
     * both are cleared by releaseBanner.
     */
    private static volatile View bannerView = null;
    private static volatile Object bannerAd = null;

    /** 异步加载一条横幅广告。成功回调带可直接 addView 的 view */
    public static void loadBanner(final Context ctx, final BannerCb cb) {
        // Early exits report at once on the caller's thread; later results come on the main
        // thread.
        if (ctx == null) { if (cb != null) cb.onFail("no context"); return; }
        if (!inited || !available()) { if (cb != null) cb.onFail(available() ? "not inited" : "no sdk"); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The configured slot races against the group-2 banner slot, each slot getting
                    // 8 seconds.
                    String sid = PrefsUtil.getUmengSlotBanner(ctx);
                    Object ad = loadRace(ctx, raceSlots(ctx, sid, DEF_SLOT_BANNER_B), new String[]{"loadFeedAd", "loadNativeAd", "loadNativeBannerAd"}, 8000L, "B");
                    final Object finalAd = ad;
                    // Rendering is posted to the main thread because it inflates and changes
                    // views.
                    postMain(ctx, new Runnable() {
                        @Override public void run() {
                            View v = renderFeed(ctx, finalAd);
                            if (v != null) {
                                bannerView = v;
                                bannerAd = finalAd;   // 只有渲染成功才保留
                                if (cb != null) cb.onReady(v);
                            } else {
                                // A loaded ad that fails to render is not kept, and the race still
                                // counted it as a success.
                                if (cb != null) cb.onFail("render failed");
                            }
                        }
                    });
                } catch (final Throwable t) {
                    postMain(ctx, new Runnable() {
                        @Override public void run() { if (cb != null) cb.onFail(t.getMessage()); }
                    });
                }
            }
        }).start();
    }

    /**
     * 把一个自渲染 ad 渲染成一张卡片（inflate ad_feed）：填标题、内容、视频或图片，
     * 最后 bindView(ctx, view, List<View>) 交给 SDK；bindView 失败返回 null。
     */
    private static View renderFeed(Context ctx, Object ad) {
        // Returns null on any failure, so a banner is kept only when bindView succeeded.
        try {
            View v = View.inflate(ctx, R.layout.ad_feed, null);
            // Title and content are set only when the ad exposes them and the layout has the
            // matching views.
            if (v == null) return null;
            TextView tvT = (TextView) v.findViewById(R.id.ad_title);
            TextView tvC = (TextView) v.findViewById(R.id.ad_content);
            ImageView iv = (ImageView) v.findViewById(R.id.ad_image);
            String title = str(ad, "getTitle");
            String content = str(ad, "getContent");
            if (title != null && tvT != null) tvT.setText(title);
            if (content != null && tvC != null) tvC.setText(content);
            // 视频素材：绑定 UMVideoView 成功就隐藏大图位
            boolean videoBound = false;
            // A video is bound only when isVideo() returns Boolean true; the image view is hidden
            // only if the video view was actually added.
            if (bool(ad, "isVideo")) {
                videoBound = bindVideo(ctx, ad, v);
                if (videoBound && iv != null) iv.setVisibility(View.GONE);
            }
            // 大图位仍可见时加载封面图
            String imgUrl = str(ad, "getImageUrl");
            // The cover image loads only while the image view is still visible, which means no
            // video was added in its place.
            if (imgUrl != null && iv != null && iv.getVisibility() == View.VISIBLE) {
                loadImage(iv, imgUrl);
            }
            // The card root is the only view passed in the list given to bindView.
            List<View> list = new ArrayList<View>();
            list.add(v);
            try {
                // Needs a public bindView(Context, View, List); without it the whole render fails
                // and returns null.
                java.lang.reflect.Method bv = ad.getClass().getMethod("bindView",
                        Context.class, View.class, List.class);
                bv.invoke(ad, ctx, v, list);
            } catch (Throwable t) { Log.w(TAG, "bindView 失败: " + t.getMessage()); return null; }
            return v;
        } catch (Throwable t) { Log.w(TAG, "信息流渲染失败: " + t.getMessage()); return null; }
    }

    /** 尝试用 bindVideoView 把视频 view 放到卡片上。成功返回 true，否则 false */
    private static boolean bindVideo(Context ctx, Object ad, View root) {
        // Needs UMVideoView to have an accessible no-argument constructor and the ad to have
        // bindVideoView of that type; any failure returns false.
        try {
            Class<?> vv = Class.forName("com.umeng.union.UMVideoView");
            Object videoView = vv.newInstance();
            java.lang.reflect.Method bvv = ad.getClass().getMethod("bindVideoView",
                    vv);
            bvv.invoke(ad, videoView);
            // 视频 view 加到卡片根布局的最前面
            if (videoView instanceof android.view.View && root instanceof android.view.ViewGroup) {
                android.view.ViewGroup parent = (android.view.ViewGroup) root;
                // Inserted as the first child with fixed 52 by 52 pixel layout params; true is
                // returned only when both casts hold.
                parent.addView((android.view.View) videoView, 0, new android.view.ViewGroup.LayoutParams(52, 52));
                return true;
            }
        } catch (Throwable ig) {}
        return false;
    }

    /**
     * Calls a public no-argument method by name and returns String.valueOf of the result, or null
     * if the method is missing, throws, or returns null.
     */
    private static String str(Object o, String method) {
        try {
            Object v = o.getClass().getMethod(method).invoke(o);
            return v == null ? null : String.valueOf(v);
        } catch (Throwable t) { return null; }
    }

    /**
     * Only a Boolean true result counts; a missing method, an exception or any other type gives
     * false.
     */
    private static boolean bool(Object o, String method) {
        try {
            Object v = o.getClass().getMethod(method).invoke(o);
            return (v instanceof Boolean) && (Boolean) v;
        } catch (Throwable t) { return false; }
    }

    /**
     * Starts one thread per image with 5 s connect and 8 s read timeouts. Any failure is ignored
     * and the image view keeps its layout default.
     */
    private static void loadImage(final ImageView iv, final String url) {
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(8000);
                    c.setInstanceFollowRedirects(true);
                    InputStream in = c.getInputStream();
                    // A stream that does not decode to a bitmap gives null, and nothing is posted.
                    final Bitmap b = BitmapFactory.decodeStream(in);
                    in.close();
                    // The bitmap is set through the view's own post so it happens on the UI
                    // thread.
                    if (b != null) iv.post(new Runnable() {
                        @Override public void run() { iv.setImageBitmap(b); }
                    });
                } catch (Throwable ig) {
                } finally {
                    if (c != null) {
                        try { c.disconnect(); } catch (Throwable ig) {}
                    }
                }
            }
        }).start();
    }

    /** 当前已缓存的横幅 view，没有返回 null */
    public static View cachedBanner() { return bannerView; }

    // =====================================================================
    // 插屏：先试三参版 loadXxx(Activity, config, AdCloseListener)，由 SDK 自行展示；
    // 不行再走竞速加载 + show(Activity)
    // =====================================================================

    /** 插屏回调：无广告 / 加载失败 / 关闭都走 onClosed */
    public interface InterCb { void onClosed(); }

    /**
     * Returns false when nothing can be shown, and then cb is not called. Returns true once work
     * is posted, and cb.onClosed may follow later, depending on the path taken.
     */
    public static boolean showInterstitial(final Activity activity, final InterCb cb) {
        if (activity == null) return false;
        if (!inited || !available()) return false;
        final Context ctx = activity.getApplicationContext();
        // 上次竞速胜出的是第 2 组时直接用第 2 组插屏位
        final String sid = preferred(ctx) == 1 ? DEF_SLOT_INTER_B : PrefsUtil.getUmengSlotInter(ctx);
        // The config for the chosen slot is built on the caller's thread before posting, so a
        // failed build can still return false synchronously.
        final Object cfg = buildConfig(ctx, sid);
        if (cfg == null) {
            Log.w(TAG, "插屏 config 构造失败");
            // false means nothing was shown: the caller continues by itself, so no onClosed here.
            return false;
        }
        // The direct three-argument call is tried first; only when it cannot be made does the
        // race-and-show path run.
        postMain(ctx, new Runnable() {
            @Override public void run() {
                if (loadInterDirect(activity, cfg, cb)) return;
                loadInterLegacy(activity, ctx, sid, cb);
            }
        });
        return true;
    }

    /** 三参版插屏：loadInterstitialAd(Activity, config, AdCloseListener)，SDK 自己展示 */
    private static boolean loadInterDirect(Activity activity, Object config, final InterCb cb) {
        // Needs both the close-listener and config classes, plus one of three method names taking
        // Activity, config and listener.
        Class<?> closeListener = cls(C_CLOSE);
        Class<?> adConfig = cls(C_ADCONFIG);
        if (closeListener == null || adConfig == null) return false;
        Class<?> sdk = cls(C_SDK);
        if (sdk == null) sdk = cls(C_SDK_ALT);
        if (sdk == null) return false;
        String[] names = new String[]{"loadInterstitialAd", "loadInterAd", "loadFullScreenAd"};
        InvocationHandler closeHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object pr, Method m, Object[] a) {
                if ("onClosed".equals(m.getName()) && cb != null) cb.onClosed();
                return null;
            }
        };
        try {
            Object h = Proxy.newProxyInstance(closeListener.getClassLoader(),
                    new Class[]{closeListener}, closeHandler);
            // Matching checks the argument types, so a load method with another signature is
            // skipped.
            java.lang.reflect.Method m = matchMethod(sdk, names, new Object[]{activity, config, h});
            if (m != null) {
                m.invoke(null, activity, config, h);
                Log.i(TAG, "插屏已请求（3 参，SDK 自展示）");
                // Counted as a success as soon as the call returns, before any ad has been shown.
                markOk("I");
                return true;
            }
            // The miss is counted as a failure, and the race path then counts its own result, so
            // one call can add two requests.
            markFail("I", "找不到 loadInterstitialAd 方法");
        } catch (Throwable t) {
            markFail("I", "调用异常：" + t.getMessage());
        }
        return false;
    }

    /** 两套插屏位竞速加载，拿到素材后挂关闭监听再 show(Activity)；失败直接回 onClosed */
    private static void loadInterLegacy(final Activity activity, final Context ctx, final String sid, final InterCb cb) {
        // The slot is raced against the group-2 interstitial slot, with a splash load name as the
        // last candidate.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final Object ad = loadRace(ctx, raceSlots(ctx, sid, DEF_SLOT_INTER_B),
                            new String[]{"loadInterstitialAd", "loadInterAd", "loadFullScreenAd", "loadSplashAd"},
                            8000L, "I");
                    postMain(ctx, new Runnable() {
                        @Override public void run() {
                            // The close listener is attached before show so that a close is not
                            // missed.
                            attachClose(ad, cb);
                            // If show fails, cb gets onClosed at once so the caller can move on.
                            if (!showAd(ad, activity) && cb != null) cb.onClosed();
                        }
                    });
                } catch (Throwable t) {
                    Log.w(TAG, "插屏加载失败: " + t.getMessage());
                    postMain(ctx, new Runnable() {
                        @Override public void run() { if (cb != null) cb.onClosed(); }
                    });
                }
            }
        }).start();
    }

    /** 依次尝试几种关闭/事件监听接口和 setter，挂上第一个成功的 */
    private static void attachClose(Object ad, final InterCb cb) {
        // Each candidate class is tried with both setter names; the first pair that works ends the
        // search. If none works, a close of the ad will not call cb.
        Class<?>[] candidates = {
            cls(C_CLOSE),
            cls("com.umeng.union.api.UMUnionApi$AdEventListener"),
            cls("com.umeng.union.AdEventListener")
        };
        String[] setters = {"setAdCloseListener", "setAdEventListener"};
        for (Class<?> c : candidates) {
            if (c == null) continue;
            Object proxy;
            try {
                proxy = Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c},
                        new InvocationHandler() {
                            @Override public Object invoke(Object pr, Method m, Object[] a) {
                                String n = m.getName();
                                if ("onDismissed".equals(n) || "onClose".equals(n) || "onClosed".equals(n)
                                        || "onAdClose".equals(n)) {
                                    if (cb != null) cb.onClosed();
                                }
                                return null;
                            }
                        });
            } catch (Throwable t) {
                continue;
            }
            for (String setter : setters) {
                try {
                    ad.getClass().getMethod(setter, c).invoke(ad, proxy);
                    return;
                } catch (Throwable ig) {}
            }
        }
    }

    /**
     * Needs a public show(Activity); false lets callers report the failure themselves.
     */
    private static boolean showAd(Object ad, Activity activity) {
        try {
            ad.getClass().getMethod("show", Activity.class).invoke(ad, activity);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "show(Activity) 失败: " + t.getMessage());
            return false;
        }
    }

    /** 激励视频回调 */
    public interface RewardCb { void onRewarded(int addMinutes); void onClosed(); void onFail(String reason); }

    // =====================================================================
    // 激励视频（看完广告获得「去广告时长」）
    // 友盟回调 onReward(boolean valid)：valid=true 表示真看完
    // =====================================================================

    public static void showReward(final Activity activity, final RewardCb cb) {
        // Checks run in this order: activity, SDK present, reward slot configured, then init done.
        // Each early exit reports at once on the caller's thread.
        if (activity == null) { if (cb != null) cb.onFail("no activity"); return; }
        if (!available()) { if (cb != null) cb.onFail("no sdk"); return; }
        String sid = PrefsUtil.getUmengSlotReward(activity);
        if (sid == null || sid.trim().length() == 0) { if (cb != null) cb.onFail("no slot"); return; }
        if (!inited) { if (cb != null) cb.onFail("not inited"); return; }
        final Context ctx = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                Object ad = null; String err = null;
                try {
                    // Races the configured slot against the group-2 reward slot, waiting up to 10
                    // seconds per slot.
                    ad = loadRace(ctx, raceSlots(ctx, sid, DEF_SLOT_REWARD_B), new String[]{"loadRewardAd", "loadRewardVideoAd"}, 10000L, "R");
                } catch (Throwable t) { err = t.getMessage(); }
                // A failed race reports its message through onFail; "no fill" is used only when no
                // message is available.
                if (ad == null) {
                    final String reason = (err == null) ? "no fill" : err;
                    postMain(ctx, new Runnable() { @Override public void run() { if (cb != null) cb.onFail(reason); } });
                    return;
                }
                // 持有对象防 GC，show 时回到 UI 线程
                rewardAd = ad;
                final Object finalAd = ad;
                // The reward is shown on the main thread through playReward.
                postMain(ctx, new Runnable() {
                    @Override public void run() { playReward(activity, finalAd, cb); }
                });
            }
        }).start();
    }

    /**
     * Holds the most recently loaded reward ad; each new successful load replaces it.
     */
    private static volatile Object rewardAd = null;

    /**
     * Registers a reward listener and then calls show. A show failure reports onFail even if an
     * onError callback also reported one.
     */
    private static void playReward(final Activity activity, final Object ad, final RewardCb cb) {
        // disableShake is optional; a missing method is ignored.
        try { ad.getClass().getMethod("disableShake").invoke(ad); } catch (Throwable ig) {}
        try {
            // 注册 RewardAdListener（依次尝试几个候选接口名）：
            //   onReward(valid)     看完回调。valid=true 才给奖励（30 分钟）
            //   onDismissed          关闭回调
            //   onError(posId, msg)  播放失败
            Class<?>[] rewardCandidates = {
                cls(C_REWARD),
                cls("com.umeng.union.UMUnionApi$RewardAdListener"),
                cls("com.umeng.union.RewardAdListener")
            };
            // After the first successful registration, the remaining candidate classes are
            // skipped.
            boolean registered = false;
            for (Class<?> c : rewardCandidates) {
                if (c == null || registered) continue;
                try {
                    Object proxy = Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c},
                            new InvocationHandler() {
                                @Override public Object invoke(Object pr, Method m, Object[] a) {
                                    String n = m.getName();
                                    if ("onReward".equals(n)) {
                                        // A missing or non-Boolean first argument counts as valid.
                                        // Example: onReward(false) grants nothing, while
                                        // onReward() with no arguments grants the reward.
                                        boolean valid = (a != null && a.length >= 1 && (a[0] instanceof Boolean)) ? (Boolean) a[0] : true;
                                        if (valid) {
                                            // Each valid reward adds 30 minutes through PrefsUtil
                                            // and raises the reward count before onRewarded(30).
                                            PrefsUtil.addAdFreeMinutes(activity, 30);
                                            PrefsUtil.incAdRewardTimes(activity);
                                            if (cb != null) cb.onRewarded(30);
                                        } else {
                                            Log.i(TAG, "onReward valid=false，不发放奖励");
                                        }
                                    } else if ("onDismissed".equals(n)) {
                                        if (cb != null) cb.onClosed();
                                    } else if ("onError".equals(n)) {
                                        // The second argument is used as the error text; without
                                        // it, cb gets "ad error".
                                        String em = (a != null && a.length >= 2 && a[1] != null) ? String.valueOf(a[1]) : "ad error";
                                        if (cb != null) cb.onFail(em);
                                    }
                                    return null;
                                }
                            });
                    ad.getClass().getMethod("setAdEventListener", c).invoke(ad, proxy);
                    registered = true;
                } catch (Throwable t) {}
            }
            // Show is still attempted, but without a listener no reward can be granted.
            if (!registered) Log.w(TAG, "未找到 RewardAdListener，奖励无法发放");
            if (!showAd(ad, activity)) {
                if (cb != null) cb.onFail("show failed");
            }
        } catch (Throwable t) {
            Log.w(TAG, "激励视频播放失败: " + t.getMessage());
            if (cb != null) cb.onFail(t.getMessage());
        }
    }

    /** 释放横幅：销毁 ad，并把 view 从父布局移除 */
    public static void releaseBanner() {
        // Copies the volatile fields into locals so each is read once. destroy is optional, and
        // both fields end up null.
        Object ad = bannerAd;
        if (ad != null) {
            try { ad.getClass().getMethod("destroy").invoke(ad); } catch (Throwable ig) {}
        }
        bannerAd = null;
        View v = bannerView;
        // The view is removed only when its parent is a ViewGroup, so a banner that was never
        // attached is simply dropped.
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        bannerView = null;
    }

    /** 在主线程跑 Runnable */
    private static void postMain(Context ctx, Runnable r) {
        // Always posts to the main looper, so the Runnable runs later even when the caller is
        // already on the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
