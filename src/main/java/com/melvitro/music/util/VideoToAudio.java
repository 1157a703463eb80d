/*
 * Copies a video's first audio track, unchanged, into an M4A file and saves it to the public
 * Downloads folder. extract reads samples with MediaExtractor and writes them with MediaMuxer into
 * a temporary file in the app cache. saveToDownloads then copies that file either through
 * MediaStore or straight to the Downloads directory, depending on API level. The result, success
 * or failure, comes back in a Result object rather than as an exception, and the temporary file is
 * deleted on every path.
 */
package com.melvitro.music.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 视频→音频（音轨原样复制，无音质损失）。
 * 提取出的音频保存到公共"下载"目录。
 */
public class VideoToAudio {

    /**
     * Outcome of extract: ok is true only when the file was saved, and message is set on every
     * return path.
     */
    public static class Result {
        public boolean ok = false;
        public String path = "";          // 保存后的位置（content:// 或文件路径）
        public String displayName = "";   // 显示名，如 song.m4a
        public String message = "";       // 失败原因或成功提示
    }

    /** 从视频提取音频，保存到 下载/ 目录。耗时操作，需在后台线程调用。 */
    public static Result extract(Context ctx, String videoPath, String baseName) {
        Result r = new Result();
        if (ctx == null || videoPath == null) { r.message = "参数为空"; return r; }
        // A null or empty baseName falls back to the video's file name, e.g.
        // "/sdcard/Movies/clip.v1.mp4" gives "clip.v1.m4a".
        String outName = safeName(baseName == null || baseName.isEmpty() ? baseName(videoPath) : baseName) + ".m4a";

        MediaExtractor ext = null;
        MediaMuxer muxer = null;
        File tmp = null;
        try {
            ext = new MediaExtractor();
            ext.setDataSource(videoPath);

            int audioTrack = -1;
            MediaFormat af = null;
            // Takes the first track whose MIME starts with "audio/" and ignores any later audio
            // tracks.
            for (int i = 0; i < ext.getTrackCount(); i++) {
                MediaFormat f = ext.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrack = i; af = f; break;
                }
            }
            if (audioTrack < 0 || af == null) {
                r.message = "这个视频没有音轨，提不出音频";
                return r;
            }
            // Only the selected track is returned by readSampleData, so the check inside the copy
            // loop is just a guard.
            ext.selectTrack(audioTrack);

            // The timestamp keeps concurrent calls from sharing a temp name; finally deletes the
            // file whether or not the copy succeeded.
            tmp = new File(ctx.getCacheDir(), "vta_" + System.currentTimeMillis() + ".m4a");
            muxer = new MediaMuxer(tmp.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The track must be added before start(), using the source format so the samples are
            // stored without re-encoding.
            int outTrack = muxer.addTrack(af);
            muxer.start();

            // Each compressed sample must fit in this 256 KiB buffer, which is reused for every
            // read.
            ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long total = 0;
            while (true) {
                buf.clear();
                int size = ext.readSampleData(buf, 0);
                // A negative size means the extractor reached the end of the stream.
                if (size < 0) break;
                if (ext.getSampleTrackIndex() != audioTrack) { ext.advance(); continue; }
                // Offset is 0 because buf was cleared; the sample time and flags are passed
                // through so timing and sync frames are kept.
                info.set(0, size, ext.getSampleTime(), ext.getSampleFlags());
                muxer.writeSampleData(outTrack, buf, info);
                total += size;
                ext.advance();
            }
            // stop() finalizes the MP4 before the file is copied; setting muxer to null stops
            // finally from releasing it a second time.
            muxer.stop(); muxer.release(); muxer = null;

            // A track with no samples yields an empty file, which is not saved.
            if (total <= 0) { r.message = "没有读到音频数据"; return r; }

            // 把临时文件存到 下载/
            String saved = saveToDownloads(ctx, tmp, outName);
            if (saved == null) { r.message = "保存到下载目录失败"; return r; }
            r.ok = true;
            r.path = saved;
            r.displayName = outName;
            r.message = "已提取到 下载/" + outName + "（音频原样复制，无音质损失）";
        } catch (Exception e) {
            r.message = "提取失败：" + e.getMessage();
        } finally {
            try { if (muxer != null) muxer.release(); } catch (Exception ignore) {}
            try { if (ext != null) ext.release(); } catch (Exception ignore) {}
            try { if (tmp != null && tmp.exists()) tmp.delete(); } catch (Exception ignore) {}
        }
        return r;
    }

    /** 把临时文件存到公共 下载 目录，返回可用路径/URI；失败返回 null */
    private static String saveToDownloads(Context ctx, File src, String outName) {
        try {
            // API 29 and later must go through MediaStore; older versions write the file directly.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, outName);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING 1 hides the entry from other apps until it is fully written and the
                // flag is cleared below.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // The Downloads collection, the one that takes a Download/ relative path for any file type.
                Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return null;
                OutputStream os = ctx.getContentResolver().openOutputStream(uri);
                if (os == null) return null;
                try {
                    copyFile(src, os);
                    os.close();
                } catch (Exception e) {
                    try { os.close(); } catch (Exception ignore) {}
                    // Removes the half-written entry so no broken file is left in Downloads.
                    ctx.getContentResolver().delete(uri, null, null);
                    return null;
                }
                cv.clear(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                ctx.getContentResolver().update(uri, cv, null, null);
                return uri.toString();
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) return null;
                if (!dir.exists()) dir.mkdirs();
                File dst = new File(dir, outName);
                // A file with the same name in Downloads is overwritten.
                FileOutputStream os = new FileOutputStream(dst);
                try {
                    copyFile(src, os);
                } finally {
                    os.close();
                }
                return dst.getAbsolutePath();
            }
        } catch (Exception e) { return null; }
    }

    /**
     * Copies in 8 KiB chunks; the caller owns os and closes it.
     */
    private static void copyFile(File src, OutputStream os) throws Exception {
        FileInputStream in = new FileInputStream(src);
        try {
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
        } finally {
            in.close();
        }
    }

    private static String safeName(String s) {
        if (s == null) return "audio";
        // Replaces \ / : * ? " < > | with underscores, e.g. "a/b:c" becomes "a_b_c", then caps the
        // name at 80 characters.
        String x = s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (x.length() > 80) x = x.substring(0, 80);
        return x.isEmpty() ? "audio" : x;
    }
    private static String baseName(String p) {
        if (p == null) return "audio";
        int s = p.lastIndexOf('/'); if (s >= 0) p = p.substring(s + 1);
        // d > 0 keeps names that start with a dot, such as ".mp4", whole.
        int d = p.lastIndexOf('.'); if (d > 0) p = p.substring(0, d);
        return p;
    }
}
