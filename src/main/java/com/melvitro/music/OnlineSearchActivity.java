package com.melvitro.music;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.DownloadUtil;
import com.melvitro.music.util.LibraryCache;
import com.melvitro.music.util.OnlineSearch;
import com.melvitro.music.util.TaskPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 搜索：本地曲库里的匹配，加上在线来源分批到达的结果（来源 / 试听说明）与各平台的搜索页。
 * 点可播放的结果交给播放服务；只能下载的结果存到「下载」，长按可播放的结果也可下载。
 */
public class OnlineSearchActivity extends Activity {
    public static final String EXTRA_QUERY = "query";
    private EditText etQuery;
    private TextView tvStatus;
    private LinearLayout list;
    private int seq;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_online_search);
        etQuery = findViewById(R.id.et_query);
        tvStatus = findViewById(R.id.tv_status);
        list = findViewById(R.id.list_container);
        findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { search(); }
        });
        etQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int id, KeyEvent e) { search(); return true; }
        });
        String q = getIntent().getStringExtra(EXTRA_QUERY);
        if (q != null && !q.trim().isEmpty()) { etQuery.setText(q); search(); }
    }

    private void search() {
        final String q = etQuery.getText().toString().trim();
        list.removeAllViews();
        if (q.isEmpty()) { tvStatus.setText("请输入歌名或歌手"); return; }
        final int my = ++seq;
        showLibrary(q);
        header(getString(R.string.group_online));
        final LinearLayout online = new LinearLayout(this);
        online.setOrientation(LinearLayout.VERTICAL);
        list.addView(online);
        tvStatus.setText("正在搜索…");
        OnlineSearch.searchFast(this, q, 30, new OnlineSearch.Sink() {
            @Override public void onMore(final List<OnlineSearch.Track> more, final boolean done) {
                runOnUiThread(new Runnable() { public void run() {
                    if (my != seq) return;
                    if (done) {
                        online.removeAllViews();
                        for (OnlineSearch.Track t : more) row(online, t);
                        for (OnlineSearch.Track t : OnlineSearch.platformEntries(q, null)) row(online, t);
                        tvStatus.setText("共 " + more.size() + " 条在线结果");
                    } else {
                        for (OnlineSearch.Track t : more) row(online, t);
                        tvStatus.setText("已找到 " + online.getChildCount() + " 条，继续搜索中…");
                    }
                } });
            }
        });
    }

    private void header(String s) {
        TextView h = new TextView(this);
        h.setText(s);
        h.setTextColor(0xFF1E96E6);
        h.setPadding(0, 16, 0, 4);
        list.addView(h);
    }

    private void showLibrary(String q) {
        List<Song> lib = LibraryCache.load(this);
        if (lib == null) return;
        String k = q.toLowerCase(Locale.ROOT);
        List<Song> hits = new ArrayList<>();
        for (Song s : lib)
            if ((s.displayTitle() + " " + s.displayArtist()).toLowerCase(Locale.ROOT).contains(k)) hits.add(s);
        if (hits.isEmpty()) return;
        header(getString(R.string.group_library));
        for (final Song s : hits) {
            View r = item(s.displayTitle(), s.displayArtist());
            r.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { play(s); }
            });
            list.addView(r);
        }
    }

    private View item(String title, String sub) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(0, 10, 0, 10);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(16);
        t.setTextColor(0xFFF2F2F2);
        TextView s = new TextView(this);
        s.setText(sub);
        s.setTextSize(12);
        s.setTextColor(0xFFB0B0B0);
        r.addView(t);
        r.addView(s);
        return r;
    }

    private void row(LinearLayout into, final OnlineSearch.Track t) {
        String sub = t.subtitle();
        sub += (sub.isEmpty() ? "" : " · ") + t.source + (t.playNote.isEmpty() ? "" : " · " + t.playNote);
        View r = item(t.title, sub);
        r.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (t.playable && !t.downloadOnly) {
                    Song s = new Song(t.audioUrl, t.title, t.artist, t.album, 0, 0, false);
                    s.artUrl = t.artUrl;
                    play(s);
                } else if (t.downloadOnly) {
                    download(t);
                } else if (t.link != null && !t.link.isEmpty()) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(t.link))); } catch (Exception ignored) {}
                }
            }
        });
        if (t.playable) r.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { download(t); return true; }
        });
        into.addView(r);
    }

    private void play(Song s) {
        PlayerService svc = PlayerService.get();
        if (svc == null) { tvStatus.setText("播放服务未启动"); return; }
        svc.playList(Collections.singletonList(s), 0);
        startActivity(new Intent(this, PlayerActivity.class));
    }

    private void download(final OnlineSearch.Track t) {
        tvStatus.setText("正在下载 " + t.title + "…");
        TaskPool.net(new Runnable() { public void run() {
            final DownloadUtil.Result r = DownloadUtil.download(getApplicationContext(), t.audioUrl,
                    t.artist.isEmpty() ? t.title : t.artist + " - " + t.title);
            runOnUiThread(new Runnable() { public void run() {
                tvStatus.setText(r.ok ? r.message + "，重新扫描后在本地曲库里播放" : r.message);
            } });
        } });
    }
}
