package com.melvitro.music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvitro.music.util.AdminUtil;
import com.melvitro.music.util.ChatUtil;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.StatsUtil;
import com.melvitro.stubs.DevServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DevServerTest extends AppTestBase {
    private DevServer server;
    private String address;
    private SettingsActivity settings;

    @Before public void board() throws Exception {
        server = new DevServer("s3cret");
        address = server.install(stubs);
        PrefsUtil.setChatServer(app, address);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** every text shown in a screen built in code */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button)) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static List<EditText> edits(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(edits(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static Button button(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    private static TextView text(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    private DevMsgActivity board(View row) {
        row.performClick();
        Intent i = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(DevMsgActivity.class, i).setup().get();
    }

    private static boolean shows(android.app.Activity a, String text) {
        for (String t : texts(a.getWindow().getDecorView())) if (t.contains(text)) return true;
        return false;
    }

    @Test public void postedMessageIsReadBackOnTheBoard() {
        final DevMsgActivity b = board(settings.findViewById(R.id.row_devmsg));
        List<EditText> e = edits(b.getWindow().getDecorView());
        e.get(0).setText("小明");
        e.get(1).setText("求加歌词翻译");
        button(b.getWindow().getDecorView(), "发送").performClick();
        waitFor(() -> shows(b, "小明：求加歌词翻译"), 10000);
        assertEquals("小明", PrefsUtil.getChatUser(app));
    }

    @Test public void adminNeedsThePasswordAndDeletesAMessage() throws Exception {
        assertEquals(null, ChatUtil.send(address, "路人", "第一条"));
        assertEquals(null, ChatUtil.send(address, "路人", "第二条"));
        settings.findViewById(R.id.row_chat_server).performLongClick();
        final AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        View root = admin.getWindow().getDecorView();
        edits(root).get(1).setText("wrong");
        button(root, "状态").performClick();
        waitFor(() -> shows(admin, "管理密码错误"), 10000);

        edits(root).get(1).setText("s3cret");
        button(root, "状态").performClick();
        waitFor(() -> shows(admin, "#1 路人：第一条"), 10000);
        text(root, "#1 路人：第一条").performLongClick();
        waitFor(() -> shows(admin, "删除成功") && !shows(admin, "第一条"), 10000);
        ChatUtil.Board board = ChatUtil.fetch(address);
        assertEquals(1, board.messages.size());
        assertEquals("第二条", board.messages.get(0).text);
    }

    @Test public void announcementAppearsOnTheBoard() throws Exception {
        AdminUtil.Result r = AdminUtil.announce(address, "s3cret", "今晚维护");
        assertTrue(r.ok);
        final DevMsgActivity b = board(settings.findViewById(R.id.row_devmsg));
        waitFor(() -> shows(b, "📢 今晚维护"), 10000);
    }

    @Test public void serverTestReportsReachableAndUnreachable() {
        settings.findViewById(R.id.row_chat_server).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText et = (EditText) shadowOf(d).getView();
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "连接成功 ✓".equals(ShadowToast.getTextOfLatestToast()), 10000);

        settings.findViewById(R.id.row_chat_server).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("http://127.0.0.1:1/chat.php");
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "连接失败 ✗".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(et.getText().toString().isEmpty());
    }

    @Test public void statsOnSendsAReport() throws Exception {
        PrefsUtil.setPrivacyAgreed(app, true);
        StatsUtil.setOn(app, false);
        StatsUtil.hit(app, "play");
        settings.findViewById(R.id.row_stats).performClick();
        assertTrue(StatsUtil.isOn(app));
        waitFor(() -> !server.statsReports.isEmpty(), 10000);
        assertEquals(1, server.statsReports.get(0).getJSONObject("counts").getInt("play"));
        waitFor(() -> StatsUtil.lastFlush().startsWith("✅"), 10000);
    }
}
