package com.melvitro.music;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitro.music.util.AdManager;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.UmengAds;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's ad code against the ad SDK stand-in in stubs/ (com.umeng.*). */
public class AdsTest extends AppTestBase {

    @Before public void unblocked() {
        AdManager.setBlocked(false);
        UmengAds.releaseBanner();                    // the ad state is per process, and tests share one
        AdManager.resetCooldown(app);
    }

    private void consent() {
        PrefsUtil.setPrivacyAgreed(app, true);
        UmengAds.init(app);
        waitFor(UmengAds::isInited, 10000);
    }

    @Test public void bannerShowsWithConsentAndStaysHiddenWithout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout box = main.findViewById(R.id.ad_banner_box);
        idle();
        assertEquals(View.GONE, box.getVisibility());

        consent();
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout box2 = again.findViewById(R.id.ad_banner_box);
        waitFor(() -> box2.getVisibility() == View.VISIBLE, 20000);
        TextView title = box2.findViewById(R.id.ad_title);
        assertEquals("推荐 · 100013925", title.getText().toString());
    }

    @Test public void leavingTheMainScreenShowsTheExitInterstitialThenCloses() {
        consent();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout banner = main.findViewById(R.id.ad_banner_box);
        waitFor(() -> banner.getVisibility() == View.VISIBLE, 20000);   // the race finds the slots that fill
        assertEquals(PrefsUtil.AD_MODE_EXIT, PrefsUtil.getAdMode(app));
        main.onBackPressed();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertFalse(main.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();   // cooling down
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test public void finishedRewardGivesAdFreeTime() {
        consent();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.row_ad_reward).performClick();
        waitFor(() -> PrefsUtil.adFreeMinutesLeft(app) > 0, 20000);
        assertTrue(PrefsUtil.adFreeMinutesLeft(app) >= 29);
        final TextView sub = s.findViewById(R.id.tv_ad_reward_sub);
        waitFor(() -> sub.getText().toString().startsWith("免广告中"), 5000);
    }

    @Test public void cooldownKeepsASecondInterstitialAway() {
        consent();
        final LinearLayout banner = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.ad_banner_box);
        waitFor(() -> banner.getVisibility() == View.VISIBLE, 20000);   // the race finds the slots that fill
        PrefsUtil.setAdMode(app, PrefsUtil.AD_MODE_SETTINGS);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final AtomicInteger continued = new AtomicInteger();
        boolean shown = false;
        for (int i = 0; i < 60 && !shown; i++) {      // the settings entry shows one 35 % of the time
            AdManager.resetCooldown(app);
            shown = AdManager.tryOnEnterSettings(s, continued::incrementAndGet);
        }
        assertTrue(shown);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ShadowDialog.getLatestDialog().dismiss();     // closing it starts the cooldown
        idle();
        assertTrue(PrefsUtil.getAdLastMs(app) > 0);
        int before = continued.get();
        for (int i = 0; i < 20; i++) assertFalse(AdManager.tryOnEnterSettings(s, continued::incrementAndGet));
        assertEquals(before + 20, continued.get());   // each refusal continues once
    }

    @Test public void previewShowsThePlaceholderInterstitialAndAFailedConfigContinuesOnce() {
        consent();
        PrefsUtil.setAdMode(app, PrefsUtil.AD_MODE_SETTINGS);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PrefsUtil.setAdPreview(app, true);
        assertTrue(AdManager.tryOnEnterSettings(s, null));
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());

        PrefsUtil.setAdPreview(app, false);           // a slot the console refuses: no config
        app.getSharedPreferences("trmusic_ad", 0).edit().clear().commit();
        final AtomicInteger continued = new AtomicInteger();
        for (int i = 0; i < 60 && continued.get() == 0; i++) {
            AdManager.resetCooldown(app);
            AdManager.tryInterstitial(s, PrefsUtil.AD_MODE_SETTINGS, continued::incrementAndGet);
        }
        idle();
        assertEquals(1, continued.get());
    }
}
