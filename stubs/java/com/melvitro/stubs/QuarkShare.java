/*
 * Stand-in for the Quark netdisk share that the update check scans (stubs/, not part of the app):
 * the share API on drive.quark.cn (token, detail, download), the public share page on
 * pan.quark.cn and the download host. The share lists the files kept in stubs/data/netdisk/ in
 * one folder and serves them; a token is only good for the share it was asked for.
 */
package com.melvitro.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class QuarkShare implements StubServer.Handler {
    static final String SHARE = "d9530d492c8d", DL_HOST = "dl-pc-zb.drive.quark.cn";
    private final File dir = new File("stubs/data/netdisk");
    private final Set<String> tokens = new HashSet<>();

    public static void install(StubServer s) {
        QuarkShare q = new QuarkShare();
        for (String h : new String[]{"drive.quark.cn", "pan.quark.cn", DL_HOST}) s.handle(h, q);
    }

    private File[] files() {
        File[] f = dir.listFiles(File::isFile);
        Arrays.sort(f);
        return f;
    }

    private static String fid(File f) { return Integer.toHexString(f.getName().hashCode()); }

    @Override public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        if (r.host.equals(DL_HOST)) {
            for (File f : files()) if (r.path.equals("/file/" + fid(f))) {
                StubServer.Response out = new StubServer.Response();
                out.type = "application/zip";
                out.body = Files.readAllBytes(f.toPath());
                return out;
            }
            return StubServer.Response.of(404, "text/plain", "no such file");
        }
        if (r.host.equals("pan.quark.cn")) {
            if (!r.path.equals("/s/" + SHARE)) return StubServer.Response.of(404, "text/html", "<html>分享不存在</html>");
            StringBuilder html = new StringBuilder("<html><body><h1>TRMusic</h1><ul>");
            for (File f : files()) html.append("<li>").append(f.getName()).append("</li>");
            return StubServer.Response.of(200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
        }
        String op = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (op.equals("token")) {
            if (!SHARE.equals(new JSONObject(r.text()).optString("pwd_id"))) return fail(404, "分享不存在");
            String t = UUID.randomUUID().toString();
            tokens.add(t);
            return StubServer.Response.json(new JSONObject().put("status", 200).put("data", new JSONObject().put("stoken", t)).toString());
        }
        if (op.equals("detail")) {
            if (!tokens.contains(r.param("stoken")) || !SHARE.equals(r.param("pwd_id"))) return fail(401, "stoken 无效");
            JSONArray list = new JSONArray();
            if ("0".equals(r.param("pdir_fid")))
                for (File f : files()) list.put(new JSONObject().put("file_name", f.getName()).put("fid", fid(f)).put("dir", false).put("size", f.length()));
            return StubServer.Response.json(new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)).toString());
        }
        if (op.equals("download")) {
            JSONObject in = new JSONObject(r.text());
            if (!tokens.contains(in.optString("stoken"))) return fail(401, "stoken 无效");
            JSONArray out = new JSONArray(), fids = in.getJSONArray("fids");
            for (int i = 0; i < fids.length(); i++)
                for (File f : files()) if (fid(f).equals(fids.getString(i)))
                    out.put(new JSONObject().put("fid", fid(f)).put("file_name", f.getName()).put("download_url", "https://" + DL_HOST + "/file/" + fid(f)));
            return StubServer.Response.json(new JSONObject().put("status", 200).put("data", out).toString());
        }
        return fail(404, "unknown api");
    }

    private static StubServer.Response fail(int code, String why) throws Exception {
        StubServer.Response r = StubServer.Response.json(new JSONObject().put("status", code).put("message", why).toString());
        r.code = code;
        return r;
    }
}
