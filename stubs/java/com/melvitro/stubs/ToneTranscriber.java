/*
 * Stand-in for an OpenAI-style speech-to-text endpoint (stubs/, not part of the app): POST
 * /v1/audio/transcriptions with a multipart "file" (16-bit PCM WAV) and a Bearer key, answering
 * {"text": ...}. Real speech recognition is out of reach here, so it transcribes the small "tone
 * language" that the tests and the start example sing: every syllable is one pitch from PITCHES,
 * read off the audio from the zero crossings of 20 ms windows and kept once it holds for 60 ms;
 * a pause ends a phrase ("，"), the end closes the sentence ("。").
 */
package com.melvitro.stubs;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ToneTranscriber implements StubServer.Handler {
    /** the syllables of the tone language and their pitch in Hz */
    public static final Map<Character, Integer> PITCHES = new LinkedHashMap<>();
    static {
        String s = "天空很蓝我在唱歌";
        int[] hz = {300, 400, 500, 600, 700, 800, 900, 1000};
        for (int i = 0; i < hz.length; i++) PITCHES.put(s.charAt(i), hz[i]);
    }

    /** Serves it on this machine; returns the endpoint for Settings' recognition row. */
    public static String install(StubServer s) {
        s.handle("127.0.0.1/v1", new ToneTranscriber());
        return s.url("/v1/audio/transcriptions");
    }

    /**
     * 8 kHz PCM of a text in the tone language: a second of silence around it, 250 ms a syllable
     * (quieter as the pitch rises, as a voice is), 600 ms of silence for any other character.
     */
    public static short[] sing(String text) {
        int rate = 8000;
        java.util.List<Short> out = new java.util.ArrayList<>();
        for (char c : (" " + text + " ").toCharArray()) {
            Integer hz = PITCHES.get(c);
            int n = rate * (hz == null ? (c == ' ' ? 1000 : 600) : 250) / 1000;
            for (int i = 0; i < n; i++)
                out.add((short) (hz == null ? 0 : 12000.0 * 300 / hz * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        short[] pcm = new short[out.size()];
        for (int i = 0; i < pcm.length; i++) pcm[i] = out.get(i);
        return pcm;
    }

    @Override public StubServer.Response handle(StubServer.Request r) throws Exception {
        if (!r.path.endsWith("/audio/transcriptions")) return StubServer.Response.of(404, "application/json", "{\"error\":\"no such endpoint\"}");
        String auth = r.headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Bearer ") || auth.length() < 10) return StubServer.Response.of(401, "application/json", "{\"error\":\"invalid key\"}");
        byte[] wav = filePart(r);
        if (wav == null || wav.length < 44) return StubServer.Response.of(400, "application/json", "{\"error\":\"no audio\"}");
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = b.getInt(24);
        int n = (wav.length - 44) / 2, win = rate / 50;
        double peak = 1;
        for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(b.getShort(44 + 2 * i)));
        StringBuilder text = new StringBuilder();
        char last = 0, cand = 0;
        int quiet = 0, held = 0;
        for (int w = 0; w + win <= n; w += win) {
            double e = 0;
            int crossings = 0;
            double first = -1, lastCross = -1;
            for (int i = w; i < w + win; i++) {
                short v = b.getShort(44 + 2 * i);
                e += v * (double) v;
                short p = b.getShort(42 + 2 * i);
                if (i > w && (v >= 0) != (p >= 0)) {
                    double at = i - 1 + (double) p / (p - v);        // where the wave crosses zero
                    if (first < 0) first = at;
                    lastCross = at;
                    crossings++;
                }
            }
            if (Math.sqrt(e / win) < peak * 0.1 || crossings < 3) {   // a pause
                if (++quiet == 10 && text.length() > 0 && text.charAt(text.length() - 1) != '，') text.append('，');
                last = 0;
                cand = 0;
                continue;
            }
            quiet = 0;
            double hz = (crossings - 1) / 2.0 / ((lastCross - first) / rate);
            char best = 0;
            double d = Double.MAX_VALUE;
            for (Map.Entry<Character, Integer> p : PITCHES.entrySet())
                if (Math.abs(p.getValue() - hz) < d) { d = Math.abs(p.getValue() - hz); best = p.getKey(); }
            held = best == cand ? held + 1 : 1;
            cand = best;
            if (held == 3 && best != last) { text.append(best); last = best; }
        }
        String t = text.toString().replaceAll("，$", "");
        return StubServer.Response.json(new JSONObject().put("text", t.isEmpty() ? "" : t + "。").toString());
    }

    /** the bytes of the multipart part named "file" */
    private static byte[] filePart(StubServer.Request r) {
        String type = r.headers.getOrDefault("content-type", "");
        int bi = type.indexOf("boundary=");
        if (bi < 0) return null;
        byte[] delim = ("--" + type.substring(bi + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String d = new String(delim, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(d))) {
            if (!part.contains("name=\"file\"")) continue;
            int start = part.indexOf("\r\n\r\n") + 4;
            int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
            return part.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
