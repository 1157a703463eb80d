/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it runs
 * AiRepair.scan and builds a text report: exception, stack trace, device, permission, storage and
 * memory details from diagnose(). It stores the report in a static field, writes it to a log file,
 * shows a Toast, starts CrashActivity with the report, then kills the process. init() must run
 * before any crash is handled, because context stays null until then. diagnose() is public and
 * static, so other code can build the same environment section outside a crash.
 */
package com.melvitro.music.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.melvitro.music.CrashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    /**
     * Created lazily by get(); there is one instance per process.
     */
    private static CrashHandler instance;
    /**
     * Holds the application context from init(), so the handler keeps no Activity alive for the
     * life of the process.
     */
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Holds the last report built in this process; it stays null until uncaughtException has built
     * one.
     */
    private static String lastCrash = null;

    private CrashHandler() {}

    public static CrashHandler get() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Reads the current default handler before replacing it, so whatever handler was installed
     * earlier is kept in defaultHandler.
     */
    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static String getLastCrash() { return lastCrash; }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Stays empty unless the scan reports repairs; for example, fixedCount() of 2 appends a
        // section saying 2 issues were fixed. Any Throwable from the scan is ignored, so the
        // report is still built.
        String fixed = "";
        try {
            AiRepair.Report r = AiRepair.scan(context);
            if (r != null && r.fixedCount() > 0) {
                fixed = "\n【自动修复】\n本次已自动修复 " + r.fixedCount() + " 项问题\n";
            }
        } catch (Throwable t) {}
        try {
            // Failures while building or saving the report are only logged, so the Toast, the
            // activity launch and the process kill still run.
            String report = buildReport(ex);
            if (fixed.length() > 0) report += fixed;
            lastCrash = report;
            saveToFile(report);
            Log.e(TAG, "捕获到未处理异常:\n" + report);
        } catch (Exception e) {
            Log.w(TAG, "记录崩溃信息失败: " + e.getMessage());
        }
        // 显示 Toast
        try {
            // A Toast needs a Looper, so a new thread prepares its own and loops. The 600 ms sleep
            // gives the Toast time to show before the activity starts.
            new Thread(new Runnable() {
                @Override public void run() {
                    Looper.prepare();
                    Toast.makeText(context, "应用出现异常，正在打开诊断页面…", Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }).start();
            Thread.sleep(600);
        } catch (Exception e) {}
        // 直接跳转到崩溃诊断页面
        try {
            // NEW_TASK is required when starting an activity from a non-Activity context, and
            // CLEAR_TASK clears the task it starts in. The extra is null if building the report
            // failed.
            Intent intent = new Intent(context, CrashActivity.class);
            intent.addFlags(Compat.INTENT_FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("report", lastCrash);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "无法打开诊断页: " + e.getMessage());
        }
        // The pause gives the activity start time to be sent before the process is killed.
        try { Thread.sleep(800); } catch (Exception e) {}
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * A null ex skips the exception block, so the report still has the header, the time and the
     * diagnostics.
     */
    private String buildReport(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        sb.append("========== 崩溃报告 ==========\n");
        sb.append("时间：").append(now()).append("\n\n");
        sb.append("【异常信息】\n");
        if (ex != null) {
            sb.append("类型：").append(ex.getClass().getName()).append("\n");
            sb.append("消息：").append(ex.getMessage() != null ? ex.getMessage() : "无").append("\n");
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            sb.append(sw.toString()).append("\n");
        }
        sb.append("【环境自检】\n");
        sb.append(diagnose(context));
        return sb.toString();
    }

    /**
     * Each section is wrapped in its own try, so one failing lookup writes a fallback line or is
     * skipped, and the remaining sections are still built.
     */
    public static String diagnose(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("设备厂商：").append(Build.MANUFACTURER).append("\n");
            sb.append("设备型号：").append(Build.MODEL).append("\n");
            sb.append("设备代号：").append(Build.DEVICE).append("\n");
            sb.append("产品名：").append(Build.PRODUCT).append("\n");
            sb.append("Android 版本：").append(Build.VERSION.RELEASE)
              .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            try {
                // Catching Throwable here means a failure in DeviceUtil drops only these two lines
                // and the fingerprint is still written.
                sb.append("设备形态：").append(DeviceUtil.describe(ctx)).append("\n");
                sb.append("HD 平板模式：").append(DeviceUtil.isTablet(ctx)
                        ? "开启" : "关闭（手机布局）").append("\n");
            } catch (Throwable ignore) {}
            sb.append("系统指纹：").append(Build.FINGERPRINT).append("\n");
        } catch (Exception e) { sb.append("设备信息读取失败\n"); }
        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            sb.append("屏幕分辨率：").append(dm.widthPixels).append(" x ").append(dm.heightPixels).append("\n");
            sb.append("屏幕密度：").append(dm.densityDpi).append("dpi (").append(dm.density).append("x)\n");
        } catch (Exception e) { sb.append("屏幕信息读取失败\n"); }
        try { sb.append("应用版本：").append(versionName(ctx)).append("\n"); } catch (Exception e) {}
        sb.append("\n【权限状态】\n");
        // From API 33 the audio-media permission is checked; on older levels external-storage read
        // is checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            sb.append(permLine(ctx, Compat.PERM_READ_MEDIA_AUDIO, "媒体音频读取(主要)"));
            sb.append("存储读取(旧权限)：不适用，Android 13 起改用媒体权限\n");
        } else {
            sb.append(permLine(ctx, Compat.PERM_READ_EXTERNAL_STORAGE, "存储读取(主要)"));
        }
        // This line is written on every API level; below 23, permLine reports it granted without
        // checking.
        sb.append(permLine(ctx, Compat.PERM_POST_NOTIFICATIONS, "通知栏"));
        sb.append(permLine(ctx, Compat.PERM_INTERNET, "联网"));
        boolean manage = false;
        try { manage = PermissionUtil.hasManageStorage(); } catch (Exception e) {}
        sb.append("所有文件访问：").append(manage ? "已授予" : "未授予").append("\n");
        sb.append("\n【存储空间】\n");
        try {
            File stat = Environment.getDataDirectory();
            long total = stat.getTotalSpace();
            long free = stat.getFreeSpace();
            sb.append("内部存储 可用 ").append(human(free)).append(" / 共 ").append(human(total)).append("\n");
        } catch (Exception e) { sb.append("读取失败\n"); }
        sb.append("\n【运行内存】\n");
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            sb.append("可用内存：").append(human(mi.availMem)).append(" / 共 ").append(human(mi.totalMem)).append("\n");
            if (mi.lowMemory) sb.append("⚠ 系统内存不足\n");
        } catch (Exception e) { sb.append("读取失败\n"); }
        return sb.toString();
    }

    /**
     * Returns one line in the form label：status. Below API 23 it reports granted without a check,
     * and any Throwable yields a "检测失败" line.
     */
    private static String permLine(Context ctx, String perm, String label) {
        try {
            if (Build.VERSION.SDK_INT < 23) return label + "：已授予（Android 6.0 以下安装即授权）\n";
            boolean ok = ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
            return label + "：" + (ok ? "已授予" : "未授予") + "\n";
        } catch (Throwable t) { return label + "：检测失败\n"; }
    }

    private static String versionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "未知";
        }
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches GB. For example, 5000
     * bytes becomes 4.9KB and 2 TB becomes 2048.0GB. A negative value returns "未知".
     */
    private static String human(long bytes) {
        if (bytes < 0) return "未知";
        String[] units = {"B", "KB", "MB", "GB"};
        int i = 0;
        double size = bytes;
        while (size >= 1024 && i < units.length - 1) { size /= 1024; i++; }
        return String.format(Locale.CHINA, "%.1f%s", size, units[i]);
    }

    /**
     * If formatting throws, the raw epoch milliseconds are used instead.
     */
    private static String now() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        } catch (Exception e) {
            return String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * From API 19 the folder comes from c_dir(); below that it uses getExternalFilesDir, and if
     * that is null, the internal files folder. Each report goes into its own crash_<millis>.log in
     * UTF-8. Any exception is only logged.
     */
    private void saveToFile(String report) {
        try {
            File dir;
            if (Build.VERSION.SDK_INT >= Compat.SDK_19) {
                dir = c_dir();
                if (dir == null) return;
            } else {
                dir = context.getExternalFilesDir(null);
            }
            if (dir == null) dir = context.getFilesDir();
            if (!dir.exists()) dir.mkdirs();
            NoMediaGuard.mark(dir); // 日志目录防媒体扫描，不污染音乐库
            // The name uses the current millisecond, so two reports written in the same
            // millisecond share one file.
            File f = new File(dir, "crash_" + System.currentTimeMillis() + ".log");
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(report.getBytes("UTF-8"));
                fos.flush();
            } finally {
                // Closing in finally releases the stream even when the write throws.
                fos.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "保存日志失败: " + e.getMessage());
        }
    }

    /** KitKat+: 用 getExternalFilesDirs 选外部存储（不需要 WRITE_EXTERNAL_STORAGE 权限） */
    private File c_dir() {
        // Index 0 of getExternalFilesDirs is the primary external storage; it can be null when
        // that storage is unavailable. Both paths return a File under a "crash" subfolder, so the
        // result is never null.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null && dirs.length > 0 && dirs[0] != null) {
            File base = dirs[0];
            return new File(base, "crash");
        }
        return new File(context.getFilesDir(), "crash");
    }

}
