/*
 * Stand-in for a self-hosted comment service (stubs/, not part of the app): Settings' comment-API
 * row points at http://127.0.0.1:PORT/, and the app asks <address>/comment?key=<title artist>&count=N.
 * It answers with the comments kept in stubs/data/comments.json for the songs whose title the key
 * names, most liked first, at most count.
 */
package com.melvitro.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class CommentApi implements StubServer.Handler {
    private final JSONArray songs;

    public CommentApi() throws Exception {
        songs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/comments.json")), "UTF-8"))
                .getJSONArray("songs");
    }

    /** Serves it at http://127.0.0.1:PORT/ and returns that address. */
    public static String install(StubServer s) throws Exception {
        s.handle("127.0.0.1/comment", new CommentApi());
        return s.url("/");
    }

    @Override public StubServer.Response handle(StubServer.Request r) throws Exception {
        String key = r.param("key") == null ? "" : r.param("key").toLowerCase();
        int count = r.param("count") == null ? 30 : Integer.parseInt(r.param("count"));
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) {
            JSONObject s = songs.getJSONObject(i);
            if (!key.contains(s.getString("title").toLowerCase())) continue;
            JSONArray cs = s.getJSONArray("comments");
            for (int j = 0; j < cs.length(); j++) hits.add(cs.getJSONObject(j));
        }
        hits.sort((a, b) -> b.optInt("likedCount") - a.optInt("likedCount"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(count, hits.size()); i++) out.put(hits.get(i));
        return StubServer.Response.json(new JSONObject().put("comments", out).toString());
    }
}
