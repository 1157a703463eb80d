/*
 * Extracts simple audio features from the first 30 seconds of a local file, keeps an in-memory
 * play log, and ranks or filters songs using that log. analyze opens the file with MediaExtractor
 * and MediaCodec, then analyzeWithCodec streams decoded 16-bit PCM through running sums that yield
 * RMS, zero-crossing rate and a 10 ms energy envelope, which estimateBpm turns into a tempo.
 * logPlay fills the static PLAY_LOG map that playCount reads, and similar and byEnergy both
 * consult playCount when scoring or filtering. loudnessGain maps a measured RMS to a playback
 * gain, and quickDuration reads only container metadata.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.melvitro.music.model.Song;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicAI {

    private static final String TAG = "MusicAI";

    // ========== 播放记录（记忆/猜你喜欢的数据源） ==========
    // path -> [count, completes, lastTimeSlot]
    private static final Map<String, int[]> PLAY_LOG = new HashMap<>();

    // ========== 音乐特征（一个歌曲对象） ==========
    public static class Feature {
        public double bpm;       // 节奏
        public double rms;       // 能量 / 音量
        public double zcr;       // 过零率 (越高越明亮)
        public double centroid;  // 频谱重心（近似明亮度）
        public String path;
        public int durationMs;

        /**
         * Buckets rms by fixed thresholds; for example rms 0.10 is not below 0.06 but is below
         * 0.14, so it gives level 1.
         */
        public int energyLevel() {
            if (rms < 0.06) return 0;        // 舒缓
            if (rms < 0.14) return 1;        // 适中
            return 2;                        // 带感
        }

        public String energyName() {
            int e = energyLevel();
            return e == 0 ? "舒缓" : (e == 1 ? "适中" : "带感");
        }
    }

    // ===================== 1. 音乐特征提取（手写，不依赖 ffmpeg） =====================

    /**
     * 用 MediaExtractor + MediaCodec 解码前 ~30 秒音频，算出 RMS / 过零率 / BPM
     */
    public static Feature analyze(String path) {
        // The Feature is returned even on failure, and any field not reached keeps its default
        // zero; path stays null when the argument is null.
        Feature f = new Feature();
        if (path == null) return f;
        f.path = path;

        MediaExtractor ex = null;
        MediaCodec codec = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(path);
            int track = selectAudioTrack(ex);
            // With no audio track only path is set.
            if (track < 0) return f;
            MediaFormat fmt = ex.getTrackFormat(track);
            // Fallback rate used when the track format omits it; it sizes the envelope frames in
            // analyzeWithCodec.
            int sampleRate = 44100;
            if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if (fmt.containsKey(MediaFormat.KEY_DURATION))
                f.durationMs = (int) (fmt.getLong(MediaFormat.KEY_DURATION) / 1000);
            // Selecting the track makes readSampleData return only this track's samples.
            ex.selectTrack(track);

            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();

            analyzeWithCodec(codec, ex, sampleRate, f);
        } catch (Exception e) {
            // Any failure, such as no decoder for the MIME type, is only logged, and the partly
            // filled Feature is still returned.
            Log.w(TAG, "特征提取失败: " + e.getMessage());
        } finally {
            // Cleanup sits in finally so the decoder and extractor are released on every exit,
            // including the early return when no audio track exists.
            if (codec != null) {
                try { codec.stop(); codec.release(); } catch (Exception ignored) {}
            }
            if (ex != null) {
                try { ex.release(); } catch (Exception ignored) {}
            }
        }
        return f;
    }

    /**
     * Feeds compressed samples in and drains PCM out, each with a 10 ms dequeue timeout, until the
     * decoder signals end of stream or output passes 30 s from the first timestamp, then writes
     * rms, zcr, bpm and centroid into f.
     */
    private static void analyzeWithCodec(MediaCodec codec, MediaExtractor ex,
                                         int sampleRate, Feature f) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEos = false;
        boolean sawOutputEos = false;

        double sumSq = 0;
        long zc = 0;
        long nSamples = 0;
        double prev = 0;

        // BPM 用的能量包络：每 10ms 一个窗口的 RMS
        List<Double> frameEnergy = new ArrayList<>();
        // At 44100 Hz this is 441 samples per channel per envelope frame. The size is fixed here
        // even if the output format later reports a different rate.
        int channels = 1;
        MediaFormat inFmt = codec.getInputFormat();
        if (inFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
            channels = Math.max(1, inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // Samples are read interleaved, so the channel count is folded into the frame size: stereo
        // at 44100 Hz gives 882 shorts per envelope point.
        int frameSize = Math.max(1, sampleRate * channels / 100); // 约 10ms 一帧
        double frameSq = 0;
        int frameCount = 0;

        // Stays -1 until the first sample is queued, so the 30-second cutoff is measured from the
        // first sample's timestamp rather than from zero.
        long firstPts = -1;
        long analyzeUs = 30_000_000L; // 只分析前 30 秒

        while (!sawOutputEos) {
            if (!sawInputEos) {
                int inIdx = codec.dequeueInputBuffer(10_000);
                if (inIdx >= 0) {
                    ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                    if (inBuf != null) {
                        int sampleSize = ex.readSampleData(inBuf, 0);
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged end-of-stream tells the decoder to flush its remaining output.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEos = true;
                        } else {
                            long pts = ex.getSampleTime();
                            if (firstPts < 0) firstPts = pts;
                            codec.queueInputBuffer(inIdx, 0, sampleSize, pts, 0);
                            ex.advance();
                        }
                    }
                }
            }

            int outIdx = codec.dequeueOutputBuffer(info, 10_000);
            if (outIdx >= 0) {
                // The cutoff only ends the loop after this buffer is processed, so the buffer that
                // crosses 30 s is still counted.
                if (firstPts >= 0 && (info.presentationTimeUs - firstPts) > analyzeUs) {
                    sawOutputEos = true;
                }

                ByteBuffer out = codec.getOutputBuffer(outIdx);
                if (out != null && info.size > 0) {
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    // Output is treated as 16-bit PCM, two bytes per sample, and dividing by 32768
                    // scales each sample into [-1, 1).
                    int shorts = info.size / 2;
                    for (int i = 0; i < shorts; i++) {
                        double s = out.getShort() / 32768.0;
                        sumSq += s * s;
                        nSamples++;
                        // 过零（正负切换）
                        if ((s >= 0 && prev < 0) || (s < 0 && prev >= 0)) zc++;
                        prev = s;

                        frameSq += s * s;
                        frameCount++;
                        // A partial final frame is never added, so the envelope holds only full
                        // frames.
                        if (frameCount >= frameSize) {
                            frameEnergy.add(Math.sqrt(frameSq / frameCount));
                            frameSq = 0;
                            frameCount = 0;
                        }
                    }
                }
                // Every dequeued output buffer is handed back to the codec before the
                // end-of-stream flag is checked.
                codec.releaseOutputBuffer(outIdx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEos = true;
                }
            } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat of = codec.getOutputFormat();
                if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    sampleRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
        }

        // With no decoded samples rms and zcr stay 0, and loudnessGain then returns a gain of 1.
        if (nSamples > 0) {
            f.rms = Math.sqrt(sumSq / nSamples);
            f.zcr = (double) zc / nSamples;
        }
        f.bpm = estimateBpm(frameEnergy, sampleRate);
        // 频谱重心近似：用过零率映射（过零率高 ≈ 频率高 ≈ "明亮"）
        f.centroid = Math.min(1.0, f.zcr * 4.0);
    }

    /**
     * Returns the index of the first track whose MIME type starts with audio/, or -1 if none does.
     */
    private static int selectAudioTrack(MediaExtractor ex) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) return i;
        }
        return -1;
    }

    /**
     * 自相关法估算 BPM
     * frames: 每 10ms 的 RMS 能量包络
     */
    static double estimateBpm(List<Double> frames, int sampleRate) {
        // Fewer than 200 frames, about 2 s of envelope, returns 0.
        if (frames == null || frames.size() < 200) return 0;
        int n = frames.size();

        // 去直流
        double mean = 0;
        for (double v : frames) mean += v;
        mean /= n;
        double[] x = new double[n];
        // Subtracting the mean keeps a constant loudness level from inflating the correlation at
        // every lag.
        for (int i = 0; i < n; i++) x[i] = frames.get(i) - mean;

        // 帧间隔 10ms → BPM 60..180 对应滞后 33..100
        int minLag = Math.max(1, (int) (6000.0 / 180)); // 180 BPM
        int maxLag = (int) (6000.0 / 60);               // 60 BPM
        // Clamping keeps i + lag inside the array for short envelopes.
        if (maxLag >= n) maxLag = n - 1;
        if (minLag >= maxLag) return 0;

        double[] corr = new double[maxLag + 1];
        double best = 0;
        int bestLag = -1;
        // Normalized correlation per lag lies in [-1, 1]; best starts at 0, so only a positive
        // correlation can win and bestLag stays -1 when none does.
        for (int lag = minLag; lag <= maxLag; lag++) {
            double s = 0, e1 = 0, e2 = 0;
            for (int i = 0; i + lag < n; i++) {
                s += x[i] * x[i + lag];
                e1 += x[i] * x[i];
                e2 += x[i + lag] * x[i + lag];
            }
            double denom = Math.sqrt(e1 * e2);
            double c = denom > 0 ? s / denom : 0;
            corr[lag] = c;
            if (c > best) { best = c; bestLag = lag; }
        }
        if (bestLag <= 0) return 0;

        // 倍频/分频校正：若半倍/三分之一滞后相关性同样/更强，说明基准取错
        // （如把 2 拍节奏当成 1 拍），改用更短的滞后
        int lag = bestLag;
        double bestC = best;
        // Example: bestLag 96 with corr[48] at least 0.88 of the best moves to lag 48; 24 and 16
        // are below minLag 33, so no further halving or thirding applies, giving 125 BPM.
        if (lag / 2 >= minLag && corr[lag / 2] >= bestC * 0.88) {
            lag /= 2; bestC = corr[lag];
            if (lag / 2 >= minLag && corr[lag / 2] >= bestC * 0.88) {
                lag /= 2; bestC = corr[lag];
            }
        }
        if (lag / 3 >= minLag && corr[lag / 3] >= bestC * 0.88) {
            lag /= 3;
        }

        // Each frame is 10 ms, so a lag of L frames is 60 / (L × 0.01) = 6000 / L BPM; lag 50
        // gives 120.
        double bpm = 6000.0 / lag;
        while (bpm < 50)  bpm *= 2;
        while (bpm > 200) bpm /= 2;
        return bpm;
    }

    // ===================== 2. 参考音乐（记忆 + 猜你喜欢） =====================

    /** 记录一次播放（complete 表示完整播完） */
    public static void logPlay(Context ctx, Song s, boolean complete) {
        // Creates a zeroed entry on first play; the count always increments, completes only when
        // complete is true, and the time slot is overwritten by the current one.
        if (s == null || s.path == null) return;
        int[] v = PLAY_LOG.get(s.path);
        if (v == null) { v = new int[]{0, 0, 0}; PLAY_LOG.put(s.path, v); }
        v[0]++;
        if (complete) v[1]++;
        v[2] = timeSlot();
    }

    public static int playCount(String path) {
        int[] v = PLAY_LOG.get(path);
        // Paths never logged, including null, count as zero plays.
        return v == null ? 0 : v[0];
    }

    /**
     * Hour buckets: 0 for 6–11, 1 for 12–17, 2 for 18–23 and 3 for 0–5.
     */
    private static int timeSlot() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 6) return 3;   // 深夜
        if (h < 12) return 0;  // 上午
        if (h < 18) return 1;  // 下午
        return 2;              // 晚上
    }

    /** 找相似歌：按同歌手、同专辑、时长接近、播放次数打分 */
    public static List<Song> similar(List<Song> all, Song want, int limit) {
        List<Song> out = new ArrayList<>();
        if (all == null || want == null) return out;

        String bArtist = safe(want.displayArtist());
        String bAlbum = safe(want.album);
        long bDur = want.duration;

        // 打分
        List<int[]> scored = new ArrayList<>(); // {index, score}
        for (int i = 0; i < all.size(); i++) {
            Song s = all.get(i);
            // The wanted song itself is skipped by path, as are entries without a path.
            if (s == null || s.path == null || s.path.equals(want.path)) continue;
            int score = 0;
            // Example: same artist (40), duration 20 s apart (5) and 3 plays (8) scores 53.
            if (!bArtist.isEmpty() && bArtist.equalsIgnoreCase(safe(s.displayArtist()))) score += 40;
            if (!bAlbum.isEmpty() && bAlbum.equalsIgnoreCase(safe(s.album))) score += 15;
            if (bDur > 0 && s.duration > 0) {
                long diff = Math.abs(bDur - s.duration);
                if (diff < 15_000) score += 10;
                else if (diff < 45_000) score += 5;
            }
            int pc = playCount(s.path);
            if (pc >= 5) score += 15;
            else if (pc >= 2) score += 8;
            // Songs with no matching signal are left out entirely rather than ranked last.
            if (score > 0) scored.add(new int[]{i, score});
        }
        // Sorts descending by score; the sort is stable, so equal scores keep library order.
        Collections.sort(scored, (a, b) -> b[1] - a[1]);
        // A limit of zero or less yields an empty list.
        for (int i = 0; i < scored.size() && out.size() < limit; i++) {
            out.add(all.get(scored.get(i)[0]));
        }
        return out;
    }

    // ===================== 3. 按能量 / 心情筛歌 =====================

    /**
     * 按模式筛选。mode: 0=长曲(超过 4 分钟), 1=不筛选, 2=听过的短曲(不到 3.5 分钟)
     */
    public static List<Song> byEnergy(List<Song> all, int mode, int limit) {
        List<Song> out = new ArrayList<>();
        if (all == null) return out;
        // Each song is added at most once; a mode other than 0, 1 or 2 matches nothing, and the
        // loop keeps scanning after limit is reached but adds nothing more.
        for (Song s : all) {
            if (s == null) continue;
            if (mode == 0 && s.duration > 240_000 && out.size() < limit) out.add(s);
            else if (mode == 2 && s.duration < 210_000 && playCount(s.path) > 0 && out.size() < limit) out.add(s);
            else if (mode == 1 && out.size() < limit) out.add(s);
        }
        return out;
    }

    // ===================== 4. 响度归一化增益 =====================

    /**
     * 根据 RMS 估算一个播放增益，把各歌音量拉到统一响度，减少切歌忽大忽小。
     * 目标 RMS ≈ 0.12，增益限制在 [0.5, 1.6]。
     */
    public static float loudnessGain(double rms) {
        if (rms <= 0) return 1f;
        final double TARGET = 0.12;
        // Examples: rms 0.15 gives 0.8, rms 0.06 gives 2.0 clamped to 1.6, rms 0.3 gives 0.4
        // clamped to 0.5.
        double gain = TARGET / rms;
        if (gain < 0.5) gain = 0.5;
        if (gain > 1.6) gain = 1.6;
        return (float) gain;
    }

    /** 快速取时长（无需完整解码，仅读元数据） */
    public static int quickDuration(String path) {
        MediaMetadataRetriever r = null;
        try {
            r = new MediaMetadataRetriever();
            r.setDataSource(path);
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata duration is a millisecond string; a missing value gives 0, and a read
            // or parse error is caught and also gives 0.
            return d != null ? Integer.parseInt(d) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (r != null) {
                try { r.release(); } catch (Exception ignored) {}
            }
        }
    }

    private static String safe(String s) { return s == null ? "" : s; }
}
