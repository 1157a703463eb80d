package com.melvitro.music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvitro.music.util.ApkInstaller;
import com.melvitro.music.util.NetdiskUpdate;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.stubs.QuarkShare;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestBase {
    private SettingsActivity s;

    @Before public void open() {
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private AlertDialog check(String title) {
        s.findViewById(R.id.row_update).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())), 60000);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test public void newerPackageIsDownloadedTurnedIntoAnApkAndInstalled() throws Exception {
        QuarkShare.install(stubs);
        AlertDialog d = check("发现新版本 🎉");
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("RT音乐3.zip"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, PrefsUtil.getUpdateIndex(app));
        final Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(s).getNextStartedActivity()) != null, 20000);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(ApkInstaller.dir(app), "RT音乐3.apk");
        assertEquals(apk.getName(), install[0].getData().getLastPathSegment());
        try (ZipFile z = new ZipFile(apk)) { assertNotNull(z.getEntry("AndroidManifest.xml")); }
    }

    @Test public void noNewerPackageIsUpToDate() {
        QuarkShare.install(stubs);
        PrefsUtil.setUpdateIndex(app, 3);
        AlertDialog d = check("检查更新");
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("已是最新版本"));
    }

    @Test public void unreachableShareOffersTheSharePage() {
        AlertDialog d = check("检查更新");
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("网盘未响应"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(NetdiskUpdate.fallbackShareUrl(), open.getDataString());
        assertEquals(NetdiskUpdate.fallbackShareUrl(), com.melvitro.music.util.UpdateUtil.check(app).apkUrl);
    }
}
