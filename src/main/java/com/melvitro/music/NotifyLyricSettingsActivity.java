/*
 * Shows a transparent, centered dialog-style screen for the notification lyric's size, opacity and
 * lock state. Every slider or switch change is stored in PrefsUtil at once, but the notification
 * is redrawn only when OK asks a running PlayerService to refresh it.
 */
package com.melvitro.music;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.PrefsUtil;

/**
 * 通知栏歌词样式设置弹窗（透明背景悬浮层）。
 *
 * <p>用户调好样式后点「确定」立即刷新通知栏歌词。</p>
 */
public class NotifyLyricSettingsActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 透明背景弹窗效果
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A transparent background and centered gravity make the inflated layout float like a
        // dialog over what lies behind it.
        getWindow().setGravity(Gravity.CENTER);

        setContentView(R.layout.dialog_notify_lyric);

        // 弹窗透明叠加
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        SeekBar sbSize   = findViewById(R.id.sb_size);
        SeekBar sbAlpha  = findViewById(R.id.sb_alpha);
        Switch  swLock   = findViewById(R.id.sw_lock);
        TextView tvSize  = findViewById(R.id.tv_size_val);
        TextView tvAlpha = findViewById(R.id.tv_alpha_val);
        Button  btnOk    = findViewById(R.id.btn_ok);

        // 从 SP 读取当前设置
        int savedSize   = PrefsUtil.getNotifySize(this);
        int savedAlpha  = PrefsUtil.getNotifyAlpha(this);

        // Same mapping as the overlay settings: progress 0..12 plus 10 gives 10..22 sp, so a
        // stored 14 sp shows as progress 4.
        sbSize.setMax(12);
        sbSize.setProgress(savedSize - 10);
        tvSize.setText(savedSize + "sp");
        // The slider's default 0..100 range is used directly as a percentage.
        sbAlpha.setProgress(savedAlpha);
        tvAlpha.setText(savedAlpha + "%");
        swLock.setChecked(PrefsUtil.isNotifyLocked(this));

        // Listeners are attached after the initial values are set, so opening the dialog stores
        // nothing.
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean user) {
                int size = progress + 10;
                tvSize.setText(size + "sp");
                // Stored immediately; leaving with back instead of OK keeps the new value but
                // skips the redraw.
                PrefsUtil.setNotifySize(NotifyLyricSettingsActivity.this, size);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        sbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean user) {
                tvAlpha.setText(progress + "%");
                // Stored on every step, like the size, with no broadcast; nothing else is told
                // until OK.
                PrefsUtil.setNotifyAlpha(NotifyLyricSettingsActivity.this, progress);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        swLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean checked) {
                // The lock flag is stored at once, like the sliders, and a toast confirms the new
                // state.
                PrefsUtil.setNotifyLocked(NotifyLyricSettingsActivity.this, checked);
                Toast.makeText(NotifyLyricSettingsActivity.this,
                    checked ? "通知栏歌词已锁定（不随播放切换）" : "已解锁", Toast.LENGTH_SHORT).show();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 触发一次通知栏更新，让字号/透明度立即生效
                PlayerService svc = PlayerService.get();
                // With no running player there is no notification to redraw; the stored values
                // stay in place either way.
                if (svc != null) svc.refreshNotification();
                finish();
            }
        });
    }
}
