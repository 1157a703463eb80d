package com.melvitro.music.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * 广告渠道接口 —— 上层只认接口、不碰 SDK 类型，
 * 换渠道时只需换注入的实现（AdManager.setProvider）。
 */
public interface AdProvider {

    /** 渠道标识，如 "umeng"。 */
    String name();

    /** 横幅。没有可用横幅时 → null（调用方整块不显示）。 */
    View banner(Context ctx);

    /** 插屏是否可以展示。 */
    boolean interstitialReady(Context ctx);

    /**
     * 展示插屏。
     * @param onClosed 插屏关闭时调用
     * @return 是否已进入展示阶段（false 时调用方自行续业务）
     */
    boolean showInterstitial(Context ctx, Runnable onClosed);

    /**
     * 友盟广告（信息流横幅 / 插屏）实现。
     *
     *  · banner：预览模式 → 占位；未放 SDK / 未初始化 → null；
     *    已初始化 → cachedBanner，无缓存时触发加载并返回 null。
     *  · interstitialReady：预览模式或 SDK 已初始化 → true。
     *  · showInterstitial：预览模式用占位插屏；否则需 Activity，委托 UmengAds.showInterstitial。
     */
    final class Umeng implements AdProvider {

        @Override public String name() { return "umeng"; }

        /**
         * May return the shared cached view; AdManager detaches it from any old parent before
         * adding it.
         */
        @Override public View banner(Context ctx) {
            if (ctx == null) return null;
            if (PrefsUtil.isAdPreview(ctx)) {
                return PlaceholderAd.make(ctx, "横幅广告位 · " + PrefsUtil.getUmengSlotBanner(ctx));
            }
            if (!UmengAds.available()) return null;
            if (!UmengAds.isInited()) return null;
            View cached = UmengAds.cachedBanner();
            // With no cache yet this starts a load on the application context and returns null, so
            // this call shows nothing and a later call may get the banner.
            if (cached == null) {
                UmengAds.loadBanner(ctx.getApplicationContext(), null);
                return null;
            }
            return cached;
        }

        @Override public boolean interstitialReady(Context ctx) {
            if (ctx == null) return false;
            if (PrefsUtil.isAdPreview(ctx)) return true;        // 预览模式始终就绪
            return UmengAds.available() && UmengAds.isInited();
        }

        @Override
        public boolean showInterstitial(Context ctx, final Runnable onClosed) {
            // A null context still runs onClosed but returns false; AdManager stops earlier on a
            // null ctx.
            if (ctx == null) { if (onClosed != null) onClosed.run(); return false; }
            // 预览模式用占位插屏
            if (PrefsUtil.isAdPreview(ctx)) {
                PlaceholderInterstitial.show(ctx, onClosed);
                return true;
            }
            // The real interstitial needs an Activity; with any other Context this returns false
            // without calling onClosed.
            if (!(ctx instanceof Activity)) return false;
            // The SDK's InterCb is adapted to a plain Runnable so callers never handle SDK types.
            return UmengAds.showInterstitial((Activity) ctx, new UmengAds.InterCb() {
                @Override public void onClosed() {
                    if (onClosed != null) onClosed.run();
                }
            });
        }
    }

    /**
     * 空实现 —— 未接入 SDK 时的安全降级。
     *
     * · adPreview=false → banner 返 null / interstitialReady 返 false /
     *   showInterstitial 返 false。
     * · adPreview=true  → banner 用 PlaceholderAd 占位；interstitialReady 为 true，
     *   showInterstitial 用 PlaceholderInterstitial 展示。
     */
    final class Null implements AdProvider {

        @Override public String name() { return "none"; }

        @Override public View banner(Context ctx) {
            if (ctx == null) return null;
            if (!PrefsUtil.isAdPreview(ctx)) return null;       // 外层会 gone
            return PlaceholderAd.make(ctx, "横幅广告位 · 未接入 SDK");
        }

        @Override public boolean interstitialReady(Context ctx) {
            return ctx != null && PrefsUtil.isAdPreview(ctx);   // 预览模式才 ready
        }

        @Override public boolean showInterstitial(Context ctx, Runnable onClosed) {
            if (ctx == null) { if (onClosed != null) onClosed.run(); return false; }
            // Outside preview nothing is shown and onClosed is not called; the caller continues on
            // its own.
            if (!PrefsUtil.isAdPreview(ctx)) return false;
            PlaceholderInterstitial.show(ctx, onClosed);
            return true;
        }
    }
}
