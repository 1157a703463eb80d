/*
 * Picks a typeface for each language slot (0 to 4). It scans /system/fonts once for the first
 * loadable file in that slot's candidate list, caches each hit in a five-entry array, and falls
 * back to a generic family when nothing loads. main resolves the cached or fallback face, and sub
 * derives a secondary face from it. locale, letterSpacing, lineHeightFactor and style supply
 * per-slot text settings, and apply pushes face, locale and spacing onto a Paint. The scan runs
 * lazily on the first main or describe call and is never repeated, so font files added later are
 * not seen.
 */
package com.melvitro.music.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * 字体管理器 (多语言)
 *
 * 按语言选择字体：中文用 Noto Sans CJK 等、蒙文用蒙文字体、英文用 Roboto 等。
 * 在 /system/fonts 里按候选列表挑选存在的文件加载，找不到就降级系统字体。零资产依赖。
 */
public class FontManager {

    private static final String TAG = "FontManager";
    private static final String SYS_FONT_DIR = "/system/fonts";

    public static final int LANG_ZH_CN = 0;
    public static final int LANG_ZH_TW = 1;
    public static final int LANG_EN = 2;
    public static final int LANG_MN = 3;
    public static final int LANG_ZH_HK = 4;

    /**
     * The row index equals the LANG_* slot. Each row is tried in order, and the first file that
     * exists, is non-empty and loads wins, so position sets priority. A collection file listed in
     * several rows can end up loaded separately for each of those slots.
     */
    private static final String[][] FONT_CANDIDATES = {
        { "NotoSansCJKsc-Regular.otf", "NotoSansCJKsc-Regular.ttf", "NotoSansSC-Regular.otf",
          "NotoSansCJK-Regular.ttc", "DroidSansFallback.ttf", "SourceHanSansCN-Regular.otf" },
        { "NotoSansCJKtc-Regular.otf", "NotoSansCJKtc-Regular.ttf", "NotoSansTC-Regular.otf",
          "NotoSansCJK-Regular.ttc", "SourceHanSansTW-Regular.otf" },
        { "Roboto-Regular.ttf", "RobotoStatic-Regular.ttf", "NotoSans-Regular.ttf", "DroidSans.ttf" },
        { "NotoSansMongolian-Regular.ttf", "NotoSansMongolian-Regular.otf", "MongolianBaiti.ttf", "MongolBaiti.ttf" },
        { "NotoSansCJKhk-Regular.otf", "NotoSansCJKhk-Regular.ttf", "NotoSansHK-Regular.otf", "NotoSansCJKtc-Regular.otf", "NotoSansCJK-Regular.ttc" }
    };

    /**
     * Runs parallel to FONT_CANDIDATES. Slots 3 and 4 carry a locale with empty language and
     * country, and that locale is what locale() and describe() use for them.
     */
    private static final Locale[] LOCALES = {
        Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.US, new Locale("", ""), new Locale("", "")
    };

    /**
     * Holds one entry per slot, filled only by ensureScanned. A null entry after scanning means no
     * candidate loaded, and main then answers with fallbackTypeface without storing the result.
     */
    private static final Typeface[] CACHE = new Typeface[5];
    private static boolean scanned = false;

    /**
     * Out-of-range slots get Typeface.DEFAULT without triggering a scan. The fallback face is
     * recreated on every call because it is never written to CACHE.
     */
    public static synchronized Typeface main(int lang) {
        int idx = validSlot(lang);
        if (idx < 0) return Typeface.DEFAULT;
        if (CACHE[idx] != null) return CACHE[idx];
        ensureScanned();
        return (CACHE[idx] != null) ? CACHE[idx] : fallbackTypeface(idx);
    }

    public static synchronized Typeface sub(int lang) {
        int idx = validSlot(lang);
        if (idx < 0) return Typeface.DEFAULT;
        // Calling main first makes sure the scan has run, even though the English branch discards
        // base in favour of the serif family.
        Typeface base = main(lang);
        if (idx == LANG_EN) {
            Typeface serif = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
            return serif != null ? serif : base;
        }
        try {
            // A missing or default base is swapped for the sans-serif family before create. For
            // example, slot 0 with no CJK file found ends up as a NORMAL sans-serif face.
            Typeface b = (base == null || base.equals(Typeface.DEFAULT)) ? Typeface.SANS_SERIF : base;
            Typeface t = Typeface.create(b, Typeface.NORMAL);
            return t != null ? t : base;
        } catch (Exception e) {
            return base;
        }
    }

    public static Locale locale(int lang) {
        int idx = validSlot(lang);
        return idx < 0 ? Locale.getDefault() : LOCALES[idx];
    }

    /**
     * Returns letter spacing in ems: 0.02 for Mongolian, 0.01 for English, and 0 for the other
     * slots and for invalid ones.
     */
    public static float letterSpacing(int lang) {
        int idx = validSlot(lang);
        if (idx == LANG_MN) return 0.02f;
        if (idx == LANG_EN) return 0.01f;
        return 0f;
    }

    /**
     * Invalid slots get the same 2.35 multiplier as the Chinese slots, because validSlot's -1
     * matches neither branch.
     */
    public static float lineHeightFactor(int lang) {
        int idx = validSlot(lang);
        if (idx == LANG_MN) return 2.6f;
        if (idx == LANG_EN) return 2.2f;
        return 2.35f;
    }

    /**
     * A null paint is ignored. Any exception during lookup or from the Paint setters is logged and
     * swallowed, keeping whatever was already applied. Spacing is set only when positive, so a
     * zero value leaves the paint's earlier spacing as it was.
     */
    public static void apply(Paint paint, int lang, boolean primary) {
        if (paint == null) return;
        try {
            Typeface tf = primary ? main(lang) : sub(lang);
            if (tf != null) paint.setTypeface(tf);
            if (Compat.atLeast(17)) paint.setTextLocale(locale(lang));
            if (Compat.atLeast(21)) {
                float sp = letterSpacing(lang);
                if (sp > 0f) paint.setLetterSpacing(sp);
            }
        } catch (Exception e) {
            Log.w(TAG, "字体应用失败: " + e.getMessage());
        }
    }

    private static int validSlot(int lang) {
        return (lang >= 0 && lang < 5) ? lang : -1;
    }

    private static void ensureScanned() {
        if (scanned) return;
        // The flag is set before the directory check, so a missing directory or failed loads are
        // never retried.
        scanned = true;
        File dir = new File(SYS_FONT_DIR);
        if (!dir.isDirectory()) return;
        for (int i = 0; i < FONT_CANDIDATES.length; i++) {
            for (String name : FONT_CANDIDATES[i]) {
                File f = new File(dir, name);
                // Zero-length files are skipped. A load that throws or returns null falls through
                // to the next candidate instead of ending the row.
                if (f.exists() && f.length() > 0) {
                    try {
                        Typeface tf = Typeface.createFromFile(f);
                        if (tf != null) {
                            CACHE[i] = tf;
                            Log.i(TAG, "" + i + "] " + name);
                            break;
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    private static Typeface fallbackTypeface(int idx) {
        try {
            switch (idx) {
                case LANG_ZH_CN: return Typeface.create("sans-serif", Typeface.NORMAL);
                case LANG_ZH_TW: return Typeface.create("serif", Typeface.NORMAL);
                case LANG_EN: return Typeface.create("sans-serif-light", Typeface.NORMAL);
                case LANG_MN: return Typeface.create("monospace", Typeface.NORMAL);
                case LANG_ZH_HK: return Typeface.create("serif", Typeface.NORMAL);
            }
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
        return Typeface.DEFAULT;
    }

    /**
     * Only the primary English face is bold; every other case, including invalid slots, is NORMAL.
     */
    public static int style(int lang, boolean primary) {
        int idx = validSlot(lang);
        if (idx < 0) return Typeface.NORMAL;
        return (primary && idx == LANG_EN) ? Typeface.BOLD : Typeface.NORMAL;
    }

    /**
     * Reports the first existing candidate name. This can differ from the file actually loaded if
     * an earlier file exists but failed to load. With nothing loaded, it falls back to the
     * locale's display name.
     */
    public static String describe(int lang) {
        int idx = validSlot(lang);
        if (idx < 0) return "";
        ensureScanned();
        if (CACHE[idx] != null) {
            File d = new File(SYS_FONT_DIR);
            for (String n : FONT_CANDIDATES[idx]) {
                if (new File(d, n).exists()) return n;
            }
            return "已加载专用字体";
        }
        return "" + LOCALES[idx].getDisplayName() + "";
    }

    /**
     * Goes through main so the scan has happened before CACHE is read. The result is true only
     * when a real Mongolian file loaded, not when the monospace fallback is in use.
     */
    public static boolean mongolianSupported() {
        main(LANG_MN);
        return CACHE[LANG_MN] != null;
    }
}
