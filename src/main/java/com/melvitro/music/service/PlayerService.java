package com.melvitro.music.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melvitro.music.NotifyLyricSettingsActivity;
import com.melvitro.music.PlayerActivity;
import com.melvitro.music.R;
import com.melvitro.music.model.LyricLine;
import com.melvitro.music.model.Song;
import com.melvitro.music.util.AudioDecodeUtil;
import com.melvitro.music.util.AudioPathFix;
import com.melvitro.music.util.Compat;
import com.melvitro.music.util.DecryptUtil;
import com.melvitro.music.util.EncryptedGuide;
import com.melvitro.music.util.EqualizerUtil;
import com.melvitro.music.util.LrcUtil;
import com.melvitro.music.util.MediaSessionHelper;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.SoundEnhancer;
import com.melvitro.music.util.TaskPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 播放核心（前台服务）：一个播放队列、一个 MediaPlayer。
 * 状态以应用内广播 com.melvitro.music.ACTION_STATE 发出：event（progress/meta/prepared/play/pause/complete/error）
 * 以及 position、duration；播放中每 500ms 一次 progress。
 */
public class PlayerService extends Service {
    public static final String ACTION_STATE = "com.melvitro.music.ACTION_STATE";
    public static final int MODE_SEQUENCE = 0, MODE_REPEAT_ONE = 1, MODE_SHUFFLE = 2;
    private static final String CHANNEL_ID = "player_channel";
    private static final int NOTIFY_ID = 2001;

    private static volatile PlayerService instance;

    public static PlayerService get() { return instance; }

    private final Handler h = new Handler(Looper.getMainLooper());
    private final List<Song> queue = new ArrayList<>();
    private final Random rnd = new Random();
    private int index = -1;
    private int mode = MODE_SEQUENCE;
    private MediaPlayer mp;
    private boolean prepared;
    private List<LyricLine> lyrics;
    private String lastLine = "";
    private String notifyLine;
    private long sleepAt;
    private Bitmap art;
    private MediaSessionHelper session;
    /** 当前歌曲的解码说明（转码 / 加密说明），随状态广播带给播放页 */
    private String detail;
    /** 当前歌曲已打开失败（已发过 error 广播） */
    private boolean failed;

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!isPlaying()) return;
            int pos = getPosition();
            broadcast("progress");
            String line = getCurrentLyricText(pos);
            if (!line.equals(lastLine)) { lastLine = line; refreshNotification(); }
            h.postDelayed(this, 500);
        }
    };

    private final Runnable sleepTask = new Runnable() {
        @Override public void run() {
            sleepAt = 0;
            if (isPlaying()) pause();
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIFY_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIFY_ID, buildNotification());
        } catch (Exception ignored) {}
        session = new MediaSessionHelper(this, "TRMusic", new MediaSessionHelper.Callback() {
            @Override public void onPlay() { if (!isPlaying()) toggle(); }
            @Override public void onPause() { if (isPlaying()) toggle(); }
            @Override public void onStop() { if (isPlaying()) toggle(); }
            @Override public void onSkipNext() { playNext(); }
            @Override public void onSkipPrev() { playPrev(); }
            @Override public void onSeekTo(long pos) { seekTo((int) pos); }
        });
        session.setActive(true);
        // 恢复上次播放的歌曲与进度（不自动开始）
        String last = PrefsUtil.getLastPath(this);
        if (last != null && new File(last).exists()) {
            File f = new File(last);
            Song s = new Song(last, f.getName().replaceFirst("\\.[^.]+$", ""), "", "", 0, f.length(), false);
            queue.add(s);
            open(0, PrefsUtil.getLastPos(this), false);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override public void onDestroy() {
        h.removeCallbacksAndMessages(null);
        Song s = getCurrentSong();
        if (s != null) PrefsUtil.saveLast(this, s.path, getPosition());
        releasePlayer();
        session.release();
        instance = null;
        super.onDestroy();
    }

    // ===== 队列与切歌 =====

    /** 播放列表中的第 idx 首（替换当前队列） */
    public void playList(List<Song> list, int idx) {
        if (list == null || list.isEmpty()) return;
        queue.clear();
        queue.addAll(list);
        open(Math.max(0, Math.min(idx, list.size() - 1)), 0, true);
    }

    public void playNext() { if (!queue.isEmpty()) open(step(1), 0, true); }

    public void playPrev() { if (!queue.isEmpty()) open(step(-1), 0, true); }

    private int step(int dir) {
        int n = queue.size();
        if (mode == MODE_SHUFFLE && n > 1) {
            int r = rnd.nextInt(n - 1);
            return r >= index ? r + 1 : r;
        }
        return ((index + dir) % n + n) % n;
    }

    /** 0 顺序 → 1 单曲循环 → 2 随机 → 0 */
    public int nextMode() { mode = (mode + 1) % 3; return mode; }

    public int getPlayMode() { return mode; }

    public boolean hasFailed() { return failed; }

    public String getDetail() { return detail; }

    public Song getCurrentSong() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }

    private void open(int i, final int startPos, final boolean autoplay) {
        releasePlayer();
        index = i;
        final Song s = queue.get(i);
        lyrics = null;
        lastLine = "";
        art = null;
        detail = null;
        failed = false;
        broadcast("meta");
        loadLyrics(s);
        PrefsUtil.saveLast(this, s.path, startPos);
        session.updateMetadata(s.displayTitle(), s.displayArtist(), s.album, s.duration, null);
        refreshNotification();
        String ext = DecryptUtil.extOf(s.path);
        if (s.encrypted || EncryptedGuide.isEncrypted(ext)) {
            // 平台加密格式：不尝试播放，给出对应平台的说明
            EncryptedGuide.Info g = EncryptedGuide.get(ext);
            detail = g != null ? g.detail : "这首歌是加密格式，需要在原平台客户端里播放";
            broadcast("error");
            return;
        }
        openPath(s, s.path, startPos, autoplay);
    }

    /** 用 MediaPlayer 打开 path；原文件打不开时交给 AudioDecodeUtil 找可播放的替身 */
    private void openPath(final Song s, final String path, final int startPos, final boolean autoplay) {
        final boolean original = path.equals(s.path);
        final MediaPlayer p = new MediaPlayer();
        mp = p;
        try {
            p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            p.setDataSource(path);
            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer m) {
                    if (m != mp) return;
                    prepared = true;
                    if (startPos > 0) m.seekTo(startPos);
                    AudioPathFix.prepareEffectsBeforeStart(PlayerService.this, m.getAudioSessionId(),
                            AudioPathFix.isBluetoothA2dp(PlayerService.this));
                    broadcast("prepared");
                    if (autoplay) start();
                }
            });
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer m) { if (m == mp) onComplete(); }
            });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer m, int what, int extra) {
                    if (m != mp) return true;
                    prepared = false;
                    if (original) decode(s, startPos, autoplay); else broadcast("error");
                    return true;
                }
            });
            p.prepareAsync();
        } catch (Exception e) {
            if (original) decode(s, startPos, autoplay); else broadcast("error");
        }
    }

    private void decode(final Song s, final int startPos, final boolean autoplay) {
        TaskPool.io(new Runnable() {
            @Override public void run() {
                final AudioDecodeUtil.Result r = AudioDecodeUtil.resolve(getApplicationContext(), s.path);
                h.post(new Runnable() {
                    @Override public void run() {
                        if (s != getCurrentSong()) return;
                        detail = r.strategy + "：" + r.detail;
                        if (r.ok && r.path != null && !r.path.equals(s.path)) {
                            releasePlayer();
                            openPath(s, r.path, startPos, autoplay);
                        } else {
                            broadcast("error");
                        }
                    }
                });
            }
        });
    }

    private void onComplete() {
        h.removeCallbacks(ticker);
        broadcast("complete");
        if (mode == MODE_REPEAT_ONE) open(index, 0, true);
        else if (mode == MODE_SHUFFLE || index + 1 < queue.size()) playNext();
        else { session.updateState(Compat.PS_STATE_STOPPED, 0); refreshNotification(); }
    }

    private void loadLyrics(final Song s) {
        TaskPool.io(new Runnable() {
            @Override public void run() {
                final List<LyricLine> l = LrcUtil.getLyric(getApplicationContext(), s);
                h.post(new Runnable() {
                    @Override public void run() { if (s == getCurrentSong() && lyrics == null) lyrics = l; }
                });
            }
        });
    }

    private void releasePlayer() {
        h.removeCallbacks(ticker);
        AudioPathFix.cancelFadeIn();
        prepared = false;
        if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
        // 音效随旧会话释放，下一首出声前会附着到新会话
        EqualizerUtil.release();
    }

    // ===== 播放控制 =====

    public void toggle() {
        if (mp == null) { if (getCurrentSong() != null) open(index, 0, true); return; }
        if (!prepared) return;
        if (mp.isPlaying()) pause(); else start();
    }

    private void start() {
        AudioPathFix.startWithFadeIn(h, mp, 1f);
        session.updateState(Compat.PS_STATE_PLAYING, getPosition());
        broadcast("play");
        refreshNotification();
        h.removeCallbacks(ticker);
        h.postDelayed(ticker, 500);
    }

    private void pause() {
        AudioPathFix.cancelFadeIn();
        mp.pause();
        h.removeCallbacks(ticker);
        PrefsUtil.saveLast(this, getCurrentSong().path, getPosition());
        session.updateState(Compat.PS_STATE_PAUSED, getPosition());
        broadcast("pause");
        refreshNotification();
    }

    public void seekTo(int ms) {
        if (!prepared) return;
        mp.seekTo(ms);
        broadcast("progress");
    }

    public boolean isPlaying() { return prepared && mp != null && mp.isPlaying(); }

    public int getPosition() { return prepared ? mp.getCurrentPosition() : 0; }

    public int getDuration() {
        if (prepared) return mp.getDuration();
        Song s = getCurrentSong();
        return s == null ? 0 : (int) s.duration;
    }

    // ===== 歌词 =====

    public void setLyrics(List<LyricLine> l) { lyrics = l; lastLine = ""; }

    public List<LyricLine> getLyrics() { return lyrics; }

    public String getCurrentLyricText(int posMs) {
        List<LyricLine> l = lyrics;
        if (l == null || l.isEmpty()) return "";
        int i = LrcUtil.findLineIndex(l, posMs);
        return i < 0 || i >= l.size() || l.get(i).text == null ? "" : l.get(i).text;
    }

    // ===== 定时停止 =====

    /** minutes 为 0 时取消 */
    public void setSleepTimer(int minutes) {
        h.removeCallbacks(sleepTask);
        sleepAt = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0;
        if (minutes > 0) h.postDelayed(sleepTask, minutes * 60000L);
    }

    public long getSleepRemainMs() { return sleepAt > 0 ? Math.max(0, sleepAt - System.currentTimeMillis()) : 0; }

    // ===== 音效 =====

    private int sessionId() { return mp != null ? mp.getAudioSessionId() : 0; }

    public void applyEnhancer(int preset) {
        PrefsUtil.setEnhancerPreset(this, preset);
        SoundEnhancer.apply(preset);
        if (preset > 0 && sessionId() > 0) SoundEnhancer.attach(sessionId());
    }

    public void applyEnhancerCustom(int gain, int bass, int treble, int wide) {
        PrefsUtil.setEnhGain(this, gain);
        PrefsUtil.setEnhBass(this, bass);
        PrefsUtil.setEnhTreble(this, treble);
        PrefsUtil.setEnhWide(this, wide);
        PrefsUtil.setEnhancerPreset(this, SoundEnhancer.P_CUSTOM);
        SoundEnhancer.applyCustom(gain, bass, treble, wide);
        if (sessionId() > 0) SoundEnhancer.attach(sessionId());
    }

    public int getEqPreset() { return PrefsUtil.getEqPreset(this); }

    public void applyEqPreset(int preset) {
        PrefsUtil.setEqPreset(this, preset);
        if (sessionId() > 0) EqualizerUtil.remember(sessionId());
        EqualizerUtil.apply(preset);
    }

    /** 播放页算好的封面（不回收，它仍在页面上显示） */
    public void setArt(Bitmap bmp) {
        art = bmp;
        Song s = getCurrentSong();
        if (s != null) session.updateMetadata(s.displayTitle(), s.displayArtist(), s.album, getDuration(), bmp);
        refreshNotification();
    }

    // ===== 广播与通知 =====

    private void broadcast(String event) {
        Intent i = new Intent(ACTION_STATE);
        i.setPackage(getPackageName());
        i.putExtra("event", event);
        if ("error".equals(event)) failed = true;
        i.putExtra("position", getPosition());
        i.putExtra("duration", getDuration());
        if (detail != null) i.putExtra("detail", detail);
        sendBroadcast(i);
    }

    public void refreshNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFY_ID, buildNotification());
    }

    private Notification buildNotification() {
        Song s = getCurrentSong();
        // 通知栏歌词锁定时保持当前这一行，不随播放切换
        if (!PrefsUtil.isNotifyLocked(this) || notifyLine == null) notifyLine = getCurrentLyricText(getPosition());
        String line = notifyLine;
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_music_note)
         .setContentTitle(s == null ? getString(R.string.app_name) : s.displayTitle() + " - " + s.displayArtist())
         .setContentText(line.isEmpty() ? (isPlaying() ? "正在播放" : "已暂停") : line)
         .setContentIntent(PendingIntent.getActivity(this, 2101, new Intent(this, PlayerActivity.class), Compat.piFlags()))
         .addAction(new Notification.Action.Builder(null, "歌词样式", PendingIntent.getActivity(this, 2102,
                 new Intent(this, NotifyLyricSettingsActivity.class), Compat.piFlags())).build())
         .setOngoing(isPlaying())
         .setOnlyAlertOnce(true);
        if (art != null) b.setLargeIcon(art);
        if (!line.isEmpty()) {
            // 通知栏歌词：字号、透明度来自「通知栏歌词设置」
            android.widget.RemoteViews rv = new android.widget.RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
            rv.setTextViewText(android.R.id.text1, line);
            rv.setTextViewTextSize(android.R.id.text1, android.util.TypedValue.COMPLEX_UNIT_SP, PrefsUtil.getNotifySize(this));
            rv.setTextColor(android.R.id.text1, Math.round(PrefsUtil.getNotifyAlpha(this) * 2.55f) << 24 | 0xFFFFFF);
            b.setCustomBigContentView(rv);
        }
        return b.build();
    }
}
