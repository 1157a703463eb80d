/*
 * Runs the now-playing screen. It reads playback state from PlayerService through
 * PlayerService.get() and through a state broadcast that is registered in onResume and removed in
 * onPause, and it sends user actions such as play, seek, mode, sleep timer and sound effects back
 * to that service. On each "meta", "prepared" or "play" event it calls updateSongInfo,
 * loadLocalArt and loadLyrics; their background results are dropped unless a path check plus a
 * sequence number or token still match the newest request. The cover feeds the rotating disc, a
 * blurred backdrop built on a single-thread executor, and an accent colour that tints three
 * breathing glow views. A lazily inflated lyric detail layer is dragged in or out by horizontal
 * swipes, and those gestures share the detailProgress, detailDir, detailOpen and detailAnimating
 * fields.
 */
package com.melvitro.music;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.model.LyricLine;
import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.AlbumArtUtil;
import com.melvitro.music.util.ArtEngine;
import com.melvitro.music.util.Compat;
import com.melvitro.music.util.DeviceMode;
import com.melvitro.music.util.MarsUtil;
import com.melvitro.music.util.PressAnim;
import com.melvitro.music.util.ScanUtil;
import com.melvitro.music.util.SoundEnhancer;
import com.melvitro.music.util.TaskPool;
import com.melvitro.music.view.LrcView;
import com.melvitro.music.view.RotatingDiscView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All fields are read and written on the main thread. The blur executor, TaskPool jobs and the
 * art-fetch thread hand their results back through ui.post or runOnUiThread; only bgBlurSeq is
 * also read off the main thread.
 */
public class PlayerActivity extends Activity {

    /**
     * Request code that pickImage passes to startActivityForResult; onActivityResult only handles
     * results that carry this code together with RESULT_OK.
     */
    private static final int REQ_PICK_IMAGE = 2101;

    /* ---------- 歌词页横向拖动相关 ---------- */
    /** 横向拖动判定阈值（dp） */
    private static final int SWIPE_MIN_DP = 38;
    /** 判定为快速甩动的速度阈值（px/s） */
    private static final int SWIPE_FLING_SPEED = 1100;
    /** 允许的最大纵向偏移（dp），超过则不视为横向拖动 */
    private static final int SWIPE_MAX_OFF_DP = 70;
    /** 拖动距离达到屏幕宽的该比例时进度为 100% */
    private static final float SWIPE_FULL_RATIO = 0.42f;

    /**
     * ensureLyricDetail casts this view to ViewGroup and adds the detail layer to it as a child,
     * so the root_player element of the layout has to be a ViewGroup.
     */
    private View root;
    /**
     * Faded to alpha 1 once a blurred cover is ready, and to alpha 0 when there is no cover, which
     * shows the window background and the glows beneath it.
     */
    private ImageView ivPlayerBg;

    /* ---------- 背景光效（3 个柔光圆循环缓慢移动） ---------- */
    private View glowTeal;
    /**
     * Two animation sets act on the glow views. startBgGlow adds slow drift loops, and
     * startGlowBreathing adds scale, translation and alpha loops on the same properties whenever
     * the glows are tinted or reset.
     */
    private View glowViolet;
    private View glowAmber;
    /**
     * Holds the drift animators from startBgGlow so that pauseBgGlow and resumeBgGlow can reach
     * them. resumeBgGlow reads an empty list as "drift never started" and starts it then.
     */
    private final java.util.ArrayList<ObjectAnimator> glowAnims =
            new java.util.ArrayList<android.animation.ObjectAnimator>();
    /**
     * Holds the breathing animators. startGlowBreathing cancels and clears them before adding a
     * new set, so repeated tinting does not stack loops, and onDestroy cancels whatever is left.
     */
    private final java.util.ArrayList<ObjectAnimator> breathAnims =
            new java.util.ArrayList<android.animation.ObjectAnimator>();
    /** 记录封面模糊任务序列，避免旧任务覆盖新封面 */
    private volatile int bgBlurSeq;
    /**
     * Blur jobs run one at a time on one worker thread, in the order they were submitted.
     * onDestroy shuts it down, and after that applyPlayerBlurBg submits nothing.
     */
    private final ExecutorService bgBlurExecutor =
            Executors.newSingleThreadExecutor();
    /** 最近一次用于背景模糊的封面，相同则不重复处理 */
    private Bitmap lastPlayerBgSrc;
    /**
     * Visible only while a blurred cover fills ivPlayerBg; applyPlayerBlurBg hides it again when
     * it falls back to the default background.
     */
    private View playerBgScrim;

    private ImageView ivArt;               // 保留但不用于展示（主封面走 discView）
    private RotatingDiscView discView;     // 唱片封面区
    private TextView tvTitle, tvArtist, tvCurTime, tvTotalTime;
    private SeekBar seekBar;
    private LrcView lrcView;
    /**
     * btnLyric is null-checked before its listener is set, so the layout may leave it out. The
     * other buttons here are dereferenced directly in onCreate and must exist.
     */
    private ImageView btnBack, btnPlay, btnPrev, btnNext, btnMode, btnLyric, btnTimer, btnEq, btnFloatLyric;
    private ImageView btnComment;

    private ImageView ivMars;                          // 厄运彩蛋（专用，不碰封面）
    /**
     * blinkStep reads this guard. When stopMarsEgg clears it, a blink step that is already queued
     * returns without posting the next one, and the loop ends.
     */
    private boolean marsVisible = false;
    /**
     * Dedicated handler for the blink loop, so removeCallbacks on it touches only marsBlink and
     * not the ui handler's queued work.
     */
    private final Handler marsHandler = new Handler(Looper.getMainLooper());
    private boolean marsBright = false;                // 明暗交替
    /**
     * The same Runnable object is posted every time. startBlink and stopMarsEgg remove it by
     * identity, and that only works because the instance never changes.
     */
    private final Runnable marsBlink = new Runnable() {
        @Override public void run() { blinkStep(); }
    };

    /**
     * Assigned only in updateSongInfo, from the service's current song. Background callbacks
     * compare against it, by reference or by path, and drop results meant for a song that is no
     * longer shown.
     */
    private Song currentSong;
    /**
     * Main-thread handler for background results, for the delayed "loading" hint, the seek-hint
     * reset and the 200 ms refresh in onResume.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** 拖进度条时停止用进度广播更新对应 UI，避免打断用户手势 */
    private boolean seeking = false;
    private int lastLrcMode = -1;   // 上次应用的歌词简繁模式（变化时重新加载歌词）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 非电视设备按传感器方向旋转
        if (!com.melvitro.music.util.DeviceMode.isTv(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // applyTheme runs after super.onCreate and before setContentView, so the dark window
        // background and status bar are already in place when the layout first draws.
        super.onCreate(savedInstanceState);
        applyTheme();
        setContentView(R.layout.activity_player);
        // 进入播放页 → 计一次 play
        try { com.melvitro.music.util.StatsUtil.hit(this, "play"); } catch (Throwable ignored) {}

        root = findViewById(R.id.root_player);
        ivPlayerBg = findViewById(R.id.iv_player_bg);
        playerBgScrim = findViewById(R.id.player_bg_scrim);
        glowTeal = findViewById(R.id.glow_teal);
        glowViolet = findViewById(R.id.glow_violet);
        glowAmber = findViewById(R.id.glow_amber);
        // Started before any cover is known, so the glows begin with the default backgrounds from
        // the layout. Because glowAnims is filled here, the first resumeBgGlow resumes these
        // animators instead of starting a second set.
        startBgGlow();
        discView = findViewById(R.id.disc_view);
        // iv_art 如在 xml 中仍存在则隐藏；此处不再作为主封面出现
        ivArt = findViewById(R.id.iv_art);
        btnBack = findViewById(R.id.btn_back);
        btnComment = findViewById(R.id.btn_comment);
        btnPlay = findViewById(R.id.btn_play);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        btnMode = findViewById(R.id.btn_mode);
        btnLyric = findViewById(R.id.btn_lyric);
        btnTimer = findViewById(R.id.btn_timer);
        btnEq = findViewById(R.id.btn_eq);

        // 唱片尺寸由代码动态计算为屏幕宽度 80%，封顶 340dp
        if (discView != null) {
            float density = getResources().getDisplayMetrics().density;
            // Worked example: widthPixels 1080 at density 3 gives min(864, 1020) = 864 px. A 1600
            // px wide screen at density 2 gives min(1280, 680) = 680 px, so the 340 dp cap
            // applies.
            int side = Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.80f),
                    (int) (340f * density));
            android.view.ViewGroup.LayoutParams lp = discView.getLayoutParams();
            // If the disc has no layout params yet, the size from the XML stays and the computed
            // side is discarded.
            if (lp != null) {
                lp.width = side;
                lp.height = side;
                discView.setLayoutParams(lp);
            }
        }
        btnFloatLyric = findViewById(R.id.btn_float_lyric);
        ivMars = findViewById(R.id.iv_mars);
        tvTitle = findViewById(R.id.tv_title);
        tvArtist = findViewById(R.id.tv_artist);
        tvCurTime = findViewById(R.id.tv_cur_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvLyricHint = findViewById(R.id.tv_lyric_hint);
        lyricLoading = findViewById(R.id.lyric_loading);
        seekBar = findViewById(R.id.seek_bar);
        lrcView = findViewById(R.id.lrc_view);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each transport button does nothing while the service instance is not yet available,
        // because PlayerService.get() returns null then.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerService svc = PlayerService.get();
                if (svc != null) svc.toggle();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerService svc = PlayerService.get();
                if (svc != null) svc.playPrev();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerService svc = PlayerService.get();
                if (svc != null) svc.playNext();
            }
        });

        btnMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerService svc = PlayerService.get();
                if (svc == null) return;
                // nextMode advances the service's mode and returns its new index. That index picks
                // the icon and the toast text; names holds three entries in the same order as
                // updateModeIcon's cases 0, 1 and "other".
                int mode = svc.nextMode();
                updateModeIcon(mode);
                String[] names = new String[]{"顺序播放", "单曲循环", "随机播放"};
                Toast.makeText(PlayerActivity.this, names[mode], Toast.LENGTH_SHORT).show();
            }
        });

        if (btnLyric != null) {
            btnLyric.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLyricMenu();
                }
            });
        }

        btnTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimerDialog();
            }
        });

        btnEq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEqDialog();
            }
        });

        // 增强音效
        View btnEq2 = findViewById(R.id.btn_enh);
        // Optional enhancer button. It is also passed to bindPressAnims so it gets the same press
        // animation as the other icons.
        if (btnEq2 != null) {
            btnEq2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEnhancerDialog();
                }
            });
        }

        // 悬浮歌词开关
        btnFloatLyric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFloatLyric();
            }
        });

        // bindLyricSwipe must run after lrcView is assigned, because it returns at once when
        // lrcView is null.
        bindPressAnims(btnEq2);
        bindLyricSwipe();

        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(PlayerActivity.this, CommentsActivity.class);
                startActivity(it);
            }
        });

        // While the thumb is dragged, only the time label follows the finger. The service is told
        // to seek once, on release, and the seeking flag keeps progress broadcasts from moving the
        // bar in the meantime.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser) {
                    tvCurTime.setText(ScanUtil.formatDuration(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // The receiver checks this flag before it writes the bar and the time labels.
                // Lyric updates from broadcasts still go on during the drag.
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                seeking = false;
                PlayerService svc = PlayerService.get();
                if (svc != null) svc.seekTo(sb.getProgress());
            }
        });

        // 封面点击 -> 弹出写真菜单
        View.OnClickListener artClickL = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArtMenu();
            }
        };
        // ivArt stays hidden (see showArt), but it keeps the same click handler as the disc, so
        // either view opens the cover menu.
        ivArt.setOnClickListener(artClickL);
        discView.setOnClickListener(artClickL);

        ensureService();
        // 错误广播可能早于本页注册接收器（如直接点开加密歌曲）：打开时补上说明
        PlayerService svc = PlayerService.get();
        // hasFailed covers a failure that the service reported before this activity could receive
        // broadcasts. If ensureService has only just started the service, its instance is not
        // available yet and nothing is shown.
        if (svc != null && svc.hasFailed()) showError(svc.getDetail());
    }

    /**
     * Called from onCreate and from the receiver's "error" event. A null reason falls back to the
     * generic unsupported-format text.
     */
    private void showError(String why) {
        // The service's explanation (encrypted format, decoding tried) wins over the generic text.
        Toast.makeText(this, why != null ? why : "播放失败，可能是不支持的格式", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs again in every onResume. The window background, and on API 21 and later the status bar,
     * both use PLAYER_BG.
     */
    private void applyTheme() {
        getWindow().setBackgroundDrawable(new ColorDrawable(PLAYER_BG));
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(PLAYER_BG);
        }
        com.melvitro.music.util.ThemeUtil.applyTextAuto(this);
    }

    private static final int PLAYER_BG = 0xFF101014;

    /**
     * On API 26 and later the service is started as a foreground service. Any exception from that
     * call falls back to a plain startService, and an exception from the fallback goes up to
     * onCreate.
     */
    private void ensureService() {
        Intent si = new Intent(this, PlayerService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26)
                startForegroundService(si);
            else startService(si);
        } catch (Exception e) {
            startService(si);
        }
    }

    // 厄运彩蛋资源
    private static final int[] MARS_IMAGES = new int[]{
            R.drawable.mars_symbol, R.drawable.mars_concert
    };

    /**
     * 命中则启动厄运彩蛋：显示彩蛋图 + 启动闪烁。
     * 全部放在 try 里，彩蛋不影响主播放功能。
     */
    private void startMarsEgg(Song song) {
        // ivMars may be absent from the layout, and then the egg is skipped entirely.
        if (ivMars == null) return;
        try {
            if (MarsUtil.isMatch(song)) {
                int idx = MarsUtil.randomImageIndex();
                // An index outside the two-entry array is reset to 0, so a return value of 5 shows
                // the first image instead of throwing.
                if (idx < 0 || idx >= MARS_IMAGES.length) idx = 0;
                ivMars.setImageResource(MARS_IMAGES[idx]);
                ivMars.setVisibility(View.VISIBLE);
                marsVisible = true;
                startBlink();
                return;
            }
            // 其他艺人彩蛋
            com.melvitro.music.util.ArtistEggEngine.Egg egg =
                    com.melvitro.music.util.ArtistEggEngine.lookup(song);
            // When neither check matches, any egg left over from the previous song is hidden, so
            // it never stays on a song it does not belong to.
            if (egg == null) { stopMarsEgg(); return; }
            // Size is 64 dp converted to pixels and rounded to the nearest pixel. At density 1.33
            // that is 85.12 + 0.5 = 85.62, truncated to 85 px.
            android.graphics.Bitmap bmp = com.melvitro.music.util.ArtistEggEngine.create(
                    egg, (int) (getResources().getDisplayMetrics().density * 64f + 0.5f),
                    com.melvitro.music.util.ArtistEggEngine.defaultAlpha());
            if (bmp == null) { stopMarsEgg(); return; }
            ivMars.setImageBitmap(bmp);
            ivMars.setVisibility(View.VISIBLE);
            marsVisible = true;
            startBlink();
        } catch (Exception e) {
            // 彩蛋出任何问题都静默回退，不影响播放
            stopMarsEgg();
        }
    }

    /**
     * Removing before posting ensures that a restart for a new song never leaves two blink loops
     * interleaving on the same view.
     */
    private void startBlink() {
        marsHandler.removeCallbacks(marsBlink);
        marsHandler.post(marsBlink);
    }

    /** 闪烁一步：明暗交替，偶发插入快闪 */
    private void blinkStep() {
        if (ivMars == null || !marsVisible) return;
        try {
            // Each step flips the phase. A bright step fades toward 0.92 over 620 ms, and a dark
            // step fades toward 0.28 over 780 ms. When the 18% roll hits, the next step runs after
            // 90 ms, and its animate() call takes over the alpha fade halfway.
            marsBright = !marsBright;
            float targetA = marsBright ? 0.92f : 0.28f;
            long dur = marsBright ? 620 : 780;
            long delay = marsBright ? 620 : 780;
            // 偶发快闪：18% 概率缩短本次间隔
            if (Math.random() < 0.18) delay = 90;

            // setListener(null) clears any listener left on the view's shared
            // ViewPropertyAnimator, so an old end callback cannot fire for blink fades.
            ivMars.animate().alpha(targetA).setDuration(dur).setListener(null).start();
            marsHandler.postDelayed(marsBlink, delay);
        } catch (Exception e) {
            // 任何异常都静默回退
            stopMarsEgg();
        }
    }

    /** 歌曲切走：停止闪烁并隐藏彩蛋 */
    private void stopMarsEgg() {
        // The flag is cleared first so a blink step already queued will stop. Setting alpha back
        // to 0 means the next egg shown fades in from invisible on its first bright step.
        try {
            marsVisible = false;
            marsHandler.removeCallbacks(marsBlink);
            if (ivMars != null) {
                ivMars.animate().cancel();
                ivMars.setVisibility(View.GONE);
                ivMars.setAlpha(0f);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shared by the lyric status messages (loading, no lyrics, failure) and the TV seek hint,
     * which saves and restores its earlier text.
     */
    private TextView tvLyricHint;

    /**
     * 电视遥控器支持：播放页方向键与中心键（仅电视模式下由 dispatchKeyEvent 调用）。
     * 绑定：↑ 上一首 / ↓ 下一首 / ← 快退 / → 快进 / 中心、确认键 播放暂停 / 菜单键 封面菜单。
     */
    private boolean handleRemoteKey(int keyCode) {
        PlayerService svc = PlayerService.get();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (svc != null) svc.playPrev();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (svc != null) svc.playNext();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (svc != null) {
                    int p = svc.getPosition() - 10 * 1000;
                    svc.seekTo(p > 0 ? p : 0);
                    showSeekHint("快退 10 秒");
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (svc != null) {
                    int d = svc.getDuration();
                    int p = svc.getPosition() + 10 * 1000;
                    svc.seekTo(d > 0 && p > d ? d : p);
                    showSeekHint("快进 10 秒");
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (svc != null) svc.toggle();
                return true;
            case KeyEvent.KEYCODE_MENU:
                showArtMenu();
                return true;
            default:
                return false;
        }
    }

    /**
     * null means no seek hint is showing. The first press of a burst stores the hint text and
     * visibility that were on screen before it.
     */
    private CharSequence lastHint = null;
    private int lastHintVis = View.GONE;
    /**
     * Puts back the saved text and visibility and clears lastHint, so the next press starts a new
     * snapshot.
     */
    private final Runnable seekHintReset = new Runnable() {
        @Override public void run() {
            if (tvLyricHint == null) return;
            tvLyricHint.setVisibility(lastHintVis);
            tvLyricHint.setText(lastHint != null ? lastHint : "");
            lastHint = null;
        }
    };

    /**
     * The snapshot is only taken when lastHint is null. Later presses in the same burst therefore
     * do not save the "seek 10 s" text as the text to restore.
     */
    private void showSeekHint(String text) {
        if (tvLyricHint == null) return;
        if (lastHint == null) {
            lastHint = tvLyricHint.getText();
            lastHintVis = tvLyricHint.getVisibility();
        }
        tvLyricHint.setVisibility(View.VISIBLE);
        tvLyricHint.setText(text);
        ui.removeCallbacks(seekHintReset);
        // The previous hint returns 900 ms after the last press. Repeated presses restart the timer.
        ui.postDelayed(seekHintReset, 900);
    }

    /**
     * On non-TV devices every key goes straight to the default dispatch. On TV only ACTION_DOWN is
     * consumed, and the matching ACTION_UP still passes to super. Key auto-repeat sends repeated
     * ACTION_DOWN events, so holding left or right keeps seeking.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // 仅电视模式下由遥控器驱动；手机不影响原触屏/系统键
        if (!DeviceMode.isTv(this)) return super.dispatchKeyEvent(ev);
        if (ev.getAction() == KeyEvent.ACTION_DOWN
                && handleRemoteKey(ev.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Spinner shown next to tvLyricHint while lyrics load. showLyricMessage and hideLyricStatus
     * hide it.
     */
    private View lyricLoading;

    /** 歌词已就位的歌曲路径，避免重复加载 */
    private String lrcFixedFor = null;
    /** 歌词加载序列：只让最新一首歌的回调生效 */
    private final com.melvitro.music.util.TaskPool.Seq lrcSeq =
            new com.melvitro.music.util.TaskPool.Seq();
    /** "歌词加载中"提示：延迟出现，避免瞬间闪现 */
    private final Runnable lrcLoadingTask = new Runnable() {
        // Posted 500 ms after loadLyrics starts a slow lookup. If the result arrives first, the
        // callback is removed and the hint never appears.
        @Override public void run() {
            showLyricLoading("歌词加载中…");
        }
    };

    /** 歌词菜单：自动搜索 / 手动添加 / 识别当前播放（无网禁用） */
    private void showLyricMenu() {
        // Without a current song there is nothing to search for, so only a toast is shown.
        if (currentSong == null) {
            Toast.makeText(this, "还没有正在播放的歌曲", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both checks are taken once, when the menu opens. They choose the third item's suffix: an
        // offline note when offline, a setup note when online but not configured, and no suffix
        // otherwise.
        final boolean online = com.melvitro.music.util.NetworkUtil.isOnline(this);
        final boolean cfgOk = com.melvitro.music.util.AsrEngine.configured(this);
        final String[] items = new String[]{
                "自动搜索歌词",
                "手动添加歌词",
                "识别当前播放音频自动匹配歌词"
                        + (!online ? "（需联网，当前离线）" : (!cfgOk ? "（需先配置识别服务）" : ""))
        };
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, items) {
            // Only item 2 depends on the network. When online but not configured it stays enabled,
            // and doRecognizeLyric warns and then goes on.
            @Override public boolean isEnabled(int pos) {
                return pos != 2 || online; // 音频识别需联网，离线置灰
            }
            // The adapter is only used by this dialog, so the casts and colours matter here alone.
            // Disabled rows are drawn grey; the cast is wrapped in try in case the row view is not
            // a TextView.
            @Override public View getView(int pos, View cv, android.view.ViewGroup p) {
                View v = super.getView(pos, cv, p);
                try {
                    TextView tv = (TextView) v;
                    boolean en = isEnabled(pos);
                    tv.setEnabled(en);
                    if (!en) tv.setTextColor(0xFF777777);
                } catch (Exception ignored) {}
                return v;
            }
        };
        new AlertDialog.Builder(this)
                .setTitle("获取歌词")
                .setAdapter(ad, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // The which index follows the items array: 0 runs the automatic search, 1
                        // opens the manual dialog, and anything else starts audio recognition.
                        if (which == 0) {
                            doAutoSearchLyric();
                        } else if (which == 1) {
                            showManualLyricDialog();
                        } else {
                            doRecognizeLyric();
                        }
                    }
                }).show();
    }

    /** 自动搜索：全网检索歌词 */
    private void doAutoSearchLyric() {
        // The song is captured before the network job starts. If the user has switched songs by
        // the time the result returns, sameSong fails, and only the status is hidden.
        final Song s = currentSong;
        if (s == null) return;
        showLyricLoading("正在全网检索歌词…");
        com.melvitro.music.util.TaskPool.net(new Runnable() {
            @Override public void run() {
                final com.melvitro.music.util.LyricEngine.Result r =
                        com.melvitro.music.util.LyricEngine.autoSearch(s);
                ui.post(new Runnable() {
                    @Override public void run() {
                        // A stale result only clears the loading hint. Nothing is saved or shown
                        // for the wrong song.
                        if (!sameSong(s)) { hideLyricStatus(); return; }
                        applyLyricResult(r, "自动搜索");
                    }
                });
            }
        });
    }

    /** 手动添加：弹窗粘贴歌词（可带 LRC 时间标签）。 */
    private void showManualLyricDialog() {
        // Hint and text colours assume the dialog has a dark background; 0x66FFFFFF is white at
        // reduced alpha.
        final EditText et = new EditText(this);
        et.setHint("粘贴歌词，支持带 [00:12.00] 时间标签的 LRC，也支持纯文本");
        et.setSingleLine(false);
        et.setMinLines(6);
        et.setGravity(Gravity.TOP);
        et.setTextColor(0xFFFFFFFF);
        et.setHintTextColor(0x66FFFFFF);
        et.setTextSize(14);
        et.setPadding(24, 20, 24, 20);
        new AlertDialog.Builder(this)
                .setTitle("手动添加歌词")
                .setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // A null Editable is treated as empty text, and applyLyricResult then
                        // reports the failure using the note from the result.
                        String txt = (et.getText() == null) ? "" : et.getText().toString();
                        com.melvitro.music.util.LyricEngine.Result r =
                                com.melvitro.music.util.LyricEngine.fromManual(txt);
                        applyLyricResult(r, "手动添加");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 音频识别：先全网检索，未命中再用音频识别（需联网）。 */
    private void doRecognizeLyric() {
        // Offline stops here. An unconfigured recognition service only shows a warning, because
        // LyricEngine.recognize tries the network search first and sets needConfig when the audio
        // step cannot run.
        final Song s = currentSong;
        if (s == null) return;
        if (!com.melvitro.music.util.NetworkUtil.isOnline(this)) {
            Toast.makeText(this, "音频识别需要联网，当前无网络\n（全网检索可用，但音频识别不可用）",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!com.melvitro.music.util.AsrEngine.configured(this)) {
            Toast.makeText(this, "未配置语音识别服务。\n将先尝试全网检索，检索不到会提示你配置。",
                    Toast.LENGTH_LONG).show();
        }
        showLyricLoading("检索歌词中，未命中则改用音频识别…");
        com.melvitro.music.util.TaskPool.net(new Runnable() {
            @Override public void run() {
                final com.melvitro.music.util.LyricEngine.Result r =
                        com.melvitro.music.util.LyricEngine
                        .recognize(PlayerActivity.this, s);
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (!sameSong(s)) { hideLyricStatus(); return; }
                        applyLyricResult(r, "音频识别");
                    }
                });
            }
        });
    }

    /**
     * True when s is the same object as currentSong, or when both have the same non-null path. If
     * s has a null path and is a different object, the answer is false.
     */
    private boolean sameSong(Song s) {
        return currentSong != null && (currentSong == s
                || (s.path != null && s.path.equals(currentSong.path)));
    }

    /** 应用歌词获取结果到播放页 +（成功时）缓存 + 提示。 */
    private void applyLyricResult(com.melvitro.music.util.LyricEngine.Result r,
                                  String srcName) {
        // A null result is ignored silently, and the loading hint stays as it was.
        if (r == null) return;
        // Success needs ok together with a non-empty line list. Anything else goes to the failure
        // branch, even when ok is true.
        if (r.ok && r.lines != null && !r.lines.isEmpty()) {
            // 按简繁模式转换歌词再显示
            try {
                int mode = com.melvitro.music.util.PrefsUtil.getLrcTextMode(this);
                // Conversion rewrites LyricLine.text in place, before saveLyric and svc.setLyrics
                // run. Both therefore receive the converted text, not the original lines.
                if (mode != 0) {
                    for (com.melvitro.music.model.LyricLine ln : r.lines) {
                        if (ln == null || ln.text == null) continue;
                        ln.text = com.melvitro.music.util.ChineseConvert
                                .convert(ln.text, mode);
                    }
                }
                // Recording the mode stops onResume from reloading these lyrics, unless the mode
                // setting changes later.
                lastLrcMode = mode;
                lrcView.setTextMode(mode);
            } catch (Exception ignored) {}
            com.melvitro.music.util.LrcUtil.saveLyric(this, currentSong, r.lines);
            lrcView.setLyrics(r.lines);
            // Marks lyrics as fixed for this path. A later loadLyrics for the same song then keeps
            // them instead of reading again.
            lrcFixedFor = currentSong.path;
            hideLyricStatus();
            // 全屏歌词详情页同步刷新
            if (detailOpen && lrcViewDetail != null) {
                lrcViewDetail.setLyrics(r.lines);
                if (lyricDetailEmpty != null) lyricDetailEmpty.setVisibility(View.GONE);
            }
            // 同步给播放服务
            PlayerService svc = PlayerService.get();
            if (svc != null) {
                svc.setLyrics(r.lines);
                // Moves the highlighted line to the current playback position at once, instead of
                // waiting for the next progress broadcast.
                lrcView.updateTime(svc.getPosition());
            }
            // Example: source "X" and note "Y" build "自动搜索成功（X）", a line break, then "Y". Empty or
            // null parts are left out.
            String msg = srcName + "成功";
            if (r.source != null && !r.source.isEmpty()) msg += "（" + r.source + "）";
            if (r.note != null && !r.note.isEmpty()) msg += "\n" + r.note;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        // 失败
        tvLyricHint.setVisibility(View.VISIBLE);
        tvLyricHint.setText(r.note != null && !r.note.isEmpty() ? r.note : "没找到歌词");
        // needConfig shows a dialog that can open SettingsActivity; any other failure only shows a
        // short toast.
        if (r.needConfig) {
            new AlertDialog.Builder(this)
                    .setTitle("需要配置语音识别服务")
                    .setMessage(r.note + "\n\n"
                            + "音频识别要把音频分片上传到云端接口，需使用你自己的账号密钥"
                            + "（本应用不内置任何第三方密钥）。")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            startActivity(new Intent(PlayerActivity.this,
                                    SettingsActivity.class));
                        }
                    })
                    .setNegativeButton("知道了", null)
                    .show();
        } else {
            Toast.makeText(this, srcName + "未获取到歌词", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 歌词页横向拖动：跟手拉出全屏歌词详情页。
     * 拖过阈值或进度过半则展开，快速甩动时位移要求放宽，否则回弹。
     */
    private void bindLyricSwipe() {
        // Worked example at density 3 on a 1080 px wide screen: thr = 114 px, maxOff = 210 px, and
        // fullScreen = 453.6 px. The drag takes over once |dx| exceeds 57 px and is larger than
        // |dy|, while |dy| stays under 210 px.
        if (lrcView == null) return;
        lrcView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // Once the detail layer is open, its own listeners handle gestures, and LrcView
                // keeps its normal touch behaviour.
                if (detailOpen) return false;
                final float thr = SWIPE_MIN_DP
                        * getResources().getDisplayMetrics().density;
                final float maxOff = SWIPE_MAX_OFF_DP
                        * getResources().getDisplayMetrics().density;
                final float fullScreen = fullSwipeDistance();
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false on the down event lets LrcView's own touch handling,
                        // such as vertical scrolling, go on until a horizontal drag takes over.
                        swipeStartX = e.getX(); swipeStartY = e.getY(); swipeHijacked = false;
                        detailProgress = 0f;
                        acquireVel();
                        if (swipeVel != null) swipeVel.addMovement(e);
                        return false;
                    case MotionEvent.ACTION_MOVE: {
                        if (swipeVel != null) swipeVel.addMovement(e);
                        float dx = e.getX() - swipeStartX;
                        float dy = e.getY() - swipeStartY;
                        float adx = Math.abs(dx);
                        // 横向位移过半阈值且以横向为主才接管；否则不阻断滚动。
                        if (!swipeHijacked && adx > thr * 0.5f && adx > Math.abs(dy)
                                && Math.abs(dy) < maxOff) {
                            swipeHijacked = true;
                            // 预置详情层，使其随手指移动
                            prepareDetailForDrag();
                        }
                        if (swipeHijacked) {
                            // Example: dx = 227 px with fullScreen 453.6 gives p ≈ 0.5. A drag
                            // longer than fullScreen stops at 1.
                            float p = Math.min(1f, adx / fullScreen);
                            detailProgress = p;
                            detailDir = (dx >= 0) ? 1f : -1f;
                            applyDetailProgress(p); // 边拖边改详情层样式
                        }
                        // After the takeover this returns true, so LrcView stops receiving move
                        // events for the rest of the gesture.
                        return swipeHijacked;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // A gesture that never took over only frees the tracker and returns false,
                        // so LrcView handles the release as usual.
                        if (!swipeHijacked) { releaseVel(); return false; }
                        boolean cancel = (e.getAction() == MotionEvent.ACTION_CANCEL);
                        float dx = e.getX() - swipeStartX;
                        float dy = e.getY() - swipeStartY;
                        float adx = Math.abs(dx);
                        float vx = 0;
                        if (swipeVel != null && !cancel) {
                            swipeVel.addMovement(e);
                            swipeVel.computeCurrentVelocity(1000);
                            vx = Math.abs(swipeVel.getXVelocity());
                        }
                        swipeHijacked = false;
                        releaseVel();
                        // 成功：越阈 或 快速甩动 或 进度过半
                        boolean ok = (adx >= thr && Math.abs(dy) < maxOff)
                                || (!cancel && vx >= SWIPE_FLING_SPEED
                                        && adx > thr * 0.35f && Math.abs(dy) < maxOff)
                                || detailProgress >= 0.5f;
                        if (!ok) {
                            // 中途松手 → 回弹，并让歌词层停止用户滚动状态
                            settleDetailCancel(detailProgress);
                            // LrcView saw the down event and the early moves before the takeover,
                            // so its user-scroll state is ended on both outcomes.
                            if (lrcView != null) lrcView.endUserScroll();
                            return true;
                        }
                        if (lrcView != null) lrcView.endUserScroll();
                        settleDetailOpen(detailProgress);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** 拖到进度 100% 需要的位移：屏幕宽 × SWIPE_FULL_RATIO，取不到时用 300px */
    private float fullSwipeDistance() {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        float half = dm.widthPixels * SWIPE_FULL_RATIO;
        return half > 1f ? half : 300f;
    }

    /* ----- 拖动识别用的速度追踪器（一次滑动生命周期内复用一个） ----- */
    private android.view.VelocityTracker swipeVel = null;
    /**
     * One tracker is reused for every gesture. When it already exists, clear drops the samples
     * left from the previous gesture.
     */
    private void acquireVel() {
        if (swipeVel == null) {
            swipeVel = android.view.VelocityTracker.obtain();
        } else {
            swipeVel.clear();
        }
    }
    /**
     * Called on each end of a taken-over gesture and in onDestroy. Setting the field to null makes
     * the next down event obtain a new tracker.
     */
    private void releaseVel() {
        if (swipeVel != null) {
            try { swipeVel.recycle(); } catch (Throwable ignored) {}
            swipeVel = null;
        }
    }

    /* ---------- 全屏歌词详情页手势：跟随手指拖动 ---------- */
    // 当前拖动进度 [0,1]
    private float detailProgress = 0f;
    // 横向拖动方向：+1 向右，-1 向左
    private float detailDir = 1f;

    /** 拖动过程中实时改变详情层样式：随进度从侧边滑入并放大、淡入 */
    private void applyDetailProgress(float p) {
        // Example with w = 1080 (TX = 86.4), p = 0.25 and detailDir -1: translationX = -64.8,
        // scale = 0.955, alpha = 0.25. At p = 1 the layer is centred, full size and opaque.
        // Rotation is reset so no pose left by an earlier animation remains.
        if (lyricDetailRoot == null) return;
        if (p < 0f) p = 0f; if (p > 1f) p = 1f;
        int w = lyricDetailRoot.getWidth();
        // Before the first layout the layer's width is 0, so the screen width is used instead.
        if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        float pivotX = w / 2f, pivotY = lyricDetailRoot.getHeight() / 2f;
        lyricDetailRoot.setPivotX(pivotX);
        lyricDetailRoot.setPivotY(pivotY);
        lyricDetailRoot.setRotationY(0f);
        lyricDetailRoot.setRotation(0f);
        // 进度越小偏移越大，进度为 1 时归位
        float TX = w * 0.08f;
        lyricDetailRoot.setTranslationX(TX * (1f - p) * detailDir);
        float ds = 0.94f + 0.06f * p;
        lyricDetailRoot.setScaleX(ds);
        lyricDetailRoot.setScaleY(ds);
        lyricDetailRoot.setAlpha(p);
    }

    /** 开始拖动时：显示并预置详情层（初始透明、偏在侧边），并同步内容 */
    private void prepareDetailForDrag() {
        // syncDetailContent runs here while detailOpen is still false. syncDetailProgress
        // therefore returns early, and the detail seek bar is filled by the first progress
        // broadcast after the layer opens.
        ensureLyricDetail();
        if (lyricDetailRoot == null) return;
        syncDetailContent();
        lyricDetailRoot.setVisibility(View.VISIBLE);
        lyricDetailRoot.bringToFront();
        applyDetailProgress(0f); // 初始停在侧边，随手指拉入
    }

    /** 手指松开且拖动到位 → 动画补齐到完全打开（时长随剩余距离） */
    private void settleDetailOpen(float p) {
        // Example: p = 0.5 gives 120 + 110 = 230 ms, and p = 1 gives 120 ms. detailOpen is set
        // before the animation ends, so the close-gesture listeners work during the settle and the
        // open gesture on lrcView is ignored.
        if (lyricDetailRoot == null) return;
        detailAnimating = true;
        long dur = (long) (120 + (1f - p) * 220);
        if (dur < 90) dur = 90;
        lyricDetailRoot.animate().cancel();
        lyricDetailRoot.animate()
                .translationX(0f).scaleX(1f).scaleY(1f).alpha(1f)
                .rotationY(0f)
                .setDuration(dur)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) {
                        detailAnimating = false;
                        detailOpen = true;
                    }
                }).start();
        detailOpen = true;
    }

    /** 手指松开但没拖到位 → 动画退回侧边并关闭（时长随当前进度） */
    private void settleDetailCancel(float p) {
        if (lyricDetailRoot == null) return;
        long dur = (long) (100 + p * 160);
        if (dur < 80) dur = 80;
        int w = lyricDetailRoot.getWidth();
        if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        float TX = w * 0.08f;
        lyricDetailRoot.animate().cancel();
        lyricDetailRoot.animate()
                .translationX(TX * detailDir).scaleX(0.94f).scaleY(0.94f).alpha(0f)
                .rotationY(0f)
                .setDuration(dur)
                .setInterpolator(new android.view.animation.AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) {
                        // finishCloseDetail also clears detailAnimating and detailOpen, which lets
                        // openLyricDetail and the open gesture run again.
                        finishCloseDetail();
                        lyricDetailRoot.setRotationY(0f);
                        lyricDetailRoot.setTranslationX(0f);
                        lyricDetailRoot.setScaleX(1f);
                        lyricDetailRoot.setScaleY(1f);
                        lyricDetailRoot.setAlpha(1f);
                    }
                }).start();
    }

    /* ---------- 全屏歌词详情页（全屏歌词面板） ---------- */
    private View lyricDetailRoot;
    /**
     * Shows a blurred copy of the cover behind the detail layer; applyDetailBlurBg fills it.
     */
    private ImageView lyricDetailBg;
    /**
     * Second lyric view in the detail layer. Its lines come from the service or from
     * applyLyricResult, not from lrcView.
     */
    private LrcView lrcViewDetail;
    private TextView lyricDetailTitle, lyricDetailArtist, lyricDetailEmpty;
    private TextView lyricDetailCur, lyricDetailTotal;
    /**
     * Detail seek bar. syncDetailProgress feeds it, and while the user drags it, bindDetailSeek's
     * detailSeeking flag stops those updates.
     */
    private SeekBar lyricDetailSeek;

    // Credits（制作名单）：全屏歌词页展示
    private View creditsScroll;
    /**
     * Filled with one horizontal label/value row per credit row. creditsScroll is shown only when
     * there is at least one row.
     */
    private LinearLayout creditsBox;
    private TextView creditsSrc;
    /**
     * Key of the song whose credits were last requested. A song with a null key() is stored as ""
     * and never counts as a match, so its credits are requested again on every sync.
     */
    private String creditsLoadedKey = "";

    // 全屏歌词页状态
    private boolean detailOpen = false;
    /**
     * While true, openLyricDetail and closeLyricDetail return early. Animation end listeners clear
     * it, and so does finishCloseDetail.
     */
    private boolean detailAnimating = false;
    /**
     * While the user drags the detail seek bar, this stops syncDetailProgress from moving the bar
     * and the current-time label.
     */
    private boolean detailSeeking = false;

    // 歌词页拖动起点与是否已接管手势
    private float swipeStartX = 0, swipeStartY = 0;
    /**
     * True once a drag on lrcView has taken over. It is reset on release or cancel, and on each
     * new down event.
     */
    private boolean swipeHijacked = false;

    /**
     * 初始化/重新填充详情页内容：从当前播放歌曲取名与歌词，定格到播放位置。
     */
    private void syncDetailContent() {
        // Title and artist are only refreshed when a current song exists; otherwise the layer
        // keeps its earlier text.
        if (currentSong != null) {
            if (lyricDetailTitle != null) lyricDetailTitle.setText(currentSong.displayTitle());
            if (lyricDetailArtist != null) lyricDetailArtist.setText(currentSong.displayArtist());
        }
        // 重新绑定当前歌词
        List<LyricLine> ly = currentLyrics();
        // Lyrics come from the service's current list. When it has none, the empty-state view is
        // shown, and lines already set on lrcViewDetail stay there underneath.
        if (lrcViewDetail != null && ly != null && !ly.isEmpty()) {
            lrcViewDetail.setLyrics(ly);
            if (lyricDetailEmpty != null) lyricDetailEmpty.setVisibility(View.GONE);
        } else {
            if (lyricDetailEmpty != null) lyricDetailEmpty.setVisibility(View.VISIBLE);
        }
        syncDetailProgress();

        // loadCredits skips the fetch when credits for this song's key were already requested, so
        // repeated syncs are cheap.
        loadCredits();

        // 按当前封面刷新模糊背景
        applyDetailBlurBg();
    }

    /** 打开全屏歌词详情 */
    private void openLyricDetail(boolean reverse) {
        // When reverse is true and the flip setting is on, the slide-in runs; otherwise a 180 ms
        // fade is used. In the slide branch, animateFlipOpen only clears detailAnimating, so
        // setting detailOpen right after the if covers both branches.
        if (detailOpen || detailAnimating) return;
        ensureLyricDetail();
        if (lyricDetailRoot == null) return;
        detailAnimating = true;
        syncDetailContent();
        lyricDetailRoot.setVisibility(View.VISIBLE);
        lyricDetailRoot.bringToFront();
        if (reverse && com.melvitro.music.util.PrefsUtil.isLyricFlipEnabled(this)) {
            animateFlipOpen();
        } else {
            // 淡入展开
            lyricDetailRoot.setAlpha(0f);
            lyricDetailRoot.animate().alpha(1f).setDuration(180)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator a) {
                            detailAnimating = false;
                            detailOpen = true;
                        }
                    }).start();
        }
        detailOpen = true;
    }

    /** 关闭全屏歌词详情（按开关决定翻转或淡出，结束后隐藏） */
    private void closeLyricDetail() {
        // Returns early while an open or close animation is running, so taps during a transition
        // are ignored.
        if (!detailOpen || detailAnimating) return;
        if (lyricDetailRoot == null) return;
        detailAnimating = true;
        boolean flip = com.melvitro.music.util.PrefsUtil.isLyricFlipEnabled(this);
        if (flip) {
            animateFlipClose();
        } else {
            lyricDetailRoot.animate().alpha(0f).setDuration(160)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator a) {
                            finishCloseDetail();
                        }
                    }).start();
        }
    }
    /**
     * Shared end of every close path. It hides the layer, clears both state flags, snaps lrcView
     * to the current position and ends its user-scroll state.
     */
    private void finishCloseDetail() {
        if (lyricDetailRoot != null) {
            lyricDetailRoot.setVisibility(View.GONE);
        }
        detailOpen = false;
        detailAnimating = false;
        // 确保歌词页定格到当前播放位置
        PlayerService svc = PlayerService.get();
        if (lrcView != null && svc != null) lrcView.updateTime(svc.getPosition());
        // 结束歌词页的用户滚动状态
        if (lrcView != null) lrcView.endUserScroll();
    }

    /** 展开动画：从侧边滑入并放大、淡入 */
    private void animateFlipOpen() {
        // Starts from the same pose as progress 0 in applyDetailProgress, offset on the side given
        // by detailDir. detailDir keeps the direction of the last drag and starts at +1.
        int w = lyricDetailRoot.getWidth(); if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        float TX = w * 0.08f;
        lyricDetailRoot.setPivotX(w / 2f);
        lyricDetailRoot.setPivotY(lyricDetailRoot.getHeight() / 2f);
        lyricDetailRoot.setRotationY(0f);
        lyricDetailRoot.setRotation(0f);
        lyricDetailRoot.setTranslationX(TX * detailDir);
        lyricDetailRoot.setScaleX(0.94f); lyricDetailRoot.setScaleY(0.94f);
        lyricDetailRoot.setAlpha(0f);
        lyricDetailRoot.animate()
                .rotationY(0f).translationX(0f).scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(240).setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) {
                        detailAnimating = false;
                    }
                }).start();
    }

    /** 收起动画：滑向侧边并缩小、淡出 */
    private void animateFlipClose() {
        // Ends at the same pose as a cancelled drag. The end listener then puts the transforms
        // back, because later opens start from whatever pose the view is left in.
        int w = lyricDetailRoot.getWidth(); if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        float TX = w * 0.08f;
        lyricDetailRoot.setPivotX(w / 2f);
        lyricDetailRoot.setPivotY(lyricDetailRoot.getHeight() / 2f);
        lyricDetailRoot.setRotationY(0f);
        lyricDetailRoot.animate()
                .rotationY(0f).translationX(TX * detailDir).scaleX(0.94f).scaleY(0.94f).alpha(0f)
                .setDuration(210)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) {
                        finishCloseDetail();
                        // 收回视图状态，避免残留变换影响下次
                        lyricDetailRoot.setRotationY(0f);
                        lyricDetailRoot.setTranslationX(0f);
                        lyricDetailRoot.setScaleX(1f);
                        lyricDetailRoot.setScaleY(1f);
                        lyricDetailRoot.setAlpha(1f);
                    }
                }).start();
    }

    /** 惰性创建详情层视图并绑定事件（加到播放页根布局） */
    private void ensureLyricDetail() {
        // The layer is inflated once and reused. Handlers are bound here only, so they are never
        // attached twice.
        if (lyricDetailRoot != null) return;
        if (root == null) return; // 拿不到根布局，放弃
        // attachToRoot is false so the root's layout params are applied, and addView then puts the
        // layer as the last child, drawn above the player controls.
        lyricDetailRoot = getLayoutInflater().inflate(
                R.layout.view_lyric_detail, (ViewGroup) root, false);
        ((ViewGroup) root).addView(lyricDetailRoot);

        lyricDetailBg = lyricDetailRoot.findViewById(R.id.lyric_detail_bg);
        lrcViewDetail = lyricDetailRoot.findViewById(R.id.lrc_view_detail);
        lyricDetailTitle = lyricDetailRoot.findViewById(R.id.lyric_detail_title);
        lyricDetailArtist = lyricDetailRoot.findViewById(R.id.lyric_detail_artist);
        lyricDetailEmpty = lyricDetailRoot.findViewById(R.id.lyric_detail_empty);
        lyricDetailCur = lyricDetailRoot.findViewById(R.id.lyric_detail_cur);
        lyricDetailTotal = lyricDetailRoot.findViewById(R.id.lyric_detail_total);
        lyricDetailSeek = lyricDetailRoot.findViewById(R.id.lyric_detail_seek);
        creditsScroll = lyricDetailRoot.findViewById(R.id.lyric_detail_credits_scroll);
        creditsBox = lyricDetailRoot.findViewById(R.id.lyric_detail_credits);
        creditsSrc = lyricDetailRoot.findViewById(R.id.lyric_detail_credits_src);

        // 详情页歌词也按简繁模式显示
        if (lrcViewDetail != null) {
            // Read once, when the layer is first built. Later mode changes are applied to lrcView
            // in onResume but not to lrcViewDetail.
            int mode = com.melvitro.music.util.PrefsUtil.getLrcTextMode(this);
            lrcViewDetail.setTextMode(mode);
            // 详情页用大号歌词样式
            lrcViewDetail.applyBigStyle();
        }

        // 收起按钮
        View collapse = lyricDetailRoot.findViewById(R.id.lyric_detail_collapse);
        if (collapse != null) {
            PressAnim.attachIcon(collapse);
            collapse.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { closeLyricDetail(); }
            });
        }
        // 顶部点按收起
        View top = lyricDetailRoot.findViewById(R.id.lyric_detail_top);
        if (top != null) {
            top.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { closeLyricDetail(); }
            });
        }
        // 详情页歌词区域横向拖动关闭
        bindLeftSwipeClose(lrcViewDetail);
        // 详情页整页横向拖动关闭
        bindDetailSwipeBack();
        // 进度条拖动
        bindDetailSeek();
    }

    /**
     * 详情页歌词区域横向拖动关闭：跟手改变详情层样式，松手按距离/进度判定收起或回弹。
     */
    private void bindLeftSwipeClose(View lrcDetail) {
        // Each listener keeps its own start point and takeover flag, separate from the fields used
        // by the open gesture. Progress runs inverted: with full = 453.6 px, a drag of 113.4 px
        // gives p = 0.75.
        if (lrcDetail == null) return;
        lrcDetail.setOnTouchListener(new View.OnTouchListener() {
            float sx = 0, sy = 0; boolean hijack = false;
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (!detailOpen) return false;
                final float thr = SWIPE_MIN_DP * getResources().getDisplayMetrics().density;
                final float maxOff = SWIPE_MAX_OFF_DP * getResources().getDisplayMetrics().density;
                final float full = fullSwipeDistance();
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getX(); sy = e.getY(); hijack = false;
                        // Returning false on the down event keeps the detail LrcView able to
                        // scroll vertically until a horizontal drag takes over.
                        return false;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getX() - sx;
                        float dy = e.getY() - sy;
                        float adx = Math.abs(dx);
                        if (!hijack && adx > thr * 0.5f && adx > Math.abs(dy) && Math.abs(dy) < maxOff) {
                            hijack = true;
                        }
                        if (hijack) {
                            // 拖得越远进度越小（0 = 完全收起）
                            float p = Math.max(0f, 1f - adx / full);
                            detailProgress = p;
                            detailDir = (dx >= 0) ? 1f : -1f;
                            applyDetailProgress(p);
                        }
                        return hijack;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if (!hijack) return false;
                        float dx = e.getX() - sx;
                        float dy = e.getY() - sy;
                        float adx = Math.abs(dx);
                        hijack = false;
                        // Closes when the drag went at least thr horizontally with |dy| under
                        // maxOff, or when progress fell to 0.5 or lower. Otherwise the layer
                        // springs back to open.
                        boolean ok = (adx >= thr && Math.abs(dy) < maxOff)
                                || detailProgress <= 0.5f;
                        if (!ok) {
                            // 未拖到位 → 回弹保持展开
                            settleDetailOpen(detailProgress);
                            return true;
                        }
                        // 收起详情，并结束详情歌词的用户滚动状态
                        if (lrcViewDetail != null) lrcViewDetail.endUserScroll();
                        // Passes the distance already covered as p. Example: detailProgress 0.3
                        // gives p = 0.7 and a 212 ms close.
                        settleDetailCancel(1f - detailProgress);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 整个详情页横向拖动关闭：接住整页触摸，跟手改变详情层样式，
     * 松手按距离/进度决定收起或回弹。
     */
    private void bindDetailSwipeBack() {
        // Handles touches that no child of the layer consumed. Returning true on every event keeps
        // those touches from reaching the player controls underneath.
        if (lyricDetailRoot == null) return;
        lyricDetailRoot.setOnTouchListener(new View.OnTouchListener() {
            float sx = 0, sy = 0; boolean hijack = false;
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (!detailOpen) return false;
                final float thr = SWIPE_MIN_DP * getResources().getDisplayMetrics().density;
                final float maxOff = SWIPE_MAX_OFF_DP * getResources().getDisplayMetrics().density;
                final float full = fullSwipeDistance();
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getX(); sy = e.getY(); hijack = false;
                        return true; // 接住整页
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getX() - sx, dy = e.getY() - sy;
                        float adx = Math.abs(dx);
                        if (!hijack && adx > thr * 0.5f
                                && adx > Math.abs(dy)
                                && Math.abs(dy) < maxOff) {
                            hijack = true;
                        }
                        if (hijack) {
                            float p = Math.max(0f, 1f - adx / full);
                            detailProgress = p;
                            detailDir = (dx >= 0) ? 1f : -1f;
                            applyDetailProgress(p);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        float dx = e.getX() - sx, dy = e.getY() - sy;
                        // A tap or short drag that never took over is absorbed with no action; the
                        // layer stays open.
                        if (!hijack) return true; // 未越阈，吸收，不动作
                        hijack = false;
                        // Same decision as the lyric-area close gesture: && binds first, so either
                        // a clean horizontal travel of at least thr or progress of 0.5 or less
                        // closes the layer.
                        boolean ok = Math.abs(dx) >= thr && Math.abs(dy) < maxOff
                                || detailProgress <= 0.5f;
                        if (ok) {
                            settleDetailCancel(1f - detailProgress);
                        } else {
                            settleDetailOpen(detailProgress);
                        }
                        return true;
                    }
                }
                return true;
            }
        });
    }

    /** 详情页进度条拖动 */
    private void bindDetailSeek() {
        // During a drag the label and the detail lyrics preview the thumb position. The service
        // seeks once, when the finger lifts.
        if (lyricDetailSeek == null) return;
        lyricDetailSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (!fromUser) return;
                lyricDetailCur.setText(ScanUtil.formatDuration(progress));
                if (lrcViewDetail != null) lrcViewDetail.updateTime(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { detailSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                detailSeeking = false;
                PlayerService svc = PlayerService.get();
                if (svc != null) svc.seekTo(sb.getProgress());
            }
        });
    }

    /** 取播放服务中当前可用的歌词行，没有则返回 null */
    private List<LyricLine> currentLyrics() {
        // Returns null instead of an empty list, so callers only need one check.
        PlayerService svc = PlayerService.get();
        if (svc != null) {
            List<LyricLine> ly = svc.getLyrics();
            if (ly != null && !ly.isEmpty()) return ly;
        }
        return null;
    }

    /** 由进度广播喂给详情页歌词 + 进度条 */
    private void syncDetailProgress() {
        // Does nothing while the layer is closed, which is why the receiver can call it on every
        // progress event. Duration fallback: a service duration of 0 uses the song's stored
        // duration, and if that is 0 too, 1 is used, so setMax never receives 0.
        if (!detailOpen || lyricDetailSeek == null) return;
        PlayerService svc = PlayerService.get();
        if (svc == null) return;
        int dur = svc.getDuration();
        int pos = svc.getPosition();
        if (dur <= 0 && currentSong != null) dur = (int) currentSong.duration;
        if (dur <= 0) dur = 1;
        if (!detailSeeking) {
            lyricDetailSeek.setMax(dur);
            lyricDetailSeek.setProgress(pos);
            lyricDetailCur.setText(ScanUtil.formatDuration(pos));
        }
        // The total label is updated even during a seek drag, because only the thumb and current
        // time belong to the user.
        lyricDetailTotal.setText(ScanUtil.formatDuration(dur));
        // 详情页歌词跟随播放位置
        if (lrcViewDetail != null) lrcViewDetail.updateTime(pos);
    }

    /* ---------- Credits（当前歌曲的制作名单） ---------- */

    /** 按歌曲 key 只加载一次制作名单，后台获取后渲染 */
    private void loadCredits() {
        // Nothing happens until the detail layer exists, because creditsBox is only set by
        // ensureLyricDetail.
        if (creditsBox == null || currentSong == null) return;
        final String key = currentSong.key();
        // 已为此歌加载过 → 不重复
        if (key != null && key.equals(creditsLoadedKey)) return;
        // The key is recorded before the fetch starts, so another sync for the same song while the
        // fetch runs does not start a second request.
        creditsLoadedKey = (key == null) ? "" : key;

        creditsBox.removeAllViews();
        if (creditsScroll != null) creditsScroll.setVisibility(View.GONE);

        final Song song = currentSong;
        final String myKey = creditsLoadedKey;
        TaskPool.net(new Runnable() {
            @Override public void run() {
                final com.melvitro.music.util.SongCredits.Info info =
                        com.melvitro.music.util.SongCredits.get(PlayerActivity.this, song, true);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // If the song changed while the fetch ran, creditsLoadedKey no longer
                        // equals myKey and the stale result is dropped.
                        if (myKey.equals(creditsLoadedKey)) renderCredits(info);
                    }
                });
            }
        });
    }

    /** 把 Info 填充到 UI；null/空 则隐藏区域 */
    private void renderCredits(com.melvitro.music.util.SongCredits.Info info) {
        // Rebuilds the rows from scratch each time. An empty or null result hides the whole scroll
        // area instead of showing an empty box.
        if (creditsBox == null) return;
        creditsBox.removeAllViews();
        if (info == null || info.isEmpty()) {
            if (creditsScroll != null) creditsScroll.setVisibility(View.GONE);
            return;
        }
        int padH = (int) (3 * getResources().getDisplayMetrics().density);
        for (com.melvitro.music.util.SongCredits.Row r : info.rows) {
            android.widget.LinearLayout line = new android.widget.LinearLayout(this);
            line.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            line.setPadding(0, padH, 0, padH);

            TextView tvLabel = new TextView(this);
            tvLabel.setText(r.label);
            tvLabel.setTextColor(0x66FFFFFF);
            tvLabel.setTextSize(12);
            tvLabel.setTypeface(null, Typeface.NORMAL);
            // A fixed 76 dp label column keeps the values lined up. At density 3 that is 228 px.
            tvLabel.setWidth((int) (76 * getResources().getDisplayMetrics().density));

            TextView tvVal = new TextView(this);
            tvVal.setText(r.value);
            tvVal.setTextColor(0xD9FFFFFF);
            tvVal.setTextSize(13);
            tvVal.setSingleLine(false);
            tvVal.setMaxLines(3);

            line.addView(tvLabel);
            line.addView(tvVal);
            creditsBox.addView(line);
        }
        if (creditsSrc != null) creditsSrc.setText(info.sourceNote == null ? "" : info.sourceNote);
        if (creditsScroll != null) creditsScroll.setVisibility(View.VISIBLE);
    }

    /** 详情页背景：用当前唱片封面做模糊 */
    private void applyDetailBlurBg() {
        // Runs on the main thread, unlike the player background. The blur source is the disc's
        // current label bitmap, or else the song's local art from ArtEngine.
        if (lyricDetailBg == null) return;
        try {
            android.graphics.Bitmap src = (discView != null) ? discView.getLabelBitmap() : null;
            if (src == null || src.isRecycled()) {
                // 唱片上没有封面时从当前歌曲取本地封面兜底
                if (currentSong != null) {
                    src = com.melvitro.music.util.ArtEngine.getLocal(this, currentSong);
                }
            }
            if (src == null || src.isRecycled()) {
                lyricDetailBg.setImageBitmap(null);
                // Clears both the image and the background colour (0 is fully transparent), so
                // nothing from an earlier song stays visible.
                lyricDetailBg.setBackgroundColor(0);
                return;
            }
            android.graphics.Bitmap blurred = com.melvitro.music.util.BlurUtil.blur(src, 3);
            if (blurred != null) {
            // Only the blurred copy is toned down; if toneDown returns null, the plain blur is
            // used.
            android.graphics.Bitmap darker = com.melvitro.music.util.BlurUtil.toneDown(blurred, 1.15f, 0.82f);
            if (darker != null) blurred = darker;
            }
            if (blurred == null || blurred.isRecycled()) {
                lyricDetailBg.setImageBitmap(null);
                return;
            }
            lyricDetailBg.setImageBitmap(blurred);
        } catch (Throwable t) {
            try { lyricDetailBg.setImageBitmap(null); } catch (Throwable ignored) {}
        }
    }

    /** 系统返回键：详情页开着时先关闭详情 */
    private boolean handleDetailBack() {
        // Returns true even when closeLyricDetail returns early during an animation, so a back
        // press during a transition is absorbed instead of finishing the activity.
        if (detailOpen) {
            closeLyricDetail();
            return true;
        }
        return false;
    }

    /** 给播放页所有控件绑定弹性按下动画 */
    private void bindPressAnims(View eqBtn) {
        // The play button shrinks to 0.9 and the previous and next buttons to 0.88 when pressed;
        // the icon buttons use PressAnim's icon defaults.
        PressAnim.attachAllIcons(btnMode, btnLyric, btnEq, btnTimer, btnFloatLyric, eqBtn, btnBack);
        PressAnim.attach(btnPlay, 0.9f);
        PressAnim.attach(btnPrev, 0.88f);
        PressAnim.attach(btnNext, 0.88f);
        View com = findViewById(R.id.btn_comment);
        if (com != null) PressAnim.attachIcon(com);
    }

    /** 0=顺序播放 1=单曲循环 其他=随机播放 */
    private void updateModeIcon(int mode) {
        // The mapping must match the order of names in the mode button's click handler: 0, 1, then
        // any other value.
        if (btnMode == null) return;
        if (mode == 0) {
            btnMode.setImageResource(R.drawable.ic_repeat);
        } else if (mode == 1) {
            btnMode.setImageResource(R.drawable.ic_repeat_one);
        } else {
            btnMode.setImageResource(R.drawable.ic_shuffle);
        }
    }

    private void showTimerDialog() {
        // mins is parallel to items, so which indexes both, and 0 turns the timer off.
        final int[] mins = new int[]{0, 10, 20, 30, 45, 60};
        String[] items = new String[]{
                "不启用",
                "10 分钟后",
                "20 分钟后",
                "30 分钟后",
                "45 分钟后",
                "60 分钟后"
        };
        // 显示当前剩余，便于知道状态
        final PlayerService svc = PlayerService.get();
        long remain = (svc != null) ? svc.getSleepRemainMs() : 0;
        String title = "定时停止播放";
        if (remain > 0) {
            // The remaining time is shown as whole minutes plus one. 125000 ms shows 3, and
            // exactly 60000 ms shows 2.
            title += "（剩余 " + (remain / 60000 + 1) + " 分钟）";
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // svc is captured when the dialog opens. If the service was unavailable
                        // then, picking an item does nothing.
                        if (svc == null) return;
                        svc.setSleepTimer(mins[which]);
                        if (mins[which] == 0) {
                            Toast.makeText(PlayerActivity.this, "已取消定时", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PlayerActivity.this,
                                    "将在 " + mins[which] + " 分钟后停止播放", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    /** 增强音效库：选中预设立即应用，自定义项弹出调节面板 */
    private void showEnhancerDialog() {
        PlayerService svc = PlayerService.get();
        // The preset index is also the checked row in the list. Index 10 opens the custom panel
        // instead of applying a preset.
        final int cur = SoundEnhancer.getCurrentPreset();
        // 设备上未启用增强音效时只提示
        if (!SoundEnhancer.shouldEnableOnDevice(this)) {
            Toast.makeText(this, "已在设置中关闭增强音效（低端设备省资源）", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = SoundEnhancer.PRESET_NAMES;
        String title = "增强音效库" + (SoundEnhancer.isAvailable() ? "" : "（本机效果器不可用）");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(items, cur, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // The dialog is dismissed first, so the custom panel, or the toast,
                        // appears on its own.
                        d.dismiss();
                        if (which == 10) {
                            // 弹出自定义四项调节对话框
                            showEnhancerCustom();
                        } else {
                            applyEnh(which, null);
                        }
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 应用一个预设并落盘/通知服务生效 */
    private void applyEnh(int preset, String tip) {
        // With the service running, it applies and stores the preset. Without it, the preference
        // is written and SoundEnhancer is applied directly.
        PlayerService svc = PlayerService.get();
        if (svc != null) {
            svc.applyEnhancer(preset);
        } else {
            com.melvitro.music.util.PrefsUtil.setEnhancerPreset(this, preset);
            SoundEnhancer.apply(preset);
        }
        if (tip == null) {
            // Preset 0 is reported as turning the enhancer off; any other index is looked up in
            // PRESET_NAMES for the toast.
            tip = (preset == 0) ? "已关闭增强音效"
                    : "已切换：" + SoundEnhancer.PRESET_NAMES[preset];
        }
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }

    /** 自定义音效：四个滑条（增益/低音/高音/宽度），实时预览+可应用 */
    private void showEnhancerCustom() {
        // Every slider change is applied at once. "Cancel" only closes the dialog, and the values
        // already previewed stay in effect. Treble is stored as -1500..1500 and shown as 0..3000,
        // so t = -300 starts the bar at 1200.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int d = (int)(getResources().getDisplayMetrics().density * 18);
        box.setPadding(d, d/2, d, 0);
        // 取当前值
        int g = com.melvitro.music.util.PrefsUtil.getEnhGain(this);
        int b = com.melvitro.music.util.PrefsUtil.getEnhBass(this);
        int t = com.melvitro.music.util.PrefsUtil.getEnhTreble(this);
        int w = com.melvitro.music.util.PrefsUtil.getEnhWide(this);

        // 四个滑条
        LinearLayout sG = makeSlider("响度增强", g, 1000);
        LinearLayout sB = makeSlider("低音强度", b, 1000);
        LinearLayout sT = makeSlider("高音", t + 1500, 3000); // 映射 -1500~1500 -> 0~3000
        LinearLayout sW = makeSlider("声场宽度", w, 1000);
        box.addView(sG); box.addView(sB); box.addView(sT); box.addView(sW);

        // 实时预览：任意滑条变化都立即应用
        final LinearLayout fG = sG, fB = sB, fT = sT, fW = sW;
        SeekBar.OnSeekBarChangeListener lis = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves apply settings. The initial setProgress in makeSlider runs
                // before this listener is attached anyway.
                if (!fromUser) return;
                applyCustomFrom(fG, fB, fT, fW);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        LinearLayout[] rows = new LinearLayout[]{sG, sB, sT, sW};
        for (int i = 0; i < 4; i++) {
            SeekBar sb = sliderOf(rows[i]);
            if (sb != null) sb.setOnSeekBarChangeListener(lis);
        }

        new AlertDialog.Builder(this)
                .setTitle("自定义音效")
                .setView(box)
                .setPositiveButton("应用", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dlg, int which) {
                        applyCustomFrom(fG, fB, fT, fW);
                        Toast.makeText(PlayerActivity.this, "已应用自定义音效", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reverses the treble offset: a bar at 1200 sends t = -300. If any row lacks its SeekBar,
     * nothing is applied.
     */
    private void applyCustomFrom(LinearLayout sG, LinearLayout sB,
                                LinearLayout sT, LinearLayout sW) {
        SeekBar gs = sliderOf(sG);
        SeekBar bs = sliderOf(sB);
        SeekBar ts = sliderOf(sT);
        SeekBar ws = sliderOf(sW);
        if (gs==null||bs==null||ts==null||ws==null) return;
        int g = gs.getProgress();
        int b = bs.getProgress();
        int t = ts.getProgress() - 1500;
        int w = ws.getProgress();
        PlayerService svc = PlayerService.get();
        if (svc != null) {
            svc.applyEnhancerCustom(g, b, t, w);
        } else {
            com.melvitro.music.util.PrefsUtil.setEnhGain(this, g);
            com.melvitro.music.util.PrefsUtil.setEnhBass(this, b);
            com.melvitro.music.util.PrefsUtil.setEnhTreble(this, t);
            com.melvitro.music.util.PrefsUtil.setEnhWide(this, w);
            SoundEnhancer.applyCustom(g, b, t, w);
        }
    }

    /** 生成一个"标签 + SeekBar"的行 */
    private LinearLayout makeSlider(String label, int init, int max) {
        // sliderOf depends on this child order: the label at index 0 and the SeekBar at index 1.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, 4, 0, 8);
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(13);
        t.setTextColor(0xFFDDDDDD);
        row.addView(t);
        SeekBar sb = new SeekBar(this);
        sb.setMax(max);
        sb.setProgress(init);
        row.addView(sb);
        return row;
    }

    /**
     * Returns null for rows with fewer than two children or with a non-SeekBar second child, and
     * applyCustomFrom then does nothing.
     */
    private SeekBar sliderOf(LinearLayout row) {
        if (row == null || row.getChildCount() < 2) return null;
        View v = row.getChildAt(1);
        return (v instanceof SeekBar) ? (SeekBar) v : null;
    }

    /**
     * The checked row comes from the service when it runs, otherwise from the stored preference,
     * so the dialog reflects the saved preset even without a service.
     */
    private void showEqDialog() {
        PlayerService svc = PlayerService.get();
        final int cur = svc != null ? svc.getEqPreset() : com.melvitro.music.util.PrefsUtil.getEqPreset(this);
        String[] items = com.melvitro.music.util.EqualizerUtil.PRESET_NAMES;
        boolean sys = com.melvitro.music.util.EqualizerUtil.isSystemSupported();
        String title = "音效库" + (sys ? "" : "（系统效果器不可用，已降级）");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(items, cur, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        PlayerService s = PlayerService.get();
                        // The service is looked up again when the user taps, not when the dialog
                        // opened, so a service that started in the meantime is used.
                        if (s != null) s.applyEqPreset(which);
                        else {
                            com.melvitro.music.util.PrefsUtil.setEqPreset(PlayerActivity.this, which);
                            com.melvitro.music.util.EqualizerUtil.apply(which);
                        }
                        Toast.makeText(PlayerActivity.this,
                                "已切换：" + com.melvitro.music.util.EqualizerUtil.PRESET_NAMES[which],
                                Toast.LENGTH_SHORT).show();
                        d.dismiss();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * The stored preference decides whether this call turns the float lyric on or off, not whether
     * FloatLyricService is actually running.
     */
    private void toggleFloatLyric() {
        if (com.melvitro.music.util.PrefsUtil.isFloatLyricOn(this)) {
            // 当前开启 -> 关闭
            stopService(new Intent(this, FloatLyricService.class));
            com.melvitro.music.util.PrefsUtil.setFloatLyricOn(this, false);
            Toast.makeText(this, "已关闭悬浮歌词", Toast.LENGTH_SHORT).show();
        } else {
            // 开启前检查"悬浮窗权限"
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                // On API 23 and later, without overlay permission the system settings page is
                // opened and the function returns. The user has to tap again after granting
                // permission.
                Toast.makeText(this, "需要「悬浮窗权限」\n请在设置中允许本应用显示悬浮窗", Toast.LENGTH_LONG).show();
                try {
                    Intent it = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(it);
                } catch (Exception ignored) {}
                return;
            }
            // 已具备权限 -> 启动悬浮歌词服务，并记录开关
            Intent it = new Intent(this, FloatLyricService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(it);
            } else {
                startService(it);
            }
            com.melvitro.music.util.PrefsUtil.setFloatLyricOn(this, true);
            Toast.makeText(this, "已开启悬浮歌词", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The three items map to which: 0 picks from the gallery, 1 fetches online, and anything else
     * clears custom art.
     */
    private void showArtMenu() {
        if (currentSong == null) return;
        String[] items = new String[]{
                "从相册上传写真",
                "联网获取写真",
                "清除自定义写真"
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("写真设置");
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                if (w == 0) {
                    pickImage();
                } else if (w == 1) {
                    fetchArtOnline();
                } else {
                    clearArt();
                }
            }
        });
        b.show();
    }

    /**
     * If no app can handle the chooser intent, startActivityForResult throws and only a toast is
     * shown.
     */
    private void pickImage() {
        try {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("image/*");
            it.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(it, "选择写真图片"), REQ_PICK_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a plain thread. Song-specific art is tried first, then art for the artist name. The
     * bitmap is saved for s, the song captured when the fetch began, and is also shown and passed
     * to the service.
     */
    private void fetchArtOnline() {
        if (currentSong == null) return;
        Toast.makeText(this, "正在联网获取写真…", Toast.LENGTH_SHORT).show();
        final Song s = currentSong;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = AlbumArtUtil.fetchArtUrl(s);
                if (url == null) url = AlbumArtUtil.fetchArtistArtUrl(s.displayArtist());
                final Bitmap bmp = url != null ? AlbumArtUtil.downloadBitmap(url) : null;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bmp != null) {
                            AlbumArtUtil.saveUserArt(PlayerActivity.this, s, bmp);
                            showArt(bmp);
                            PlayerService svc = PlayerService.get();
                            if (svc != null) svc.setArt(bmp);
                            Toast.makeText(PlayerActivity.this, "写真已更新", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PlayerActivity.this, "未获取到写真", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The custom art is removed first, then embedded art, folder art or null is shown. With null,
     * showArt clears the disc label and fades the background to the default.
     */
    private void clearArt() {
        if (currentSong == null) return;
        AlbumArtUtil.clearUserArt(this, currentSong);
        Bitmap emb = AlbumArtUtil.getEmbeddedArt(currentSong.path);
        if (emb == null) {
            emb = AlbumArtUtil.getFolderArt(currentSong);
        }
        showArt(emb != null ? emb : null);
        Toast.makeText(this, "已清除自定义写真", Toast.LENGTH_SHORT).show();
    }

    /**
     * 沉浸式播放页背景：用封面原图做模糊铺底，
     * 并提取其主色用于光效着色。传 null 则淡回默认。
     */
    private void applyPlayerBlurBg(final Bitmap src) {
        // Reads lastPlayerBgSrc and bgBlurSeq on the main thread. The blur and the accent
        // extraction run on bgBlurExecutor, and the result comes back through runOnUiThread.
        if (ivPlayerBg == null) return;
        if (src == null || src.isRecycled()) {
            // 无封面：淡回默认背景，隐藏遮罩并恢复默认光效
            lastPlayerBgSrc = null;
            // Raising the sequence makes any blur job still running fail its check, so it cannot
            // bring back a cover after the "no cover" fade.
            bgBlurSeq++;              // 让任何在跑的旧模糊任务作废
            ivPlayerBg.animate().cancel();
            ivPlayerBg.animate().alpha(0f).setDuration(300).start();
            if (playerBgScrim != null) playerBgScrim.setVisibility(View.GONE);
            resetGlows();
            return;
        }
        // Compares by reference. A new Bitmap object with the same pixels is blurred again.
        if (src == lastPlayerBgSrc) return; // 同一张封面，不重复处理
        lastPlayerBgSrc = src;
        // Example: jobs 5 and 6 are queued for covers A and B. Job 5 finishes, sees bgBlurSeq = 6
        // and drops its result.
        final int mySeq = ++bgBlurSeq; // 序列号；完成时若不是最新则丢弃
        // 放后台模糊，完成后回主线程设置+淡入
        if (bgBlurExecutor.isShutdown()) return;
        bgBlurExecutor.execute(new Runnable() {
            @Override public void run() {
                final int accent = extractAccent(src);
                Bitmap blur = null;
                try {
                    blur = com.melvitro.music.util.BlurUtil.blur(src, 4);
                    if (blur != null) {
                        Bitmap d = com.melvitro.music.util.BlurUtil.toneDown(blur, 1.10f, 0.78f);
                        if (d != null) blur = d;
                    }
                } catch (Throwable ignored) { /* 模糊失败则本次不更新 */ }
                // Checked on the worker thread, which is why bgBlurSeq is volatile. A job
                // superseded during the blur never posts to the UI.
                if (mySeq != bgBlurSeq) return; // 已换成别的封面
                if (blur == null) return;
                final Bitmap ffBlur = blur;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A job that was already queued can complete after onDestroy's shutdown,
                        // so its UI step checks the activity state before it touches views.
                        if (isFinishing() || isDestroyed()) return;
                        if (accent != 0) tintGlows(accent);
                        if (playerBgScrim != null) playerBgScrim.setVisibility(View.VISIBLE);
                        // 回收被替换的旧模糊图
                        Bitmap old = null;
                        android.graphics.drawable.Drawable d0 = ivPlayerBg.getDrawable();
                        // The new bitmap is set before the old one is recycled, so the view never
                        // draws a recycled bitmap. The old one is only recycled when it is a
                        // different bitmap.
                        ivPlayerBg.setImageBitmap(ffBlur);
                        if (d0 instanceof android.graphics.drawable.BitmapDrawable) {
                            old = ((android.graphics.drawable.BitmapDrawable) d0).getBitmap();
                            if (old != null && old != ffBlur && !old.isRecycled()) {
                                old.recycle();
                            }
                        }
                        ivPlayerBg.animate().cancel();
                        ivPlayerBg.animate().alpha(1f).setDuration(420).start();
                    }
                });
            }
        });
    }

    /** 提取封面主色：按色相分区，取饱和度×亮度加权最高的区间；无合适颜色或出错时返回 0 */
    private static int extractAccent(Bitmap bmp) {
        // Samples a 32×32 copy (1024 pixels) into twelve 30° hue bins. Weight w = s × (1 − |v −
        // 0.55| × 1.3): s = 0.8 and v = 0.55 give 0.8, while v = 0.9 gives 0.8 × 0.545 = 0.436.
        // The winning bin's weighted mean hue, saturation and value are clamped and returned.
        if (bmp == null || bmp.isRecycled()) return 0;
        try {
            Bitmap small = Bitmap.createScaledBitmap(bmp, 32, 32, true);
            final int BINS = 12; // 12 个色相区间
            float[][] bins = new float[BINS][4]; // [i][0]=权重和 [i][1]=h*w, [i][2]=s*w, [i][3]=v*w
            float[] hsv = new float[3];
            for (int y = 0; y < small.getHeight(); y++) {
                for (int x = 0; x < small.getWidth(); x++) {
                    android.graphics.Color.colorToHSV(small.getPixel(x, y), hsv);
                    // 跳过饱和度太低、太暗、太亮的像素
                    if (hsv[1] < 0.15f) continue;
                    if (hsv[2] < 0.20f) continue;
                    if (hsv[2] > 0.96f) continue;
                    float w = hsv[1] * (1f - Math.abs(hsv[2] - 0.55f) * 1.3f);
                    if (w <= 0f) continue;
                    // Hue 200° lands in bin 6. The % BINS keeps a hue value of exactly 360 from
                    // indexing past the last bin.
                    int idx = (int)(hsv[0] / (360f / BINS)) % BINS;
                    bins[idx][0] += w;
                    bins[idx][1] += hsv[0] * w;
                    bins[idx][2] += hsv[1] * w;
                    bins[idx][3] += hsv[2] * w;
                }
            }
            // This guard keeps the caller's bitmap from being recycled when the scale call returns
            // the source itself.
            if (small != bmp) small.recycle();
            int best = -1; float bestW = 0f;
            for (int i = 0; i < BINS; i++) if (bins[i][0] > bestW) { bestW = bins[i][0]; best = i; }
            if (best < 0 || bestW <= 0f) return 0;
            float h = bins[best][1] / bestW;
            float s = bins[best][2] / bestW;
            float v = bins[best][3] / bestW;
            // 饱和度限制在 0.4~0.88，亮度在 0.52~0.88
            s = Math.max(0.4f, Math.min(0.88f, s));
            v = Math.max(0.52f, Math.min(0.88f, v));
            // HSVToColor returns an opaque colour, so a real accent can never equal 0, and callers
            // can use 0 to mean "none".
            return android.graphics.Color.HSVToColor(new float[]{h, s, v});
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** 按封面主色给三个光效着色（色相偏移 + 饱和度/亮度倍率） */
    private void tintGlows(int accent) {
        // Example for an accent with hue 200, s 0.7 and v 0.8: teal keeps 200/0.7/0.8, violet
        // becomes 236/0.665/0.736, and amber becomes 170/0.63/0.84, all inside shiftHsv's clamps.
        if (accent == 0) return;
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(accent, hsv);
        setGlow(glowTeal, shiftHsv(hsv, 0f, 1.00f, 1.00f));
        setGlow(glowViolet, shiftHsv(hsv, 36f, 0.95f, 0.92f));
        setGlow(glowAmber, shiftHsv(hsv, -30f, 0.90f, 1.05f));
        startGlowBreathing();
    }

    /** 三个光效以不同周期、延迟、缩放与位移幅度呼吸 */
    private void startGlowBreathing() {
        // Each call restarts breathing from scratch. It runs after every tint and every reset, so
        // only one breathing set exists at a time.
        for (int i = 0; i < breathAnims.size(); i++) breathAnims.get(i).cancel();
        breathAnims.clear();
        breath(glowTeal, 14000, 0,    1.00f, 1.10f, 10f);
        breath(glowViolet, 17000, 4000, 1.00f, 1.14f, 13f);
        breath(glowAmber, 21000, 8000, 1.00f, 1.08f, 9f);
    }

    /**
     * Each property gets its own period so the loops drift out of phase. For period 14000 ms,
     * translation X runs 23800 ms, translation Y 18200 ms and alpha 11200 ms. At density 3 a shift
     * of 10 dp moves ±30 px horizontally and ±18 px vertically.
     */
    private void breath(View v, long period, long delay, float s0, float s1, float shift) {
        if (v == null) return;
        v.animate().cancel();
        v.setScaleX(s0); v.setScaleY(s0); v.setTranslationX(0); v.setTranslationY(0);
        v.setAlpha(0.82f);
        float dx = shift * getResources().getDisplayMetrics().density;
        ObjectAnimator sx = ObjectAnimator.ofFloat(v, View.SCALE_X, s0, s1);
        ObjectAnimator sy = ObjectAnimator.ofFloat(v, View.SCALE_Y, s0, s1);
        ObjectAnimator tx = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, -dx, dx);
        ObjectAnimator ty = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, -dx * 0.6f, dx * 0.6f);
        ObjectAnimator al = ObjectAnimator.ofFloat(v, View.ALPHA, 0.70f, 1.00f);
        ObjectAnimator[] as = new ObjectAnimator[]{sx, sy, tx, ty, al};
        long[] durs = new long[]{period, period, (long)(period*1.7f), (long)(period*1.3f), (long)(period*0.8f)};
        for (int i = 0; i < as.length; i++) {
            as[i].setDuration(durs[i]);
            as[i].setRepeatCount(ObjectAnimator.INFINITE);
            as[i].setRepeatMode(ObjectAnimator.REVERSE);
            as[i].setStartDelay(delay);
            as[i].setInterpolator(new AccelerateDecelerateInterpolator());
            as[i].start();
            breathAnims.add(as[i]);
        }
    }

    /** 主色按色相偏移与饱和度/亮度倍率变换为光效色 */
    private static int shiftHsv(float[] src, float dH, float ds, float dv) {
        // Adding 360 before the modulo keeps negative offsets in range: hue 10 with an offset of
        // -30 becomes 340. Saturation is clamped to 0.4–0.9 and value to 0.52–0.92.
        float h = (src[0] + dH + 360f) % 360f;
        float s = Math.max(0.4f, Math.min(0.9f, src[1] * ds));
        float v = Math.max(0.52f, Math.min(0.92f, src[2] * dv));
        return android.graphics.Color.HSVToColor(new float[]{h, s, v});
    }

    /**
     * Builds a radial gradient from the view's current size. Before layout, when both sides are 0,
     * the screen width sets the radius: 1080 px gives a radius of 496.8 px.
     */
    private void setGlow(View v, int color) {
        if (v == null) return;
        try {
            android.graphics.drawable.GradientDrawable gd =
                    new android.graphics.drawable.GradientDrawable();
            gd.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            gd.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
            // 渐变半径取 view 长边的 0.46，尺寸未知时用屏宽
            int sz = Math.max(v.getWidth(), v.getHeight());
            if (sz <= 0) sz = getResources().getDisplayMetrics().widthPixels;
            gd.setGradientRadius(sz * 0.46f);
            gd.setGradientCenter(0.5f, 0.5f);
            // 中心(alpha≈0.35) -> 中圈(alpha≈0.12) -> 边缘完全透明
            int c1 = (0x59 << 24) | (color & 0xFFFFFF);
            int c2 = (0x1F << 24) | (color & 0xFFFFFF);
            int c3 = 0;
            gd.setColors(new int[]{c1, c2, c3});
            v.setBackground(gd);
        } catch (Throwable ignored) {}
    }

    /** 恢复默认光效背景（无封面时） */
    private void resetGlows() {
        // Puts back the layout's default glow drawables, replacing any tinted gradient, and
        // restarts the breathing loops.
        if (glowTeal != null) glowTeal.setBackgroundResource(R.drawable.bg_glow_teal);
        if (glowViolet != null) glowViolet.setBackgroundResource(R.drawable.bg_glow_violet);
        if (glowAmber != null) glowAmber.setBackgroundResource(R.drawable.bg_glow_amber);
        startGlowBreathing();
    }

    /**
     * The disc plays or stops to match the service, so new art does not leave it spinning while
     * playback is paused.
     */
    private void showArt(Bitmap bmp) {
        // 主封面统一走唱片；ivArt 隐藏
        if (ivArt != null) ivArt.setVisibility(View.GONE);
        if (discView == null) return;
        discView.setVisibility(View.VISIBLE);
        discView.setLabelBitmap(bmp);
        PlayerService svc = PlayerService.get();
        discView.setPlaying(svc != null && svc.isPlaying());

        // 详情页已创建时同步刷新其模糊背景
        if (detailOpen || lyricDetailRoot != null) {
            applyDetailBlurBg();
        }

        // 用封面模糊图铺播放页背景并给光效着色
        applyPlayerBlurBg(bmp);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_PICK_IMAGE && res == RESULT_OK && data != null) {
            try {
                android.net.Uri uri = data.getData();
                java.io.InputStream in = getContentResolver().openInputStream(uri);
                Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in);
                if (in != null) {
                    in.close();
                }
                if (bmp != null && currentSong != null) {
                    AlbumArtUtil.saveUserArt(this, currentSong, bmp);
                    showArt(bmp);
                    PlayerService svc = PlayerService.get();
                    if (svc != null) svc.setArt(bmp);
                    Toast.makeText(this, "写真已保存", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause, so events sent while the activity is in the
     * background are missed, and onResume catches up by querying the service.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent == null) return;
            // Missing extras read as 0, which the progress and prepared branches turn into a bar
            // maximum of 1.
            String event = intent.getStringExtra("event");
            int pos = intent.getIntExtra("position", 0);
            int dur = intent.getIntExtra("duration", 0);

            if ("progress".equals(event)) {
                if (!seeking) {
                    seekBar.setMax(dur > 0 ? dur : 1);
                    seekBar.setProgress(pos);
                    tvCurTime.setText(ScanUtil.formatDuration(pos));
                    tvTotalTime.setText(ScanUtil.formatDuration(dur));
                }
                // Lyrics follow the playback position even while the user drags the seek bar; only
                // the bar and the time labels are frozen.
                lrcView.updateTime(pos);
                syncDetailProgress(); // 全屏歌词详情页进度同步
            } else if ("meta".equals(event)) {
                // 切换到新歌：刷新标题/歌手，并拉本地封面+歌词
                updateSongInfo();
                loadLocalArt();
                loadLyrics();
            } else if ("prepared".equals(event)
                    || "play".equals(event)) {
                updateSongInfo();
                btnPlay.setImageResource(R.drawable.ic_pause);
                discView.setPlaying(true);
                // 同样加载封面与歌词
                loadLocalArt();
                loadLyrics();
                seekBar.setMax(dur > 0 ? dur : 1);
                tvTotalTime.setText(ScanUtil.formatDuration(dur));
                if (lrcView != null) lrcView.setPlaying(true);
                if (lrcViewDetail != null) lrcViewDetail.setPlaying(true);
            } else if ("pause".equals(event)) {
                btnPlay.setImageResource(R.drawable.ic_play);
                discView.setPlaying(false);
                if (lrcView != null) lrcView.setPlaying(false);
                if (lrcViewDetail != null) lrcViewDetail.setPlaying(false);
            } else if ("complete".equals(event)) {
                btnPlay.setImageResource(R.drawable.ic_play);
                discView.setPlaying(false);
                if (lrcView != null) lrcView.setPlaying(false);
                if (lrcViewDetail != null) lrcViewDetail.setPlaying(false);
            } else if ("error".equals(event)) {
                showError(intent.getStringExtra("detail"));
            }
            // A "prepared" event goes through the playing-state branch above and then, when it
            // carries a detail text, also shows that text.
            if ("prepared".equals(event) && intent.getStringExtra("detail") != null) {
                // Played through a converted copy: say how.
                Toast.makeText(PlayerActivity.this, intent.getStringExtra("detail"), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Path for which the egg was last chosen. A song with a null path counts as changed every
     * time.
     */
    private String infoShownFor = null;
    /**
     * Path whose art load is in flight. The callback clears it, which lets a later event try that
     * path again.
     */
    private String artLoadingFor = null;
    /**
     * Path whose lyric read is in flight. It works the same way as artLoadingFor, for lyrics.
     */
    private String lrcLoadingFor = null;
    private int artToken = 0; // 封面请求序号：只让最新一次请求的结果生效
    /**
     * Returns without changes when the service or its current song is missing. The bar maximum is
     * at least 1, so a duration of 0 is never set.
     */
    private void updateSongInfo() {
        PlayerService svc = PlayerService.get();
        if (svc == null) return;
        Song s = svc.getCurrentSong();
        if (s == null) return;

        // 切换到新歌（按 path 判断）：重新判定彩蛋
        String path = s.path;
        boolean changed = !(path != null && path.equals(infoShownFor));
        if (changed) {
            infoShownFor = path;
            startMarsEgg(s);
        }

        currentSong = s;
        tvTitle.setText(s.displayTitle());
        tvArtist.setText(s.displayArtist());
        btnPlay.setImageResource(svc.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        seekBar.setMax(Math.max(1, svc.getDuration()));
        seekBar.setProgress(svc.getPosition());
        tvCurTime.setText(ScanUtil.formatDuration(svc.getPosition()));
        tvTotalTime.setText(ScanUtil.formatDuration(svc.getDuration()));

        discView.setPlaying(svc.isPlaying());
    }

    /**
     * Two checks work together. The in-flight path stops duplicate requests, and artToken together
     * with the path comparison drops results overtaken by a newer request or a song change.
     */
    private void loadLocalArt() {
        if (currentSong == null) return;
        // 已为当前这首歌在加载，不重复发起
        if (currentSong.path != null && currentSong.path.equals(artLoadingFor)) return;
        artLoadingFor = currentSong.path;
        final Song song = currentSong; // 固定当前歌曲，回调里比对
        final int myToken = ++artToken;
        // 封面解码放后台
        TaskPool.net(new Runnable() {
            @Override public void run() {
                final ArtEngine.Result lr = ArtEngine.load(PlayerActivity.this, song, true);
                ui.post(new Runnable() {
                    @Override public void run() {
                        // The in-flight marker is cleared even for a stale result, so the next
                        // event can start a new load for this path.
                        if (song.path != null && song.path.equals(artLoadingFor)) artLoadingFor = null; // 可重试
                        if (myToken != artToken) return;           // 已有更新的请求
                        if (currentSong == null || !currentSong.path.equals(song.path)) return;
                        // goodBmp rejects null, recycled or zero-width bitmaps. The current disc
                        // art then stays as it is.
                        if (!goodBmp(lr.bmp)) return;
                        showArt(lr.bmp);
                        // 同步封面给播放服务
                        PlayerService svc2 = PlayerService.get();
                        if (svc2 != null && lr.bmp != null) svc2.setArt(lr.bmp);
                    }
                });
            }
        });
    }

    /**
     * Zero width marks a bitmap without usable pixels.
     */
    private static boolean goodBmp(android.graphics.Bitmap b) {
        return b != null && !b.isRecycled() && b.getWidth() > 0;
    }

    /**
     * Returns early once lyrics are fixed for this path and lrcView holds lines. It still hides
     * the hint and cancels any pending loading task.
     */
    private void loadLyrics() {
        if (currentSong == null) return;
        String cp = currentSong.path;
        // 这首歌的歌词已就位 → 不再重新加载
        if (lrcFixedFor != null && lrcFixedFor.equals(cp)
                && lrcView != null && lrcView.hasLyrics()) {
            ui.removeCallbacks(lrcLoadingTask);
            hideLyricStatus();
            return;
        }
        if (cp != null && cp.equals(lrcLoadingFor)) return;
        lrcLoadingFor = cp;
        final Song song = currentSong;

        // 有可快速获取的歌词时不显示加载提示
        final boolean fastHit = com.melvitro.music.util.LrcUtil.hasFastLyric(this, currentSong);
        // Only the newest sequence number is still current when the result returns, so a read for
        // an earlier song that finishes late is ignored.
        final int mySeq = lrcSeq.next(); // 序列号：只让最新一首歌的结果生效
        if (!fastHit) {
            // 延迟 500ms 再显示加载提示
            ui.removeCallbacks(lrcLoadingTask);
            // If the read completes within 500 ms, the callback removes the task before it runs,
            // and the hint never shows.
            ui.postDelayed(lrcLoadingTask, 500);
        } else {
            ui.removeCallbacks(lrcLoadingTask);
        }

        // 后台读取歌词，完成后回主线程显示
        TaskPool.io(new Runnable() {
            @Override public void run() {
                final List<LyricLine> lyrics =
                        com.melvitro.music.util.LrcUtil.getLyric(PlayerActivity.this, song);
                ui.post(new Runnable() {
                    @Override public void run() {
                        // The in-flight marker is cleared before the sequence check, so the same
                        // path can be read again even when this result is stale.
                        if (song.path != null && song.path.equals(lrcLoadingFor)) lrcLoadingFor = null;
                        if (!lrcSeq.isCurrent(mySeq)) return; // 已是另一首歌
                        ui.removeCallbacks(lrcLoadingTask);
                        if (lyrics == null || lyrics.isEmpty()) {
                            // An empty result does not wipe lyrics already on screen for this
                            // song, for example ones just applied from a search.
                            if (lrcView.hasLyrics() && song.path != null && song.path.equals(lrcFixedFor)) {
                                // 已有歌词则保留，不提示
                                tvLyricHint.setVisibility(View.GONE);
                                return;
                            }
                            // 暂无歌词时给出提示
                            lrcView.setLyrics(null);
                            lrcFixedFor = null;
                            showLyricMessage("暂无歌词\n可在歌曲目录放置同名 .lrc 文件");
                            return;
                        }
                        // 记录当前简繁模式，onResume 时据此判断是否需要重新加载
                        lastLrcMode = com.melvitro.music.util.PrefsUtil.getLrcTextMode(PlayerActivity.this);
                        lrcView.setTextMode(lastLrcMode);
                        lrcView.setLyrics(lyrics);
                        lrcFixedFor = song.path; // 这首歌歌词已就位
                        tvLyricHint.setVisibility(View.GONE);
                        // 同步给播放服务
                        PlayerService svc = PlayerService.get();
                        if (svc != null) {
                            svc.setLyrics(lyrics);
                            lrcView.updateTime(svc.getPosition());
                        }
                    }
                });
            }
        });
    }

    /** 显示歌词加载中提示与转圈 */
    private void showLyricLoading(String msg) {
        // Shows the spinner and the message together; hideLyricStatus or showLyricMessage undoes
        // this.
        if (tvLyricHint != null) {
            tvLyricHint.setVisibility(View.VISIBLE);
            tvLyricHint.setText(msg);
        }
        if (lyricLoading != null) lyricLoading.setVisibility(View.VISIBLE);
    }

    /** 显示无歌词等明确失败信息；与加载中状态分开，避免误像一直转圈 */
    private void showLyricMessage(String msg) {
        // Cancels the delayed loading task first, so it cannot replace this message with the
        // loading text after it is shown.
        ui.removeCallbacks(lrcLoadingTask);
        if (lyricLoading != null) lyricLoading.setVisibility(View.GONE);
        if (tvLyricHint != null) {
            tvLyricHint.setVisibility(View.VISIBLE);
            tvLyricHint.setText(msg);
        }
    }

    /** 隐藏歌词加载提示 */
    private void hideLyricStatus() {
        // Also cancels the delayed loading task, so a slow lookup that just finished cannot show
        // its hint afterwards.
        ui.removeCallbacks(lrcLoadingTask);
        if (lyricLoading != null) lyricLoading.setVisibility(View.GONE);
        if (tvLyricHint != null) tvLyricHint.setVisibility(View.GONE);
    }

    /**
     * 回到前台：简繁模式变化时重新加载歌词，注册状态广播并刷新界面。
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Set to true here and back to false in onPause, so the flag covers exactly the time this
        // screen is in the foreground.
        com.melvitro.music.util.AdManager.setBlocked(true);
        // 背景光效：回到前台恢复动画
        resumeBgGlow();
        applyTheme();
        if (lrcView != null) {
            int mode = com.melvitro.music.util.PrefsUtil.getLrcTextMode(this);
            lrcView.setTextMode(mode);
            // lastLrcMode below 0 means no lyrics were loaded yet, and nothing is reloaded in that
            // case. Otherwise a mode change clears the fixed marker, so loadLyrics reads and
            // converts again.
            if (lastLrcMode >= 0 && mode != lastLrcMode) {
                lrcFixedFor = null; // 已就位的是旧模式的歌词
                loadLyrics();
            }
        }
        // Paired with the unregisterReceiver call in onPause. The state action string must match
        // what PlayerService broadcasts.
        IntentFilter f = new IntentFilter("com.melvitro.music.ACTION_STATE");
        if (Build.VERSION.SDK_INT >= 33) {
            Compat.registerReceiverSafe(this, receiver, f);
        } else {
            Compat.registerReceiverSafe(this, receiver, f);
        }
        // The refresh runs 200 ms after resuming. If the service is still unavailable then,
        // updateSongInfo returns early and the screen waits for the next broadcast.
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSongInfo();
                loadLocalArt();
                loadLyrics();

                PlayerService svc = PlayerService.get();
                if (svc != null) updateModeIcon(svc.getPlayMode());
                if (svc != null && lrcView != null) {
                    lrcView.setPlaying(svc.isPlaying());
                    if (lrcViewDetail != null) lrcViewDetail.setPlaying(svc.isPlaying());
                }
            }
        }, 200);
    }

    /** 系统返回：详情页开着时先关闭详情 */
    @Override
    public void onBackPressed() {
        // Closes the lyric detail layer first when it is open; only a second press finishes the
        // activity.
        if (handleDetailBack()) return;
        super.onBackPressed();
    }

    /** 三个柔光圆缓慢移动、缩放并变化透明度 */
    private void startBgGlow() {
        // On a 1080 px wide screen, teal drifts ±324 px horizontally. Property periods are spaced
        // by 1100 ms: teal's run 19000, 20100, 21200, 22300 and 23400 ms. Each glow starts 900 ms
        // after the one before, and alpha moves between 55% and 100% of the starting alpha.
        android.view.View[] g = {glowTeal, glowViolet, glowAmber};
        long[] dur = {19000, 23000, 27000};
        float[] amp = {0.30f, 0.34f, 0.24f};   // 移动幅度（屏宽/屏高的比例）
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        float w = dm.widthPixels, h = dm.heightPixels;
        for (int i = 0; i < g.length; i++) {
            final android.view.View v = g[i];
            if (v == null) continue;
            float a0 = v.getAlpha();
            float ax = amp[i] * w, ay = amp[i] * h;
            android.animation.ObjectAnimator[] as = new android.animation.ObjectAnimator[] {
                android.animation.ObjectAnimator.ofFloat(v, android.view.View.TRANSLATION_X, -ax, ax),
                android.animation.ObjectAnimator.ofFloat(v, android.view.View.TRANSLATION_Y, -ay, ay),
                android.animation.ObjectAnimator.ofFloat(v, android.view.View.SCALE_X, 1.0f, 1.30f),
                android.animation.ObjectAnimator.ofFloat(v, android.view.View.SCALE_Y, 1.0f, 1.30f),
                android.animation.ObjectAnimator.ofFloat(v, android.view.View.ALPHA, a0 * 0.55f, a0),
            };
            for (int k = 0; k < as.length; k++) {
                as[k].setDuration(dur[i] + k * 1100L);  // 各属性周期错开
                as[k].setRepeatCount(android.animation.ObjectAnimator.INFINITE);
                as[k].setRepeatMode(android.animation.ObjectAnimator.REVERSE);
                as[k].setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                as[k].setStartDelay(i * 900L);
                as[k].start();
                // These animators are stored so pause and resume reach them.
                glowAnims.add(as[k]);
            }
        }
    }
    /** 暂停背景光效动画 */
    private void pauseBgGlow() {
        // Pauses instead of cancelling, so the loops continue from the same point in resumeBgGlow.
        for (int i = 0; i < glowAnims.size(); i++) {
            try { glowAnims.get(i).pause(); } catch (Throwable ignored) {}
        }
        for (int i = 0; i < breathAnims.size(); i++) {
            try { breathAnims.get(i).pause(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Breathing loops are only resumed, never started here; they begin the first time
     * startGlowBreathing runs.
     */
    private void resumeBgGlow() {
        if (glowAnims.isEmpty()) {
            startBgGlow();
        } else {
            for (int i = 0; i < glowAnims.size(); i++) {
                try { glowAnims.get(i).resume(); } catch (Throwable ignored) {}
            }
        }
        for (int i = 0; i < breathAnims.size(); i++) {
            try { breathAnims.get(i).resume(); } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onPause() {
        // Stops lyric animation in both views while paused. onResume sets the playing state again
        // through its delayed refresh.
        com.melvitro.music.util.AdManager.setBlocked(false);
        if (lrcView != null) lrcView.setPlaying(false);
        if (lrcViewDetail != null) lrcViewDetail.setPlaying(false);
        pauseBgGlow();
        super.onPause();
        try {
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the egg loop, frees the velocity tracker and cancels the breathing loops. A blur
        // job still queued may run after shutdown, but its UI step checks isDestroyed.
        stopMarsEgg(); // 停闪烁 + 清状态

        releaseVel();

        for (int i = 0; i < breathAnims.size(); i++) breathAnims.get(i).cancel();
        breathAnims.clear();
        bgBlurExecutor.shutdown();

        super.onDestroy();
    }
}
