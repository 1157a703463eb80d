/*
 * Renders a randomly styled decorative background once into a bitmap one third of the view's size,
 * then stretches it over the view on every draw. The random generator is reseeded from seed at the
 * start of each build, so rebuilding with the same seed (for example after a resize) reproduces
 * the same palette and layout, while reshuffle picks a new seed. build stacks a vertical gradient,
 * soft glows, star dots, accent stars, a central glow and two sine waves, and each step sets the
 * shader, style and colour it needs on the shared paint. The bitmap is recycled on detach, after
 * which onDraw draws nothing until build runs again.
 */
package com.melvitro.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * 启动页顶部装饰背景：
 * - 渐变基底 + 多个柔光晕 + 星点 + 两层正弦波浪（音符/声波感）
 * - 一次性生成位图，onDraw 只贴图，CPU/GPU 开销极小
 * - 每次启动 seed 不同 → 每次换风格
 */
public class SplashBgView extends View {

    /**
     * 每个配色: { 基底, 光晕1, 光晕2, 亮点/波线, 波浪填充 }
     */
    private static final int[][] PALETTES = {
            // 墨绿
            {0xFF05080A, 0xFF0E5A3A, 0xFF0B3A6B, 0xFF1DB954, 0xFF1DB954},
            // 紫夜
            {0xFF0A0610, 0xFF3A1B6B, 0xFF6B1B4A, 0xFFB06BFF, 0xFF8A4DFF},
            // 海蓝绿
            {0xFF04100E, 0xFF0B6B5A, 0xFF0A4A6B, 0xFF2BFFD0, 0xFF14E0B0},
            // 落日金
            {0xFF100A05, 0xFF6B4A0B, 0xFF6B2A0B, 0xFFFFB44D, 0xFFFF9A3C},
            // 深夜蓝
            {0xFF050A12, 0xFF123A6B, 0xFF2A1B6B, 0xFF4DA6FF, 0xFF3C8CFF},
    };

    // 所有重物都在 build() 里一次性画到 bg 上，onDraw 只贴图
    private Bitmap bg;
    /**
     * The paint is shared by build and onDraw; build leaves it holding a translucent colour, which
     * is why onDraw resets its alpha.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();
    private final RectF dst = new RectF();
    // 生成背景用的随机种子
    private long seed = 0L;

    public SplashBgView(Context context) {
        super(context);
        init();
    }

    public SplashBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SplashBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // seed=nanoTime → 每次不同风格
        seed = System.nanoTime();
    }

    /**
     * 强制重新生成背景（一般不用调）
     */
    public void reshuffle() {
        // Before layout the width and height are 0, so build returns early and bg stays null until
        // onSizeChanged runs.
        seed = System.nanoTime();
        bg = null;
        build(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        build(w, h);
    }

    private void build(int w, int h) {
        if (w <= 0 || h <= 0) return;
        // 在一个缩小的位图上画，再拉伸显示；省 70%+ 像素计算
        int bw = Math.max(4, w / 3);
        int bh = Math.max(4, h / 3);

        Bitmap b;
        try {
            b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError oom) {
            // 内存不足时放弃生成
            return;
        }
        Canvas c = new Canvas(b);
        // Reseeding first makes the palette pick and every later random call identical for the
        // same seed.
        rnd.setSeed(seed);

        int[] p = PALETTES[rnd.nextInt(PALETTES.length)];

        // === 1. 渐变基底 ===
        paint.setShader(new LinearGradient(
                0, 0, 0, bh,
                shade(p[0], 0.72f), p[0],
                Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(0, 0, bw, bh, paint);

        // === 2. 柔光晕 ===  4 个径向渐变，随机位置/大小/颜色透明
        int blobs = 4;
        for (int i = 0; i < blobs; i++) {
            // Glow centres fall within 10–90% of the width and 5–80% of the height, with radius
            // 45–95% of the width; colours alternate between p[1] and p[2], fading from alpha
            // 0.30–0.52 to 0.
            float bx = bw * (0.1f + rnd.nextFloat() * 0.8f);
            float by = bh * (0.05f + rnd.nextFloat() * 0.75f);
            // 大些更柔
            float r = bw * (0.45f + rnd.nextFloat() * 0.5f);
            int col = (i % 2 == 0) ? p[1] : p[2];
            paint.setShader(new RadialGradient(
                    bx, by, r,
                    withAlpha(col, 0.30f + rnd.nextFloat() * 0.22f),
                    withAlpha(col, 0.0f),
                    Shader.TileMode.CLAMP));
            c.drawRect(0, 0, bw, bh, paint);
        }

        // === 3. 星点 ===  70–129 颗，缩放尺寸/透明度随机，点白色
        int stars = 70 + rnd.nextInt(60);
        for (int i = 0; i < stars; i++) {
            float sx = rnd.nextFloat() * bw;
            float sy = rnd.nextFloat() * bh * 0.92f;
            // Star size scales with bitmap width: bw = 360 gives a factor of 1.6, so radii range
            // from 0.96 to 3.52 px.
            float sr = (0.6f + rnd.nextFloat() * 1.6f) * (bw / 360f + 0.6f);
            int alpha = (int) (40 + rnd.nextFloat() * 170);
            paint.setShader(null);
            paint.setColor(withAlpha(0xFFFFFFFF, alpha / 255f));
            c.drawCircle(sx, sy, sr, paint);
        }

        // === 4. 几颗更亮的高光星点 ===  让部分画面有亮点
        for (int i = 0; i < 18; i++) {
            float sx = rnd.nextFloat() * bw;
            float sy = rnd.nextFloat() * bh * 0.9f;
            paint.setShader(null);
            paint.setColor(withAlpha(p[3], 0.25f + rnd.nextFloat() * 0.45f));
            c.drawCircle(sx, sy, (0.8f + rnd.nextFloat()) * (bw / 360f + 0.7f), paint);
        }

        // === 5. 中心微光弧（让 logo 区域有焦点） ===
        paint.setShader(new RadialGradient(
                bw / 2f, bh * 0.56f,
                bw * 0.75f,
                withAlpha(p[3], 0.16f),
                withAlpha(p[3], 0.0f),
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, bw, bh, paint);

        // === 6. 两层正弦波浪（底部） ===
        // wave 定义为某条 sine 曲线作为“水平基准”，画一个 closed path 填充
        // 波形底线在 yBase，波峰 amp
        paint.setShader(null);
        int waves = 2;
        for (int wi = 0; wi < waves; wi++) {
            // Wave baselines sit at 80% and 87% of the height, with amplitude 3–6% of the height
            // and 1.1–2.5 sine cycles across the width.
            float yBase = bh * (0.80f + wi * 0.07f);
            float amp = bh * (0.03f + rnd.nextFloat() * 0.03f);
            float phase = rnd.nextFloat() * 6.283f;
            float freq = 1.1f + rnd.nextFloat() * 1.4f;

            Path path = new Path();
            path.moveTo(0, bh);
            path.lineTo(0, yBase);
            // The step is at least 3 px; the last sample may fall short of bw, and the lineTo to
            // (bw, bh) closes that gap.
            final float step = Math.max(3f, bw / 40f);
            for (float x = 0; x <= bw; x += step) {
                float t = x / bw;
                float y = yBase + amp * (float) Math.sin(phase + t * 6.283f * freq);
                path.lineTo(x, y);
            }
            path.lineTo(bw, bh);
            path.close();

            // 渐变填充：上方显、下方淡
            paint.setShader(new LinearGradient(
                    0, yBase - amp,
                    0, bh,
                    withAlpha(p[4], wi == 0 ? 0.16f : 0.26f),
                    withAlpha(p[4], 0f),
                    Shader.TileMode.CLAMP));
            c.drawPath(path, paint);

            // 顶部波线
            Path line = new Path();
            line.moveTo(0, yBase);
            for (float x = 0; x <= bw; x += step) {
                float t = x / bw;
                float y = yBase + amp * (float) Math.sin(t * 6.283f * freq + phase);
                line.lineTo(x, y);
            }
            paint.setShader(null);
            paint.setColor(withAlpha(p[3], wi == 0 ? 0.30f : 0.42f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f);
            c.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // The old bitmap is recycled only after the new one is fully drawn; if createBitmap failed
        // above, the old bg is kept.
        if (bg != null && bg != b) {
            try { bg.recycle(); } catch (Exception ignored) {}
        }
        bg = b;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (bg != null) {
            try { bg.recycle(); } catch (Exception ignored) {}
            bg = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // There is no bitmap before the first sizing, after an out-of-memory failure or after
        // detach.
        if (bg == null) return;
        dst.set(0, 0, getWidth(), getHeight());
        // Needed because build leaves a translucent colour on the paint, and drawBitmap uses the
        // paint's alpha.
        paint.setAlpha(255);
        canvas.drawBitmap(bg, null, dst, paint);
    }

    // === 工具 ===
    // 按比例压暗 RGB，结果总是不透明
    private static int shade(int c, float k) {
        int r = (int) (((c >> 16) & 0xFF) * k);
        int g = (int) (((c >> 8) & 0xFF) * k);
        int b = (int) ((c & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the alpha byte with the given fraction clamped to 0–255; for example, 0.30 gives
     * 76.
     */
    private static int withAlpha(int rgb, float alpha) {
        int a = (int) (alpha * 255);
        if (a < 0) a = 0;
        if (a > 255) a = 255;
        return (a << 24) | (rgb & 0x00FFFFFF);
    }
}
