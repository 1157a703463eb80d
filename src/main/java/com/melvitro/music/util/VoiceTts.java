/*
 * Catalogue of selectable speaking voices. Each entry is either a system TTS voice, described by
 * its locale, pitch and rate, or an online voice under provider code P_XFYUN with a list of
 * candidate vcn names. Callers store a voice by its id string. byId and indexOf resolve that id,
 * and unknown ids fall back to the default entry. trulyAvailable tells whether a voice can be used
 * right now.
 */
package com.melvitro.music.util;

import android.content.Context;

import java.util.Locale;

/**
 * 声音库：系统语音 + 科大讯飞在线音色。
 */
public class VoiceTts {

    private static final Locale TW = Locale.TAIWAN;
    private static final Locale CN = Locale.SIMPLIFIED_CHINESE;
    /**
     * Locale.TAIWAN and SIMPLIFIED_CHINESE are built-in constants, but Cantonese needs an explicit
     * "yue" language with region HK.
     */
    private static final Locale HK = new Locale("yue", "HK");

    /** 说话供应商码 */
    public static final int P_NONE = 0;   // 内置系统 TTS

    /**
     * 讯飞在线音色（讯飞语音合成，需联网）。
     */
    public static final int P_XFYUN = 1;    // 讯飞语音合成

    /**
     * Immutable description of one voice; pitch and rate are multipliers for system TTS, where 1.0
     * is normal.
     */
    public static class Voice {
        public final String id;        // 内部键
        public final String name;
        public final boolean female;
        public final Locale locale;
        public final float pitch;      // 系统 TTS 音调
        public final float rate;       // 系统 TTS 语速
        public final int provider;     // P_NONE / P_XFYUN 等
        /**
         * vcn() uses only the first entry, so order the list by preference; it is null for system
         * voices.
         */
        public final String[] vcns;    // 讯飞发音人 vcn 备选列表（vcn() 取第一个）
        public final String note;      // 显示给用户的说明

        public Voice(String id, String name, boolean female, Locale locale, float pitch, float rate,
                     int provider, String[] vcns, String note) {
            this.id = id; this.name = name; this.female = female; this.locale = locale;
            this.pitch = pitch; this.rate = rate; this.provider = provider; this.vcns = vcns; this.note = note;
        }
        /** 是否需要联网 + 凭证 */
        public boolean needsOnline() { return provider != P_NONE; }
        /** 取讯飞首选 vcn */
        public String vcn() { return vcns != null && vcns.length > 0 ? vcns[0] : null; }
    }

    /**
     * Must match an id in VOICES, because byId falls back by calling itself with this id and would
     * never end otherwise.
     */
    public static final String DEFAULT_ID = "tw_f";

    /** 全部音色 */
    public static final Voice[] VOICES = new Voice[]{
            /* ---------- 内置系统语音（无需联网） ---------- */
            new Voice("tw_f", "台湾女生", true,  TW, 1.15f, 1.00f, P_NONE, null, "默认 · 系统语音直接支持，无需联网"),
            new Voice("tw_m", "台湾男生", false, TW, 0.82f, 1.00f, P_NONE, null, "系统语音直接支持，无需联网"),
            new Voice("cn_f", "普通话女生", true,  CN, 1.15f, 1.00f, P_NONE, null, "系统语音直接支持，无需联网"),
            new Voice("cn_m", "普通话男生", false, CN, 0.82f, 1.00f, P_NONE, null, "系统语音直接支持，无需联网"),
            new Voice("hk_f", "粤语（香港）", true, HK, 1.10f, 0.98f, P_NONE, null, "系统语音直接支持，无需联网"),

            /* ---------- 方言（科大讯飞在线） ---------- */
            new Voice("cq_f", "重庆话 女生",   true,  CN, 1.12f, 1.0f, P_XFYUN, new String[]{"xiaorong"},     "内置讯飞凭证，开箱即用（无独立重庆发音人，用四川话系近似）"),
            new Voice("sc_f", "四川话 女生",   true,  CN, 1.12f, 1.0f, P_XFYUN, new String[]{"xiaorong"},     "内置讯飞凭证，开箱即用"),
            new Voice("db_f", "东北话 女生",   true,  CN, 1.12f, 1.0f, P_XFYUN, new String[]{"xiaoqian","vixyun"}, "内置讯飞凭证，开箱即用"),
            new Voice("db_m", "东北话 男生",   false, CN, 0.85f, 1.0f, P_XFYUN, new String[]{"x4_ziyang_oral","xiaoqian"}, "内置讯飞凭证，开箱即用"),
            new Voice("tj_m", "天津话 男生",   false, CN, 0.85f, 1.0f, P_XFYUN, new String[]{"x4_zijin_oral","xiaoyu"},   "内置讯飞凭证，开箱即用"),
            new Voice("ah_m", "安徽话（合肥）男生", false, CN, 0.85f, 1.0f, P_XFYUN, new String[]{"xiaofei","xiaoyu"},   "内置讯飞凭证，开箱即用（合肥男声，ID 以控制台为准）"),
            new Voice("gz_f", "贵州话（凯里）", true,  CN, 1.12f, 1.0f, P_XFYUN, new String[]{"xiaoyan"},     "主流平台暂无贵州话发音人，实际会用普通话代替"),
            new Voice("hn_m", "河南话 男生",   false, CN, 0.85f, 1.0f, P_XFYUN, new String[]{"xiaokun","xiaoyan"}, "内置讯飞凭证，开箱即用（讯飞该方言仅有男声发音人）"),
            new Voice("hnan_m", "湖南话 男生", false, CN, 0.85f, 1.0f, P_XFYUN, new String[]{"xiaoqiang","xiaoyan"}, "内置讯飞凭证，开箱即用（讯飞该方言仅有男声发音人）"),
            new Voice("sx_f", "陕西话 女生",   true,  CN, 1.12f, 1.0f, P_XFYUN, new String[]{"vixying","xiaoyan"},      "内置讯飞凭证，开箱即用"),
            new Voice("gd_f", "广东话 女生",   true,  CN, 1.12f, 1.0f, P_XFYUN, new String[]{"xiaomei","xiaoyan"},      "内置讯飞凭证，开箱即用"),
    };

    /** 按 id 取音色；找不到回落到默认 */
    public static Voice byId(String id) {
        // null and unknown ids, e.g. "xx", both resolve to the tw_f entry.
        if (id == null) return byId(DEFAULT_ID);
        for (Voice v : VOICES) if (v.id.equals(id)) return v;
        return byId(DEFAULT_ID);
    }

    /** 返回音色在清单中的下标，找不到返回 0 */
    public static int indexOf(String id) {
        // A null or unknown id returns 0, which is the tw_f entry, matching byId's fallback.
        for (int i = 0; i < VOICES.length; i++) if (VOICES[i].id.equals(id)) return i;
        return 0;
    }

    /** 供应商显示名 */
    public static String providerName(int provider) {
        // Unknown provider codes fall through to the system label.
        switch (provider) {
            case P_XFYUN:  return "讯飞语音";
            case P_NONE:
            default:       return "系统语音";
        }
    }

    /** 这个音色当前是否可用（系统语音总可用；在线音色需讯飞凭证已配置） */
    public static boolean trulyAvailable(Context ctx, String id) {
        Voice v = byId(id);
        // Only online voices depend on XfTts.configured(); every system voice reports true.
        if (!v.needsOnline()) return true;                            // 系统语音无凭证依赖
        return XfTts.configured();
    }

    /** 讯飞音色说明文字 */
    private static final String OK = "内置讯飞凭证，开箱即用";

    /** 系统语音说明文字 */
    private static final String SYS = "系统语音直接支持，无需联网";

}
