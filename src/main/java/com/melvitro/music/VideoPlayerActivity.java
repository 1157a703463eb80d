/*
 * Runs a full-screen video player for a list of Video items passed in the launching intent,
 * building its whole view tree in code and playing through a MediaPlayer drawn on a SurfaceView.
 * Playback follows the surface lifecycle: surfaceCreated calls prepare, which resolves a playback
 * plan through VideoPlaybackResolver and opens the player asynchronously, then onPrepared sizes
 * the surface, applies the speed, does any pending seek and starts unless the user paused. A
 * player error tries one fallback plan before a dialog explains the format problem, and completion
 * or the prev/next buttons move through the list with wraparound via playOffset. Shared flags such
 * as prepared, userPaused, surfaceReady, triedFallback and seekTarget coordinate these callbacks,
 * while a main-thread Handler refreshes progress every 500 ms and auto-hides the control bars.
 */
package com.melvitro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.model.Video;
import com.melvitro.music.util.VideoFormatUtil;
import com.melvitro.music.util.VideoPlaybackResolver;
import com.melvitro.music.util.VideoScanUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the surface callback and as the prepared, completion and error listener of every
 * MediaPlayer it creates, so all player and surface events arrive on this activity's own methods.
 */
public class VideoPlayerActivity extends Activity
        implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "VideoPlayer";
    /**
     * Milliseconds after the last interaction before hideRunner hides both bars; resetHideTimer
     * schedules it.
     */
    private static final long HIDE_DELAY = 3500L;
    // 播放倍速档位（下标 2 = 1.0 正常）
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    private TextView tvTitle, tvSpeed, tvCur, tvTotal, tvHint;
    private ImageView btnPlay, btnBack, btnLock, btnPrev, btnNext;
    private SeekBar seekBar;
    private LinearLayout overlayTop, overlayBottom, loadingBox;
    private SurfaceView surface;

    /**
     * Null from releasePlayer until the next successful prepare; most callers also check prepared,
     * because duration, seek and start only make sense after onPrepared.
     */
    private MediaPlayer player;
    private SurfaceHolder holder;

    // 播放数据
    private List<Video> list = new ArrayList<>();
    /**
     * Position of current in list; onCreate and playOffset keep it in range.
     */
    private int index = 0;
    private Video current;
    /**
     * Released through VideoPlaybackResolver.release whenever it is replaced, and again in
     * onDestroy.
     */
    private VideoPlaybackResolver.Plan plan;   // 当前用的播放方案
    private boolean hiddenAtDown = false;       // 按下时控制栏是否隐藏
    private boolean triedFallback = false;     // 当前视频是否已尝试过备用方案
    /**
     * True only between onPrepared and the next releasePlayer.
     */
    private boolean prepared = false;
    /**
     * Set only by togglePlay and cleared when another item is chosen; onPrepared and
     * surfaceCreated start playback on their own unless it is true.
     */
    private boolean userPaused = false;
    /**
     * prepare needs the holder's surface, so when this is false playOffset and onError leave
     * preparation to surfaceCreated.
     */
    private boolean surfaceReady = false;
    /**
     * Millisecond target built up by a horizontal drag; -1 means no seek is pending.
     */
    private int seekTarget = -1;
    private int speedIdx = 2;                   // SPEEDS[2] = 1.0x
    private boolean locked = false;             // 屏幕方向锁定

    /**
     * Every runnable here runs on the main thread, so it can touch views and the player directly;
     * onDestroy removes both.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Only hides the bars; unlike hideControls it does not cancel anything, because it is itself
     * the pending callback.
     */
    private final Runnable hideRunner = new Runnable() {
        public void run() {
            overlayTop.setVisibility(View.GONE);
            overlayBottom.setVisibility(View.GONE);
        }
    };

    /**
     * Once started by onPrepared it reposts itself every 500 ms until onDestroy removes it;
     * updateProgress returns early while nothing is prepared or the thumb is being dragged.
     */
    private final Runnable progressRunner = new Runnable() {
        public void run() {
            updateProgress();
            ui.postDelayed(this, 500);
        }
    };

    /**
     * True while the seek bar thumb is held, so updateProgress does not pull the thumb away from
     * the finger.
     */
    private boolean seeking = false;
    /**
     * Built in setupGesture after buildUI; the root touch listener checks it for null.
     */
    private GestureDetector gesture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        @SuppressWarnings("unchecked")
        Serializable s = getIntent().getSerializableExtra("list");
        // Only an ArrayList extra replaces the empty default; anything else leaves the list empty
        // so the activity finishes below. The element type is not checked.
        if (s instanceof ArrayList) {
            list = (List<Video>) s;
        }
        index = getIntent().getIntExtra("index", 0);
        if (list.isEmpty()) {
            finish();
            return;
        }
        // An out-of-range index plays the first item instead of closing, e.g. index 7 on a 3-item
        // list becomes 0.
        if (index < 0 || index >= list.size()) {
            index = 0;
        }
        current = list.get(index);

        // 跟随系统自动旋转（关闭锁定后可横竖自适应）
        applyOrientation();

        // current must be set first because the title bar reads it; playback does not start here
        // but when surfaceCreated fires and calls prepare.
        buildUI();
        setupGesture();
    }

    // ================= UI 构建 =================
    private void buildUI() {
        // Children are stacked in the order they are added, so the surface is at the bottom and
        // the two control bars are drawn on top of everything.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        // 用 SurfaceView 直接显示视频帧。
        // 画面缩放/居中由 adjustSurface() 在加载完成后修改本 View 的 LayoutParams 实现。
        surface = new SurfaceView(this);
        holder = surface.getHolder();
        // Registering this activity makes surfaceCreated and surfaceDestroyed drive preparing and
        // pausing.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // 铺满画面的空白层（不可点击，触摸由根布局处理）
        View catcher = new View(this);
        catcher.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(catcher);

        // 加载中
        loadingBox = new LinearLayout(this);
        loadingBox.setOrientation(LinearLayout.VERTICAL);
        loadingBox.setGravity(Gravity.CENTER);
        loadingBox.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ProgressBar pb = new ProgressBar(this);
        loadingBox.addView(pb);
        TextView l = new TextView(this);
        l.setText("加载中…");
        l.setTextColor(0xAAFFFFFF);
        l.setTextSize(13);
        l.setPadding(0, dp(10), 0, 0);
        loadingBox.addView(l);
        root.addView(loadingBox);

        // 提示气泡
        tvHint = new TextView(this);
        tvHint.setTextColor(0xFFFFFFFF);
        tvHint.setTextSize(15);
        tvHint.setGravity(Gravity.CENTER);
        tvHint.setPadding(dp(20), dp(10), dp(20), dp(10));
        tvHint.setBackgroundDrawable(makeRoundBg(0xCC000000, dp(8)));
        tvHint.setVisibility(View.GONE);
        tvHint.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(tvHint);

        // 顶部控制栏
        overlayTop = new LinearLayout(this);
        overlayTop.setOrientation(LinearLayout.HORIZONTAL);
        overlayTop.setGravity(Gravity.CENTER_VERTICAL);
        overlayTop.setPadding(dp(10), dp(8), dp(10), dp(8));
        overlayTop.setBackgroundColor(0x99000000);

        btnBack = new ImageView(this);
        btnBack.setImageResource(R.drawable.ic_back);
        btnBack.setColorFilter(Color.WHITE);
        btnBack.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(38)));
        btnBack.setPadding(dp(8), dp(8), dp(8), dp(8));
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        overlayTop.addView(btnBack);

        tvTitle = new TextView(this);
        tvTitle.setText(current != null ? current.displayTitle() : "");
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(15);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all space left between the back and lock
        // buttons, so a long title is cut with an ellipsis instead of pushing the lock button out.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.setMarginStart(dp(10));
        tvTitle.setLayoutParams(tp);
        overlayTop.addView(tvTitle);

        btnLock = new ImageView(this);
        btnLock.setImageResource(R.drawable.ic_lock_open);
        btnLock.setColorFilter(Color.WHITE);
        btnLock.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(38)));
        btnLock.setPadding(dp(8), dp(8), dp(8), dp(8));
        btnLock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { toggleLock(); }
        });
        overlayTop.addView(btnLock);

        root.addView(overlayTop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // 底部控制栏
        overlayBottom = new LinearLayout(this);
        overlayBottom.setOrientation(LinearLayout.VERTICAL);
        overlayBottom.setBackgroundColor(0x99000000);
        overlayBottom.setPadding(dp(14), dp(8), dp(14), dp(12));

        // 进度条
        LinearLayout seekRow = new LinearLayout(this);
        seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        tvCur = new TextView(this);
        tvCur.setText("00:00");
        tvCur.setTextColor(Color.WHITE);
        tvCur.setTextSize(12);
        tvCur.setWidth(dp(52));
        seekRow.addView(tvCur);
        seekBar = new SeekBar(this);
        // Progress is in thousandths of the duration, e.g. progress 250 on a 200000 ms video means
        // 50000 ms.
        seekBar.setMax(1000);
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean f) {
                // Only changes made by the user's finger relabel the time; programmatic
                // setProgress calls from updateProgress leave the label to updateProgress.
                if (f && player != null && prepared) {
                    int d = player.getDuration();
                    if (d > 0) {
                        // The long cast keeps the product from overflowing int, e.g. 3000000 ms
                        // times 1000 is larger than the int range.
                        tvCur.setText(VideoScanUtil.formatDuration((int) ((long) d * p / 1000)));
                    }
                }
            }
            public void onStartTrackingTouch(SeekBar b) { seeking = true; }
            public void onStopTrackingTouch(SeekBar b) {
                seeking = false;
                if (player != null && prepared) {
                    int d = player.getDuration();
                    if (d > 0) {
                        // The player seeks once, when the thumb is released, not on every drag
                        // step.
                        int to = (int) ((long) d * b.getProgress() / 1000);
                        player.seekTo(to);
                    }
                }
                resetHideTimer();
            }
        });
        seekRow.addView(seekBar);
        tvTotal = new TextView(this);
        tvTotal.setText("--:--");
        tvTotal.setTextColor(Color.WHITE);
        tvTotal.setTextSize(12);
        tvTotal.setWidth(dp(52));
        tvTotal.setGravity(Gravity.END);
        seekRow.addView(tvTotal);
        overlayBottom.addView(seekRow);

        // 控制按钮行：上一个 播放 下一个 [倍速]
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, dp(6), 0, 0);

        btnPrev = mkCircleBtn(R.drawable.ic_prev, "上一个");
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { playOffset(-1); }
        });
        btnRow.addView(btnPrev);

        // The 56 dp params with side margins replace the 48 dp size set by mkCircleBtn, making the
        // play button the largest and spacing the row.
        btnPlay = mkCircleBtn(R.drawable.ic_pause_big, "播放/暂停");
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(56), dp(56));
        pp.setMargins(dp(34), 0, dp(34), 0);
        btnPlay.setLayoutParams(pp);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { togglePlay(); }
        });
        btnRow.addView(btnPlay);

        btnNext = mkCircleBtn(R.drawable.ic_next, "下一个");
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { playOffset(1); }
        });
        btnRow.addView(btnNext);

        // 倍速
        tvSpeed = new TextView(this);
        tvSpeed.setText("1.0x");
        tvSpeed.setTextColor(Color.WHITE);
        tvSpeed.setTextSize(13);
        tvSpeed.setGravity(Gravity.CENTER);
        tvSpeed.setPadding(dp(12), dp(7), dp(12), dp(7));
        tvSpeed.setBackgroundDrawable(makeRoundBg(0x44FFFFFF, dp(14)));
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp2.setMarginStart(dp(28));
        tvSpeed.setLayoutParams(sp2);
        tvSpeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showSpeedMenu(); }
        });
        btnRow.addView(tvSpeed);

        overlayBottom.addView(btnRow);

        root.addView(overlayBottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // 触摸：单击隐藏控制栏（已隐藏时切换播放并显示），双击播放/暂停，拖动调节进度
        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                // The detector sees each event before the code below; onSingleTapConfirmed fires
                // only after the double-tap timeout, by which time hiddenAtDown has already been
                // recorded.
                if (gesture != null) gesture.onTouchEvent(e);
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // A new touch drops any leftover drag target, so the next drag starts from the
                    // player's real position.
                    seekTarget = -1;
                    // Remembered before showing them, so the single tap can tell hidden from shown.
                    hiddenAtDown = overlayBottom.getVisibility() != View.VISIBLE;
                    // Every touch shows the bars, so a tap on visible bars hides them afterwards
                    // through onSingleTapConfirmed.
                    showControls();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Lifting or cancelling ends a drag: the pending target is applied and the
                    // hide countdown restarts.
                    commitSeek();
                    resetHideTimer();
                }
                // Consuming the DOWN event keeps MOVE and UP events coming to this listener and to
                // the gesture detector.
                return true;
            }
        });
        // Left non-clickable so it does not consume touches and they reach the root listener.
        catcher.setClickable(false);

        setContentView(root);
        // Showing the bars here also starts the first hide countdown.
        showControls();
    }

    /**
     * A 48 dp square with a 24 dp corner radius, half its side, so the background is a circle; cd
     * becomes the content description.
     */
    private ImageView mkCircleBtn(int res, String cd) {
        ImageView b = new ImageView(this);
        b.setImageResource(res);
        b.setColorFilter(Color.WHITE);
        b.setContentDescription(cd);
        b.setPadding(dp(12), dp(12), dp(12), dp(12));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        b.setBackgroundDrawable(makeRoundBg(0x33FFFFFF, dp(24)));
        return b;
    }

    /**
     * radius is in pixels, which is why callers pass dp() values.
     */
    private GradientDrawable makeRoundBg(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    // ================= 手势 =================
    private void setupGesture() {
        // Each callback below works only through the shared flags and views, so it behaves the
        // same whatever the player's state.
        gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // hiddenAtDown is used instead of the current visibility because the DOWN event
                // has already shown the bars; visible before the tap means hide them, hidden means
                // toggle playback and show them.
                if (!hiddenAtDown) {
                    hideControls();
                } else {
                    togglePlay();
                    showControls();
                }
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Both taps have already shown the bars through their DOWN events.
                togglePlay();
                return true;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Dragging does nothing until a player is prepared with a known duration.
                if (e1 != null && e2 != null && player != null && prepared) {
                    int d = player.getDuration();
                    if (d <= 0) return false;
                    int screenW = getResources().getDisplayMetrics().widthPixels;
                    // dx is the distance since the previous event and is positive for a leftward
                    // move, so it is negated to make a rightward drag seek forward. Example:
                    // screen 1080 px wide gives 648 px for 0.6 of it; a 54 px rightward step has
                    // dx = -54, so delta = 54 / 648 * 120000 = 10000 ms.
                    int delta = (int) (-dx / (screenW * 0.6f) * 120000);  // 滑过 0.6 屏宽 = 120s
                    // Steps add up on seekTarget across one drag; the first step starts from the
                    // player's current position.
                    int cur = seekTarget >= 0 ? seekTarget : player.getCurrentPosition();
                    cur += delta;
                    // The target is clamped to 0 through the duration.
                    if (cur < 0) cur = 0;
                    if (cur > d) cur = d;
                    seekTarget = cur;
                    // The hint shows this event's step as the change, together with the
                    // accumulated target position.
                    showSeekHint(delta, cur, d);
                    return true;
                }
                return false;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                return false;
            }
        });
    }

    private void showSeekHint(int delta, int pos, int total) {
        tvHint.setVisibility(View.VISIBLE);
        // A zero step counts as forward.
        String dir = delta >= 0 ? "快进 ▶▶" : "快退 ◀◀";
        String d = (delta >= 0 ? "+" : "-") + VideoScanUtil.formatDuration(Math.abs(delta));
        tvHint.setText(dir + "  " + d + "\n" + VideoScanUtil.formatDuration(pos) + " / " + VideoScanUtil.formatDuration(total));
    }

    private void commitSeek() {
        // Both branches clear the target and hide the hint; only a pending target with a prepared
        // player is sent to seekTo, and updateProgress then moves the bar without waiting for the
        // next 500 ms tick.
        if (seekTarget >= 0 && player != null && prepared) {
            player.seekTo(seekTarget);
            seekTarget = -1;
            tvHint.setVisibility(View.GONE);
            updateProgress();
        } else {
            seekTarget = -1;
            tvHint.setVisibility(View.GONE);
        }
    }

    // ================= 屏幕方向：跟随系统自动旋转 =================
    // 系统「自动旋转」开启 → 横竖自适应；关闭 → 按用户设定的方向。
    // 🔒 锁定后无论系统自动旋转是否开启，都锁住当前视频方向（不再联动）。
    private boolean systemAutoRotate() {
        // The setting is 1 when auto-rotate is on; a missing value counts as off, and a failed
        // read counts as on.
        try {
            return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        } catch (Exception e) {
            return true;
        }
    }
    private void applyOrientation() {
        if (locked) return;   // 已锁定：保持锁定方向，不跟随系统
        // SENSOR turns with the device; USER follows the user's rotation preference.
        if (systemAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
    private void toggleLock() {
        locked = !locked;
        if (locked) {
            // 🔒 锁定当前方向：锁死为用户当前画面方向（横屏→横屏，竖屏→竖屏）
            int rot = getWindowManager().getDefaultDisplay().getRotation();
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape) {
                setRequestedOrientation(rot == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(rot == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            btnLock.setImageResource(R.drawable.ic_lock_closed);
            btnLock.setColorFilter(0xFFFFCC66);
            Toast.makeText(this, "已锁定当前方向", Toast.LENGTH_SHORT).show();
        } else {
            btnLock.setImageResource(R.drawable.ic_lock_open);
            btnLock.setColorFilter(Color.WHITE);
            // locked is already false here, so applyOrientation goes back to the system rule.
            applyOrientation();
            Toast.makeText(this, "已解锁，跟随系统", Toast.LENGTH_SHORT).show();
        }
        showControls();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refits the surface to the parent only when a prepared player can report the video size.
        if (surface != null && player != null && prepared) adjustSurface();
    }

    /** 按视频真实宽高，把 SurfaceView 按比例缩放到能完整放进父布局的最大尺寸并居中。 */
    private void adjustSurface() {
        // Example: a 1920x1080 video (ratio 1.778) in a 1080x2340 parent (ratio 0.462) is wider,
        // so it becomes 1080x607; in a 2340x1080 parent (ratio 2.167) it becomes 1920x1080
        // centred.
        if (player == null || surface == null) return;
        try {
            int videoW = player.getVideoWidth();
            int videoH = player.getVideoHeight();
            // A zero size, as MediaPlayer reports when there is no video track or it is not yet
            // known, leaves the layout unchanged.
            if (videoW <= 0 || videoH <= 0) return;
            View parent = (View) surface.getParent();
            int parentW = parent.getWidth();
            int parentH = parent.getHeight();
            // The parent has no size before its first layout pass, so nothing is changed then.
            if (parentW <= 0 || parentH <= 0) return;
            float videoRatio = (float) videoW / videoH;
            int newW, newH;
            if (videoRatio > parentW / (float) parentH) {
                newW = parentW;
                newH = (int) (parentW / videoRatio);
            } else {
                newH = parentH;
                newW = (int) (parentH * videoRatio);
            }
            // The cast holds because the surface was added to the root FrameLayout with
            // FrameLayout params.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
            lp.width = newW;
            lp.height = newH;
            lp.gravity = Gravity.CENTER;
            surface.setLayoutParams(lp);
        } catch (Exception e) {
            Log.w(TAG, "调整画面失败: " + e.getMessage());
        }
    }

    // ================= 播放控制 =================
    private void prepare() {
        // Releasing first means at most one MediaPlayer exists at a time; it also resets prepared.
        releasePlayer();
        if (current == null) return;
        loadingBox.setVisibility(View.VISIBLE);
        tvTitle.setText(current.displayTitle());
        tvTotal.setText("--:--");
        tvCur.setText("00:00");
        seekBar.setProgress(0);
        prepared = false;
        // A seek target left from the previous item would not fit this one, so it is dropped.
        seekTarget = -1;
        // 解析播放方案；不可用时给出错误提示。onError 换上的备用方案原样播放，不再重新解析，
        // 这样备用方案也失败时 onError 不会再重试。
        if (!triedFallback || plan == null) {
            VideoPlaybackResolver.release(plan);
            plan = VideoPlaybackResolver.resolve(this, current);
        }
        // On a failed plan no player is created, so player stays null and the touch, seek and play
        // paths stay inactive.
        if (!plan.ok()) {
            showPlanError(plan);
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(plan.uri);
            // prepare is only reached when the surface exists, from surfaceCreated or behind
            // surfaceReady checks, so the holder has a surface to draw on.
            player.setDisplay(holder);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setScreenOnWhilePlaying(true);
            // Returns at once; onPrepared or onError arrives later on the main thread, since the
            // player was created there.
            player.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "打开失败: " + e.getMessage());
            onOpenFailed();
        } catch (Exception e) {
            Log.w(TAG, "打开异常: " + e.getMessage());
            onOpenFailed();
        }
    }

    /** 本机解码/打开不了 —— 给出格式说明（亦可一键切下一个） */
    private void onOpenFailed() {
        loadingBox.setVisibility(View.GONE);
        // The advice text is chosen from the video's path; a null current passes a null path.
        String advice = VideoFormatUtil.adviceFor(current != null ? current.path : null);
        Toast.makeText(this, "无法播放此视频", Toast.LENGTH_SHORT).show();
        // The positive button moves to the next item with wraparound; the negative one closes the
        // player.
        new AlertDialog.Builder(this)
                .setTitle("无法播放")
                .setMessage(advice)
                .setPositiveButton("下一个", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { playOffset(1); }
                })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { finish(); }
                })
                .show();
    }

    /**
     * Order matters: the surface is sized, the speed applied and any pending seek done before
     * start, so the first frames already use them.
     */
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        loadingBox.setVisibility(View.GONE);
        tvTotal.setText(VideoScanUtil.formatDuration(mp.getDuration()));
        adjustSurface();
        applySpeed();
        if (seekTarget >= 0) {
            mp.seekTo(seekTarget);
            seekTarget = -1;
        }
        // userPaused survives a fallback retry, so a video paused by the user stays paused after
        // re-preparing.
        if (!userPaused) {
            mp.start();
            btnPlay.setImageResource(R.drawable.ic_pause_big);
        }
        // Removing before posting keeps a single progress loop when another item is prepared.
        ui.removeCallbacks(progressRunner);
        ui.post(progressRunner);
        showControls();
    }

    // 自动连播：播完一个按当前列表顺序播下一个（到末尾回到第一个）
    public void onCompletion(MediaPlayer mp) {
        // With a one-item list playOffset(1) lands on the same index and returns, so playback
        // simply stops at the end.
        playOffset(1);
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call onCompletion and
     * skip to the next item.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "播放错误 what=" + what + " extra=" + extra);
        // 当前方案放不出 → 尝试一次备用方案；备用方案也不行才给出格式说明。
        if (!triedFallback) {
            triedFallback = true;
            // The failing plan is released before the fallback lookup replaces it.
            VideoPlaybackResolver.release(plan);
            VideoPlaybackResolver.Plan next = VideoPlaybackResolver.resolveFallback(this, current);
            if (next != null && next.ok()) {
                plan = next;
                releasePlayer();
                // If the surface is gone the fallback waits in plan; surfaceCreated's prepare uses
                // it as is because triedFallback is now true.
                if (surfaceReady) prepare();
                return true;
            }
            // Stored even when null or unusable so onDestroy or the next prepare releases it.
            plan = next;   // 备用方案也不可用
        }
        // Reached on a second error for the same item or when no usable fallback was found.
        onOpenFailed();
        return true;
    }

    private void showPlanError(VideoPlaybackResolver.Plan p) {
        loadingBox.setVisibility(View.GONE);
        // Falls back to a generic message when there is no plan or its error text is empty.
        String msg = p != null && p.error != null && p.error.length() > 0 ? p.error : "无法播放此视频";
        new AlertDialog.Builder(this)
                .setTitle("无法播放")
                .setMessage(msg)
                .setPositiveButton("下一个", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { playOffset(1); }
                })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { finish(); }
                })
                .show();
    }

    private void togglePlay() {
        // Does nothing before preparation finishes, so taps during loading are ignored.
        if (player == null || !prepared) return;
        if (player.isPlaying()) {
            player.pause();
            // This flag, not the player state, decides whether later preparation or surface
            // re-creation starts playback.
            userPaused = true;
            btnPlay.setImageResource(R.drawable.ic_play_big);
        } else {
            player.start();
            userPaused = false;
            btnPlay.setImageResource(R.drawable.ic_pause_big);
        }
        resetHideTimer();
    }

    /** delta=-1/1：上一个/下一个（首尾循环）；0：重新播放当前 */
    private void playOffset(int delta) {
        if (list.isEmpty()) return;
        int n = list.size();
        // delta % n keeps large steps in range and adding n keeps the sum non-negative: with n =
        // 5, index 0 and delta -1 gives (0 - 1 + 5) % 5 = 4, and index 4 with delta 1 gives 0.
        int next = (index + delta % n + n) % n;
        // With a single item, prev and next land on the same index and do nothing, while delta 0
        // still replays.
        if (next == index && delta != 0) return;
        index = next;
        current = list.get(index);
        // A new item starts playing by default and gets its own fallback attempt.
        userPaused = false;
        triedFallback = false;
        // Without a surface, surfaceCreated will prepare the new current item.
        if (surfaceReady) prepare();
        showControls();
    }

    // ================= 倍速 =================
    private void showSpeedMenu() {
        String[] items = new String[SPEEDS.length];
        for (int i = 0; i < SPEEDS.length; i++) {
            // Labels such as "1.25x" follow the SPEEDS order, so the clicked position is the
            // SPEEDS index; the selected one gets a check mark.
            items[i] = String.format("%.2fx", SPEEDS[i]);
            if (i == speedIdx) items[i] += "  ✓";
        }
        new AlertDialog.Builder(this)
                .setTitle("播放倍速")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        speedIdx = which;
                        applySpeed();
                        resetHideTimer();
                    }
                })
                .show();
    }

    private void applySpeed() {
        // A speed chosen while no player exists stays in speedIdx and is applied by onPrepared.
        if (player == null) return;
        float s = SPEEDS[speedIdx];
        // Float.toString gives labels like "1.0x" and "0.75x", which differ from the menu's
        // two-decimal form.
        tvSpeed.setText(s + "x");
        // PlaybackParams exists from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                PlaybackParams pp = new PlaybackParams();
                pp.setSpeed(s);
                pp.setPitch(1.0f);
                // The state is read before setPlaybackParams, which can start playback.
                boolean wasPlaying = player.isPlaying();
                player.setPlaybackParams(pp);
                // A non-zero speed starts playback, so a player that was not playing is paused again.
                if (!wasPlaying && prepared) player.pause();
            } catch (Exception e) {
                Log.w(TAG, "设置倍速失败: " + e.getMessage());
                Toast.makeText(this, "该设备不支持倍速", Toast.LENGTH_SHORT).show();
            }
        } else if (Math.abs(s - 1.0f) > 0.01f) {
            Toast.makeText(this, "倍速需 Android 6.0 以上", Toast.LENGTH_SHORT).show();
        }
    }

    // ================= 进度 =================
    private void updateProgress() {
        if (player == null || !prepared || seeking) return;
        try {
            int pos = player.getCurrentPosition();
            int dur = player.getDuration();
            if (dur > 0) {
                // Example: 45000 ms into a 180000 ms video gives progress 250 of 1000; the long
                // cast avoids overflow on long videos.
                seekBar.setProgress((int) ((long) pos * 1000 / dur));
                tvCur.setText(VideoScanUtil.formatDuration(pos));
            }
        } catch (Exception ignore) {}
    }

    // ================= 控制显隐 =================
    private void showControls() {
        overlayTop.setVisibility(View.VISIBLE);
        overlayBottom.setVisibility(View.VISIBLE);
        resetHideTimer();
    }
    private void hideControls() {
        overlayTop.setVisibility(View.GONE);
        overlayBottom.setVisibility(View.GONE);
        // Cancels the pending hide so it cannot fire again after the bars were hidden by hand.
        ui.removeCallbacks(hideRunner);
    }
    private void resetHideTimer() {
        // Removing before reposting keeps one pending hide, so each interaction restarts the full
        // 3.5 s.
        ui.removeCallbacks(hideRunner);
        ui.postDelayed(hideRunner, HIDE_DELAY);
    }

    // ================= SurfaceHolder 回调 =================
    public void surfaceCreated(SurfaceHolder h) {
        surfaceReady = true;
        // The holder from the callback replaces the stored one, so later prepare calls attach to
        // the current surface.
        holder = h;
        // A prepared player only needs the new surface and resumes unless the user paused;
        // otherwise a full prepare runs, covering first launch, an unfinished preparation and a
        // fallback plan waiting for a surface.
        if (player != null && prepared) {
            player.setDisplay(h);
            if (!userPaused) {
                player.start();
                btnPlay.setImageResource(R.drawable.ic_pause_big);
            }
            return;
        }
        prepare();
    }
    public void surfaceChanged(SurfaceHolder h, int f, int w, int height) {
        // Reattaches and refits the picture whenever the surface size or format changes.
        if (player != null) {
            player.setDisplay(h);
            adjustSurface();
        }
    }
    public void surfaceDestroyed(SurfaceHolder h) {
        // The player is only paused and kept, so surfaceCreated can resume it without preparing
        // again; userPaused is left as is.
        surfaceReady = false;
        if (player != null && prepared) {
            try { player.pause(); } catch (Exception ignore) {}
        }
    }

    // ================= 生命周期 =================
    private void releasePlayer() {
        if (player != null) {
            // Each step has its own try, so release still runs when stop throws.
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignore) {}
            try { player.release(); } catch (Exception ignore) {}
            player = null;
        }
        prepared = false;
    }

    @Override protected void onPause() {
        super.onPause();
        // userPaused is not set, so a later surfaceCreated may start playback again on its own.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            btnPlay.setImageResource(R.drawable.ic_play_big);
        }
    }
    @Override protected void onResume() {
        super.onResume();
        // Picks up a change to the system auto-rotate setting made while the activity was in the
        // background.
        applyOrientation(); // 跟随系统自动旋转（若用户手动锁定则不动）
        showControls();
    }
    @Override protected void onDestroy() {
        // Removing both runnables first keeps queued callbacks from touching views or a released
        // player after destruction.
        ui.removeCallbacks(progressRunner);
        ui.removeCallbacks(hideRunner);
        releasePlayer();
        VideoPlaybackResolver.release(plan);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
    @Override public void onBackPressed() { super.onBackPressed(); }

    /**
     * Rounds to the nearest pixel, e.g. 38 dp at density 2.75 is 104.5 + 0.5, giving 105 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * A new intent is not read, so the current list and playback stay as they are.
     */
    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); }
}
