package com.melvitro.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvitro.music.util.RobotSpeaker;
import com.melvitro.music.util.UpdateUtil;
import com.melvitro.music.view.RobotView;

import java.util.Calendar;

/** 启动页：背景 + 机器人入场，机器人说完问候语（或点跳过、或超时）后进入主页。 */
public class SplashActivity extends Activity {
    private static final long MAX_MS = 6000;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private RobotView robot;
    private boolean gone;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        ((TextView) findViewById(R.id.tv_splash_ver)).setText(UpdateUtil.versionText());
        robot = findViewById(R.id.robot);
        final TextView bubble = findViewById(R.id.tv_bubble);
        final String blessing = RobotSpeaker.blessing(Calendar.getInstance());
        findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { goMain(); }
        });
        robot.setEntryDir(robot.randomDir());
        robot.startEntry(900, new Runnable() {
            @Override public void run() {
                robot.startIdle();
                bubble.setText(blessing);
                bubble.setVisibility(View.VISIBLE);
                robot.setSpeaking(true);
                RobotSpeaker.init(SplashActivity.this, new Runnable() {
                    @Override public void run() {
                        RobotSpeaker.perform(blessing, new Runnable() {
                            @Override public void run() { ui.post(new Runnable() { public void run() { goMain(); } }); }
                        });
                    }
                });
            }
        });
        ui.postDelayed(new Runnable() { @Override public void run() { goMain(); } }, MAX_MS);
    }

    private void goMain() {
        if (gone) return;
        gone = true;
        RobotSpeaker.cancel();
        robot.stopAll();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        if (!gone) {
            gone = true;
            RobotSpeaker.cancel();
        }
        super.onDestroy();
    }
}
