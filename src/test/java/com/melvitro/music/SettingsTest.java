package com.melvitro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitro.music.model.Song;
import com.melvitro.music.util.AsrEngine;
import com.melvitro.music.util.HiddenSongs;
import com.melvitro.music.util.LrcUtil;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.ScanUtil;
import com.melvitro.stubs.DeviceMedia;
import com.melvitro.stubs.IpEcho;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {
    private SettingsActivity s;

    @Before public void open() {
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private AlertDialog tap(int row) {
        s.findViewById(row).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static List<View> all(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    private String opened(int row) {
        s.findViewById(row).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        return i.getComponent().getClassName();
    }

    @Test public void themeAndRescanGoBackToTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_settings).performClick();
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        s = Robolectric.buildActivity(SettingsActivity.class, req).setup().get();
        ((LinearLayout) s.findViewById(R.id.color_container)).getChildAt(3).performClick();
        assertEquals(PrefsUtil.BG_COLORS[3], PrefsUtil.getBgColor(app));
        s.findViewById(R.id.row_rescan).performClick();
        assertTrue(s.isFinishing());
        Intent data = shadowOf(s).getResultIntent();
        assertTrue(data.getBooleanExtra("rescan", false));
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("theme", true).putExtra("rescan", true));
        assertEquals(PrefsUtil.BG_COLORS[3], ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.root_main).getBackground()).getColor());
        assertEquals("正在扫描本地音乐…", ((TextView) main.findViewById(R.id.tv_scan_status)).getText().toString());
    }

    @Test public void lyricRowsChangeWhatTheLyricCodeReads() {
        shadowOf(tap(R.id.row_lrc_trad)).clickOnItem(1);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("字体：" + java.util.Locale.TRADITIONAL_CHINESE.getDisplayName()));
        assertEquals("後來的我們", LrcUtil.parse("[00:01.00]后来的我们", PrefsUtil.getLrcTextMode(app)).get(0).text);
        assertTrue(((TextView) s.findViewById(R.id.tv_lrc_trad_sub)).getText().toString().contains("台灣"));

        boolean flip = PrefsUtil.isLyricFlipEnabled(app);
        press(tap(R.id.row_lyric_flip), DialogInterface.BUTTON_POSITIVE);
        assertEquals(!flip, PrefsUtil.isLyricFlipEnabled(app));

        AlertDialog d = tap(R.id.row_lyric_server);
        ((EditText) all(shadowOf(d).getView(), EditText.class).get(0)).setText(" http://127.0.0.1:9/lrc ");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:9/lrc", PrefsUtil.getLyricServer(app));
    }

    @Test public void libraryRowsFilterRestoreAndClear() throws Exception {
        Song enc = new Song("/x/a.ncm", "A", "B", "", 0, 1, true);
        s.findViewById(R.id.row_hide_encrypted).performClick();
        assertTrue(ScanUtil.filterEncrypted(app, new ArrayList<>(Arrays.asList(enc))).isEmpty());
        assertEquals(app.getString(R.string.hide_enc_on), ((TextView) s.findViewById(R.id.tv_hide_encrypted_sub)).getText().toString());

        HiddenSongs.hide(app, "/x/b.mp3");
        press(tap(R.id.row_restore), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, HiddenSongs.count(app));

        File lrc = new File(app.getFilesDir(), "lrc/x.lrc");
        lrc.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(lrc)) { o.write(new byte[4096]); }
        press(tap(R.id.row_clear_cache), DialogInterface.BUTTON_POSITIVE);
        assertFalse(lrc.exists());
    }

    @Test public void soundAndSpeechRowsStoreWhatTheEnginesUse() {
        shadowOf(tap(R.id.row_eq)).clickOnItem(3);
        assertEquals(3, PrefsUtil.getEqPreset(app));

        AlertDialog enh = tap(R.id.row_enhancer);
        shadowOf(enh).clickOnItem(2);
        assertEquals(2, PrefsUtil.getEnhancerPreset(app));
        ((CheckBox) all(shadowOf(enh).getView(), CheckBox.class).get(0)).setChecked(false);
        assertFalse(PrefsUtil.getEnhancerAllowed(app));

        shadowOf(tap(R.id.row_asr)).clickOnItem(0);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<View> f = all(shadowOf(d).getView(), EditText.class);
        ((EditText) f.get(0)).setText("http://127.0.0.1:9/v1/audio/transcriptions");
        ((EditText) f.get(1)).setText("sk-local-test");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AsrEngine.configured(app));

        shadowOf(tap(R.id.row_ai_voice)).clickOnItem(2);
        assertEquals("cn_f", PrefsUtil.getAiVoice(app));
    }

    @Test public void networkDiagnosisShowsThePublicAddress() {
        IpEcho.install(stubs, "myip.ipip.net", "203.0.113.7");
        tap(R.id.row_netdiag);
        final TextView sub = s.findViewById(R.id.tv_netdiag_sub);
        waitFor(() -> sub.getText().toString().contains("203.0.113.7"), 60000);
    }

    @Test public void rowsOpenTheirScreensAndAboutLeadsToChess() {
        assertEquals(FloatLyricSettingsActivity.class.getName(), opened(R.id.row_float));
        assertEquals(AboutActivity.class.getName(), opened(R.id.row_about));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本 2.0.121", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
        about.findViewById(R.id.trigger_game).performClick();
        assertEquals(ChessGameActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.btn_back).performClick();
        assertTrue(s.isFinishing());
    }
}
