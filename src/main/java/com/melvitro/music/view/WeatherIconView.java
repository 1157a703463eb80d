/*
 * Draws a weather icon picked by an integer code, composed from sun, moon, cloud, rain, lightning,
 * snow and fog shapes that scale with the smaller side of the view. onDraw turns alphaRatio into a
 * 0..255 alpha, advances the shared phase through tick, and then calls one or two draw helpers;
 * helpers called later paint over earlier ones. For animated codes, tick posts the next frame with
 * postInvalidateDelayed, so the animation keeps running only while onDraw keeps reaching tick. All
 * helpers share two Paint objects, and alphaCs bakes the overall alpha into each color.
 */
package com.melvitro.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 按天气码合成矢量图标(晴日光芒、云朵、昼夜、雨雪闪电、雾)。
 *
 * 动效天气(晴/晴间多云/雨/雷雨/雪)在 onDraw 里按时间推进 phase,
 * 用 uptimeMillis 自算增量 + postInvalidateDelayed 自续。非动画天气(云/雾/月)为静态矢量,仅跟 alpha。
 */
public class WeatherIconView extends View {

    /** 天气码(0 晴 1 晴间多云 2 多云 3 雨 4 雷雨 5 雪 6 雾 7 夜晴 8 夜多云)。 */
    private int code = 1;
    /** 整体透明度 0..1,在各 draw 中用 alphaCs 固化到颜色。 */
    private float alphaRatio = 1f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Round caps and joins are set once in init. Each helper sets width and color before it
     * strokes, because the previous helper's values are still on this paint.
     */
    private final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 动画总开关:false 时静态绘制。 */
    private boolean animated = true;

    /** 时间归一相位 0..1(各动画共用),由 onDraw 按 uptimeMillis 推进。 */
    private float phase = 0f;
    /** 上次 onDraw 的 uptimeMillis;0 表示未开始/暂停。 */
    private long lastTs = 0L;
    /** 两帧间隔超过该阈值即判定"暂停",本帧复位时钟避免补跳。 */
    private static final long STALE_MS = 1500;
    /** 循环周期(ms):雨/雷雨快 / 雪慢 / 太阳最慢;非动效天气不跑相位(保持静态)。 */
    private static final long PERIOD_RAIN = 1100;
    private static final long PERIOD_SNOW = 2600;
    /**
     * At 33 ms per frame, phase grows by about 0.0055 per frame under PERIOD_SUN, so the rays turn
     * once every 6 s.
     */
    private static final long PERIOD_SUN = 6000;

    public WeatherIconView(Context context) {
        super(context);
        init();
    }

    public WeatherIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeatherIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        pStroke.setStyle(Paint.Style.STROKE);
        pStroke.setStrokeCap(Paint.Cap.ROUND);
        pStroke.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * There is no range check here. An unknown code falls to the default single cloud, and
     * animPeriod returns 0 for it, so it stays static.
     */
    public void setCode(int code) {
        this.code = code;
        invalidate();
    }

    public int getCode() {
        return code;
    }

    /** 整体透明度 0..1。 */
    public void setIconAlpha(float alpha) {
        // Clamped, so 1.4 becomes 1 and -0.2 becomes 0.
        alphaRatio = Math.max(0f, Math.min(1f, alpha));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Truncates the value: a ratio of 0.5 gives 127. Any ratio below 1/255 gives 0, and the
        // early return then skips tick, so no further frame is posted until something else
        // invalidates the view.
        int alpha = (int) (alphaRatio * 255);
        if (alpha <= 0) return;
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f;
        float cy = h / 2f;
        // A 200x120 view gets size 120, so the icon fits a centered square.
        float size = Math.min(w, h);

        tick(); // 推进动效相位(仅动效天气且 animated 生效),决定本帧绘制与下次自续

        switch (code) {
            case 0: // 晴
                drawSun(canvas, cx, cy, size, alpha);
                break;
            case 7: // 夜晴 = 月
                drawMoon(canvas, cx, cy, size, alpha);
                break;
            // The back cloud, drawn first at whiteA 170, sits behind the brighter front cloud at
            // 221.
            case 2: { // 多云:两朵叠
                drawCloud(canvas, cx - size * 0.06f, cy - size * 0.04f, size * 0.8f, alpha, 170);
                drawCloud(canvas, cx + size * 0.1f, cy + size * 0.14f, size * 0.66f, alpha, 221);
                break;
            }
            case 8: { // 夜多云:月 + 云
                drawMoon(canvas, cx - size * 0.12f, cy - size * 0.1f, size * 0.72f, alpha);
                drawCloud(canvas, cx + size * 0.12f, cy + size * 0.14f, size * 0.66f, alpha, 204);
                break;
            }
            case 6: // 雾
                drawFog(canvas, cx, cy, size, alpha);
                break;
            case 5: // 雪
                drawCloud(canvas, cx, cy - size * 0.12f, size * 0.76f, alpha, 221);
                drawSnow(canvas, cx, cy + size * 0.16f, size, alpha);
                break;
            case 3: // 雨
                drawCloud(canvas, cx, cy - size * 0.12f, size * 0.76f, alpha, 221);
                drawRain(canvas, cx, cy + size * 0.14f, size, alpha);
                break;
            case 4: // 雷
                drawCloud(canvas, cx, cy - size * 0.14f, size * 0.74f, alpha, 221);
                drawBolt(canvas, cx, cy + size * 0.12f, size, alpha);
                break;
            // The sun is drawn first so the cloud covers its lower-left part.
            case 1: { // 晴间多云:小太阳 + 云
                drawSun(canvas, cx + size * 0.16f, cy - size * 0.16f, size * 0.58f, alpha);
                drawCloud(canvas, cx - size * 0.08f, cy + size * 0.1f, size * 0.78f, alpha, 221);
                break;
            }
            default: // 未知码:单朵云
                drawCloud(canvas, cx, cy, size * 0.8f, alpha, 221);
                break;
        }
    }

    /** 是否启用动画(默认 true);false 则全静态并复位相位。 */
    public void setAnimated(boolean animated) {
        this.animated = animated;
        // Only disabling triggers a redraw. lastTs keeps its old value, so a tick after a gap
        // longer than STALE_MS treats that gap as a pause.
        if (!animated) {
            phase = 0f;
            invalidate();
        }
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * 推进动效相位:按 uptimeMillis 增量累加,>1 取余周期循环;非动效天气/停播不跑。
     * 跳变(>STALE_MS,如可见性停播后再见)视为首帧重置,避免相位一口气补大跳。
     */
    private void tick() {
        if (!animated) return;
        long period = animPeriod();
        // Clearing lastTs means that switching later to an animated code starts that code's first
        // frame with dt 0.
        if (period <= 0) {
            lastTs = 0L;
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (lastTs == 0L) lastTs = now;
        long dt = now - lastTs;
        if (dt > STALE_MS) {
            dt = 0L; // 长空闲:复位基准,本帧按 0 增量
            lastTs = now;
        }
        lastTs = now;
        // With period 1100 and dt 33, phase grows by 0.03, and a phase of 0.99 wraps to 0.02.
        phase = (phase + (float) dt / (float) period) % 1f;
        // The loop stops once onDraw returns early or tick returns before this line, which happens
        // when animated is false or the period is 0.
        postInvalidateDelayed(33); // ~30fps
    }

    /** 当前码的动效周期(ms);不跑相位的天气返回 0(静态)。 */
    private long animPeriod() {
        switch (code) {
            case 3:
            case 4:
                return PERIOD_RAIN;
            case 5:
                return PERIOD_SNOW;
            case 0:
            case 1:
                return PERIOD_SUN;
            default:
                return 0;
        }
    }

    // —— 各图标 draw ——

    private void drawSun(Canvas c, float cx, float cy, float size, int alpha) {
        float r = size * 0.20f;
        // The halo fades from translucent yellow at the center to transparent at 2.6r. The shader
        // is removed next so that the solid disc uses a plain color.
        fillPaint.setShader(new RadialGradient(cx, cy, r * 2.6f,
                0x40FFD54F, 0x00000000, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 2.6f, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(alphaCs(0xFFFFD54F, alpha));
        c.drawCircle(cx, cy, r, fillPaint);
        // 光芒:8 条长短交替,随 phase 旋转
        pStroke.setColor(alphaCs(0xFFFFD54F, alpha));
        pStroke.setStrokeWidth(Math.max(1f, size * 0.035f));
        for (int i = 0; i < 8; i++) {
            // The base angles are 45° apart, and phase adds up to one full turn.
            double a = (Math.PI * 2 * i) / 8 + phase * Math.PI * 2;
            float r1 = r * 1.32f;
            // At size 100, r is 20, so each ray starts at 26.4 and ends at 35.6 when its index is
            // even and at 32.4 when it is odd.
            float r2 = r * (i % 2 == 0 ? 1.78f : 1.62f);
            c.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, pStroke);
        }
    }

    private void drawMoon(Canvas c, float cx, float cy, float size, int alpha) {
        float r = size * 0.24f;
        // The offscreen layer, bounded to the halo square, means CLEAR only empties pixels of this
        // layer. After restore, whatever lies beneath shows through the cleared area.
        int layer = c.saveLayer(new RectF(cx - r * 2.4f, cy - r * 2.4f, cx + r * 2.4f, cy + r * 2.4f), null);
        fillPaint.setShader(new RadialGradient(cx, cy, r * 2.4f,
                0x30E8EAF6, 0x00000000, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 2.4f, fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(alphaCs(0xFFE8EAF6, alpha));
        c.drawCircle(cx, cy, r, fillPaint);
        // 镂空成月牙
        Paint bite = new Paint(Paint.ANTI_ALIAS_FLAG);
        bite.setColor(0x00000000);
        // CLEAR erases every pixel already on this layer inside the circle, including the halo.
        // In code 8 the moon is drawn before the cloud, so the cloud covers it.
        bite.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // At size 100, r is 24, and the bite circle has radius 22.1 with its center offset by
        // (12.5, -7.2), leaving a crescent toward the lower left.
        c.drawCircle(cx + r * 0.52f, cy - r * 0.30f, r * 0.92f, bite);
        bite.setXfermode(null);
        c.restoreToCount(layer);
        // The stars are drawn after the restore, so the clear cannot erase them. They use half the
        // overall alpha.
        fillPaint.setColor(alphaCs(0xFFFFFFFF, alpha / 2));
        c.drawCircle(cx - r * 1.5f, cy - r * 0.9f, size * 0.022f, fillPaint);
        c.drawCircle(cx + r * 1.4f, cy + r * 0.8f, size * 0.018f, fillPaint);
    }

    private void drawCloud(Canvas c, float cx, float cy, float size, int alpha, int whiteA) {
        // With alpha 255 and whiteA 221 the result is 221; with alpha 127 and whiteA 170 it is 84.
        int a = (alpha * whiteA) / 255;
        fillPaint.setColor(alphaCs(0xFFFFFFFF, a));
        // Three overlapping circles form the bumps. The rectangle, 3.5u wide and 0.6u tall, gives
        // the cloud a flat bottom.
        float u = size * 0.17f;
        c.drawCircle(cx - u * 0.95f, cy + u * 0.10f, u * 0.82f, fillPaint);
        c.drawCircle(cx, cy - u * 0.35f, u * 1.05f, fillPaint);
        c.drawCircle(cx + u * 1.00f, cy + u * 0.12f, u * 0.78f, fillPaint);
        c.drawRect(new RectF(cx - u * 1.75f, cy + u * 0.12f, cx + u * 1.75f, cy + u * 0.72f), fillPaint);
    }

    private void drawRain(Canvas c, float cx, float cy, float size, int alpha) {
        pStroke.setColor(alphaCs(0xFF64B5F6, alpha));
        pStroke.setStrokeWidth(Math.max(1f, size * 0.045f));
        float[][] drops = {{-0.34f, 0f, 0.30f}, {0.02f, 0.05f, 0.38f}, {0.36f, 0f, 0.26f}};
        for (int i = 0; i < drops.length; i++) {
            float[] d = drops[i];
            // 错相(相位差 1/3 周期),并做 淡入→下落→淡出 包络
            float lp = (phase + i / 3f) % 1f;
            float fall = lp * size * 0.30f;
            int ia = alpha;
            // At lp 0.09 a drop shows half alpha; at lp 0.9 it shows about 0.45 of alpha.
            if (lp < 0.18f) ia = (int) (alpha * (lp / 0.18f));          // 头部淡入
            else if (lp > 0.78f) ia = (int) (alpha * ((1f - lp) / 0.22f)); // 尾段淡出
            if (ia <= 0) continue;
            pStroke.setColor(alphaCs(0xFF64B5F6, ia));
            float x = cx + d[0] * size;
            float y = cy + d[1] * size + fall;
            float len = d[2] * size;
            // Each streak slants left by 30% of its length.
            c.drawLine(x, y, x - len * 0.30f, y + len, pStroke);
        }
        // Leaves the stroke at full rain color; drawBolt overwrites both color and width right
        // after.
        pStroke.setColor(alphaCs(0xFF64B5F6, alpha)); // 还原颜色
    }

    private void drawBolt(Canvas c, float cx, float cy, float size, int alpha) {
        float u = size * 0.20f;
        float h = size * 0.36f;
        // The rain comes first, at 0.9 scale, so the bolt covers it.
        drawRain(c, cx, cy - size * 0.02f, size * 0.9f, alpha);
        // Six points form a zigzag that runs from upper right to lower left.
        Path p = new Path();
        p.moveTo(cx + u * 0.18f, cy - h * 0.5f);
        p.lineTo(cx - u * 0.42f, cy + h * 0.06f);
        p.lineTo(cx - u * 0.02f, cy + h * 0.06f);
        p.lineTo(cx - u * 0.20f, cy + h * 0.5f);
        p.lineTo(cx + u * 0.46f, cy - h * 0.06f);
        p.lineTo(cx + u * 0.04f, cy - h * 0.06f);
        p.close();
        fillPaint.setColor(alphaCs(0xFFFFD54F, alpha));
        c.drawPath(p, fillPaint);
        pStroke.setColor(alphaCs(0xFFFFA000, alpha));
        pStroke.setStrokeWidth(Math.max(1f, size * 0.022f));
        // The orange outline is stroked after the yellow fill so the outline stays visible.
        c.drawPath(p, pStroke);
    }

    private void drawSnow(Canvas c, float cx, float cy, float size, int alpha) {
        fillPaint.setColor(alphaCs(0xFFFFFFFF, alpha));
        pStroke.setColor(alphaCs(0xFFB3E5FC, alpha));
        pStroke.setStrokeWidth(Math.max(1f, size * 0.026f));
        // 错相飘落,sin 左右摇摆,围"米"字形
        float[][] flakes = {{-0.32f, 0.02f}, {0.04f, 0.10f}, {0.34f, 0.00f}};
        float sn = size * 0.055f;
        float amp = size * 0.06f;
        float fallAmp = size * 0.16f;
        for (int i = 0; i < flakes.length; i++) {
            float[] d = flakes[i];
            float sp = (phase + i / 3f) % 1f;
            float dy = sp * fallAmp;
            // 飘落花:下落 + 横摆(sin),错相,头尾淡入淡出
            float sway = (float) Math.sin(sp * Math.PI * 2 + i) * amp;
            int a = alpha;
            if (sp < 0.15f) a = (int) (alpha * (sp / 0.15f));
            else if (sp > 0.80f) a = (int) (alpha * ((1f - sp) / 0.20f));
            if (a <= 0) continue;
            pStroke.setColor(alphaCs(0xFFB3E5FC, a));
            fillPaint.setColor(alphaCs(0xFFFFFFFF, a));
            float x = cx + d[0] * size + sway;
            float y = cy + d[1] * size + dy;
            // Three lines at 0°, 60° and 120° cross at the center and form a six-armed star.
            for (int k = 0; k < 3; k++) {
                double ang = k * Math.PI / 3;
                c.drawLine(x - (float) Math.cos(ang) * sn, y - (float) Math.sin(ang) * sn,
                        x + (float) Math.cos(ang) * sn, y + (float) Math.sin(ang) * sn, pStroke);
            }
            c.drawCircle(x, y, sn * 0.28f, fillPaint);
        }
        pStroke.setColor(alphaCs(0xFFB3E5FC, alpha)); // 还原
        fillPaint.setColor(alphaCs(0xFFFFFFFF, alpha));
    }

    private void drawFog(Canvas c, float cx, float cy, float size, int alpha) {
        pStroke.setColor(alphaCs(0xFFFFFFFF, alpha));
        pStroke.setStrokeWidth(Math.max(1.5f, size * 0.055f));
        float[] widths = {0.72f, 0.60f, 0.78f, 0.52f};
        for (int i = 0; i < widths.length; i++) {
            float y = cy - size * 0.16f + i * size * 0.13f;
            float w = widths[i] * size;
            // setAlpha overrides the alpha from alphaCs. With alpha 255 the four lines get 255,
            // 224, 193 and 163.
            pStroke.setAlpha((100 - i * 12) * alpha / 100);
            c.drawLine(cx - w / 2, y, cx + w / 2, y, pStroke);
        }
    }

    /** 保留颜色 RGB,Alpha 替换为 alpha(0..255)。alpha>=255 原样返回。 */
    private static int alphaCs(int color, int alpha) {
        // For alpha below 255, only the top byte changes: alpha 128 turns 0xFFFFD54F into
        // 0x80FFD54F, and negative values clamp to 0.
        if (alpha >= 255) return color;
        int a = Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | (a << 24);
    }
}
