package com.melvitro.music;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 全局日志：每次启动在 files/log/app.log 追加一行（设备与时间），超过 256KB 时清空重写；从不抛出。 */
public final class Logger {
    private Logger() {}

    public static void initialize(Context ctx) {
        try {
            File dir = new File(ctx.getFilesDir(), "log");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "app.log");
            boolean append = f.length() < 256 * 1024;
            try (FileWriter w = new FileWriter(f, append)) {
                w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                        + " start " + Build.MANUFACTURER + " " + Build.MODEL + " API " + Build.VERSION.SDK_INT + "\n");
            }
        } catch (Throwable t) {
            Log.w("TRMusic", "log init failed", t);
        }
    }
}
