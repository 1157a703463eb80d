/*
 * Drives five Android audio effects bound to one playback audio session, using either a table of
 * named presets or four custom values. attach frees any earlier effects, creates each effect on
 * its own so one failure leaves the rest working, and re-applies the remembered preset. apply and
 * applyCustom record the choice and push it to a lazily started background thread. There,
 * writeParams turns the choice into a Profile and writes each effect in turn. All state lives in
 * static fields, and attach, release and writeParams lock on the class so effect writes never
 * overlap teardown.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * 音效增强器。
 *
 * 使用 Android 系统的 5 种音效 API：
 *   1. {@link Equalizer}   —— 多段均衡器
 *   2. {@link BassBoost}   —— 低音增强
 *   3. {@link Virtualizer} —— 虚拟环绕 / 声场增强
 *   4. {@link LoudnessEnhancer} —— 响度增强
 *   5. {@link PresetReverb}    —— 混响
 *
 * 设计要点：
 *   1) 所有音效都绑定到播放器的音频会话 id；id 不大于 0 时不创建任何音效。
 *   2) 任何一种音效不可用都不影响其余音效生效。
 *   3) 不再使用时调用 release() 释放底层资源。
 *
 * 对外统一接口：
 *   - attach(audioSession)：绑定到真实音频会话
 *   - apply(preset)：应用预设
 *   - release()：释放底层资源
 */
public class SoundEnhancer {

    private static final String TAG = "SoundEnhancer";

    // 预设 + 自定义，值必须与下方 PRESET_NAMES 顺序一致
    public static final int P_OFF          = 0;
    /**
     * These values double as indexes into PRESET_NAMES and PRESET_DESC, so a new preset needs an
     * entry at the same position in both arrays; without a case in profileOf it falls to the flat
     * default.
     */
    public static final int P_BASS         = 1; // 重低音
    public static final int P_SUPER_BASS   = 2; // 超重低音
    public static final int P_CLEAR_VOCAL  = 3; // 清澈人声
    public static final int P_SURROUND     = 4; // 环绕立体声
    public static final int P_CLASSICAL    = 5; // 古典
    public static final int P_POP          = 6; // 流行
    public static final int P_ROCK         = 7; // 摇滚
    public static final int P_DANCE        = 8; // 舞曲
    public static final int P_SOFT         = 9; // 柔和降噪
    public static final int P_CUSTOM      = 10; // 自定义

    public static final String[] PRESET_NAMES = {
            "关闭",
            "重低音",
            "超重低音",
            "清澈人声",
            "环绕立体声",
            "古典",
            "流行",
            "摇滚",
            "舞曲",
            "柔和降噪",
            "自定义"
    };

    public static final String[] PRESET_DESC = {
            "不做任何处理",
            "低频饱满，适合流行与电子",
            "低频冲击力最强，适合 DJ 与舞曲",
            "提升中高频，人声更清晰突出",
            "拓宽声场，营造空间包围感",
            "三频均衡，还原现场细节",
            "微微的 V 型曲线，耐听",
            "强化低频与高频，力度感强",
            "强低频 + 强节奏感",
            "压低高频刺耳感，久听不累",
            "自己调增益 / 低音 / 高音 / 声场"
    };

    // ---- 单例 ----
    private static Equalizer equalizer;
    /**
     * Each reference is null when its constructor threw or after release; every writer checks for
     * null first, so a missing effect is simply skipped.
     */
    private static BassBoost bassBoost;
    private static Virtualizer virtualizer;
    private static LoudnessEnhancer loudness;
    private static PresetReverb reverb;

    // 当前绑定的音频会话 id
    private static int audioSession = 0;
    /**
     * Kept across release so the next attach can re-apply the last choice.
     */
    private static int currentPreset = P_OFF;
    /**
     * True for every preset except P_OFF, including P_CUSTOM; attach re-pushes the preset only
     * when this is set.
     */
    private static boolean enabled = false;
    // 均衡器、低音、声场、响度都不可用时为 false
    private static boolean available = false;

    // 自定义音效的参数
    private static int customGain  = 0;      // 响度增益 0..1000 mB
    /**
     * applyCustom clamps these into the stated ranges; the initial values are used if
     * apply(P_CUSTOM) runs before applyCustom.
     */
    private static int customBass  = 400;    // 0..1000
    private static int customTreble = 300;   // -1500..1500
    private static int customWide  = 300;    // 虚拟环绕 0..1000

    // ======================= 各预设参数 ======================
    //   eq: 5 个采样点的均衡曲线（mB），按设备实际段数插值
    //   bass: BassBoost 强度 0..1000
    //   reverb: PresetReverb 预设 (None,SmallRoom,MediumRoom,LargeRoom,MediumHall,LargeHall,Plate)

    public static class Profile {
        /**
         * Five sample points spread evenly from the lowest band to the highest; tryEq interpolates
         * them onto however many bands the device reports.
         */
        public int[] eq;      // 5 段
        public int bass;      // 0..1000
        public int wide;      // Virtualizer 0..1000
        public int gain;      // LoudnessEnhancer mB
        public short reverb;  // PresetReverb.PRESET_*

        /**
         * Parameter order is the five curve points, then bass, wide, gain and reverb preset,
         * matching the columns in profileOf.
         */
        public Profile(int b,int c,int d,int e,int f, int bass, int wide, int gain, short rv){
            this.eq = new int[5];
            this.eq[0]=b;this.eq[1]=c;this.eq[2]=d;this.eq[3]=e;this.eq[4]=f;
            this.bass=bass; this.wide=wide; this.gain=gain; this.reverb=rv;
        }
    }

    /**
     * Builds a fresh Profile on each call, so callers cannot alter the table; any value without a
     * case, P_CUSTOM included, gets the flat all-zero profile.
     */
    private static Profile profileOf(int preset) {
        switch (preset) {
            case P_OFF:          return new Profile(   0,   0,   0,   0,   0,     0,   0,   0, PresetReverb.PRESET_NONE);
            case P_BASS:         return new Profile( 900, 600,   0, -100, -200,   700, 200, 200, PresetReverb.PRESET_NONE);
            case P_SUPER_BASS:   return new Profile(1400,1000,  100,   0,    0,  1000, 300, 400, PresetReverb.PRESET_NONE);
            case P_CLEAR_VOCAL:  return new Profile(-300, 200,  700, 900,  600,   100, 150, 200, PresetReverb.PRESET_SMALLROOM);
            case P_SURROUND:     return new Profile( 400, 200,    0, 200,  400,   300, 900, 150, PresetReverb.PRESET_LARGEHALL);
            case P_CLASSICAL:    return new Profile( 300, 100,    0, 100,  400,   150, 450, 100, PresetReverb.PRESET_MEDIUMHALL);
            case P_POP:          return new Profile( 600, 300, -100, 300,  600,   400, 250, 200, PresetReverb.PRESET_NONE);
            case P_ROCK:         return new Profile(1000, 500, -200, 400,  800,   700, 300, 250, PresetReverb.PRESET_NONE);
            case P_DANCE:        return new Profile(1200, 800,  100, 300,  500,   950, 400, 350, PresetReverb.PRESET_NONE);
            case P_SOFT:         return new Profile( 200,   0, -100,-400, -800,   200, 100, 250, PresetReverb.PRESET_NONE);
            default:             return new Profile(   0,   0,   0,   0,   0,     0,   0,   0, PresetReverb.PRESET_NONE);
        }
    }

    // ======================= 后台工作线程 =======================
    private static HandlerThread worker;
    private static Handler workerHandler;

    /**
     * Creates the thread and its Handler on first use only; synchronized so two concurrent first
     * callers cannot start two threads.
     */
    private static synchronized Handler worker() {
        if (workerHandler == null) {
            worker = new HandlerThread("sound-enhancer");
            worker.start();
            workerHandler = new Handler(worker.getLooper());
        }
        return workerHandler;
    }

    /**
     * 绑定真实的音频会话（必须是播放器实际输出用的 sessionId）。
     */
    public static synchronized void attach(final int audioSessionId) {
        // 切换到新会话：先释放旧的音效实例并重置状态。
        try { EqualizerUtil.release(); } catch (Throwable ignore) {}
        // Releasing first keeps a repeated attach from holding the previous session's effects. A
        // session id of zero or less returns with everything released and available false, while
        // audioSession keeps its old value.
        release();
        if (audioSessionId <= 0) return;
        audioSession = audioSessionId;

        // 逐个创建音效；任何一个失败都不影响其他音效。
        try { equalizer = new Equalizer(0, audioSessionId); equalizer.setEnabled(true); }
        catch (Throwable e) { equalizer = null; Log.w(TAG, "Equalizer 不可用: " + e.getMessage()); }

        // A failure here only nulls this effect; unlike the equalizer, nothing is logged.
        try { bassBoost  = new BassBoost(0, audioSessionId);  bassBoost.setEnabled(true);   }
        catch (Throwable e) { bassBoost = null; }

        try { virtualizer = new Virtualizer(0, audioSessionId); virtualizer.setEnabled(true); }
        catch (Throwable e) { virtualizer = null; }

        try { loudness = new LoudnessEnhancer(audioSessionId); loudness.setEnabled(true); }
        catch (Throwable e) { loudness = null; }

        // Reverb is created last and left out of available, so a device where only reverb works
        // still reports no usable effects.
        try { reverb = new PresetReverb(0, audioSessionId); reverb.setEnabled(true); }
        catch (Throwable e) { reverb = null; }

        // 均衡器、低音、声场、响度任一可用，就认为设备音效引擎正常。
        available = (equalizer != null) || (bassBoost != null)
                || (virtualizer != null) || (loudness != null);

        // 新会话绑定后，把当前预设效果写进去。
        if (enabled && currentPreset != P_OFF) {
            // Runs on the calling thread, which already holds the class lock that writeParams also
            // takes. This way the new effects carry the preset before attach returns.
            push(currentPreset, true);
        }
    }

    /**
     * 播放器销毁 / 关闭音效时调用，彻底释放底层资源。
     */
    public static synchronized void release() {
        // Each release sits in its own try, so one throwing effect does not stop the others from
        // being freed.
        try { if (equalizer != null) equalizer.release(); } catch (Throwable ignore) {}
        try { if (bassBoost != null) bassBoost.release(); } catch (Throwable ignore) {}
        try { if (virtualizer != null) virtualizer.release(); } catch (Throwable ignore) {}
        try { if (loudness != null) loudness.release(); } catch (Throwable ignore) {}
        try { if (reverb != null) reverb.release(); } catch (Throwable ignore) {}
        equalizer = null; bassBoost = null; virtualizer = null;
        loudness = null; reverb = null;
        // currentPreset and enabled are also left untouched, which is what lets the next attach
        // restore the effect.
        available = false;
        // 这里不重置 audioSession，下次 attach 再重新绑定。
    }

    /** 当前会话是否有可用音效 */
    public static boolean isAvailable() { return available; }

    // ======================= 对外 API =======================

    /**
     * 应用预设音效（关闭 / 固定预设之一）。<br/>
     * 自定义音效请使用 {@link #applyCustom(int, int, int, int)}。
     */
    public static void apply(int preset) {
        // The effect writes happen later on the worker thread. P_OFF writes the zero profile and
        // disables each existing effect rather than releasing it.
        currentPreset = preset;
        enabled = preset != P_OFF;
        push(preset, false);
    }

    /** 应用自定义音效：增益(0~1000 mB) / 低音(0~1000) / 高音(-1500~1500) / 声场(0~1000) */
    public static void applyCustom(int gain, int bass, int treble, int wide) {
        // Out-of-range inputs are pinned, for example treble 2000 becomes 1500 and gain -50
        // becomes 0.
        customGain = clamp(gain, 0, 1000);
        customBass = clamp(bass, 0, 1000);
        customTreble = clamp(treble, -1500, 1500);
        customWide = clamp(wide, 0, 1000);
        currentPreset = P_CUSTOM;
        enabled = true;
        push(currentPreset, false);
    }

    /**
     * For any preset but P_OFF, EqualizerUtil.release is called first, with any throwable ignored.
     * When immediate is false the write is posted to the worker thread, and if getting the handler
     * or posting throws, it runs on the caller's thread instead.
     */
    private static void push(final int preset, boolean immediate) {
        // 非关闭预设时先释放 EqualizerUtil 的均衡器。
        if (preset != P_OFF) {
            try { EqualizerUtil.release(); } catch (Throwable ignore) {}
        }
        Runnable r = new Runnable() {
            public void run() { writeParams(preset); }
        };
        if (immediate) r.run();
        else { try { worker().post(r); } catch (Throwable t) { r.run(); } }
    }

    private static synchronized void writeParams(int preset) {
        Profile prof;
        if (preset == P_CUSTOM) {
            // The custom values map onto the curve so bass lifts the low end and treble the high
            // end: bass 400 and treble 300 give points 400, 200, 0, 150, 300. Integer division
            // truncates, so treble -301 yields -150.
            prof = new Profile(
                    customBass,                          // 低频跟随低音
                    customBass/2,
                    0,
                    customTreble/2,                      // 高频跟随高音
                    customTreble,
                    customBass,
                    customWide,
                    customGain,
                    PresetReverb.PRESET_NONE);
        } else {
            prof = profileOf(preset);
        }

        // Each writer catches its own errors, so a failure in one effect does not stop the later
        // ones.
        tryEq         (prof, preset);
        tryBass       (prof, preset);
        tryWide       (prof, preset);
        tryLoud       (prof, preset);
        tryReverb     (prof, preset);
    }

    private static void tryEq(Profile p, int preset) {
        if (equalizer == null) return;
        try {
            // 检测设备有几段可用及各段电平范围。
            short numBands = equalizer.getNumberOfBands();
            // The range is read before the band count is checked; a throw from either lands in the
            // catch and leaves the bands unchanged.
            short[] range = equalizer.getBandLevelRange(); // mB
            short lo = range[0], hi = range[1];
            if (numBands <= 0) return;

            for (short i = 0; i < numBands; i++) {
                // 各段位置归一化到 [0,1]，再在曲线采样点之间插值
                float t = numBands == 1 ? 0f : (float) i / (float) (numBands - 1);
                int base = interpolate(p.eq, t);
                // Curve values beyond the device's level range are pinned to it; on a range ending
                // at 1200, a point of 1400 becomes 1200.
                int level = clamp(base, lo, hi);
                equalizer.setBandLevel(i, (short) level);
            }
            // 关闭预设时停用均衡器。
            equalizer.setEnabled(preset != P_OFF);
        } catch (Throwable e) {
            Log.w(TAG, "均衡器写入失败: " + e.getMessage());
        }
    }

    private static void tryBass(Profile p, int preset) {
        if (bassBoost == null) return;
        try {
            // 低音强度范围 0..1000
            short s = (short) clamp(p.bass, 0, 1000);
            bassBoost.setStrength(s);
            // Disabled both for P_OFF and for zero strength, so a preset asking for no bass does
            // not keep the effect running.
            bassBoost.setEnabled(preset != P_OFF && s > 0);
        } catch (Throwable e) {
            Log.w(TAG, "低音增强写入失败: " + e.getMessage());
        }
    }

    private static void tryWide(Profile p, int preset) {
        if (virtualizer == null) return;
        try {
            short s = (short) clamp(p.wide, 0, 1000);
            virtualizer.setStrength(s);
            // Same rule as bass boost: the effect is enabled only for a non-off preset with
            // positive strength.
            virtualizer.setEnabled(preset != P_OFF && s > 0);
        } catch (Throwable e) {
            Log.w(TAG, "声场写入失败: " + e.getMessage());
        }
    }

    private static void tryLoud(Profile p, int preset) {
        if (loudness == null) return;
        try {
            // Gain is capped at 1000 mB whatever the profile holds; a negative gain becomes 0,
            // which also disables the effect.
            int g = clamp(p.gain, 0, 1000); // mB
            loudness.setTargetGain(g);
            loudness.setEnabled(preset != P_OFF && g > 0);
        } catch (Throwable e) {
            Log.w(TAG, "响度写入失败: " + e.getMessage());
        }
    }

    private static void tryReverb(Profile p, int preset) {
        if (reverb == null) return;
        try {
            reverb.setPreset(p.reverb);
            // The preset is written either way, but reverb runs only when the profile names
            // something other than PRESET_NONE.
            reverb.setEnabled(preset != P_OFF && p.reverb != PresetReverb.PRESET_NONE);
        } catch (Throwable e) {
            Log.w(TAG, "混响写入失败: " + e.getMessage());
        }
    }

    // ======================= 工具 =======================

    private static int interpolate(int[] eq, float t) {
        // A t at or beyond either end returns that end point directly.
        if (t <= 0f) return eq[0];
        if (t >= 1f) return eq[eq.length - 1];
        // pos scales t to the point index: t=0.5 with five points gives pos 2.0, so frac is 0 and
        // eq[2] is returned. t=2/3 gives pos 2.667, blending a third of eq[2] with two thirds of
        // eq[3], and the cast truncates -66.7 to -66.
        float pos = t * (eq.length - 1);
        int i = (int) pos;
        float frac = pos - i;
        // Guards against float rounding landing pos on the last index while t is still below 1.
        if (i >= eq.length - 1) return eq[eq.length - 1];
        return (int) ((1 - frac) * eq[i] + frac * eq[i + 1]);
    }

    /**
     * Both bounds are inclusive, so clamp(1000, 0, 1000) returns 1000.
     */
    private static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    // ======================= Getter =======================

    public static int getCurrentPreset()  { return currentPreset; }
    public static boolean isEnabled()     { return enabled; }
    public static String currentName()    {
        // A value outside the table falls back to the name at P_OFF instead of throwing.
        return (currentPreset >= 0 && currentPreset < PRESET_NAMES.length)
                ? PRESET_NAMES[currentPreset] : PRESET_NAMES[P_OFF];
    }

    public static int customGain()        { return customGain; }
    public static int customBass()        { return customBass; }
    public static int customTreble()      { return customTreble; }
    public static int customWide()        { return customWide; }

    /**
     * 是否允许继续做音效。<br/>
     * 读取设置出错时默认返回 true。
     */
    public static boolean shouldEnableOnDevice(Context ctx) {
        try {
            return PrefsUtil.getEnhancerAllowed(ctx);
        } catch (Throwable t) {
            return true;
        }
    }
}
