/*
 * Wraps one process-wide TextToSpeech engine in static state and speaks text using the voice
 * chosen in preferences. init creates the engine asynchronously; ready only becomes true in the
 * init callback, so speak calls made before that return a not-ready result. speak prefers the
 * online XfTts path when the voice needs it and XfTts is configured, and that path's failure
 * callback falls back to the system engine. The voice last applied is remembered so that locale,
 * pitch and rate are only set again when the chosen voice changes.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

/** AI 朗读引擎：在线音色优先，系统 TTS 兜底 */
public class AiSpeaker {

    private static TextToSpeech tts;
    private static boolean ready = false;
    /**
     * Once set, init returns immediately on every later call; release does not clear it.
     */
    private static boolean failed = false;
    /**
     * Id of the voice last applied to the engine; null means none applied yet.
     */
    private static String curVoiceId = null;

    private AiSpeaker() {}

    public static void init(Context ctx) {
        // Skips work if an engine already exists, even one still waiting for its init callback.
        if (tts != null || failed) return;
        try {
            final Context app = ctx.getApplicationContext();
            tts = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The tts null check matters because release may have cleared the engine
                    // before the callback arrives.
                    if (status == TextToSpeech.SUCCESS && AiSpeaker.tts != null) {
                        AiSpeaker.ready = true;
                        applyVoice(app, PrefsUtil.getAiVoice(app));
                    } else {
                        AiSpeaker.failed = true;
                        AiSpeaker.ready = false;
                    }
                }
            });
        } catch (Throwable e) {
            failed = true;
        }
    }

    public static boolean available() { return ready && tts != null && !failed; }

    /** 应用 AI 朗读人设到本地 TTS 引擎 */
    private static void applyVoice(Context ctx, String voiceId) {
        if (!available()) return;
        VoiceTts.Voice v = VoiceTts.byId(voiceId);
        // The id is recorded before the language calls, so it stays set even if one of them
        // throws.
        curVoiceId = v.id;
        try {
            int r = tts.setLanguage(v.locale);
            // When the voice's locale lacks data or is unsupported, the engine is set to
            // simplified Chinese before pitch and rate are applied.
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            }
            tts.setPitch(v.pitch);
            tts.setSpeechRate(v.rate);
        } catch (Throwable ignored) {}
    }

    /** 朗读：在线音色优先，在线失败时回退系统 TTS */
    public static Result speak(final Context ctx, String text) {
        // Null, empty or whitespace-only text and a disabled speak preference are rejected before
        // any engine work.
        if (text == null || text.trim().length() == 0) return new Result(false, "内容为空");
        if (!PrefsUtil.isAiSpeakOn(ctx)) return new Result(false, "朗读已关闭");

        final String voiceId = PrefsUtil.getAiVoice(ctx);
        final VoiceTts.Voice v = VoiceTts.byId(voiceId);
        final String body = cleanForSpeak(text);
        final Context app = ctx.getApplicationContext();

        // 在线音色
        if (v.needsOnline() && v.vcns != null && v.vcns.length > 0 && XfTts.configured()) {
            try {
                // The fixed numeric arguments differ only by v.female; success is returned right
                // away, and a later onFail hands the cleaned text to fallbackSystem.
                XfTts.speak(app, body, v.vcns,
                    50, v.female ? 55 : 50, v.female ? 62 : 45,
                    new XfTts.Callback() {
                        @Override public void onDone() { }
                        @Override public void onFail(String reason) {
                            // 在线失败 -> 系统 TTS 兜底
                            fallbackSystem(app, body, v);
                        }
                    });
                return new Result(true, null);
            } catch (Throwable ignored) {
                // 继续走系统 TTS
            }
        }

        // 系统 TTS
        if (!available()) {
            // Starts engine creation for later calls but does not wait for it, so this call still
            // reports not ready.
            init(ctx);
            return new Result(false, "语音引擎未就绪");
        }
        String target = curVoiceId;
        // Voice settings are applied again only when the preferred voice differs from the one last
        // applied.
        if (target == null || !target.equals(v.id)) applyVoice(ctx, v.id);
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ai_" + v.id);
            // QUEUE_FLUSH drops anything already queued or being spoken, so each call replaces the
            // previous utterance.
            tts.speak(cleanForSpeak(text), TextToSpeech.QUEUE_FLUSH, params);
        } catch (Throwable e) {
            return new Result(false, "朗读失败");
        }
        return new Result(true, null);
    }

    /** 系统 TTS 兜底（在线失败时） */
    private static void fallbackSystem(Context ctx, String body, VoiceTts.Voice v) {
        try {
            // When the engine is not ready the fallback only starts init and nothing is spoken for
            // this text.
            if (!available()) { init(ctx); return; }
            String target = curVoiceId;
            if (target == null || !target.equals(v.id)) applyVoice(ctx, v.id);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ai_fb_" + v.id);
            tts.speak(body, TextToSpeech.QUEUE_FLUSH, params);
        } catch (Throwable ignored) {}
    }

    public static void stop() {
        if (tts != null) {
            try { tts.stop(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Shuts down and clears the engine and voice state so the next init builds a new engine,
     * unless init has already failed before.
     */
    public static void release() {
        stop();
        try {
            if (tts != null) tts.shutdown();
        } catch (Throwable ignored) {}
        tts = null;
        ready = false;
        curVoiceId = null;
    }

    /**
     * Strips brackets, music notes, hash and asterisk symbols and turns the full-width tilde into
     * an ASCII one; callers must pass non-null text.
     */
    private static String cleanForSpeak(String text) {
        return text.replace("♪", "").replace("～", "~")
            .replace("[", "").replace("]", "")
            .replace("【", "").replace("】", "")
            .replace("#", "").replace("*", "");
    }

    /**
     * ok is true on success, with reason null in that case.
     */
    public static class Result {
        public final boolean ok;
        public final String reason;
        Result(boolean ok, String r) { this.ok = ok; this.reason = r; }
    }
}
