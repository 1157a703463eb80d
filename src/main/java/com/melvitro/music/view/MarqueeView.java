/*
 * Draws one line of text that scrolls left forever on a Canvas, moving it by elapsed time rather
 * than by frame count. setText caches the text width and resets the position. start and stop
 * control a Runnable that reposts itself on a Handler, and they are called on attach, detach and
 * visibility changes; start does nothing while the text is empty. Each run moves x by the time
 * since the last frame and wraps it by one text-plus-gap period. onDraw paints two copies one
 * period apart through an edge-fading gradient shader, which is rebuilt on every size change.
 */
package com.melvitro.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/** 纯 Canvas 实现的跑马灯：用 System.nanoTime 按帧间隔积分滚动位置。 */
public class MarqueeView extends View implements Runnable {
    private String text = "";
    /**
     * Horizontal offset of the first copy in pixels; it only decreases from 0 and is wrapped back
     * once it reaches minus (textW + gapPx).
     */
    private float x = 0;
    private float textW = 0;
    private float gapPx = 0;
    private float speedPx = 0;
    private float density = 1f;
    /**
     * Time of the previous frame in nanoseconds; 0 means the next frame only records the time and
     * does not move the text.
     */
    private long lastNs = 0;
    private boolean running = false;
    private Paint paint;

    private static final float SPEED_DP = 42f;
    private static final float GAP_DP = 72f;

    /**
     * The no-argument Handler posts to the looper of the thread that builds the view, so the frame
     * loop runs on that thread.
     */
    @SuppressWarnings("deprecation")
    private final Handler handler = new Handler();

    public MarqueeView(Context context) { super(context); init(); }
    public MarqueeView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public MarqueeView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

    private void init() {
        // At density 2 the speed is 84 px/s and the gap between copies is 144 px.
        density = getResources().getDisplayMetrics().density;
        speedPx = SPEED_DP * density;
        gapPx = GAP_DP * density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12.5f * density);
        paint.setColor(0xE6FFFFFF);
        paint.setFakeBoldText(false);
    }

    /** 更换文本，若与当前相同则什么都不做，避免不必要重绘。 */
    public void setText(String newText) {
        String safe = newText == null ? "" : newText;
        if (safe.equals(text)) return;
        text = safe;
        // The width is cached so frames avoid measuring; resetting x and lastNs restarts the
        // scroll from the left edge without a jump.
        textW = paint.measureText(text);
        x = 0;
        lastNs = 0;
        invalidate();
        // A view shown with empty text has no frame loop yet, so the first text starts it.
        if (isShown()) start();
    }

    public String getText() { return text; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        x = 0;
        updateShader(w);
    }

    private void updateShader(int width) {
        if (width <= 0) { paint.setShader(null); return; }
        // The fade zone is 22dp capped at 14% of the width: width 300 at density 2 gives min(44,
        // 42) = 42, so the stops are 0.14 and 0.86.
        float fade = Math.min(22f * density, width * 0.14f);
        float r = fade / width;
        float l = (width - fade) / width;
        if (r >= l) { paint.setShader(null); return; }
        LinearGradient shader = new LinearGradient(
                0, 0, width, 0,
                new int[] { 0x00FFFFFF, 0xE6FFFFFF, 0xE6FFFFFF, 0x00FFFFFF },
                new float[] { 0f, r, l, 1f },
                Shader.TileMode.CLAMP
        );
        // The shader replaces the paint colour, so text is solid in the middle and fades out at
        // both edges; it is fixed in view coordinates and does not move with the text.
        paint.setShader(shader);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) start(); else stop();
    }

    private void start() {
        // The running flag stops a second loop from being posted, and with empty text nothing is
        // posted until setText supplies some.
        if (running) return;
        if (text.length() == 0) return;
        running = true;
        lastNs = 0;
        handler.post(this);
    }

    private void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running) return;
        long now = System.nanoTime();
        if (lastNs > 0) {
            // Elapsed seconds are capped at 0.1, so after a stall the text moves at most 8.4 px at
            // density 2 instead of leaping.
            float dt = (now - lastNs) / 1_000_000_000f;
            if (dt > 0.1f) dt = 0.1f; // 防掉帧导致的跳动
            x -= speedPx * dt;
            float total = textW + gapPx;
            // Adding whole periods keeps x in (-total, 0]; for example, with total 344, x = -350
            // becomes -6.
            if (total > 0) {
                while (x <= -total) x += total;
            }
        }
        lastNs = now;
        invalidate();
        // The loop runs about 60 times a second until stop clears running and removes the pending
        // post.
        handler.postDelayed(this, 16);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        if (text.length() == 0 || width <= 0) return;
        // Ascent is negative, so this places the text's vertical centre at the view's centre.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        float total = textW + gapPx;
        canvas.drawText(text, x, baseline, paint);
        if (total > 0) {
            // A second copy one period to the right fills the space as the first scrolls off, so
            // the loop has no visible seam.
            canvas.drawText(text, x + total, baseline, paint);
        }
    }
}
