package com.melvitro.music;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvitro.music.util.AdminUtil;
import com.melvitro.music.util.ChatUtil;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.TaskPool;

/** 留言板管理面板（管理密码鉴权）：状态与配置、留言列表（长按删除）、清空、公告、自检。 */
public class AdminActivity extends Activity {
    private EditText etServer, etToken, etAnnounce;
    private TextView tvResult;
    private CheckBox cbChat, cbSave, cbFilter, cbBlock, cbNew;
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        etServer = edit("服务器地址", PrefsUtil.getChatServer(this), root);
        etToken = edit("管理密码", "", root);
        etToken.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout ops = new LinearLayout(this);
        button("状态", ops, new Runnable() { public void run() { status(); } });
        button("保存配置", ops, new Runnable() { public void run() { saveConfig(); } });
        button("清空", ops, new Runnable() { public void run() { clear(); } });
        button("自检", ops, new Runnable() { public void run() { ping(); } });
        root.addView(ops);
        cbChat = check("接收留言", root);
        cbSave = check("保存到磁盘", root);
        cbFilter = check("敏感词过滤", root);
        cbBlock = check("命中即拦截整条", root);
        cbNew = check("允许新用户", root);
        LinearLayout an = new LinearLayout(this);
        etAnnounce = new EditText(this);
        etAnnounce.setHint("系统公告");
        an.addView(etAnnounce, new LinearLayout.LayoutParams(0, -2, 1f));
        button("发布公告", an, new Runnable() { public void run() { announce(); } });
        root.addView(an);
        tvResult = new TextView(this);
        tvResult.setTextColor(0xFFFFD166);
        root.addView(tvResult);
        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
    }

    private EditText edit(String hint, String value, LinearLayout parent) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setSingleLine(true);
        parent.addView(e);
        return e;
    }

    private CheckBox check(String label, LinearLayout parent) {
        CheckBox c = new CheckBox(this);
        c.setText(label);
        parent.addView(c);
        return c;
    }

    private void button(String label, LinearLayout parent, final Runnable r) {
        Button bt = new Button(this);
        bt.setText(label);
        bt.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { r.run(); } });
        parent.addView(bt, new LinearLayout.LayoutParams(0, -2, 1f));
    }

    private String server() { return etServer.getText().toString().trim(); }

    private String token() { return etToken.getText().toString(); }

    /** 后台执行一次管理操作，结果文字回到主线程，成功时刷新状态 */
    private interface Op { AdminUtil.Result run(String server, String token); }

    private void run(final String what, final Op op) {
        final String s = server(), t = token();
        tvResult.setText(what + "中…");
        TaskPool.net(new Runnable() {
            @Override public void run() {
                final AdminUtil.Result r = op.run(s, t);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        tvResult.setText(what + (r.ok ? "成功" + (r.affected > 0 ? "（" + r.affected + " 条）" : "") : "失败：" + r.error));
                        if (r.ok) status();
                    }
                });
            }
        });
    }

    private void status() {
        final String s = server(), t = token();
        TaskPool.net(new Runnable() {
            @Override public void run() {
                final AdminUtil.Status st = AdminUtil.status(s, t);
                runOnUiThread(new Runnable() { @Override public void run() { showStatus(st); } });
            }
        });
    }

    private void showStatus(AdminUtil.Status st) {
        list.removeAllViews();
        if (!st.ok) { tvResult.setText("状态获取失败：" + st.error); return; }
        cbChat.setChecked(st.config.chatEnabled);
        cbSave.setChecked(st.config.saveToDisk);
        cbFilter.setChecked(st.config.filterOn);
        cbBlock.setChecked(st.config.blockOnHit);
        cbNew.setChecked(st.config.allowNewUser);
        for (final ChatUtil.Msg m : st.messages) {
            TextView row = new TextView(this);
            row.setText("#" + m.id + " " + m.user + "：" + m.text);
            row.setTextColor(0xFFF2F2F2);
            row.setPadding(0, 8, 0, 8);
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    run("删除", new Op() { public AdminUtil.Result run(String s, String t) { return AdminUtil.delete(s, t, m.id); } });
                    return true;
                }
            });
            list.addView(row);
        }
    }

    private void saveConfig() {
        final AdminUtil.Config c = new AdminUtil.Config();
        c.chatEnabled = cbChat.isChecked();
        c.saveToDisk = cbSave.isChecked();
        c.filterOn = cbFilter.isChecked();
        c.blockOnHit = cbBlock.isChecked();
        c.allowNewUser = cbNew.isChecked();
        run("保存配置", new Op() { public AdminUtil.Result run(String s, String t) { return AdminUtil.setConfig(s, t, c); } });
    }

    private void clear() {
        run("清空", new Op() { public AdminUtil.Result run(String s, String t) { return AdminUtil.clear(s, t); } });
    }

    private void announce() {
        final String text = etAnnounce.getText().toString().trim();
        if (text.isEmpty()) return;
        run("发布公告", new Op() { public AdminUtil.Result run(String s, String t) { return AdminUtil.announce(s, t, text); } });
    }

    private void ping() {
        run("自检", new Op() { public AdminUtil.Result run(String s, String t) { return AdminUtil.ping(s, t); } });
    }
}
