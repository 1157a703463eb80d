/*
 * Builds translucent "glass" backgrounds as GradientDrawables and sets them on views. glass() and
 * circle() create the drawables, and lighten/darken derive their gradient stops from one
 * semi-transparent base colour. The apply methods scale the radius by screen density and install
 * the result through setBackgroundCompat. They swallow any failure, which leaves the view's
 * background unchanged.
 */
package com.melvitro.music.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.view.View;

/**
 * 玻璃拟态（Glassmorphism）背景生成工具
 *
 * 核心特征：
 *  1. 半透明白色填充，带亮 -> 暗的渐变
 *  2. 1px 半透明白色描边
 *  3. 可选主题色调（tint）
 *  4. 圆角矩形或圆形
 */
public class GlassUtil {

    // 基础透明度（多 = 偏白 ; 少 = 偏玻璃）
    private static final int BASE_ALPHA = 0x2E;        // 约 18%

    public static Drawable glass(float r, int tint) {
        // 未指定色调时使用中性白色调
        int c;
        // Only the tint's RGB is used; its own alpha is replaced by BASE_ALPHA.
        if (tint == 0) c = Color.argb(BASE_ALPHA, 255, 255, 255);
        else {
            int rr = Color.red(tint);
            int gg = Color.green(tint);
            int bb = Color.blue(tint);
            c = Color.argb(BASE_ALPHA, rr, gg, bb);
        }
        // 由半透明色生成渐变（亮 -> 主色 -> 暗）
        GradientDrawable grad = new GradientDrawable();
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setCornerRadius(r);
        // Three stops, lighter, base, darker, laid top to bottom by GradientDrawable's default
        // orientation; alpha is kept.
        int top = lighten(c, 0.18f);
        int bot = darken(c, 0.10f);
        grad.setColors(new int[]{ top, c, bot });

        // 毛玻璃边框
        grad.setStroke(1, Color.argb(0x33, 255, 255, 255));
        // 高光层：创建后并未叠加到返回的 Drawable 上
        ShapeDrawable shine = new ShapeDrawable();
        shine.getPaint().setColor(Color.argb(0x2A, 255, 255, 255));
        return grad;
    }

    public static void apply(View v, float rPx) {
        // 不指定色调：默认中性白色调
        if (v == null) return;
        try {
            // The radius is multiplied by display density, so the argument is scaled like a dp
            // value.
            Drawable d = glass(rPx * v.getResources().getDisplayMetrics().density, 0);
            setBackgroundCompat(v, d);
        } catch (Throwable ignored) {
        }
    }

    public static void apply(View v, float rPx, int tint) {
        if (v == null) return;
        try {
            Drawable d = glass(rPx * v.getResources().getDisplayMetrics().density, tint);
            setBackgroundCompat(v, d);
        } catch (Throwable ignored) {
        }
    }

    public static Drawable circle(float dp, float density) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        // Alpha here is 46 - 10 = 36, fainter than the rectangle.
        int c = Color.argb(BASE_ALPHA - 10, 255, 255, 255);
        g.setColors(new int[]{ lighten(c, 0.22f), darken(c, 0.06f) });
        g.setStroke(1, Color.argb(0x30, 255, 255, 255));
        return g;
    }

    public static void applyCircle(View v) {
        if (v == null) return;
        try {
            setBackgroundCompat(v, circle(40, v.getResources().getDisplayMetrics().density));
        } catch (Throwable ignored) {
        }
    }

    private static void setBackgroundCompat(View v, Drawable d) {
        // setBackground exists from API 16; earlier versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }

    /**
     * Moves each channel toward 255 by fraction f: red 100 with f = 0.18 gives 100 + 155 × 0.18 =
     * 127.9, truncated to 127.
     */
    private static int lighten(int c, float f) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        int a = Color.alpha(c);
        return Color.argb(a,
                Math.min(255, (int) (r + (255 - r) * f)),
                Math.min(255, (int) (g + (255 - g) * f)),
                Math.min(255, (int) (b + (255 - b) * f)));
    }

    /**
     * Scales each channel toward 0: red 200 with f = 0.10 gives 180; alpha is untouched.
     */
    private static int darken(int c, float f) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        int a = Color.alpha(c);
        return Color.argb(a,
                (int) (r * (1 - f)),
                (int) (g * (1 - f)),
                (int) (b * (1 - f)));
    }
}
