/*
 * Builds the settings screen, where each row opens a dialog or flips a preference stored through
 * PrefsUtil and then refreshes its own subtitle. onCreate finds the shared views, paints the
 * theme, wires every row and fills each subtitle once, and onResume repaints the theme and
 * permission text. Network work (update check, chat ping, network diagnosis) runs on plain threads
 * and returns to the UI with runOnUiThread. Results go back to the calling screen through
 * setResult, using the extras "rescan" and "theme". Playback-affecting choices are applied at once
 * through PlayerService when it is running, otherwise directly through the utility classes.
 */
package com.melvitro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.AdManager;
import com.melvitro.music.util.AsrEngine;
import com.melvitro.music.util.AudioDecodeUtil;
import com.melvitro.music.util.ChatUtil;
import com.melvitro.music.util.DecryptUtil;
import com.melvitro.music.util.HiddenSongs;
import com.melvitro.music.util.NetDiag;
import com.melvitro.music.util.NetdiskUpdate;
import com.melvitro.music.util.P2PChat;
import com.melvitro.music.util.PermissionUtil;
import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.Privacy;
import com.melvitro.music.util.StatsUtil;
import com.melvitro.music.util.UmengAds;
import com.melvitro.music.util.UpdateUtil;

import java.io.File;

/**
 * Activity for every app setting. Most rows are looked up by id and null-checked, so a layout
 * without a given row still loads. The rows for about, rescan, storage, comment API, clear cache,
 * update, EQ and float lyrics are dereferenced directly, so the layout must contain them.
 */
public class SettingsActivity extends Activity {

    /**
     * Subtitle views kept as fields because they are refreshed outside onCreate: permission status
     * in onResume, and the update and chat-server labels after dialogs. tvPermStatus is used
     * without a null check in updatePermStatus.
     */
    private TextView tvPermStatus, tvUpdateSub, tvChatServerSub;
    /**
     * Holds the colour swatches built by buildColorPicker. The container is emptied and refilled
     * on every theme change.
     */
    private LinearLayout colorContainer;
    /**
     * Root of the settings layout. applyTheme paints it with the chosen background colour, and may
     * be null if the id is absent.
     */
    private View root;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout has to be inflated before any findViewById below, or every lookup would
        // return null.
        setContentView(R.layout.activity_settings);

        // The fields are bound before applyTheme runs because it reads root and tvPermStatus.
        // Calling it earlier would leave the root unpainted and the permission text in the wrong
        // colour.
        root = findViewById(R.id.root_settings);
        colorContainer = (LinearLayout) findViewById(R.id.color_container);
        tvPermStatus = (TextView) findViewById(R.id.tv_perm_status);
        tvUpdateSub = (TextView) findViewById(R.id.tv_update_sub);
        tvChatServerSub = (TextView) findViewById(R.id.tv_chat_server_sub);
        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);

        // Paints the background, window and status bar before the colour picker is built, so the
        // swatch ring shown as selected matches the colour actually shown.
        applyTheme();

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        // Builds one swatch per entry in PrefsUtil.BG_COLORS. The current colour gets the
        // highlighted ring.
        buildColorPicker();

        // 增强音效
        View rowEnhancer = findViewById(R.id.row_enhancer);
        // The row exists only in some layouts. A null check skips the listener instead of crashing
        // when it is absent.
        if (rowEnhancer != null) rowEnhancer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showEnhancerDialog(); }
        });

        // 语音识别
        View rowAsr = findViewById(R.id.row_asr);
        if (rowAsr != null) rowAsr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showAsrDialog(); }
        });

        // No null check here: a layout without row_about throws a NullPointerException in
        // onCreate.
        findViewById(R.id.row_about).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new android.content.Intent(SettingsActivity.this,
                        AboutActivity.class));
            }
        });
        // 开发者消息
        View rowDevmsg = findViewById(R.id.row_devmsg);
        if (rowDevmsg != null) rowDevmsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new android.content.Intent(SettingsActivity.this,
                        DevMsgActivity.class));
            }
        });
        // 开发者统计：点击开关，长按立即上报
        View rowStats = findViewById(R.id.row_stats);
        // Tap toggles developer stats and long-press forces an upload. Both paths refresh the
        // subtitle immediately, and again later once the asynchronous upload has had time to
        // finish.
        if (rowStats != null) {
            rowStats.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 未同意隐私政策时先弹出隐私同意
                    if (!Privacy.privacyAgreed(SettingsActivity.this)) {
                        // Before privacy consent, the tap does not toggle. It asks for consent,
                        // and the Runnable runs only after agreement. It then forces stats on,
                        // starts the collector and flushes once, so the first tap after agreeing
                        // always means "on".
                        Privacy.check(SettingsActivity.this, new Runnable() {
                            public void run() {
                                StatsUtil.setOn(SettingsActivity.this, true);
                                StatsUtil.start(SettingsActivity.this);
                                StatsUtil.flush(SettingsActivity.this, true);
                                refreshStatsSub();
                                refreshStatsSubLater();
                                android.widget.Toast.makeText(SettingsActivity.this,
                                        "已同意，正在上报一次…",
                                        android.widget.Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Returns so the toggle below never runs on the same tap. Without this
                        // return, consent and a second toggle would happen together and could turn
                        // stats straight back off.
                        return;
                    }
                    // Flips the stored flag. Only the turn-on direction triggers a flush with a
                    // result toast and the delayed refresh; turning off only updates the text.
                    boolean on = !StatsUtil.isOn(SettingsActivity.this);
                    StatsUtil.setOn(SettingsActivity.this, on);
                    if (on) StatsUtil.flushWithToast(SettingsActivity.this);
                    refreshStatsSub();
                    if (on) refreshStatsSubLater();
                    android.widget.Toast.makeText(SettingsActivity.this,
                            on ? "开发者统计已开启" : "开发者统计已关闭，不再上报任何数据",
                            android.widget.Toast.LENGTH_SHORT).show();
                }
            });
            // Returning true consumes the long-press, so the click listener above does not also
            // fire and flip the setting.
            rowStats.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    StatsUtil.flushWithToast(SettingsActivity.this);  // 长按立即上报并弹结果
                    refreshStatsSub();
                    refreshStatsSubLater();
                    return true;
                }
            });
        }
        // Fills the stats subtitle once at start-up, before any tap, so it shows the stored state
        // and the last upload result.
        refreshStatsSub();

        // 内容展示开关
        final TextView tvAdOff = (TextView) findViewById(R.id.tv_ad_off);
        // The content-display toggle is a TextView whose own text shows the state.
        // refreshAdOffText rewrites it after each flip.
        if (tvAdOff != null) {
            refreshAdOffText(tvAdOff);
            tvAdOff.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Flips the ad-enabled flag. Banner refresh is wrapped in a Throwable catch so
                    // an ad SDK failure cannot crash the settings screen.
                    boolean on = !PrefsUtil.isAdEnabled(SettingsActivity.this);
                    PrefsUtil.setAdEnabled(SettingsActivity.this, on);
                    refreshAdOffText(tvAdOff);
                    android.widget.Toast.makeText(SettingsActivity.this,
                            on ? "已开启内容展示" : "已关闭内容展示",
                            android.widget.Toast.LENGTH_SHORT).show();
                    // 立即刷新横幅
                    try { AdManager.refreshBanner(); } catch (Throwable ig) {}
                }
            });
        }
        // 内容展示：弹层选择 进入设置页 / 退出APP 两种展示时机
        View rowAd = findViewById(R.id.row_ad);
        // Opens the five-item ad settings list. refreshAdSub below fills in the trigger mode and
        // cooldown text before the first tap.
        if (rowAd != null) rowAd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showAdDialog(); }
        });
        refreshAdSub();

        // 免广告：激励视频
        View rowAdReward = findViewById(R.id.row_ad_reward);
        if (rowAdReward != null) rowAdReward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startRewardAd(); }
        });
        refreshRewardSub();

        // 进入设置页时尝试触发插屏
        try { AdManager.tryOnEnterSettings(SettingsActivity.this, null); } catch (Throwable ig) {}

        // Rescan does not scan here. It returns RESULT_OK with the extra "rescan" set to true and
        // finishes, leaving the calling screen to act on it.
        findViewById(R.id.row_rescan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(SettingsActivity.this, "正在重新搜索本地音乐…",
                        Toast.LENGTH_SHORT).show();
                // The result is set before finish(), because a result set after the activity has
                // finished would not reach the caller.
                setResult(RESULT_OK, new Intent().putExtra("rescan", true));
                finish();
            }
        });

        // 所有文件访问权限（用于扫描 mgg/qm2/ncm 加密格式）
        findViewById(R.id.row_storage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The all-files permission exists only on API 30 and above. On older devices, or
                // when already granted, the row just shows the "granted" toast.
                if (android.os.Build.VERSION.SDK_INT >= 30 && !PermissionUtil.hasManageStorage()) {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("需要文件访问权限")
                            .setMessage("扫描 mgg / qm2 / ncm 等加密格式需要「所有文件访问权限」。\n将跳转到系统设置页，请允许。")
                            .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) {
                                    PermissionUtil.requestManageStorage(SettingsActivity.this);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    // This toast also appears on devices below API 30, where no such permission is
                    // asked.
                    Toast.makeText(SettingsActivity.this, "文件访问权限已开启",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens the self-hosted comment API editor (showApiDialog).
        findViewById(R.id.row_comment_api).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showApiDialog(); }
        });
        // 恢复隐藏
        View rRestore = findViewById(R.id.row_restore);
        if (rRestore != null) rRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showRestoreDialog(); }
        });
        // 歌词字体
        View rTrad = findViewById(R.id.row_lrc_trad);
        if (rTrad != null) rTrad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showLrcTextModeDialog(); }
        });
        // Shows the current lyric font mode name, rendered in that mode's own typeface.
        updateTradSub();
        // 隐藏加密格式歌曲
        View rHide = findViewById(R.id.row_hide_encrypted);
        if (rHide != null) rHide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the hide-encrypted flag. The toast tells the user the song list only
                // changes after a manual rescan.
                boolean on = !PrefsUtil.isHideEncrypted(SettingsActivity.this);
                PrefsUtil.setHideEncrypted(SettingsActivity.this, on);
                updateHideSub();
                android.widget.Toast.makeText(SettingsActivity.this,
                        on ? "已开启：加密歌曲不再显示，需要手动搜索刷新列表"
                           : "已关闭：加密歌曲会显示在列表（但仍无法播放）",
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        // Sets the hide-encrypted subtitle to match the stored flag on first display.
        updateHideSub();
        // 自建歌词服务器
        View rLyric = findViewById(R.id.row_lyric_server);
        if (rLyric != null) rLyric.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showLyricServerDialog(); }
        });
        // Genius 开放 API（可选，填 token 启用）
        View rGenius = findViewById(R.id.row_genius);
        if (rGenius != null) rGenius.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showGeniusDialog(); }
        });
        // Opens the open-audio-source dialog: source switches, the Musopen token and a credential
        // reset.
        View rOpenAudio = findViewById(R.id.row_opensource_api);
        if (rOpenAudio != null) rOpenAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showOpenSourceApiDialog(); }
        });

        // 缓存
        updateCacheSize();
        // The confirmation message shows the cache size at the moment the dialog is built, so it
        // matches what the user is asked to clear.
        findViewById(R.id.row_clear_cache).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("清除缓存")
                        .setMessage("将删除以下内容：\n\n"
                                + "· 解密临时文件\n"
                                + "· 歌词缓存\n"
                                + "· 歌手写真缓存\n\n"
                                + "当前缓存大小：" + formatSize(cacheSize())
                                + "\n（不会删除你的音乐文件）")
                        .setPositiveButton("清除", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // Measures the size before deleting, so the toast can report freed
                                // bytes as before minus after. For example, 5 MB before and 1 MB
                                // left afterwards is reported as 4.0 MB freed.
                                long freed = cacheSize();
                                // 解密与解码模块的临时文件
                                DecryptUtil.cleanCache(SettingsActivity.this);
                                // The decrypt and decode helpers clean their own temporary files
                                // first. clearDir then empties the general cache dirs and the lrc
                                // and art folders under the files dir, the same four places
                                // cacheSize counts.
                                AudioDecodeUtil.cleanCache(SettingsActivity.this);
                                // 通用缓存目录与歌词/写真缓存
                                clearDir(getCacheDir());
                                // getExternalCacheDir can return null when external storage is
                                // unavailable. clearDir returns at once for null.
                                clearDir(getExternalCacheDir());
                                clearDir(new File(getFilesDir(), "lrc"));
                                clearDir(new File(getFilesDir(), "art"));
                                // Re-measures for the subtitle. Anything that survived deletion,
                                // such as locked files, stays counted.
                                updateCacheSize();
                                Toast.makeText(SettingsActivity.this,
                                        "已清除缓存，释放 " + formatSize(freed - cacheSize()),
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        // Both labels are filled once here. Each is rewritten only by its own dialog.
        updateVersionLabel();
        updateChatServerLabel();
        // P2P 中继状态
        View rowP2pInfo = findViewById(R.id.row_p2p_info);
        // The relay subtitle shows the relay name P2PChat reports now. The switch dialog updates
        // it after rotating.
        if (rowP2pInfo != null) {
            TextView tvP2pInfoSub = (TextView) findViewById(R.id.tv_p2p_info_sub);
            if (tvP2pInfoSub != null) {
                tvP2pInfoSub.setText("当前中继：" + P2PChat.mailboxName());
            }
            rowP2pInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showP2pInfoDialog(); }
            });
        }
        // P2P 可达性诊断
        View rowNetdiag = findViewById(R.id.row_netdiag);
        if (rowNetdiag != null) rowNetdiag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showNetDiagDialog(); }
        });
        // Tap edits the chat server address and long-press opens AdminActivity.
        View rowChatServer = findViewById(R.id.row_chat_server);
        if (rowChatServer != null) {
            rowChatServer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showChatServerDialog(); }
            });
            // 长按进入管理面板（AdminActivity）
            rowChatServer.setOnLongClickListener(new View.OnLongClickListener() {
                // The launch is wrapped in a catch so a failed start shows a toast instead of
                // crashing the screen.
                public boolean onLongClick(View v) {
                    try { startActivity(new android.content.Intent(SettingsActivity.this, AdminActivity.class)); }
                    catch (Exception e) { Toast.makeText(SettingsActivity.this, "无法打开管理面板", Toast.LENGTH_SHORT).show(); }
                    // Returning true consumes the long-press so the edit dialog does not open as
                    // well.
                    return true;
                }
            });
        }
        // The update check runs on a background thread. See checkUpdate.
        findViewById(R.id.row_update).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkUpdate(); }
        });
        // 音效预设列表
        findViewById(R.id.row_eq).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showEqPicker(); }
        });
        // 桌面歌词设置
        findViewById(R.id.row_float).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new android.content.Intent(SettingsActivity.this,
                        FloatLyricSettingsActivity.class));
            }
        });
        // AI 语音音色
        View rowAiVoice = findViewById(R.id.row_ai_voice);
        if (rowAiVoice != null) rowAiVoice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showVoiceDialog(); }
        });
        // 方言语音说明（讯飞在线合成）
        View rowXfTts = findViewById(R.id.row_xf_tts);
        if (rowXfTts != null) rowXfTts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showXfKeyDialog(); }
        });
        // 翻页式歌词详情动画开关
        View rowLyricFlip = findViewById(R.id.row_lyric_flip);
        if (rowLyricFlip != null) rowLyricFlip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The state is read once when the dialog opens. The positive button writes its
                // opposite, so its label ("关闭动画" or "开启动画") always names the action it performs.
                boolean cur = PrefsUtil.isLyricFlipEnabled(SettingsActivity.this);
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("歌词详情翻页动画")
                        .setMessage("翻书式动画带轻微缩放、位移与旋转，视觉更连贯但开销略大。\n\n"
                                + "低端机或感觉卡顿时可关闭 —— 关闭后改为普通淡入淡出，功能完全不受影响。")
                        .setPositiveButton(cur ? "关闭动画" : "开启动画",
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                PrefsUtil.setLyricFlipEnabled(SettingsActivity.this, !cur);
                                android.widget.Toast.makeText(SettingsActivity.this,
                                        !cur ? "已开启翻页动画" : "已关闭，改用淡入淡出",
                                        android.widget.Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        });
        // Runs after all listeners are set. It attaches only the press animation, so it works on
        // rows whose click handlers already exist.
        bindRowAnims();
        // The permission text is also refreshed in onResume, because the user may grant access in
        // system settings and come back.
        updatePermStatus();
    }

    /** "开发者统计"子标题刷新 */
    private void refreshStatsSub() {
        // Everything is inside a Throwable catch, so a missing string resource or a stats error
        // leaves the subtitle as it was instead of crashing.
        try {
            TextView t = (TextView) findViewById(R.id.tv_stats_sub);
            if (t == null) return;
            // The wording depends on two flags, stats on/off and privacy consent. Before consent,
            // "on" gets a special text saying stats upload while ads wait for consent.
            boolean on = StatsUtil.isOn(this);
            if (!Privacy.privacyAgreed(this)) {
                if (on) { t.setText("开启中 · 上报正常（广告待同意隐私政策）"); t.setTextColor(0xFFB0B0B0); }
                else { t.setText(R.string.row_stats_sub_off); t.setTextColor(0xFFB0B0B0); }
            } else {
                if (on) { t.setText(R.string.row_stats_sub_on); t.setTextColor(0xFFB0B0B0); }
                else { t.setText(R.string.row_stats_sub_off); t.setTextColor(0xFFB0B0B0); }
            }
            // 末次上报状态追加显示，失败时标红
            String st = StatsUtil.lastFlush();
            // A non-empty last-upload status goes on a second line. A status starting with the
            // cross mark recolours the whole subtitle red (0xFFFF6B6B), overriding the grey set
            // above.
            if (st != null && st.length() > 0) {
                t.setText(t.getText() + "\n" + st);
                if (st.startsWith("❌")) t.setTextColor(0xFFFF6B6B);
            }
        } catch (Throwable ig) {}
    }

    /** 上报是异步的，2.5 秒后再刷一次，显示刚发出的上报结果 */
    private void refreshStatsSubLater() {
        // The handler is bound to the main looper, so the delayed refresh touches views on the UI
        // thread even if called from elsewhere. It fires once, 2500 ms later.
        try {
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(new Runnable() { public void run() { refreshStatsSub(); } }, 2500);
        } catch (Throwable ig) {}
    }

    /** 给设置页所有可点行加统一按压反馈 */
    private void bindRowAnims() {
        // Only ids in this list get the press animation. A new row needs its id added here to get
        // the same feedback.
        int[] ids = {R.id.row_rescan, R.id.row_storage, R.id.row_comment_api, R.id.row_restore,
                R.id.row_lrc_trad, R.id.row_hide_encrypted, R.id.row_lyric_server, R.id.row_asr,
                R.id.row_genius, R.id.row_opensource_api, R.id.row_clear_cache, R.id.row_chat_server,
                R.id.row_update, R.id.row_enhancer,
                R.id.row_eq, R.id.row_lyric_flip, R.id.row_ai_voice, R.id.row_xf_tts,
                R.id.row_float, R.id.row_ad, R.id.row_about,
                R.id.row_devmsg, R.id.row_stats};
        // Ids missing from the current layout return null and are skipped.
        for (int id : ids) {
            View v = findViewById(id);
            // 0.98f is the scale passed to PressAnim for every row, so all rows share one press
            // feel.
            if (v != null) com.melvitro.music.util.PressAnim.attach(v, 0.98f);
        }
    }

    /**
     * 选 AI 语音音色。
     * 列表显示每个音色是否需要配置 + 当前选中；
     * 选了需在线的音色但没配置 key 时给提示，说明会退回系统语音。
     */
    private void showVoiceDialog() {
        // VoiceTts.VOICES fixes both the list order and the index, so item i in the dialog is
        // VOICES[i].
        final com.melvitro.music.util.VoiceTts.Voice[] vs =
                com.melvitro.music.util.VoiceTts.VOICES;
        String[] items = new String[vs.length];
        // Maps the stored voice id back to its position for the check mark.
        int cur = com.melvitro.music.util.VoiceTts.indexOf(
                PrefsUtil.getAiVoice(this));
        for (int i = 0; i < vs.length; i++) {
            com.melvitro.music.util.VoiceTts.Voice v = vs[i];
            // Three-way tag: offline voices are "无需配置"; online voices are "已配置" when
            // trulyAvailable confirms the key, otherwise "需配置".
            String tag = !v.needsOnline() ? "无需配置"
                    : com.melvitro.music.util.VoiceTts.trulyAvailable(this, v.id)
                    ? "已配置" : "需配置";
            items[i] = v.name + "　[" + tag + "]";
        }
        // Picking an item saves at once and dismisses the dialog. There is no separate confirm
        // step.
        new AlertDialog.Builder(this)
                .setTitle("选择 AI 语音音色")
                .setSingleChoiceItems(items, cur, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        final com.melvitro.music.util.VoiceTts.Voice v = vs[which];
                        // The choice is saved even when its online key is missing. The toast below
                        // only warns that playback will fall back to the system voice.
                        PrefsUtil.setAiVoice(SettingsActivity.this, v.id);
                        d.dismiss();
                        // 选了需云端的音色但 key 没配 → 提示会用系统语音
                        if (v.needsOnline()
                                && !com.melvitro.music.util.VoiceTts.trulyAvailable(
                                        SettingsActivity.this, v.id)) {
                            android.widget.Toast.makeText(SettingsActivity.this,
                                    v.name + " 需要先配置" + com.melvitro.music.util.VoiceTts
                                            .providerName(v.provider) + " Key，否则会退回系统语音",
                                    android.widget.Toast.LENGTH_LONG).show();
                        } else {
                            android.widget.Toast.makeText(SettingsActivity.this,
                                    "已切换到 " + v.name,
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * 讯飞在线语音说明（方言类音色用）。凭证内置，不做用户输入；
     * 这里只告知用途、限制和退回系统语音的情况。
     */
    private void showXfKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("方言语音（讯飞在线合成）")
                .setMessage(
                        "四川话、天津话、安徽话（合肥）、重庆话等方言，系统自带语音引擎不支持，"
                                + "必须走在线语音服务。\n\n本软件已内置讯飞在线语音合成凭证，开箱即用，无需你再申请。\n\n"
                                + "需要注意：讯飞要求发音人在控制台「发音人授权管理」中添加试用或购买后才可使用。"
                                + "若某个音色未开通，会自动尝试同方言的其他发音人，都不行则退回系统语音 —— 不会没声音，也不会假装能用。\n\n"
                                + "另外：贵州话、凯里话目前主流平台均未提供发音人，所以这两个选项无法真实生效。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * P2P 中继状态提示对话框：说明当前在用哪台中继，
     * 并让用户手动切换一台。
     */
    private void showP2pInfoDialog() {
        // The relay name is read when the dialog opens and put into the body through a string
        // resource placeholder.
        String cur = P2PChat.mailboxName();
        String msg = getString(R.string.p2p_info_body, cur);
        new AlertDialog.Builder(this)
                .setTitle(R.string.p2p_info_title)
                .setMessage(msg)
                .setPositiveButton("换一个中继服务", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Rotation only changes which relay the next connection uses. The label
                        // and toast then show the new name.
                        P2PChat.rotateMailbox();  // 切换到下一台中继
                        TextView tv = (TextView) findViewById(R.id.tv_p2p_info_sub);
                        if (tv != null) tv.setText("当前中继：" + P2PChat.mailboxName());
                        android.widget.Toast.makeText(SettingsActivity.this,
                                "已切换到 " + P2PChat.mailboxName() + "，下次连接生效",
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", null).show();
    }

    /** 网络诊断对话框：后台诊断，结果多行 TextView 显示，可复制 */
    private void showNetDiagDialog() {
        // The result view starts with a "running" text and is replaced by the formatted report
        // when the background diagnosis ends.
        final TextView tv = new TextView(this);
        tv.setText(R.string.netdiag_running);
        tv.setTextColor(com.melvitro.music.util.ThemeUtil.textPrimary(this));
        tv.setTextSize(13);
        tv.setPadding(48, 24, 48, 12);
        tv.setLineSpacing(6, 1.15f);
        // Selectable text lets the user copy parts of the report as well as using the copy button.
        tv.setTextIsSelectable(true);

        // The positive and neutral buttons get null listeners here, because AlertDialog's own
        // handlers dismiss the dialog. Real handlers are attached in onShow.
        final android.app.AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.netdiag_title)
                .setView(tv)
                .setPositiveButton(R.string.netdiag_copy, null)   // 覆写点击，不自动关闭
                .setNegativeButton(R.string.netdiag_close, null)  // 关闭：默认点了就关
                .setNeutralButton("原理说明", null)               // 第三按钮：弹说明，不关主框
                .create();
        // 复制按钮：不 dismiss，方便反复复制
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            // getButton returns the buttons only after the dialog is shown, so overriding them
            // must happen in this listener. Setting a View listener replaces the default
            // dismissing one.
            public void onShow(DialogInterface di) {
                // Copy keeps the dialog open, so the user can copy again after the report finishes
                // loading.
                dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                android.content.ClipboardManager cm =
                                        (android.content.ClipboardManager)
                                        getSystemService(CLIPBOARD_SERVICE);
                                if (cm != null) {
                                    cm.setPrimaryClip(android.content.ClipData
                                            .newPlainText("netdiag", tv.getText()));
                                    Toast.makeText(SettingsActivity.this,
                                            R.string.netdiag_copied, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                // 原理说明：内置弹层（getButton(-3) 是 neutral 按钮）
                dlg.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setTitle("原理说明")
                                        .setMessage(R.string.netdiag_primer)
                                        .setPositiveButton("知道了", null)
                                        .show();
                            }
                        });
            }
        });
        dlg.show();

        // NetDiag.diagnose does network I/O, so it runs on a plain thread. Both formatting and the
        // view update are handed back through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                // Called with null as its argument. The returned Result carries every field the
                // formatter and subtitle read.
                final NetDiag.Result r = NetDiag.diagnose(null);
                final String txt = formatDiag(r);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Caught because the activity or dialog may be gone by the time a slow
                        // diagnosis returns.
                        try {
                            tv.setText(txt);
                            TextView sub = (TextView) findViewById(R.id.tv_netdiag_sub);
                            if (sub != null) {
                                // The row subtitle shows public IP and NAT type when an IP was
                                // found. A null or empty IP gives the "not detected" text.
                                sub.setText((r.publicIp != null && !r.publicIp.isEmpty())
                                        ? "公网 " + r.publicIp + " · " + NetDiag.natTypeName(r.natType)
                                        : "未检测到公网 IP");
                            }
                        } catch (Exception ig) {}
                    }
                });
            }
        }).start();
    }

    /** 把诊断结果排版成多行可读文本（公网IP为首要信息，技术细节在下方） */
    private String formatDiag(NetDiag.Result r) {
        // Fixed section order: public IPv4, local IP, NAT verdict, STUN mapping, IPv6, advice.
        // Empty fields get a readable placeholder rather than a blank line.
        StringBuilder sb = new StringBuilder();
        // ── 公网 IP ──
        sb.append("【公网 IPv4】\n  ")
          .append(r.publicIp.isEmpty() ? "未检测到（可能没有联网）" : r.publicIp);
        // The source is added only when known, in the form "（来源 name）" after the IP.
        if (!r.publicIpFrom.isEmpty()) {
            sb.append("  （来源 " + r.publicIpFrom + "）");
        }
        // This note is always printed, whether or not an IP was found.
        sb.append("\n  注：这一项一定能查到 —— 它是你主动访问外部服务、\n")
          .append("  对方回答你的地址，跟别的应用显示的是同一个东西。\n\n");

        // ── 本机内网 ──
        sb.append("【本机内网 IP】\n  ")
          .append(r.localIp.isEmpty() ? "未获取到" : r.localIp).append("\n\n");

        // ── NAT 类型（结论）──
        sb.append("【NAT 类型】\n  ")
          .append(NetDiag.natTypeName(r.natType)).append("\n  ")
          .append(r.verdict).append("\n\n");

        // ── STUN 细节（技术参考）──
        sb.append("【STUN 映射地址】\n  ")
          .append(r.mappedAddr.isEmpty()
                  ? "未获取到（UDP 可能被屏蔽，不影响显示公网 IP）"
                  : r.mappedAddr);
        // The STUN server line appears only when one answered.
        if (!r.stunServer.isEmpty()) sb.append("\n  服务器：").append(r.stunServer);
        sb.append("\n\n");

        // ── IPv6 ──
        sb.append("【IPv6】\n  ")
          .append(r.hasGlobalV6 ? r.globalIpv6 : "无全局 IPv6 地址");
        // The IPv6 explanation is added only when a global address exists. Otherwise the section
        // only says there is none.
        if (r.hasGlobalV6) {
            sb.append("\n  这是真·公网地址，双方都有时可绕过 NAT 直接连，\n")
              .append("  是 CGNAT 环境下最值得期待的一条路。");
        }
        sb.append("\n\n");

        // ── 建议 ──
        sb.append("【建议】\n  ").append(r.advice);
        // Returns one multi-line string for the TextView, which is also the exact text the copy
        // button puts on the clipboard.
        return sb.toString();
    }

    /** 刷新聊天室服务器地址子标题 */
    private void updateChatServerLabel() {
        if (tvChatServerSub != null) {
            // Reads the saved chat server address.
            String url = PrefsUtil.getChatServer(this);
            // 过长时截断显示
            String shown = url.length() > 34 ? url.substring(0, 34) + "…" : url;
            // Addresses longer than 34 characters are cut to their first 34 plus an ellipsis. For
            // example, a 50-character URL shows 35 characters on screen.
            tvChatServerSub.setText(shown);
        }
    }

    /** 编辑聊天室服务器地址 */
    private void showChatServerDialog() {
        // Multi-line, up to three lines, so a long URL stays visible while editing.
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setText(PrefsUtil.getChatServer(this));
        et.setSingleLine(false);
        et.setMaxLines(3);
        com.melvitro.music.util.ThemeUtil.setPrimary(et, this);
        et.setPadding(40, 24, 40, 24);
        new AlertDialog.Builder(this)
                .setTitle("聊天室服务器地址")
                .setMessage("留空则恢复默认。修改后需重启聊天室生效。\n\n格式示例：\nhttps://你的域名/chat.php")
                .setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    // Saving a blank field stores the built-in default address instead of an empty
                    // one.
                    public void onClick(DialogInterface d, int w) {
                        String url = et.getText().toString().trim();
                        // The default is written into preferences, so after a blank save the
                        // subtitle shows it.
                        if (url.isEmpty()) url = "https://example.com/trmusic-chat/chat.php";
                        PrefsUtil.setChatServer(SettingsActivity.this, url);
                        updateChatServerLabel();
                        Toast.makeText(SettingsActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton("测试连接", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The test uses the typed text, not the saved address, so the user can
                        // test before saving. The button closes the dialog and nothing is saved.
                        final String url = et.getText().toString().trim();
                        final ProgressDialog pd = new ProgressDialog(SettingsActivity.this);
                        pd.setMessage("测试中…");
                        pd.show();
                        new Thread(new Runnable() {
                            public void run() {
                                // ChatUtil.ping does network work, so it runs off the UI thread.
                                // Only the boolean result comes back to show the toast.
                                final boolean ok = ChatUtil.ping(url);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pd.dismiss();
                                        Toast.makeText(SettingsActivity.this,
                                                ok ? "连接成功 ✓" : "连接失败 ✗",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 刷新版本号子标题 */
    private void updateVersionLabel() {
        // Shows the installed version from UpdateUtil plus the hint to tap for a check.
        if (tvUpdateSub != null) {
            tvUpdateSub.setText("当前 " + UpdateUtil.versionText() + " · 点击检测");
        }
    }

    /** 检查更新：后台检查网盘是否有更新包 */
    private void checkUpdate() {
        // The stats hit is wrapped so a stats failure never blocks the update check.
        try { com.melvitro.music.util.StatsUtil.hit(this, "update"); } catch (Throwable ig) {}  // 统计探针
        // The progress dialog cannot be cancelled, so the user waits for the check to finish
        // before the result dialog appears.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在检查更新…");
        pd.setCancelable(false);
        pd.show();
        // UpdateUtil.check runs off the main thread. Its Result is handed to showUpdateResult on
        // the UI thread after the progress dialog is dismissed.
        new Thread(new Runnable() {
            public void run() {
                final UpdateUtil.Result r = UpdateUtil.check(SettingsActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        pd.dismiss();
                        showUpdateResult(r);
                    }
                });
            }
        }).start();
    }

    /** 展示检查结果。有包 → 弹窗让用户自愿下载安装；没包/未联网 → 提示+打开网盘 */
    private void showUpdateResult(final UpdateUtil.Result r) {
        // Four outcomes in order: update found; page read and latest package not newer; page read
        // but no package; page not reached. The checks on checked and netdiskIndex decide between
        // the middle two.
        if (r.hasUpdate) {
            StringBuilder m = new StringBuilder();
            m.append(r.joke).append("\n\n");
            m.append("当前版本：").append(r.currentVersion).append("（").append(r.currentCode).append("）\n");
            m.append("最新版本：").append(r.versionName).append("\n");
            // Release notes are added only when present.
            if (r.note != null && !r.note.isEmpty()) m.append("\n").append(r.note).append("\n");
            // The last paragraph depends on hasDirectLink. With a link the user is asked to
            // install; without one they are told the share page opens and the zip will be restored
            // to an APK.
            m.append("\n").append(
                    r.hasDirectLink
                     ? "是否下载安装？（完全自愿）"
                     : "百度网盘未登录时不给直链，将打开网盘页面（提取码已自动带上），\n请手动下载后回到本页，软件会自动把 zip 还原成 APK 并安装。");
            new AlertDialog.Builder(this)
                    .setTitle("发现新版本 \ud83c\udf89")
                    .setMessage(m.toString())
                    .setPositiveButton(r.hasDirectLink ? "下载并安装" : "打开网盘", new DialogInterface.OnClickListener() {
                        // The netdisk package number is saved only when the user confirms and the
                        // index is positive, so dismissing with "下次再说" leaves the stored index
                        // unchanged.
                        public void onClick(DialogInterface d, int w) {
                            // 用户确认后记下网盘包序号
                            if (r.netdiskIndex > 0) PrefsUtil.setUpdateIndex(SettingsActivity.this, r.netdiskIndex);
                            // A direct link downloads inside the app. Otherwise the share URL in
                            // r.apkUrl is opened for a manual download.
                            if (r.hasDirectLink) {
                                // 有直链：应用内下载并安装
                                startInAppUpdate(r);
                            } else {
                                // 无直链：打开网盘分享页，用户手动下载
                                UpdateUtil.openDownload(SettingsActivity.this, r.apkUrl);
                            }
                        }
                    })
                    .setNegativeButton("下次再说", null)
                    .show();
        } else if (r.checked && r.netdiskIndex > 0) {
            // 网盘已探到最新包，但不比当前新 → 明确告诉用户已是最新版
            new AlertDialog.Builder(this)
                    .setTitle("检查更新")
                    .setMessage(r.joke + "\n\n当前版本：" + r.currentVersion + "（" + r.currentCode + "）\n"
                            + "网盘最新：第 " + r.netdiskIndex + " 包\n"
                            + "已是最新版本，无需更新。")
                    .setPositiveButton("好嘞", null)
                    .show();
        } else if (r.checked) {
            // 拿到了网盘页面但没找到更新包 → 把探测结果和看到的内容列出来
            StringBuilder m = new StringBuilder();
            // This branch means the share page loaded but no package matched. It lists what was
            // found so the user can see why.
            m.append("网盘能连上，但没找到更新包。\n\n");
            m.append("当前版本：").append(r.currentVersion).append("（").append(r.currentCode).append("）\n");
            if (r.sourceDiag != null && !r.sourceDiag.isEmpty()) {
                m.append("探测结果：").append(r.sourceDiag).append("\n");
            }
            // Lists seen entries only if any were returned. Otherwise the message says the file
            // list was not in the page.
            if (r.seen != null && !r.seen.isEmpty()) {
                m.append("\n网盘里看到的内容：\n");
                // Shows at most 12 entries. For example, 15 seen items print 12 lines followed by
                // "…等共 15 项".
                int show = Math.min(r.seen.size(), 12);
                for (int i = 0; i < show; i++) m.append("· ").append(r.seen.get(i)).append("\n");
                // The overflow note appears only when more than 12 entries were seen.
                if (r.seen.size() > show) m.append("…等共 ").append(r.seen.size()).append(" 项\n");
                m.append("\n包要放在 TRMusic 文件夹里，\n名字形如 RT音乐2.zip / RT音乐3.zip。");
            } else {
                m.append("\n网盘页面没返回文件清单（这类页面多是 JS 渲染的）。\n");
                m.append("可以直接去网盘看看有没有新包。");
            }
            new AlertDialog.Builder(this)
                    .setTitle("没找到更新包")
                    .setMessage(m.toString())
                    .setPositiveButton("打开网盘", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            UpdateUtil.openDownload(SettingsActivity.this, NetdiskUpdate.fallbackShareUrl());
                        }
                    })
                    .setNegativeButton("知道了", null)
                    .show();
        } else {
            // 没拿到网盘页面（未联网/网盘未响应）
            new AlertDialog.Builder(this)
                    .setTitle("检查更新")
                    .setMessage(r.joke + "\n\n当前版本：" + r.currentVersion + "（" + r.currentCode + "）\n\n"
                            + "暂无网络或网盘未响应，请稍后再试。\n也可以直接去网盘看看有没有新包。")
                    .setPositiveButton("打开网盘", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            UpdateUtil.openDownload(SettingsActivity.this, NetdiskUpdate.fallbackShareUrl());
                        }
                    })
                    .setNegativeButton("知道了", null)
                    .show();
        }
    }

    /**
     * 应用内下载更新包并还原为 APK，完成后唤起系统安装器；
     * 失败时可打开网盘手动下载。
     */
    private void startInAppUpdate(final UpdateUtil.Result r) {
        // A horizontal bar from 0 to 100, non-cancelable, so the download cannot be abandoned from
        // the dialog.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在下载更新包…");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();
        // The callbacks below post to runOnUiThread before touching the dialog, so they can be
        // called from any thread.
        UpdateUtil.downloadAndInstall(this, r.apkUrl, r.netdiskIndex,
                new UpdateUtil.InstallCb() {
                    // done and total are byte counts. The message shows them in whole kilobytes.
                    public void onProgress(final long done, final long total) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // When the total size is unknown (zero or less), only bytes
                                // received are shown and the bar is left as it was.
                                if (total > 0) {
                                    // The multiply is done in long before dividing, so large files
                                    // do not overflow. For example, done=1,048,576 and
                                    // total=4,194,304 give 25%.
                                    int pct = (int) (done * 100 / total);
                                    pd.setProgress(pct);
                                    pd.setMessage("正在下载更新包… " + pct + "%\n"
                                            + (done / 1024) + "KB / " + (total / 1024) + "KB");
                                } else {
                                    // Progress in KB only. For example, done=307,200 bytes shows
                                    // "300KB".
                                    pd.setMessage("正在下载更新包… " + (done / 1024) + "KB");
                                }
                            }
                        });
                    }
                    // ok selects the meaning of msgOrPath: an APK path on success, a
                    // human-readable error on failure.
                    public void onDone(final boolean ok, final String msgOrPath) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                if (ok) {
                                    // 成功时 msgOrPath 为 APK 文件路径
                                    java.io.File apkFile = new java.io.File(msgOrPath);
                                    Toast.makeText(SettingsActivity.this,
                                            "已还原为 APK，正在唤起安装", Toast.LENGTH_SHORT).show();
                                    // install returns false when the system installer could not be
                                    // started. The code then falls back to opening the netdisk
                                    // share page.
                                    boolean launched = com.melvitro.music.util.ApkInstaller
                                            .install(SettingsActivity.this, apkFile);
                                    // Falls back to the share page so the user still has a way to
                                    // get the update.
                                    if (!launched) {
                                        Toast.makeText(SettingsActivity.this,
                                                "唤起安装失败，可到网盘手动下载", Toast.LENGTH_LONG).show();
                                        UpdateUtil.openDownload(SettingsActivity.this,
                                                NetdiskUpdate.fallbackShareUrl());
                                    }
                                } else {
                                    // A failure shows the error text from the callback, with a
                                    // button to the fallback share page.
                                    new AlertDialog.Builder(SettingsActivity.this)
                                            .setTitle("更新失败")
                                            .setMessage(msgOrPath + "\n\n可以直接去网盘手动下载。")
                                            .setPositiveButton("打开网盘", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface d, int w) {
                                                    UpdateUtil.openDownload(SettingsActivity.this,
                                                            NetdiskUpdate.fallbackShareUrl());
                                                }
                                            })
                                            .setNegativeButton("知道了", null).show();
                                }
                            }
                        });
                    }
                });
    }

    /** 恢复被移除的歌曲（移除只是不显示，本地文件一直在） */
    private void showRestoreDialog() {
        // Reads the count first. With none hidden, a toast replaces the dialog.
        int n = HiddenSongs.count(this);
        // Zero hidden songs means nothing to restore, so no dialog opens.
        if (n == 0) {
            Toast.makeText(this, "没有被移除的歌曲", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("恢复歌曲")
                .setMessage("有 " + n + " 首歌曲被移除，只是不显示，\n本地文件一直在。\n\n确定要全部恢复显示吗？")
                .setPositiveButton("全部恢复", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Restores every hidden song at once. There is no per-song choice here,
                        // and the toast reuses the count read before the dialog opened.
                        HiddenSongs.clearAll(SettingsActivity.this);
                        Toast.makeText(SettingsActivity.this,
                                "已恢复 " + n + " 首，返回主页可见", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 自建歌词服务器地址 */
    private void showLyricServerDialog() {
        // Pre-filled with the saved lyric server, and the hint shows the expected format when the
        // field is empty.
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setText(PrefsUtil.getLyricServer(this));
        et.setSingleLine(false);
        et.setMaxLines(3);
        et.setHint("https://你的域名/lrc.php");
        com.melvitro.music.util.ThemeUtil.setPrimary(et, this);
        et.setHintTextColor(com.melvitro.music.util.ThemeUtil.textTertiary(this));
        et.setPadding(40, 24, 40, 24);
        new AlertDialog.Builder(this)
                .setTitle("自建歌词服务（可选）")
                .setMessage("歌词检索第 ② 级来源。\n\n可填你自建的合规开源歌词服务地址，\n请求格式：GET {地址}?title=歌名&artist=歌手\n返回 LRC 文本或含 lyric 字段的 JSON。\n\n留空则跳过这一级，直接用官方 API。")
                .setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Saves the trimmed text as typed. A blank value is stored too, which per
                        // the dialog text skips this lyric source level.
                        PrefsUtil.setLyricServer(SettingsActivity.this, et.getText().toString().trim());
                        Toast.makeText(SettingsActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 开放音源 API（Audius / Musopen / Freesound）及更多开放授权音源的开关。
     * Musopen 需用户填入自己的 API token；可一键重置为内置凭证。
     */
    private void showOpenSourceApiDialog() {
        // 三个总开关：Audius（独立原创）/ Musopen（古典 · 需 token）/ Freesound（音效）
        String[] labels = {"Audius（独立原创音乐）",
                           "Musopen（古典音乐 · 需自填 token）",
                           "Freesound（音效素材库）"};
        // Current on/off state of the three main sources. on[i] lines up with labels[i] by index.
        boolean[] on = {com.melvitro.music.util.PrefsUtil.isAudiusEnabled(this),
                        com.melvitro.music.util.PrefsUtil.isMusopenEnabled(this),
                        com.melvitro.music.util.PrefsUtil.isFreesoundEnabled(this)};

        // Built in code because the dialog needs checkboxes, a header and a text field in one
        // scrolling body.
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        // 20dp converted to pixels by screen density. For example, density 3.0 gives 60 px side
        // padding and 30 px top padding.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        lay.setPadding(pad, pad / 2, pad, 0);

        // Three checkboxes in a fixed order. idx selects which setter runs, so reordering labels
        // without changing the setter branch would write the wrong preference.
        for (int i = 0; i < labels.length; i++) {
            android.widget.CheckBox cb = new android.widget.CheckBox(this);
            cb.setText(labels[i]);
            cb.setChecked(on[i]);
            cb.setTextColor(com.melvitro.music.util.ThemeUtil.textPrimary(this));
            lay.addView(cb);
            // A final copy of the loop index, because the anonymous listener cannot capture a
            // changing loop variable.
            final int idx = i;
            // Each toggle writes its preference at once, so changes stick even if the dialog is
            // later cancelled. Save only affects the token.
            cb.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.CompoundButton b, boolean c) {
                    if (idx == 0) com.melvitro.music.util.PrefsUtil.setAudiusEnabled(SettingsActivity.this, c);
                    else if (idx == 1) com.melvitro.music.util.PrefsUtil.setMusopenEnabled(SettingsActivity.this, c);
                    else com.melvitro.music.util.PrefsUtil.setFreesoundEnabled(SettingsActivity.this, c);
                }
            });
        }

        // ── 更多开放授权音源：各自一个开关 ──
        TextView histHdr = new TextView(this);
        histHdr.setText("开放授权音源（零 key，默认全开）");
        histHdr.setTextColor(com.melvitro.music.util.ThemeUtil.textTertiary(this));
        histHdr.setTextSize(12);
        histHdr.setPadding(0, pad, 0, 0);
        lay.addView(histHdr);
        // Each source entry is a String array: element 0 is the preference key, and elements 1 and
        // 2 are shown as name and description.
        for (final String[] src : com.melvitro.music.util.PrefsUtil.openAudioSources()) {
            android.widget.CheckBox cb = new android.widget.CheckBox(this);
            cb.setText(src[1] + " —— " + src[2]);
            // Checked state comes from the stored flag for that key.
            cb.setChecked(com.melvitro.music.util.PrefsUtil.isOpenAudioEnabled(this, src[0]));
            cb.setTextColor(com.melvitro.music.util.ThemeUtil.textSecondary(this));
            cb.setTextSize(13);
            lay.addView(cb);
            // src is final in the loop header, so each listener keeps its own source key.
            cb.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.CompoundButton b, boolean c) {
                    com.melvitro.music.util.PrefsUtil.setOpenAudioEnabled(
                            SettingsActivity.this, src[0], c);
                }
            });
        }

        // Musopen：只一个 token 字段
        final android.widget.EditText etMus = new android.widget.EditText(this);
        // Pre-filled with the saved token, read and written only by this dialog.
        etMus.setText(com.melvitro.music.util.PrefsUtil.getMusopenToken(this));
        etMus.setSingleLine(true);
        etMus.setHint("Musopen API token（到 musopen.org 注册后获取）");
        com.melvitro.music.util.ThemeUtil.setPrimary(etMus, this);
        etMus.setHintTextColor(com.melvitro.music.util.ThemeUtil.textTertiary(this));
        etMus.setPadding(0, pad, 0, 0);
        lay.addView(etMus);

        // Only the Musopen token is committed by Save. The checkbox states were already saved as
        // they changed.
        new AlertDialog.Builder(this)
                .setTitle("开放音源 API")
                .setMessage("这些平台提供公开授权的音频，可用于搜索、播放、下载与封面读取。\n\n"
                        + "· Audius / Freesound 已内置凭证，可直接使用\n"
                        + "· Musopen 的 token 与注册账号绑定，需你自己申请后填入（内置会被刷爆额度）\n\n"
                        + "凭证已做混淆存储，但 APK 可被反编译，并非绝对安全。额度用尽可在下方覆盖为你自己的。")
                .setView(lay)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    // The token is trimmed before storing, so stray spaces from pasting are not
                    // sent.
                    public void onClick(DialogInterface d, int w) {
                        com.melvitro.music.util.PrefsUtil.setMusopenToken(SettingsActivity.this,
                                etMus.getText().toString().trim());
                        Toast.makeText(SettingsActivity.this, "已保存（在线搜索时生效）", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton("重置为内置凭证", new DialogInterface.OnClickListener() {
                    // Writes blank values to the four Audius and Freesound credential preferences.
                    // It leaves the Musopen token and all switches as they are.
                    public void onClick(DialogInterface d, int w) {
                        com.melvitro.music.util.PrefsUtil.setAudiusKey(SettingsActivity.this, "");
                        com.melvitro.music.util.PrefsUtil.setAudiusBearer(SettingsActivity.this, "");
                        com.melvitro.music.util.PrefsUtil.setFreesoundKey(SettingsActivity.this, "");
                        com.melvitro.music.util.PrefsUtil.setFreesoundId(SettingsActivity.this, "");
                        Toast.makeText(SettingsActivity.this, "已恢复内置凭证", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Genius 开放 API token（可选）
     * 用户自行到 genius.com/api-clients 申请 access token 后填入即启用，留空则不使用该源。
     */
    private void showGeniusDialog() {
        // Pre-filled with the saved Genius token. A single line because a token is one string.
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setText(PrefsUtil.getGeniusToken(this));
        et.setSingleLine(true);
        et.setHint("粘贴你的 Genius access token");
        com.melvitro.music.util.ThemeUtil.setPrimary(et, this);
        et.setHintTextColor(com.melvitro.music.util.ThemeUtil.textTertiary(this));
        et.setPadding(40, 24, 40, 24);
        new AlertDialog.Builder(this)
                .setTitle("Genius Token（可选）")
                .setMessage("歌词检索第 ③ 级来源。\n\n需到 genius.com/api-clients 自行申请，\n填入后才会启用 Genius 歌词源。\n使用 Genius 内容需按要求标注来源。\n\n留空则不使用该源。")
                .setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Saves the trimmed token. A blank value is stored as well, which per the
                        // dialog text turns this source off.
                        PrefsUtil.setGeniusToken(SettingsActivity.this, et.getText().toString().trim());
                        Toast.makeText(SettingsActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 免广告：激励视频。
     * 需要已接入 SDK、已配置激励位 ID 且已同意隐私政策；看完到账若干分钟无广告。
     */
    private void startRewardAd() {
        // Three guards in order: SDK present, reward slot configured, privacy accepted. Each
        // failed guard shows its own message and returns before any loading dialog appears.
        if (!com.melvitro.music.util.UmengAds.available()) {
            Toast.makeText(this, "还没接入友盟 SDK，暂时无法领取", Toast.LENGTH_SHORT).show();
            return;
        }
        // The reward slot is separate from the banner and interstitial slots. A null or blank
        // value stops here with an explanation.
        String slot = PrefsUtil.getUmengSlotReward(this);
        if (slot == null || slot.trim().length() == 0) {
            new AlertDialog.Builder(this)
                .setTitle("还没配置激励视频广告位")
                .setMessage("去友盟后台新建一个代码位（样式选「激励互动」），拿到 ID 后在广告位设置里填进去就能用了。\n\n你现在给的两个 ID 是横幅和插屏，不能通用。")
                .setPositiveButton("知道了", null)
                .show();
            return;
        }
        // This guard uses PrefsUtil.isPrivacyAgreed. The stats row uses Privacy.privacyAgreed
        // instead.
        if (!PrefsUtil.isPrivacyAgreed(this)) {
            Toast.makeText(this, "需要先同意《隐私政策》才能加载广告", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cancelable, unlike the update dialog, so the user can back out of a slow ad load.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在加载…");
        pd.setCancelable(true);
        pd.show();
        // Three callbacks. onRewarded refreshes the status and reports the minutes. onClosed and
        // onFail both dismiss the loading dialog and refresh the status.
        AdManager.tryReward(this, new AdManager.RewardCb() {
            public void onRewarded(int minutes) {
                // 奖励到账
                refreshRewardSub();
                Toast.makeText(SettingsActivity.this,
                        "已到账：" + minutes + " 分钟无广告", Toast.LENGTH_SHORT).show();
            }
            // Runs whether or not a reward was granted. It hides the loader, refreshes the status
            // and rebuilds the banner, which ad-free time may now hide.
            public void onClosed() {
                try { pd.dismiss(); } catch (Throwable ig) {}
                refreshRewardSub();  // 不管有没有到账都刷一次状态
                try { AdManager.refreshBanner(); } catch (Throwable ig) {}
            }
            // UmengAds.friendlyError turns the SDK message into a readable reason before it is
            // shown.
            public void onFail(String humanMsg) {
                try { pd.dismiss(); } catch (Throwable ig) {}
                // 错误翻译成易懂的说明再给用户看
                String friendly = com.melvitro.music.util.UmengAds.friendlyError(humanMsg);
                Toast.makeText(SettingsActivity.this,
                        "暂时领不了：" + friendly, Toast.LENGTH_LONG).show();
                refreshRewardSub();
            }
        });
    }

    /** 刷新激励视频子状态 */
    private void refreshRewardSub() {
        // Quietly does nothing when the layout lacks this subtitle.
        TextView ts = (TextView) findViewById(R.id.tv_ad_reward_sub);
        if (ts == null) return;
        // adFreeText returns an empty string when no ad-free time is active. The length check
        // chooses between the status text and the default resource text.
        String status = AdManager.adFreeText(this);
        if (status.length() > 0) {
            ts.setText(status + " · 可继续领取");
        } else {
            ts.setText(R.string.row_ad_reward_sub);
        }
    }

    /** 刷新内容展示子标题 */
    private void refreshAdSub() {
        // Quietly does nothing when the layout lacks this subtitle.
        TextView ts = (TextView) findViewById(R.id.tv_ad_sub);
        if (ts == null) return;
        // Mode 1 means a random interstitial on entering settings. Any other value is shown as the
        // exit-app trigger.
        String when = PrefsUtil.getAdMode(this) == 1 ? "进入设置页随机" : "退出 APP 时";
        // The cooldown text from AdManager is appended, so the subtitle shows whether an
        // interstitial can show now.
        String cd = AdManager.cooldownText(this);
        ts.setText("横幅底部 · 插屏：" + when + " · " + cd);
    }

    /** 输入/更新单个广告位 ID */
    private void showSlotInput(final boolean isBanner) {
        // One editor for both slot kinds. isBanner decides which preference is read and written
        // and which title is shown.
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setSingleLine(true);
        // Banner and interstitial slot ids are stored separately.
        String cur = isBanner ? PrefsUtil.getUmengSlotBanner(this)
                : PrefsUtil.getUmengSlotInter(this);
        et.setText(cur);
        et.setHint("友盟广告位 ID");
        new AlertDialog.Builder(this)
                .setTitle(isBanner ? "横幅广告位 ID" : "插屏广告位 ID")
                .setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String v = et.getText().toString().trim();
                        if (isBanner) PrefsUtil.setUmengSlotBanner(SettingsActivity.this, v);
                        else PrefsUtil.setUmengSlotInter(SettingsActivity.this, v);
                        // Releases the current banner before refreshBanner, so the banner is
                        // rebuilt with the new id instead of reusing the old one.
                        PrefsUtil.markSlotDirty(SettingsActivity.this);  // 标记广告位已修改
                        // 释放当前横幅并按新 ID 重建
                        try { UmengAds.releaseBanner(); } catch (Throwable ig) {}
                        AdManager.refreshBanner();
                        Toast.makeText(SettingsActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                        refreshAdSub();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 显示激励视频广告位状态（为空提示未配置） */
    private String slotRewardText() {
        // Null or whitespace-only is shown as "未配置". Any other value is returned as it is.
        String s = PrefsUtil.getUmengSlotReward(this);
        return (s == null || s.trim().length() == 0) ? "未配置" : s;
    }

    /** 输入激励视频专属广告位 ID */
    private void showRewardSlotInput() {
        // Edits only the reward slot, which has its own preference.
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setSingleLine(true);
        String cur = PrefsUtil.getUmengSlotReward(this);
        // A null stored value becomes empty text, so the field shows only its hint.
        et.setText(cur == null ? "" : cur);
        et.setHint("激励互动代码位 ID");
        new AlertDialog.Builder(this)
                .setTitle("激励视频广告位 ID")
                .setMessage("需在友盟后台新建，样式选「激励互动」。\n横幅和插屏的 ID 不能通用。")
                .setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The id is trimmed before saving. No banner rebuild happens here, unlike
                        // showSlotInput.
                        PrefsUtil.setUmengSlotReward(SettingsActivity.this,
                                et.getText().toString().trim());
                        Toast.makeText(SettingsActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                        refreshAdSub();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 刷新"内容展示"开关控件文字（开/关）*/
    private void refreshAdOffText(TextView t) {
        // Priority order: no privacy consent, then active ad-free time, then plain on/off. The
        // first match wins, so ad-free time hides the on/off text.
        if (t == null) return;
        boolean on = PrefsUtil.isAdEnabled(this);
        // Before consent the text says display is not enabled, whatever the stored flag.
        if (!PrefsUtil.isPrivacyAgreed(this)) {
            t.setText("内容展示：未启用（需先同意隐私政策）");
        } else if (PrefsUtil.isAdFreeNow(this)) {
            t.setText("内容展示：" + AdManager.adFreeText(this));
        } else {
            t.setText(on ? "内容展示：开启中 · 点击关闭" : "内容展示：已关闭 · 点击开启");
        }
    }

    /** 内容展示设置弹层 */
    private void showAdDialog() {
        // All three values are read once when the dialog opens. The item handlers use these
        // snapshots, not fresh reads.
        int mode = PrefsUtil.getAdMode(this);
        int sec = PrefsUtil.getAdSeconds(this);
        boolean preview = PrefsUtil.isAdPreview(this);
        // Item order must match the switch cases below: 0 mode, 1 duration, 2 preview, 3 cooldown
        // reset, 4 diagnosis.
        String[] items = {
            "① 触发方式：" + (mode == 1 ? "进入设置页随机 ✓" : "退出 APP 时 ✓")
                + "（点击切换，二选一）",
            "② 广告时长：" + sec + " 秒（由厂商决定，点击切换）",
            "③ 布局预览：" + (preview ? "开启" : "关闭") + "（查看预留位置）",
            "④ 重置冷却（" + AdManager.cooldownText(this) + "）",
            "⑤ 广告诊断（查签名 / ID / 原始报错）"
        };
        // setItems dismisses on tap by default. The handler also calls dismiss after refreshing
        // the subtitle.
        new AlertDialog.Builder(this)
                .setTitle(R.string.ad_dialog_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Each case changes one setting. All of them then share the subtitle
                        // refresh after the switch.
                        switch (which) {
                            case 0:
                                // Toggles between the two modes. Any stored value other than 1
                                // becomes 1.
                                int nm = (mode == 1) ? 0 : 1;
                                PrefsUtil.setAdMode(SettingsActivity.this, nm);
                                Toast.makeText(SettingsActivity.this,
                                        nm == 1 ? "已切换：进入设置页随机弹出"
                                                : "已切换：退出 APP 时弹出",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // 时长按预设值轮转
                                int[] steps = {5, 10, 15, 30, 60};
                                // Advances to the next preset, wrapping from the last to the
                                // first. For example, 15 becomes 30, and 60 wraps to 5. A stored
                                // value not in the list, such as 20, resets to 15.
                                int ns = 15;
                                // Stops at the first match so only one step is taken.
                                for (int i = 0; i < steps.length; i++)
                                    if (steps[i] == sec) { ns = steps[(i + 1) % steps.length]; break; }
                                PrefsUtil.setAdSeconds(SettingsActivity.this, ns);
                                Toast.makeText(SettingsActivity.this,
                                        "广告时长：" + ns + " 秒",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                PrefsUtil.setAdPreview(SettingsActivity.this, !preview);
                                Toast.makeText(SettingsActivity.this,
                                        !preview ? "布局预览已开启，回到首页可查看广告位"
                                                  : "布局预览已关闭",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            // Reset cooldown gives no toast. The updated cooldown appears through
                            // refreshAdSub.
                            case 3:
                                AdManager.resetCooldown(SettingsActivity.this);
                                break;
                            case 4:
                                showAdDiag();
                                break;
                        }
                        // Runs after every case, so the trigger mode and cooldown in the row
                        // subtitle are always current.
                        refreshAdSub();
                        d.dismiss();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * 广告诊断：展示 AdDiag 拼出的状态报告（签名/ID/原始报错），
     * 支持复制。
     */
    private void showAdDiag() {
        // The report is built once when the dialog opens. Both the view and the copy button use
        // that same string.
        String report = com.melvitro.music.util.AdDiag.report(this);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(report);
        tv.setTextIsSelectable(true);
        tv.setTextSize(12);
        tv.setTextColor(0xFFDDDDDD);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);
        // A ScrollView wraps the text so long reports stay readable inside the dialog. Monospace
        // keeps aligned columns aligned.
        sv.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle("广告诊断")
                .setView(sv)
                .setPositiveButton("复制全部", new DialogInterface.OnClickListener() {
                    // Copies the whole report, not only the selected part.
                    public void onClick(DialogInterface d, int w) {
                        android.content.ClipboardManager cm =
                                (android.content.ClipboardManager)
                                getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(android.content.ClipData
                                    .newPlainText("ad_diag", report));
                            Toast.makeText(SettingsActivity.this,
                                    "已复制", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * 显示音效预设选择。
     * 选中后保存并应用到均衡器，播放服务在运行时同步切换。
     */
    private void showEqPicker() {
        // The stats hit is wrapped so it never blocks the picker.
        try { com.melvitro.music.util.StatsUtil.hit(this, "eq"); } catch (Throwable ig) {}  // 功能统计探针
        int cur = PrefsUtil.getEqPreset(this);
        new AlertDialog.Builder(this)
                .setTitle("音效预设")
                .setSingleChoiceItems(com.melvitro.music.util.EqualizerUtil.PRESET_NAMES,
                        cur, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Saved first, so the choice survives even if applying fails.
                        PrefsUtil.setEqPreset(SettingsActivity.this, which);
                        // Applies to the global equalizer helper. The running service, if any, is
                        // also told below so its own session switches immediately.
                        com.melvitro.music.util.EqualizerUtil.apply(which);
                        // PlayerService.get() returns null when the service is not running. The
                        // saved preset then takes effect on the next start.
                        PlayerService ps = PlayerService.get();
                        if (ps != null) ps.applyEqPreset(which);
                        Toast.makeText(SettingsActivity.this, "已切换：" +
                                com.melvitro.music.util.EqualizerUtil.PRESET_NAMES[which],
                                Toast.LENGTH_SHORT).show();
                        d.dismiss();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Total bytes across the same four locations cleared by the clear-cache button. It does not
     * include the helpers' own caches.
     */
    private long cacheSize() {
        long s = 0;
        s += dirSize(getCacheDir());
        s += dirSize(getExternalCacheDir());
        s += dirSize(new File(getFilesDir(), "lrc"));
        s += dirSize(new File(getFilesDir(), "art"));
        return s;
    }

    /**
     * Null or missing directories count as 0, so a missing external cache dir does not break the
     * sum.
     */
    private long dirSize(File dir) {
        if (dir == null || !dir.exists()) return 0;
        long s = 0;
        // listFiles can return null, for example on an I/O error. The guard then treats the folder
        // as empty.
        File[] fs = dir.listFiles();
        // Adds up sub-directories recursively, so nested cache folders are counted in full.
        if (fs != null) for (File f : fs) {
            s += f.isDirectory() ? dirSize(f) : f.length();
        }
        return s;
    }

    /** 删除目录下所有文件（保留目录本身） */
    private void clearDir(File dir) {
        // Deletes files recursively but keeps every directory, including empty sub-folders, so the
        // cache paths still exist afterwards.
        if (dir == null || !dir.exists()) return;
        File[] fs = dir.listFiles();
        // A null listing means nothing can be deleted, so it returns.
        if (fs == null) return;
        for (File f : fs) {
            // Recurses into sub-directories. Delete failures are ignored and those files stay in
            // the next size count.
            if (f.isDirectory()) clearDir(f);
            else try { f.delete(); } catch (Exception ig) {}
        }
    }

    /**
     * Converts bytes into a one-decimal unit string with units capped at GB. For example, 1536
     * gives "1.5 KB" and 5,242,880 gives "5.0 MB".
     */
    private String formatSize(long b) {
        // Zero or negative sizes, such as a negative "freed" amount, show as "0 B".
        if (b <= 0) return "0 B";
        String[] u = {"B", "KB", "MB", "GB"};
        int i = 0; double v = b;
        // Divides by 1024 until below 1024 or already at GB. i stops at 3, so terabyte sizes print
        // as large GB values.
        while (v >= 1024 && i < 3) { v /= 1024; i++; }
        // Locale.CHINA fixes the decimal point as a dot, whatever the device locale.
        return String.format(java.util.Locale.CHINA, "%.1f %s", v, u[i]);
    }

    /** 刷新歌词字体下方子标题 */
    private void updateTradSub() {
        // Wrapped in a catch so a font that fails to load leaves the subtitle as it was.
        try {
            TextView ts = (TextView) findViewById(R.id.tv_lrc_trad_sub);
            if (ts == null) return;
            int mode = PrefsUtil.getLrcTextMode(this);
            // Shows the mode name from ChineseConvert, then switches the typeface to that mode's
            // font.
            ts.setText(com.melvitro.music.util.ChineseConvert.modeName(mode));
            // 子标题用该模式对应字体
            android.graphics.Typeface tf = com.melvitro.music.util.FontManager.main(mode);
            // Keeps the current typeface when FontManager has none for this mode.
            if (tf != null) ts.setTypeface(tf);
        } catch (Exception ig) {}
    }

    /** 选择歌词字体：每项展示名称与说明，名称用各自字体渲染，选中即切换。 */
    private void showLrcTextModeDialog() {
        // Mode indexes run from 0 to modeCount-1. The stored mode is the checked item.
        int cur = PrefsUtil.getLrcTextMode(this);
        // The mode count decides how many items are built, so new modes appear without changes
        // here.
        final int n = com.melvitro.music.util.ChineseConvert.modeCount();
        CharSequence[] items = new CharSequence[n];
        for (int i = 0; i < n; i++) {
            String line = com.melvitro.music.util.ChineseConvert.modeName(i) + "  ·  "
                    + com.melvitro.music.util.ChineseConvert.modeDesc(i);
            SpannableString ss = new SpannableString(line);
            // 名称部分用该模式字体显示
            int endName = com.melvitro.music.util.ChineseConvert.modeName(i).length();
            // Each item's name part is drawn in its own font through FontSpan, while the
            // description keeps the default font.
            android.graphics.Typeface tf = com.melvitro.music.util.FontManager.main(i);
            // The span covers only the name part, characters 0 to endName. It is skipped when no
            // typeface exists.
            if (tf != null && endName <= line.length())
                ss.setSpan(new FontSpan(tf), 0, endName,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = ss;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("歌词字体（选项已按各自字体显示）");
        // A tap saves the mode, refreshes the subtitle and closes the dialog. The toast also names
        // the font from FontManager.describe.
        b.setSingleChoiceItems(items, cur, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                PrefsUtil.setLrcTextMode(SettingsActivity.this, which);
                updateTradSub();
                Toast.makeText(SettingsActivity.this,
                        "已切换：" + com.melvitro.music.util.ChineseConvert.modeName(which)
                                + "\n字体：" + com.melvitro.music.util.FontManager.describe(which),
                        Toast.LENGTH_SHORT).show();
                d.dismiss();
            }
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    /** 让 Span 文字用指定字体渲染 */
    private static class FontSpan extends MetricAffectingSpan {
        /**
         * The typeface this span applies. Null makes the span do nothing.
         */
        private final android.graphics.Typeface tf;
        /**
         * FontSpan overrides both the draw state and the measure state, so text is measured and
         * drawn with the same font and line breaks match the glyphs.
         */
        FontSpan(android.graphics.Typeface tf) { this.tf = tf; }
        public void updateDrawState(TextPaint tp) { apply(tp); }
        public void updateMeasureState(TextPaint tp) { apply(tp); }
        /**
         * Keeps bold and italic from the surrounding text that the new typeface lacks by faking
         * them on the paint.
         */
        private void apply(TextPaint tp) {
            if (tf == null) return;
            android.graphics.Typeface old = tp.getTypeface();
            // Style bits the old typeface had but tf lacks. For example, old BOLD_ITALIC (3) with
            // tf BOLD (1) leaves 2, italic only.
            int oldStyle = (old != null ? old.getStyle() : 0) & ~tf.getStyle();
            // A missing bold is faked with stroke emboldening, and a missing italic with a -0.25
            // skew.
            if ((oldStyle & android.graphics.Typeface.BOLD) != 0) tp.setFakeBoldText(true);
            if ((oldStyle & android.graphics.Typeface.ITALIC) != 0) tp.setTextSkewX(-0.25f);
            tp.setTypeface(tf);
        }
    }

    /** 刷新"隐藏加密歌曲"开关 */
    private void updateHideSub() {
        // Wrapped in a catch so a missing string resource leaves the subtitle as it was.
        try {
            TextView ts = (TextView) findViewById(R.id.tv_hide_encrypted_sub);
            if (ts == null) return;
            // Picks one of two string resources from the stored flag.
            ts.setText(PrefsUtil.isHideEncrypted(this) ? R.string.hide_enc_on : R.string.hide_enc_off);
        } catch (Exception ig) {}
    }

    /** 刷新缓存大小显示 */
    private void updateCacheSize() {
        // Recomputes the size on every call. Runs at start-up and after clearing.
        TextView t = (TextView) findViewById(R.id.tv_cache_size);
        if (t != null) t.setText("当前占用：" + formatSize(cacheSize()));
    }

    /**
     * Two permissions are shown. Only the audio permission is checked against this context; the
     * manage-storage check takes no context.
     */
    private void updatePermStatus() {
        boolean audio = PermissionUtil.hasAudioPermission(this);
        boolean manage = PermissionUtil.hasManageStorage();
        StringBuilder sb = new StringBuilder();
        sb.append("存储读取：").append(audio ? "已授予" : "未授予").append("\n");
        sb.append("加密格式扫描：")
                .append(!manage ? "未授予（可选）" : "已授予");
        // tvPermStatus is used without a null check, so the layout must contain tv_perm_status.
        tvPermStatus.setText(sb.toString());
    }

    /**
     * Multi-line editor for the self-hosted comment address. Saving and clearing follow the rules
     * described in the dialog text and the comments inside.
     */
    private void showApiDialog() {
        // Pre-filled with the saved address.
        final EditText et = new EditText(this);
        et.setText(PrefsUtil.getSelfCommentApi(this));
        et.setSingleLine(false); et.setMinLines(3);
        et.setTextSize(13);
        new AlertDialog.Builder(this)
                .setTitle("评论接口地址").setMessage("自建评论服务的地址，评论页会请求 <地址>/comment?key=歌名 歌手&count=30。\n「恢复默认」改回公共评论源（留空保存不会清除地址）。修改后需重新打开评论页生效。")
                .setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String v = et.getText().toString().trim();
                        // An empty field is ignored without saving or a toast; the neutral button
                        // goes back to the public sources.
                        if (!v.isEmpty()) { PrefsUtil.setSelfCommentApi(SettingsActivity.this, v); Toast.makeText(SettingsActivity.this, "已保存", Toast.LENGTH_SHORT).show(); }
                    }
                })
                .setNegativeButton("取消", null)
                .setNeutralButton("恢复默认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // No self-hosted address: the comment page uses the public mirrors.
                        PrefsUtil.setSelfCommentApi(SettingsActivity.this, "");
                        Toast.makeText(SettingsActivity.this, "已恢复默认", Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /** 构建色盘选择器 */
    private void buildColorPicker() {
        // Cleared first because this method also runs after each swatch click. Without it, the
        // swatches would be added again on every theme change.
        colorContainer.removeAllViews();
        // 52dp for the swatch and 10dp for the margin, converted to pixels. For example, density
        // 2.0 gives a 104 px circle with 20 px margins.
        int sizePx = (int) (52 * getResources().getDisplayMetrics().density);
        int marginPx = (int) (10 * getResources().getDisplayMetrics().density);
        // Read once so every swatch is compared against the same current colour when picking its
        // ring.
        int currentBg = PrefsUtil.getBgColor(this);

        // BG_COLORS and BG_NAMES are read by the same index, so the arrays must be the same length
        // and order.
        for (int i = 0; i < PrefsUtil.BG_COLORS.length; i++) {
            final int c = PrefsUtil.BG_COLORS[i];
            final String name = PrefsUtil.BG_NAMES[i];

            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(marginPx, marginPx, marginPx, marginPx);
            item.setLayoutParams(lp);

            // 色块
            View swatch = new View(this);
            swatch.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(c);
            // The selected colour gets a 3dp green ring. All others get a 1dp translucent white
            // ring.
            if (c == currentBg) {
                gd.setStroke((int) (3 * getResources().getDisplayMetrics().density), 0xFF1DB954);
            } else {
                gd.setStroke((int) (1 * getResources().getDisplayMetrics().density), 0x55FFFFFF);
            }
            swatch.setBackground(gd);

            // 标签
            TextView label = new TextView(this);
            label.setText(name);
            label.setTextSize(11);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(0xAAFFFFFF);
            label.setPadding(0, (int) (4 * getResources().getDisplayMetrics().density), 0, 0);

            item.addView(swatch);
            item.addView(label);

            // Click saves the colour, repaints this screen, rebuilds the swatches to move the ring
            // and returns the result to the caller.
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try { com.melvitro.music.util.StatsUtil.hit(SettingsActivity.this, "theme"); } catch (Throwable ig) {}  // 统计探针
                    // The colour is saved before applyTheme, because applyTheme reads it back from
                    // preferences.
                    PrefsUtil.setBgColor(SettingsActivity.this, c);
                    applyTheme();
                    // 重建色盘（更新选中框）
                    buildColorPicker();
                    // The "theme" extra tells the calling screen to repaint. Choosing again only
                    // overwrites the same result.
                    setResult(RESULT_OK, new Intent().putExtra("theme", true));
                    Toast.makeText(SettingsActivity.this, "背景色已切换：" + name,
                            Toast.LENGTH_SHORT).show();
                }
            });

            colorContainer.addView(item);
        }
    }

    /** 应用当前背景色到设置页 */
    private void applyTheme() {
        // The colour is applied to three places: the root view, the window background and, on API
        // 21+, the status bar.
        int bg = PrefsUtil.getBgColor(this);
        if (root != null) root.setBackgroundColor(bg);
        getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        // setStatusBarColor exists only from API 21, so older versions keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(bg);

        // 浅色背景时把标题/行文字换深以保证可读性
        boolean light = PrefsUtil.isLightBg(this);
        // On light backgrounds the title turns near-black and the permission text dark grey.
        // Otherwise they stay white and translucent white.
        int title = light ? 0xFF212121 : 0xFFFFFFFF;
        if (tvPermStatus != null) tvPermStatus.setTextColor(light ? 0xFF616161 : 0xAAFFFFFF);
        TextView sub = (TextView) findViewById(R.id.title_bar);
        if (sub != null) sub.setTextColor(title);
        // 按当前主题重刷文字颜色
        com.melvitro.music.util.ThemeUtil.applyTextAuto(this);
    }

    /**
     * Repaints and re-checks permissions when the user returns, for example from the system
     * permission page opened by the storage row.
     */
    @Override protected void onResume() {
        super.onResume();
        applyTheme();
        updatePermStatus();
    }

    /**
     * 语音识别服务选择：OpenAI 兼容接口 / 百度语音识别 / 未启用。
     * 选中接口后弹出对应的配置对话框。
     */
    private void showAsrDialog() {
        // Display names; vals holds the matching stored provider keys at the same index.
        final String[] names = new String[]{
            "OpenAI 兼容接口（Whisper）",
            "百度语音识别",
            "未启用"
        };
        // The index maps a display name to its stored key. Index 2 is the "disabled" choice.
        final String[] vals = new String[]{"openai", "baidu", ""};
        String cur = PrefsUtil.getAsrProvider(this);
        // Starts at the "disabled" item. A stored value that matches neither of the first two keys
        // keeps this selection.
        int curIdx = 2;
        // Stops at the first matching key.
        for (int i = 0; i < vals.length; i++) if (vals[i].equals(cur)) { curIdx = i; break; }

        new android.app.AlertDialog.Builder(this)
                .setTitle("语音识别服务")
                .setSingleChoiceItems(names, curIdx, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int idx) {
                        // The provider is saved before its config dialog opens, so cancelling that
                        // dialog still leaves the new provider selected.
                        PrefsUtil.setAsrProvider(SettingsActivity.this, vals[idx]);
                        d.dismiss();
                        // Index 0 opens the OpenAI-compatible form and index 1 the Baidu form. Any
                        // other index only shows the "disabled" toast.
                        if (idx == 0) showOpenAiDialog();
                        else if (idx == 1) showBaiduDialog();
                        else Toast.makeText(SettingsActivity.this,
                                "已停用音频识别（全网检索不受影响）", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * OpenAI 兼容接口配置：接口地址 + API Key。
     * 可填官方或自建服务端（faster-whisper / whisper.cpp 均兼容）。
     */
    private void showOpenAiDialog() {
        // Built in code so both input fields and two hint lines share one dialog body.
        final android.widget.LinearLayout lay = new android.widget.LinearLayout(this);
        lay.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        lay.setPadding(pad, pad / 2, pad, 0);

        // makeField gives both fields the same style and turns a null saved value into empty text.
        final android.widget.EditText etEp = makeField("接口地址", PrefsUtil.getAsrEndpoint(this));
        final android.widget.EditText etKey = makeField("API Key", PrefsUtil.getAsrKey(this));
        lay.addView(etEp); lay.addView(etKey);

        TextView hint = new TextView(this);
        hint.setText("可填官方 api.openai.com，也可填自建 Whisper 服务端（faster-whisper / whisper.cpp 均兼容）。\n地址可只填到 /v1，应用会自动补全路径。");
        hint.setTextSize(12);
        hint.setTextColor(0xFF999999);
        hint.setPadding(0, 6, 0, 0);
        lay.addView(hint);

        // 系统语音识别状态提示：它只收麦克风，读不了本地音频文件
        TextView sysHint = new TextView(this);
        // Checks whether the system recogniser exists on this device. The hint explains that it
        // cannot replace the cloud service for audio files.
        boolean sysOk = AsrEngine.systemAsrAvailable(this);
        sysHint.setText(sysOk
                ? "系统语音识别：可用，但只能接收麦克风输入，无法识别本地音频文件，故本处仍需配置云端接口。"
                : "系统语音识别：本机不可用。");
        sysHint.setTextSize(12);
        sysHint.setTextColor(0xFFBB8866);
        sysHint.setPadding(0, 8, 0, 0);
        lay.addView(sysHint);

        new android.app.AlertDialog.Builder(this)
                .setTitle("OpenAI 兼容接口")
                .setView(lay)
                .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() {
                    // Both values are saved trimmed. The toast then asks AsrEngine whether the
                    // configuration is complete now.
                    public void onClick(android.content.DialogInterface d, int w) {
                        PrefsUtil.setAsrEndpoint(SettingsActivity.this, text(etEp));
                        PrefsUtil.setAsrKey(SettingsActivity.this, text(etKey));
                        Toast.makeText(SettingsActivity.this,
                                AsrEngine.configured(SettingsActivity.this) ? "已保存，音频识别可用"
                                        : "已保存，但地址或 Key 为空，识别仍不可用",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 百度语音识别配置：AppID（可选）、API Key 与 Secret Key。 */
    private void showBaiduDialog() {
        // Same layout as the OpenAI form, with three fields for the Baidu credentials.
        final android.widget.LinearLayout lay = new android.widget.LinearLayout(this);
        lay.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        lay.setPadding(pad, pad / 2, pad, 0);

        final android.widget.EditText etAppId = makeField("AppID（可选）", PrefsUtil.getBaiduAppId(this));
        final android.widget.EditText etAk = makeField("API Key", PrefsUtil.getBaiduApiKey(this));
        final android.widget.EditText etSk = makeField("Secret Key", PrefsUtil.getBaiduSecretKey(this));
        lay.addView(etAppId); lay.addView(etAk); lay.addView(etSk);

        TextView hint = new TextView(this);
        hint.setText("在百度智能云控制台创建「短语音识别」应用后获取。\n对中文普通话优化较好，单段音频上限 60 秒。");
        hint.setTextSize(12);
        hint.setTextColor(0xFF999999);
        hint.setPadding(0, 6, 0, 0);
        lay.addView(hint);

        new android.app.AlertDialog.Builder(this)
                .setTitle("百度语音识别")
                .setView(lay)
                .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() {
                    // All three values are saved trimmed, including a blank AppID.
                    // AsrEngine.configured decides which toast appears.
                    public void onClick(android.content.DialogInterface d, int w) {
                        PrefsUtil.setBaiduAppId(SettingsActivity.this, text(etAppId));
                        PrefsUtil.setBaiduApiKey(SettingsActivity.this, text(etAk));
                        PrefsUtil.setBaiduSecretKey(SettingsActivity.this, text(etSk));
                        Toast.makeText(SettingsActivity.this,
                                AsrEngine.configured(SettingsActivity.this) ? "已保存，音频识别可用"
                                        : "已保存，但 Key 不完整，识别仍不可用",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 生成统一样式的输入框，减少重复 */
    private android.widget.EditText makeField(String hint, String value) {
        // Single-line with white text and translucent white hint, used by both ASR forms.
        android.widget.EditText e = new android.widget.EditText(this);
        e.setHint(hint);
        e.setText(value == null ? "" : value);
        e.setSingleLine(true);
        e.setTextSize(14);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0x66FFFFFF);
        return e;
    }

    /** 读取输入框内容并去掉首尾空白 */
    private String text(android.widget.EditText e) {
        // A null Editable becomes an empty string. Otherwise the text is trimmed, so pasted keys
        // lose stray spaces.
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    /**
     * 增强音效预设选择。
     * 顶部附一个总开关：关闭时立即停用正在运行的增强器。
     */
    private void showEnhancerDialog() {
        // Preset names from SoundEnhancer. The index chosen here is what is stored and applied.
        final String[] items = com.melvitro.music.util.SoundEnhancer.PRESET_NAMES;
        int cur = PrefsUtil.getEnhancerPreset(this);

        // 顶部插入"是否允许使用增强器"的总开关
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        // A one-element array holds the switch state, so the value can be declared final while
        // still holding the loaded setting.
        final boolean[] allowed = {PrefsUtil.getEnhancerAllowed(this)};
        android.widget.CheckBox cb = new android.widget.CheckBox(this);
        cb.setText("允许使用增强音效（低端设备可关闭以省资源）");
        cb.setChecked(allowed[0]);
        cb.setTextColor(0xFFDDDDDD);
        cb.setTextSize(13);
        // The switch writes its preference at once, apart from the dialog buttons. Turning it off
        // applies preset 0 right away.
        cb.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton b, boolean on) {
                PrefsUtil.setEnhancerAllowed(SettingsActivity.this, on);
                // 关掉总开关时立即停用增强器
                if (!on) {
                    // Uses the running service when there is one. Otherwise preset 0 goes straight
                    // to SoundEnhancer.
                    PlayerService ps = PlayerService.get();
                    if (ps != null) ps.applyEnhancer(0);
                    else com.melvitro.music.util.SoundEnhancer.apply(0);
                }
            }
        });
        box.addView(cb);

        // The dialog holds a custom view with the switch and a single-choice preset list. A preset
        // tap dismisses before saving.
        new android.app.AlertDialog.Builder(this)
                .setTitle("增强音效库")
                .setView(box)
                .setSingleChoiceItems(items, cur, new android.content.DialogInterface.OnClickListener() {
                    // Saves the preset and applies it through the service if running, otherwise
                    // directly through SoundEnhancer. The same pattern is used by the switch
                    // above.
                    public void onClick(android.content.DialogInterface d, int which) {
                        d.dismiss();
                        PrefsUtil.setEnhancerPreset(SettingsActivity.this, which);
                        PlayerService ps = PlayerService.get();
                        if (ps != null) ps.applyEnhancer(which);
                        else com.melvitro.music.util.SoundEnhancer.apply(which);
                        Toast.makeText(SettingsActivity.this,
                                "已切换：" + com.melvitro.music.util.SoundEnhancer.PRESET_NAMES[which],
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }
}
