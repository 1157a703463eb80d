/*
 * Matches a song's artist, title and album against a fixed table of artist names and draws a
 * seeded geometric emblem bitmap for the match. eggs() lazily turns each table row into an Egg
 * with a seed whose drawing parameters differ from every earlier row's where the retries allow.
 * lookup() returns the first Egg in table order that matches. create() turns an Egg's seed into a
 * bitmap through drawEgg() and keeps the result in a small shared cache. The same name pair and
 * position always give the same seed, so the picture for an artist stays the same across runs.
 */
package com.melvitro.music.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.melvitro.music.model.Song;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ArtistEggEngine {

    /**
     * Each row is {native name, Latin name}; the row position also feeds the seed, so reordering
     * rows changes the pictures.
     */
    private static final String[][] ARTISTS = new String[][]{
            {"华晨宇", "HUA CHENYU"}, {"周杰伦", "JAY CHOU"}, {"陈奕迅", "EASON CHAN"}, {"林俊杰", "JJ LIN"}, {"薛之谦", "JOKER XUE"},
            {"邓紫棋", "G.E.M."}, {"张碧晨", "DIAMOND"}, {"毛不易", "MAO BUYI"}, {"李荣浩", "RONGHAO LI"}, {"许嵩", "VAE"},
            {"汪苏泷", "SILENCE"}, {"徐良", "LIANG XU"}, {"周深", "ZHOU SHEN"}, {"王一博", "YIBO"}, {"肖战", "XIAO ZHAN"},
            {"张艺兴", "LAY"}, {"王俊凯", "KARRY"}, {"王源", "ROY"}, {"易烊千玺", "JACKSON"}, {"蔡徐坤", "KUN"},
            {"五月天", "MAYDAY"}, {"Beyond", "BEYOND"}, {"张国荣", "LESLIE"}, {"邓丽君", "TERESA TENG"}, {"王菲", "FAYE WONG"},
            {"那英", "NA YING"}, {"孙燕姿", "STEFANIE SUN"}, {"蔡依林", "JOLIN TSAI"}, {"张惠妹", "A-MEI"}, {"林忆莲", "SANDY LAM"},
            {"莫文蔚", "KAREN MOK"}, {"刘若英", "RENE LIU"}, {"梁静茹", "FISH LEONG"}, {"田馥甄", "HEBE"}, {"苏打绿", "SODAGREEN"},
            {"逃跑计划", "ESCAPE PLAN"}, {"痛仰", "TONG YANG"}, {"万能青年旅店", "OMNIPOTENT YOUTH"}, {"朴树", "PU SHU"}, {"许巍", "XU WEI"},
            {"赵雷", "ZHAO LEI"}, {"李志", "LI ZHI"}, {"陈粒", "CHEN LI"}, {"房东的猫", "LANDLORD'S CAT"}, {"凤凰传奇", "PHOENIX LEGEND"},
            {"刀郎", "DAO LANG"}, {"Taylor Swift", "TAYLOR SWIFT"}, {"Adele", "ADELE"}, {"Ed Sheeran", "ED SHEERAN"}, {"Bruno Mars", "BRUNO MARS"},
            {"Eminem", "EMINEM"}, {"Linkin Park", "LINKIN PARK"}, {"Coldplay", "COLDPLAY"}, {"Imagine Dragons", "IMAGINE DRAGONS"},
            {"Billie Eilish", "BILLIE EILISH"}, {"Dua Lipa", "DUA LIPA"}, {"The Weeknd", "THE WEEKND"}, {"Justin Bieber", "JUSTIN BIEBER"},
            {"周兴才让", "ZHOU XING"}, {"海来阿木", "HAILAI AMU"}, {"李佳薇", "JESS LEE"}, {"李宇春", "CHRIS LEE"}, {"谭维维", "TAN WEIWEI"},
            {"袁娅维", "TIA RAY"}, {"郁可唯", "YU KEWEI"}, {"吉克隽逸", "JIKE JUNYI"}, {"黄龄", "HUANG LING"}, {"金玟岐", "JIN WENQI"},
            {"黄霄云", "HUANG XIAOYUN"}, {"姚晓棠", "YAO XIAOTANG"}, {"希林娜依高", "SHIRINAYI GAO"}, {"任然", "REN RAN"}, {"蔡健雅", "TANYA CHUA"},
            {"杨丞琳", "RAINIE YANG"}, {"张靓颖", "JANE ZHANG"}, {"任贤齐", "RICHIE JEN"}, {"胡彦斌", "HU YANBIN"}, {"隔壁老樊", "GEBI LAOFAN"},
            {"陈鸿宇", "CHEN HONGYU"}, {"花粥", "HUA ZHOU"}, {"王靖雯", "WANG JINGWEN"}
    };

    /**
     * One table row plus its position and its drawing seed; only the seed affects create().
     */
    public static class Egg {
        public String cn;
        public String en;
        public int index;
        public long seed;
        Egg(String cn, String en, int index, long seed) { this.cn = cn; this.en = en; this.index = index; this.seed = seed; }
    }

    /**
     * Built once on first use under the class lock held by eggs(), then shared.
     */
    private static Egg[] EGGS = null;

    /**
     * For each row, up to 64 salted seeds are tried. If all 64 give a signature already taken, the
     * last seed is kept anyway, so two rows can then draw the same outline, ornaments, count and
     * frame.
     */
    private static synchronized Egg[] eggs() {
        if (EGGS != null) return EGGS;
        Egg[] out = new Egg[ARTISTS.length];
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < ARTISTS.length; i++) {
            String cn = ARTISTS[i][0], en = ARTISTS[i][1];
            long base = 0;
            String sig = null;
            // Retry with a salted seed until the shape signature differs from all earlier ones
            for (int t = 0; t < 64; t++) {
                base = seedOf(cn + "|" + en + "#" + i + "@" + t);
                sig = shapeSig(base);
                if (!seen.contains(sig)) { seen.add(sig); break; }
            }
            out[i] = new Egg(cn, en, i, base);
        }
        EGGS = out;
        return out;
    }

    /**
     * Packs the same four seed fields drawEgg() reads (shape, ornament, count minus 3, frame) into
     * a string. Hue is left out, so two eggs that differ only in colour count as duplicates. There
     * are 6*5*8*3 = 720 combinations.
     */
    private static String shapeSig(long s) {
        return ((s >> 3) % 6) + ":" + ((s >> 9) % 5) + ":" + ((s >> 15) % 8) + ":" + ((s >> 21) % 3);
    }

    /**
     * Returns null for a null song, for no match, or when anything in the matching throws.
     */
    public static Egg lookup(Song song) {
        if (song == null) return null;
        try {
            String src = (safe(song.displayArtist()) + " " + safe(song.displayTitle()) + " " + safe(song.album))
                    .toLowerCase(Locale.US);
            // The artist field is lower-cased, stripped of spaces and split on ',', '/', '&', ';'
            // or '、'. For example "Jay Chou, JJ Lin" becomes ["jaychou", "jjlin"].
            java.util.List<String> artistNames = Arrays.asList(safe(song.displayArtist())
                    .toLowerCase(Locale.US).replace(" ", "").split("[,/&;、]"));
            for (Egg e : eggs()) {
                // A Chinese name may stand anywhere in artist, title or album. A Latin one is left
                // to the whole-name check below.
                if (!e.cn.matches("[\\x00-\\x7F]+") && src.contains(e.cn.toLowerCase(Locale.US))) return e;
                // Spaces are stripped on both sides, so "linkinpark" still matches. English names
                // must equal one whole credited artist name. English names shorter than 4
                // characters after stripping are never matched.
                String en = e.en.toLowerCase(Locale.US).replace(" ", "");
                // Short Latin names such as "LAY", "ROY" or "VAE" fall below the 4-character
                // floor, so those rows can only match through their native name.
                if (en.length() >= 4 && artistNames.contains(en)) return e;
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Shared across threads and guarded by its own monitor; keys combine seed, clamped size and
     * alpha.
     */
    private static final Map<String, Bitmap> EGG_CACHE = new HashMap<>();
    private static final int EGG_CACHE_MAX = 24;

    /**
     * Sizes of zero or less become 128 and sizes above 512 become 512. A null egg uses the seed of
     * "MUSIC". The lock is released while drawing, so two threads may draw the same key, and the
     * later put wins. A failed draw returns null and is not cached, so the next call tries again.
     */
    public static Bitmap create(Egg egg, int sizePx, int alpha) {
        if (sizePx <= 0) sizePx = 128;
        if (sizePx > 512) sizePx = 512;
        long seed = egg != null ? egg.seed : seedOf("MUSIC");
        String key = seed + "|" + sizePx + "|" + alpha;
        synchronized (EGG_CACHE) {
            Bitmap cached = EGG_CACHE.get(key);
            // A cached bitmap that a caller has recycled is dropped here and redrawn below.
            if (cached != null && !cached.isRecycled()) return cached;
            if (cached != null) EGG_CACHE.remove(key);
        }
        Bitmap b = null;
        try {
            b = drawEgg(seed, sizePx, alpha);
        } catch (Throwable t) { b = null; }
        if (b != null) {
            synchronized (EGG_CACHE) {
                // When the cache holds 24 entries it is emptied whole instead of evicting one,
                // then refilled.
                if (EGG_CACHE.size() >= EGG_CACHE_MAX) EGG_CACHE.clear();
                EGG_CACHE.put(key, b);
            }
        }
        return b;
    }

    public static void clearCache() {
        synchronized (EGG_CACHE) { EGG_CACHE.clear(); }
    }

    private static Bitmap drawEgg(long seed, int size, int alpha) {
        try {
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            float cx = size / 2f, cy = size / 2f;
            // The outline radius is 44% of the size. At size 128: cx = cy = 64 and R = 64 - 7.68 =
            // 56.32.
            float R = size / 2f - size * 0.06f;

            // Bits from the seed's low end pick each feature. Hue reads above bit 7 and overlaps
            // the other fields, and it is normalised to 0..359 in case the seed is negative.
            int hue = (int) ((seed >> 7) % 360);
            if (hue < 0) hue += 360;
            int shape = (int) ((seed >> 3) % 6);
            int ornament = (int) ((seed >> 9) % 5);
            // This gives 3 to 10 ornaments placed evenly around the centre.
            int count = 3 + (int) ((seed >> 15) % 8);
            int frame = (int) ((seed >> 21) % 3);

            // Alpha is clamped to 0..255. The second colour uses 55% of it, truncated: 170 gives
            // a2 = 93. Its hue is turned 40 degrees further.
            int a1 = alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha);
            int a2 = (int) (a1 * 0.55f);
            if (a2 < 0) a2 = 0; if (a2 > 255) a2 = 255;
            int colA = Color.HSVToColor(a1, new float[]{hue, 0.85f, 1f});
            int colB = Color.HSVToColor(a2, new float[]{(hue + 40) % 360, 0.7f, 1f});

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(size * 0.028f);
            // The outline stroke fades diagonally from colA at the top-left to colB at the
            // bottom-right.
            p.setShader(new LinearGradient(0, 0, size, size, colA, colB, Shader.TileMode.CLAMP));

            c.save();

            // Frame 0 draws no ring, frame 1 draws one ring at 47% of the size, and frame 2 adds a
            // second ring at 42%.
            if (frame == 1) {
                Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
                fp.setStyle(Paint.Style.STROKE);
                fp.setStrokeWidth(size * 0.012f);
                fp.setColor(colB);
                c.drawCircle(cx, cy, size * 0.47f, fp);
            } else if (frame == 2) {
                Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
                fp.setStyle(Paint.Style.STROKE);
                fp.setStrokeWidth(size * 0.012f);
                fp.setColor(colB);
                c.drawCircle(cx, cy, size * 0.47f, fp);
                c.drawCircle(cx, cy, size * 0.42f, fp);
            }

            switch (shape) {
                case 0: c.drawCircle(cx, cy, R, p); break;
                case 1: c.drawPath(tri(cx, cy, R, true), p); break;
                case 2: c.drawPath(tri(cx, cy, R, false), p); break;
                case 3: c.drawPath(diamond(cx, cy, R), p); break;
                case 4: c.drawPath(poly(cx, cy, R, 6, 90f), p); break;
                default: c.drawPath(poly(cx, cy, R, 8, 22f), p); break;
            }

            Paint o = new Paint(Paint.ANTI_ALIAS_FLAG);
            o.setStyle(Paint.Style.STROKE);
            o.setStrokeWidth(size * 0.02f);
            o.setColor(colA);
            // Each pass draws one ornament aimed straight up from the centre and then rotates it.
            // With count 4 the turns are 0, 90, 180 and 270 degrees. The save/restore pair stops
            // rotations from piling up.
            for (int i = 0; i < count; i++) {
                c.save();
                c.rotate(360f / count * i, cx, cy);
                switch (ornament) {
                    case 0: c.drawLine(cx, cy - R * 0.25f, cx, cy - R * 0.82f, o); break;
                    case 1: c.drawArc(cx - R * 0.7f, cy - R * 0.7f, cx + R * 0.7f, cy + R * 0.7f, -70f, 50f, false, o); break;
                    case 2: c.drawCircle(cx, cy - R * 0.62f, size * 0.022f, o); break;
                    case 3: c.drawLine(cx - size * 0.035f, cy - R * 0.60f, cx + size * 0.035f, cy - R * 0.60f, o); break;
                    default:
                        c.drawArc(cx - R * 0.5f, cy - R * 0.5f, cx + R * 0.5f, cy + R * 0.5f, -60f, 40f, false, o);
                        c.drawArc(cx - R * 0.85f, cy - R * 0.85f, cx + R * 0.85f, cy + R * 0.85f, -40f, 30f, false, o);
                        break;
                }
                c.restore();
            }

            Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
            g.setStyle(Paint.Style.FILL);
            g.setShader(new RadialGradient(cx, cy, R * 0.3f, colA, colB, Shader.TileMode.CLAMP));
            // A small centre dot whose radial gradient spans 30% of R, so only the inner colour
            // range shows on the dot.
            c.drawCircle(cx, cy, size * 0.035f, g);

            c.restore();
            return bmp;
        } catch (Throwable t) { return null; }
    }

    public static int defaultAlpha() { return 170; }

    /**
     * The vertices sit at -90, 30 and 150 degrees. With up the first vertex is at the top (y = cy
     * - R). Otherwise s flips every y, so it points down.
     */
    private static Path tri(float cx, float cy, float R, boolean up) {
        Path p = new Path();
        float s = up ? 1f : -1f;
        for (int i = 0; i < 3; i++) {
            double ang = Math.toRadians(-90 + i * 120);
            float x = cx + (float) (R * Math.cos(ang));
            float y = cy + s * (float) (R * Math.sin(ang));
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    /**
     * The width is 72% of the height.
     */
    private static Path diamond(float cx, float cy, float R) {
        Path p = new Path();
        p.moveTo(cx, cy - R);
        p.lineTo(cx + R * 0.72f, cy);
        p.lineTo(cx, cy + R);
        p.lineTo(cx - R * 0.72f, cy);
        p.close();
        return p;
    }

    /**
     * Angles follow screen coordinates with y pointing down, so the hexagon's 90-degree start puts
     * a vertex at the bottom.
     */
    private static Path poly(float cx, float cy, float R, int sides, float rot) {
        Path p = new Path();
        for (int i = 0; i < sides; i++) {
            double ang = Math.toRadians(rot + 360.0 / sides * i);
            float x = cx + (float) (R * Math.cos(ang));
            float y = cy + (float) (R * Math.sin(ang));
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    // FNV-1a style hash on 64-bit arithmetic
    static long seedOf(String s) {
        // The 32-bit offset and prime run on a long and overflow freely. Each step hashes one
        // UTF-16 char. The absolute value is taken at the end.
        long h = 2166136261L;
        for (int i = 0; i < s.length(); i++) h = (h ^ s.charAt(i)) * 16777619L;
        return Math.abs(h);
    }

    private static String safe(String s) { return s == null ? "" : s; }

    public static int count() { return ARTISTS.length; }
}
