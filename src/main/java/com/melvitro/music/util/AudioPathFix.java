/*
 * Sets up audio effects on a playback session and starts a MediaPlayer with a short stepped volume
 * ramp. prepareEffectsBeforeStart picks one effect path from the stored presets and the Bluetooth
 * flag before sound begins. startWithFadeIn mutes the player, starts it, and schedules twelve
 * volume steps on a Handler. The fade state is static and shared: each start takes a new token,
 * and cancelFadeIn or a later start advances it, so steps still pending from an earlier fade do
 * nothing.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频输出路径修复：
 *  1. 出声前按用户预设（或蓝牙路径）挂载 EQ/增强效果器
 *  2. 开始播放时约 120ms 线性淡入
 *
 * 用法：
 *   - 出声前调 prepareEffectsBeforeStart(context, sessionId, bluetooth)
 *   - 开始播放调 startWithFadeIn(handler, player, targetVol)
 *   - 停止/暂停时调 cancelFadeIn()
 */
public class AudioPathFix {

    private static final String TAG = "AudioPathFix";

    /**
     * Twelve steps over 120 ms means one volume change every 10 ms.
     */
    private static final int FADE_STEPS = 12;     // 淡入粒度
    private static final int FADE_MS = 120;       // 总淡入时长 ~120ms
    /**
     * Incremented by each start and each cancel. A scheduled step applies only if the token it
     * captured still equals this value.
     */
    private static int fadeToken = 0;             // 取消淡入的令牌
    private static List<Runnable> lastPosted;     // 上一轮投递的淡入任务

    /** 判断是否接入蓝牙 A2DP */
    public static boolean isBluetoothA2dp(Context context) {
        // Any failure, including a missing service, reports false instead of throwing.
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            return am.isBluetoothA2dpOn();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 依据用户预设与是否蓝牙输出，在出声前把效果器挂到 sessionId 上。
     */
    public static void prepareEffectsBeforeStart(Context context, int sessionId, boolean bluetooth) {
        // A non-positive id skips all effect setup.
        if (sessionId <= 0) return;

        // Both default to 0, meaning off; if reading throws before a value is assigned, that
        // setting stays off.
        int enhSetting = 0;
        int eqSetting = 0;
        try {
            // 增强预设仅在设备允许时生效
            boolean enableEnh = SoundEnhancer.shouldEnableOnDevice(context);
            // When the device check fails, the enhancer preset is forced to 0 so the EQ or
            // Bluetooth branch can run instead.
            enhSetting = enableEnh ? PrefsUtil.getEnhancerPreset(context) : 0;
            eqSetting = PrefsUtil.getEqPreset(context);
        } catch (Throwable t) {
            Log.w(TAG, "读取音效预设失败: " + t.getMessage());
        }

        try {
            // Priority is enhancer, then EQ, then Bluetooth bypass. The first two branches release
            // the other effect first, so enhancer preset 2 with EQ preset 3 releases the equalizer
            // and applies only the enhancer.
            if (enhSetting > 0) {
                // 增强预设独占，先释放 EQ
                EqualizerUtil.release();
                SoundEnhancer.apply(enhSetting);
                SoundEnhancer.attach(sessionId);
            } else if (eqSetting > 0) {
                SoundEnhancer.release();
                EqualizerUtil.remember(sessionId);
                EqualizerUtil.apply(eqSetting);
            } else if (bluetooth) {
                // 蓝牙路径挂一个 bypass 实例
                EqualizerUtil.remember(sessionId);
                EqualizerUtil.attachBypass(sessionId);
            }
            // 其它情况（无预设、非蓝牙）：保持上次状态，不强行释放
        } catch (Throwable t) {
            Log.w(TAG, "出声前挂载效果器失败: " + t.getMessage());
        }
    }

    /**
     * 先把音量归零，再 start，最后线性淡入到 targetVol。
     */
    public static void startWithFadeIn(final Handler handler, final MediaPlayer mp, final float targetVol) {
        if (mp == null) return;
        // Taking a new token here also invalidates any steps still pending from an earlier fade.
        final int myToken = ++fadeToken;
        try {
            // Muting before start keeps the first audio at zero volume. A failure here is only
            // logged, and start still goes ahead.
            mp.setVolume(0f, 0f);
        } catch (Throwable t) {
            Log.w(TAG, "setVolume(0) 失败: " + t.getMessage());
        }
        try {
            mp.start();
        } catch (Throwable t) {
            Log.w(TAG, "start 失败: " + t.getMessage());
            // When start fails, no steps are scheduled, although the token has already advanced.
            return;
        }

        List<Runnable> tasks = new ArrayList<>(FADE_STEPS);
        for (int i = 0; i < FADE_STEPS; i++) {
            // Step i sets targetVol*(i+1)/12, and the last step uses targetVol exactly. For
            // targetVol 0.6, the first step is 0.05 at 10 ms and the last is 0.6 at 120 ms.
            final float vol = (i + 1 == FADE_STEPS) ? targetVol : (targetVol * (i + 1) / FADE_STEPS);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (myToken != fadeToken) return; // 已被取消
                    try {
                        mp.setVolume(vol, vol);
                    } catch (Throwable ignored) {
                    }
                }
            };
            tasks.add(r);
            // Delays are integer milliseconds: 10, 20 and so on up to 120.
            handler.postDelayed(r, FADE_MS * (i + 1) / FADE_STEPS);
        }
        lastPosted = tasks;
    }

    /** 取消淡入任务（停止/暂停时调用） */
    public static void cancelFadeIn() {
        // Posted Runnables are not removed; they still run but return at once because their token
        // no longer matches. Volume stays at the last step applied.
        fadeToken++;
    }
}
