/*
 * Stand-ins for the places the player finds lyrics and credits (stubs/, not part of the app),
 * all answering from stubs/data/lyrics.json, each only for the songs it "knows":
 *  - LRCLIB (lrclib.net): /api/get by artist and track, /api/search by words;
 *  - a self-hosted lyric server (Settings' lyric-server row points at http://127.0.0.1:PORT/lyric);
 *  - one search engine's result page (www.baidu.com/s) linking to a lyric site's page
 *    (www.lrcgc.com), which carries the LRC text in its HTML;
 *  - MusicBrainz recording search with work and artist relations, for the credits.
 */
package com.melvitro.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LyricSites implements StubServer.Handler {
    private final JSONArray songs;

    private LyricSites() throws Exception {
        songs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/lyrics.json")), "UTF-8")).getJSONArray("songs");
    }

    /** Serves every one of them; returns the lyric server's address for Settings. */
    public static String install(StubServer s) throws Exception {
        LyricSites l = new LyricSites();
        for (String h : new String[]{"lrclib.net", "www.baidu.com", "www.lrcgc.com", "musicbrainz.org", "127.0.0.1/lyric"}) s.handle(h, l);
        return s.url("/lyric");
    }

    private List<JSONObject> known(String service, String... words) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) {
            JSONObject s = songs.getJSONObject(i);
            if (!s.getJSONArray("known").toString().contains("\"" + service + "\"")) continue;
            String hay = (s.getString("title") + " " + s.getString("artist")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) for (String x : w.toLowerCase(Locale.ROOT).split("[\\s+\"]+"))
                if (!x.isEmpty() && !x.equals("and") && !x.endsWith(":") && !hay.contains(x.replaceAll("^(recording|artist):", ""))) all = false;
            if (all) out.add(s);
        }
        return out;
    }

    private static JSONObject lrclib(JSONObject s) throws Exception {
        return new JSONObject().put("id", s.getString("id")).put("trackName", s.getString("title"))
                .put("artistName", s.getString("artist")).put("duration", s.getInt("duration"))
                .put("syncedLyrics", s.getString("lrc")).put("plainLyrics", s.getString("lrc").replaceAll("\\[[^]]*]", ""));
    }

    @Override public StubServer.Response handle(StubServer.Request r) throws Exception {
        switch (r.host) {
            case "lrclib.net":
                if (r.path.equals("/api/get")) {
                    for (JSONObject s : known("lrclib", r.param("track_name"), r.param("artist_name")))
                        if (s.getString("title").equalsIgnoreCase(r.param("track_name")))
                            return StubServer.Response.json(lrclib(s).toString());
                    return StubServer.Response.of(404, "application/json", "{\"code\":404,\"name\":\"TrackNotFound\"}");
                }
                JSONArray hits = new JSONArray();
                for (JSONObject s : known("lrclib", r.param("q") == null ? "" : r.param("q"))) hits.put(lrclib(s));
                return StubServer.Response.json(hits.toString());
            case "www.baidu.com": {
                StringBuilder html = new StringBuilder("<html><body>");
                for (JSONObject s : known("site", r.param("wd") == null ? "" : r.param("wd").replace("歌词", "")))
                    html.append("<h3><a href=\"https://www.lrcgc.com/lyric-").append(s.getString("id")).append(".html\">")
                        .append(s.getString("title")).append(" 歌词</a></h3>");
                return StubServer.Response.of(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
            }
            case "www.lrcgc.com":
                for (JSONObject s : known("site"))
                    if (r.path.equals("/lyric-" + s.getString("id") + ".html"))
                        return StubServer.Response.of(200, "text/html; charset=utf-8", "<html><body><h1>" + s.getString("title")
                                + "</h1><pre class=\"lrc\">\n" + s.getString("lrc") + "\n</pre></body></html>");
                return StubServer.Response.of(404, "text/html", "<html>404</html>");
            case "musicbrainz.org":
                return musicbrainz(r.param("query") == null ? "" : r.param("query"));
            default: {
                List<JSONObject> m = known("server", r.param("title"), r.param("artist"));
                if (m.isEmpty()) return StubServer.Response.of(404, "application/json", "{\"error\":\"not found\"}");
                return StubServer.Response.json(new JSONObject().put("lyric", m.get(0).getString("lrc")).toString());
            }
        }
    }

    private StubServer.Response musicbrainz(String query) throws Exception {
        JSONArray recs = new JSONArray();
        for (JSONObject s : known("musicbrainz", query)) {
            JSONObject c = s.getJSONObject("credits");
            JSONArray workRel = new JSONArray(), recRel = new JSONArray();
            for (String role : new String[]{"composer", "lyricist"})
                if (c.has(role)) workRel.put(new JSONObject().put("type", role).put("artist", new JSONObject().put("name", c.getString(role))));
            if (c.has("producer")) recRel.put(new JSONObject().put("type", "producer").put("artist", new JSONObject().put("name", c.getString("producer"))));
            recs.put(new JSONObject().put("title", s.getString("title")).put("first-release-date", s.optString("year") + "-05-01")
                    .put("artist-credit", new JSONArray().put(new JSONObject().put("name", s.getString("artist"))))
                    .put("artist-relation-list", recRel)
                    .put("work-relation-list", new JSONArray().put(new JSONObject().put("work",
                            new JSONObject().put("title", s.getString("title")).put("artist-relation-list", workRel)))));
        }
        return StubServer.Response.json(new JSONObject().put("count", recs.length()).put("recordings", recs).toString());
    }
}
