/*
 * Converts uncompressed AIFF/AIFC, AU and CAF audio into 16-bit little-endian PCM WAV at the
 * source sample rate. toWav sniffs the first bytes of the source and dispatches to one
 * per-container converter. That converter parses the header for channels, rate, bit depth and byte
 * order, writes a provisional 44-byte WAV header, then appends the converted samples. finalizeWav
 * then patches the RIFF and data sizes from the real file length. Samples wider than 16 bits keep
 * only their two most significant bytes, and toWav reports every outcome, including caught
 * exceptions, as an Out.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * 纯 Java 的未压缩 PCM 容器转码器：AIFF / AU / CAF → WAV。
 *
 * 只做容器头替换与字节序转换，输出 16 位 PCM，不重编码。
 * 仅覆盖未压缩 PCM 子集，其它格式返回失败。
 */
public class PcmTranscode {
    private static final String TAG = "PcmTranscode";

    /**
     * Result of a conversion: path holds the absolute output path only when ok is true and is null
     * on every failure, while detail carries a human-readable summary or reason, which may be
     * empty.
     */
    public static class Out {
        public boolean ok;
        public String path;
        public String detail;
        Out(boolean ok, String path, String detail) {
            this.ok = ok; this.path = path; this.detail = detail;
        }
    }

    /**
     * @param src 待转码源文件。
     * @param dst 输出 WAV 目标文件（成功后路径即 Out.path）。
     */
    public static Out toWav(File src, File dst) {
        // A missing source fails before any header read, so dst is never touched in this case.
        if (src == null || !src.exists()) return new Out(false, null, "源文件不存在");
        // 8192 bytes is far more than any of the signatures below need; readHead returns fewer
        // bytes for shorter files.
        byte[] head = readHead(src, 8192);
        if (head == null) return new Out(false, null, "无法读取文件头");
        try {
            // AIFF and AIFC share the FORM group, with the form type 8 bytes in, after the 4-byte
            // group size; matchAt returns false when the head is too short, so tiny files fall
            // through to the final failure.
            if (matchAt(head, 0, "FORM".getBytes("ISO-8859-1"))
                && (matchAt(head, 8, "AIFF".getBytes("ISO-8859-1"))
                    || matchAt(head, 8, "AIFC".getBytes("ISO-8859-1")))) {
                return aiffToWav(src, dst);
            }
            if (matchAt(head, 0, ".snd".getBytes("ISO-8859-1"))) return auToWav(src, dst);
            if (matchAt(head, 0, "caff".getBytes("ISO-8859-1"))) return cafToWav(src, dst);
        } catch (Exception e) {
            Log.w(TAG, "" + e.getMessage());
            return new Out(false, null, "" + e.getMessage());
        }
        return new Out(false, null, "不是可转码的未压缩容器");
    }

    // ============ AIFF：大端 PCM → WAV ============
    private static Out aiffToWav(File src, File dst) throws Exception {
        RandomAccessFile in = new RandomAccessFile(src, "r");
        try {
            // Skips the 12-byte FORM header: group ID, group size and form type.
            in.seek(12);
            int numChannels = 0, sampleSize = 16;
            int sampleRate = 44100;
            long dataOffset = -1, dataSize = 0;
            String comp = "NONE"; // AIFC 压缩类型；AIFF 没有此字段
            // 遍历 chunk 取 COMM(声音参数) 与音频数据起点
            while (in.getFilePointer() + 8 <= in.length()) {
                byte[] cid = new byte[4];
                in.readFully(cid);
                long csize = readU32BE(in);
                long cstart = in.getFilePointer();
                String id = toLatin1String(cid);
                // COMM carries channels, frame count, sample size and an 80-bit rate, 18 bytes in
                // all; only an AIFC COMM of 22 bytes or more adds the compression type.
                if (id.equals("COMM") && csize >= 18) {
                    numChannels = in.readUnsignedShort();
                    readU32BE(in); // numSamples
                    sampleSize = in.readUnsignedShort();
                    sampleRate = readExt80(in);
                    if (csize >= 22) { byte[] ct = new byte[4]; in.readFully(ct); comp = toLatin1String(ct); }
                } else if (id.equals("SSND")) {
                    // SSND starts with an offset and a block size; the audio begins after those 8
                    // bytes plus the offset, which is why 8 plus the offset is subtracted from the
                    // chunk size.
                    long dataStartOffset = readU32BE(in);
                    readU32BE(in); // blockSize
                    dataOffset = in.getFilePointer() + dataStartOffset;
                    dataSize = csize - 8 - dataStartOffset;
                }
                // Chunks are padded to even length, so a 7-byte chunk advances 8 bytes; seeking
                // from cstart ignores however much of the body was read above.
                long skip = csize + (csize % 2); // 奇大小补齐填充
                in.seek(cstart + skip);
            }
            // Fails when the walk never found a COMM with channels or never found an SSND.
            if (numChannels <= 0 || dataOffset < 0) return new Out(false, null, "AIFF 缺少 COMM 或 SSND 块");
            int bits = sampleSize;
            if (bits != 8 && bits != 16 && bits != 24 && bits != 32) {
                return new Out(false, null, "AIFF 位深不支持：" + bits);
            }
            // NONE / twos 为大端整数，sowt 为小端整数，其它（浮点、压缩）不转
            if (!comp.equals("NONE") && !comp.equals("twos") && !comp.equals("sowt")) {
                return new Out(false, null, "AIFC 压缩类型不支持：" + comp);
            }
            int wavRate = sampleRate;
            // Only a provisional size for the header; finalizeWav overwrites both size fields from
            // the bytes actually written.
            int totalSamples = (int) (dataSize / (bits / 8) * numChannels);

            // The header is written first with truncation, and the stream below then appends, so
            // samples land right after the 44 header bytes.
            writeWavHeader(dst, numChannels, wavRate, bits, totalSamples);
            FileInputStream fin = new FileInputStream(src);
            FileOutputStream fout = new FileOutputStream(dst, true);
            try {
                fin.skip(dataOffset);
                // 65532 is a multiple of 1, 2, 3 and 4 (12 × 5461), so every full read ends on a
                // sample boundary.
                byte[] buf = new byte[65532]; // 1~4 字节样本的整数倍
                int n;
                int bps = bits / 8;
                while (dataSize > 0 && (n = fin.read(buf, 0, (int) Math.min(buf.length, dataSize))) > 0) {
                    // sowt stores little-endian integers; NONE and twos are big-endian.
                    fout.write(comp.equals("sowt") ? leToLe16(buf, n, bps) : beToLe16(buf, n, bps));
                    dataSize -= n - (n % bps);
                    // A read whose length is not a whole number of samples ends the loop, and the
                    // converters drop the trailing partial sample.
                    if (n % bps != 0) break; // 末尾不满一帧
                }
            } finally {
                try { fin.close(); } catch (Exception ig) {}
                try { fout.close(); } catch (Exception ig) {}
            }
            // Must run after fout is closed so the file length it reads includes every appended
            // byte.
            finalizeWav(dst);
            return new Out(true, dst.getAbsolutePath(), "AIFF → WAV：" + numChannels + "" + wavRate + "" + bits + "bit");
        } finally {
            try { in.close(); } catch (Exception ig) {}
        }
    }

    // ============ AU（Sun/NeXT）：大端，编码号映射 PCM ============
    private static Out auToWav(File src, File dst) throws Exception {
        RandomAccessFile in = new RandomAccessFile(src, "r");
        try {
            // After the 4-byte magic, the AU header holds five big-endian words: data offset, data
            // size, encoding, sample rate and channel count.
            in.seek(4);
            long dataOff = readU32BE(in);
            readU32BE(in); // dataSize（不使用，改用文件长度推算）
            int enc = (int) readU32BE(in);
            int rate = (int) readU32BE(in);
            int ch = (int) readU32BE(in);
            int bits;
            // Encodings 2 to 5 are linear PCM of 8, 16, 24 and 32 bits; the others are rejected
            // before dst is created.
            switch (enc) {
                case 2: bits = 8; break;
                case 3: bits = 16; break;
                case 4: bits = 24; break;
                case 5: bits = 32; break;
                case 1: return new Out(false, null, "");
                case 6: return new Out(false, null, "AU 32-bit 浮点暂不支持转码");
                case 7: return new Out(false, null, "AU 64-bit 浮点暂不支持转码");
                default: return new Out(false, null, "AU 编码类型不支持：" + enc);
            }
            if (ch <= 0 || rate <= 0) return new Out(false, null, "");
            // The audio length comes from the file length rather than the header field, so
            // everything after the data offset is converted.
            long dataBytes = in.length() - dataOff;
            if (dataBytes <= 0) return new Out(false, null, "");
            // For example 6000 bytes of 24-bit data gives 2000 samples, a provisional 4000-byte
            // data size.
            writeWavHeader(dst, ch, rate, bits, (int) (dataBytes / (bits / 8)));
            FileInputStream fin = new FileInputStream(src);
            FileOutputStream fout = new FileOutputStream(dst, true);
            try {
                fin.skip(dataOff);
                byte[] buf = new byte[65532]; // 1~4 字节样本的整数倍
                int n, bps = bits / 8;
                while (dataBytes > 0 && (n = fin.read(buf, 0, (int) Math.min(buf.length, dataBytes))) > 0) {
                    // usable trims the read to whole samples; a mismatch means a partial sample at
                    // the end, which ends the loop.
                    int usable = n - (n % bps);
                    fout.write(beToLe16(buf, usable, bps));
                    dataBytes -= usable;
                    if (usable != n) break;
                }
            } finally {
                try { fin.close(); } catch (Exception ig) {}
                try { fout.close(); } catch (Exception ig) {}
            }
            finalizeWav(dst);
            return new Out(true, dst.getAbsolutePath(), "" + ch + "" + rate + "" + bits + "bit");
        } finally {
            try { in.close(); } catch (Exception ig) {}
        }
    }

    // ============ CAF：chunk 列表，desc(格式参数) + data(音频数据) ============
    private static Out cafToWav(File src, File dst) throws Exception {
        RandomAccessFile in = new RandomAccessFile(src, "r");
        try {
            // Skips the 4-byte file type plus the 4 bytes of version and flags that form the CAF
            // file header.
            in.seek(8);
            int channels = 1, bits = 16;
            double rate = 44100;
            long dataOff = -1, dataBytes = 0;
            String fmt = "";
            boolean dataIsFloat = false, dataIsLE = false;
            // CAF chunk headers are 12 bytes: a 4-byte type and a 64-bit big-endian size.
            while (in.getFilePointer() + 12 <= in.length()) {
                byte[] cid = new byte[4];
                in.readFully(cid);
                long csize = readI64BE(in);
                long cstart = in.getFilePointer();
                String id = toLatin1String(cid);
                if (id.equals("desc") && csize >= 32) {
                    // The sample rate is stored as a big-endian IEEE double, so its raw bits are
                    // reinterpreted rather than converted numerically.
                    rate = Double.longBitsToDouble(readI64BE(in));
                    byte[] fidb = new byte[4];
                    in.readFully(fidb);
                    fmt = toLatin1String(fidb);
                    long formatFlags = readU32BE(in);
                    // Flag bit 1 marks float samples and bit 2 marks little-endian samples; both
                    // decide below whether and how the data is converted.
                    dataIsFloat = (formatFlags & 1) != 0;
                    dataIsLE = (formatFlags & 2) != 0;
                    readU32BE(in); // bytesPerPacket
                    readU32BE(in); // framesPerPacket
                    channels = (int) readU32BE(in);
                    bits = (int) readU32BE(in);
                } else if (id.equals("data")) {
                    readU32BE(in); // editCount
                    dataOff = in.getFilePointer();
                    // The data chunk begins with a 4-byte edit count, so the audio is the chunk
                    // size minus 4.
                    dataBytes = csize - 4;
                }
                long next = cstart + csize;
                // Stops the walk when the computed next offset is negative or past the end of the
                // file, instead of seeking there.
                if (next < 0 || next > in.length()) break;
                in.seek(next);
            }
            // Only linear PCM is converted; any other format ID, or an empty one when no desc was
            // found, fails here.
            if (!fmt.equals("lpcm")) {
                return new Out(false, null, "" + fmt + "");
            }
            if (dataIsFloat) return new Out(false, null, "");
            if (bits != 8 && bits != 16 && bits != 24 && bits != 32) {
                return new Out(false, null, "CAF 位深不支持：" + bits);
            }
            if (dataOff < 0 || dataBytes <= 0) return new Out(false, null, "");
            // The double rate is rounded to the integer rate WAV stores.
            int wavRate = (int) Math.round(rate);
            writeWavHeader(dst, channels, wavRate, bits, (int) (dataBytes / (bits / 8)));
            FileInputStream fin = new FileInputStream(src);
            FileOutputStream fout = new FileOutputStream(dst, true);
            try {
                fin.skip(dataOff);
                byte[] buf = new byte[65532]; // 1~4 字节样本的整数倍
                int n, bps = bits / 8;
                while (dataBytes > 0 && (n = fin.read(buf, 0, (int) Math.min(buf.length, dataBytes))) > 0) {
                    int usable = n - (n % bps);
                    fout.write(dataIsLE ? leToLe16(buf, usable, bps) : beToLe16(buf, usable, bps));
                    dataBytes -= usable;
                    if (usable != n) break;
                }
            } finally {
                try { fin.close(); } catch (Exception ig) {}
                try { fout.close(); } catch (Exception ig) {}
            }
            finalizeWav(dst);
            return new Out(true, dst.getAbsolutePath(), "" + channels + "" + wavRate + "" + bits + "bit");
        } finally {
            try { in.close(); } catch (Exception ig) {}
        }
    }

    // ============ 通用：字节序转换 ============
    /** 大端 buf → 16 位小端 byte[]。 */
    private static byte[] beToLe16(byte[] buf, int n, int bps) {
        // Each output sample is the first two bytes of a big-endian input sample, so 0x12 0x34
        // 0x56 yields 0x1234, written as 0x34 0x12.
        int samples = n / bps;
        byte[] out = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int s;
            int off = i * bps;
            // Shifting the sign-extended byte left by 8 scales it to 16 bits: 0x80, which is -128,
            // becomes -32768.
            if (bps == 1) s = buf[off] << 8; // 8 位样本为有符号补码
            else if (bps == 2) s = (short) (((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff));
            else if (bps == 3) s = (short) (((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff));
            else s = (short) (((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff));
            out[i * 2] = (byte) (s & 0xff);
            out[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
        }
        return out;
    }
    /** 小端 buf → 16 位小端 byte[]（CAF LE 格式）。 */
    private static byte[] leToLe16(byte[] buf, int n, int bps) {
        // For wider samples the most significant bytes sit at the end in little-endian order, so
        // the last two bytes of each sample are kept.
        int samples = n / bps;
        byte[] out = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int s;
            int off = i * bps;
            if (bps == 1) s = buf[off] << 8; // 8 位样本为有符号补码
            else if (bps == 2) s = (short) ((buf[off] & 0xff) | (buf[off + 1] << 8));
            else if (bps == 3) s = (short) ((buf[off + 1] & 0xff) | (buf[off + 2] << 8));
            else s = (short) ((buf[off + 2] & 0xff) | (buf[off + 3] << 8));
            out[i * 2] = (byte) (s & 0xff);
            out[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
        }
        return out;
    }
    /** 写 44 字节 16 位 PCM WAV 头，转完由 finalizeWav 回填真实长度。 */
    private static void writeWavHeader(File dst, int ch, int rate, int bits, int totalSamples) throws Exception {
        // The output is always 16-bit, so each sample takes 2 bytes whatever the source depth.
        int dataBytes = totalSamples * 2;
        FileOutputStream out = new FileOutputStream(dst, false);
        try {
            out.write("RIFF".getBytes("ISO-8859-1"));
            // The RIFF size counts everything after its own field: 4 bytes of WAVE, 24 of fmt
            // chunk and 8 of data chunk header, plus the data.
            writeU32LE(out, dataBytes + 36);
            out.write("WAVE".getBytes("ISO-8859-1"));
            out.write("fmt ".getBytes("ISO-8859-1"));
            writeU32LE(out, 16);
            writeU16LE(out, 1); // PCM
            writeU16LE(out, ch);
            writeU32LE(out, rate);
            // The byte rate and block align use 2 bytes per sample, e.g. 44100 Hz stereo gives
            // 176400 and 4.
            writeU32LE(out, rate * ch * 2);
            writeU16LE(out, ch * 2);
            writeU16LE(out, 16);
            out.write("data".getBytes("ISO-8859-1"));
            writeU32LE(out, dataBytes);
        } finally {
            out.close();
        }
    }
    /** 写完 data 后回填真实大小到 RIFF 头（偏移 4 与 40）。 */
    private static void finalizeWav(File dst) throws Exception {
        RandomAccessFile r = new RandomAccessFile(dst, "rw");
        try {
            long flen = r.length();
            // Everything past the 44-byte header is audio, e.g. a 1044-byte file gives 1000, so
            // offset 4 gets 1036 and offset 40 gets 1000.
            long dataBytes = flen - 44;
            if (dataBytes < 0) dataBytes = 0;
            r.seek(4);
            writeU32LE(r, 36 + dataBytes);
            r.seek(40);
            writeU32LE(r, dataBytes);
        } finally {
            r.close();
        }
    }

    // ============ 通用：读文件头 / 比较 ============
    private static byte[] readHead(File f, int n) {
        FileInputStream in = null;
        try {
            // Reads at most n bytes; an empty file, a failed open or a failed read all return
            // null.
            int len = (int) Math.min(n, f.length());
            if (len <= 0) return null;
            byte[] buf = new byte[len];
            in = new FileInputStream(f);
            int off = 0, r;
            while (off < len && (r = in.read(buf, off, len - off)) >= 0) off += r;
            return buf;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ig) {}
        }
    }
    private static boolean matchAt(byte[] head, int offset, byte[] needle) {
        if (head == null || offset + needle.length > head.length) return false;
        for (int i = 0; i < needle.length; i++) if (head[offset + i] != needle[i]) return false;
        return true;
    }
    /**
     * ISO-8859-1 maps each byte to one char, so 4-byte chunk IDs compare exactly against ASCII
     * literals.
     */
    private static String toLatin1String(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    // ============ 通用：大端/小端读写 ============
    private static long readU32BE(RandomAccessFile in) throws Exception {
        // Assembles an unsigned 32-bit big-endian value into a long so that values above 2^31 stay
        // positive.
        return ((long) in.readUnsignedByte() << 24) | ((long) in.readUnsignedByte() << 16)
            | ((long) in.readUnsignedByte() << 8) | ((long) in.readUnsignedByte());
    }
    private static long readI64BE(RandomAccessFile in) throws Exception {
        long v = 0;
        // Assembles a 64-bit big-endian value; the top byte can make the result negative.
        for (int i = 0; i < 8; i++) v = (v << 8) | in.readUnsignedByte();
        return v;
    }
    /** 读 AIFF 80-bit IEEE 扩展精度浮点 → Hz。 */
    private static int readExt80(RandomAccessFile in) throws Exception {
        long hi = ((long) in.readUnsignedByte() << 8) | in.readUnsignedByte();
        long mantissa = 0;
        for (int i = 0; i < 8; i++) mantissa = (mantissa << 8) | in.readUnsignedByte();
        // A zero exponent and zero mantissa encode 0 Hz.
        if ((hi & 0x7FFF) == 0 && mantissa == 0) return 0;
        // 真实指数 = (hi & 0x7FFF) - 16383；值 = mantissa * 2^(exponent - 63)
        int exponent = (int) ((hi & 0x7FFF) - 16383);
        // Uses the top 32 mantissa bits; 44100 Hz has exponent 0x400E (15) and top bits
        // 0xAC440000, so 2890137600 × 2^-16 gives 44100.
        double v = (mantissa >>> 32) * Math.pow(2, exponent - 63 + 32);
        return (int) Math.round(v);
    }
    private static void writeU32LE(FileOutputStream out, long v) throws Exception {
        // Little-endian order: lowest byte first.
        out.write(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }
    private static void writeU32LE(RandomAccessFile out, long v) throws Exception {
        out.write(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }
    private static void writeU16LE(FileOutputStream out, int v) throws Exception {
        out.write(new byte[]{(byte) v, (byte) (v >> 8)});
    }
}
