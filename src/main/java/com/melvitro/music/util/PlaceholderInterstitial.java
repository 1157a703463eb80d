/*
 * Shows a full-screen dialog with a dark scrim, a centered card (title, description, countdown and
 * close button) and a round ✕ button at the top right. The ✕ button, the card button and any other
 * dismissal such as the back key all share one flag, so onClose runs at most once. If show throws,
 * onClose runs right away. The countdown starts from PrefsUtil.getAdSeconds and ticks once a
 * second on the main looper. It only changes the text: both close controls work from the start.
 */
package com.melvitro.music.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 插屏广告占位组件（整屏弹窗风格）。
 *
 * <p>视觉：全屏深色遮罩 + 居中暗色卡片（标题、说明、倒计时、"关闭广告"按钮）
 * + 右上角圆形"✕"关闭按钮。
 * 倒计时秒数取自 PrefsUtil.getAdSeconds，仅作显示，关闭入口始终可用。</p>
 */
public final class PlaceholderInterstitial {
    private PlaceholderInterstitial() {}

    /** 弹出占位插屏。onClose 在弹窗关闭（或弹出失败）时回调一次 */
    public static void show(final Context ctx, final Runnable onClose) {
        final Dialog dlg = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // A one-element array lets the anonymous classes change the flag. doClose, the dismiss
        // listener and the countdown all share it.
        final boolean[] closed = new boolean[]{ false };

        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(0xF2000000);

        /* ---- 中央卡片：标题、说明、倒计时与关闭按钮 ---- */
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(ctx, 22), dp(ctx, 46), dp(ctx, 22), dp(ctx, 22));
        GradientDrawable cg = new GradientDrawable();
        cg.setColor(0xFF161616);
        cg.setCornerRadius(dp(ctx, 16));
        cg.setStroke(Math.max(1, dp(ctx, 1) / 2), 0x33FFFFFF);
        content.setBackgroundDrawable(cg);

        TextView title = new TextView(ctx);
        title.setText("插屏广告位");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(21);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        TextView desc = new TextView(ctx);
        desc.setText("SDK 未接入 · 此处仅预览样式\n真实广告内容由广告厂商提供");
        desc.setTextColor(0x99FFFFFF);
        desc.setTextSize(13);
        desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(dp(ctx, 3), 1.0f);
        desc.setPadding(0, dp(ctx, 10), 0, dp(ctx, 26));
        content.addView(desc);

        int sec = PrefsUtil.getAdSeconds(ctx);
        final TextView timer = new TextView(ctx);
        timer.setText(sec + " 秒");
        timer.setTextColor(0xCC2BFF88);
        timer.setTextSize(15);
        timer.setGravity(Gravity.CENTER);
        timer.setPadding(0, 0, 0, dp(ctx, 20));
        content.addView(timer);

        final TextView closeBtn = new TextView(ctx);
        closeBtn.setText("关闭广告");
        closeBtn.setTextColor(0xFF08210F);
        closeBtn.setTextSize(17);
        closeBtn.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF2BFF88);
        bg.setCornerRadius(dp(ctx, 28));
        closeBtn.setBackgroundDrawable(bg);
        // The button fills the card's width at a fixed height of 54 dp.
        content.addView(closeBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 54)));

        FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerLp.gravity = Gravity.CENTER;
        centerLp.leftMargin = dp(ctx, 18);
        centerLp.rightMargin = dp(ctx, 18);
        root.addView(content, centerLp);

        /* ---- 右上角「✕」圆形关闭按钮，独立浮动 ---- */
        final FrameLayout closeCircle = new FrameLayout(ctx);
        int orbSize = dp(ctx, 56);
        GradientDrawable orbBg = new GradientDrawable();
        orbBg.setColor(0xCC000000);
        orbBg.setShape(GradientDrawable.OVAL);
        orbBg.setStroke(Math.max(1, dp(ctx, 2)), 0xCCFFFFFF);
        closeCircle.setBackgroundDrawable(orbBg);
        /* X 的两根画线：用 View + 颜色填充实现 */
        int lineW = dp(ctx, 22);
        int lineH = Math.max(2, dp(ctx, 2));
        GradientDrawable line = new GradientDrawable();
        line.setColor(0xFFFFFFFF);
        line.setCornerRadius(lineH / 2f);
        for (int i = 0; i < 2; i++) {
            View stroke = new View(ctx);
            // Each stroke gets its own drawable copied from the shared constant state, so the two
            // views do not share one drawable instance.
            stroke.setBackgroundDrawable(line.getConstantState().newDrawable());
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(lineW, lineH);
            sp.gravity = Gravity.CENTER;
            closeCircle.addView(stroke, sp);
            /* 旋转 45° 和 -45° 拼出 X */
            stroke.setRotation(i == 0 ? 45f : -45f);
        }
        FrameLayout.LayoutParams orbLp = new FrameLayout.LayoutParams(orbSize, orbSize);
        orbLp.gravity = Gravity.TOP | Gravity.END;
        orbLp.topMargin = dp(ctx, 16);
        orbLp.rightMargin = dp(ctx, 16);
        root.addView(closeCircle, orbLp);

        dlg.setContentView(root);
        // The back key dismisses the dialog, and that path reaches onClose through the dismiss
        // listener. Outside touches do not close it.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        /* 关闭逻辑：通用，任何入口调用都生效，只执行一次 */
        final Runnable doClose = new Runnable() {
            @Override public void run() {
                // The flag is set before dismiss, so the dismiss listener triggered by
                // dlg.dismiss() sees it and does not run onClose a second time.
                if (closed[0]) return;
                closed[0] = true;
                try { dlg.dismiss(); } catch (Throwable ignored) {}
                if (onClose != null) onClose.run();
            }
        };
        closeCircle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doClose.run(); }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doClose.run(); }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                // This covers dismissals that do not go through doClose, such as the back key,
                // using the same one-shot flag.
                if (closed[0]) return;
                closed[0] = true;
                if (onClose != null) onClose.run();
            }
        });

        // If show throws, the callback still runs so the caller gets its close signal. The return
        // skips the countdown.
        try { dlg.show(); } catch (Throwable ignored) { if (onClose != null) onClose.run(); return; }

        /* 倒计时：每秒刷新，到点把计时文字改为"可关闭" */
        Handler h = new Handler(Looper.getMainLooper());
        // With sec = 5, the timer shows 4, 3, 2 and 1 after seconds 1 to 4, then shows the
        // closable text at second 5. With sec of 1 or less, the first tick switches straight to
        // the closable text.
        final int[] left = {sec};
        h.postDelayed(new Runnable() {
            @Override public void run() {
                // After a close the tick neither updates the view nor posts itself again, which
                // ends the loop.
                if (closed[0]) return;
                left[0]--;
                if (left[0] > 0) {
                    try { timer.setText(left[0] + " 秒"); } catch (Throwable ignored) {}
                    h.postDelayed(this, 1000);
                } else {
                    try {
                        timer.setText("可关闭");
                        timer.setTextColor(0xFFFFFFFF);
                    } catch (Throwable ignored) {}
                }
            }
        }, 1000);
    }

    /** dp 转 px */
    static public int dp(Context ctx, int v) {
        // Rounds to the nearest pixel in the same way as PlaceholderAd.dp.
        float d = ctx.getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    /**
     * Returns the same green used to fill the card's close button.
     */
    static public int accent() { return Color.parseColor("#FF2BFF88"); }
}
