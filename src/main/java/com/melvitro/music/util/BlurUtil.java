package com.melvitro.music.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/** 封面背景模糊：先缩小再做盒式模糊；总是返回新位图，不回收输入。 */
public final class BlurUtil {
    private BlurUtil() {}

    /** strength 越大越模糊（缩小倍数与半径都随之增大）。 */
    public static Bitmap blur(Bitmap src, int strength) {
        int s = Math.max(1, strength);
        int w = Math.max(1, src.getWidth() / (2 * s)), h = Math.max(1, src.getHeight() / (2 * s));
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        Bitmap out = small == src ? small.copy(Bitmap.Config.ARGB_8888, true) : small;
        if (!out.isMutable()) out = out.copy(Bitmap.Config.ARGB_8888, true);
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        int r = Math.max(1, s * 2);
        boxPass(px, w, h, r, true);
        boxPass(px, w, h, r, false);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static void boxPass(int[] px, int w, int h, int r, boolean horizontal) {
        int len = horizontal ? w : h, lines = horizontal ? h : w;
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) line[i] = px[horizontal ? l * w + i : i * w + l];
            for (int i = 0; i < len; i++) {
                int a = 0, rr = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = line[k];
                    a += c >>> 24; rr += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; n++;
                }
                px[horizontal ? l * w + i : i * w + l] = (a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    /** 提高饱和度（saturation &gt; 1）并压暗（brightness &lt; 1），返回新位图。 */
    public static Bitmap toneDown(Bitmap src, float saturation, float brightness) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        ColorMatrix dim = new ColorMatrix();
        dim.setScale(brightness, brightness, brightness, 1f);
        cm.postConcat(dim);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }
}
