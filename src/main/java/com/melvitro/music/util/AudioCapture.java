/*
 * Decodes the first audio track of a file into 16-bit PCM with the platform MediaExtractor and
 * MediaCodec, stopping once output passes an end time, then averages channels to mono and linearly
 * resamples to 16 kHz. The other static helpers work on that PCM: enhance filters and normalizes
 * it, findSilencePoint and energy measure mean squared amplitude over sample ranges, slice cuts it
 * into fixed-length pieces with start times, and toWav wraps it in a little-endian WAV header.
 * slice derives its timings from TARGET_RATE, so it expects PCM already converted by decodeRange.
 * Every method is static, and no mutable state is shared between calls.
 */
package com.melvitro.music.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * OS 内置的 PCM 采样工具。
 *
 * 原理：
 *   解码音频文件走 Android 自带的 MediaExtractor + MediaCodec，拿到 PCM 16-bit。
 *
 * 设计：
 *   - decodeRange(path, fromMs, toMs)：解码 + 可按时间区间 seek，只取需要的段
 *   - 解码后自动 转单声道 + 重采样到 TARGET_RATE(16kHz)
 *   - slice(pcm)：按固定时长切片
 *
 * 内存控制：只解码请求的区间，未指定终点时最多解码 MAX_ANALYZE_SEC 秒。
 */
public class AudioCapture {
    /**
     * Used only as the log tag for decode failures.
     */
    private static final String TAG = "AudioCapture";

    /** 未指定终点时，单次最多解码的秒数。 */
    public static final int MAX_ANALYZE_SEC = 180;

    /** 重采样目标：16kHz 单声道。 */
    public static final int TARGET_RATE = 16000;

    /** 分片秒数。 */
    public static final int SLICE_SEC = 30;

    /**
     * 解码音频文件的「某一时间区间」段，返回 PCM 16-bit（单声道·TARGET_RATE）。
     * @param fromMs 起点毫秒（>=0）
     * @param toMs   终点毫秒；若 <= fromMs 则从起点起最多 MAX_ANALYZE_SEC 秒
     * @return PCM 16-bit（short[]，已单声道+重采样）；失败返 null
     */
    public static short[] decodeRange(String inputPath, long fromMs, long toMs) {
        if (inputPath == null) return null;
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);

            // Only the first track whose MIME starts with "audio/" is decoded; a file with no such
            // track yields null.
            int audioIdx = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat fmt = extractor.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { audioIdx = i; break; }
            }
            if (audioIdx < 0) return null;
            extractor.selectTrack(audioIdx);
            MediaFormat inFmt = extractor.getTrackFormat(audioIdx);

            String mime = inFmt.getString(MediaFormat.KEY_MIME);
            // Fallback values, used only when the track format lacks these keys; an output format
            // change below can still replace them.
            int sampleRate = 44100;
            if (inFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = 2;
            if (inFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (channels < 1) channels = 1;

            // seek 到起点，并设定本段的终点时间（解码出的 presentationTimeUs 触顶即停）
            long fromUs = Math.max(0, fromMs) * 1000L;
            // A sync-sample seek may land before or after fromUs, and nothing below trims the
            // output to fromUs.
            extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long capUs = MAX_ANALYZE_SEC * 1000000L;
            // Example: fromMs=5000, toMs=0 gives fromUs=5,000,000 and
            // endUs=5,000,000+180,000,000=185,000,000 µs.
            long endUs = (toMs > fromMs) ? toMs * 1000L : (fromUs + capUs);

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(inFmt, null, null, 0);
            codec.start();

            List<short[]> chunks = new ArrayList<short[]>();
            int nbChunks = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean outputEnded = false;

            while (!outputEnded) {
                // Hard bound of 200000 loop passes, each waiting up to 10 ms for input and output,
                // so a codec that never reports end of stream cannot loop forever.
                if (nbChunks++ >= 200000) break;
                int inIdx = codec.dequeueInputBuffer(10000);
                if (inIdx >= 0) {
                    ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                    if (inBuf != null) {
                        int sampleSize = extractor.readSampleData(inBuf, 0);
                        long pts = extractor.getSampleTime();
                        // A negative size means the extractor has no samples left, so an empty
                        // buffer flagged end of stream is queued instead of data.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            codec.queueInputBuffer(inIdx, 0, sampleSize, pts, 0);
                            extractor.advance();
                        }
                    }
                }
                int outIdx = codec.dequeueOutputBuffer(info, 10000);
                if (outIdx >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputEnded = true;
                    long pts = info.presentationTimeUs;
                    // Buffers with no payload, such as one carrying only the end-of-stream flag,
                    // add no chunk.
                    if (info.size > 0 && pts >= 0) {
                        ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                        if (outBuf != null) {
                            // Two bytes per sample, so the output is read as 16-bit PCM,
                            // interleaved by channel.
                            int count = info.size / 2;
                            short[] part = new short[count];
                            outBuf.asShortBuffer().get(part);
                            chunks.add(part);
                        }
                    }
                    // The buffer is released before the end-time check so it goes back to the
                    // codec even when the loop breaks.
                    codec.releaseOutputBuffer(outIdx, false);
                    // The check uses the pts of a buffer that is already kept, so the result can
                    // run up to one output buffer past endUs.
                    if (pts > endUs) break; // 到本段终点，够了
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Only the last reported rate and channel count are used, and they apply to
                    // the whole concatenated result.
                    MediaFormat out = codec.getOutputFormat();
                    if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                        sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        if (channels < 1) channels = 1;
                    }
                }
            }

            int total = 0;
            for (short[] c : chunks) total += c.length;
            // Nothing decoded gives null, the same as a failure.
            if (total <= 0) return null;
            short[] pcm = new short[total];
            int p = 0;
            for (short[] c : chunks) { System.arraycopy(c, 0, pcm, p, c.length); p += c.length; }

            // 单声道化 + 重采样到 TARGET_RATE
            pcm = toMono(pcm, channels);
            pcm = resample(pcm, sampleRate, TARGET_RATE);

            return pcm;
        } catch (Exception e) {
            Log.w(TAG, "解码失败: " + e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early null returns; errors while releasing are
            // swallowed.
            try { if (codec != null) { codec.stop(); codec.release(); } } catch (Exception ig) {}
            try { if (extractor != null) extractor.release(); } catch (Exception ig) {}
        }
    }

    /** 多声道取平均 → 单声道。 */
    public static short[] toMono(short[] pcm, int channels) {
        // Mono input comes back as the same array, not a copy.
        if (pcm == null || channels <= 1) return pcm;
        // A trailing incomplete frame is dropped: 5 stereo samples give 2 frames. The int average
        // truncates toward zero.
        int frames = pcm.length / channels;
        short[] mono = new short[frames];
        for (int i = 0; i < frames; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) sum += pcm[i * channels + c];
            mono[i] = (short) (sum / channels);
        }
        return mono;
    }

    /**
     * 线性重采样（无第三方依赖）。
     * 源已是目标采样率则原样返回。
     */
    public static short[] resample(short[] pcm, int fromRate, int toRate) {
        if (pcm == null || fromRate <= 0 || toRate <= 0) return pcm;
        if (fromRate == toRate) return pcm;
        if (pcm.length < 2) return pcm;
        // The long cast keeps length*toRate from overflowing. Example: 44100 samples at 44100 Hz
        // to 16000 Hz gives 16000 output samples.
        int outLen = (int) ((long) pcm.length * toRate / fromRate);
        short[] out = new short[outLen];
        // Example: 44100 to 16000 gives ratio 2.75625, so output 1 blends input 2 and 3 with frac
        // 0.75625.
        double ratio = (double) fromRate / (double) toRate; // 输出样本对应的输入位置
        double pos = 0.0;
        for (int i = 0; i < outLen; i++) {
            int i0 = (int) pos;
            int i1 = i0 + 1;
            double frac = pos - i0;
            // Clamping i1 makes the final output sample reuse the last input sample instead of
            // reading past the end.
            if (i1 >= pcm.length) i1 = pcm.length - 1;
            double v = pcm[i0] * (1.0 - frac) + pcm[i1] * frac;
            if (v > 32767.0) v = 32767.0;
            if (v < -32768.0) v = -32768.0;
            out[i] = (short) v;
            pos += ratio;
        }
        return out;
    }

    // ============ 音频音质处理 ============

    /**
     * 音频音质处理：
     *   去零漂: 减均值 + 预加重(一阶差分) + 一阶高通(约 80Hz)
     *   提响度: 峰值归一化到约 0.7 满幅，放大倍数最多 24 倍，并限幅防溢出
     *
     * @param pcm 原始 PCM 16-bit（不被改写，返回新数组）
     * @param sampleRate 采样率（高通系数用）
     * @return 处理后的 PCM（与输入等长）
     */
    public static short[] enhance(short[] pcm, int sampleRate) {
        // Arrays shorter than two samples are returned as they are, not copied.
        if (pcm == null || pcm.length < 2) return pcm;
        int n = pcm.length;
        // 转 double
        double[] buf = new double[n];
        for (int i = 0; i < n; i++) buf[i] = pcm[i];

        // 1) 去低频零漂（DC 偏移）：减均值
        double mean = 0;
        for (int i = 0; i < n; i++) mean += buf[i];
        mean /= n;
        for (int i = 0; i < n; i++) buf[i] -= mean;

        // 2) 预加重(y[i] = x[i] - 0.97*x[i-1])
        double[] pre = new double[n];
        // The first sample has no predecessor, so it passes through unchanged.
        pre[0] = buf[0];
        for (int i = 1; i < n; i++) pre[i] = buf[i] - 0.97 * buf[i - 1];

        // 3) 一阶 RC 高通 (~80Hz)：
        //    y[i] = a*(y[i-1] + x[i] - x[i-1]), a = RC / (1/fs + RC), RC = 1/(2π*80)
        double rc = 0.0019894367886486917;
        // Example at 16000 Hz: a = 0.0019894 / (0.0000625 + 0.0019894) ≈ 0.9695.
        double a = rc / (1.0 / sampleRate + rc);
        double[] hp = new double[n];
        hp[0] = pre[0];
        for (int i = 1; i < n; i++) hp[i] = (hp[i - 1] + pre[i] - pre[i - 1]) * a;

        // 4) 峰值归一化到目标峰值（约 0.7 满幅），限幅防溢出
        double peak = 0;
        for (int i = 0; i < n; i++) { double av = Math.abs(hp[i]); if (av > peak) peak = av; }
        // An all-zero filtered signal returns the input array itself.
        if (peak <= 0) return pcm; // 静音，原样
        double target = 22936.899999999998; // ≈ 0.7 * 32767
        // Example: peak 1000 gives gain ≈ 22.94; peak 500 would give ≈ 45.9 but is capped at 24,
        // so the output peak is only 12000.
        double gain = target / peak;
        if (gain > 24.0) gain = 24.0;   // 放大倍数上限

        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            double v = hp[i] * gain;
            if (v > 32767.0) v = 32767.0;
            if (v < -32768.0) v = -32768.0;
            out[i] = (short) v;
        }
        return out;
    }

    // ============ 智能分段（静音点） ============

    /**
     * 在 [startIdx, endIdx) 的中间一半范围内，按 20ms 窗找能量最低的位置（静音点）。
     *
     * @param pcm PCM 16-bit
     * @param startIdx 起始采样下标
     * @param endIdx 结束采样下标
     * @param sampleRate 采样率（决定 20ms 窗的采样数）
     * @return 能量最低窗的起始采样下标；找不到返回 -1
     */
    public static int findSilencePoint(short[] pcm, int startIdx, int endIdx, int sampleRate) {
        int bestIdx = -1;
        if (pcm == null || endIdx <= startIdx) return -1;
        // Example: 16000 Hz gives 320-sample windows; a rate below 50 gives a zero-width window
        // and -1.
        int win = sampleRate / 50; // 每个候选窗 20ms
        if (win < 1) return -1;
        double minEnergy = Double.MAX_VALUE;
        // 只在区间中间一半搜索：两端各留四分之一
        int margin = (endIdx - startIdx) / 2 / 2;
        int from = startIdx + margin;
        int to = endIdx - margin;

        // 滑窗找最小平均能量（静音点 ≈ 能量谷）
        for (int i = from; i + win <= to; i += win) {
            double energy = 0;
            for (int j = 0; j < win; j++) {
                double s = pcm[i + j] / 32768.0;
                energy += s * s;
            }
            energy /= win;
            // Strict less-than keeps the earliest of equally quiet windows.
            if (energy < minEnergy) {
                minEnergy = energy;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * 计算 PCM 某 [startIdx, endIdx) 段的能量（供调用方判断静音阈值）
     */
    public static double energy(short[] pcm, int startIdx, int endIdx) {
        // Same mean-square measure, normalized by 32768, as the windows in findSilencePoint, so
        // its values can be compared with theirs; an empty range gives 0.
        if (pcm == null || endIdx <= startIdx) return 0;
        double e = 0;
        int n = endIdx - startIdx;
        for (int i = startIdx; i < endIdx; i++) {
            double s = pcm[i] / 32768.0;
            e += s * s;
        }
        return e / n;
    }

    /** 一个分片：PCM + 它在原整段里的起始毫秒 + 时长毫秒 */
    public static class Slice {
        public short[] pcm;
        public long startMs;
        public long durationMs;
    }

    /**
     * 把一段 PCM 按固定时长切分
     * @param pcm 整段 PCM（已单声道+重采样到 TARGET_RATE）
     * @param sliceMs 切片时长（毫秒）
     * @return 各片（顺序=时间顺序）
     */
    public static List<Slice> slice(short[] pcm, long sliceMs) {
        List<Slice> out = new ArrayList<Slice>();
        if (pcm == null || pcm.length == 0) return out;
        // Example: 30000 ms gives 480000 samples per piece.
        int samplesPerSlice = (int) (sliceMs * TARGET_RATE / 1000);
        if (samplesPerSlice <= 0) return out;
        int offset = 0;
        while (offset < pcm.length) {
            int len = Math.min(samplesPerSlice, pcm.length - offset);
            // 最后一片太短（< 0.3 秒）就丢弃
            if (len < (int)(TARGET_RATE * 0.3f) ) break;
            Slice s = new Slice();
            s.pcm = new short[len];
            System.arraycopy(pcm, offset, s.pcm, 0, len);
            // Example: offset 480000 gives startMs 30000.
            s.startMs = (long) offset * 1000L / TARGET_RATE;
            s.durationMs = (long) len * 1000L / TARGET_RATE;
            out.add(s);
            offset += len;
        }
        return out;
    }

    /**
     * 把 PCM 打包成单声道 16-bit WAV 字节流。
     */
    public static byte[] toWav(short[] pcm, int sampleRate) {
        if (pcm == null) return null;
        int dataLen = pcm.length * 2;
        // RIFF size counts the file minus its first 8 bytes: 36 header bytes after them plus the
        // data.
        int totalLen = 36 + dataLen;
        ByteArrayOutputStream os = new ByteArrayOutputStream(dataLen + 44);
        try {
            writeAscii(os, "RIFF"); writeInt(os, totalLen); writeAscii(os, "WAVE");
            writeAscii(os, "fmt "); writeInt(os, 16);
            // Format tag 1 (PCM) and one channel, so byte rate is sampleRate*2 and block align is
            // 2.
            writeShort(os, (short) 1); writeShort(os, (short) 1);
            writeInt(os, sampleRate); writeInt(os, sampleRate * 2);
            writeShort(os, (short) 2); writeShort(os, (short) 16);
            writeAscii(os, "data"); writeInt(os, dataLen);
            for (short s : pcm) writeShort(os, s);
        } catch (IOException e) { return null; }
        return os.toByteArray();
    }

    /** 估算一段 PCM 的 base64 后大小（可读字符串）。 */
    public static String estimate(short[] pcm) {
        if (pcm == null) return "0 KB";
        long rawBytes = (long) pcm.length * 2;
        // Integer 4/3 growth without padding. Example: 480000 samples are 960000 bytes, about
        // 1280000 encoded, formatted as "1.2 MB" with the default locale's decimal mark.
        long b64Bytes = rawBytes * 4 / 3; // base64 膨胀约 4/3
        if (b64Bytes < 1024) return b64Bytes + " B";
        if (b64Bytes < 1024L * 1024) return (b64Bytes / 1024L) + " KB";
        return String.format("%.1f MB", b64Bytes / (1024.0 * 1024.0));
    }

    private static void writeAscii(ByteArrayOutputStream os, String s) throws IOException {
        os.write(s.getBytes("US-ASCII"));
    }
    private static void writeInt(ByteArrayOutputStream os, int v) throws IOException {
        // Least significant byte first, as WAV fields require.
        os.write(v & 0xff);
        os.write((v >> 8) & 0xff);
        os.write((v >> 16) & 0xff);
        os.write((v >> 24) & 0xff);
    }
    private static void writeShort(ByteArrayOutputStream os, short v) throws IOException {
        // Masking drops the sign extension from promoting the short to int, so each written value
        // is one byte.
        os.write(v & 0xff);
        os.write((v >> 8) & 0xff);
    }
}
