package com.melvitro.music;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvitro.music.model.LyricLine;
import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.view.LrcView;
import com.melvitro.stubs.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerScreenTest extends AppTestBase {
    private PlayerService svc;
    private ActivityController<PlayerActivity> ctl;
    private PlayerActivity screen;
    private Song a, b;

    @Before public void playing() throws Exception {
        File fa = DeviceMedia.addSong("Alpha", "Ann", 10000);
        File fb = DeviceMedia.addSong("Beta", "Bob", 10000);
        try (FileWriter w = new FileWriter(fa.getPath().replace(".wav", ".lrc"))) {
            w.write("[00:00.00]one\n[00:02.00]two\n[00:04.00]three\n");
        }
        a = new Song(fa.getPath(), "Alpha", "Ann", "", 10000, fa.length(), false);
        b = new Song(fb.getPath(), "Beta", "Bob", "", 10000, fb.length(), false);
        svc = Robolectric.buildService(PlayerService.class).create().get();
        svc.playList(Arrays.asList(a, b), 0);
        run(100);
        ctl = Robolectric.buildActivity(PlayerActivity.class).setup();
        screen = ctl.get();
        run(300);
    }

    private static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private int icon(int id) { return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void controlsDriveTheServiceAndTheScreenFollows() {
        assertEquals("Alpha", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(R.drawable.ic_pause, icon(R.id.btn_play));
        screen.findViewById(R.id.btn_play).performClick();
        run(100);
        assertFalse(svc.isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.btn_play));
        screen.findViewById(R.id.btn_next).performClick();
        run(300);
        assertEquals("Beta", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        screen.findViewById(R.id.btn_prev).performClick();
        run(300);

        assertEquals("Alpha", svc.getCurrentSong().title);
        screen.findViewById(R.id.btn_mode).performClick();
        assertEquals(1, svc.getPlayMode());
        assertEquals(R.drawable.ic_repeat_one, icon(R.id.btn_mode));
        SeekBar seek = screen.findViewById(R.id.seek_bar);
        seek.setProgress(5000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        run(100);
        assertTrue(svc.getPosition() >= 5000);
    }

    @Test public void siblingLrcIsShownAndFollowsPlayback() throws Exception {
        waitFor(() -> ((LrcView) screen.findViewById(R.id.lrc_view)).hasLyrics(), 5000);
        run(4200);
        assertEquals(2, field(screen.findViewById(R.id.lrc_view), "currentIndex"));
        screen.findViewById(R.id.btn_next).performClick();    // Beta has no lyrics: Alpha's must go
        run(300);
        waitFor(() -> !((LrcView) screen.findViewById(R.id.lrc_view)).hasLyrics(), 10000);
        assertTrue(((TextView) screen.findViewById(R.id.tv_lyric_hint)).getText().toString().startsWith("暂无歌词"));
    }

    private String firstLine() throws Exception {
        List<?> l = (List<?>) field(screen.findViewById(R.id.lrc_view), "lines");
        return l == null || l.isEmpty() ? null : ((LyricLine) l.get(0)).text;
    }

    @Test public void aTextModeChosenInSettingsReloadsTheOpenPlayersLyrics() throws Exception {
        try (FileWriter w = new FileWriter(b.path.replace(".wav", ".lrc"))) { w.write("[00:00.00]后来的我们\n"); }
        screen.findViewById(R.id.btn_next).performClick();
        waitFor(() -> { try { return "后来的我们".equals(firstLine()); } catch (Exception e) { throw new AssertionError(e); } }, 5000);
        ctl.pause();
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        set.findViewById(R.id.row_lrc_trad).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);     // 繁體中文（台灣）
        ctl.resume();
        waitFor(() -> { try { return "後來的我們".equals(firstLine()); } catch (Exception e) { throw new AssertionError(e); } }, 5000);
    }

    @Test public void sleepTimerAndEqReachTheService() {
        screen.findViewById(R.id.btn_timer).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(d).clickOnItem(1);
        assertTrue(svc.getSleepRemainMs() > 9 * 60000);
        screen.findViewById(R.id.btn_eq).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(d).clickOnItem(2);
        assertEquals(2, svc.getEqPreset());
    }

    @Test public void floatingLyricsShowTheLineAndTheirSettingsApply() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        run(2500);
        screen.findViewById(R.id.btn_float_lyric).performClick();
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(FloatLyricService.class.getName()));
        FloatLyricService overlay = Robolectric.buildService(FloatLyricService.class, started).create().get();
        waitFor(() -> svc.getLyrics() != null, 5000);
        run(500);
        TextView line = (TextView) field(overlay, "tvLyric");
        assertEquals(svc.getCurrentLyricText(svc.getPosition()), line.getText().toString());

        FloatLyricSettingsActivity set = Robolectric.buildActivity(FloatLyricSettingsActivity.class).setup().get();
        ((SeekBar) set.findViewById(R.id.sb_size)).setProgress(12);
        ((SeekBar) set.findViewById(R.id.sb_alpha)).setProgress(50);
        for (Intent i : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) if (FloatLyricService.ACTION_UPDATE.equals(i.getAction()))
            overlay.sendBroadcast(i);
        run(100);
        assertEquals(22, PrefsUtil.getFloatSize(app));
        assertEquals(50, PrefsUtil.getFloatAlpha(app));
        assertEquals(22 * app.getResources().getDisplayMetrics().scaledDensity, line.getTextSize(), 0.5f);
        assertEquals(0.5f, line.getAlpha() * ((android.view.View) field(overlay, "rootView")).getAlpha(), 0.01f);
        int x = ((android.view.WindowManager.LayoutParams) field(overlay, "params")).x;   // dragging by the line moves the window
        long t = android.os.SystemClock.uptimeMillis();
        line.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        line.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_MOVE, 90, 50, 0));
        line.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, 90, 50, 0));
        assertEquals(80, PrefsUtil.getFloatX(app) - x);

        screen.findViewById(R.id.btn_float_lyric).performClick();
        assertEquals(FloatLyricService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PrefsUtil.isFloatLyricOn(app));
    }
}
