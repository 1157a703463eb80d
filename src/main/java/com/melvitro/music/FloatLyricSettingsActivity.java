/*
 * Edits the overlay lyric's size, opacity and lock state. Each change is written to PrefsUtil at
 * once, and FloatLyricService.ACTION_UPDATE is broadcast so a running overlay restyles itself from
 * the stored values. Position is reset by storing -1 for both coordinates and restarting the
 * service, which then places its window at the default spot.
 */
package com.melvitro.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.util.PrefsUtil;
import com.melvitro.music.util.ThemeUtil;

/** 独立的全局悬浮歌词设置面板 */
public class FloatLyricSettingsActivity extends Activity {

    private SeekBar sbSize, sbAlpha;
    private TextView tvSizeVal, tvAlphaVal;
    private Switch swLock;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the layout is inflated; it sets the window background and status-bar
        // color from the stored background color.
        applyTheme();
        setContentView(R.layout.activity_float_lyric_settings);

        sbSize    = findViewById(R.id.sb_size);
        sbAlpha   = findViewById(R.id.sb_alpha);
        tvSizeVal = findViewById(R.id.tv_size_val);
        tvAlphaVal= findViewById(R.id.tv_alpha_val);
        swLock    = findViewById(R.id.sw_lock);

        int size  = PrefsUtil.getFloatSize(this);
        int alpha = PrefsUtil.getFloatAlpha(this);
        boolean locked = PrefsUtil.isFloatLocked(this);

        // The size slider runs 0..12 with an offset of 10, covering 10..22 sp, so a stored 16 sp
        // shows as progress 6. SeekBar keeps progress within 0..12, so a stored size outside that
        // band sits at one end while the label still shows the stored number.
        sbSize.setMax(12);
        sbSize.setProgress(size - 10);
        tvSizeVal.setText(size + "sp");

        // Opacity uses the slider's default 0..100 range directly as a percentage.
        sbAlpha.setProgress(alpha);
        tvAlphaVal.setText(alpha + "%");

        swLock.setChecked(locked);

        // Listeners are attached only after the initial values are set, so opening the screen
        // neither rewrites preferences nor broadcasts.
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Every step, including each step while dragging, stores the size and broadcasts.
                int v = p + 10;
                tvSizeVal.setText(v + "sp");
                PrefsUtil.setFloatSize(FloatLyricSettingsActivity.this, v);
                notifyFloat();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        sbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                tvAlphaVal.setText(p + "%");
                PrefsUtil.setFloatAlpha(FloatLyricSettingsActivity.this, p);
                notifyFloat();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        swLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean c) {
                // The service rereads this flag in applyStyle when the broadcast arrives, which
                // keeps its locked field in step with the switch.
                PrefsUtil.setFloatLocked(FloatLyricSettingsActivity.this, c);
                notifyFloat();
                Toast.makeText(FloatLyricSettingsActivity.this, c ? "已锁定位置" : "已解锁，可拖动", Toast.LENGTH_SHORT).show();
            }
        });

        // ── 按钮 ──
        ((Button) findViewById(R.id.btn_reset_pos)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // -1 marks no saved position. The service is stopped and started again because it
                // reads the position only when it builds its window.
                PrefsUtil.setFloatX(FloatLyricSettingsActivity.this, -1);
                PrefsUtil.setFloatY(FloatLyricSettingsActivity.this, -1);
                stopService(new Intent(FloatLyricSettingsActivity.this, FloatLyricService.class));
                Intent i = new Intent(FloatLyricSettingsActivity.this, FloatLyricService.class);
                // startForegroundService is used on API 26+, matching the startForeground call the
                // service makes in onCreate.
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
                Toast.makeText(FloatLyricSettingsActivity.this, "已重置到默认位置", Toast.LENGTH_SHORT).show();
            }
        });
        ((Button) findViewById(R.id.btn_close_float)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Stopping the service lets its onDestroy remove the overlay and clear the on
                // flag.
                stopService(new Intent(FloatLyricSettingsActivity.this, FloatLyricService.class));
                finish();
            }
        });
        ((Button) findViewById(R.id.btn_finish)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    private void notifyFloat() {
        Intent i = new Intent(FloatLyricService.ACTION_UPDATE);
        // The broadcast carries no data; the service rereads every value from preferences.
        sendBroadcast(i);
    }

    private void applyTheme() {
        int bg = PrefsUtil.getBgColor(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(bg);
        ThemeUtil.applyTextAuto(this);
    }
}
