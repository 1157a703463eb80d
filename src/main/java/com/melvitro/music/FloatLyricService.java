/*
 * Shows the current lyric line in a draggable overlay window, kept alive by a foreground service.
 * onCreate sets up the notification, builds the window, registers one receiver for player-state
 * and style broadcasts, and starts refresh, which reposts itself every 400 ms on the main looper
 * and reads the line from PlayerService. Size, opacity, lock state and position live in PrefsUtil,
 * shared with the settings screen; that screen changes them and broadcasts ACTION_UPDATE so
 * applyStyle rereads them. Tapping the lyric shows a control bar that hides itself, and stopping
 * the service makes onDestroy remove the window, the receiver and the poll.
 */
package com.melvitro.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.Compat;
import com.melvitro.music.util.PrefsUtil;

/**
 * 桌面悬浮歌词服务（前台服务 + 悬浮窗）。
 *
 *  - 前台服务常驻通知，点击通知关闭悬浮歌词；
 *  - 歌词可拖动，锁定后不可拖动；
 *  - 点击歌词展开控制栏：锁定 / 设置 / 关闭；
 *  - 设置页调整透明度 / 大小后实时同步；
 *  - 监听播放状态广播刷新歌词，并定时轮询当前歌词。
 */
public class FloatLyricService extends Service {

    private static final String TAG = "FloatLyricService";
    private static final String CHANNEL_ID    = "float_lyric_channel";
    private static final int    NOTIFY_ID     = 2002;
    /**
     * Sent by the settings screen after each change; the receiver answers it with applyStyle
     * rather than a lyric refresh.
     */
    public static final String  ACTION_UPDATE = "com.melvitro.music.UPDATE_FLOAT";

    private WindowManager wm;
    /**
     * 外层容器：包住歌词 + 控制栏。
     * 悬浮窗口只贴这一个 View，控制栏通过 setVisibility 展开收起，
     * 窗口为 WRAP_CONTENT，随内容伸缩。
     */
    private LinearLayout rootView;
    private TextView tvLyric;
    private LinearLayout controlBar;
    private TextView btnLock;
    /**
     * Shared with the drag listener, which edits x and y in place and pushes them back with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Last text put on tvLyric; refresh compares against it so an unchanged line does not call
     * setText on every 400 ms poll.
     */
    private String lastText = "";
    /**
     * Mirrors the stored lock preference; applyStyle reads it back and toggleLock flips it, and
     * while true it blocks moves and position saves.
     */
    private boolean locked = false;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending auto-hide for the control bar, or null; kept so a newer show or an explicit hide
     * can cancel it.
     */
    private Runnable hideBarTask;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (i == null) return;
            // Any other action on the filter, here the player-state broadcast, leads to an
            // immediate lyric refresh.
            if (ACTION_UPDATE.equals(i.getAction())) applyStyle();
            else refresh();
        }
    };

    private final Runnable refreshTask = new Runnable() {
        @Override public void run() {
            refresh();
        }
    };

    /**
     * Started-only service; binding is not offered, so null is returned.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground on API 26+, because the notification is
        // built against CHANNEL_ID.
        createChannel();
        // 前台服务，避免被系统杀死
        try { startForeground(NOTIFY_ID, buildNotification()); }
        catch (Exception e) { Log.w(TAG, "前台服务启动失败"); }
        // The window is built before the receiver is registered and before refresh runs, because
        // both paths write to tvLyric.
        initWindow();
        IntentFilter f = new IntentFilter("com.melvitro.music.ACTION_STATE");
        f.addAction(ACTION_UPDATE);
        Compat.registerReceiverSafe(this, receiver, f);
        // The first refresh also starts the 400 ms polling loop.
        refresh();
    }

    // ════════════════════════════════════════
    // 通知
    // ════════════════════════════════════════
    private void createChannel() {
        // Channels exist only from API 26; minimum importance with no sound or badge keeps this
        // long-lived notification quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "悬浮歌词", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        // Tapping the notification sends ACTION_CLOSE back to this service instead of opening an
        // activity.
        b.setSmallIcon(R.drawable.ic_music_note)
         .setContentTitle("悬浮歌词")
         .setContentText("正在显示桌面歌词，点击关闭")
         .setContentIntent(contentPi())
         .setOngoing(false)
         .setOnlyAlertOnce(true);
        return b.build();
    }

    private PendingIntent contentPi() {
        Intent i = new Intent(this, FloatLyricService.class).setAction("ACTION_CLOSE");
        return PendingIntent.getService(this, 4001, i, Compat.piFlags());
    }

    /**
     * A notification tap arrives here as ACTION_CLOSE and stops the service without a restart; any
     * other start, including a null intent when the system recreates the service, returns
     * START_STICKY so it is brought back after being killed.
     */
    @Override public int onStartCommand(Intent i, int f, int id) {
        if (i != null && "ACTION_CLOSE".equals(i.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    // ════════════════════════════════════════
    // 悬浮窗
    // ════════════════════════════════════════
    private void initWindow() {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager there is nothing to show, so the service ends itself.
        if (wm == null) { stopSelf(); return; }

        // ── 外层容器：纵向排列，控制栏在歌词下方 ──
        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(dp(14), dp(8), dp(14), dp(8));
        rootView.setBackgroundResource(R.drawable.bg_float_lyric);

        // ── 第一行：当前播放歌词（居中） ──
        tvLyric = new TextView(this);
        tvLyric.setText("悬浮歌词已开启");
        tvLyric.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsUtil.getFloatSize(this));
        tvLyric.setMaxLines(2);
        tvLyric.setEllipsize(TextUtils.TruncateAt.END);
        tvLyric.setGravity(Gravity.CENTER);
        tvLyric.setTextColor(Color.WHITE);
        rootView.addView(tvLyric);

        // ── 第二行：点击歌词后动态展开的控制栏（默认隐藏） ──
        controlBar = new LinearLayout(this);
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        controlBar.setGravity(Gravity.CENTER);
        controlBar.setPadding(dp(6), dp(4), dp(6), dp(4));
        // GONE rather than INVISIBLE, so the WRAP_CONTENT window shrinks to the lyric alone while
        // the bar is hidden.
        controlBar.setVisibility(View.GONE);
        rootView.addView(controlBar);

        btnLock = new TextView(this);
        btnLock.setGravity(Gravity.CENTER);
        btnLock.setTextSize(17f);
        btnLock.setPadding(dp(12), dp(4), dp(12), dp(4));
        // Provisional; updateLockIcon sets 0.75 or 0.45 depending on the lock state.
        btnLock.setAlpha(0.55f);
        btnLock.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleLock();
            }
        });
        controlBar.addView(btnLock);

        // 设置按钮
        TextView btnSet = new TextView(this);
        btnSet.setGravity(Gravity.CENTER);
        btnSet.setTextSize(14f);
        btnSet.setTextColor(0xCCFFFFFF);
        btnSet.setPadding(dp(12), dp(4), dp(12), dp(4));
        btnSet.setAlpha(0.7f);
        btnSet.setText("\u2699");
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The bar is hidden first so it is not left open over the overlay while the
                // settings screen is in front.
                hideControlBar();
                openSettings();
            }
        });
        controlBar.addView(btnSet);

        TextView btnClose = new TextView(this);
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setTextSize(14f);
        btnClose.setTextColor(0xCCFFFFFF);
        btnClose.setPadding(dp(12), dp(4), dp(12), dp(4));
        btnClose.setAlpha(0.7f);
        btnClose.setText("\u2715");
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Stopping the service lets onDestroy remove the window and record the lyric as
                // switched off.
                stopSelf();
            }
        });
        controlBar.addView(btnClose);

        // 点击歌词 → 展开/收起控制栏
        tvLyric.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleControlBar();
            }
        });

        // TYPE_APPLICATION_OVERLAY is the overlay type from API 26; TYPE_PHONE is used before
        // that.
        int type = Build.VERSION.SDK_INT >= 26
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so keys and the soft keyboard stay with the app underneath, and not
        // touch-modal, so touches outside the window go to whatever lies below.
        params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are pixel offsets from the top-left corner, which is
        // what the drag code adds finger travel to.
        params.gravity = Gravity.TOP | Gravity.START;
        int x = PrefsUtil.getFloatX(this);
        int y = PrefsUtil.getFloatY(this);
        // A negative stored coordinate means no saved position, and the settings reset writes -1
        // for both. Either axis being negative puts the window at 20dp, 120dp, so a window saved
        // past the left or top edge also comes back at the default on the next start.
        if (x < 0 || y < 0) { params.x = dp(20); params.y = dp(120); }
        else                { params.x = x;       params.y = y; }

        try {
            // Adding can fail, for example when overlay permission is not granted; the service
            // then stops instead of running with no window.
            wm.addView(rootView, params);
        } catch (Exception e) {
            Log.w(TAG, "添加悬浮窗失败: " + e.getMessage());
            stopSelf();
            return;
        }
        // Stored size, opacity and lock are applied only once the window is attached; dragging is
        // wired after that.
        applyStyle();
        setupDrag();
    }

    /** 拖动：锁定状态下禁止拖动；抬起时保存位置 */
    private void setupDrag() {
        View.OnTouchListener drag = new View.OnTouchListener() {
            // dx, dy hold the raw screen point of the press and sx, sy the window position at that
            // moment. Each move sets the window to the start position plus the finger's total
            // travel, so rounding errors do not build up: a press at (100, 300) with the window at
            // (50, 200), moved to (130, 280), puts it at (80, 180).
            float dx, dy;
            int sx, sy;
            long downTime;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = e.getRawX(); dy = e.getRawY();
                        sx = params.x; sy = params.y;
                        downTime = System.currentTimeMillis();
                        // The lyric leaves the press to its own click handling, which keeps the stream.
                        return v != tvLyric;
                    case MotionEvent.ACTION_MOVE:
                        // While locked, moves are left unhandled and the window stays put.
                        if (locked) return false;
                        params.x = sx + (int) (e.getRawX() - dx);
                        params.y = sy + (int) (e.getRawY() - dy);
                        // updateViewLayout throws if the view is no longer attached; that move is
                        // then dropped.
                        try { wm.updateViewLayout(rootView, params); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        // While unlocked, the position is saved on every release, even when
                        // nothing moved.
                        if (!locked) {
                            PrefsUtil.setFloatX(FloatLyricService.this, params.x);
                            PrefsUtil.setFloatY(FloatLyricService.this, params.y);
                        }
                        // On the lyric, a release returns false so its own click handling can
                        // still call toggleControlBar. On the container, a release within 180 ms
                        // of the press is consumed, and longer presses are passed on.
                        if (v == tvLyric) return false;
                        // 按下时间很短时消费本次事件
                        return (System.currentTimeMillis() - downTime) < 180;
                }
                return false;
            }
        };
        // One listener instance, and so one set of press fields, serves both views. The
        // container's copy sees touches that no child takes, such as those on its padding.
        rootView.setOnTouchListener(drag);
        tvLyric.setOnTouchListener(drag);
    }

    /** 应用透明度/大小/锁定状态到 UI */
    private void applyStyle() {
        // The receiver can call this before the window exists; it returns early while the lyric
        // view is null.
        if (tvLyric == null) return;
        int size  = PrefsUtil.getFloatSize(this);
        int alpha = PrefsUtil.getFloatAlpha(this);
        tvLyric.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // Stored opacity is a percentage turned into a fraction and kept within 0.15..1: 60 gives
        // 0.6, while 5 would give 0.05 and is raised to 0.15.
        float a = Math.max(0.15f, Math.min(1f, alpha / 100f));
        // The text stays at full alpha; the fade comes from the container alpha set below, which
        // covers the background, the text and the bar together.
        tvLyric.setAlpha(1f);

        // Rereads the lock flag so a change made on the settings screen takes effect here.
        locked = PrefsUtil.isFloatLocked(this);
        if (rootView != null) rootView.setAlpha(a);
        updateLockIcon();
    }

    /** 切换控制栏展开/收起 */
    private void toggleControlBar() {
        if (controlBar == null) return;
        if (controlBar.getVisibility() == View.VISIBLE) {
            hideControlBar();
        } else {
            showControlBar();
        }
    }

    private void showControlBar() {
        if (controlBar == null) return;
        // Refreshes the icon first, in case the lock changed while the bar was hidden.
        updateLockIcon();
        controlBar.setVisibility(View.VISIBLE);
        // Cancels any earlier auto-hide, so only the newest 3.5 s timer can close the bar and
        // showing it again restarts the countdown.
        if (hideBarTask != null) uiHandler.removeCallbacks(hideBarTask);
        hideBarTask = new Runnable() {
            @Override public void run() {
                if (controlBar != null) controlBar.setVisibility(View.GONE);
            }
        };
        uiHandler.postDelayed(hideBarTask, 3500);
    }

    private void hideControlBar() {
        if (controlBar == null) return;
        controlBar.setVisibility(View.GONE);
        // An explicit hide also drops the pending timer, so it cannot fire later against a bar
        // shown again.
        if (hideBarTask != null) {
            uiHandler.removeCallbacks(hideBarTask);
            hideBarTask = null;
        }
    }

    private void toggleLock() {
        locked = !locked;
        // Persisted at once, because applyStyle rereads the preference and would otherwise restore
        // the old state.
        PrefsUtil.setFloatLocked(this, locked);
        updateLockIcon();
        Toast.makeText(this, locked ? "已锁定" : "已解锁，可拖动", Toast.LENGTH_SHORT).show();
        // Unlocking hides the bar after 400 ms. This delayed hide is separate from hideBarTask, so
        // showControlBar does not cancel it.
        if (!locked) {
            // 解锁后稍后自动收起控制栏
            uiHandler.postDelayed(new Runnable() {
                @Override public void run() { hideControlBar(); }
            }, 400);
        }
    }

    private void updateLockIcon() {
        if (btnLock == null) return;
        btnLock.setText(locked ? "🔐" : "🔑");
        btnLock.setAlpha(locked ? 0.75f : 0.45f);
    }

    /** 打开「歌词设置」页面（全局生效） */
    private void openSettings() {
        Intent i = new Intent(this, FloatLyricSettingsActivity.class);
        // A service has no activity task of its own, so the activity must be started in a new
        // task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    // ════════════════════════════════════════
    // 歌词刷新
    // ════════════════════════════════════════
    private void refresh() {
        PlayerService svc = PlayerService.get();
        // With no player instance, the overlay shows the idle text and keeps polling every 400 ms
        // until one appears.
        if (svc == null) {
            lastText = "暂无播放";
            tvLyric.setText(lastText);
            ui.removeCallbacks(refreshTask);
            ui.postDelayed(refreshTask, 400);
            return;
        }
        int pos  = svc.getPosition();
        // The lyric is looked up by the current playback position. An empty or null line falls
        // back to the song's display title, or to a no-lyrics message when no song is loaded.
        String l = svc.getCurrentLyricText(pos);
        if (l == null || l.isEmpty()) {
            Song s = svc.getCurrentSong();
            l = s != null ? s.displayTitle() : "暂无歌词";
        }
        if (!l.equals(lastText)) {
            lastText = l;
            tvLyric.setText(l);
        }
        // 只保留一个轮询任务，避免广播触发的刷新叠加
        ui.removeCallbacks(refreshTask);
        ui.postDelayed(refreshTask, 400);
    }

    private int dp(int v) {
        // Converts dp to pixels and truncates: at density 2.75, dp(14) gives 38.5 and becomes 38.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override public void onDestroy() {
        // Each teardown step has its own guard, so a missing window or an unregistered receiver
        // does not stop the steps after it.
        try { if (rootView != null && wm != null) wm.removeView(rootView); }
        catch (Exception ignored) {}
        try { unregisterReceiver(receiver); } catch (Exception ignored) {}
        // Records the lyric as off whenever onDestroy runs, whether the stop came from the bar,
        // the notification or the settings screen.
        PrefsUtil.setFloatLyricOn(this, false);
        // Stops the poll so refresh cannot keep writing to the removed view.
        ui.removeCallbacks(refreshTask);
        super.onDestroy();
    }
}
