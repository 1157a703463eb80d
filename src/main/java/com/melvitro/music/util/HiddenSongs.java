package com.melvitro.music.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * "隐藏歌曲" 的本地存储。
 *
 * <p>以 id 为键，存在 SharedPreferences 里，用 SEP 分隔。</p>
 */
public class HiddenSongs {
    private static final String KEY = "hidden_songs";
    private static final String SEP = "\u0001";

    public static Set<String> all(Context ctx) {
        Set<String> out = new HashSet<>();
        if (ctx == null) return out;
        SharedPreferences sp = ctx.getSharedPreferences("music_prefs", 0);
        String v = sp.getString(KEY, "");
        if (v == null || v.isEmpty()) return out;
        out.addAll(Arrays.asList(v.split(SEP)));
        return out;
    }

    public static boolean isHidden(Context ctx, String id) {
        if (ctx == null || id == null) return false;
        return all(ctx).contains(id);
    }

    public static void hide(Context ctx, String id) {
        if (ctx == null || id == null) return;
        Set<String> s = all(ctx);
        s.add(id);
        save(ctx, s);
    }

    public static void unhide(Context ctx, String id) {
        if (ctx == null || id == null) return;
        Set<String> s = all(ctx);
        s.remove(id);
        save(ctx, s);
    }

    public static void clearAll(Context ctx) {
        if (ctx == null) return;
        save(ctx, new HashSet<String>());
    }

    public static int count(Context ctx) { return all(ctx).size(); }

    private static void save(Context ctx, Set<String> s) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String id : s) {
            if (id == null || id.isEmpty()) continue;
            if (!first) sb.append(SEP);
            sb.append(id);
            first = false;
        }
        ctx.getSharedPreferences("music_prefs", 0)
                .edit().putString(KEY, sb.toString()).apply();
    }
}
