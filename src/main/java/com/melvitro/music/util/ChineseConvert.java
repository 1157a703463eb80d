package com.melvitro.music.util;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.github.houbb.opencc4j.util.ZhHkConverterUtil;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

/**
 * 歌词文字模式，与 FontManager 的五个 LANG_* 槽位一一对应：
 * 简体 / 繁体（台湾）/ English / Mongolian / 繁体（香港）。中文模式转换字形，其余原样保留（只换字体）。
 */
public final class ChineseConvert {
    private static final String[] NAMES = {"简体中文", "繁體中文（台灣）", "English", "Монгол", "繁體中文（香港）"};
    private static final String[] DESCS = {
            "简体字显示歌词", "轉為台灣正體用字", "Keep the text, Latin font",
            "Keep the text, Mongolian font", "轉為香港繁體用字"};

    private ChineseConvert() {}

    public static int modeCount() { return NAMES.length; }

    public static String modeName(int mode) { return NAMES[mode < 0 || mode >= NAMES.length ? 0 : mode]; }

    public static String modeDesc(int mode) { return DESCS[mode < 0 || mode >= DESCS.length ? 0 : mode]; }

    public static String convert(String text, int mode) {
        if (text == null || text.isEmpty()) return text;
        try {
            switch (mode) {
                case FontManager.LANG_ZH_CN: return ZhConverterUtil.toSimple(text);
                case FontManager.LANG_ZH_TW: return ZhTwConverterUtil.toTraditional(text);
                case FontManager.LANG_ZH_HK: return ZhHkConverterUtil.toTraditional(text);
                default: return text;
            }
        } catch (Throwable t) {
            return text;
        }
    }
}
