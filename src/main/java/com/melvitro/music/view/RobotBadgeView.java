/*
 * Animated robot icon drawn from shapes, scaled from a 100-unit design to the view's smaller side.
 * One infinite, linear, 4-second ValueAnimator writes phase and invalidates on every frame. The
 * bob, antenna pulse, blinks and speaking mouth all derive from phase at different frequencies, so
 * they stay in step. The animator starts on attach and is cancelled on detach, and setSpeaking
 * only switches which mouth onDraw paints. A single Paint is reused, so each draw step sets its
 * own style, colour and alpha first.
 */
package com.melvitro.music.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 机器人徽标：呼吸悬浮、天线脉冲灯、眨眼闪动，以及讲话时嘴巴张合。
 */
public class RobotBadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator anim;
    /**
     * Animator progress in [0, 1], one loop every 4 s; every motion is computed from it.
     */
    private float phase = 0f;
    private boolean speaking = false;

    public RobotBadgeView(Context context) { super(context); }
    public RobotBadgeView(Context context, AttributeSet attrs) { super(context, attrs); }
    public RobotBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Nothing is redrawn here; the change appears at the next animator frame.
     */
    public void setSpeaking(boolean value) { speaking = value; }

    public void start() {
        // A running animator is kept, and a cancelled or missing one is replaced by a new one.
        if (anim != null && anim.isRunning()) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                Float v = (Float) a.getAnimatedValue();
                if (v != null) phase = v;
                invalidate();
            }
        });
        anim.start();
    }

    public void stop() {
        if (anim != null) {
            anim.cancel();
            // Clearing the reference lets a later start build a new animator.
            anim = null;
        }
    }

    @Override
    protected void onAttachedToWindow() { super.onAttachedToWindow(); start(); }

    @Override
    protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Drawing uses a 100-unit grid: a 200x150 view gives s = 1.5, and the floor of 0.2 stops
        // very small views from collapsing to nothing.
        float s = Math.min(w, h) / 100f;
        if (s < 0.2f) s = 0.2f;

        float cx = w / 2f;
        // The sine moves the figure by up to 1.5 units over one loop, around a point 2 units below
        // the centre, so it sits between 0.5 and 3.5 units low.
        float cy = h / 2f + (float) Math.sin(phase * Math.PI * 2) * 1.5f * s + 2f * s;

        // Order matters: the antenna stick starts 18 units above the centre, inside the head's
        // 22-unit half-height, so the head drawn next hides its base, and the face goes on top.
        drawAntenna(canvas, cx, cy, s);
        drawHead(canvas, cx, cy, s);
        drawFace(canvas, cx, cy, s);
    }

    private void drawAntenna(Canvas canvas, float cx, float cy, float s) {
        float stickTop = cy - 34f * s;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * s);
        paint.setColor(0x881DB954);
        paint.setAlpha(255);
        canvas.drawLine(cx, cy - 18f * s, cx, stickTop, paint);

        // Two pulses per loop, with the pulse ranging from 0.1 to 1.0.
        float pulse = 0.55f + 0.45f * (float) Math.sin(phase * Math.PI * 4);
        float orbY = stickTop - 3f * s;
        paint.setStyle(Paint.Style.FILL);
        // setAlpha replaces the colour's alpha, so only the RGB of this value counts; the glow
        // alpha peaks at 26 and the orb alpha runs from about 124 to 255.
        paint.setColor(0x001DB954);
        paint.setAlpha((int) (26 * pulse));
        canvas.drawCircle(cx, orbY, (7.5f + 3.5f * pulse) * s, paint);

        paint.setAlpha((int) (110 + 145 * pulse));
        canvas.drawCircle(cx, orbY, (3f + 1.3f * pulse) * s, paint);
        paint.setAlpha(255);
    }

    private void drawHead(Canvas canvas, float cx, float cy, float s) {
        float headW = 58f * s;
        float headH = 44f * s;
        float left = cx - headW / 2f;
        float right = cx + headW / 2f;
        float top = cy - headH / 2f;
        float bottom = cy + headH / 2f;
        float corner = 12f * s;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x991DB954);
        paint.setAlpha(255);
        // The ears are drawn before the head, so the head covers their 1-unit inner overlap.
        canvas.drawRoundRect(new RectF(left - 5f * s, cy - 9f * s, left + 1f * s, cy + 9f * s), 2.5f * s, 2.5f * s, paint);
        canvas.drawRoundRect(new RectF(right - 1f * s, cy - 9f * s, right + 5f * s, cy + 9f * s), 2.5f * s, 2.5f * s, paint);

        paint.setColor(0xFF1C2320);
        canvas.drawRoundRect(new RectF(left, top, right, bottom), corner, corner, paint);

        // Drawing the same rectangle again as a stroke after the fill gives the head a border.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * s);
        paint.setColor(0xCC1DB954);
        canvas.drawRoundRect(new RectF(left, top, right, bottom), corner, corner, paint);
    }

    private void drawFace(Canvas canvas, float cx, float cy, float s) {
        // Four blinks per loop: for the first 6% of each 1-second quarter (about 60 ms), the eyes
        // are squashed to 14% of their height.
        float blinkPhase = (phase * 4f) % 1f;
        float eyeScale = (blinkPhase < 0.06f) ? 0.14f : 1f;

        float eyeY = cy - 5f * s;
        float eyeSize = 6.2f * s;
        float eyeSep = 15f * s;

        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);

        paint.setColor(0xFF0E1311);
        // Dark sockets 1.5 times the eye radius sit behind the coloured eyes.
        canvas.drawOval(new RectF(cx - eyeSep - eyeSize * 1.5f, eyeY - eyeSize * 1.5f,
                cx - eyeSep + eyeSize * 1.5f, eyeY + eyeSize * 1.5f), paint);
        canvas.drawOval(new RectF(cx + eyeSep - eyeSize * 1.5f, eyeY - eyeSize * 1.5f,
                cx + eyeSep + eyeSize * 1.5f, eyeY + eyeSize * 1.5f), paint);

        paint.setColor(0xFF1DB954);
        canvas.drawOval(new RectF(cx - eyeSep - eyeSize, eyeY - eyeSize * eyeScale,
                cx - eyeSep + eyeSize, eyeY + eyeSize * eyeScale), paint);
        canvas.drawOval(new RectF(cx + eyeSep - eyeSize, eyeY - eyeSize * eyeScale,
                cx + eyeSep + eyeSize, eyeY + eyeSize * eyeScale), paint);

        // Highlights are skipped during a blink so they do not float over a closed eye.
        if (eyeScale > 0.5f) {
            paint.setColor(0x99FFFFFF);
            float cheekR = 0.3f * eyeSize;
            float cheekY = eyeY - 0.35f * eyeSize;
            canvas.drawCircle(cx - eyeSep - cheekR, cheekY, cheekR, paint);
            canvas.drawCircle(cx + eyeSep - cheekR, cheekY, cheekR, paint);
        }

        float mouthY = cy + 12f * s;
        if (speaking) {
            // The absolute sine opens and closes the mouth six times per loop, with a half-height
            // from 1 to 5.2 units.
            float mouthH = 1f * s + 4.2f * s * (float) Math.abs(Math.sin(phase * Math.PI * 6));
            paint.setColor(0xFF1DB954);
            canvas.drawOval(new RectF(cx - 8f * s, mouthY - mouthH, cx + 8f * s, mouthY + mouthH), paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * s);
            paint.setColor(0x991DB954);
            // Screen angles run clockwise from the right, so the sweep from 18° to 162° traces the
            // lower part of the oval as a smile.
            canvas.drawArc(new RectF(cx - 9f * s, mouthY - 5.5f * s, cx + 9f * s, mouthY + 3.5f * s),
                    18f, 144f, false, paint);
        }
    }
}
