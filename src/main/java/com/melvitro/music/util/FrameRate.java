/*
 * Chooses a target frame rate once from the device's highest reported refresh rate, clamped to
 * 50–120 and forced to 50 when PerfProfile.level reports 0. It also measures the live rate from
 * the gaps between tick calls. init must run first; until then getTargetFps reports 60, and the
 * frame-time getters derive from that value. startTicker drives tick and a caller's Runnable from
 * Choreographer on every frame, and isDropping compares the smoothed rate with the target.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.os.Build;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

/**
 * 帧率管理器
 *
 * 两个职责：
 * 1. 按设备支持的最高刷新率确定目标帧率 (限制在 50~120, 低端机固定 50)
 * 2. 统计实时帧率, 判断是否掉帧
 *
 * 无 androidx 依赖。VSync 周期通过 Choreographer FrameCallback 对齐。
 */
public class FrameRate {

    private static final String TAG = "FrameRate";

    public static final int FPS_MIN = 50;
    public static final int FPS_MAX = 120;
    public static final int FPS_DEFAULT = 60;

    /**
     * Static state shared by all callers. Only currentFps is volatile, so it is the one value
     * meant to be read safely from another thread.
     */
    private static int targetFps = FPS_DEFAULT;
    private static float deviceRefresh = 60f;
    private static boolean inited = false;
    private static long frameCount = 0;
    private static long lastNanos = 0;
    private static volatile float currentFps = 0;

    public static void init(Context ctx) {
        // Later calls, or a null context, do nothing, so the first successful context fixes the
        // target for the life of the process.
        if (inited || ctx == null) return;
        inited = true;

        PerfProfile.detect(ctx);

        float refresh = 60f;
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display disp = wm.getDefaultDisplay();
                if (disp != null) {
                    refresh = disp.getRefreshRate();
                    if (refresh <= 0) refresh = 60f;
                    if (Build.VERSION.SDK_INT >= 23) {
                        try {
                            float best = refresh;
                            // On API 23 and above, the supported display modes are searched for
                            // the highest rate, so a panel currently in a 60 Hz mode but offering
                            // 120 Hz yields 120.
                            for (android.view.Display.Mode m : disp.getSupportedModes()) {
                                float r = m.getRefreshRate();
                                if (r > best) best = r;
                            }
                            refresh = best;
                        } catch (Exception ignore) {}
                    }
                }
            }
        } catch (Exception ignore) {
        }
        deviceRefresh = refresh > 0 ? refresh : 60f;
        // For example, a 144 Hz mode rounds to 144 and clamps to 120, while a 48 Hz display clamps
        // up to 50.
        targetFps = clamp(Math.round(deviceRefresh));

        // The low-end override applies after clamping, so it wins over any refresh rate.
        if (PerfProfile.level(ctx) == 0) {
            targetFps = FPS_MIN;
        }
    }

    private static int clamp(int fps) {
        if (fps < FPS_MIN) return FPS_MIN;
        if (fps > FPS_MAX) return FPS_MAX;
        return fps;
    }

    public static int getTargetFps() {
        return inited ? targetFps : FPS_DEFAULT;
    }

    public static float getFrameMs() {
        return 1000f / getTargetFps();
    }

    public static long getFrameNanos() {
        return 1_000_000_000L / getTargetFps();
    }

    public static float getDeviceRefresh() {
        return deviceRefresh;
    }

    public static boolean isHighRefresh() {
        return getTargetFps() > FPS_DEFAULT;
    }

    public static void tick() {
        long now = System.nanoTime();
        // The first tick only records a timestamp, since there is no earlier frame to measure
        // against.
        if (lastNanos > 0) {
            long dt = now - lastNanos;
            if (dt > 0) {
                float inst = 1_000_000_000f / dt;
                // Keeps an exponential moving average that weights the newest interval by 0.1, and
                // the first measured interval seeds it directly. Example: at an average of 60, one
                // 20 ms frame (50 fps) moves it to 59.
                currentFps = currentFps > 0 ? currentFps * 0.9f + inst * 0.1f : inst;
            }
        }
        lastNanos = now;
        frameCount++;
    }

    public static float getCurrentFps() {
        return currentFps;
    }

    public static boolean isDropping() {
        // Dropping means below 80% of the target, e.g. under 96 fps for 120 or under 48 for 60. A
        // zero reading, meaning nothing measured yet, never counts.
        return currentFps > 0 && currentFps < getTargetFps() * 0.8f;
    }

    /** 每帧调用 onFrame；返回的回调交给 Choreographer.removeFrameCallback 即停止。 */
    public static Choreographer.FrameCallback startTicker(final Runnable onFrame) {
        if (onFrame == null) return null;
        Choreographer.FrameCallback cb = new Choreographer.FrameCallback() {
            @Override public void doFrame(long frameTimeNanos) {
                try { tick(); onFrame.run(); } catch (Exception ignore) {}
                // Reposting from inside doFrame keeps the callback running every frame until it is
                // removed. Exceptions from tick or onFrame are swallowed, so one failing frame
                // does not stop the loop.
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        Choreographer.getInstance().postFrameCallback(cb);
        return cb;
    }

    public static String describe() {
        return "" + getTargetFps() + "" + String.format("", getDeviceRefresh()) + "" + String.format("", getCurrentFps()) + "" + (isHighRefresh() ? "" : "") + "";
    }
}
