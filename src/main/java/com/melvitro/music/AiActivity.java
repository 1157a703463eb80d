/*
 * Runs a chat screen for a multi-turn AI music advisor. Each sent message becomes a right-aligned
 * bubble, then a placeholder reply bubble is added, and AiClient.ask receives the stored history
 * plus the new text. The callback replaces the placeholder with the reply or error text, updates
 * the state line and the robot badge, and reads the reply aloud through AiSpeaker. On success it
 * also appends the user/assistant pair to history. The busy flag blocks a second send until a
 * callback arrives, and AiSpeaker is set up in onCreate and released in onDestroy.
 */
package com.melvitro.music;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvitro.music.util.AiClient;
import com.melvitro.music.util.AiSpeaker;
import com.melvitro.music.util.PressAnim;
import com.melvitro.music.util.StatsUtil;
import com.melvitro.music.view.RobotBadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * AI 点歌顾问 —— 多轮对话，回答后朗读。
 *
 * 界面要素（layout）：
 *   ScrollView scroll / LinearLayout chat_box / EditText et_input /
 *   TextView tv_state / RobotBadgeView robot_badge / View btn_back / View btn_send
 */
public class AiActivity extends Activity {

    /**
     * Counts turns rather than messages, so history holds at most 16 entries.
     */
    private static final int MAX_TURNS = 8;   // 上下文只保留最近 N 轮

    private LinearLayout box;
    private ScrollView scroll;
    private EditText input;
    private TextView tvState;
    private RobotBadgeView badge;
    /**
     * Latest AI bubble; send reads it immediately after adding the placeholder.
     */
    private TextView lastBubble;

    private final List<AiClient.Msg> history = new ArrayList<>();
    private boolean busy = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_ai);
        try { StatsUtil.hit(this, "ai"); } catch (Throwable ignored) {}

        box = findViewById(R.id.chat_box);
        scroll = findViewById(R.id.scroll);
        input = findViewById(R.id.et_input);
        tvState = findViewById(R.id.tv_state);
        badge  = findViewById(R.id.robot_badge);

        View back = findViewById(R.id.btn_back);
        if (back != null) { PressAnim.attach(back, 0.86f); back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } }); }
        View s2 = findViewById(R.id.btn_send);
        if (s2 != null) { PressAnim.attach(s2, 0.86f); s2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { send(); } }); }

        if (input != null) input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int a, KeyEvent k) {
                if (a == EditorInfo.IME_ACTION_SEND) { send(); return true; }
                return false; }
        });

        greet();
        AiSpeaker.init(this);   // 开口说话引擎
    }

    private void greet() {
        addBubble(false, "嗨，我是 TR～\n想听什么歌、想聊什么，直接说就行。");
    }

    private void send() {
        if (busy) return;
        // A null input yields an empty string and returns on the next check, so input is non-null
        // by the later setText.
        String text = input == null ? "" : input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        input.setText("");
        addBubble(true, text);

        busy = true;
        boolean deep = AiClient.isComplex(text);
        setState(deep ? "深度思考中…" : "思考中…");
        if (badge != null) badge.setSpeaking(true);
        addBubble(false, "…");          // 占位，回来后替换成真回答
        // Captured locally so the callback fills this exact placeholder, whatever lastBubble
        // points to when the reply arrives.
        final TextView pending = lastBubble;

        // History is passed before the current turn is stored; the new text travels as its own
        // argument and joins history only on success.
        AiClient.ask(history, text, new AiClient.Callback() {
            public void onReply(final String reply, final String state) {
                busy = false;
                if (badge != null) badge.setSpeaking(false);
                if (pending != null) pending.setText(reply);
                setState(state);
                scrollDown();
                // 开口说话；失败不中断（文字已显示）
                AiSpeaker.Result r = AiSpeaker.speak(AiActivity.this, reply);
                // A speech failure only extends the state line, e.g. the state, then " · ", then
                // the reason; the one reason compared here is not shown.
                if (!r.ok && r.reason != null && !"朗读已关闭".equals(r.reason)) {
                    setState(state + " · " + r.reason);
                }
                // 记入历史供多轮上下文
                history.add(new AiClient.Msg("user", text));
                history.add(new AiClient.Msg("assistant", reply));
                trim();
            }
            // Errors leave history unchanged, so a failed question is never sent as context later.
            public void onError(final String msg) {
                busy = false;
                if (badge != null) badge.setSpeaking(false);
                if (pending != null) pending.setText(msg);
                setState("");
                scrollDown();
            }
        });
    }

    @Override protected void onDestroy() {
        AiSpeaker.release();
        if (badge != null) badge.stop();
        super.onDestroy();
    }

    /**
     * Drops the oldest messages one at a time. Pairs are always added together, so the size stays
     * even: a ninth turn makes 18, trimmed to 16, keeping user/assistant alignment.
     */
    private void trim() {
        while (history.size() > MAX_TURNS * 2) history.remove(0);
    }

    private void setState(String s) { if (tvState != null) tvState.setText(s == null ? "" : s); }

    private void addBubble(boolean mine, String txt) {
        if (box == null) return;
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(0, 0, 0, 10);
        line.setGravity(mine ? Gravity.END : Gravity.START);
        TextView b = new TextView(this);
        b.setText(txt); b.setTextColor(0xFFFFFFFF); b.setTextSize(15);
        b.setLineSpacing(4f, 1.05f);
        b.setBackgroundResource(mine ? R.drawable.bg_bubble_me : R.drawable.bg_bubble_ai);
        b.setPadding(dp(13), dp(10), dp(13), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Overrides WRAP_CONTENT, so every bubble is 80% of the screen width, e.g. 864 px on a
        // 1080 px display.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80f);
        b.setLayoutParams(lp);
        line.addView(b);
        box.addView(line);
        if (!mine) lastBubble = b;
        scrollDown();
    }

    private void scrollDown() {
        if (scroll == null) return;
        // Posted so the scroll runs after the newly added view is laid out; scrolling at once
        // would stop short of it.
        scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); } });
    }

    /**
     * Rounds to the nearest pixel: 13 dp at density 2.75 gives 35.75 + 0.5, truncated to 36.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
