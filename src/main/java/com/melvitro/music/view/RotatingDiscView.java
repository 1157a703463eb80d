/*
 * Draws a vinyl-style disc that spins while playing, driven by Choreographer frame callbacks.
 * setPlaying posts the callback, and doFrame advances the angle from elapsed frame time and
 * re-posts itself, so the loop continues only while isPlaying is true and the view is attached.
 * onDraw rotates and slightly scales the canvas, fills the disc with a square-cropped, cached copy
 * of the label bitmap or with a gradient and grooves, then draws an unrotated gloss on top. The
 * crop cache is tied to the disc diameter and is cleared when the bitmap or the view size changes.
 */
package com.melvitro.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

public class RotatingDiscView extends View implements Choreographer.FrameCallback {

    /**
     * 旋转速度：18° / 秒
     */
    private static final float DEG_PER_SEC = 18f;

    /**
     * Paints are created once in init and reused every frame; the shader-based ones get a shader
     * set just before a draw and cleared right after it.
     */
    private Paint discPaint, groovePaint, labelPaint, centerPaint, rimPaint,
            bitmapPaint, glossPaint, shadowPaint;

    private Bitmap labelBitmap;
    /**
     * Square, scaled copy of labelBitmap used as the disc texture; cachedSize is the diameter in
     * px it was built for, and 0 means there is no valid cache.
     */
    private Bitmap croppedCache;
    private int cachedSize = 0;
    private Paint artGroovePaint;

    private boolean isPlaying = false;

    /**
     * 当前旋转角度（°）
     */
    private float rotation = 0f;
    /**
     * 呼吸缩放：sin(t*0.9) ∈ [-1, 1]
     */
    private float breath = 0f;

    /**
     * 上一帧纳秒时间戳 = 0 表示尚未初始化
     */
    private long lastNanos = 0L;

    /**
     * Taken from the constructing thread, so the view must be created on a thread with a looper,
     * normally the UI thread.
     */
    private final Choreographer choreographer = Choreographer.getInstance();

    public RotatingDiscView(Context context) {
        super(context);
        init();
    }

    public RotatingDiscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotatingDiscView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        discPaint.setStyle(Paint.Style.FILL);

        groovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        groovePaint.setStyle(Paint.Style.STROKE);
        groovePaint.setColor(Color.argb(38, 255, 255, 255));
        groovePaint.setStrokeWidth(1f);

        artGroovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        artGroovePaint.setStyle(Paint.Style.STROKE);
        artGroovePaint.setColor(Color.argb(16, 255, 255, 255));
        artGroovePaint.setStrokeWidth(1f);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(0xFF0A0A0A);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0x66FFFFFF);
        rimPaint.setStrokeWidth(2f);
        glossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 硬件层
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * 设置黑胶歌曲封面（传入 null 显示默认黑胶）
     */
    public void setLabelBitmap(Bitmap bitmap) {
        // Same bitmap: the cache is kept and only a redraw is requested.
        if (labelBitmap == bitmap) {
            invalidate();
            return;
        }
        labelBitmap = bitmap;
        // A new bitmap invalidates the crop; getCropped rebuilds it lazily on the next onDraw.
        croppedCache = null;
        cachedSize = 0;
        invalidate();
    }

    /**
     * 外部拿正在显示的原图（无封面时返回 null）
     */
    public Bitmap getLabelBitmap() {
        return (labelBitmap != null && !labelBitmap.isRecycled()) ? labelBitmap : null;
    }

    /**
     * playing = true 才开始转
     */
    public void setPlaying(boolean playing) {
        // The early return prevents posting the frame callback twice.
        if (playing == isPlaying) return;
        isPlaying = playing;
        if (playing) {
            lastNanos = 0L; // 重置 dt 基准，避免暂停那一段被一次性读进来
            choreographer.postFrameCallback(this);
        } else {
            choreographer.removeFrameCallback(this);
        }
        invalidate();
    }

    /**
     * 停止旋转并复位角度与呼吸
     */
    public void stopRotate() {
        // Unlike setPlaying(false), this also returns the disc to 0° and cancels the breathing
        // scale.
        isPlaying = false;
        choreographer.removeFrameCallback(this);
        rotation = 0f;
        breath = 0f;
        invalidate();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!isPlaying) return;

        // lastNanos of 0 marks the first frame after a start, so only the timestamp is recorded;
        // the angle begins advancing on the next frame.
        if (lastNanos > 0) {
            // Example: frames 16,666,667 ns apart give dt ≈ 0.0167 s, so rotation grows by 18 ×
            // 0.0167 ≈ 0.3°, which is one full turn every 20 s.
            float dt = (frameTimeNanos - lastNanos) / 1_000_000_000f;
            // dt 过大时截断到 100ms
            if (dt > 0.1f) dt = 0.1f;

            // The modulo keeps the angle in [0, 360) so it never grows without bound during long
            // playback.
            rotation = (rotation + DEG_PER_SEC * dt) % 360f;
            // 呼吸用连续时间相位，不用 rotation
            breath = (float) Math.sin((frameTimeNanos / 1_000_000_000f) * 0.9);
            invalidate();
        }

        lastNanos = frameTimeNanos;
        // Each frame callback fires only once, so re-posting it here is what keeps the animation
        // loop running.
        choreographer.postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the callback; reattaching restarts it with a fresh time base, and the
        // remove call ensures it is never queued twice.
        if (isPlaying) {
            lastNanos = 0L;
            choreographer.removeFrameCallback(this);
            choreographer.postFrameCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // isPlaying is left unchanged so onAttachedToWindow can resume rotation.
        choreographer.removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;

        float cx = w / 2f;
        float cy = h / 2f;
        // A 6 px margin is kept on each side; for example, a 300×400 view gives a radius of 144.
        float radius = Math.min(w, h) / 2f - 6f;

        canvas.save();
        canvas.rotate(rotation, cx, cy);
        // At breath = 1 the scale is 1.008 and at −1 it is 0.992; exactly 0 skips the scale call.
        if (breath != 0f) {
            float scale = 1f + breath * 0.008f; // 0.8% 呼吸
            canvas.scale(scale, scale, cx, cy);
        }

        // A recycled bitmap is treated the same as no bitmap.
        final boolean hasBitmap = labelBitmap != null && !labelBitmap.isRecycled();

        if (hasBitmap) {
            // 唱片本体直接画封面（整张圆盘=唱片封面）
            Bitmap cropped = getCropped(radius);
            if (cropped != null) {
                BitmapShader shader = new BitmapShader(cropped,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix m = new Matrix();
                // Maps the smaller side of the crop onto the disc diameter; for radius 144 the
                // crop is 331 px, so scale = 288 / 331 ≈ 0.87, and the translation centres it on
                // (cx, cy).
                float scale = (radius * 2f) / Math.min(cropped.getWidth(), cropped.getHeight());
                m.setScale(scale, scale);
                m.postTranslate(cx - cropped.getWidth() * scale / 2f,
                        cy - cropped.getHeight() * scale / 2f);
                shader.setLocalMatrix(m);
                bitmapPaint.setShader(shader);
                canvas.drawCircle(cx, cy, radius, bitmapPaint);
                // Detaches the shader so the next drawCircle through bitmapPaint does not reuse
                // it.
                bitmapPaint.setShader(null);
            } else {
                drawDefaultDisc(canvas, cx, cy, radius);
            }

            // 封面区域内画极细的螺纹（让你能看到「这是张黑胶」）
            float artStart = radius * 0.34f;
            float artEnd = radius - 2f;
            // Rings are 11 px apart from 34% of the radius to 2 px inside the edge; radius 144
            // gives radii 48.96, 59.96 … 136.96, which is 9 rings.
            for (float r = artStart; r < artEnd; r += 11f) {
                canvas.drawCircle(cx, cy, r, artGroovePaint);
            }

        } else {
            drawDefaultDisc(canvas, cx, cy, radius);
        }

        // 唱片边缘高亮环
        canvas.drawCircle(cx, cy, radius, rimPaint);

        float labelR;
        // Both branches use a label of 17% of the radius; with a cover only an outline is drawn,
        // while the default branch adds a filled label, a spindle hole and a note glyph.
        if (hasBitmap) {
            labelR = radius * 0.17f;
            Paint roundRim = new Paint(Paint.ANTI_ALIAS_FLAG);
            roundRim.setStyle(Paint.Style.STROKE);
            roundRim.setColor(0x22FFFFFF);
            roundRim.setStrokeWidth(1f);
            canvas.drawCircle(cx, cy, labelR, roundRim);
        } else {
            labelR = radius * 0.17f;
            labelPaint.setColor(0xFF2A2A2A);
            canvas.drawCircle(cx, cy, labelR, labelPaint);

            Paint labelRim = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelRim.setStyle(Paint.Style.STROKE);
            labelRim.setColor(0x77FFFFFF);
            labelRim.setStrokeWidth(1.5f);
            canvas.drawCircle(cx, cy, labelR, labelRim);

            // The hole is at least 3 px wide; radius 144 gives 5.04.
            float holeR = Math.max(3f, radius * 0.035f);
            canvas.drawCircle(cx, cy, holeR, centerPaint);

            // 默认模式：中央画音符剪影，让用户知道"黑胶在转"
            Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            notePaint.setColor(0xAAFFFFFF);
            notePaint.setTextAlign(Paint.Align.CENTER);
            notePaint.setTextSize(labelR * 1.5f);
            canvas.drawText("♪", cx, cy + labelR * 0.55f, notePaint);
        }

        // Restoring before the gloss keeps the highlight fixed while the disc turns and breathes
        // underneath it.
        canvas.restore();

        // ================= 高光（不随旋转） =================
        drawGloss(canvas, cx, cy, radius);
    }

    /**
     * 默认黑胶：径向渐变底色 + 螺纹
     */
    private void drawDefaultDisc(Canvas canvas, float cx, float cy, float radius) {
        RadialGradient g = new RadialGradient(cx, cy, radius,
                0xFF3E3E46, 0xFF101014, Shader.TileMode.CLAMP);
        discPaint.setShader(g);
        canvas.drawCircle(cx, cy, radius, discPaint);
        discPaint.setShader(null);

        for (float r = radius * 0.30f; r < radius - 2f; r += 6f) {
            canvas.drawCircle(cx, cy, r, groovePaint);
        }
    }

    /**
     * 高光：图片模式下稍弱，避免盖住封面
     */
    private void drawGloss(Canvas canvas, float cx, float cy, float radius) {
        boolean hasBitmap = labelBitmap != null && !labelBitmap.isRecycled();
        // A weaker top alpha (20 instead of 46) is used over a cover image.
        int topAlpha = hasBitmap ? 20 : 46;

        try {
            canvas.save();

            Path p = new Path();
            p.addCircle(cx, cy, radius, Path.Direction.CW);
            // The clip limits the rectangular gradient fill to the disc circle.
            canvas.clipPath(p);

            // Runs from the top-left corner of the disc's bounding square to a point right of
            // centre at the bottom; CLAMP holds the end colours beyond that span.
            LinearGradient g = new LinearGradient(
                    cx - radius, cy - radius,
                    cx + radius * 0.3f, cy + radius,
                    Color.argb(topAlpha, 255, 255, 255),
                    Color.argb(0, 255, 255, 255),
                    Shader.TileMode.CLAMP
            );
            glossPaint.setShader(g);
            canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, glossPaint);
            glossPaint.setShader(null);

            canvas.restore();
        } catch (Exception ignored) {
        }
    }

    /**
     * 把原图裁成正方形并按唱片直径缩放，作为纹理缓存
     */
    private Bitmap getCropped(float radius) {
        // The cache is reused only when the truncated diameter matches the one it was built for.
        int need = (int) (radius * 2f);
        if (need <= 0) return null;
        if (croppedCache != null && cachedSize == need && !croppedCache.isRecycled()) {
            return croppedCache;
        }
        if (labelBitmap == null || labelBitmap.isRecycled()) return null;

        try {
            Bitmap src = labelBitmap;
            int bw = src.getWidth();
            int bh = src.getHeight();
            int c = Math.min(bw, bh);
            if (c <= 0) return null;

            // Centred square crop: a 400×300 image gives c = 300, x = 50, y = 0.
            int x = (bw - c) / 2;
            int y = (bh - c) / 2;
            Bitmap sq = Bitmap.createBitmap(src, x, y, c, c);

            // 预留 15%，上限 1600，且不超过原图边长
            int target = (int) (need * 1.15f);
            if (target > 1600) target = 1600;
            if (target < 1) target = 1;
            if (c < target) target = c;

            Bitmap scaled = Bitmap.createScaledBitmap(sq, target, target, true);
            // 正方形原图时 createBitmap 可能直接返回原图，不能回收
            if (scaled != sq && sq != src) sq.recycle();

            // The previous cache is recycled only after its replacement has been built.
            if (croppedCache != null && !croppedCache.isRecycled()) {
                croppedCache.recycle();
            }
            croppedCache = scaled;
            cachedSize = need;
            return scaled;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the cache on resize makes the next draw rebuild it for the new diameter.
        croppedCache = null;
        cachedSize = 0;
    }
}
