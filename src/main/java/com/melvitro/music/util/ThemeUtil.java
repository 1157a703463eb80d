/*
 * Derives theme colors from the stored background color. Text tiers are chosen by comparing the
 * WCAG contrast of two candidates against that color. Surfaces, dividers, scrim and accent are
 * chosen by a YIQ-brightness light/dark test. Card, pressed and gradient colors come from
 * lightening or darkening its RGB channels. The apply and set helpers push these colors onto an
 * Activity's views and swallow exceptions, while applyTextAuto walks the content view tree, tracks
 * the nearest nearly opaque ColorDrawable background, and rewrites only text or hint colors whose
 * blended contrast against it is below 3.
 */
package com.melvitro.music.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 主题工具类
 *
 * 按当前背景色给出可读的文字色、面色、点缀色与背景渐变，
 * 并可按每个 View 所在背景的真实亮暗逐个修正文字色。
 */
public class ThemeUtil {

    // 主文字两档：深字 / 浅字
    private static final int DARK_TEXT = 0xFF1A1A1A;
    private static final int LIGHT_TEXT = 0xFFF5F5F5;

    // 亮度阈值(0~255)，>150 视为浅色背景
    private static final int LUM_THRESHOLD = 150;

    /** 综合亮度 0~255(YIQ 加权，更贴近人眼真实感受) */
    public static int luminance(int color) {
        // Only the RGB bytes are read and alpha is ignored; the weights sum to 1, so the result
        // stays within 0..255, e.g. pure red 0xFFFF0000 gives 255*0.299 = 76.2, truncated to 76,
        // which isLight treats as dark.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return (int) (r * 0.299 + g * 0.587 + b * 0.114);
    }

    /** WCAG 相对亮度 0~1（用于对比度计算） */
    public static double relLuminance(int color) {
        // Each channel is linearised with the sRGB curve (divided by 12.92 at or below 0.03928, a
        // 2.4 power above) before weighting, so white yields 1.0 and black 0.
        double r = ((color >> 16) & 0xFF) / 255.0;
        double g = ((color >> 8) & 0xFF) / 255.0;
        double b = (color & 0xFF) / 255.0;
        r = r <= 0.03928 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        g = g <= 0.03928 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = b <= 0.03928 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /** WCAG 对比度（1~21）。文字 4.5 以上才易读 */
    public static double contrast(int fg, int bg) {
        // Argument order does not matter because the larger luminance is always the numerator;
        // black on white gives (1+0.05)/(0+0.05) = 21, two identical colors give 1.
        double l1 = relLuminance(fg);
        double l2 = relLuminance(bg);
        double hi = Math.max(l1, l2);
        double lo = Math.min(l1, l2);
        return (hi + 0.05) / (lo + 0.05);
    }

    /**
     * Strictly greater than 150, so a luminance of exactly 150 counts as dark; isLightBg,
     * readableOn, accentOf, listScrim and bgGradient all branch on this single test.
     */
    public static boolean isLight(int bg) {
        return luminance(bg) > LUM_THRESHOLD;
    }

    /** 当前背景是否为浅色 */
    public static boolean isLightBg(Context context) {
        return isLight(bg(context));
    }

    // ======================== 用真实背景 + 对比度比较选字色 ========================

    /** 当前背景色 */
    public static int bg(Context context) {
        // Every Context-based color in this class reads the preference again on each call and
        // keeps no copy, so a changed background applies to the next lookup.
        return PrefsUtil.getBgColor(context);
    }

    /**
     * 在 a、b 两档中，挑与 bg 对比度更高的那档。
     */
    private static int pick(int bg, int a, int b) {
        // Ties go to a, which every caller passes as the darker candidate; because this chooses by
        // contrast rather than the isLight threshold, near luminance 150 the text choice can
        // disagree with the light/dark branch used for surfaces.
        return contrast(bg, a) >= contrast(bg, b) ? a : b;
    }

    /** 主文字色 */
    public static int textPrimary(Context context) {
        int bg = bg(context);
        return pick(bg, DARK_TEXT, LIGHT_TEXT);
    }

    /** 副文字色 */
    public static int textSecondary(Context context) {
        int bg = bg(context);
        return pick(bg, 0xFF5A5A5A, 0xFFB8B8B8);
    }

    /** 淡文字（提示、时间） */
    public static int textTertiary(Context context) {
        int bg = bg(context);
        return pick(bg, 0xFF7A7A7A, 0xFF8E8E8E);
    }

    /**
     * 交替行/次级面色：叠一层半透明，与背景区分开。
     */
    public static int surfaceAlt(Context context) {
        // Returns a translucent overlay, not an opaque color, so what it looks like depends on
        // what it is drawn over; surfaceAlt2 uses the same branch with higher alpha.
        return isLightBg(context) ? 0x12000000 : 0x18FFFFFF;   // 亮底叠 7% 黑 / 暗底叠 9% 白
    }

    /** 比 surfaceAlt 更显眼一层（用于强调面） */
    public static int surfaceAlt2(Context context) {
        return isLightBg(context) ? 0x1C000000 : 0x24FFFFFF;   // 亮 11% 黑 / 暗 14% 白
    }

    /**
     * 列表的半透明渐变(scrim)：上端透明，下端浅色背景叠浅黑、深色背景叠更深的黑。
     */
    public static GradientDrawable listScrim(Context context) {
        // The gradient runs from fully transparent (0) at the top to translucent black at the
        // bottom; dark backgrounds get the larger alpha.
        int bottom = isLight(bg(context)) ? 0x12000000 : 0x38000000;
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, bottom});
    }

    /**
     * 主点缀色：浅色背景用深绿 #0E8A4E，深色背景用亮绿 #1DB954。
     */
    public static int accent(Context context) {
        return isLightBg(context) ? 0xFF0E8A4E : 0xFF1DB954;
    }

    /**
     * 分割线：浅色背景用半透明黑，深色背景用半透明白。
     */
    public static int divider(Context context) {
        return isLightBg(context) ? 0x1F000000 : 0x22FFFFFF;
    }

    /**
     * 卡面色：比背景稍亮一点，像浮在背景之上的卡片，跟着背景走不显突兀。
     */
    public static int card(Context context) {
        // lighten moves each channel toward 255 by the fraction, e.g. channel 40 with 0.08 becomes
        // 40 + 215*0.08 = 57.2, truncated to 57; bg and the light test each read the preference
        // separately.
        int bg = bg(context);
        boolean light = isLightBg(context);
        // 浅色微提 6%，深色微提 8%
        return lighten(bg, light ? 0.06f : 0.08f);
    }

    /**
     * 按下态颜色：浅色背景压深一档，深色背景提亮一档
     */
    public static int pressed(Context context) {
        int bg = bg(context);
        boolean light = isLightBg(context);
        // The two branches go in opposite directions: a light bg is scaled down by 8%, a dark one
        // moved 14% toward white; either way the result is opaque because lighten and darken force
        // alpha to 0xFF.
        return light ? darken(bg, 0.08f) : lighten(bg, 0.14f);
    }

    /** 颜色提亮 f (0~1) */
    public static int lighten(int color, float f) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Input alpha is dropped; f outside 0..1 is not rejected, but clamp keeps channels in
        // range, e.g. channel 100 with f = 2 gives 100 + 155*2 = 410, clamped to 255.
        r = clamp((int) (r + (255 - r) * f));
        g = clamp((int) (g + (255 - g) * f));
        b = clamp((int) (b + (255 - b) * f));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** 颜色压深 f (0~1) */
    public static int darken(int color, float f) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Scales each channel toward 0, e.g. 200 with f = 0.06 gives 188; negative results from f
        // > 1 are clamped to 0.
        r = clamp((int) (r * (1 - f)));
        g = clamp((int) (g * (1 - f)));
        b = clamp((int) (b * (1 - f)));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * 页面背景渐变：顶部比背景略亮，底部比背景略暗，让背景有层次。
     */
    public static GradientDrawable bgGradient(Context context) {
        int bg = bg(context);
        int top, bot;
        // Both ends derive from the same bg, so the gradient always brackets the stored color,
        // lighter at the top and darker at the bottom; only the amounts differ per branch.
        if (isLight(bg)) {
            top = lighten(bg, 0.10f);   // 顶部更亮一层
            bot = darken(bg, 0.06f);    // 底部更深一层
        } else {
            top = lighten(bg, 0.09f);
            bot = darken(bg, 0.10f);
        }
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bot});
    }

    // ======================== 主题套用 helper（供各页面统一调用）========================

    /**
     * 把主题背景渐变套到根布局，并给一批主/副文字设色。
     */
    public static void apply(Activity a, int rootId, int[] primaryIds, int[] secondaryIds) {
        // A null Activity returns silently; rootId 0 or null id arrays skip that step, ids whose
        // views are missing or not TextViews are ignored, and any exception aborts the remaining
        // steps unreported.
        if (a == null) return;
        try {
            // 背景：换成主题渐变
            if (rootId != 0) {
                View root = a.findViewById(rootId);
                // Replaces whatever background the root had; a new GradientDrawable is built per
                // call, so views never share one drawable instance.
                if (root != null) root.setBackgroundDrawable(bgGradient(a));
            }
            // 主文字（标题、正文）
            if (primaryIds != null) {
                for (int id : primaryIds) {
                    View v = a.findViewById(id);
                    // textPrimary is recomputed for each view, reading the preference each time.
                    if (v instanceof TextView) ((TextView) v).setTextColor(textPrimary(a));
                }
            }
            // 副文字（说明、时间、提示）
            if (secondaryIds != null) {
                for (int id : secondaryIds) {
                    View v = a.findViewById(id);
                    if (v instanceof TextView) ((TextView) v).setTextColor(textSecondary(a));
                }
            }
        } catch (Exception ignore) {
        }
    }

    /** 只刷背景（最省心的单页入口）。 */
    public static void applyBg(Activity a, int rootId) {
        apply(a, rootId, null, null);
    }

    /** 让任意 View 的背景换成当前主题渐变（底部按钮栏/浮层可用） */
    public static void setBg(View v, Context context) {
        if (v == null) return;
        try {
            v.setBackgroundDrawable(bgGradient(context));
        } catch (Exception ignore) {
        }
    }

    /** 单独把一个 TextView 设成当前主字色 */
    public static void setPrimary(TextView v, Context context) {
        if (v != null) v.setTextColor(textPrimary(context));
    }

    /** 单独把一个 TextView 设成当前次字色 */
    public static void setSecondary(TextView v, Context context) {
        if (v != null) v.setTextColor(textSecondary(context));
    }

    /** 单独把一个 TextView 设成当前淡字色（提示、时间） */
    public static void setTertiary(TextView v, Context context) {
        if (v != null) v.setTextColor(textTertiary(context));
    }

    // ======================== 兜底：从背景现场定字色 ========================

    /** 由一块真实背景色给出可读主字色（不读 prefs） */
    public static int readableOn(int bgColor) {
        // Uses the luminance threshold rather than contrast, so it can differ from
        // textPrimary(int) for backgrounds near luminance 150.
        return isLight(bgColor) ? DARK_TEXT : LIGHT_TEXT;
    }

    /**
     * 从内容根布局开始，按每个 TextView 实际所在的背景亮暗修正文字色。
     */
    public static void applyTextAuto(Activity a) {
        if (a == null) return;
        try {
            // Starts at the content frame, so window decor is untouched; the stored theme color
            // serves as the inherited background for views without a usable one of their own.
            View root = a.findViewById(android.R.id.content);
            if (root == null) return;
            recolorTree(root, bg(a));
        } catch (Throwable ignore) {
        }
    }

    /**
     * 遍历 view 树给 TextView 定色：
     *   本层有近乎不透明的纯色背景就以它为背景，否则沿用上层背景；
     *   文字颜色和背景对比太低才换成可读色。
     */
    private static void recolorTree(View v, int inhBg) {
        // Only a ColorDrawable with alpha above 224 overrides the inherited color; gradients,
        // images and translucent colors fall back to the parent's. Recursion is depth-first, and
        // each child receives the color resolved at this level.
        if (v == null) return;
        // 本层背景色（不透明才当真）
        int myBg = inhBg;
        try {
            Drawable bgd = v.getBackground();
            if (bgd instanceof ColorDrawable) {
                int c = ((ColorDrawable) bgd).getColor();
                if (Color.alpha(c) > 224) myBg = c;
            }
        } catch (Throwable ignore) {
        }
        if (v instanceof TextView) {
            fixText((TextView) v, myBg);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                recolorTree(g.getChildAt(i), myBg);
            }
        }
    }

    /**
     * 给单个 TextView 的文字色和提示色定色：仅当和背景对比过低才换。
     */
    private static void fixText(android.widget.TextView tv, int inhBg) {
        try {
            // Only each ColorStateList's default color is tested; when a replacement is returned,
            // setTextColor(int) swaps the whole state list for a single color, dropping pressed or
            // disabled variants. Hints are checked only when non-empty.
            int bg = inhBg;
            ColorStateList cs = tv.getTextColors();
            if (cs != null) {
                int fg = fixColor(cs.getDefaultColor(), bg);
                if (fg != -1) tv.setTextColor(fg);
            }
            CharSequence hint = tv.getHint();
            if (hint != null && hint.length() > 0) {
                ColorStateList hc = tv.getHintTextColors();
                if (hc != null) {
                    int fg = fixColor(hc.getDefaultColor(), bg);
                    if (fg != -1) tv.setHintTextColor(fg);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * 给一个文字色按背景修正；不需要改返回 -1：
     *  - 全透明或对比≥3 → 保留原色
     *  - 中性色且对比<3.0 → 按原色亮度换可读灰字
     *  - 有彩且对比<1.6（几乎融进背景）→ 换成可读点缀色
     */
    private static int fixColor(int fg, int bg) {
        // Translucent text is first blended over bg so its alpha counts; e.g. a gray 0xFF777777 on
        // 0xFF808080 has contrast near 1 and is neutral, so levelOf chooses a gray, while a
        // saturated color with contrast between 1.6 and 3 is left alone.
        if (Color.alpha(fg) == 0) return -1;
        double cr = contrast(blend(fg, bg), bg);
        if (cr >= 3.0) return -1;           // 已经够清 → 保留原样
        if (isNeutral(fg)) return levelOf(fg, bg);  // 中性色不清 → 按深浅档换可读灰字
        if (cr < 1.6) return accentOf(bg);  // 真被吞了 → 换成点缀色
        return -1;
    }

    /** 是否中性色（饱和度很低，即黑/白/灰） */
    private static boolean isNeutral(int color) {
        // Neutral means a channel spread under 30, e.g. (120,130,140) has spread 20 and is
        // neutral, (100,140,100) has spread 40 and is not.
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        return (mx - mn) < 30;
    }

    /** 点缀色：亮底深绿、深底亮绿 */
    private static int accentOf(int bg) {
        return isLight(bg) ? 0xFF0E8A4E : 0xFF1DB954;
    }

    /** 把半透明前景按背景预合成，得到实际看到的颜色 */
    private static int blend(int fg, int bg) {
        // Alpha-over compositing with per-channel truncation, e.g. white at alpha 128 over black
        // gives about 255*0.502, roughly 128.
        int a = Color.alpha(fg);
        if (a >= 255) return fg;
        float af = a / 255f;
        int r = (int) (Color.red(fg) * af + Color.red(bg) * (1 - af));
        int gr = (int) (Color.green(fg) * af + Color.green(bg) * (1 - af));
        int b = (int) (Color.blue(fg) * af + Color.blue(bg) * (1 - af));
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /** 按原色亮度（乘上透明度）分档换可读灰字 */
    private static int levelOf(int fg, int bg) {
        // Luminance is scaled by alpha so faint translucent text drops a tier, e.g. white at alpha
        // 0x80 gives about 128, below 130, so the tertiary gray is chosen.
        int opaque = 0xFF000000 | (fg & 0x00FFFFFF);
        float lum = luminance(opaque) * (Color.alpha(fg) / 255f);   // 0~255
        if (lum >= 200) return textPrimary(bg);    // 原本很亮 → 主字可读色
        if (lum >= 130) return textSecondary(bg);  // 中等 → 次级可读色
        return textTertiary(bg);                   // 原本很淡 → 淡文字可读色
    }

    // 三档可读字色（按给定背景选）
    private static int textPrimary(int bg) { return pick(bg, DARK_TEXT, LIGHT_TEXT); }
    private static int textSecondary(int bg) {
        return pick(bg, 0xFF5A5A5A, 0xFFB8B8B8);
    }
    private static int textTertiary(int bg) {
        return pick(bg, 0xFF7A7A7A, 0xFF8E8E8E);
    }

    /**
     * 【诊断】返回当前主题下主/次字的可读性数据（背景亮度 + 对比度）。
     */
    public static String report(Context context) {
        // Prints the background as hex digits of its RGB without leading zeros and formats
        // contrast with the default locale, so the decimal separator can vary.
        int bg = bg(context);
        int prim = textPrimary(context);
        int sec = textSecondary(context);
        return "背景 #" + Integer.toHexString(bg & 0xFFFFFF)
                + "\n亮度 " + luminance(bg)
                + "\n主文字对比度 " + String.format("%.2f", contrast(prim, bg))
                + "\n次文字对比度 " + String.format("%.2f", contrast(sec, bg));
    }

}
