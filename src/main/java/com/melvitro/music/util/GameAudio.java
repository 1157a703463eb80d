/*
 * Synthesises every game sound in code and plays it through Android AudioTrack, so no audio files
 * are needed. Short effects go through sfx(), which starts a new thread per call; that thread
 * renders a swept-tone clip into a short array and plays it on its own static-mode track.
 * Background music runs on one daemon thread. That thread renders one sixteenth-note step at a
 * time from per-track drum, bass and lead tables and streams each step to a shared track. playBgm
 * and stopBgm are synchronized and share the running flag, the current id, the thread and the
 * track. The loop thread reads the same state.
 */
package com.melvitro.music.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Random;

/**
 * 游戏音效 & BGM（代码合成，不依赖外部音频文件）
 *  - sfx(SFX_*)：短音效，每次在独立线程中播放
 *  - playBgm(id)/stopBgm()：循环背景音乐
 */
public class GameAudio {
    private static final String TAG = "GameAudio";
    /**
     * Sample rate for every generated buffer and both kinds of track; durations in seconds become
     * sample counts by multiplying by it.
     */
    private static final int SR = 44100;

    // BGM IDs
    public static final int BGM_SNAKE = 0;
    public static final int BGM_TETRIS = 1;
    public static final int BGM_PLANE = 2;
    public static final int BGM_BOX = 3;
    public static final int BGM_CHESS = 4;

    // SFX IDs
    public static final int SFX_EAT = 1;
    public static final int SFX_LINE = 2;
    public static final int SFX_SHOOT = 3;
    public static final int SFX_BOOM = 4;
    public static final int SFX_MOVE = 5;
    public static final int SFX_PUSH = 6;
    public static final int SFX_ROTATE = 7;
    public static final int SFX_OVER = 8;
    public static final int SFX_CHESS_MOVE = 9;
    public static final int SFX_CHESS_CAPTURE = 10;
    public static final int SFX_CHESS_CHECK = 11;
    public static final int SFX_CHESS_WIN = 12;

    // ---------------- BGM ----------------
    private static volatile boolean bgmRunning = false;
    private static Thread bgmThread;
    private static AudioTrack bgmTrack;
    /**
     * -1 means no music; the loop reads it for the tempo once and again for each chunk.
     */
    private static int currentBgm = -1;

    // ---------------- 合成 ----------------
    private static final Random rnd = new Random();
    /**
     * Volatile so a setVolume call reaches the effect threads and the music thread; it is applied
     * to each sample before limiting.
     */
    private static volatile float masterVol = 0.6f;

    /**
     * Phase is in cycles, and only its fractional part matters: 0 gives sine, 1 square, 2 a saw
     * rising from -1 to 1, and 3 a triangle (-1 at 0, 1 at 0.5, so 0 at 0.25). Any other type
     * ignores phase and returns white noise.
     */
    private static double osc(int type, double phase) {
        switch (type) {
            case 0: return Math.sin(2 * Math.PI * phase);
            case 1: return (phase % 1.0) < 0.5 ? 1 : -1;
            case 2: return ((phase % 1.0) * 2.0 - 1.0);
            case 3: { double p = phase % 1.0; return p < 0.5 ? (4 * p - 1) : (3 - 4 * p); }
            default: return rnd.nextDouble() * 2 - 1;
        }
    }

    /**
     * Linear ADSR in seconds: rises to 1 over atk, falls to sus over dec, holds until total, then
     * fades to 0 over rel and stays 0. atk, dec and rel must be non-zero to avoid division by
     * zero.
     */
    private static double env(double t, double total, double atk, double dec, double sus, double rel) {
        if (t < atk) return t / atk;
        if (t < atk + dec) return 1.0 - (1.0 - sus) * ((t - atk) / dec);
        if (t < total) return sus;
        double r = t - total;
        if (r < rel) return sus * (1.0 - r / rel);
        return 0;
    }

    /**
     * tanh soft clipping keeps the result strictly inside -1..1, so the later scaling to short
     * cannot overflow; 0.5 in gives tanh(0.6), about 0.537.
     */
    private static double limit(double s) {
        double k = 1.2;
        return Math.tanh(s * k);
    }

    // ---------------- 音效 ----------------
    public static void sfx(final int id) {
        // Each call gets its own thread and track, so effects overlap freely and the caller never
        // blocks on playback.
        new Thread(new Runnable() { @Override public void run() { playSfx(id); } }).start();
    }

    private static void playSfx(int id) {
        // An unknown id keeps 0.12 s and falls to the default 440 to 220 Hz saw sweep.
        double dur = 0.12;
        switch (id) {
            case SFX_EAT: dur = 0.16; break;
            case SFX_LINE: dur = 0.35; break;
            case SFX_SHOOT: dur = 0.14; break;
            case SFX_BOOM: dur = 0.32; break;
            case SFX_MOVE: dur = 0.09; break;
            case SFX_PUSH: dur = 0.13; break;
            case SFX_ROTATE: dur = 0.08; break;
            case SFX_OVER: dur = 0.85; break;
            case SFX_CHESS_MOVE: dur = 0.14; break;
            case SFX_CHESS_CAPTURE: dur = 0.26; break;
            case SFX_CHESS_CHECK: dur = 0.40; break;
            case SFX_CHESS_WIN: dur = 0.90; break;
        }
        // SFX_EAT, for example: 44100 × 0.16 = 7056 samples.
        int n = (int) (SR * dur);
        short[] out = new short[n];

        double[] f1 = startFreq(id), f2 = endFreq(id);
        int type = waveType(id);
        boolean useNoise = id == SFX_BOOM || id == SFX_SHOOT || id == SFX_CHESS_CAPTURE
                        || id == SFX_PUSH;

        for (int i = 0; i < n; i++) {
            double t = i / (double) SR;
            double p = t / dur;
            // Frequency moves linearly from the start value to the end value across the clip; p
            // runs from 0 toward 1.
            double freqNow = f1[0] + (f2[0] - f1[0]) * p;
            double s = osc(type, freqNow * t) * 0.5;
            // Ids with two frequencies add a second voice at half the level; it is noise when the
            // main wave is noise, otherwise a saw.
            if (f1.length > 1) {
                double freqNow2 = f1[1] + (f2[1] - f1[1]) * p;
                s += osc(type == 4 ? 4 : 2, freqNow2 * t) * 0.25;
            }
            if (useNoise) {
                // Extra noise fades linearly to nothing by the end of the clip.
                double noise = (rnd.nextDouble() * 2 - 1) * 0.35 * (1.0 - p);
                s += noise;
            }
            // For 0.16 s the sustain holds until 0.088 s and the release lasts 0.064 s, so the
            // clip is silent from 0.152 s onward.
            double e = env(t, dur * 0.55, 0.006, 0.05, 0.55, dur * 0.40);
            s *= e * masterVol;
            s = limit(s);
            // The 0.85 factor leaves headroom below full scale.
            out[i] = (short) (s * Short.MAX_VALUE * 0.85);
        }
        write(out);
    }

    /**
     * For each id this array and endFreq's must have the same length, because f2[1] is read
     * whenever f1 has two entries.
     */
    private static double[] startFreq(int id) {
        switch (id) {
            case SFX_EAT: return new double[]{420};
            case SFX_LINE: return new double[]{300, 450};
            case SFX_SHOOT: return new double[]{1400};
            case SFX_BOOM: return new double[]{180};
            case SFX_MOVE: return new double[]{520};
            case SFX_PUSH: return new double[]{260};
            case SFX_ROTATE: return new double[]{700};
            case SFX_OVER: return new double[]{420, 210};
            case SFX_CHESS_MOVE: return new double[]{880};
            case SFX_CHESS_CAPTURE: return new double[]{300};
            case SFX_CHESS_CHECK: return new double[]{660, 990};
            case SFX_CHESS_WIN: return new double[]{523, 784};
            default: return new double[]{440};
        }
    }
    private static double[] endFreq(int id) {
        switch (id) {
            case SFX_EAT: return new double[]{900};
            case SFX_LINE: return new double[]{900, 1350};
            case SFX_SHOOT: return new double[]{300};
            case SFX_BOOM: return new double[]{45};
            case SFX_MOVE: return new double[]{700};
            case SFX_PUSH: return new double[]{150};
            case SFX_ROTATE: return new double[]{900};
            case SFX_OVER: return new double[]{110, 55};
            case SFX_CHESS_MOVE: return new double[]{300};
            case SFX_CHESS_CAPTURE: return new double[]{70};
            case SFX_CHESS_CHECK: return new double[]{1320, 1980};
            case SFX_CHESS_WIN: return new double[]{1046, 1568};
            default: return new double[]{220};
        }
    }
    /**
     * Values are osc types; 4 reaches osc's default branch and yields noise.
     */
    private static int waveType(int id) {
        switch (id) {
            case SFX_BOOM: case SFX_SHOOT: return 4;
            case SFX_EAT: case SFX_MOVE: case SFX_ROTATE: return 3;
            case SFX_CHESS_MOVE: case SFX_CHESS_CAPTURE: return 0;
            default: return 2;
        }
    }

    // ---------------- BGM ----------------

    public static synchronized void playBgm(int id) {
        // Asking for the track already playing does nothing, so the music does not restart from
        // its first step.
        if (bgmRunning && currentBgm == id) return;
        // Stopping first keeps a single loop thread and releases the old track. The lock is
        // reentrant, so calling the synchronized stopBgm here is allowed.
        stopBgm();
        currentBgm = id;
        bgmRunning = true;
        bgmThread = new Thread(new Runnable() { @Override public void run() { loop(); } }, "game-bgm");
        // Daemon, so the music thread does not keep the process alive.
        bgmThread.setDaemon(true);
        bgmThread.start();
    }

    public static synchronized void stopBgm() {
        bgmRunning = false;
        currentBgm = -1;
        if (bgmThread != null) {
            // Waits at most 400 ms for the loop to notice the cleared flag.
            try { bgmThread.join(400); } catch (Exception ignored) {}
            bgmThread = null;
        }
        if (bgmTrack != null) {
            try { bgmTrack.stop(); bgmTrack.release(); } catch (Exception ignored) {}
            bgmTrack = null;
        }
    }

    public static boolean isPlaying() { return bgmRunning; }

    private static AudioTrack ensureTrack() {
        // The streaming track is created once and reused while non-null; stopBgm nulls it so the
        // next loop builds a fresh one.
        if (bgmTrack != null) return bgmTrack;
        try {
            int buf = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // SR * 2 bytes is one second of mono 16-bit audio, the minimum buffer used here.
            bgmTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SR,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(buf, SR * 2), AudioTrack.MODE_STREAM);
            // Started before any data so streamed writes are heard as they arrive.
            bgmTrack.play();
        } catch (Exception e) {
            Log.w(TAG, "音轨创建失败: " + e.getMessage());
            bgmTrack = null;
        }
        return bgmTrack;
    }

    private static void loop() {
        AudioTrack track = ensureTrack();
        if (track == null) { bgmRunning = false; return; }
        // Tempo is fixed for the life of this thread; a change of track goes through playBgm,
        // which starts a new thread.
        int bpm = bpmFor(currentBgm);
        // 每次循环合成一个音符步长的片段
        double stepDur = 60.0 / bpm / 4.0; // 16分音符
        // At 150 bpm: 60 / 150 / 4 = 0.1 s per step, 4410 samples.
        int chunk = (int) (stepDur * SR);
        int loopIndex = 0;
        while (bgmRunning) {
            int bgm = currentBgm;
            short[] buf = new short[chunk];
            renderStep(buf, bgm, loopIndex);
            // In stream mode write blocks until there is buffer space, which paces the loop to
            // real playback.
            try { track.write(buf, 0, chunk); }
            catch (Exception e) { bgmRunning = false; break; }
            // Sixteen steps make one bar of sixteenths and match the 16-entry step tables.
            loopIndex = (loopIndex + 1) % 16;
        }
    }

    private static int bpmFor(int bgm) {
        switch (bgm) {
            case BGM_SNAKE: return 138;
            case BGM_TETRIS: return 150;
            case BGM_PLANE: return 152;
            case BGM_CHESS: return 96;
            case BGM_BOX: return 112;
            default: return 128;
        }
    }

    /**
     * t restarts at 0 in every chunk, so each drum hit and note starts at the beginning of its
     * step; all voices are summed and then soft-limited.
     */
    private static void renderStep(short[] buf, int bgm, int step) {
        double bar = buf.length / (double) SR;
        double[] pattern = pickNotes(bgm);
        for (int i = 0; i < buf.length; i++) {
            double t = i / (double) SR;
            double s = 0;

            // 底鼓
            if (hasKick(bgm, step)) {
                double env = Math.exp(-t * 7);
                // Kick pitch drops from 195 Hz at t = 0 toward 45 Hz.
                double pitch = 45 + 150 * Math.exp(-t * 26);
                s += osc(0, pitch * t) * 0.55 * env;
            }
            // 军鼓 + 噪声
            if (hasSnare(bgm, step)) {
                double env = Math.exp(-t * 16);
                s += (rnd.nextDouble() * 2 - 1) * 0.28 * env;
                s += osc(0, 196 * t) * 0.14 * Math.exp(-t * 18);
            }
            // 踩镲
            if (hasHat(bgm, step)) {
                double env = Math.exp(-t * 42);
                s += (rnd.nextDouble() * 2 - 1) * 0.10 * env;
            }
            // 贝斯
            int bassNote = bassStep(bgm, step);
            if (bassNote >= 0) {
                // Index wraps into the six-note scale; an index at or past its length plays an
                // octave lower.
                double bf = pattern[bassNote % pattern.length] * (bassNote >= pattern.length ? 0.5 : 1.0);
                int bt = bgm == BGM_SNAKE || bgm == BGM_PLANE ? 2 : 1;
                // Sustain ends at 0.7 of the step and the release takes the remaining 0.3, so the
                // note is silent by the step's end.
                double env = env(t, bar * 0.7, 0.004, 0.05, 0.5, bar * 0.3);
                s += osc(bt, bf * t) * 0.3 * env;
            }
            // 旋律
            int melNote = leadStep(bgm, step);
            if (melNote >= 0) {
                // Lead indexes past the scale play an octave up: BGM_PLANE index 6 gives 98.00 × 2
                // = 196 Hz.
                double mf = pattern[melNote % pattern.length] * (melNote >= pattern.length ? 2.0 : 1.0);
                int mt = bgm == BGM_TETRIS ? 3 : (bgm == BGM_CHESS ? 0 : (bgm == BGM_PLANE ? 2 : 1));
                double env = env(t, bar * 0.6, 0.006, 0.06, 0.42, bar * 0.35);
                s += osc(mt, mf * t) * 0.2 * env;
            }

            // 主音量 + 限幅
            s = limit(s * masterVol);
            buf[i] = (short) (s * Short.MAX_VALUE * 0.8);
        }
    }

    // ---- 每种 Bgm 音符 ----
    private static double[] pickNotes(int bgm) {
        switch (bgm) {
            case BGM_TETRIS: return new double[]{130.81, 164.81, 196.00, 261.63, 329.63, 392.00};
            case BGM_CHESS: return new double[]{261.63, 293.66, 329.63, 392.00, 440.00, 523.25};
            case BGM_PLANE: return new double[]{98.00, 116.54, 130.81, 146.83, 174.61, 196.00};
            case BGM_SNAKE: return new double[]{110.00, 130.81, 146.83, 164.81, 196.00, 220.00};
            // BGM_BOX and unknown ids share this scale.
            case BGM_BOX: default: return new double[]{261.63, 329.63, 392.00, 523.25, 587.33, 659.25};
        }
    }
    private static boolean hasKick(int bgm, int step) {
        switch (bgm) {
            case BGM_TETRIS: case BGM_PLANE: return step % 4 == 0;
            case BGM_SNAKE: return step % 8 == 0 || step == 6 || step == 14;
            case BGM_BOX: return step % 8 == 0 || step == 10;
            case BGM_CHESS: return step == 0 || step == 8;
            default: return step % 4 == 0;
        }
    }
    private static boolean hasSnare(int bgm, int step) {
        switch (bgm) {
            case BGM_TETRIS: case BGM_PLANE: case BGM_SNAKE: return step == 4 || step == 12;
            case BGM_BOX: return step == 8;
            case BGM_CHESS: return step == 12;
            default: return step == 4 || step == 12;
        }
    }
    private static boolean hasHat(int bgm, int step) {
        switch (bgm) {
            case BGM_SNAKE: return step % 2 == 1;
            case BGM_TETRIS: return step % 2 == 0;
            case BGM_PLANE: return true;
            case BGM_BOX: return step % 4 == 2;
            case BGM_CHESS: return step % 4 == 2;
            default: return step % 2 == 0;
        }
    }
    /**
     * -1 means rest. step must be 0..15 to index the tables, which the loop guarantees; unknown
     * ids play the root on every beat.
     */
    private static int bassStep(int bgm, int step) {
        switch (bgm) {
            case BGM_SNAKE: return (new int[]{0,-1,0,-1, 2,-1,0,-1, 3,-1,2,-1, 0,-1,1,-1})[step];
            case BGM_TETRIS: return (new int[]{0,0,3,0, 2,0,3,0, 1,0,3,0, 4,0,2,0})[step];
            case BGM_PLANE: return (new int[]{-1,0,-1,0, -1,1,-1,0, -1,2,-1,1, -1,0,-1,3})[step];
            case BGM_BOX: return (new int[]{0,-1,-1,-1, 2,-1,-1,-1, 1,-1,-1,-1, 3,-1,-1,-1})[step];
            case BGM_CHESS: return (new int[]{0,-1,-1,2, -1,-1,1,-1, 3,-1,-1,2, -1,-1,4,-1})[step];
            default: return step % 4 == 0 ? 0 : -1;
        }
    }
    private static int leadStep(int bgm, int step) {
        switch (bgm) {
            case BGM_SNAKE: return (new int[]{-1,-1,4,-1, -1,5,-1,4, -1,-1,2,-1, 3,-1,-1,-1})[step];
            case BGM_TETRIS: return (new int[]{5,4,3,4, 5,4,3,2, 3,4,5,-1, 4,3,2,-1})[step];
            case BGM_PLANE: return (new int[]{5,-1,4,5, -1,3,4,-1, 5,-1,6,5, -1,4,3,-1})[step];
            case BGM_BOX: return (new int[]{3,-1,4,-1, 5,-1,4,-1, 2,-1,3,-1, 4,-1,-1,-1})[step];
            case BGM_CHESS: return (new int[]{2,-1,-1,3, -1,4,-1,-1, 5,-1,4,-1, 3,-1,-1,-1})[step];
            // Unknown ids have no lead.
            default: return -1;
        }
    }

    // ---- 播放 ----
    private static void write(short[] out) {
        // One static track sized to the clip (two bytes per sample); the thread sleeps for the
        // clip length plus 60 ms so release does not cut it off, e.g. 7056 samples gives 160 + 60
        // = 220 ms.
        AudioTrack t = null;
        try {
            int buf = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            t = new AudioTrack(AudioManager.STREAM_MUSIC, SR, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(buf, out.length * 2), AudioTrack.MODE_STATIC);
            t.write(out, 0, out.length);
            t.play();
            Thread.sleep((long) (out.length * 1000.0 / SR) + 60);
        } catch (Exception e) {
            // Failures are only logged; the finally block still releases the track.
            Log.w(TAG, "音效播放失败");
        } finally {
            if (t != null) try { t.release(); } catch (Exception ignored) {}
        }
    }

    public static void setVolume(float volume) {
        // Clamped to 0..1, so 1.5 becomes 1.
        masterVol = Math.max(0f, Math.min(1f, volume));
    }

    public static void release() {
        // Only the music is stopped; each effect thread releases its own track.
        stopBgm();
    }
}
