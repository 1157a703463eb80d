/*
 * Plays a spoken intro: four renditions of "TR Music" at rising pitch, then an optional greeting.
 * It uses the online XfTts engine when that is configured and the system TextToSpeech engine
 * otherwise. All state is static and shared. init builds the system engine asynchronously and sets
 * ready or failed. perform stores the completion callback and picks an accent. A system-path
 * request that arrives before init completes is parked and replayed from onInit. fireDone, guarded
 * by doneFired, runs the callback at most once per perform; cancel suppresses it and release shuts
 * the engine down.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 开场语音：先念「TR Music」，再读问候语。
 *
 * 两种引擎：
 *   · 在线：讯飞语音合成（XfTts 已配置时启用）。
 *   · 手机内置：系统 Android TTS（兜底）。
 */
public class RobotSpeaker {

    /**
     * Shared system engine; null before init and after release, and init skips building a new one
     * while it is non-null.
     */
    private static TextToSpeech tts;
    private static boolean ready = false;
    private static boolean failed = false;
    private static Runnable doneCb;
    /**
     * Set by fireDone and cancel, and cleared at the start of each perform, so a session's
     * callback cannot run twice.
     */
    private static boolean doneFired = false;
    /**
     * Greeting parked by performSystem while the engine is still initialising; hasPending marks
     * that a request is waiting, even when the greeting itself is null.
     */
    private static String pendingBless = null;
    private static boolean hasPending = false;

    // ─── 系统音色：逐段念，音高递增 ───
    private static final float[] PITCH = {0.85f, 1.05f, 1.3f, 1.55f};
    /**
     * Indexed in step with PITCH and PITCH_ONLINE, so all three arrays must keep the same length
     * (four here).
     */
    private static final String[] WORDS = {"T R", "T R Music", "TR Music~", "TR Music!"};

    // ─── 在线音色 ───
    private static final int[] PITCH_ONLINE = {42, 52, 64, 76}; // 逐段递增的音高

    // ─── 开场语音色池 ───
    private static final String[] SPLASH_ACCENTS = {"cn_f", "tw_f", "db_f", "cq_f", "gz_f", "ah_m"};

    /**
     * Set by pickAccent on every perform, and read by accentName, accentNote and performOnline.
     */
    private static String curAccentId = null;
    private static String curAccentNote = null;
    private static android.content.Context appCtx = null;
    /**
     * Kept so that an online segment failure can restart the whole intro through the system
     * engine.
     */
    private static String lastBlessing = null;

    private RobotSpeaker() {}

    public static void init(Context ctx, final Runnable onReady) {
        if (ctx != null) appCtx = ctx.getApplicationContext();
        // A second init with an engine already present runs onReady at once, even if onInit has
        // not yet marked it ready.
        if (tts != null) {
            if (onReady != null) onReady.run();
            return;
        }
        try {
            tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        try {
                            // Falls back from Simplified Chinese to Chinese to US English; the US
                            // result is not checked, and ready is still set if any of these calls
                            // throw.
                            int r = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                                r = tts.setLanguage(Locale.CHINESE);
                            }
                            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                                tts.setLanguage(Locale.US);
                            }
                        } catch (Exception ignored) {}
                        ready = true;
                    } else {
                        failed = true;
                    }
                    if (onReady != null) onReady.run();
                    // TTS 刚就绪，马上播放挂起的报时
                    if (ready && hasPending) {
                        // Copies the parked request and clears the flags before perform, so the
                        // replay does not find itself pending again.
                        final String blessing = pendingBless;
                        final Runnable cb = doneCb;
                        hasPending = false;
                        pendingBless = null;
                        perform(blessing, cb);
                    } else if (failed && hasPending) {
                        hasPending = false;
                        pendingBless = null;
                        fireDone();
                    }
                }
            });
        } catch (Exception e) {
            failed = true;
            if (onReady != null) onReady.run();
        } catch (Throwable t) {
            failed = true;
            if (onReady != null) onReady.run();
        }
    }

    public static boolean available() { return ready && tts != null && !failed; }

    /** 播放报时：随机选一个音色 → 开场「TR Music」→ 系统/讯飞 读问候语。 */
    public static void perform(final String blessing, final Runnable onDone) {
        // Each perform replaces any earlier callback; a session still in progress will then report
        // completion to the new callback.
        doneCb = onDone;
        doneFired = false;
        // 随机选音色
        pickAccent();
        // 讯飞已配置 → 在线朗读
        if (XfTts.configured()) {
            // Any throwable from the online path falls through to the system engine.
            try { performOnline(blessing); return; } catch (Throwable ignored) {}
        }
        performSystem(blessing); // 离线/兜底
    }

    // ───────── 系统 TTS 引擎：逐段排队 + Utterance 监听，用完即回调 ─────────
    private static void performSystem(final String blessing) {
        if (!available()) {
            // The engine exists but is not yet ready, so the request waits for onInit; if init
            // failed or never ran, the session finishes right away.
            if (!failed && tts != null) {
                pendingBless = blessing;
                hasPending = true;
            } else {
                fireDone();
            }
            return;
        }
        try {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) {
                    // fireDone runs the callback at most once per perform. "last" ends the
                    // session only when no greeting follows it; otherwise "bless" does.
                    if ("bless".equals(id)
                            || ("last".equals(id) && (blessing == null || blessing.length() == 0))) fireDone();
                }
                // Any utterance error ends the session, even one in the middle of the intro.
                @Override public void onError(String id) { fireDone(); }
            });
            // 逐段排队，每段不同音高
            for (int i = 0; i < WORDS.length; i++) {
                HashMap<String, String> p = new HashMap<>();
                // IDs are "w0" to "w2" and then "last", which the listener uses to detect the end
                // of the intro.
                p.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        (i == WORDS.length - 1) ? "last" : "w" + i);
                // Pitch and rate apply to the utterances queued after them, so they are set before
                // every speak call.
                tts.setPitch(PITCH[i]);
                tts.setSpeechRate(1.05f);
                tts.speak(WORDS[i], TextToSpeech.QUEUE_ADD, p);
            }
            // 跟一段正常音高的问候（慢一拍）
            if (blessing != null && blessing.length() > 0) {
                HashMap<String, String> p2 = new HashMap<>();
                p2.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "bless");
                tts.setPitch(1.0f);
                tts.setSpeechRate(0.95f);
                tts.speak(clean(blessing), TextToSpeech.QUEUE_ADD, p2);
            }
        } catch (Exception e) {
            fireDone();
        } catch (Throwable t) {
            fireDone();
        }
    }

    private static void pickAccent() {
        // Math.random() lies in [0,1), so with six accents the index runs from 0 to 5.
        int pick = (int) (Math.random() * SPLASH_ACCENTS.length);
        VoiceTts.Voice v = VoiceTts.byId(SPLASH_ACCENTS[pick]);
        curAccentId = v.id;
        curAccentNote = v.note;
    }

    /** 当前这句报时用的音色名称 */
    public static String accentName() {
        if (curAccentId == null) return "普通话";
        return VoiceTts.byId(curAccentId).name;
    }

    /** 当前音色的风格说明 */
    public static String accentNote() {
        return curAccentNote != null ? curAccentNote : "";
    }

    // ───────── 讯飞在线引擎：逐段排队合成 ─────────
    private static void performOnline(final String blessing) {
        VoiceTts.Voice v = VoiceTts.byId(curAccentId);
        // A voice with no vcns, or no stored application context, drops to the system engine.
        if (v.vcns == null || v.vcns.length == 0 || appCtx == null) {
            performSystem(blessing);
            return;
        }
        lastBlessing = blessing;
        final java.util.ArrayList<Object[]> q = new java.util.ArrayList<>();
        for (int i = 0; i < WORDS.length; i++) {
            // 每段不同音高 → 口播有起伏
            q.add(new Object[]{WORDS[i], PITCH_ONLINE[i], 56});
        }
        if (blessing != null && blessing.length() > 0) {
            q.add(new Object[]{clean(blessing), 50, 46});
        }
        runQueue(q, 0, v);
    }

    private static void runQueue(final java.util.ArrayList<Object[]> q, final int i,
                                 final VoiceTts.Voice v) {
        // Segments are spoken one at a time: each onDone calls back in with i + 1, and passing the
        // end finishes the session.
        if (i >= q.size()) { fireDone(); return; }
        Object[] c = q.get(i);
        XfTts.speak(appCtx, (String) c[0], v.vcns, (Integer) c[2], 55, (Integer) c[1],
                new XfTts.Callback() {
                    @Override public void onDone() { runQueue(q, i + 1, v); }
                    @Override public void onFail(String reason) {
                        // 在线这句失败 → 整队改用系统兜底，从头读完「TR Music …」
                        performSystem(lastBlessing);
                    }
                });
    }

    public static void stop() {
        // Only halts the system engine; an online queue in progress is not stopped here.
        if (tts != null) try { tts.stop(); } catch (Exception ignored) {} catch (Throwable ignored) {}
    }

    /** 立即取消整个报时，不再触发回调。 */
    public static void cancel() {
        stop();
        hasPending = false;
        pendingBless = null;
        doneCb = null;
        doneFired = true; // 不再触发回调
    }

    public static void release() {
        cancel();
        try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {} catch (Throwable ignored) {}
        // Clearing the flags lets a later init build a new engine from scratch.
        tts = null; ready = false; failed = false;
        doneCb = null;
    }

    private static void fireDone() {
        if (doneFired) return;
        doneFired = true;
        Runnable cb = doneCb;
        // doneCb is cleared before it runs, so a re-entrant fireDone or perform cannot invoke the
        // same callback again; its exceptions are swallowed.
        if (cb != null) { doneCb = null; try { cb.run(); } catch (Exception ignored) {} catch (Throwable ignored) {} }
    }

    private static String clean(String b) {
        // Strips the note symbol and the brackets, and turns the full-width tilde into ASCII so
        // the engine does not read the symbols aloud.
        return b.replace("♪", "").replace("～", "~").replace("[", "").replace("]", "");
    }

    /** 按当前时段生成的问候语 */
    public static String blessing(Calendar cal) {
        // Hours map to [5,11), [11,14), [14,18), [18,23) and otherwise; for example, 13 gives the
        // noon greeting, and both 23 and 3 give the late-night one.
        int h = cal.get(Calendar.HOUR_OF_DAY);
        String tg; String s;
        if (h >= 5 && h < 11)        { tg = "早上好"; s = "愿今天的第一首歌，就让你心情明亮"; }
        else if (h >= 11 && h < 14)  { tg = "中午好"; s = "吃饭别急，配一首喜欢的歌刚刚好"; }
        else if (h >= 14 && h < 18)  { tg = "下午好"; s = "让旋律替你充个电"; }
        else if (h >= 18 && h < 23)  { tg = "晚上好"; s = "好音乐陪你度过这一夜"; }
        else                         { tg = "夜深了"; s = "调小音量，别吵醒好梦"; }
        return "欢迎来到 TR 音乐，" + tg + "，" + s;
    }
}
