/*
 * Stand-in for the online music sources of the search, the covers and the artist photos (stubs/,
 * not part of the app): iTunes search (songs and artists, with 30-second previews and artwork) and
 * Internet Archive's advanced search, both searching the small catalogue in
 * stubs/data/catalogue.json by the words of the query. Previews are WAV tones made per track,
 * artwork is a square PNG of the requested size in a colour made from the track.
 */
package com.melvitro.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.imageio.ImageIO;

public final class MusicCatalogue implements StubServer.Handler {
    static final String AUDIO_HOST = "audio-ssl.itunes.apple.com", ART_HOST = "is1-ssl.mzstatic.com";
    private final JSONObject data;

    private MusicCatalogue() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/catalogue.json")), "UTF-8"));
    }

    public static MusicCatalogue install(StubServer s) throws Exception {
        MusicCatalogue c = new MusicCatalogue();
        for (String h : new String[]{"itunes.apple.com", "archive.org", AUDIO_HOST, ART_HOST}) s.handle(h, c);
        return c;
    }

    /** the preview URL of a catalogue track (what the search hands out for it) */
    public static String previewUrl(String id) { return "https://" + AUDIO_HOST + "/preview/" + id + ".wav"; }

    private static boolean matches(String query, String... fields) {
        String hay = String.join(" ", fields).toLowerCase(Locale.ROOT);
        for (String w : query.toLowerCase(Locale.ROOT).split("[\\s+]+"))
            if (!w.isEmpty() && !w.equals("and") && !w.startsWith("mediatype:") && !hay.contains(w)) return false;
        return true;
    }

    private JSONObject track(String id) throws Exception {
        JSONArray t = data.getJSONArray("tracks");
        for (int i = 0; i < t.length(); i++) if (t.getJSONObject(i).getString("id").equals(id)) return t.getJSONObject(i);
        return null;
    }

    @Override public StubServer.Response handle(StubServer.Request r) throws Exception {
        switch (r.host) {
            case "itunes.apple.com": return itunes(r);
            case "archive.org": return archive(r);
            case AUDIO_HOST: {
                JSONObject t = track(r.path.replaceAll(".*/|\\.wav$", ""));
                if (t == null) return StubServer.Response.of(404, "text/plain", "no such preview");
                StubServer.Response a = new StubServer.Response();
                a.type = "audio/wav";
                a.body = DeviceMedia.wav(t.getInt("seconds") * 1000, 300 + Integer.parseInt(t.getString("id")) % 500);
                return a;
            }
            default: return art(r);
        }
    }

    private StubServer.Response itunes(StubServer.Request r) throws Exception {
        if (!r.path.equals("/search")) return StubServer.Response.of(404, "text/plain", "not found");
        String term = r.param("term") == null ? "" : r.param("term");
        int limit = r.param("limit") == null ? 50 : Integer.parseInt(r.param("limit"));
        boolean artists = "musicArtist".equals(r.param("entity"));
        JSONArray out = new JSONArray();
        JSONArray t = data.getJSONArray("tracks");
        for (int i = 0; i < t.length() && out.length() < limit; i++) {
            JSONObject x = t.getJSONObject(i);
            String id = x.getString("id");
            String art = "https://" + ART_HOST + "/image/thumb/" + id + "/100x100bb.png";
            if (artists) {
                if (matches(term, x.getString("artist")))
                    out.put(new JSONObject().put("artistName", x.getString("artist")).put("artworkUrl100", art));
                continue;
            }
            if (!matches(term, x.getString("title"), x.getString("artist"), x.getString("album"))) continue;
            out.put(new JSONObject().put("trackName", x.getString("title")).put("artistName", x.getString("artist"))
                    .put("collectionName", x.getString("album")).put("releaseDate", x.getString("year") + "-01-01T00:00:00Z")
                    .put("artworkUrl100", art).put("previewUrl", previewUrl(id))
                    .put("trackViewUrl", "https://music.apple.com/song/" + id));
        }
        return StubServer.Response.json(new JSONObject().put("resultCount", out.length()).put("results", out).toString());
    }

    private StubServer.Response archive(StubServer.Request r) throws Exception {
        if (!r.path.equals("/advancedsearch.php")) return StubServer.Response.of(404, "text/plain", "not found");
        String q = r.param("q") == null ? "" : r.param("q");
        int rows = r.param("rows") == null ? 50 : Integer.parseInt(r.param("rows"));
        JSONArray docs = new JSONArray();
        JSONArray a = data.getJSONArray("archive");
        for (int i = 0; i < a.length() && docs.length() < rows; i++) {
            JSONObject d = a.getJSONObject(i);
            if (matches(q, d.getString("title"), d.getString("creator"))) docs.put(d);
        }
        return StubServer.Response.json(new JSONObject().put("response",
                new JSONObject().put("numFound", docs.length()).put("docs", docs)).toString());
    }

    /** /image/thumb/<id>/<w>x<h>bb.png: a square of the track's colour at the requested size */
    private StubServer.Response art(StubServer.Request r) throws Exception {
        String[] p = r.path.split("/");
        if (p.length < 5) return StubServer.Response.of(404, "text/plain", "not found");
        int size = Integer.parseInt(p[4].replaceAll("x.*", ""));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((p[3].hashCode() % 360) / 360f, 0.6f, 0.8f)));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        StubServer.Response out = new StubServer.Response();
        out.type = "image/png";
        out.body = b.toByteArray();
        return out;
    }
}
