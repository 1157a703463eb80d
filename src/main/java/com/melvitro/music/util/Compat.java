/*
 * Gathers Android framework constants, API-level numbers and hard-coded literal values into one
 * non-instantiable class, so the rest of the app reads them from a single place. Most fields take
 * their value from framework classes such as PendingIntent, AudioManager, KeyEvent or
 * Manifest.permission. Others are plain literals that do not refer to any framework class. The
 * helpers at the end read Build.VERSION.SDK_INT at call time to choose how a receiver is
 * registered and which PendingIntent flags are returned, so the result depends on the running
 * device rather than the build.
 */
package com.melvitro.music.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;

public final class Compat {

    /**
     * The private constructor blocks instances, so every member here is used statically.
     */
    private Compat() {}

    // ===== SDK 版本标识 =====
    public static final int SDK_BASE = 1;
    /**
     * Plain ints matching Build.VERSION_CODES levels, meant for atLeast(); for example
     * atLeast(SDK_26) is true on API 26 and every later level.
     */
    public static final int SDK_14 = 14;     // ICS
    public static final int SDK_16 = 16;     // JB
    public static final int SDK_18 = 18;     // JB MR2
    public static final int SDK_19 = 19;     // KitKat
    public static final int SDK_21 = 21;     // Lollipop - Material/MediaSession
    public static final int SDK_22 = 22;
    public static final int SDK_23 = 23;     // M - PendingIntent.FLAG_IMMUTABLE/运行时权限
    public static final int SDK_24 = 24;
    public static final int SDK_26 = 26;     // O - NotificationChannel
    public static final int SDK_28 = 28;     // P - 全面屏
    public static final int SDK_29 = 29;     // Q - 分区存储/更严格的后台
    public static final int SDK_30 = 30;     // R - scoped storage 强制
    public static final int SDK_31 = 31;     // S - PendingIntent 必须声明可变性
    public static final int SDK_33 = 33;     // T - READ_MEDIA_AUDIO/POST_NOTIFICATIONS

    // ===== PendingIntent flags（按版本安全组合） =====
    public static final int PI_FLAG_UPDATE_CURRENT = PendingIntent.FLAG_UPDATE_CURRENT;
    public static final int PI_FLAG_CANCEL_CURRENT = PendingIntent.FLAG_CANCEL_CURRENT;
    public static final int PI_FLAG_ONE_SHOT = PendingIntent.FLAG_ONE_SHOT;
    /**
     * piFlags() ORs this bit into the result only from API 23; on API 31 the value returned is
     * FLAG_UPDATE_CURRENT | 0x04000000.
     */
    public static final int PI_FLAG_IMMUTABLE = 0x04000000; // FLAG_IMMUTABLE = 1<<26，API23+，旧版忽略

    // ===== Intent flags =====
    public static final int INTENT_FLAG_ACTIVITY_NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK;
    public static final int INTENT_FLAG_ACTIVITY_CLEAR_TOP = Intent.FLAG_ACTIVITY_CLEAR_TOP;
    public static final int INTENT_FLAG_ACTIVITY_SINGLE_TOP = Intent.FLAG_ACTIVITY_SINGLE_TOP;

    // ===== 通知可见性 =====
    public static final int NOTIFY_VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE;
    public static final int NOTIFY_VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
    /**
     * Given as a literal, unlike the two fields above, which read their values from Notification.
     */
    public static final int NOTIFY_VISIBILITY_SECRET = -1;

    // ===== 重要度 =====
    public static final int IMPORTANCE_MIN = NotificationManager.IMPORTANCE_MIN;
    public static final int IMPORTANCE_LOW = NotificationManager.IMPORTANCE_LOW;
    public static final int IMPORTANCE_DEFAULT = NotificationManager.IMPORTANCE_DEFAULT;

    // ===== 音频焦点 =====
    public static final int AUDIOFOCUS_GAIN = AudioManager.AUDIOFOCUS_GAIN;
    public static final int AUDIOFOCUS_GAIN_TRANSIENT = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    public static final int AUDIOFOCUS_LOSS = AudioManager.AUDIOFOCUS_LOSS;
    public static final int AUDIOFOCUS_LOSS_TRANSIENT = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
    public static final int AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
    public static final int AUDIOFOCUS_REQUEST_GRANTED = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    public static final int AUDIOFOCUS_REQUEST_FAILED = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

    // ===== 音频流类型 =====
    public static final int STREAM_MUSIC = AudioManager.STREAM_MUSIC;

    // ===== AudioAttributes（API 21+） =====
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
    /**
     * Literals with no reference to AudioAttributes, so reading them loads no API 21 class.
     */
    public static final int AUDIO_USAGE_MEDIA = 1;

    // ===== PlaybackState actions (部分字段新版才有) =====
    public static final long PS_ACTION_STOP = 1L;
    /**
     * Each action is a distinct power of two, so several can be ORed into one mask; for example
     * PLAY | PAUSE | SKIP_TO_NEXT = 4 | 2 | 32 = 38. The list is not in numeric order, so check
     * for bit clashes before adding a value.
     */
    public static final long PS_ACTION_PAUSE = 2L;
    public static final long PS_ACTION_PLAY = 4L;
    public static final long PS_ACTION_REWIND = 8L;
    public static final long PS_ACTION_FAST_FORWARD = 64L;
    public static final long PS_ACTION_SKIP_TO_NEXT = 32L;
    public static final long PS_ACTION_SKIP_TO_PREVIOUS = 16L;
    public static final long PS_ACTION_PLAY_PAUSE = 512L;
    public static final long PS_ACTION_SEEK_TO = 0x100L;

    // ===== PlaybackState predefined states =====
    public static final int PS_STATE_NONE = 0;
    /**
     * These are ordinal states, not bits: compare them with == and never OR them together.
     */
    public static final int PS_STATE_STOPPED = 1;
    public static final int PS_STATE_PAUSED = 2;
    public static final int PS_STATE_PLAYING = 3;
    public static final int PS_STATE_FAST_FORWARDING = 4;
    public static final int PS_STATE_REWINDING = 5;
    public static final int PS_STATE_BUFFERING = 6;
    public static final int PS_STATE_ERROR = 7;

    // ===== KeyEvent keycode（兼容兜底） =====
    public static final int KEYCODE_MEDIA_PLAY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    /**
     * Values are read straight from KeyEvent and can be compared with KeyEvent.getKeyCode()
     * results.
     */
    public static final int KEYCODE_MEDIA_NEXT = KeyEvent.KEYCODE_MEDIA_NEXT;
    public static final int KEYCODE_MEDIA_PREVIOUS = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    public static final int KEYCODE_BACK = KeyEvent.KEYCODE_BACK;
    public static final int KEYCODE_ENTER = KeyEvent.KEYCODE_ENTER;
    public static final int KEYCODE_NUMPAD_ENTER = KeyEvent.KEYCODE_NUMPAD_ENTER;
    public static final int KEYCODE_DPAD_UP = KeyEvent.KEYCODE_DPAD_UP;
    public static final int KEYCODE_DPAD_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    public static final int KEYCODE_DPAD_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int KEYCODE_DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final int KEYCODE_DPAD_CENTER = KeyEvent.KEYCODE_DPAD_CENTER;
    public static final int KEYCODE_MENU = KeyEvent.KEYCODE_MENU;

    // ===== MediaSession flags =====
    public static final int MS_FLAG_HANDLES_MEDIA_BUTTONS = 1;
    /**
     * These are bit flags; both together give 1 | 2 = 3.
     */
    public static final int MS_FLAG_HANDLES_TRANSPORT_CONTROLS = 2;

    // ===== MediaMetadata keys =====
    public static final String META_TITLE = "android.media.metadata.TITLE";
    /**
     * The keys are spelled out as strings, so the compiler cannot catch a typo here, unlike the
     * fields read from framework classes.
     */
    public static final String META_DISPLAY_TITLE = "android.media.metadata.DISPLAY_TITLE";
    public static final String META_ARTIST = "android.media.metadata.ARTIST";
    public static final String META_ALBUM = "android.media.metadata.ALBUM";
    public static final String META_ALBUM_ART = "android.media.metadata.ALBUM_ART";
    public static final String META_DURATION = "android.media.metadata.DURATION";

    // ===== MediaMetadataRetriever keys（自身已有 API 10+ 兼容） =====
    public static final int MMR_KEY_ALBUM = android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
    /**
     * These take their values from MediaMetadataRetriever directly, so they stay in step with the
     * framework.
     */
    public static final int MMR_KEY_ARTIST = android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
    public static final int MMR_KEY_TITLE = android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
    public static final int MMR_KEY_DURATION = android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;

    // ===== 系统服务名 =====
    public static final String CLIPBOARD_SERVICE = Context.CLIPBOARD_SERVICE;
    /**
     * These are service names for Context.getSystemService; callers must cast the object returned.
     */
    public static final String NOTIFICATION_SERVICE = Context.NOTIFICATION_SERVICE;
    public static final String AUDIO_SERVICE = Context.AUDIO_SERVICE;
    public static final String POWER_SERVICE = Context.POWER_SERVICE;

    // ===== 权限字符串 =====
    public static final String PERM_INTERNET = android.Manifest.permission.INTERNET;
    /**
     * The permission names below come from android.Manifest.permission. Several only exist from
     * the API level noted, so checks on them should be guarded by the SDK level.
     */
    public static final String PERM_ACCESS_NETWORK_STATE = android.Manifest.permission.ACCESS_NETWORK_STATE;
    public static final String PERM_READ_EXTERNAL_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERM_WRITE_EXTERNAL_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERM_WAKE_LOCK = android.Manifest.permission.WAKE_LOCK;
    public static final String PERM_FOREGROUND_SERVICE = android.Manifest.permission.FOREGROUND_SERVICE;
    public static final String PERM_POST_NOTIFICATIONS = android.Manifest.permission.POST_NOTIFICATIONS;     // API 33
    // API 33 音频库读取（READ_EXTERNAL_STORAGE 在 33+ 已废弃）
    public static final String PERM_READ_MEDIA_AUDIO = android.Manifest.permission.READ_MEDIA_AUDIO;         // API 33
    // API 30 全盘访问
    public static final String PERM_MANAGE_EXTERNAL_STORAGE = android.Manifest.permission.MANAGE_EXTERNAL_STORAGE; // API 30
    // API 29 精确访问媒体原始位置（读 GPS 标签）
    public static final String PERM_ACCESS_MEDIA_LOCATION = android.Manifest.permission.ACCESS_MEDIA_LOCATION;    // API 29

    // ===== 特殊 settings action =====
    public static final String ACTION_MANAGE_APP_ALL_FILES_ACCESS = "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION";          // API 30
    /**
     * These are plain action strings for starting a settings screen with an Intent; the two
     * all-files actions apply from API 30.
     */
    public static final String ACTION_MANAGE_ALL_FILES_ACCESS = "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION";                  // API 30（全局全盘入口）
    public static final String ACTION_APPLICATION_DETAILS = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;             // 应用详情设置页

    // ===== API 33+ 广播接收器导出标志（旧版本忽略） =====
    public static final int RECEIVER_NOT_EXPORTED = 0x4;   // Context.RECEIVER_NOT_EXPORTED

    // ===== SDK 判断工具 =====
    public static int sdkInt() {
        // This is the API level of the device running the code, not the compile or target SDK.
        return Build.VERSION.SDK_INT;
    }

    public static boolean atLeast(int api) {
        // The comparison is inclusive: atLeast(33) is true on API 33 and false on API 32.
        return Build.VERSION.SDK_INT >= api;
    }

    // ===== API 33+ 安全注册广播接收器（旧版本走 2 参 fallback，避免运行期崩溃） =====
    @SuppressWarnings("deprecation")
    public static void registerReceiverSafe(Context ctx, BroadcastReceiver r, IntentFilter f) {
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps do not reach it. An exception from either branch triggers one retry with
        // the two-argument call. If the retry also throws, it is swallowed and the receiver stays
        // unregistered, with nothing returned to tell the caller.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(r, f, RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(r, f);
            }
        } catch (Exception e) {
            try { ctx.registerReceiver(r, f); } catch (Exception ignore) {}
        }
    }

    // ===== PendingIntent flags 统一出口 =====
    // API 23+ 附加 IMMUTABLE；旧版本只用 UPDATE_CURRENT
    public static int piFlags() {
        // For example, API 22 gives only FLAG_UPDATE_CURRENT, while API 23 and later add the
        // immutable bit. That bit also meets the rule from API 31 that every PendingIntent must
        // declare whether it is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PI_FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
