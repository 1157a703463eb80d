package com.melvitro.music;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvitro.music.util.ChatUtil;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.TaskPool;
import com.melvitro.music.util.WordFilter;

/**
 * 开发者留言板：服务器公告与留言，以聊天用户名发言。界面在代码里搭建。
 * 服务器配置：关闭留言时不能发；开启过滤时用 WordFilter 打码，命中即拦截时整条不发；最多显示 maxKeep 条。
 */
public class DevMsgActivity extends Activity {
    private TextView tvAnnounce, tvState;
    private LinearLayout list;
    private EditText etName, etText;
    private ChatUtil.Board board;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = text(getString(R.string.title_devmsg), 20);
        root.addView(title);
        tvAnnounce = text("", 14);
        tvAnnounce.setTextColor(0xFFFFD166);
        root.addView(tvAnnounce);
        tvState = text("正在连接…", 12);
        root.addView(tvState);
        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        etName = new EditText(this);
        etName.setHint("你的昵称");
        etName.setText(PrefsUtil.getChatUser(this));
        root.addView(etName);
        LinearLayout bar = new LinearLayout(this);
        etText = new EditText(this);
        etText.setHint("给开发者留言…");
        bar.addView(etText, new LinearLayout.LayoutParams(0, -2, 1f));
        Button send = new Button(this);
        send.setText(R.string.btn_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { send(); }
        });
        bar.addView(send);
        root.addView(bar);
        setContentView(root);
        refresh();
    }

    private TextView text(String s, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(0xFFF2F2F2);
        return t;
    }

    private void refresh() {
        final String server = PrefsUtil.getChatServer(this);
        TaskPool.net(new Runnable() {
            @Override public void run() {
                final ChatUtil.Board bd = ChatUtil.fetch(server);
                runOnUiThread(new Runnable() { @Override public void run() { show(bd); } });
            }
        });
    }

    private void show(ChatUtil.Board bd) {
        board = bd;
        list.removeAllViews();
        if (!bd.ok) { tvState.setText("连接失败：" + bd.error); return; }
        tvAnnounce.setText(bd.announce.isEmpty() ? "" : "📢 " + bd.announce);
        tvState.setText((bd.config.chatEnabled ? "留言开放" : "留言已关闭") + " · 共 " + bd.messages.size() + " 条"
                + (bd.config.filterOn ? " · 敏感词过滤" : "") + (bd.config.allowNewUser ? "" : " · 暂停新用户"));
        int from = Math.max(0, bd.messages.size() - bd.config.maxKeep);
        for (int i = from; i < bd.messages.size(); i++) {
            ChatUtil.Msg m = bd.messages.get(i);
            String t = bd.config.filterOn ? WordFilter.filter(m.text) : m.text;
            list.addView(text(m.user + "：" + t, 15));
        }
    }

    private void send() {
        final String name = etName.getText().toString().trim();
        String raw = etText.getText().toString().trim();
        if (TextUtils.isEmpty(raw)) return;
        if (TextUtils.isEmpty(name)) { tvState.setText("先填一个昵称"); return; }
        if (board != null && !board.config.chatEnabled) { tvState.setText("留言已关闭"); return; }
        boolean filter = board == null || board.config.filterOn;
        if (filter && board != null && board.config.blockOnHit && WordFilter.hasBad(raw)) {
            tvState.setText("内容含敏感词，未发送");
            return;
        }
        final String text = filter ? WordFilter.filter(raw) : raw;
        PrefsUtil.setChatUser(this, name);
        etText.setText("");
        final String server = PrefsUtil.getChatServer(this);
        TaskPool.net(new Runnable() {
            @Override public void run() {
                final String err = ChatUtil.send(server, name, text);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (err != null) tvState.setText("发送失败：" + err); else refresh();
                    }
                });
            }
        });
    }
}
