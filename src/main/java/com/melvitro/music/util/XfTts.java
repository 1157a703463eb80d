package com.melvitro.music.util;

import android.content.Context;

/**
 * 讯飞在线语音合成的入口。在线发音人需要讯飞的 APPID / APIKey / APISecret，
 * 本工程没有这些凭证，所以 configured() 为 false，调用方一律走系统 TTS。
 */
public final class XfTts {
    public interface Callback {
        void onDone();
        void onFail(String reason);
    }

    private XfTts() {}

    /** 有凭证且讯飞未被 ApiQuota 停用时才算可用 */
    public static boolean configured() {
        return false;
    }

    /** 未配置时立即回调 onFail，调用方据此回退到系统语音；从不抛出。 */
    public static void speak(Context ctx, String text, String[] vcns, int speed, int volume, int pitch, Callback cb) {
        if (cb != null) cb.onFail("讯飞语音未配置");
    }
}
