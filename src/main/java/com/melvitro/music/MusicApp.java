/*
 * Runs once per process start and brings up app-wide helpers in a fixed order: logging, media
 * lookup and crash capture first, then device and refresh-rate setup, the missing-media filter,
 * the AI quota, ads and statistics. Most steps sit in catch-all Throwable guards, so one failing
 * helper does not stop the rest of startup.
 */
package com.melvitro.music;

import android.app.Application;

import com.melvitro.music.util.AiClient;
import com.melvitro.music.util.AiRepair;
import com.melvitro.music.util.ApiQuota;
import com.melvitro.music.util.ArtEngine;
import com.melvitro.music.util.CrashHandler;
import com.melvitro.music.util.FrameRate;
import com.melvitro.music.util.LrcUtil;
import com.melvitro.music.util.MediaFinder;
import com.melvitro.music.util.NoMediaGuard;
import com.melvitro.music.util.PerfProfile;
import com.melvitro.music.util.Privacy;
import com.melvitro.music.util.StatsUtil;
import com.melvitro.music.util.UmengAds;

public class MusicApp extends Application {

    /**
     * The ads SDK starts only after privacy consent is recorded. Media scanning and cache trimming
     * run on a separate thread, and the scan and the two trims are guarded separately, so a failed
     * scan still lets the trims run.
     */
    @Override public void onCreate() {
        super.onCreate();
        // 全局日志
        Logger.initialize(this);
        // 媒体查找初始化
        try { MediaFinder.init(this); } catch (Throwable ignored) {}
        // 崩溃捕获
        CrashHandler.get().init(this);
        // 设备探测 + 刷新率设置
        PerfProfile.detect(this);
        FrameRate.init(this);

        // 应用「过滤缺失媒体」开关
        NoMediaGuard.apply(this);
        // AI 接口配额初始化，并挂接到 AiClient
        try { ApiQuota.init(this); AiClient.attach(this); } catch (Throwable ignored) {}
        // 友盟广告：仅在用户已同意隐私条款后才初始化SDK
        try { if (Privacy.privacyAgreed(this)) UmengAds.init(this); } catch (Throwable ignored) {}
        // 统计：启动并立即上报一次
        try { StatsUtil.start(this); StatsUtil.flush(this, true); } catch (Throwable ignored) {}
        // 后台扫描媒体并清理缓存（不阻塞启动）
        new Thread(new Runnable() { @Override public void run() { try { AiRepair.scan(MusicApp.this); } catch (Throwable ignored) {} try { ArtEngine.trimCache(MusicApp.this); LrcUtil.trimCache(MusicApp.this); } catch (Throwable ignored2) {} } }).start();
    }
}
