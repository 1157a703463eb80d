/*
 * Stand-in for the device's side of the library (stubs/, not part of the app): a MediaStore
 * provider under Robolectric that lists the audio and video files put on "disk" by the start
 * example and the tests, the audio files themselves (real PCM WAV tones), and the registration of
 * each file with Robolectric's MediaPlayer shadow, which plays the part of the device's decoder.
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
    private static final String[] AUDIO_COLS = {"_id", "title", "artist", "album", "_data", "duration", "_size", "is_music"};

    /** Registers the provider under the "media" authority and forgets earlier files. */
    public static void install() {
        AUDIO.clear();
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

    /** 16-bit mono 8 kHz sine tone */
    public static void writeWav(File f, int ms, int hz) throws IOException {
        int rate = 8000, n = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
         .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
         .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        String[] cols = projection != null ? projection : AUDIO_COLS;
        MatrixCursor c = new MatrixCursor(cols);
        if (!uri.getPath().contains("/audio/")) return c;
        for (Object[] row : AUDIO) {
            Object[] out = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                for (int j = 0; j < AUDIO_COLS.length; j++) if (AUDIO_COLS[j].equals(cols[i])) out[i] = row[j];
            }
            c.addRow(out);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
