/*
 * Probes CPU core count, top CPU frequency, total memory and display refresh rate once, scores
 * them out of 100 and caches a LOW/MID/HIGH tier in static fields. Every public query calls detect
 * first, so the first caller triggers the probe and later calls only read cached values. The score
 * is the sum of four bands: cores give up to 25, memory up to 40, frequency up to 25 and refresh
 * up to 10. The tier then picks the frame rate, scan thread count, source limit, cache size and
 * the boolean feature switches.
 */
package com.melvitro.music.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备档位探测 + 性能级联调度。
 *
 *   由硬件参数映射到档位：核心数 / 最大主频 / 内存总量 / 屏幕刷新率。
 *   综合 0~100 分，归一到 LOW / MID / HIGH 三档。
 *
 *   档位 → 全局资源配额：
 *     LOW  (<45 分): 目标 50fps，扫描 2 线程，检索源上限 3，缓存 100
 *     MID  (45~79):  目标 60fps，扫描 2~3 线程，检索源上限 6，缓存 200
 *     HIGH (≥80):    目标 60~120fps，扫描 2~6 线程，检索源上限 9，缓存 400
 */
public class PerfProfile {

    /**
     * Tiers are ordered integers, so the feature switches below test them with >= MID.
     */
    public static final int LOW = 0;
    public static final int MID = 1;
    public static final int HIGH = 2;

    /**
     * -1 means not yet detected. detect sets it once and nothing resets it, so the Context passed
     * on the first call decides the refresh rate for the rest of the process.
     */
    private static int level = -1;
    private static int cores = 0;
    private static long memMb = 0;
    private static float refreshHz = 60f;
    /**
     * 0 means the frequency could not be read; report then leaves the frequency out.
     */
    private static int maxFreqMHz = 0;

    public static synchronized void detect(Context ctx) {
        // Once a tier is cached, later calls return at once without probing again.
        if (level >= 0) return;
        cores = cpuCores();
        maxFreqMHz = maxCpuFreq();
        memMb = totalMemMb(ctx);
        refreshHz = detectRefresh(ctx);

        int score = 0;
        // The top score is 8+ cores (25) + 8 GB (40) + 3000 MHz (25) + 120 Hz (10) = 100. The
        // lowest is 6 + 6 + 3 = 15, because a refresh rate below 60 Hz adds nothing.
        if (cores >= 8) score += 25;
        else if (cores >= 6) score += 20;
        else if (cores >= 4) score += 12;
        else score += 6;

        // Memory carries the most weight. Thresholds are in MB, so 6144 MB scores 32.
        if (memMb >= 8 * 1024) score += 40;
        else if (memMb >= 6 * 1024) score += 32;
        else if (memMb >= 4 * 1024) score += 22;
        else if (memMb >= 3 * 1024) score += 14;
        else score += 6;

        if (maxFreqMHz >= 3000) score += 25;
        else if (maxFreqMHz >= 2600) score += 20;
        else if (maxFreqMHz >= 2200) score += 15;
        else if (maxFreqMHz >= 1800) score += 9;
        else score += 3;

        if (refreshHz >= 120f) score += 10;
        else if (refreshHz >= 90f) score += 6;
        else if (refreshHz >= 60f) score += 3;

        // Example: 8 cores (25) + 4096 MB (22) + 2400 MHz (15) + 60 Hz (3) = 65, which falls in
        // the MID tier.
        level = score >= 80 ? HIGH : (score >= 45 ? MID : LOW);
    }

    public static int level(Context ctx) { detect(ctx); return level; }

    public static String levelName(Context ctx) {
        switch (level(ctx)) {
            case HIGH: return "高性能";
            case MID:  return "中等";
            default:   return "省电优先";
        }
    }

    /** 建议动画帧率（50 ~ 120） */
    public static int targetFps(Context ctx) {
        // Only HIGH follows the screen: the rate is clamped to 60..120, so 144 Hz gives 120 and 90
        // Hz gives 90. detectRefresh can return rates of 30 to 59 Hz, and these are raised to 60.
        detect(ctx);
        if (level == LOW) return 50;
        if (level == MID) return 60;
        int hz = (int) refreshHz;
        if (hz > 120) hz = 120;
        if (hz < 60) hz = 60;
        return hz;
    }

    /** 推荐扫描线程数 */
    public static int scanThreads(Context ctx) {
        detect(ctx);
        // HIGH uses half the cores clamped to 2..6, so 8 cores give 4 and 16 give 6. MID uses a
        // third clamped to 2..3, so 8 cores give 2 and 9 give 3.
        if (level == HIGH) return Math.min(6, Math.max(2, cores / 2));
        if (level == MID)  return Math.min(3, Math.max(2, cores / 3));
        return 2;
    }

    public static boolean highQualityText(Context ctx) {
        return level(ctx) >= MID;
    }

    public static int maxSources(Context ctx) {
        detect(ctx);
        if (level == HIGH) return 9;
        if (level == MID)  return 6;
        return 3;
    }

    public static int cacheLimit(Context ctx) {
        detect(ctx);
        if (level == HIGH) return 400;
        if (level == MID)  return 200;
        return 100;
    }

    public static boolean richVisual(Context ctx) {
        detect(ctx);
        return level >= MID;
    }

    public static boolean smoothRotation(Context ctx) {
        return level(ctx) >= MID;
    }

    /**
     * Each helper called here re-enters detect, which returns immediately because the tier is
     * already cached.
     */
    public static String report(Context ctx) {
        detect(ctx);
        StringBuilder sb = new StringBuilder();
        sb.append("性能档位：").append(levelName(ctx));
        sb.append("\nCPU：").append(cores).append(" 核");
        if (maxFreqMHz > 0) sb.append(" @ ").append(maxFreqMHz).append("MHz");
        sb.append("\n内存：").append(memMb).append(" MB");
        sb.append("\n屏幕：").append(String.format("%.0f", refreshHz)).append(" Hz");
        sb.append("\n目标帧率：").append(targetFps(ctx)).append(" fps");
        sb.append("\n扫描线程：").append(scanThreads(ctx));
        sb.append("\n检索源上限：").append(maxSources(ctx));
        return sb.toString();
    }

    // ------------- internal -------------

    private static int cpuCores() {
        try {
            // Counts sysfs entries named "cpu" followed by digits (cpu0, cpu1, …), so entries such
            // as cpufreq or cpuidle are excluded. It falls back to availableProcessors when the
            // directory is unreadable or no entry matches.
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles();
            if (files == null) return Runtime.getRuntime().availableProcessors();
            int count = 0;
            for (File f : files) {
                if (f == null) continue;
                if (Pattern.matches("cpu[0-9]+", f.getName())) count++;
            }
            return count > 0 ? count : Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    /**
     * Reads only cpu0's limits, first the hardware maximum and then the scaling maximum. The value
     * is in kHz and is divided by 1000 to get MHz. It returns 0 when neither file gives a positive
     * number.
     */
    private static int maxCpuFreq() {
        String[] paths = {
            "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",
            "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"
        };
        for (String p : paths) {
            File f = new File(p);
            if (!f.exists()) continue;
            RandomAccessFile r = null;
            try {
                r = new RandomAccessFile(f, "r");
                String s = r.readLine();
                // continue inside try still runs the finally block, so the file is closed before
                // the next path is tried.
                if (s == null) continue;
                int v = Integer.parseInt(s.trim());
                if (v > 0) return v / 1000;
            } catch (Exception ignored) {
            } finally {
                if (r != null) try { r.close(); } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    /**
     * Prefers ActivityManager's totalMem, converting bytes to MB. Otherwise it takes the first
     * digit run on the first line of /proc/meminfo as kB and divides by 1024. It returns 2048 when
     * both sources fail.
     */
    private static long totalMemMb(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                if (mi.totalMem > 0) return mi.totalMem / (1024 * 1024);
            }
        } catch (Exception ignored) {}
        RandomAccessFile r = null;
        try {
            r = new RandomAccessFile("/proc/meminfo", "r");
            String line = r.readLine();
            if (line == null) return 2048;
            Matcher m = Pattern.compile("(\\d+)").matcher(line);
            if (m.find()) return Long.parseLong(m.group(1)) / 1024;
        } catch (Exception ignored) {
        } finally {
            if (r != null) try { r.close(); } catch (Exception ignored) {}
        }
        return 2048;
    }

    /**
     * On API 30 and above with an Activity, the Activity's own display is used; otherwise the
     * default display is used. A missing service or display, a rate outside 30..300, or any
     * exception gives 60.
     */
    private static float detectRefresh(Context ctx) {
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return 60f;
            Display d = Build.VERSION.SDK_INT >= 30 && ctx instanceof Activity
                    ? ((Activity) ctx).getDisplay()
                    : wm.getDefaultDisplay();
            if (d == null) return 60f;
            float hz = d.getRefreshRate();
            if (hz < 30f || hz > 300f) return 60f;
            return hz;
        } catch (Exception e) {
            return 60f;
        }
    }
}
