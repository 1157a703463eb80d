package com.melvitro.music;

import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitro.music.util.ApiQuota;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.stubs.AiService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AiTest extends AppTestBase {
    private AiService ai;
    private AiActivity screen;
    private org.robolectric.android.controller.ActivityController<AiActivity> ctl;

    @Before public void openFromMain() {
        ai = AiService.install(stubs);
        ApiQuota.resetAll(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ai).performClick();
        ctl = Robolectric.buildActivity(AiActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = ctl.get();
        // the device's speech engine reports ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    @org.junit.After public void close() { ctl.pause().stop().destroy(); }   // releases the shared speech engine

    private String ask(String q) {
        final LinearLayout box = screen.findViewById(R.id.chat_box);
        final int before = box.getChildCount();
        ((EditText) screen.findViewById(R.id.et_input)).setText(q);
        screen.findViewById(R.id.btn_send).performClick();
        final TextView reply = (TextView) ((LinearLayout) box.getChildAt(before + 1)).getChildAt(0);
        waitFor(() -> !"…".equals(reply.getText().toString()), 10000);
        return reply.getText().toString();
    }

    private String state() { return ((TextView) screen.findViewById(R.id.tv_state)).getText().toString(); }

    @Test public void questionIsAnsweredAndReadAloud() {
        String r = ask("推荐一首适合跑步的歌");
        assertEquals("关于「推荐一首适合跑步的歌」，这是我们的第 1 轮对话。", r);
        assertTrue(state().startsWith("智谱 GLM"));
        assertEquals(r, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test public void nextQuestionCarriesTheHistory() {
        ask("推荐一首适合跑步的歌");
        String r = ask("再来一首");
        assertEquals("关于「再来一首」，接着你刚才问的「推荐一首适合跑步的歌」，这是我们的第 2 轮对话。", r);
    }

    @Test public void providerOutOfQuotaIsSkippedNextTime() {
        ai.outOfQuota("open.bigmodel.cn");
        ask("你好");
        assertTrue(state().startsWith("千问"));
        assertTrue(ApiQuota.isOff(app, ApiQuota.ZP));
        ask("还在吗");
        assertEquals(1, (int) ai.requests.get("open.bigmodel.cn"));
        assertEquals(2, (int) ai.requests.get("dashscope.aliyuncs.com"));
    }

    @Test public void emptyInputSendsNothingAndSpeechCanBeOff() {
        LinearLayout box = screen.findViewById(R.id.chat_box);
        int n = box.getChildCount();
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals(n, box.getChildCount());
        assertTrue(ai.requests.isEmpty());
        PrefsUtil.setAiSpeakOn(app, false);
        ask("安静一点");
        assertFalse(state().contains("朗读"));
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
