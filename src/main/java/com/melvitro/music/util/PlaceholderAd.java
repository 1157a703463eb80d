/*
 * Builds a centered vertical LinearLayout with a rounded, faint white background and a thin
 * stroke, holding one small centered label. dp converts density-independent units to pixels. tint
 * returns the same background colour that make paints.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 广告占位视图，所有视觉处理集中在这一处。
 */
public final class PlaceholderAd {
    private PlaceholderAd() {}

    /** 创建一个统一风格的广告占位视图 */
    public static View make(Context ctx, String label) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10));
        /* 半透明浅背景 + 细描边 */
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x1AFFFFFF);  // 非常浅的白背景
        gd.setCornerRadius(dp(ctx, 10));
        // The stroke is half a dp but never under 1 px. At density 1.0, 1/2 = 0, so it is raised
        // to 1.
        gd.setStroke(Math.max(1, dp(ctx, 1) / 2), 0x55FFFFFF);
        root.setBackgroundDrawable(gd);

        TextView tv = new TextView(ctx);
        tv.setText(label);
        tv.setTextColor(0x99FFFFFF);
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        root.addView(tv);
        return root;
    }

    public static int dp(Context ctx, int v) {
        float d = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (v * d + 0.5f);
    }

    public static int tint() {
        return Color.parseColor("#1AFFFFFF");
    }
}
