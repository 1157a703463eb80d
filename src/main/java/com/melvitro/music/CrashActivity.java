package com.melvitro.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitro.music.util.AiRepair;
import com.melvitro.music.util.CrashHandler;

/** 诊断页：显示 CrashHandler 带来的异常报告，可复制、发送或重新启动应用。 */
public class CrashActivity extends Activity {
    private String report;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_crash);
        report = getIntent().getStringExtra("report");
        // 新进程里没有报告时，至少给出当前环境的诊断
        if (report == null || report.isEmpty()) report = CrashHandler.diagnose(this);
        ((TextView) findViewById(R.id.tv_report)).setText(report);
        findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean ok = AiRepair.copyReport(CrashActivity.this, report);
                Toast.makeText(CrashActivity.this, ok ? "报告已复制" : "复制失败", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AiRepair.shareReport(CrashActivity.this, AiRepair.saveReport(CrashActivity.this, report));
            }
        });
        findViewById(R.id.btn_restart).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
                finish();
            }
        });
    }
}
