package com.melvitro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.AdManager;
import com.melvitro.music.util.CityIdDB;
import com.melvitro.music.util.CityManager;
import com.melvitro.music.util.LocationUtil;
import com.melvitro.music.util.WeatherSource;
import com.melvitro.music.util.WeatherSpeaker;
import com.melvitro.music.util.WeatherUtil;
import com.melvitro.music.view.WeatherIconView;
import com.melvitro.music.util.Compat;
import com.melvitro.music.util.GreetingUtil;
import com.melvitro.music.util.HiddenSongs;
import com.melvitro.music.util.LibraryCache;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.Privacy;
import com.melvitro.music.util.ScanUtil;
import com.melvitro.music.util.TaskPool;
import com.melvitro.music.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 主页：本地曲库（缓存 + 后台扫描）、搜索、迷你播放条与各功能入口。 */
public class MainActivity extends Activity {
    private static final int REQ_SETTINGS = 1, REQ_ARTIST = 2;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Song> all = new ArrayList<>();
    private final List<Song> shown = new ArrayList<>();
    private String artistFilter = "";
    private EditText etSearch;
    private TextView tvScan, tvEmpty;
    private View progress, miniBar;
    private ListView listView;
    private final SongAdapter adapter = new SongAdapter();

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (!"progress".equals(i.getStringExtra("event"))) updateMiniBar();
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        etSearch = findViewById(R.id.et_search);
        tvScan = findViewById(R.id.tv_scan_status);
        tvEmpty = findViewById(R.id.tv_empty);
        progress = findViewById(R.id.progress);
        miniBar = findViewById(R.id.mini_bar);
        listView = findViewById(R.id.list_container);
        listView.setAdapter(adapter);
        applyTheme();
        ((TextView) findViewById(R.id.notice_text)).setText(GreetingUtil.build(this));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) { play(pos); }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                confirmHide(shown.get(pos));
                return true;
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int id, android.view.KeyEvent e) {
                startActivity(new Intent(MainActivity.this, OnlineSearchActivity.class)
                        .putExtra(OnlineSearchActivity.EXTRA_QUERY, etSearch.getText().toString().trim()));
                return true;
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refreshList(); }
        });
        click(R.id.btn_settings, new Runnable() { public void run() {
            startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), REQ_SETTINGS); } });
        click(R.id.btn_ai, new Runnable() { public void run() {
            startActivity(new Intent(MainActivity.this, AiActivity.class)); } });
        click(R.id.btn_chat, new Runnable() { public void run() {
            startActivity(new Intent(MainActivity.this, ChatActivity.class)); } });
        click(R.id.btn_video, new Runnable() { public void run() {
            startActivity(new Intent(MainActivity.this, VideoListActivity.class)); } });
        click(R.id.btn_weather, new Runnable() { public void run() { refreshWeather(true); } });
        click(R.id.btn_artists, new Runnable() { public void run() {
            startActivityForResult(new Intent(MainActivity.this, ArtistListActivity.class), REQ_ARTIST); } });
        click(R.id.mini_bar, new Runnable() { public void run() {
            startActivity(new Intent(MainActivity.this, PlayerActivity.class)); } });
        click(R.id.mini_play, new Runnable() { public void run() {
            PlayerService s = PlayerService.get(); if (s != null) s.toggle(); } });
        click(R.id.mini_prev, new Runnable() { public void run() {
            PlayerService s = PlayerService.get(); if (s != null) s.playPrev(); } });
        click(R.id.mini_next, new Runnable() { public void run() {
            PlayerService s = PlayerService.get(); if (s != null) s.playNext(); } });

        startPlayerService();
        WeatherSpeaker.init(this, null);
        refreshWeather(false);
        if (!PrefsUtil.isFirstScanDone(this)) Privacy.check(this, null);
        List<Song> cached = LibraryCache.load(this);
        if (cached != null) all.addAll(cached);
        refreshList();
        scan();
    }

    private void click(int id, final Runnable r) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { r.run(); }
        });
    }

    private void applyTheme() {
        int bg = PrefsUtil.getBgColor(this);
        findViewById(R.id.root_main).setBackgroundColor(bg);
        getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(bg);
        ThemeUtil.applyTextAuto(this);
    }

    private void startPlayerService() {
        Intent i = new Intent(this, PlayerService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } catch (Exception ignored) {}
    }

    /** 天气：选中的城市，否则最近的定位；图标显示当前天气，showDetail 时弹出预报并朗读 */
    private void refreshWeather(final boolean showDetail) {
        if (!LocationUtil.hasPermission(this) && !LocationUtil.wasDenied(this)) LocationUtil.request(this);
        LocationUtil.Loc loc = CityManager.resolve(this, LocationUtil.get(this, false));
        if (!loc.valid() && !CityManager.all(this).isEmpty()) {
            CityManager.Item c = CityManager.all(this).get(0);
            loc.lat = c.lat; loc.lon = c.lon; loc.name = c.name;
        }
        if (!loc.valid()) { if (showDetail) chooseCity(); return; }
        final LocationUtil.Loc place = loc;
        final Context app = getApplicationContext();
        TaskPool.net(new Runnable() {
            @Override public void run() {
                final WeatherUtil.Weather w = WeatherSource.get(app, place.lat, place.lon, false);
                if (w.cityName == null || w.cityName.isEmpty()) w.cityName = place.name.isEmpty() ? LocationUtil.describe(place) : place.name;
                ui.post(new Runnable() { public void run() { showWeather(w, showDetail); } });
            }
        });
    }

    private void showWeather(WeatherUtil.Weather w, boolean showDetail) {
        if (w.ok) ((WeatherIconView) findViewById(R.id.weather_icon)).setCode(w.now.code);
        if (!showDetail || isFinishing()) return;
        StringBuilder sb = new StringBuilder();
        if (w.ok) {
            sb.append("现在 ").append(w.now.text).append(" ").append(Math.round(w.now.temp)).append("°  湿度 ")
              .append(w.now.humidity).append("%  风速 ").append(Math.round(w.now.wind)).append(" km/h\n");
            for (int i = 0; i < Math.min(7, w.days.size()); i++) {
                WeatherUtil.Day d = w.days.get(i);
                sb.append("\n").append(d.weekday).append("  ").append(d.text).append("  ")
                  .append(Math.round(d.min)).append("~").append(Math.round(d.max)).append("°");
            }
            if (!w.staleNote.isEmpty()) sb.append("\n\n").append(w.staleNote);
            WeatherSpeaker.speak(w);
        } else {
            sb.append(w.error);
        }
        new AlertDialog.Builder(this).setTitle(w.cityName + (w.ok ? " · " + w.sourceName : ""))
                .setMessage(sb.toString())
                .setPositiveButton("换城市", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { chooseCity(); }
                })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { WeatherSpeaker.stop(); }
                })
                .show();
    }

    /** 输入城市名，选中后作为当前城市（留空则回到自动定位） */
    private void chooseCity() {
        final EditText et = new EditText(this);
        et.setHint("城市名，如 杭州；留空用定位");
        new AlertDialog.Builder(this).setTitle("选择城市").setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        String q = et.getText().toString().trim();
                        if (q.isEmpty()) { CityManager.setCurrent(MainActivity.this, ""); refreshWeather(true); return; }
                        List<CityIdDB.City> hits = CityIdDB.search(q, 1);
                        if (hits.isEmpty()) { android.widget.Toast.makeText(MainActivity.this, "没有找到这个城市", android.widget.Toast.LENGTH_SHORT).show(); return; }
                        CityManager.add(MainActivity.this, hits.get(0));
                        CityManager.setCurrent(MainActivity.this, hits.get(0).name);
                        refreshWeather(true);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != LocationUtil.REQ_LOCATION) return;
        if (res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) refreshWeather(false);
        else LocationUtil.markDenied(this);
    }

    /** 后台全盘扫描，进度写在 tv_scan_status，结果存入 LibraryCache 供下次启动 */
    private void scan() {
        progress.setVisibility(View.VISIBLE);
        tvScan.setText("正在扫描本地音乐…");
        final Context app = getApplicationContext();
        TaskPool.io(new Runnable() {
            @Override public void run() {
                ScanUtil.scanAll(app, new ScanUtil.ScanCallback() {
                    @Override public void onProgress(final String dir, final int count) {
                        ui.post(new Runnable() { public void run() { tvScan.setText(dir + " · 已找到 " + count + " 首"); } });
                    }
                    @Override public void onFinish(final List<Song> result) {
                        LibraryCache.save(app, result);
                        PrefsUtil.setFirstScanDone(app, true);
                        ui.post(new Runnable() {
                            public void run() {
                                all.clear();
                                all.addAll(result);
                                progress.setVisibility(View.GONE);
                                tvScan.setText("共 " + result.size() + " 首");
                                refreshList();
                            }
                        });
                    }
                });
            }
        });
    }

    /** 加密过滤、隐藏、歌手筛选与搜索词依次作用于曲库 */
    private void refreshList() {
        String q = etSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Song s : ScanUtil.filterEncrypted(this, all)) {
            if (HiddenSongs.isHidden(this, s.path)) continue;
            if (!artistFilter.isEmpty() && !s.displayArtist().equals(artistFilter)) continue;
            if (!q.isEmpty() && !(s.displayTitle() + " " + s.displayArtist() + " " + (s.album == null ? "" : s.album))
                    .toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(s);
        }
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void confirmHide(final Song s) {
        new AlertDialog.Builder(this)
                .setTitle("隐藏歌曲")
                .setMessage("从列表中隐藏「" + s.displayTitle() + "」？\n可在 设置 → 恢复已隐藏歌曲 找回。")
                .setPositiveButton("隐藏", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        HiddenSongs.hide(MainActivity.this, s.path);
                        refreshList();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 把当前列表交给播放服务并打开播放页（服务刚启动时稍等它就绪） */
    private void play(final int pos) {
        final ArrayList<Song> list = new ArrayList<>(shown);
        PlayerService s = PlayerService.get();
        if (s == null) {
            startPlayerService();
            final long until = System.currentTimeMillis() + 3000;
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    PlayerService s2 = PlayerService.get();
                    if (s2 != null) { s2.playList(list, pos); openPlayer(); }
                    else if (System.currentTimeMillis() < until) ui.postDelayed(this, 100);
                }
            }, 100);
            return;
        }
        s.playList(list, pos);
        openPlayer();
    }

    private void openPlayer() {
        startActivity(new Intent(this, PlayerActivity.class));
    }

    private void updateMiniBar() {
        PlayerService s = PlayerService.get();
        Song cur = s == null ? null : s.getCurrentSong();
        miniBar.setVisibility(cur == null ? View.GONE : View.VISIBLE);
        if (cur == null) return;
        ((TextView) findViewById(R.id.mini_title)).setText(cur.displayTitle());
        ((TextView) findViewById(R.id.mini_artist)).setText(cur.displayArtist());
        ((ImageView) findViewById(R.id.mini_play)).setImageResource(s.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    @Override protected void onResume() {
        super.onResume();
        Compat.registerReceiverSafe(this, stateReceiver, new IntentFilter(PlayerService.ACTION_STATE));
        updateMiniBar();
        ui.post(bannerPoll);
    }

    /** 横幅：首次只会触发加载，素材到了要再挂一次；显示中的横幅在 refreshBanner 后重挂 */
    private final Runnable bannerPoll = new Runnable() {
        @Override public void run() {
            LinearLayout box = findViewById(R.id.ad_banner_box);
            if (box.getVisibility() != View.VISIBLE || AdManager.takeBannerDirty()) AdManager.attachBanner(MainActivity.this, box);
            // 5 s: a load without fill gives up after about 9.5 s, so at most two run at once
            ui.postDelayed(this, 5000);
        }
    };

    @Override protected void onPause() {
        ui.removeCallbacks(bannerPoll);
        try { unregisterReceiver(stateReceiver); } catch (Exception ignored) {}
        super.onPause();
    }

    /** 退出 APP 时的插屏（默认广告模式）；没有广告可展示时立即退出 */
    @Override public void onBackPressed() {
        AdManager.tryInterstitial(this, PrefsUtil.AD_MODE_EXIT, new Runnable() { public void run() { finish(); } });
    }

    @Override protected void onDestroy() {
        WeatherSpeaker.shutdown();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        boolean ok = res == RESULT_OK && data != null;
        if (req == REQ_SETTINGS) {
            // 设置页可能恢复了隐藏歌曲而不带结果，回来总要刷新
            if (ok && data.getBooleanExtra("theme", false)) applyTheme();
            if (ok && data.getBooleanExtra("rescan", false)) scan();
            refreshList();
        } else if (req == REQ_ARTIST && ok) {
            String a = data.getStringExtra(ArtistListActivity.EXTRA_ARTIST);
            artistFilter = a == null ? "" : a;
            refreshList();
        }
    }

    private class SongAdapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int p) { return shown.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View v, ViewGroup parent) {
            if (v == null) v = getLayoutInflater().inflate(R.layout.item_song, parent, false);
            Song s = shown.get(p);
            ((TextView) v.findViewById(R.id.tv_num)).setText(String.valueOf(p + 1));
            ((TextView) v.findViewById(R.id.tv_title)).setText(s.displayTitle());
            ((TextView) v.findViewById(R.id.tv_artist)).setText(s.displayArtist());
            ((TextView) v.findViewById(R.id.tv_duration)).setText(ScanUtil.formatDuration(s.duration));
            v.findViewById(R.id.iv_lock).setVisibility(s.encrypted ? View.VISIBLE : View.GONE);
            return v;
        }
    }
}
