package com.melvitro.music;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitro.music.model.LyricLine;
import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.ArtistDB;
import com.melvitro.music.util.LrcUtil;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.QueryUtil;
import com.melvitro.music.view.LrcView;
import com.melvitro.music.view.RotatingDiscView;
import com.melvitro.stubs.DeviceMedia;
import com.melvitro.stubs.LyricSites;
import com.melvitro.stubs.MusicCatalogue;
import com.melvitro.stubs.ToneTranscriber;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LyricsOnlineTest extends AppTestBase {
    private String lyricServer;
    private PlayerService svc;

    @Before public void sites() throws Exception {
        lyricServer = LyricSites.install(stubs);
        MusicCatalogue.install(stubs);
        svc = Robolectric.buildService(PlayerService.class).create().get();
    }

    private PlayerActivity play(String title, String artist) throws Exception {
        File f = DeviceMedia.addSong(title, artist, 30000);
        svc.playList(Collections.singletonList(new Song(f.getPath(), title, artist, "", 30000, f.length(), false)), 0);
        return Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    private static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void songWithoutLrcGetsTimedLyricsOnlineAndCreditsInThePanel() throws Exception {
        final PlayerActivity p = play("Blue Sky", "Ann");
        final LrcView lrc = p.findViewById(R.id.lrc_view);
        waitFor(lrc::hasLyrics, 15000);
        List<LyricLine> l = svc.getLyrics();
        assertEquals(500, l.get(0).time);
        assertEquals("Clouds are drifting away", l.get(1).text);

        long t = SystemClock.uptimeMillis();             // a sideways drag opens the lyric panel
        lrc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 60, 0));
        lrc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 62, 0));
        lrc.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 62, 0));
        lrc.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, 62, 0));
        run(500);
        final LinearLayout credits = p.findViewById(R.id.lyric_detail_credits);
        waitFor(() -> credits != null && text(credits).contains("Tom Wu"), 15000);
        String c = text(credits);
        assertTrue(c, c.contains("作曲") && c.contains("作词") && c.contains("Lee Chen"));
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test public void lyricServerIsUsedWhenSetAndTheTextModeAppliesToLaterLoads() throws Exception {
        PrefsUtil.setLyricServer(app, lyricServer);
        final PlayerActivity p = play("晴天", "周杰伦");
        final LrcView lrc = p.findViewById(R.id.lrc_view);
        waitFor(lrc::hasLyrics, 15000);
        assertEquals("故事的小黄花", svc.getLyrics().get(0).text);
        PrefsUtil.setLrcTextMode(app, 1);
        assertEquals("故事的小黃花", LrcUtil.getLyric(app, svc.getCurrentSong()).get(0).text);
        PrefsUtil.setLrcTextMode(app, 0);
        assertEquals("故事的小黄花", LrcUtil.getLyric(app, svc.getCurrentSong()).get(0).text);
    }

    @Test public void songWithoutArtGetsAnOnlineCover() throws Exception {
        final PlayerActivity p = play("Let It Be", "The Beatles");
        final RotatingDiscView disc = p.findViewById(R.id.disc_view);
        waitFor(() -> disc.getLabelBitmap() != null, 20000);
        Bitmap b = disc.getLabelBitmap();
        assertTrue(b.getWidth() >= 500);
    }

    @Test public void webSearchFillsTheLyrics() throws Exception {
        final PlayerActivity p = play("Red Sun", "Bob");
        final TextView hint = p.findViewById(R.id.tv_lyric_hint);
        waitFor(() -> hint.getText().toString().startsWith("暂无歌词"), 20000);
        p.findViewById(R.id.btn_lyric).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        final LrcView lrc = p.findViewById(R.id.lrc_view);
        waitFor(lrc::hasLyrics, 20000);
        assertEquals("Morning light is still", svc.getLyrics().get(1).text);
        assertEquals(5000, svc.getLyrics().get(1).time);

        File f = DeviceMedia.addSong("Still Water", "Bob", 30000);   // the song changes before the search ends
        Song next = new Song(f.getPath(), "Still Water", "Bob", "", 30000, f.length(), false);
        p.findViewById(R.id.btn_lyric).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        svc.playList(Collections.singletonList(next), 0);
        waitFor(() -> hint.getText().toString().startsWith("暂无歌词"), 20000);
        for (int i = 0; i < 100; i++) { run(20); Thread.sleep(20); }
        assertTrue(LrcUtil.getLyric(app, next) == null || LrcUtil.getLyric(app, next).isEmpty());
        assertTrue(!lrc.hasLyrics());
    }

    @Test public void recognitionTurnsTheSongsAudioIntoLyricLines() throws Exception {
        PrefsUtil.setAsrProvider(app, "openai");
        PrefsUtil.setAsrEndpoint(app, ToneTranscriber.install(stubs));
        PrefsUtil.setAsrKey(app, "sk-local-test");
        File f = DeviceMedia.addSungSong("Tones", "Nobody", "天空很蓝，我在唱歌");
        svc.playList(Collections.singletonList(new Song(f.getPath(), "Tones", "Nobody", "", 4600, f.length(), false)), 0);
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        run(300);
        p.findViewById(R.id.btn_lyric).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        final LrcView lrc = p.findViewById(R.id.lrc_view);
        waitFor(lrc::hasLyrics, 30000);
        List<LyricLine> l = svc.getLyrics();
        assertEquals(2, l.size());                     // no line is a lone punctuation mark
        assertEquals("天空很蓝", l.get(0).text.replaceAll("\\p{P}", ""));
        assertEquals("我在唱歌", l.get(1).text.replaceAll("\\p{P}", ""));
        assertTrue(l.get(1).time > l.get(0).time);
    }

    @Test public void titlesAndArtistsKeepTheirWords() {
        assertEquals("Let It Be", ArtistDB.cleanTitle("Let It Be"));
        assertEquals("gone", ArtistDB.cleanTitle("gone - 伴奏"));
        assertEquals("Spider-Man", ArtistDB.cleanTitle("Spider-Man"));
        assertEquals("We Live Forever", ArtistDB.cleanTitle("We Live Forever"));
        assertEquals("Song", ArtistDB.cleanTitle("Song - Live at Wembley"));
        assertEquals("Squirrel", QueryUtil.cleanTitle("Squirrel"));
        assertEquals("Alive", QueryUtil.cleanTitle("Alive"));
        assertEquals("晴天", QueryUtil.cleanTitle("03 - 晴天 (Live).mp3"));
        assertEquals("Daft Punk", QueryUtil.cleanArtist("Daft Punk"));
        assertEquals("Daft Punk", QueryUtil.cleanArtist("Daft Punk feat. Pharrell"));
        assertEquals("晴天", QueryUtil.splitTitleArtist("周杰伦 - 晴天.mp3", "未知歌手")[1].isEmpty() ? "" : QueryUtil.splitTitleArtist("周杰伦 - 晴天.mp3", "未知歌手")[0]);
    }
}
