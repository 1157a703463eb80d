/*
 * Speaks a Chinese weather report through the platform text-to-speech engine, using one static
 * engine shared by all callers. init creates the engine once; its asynchronous callback picks a
 * language, sets the speech rate, marks the engine ready or failed, runs the caller's callback and
 * then plays any script queued while it was starting. speak turns a fetched Weather into a script
 * through buildScript and its helpers, and stores that script as the single pending text when the
 * engine is not yet usable. shutdown releases the engine and resets the flags so that a later init
 * builds a new one.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * WeatherSpeaker —— 天气播报（本地 TTS 引擎）
 */
public class WeatherSpeaker {

    /**
     * Null until init runs and again after shutdown; init returns early whenever it is non-null,
     * so only one engine exists at a time.
     */
    private static TextToSpeech tts;
    /**
     * Set only by a successful init callback; available() also requires failed to be false.
     */
    private static boolean ready = false;
    private static boolean failed = false;
    /**
     * Holds at most one script: a second speak before the engine is ready overwrites the first,
     * and the init callback plays and clears it.
     */
    private static String pending = null;

    /**
     * When an engine already exists, onReady runs at once even if its init callback has not fired
     * yet or reported failure, so callers must check available() rather than rely on the callback.
     */
    public static void init(Context ctx, final Runnable onReady) {
        if (tts != null) {
            if (onReady != null) onReady.run();
            return;
        }
        try {
            tts = new TextToSpeech(ctx.getApplicationContext(),
                    new TextToSpeech.OnInitListener() {
                        @Override public void onInit(int status) {
                            // The null check covers shutdown having cleared the field before the
                            // engine's callback arrives.
                            if (status == TextToSpeech.SUCCESS && tts != null) {
                                // Language fallback runs simplified Chinese, then generic Chinese,
                                // then the device default; the last result is not checked, so the
                                // engine is marked ready whichever language was accepted.
                                int res = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                                if (res == TextToSpeech.LANG_MISSING_DATA
                                        || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    res = tts.setLanguage(Locale.CHINESE);
                                }
                                if (res == TextToSpeech.LANG_MISSING_DATA
                                        || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    Locale df = Locale.getDefault();
                                    tts.setLanguage(df);
                                }
                                tts.setSpeechRate(0.95f);
                                ready = true;
                                failed = false;
                            } else {
                                failed = true;
                            }
                            // onReady runs on success and on failure alike, and before any queued
                            // script is spoken.
                            if (onReady != null) onReady.run();
                            // After a failed init the queued script is not spoken and stays
                            // stored.
                            if (ready && pending != null) {
                                String s = pending;
                                pending = null;
                                doSpeak(s);
                            }
                        }
                    });
        } catch (Exception e) {
            // If the constructor throws, tts stays null, so a later init call will try again.
            failed = true;
            if (onReady != null) onReady.run();
        }
    }

    public static boolean available() { return ready && tts != null && !failed; }

    /**
     * Returns false only for missing or unsuccessful weather; true can mean merely queued rather
     * than spoken.
     */
    public static boolean speak(WeatherUtil.Weather w) {
        if (w == null || !w.ok) return false;
        String text = buildScript(w);
        if (!available()) { pending = text; return true; }
        return doSpeak(text);
    }

    @SuppressWarnings("deprecation")
    private static boolean doSpeak(String text) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "weather");
            // QUEUE_FLUSH cuts off anything the engine is currently saying before starting this
            // script; any exception makes the method return false.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Interrupts current speech but keeps the engine, so speak can be used again without init.
     */
    public static void stop() {
        try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
    }

    public static void shutdown() {
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        // pending is not cleared here, so a script queued before shutdown is spoken after the next
        // successful init.
        tts = null; ready = false; failed = false;
    }

    // ============ 文案生成 ============
    public static String buildScript(WeatherUtil.Weather w) {
        // Parts are appended in a fixed order: city, current conditions, rain warning, today's
        // range, tomorrow, sunrise and sunset, then the greeting. An empty city name becomes a
        // generic phrase for the user's location.
        StringBuilder sb = new StringBuilder();
        String city = (w.cityName != null && !w.cityName.isEmpty()) ? w.cityName : "你所在的位置";
        sb.append(city).append("，");

        // 1. 当前
        String nowText = (w.now.text != null && !w.now.text.isEmpty()) ? w.now.text : describeCode(w.now.code);
        sb.append("当前").append(nowText).append("，");
        sb.append("气温").append(Math.round(w.now.temp)).append("摄氏度");
        // A feels-like value of exactly 0 is treated as missing, and it is only spoken when it
        // differs by at least 2 degrees; temp 25.4 and feels 28.1 give "气温25摄氏度，体感28度".
        if (w.now.feels != 0 && Math.abs(w.now.feels - w.now.temp) >= 2) {
            sb.append("，体感").append(Math.round(w.now.feels)).append("度");
        }
        sb.append("。");
        // Zero humidity is treated as missing; 80 or more adds a damp remark and 30 or less a dry
        // one.
        if (w.now.humidity > 0) {
            sb.append("相对湿度").append(w.now.humidity).append("%");
            if (w.now.humidity >= 80) sb.append("，比较潮湿");
            else if (w.now.humidity <= 30) sb.append("，比较干燥");
            sb.append("。");
        }
        if (w.now.wind > 0) {
            String dir = (w.now.windDir != null && !w.now.windDir.isEmpty()) ? w.now.windDir : "";
            // Locale.US keeps the digits ASCII whatever the device locale is.
            // All sources report wind speed in km/h, so it is read as such, not as a force level.
            sb.append(dir).append("风速每小时").append(String.format(Locale.US, "%.0f", w.now.wind)).append("公里。");
        }

        // 2. 降雨
        String rain = rainSentence(w);
        // rainSentence returns null when there is nothing to warn about, and then the script skips
        // straight to the temperature range.
        if (rain != null) sb.append(rain);

        // 3. 今天气温
        if (!w.days.isEmpty()) {
            WeatherUtil.Day t = w.days.get(0);
            // A day whose max and min are both 0 is treated as having no temperature data.
            if (t.max != 0 || t.min != 0) {
                sb.append("今天最高").append(Math.round(t.max)).append("度，最低")
                  .append(Math.round(t.min)).append("度。");
            }
            // 明天预报
            if (w.days.size() > 1) {
                WeatherUtil.Day tm = w.days.get(1);
                String mt = (tm.text != null && !tm.text.isEmpty()) ? tm.text : describeCode(tm.code);
                // Tomorrow is read low to high; min 18.6 and max 27.2 give "19到27度".
                sb.append("明天").append(mt).append("，").append(Math.round(tm.min)).append("到")
                  .append(Math.round(tm.max)).append("度。");
            }
        }

        // 4. 日出日落
        if (!w.days.isEmpty()) {
            WeatherUtil.Day t = w.days.get(0);
            // Sun times are only spoken when both are present.
            if (t.sunrise != null && !t.sunrise.isEmpty() && t.sunset != null && !t.sunset.isEmpty()) {
                sb.append("日出").append(t.sunrise).append("，日落").append(t.sunset).append("。");
            }
        }

        // 5. 祝福
        sb.append(blessing(w));
        return sb.toString();
    }

    /**
     * The current weather type takes priority (thunder, then snow, then rain) over probability.
     * Otherwise 60% or more gives a strong warning and 30% to 59% a mild one; 45 yields
     * "降水概率45%，有降雨可能。".
     */
    private static String rainSentence(WeatherUtil.Weather w) {
        if (w.now.code == 4) return "注意，有雷阵雨，出门记得带伞，避免在空旷地带停留。";
        if (w.now.code == 5) return "正在下雪，路面湿滑，注意出行安全。";
        if (w.now.code == 3) return "正在下雨，出门记得带伞。";
        if (w.now.precipProb >= 60) return "降水概率" + w.now.precipProb + "%，很可能下雨，建议带伞。";
        if (w.now.precipProb >= 30) return "降水概率" + w.now.precipProb + "%，有降雨可能。";
        return null;
    }

    /**
     * Only used when the stored text is empty; the cases follow the W_ types in WeatherUtil, and
     * unknown values read as cloudy.
     */
    private static String describeCode(int code) {
        switch (code) {
            case 0: return "晴";
            case 1: return "多云";
            case 2: return "阴";
            case 3: return "有雨";
            case 4: return "雷阵雨";
            case 5: return "有雪";
            case 6: return "有雾";
            case 7: return "夜间晴";
            case 8: return "夜间多云";
            default: return "多云";
        }
    }

    private static String blessing(WeatherUtil.Weather w) {
        // The greeting follows the device's local hour, not the forecast location's.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String g;
        if (h < 6) g = "夜深了，早点休息";
        else if (h < 11) g = "上午好";
        else if (h < 14) g = "中午好";
        else if (h < 18) g = "下午好";
        else g = "晚上好";
        String tail;
        // Clear weather checks heat before cold, while the default branch checks cold first; type
        // 1 at 3 degrees gives "天气寒冷，注意保暖".
        switch (w.now.code) {
            case 4: tail = "雨天路滑，注意安全"; break;
            case 5: tail = "天冷路滑，注意保暖"; break;
            case 3: tail = "雨天路滑，注意安全"; break;
            case 0:
                if (w.now.temp >= 32) tail = "天气炎热，注意防暑";
                else if (w.now.temp <= 5) tail = "天气寒冷，注意保暖";
                else tail = "天气不错，适合出行";
                break;
            case 6: tail = "能见度较低，开车慢行"; break;
            default:
                if (w.now.temp <= 5) tail = "天气寒冷，注意保暖";
                else if (w.now.temp >= 32) tail = "天气炎热，注意防暑";
                else tail = "祝你心情愉快";
                break;
        }
        // Only the before-6 greeting ends with 休息, so only late-night reports end with 晚安.
        if (g.endsWith("休息")) return g + "，" + tail + "，晚安。";
        return g + "，" + tail + "。";
    }
}
