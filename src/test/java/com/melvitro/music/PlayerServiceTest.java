package com.melvitro.music;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.SeekBar;

import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.EqualizerUtil;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.stubs.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerServiceTest extends AppTestBase {
    private PlayerService svc;
    private Song a, b;

    @Before public void twoSongs() throws Exception {
        a = song(DeviceMedia.addSong("Alpha", "Ann", 3000), "Alpha");
        b = song(DeviceMedia.addSong("Beta", "Bob", 3000), "Beta");
        svc = Robolectric.buildService(PlayerService.class).create().get();
    }

    private static Song song(File f, String title) { return new Song(f.getPath(), title, "", "", 3000, f.length(), false); }

    private static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private String cur() { return svc.getCurrentSong().title; }

    @Test public void queueMovesByMode() {
        svc.playList(Arrays.asList(a, b), 0);
        run(100);
        assertTrue(svc.isPlaying());
        svc.playNext(); run(100);
        assertEquals("Beta", cur());
        svc.playNext(); run(100);
        assertEquals("Alpha", cur());
        svc.playPrev(); run(100);
        assertEquals("Beta", cur());
        run(3200);                       // sequential: the last song ends the queue
        assertFalse(svc.isPlaying());
        assertEquals("Beta", cur());

        assertEquals(1, svc.nextMode()); // repeat one
        svc.playList(Arrays.asList(a, b), 0);
        run(3200);
        assertEquals("Alpha", cur());
        assertTrue(svc.isPlaying());

        assertEquals(2, svc.nextMode()); // shuffle never repeats the song when another exists
        svc.playNext(); run(100);
        assertEquals("Beta", cur());
        run(3200);
        assertEquals("Alpha", cur());
        assertEquals(0, svc.nextMode());
    }

    @Test public void stateBroadcastCarriesEventsAndTimes() {
        final List<Intent> got = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, new IntentFilter(PlayerService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
        svc.playList(Arrays.asList(a, b), 0);
        run(1200);
        svc.toggle();
        run(100);
        List<String> events = new ArrayList<>();
        for (Intent i : got) events.add(i.getStringExtra("event"));
        assertEquals(Arrays.asList("meta", "prepared", "play"), events.subList(0, 3));
        assertTrue(events.contains("progress"));
        assertEquals("pause", events.get(events.size() - 1));
        Intent last = got.get(got.size() - 1);
        assertEquals(3000, last.getIntExtra("duration", -1));
        assertTrue(last.getIntExtra("position", -1) >= 1000);
    }

    @Test public void sleepTimerStopsPlayback() throws Exception {
        Song longSong = song(DeviceMedia.addSong("Long", "Lo", 600000), "Long");
        svc.playList(Arrays.asList(longSong), 0);
        run(100);
        svc.setSleepTimer(1);
        assertTrue(svc.getSleepRemainMs() > 59000);
        run(59000);
        assertTrue(svc.isPlaying());
        run(1500);
        assertFalse(svc.isPlaying());
        assertEquals(0, svc.getSleepRemainMs());
    }

    @Test public void notifyLyricScreenStylesTheNotification() throws Exception {
        try (FileWriter w = new FileWriter(a.path.replace(".wav", ".lrc"))) {
            w.write("[00:00.00]first line\n[00:01.00]second line\n");
        }
        svc.playList(Arrays.asList(a, b), 0);
        waitFor(() -> svc.getLyrics() != null, 5000);
        svc.seekTo(1200);
        run(100);
        assertEquals("second line", svc.getCurrentLyricText(svc.getPosition()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(2001);
        Intent open = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        NotifyLyricSettingsActivity screen = Robolectric.buildActivity(NotifyLyricSettingsActivity.class, open).setup().get();
        ((SeekBar) screen.findViewById(R.id.sb_size)).setProgress(10);
        ((SeekBar) screen.findViewById(R.id.sb_alpha)).setProgress(40);
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(20, PrefsUtil.getNotifySize(app));
        assertEquals(40, PrefsUtil.getNotifyAlpha(app));
        n = shadowOf(nm).getNotification(2001);
        android.widget.TextView lyric = (android.widget.TextView) n.bigContentView.apply(app, null);
        assertEquals("second line", lyric.getText().toString());
        assertEquals(20 * app.getResources().getDisplayMetrics().scaledDensity, lyric.getTextSize(), 0.5f);
        assertEquals(Math.round(40 * 2.55f), lyric.getCurrentTextColor() >>> 24);
        assertTrue(screen.isFinishing());
    }

    private static Object equalizer() throws Exception {
        Field f = EqualizerUtil.class.getDeclaredField("equalizer");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test public void eqPresetFromSettingsActsOnTheNextSong() throws Exception {
        svc.playList(Arrays.asList(a, b), 0);
        run(100);
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        set.findViewById(R.id.row_eq).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(EqualizerUtil.PRESET_BASS);
        Object first = equalizer();
        assertNotNull(first);
        svc.playNext();
        run(100);
        assertNotNull(equalizer());
        assertNotSame(first, equalizer());          // attached anew to the next song's session
    }
}
