package com.melvitro.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melvitro.music.model.Song;
import com.melvitro.music.service.PlayerService;
import com.melvitro.music.util.NicheAudio;
import com.melvitro.music.util.PcmTranscode;
import com.melvitro.stubs.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FormatsTest extends AppTestBase {
    private PlayerService svc;
    private final List<Intent> events = new ArrayList<>();
    /** one second at 8 kHz, a recognisable pattern */
    private static final short[] SAMPLES = new short[8000];
    static { for (int i = 0; i < SAMPLES.length; i++) SAMPLES[i] = (short) (i % 6 == 3 ? 32767 : i % 6 == 4 ? -32768 : i * 37); }

    @Before public void service() {
        svc = Robolectric.buildService(PlayerService.class).create().get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { events.add(i); }
        }, new IntentFilter(PlayerService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
    }

    private Song song(File f) { return new Song(f.getPath(), f.getName(), "", "", 0, f.length(), false); }

    private static void write(File f, byte[] b) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
    }

    /** a mono 8 kHz 16-bit AIFF of SAMPLES, or an AIFC of that compression type ("sowt" is little-endian) */
    private static byte[] aiff(String comp) throws Exception {
        ByteArrayOutputStream comm = new ByteArrayOutputStream(), ssnd = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(comm), s = new DataOutputStream(ssnd);
        c.writeShort(1); c.writeInt(SAMPLES.length); c.writeShort(16);
        c.write(new byte[]{0x40, 0x0B, (byte) 0xFA, 0, 0, 0, 0, 0, 0, 0});     // 8000.0 as an 80-bit float
        if (comp != null) { c.writeBytes(comp); c.writeShort(0); }             // type and an empty name
        s.writeInt(0); s.writeInt(0);
        for (short v : SAMPLES) s.writeShort("sowt".equals(comp) ? Short.reverseBytes(v) : v);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        a.writeBytes("FORM"); a.writeInt(4 + 8 + comm.size() + 8 + ssnd.size()); a.writeBytes(comp == null ? "AIFF" : "AIFC");
        a.writeBytes("COMM"); a.writeInt(comm.size()); a.write(comm.toByteArray());
        a.writeBytes("SSND"); a.writeInt(ssnd.size()); a.write(ssnd.toByteArray());
        return all.toByteArray();
    }

    private static void checkWav(File wav) throws Exception { checkWav(wav, SAMPLES.length); }

    /** a 16-bit mono 8 kHz WAV of n samples, SAMPLES over and over */
    private static void checkWav(File wav, int n) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4, "ISO-8859-1"));
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(b.array(), 8, 8, "ISO-8859-1"));
        assertEquals(1, b.getShort(20));            // PCM
        assertEquals(1, b.getShort(22));            // mono
        assertEquals(8000, b.getInt(24));
        assertEquals(16000, b.getInt(28));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(b.array(), 36, 4, "ISO-8859-1"));
        assertEquals(n * 2, b.getInt(40));
        for (int i = 0; i < n; i++) assertEquals(SAMPLES[i % SAMPLES.length], b.getShort(44 + 2 * i));
    }

    private String lastDetail() {
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).getStringExtra("detail") != null) return events.get(i).getStringExtra("detail");
        return null;
    }

    @Test public void aiffPlaysAsTheWavThatPcmTranscodeWrites() throws Exception {
        File f = new File(DeviceMedia.musicDir(), "tone.aiff");
        write(f, aiff(null));
        svc.playList(Collections.singletonList(song(f)), 0);
        waitFor(svc::isPlaying, 10000);
        File wav = new File(app.getCacheDir(), "pcm/" + Math.abs(f.getPath().hashCode()) + ".wav");
        checkWav(wav);
        assertTrue(lastDetail(), lastDetail().startsWith("S-PCM"));
    }

    @Test public void wrongExtensionIsFoundByItsHeaderAndPlayed() throws Exception {
        File f = new File(DeviceMedia.musicDir(), "really-a-wav.mp3");
        write(f, DeviceMedia.wav(2000, 440));
        svc.playList(Collections.singletonList(song(f)), 0);
        waitFor(svc::isPlaying, 10000);
        assertTrue(lastDetail(), lastDetail().startsWith("S2"));
        assertEquals(2000, svc.getDuration());
    }

    @Test public void encryptedSongGetsItsGuidanceAndDoesNotPlay() throws Exception {
        File f = new File(DeviceMedia.musicDir(), "locked.ncm");
        write(f, DeviceMedia.wav(1000, 440));
        svc.playList(Collections.singletonList(song(f)), 0);
        idle();
        assertFalse(svc.isPlaying());
        Intent last = events.get(events.size() - 1);
        assertEquals("error", last.getStringExtra("event"));
        assertTrue(last.getStringExtra("detail"), last.getStringExtra("detail").contains("网易云音乐"));
    }

    /** three seconds of SAMPLES as 24-bit samples (more than one 64 KiB read), big- or little-endian */
    private static void samples24(DataOutputStream d, boolean le) throws Exception {
        for (int i = 0; i < 3 * SAMPLES.length; i++) {
            short v = SAMPLES[i % SAMPLES.length];
            if (le) { d.writeByte(0); d.writeByte(v & 0xFF); d.writeByte((v >> 8) & 0xFF); }
            else { d.writeByte((v >> 8) & 0xFF); d.writeByte(v & 0xFF); d.writeByte(0); }
        }
    }

    @Test public void twentyFourBitCafAndAuConvertEverySample() throws Exception {
        ByteArrayOutputStream caf = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(caf);
        c.writeBytes("caff"); c.writeShort(1); c.writeShort(0);
        c.writeBytes("desc"); c.writeLong(32); c.writeLong(Double.doubleToLongBits(8000)); c.writeBytes("lpcm");
        c.writeInt(2); c.writeInt(3); c.writeInt(1); c.writeInt(1); c.writeInt(24);          // little-endian flag
        c.writeBytes("data"); c.writeLong(4 + 3 * SAMPLES.length * 3); c.writeInt(0);
        samples24(c, true);
        File f = new File(DeviceMedia.musicDir(), "tone24.caf");
        write(f, caf.toByteArray());
        svc.playList(Collections.singletonList(song(f)), 0);
        waitFor(svc::isPlaying, 10000);
        assertEquals(3000, svc.getDuration());
        checkWav(new File(app.getCacheDir(), "pcm/" + Math.abs(f.getPath().hashCode()) + ".wav"), 3 * SAMPLES.length);

        ByteArrayOutputStream au = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(au);
        d.writeBytes(".snd"); d.writeInt(24); d.writeInt(3 * SAMPLES.length * 3); d.writeInt(4); d.writeInt(8000); d.writeInt(1);
        samples24(d, false);
        File auFile = new File(app.getCacheDir(), "t24.au"), out = new File(app.getCacheDir(), "au24.wav");
        write(auFile, au.toByteArray());
        assertTrue(PcmTranscode.toWav(auFile, out).ok);
        checkWav(out, 3 * SAMPLES.length);
    }

    @Test public void eightBitAuIsSignedAndAifcFollowsItsCompressionType() throws Exception {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(au);
        d.writeBytes(".snd"); d.writeInt(24); d.writeInt(SAMPLES.length); d.writeInt(2); d.writeInt(8000); d.writeInt(1);
        for (short v : SAMPLES) d.writeByte(v >> 8);
        File auFile = new File(app.getCacheDir(), "t8.au"), out = new File(app.getCacheDir(), "au8.wav");
        write(auFile, au.toByteArray());
        assertTrue(PcmTranscode.toWav(auFile, out).ok);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLES.length; i++) assertEquals((short) (SAMPLES[i] >> 8 << 8), b.getShort(44 + 2 * i));

        File sowt = new File(app.getCacheDir(), "le.aifc"), out2 = new File(app.getCacheDir(), "aifc.wav");
        write(sowt, aiff("sowt"));
        assertTrue(PcmTranscode.toWav(sowt, out2).ok);
        checkWav(out2);
        File fl32 = new File(app.getCacheDir(), "float.aifc");
        write(fl32, aiff("fl32"));
        assertFalse(PcmTranscode.toWav(fl32, new File(app.getCacheDir(), "float.wav")).ok);
    }

    @Test public void auAndCafBecomeWavAndHeadersNameMp4AacAndTak() throws Exception {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(au);
        d.writeBytes(".snd"); d.writeInt(24); d.writeInt(SAMPLES.length * 2); d.writeInt(3); d.writeInt(8000); d.writeInt(1);
        for (short v : SAMPLES) d.writeShort(v);
        File auFile = new File(app.getCacheDir(), "t.au"), out = new File(app.getCacheDir(), "au.wav");
        write(auFile, au.toByteArray());
        assertTrue(PcmTranscode.toWav(auFile, out).ok);
        checkWav(out);

        ByteArrayOutputStream caf = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(caf);
        c.writeBytes("caff"); c.writeShort(1); c.writeShort(0);
        c.writeBytes("desc"); c.writeLong(32); c.writeLong(Double.doubleToLongBits(8000)); c.writeBytes("lpcm");
        c.writeInt(2); c.writeInt(2); c.writeInt(1); c.writeInt(1); c.writeInt(16);          // little-endian flag
        c.writeBytes("data"); c.writeLong(4 + SAMPLES.length * 2); c.writeInt(0);
        for (short v : SAMPLES) { c.writeByte(v & 0xFF); c.writeByte((v >> 8) & 0xFF); }
        File cafFile = new File(app.getCacheDir(), "t.caf"), out2 = new File(app.getCacheDir(), "caf.wav");
        write(cafFile, caf.toByteArray());
        assertTrue(PcmTranscode.toWav(cafFile, out2).ok);
        checkWav(out2);

        File m4a = new File(app.getCacheDir(), "x.m4a");
        write(m4a, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0, 'M', '4', 'A', ' ', 'm', 'p', '4', '2'});
        NicheAudio.Spec spec = NicheAudio.detect(m4a.getPath());
        assertNotNull(spec);
        assertEquals("mp4", spec.key);

        File aac = new File(app.getCacheDir(), "x.aac");                 // ADTS is AAC, not an MPEG audio frame
        write(aac, new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertTrue(NicheAudio.plan(aac.getPath(), false).spec.key.startsWith("aac"));
        File tak = new File(app.getCacheDir(), "x.tak");
        write(tak, new byte[]{'t', 'B', 'a', 'K', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals("tak", com.melvitro.music.util.AudioFormatUtil.detect(tak.getPath()).format);
    }
}
