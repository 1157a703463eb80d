/*
 * Stand-in for the ad network's SDK (stubs/, not part of the app; an ad service is not rebuilt):
 * the members the app reaches by reflection. After init, with the base component ready, a load for
 * a known slot delivers a placeholder ad (feed card, interstitial or reward video) whose text names
 * the slot; unknown slots and loads before init fail as the real SDK reports them. Shown ads call
 * the app's listeners: an interstitial reports closed when dismissed, a reward video reports the
 * reward when it plays to the end, then dismissed.
 */
package com.umeng.union;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;

import java.util.List;

public final class UMUnionSdk {
    /** the slots the stand-in console knows: the group-2 banner, interstitial and reward slots */
    static final String[] SLOTS = {"100013925", "100013926", "100013927"};
    private static volatile boolean started;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UMUnionSdk() {}

    public static void init(Context ctx) { started = true; }

    private static String refuse(UMAdConfig cfg) {
        if (!started || !UMConfigure.ready()) return "sdk not initialized";
        for (String s : SLOTS) if (s.equals(cfg.slotId)) return null;
        return "slot " + cfg.slotId + " not found";
    }

    private static void deliver(final UMAdConfig cfg, final UMUnionApi.AdRenderListener l, final Object ad) {
        final String why = refuse(cfg);
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (why != null) l.onFailure(cfg.slotId, why); else l.onRenderSuccess(cfg.slotId, ad);
            }
        });
    }

    public static void loadFeedAd(UMAdConfig cfg, UMUnionApi.AdRenderListener l) { deliver(cfg, l, new FeedAd(cfg.slotId)); }

    public static void loadRewardAd(UMAdConfig cfg, UMUnionApi.AdRenderListener l) { deliver(cfg, l, new RewardAd(cfg.slotId)); }

    /** three-argument interstitial: the SDK shows it itself and reports the close */
    public static void loadInterstitialAd(final Activity a, final UMAdConfig cfg, final UMUnionApi.AdCloseListener l) {
        if (refuse(cfg) != null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                new AlertDialog.Builder(a).setTitle("广告").setMessage("插屏广告 · " + cfg.slotId)
                        .setOnDismissListener(d -> l.onClosed()).setPositiveButton("关闭", null).show();
            }
        });
    }

    public static final class FeedAd {
        private final String slot;

        FeedAd(String slot) { this.slot = slot; }

        public String getTitle() { return "推荐 · " + slot; }
        public String getContent() { return "占位广告素材（广告位 " + slot + "）"; }
        public boolean isVideo() { return false; }
        public String getImageUrl() { return null; }
        public void bindView(Context ctx, View container, List<View> clickable) {}
        public void destroy() {}
    }

    public static final class RewardAd {
        private final String slot;
        private UMUnionApi.RewardAdListener listener;

        RewardAd(String slot) { this.slot = slot; }

        public void disableShake() {}
        public void setAdEventListener(UMUnionApi.RewardAdListener l) { listener = l; }

        /** plays the video to its end: reward, then dismissed */
        public void show(Activity a) {
            final UMUnionApi.RewardAdListener l = listener;
            MAIN.post(new Runnable() {
                @Override public void run() {
                    if (l == null) return;
                    l.onReward(Boolean.TRUE);
                    l.onDismissed();
                }
            });
        }
    }
}
