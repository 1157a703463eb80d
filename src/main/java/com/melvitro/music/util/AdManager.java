/*
 * Decides whether banner, interstitial and rewarded ads are shown, so callers do not make these
 * checks themselves. Banners and interstitials go through the injected AdProvider, while rewarded
 * video calls UmengAds directly. The shared static state is the provider, a blocked flag and a
 * banner-dirty timestamp. The interstitial cooldown start is persisted through PrefsUtil: it is
 * written when an interstitial closes and read by the cooldown helpers. Each early exit of
 * tryInterstitial runs the caller's continuation through fire, which runs it on the main thread.
 */
package com.melvitro.music.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 广告调度（上层只认这里，不碰 SDK）。
 *
 * 横幅、插屏、激励视频的开关 / 冷却 / 封禁判断都在这里。
 * 调用方传入的插屏回调在任何出口（关闭 / 失败 / 跳过）都会被触发。
 */
public final class AdManager {

    private static final String TAG = "AdManager";

    /** 冷却期长度：插屏关闭后这段时间内不再弹。 */
    public static final long COOLDOWN_MS = 40 * 60 * 1000L;

    // settings 命中概率：35%
    private static final float SETTINGS_HIT_RATE = 0.35f;

    /** 当前生效的广告源。 */
    private static AdProvider provider = new AdProvider.Umeng();

    /** 临时封禁开关。 */
    private static volatile boolean blocked = false;

    /** 主线程 handler，调度器内部跨线程切主线程用。 */
    private static final Handler ui = new Handler(Looper.getMainLooper());

    /** 横幅需重挂的时间戳，0 = 不需要。 */
    private static volatile long bannerDirtyAt = 0L;

    private AdManager() {}

    /** 注入广告源；null 时用空实现。 */
    public static void setProvider(AdProvider p) {
        // A null provider is replaced by AdProvider.Null, so later calls on provider need no null
        // check.
        provider = p == null ? new AdProvider.Null() : p;
    }

    /** 当前 provider。 */
    public static AdProvider provider() { return provider; }

    /** 临时封禁开关。 */
    public static void setBlocked(boolean b) { blocked = b; }

    /** 读取临时封禁开关。 */
    public static boolean isBlocked() { return blocked; }

    /** 标"需要重挂横幅"。 */
    public static void refreshBanner() {
        bannerDirtyAt = System.currentTimeMillis();
    }

    /** 取走"需重挂"信号；true 则调用方应重挂 banner。 */
    public static boolean takeBannerDirty() {
        // Returns true once after refreshBanner and then clears the mark, so later calls return
        // false until refreshBanner runs again.
        if (bannerDirtyAt == 0L) return false;
        bannerDirtyAt = 0L;
        return true;
    }

    // ── 横幅 ─────────────────────────────────────────────

    /**
     * 把横幅广告挂到指定容器里：
     *   · adsEffectiveOn == false → 整个容器 gone（不占位），直接 return
     *   · provider.banner() 返回 view → 加进去 + visible
     *   · provider.banner() 返回 null 或出异常 → 整个容器 gone（不占位）
     */
    public static void attachBanner(Context ctx, LinearLayout container) {
        if (ctx == null || container == null) return;
        if (!PrefsUtil.adsEffectiveOn(ctx)) {
            container.setVisibility(View.GONE);
            return;
        }
        // Old views are removed before the provider is asked, so a null or failed banner leaves
        // the container empty as well as gone.
        container.removeAllViews();
        View ad = null;
        try {
            ad = provider.banner(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "横幅加载异常: " + t.getMessage());
        }
        if (ad == null) {
            container.setVisibility(View.GONE);
            return;
        }
        try {
            // A returned view, such as a cached banner, may still belong to an earlier container;
            // it is detached first because addView throws for a view that already has a parent.
            if (ad.getParent() instanceof ViewGroup) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            container.addView(ad, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            Log.w(TAG, "横幅挂载异常: " + t.getMessage());
            container.setVisibility(View.GONE);
        }
    }

    // ── 插屏 ─────────────────────────────────────────────

    /**
     * 尝试展示插屏广告。
     *
     * @param mode       广告模式（1 = 进入设置页），须与当前设置的模式一致
     * @param onContinue 无论展示成功/失败，都会调用（用来继续原本的跳转）
     * @return true = 触发了展示流程；false = 没展示，onContinue 已触发
     */
    public static boolean tryInterstitial(Context ctx, int mode, final Runnable onContinue) {
        // Each failing gate runs onContinue and returns false, so the caller's navigation
        // continues without an ad.
        if (ctx == null) { fire(onContinue); return false; }

        // 广告总开关未生效 → 不展示
        if (!PrefsUtil.adsEffectiveOn(ctx)) { fire(onContinue); return false; }

        // 当前广告模式与请求模式不符 → 不展示
        if (PrefsUtil.getAdMode(ctx) != mode) { fire(onContinue); return false; }

        // 临时封禁
        if (blocked) { fire(onContinue); return false; }

        // 冷却检查（预览模式跳过）
        if (!PrefsUtil.isAdPreview(ctx)) {
            // A stored time of 0, as after resetCooldown, makes the elapsed time far exceed 40
            // minutes, so this check passes.
            long last = PrefsUtil.getAdLastMs(ctx);
            if (System.currentTimeMillis() - last < AdManager.COOLDOWN_MS) {
                fire(onContinue); return false;
            }
        }

        // 设置页入口按概率弹
        if (mode == 1) {
            // Math.random is in [0,1) and only values below 0.35 pass, so about 35 of 100 entries
            // reach the provider; preview mode skips both this roll and the cooldown.
            if (!PrefsUtil.isAdPreview(ctx) && Math.random() >= AdManager.SETTINGS_HIT_RATE) {
                fire(onContinue); return false;
            }
        }

        // provider 尚未就绪，静默
        boolean ready;
        try { ready = provider.interstitialReady(ctx); } catch (Throwable t) {
            Log.w(TAG, "插屏就绪检查异常: " + t.getMessage());
            ready = false;
        }
        if (!ready) { fire(onContinue); return false; }

        // 关闭回调里记下冷却起点
        final Context app = ctx.getApplicationContext();

        final boolean shown;
        try {
            // The cooldown starts only when the ad closes, stored through the application context
            // taken above, and the same callback then continues the caller's flow.
            shown = provider.showInterstitial(ctx, new Runnable() {
                @Override
                public void run() {
                    PrefsUtil.setAdLastMs(app, System.currentTimeMillis());
                    fire(onContinue);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "插屏展示异常: " + t.getMessage());
            fire(onContinue);
            return false;
        }
        // A false return means nothing was shown, so no timestamp is written and the next attempt
        // is not held back by the cooldown.
        if (!shown) {
            // 没弹出来，不占冷却，fire 续业务
            fire(onContinue);
            return false;
        }
        return true;
    }

    // ── 激励视频 ─────────────────────────────────────────

    /** 激励回调别名。 */
    public interface RewardCb extends UmengAds.RewardCb {}

    /**
     * 尝试展示激励视频，直接走 UmengAds（不经 provider）。
     *
     * @param activity 展示激励视频的 Activity
     * @param cb       激励回调；不能展示时调用 onFail
     */
    public static void tryReward(Activity activity, RewardCb cb) {
        // Checks run in this order: activity, SDK, reward slot, init, block; each failure calls
        // onFail with a short reason, and a null cb is skipped.
        if (activity == null) {
            if (cb != null) cb.onFail("no activity");
            return;
        }
        if (!UmengAds.available()) {
            if (cb != null) cb.onFail("no sdk");
            return;
        }
        // 未填代码位 → 显式提示
        String slot = PrefsUtil.getUmengSlotReward(activity);
        if (slot == null || slot.trim().length() == 0) {
            if (cb != null) cb.onFail("no slot");
            return;
        }
        // SDK 未初始化 → 显式提示
        if (!UmengAds.isInited()) {
            if (cb != null) cb.onFail("not inited");
            return;
        }
        // 临时封禁
        if (blocked) {
            if (cb != null) cb.onFail("blocked");
            return;
        }
        UmengAds.showReward(activity, cb);
    }

    // ── 状态查询（UI 层直接读） ──────────────────────────────

    /** 当前免广告剩余文案：""=无，非空=展示用。分钟级粒度（≥60 分钟展示 N 小时M 分）。 */
    public static String adFreeText(Context ctx) {
        int m = PrefsUtil.adFreeMinutesLeft(ctx);
        if (m <= 0) return "";
        if (m < 60) return "免广告中 · 剩 " + m + " 分钟";
        // For 135 minutes h is 2 and mm is 15, giving "2 小时 15 分"; for exactly 120 minutes the
        // minutes part is dropped.
        long h = m / 60, mm = m % 60;
        return "免广告中 · 剩 " + h + " 小时" + (mm > 0 ? " " + mm + " 分" : "");
    }

    // ── 广告冷却倒计时 ────────────────────────────

    /** 剩余冷却毫秒，0=就绪。 */
    public static long remainingCooldown(Context ctx) {
        if (ctx == null) return 0;
        long last = PrefsUtil.getAdLastMs(ctx);
        // A stored time in the future makes left larger than COOLDOWN_MS, and a time more than 40
        // minutes old gives a negative value that is clamped to 0.
        long left = COOLDOWN_MS - (System.currentTimeMillis() - last);
        return left > 0 ? left : 0;
    }

    /** 冷却文案："冷却中 · 约 N 分钟后可再次弹出" / "已就绪"。 */
    public static String cooldownText(Context ctx) {
        long left = remainingCooldown(ctx);
        if (left <= 0) return "已就绪";
        // Adding one rounds the minutes up: 90,000 ms left gives 1 + 1 = 2 minutes, and exactly
        // 60,000 ms also shows 2.
        long min = left / 60000L + 1;
        return "冷却中 · 约 " + min + " 分钟后可再次弹出";
    }

    // ── 设置页入口快捷入口 ────────────────────────────

    /** 进入设置页时尝试插屏。 */
    public static boolean tryOnEnterSettings(Context ctx, Runnable onContinue) {
        return tryInterstitial(ctx, 1, onContinue);
    }

    // ── 手动重置冷却 ───────────────────────────────

    /** 把冷却时间戳清零，下一次再弹就能直接看到。 */
    public static void resetCooldown(Context ctx) {
        if (ctx != null) {
            // Writing 0 makes remainingCooldown return 0 and lets the next tryInterstitial pass
            // the cooldown gate.
            PrefsUtil.setAdLastMs(ctx, 0);
            Toast.makeText(ctx, "广告冷却已重置", Toast.LENGTH_SHORT).show();
        }
    }

    // ── 回调统一在主线程触发 ───────────

    private static void fire(Runnable r) {
        if (r == null) return;
        // On the main thread the callback runs inline; from any other thread it is posted to the
        // main-looper handler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else ui.post(r);
    }
}
