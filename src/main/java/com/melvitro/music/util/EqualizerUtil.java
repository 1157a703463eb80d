/*
 * Drives one shared set of Android audio effects (equalizer, bass boost, loudness enhancer, preset
 * reverb) for a single audio session, kept in static fields so the whole app sees one state.
 * attach frees old effects and creates new ones, each allowed to fail on its own; apply turns a
 * preset number into per-band gains and effect strengths, reattaching from the remembered session
 * id when nothing is attached. disable zeroes and switches everything off, and attachBypass
 * attaches in a neutral but enabled state. The preset, enabled flag and session id outlive
 * release, so a new session can restore the last preset.
 */
package com.melvitro.music.util;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.util.Log;

/**
 * 系统均衡器工具类
 *
 * 基于 Android 原生音效 API（Equalizer、BassBoost、LoudnessEnhancer、PresetReverb），按 audioSessionId 附着。
 * 兼容不支持 Equalizer 的设备（直接降级不报错）。
 *
 * 预设：
 *  - 关闭 OFF
 *  - 重低音 BASS
 *  - 超重低音 SUPER_BASS
 *  - 人声增强 VOCAL
 *  - 明亮 BRIGHT
 *  - 环绕 SURROUND
 */
public class EqualizerUtil {

    private static final String TAG = "EqualizerUtil";

    /**
     * Preset ids double as indexes into PRESET_NAMES; apply and gainForBand compare against them
     * by value.
     */
    public static final int PRESET_OFF        = 0;
    public static final int PRESET_BASS       = 1;
    public static final int PRESET_SUPER_BASS = 2;
    public static final int PRESET_VOCAL      = 3;
    public static final int PRESET_BRIGHT     = 4;
    public static final int PRESET_SURROUND   = 5;

    public static final String[] PRESET_NAMES = {
            "关闭", "重低音", "超重低音", "人声增强", "明亮", "环绕"
    };

    private static Equalizer equalizer;
    private static BassBoost bassBoost;
    private static LoudnessEnhancer loudnessEnhancer;
    private static PresetReverb reverb;

    /**
     * Kept across attach calls, so attaching a new session reapplies the preset only while enabled
     * is true.
     */
    private static int currentPreset = PRESET_OFF;
    private static boolean enabled = false;
    /**
     * True while the equalizer or bass boost exists; it starts true before any attach and is not
     * updated for non-positive session ids.
     */
    private static boolean systemSupported = true;

    // 记住上次附着的 sessionId，开关时可重用
    private static int sessionId = 0;

    /** 绑定到指定音频会话的 sessionId */
    public static void attach(int audioSessionId) {
        // Old effects are released first so two sessions never hold effects at once; the id is
        // stored even when it is non-positive, in which case every effect stays null.
        release();
        sessionId = audioSessionId;
        if (audioSessionId <= 0) return;
        // Each effect has its own try block, so one unsupported effect leaves only its field null
        // and the others still get created.
        try {
            equalizer = new Equalizer(0, audioSessionId);
            equalizer.setEnabled(true);
        } catch (Exception e) {
            equalizer = null;
            Log.w(TAG, "系统均衡器不可用: " + e.getMessage());
        }
        try {
            bassBoost = new BassBoost(0, audioSessionId);
            bassBoost.setEnabled(true);
        } catch (Exception e) {
            bassBoost = null;
        }
        try {
            loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
            loudnessEnhancer.setEnabled(true);
        } catch (Exception e) {
            loudnessEnhancer = null;
        }
        try {
            reverb = new PresetReverb(0, audioSessionId);
            reverb.setEnabled(true);
        } catch (Exception e) {
            reverb = null;
        }
        // Loudness and reverb alone do not count as support.
        systemSupported = (equalizer != null || bassBoost != null);
        // apply reattaches only when both equalizer and bass boost are null, and this branch runs
        // only when one exists, so the two calls cannot recurse.
        if (enabled && currentPreset != PRESET_OFF && systemSupported) {
            apply(currentPreset);
        }
    }

    /**
     * 只记住 sessionId，不做附着。
     */
    public static void remember(int audioSessionId) {
        // apply later uses this id to attach lazily.
        sessionId = audioSessionId;
    }

    /** 应用预设（0 = 关闭） */
    public static void apply(int preset) {
        // Stored before the OFF check so getCurrentPreset reports OFF after turning effects off.
        currentPreset = preset;
        if (preset == PRESET_OFF) {
            disable();
            return;
        }
        enabled = true;
        // 释放 SoundEnhancer 引擎以避免冲突
        try { SoundEnhancer.release(); } catch (Throwable ignored) {}

        // 未附着过则用记住的 sessionId 重新附着
        if (sessionId > 0 && equalizer == null && bassBoost == null) {
            attach(sessionId);
        }

        // Returns with enabled already true, so a later successful attach reapplies the preset.
        if (!systemSupported) return;
        try {
            if (equalizer != null) {
                equalizer.setEnabled(true);
                short bands = equalizer.getNumberOfBands();
                if (bands > 0) {
                    // Band levels are in millibels; the range is passed to gainForBand for
                    // clamping.
                    short minLevel = equalizer.getBandLevelRange()[0];
                    short maxLevel = equalizer.getBandLevelRange()[1];
                    for (short i = 0; i < bands; i++) {
                        // 按预设生成每频段响度
                        int level = gainForBand(preset, i, bands, minLevel, maxLevel);
                        equalizer.setBandLevel(i, (short) level);
                    }
                }
            }
            if (bassBoost != null) {
                // Strength is on BassBoost's 0 to 1000 scale; presets without bass get 0 and the
                // effect is turned off.
                int strength = 0;
                if (preset == PRESET_BASS) strength = 600;
                else if (preset == PRESET_SUPER_BASS) strength = 1000;
                else if (preset == PRESET_SURROUND) strength = 300;
                bassBoost.setStrength((short) strength);
                bassBoost.setEnabled(strength > 0);
            }
            if (loudnessEnhancer != null) {
                // Target gain in millibels: 600 for super bass, 300 for bass, 200 for vocal,
                // otherwise 0 and disabled.
                int gain = 0;
                if (preset == PRESET_SUPER_BASS) gain = 600;
                else if (preset == PRESET_BASS) gain = 300;
                else if (preset == PRESET_VOCAL) gain = 200;
                loudnessEnhancer.setTargetGain(gain);
                loudnessEnhancer.setEnabled(gain > 0);
            }
            if (reverb != null) {
                // Preset 0 switches the reverb off; other values are passed straight to setPreset.
                short r = 0;
                if (preset == PRESET_SURROUND) r = 5;
                else if (preset == PRESET_VOCAL) r = 1;
                reverb.setPreset(r);
                reverb.setEnabled(r != 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "应用音效失败: " + e.getMessage());
        }
    }

    /**
     * Normalizes the band index to 0..1 and picks a gain step per preset. With 5 bands, norm is 0,
     * 0.25, 0.5, 0.75, 1.0, so BASS gives 600, 300, 0, 0, 100. Math.max(1, ...) keeps a single
     * band at norm 0 instead of dividing by zero.
     */
    private static int gainForBand(int preset, short band, short total,
                                   short min, short max) {
        // 结果限制在均衡器的电平范围内（单位 mB）
        float norm = (float) band / Math.max(1, total - 1); // 0..1
        int gain = 0;
        switch (preset) {
            case PRESET_BASS:
                // 低频 +
                gain = norm < 0.25f ? 600 : (norm < 0.5f ? 300 : (norm > 0.8f ? 100 : 0));
                break;
            case PRESET_SUPER_BASS:
                gain = norm < 0.15f ? 1000 : norm < 0.35f ? 800 : norm < 0.6f ? 200 : -100;
                break;
            case PRESET_VOCAL:
                // 中频（人声频段）+
                gain = (norm > 0.3f && norm < 0.7f) ? 500 : norm < 0.15f ? -200 : 0;
                break;
            case PRESET_BRIGHT:
                // 高频 +
                gain = norm > 0.6f ? 600 : norm > 0.35f ? 250 : -100;
                break;
            case PRESET_SURROUND:
                // 轻度 V 形
                gain = (norm < 0.2f ? 400 : (norm > 0.8f ? 400 : -150));
                break;
            case PRESET_OFF:
            default:
                gain = 0;
        }
        // Clamps, e.g. SUPER_BASS 1000 becomes 900 on a device whose range tops out at 900.
        return Math.max(min, Math.min(max, gain));
    }

    /**
     * Leaves currentPreset untouched when called directly, but enabled false stops attach from
     * reapplying it.
     */
    public static void disable() {
        enabled = false;
        try {
            if (equalizer != null) {
                short bands = equalizer.getNumberOfBands();
                for (short i = 0; i < bands; i++) equalizer.setBandLevel(i, (short) 0);
                equalizer.setEnabled(false);
            }
            if (bassBoost != null) {
                bassBoost.setStrength((short) 0);
                bassBoost.setEnabled(false);
            }
            if (loudnessEnhancer != null) {
                loudnessEnhancer.setTargetGain(0);
                loudnessEnhancer.setEnabled(false);
            }
            if (reverb != null) {
                reverb.setPreset(PresetReverb.PRESET_NONE);
                reverb.setEnabled(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "关闭音效失败");
        }
    }

    public static boolean isEnabled() { return enabled; }
    public static int getCurrentPreset() { return currentPreset; }
    public static boolean isSystemSupported() { return systemSupported; }

    /** 附着后把所有系统音效置为中性并保持启用（直通），同时清除当前预设 */
    public static void attachBypass(int audioSessionId) {
        // attach may first reapply an enabled preset; the neutral writes below overwrite it.
        attach(audioSessionId);
        if (audioSessionId <= 0) return;
        try {
            if (equalizer != null) {
                short bands = equalizer.getNumberOfBands();
                for (short i = 0; i < bands; i++) equalizer.setBandLevel(i, (short) 0);
                equalizer.setEnabled(true); // 启用但全 0 = 相当于直通
            }
            if (bassBoost != null) {
                bassBoost.setStrength((short) 0);
                bassBoost.setEnabled(true);
            }
            if (loudnessEnhancer != null) {
                loudnessEnhancer.setTargetGain(0);
                loudnessEnhancer.setEnabled(true);
            }
            if (reverb != null) {
                reverb.setPreset(PresetReverb.PRESET_NONE);
                reverb.setEnabled(true);
            }
            // Cleared only when every write succeeded; on an exception the old preset state
            // remains.
            enabled = false;
            currentPreset = PRESET_OFF;
        } catch (Exception e) {
            Log.w(TAG, "直通模式写入失败: " + e.getMessage());
        }
    }

    /**
     * Each effect is released in its own try; a field stays set if its release throws. Preset,
     * enabled flag and session id are kept.
     */
    public static void release() {
        try { if (equalizer != null) { equalizer.release(); equalizer = null; } } catch (Exception ignored) {}
        try { if (bassBoost != null) { bassBoost.release(); bassBoost = null; } } catch (Exception ignored) {}
        try { if (loudnessEnhancer != null) { loudnessEnhancer.release(); loudnessEnhancer = null; } } catch (Exception ignored) {}
        try { if (reverb != null) { reverb.release(); reverb = null; } } catch (Exception ignored) {}
    }
}
