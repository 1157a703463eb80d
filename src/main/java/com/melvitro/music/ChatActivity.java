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
import android.widget.Toast;

import com.melvitro.music.util.LanChat;
import com.melvitro.music.util.P2PChat;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.TaskPool;
import com.melvitro.music.util.WordFilter;

import java.util.List;

/**
 * 聊天室：局域网房间（本机 / 建房 / 扫描加入）或 P2P 房间（房间码建房 / 输码加入 / ip:端口直连）。
 * 界面在代码里搭建；收发的文字都经 WordFilter 过滤。
 */
public class ChatActivity extends Activity {
    private TextView tvStatus, tvEmpty;
    private EditText etName, etCode, etInput;
    private LinearLayout rooms, list;
    private ScrollView scroll;
    private boolean p2p;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(PrefsUtil.getBgColor(this));
        root.addView(text(getString(R.string.title_chat), 20));
        tvStatus = text(getString(R.string.chat_offline), 12);
        root.addView(tvStatus);

        LinearLayout nameRow = row(root);
        etName = edit(nameRow, getString(R.string.chat_name_hint));
        etName.setText(PrefsUtil.getChatUser(this));
        button(nameRow, getString(R.string.chat_set_name), new Runnable() { public void run() {
            PrefsUtil.setChatUser(ChatActivity.this, etName.getText().toString().trim()); } });

        LinearLayout lan = row(root);
        button(lan, "本机", new Runnable() { public void run() { p2p = false; P2PChat.stop(); LanChat.startLocal(); online(); } });
        button(lan, "建房", new Runnable() { public void run() { hostLan(); } });
        button(lan, "扫描", new Runnable() { public void run() { p2p = false; LanChat.scanRooms(); tvStatus.setText("正在扫描同一局域网的房间…"); } });
        rooms = new LinearLayout(this);
        rooms.setOrientation(LinearLayout.VERTICAL);
        root.addView(rooms);

        LinearLayout net = row(root);
        etCode = edit(net, "房间码 或 ip:端口");
        button(net, "P2P 建房", new Runnable() { public void run() { startP2p(0); } });
        button(net, "加入", new Runnable() { public void run() { startP2p(1); } });
        button(net, "直连", new Runnable() { public void run() { startP2p(2); } });

        tvEmpty = text(getString(R.string.chat_empty), 14);
        root.addView(tvEmpty);
        scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout bar = row(root);
        etInput = edit(bar, getString(R.string.chat_hint_input));
        button(bar, getString(R.string.btn_send), new Runnable() { public void run() { send(); } });
        setContentView(root);

        LanChat.setListener(new LanChat.OnMessage() {
            @Override public void onMessage(final LanChat.Msg m) { show(m.user, m.text); }
            @Override public void onRoomListChanged(final List<LanChat.Room> rs) {
                runOnUiThread(new Runnable() { public void run() { showRooms(rs); } });
            }
        });
        P2PChat.setListener(new P2PChat.OnEvent() {
            @Override public void onMessage(P2PChat.Msg m) { show(m.user, m.text); }
            @Override public void onStatus(final int state, final String text) {
                runOnUiThread(new Runnable() { public void run() { tvStatus.setText(text); } });
            }
        });
    }

    private TextView text(String s, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(PrefsUtil.isLightBg(this) ? 0xFF212121 : 0xFFF2F2F2);
        return t;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout r = new LinearLayout(this);
        parent.addView(r);
        return r;
    }

    private EditText edit(LinearLayout parent, String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        parent.addView(e, new LinearLayout.LayoutParams(0, -2, 1f));
        return e;
    }

    private void button(LinearLayout parent, String label, final Runnable r) {
        Button bt = new Button(this);
        bt.setText(label);
        bt.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { r.run(); } });
        parent.addView(bt);
    }

    private String name() {
        String n = etName.getText().toString().trim();
        if (n.isEmpty()) n = PrefsUtil.getChatUser(this);
        return n.isEmpty() ? "听友" : n;
    }

    private void online() { tvStatus.setText(getString(R.string.chat_online)); }

    private void hostLan() {
        p2p = false;
        P2PChat.stop();
        final String n = name();
        TaskPool.net(new Runnable() { public void run() {
            final boolean ok = LanChat.startHost(n + " 的房间");
            runOnUiThread(new Runnable() { public void run() {
                tvStatus.setText(ok ? "房间已创建，等待同一局域网的朋友加入" : "建房失败（端口被占用？）");
            } });
        } });
    }

    private void joinLan(final String ip) {
        p2p = false;
        P2PChat.stop();
        tvStatus.setText(getString(R.string.chat_connecting));
        TaskPool.net(new Runnable() { public void run() {
            final boolean ok = LanChat.joinRoom(ip);
            runOnUiThread(new Runnable() { public void run() {
                tvStatus.setText(ok ? getString(R.string.chat_online) : "加入失败：" + ip);
            } });
        } });
    }

    private void showRooms(List<LanChat.Room> rs) {
        rooms.removeAllViews();
        for (final LanChat.Room r : rs) button(rooms, "加入 " + r, new Runnable() { public void run() { joinLan(r.ip); } });
    }

    /** 0 = 新房间码建房，1 = 输码加入，2 = ip:端口直连 */
    private void startP2p(int how) {
        String in = etCode.getText().toString().trim();
        // 房间码不对时什么都不动（局域网房间照旧）
        if (how == 1 && !P2PChat.validCode(in)) { Toast.makeText(this, "房间码不对", Toast.LENGTH_SHORT).show(); return; }
        p2p = true;
        LanChat.stop();
        tvStatus.setText(getString(R.string.chat_connecting));
        if (how == 0) {
            String code = P2PChat.genRoomCode();
            etCode.setText(code);
            P2PChat.startHost(code, name());
        } else if (how == 1) {
            P2PChat.startGuest(in, name());
        } else {
            P2PChat.startManual(in, name());
        }
    }

    private void send() {
        String raw = etInput.getText().toString().trim();
        if (TextUtils.isEmpty(raw)) return;
        final String text = WordFilter.filter(raw);
        final String user = name();
        etInput.setText("");
        TaskPool.net(new Runnable() { public void run() {
            final boolean ok = p2p ? P2PChat.send(user, text) : LanChat.send(user, text);
            if (!ok) runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(ChatActivity.this, R.string.chat_send_fail, Toast.LENGTH_SHORT).show(); } });
        } });
    }

    private void show(final String user, final String text) {
        runOnUiThread(new Runnable() { public void run() {
            tvEmpty.setVisibility(View.GONE);
            list.addView(text(user + "：" + WordFilter.filter(text), 15));
            scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); } });
        } });
    }

    @Override protected void onDestroy() {
        LanChat.setListener(null);
        P2PChat.setListener(null);
        LanChat.stop();
        P2PChat.stop();
        super.onDestroy();
    }
}
