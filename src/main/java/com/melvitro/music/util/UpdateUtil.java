/*
 * Checks for an app update by having NetdiskUpdate scan a netdisk, comparing the package index it
 * finds with the index stored in preferences, and packing the outcome, user text and a direct or
 * share URL into a Result. downloadAndInstall then fetches that URL on a new thread through
 * ApkInstaller, converts the download into an APK and reports progress and outcome through
 * InstallCb. openDownload instead hands the URL to whichever app can view it.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 更新工具类：扫描网盘判断是否有新版本，并负责下载、还原 APK。
 */
public class UpdateUtil {

    private static final String TAG = "UpdateUtil";

    /**
     * One instance is shared by all three joke pickers; java.util.Random is thread-safe, so they
     * may be called from any thread.
     */
    private static final Random rnd = new Random();

    /** 检测结果 */
    public static class Result {
        /**
         * The defaults describe an unchecked result; checked stays false for offline and
         * unreachable outcomes, and hasUpdate is false in both.
         */
        public boolean hasUpdate = false;
        public boolean checked = false;
        public String versionName = "";
        public int versionCode = 0;
        public String apkUrl = "";       // 下载地址（有直链给直链，否则给网盘分享页）
        public String note = "";         // 给用户看的展示说明
        public String joke = "";         // 自嘲一句
        public String currentVersion = "";
        public int currentCode = 0;
        public int netdiskIndex = 0;     // 检测到的网盘最新编号
        public int installedIndex = 0;   // 本机已装编号
        public boolean hasDirectLink = false;  // 是否拿到了直链
        public List<String> seen = new ArrayList<>();  // 本次扫描看到的条目
        public String sourceDiag = "";   // 扫描诊断信息
    }

    private static final String[] LATEST_JOKES = {
        "已经是最新版啦，别催了，程序员头发不多了 👴",
        "检查完毕：你比最新版本还新，怎么做到的？",
        "无更新。服务器说它也想放假。",
        "当前已是最新，快去听歌吧，别折腾我了。",
        "版本检测完成 —— 0 个更新，1 个摸鱼的开发者。",
        "没有新版本。要不你帮我写个 bug？",
        "已是最新！WiFi 都替你省下了。",
        "检测完毕，你已经是人生赢家版。",
        "无需更新。本软件正在安静地变强。",
        "没有更新。要不……你再点一次试试？（别，别点）",
        "最新版本确认完毕。此处应有掌声。",
        "未发现更新。服务器：'他很干净'。",
    };

    private static final String[] FAIL_JOKES = {
        "没有网络，检查一下连接再试试吧 📶",
        "连不上网络，可能是网线被猫咬断了 🐱",
        "检测失败。要不看看 WiFi 是不是在装睡？",
        "网络开小差了，请稍后再试~",
        "当前无网络连接，无法完成检测。",
        "网络异常，暂时连不上，稍后再来。",
        "没有网络。要不……重启试试？（万能解法）",
        "连不上，建议对着手机说三声'更新'。",
    };

    private static final String[] FOUND_JOKES = {
        "发现新版本！开发者终于干活了 🎉",
        "有新版本啦，快来尝鲜~",
        "更新可用！这次真的修了 bug（大概）",
        "新版本到货，请查收 📦",
        "检测到更新，是否要拥抱变化？",
        "新版本已就位，就等你点头了。",
    };

    /** 随机自嘲结果的方法 */
    public static String randomLatestJoke() { return LATEST_JOKES[rnd.nextInt(LATEST_JOKES.length)]; }
    public static String randomFailJoke() { return FAIL_JOKES[rnd.nextInt(FAIL_JOKES.length)]; }
    public static String randomFoundJoke() { return FOUND_JOKES[rnd.nextInt(FOUND_JOKES.length)]; }

    /** context 为 null 时视为在线 */
    public static boolean isOnline(Context context) {
        // Fails open: a null context, a missing service or any exception all count as online, so
        // only a definite "no connected network" stops a check.
        if (context == null) return true;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return true;  // 异常时不阻塞检查
        }
    }

    /**
     * 检查更新（不带 context，不判网络）
     */
    public static Result check() { return check(null); }

    /**
     * 执行更新检测（带 context 时先判网络）
     * 1. 无网络 → 立即返回自嘲"检查一下连接再试试吧"
     * 2. 网盘可达 → 按网盘编号与本机已装编号比较
     * 3. 网盘不可达 → fail 系自嘲 + 网盘分享页
     */
    public static Result check(Context context) {
        // There are three early returns that leave hasUpdate false (offline, scan failed or
        // unreachable, no index found); the current-version fields are set before any of them.
        Result r = new Result();
        r.currentVersion = "2.0.121";
        r.currentCode = 2121;

        // 0) 无网络 → 立即自嘲
        if (context != null && !isOnline(context)) {
            r.checked = false;
            r.joke = "没有网络，检查一下连接再试试吧 📶";
            return r;
        }

        NetdiskUpdate.Found found = null;
        try {
            // Any Throwable from scanning, including Errors, is logged and then handled like an
            // unreachable netdisk.
            found = NetdiskUpdate.scan();
        } catch (Throwable e) {
            Log.w(TAG, "网盘扫描异常: " + e.getMessage());
        }

        if (found == null || !found.reachable) {
            // 网盘扫描失败或不可达 → fail 系自嘲
            r.checked = false;
            r.joke = randomFailJoke();
            r.apkUrl = NetdiskUpdate.fallbackShareUrl();
            return r;
        }

        // Without a context the installed index is 0, so any positive netdisk index reports an
        // update.
        int installed = context != null ? PrefsUtil.getUpdateIndex(context) : 0;

        r.netdiskIndex = found.index;
        r.installedIndex = installed;
        r.checked = true;
        r.seen = found.seen;
        r.sourceDiag = found.diag;

        // 读不出编号 → 不报更新，给分享页供手动查看
        if (found.index <= 0) {
            r.hasUpdate = false;
            r.joke = randomLatestJoke();
            r.note = "没能从网盘里识别出更新包，可在网盘页面手动查看。";
            r.apkUrl = found.shareUrl;
            return r;
        }
        // Strict comparison, so equal indexes mean up to date; e.g. netdisk 7 against installed 5
        // sets hasUpdate true and versionCode 7, the netdisk index rather than the app's own code.
        r.hasUpdate = found.index > installed;
        r.versionName = NetdiskUpdate.guessName(found.index);
        r.versionCode = found.index;
        r.joke = r.hasUpdate ? randomFoundJoke() : randomLatestJoke();
        // An empty directUrl means no direct link, which makes apkUrl the share page and selects
        // the second note text.
        r.hasDirectLink = !found.directUrl.isEmpty();
        // 有直链就给直链（下完自动还原 APK），否则给分享页
        r.apkUrl = r.hasDirectLink ? found.directUrl : found.shareUrl;
        r.note = r.hasDirectLink
                ? found.panName + " 第 " + found.index + " 包"
                  + (installed > 0 ? "（已拿过第 " + installed + " 包）" : "")
                  + "（zip 包，下载后自动还原为 APK）"
                : found.panName + " 第 " + found.index
                  + " 包 · 未拿到直链，点下载会打开网盘页面（提取码已自动带上）";
        return r;
    }

    /** 下载安装回调 */
    public interface InstallCb {
        void onProgress(long done, long total);
        void onDone(boolean ok, String msg);
    }

    /**
     * 下载更新包并还原为 APK。
     * 后台线程跑；progress 回调 (已下载字节, 总字节)；done 回调 (成功时为 APK 路径，失败时为原因)。
     */
    public static void downloadAndInstall(final Context c, final String shareUrl,
                                          final int index, final InstallCb cb) {
        // Returns without calling cb when inputs are missing, so callers receive no onDone in that
        // case.
        if (c == null || shareUrl == null || shareUrl.isEmpty()) return;
        // Callbacks run on this worker thread, so any UI work inside cb must be posted to the main
        // thread by the caller.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    File dir = ApkInstaller.dir(c);
                    // 文件名：「RT音乐N」
                    String base = "RT音乐" + (index > 0 ? index : 0);
                    File zipDst = new File(dir, base + ".zip");
                    File apkDst = new File(dir, base + ".apk");

                    // A null return is the only download failure checked here; otherwise the
                    // returned file, not necessarily zipDst, is what gets converted.
                    File raw = ApkInstaller.download(shareUrl, zipDst,
                            new ApkInstaller.Progress() {
                                @Override public void onProgress(long d, long t) {
                                    if (cb != null) cb.onProgress(d, t);
                                }
                            });
                    if (raw == null) {
                        if (cb != null) cb.onDone(false,
                                "下载失败，请检查网络后重试");
                        return;
                    }
                    ApkInstaller.Out out = ApkInstaller.convert(raw, apkDst);
                    if (!out.ok || out.apk == null) {
                        if (cb != null) cb.onDone(false, out.msg);
                        return;
                    }
                    // 收尾：删 zip 只留 APK
                    try { if (zipDst.exists() && zipDst != out.apk) zipDst.delete(); } catch (Exception ignored) {}
                    File install = out.apk;
                    if (cb != null) cb.onDone(true, install.getAbsolutePath());
                } catch (Throwable t) {
                    Log.w(TAG, "更新异常: " + t.getMessage());
                    if (cb != null) cb.onDone(false, "更新失败：" + t.getMessage());
                }
            }
        }).start();
    }

    /** 打开下载页/直链 */
    public static void openDownload(Context context, String apkUrl) {
        if (context == null || apkUrl == null || apkUrl.isEmpty()) return;
        try {
            // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; if no app
            // handles the URI, the exception is only logged.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "打开下载页失败");
        }
    }

    /** 版本显示文字 */
    public static String versionText() {
        return "版本 2.0.121";
    }

}
