/*
 * Stand-in for the device's side of the library (stubs/, not part of the app): a MediaStore
 * provider under Robolectric that lists the audio and video files put on "disk" by the start
 * example and the tests and stores the files the app saves through it (Downloads, audio), the
 * audio files themselves (real PCM WAV tones), and the registration of each file with Robolectric's
 * MediaPlayer, MediaExtractor and MediaMetadataRetriever shadows, which play the device's decoders.
 */
package com.melvitro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DeviceMedia extends ContentProvider {
    private static final List<Object[]> AUDIO = new ArrayList<>();
    private static final List<Object[]> VIDEO = new ArrayList<>();
    private static final String[] VIDEO_COLS = {"_id", "title", "_data", "duration", "_size", "width", "height", "resolution"};
    private static final String[] AUDIO_COLS = {"_id", "title", "artist", "album", "_data", "duration", "_size", "is_music"};

    /** Registers the provider under the "media" authority and forgets earlier files. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMedia::decoder);
        AUDIO.clear();
        VIDEO.clear();
        SAVED.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(DeviceMedia.class).create(info);
    }

    public static File musicDir() {
        File d = new File(Environment.getExternalStorageDirectory(), "Music");
        d.mkdirs();
        return d;
    }

    /** Writes a WAV tone of the given length, lists it in MediaStore and lets the player open it. */
    public static File addSong(String title, String artist, int ms) throws IOException {
        File f = new File(musicDir(), artist + " - " + title + ".wav");
        writeWav(f, ms, 440 + 40 * AUDIO.size());
        AUDIO.add(new Object[]{AUDIO.size() + 1L, title, artist, "Demo", f.getPath(), (long) ms, f.length(), 1});
        playable(f, ms);
        return f;
    }

    public static void playable(File f, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /**
     * A video file in Movies/ (an MP4 header and filler), known to the decoders with its length, size
     * and one audio track; listed in MediaStore when asked.
     */
    public static File addVideo(String name, int ms, int w, int h, boolean inMediaStore) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        File f = new File(dir, name);
        byte[] body = new byte[64 * 1024];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, body, 0, head.length);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(body); }
        String title = name.replaceFirst("\\.[^.]+$", "");
        if (inMediaStore) VIDEO.add(new Object[]{VIDEO.size() + 1L, title, f.getPath(), (long) ms, f.length(), w, h, w + "x" + h});
        DataSource ds = DataSource.toDataSource(f.getPath());
        playable(f, ms);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(ds, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(ds, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(ds, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
        android.media.MediaFormat af = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        byte[] samples = new byte[4096];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(ds, af, samples);
        return f;
    }

    /**
     * The device's decoder for files it was not told about: a PCM WAV file named .wav opens, with
     * its length from the header; anything else (another container, a WAV under another name) does not.
     */
    static ShadowMediaPlayer.MediaInfo decoder(DataSource ds) {
        String path;
        try {
            java.lang.reflect.Field fd = DataSource.class.getDeclaredField("dataSource");
            fd.setAccessible(true);
            path = String.valueOf(fd.get(ds));
        } catch (ReflectiveOperationException e) {
            return null;
        }
        File f = new File(path);
        if (!path.toLowerCase().endsWith(".wav") || !f.isFile() || f.length() < 44) return null;
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(f, "r")) {
            byte[] h = new byte[44];
            in.readFully(h);
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157 || b.getShort(20) != 1) return null;
            int byteRate = b.getInt(28);
            return byteRate <= 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ((f.length() - 44) * 1000 / byteRate), 0);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A song sung in the tone language (see ToneTranscriber), as a WAV file in Music/ that the
     * player opens and that the device's extractor and PCM decoder hand to the app sample by sample.
     */
    public static File addSungSong(String title, String artist, String lyrics) throws IOException {
        short[] pcm = ToneTranscriber.sing(lyrics);
        ByteBuffer data = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short v : pcm) data.putShort(v);
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        head.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVE".getBytes()).put("fmt ".getBytes())
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.capacity());
        File f = new File(musicDir(), artist + " - " + title + ".wav");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(head.array()); o.write(data.array()); }
        AUDIO.add(new Object[]{AUDIO.size() + 1L, title, artist, "Demo", f.getPath(), pcm.length / 8L, f.length(), 1});
        playable(f, pcm.length / 8);
        android.media.MediaFormat fmt = android.media.MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), fmt, data.array());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/raw", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {                                   // 16-bit little-endian PCM in, samples out
                    in.order(ByteOrder.LITTLE_ENDIAN);
                    while (in.remaining() >= 2 && out.remaining() >= 2) out.putShort(in.getShort());
                }));
        return f;
    }

    /** 16-bit mono 8 kHz sine tone */
    public static void writeWav(File f, int ms, int hz) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(wav(ms, hz)); }
    }

    public static byte[] wav(int ms, int hz) {
        int rate = 8000, n = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
         .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
         .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        boolean video = uri.getPath().contains("/video/");
        String[] all = video ? VIDEO_COLS : AUDIO_COLS;
        String[] cols = projection != null ? projection : all;
        MatrixCursor c = new MatrixCursor(cols);
        if (!video && !uri.getPath().contains("/audio/")) return c;
        for (Object[] row : video ? VIDEO : AUDIO) {
            Object[] out = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                for (int j = 0; j < all.length; j++) if (all[j].equals(cols[i])) out[i] = row[j];
            }
            c.addRow(out);
        }
        return c;
    }

    /** Saving through MediaStore: the file goes under its relative path; an audio file joins the library. */
    @Override public Uri insert(Uri uri, ContentValues v) {
        File dir = new File(Environment.getExternalStorageDirectory(), v.getAsString("relative_path"));
        dir.mkdirs();
        File f = new File(dir, v.getAsString("_display_name"));
        try { f.createNewFile(); } catch (IOException e) { return null; }
        long id = 1000 + SAVED.size();
        SAVED.add(f);
        String mime = v.getAsString("mime_type");
        if (mime != null && mime.startsWith("audio/"))
            AUDIO.add(new Object[]{id, f.getName().replaceFirst("\\.[^.]+$", ""), "", "", f.getPath(), 0L, 0L, 1});
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File f = SAVED.get((int) (Long.parseLong(uri.getLastPathSegment()) - 1000));
        return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.parseMode(mode));
    }

    /** the files saved through insert, in order */
    public static final List<File> SAVED = new ArrayList<>();

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
}
