package com.melvitro.music;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitro.music.model.Video;
import com.melvitro.music.util.VideoPlaybackResolver;
import com.melvitro.stubs.DeviceMedia;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTestBase {

    private VideoListActivity openList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_video).performClick();
        final VideoListActivity l = Robolectric.buildActivity(VideoListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> status(l).startsWith("共"), 20000);
        return l;
    }

    private static LinearLayout rows(VideoListActivity l) {
        ViewGroup root = (ViewGroup) ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
        return (LinearLayout) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
    }

    private static String status(VideoListActivity l) {
        return ((TextView) ((ViewGroup) ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    private static String title(LinearLayout rows, int i) {
        return ((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString();
    }

    private static List<View> all(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void listShowsVideosAndATapPlaysThenNextMovesOn() throws Exception {
        DeviceMedia.addVideo("Beach.mp4", 5000, 1920, 1080, true);
        DeviceMedia.addVideo("City.mkv", 7000, 1280, 720, false);
        VideoListActivity l = openList();
        LinearLayout rows = rows(l);
        assertEquals(2, rows.getChildCount());
        assertEquals("Beach", title(rows, 0));
        String meta = ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString();
        assertTrue(meta, meta.contains("00:07") && meta.contains("1280x720"));

        rows.getChildAt(0).performClick();
        Intent play = shadowOf(l).getNextStartedActivity();
        final VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        SurfaceView sv = (SurfaceView) all(p.getWindow().getDecorView(), SurfaceView.class).get(0);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        waitFor(() -> { try { return (Boolean) field(p, "prepared"); } catch (Exception e) { return false; } }, 5000);
        assertEquals("Beach", ((Video) field(p, "current")).displayTitle());
        for (View v : all(p.getWindow().getDecorView(), ImageView.class))
            if (shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_next) v.performClick();
        waitFor(() -> { try { return (Boolean) field(p, "prepared"); } catch (Exception e) { return false; } }, 5000);
        assertEquals("City", ((Video) field(p, "current")).displayTitle());
        android.media.MediaPlayer mp = (android.media.MediaPlayer) field(p, "player");   // away and back keeps the place
        mp.seekTo(2000);
        idle();
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(sv.getHolder());
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        idle();
        assertTrue(((android.media.MediaPlayer) field(p, "player")).getCurrentPosition() >= 2000);

        View controls = (View) field(p, "overlayBottom");              // they hide by themselves
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4000));
        assertTrue(controls.getVisibility() != View.VISIBLE);
        View root = ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals(View.VISIBLE, controls.getVisibility());          // a single tap brings them back
    }

    @Test public void aFileThatFailsAfterItsFallbackShowsTheErrorOnce() throws Exception {
        File f = DeviceMedia.addVideo("Clip.mkv", 5000, 640, 360, true);   // MP4 bytes under a .mkv name
        ArrayList<Video> list = new ArrayList<>();
        Video v = new Video();
        v.path = f.getPath();
        list.add(v);
        final VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("list", list)).setup().get();
        SurfaceView sv = (SurfaceView) all(p.getWindow().getDecorView(), SurfaceView.class).get(0);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        idle();
        shadowOf((android.media.MediaPlayer) field(p, "player")).invokeErrorListener(1, 0);
        String fallback = ((VideoPlaybackResolver.Plan) field(p, "plan")).uri;
        assertTrue(fallback, fallback.endsWith(".mp4"));
        shadowOf((android.media.MediaPlayer) field(p, "player")).invokeErrorListener(1, 0);
        idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals("无法播放", String.valueOf(shadowOf(d).getTitle()));
    }

    @Test public void hidingRemovesAVideoAndExtractionSavesItsAudio() throws Exception {
        DeviceMedia.addVideo("Beach.mp4", 5000, 1920, 1080, true);
        DeviceMedia.addVideo("City.mkv", 7000, 1280, 720, false);
        final VideoListActivity l = openList();
        rows(l).getChildAt(1).performLongClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        waitFor(() -> status(l).startsWith("已保存") || status(l).startsWith("提取失败"), 10000);
        assertEquals("已保存 City.m4a", status(l));
        File saved = DeviceMedia.SAVED.get(0);
        assertEquals("City.m4a", saved.getName());
        assertTrue(saved.getParentFile().getName().equals("Download") && saved.length() > 0);

        rows(l).getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(1, rows(l).getChildCount());
        assertEquals("City", title(rows(l), 0));
    }

    @Test public void localPlaylistIsListedAndServedWithRanges() throws Exception {
        File dir = new File(DeviceMedia.musicDir().getParentFile(), "Movies/show");
        dir.mkdirs();
        byte[] seg = new byte[40000];
        for (int i = 0; i < seg.length; i++) seg[i] = (byte) i;
        for (int i = 0; i < 2; i++) try (FileOutputStream o = new FileOutputStream(new File(dir, "s" + i + ".ts"))) { o.write(seg); }
        File m3u8 = new File(dir, "index.m3u8");
        try (FileWriter w = new FileWriter(m3u8)) {
            w.write("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        }
        VideoListActivity l = openList();
        assertEquals(1, rows(l).getChildCount());            // the playlist, not its segments
        assertEquals("index", title(rows(l), 0));

        Video v = new Video();
        v.path = m3u8.getPath();
        VideoPlaybackResolver.Plan plan = VideoPlaybackResolver.resolve(app, v);
        try {
            assertTrue(plan.error, plan.ok());
            assertEquals(3, plan.m3u8.version);
            assertEquals(10, plan.m3u8.targetDuration, 0.01);
            String list = new String(get(plan.uri, null).readAllBytes(), "UTF-8");
            String segUrl = null;
            for (String line : list.split("\n")) if (line.startsWith("http")) { segUrl = line.trim(); break; }
            assertNotNull(list, segUrl);
            HttpURLConnection c = open(segUrl, "bytes=100-199");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 100-199/40000", c.getHeaderField("Content-Range"));
            byte[] body = c.getInputStream().readAllBytes();
            assertEquals(100, body.length);
            assertEquals((byte) 100, body[0]);
            c = open(segUrl, "bytes=-100");                   // the last 100 bytes
            assertEquals("bytes 39900-39999/40000", c.getHeaderField("Content-Range"));
            assertEquals((byte) 39900, c.getInputStream().readAllBytes()[0]);
        } finally {
            VideoPlaybackResolver.release(plan);
        }
    }

    private static HttpURLConnection open(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static InputStream get(String url, String range) throws Exception { return open(url, range).getInputStream(); }
}
