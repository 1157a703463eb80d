package com.melvitro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvitro.music.model.Video;
import com.melvitro.music.util.HiddenVideos;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.TaskPool;
import com.melvitro.music.util.VideoCache;
import com.melvitro.music.util.VideoScanUtil;
import com.melvitro.music.util.VideoToAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频列表：先显示上次的缓存，再后台扫描（进度在状态行）；点一下播放，长按可隐藏或提取音频。
 * 界面在代码里搭建。
 */
public class VideoListActivity extends Activity {
    private TextView tvStatus;
    private LinearLayout list;
    private final List<Video> shown = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(PrefsUtil.getBgColor(this));
        root.addView(text(getString(R.string.title_video), 20, 0xFFF2F2F2));
        tvStatus = text("", 12, 0xFFB0B0B0);
        root.addView(tvStatus);
        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        List<Video> cached = VideoCache.load(this);
        if (cached != null) show(cached);
        scan();
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    private void scan() {
        tvStatus.setText("正在扫描视频…");
        TaskPool.io(new Runnable() { public void run() {
            VideoScanUtil.scanAll(getApplicationContext(), new VideoScanUtil.ScanCallback() {
                @Override public void onProgress(final String dir, final int count) {
                    runOnUiThread(new Runnable() { public void run() { tvStatus.setText(dir + " · 已找到 " + count + " 个"); } });
                }
                @Override public void onFinish(final List<Video> result) {
                    for (Video v : result) VideoScanUtil.enrich(v);
                    VideoCache.save(getApplicationContext(), result);
                    runOnUiThread(new Runnable() { public void run() { show(result); } });
                }
            });
        } });
    }

    private void show(List<Video> all) {
        shown.clear();
        for (Video v : all) if (!HiddenVideos.isHidden(this, v.path)) shown.add(v);
        tvStatus.setText("共 " + shown.size() + " 个视频");
        list.removeAllViews();
        for (int i = 0; i < shown.size(); i++) {
            final int idx = i;
            final Video v = shown.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, 12, 0, 12);
            row.addView(text(v.displayTitle(), 16, 0xFFF2F2F2));
            row.addView(text(VideoScanUtil.formatDuration(v.duration) + " · " + VideoScanUtil.formatSize(v.size)
                    + " · " + v.resolution(), 12, 0xFFB0B0B0));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    startActivity(new Intent(VideoListActivity.this, VideoPlayerActivity.class)
                            .putExtra("list", new ArrayList<>(shown)).putExtra("index", idx));
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View x) { menu(v); return true; }
            });
            list.addView(row);
        }
    }

    private void menu(final Video v) {
        new AlertDialog.Builder(this).setTitle(v.displayTitle())
                .setItems(new String[]{"隐藏这个视频", "提取音频"}, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (which == 0) {
                            HiddenVideos.hide(VideoListActivity.this, v.path);
                            show(new ArrayList<>(shown));
                        } else {
                            extract(v);
                        }
                    }
                }).show();
    }

    private void extract(final Video v) {
        tvStatus.setText("正在提取音频…");
        TaskPool.io(new Runnable() { public void run() {
            final VideoToAudio.Result r = VideoToAudio.extract(getApplicationContext(), v.path, v.displayTitle());
            runOnUiThread(new Runnable() { public void run() {
                tvStatus.setText(r.ok ? "已保存 " + r.displayName : "提取失败：" + r.message);
                new AlertDialog.Builder(VideoListActivity.this).setTitle(r.ok ? "提取成功" : "提取失败")
                        .setMessage(r.ok ? r.displayName + "\n" + r.path : r.message)
                        .setPositiveButton("知道了", null).show();
            } });
        } });
    }
}
