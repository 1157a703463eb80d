/*
 * Makes startup work wait for a stored privacy consent. check runs the callback at once when
 * PrefsUtil already holds consent; otherwise it shows a dialog that cannot be cancelled, with an
 * HTML summary whose link opens on tap. Agreeing stores true, calls UmengAds.init and then runs
 * the callback. Declining stores false and does not run it. reset stores false, so the next check
 * shows the dialog again.
 */
package com.melvitro.music.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * 隐私协议管理：弹出摘要，用户同意后才初始化友盟 SDK。
 */
public final class Privacy {

    private Privacy() {}

    /**
     * A null context counts as no consent and never reaches the preferences.
     */
    public static boolean privacyAgreed(Context ctx) {
        if (ctx == null) return false;
        return PrefsUtil.isPrivacyAgreed(ctx);
    }

    public static void setAgreed(Context ctx, boolean v) { PrefsUtil.setPrivacyAgreed(ctx, v); }

    public static void reset(Context ctx) { setAgreed(ctx, false); }

    /**
     * Plain-text list of the SDKs with their purpose and collected data, laid out with newlines
     * rather than HTML.
     */
    public static String sdkStatement() {
        return "一、友盟+SDK（智能营销 U-AppWin）\n"
                + "服务类型：广告投放与效果统计\n"
                + "收集个人信息类型：设备信息（IMEI/Mac/android ID/IDFA/OPENUDID/GUID/SIM 卡 IMSI/地理位置信息）\n\n"
                + "二、友盟+移动统计 SDK（基础组件库）\n"
                + "服务类型：应用统计分析\n"
                + "收集个人信息类型：设备标识信息（AndroidID/OAID/GUID/GAID）、网络信息\n\n"
                + "三、友盟+数据采集组件 SDK（com.uyumao）\n"
                + "服务类型：数据采集与运营分析（含应用安装/卸载统计）\n"
                + "收集个人信息类型：网络信息（BSSID/SSID）、WiFi 状态、应用列表信息（已安装应用包名列表）\n\n"
                + "以上 SDK 运营方均为：友盟同欣（北京）科技有限公司\n"
                + "隐私权政策链接：https://www.umeng.com/page/policy";
    }

    public static void check(final Activity a, final Runnable onAgree) {
        // With no activity there is nothing to show a dialog on, so the callback is skipped as
        // well.
        if (a == null) return;
        if (privacyAgreed(a)) {
            if (onAgree != null) onAgree.run();
            return;
        }

        TextView tv = new TextView(a);
        tv.setText(Html.fromHtml(
                "<b>TR音乐 隐私政策（摘要）</b><br><br>"
                + "我们重视你的个人信息保护。本应用为本地音乐播放器，核心功能（扫描、播放、歌词、写真）优先在本机完成。<br><br>"
                + "<b>一、我们收集什么</b><br>"
                + "· 本地媒体读取权限：仅用于扫描和播放你手机里的音乐<br>"
                + "· 网络权限：用于在线搜索歌词、歌手写真、在线音源<br>"
                + "· 通知栏权限：用于播放控制与下载进度提示<br><br>"
                + "<b>二、第三方 SDK</b><br>"
                + "本应用接入了第三方 SDK 用于广告展示，点击查看完整<a href=\"https://www.umeng.com/page/policy\">友盟+隐私权政策</a>。<br>"
                + "该 SDK 会收集设备信息用于广告投放与效果统计。在你同意本政策之前，SDK 不会初始化、不会采集任何数据。<br><br>"
                + "<b>三、使用情况统计（可关闭）</b><br>"
                + "为改进产品，本应用会匿名上报：设备型号、系统版本、软件版本，以及各功能的使用次数（如播放、搜索、歌词、AI 聊天）。<br>"
                + "上报使用首次启动时随机生成的匿名 ID，<b>不使用 IMEI、MAC 地址等硬件标识符</b>，也不读取你的通讯录、短信、照片、文件内容和位置信息。<br>"
                + "该统计默认开启，你可在「设置 → 开发者统计」中随时关闭，关闭后立即停止上报。<br><br>"
                + "<b>四、你可以拒绝</b><br>"
                + "若选择「不同意」，广告与统计功能将全程关闭，音乐播放等核心功能不受任何影响。<br><br>"
                + "完整政策以应用内说明为准。"
        ));
        // Without a movement method, the anchor from Html.fromHtml is only styled and cannot be
        // tapped.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Converts 20 dp to pixels: at density 2.0, pad is 40, which gives 40 px sides, a 20 px
        // top and no bottom padding.
        int pad = (int) (a.getResources().getDisplayMetrics().density * 20);
        tv.setPadding(pad, pad / 2, pad, 0);
        tv.setTextAppearance(a, android.R.style.TextAppearance_DeviceDefault_Small);

        // If building or showing the dialog throws, the error is swallowed, no consent is stored
        // and onAgree is not run.
        try {
            new AlertDialog.Builder(a)
                    .setTitle("隐私政策")
                    .setView(tv)
                    .setCancelable(false)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Consent is stored before UmengAds.init runs, and init receives the
                            // application context rather than the activity.
                            setAgreed(a, true);
                            UmengAds.init(a.getApplicationContext());
                            if (onAgree != null) onAgree.run();
                        }
                    })
                    .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Declining only records false; onAgree is not called from this path.
                            setAgreed(a, false);
                        }
                    })
                    .show();
        } catch (Throwable t) {
            // 弹窗失败时，不影响主流程
        }
    }
}
