/*
 * Runs a fixed series of self-checks over the app's private storage, preferences and network
 * state, repairing what it can, and builds, saves and hands off crash reports. scan calls each
 * private check in turn on one shared Report, and each check appends Issue entries with a level, a
 * detail and whether an automatic repair worked. buildCrashReport joins exception, device and scan
 * output into one text and keeps it in a static pending slot until clearPendingReport is called.
 * That text can then be written to a timestamped file with saveReport, sent through the system
 * chooser with shareReport, or placed on the clipboard with copyReport.
 */
package com.melvitro.music.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** AI 自修复引擎：自检并修复常见问题，生成崩溃报告 */
public class AiRepair {

    private static final String TAG = "AiRepair";

    public static final int LVL_INFO = 0;
    public static final int LVL_WARN = 1;
    public static final int LVL_ERROR = 2;

    /**
     * One finding from a check; fixed stays false and action stays empty unless the check tried a
     * repair, and level is one of the LVL_ constants.
     */
    public static class Issue {
        public int level;
        public String title;
        public String detail;
        public boolean fixed = false;
        public String action = "";
        Issue(int l, String t, String d) { level = l; title = t; detail = d; }
    }

    /**
     * Holds the findings of one scan; timeMs is taken when the Report is constructed, not when the
     * checks finish.
     */
    public static class Report {
        public List<Issue> issues = new ArrayList<Issue>();
        public long timeMs = System.currentTimeMillis();
        /**
         * Counts only LVL_ERROR issues, so warnings and info entries never raise it.
         */
        public int errorCount() {
            int n = 0;
            for (Issue i : issues) if (i.level == LVL_ERROR) n++;
            return n;
        }
        public int fixedCount() {
            int n = 0;
            for (Issue i : issues) if (i.fixed) n++;
            return n;
        }
        /**
         * True only when no issue of any level was added, so a single informational entry makes
         * the report not clean.
         */
        public boolean clean() { return issues.isEmpty(); }
    }

    public static Report scan(Context ctx) {
        Report r = new Report();
        // A null context yields an empty report, which clean() then reports as having no issues.
        if (ctx == null) return r;
        // checkDirs runs first so that missing artcache and lrc folders are recreated before the
        // cache checks below look inside them.
        checkDirs(ctx, r);
        checkNoMedia(ctx, r);
        checkArtCache(ctx, r);
        checkLyricCache(ctx, r);
        checkStorage(ctx, r);
        checkPrefs(ctx, r);
        checkNetwork(ctx, r);
        return r;
    }

    /**
     * Checks the files dir, its artcache and lrc subfolders, and the cache dir, recording a
     * warning for each one that does not exist.
     */
    private static void checkDirs(Context ctx, Report r) {
        try {
            File[] needed = new File[] {
                ctx.getFilesDir(),
                new File(ctx.getFilesDir(), "artcache"),
                new File(ctx.getFilesDir(), "lrc"),
                ctx.getCacheDir()
            };
            for (File d : needed) {
                // Null entries are skipped without recording an issue.
                if (d == null) continue;
                if (!d.exists()) {
                    Issue i = new Issue(LVL_WARN, "目录缺失", d.getAbsolutePath());
                    // mkdirs also creates missing parents, so a missing files dir and its
                    // subfolder can both be rebuilt here.
                    if (d.mkdirs()) {
                        i.fixed = true;
                        i.action = "已重建目录";
                    } else {
                        i.action = "重建失败（权限或存储满）";
                    }
                    r.issues.add(i);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "目录检查异常: " + e.getMessage());
        }
    }

    /**
     * Calls NoMediaGuard.apply and reports the number of marked directories as an info entry that
     * is already fixed; nothing is added when the count is zero, and any exception is swallowed.
     */
    private static void checkNoMedia(Context ctx, Report r) {
        try {
            NoMediaGuard.apply(ctx);
            int marked = NoMediaGuard.countMarked(ctx);
            if (marked > 0) {
                Issue i = new Issue(LVL_INFO, ".nomedia 守卫已就绪",
                        "已标记 " + marked + " 个目录，防止相册扫描到应用缓存");
                i.fixed = true;
                i.action = "自动补写";
                r.issues.add(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes plain files under artcache smaller than 100 bytes; subdirectories are left alone,
     * and only successful deletes are counted.
     */
    private static void checkArtCache(Context ctx, Report r) {
        try {
            File d = new File(ctx.getFilesDir(), "artcache");
            if (!d.exists()) return;
            File[] fs = d.listFiles();
            if (fs == null) return;
            int clean = 0;
            for (File f : fs) if (f != null) {
                // Example: a 0-byte or 99-byte file is deleted, while a 100-byte file is kept.
                if (f.isFile() && f.length() < 100) {
                    if (f.delete()) clean++;
                }
            }
            if (clean > 0) {
                Issue i = new Issue(LVL_INFO, "清理损坏写真缓存",
                        "删除 " + clean + " 个抓失败的空文件");
                i.fixed = true;
                i.action = "自动清理";
                r.issues.add(i);
            }
        } catch (Exception e) {
            Log.w(TAG, "写真缓存检查异常: " + e.getMessage());
        }
    }

    /**
     * Same pass as checkArtCache but over the lrc folder with a smaller 10-byte cutoff, so a
     * 9-byte lyric file is removed and a 10-byte one is kept.
     */
    private static void checkLyricCache(Context ctx, Report r) {
        try {
            File d = new File(ctx.getFilesDir(), "lrc");
            if (!d.exists()) return;
            File[] fs = d.listFiles();
            if (fs == null) return;
            int clean = 0;
            for (File f : fs) if (f != null) {
                if (f.isFile() && f.length() < 10) {
                    if (f.delete()) clean++;
                }
            }
            if (clean > 0) {
                Issue i = new Issue(LVL_INFO, "清理空歌词缓存",
                        "删除 " + clean + " 个空文件");
                i.fixed = true;
                i.action = "自动清理";
                r.issues.add(i);
            }
        } catch (Exception e) {
            Log.w(TAG, "歌词缓存检查异常: " + e.getMessage());
        }
    }

    /**
     * Flags an error when usable space under the files dir drops below 50 MB and tries to free
     * room by trimming the art cache.
     */
    private static void checkStorage(Context ctx, Report r) {
        try {
            long free = ctx.getFilesDir().getUsableSpace();
            // The limit is 52,428,800 bytes; the MB figure in the detail uses integer division, so
            // 52,428,799 free bytes is shown as 49 MB.
            if (free < 50 * 1024 * 1024) {
                Issue i = new Issue(LVL_ERROR, "存储空间不足",
                        "仅剩 " + (free / (1024 * 1024)) + " MB，可能无法缓存写真/歌词");
                // Cache size is measured before and after trim so the issue counts as fixed only
                // if the cache actually shrank, and the freed amount is reported in whole MB.
                long before = ArtEngine.cacheSize(ctx);
                int removed = ArtEngine.trim(ctx);
                long after = ArtEngine.cacheSize(ctx);
                if (after < before) {
                    i.fixed = true;
                    i.action = "已清理 " + removed + " 张写真缓存，释放 "
                            + ((before - after) / (1024 * 1024)) + " MB";
                } else {
                    i.action = "无缓存可清，请手动清理手机空间";
                }
                r.issues.add(i);
            }
        } catch (Exception e) {
            Log.w(TAG, "存储检查异常: " + e.getMessage());
        }
    }

    /**
     * Both preference checks have their own try block, so a failure in the frame-rate check does
     * not stop the lyric mode check.
     */
    private static void checkPrefs(Context ctx, Report r) {
        try {
            int fps = com.melvitro.music.util.FrameRate.getTargetFps();
            // The accepted range is 50 to 120 inclusive; for example 30 or 144 is flagged and
            // FrameRate.init is run again, with the new target written into the action text.
            if (fps < 50 || fps > 120) {
                Issue i = new Issue(LVL_WARN, "帧率目标异常",
                        "当前值 " + fps + " 超出 50~120 范围");
                com.melvitro.music.util.FrameRate.init(ctx);
                i.fixed = true;
                i.action = "已按设备重新探测，现为 " + com.melvitro.music.util.FrameRate.getTargetFps();
                r.issues.add(i);
            }
        } catch (Exception ignored) {
        }
        try {
            int mode = PrefsUtil.getLrcTextMode(ctx);
            // Valid modes are 0 to 4; any other value is reset to 0, which the action text calls
            // simplified.
            if (mode < 0 || mode > 4) {
                Issue i = new Issue(LVL_WARN, "歌词字体模式异常", "当前值 " + mode + " 越界");
                PrefsUtil.setLrcTextMode(ctx, 0);
                i.fixed = true;
                i.action = "已重置为简体";
                r.issues.add(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only adds a warning when offline and never marks it fixed; a SecurityException is ignored
     * silently while other exceptions are logged.
     */
    private static void checkNetwork(Context ctx, Report r) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            boolean online = false;
            // On API 23 and above, having any active network counts as online with no
            // connected-state check, while older releases also require isConnected.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                android.net.Network n = cm.getActiveNetwork();
                online = n != null;
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                online = ni != null && ni.isConnected();
            }
            if (!online) {
                Issue i = new Issue(LVL_WARN, "当前无网络",
                        "写真/歌词联网抓取会失败，本地功能不受影响");
                i.action = "联网后自动恢复";
                r.issues.add(i);
            }
        } catch (SecurityException ignored) {
        } catch (Exception e) {
            Log.w(TAG, "网络检查异常: " + e.getMessage());
        }
    }

    // ============ 崩溃报告 ============

    private static String pendingReport = null;

    /** 收集设备环境 + 异常 + 自检结果，生成完整报告文本 */
    public static String buildCrashReport(Context ctx, Throwable t) {
        // Every section is appended even when earlier ones fail, because the environment and scan
        // parts each catch their own exceptions.
        StringBuilder sb = new StringBuilder();
        sb.append("========== 崩溃报告 ==========\n");
        sb.append("时间：").append(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()))
          .append("\n\n");

        sb.append("【异常信息】\n");
        // With a null throwable the exception heading is written with nothing under it.
        if (t != null) {
            sb.append("类型：").append(t.getClass().getName()).append("\n");
            sb.append("消息：").append(t.getMessage()).append("\n\n");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            sb.append(sw.toString()).append("\n");
        }

        sb.append("【环境自检】\n");
        try {
            sb.append("设备厂商：").append(Build.MANUFACTURER).append("\n");
            sb.append("设备型号：").append(Build.MODEL).append("\n");
            sb.append("Android 版本：").append(Build.VERSION.RELEASE)
              .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            sb.append("应用版本：").append("2.0.121")
              .append(" 构建 ").append(2121).append("\n");
            sb.append("设备形态：").append(DeviceMode.isTablet(ctx) ?
                    "平板（" + DeviceMode.smallestWidthDp(ctx) + "dp）" : "手机").append("\n\n");
        } catch (Exception ignored) {
        }

        sb.append("【自检结果】\n");
        try {
            // Running scan here performs its repairs as a side effect, so building a report can
            // delete cache files or trim artwork.
            Report rep = scan(ctx);
            if (rep.clean()) {
                sb.append("未发现异常\n");
            } else {
                for (Issue i : rep.issues) {
                    sb.append("- ").append(i.title).append("：").append(i.detail);
                    sb.append(i.fixed ? "（已自动修复：" + i.action + "）" : "");
                    sb.append("\n");
                }
            }
        } catch (Exception e) {
            sb.append("自检未完成：").append(e.getMessage()).append("\n");
        }

        sb.append("\n【说明】\n");
        sb.append("本报告仅在您确认后才会发送。\n");
        sb.append("内含设备型号、系统版本与应用状态，不含音乐文件与个人身份信息。\n");

        String report = sb.toString();
        // The text is kept as the pending report until clearPendingReport sets it back to null.
        pendingReport = report;
        return report;
    }

    public static String getPendingReport() { return pendingReport; }

    public static void clearPendingReport() { pendingReport = null; }

    /** 保存报告到本地文件，返回该文件，失败返回 null */
    public static File saveReport(Context ctx, String report) {
        // Writes into a crash folder under the files dir, marking it with NoMediaGuard, and
        // returns null after logging if anything throws.
        try {
            File dir = new File(ctx.getFilesDir(), "crash");
            if (!dir.exists()) dir.mkdirs();
            NoMediaGuard.mark(dir);
            // The file name uses the current millisecond time, so two saves in the same
            // millisecond would write to the same file.
            String name = "crash_" + System.currentTimeMillis() + ".txt";
            File f = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(f);
            try {
                // A null report is written as an empty UTF-8 file instead of throwing.
                fos.write((report == null ? "" : report).getBytes("UTF-8"));
            } finally {
                fos.close();
            }
            return f;
        } catch (Exception e) {
            Log.w(TAG, "报告保存失败: " + e.getMessage());
            return null;
        }
    }

    /** 通过系统分享发送报告内容（由用户选择目标应用） */
    public static void shareReport(Context ctx, File file) {
        try {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_SUBJECT, "TR音乐 异常报告");
            it.putExtra(Intent.EXTRA_TEXT, "TR音乐异常报告，详见附件。");
            // The report file's text is sent as the message body; if it cannot be read a short
            // failure notice is sent instead.
            String text = readReport(file);
            it.putExtra(Intent.EXTRA_TEXT, text == null ? "TR音乐异常报告（读取失败）" : text);
            // NEW_TASK is added so the chooser can be started from a context that is not an
            // activity.
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(Intent.createChooser(it, "发送异常报告"));
        } catch (Exception e) {
            Log.w(TAG, "分享失败: " + e.getMessage());
        }
    }

    /**
     * Returns the whole file decoded as UTF-8, or null when the file is null, missing or
     * unreadable.
     */
    private static String readReport(File f) {
        try {
            if (f == null || !f.exists()) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** 复制报告到剪贴板 */
    public static boolean copyReport(Context ctx, String text) {
        // Returns false when no clipboard service is available or setting the clip throws, and
        // true otherwise.
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return false;
            ClipData cd = ClipData.newPlainText("crash", text);
            cm.setPrimaryClip(cd);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
