package com.melvitro.music.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

/** 存储相关权限：全部文件访问（扫描加密格式）与读取音频。 */
public final class PermissionUtil {
    private PermissionUtil() {}

    /** Android 11 以下没有「全部文件访问」，视为已开启。 */
    public static boolean hasManageStorage() {
        if (Build.VERSION.SDK_INT < 30) return true;
        return Environment.isExternalStorageManager();
    }

    public static void requestManageStorage(Activity a) {
        try {
            Intent i = new Intent(Compat.ACTION_MANAGE_APP_ALL_FILES_ACCESS,
                    Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Exception e) {
            try { a.startActivity(new Intent(Compat.ACTION_MANAGE_ALL_FILES_ACCESS)); } catch (Exception ignored) {}
        }
    }

    public static boolean hasAudioPermission(Context c) {
        String p = Build.VERSION.SDK_INT >= 33 ? Compat.PERM_READ_MEDIA_AUDIO : Compat.PERM_READ_EXTERNAL_STORAGE;
        return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }
}
