package com.melvitro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.CrashHandler;
import com.melvitro.music.util.HiddenSongs;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.stubs.DeviceMedia;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    private MainActivity startMain() {
        PrefsUtil.setPrivacyAgreed(app, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.tv_skip).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> rows(main) > 0 && ((TextView) main.findViewById(R.id.tv_scan_status)).getText().toString().startsWith("共"), 10000);
        return main;
    }

    private static int rows(MainActivity m) { return ((ListView) m.findViewById(R.id.list_container)).getAdapter().getCount(); }

    private static Song row(MainActivity m, int i) { return (Song) ((ListView) m.findViewById(R.id.list_container)).getAdapter().getItem(i); }

    @Test public void startsThroughManifestAndListsSongsOnDisk() throws Exception {
        DeviceMedia.addSong("Blue Sky", "Ann", 3000);
        DeviceMedia.addSong("Red Sun", "Bob", 3000);
        MainActivity main = startMain();
        assertTrue(app instanceof MusicApp);
        assertEquals(2, rows(main));
        assertEquals("Blue Sky", row(main, 0).displayTitle());
    }

    @Test public void searchNarrowsTheList() throws Exception {
        DeviceMedia.addSong("Blue Sky", "Ann", 3000);
        DeviceMedia.addSong("Red Sun", "Bob", 3000);
        MainActivity main = startMain();
        ((TextView) main.findViewById(R.id.et_search)).setText("bob");
        assertEquals(1, rows(main));
        assertEquals("Red Sun", row(main, 0).displayTitle());
    }

    @Test public void tapPlaysThatSongAndOpensPlayer() throws Exception {
        DeviceMedia.addSong("Blue Sky", "Ann", 3000);
        DeviceMedia.addSong("Red Sun", "Bob", 3000);
        PlayerService svc = Robolectric.buildService(PlayerService.class).create().get();
        MainActivity main = startMain();
        ListView lv = main.findViewById(R.id.list_container);
        lv.performItemClick(null, 1, 1);
        waitFor(svc::isPlaying, 5000);
        assertEquals("Red Sun", svc.getCurrentSong().displayTitle());
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void hiddenAndEncryptedSongsAreLeftOut() throws Exception {
        File a = DeviceMedia.addSong("Blue Sky", "Ann", 3000);
        DeviceMedia.addSong("Red Sun", "Bob", 3000);
        File enc = new File(DeviceMedia.musicDir(), "Cat - Locked.ncm");
        DeviceMedia.writeWav(enc, 500, 300);
        MainActivity main = startMain();
        assertEquals(3, rows(main));
        HiddenSongs.hide(app, a.getPath());
        PrefsUtil.setHideEncrypted(app, true);
        main = startMain();
        assertEquals(1, rows(main));
        assertEquals("Red Sun", row(main, 0).displayTitle());
    }

    @Test public void songsRestoredInSettingsShowOnReturn() throws Exception {
        DeviceMedia.addSong("Blue Sky", "Ann", 3000);
        DeviceMedia.addSong("Red Sun", "Bob", 3000);
        MainActivity main = startMain();
        ListView lv = main.findViewById(R.id.list_container);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows(main));
        main.findViewById(R.id.btn_settings).performClick();
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, req).setup().get();
        s.findViewById(R.id.row_restore).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(main).receiveResult(req, Activity.RESULT_CANCELED, null);      // back from Settings
        assertEquals(2, rows(main));
    }

    @Test public void openingALockedSongExplainsIt() throws Exception {
        DeviceMedia.writeWav(new File(DeviceMedia.musicDir(), "Cat - Locked.ncm"), 500, 300);
        Robolectric.buildService(PlayerService.class).create();
        MainActivity main = startMain();
        ((ListView) main.findViewById(R.id.list_container)).performItemClick(null, 0, 0);
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("网易云音乐"));
    }

    @Test public void crashScreenShowsTheReport() throws Exception {
        Method build = CrashHandler.class.getDeclaredMethod("buildReport", Throwable.class);
        build.setAccessible(true);
        String report = (String) build.invoke(CrashHandler.get(), new IllegalStateException("boom"));
        Intent i = new Intent(app, CrashActivity.class).putExtra("report", report);
        ActivityController<CrashActivity> c = Robolectric.buildActivity(CrashActivity.class, i).setup();
        String shown = ((TextView) c.get().findViewById(R.id.tv_report)).getText().toString();
        assertTrue(shown.contains("IllegalStateException") && shown.contains("boom"));
        c.get().findViewById(R.id.btn_copy).performClick();
        assertNotNull(((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip());
    }
}
