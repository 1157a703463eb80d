package com.melvitro.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvitro.music.util.AiRepair;
import com.melvitro.music.util.ApiQuota;
import com.melvitro.music.util.DeviceMode;
import com.melvitro.music.util.PermissionUtil;
import com.melvitro.music.util.Privacy;
import com.melvitro.music.util.SongCopyright;
import com.melvitro.music.util.UpdateUtil;

/** 关于：版本、来源、版权、凭证与诊断；隐藏入口 trigger_game（象棋）与 trigger_admin（管理面板）。 */
public class AboutActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tv_app_version)).setText(UpdateUtil.versionText());
        ((TextView) findViewById(R.id.tv_device_form)).setText(DeviceMode.isTablet(this)
                ? "平板模式 · " + DeviceMode.smallestWidthDp(this) + "dp" : "手机模式 · " + DeviceMode.smallestWidthDp(this) + "dp");
        ((TextView) findViewById(R.id.tv_api_status_sub)).setText(apiStatus());
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        open(R.id.trigger_game, ChessGameActivity.class);
        open(R.id.trigger_admin, AdminActivity.class);
        info(R.id.row_appinfo, R.string.about_app_intro_title, getString(R.string.about_app_intro));
        info(R.id.row_source, R.string.about_source_title, SongCopyright.platformList());
        info(R.id.row_dmca, R.string.about_dmca_title, getString(R.string.about_dmca));
        info(R.id.row_tts_credit, R.string.about_tts_title, getString(R.string.about_tts_credit));
        info(R.id.row_sdk_credit, R.string.title_about, Privacy.sdkStatement());
        info(R.id.row_video_fun, R.string.about_video_fun_title, getString(R.string.about_video_fun));
        info(R.id.row_help, R.string.row_help, "点歌曲播放；长按歌曲可隐藏；播放页左右滑歌词打开全屏歌词；"
                + "歌曲目录放同名 .lrc 文件即可显示歌词。");
        info(R.id.row_contact, R.string.row_contact, "设置 → 开发者留言板，给开发者留言。");
        findViewById(R.id.row_api_status).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { show(R.string.about_api_status, apiStatus()); }
        });
        findViewById(R.id.row_permission).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                show(R.string.row_permission, "读取音频：" + (PermissionUtil.hasAudioPermission(AboutActivity.this) ? "已授权" : "未授权")
                        + "\n全部文件访问（扫描加密格式）：" + (PermissionUtil.hasManageStorage() ? "已开启" : "未开启"));
            }
        });
        findViewById(R.id.row_diagnose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AiRepair.Report r = AiRepair.scan(AboutActivity.this);
                StringBuilder sb = new StringBuilder(r.clean() ? "未发现问题" : "");
                for (AiRepair.Issue i : r.issues)
                    sb.append(i.fixed ? "✔ " : "• ").append(i.title).append("\n").append(i.detail).append("\n");
                show(R.string.row_diagnose, sb.toString().trim());
            }
        });
    }

    private String apiStatus() {
        StringBuilder sb = new StringBuilder();
        for (String p : ApiQuota.ALL) sb.append(ApiQuota.label(p)).append("：").append(ApiQuota.statusText(this, p)).append("\n");
        return sb.toString().trim();
    }

    private void open(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(AboutActivity.this, screen)); }
        });
    }

    private void info(int id, final int title, final String text) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { show(title, text); }
        });
    }

    private void show(int title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("知道了", null).show();
    }
}
