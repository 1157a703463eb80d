/*
 * Attaches touch listeners that shrink and dim a view on press and restore it on release. Other
 * helpers rotate a toggle icon, run an endless spinner and play a small pop. Every animation uses
 * a linear interpolator. Each helper except spinLoop cancels the view's running property animation
 * before starting its own, so rapid repeats do not stack.
 */
package com.melvitro.music.util;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 全局按压/操作动画工具。
 *   - 按下缩小并变暗，松开恢复到正常
 *   - 所有动画统一使用线性插值
 */
public final class PressAnim {
    private PressAnim() {}

    /** 线性插值器 */
    private static LinearInterpolator linear() {
        return new LinearInterpolator();
    }

    /** 按压反馈：把 listener 绑定到 view 上 */
    public static void attach(View v) {
        // Normal buttons shrink to 0.86; the icon variants use a deeper 0.80.
        attach(v, 0.86f);
    }

    /**
     * 小图标：缩得略深（ratio=0.80）。
     */
    public static void attachIcon(View v) {
        attach(v, 0.80f);
    }

    /** 一口气给多个按钮加按压动画（小图标级别）。 */
    public static void attachAllIcons(View... views) {
        // A null array is ignored; null elements are skipped inside attach.
        if (views == null) return;
        for (View v : views) attach(v, 0.80f);
    }

    /** 一口气给多个按钮加按压动画（普通级别）。 */
    public static void attachAll(View... views) {
        if (views == null) return;
        for (View v : views) attach(v, 0.86f);
    }

    /** 按压反馈：带自定义下压 ratio */
    public static void attach(View v, final float ratio) {
        if (v == null) return;
        // Setting the listener replaces any OnTouchListener the view already had.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Cancelling first means a press during the release animation starts from
                        // the current scale instead of competing with it.
                        view.animate().cancel();
                        view.animate()
                                .scaleX(ratio)
                                .scaleY(ratio)
                                .alpha(0.78f)
                                .setDuration(90)
                                .setInterpolator(linear())
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    // Lifting any secondary pointer also restores the view, even while another
                    // finger is still down.
                    case MotionEvent.ACTION_POINTER_UP:
                        view.animate().cancel();
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .alpha(1f)
                                .setDuration(140)
                                .setInterpolator(linear())
                                .start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        });
    }

    /** 展开时旋转 45°，收起时复位 */
    public static void cross(View v, boolean expand) {
        if (v == null) return;
        v.animate().cancel();
        // The target is absolute (45° or 0°), so repeating a call with the same flag leaves the
        // rotation unchanged.
        v.animate().rotation(expand ? 45f : 0f)
                .setDuration(200).setInterpolator(linear()).start();
    }

    /** 加载转圈循环，默认每圈 900ms */
    public static ObjectAnimator spinLoop(View v) {
        return spinLoop(v, 900);
    }

    /** 加载转圈循环（持有 Animator 句柄，调用 stopSpin 停掉） */
    public static ObjectAnimator spinLoop(View v, int durMs) {
        // A null view gives a null animator, which stopSpin accepts.
        if (v == null) return null;
        // Going from 0 to 360 with RESTART and linear timing makes a seamless spin, because 360°
        // looks the same as 0°.
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ROTATION, 0f, 360f);
        a.setDuration(durMs);
        a.setInterpolator(linear());
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setRepeatMode(ObjectAnimator.RESTART);
        a.start();
        return a;
    }

    /** 停止加载转圈 */
    public static void stopSpin(ObjectAnimator a, View v) {
        // cancel leaves the view at whatever angle it reached; it then turns back to 0 over 180
        // ms.
        if (a != null) try { a.cancel(); } catch (Throwable ignored) {}
        if (v == null) return;
        v.animate().cancel();
        v.animate().rotation(0f).setDuration(180).setInterpolator(linear()).start();
    }

    /** 轻微弹动：从 0.94 恢复到原尺寸 */
    public static void pop(View v) {
        if (v == null) return;
        v.animate().cancel();
        // The view jumps to 94% at once, then grows back to full size over 160 ms.
        v.setScaleX(0.94f);
        v.setScaleY(0.94f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(160)
                .setInterpolator(linear()).start();
    }

}
