/*
 * Stores and reads the app's user settings, all in one private SharedPreferences file, through
 * static getter/setter pairs that each hold their own default. Every accessor opens the file
 * through sp(c), so a key written by one method is seen by any other method using the same key.
 * Writes use apply(), which updates the in-memory values at once and saves to disk in the
 * background. A few getters go further than plain storage: isLightBg derives brightness from the
 * stored colour, some getters clamp out-of-range values, and adsEffectiveOn combines three ad
 * flags into one answer.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置持久化：背景色 / 评论API / 聊天服务器 / 聊天用户名 / 上次播放等。
 */
public class PrefsUtil {
    /**
     * Every accessor reads and writes this one file name, so changing it would make all previously
     * saved settings read back as their defaults.
     */
    private static final String PREF = "music_prefs";
    public static final String KEY_COMMENT_API = "comment_api";
    public static final String KEY_CHAT_SERVER = "chat_server";
    public static final String KEY_CHAT_USER = "chat_user";
    public static final String KEY_LAST_SONG = "last_song_path";
    public static final String KEY_LAST_POS = "last_pos";

    /**
     * The {ID} and {SOURCE} tokens are stored and returned literally; nothing in this class
     * replaces them.
     */
    public static final String DEFAULT_COMMENT_API =
            "https://music-api.gdstudio.xyz/api.php?types=comment&id={ID}&source={SOURCE}&limit=30";

    /**
     * Opens the private prefs file; a null Context throws here, which is why some accessors test c
     * == null before calling it and return their default instead.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ===== 背景色（12 种配色）=====
    public static final String KEY_BG_COLOR = "bg_color";
    /** 与 BG_NAMES 一一对应。 */
    public static final int[] BG_COLORS = {
            0xFF141416, // 经典黑
            0xFF1B1B2F, // 午夜蓝
            0xFF102A43, // 深海
            0xFF0D2B45, // 宝石蓝
            0xFF2A1B3D, // 暗夜紫
            0xFF1A2F26, // 森林绿
            0xFF33201F, // 酒红
            0xFF22292E, // 石板灰
            0xFFFAFAFA, // 纯净白
            0xFFF0EAFA, // 浅紫
            0xFFECEFF1, // 浅灰
            0xFFFAF3E0  // 米白
    };
    /**
     * Index i here names the colour at index i in BG_COLORS; both arrays hold 12 entries, so
     * adding a colour means adding its name at the same position.
     */
    public static final String[] BG_NAMES = {"经典黑", "午夜蓝", "深海", "宝石蓝",
            "暗夜紫", "森林绿", "酒红", "石板灰", "纯净白", "浅紫", "浅灰", "米白"};

    /**
     * When nothing is stored this returns 0xFF121212, which is not one of the 12 palette entries;
     * its channels are all 18, so isLightBg reports it as dark.
     */
    public static int getBgColor(Context c) {
        return sp(c).getInt(KEY_BG_COLOR, 0xFF121212);
    }

    /**
     * Any int is accepted and stored; nothing checks it against BG_COLORS.
     */
    public static void setBgColor(Context c, int color) {
        sp(c).edit().putInt(KEY_BG_COLOR, color).apply();
    }

    /** 当前背景是否为浅色（按亮度取整后判断）。 */
    public static boolean isLightBg(Context c) {
        int col = getBgColor(c);
        // Weighted sum of the red, green and blue channels, ignoring alpha; for 0xFFF0EAFA:
        // 0.299*240 + 0.587*234 + 0.114*250 = 237.6, truncated to 237.
        int lum = (int) (0.299 * ((col >> 16) & 0xFF) + 0.587 * ((col >> 8) & 0xFF) + 0.114 * (col & 0xFF));
        // 237 > 170 makes that colour light, while 0xFF141416 gives 20 and counts as dark; only
        // the last four palette entries come out above 170.
        return lum > 170;
    }

    public static String getCommentApi(Context c) { return sp(c).getString(KEY_COMMENT_API, DEFAULT_COMMENT_API); }

    public static String getChatServer(Context c) {
        // 未设置时使用默认聊天后端地址
        return sp(c).getString(KEY_CHAT_SERVER, "https://example.com/trmusic-chat/chat.php");
    }

    /**
     * Stores the string untrimmed; a null value removes the key in Android's editor, so
     * getChatServer then returns its built-in default again.
     */
    public static void setChatServer(Context c, String u) { sp(c).edit().putString(KEY_CHAT_SERVER, u).apply(); }

    public static String getLyricServer(Context c) {
        // Returns "" for a null Context instead of failing; it opens the same file that sp(c)
        // uses.
        if (c == null) return "";
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("lyric_server", "");
    }

    public static void setLyricServer(Context c, String url) {
        // A null url is stored as "", so getLyricServer never returns null once a value has been
        // written.
        if (c == null) return;
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("lyric_server", url == null ? "" : url).apply();
    }

    /**
     * Returns "" until a name has been stored; setChatUser stores the name untrimmed.
     */
    public static String getChatUser(Context c) { return sp(c).getString(KEY_CHAT_USER, ""); }
    public static void setChatUser(Context c, String n) { sp(c).edit().putString(KEY_CHAT_USER, n).apply(); }

    public static boolean isFirstScanDone(Context c) {
        // KEY_FIRST_SCAN_DONE is declared further down the class; referring to it from a method
        // body is legal in Java.
        return sp(c).getBoolean(KEY_FIRST_SCAN_DONE, false);
    }

    public static void setFirstScanDone(Context c, boolean v) {
        sp(c).edit().putBoolean(KEY_FIRST_SCAN_DONE, v).apply();
    }

    // ===== 均衡器预设 =====
    public static final String KEY_EQ_PRESET = "eq_preset";
    /**
     * Preset 0 is returned when none has been stored; any int is stored without a range check.
     */
    public static int getEqPreset(Context c) { return sp(c).getInt(KEY_EQ_PRESET, 0); }
    public static void setEqPreset(Context c, int p) { sp(c).edit().putInt(KEY_EQ_PRESET, p).apply(); }

    // ===== 桌面歌词 =====
    public static final String KEY_FLOAT_LYRIC = "float_lyric_on";
    public static boolean isFloatLyricOn(Context c) { return sp(c).getBoolean(KEY_FLOAT_LYRIC, false); }
    public static void setFloatLyricOn(Context c, boolean v) { sp(c).edit().putBoolean(KEY_FLOAT_LYRIC, v).apply(); }
    public static final String KEY_FLOAT_SIZE = "float_lyric_size";
    /**
     * The floating lyric defaults are 15 for size and 85 for alpha (see getFloatAlpha) until set.
     */
    public static int getFloatSize(Context c) { return sp(c).getInt(KEY_FLOAT_SIZE, 15); }
    public static void setFloatSize(Context c, int sp2) { sp(c).edit().putInt(KEY_FLOAT_SIZE, sp2).apply(); }
    public static final String KEY_FLOAT_ALPHA = "float_lyric_alpha";
    public static int getFloatAlpha(Context c) { return sp(c).getInt(KEY_FLOAT_ALPHA, 85); }

    // ===== AI 语音 =====
    public static final String KEY_AI_VOICE = "ai_voice";
    /**
     * Returns the string id "tw_f" when no voice has been chosen.
     */
    public static String getAiVoice(Context c) { return sp(c).getString(KEY_AI_VOICE, "tw_f"); }
    public static void setAiVoice(Context c, String v) { sp(c).edit().putString(KEY_AI_VOICE, v).apply(); }
    public static final String KEY_AI_SPEAK = "ai_speak_on";
    /**
     * Speech defaults to on, so a fresh install reads true.
     */
    public static boolean isAiSpeakOn(Context c) { return sp(c).getBoolean(KEY_AI_SPEAK, true); }
    public static void setAiSpeakOn(Context c, boolean v) { sp(c).edit().putBoolean(KEY_AI_SPEAK, v).apply(); }
    public static final String KEY_XF_TTS = "xf_tts_key";
    public static String getXfTtsKey(Context c) { return sp(c).getString(KEY_XF_TTS, ""); }
    /**
     * Trims before storing and turns null into "", so getXfTtsKey yields either "" or a trimmed
     * key.
     */
    public static void setXfTtsKey(Context c, String v) { sp(c).edit().putString(KEY_XF_TTS, v == null ? "" : v.trim()).apply(); }
    // 微软 Azure 语音密钥
    public static final String KEY_AZURE_KEY = "azure_speech_key";
    public static String getAzureSpeechKey(Context c) { return sp(c).getString(KEY_AZURE_KEY, ""); }
    public static void setAzureSpeechKey(Context c, String v) { sp(c).edit().putString(KEY_AZURE_KEY, v == null ? "" : v.trim()).apply(); }
    /**
     * Setter for the alpha whose getter sits above with a default of 85.
     */
    public static void setFloatAlpha(Context c, int v) { sp(c).edit().putInt(KEY_FLOAT_ALPHA, v).apply(); }
    public static final String KEY_FLOAT_LOCK = "float_lyric_lock";
    public static boolean isFloatLocked(Context c) { return sp(c).getBoolean(KEY_FLOAT_LOCK, false); }
    public static void setFloatLocked(Context c, boolean v) { sp(c).edit().putBoolean(KEY_FLOAT_LOCK, v).apply(); }
    public static final String KEY_FLOAT_X = "float_lyric_x";
    /**
     * -1 means no position has been saved yet, a value a caller can test for before placing the
     * window; getFloatY below works the same way.
     */
    public static int getFloatX(Context c) { return sp(c).getInt(KEY_FLOAT_X, -1); }
    public static void setFloatX(Context c, int v) { sp(c).edit().putInt(KEY_FLOAT_X, v).apply(); }
    public static final String KEY_FLOAT_Y = "float_lyric_y";
    public static int getFloatY(Context c) { return sp(c).getInt(KEY_FLOAT_Y, -1); }
    public static void setFloatY(Context c, int v) { sp(c).edit().putInt(KEY_FLOAT_Y, v).apply(); }

    // ===== 通知栏歌词 =====
    public static final String KEY_NOTIFY_SIZE = "notify_lyric_size";
    /**
     * Notification lyric defaults are size 14 and alpha 90 (getNotifyAlpha), neither
     * range-checked.
     */
    public static int getNotifySize(Context c) { return sp(c).getInt(KEY_NOTIFY_SIZE, 14); }
    public static void setNotifySize(Context c, int v) { sp(c).edit().putInt(KEY_NOTIFY_SIZE, v).apply(); }
    public static final String KEY_NOTIFY_ALPHA = "notify_lyric_alpha";
    public static int getNotifyAlpha(Context c) { return sp(c).getInt(KEY_NOTIFY_ALPHA, 90); }
    public static void setNotifyAlpha(Context c, int v) { sp(c).edit().putInt(KEY_NOTIFY_ALPHA, v).apply(); }

    // ===== 歌词简/繁显示模式（越界时回退为 0）=====
    public static final String KEY_LRC_TEXT_MODE = "lrc_text_mode";
    public static int getLrcTextMode(Context c) {
        int v = sp(c).getInt(KEY_LRC_TEXT_MODE, 0);
        // Any stored value outside 0 up to modeCount() - 1 reads as 0; for example a stored -1
        // returns 0.
        return (v < 0 || v >= ChineseConvert.modeCount()) ? 0 : v;
    }
    public static void setLrcTextMode(Context c, int v) {
        // Out-of-range input is turned into 0 before it is stored; the getter still checks, so a
        // value written under this key by any other path also reads back within range.
        if (v < 0 || v >= ChineseConvert.modeCount()) v = 0;
        sp(c).edit().putInt(KEY_LRC_TEXT_MODE, v).apply();
    }

    // ===== 隐藏加密文件 =====
    public static final String KEY_HIDE_ENCRYPTED = "hide_encrypted";
    /**
     * Defaults to false, so all files are shown until the flag is set.
     */
    public static boolean isHideEncrypted(Context c) { return sp(c).getBoolean(KEY_HIDE_ENCRYPTED, false); }
    public static void setHideEncrypted(Context c, boolean v) { sp(c).edit().putBoolean(KEY_HIDE_ENCRYPTED, v).apply(); }

    /**
     * Reads KEY_NOTIFY_LOCK, which is declared on the next line; a constant used inside a method
     * body may appear later in the class.
     */
    public static boolean isNotifyLocked(Context c) { return sp(c).getBoolean(KEY_NOTIFY_LOCK, false); }
    public static final String KEY_NOTIFY_LOCK = "notify_lyric_lock";
    public static void setNotifyLocked(Context c, boolean v) { sp(c).edit().putBoolean(KEY_NOTIFY_LOCK, v).apply(); }

    /**
     * Passing null removes the key in Android's editor, after which getCommentApi falls back to
     * DEFAULT_COMMENT_API.
     */
    public static void setCommentApi(Context c, String url) { sp(c).edit().putString(KEY_COMMENT_API, url).apply(); }

    /** 记录最后播放的歌曲路径与进度：路径为空即未播过。 */
    public static void saveLast(Context c, String path, int pos) {
        // Path and position go into one editor and one apply(), so they are saved together.
        sp(c).edit().putString(KEY_LAST_SONG, path).putInt(KEY_LAST_POS, pos).apply();
    }

    /**
     * Null is returned until saveLast has stored a path, and again after saveLast is called with a
     * null path, since that removes the key.
     */
    public static String getLastPath(Context c) { return sp(c).getString(KEY_LAST_SONG, null); }
    public static int getLastPos(Context c) { return sp(c).getInt(KEY_LAST_POS, 0); }

    public static final String KEY_UPDATE_INDEX = "update_index";
    /**
     * Defaults to 0; any int is stored without a check.
     */
    public static int getUpdateIndex(Context c) { return sp(c).getInt(KEY_UPDATE_INDEX, 0); }
    public static void setUpdateIndex(Context c, int v) { sp(c).edit().putInt(KEY_UPDATE_INDEX, v).apply(); }

    // ===== 本地曲库扫描状态 =====
    public static final String KEY_AUTO_SCAN_DONE = "auto_scan_done";
    public static final String KEY_FIRST_SCAN_DONE = "first_scan_done";

    /**
     * Kept under a separate key from the first-scan flag above, so the two flags are set and read
     * independently.
     */
    public static boolean isAutoScanDone(Context c) { return sp(c).getBoolean(KEY_AUTO_SCAN_DONE, false); }
    public static void setAutoScanDone(Context c, boolean done) { sp(c).edit().putBoolean(KEY_AUTO_SCAN_DONE, done).apply(); }


    // ===== Musixmatch 密钥（用户自填，默认空）=====
    public static final String KEY_MUSIXMATCH_KEY = "musixmatch_key";
    /**
     * Trimming on write means a pasted key with spaces or a newline is stored without them.
     */
    public static String getMusixmatchKey(Context c) { return sp(c).getString(KEY_MUSIXMATCH_KEY, ""); }
    public static void setMusixmatchKey(Context c, String v) { sp(c).edit().putString(KEY_MUSIXMATCH_KEY, v == null ? "" : v.trim()).apply(); }

    // ===== 开放音源 =====
    /** 注册表：{key, 显示名, 说明}。 */
    public static String[][] openAudioSources() {
        // A new array is built on each call, so a caller may change the returned array without
        // affecting later calls; each of the five rows is {key, display name, description}.
        return new String[][]{
            {"ccmixter",   "ccMixter",       "混音 / Remix / lofi / 独立原创（CC）"},
            {"librivox",   "LibriVox",       "公有领域有声书（压缩包，可下载）"},
            {"incompetech","Incompetech",    "Kevin MacLeod 免费 BGM（CC-BY 需署名）"},
            {"bandcamp",   "Bandcamp",       "独立音乐人作品（多为试听片段）"},
            {"goldberg",   "Open Goldberg",  "公有领域巴赫钢琴（CC0）"},
        };
    }

    /**
     * Credential keys in this block are private, so these getters and setters are the only way to
     * reach them; every setter trims and turns null into "".
     */
    private static final String KEY_JAMENDO_ID = "jamendo_id";
    public static String getJamendoId(Context c) { return sp(c).getString(KEY_JAMENDO_ID, ""); }
    public static void setJamendoId(Context c, String v) { sp(c).edit().putString(KEY_JAMENDO_ID, v == null ? "" : v.trim()).apply(); }

    private static final String KEY_JAMENDO_SECRET = "jamendo_secret";
    public static String getJamendoSecret(Context c) { return sp(c).getString(KEY_JAMENDO_SECRET, ""); }
    public static void setJamendoSecret(Context c, String v) { sp(c).edit().putString(KEY_JAMENDO_SECRET, v == null ? "" : v.trim()).apply(); }
    private static final String KEY_JAMENDO_ENABLED = "jamendo_enabled";
    /**
     * Enabled flags for these sources default to true, so each counts as on until it is switched
     * off.
     */
    public static boolean isJamendoEnabled(Context c) { return sp(c).getBoolean(KEY_JAMENDO_ENABLED, true); }
    public static void setJamendoEnabled(Context c, boolean v) { sp(c).edit().putBoolean(KEY_JAMENDO_ENABLED, v).apply(); }

    private static final String KEY_FREESOUND_ID = "freesound_id";
    public static String getFreesoundId(Context c) { return sp(c).getString(KEY_FREESOUND_ID, ""); }
    public static void setFreesoundId(Context c, String v) { sp(c).edit().putString(KEY_FREESOUND_ID, v == null ? "" : v.trim()).apply(); }
    private static final String KEY_FREESOUND_KEY = "freesound_key";
    public static String getFreesoundKey(Context c) { return sp(c).getString(KEY_FREESOUND_KEY, ""); }
    public static void setFreesoundKey(Context c, String v) { sp(c).edit().putString(KEY_FREESOUND_KEY, v == null ? "" : v.trim()).apply(); }
    private static final String KEY_FREESOUND_ENABLED = "freesound_enabled";
    public static boolean isFreesoundEnabled(Context c) { return sp(c).getBoolean(KEY_FREESOUND_ENABLED, true); }
    public static void setFreesoundEnabled(Context c, boolean v) { sp(c).edit().putBoolean(KEY_FREESOUND_ENABLED, v).apply(); }

    /**
     * Key and bearer value are stored separately, each trimmed, with "" when unset.
     */
    private static final String KEY_AUDIUS_KEY = "audius_key";
    public static String getAudiusKey(Context c) { return sp(c).getString(KEY_AUDIUS_KEY, ""); }
    public static void setAudiusKey(Context c, String v) { sp(c).edit().putString(KEY_AUDIUS_KEY, v == null ? "" : v.trim()).apply(); }
    private static final String KEY_AUDIUS_BEARER = "audius_bearer";
    public static String getAudiusBearer(Context c) { return sp(c).getString(KEY_AUDIUS_BEARER, ""); }
    public static void setAudiusBearer(Context c, String v) { sp(c).edit().putString(KEY_AUDIUS_BEARER, v == null ? "" : v.trim()).apply(); }
    private static final String KEY_AUDIUS_ENABLED = "audius_enabled";
    public static boolean isAudiusEnabled(Context c) { return sp(c).getBoolean(KEY_AUDIUS_ENABLED, true); }
    public static void setAudiusEnabled(Context c, boolean v) { sp(c).edit().putBoolean(KEY_AUDIUS_ENABLED, v).apply(); }

    /**
     * Same pattern as above: a trimmed token plus an enabled flag that defaults to true.
     */
    private static final String KEY_MUSOPEN_TOKEN = "musopen_token";
    public static String getMusopenToken(Context c) { return sp(c).getString(KEY_MUSOPEN_TOKEN, ""); }
    public static void setMusopenToken(Context c, String v) { sp(c).edit().putString(KEY_MUSOPEN_TOKEN, v == null ? "" : v.trim()).apply(); }
    private static final String KEY_MUSOPEN_ENABLED = "musopen_enabled";
    public static boolean isMusopenEnabled(Context c) { return sp(c).getBoolean(KEY_MUSOPEN_ENABLED, true); }
    public static void setMusopenEnabled(Context c, boolean v) { sp(c).edit().putBoolean(KEY_MUSOPEN_ENABLED, v).apply(); }

    // ===== 开放音源各自开关（默认开）=====
    public static boolean isOpenAudioEnabled(Context c, String key) {
        // The pref key is the prefix plus the source key, so "ccmixter" becomes
        // "openaudio_ccmixter"; a key that was never set reads as true.
        return sp(c).getBoolean(KEY_OPENAUDIO + key, true);
    }
    public static void setOpenAudioEnabled(Context c, String key, boolean v) {
        sp(c).edit().putBoolean(KEY_OPENAUDIO + key, v).apply();
    }
    // ===== 歌词翻转开关（默认开）=====
    private static final String KEY_LYRIC_FLIP = "lyric_flip";
    /**
     * Defaults to true; KEY_OPENAUDIO just below holds the prefix used by the open-audio switches
     * above.
     */
    public static boolean isLyricFlipEnabled(Context c) { return sp(c).getBoolean(KEY_LYRIC_FLIP, true); }
    public static void setLyricFlipEnabled(Context c, boolean v) { sp(c).edit().putBoolean(KEY_LYRIC_FLIP, v).apply(); }
    private static final String KEY_OPENAUDIO = "openaudio_";
    private static final String KEY_ASR = "asr_key";
    private static final String KEY_ASR_PROVIDER = "asr_provider";
    // OpenAI 兼容端点（base URL）
    private static final String KEY_ASR_ENDPOINT = "asr_endpoint";
    // 百度：单独存 AppID/AK/SK
    private static final String KEY_BAIDU_APPID = "baidu_appid";
    private static final String KEY_BAIDU_AK = "baidu_ak";
    private static final String KEY_BAIDU_SK = "baidu_sk";

    public static String getAsrKey(Context c) {
        // The null-Context guards from here on let callers without a Context get "" instead of an
        // exception.
        if (c == null) return "";
        return sp(c).getString(KEY_ASR, "");
    }
    public static void setAsrKey(Context c, String key) {
        if (c == null) return;
        // A null key is stored as "" and any other key is trimmed first.
        sp(c).edit().putString(KEY_ASR, key == null ? "" : key.trim()).apply();
    }

    // ASR 提供商（默认空）
    public static String getAsrProvider(Context c) {
        if (c == null) return "";
        return sp(c).getString(KEY_ASR_PROVIDER, "");
    }
    public static void setAsrProvider(Context c, String p) {
        if (c == null) return;
        // Unlike the credential setters, the provider is stored without trimming.
        sp(c).edit().putString(KEY_ASR_PROVIDER, p == null ? "" : p).apply();
    }

    // 端点：默认 OpenAI 官方地址
    public static String getAsrEndpoint(Context c) {
        if (c == null) return "";
        // Falls back to the default base URL only when the key is absent; a stored "" is returned
        // as "".
        return sp(c).getString(KEY_ASR_ENDPOINT, "https://api.openai.com/v1");
    }
    public static void setAsrEndpoint(Context c, String url) {
        if (c == null) return;
        // A null url is stored as "", not removed, so after this getAsrEndpoint returns "" rather
        // than its default.
        sp(c).edit().putString(KEY_ASR_ENDPOINT, url == null ? "" : url.trim()).apply();
    }

    // 百度应用凭据（用户自填，默认空）
    public static String getBaiduAppId(Context c) { if (c == null) return ""; return sp(c).getString(KEY_BAIDU_APPID, ""); }
    /**
     * These setters trim and turn null into "", and the getters return "" for a null Context or a
     * missing key.
     */
    public static void setBaiduAppId(Context c, String v) { if (c == null) return; sp(c).edit().putString(KEY_BAIDU_APPID, v == null ? "" : v.trim()).apply(); }
    public static String getBaiduApiKey(Context c) { if (c == null) return ""; return sp(c).getString(KEY_BAIDU_AK, ""); }
    public static void setBaiduApiKey(Context c, String v) { if (c == null) return; sp(c).edit().putString(KEY_BAIDU_AK, v == null ? "" : v.trim()).apply(); }
    public static String getBaiduSecretKey(Context c) { if (c == null) return ""; return sp(c).getString(KEY_BAIDU_SK, ""); }
    public static void setBaiduSecretKey(Context c, String v) { if (c == null) return; sp(c).edit().putString(KEY_BAIDU_SK, v == null ? "" : v.trim()).apply(); }

    // ===== 音效增强持久化 =====
    private static final String KEY_ENH_PRESET = "enh_preset";
    private static final String KEY_ENH_ALLOWED = "enh_allowed";
    private static final String KEY_ENH_GAIN = "enh_gain";
    private static final String KEY_ENH_BASS = "enh_bass";
    private static final String KEY_ENH_TREBLE = "enh_treble";
    private static final String KEY_ENH_WIDE = "enh_wide";

    /**
     * For a null Context each enhancer getter returns the same default as for a missing key, so
     * both cases behave like a fresh install.
     */
    public static int getEnhancerPreset(Context c) { if (c == null) return 0; return sp(c).getInt(KEY_ENH_PRESET, 0); }
    public static void setEnhancerPreset(Context c, int p) { if (c == null) return; sp(c).edit().putInt(KEY_ENH_PRESET, p).apply(); }
    /**
     * Enhancement is allowed by default, both with no stored value and with a null Context.
     */
    public static boolean getEnhancerAllowed(Context c) { if (c == null) return true; return sp(c).getBoolean(KEY_ENH_ALLOWED, true); }
    public static void setEnhancerAllowed(Context c, boolean on) { if (c == null) return; sp(c).edit().putBoolean(KEY_ENH_ALLOWED, on).apply(); }
    public static int getEnhGain(Context c) { if (c == null) return 0; return sp(c).getInt(KEY_ENH_GAIN, 0); }
    public static void setEnhGain(Context c, int g) { if (c == null) return; sp(c).edit().putInt(KEY_ENH_GAIN, g).apply(); }
    /**
     * Defaults are 400 for bass and 300 for treble and width (the next getters); values are stored
     * as given, with no range check.
     */
    public static int getEnhBass(Context c) { if (c == null) return 400; return sp(c).getInt(KEY_ENH_BASS, 400); }
    public static void setEnhBass(Context c, int v) { if (c == null) return; sp(c).edit().putInt(KEY_ENH_BASS, v).apply(); }
    public static int getEnhTreble(Context c) { if (c == null) return 300; return sp(c).getInt(KEY_ENH_TREBLE, 300); }
    public static void setEnhTreble(Context c, int v) { if (c == null) return; sp(c).edit().putInt(KEY_ENH_TREBLE, v).apply(); }
    public static int getEnhWide(Context c) { if (c == null) return 300; return sp(c).getInt(KEY_ENH_WIDE, 300); }
    public static void setEnhWide(Context c, int v) { if (c == null) return; sp(c).edit().putInt(KEY_ENH_WIDE, v).apply(); }

    // ===== 第三方服务密钥 =====
    private static final String KEY_QWEATHER = "qweather_key";
    /**
     * Guarded against a null Context, unlike getGeniusToken just below, which calls sp(c)
     * directly.
     */
    public static String getQWeatherKey(Context c) { if (c == null) return ""; return sp(c).getString(KEY_QWEATHER, ""); }
    public static void setQWeatherKey(Context c, String v) { if (c == null) return; sp(c).edit().putString(KEY_QWEATHER, v == null ? "" : v.trim()).apply(); }
    public static final String KEY_GENIUS_TOKEN = "genius_token";
    public static String getGeniusToken(Context c) { return sp(c).getString(KEY_GENIUS_TOKEN, ""); }
    public static void setGeniusToken(Context c, String v) { sp(c).edit().putString(KEY_GENIUS_TOKEN, v == null ? "" : v.trim()).apply(); }
    // 自定义评论 / 歌词接口
    public static final String KEY_SELF_COMMENT_API = "self_comment_api";
    /**
     * The custom comment and lyric endpoints default to "" and are stored trimmed, apart from
     * DEFAULT_COMMENT_API and getCommentApi.
     */
    public static String getSelfCommentApi(Context c) { return sp(c).getString(KEY_SELF_COMMENT_API, ""); }
    public static void setSelfCommentApi(Context c, String v) { sp(c).edit().putString(KEY_SELF_COMMENT_API, v == null ? "" : v.trim()).apply(); }
    public static final String KEY_SELF_LYRIC_API = "self_lyric_api";
    public static String getSelfLyricApi(Context c) { return sp(c).getString(KEY_SELF_LYRIC_API, ""); }
    public static void setSelfLyricApi(Context c, String v) { sp(c).edit().putString(KEY_SELF_LYRIC_API, v == null ? "" : v.trim()).apply(); }

    // ===== 广告 =====
    public static final String KEY_AD_ENABLED = "ad_enabled";
    /**
     * These keys are public, so other classes can read or watch them by name; the ad-free time and
     * last-ad time are epoch milliseconds stored as longs.
     */
    public static final String KEY_AD_FREE_UNTIL = "ad_free_until";
    public static final String KEY_AD_REWARD_TIMES = "ad_reward_times";
    public static final String KEY_AD_MODE = "ad_mode";
    public static final String KEY_AD_LAST_MS = "ad_last_ms";   // 上次广告的毫秒时间戳
    public static final String KEY_AD_PREVIEW = "ad_preview";
    public static final String KEY_AD_SECONDS = "ad_seconds";   // 广告展示秒数（5–60）
    public static final String KEY_PRIVACY_AGREED = "privacy_agreed_v1"; // 隐私协议已同意
    /**
     * Minutes per reward; addAdFreeMinutes takes its minute count as a parameter and does not read
     * this constant itself.
     */
    public static final int REWARD_MINUTES = 30;

    // ===== 友盟广告位 =====
    public static final String KEY_UMENG_SLOT_BANNER = "umeng_slot_banner";
    public static final String KEY_UMENG_SLOT_INTER  = "umeng_slot_inter";
    public static final String KEY_UMENG_SLOT_REWARD = "umeng_slot_reward";
    /** 广告位修改时间戳 */
    private static final String KEY_UMENG_SLOT_DIRTY  = "umeng_slot_dirty";

    public static String getUmengSlotBanner(Context c) {
        // The default string is returned both when the key is absent and when the stored value is
        // blank after trimming.
        String v = sp(c).getString(KEY_UMENG_SLOT_BANNER, "YOUR_UMENG_BANNER_SLOT_ID");
        return (v == null || v.trim().length() == 0) ? "YOUR_UMENG_BANNER_SLOT_ID" : v.trim();
    }
    /**
     * A null or blank value is stored as "", which getUmengSlotBanner then reads back as the
     * default slot id; the inter and reward pairs below work the same way.
     */
    public static void setUmengSlotBanner(Context c, String v) { sp(c).edit().putString(KEY_UMENG_SLOT_BANNER, v == null ? "" : v.trim()).apply(); }
    public static String getUmengSlotInter(Context c) {
        String v = sp(c).getString(KEY_UMENG_SLOT_INTER, "YOUR_UMENG_INTER_SLOT_ID");
        return (v == null || v.trim().length() == 0) ? "YOUR_UMENG_INTER_SLOT_ID" : v.trim();
    }
    public static void setUmengSlotInter(Context c, String v) { sp(c).edit().putString(KEY_UMENG_SLOT_INTER, v == null ? "" : v.trim()).apply(); }
    public static String getUmengSlotReward(Context c) {
        String v = sp(c).getString(KEY_UMENG_SLOT_REWARD, "YOUR_UMENG_REWARD_SLOT_ID");
        return (v == null || v.trim().length() == 0) ? "YOUR_UMENG_REWARD_SLOT_ID" : v.trim();
    }
    public static void setUmengSlotReward(Context c, String v) { sp(c).edit().putString(KEY_UMENG_SLOT_REWARD, v == null ? "" : v.trim()).apply(); }
    /**
     * Stores the current time in milliseconds under a private key each time it is called.
     */
    public static void markSlotDirty(Context c) { sp(c).edit().putLong(KEY_UMENG_SLOT_DIRTY, System.currentTimeMillis()).apply(); }

    /** 广告是否真正展示：需同时满足「功能开关开 + 用户已同意隐私协议 + 未处免广期」 */
    public static boolean adsEffectiveOn(Context c) {
        // The checks run in this order and stop at the first false; the null test comes first so
        // the later prefs reads never see a null Context.
        if (c == null) return false;
        if (!isAdEnabled(c))     return false;
        if (!isPrivacyAgreed(c)) return false;
        if (isAdFreeNow(c))      return false;
        return true;
    }
    /**
     * Ads default to enabled until setAdEnabled(false) is stored.
     */
    public static boolean isAdEnabled(Context c) { return sp(c).getBoolean(KEY_AD_ENABLED, true); }
    public static void setAdEnabled(Context c, boolean v) { sp(c).edit().putBoolean(KEY_AD_ENABLED, v).apply(); }
    public static long getAdFreeUntil(Context c) { return sp(c).getLong(KEY_AD_FREE_UNTIL, 0); }
    /**
     * With nothing stored the end time is 0, so this is false and the ad-free period counts as
     * over.
     */
    public static boolean isAdFreeNow(Context c) { return System.currentTimeMillis() < getAdFreeUntil(c); }
    /**
     * 30 days is 2,592,000,000 ms, which is larger than Integer.MAX_VALUE; the 30L makes the whole
     * product long arithmetic.
     */
    private static final long AD_FREE_MAX_MS = 30L * 24 * 60 * 60 * 1000; // 免广期最长 30 天
    // 累加免广分钟数；封顶 30 天
    public static long addAdFreeMinutes(Context c, int minutes) {
        long now = System.currentTimeMillis();
        // Minutes are added to whichever is later, now or the current end time, so time left over
        // is kept; with 10 minutes left, adding 30 gives now + 40 min.
        long base = Math.max(now, getAdFreeUntil(c));
        // 60L makes minutes * 60000 a long, so a large minute count cannot overflow int.
        long until = base + minutes * 60L * 1000;
        // The end time is capped at 30 days from now; with 29.9 days left, adding 30 minutes still
        // returns now + 30 days.
        if (until - now > AD_FREE_MAX_MS) until = now + AD_FREE_MAX_MS;
        sp(c).edit().putLong(KEY_AD_FREE_UNTIL, until).apply();
        return until;
    }
    public static int adFreeMinutesLeft(Context c) {
        long ms = getAdFreeUntil(c) - System.currentTimeMillis();
        // Rounds down, so 90,500 ms left gives 1; a past or unset end gives 0, and the 30-day cap
        // keeps the result within int range.
        return ms > 0 ? (int) (ms / 60000) : 0;
    }
    public static int getAdRewardTimes(Context c) { return sp(c).getInt(KEY_AD_REWARD_TIMES, 0); }
    /**
     * Returns the new count, e.g. 0 becomes 1 on the first call.
     */
    public static int incAdRewardTimes(Context c) { int n = getAdRewardTimes(c) + 1; sp(c).edit().putInt(KEY_AD_REWARD_TIMES, n).apply(); return n; }


    /** 广告展示时机：0=退出时，1=进入设置界面时 */
    public static final int AD_MODE_EXIT = 0;
    public static final int AD_MODE_SETTINGS = 1;
    /**
     * Any stored value other than 1 reads as AD_MODE_EXIT.
     */
    public static int getAdMode(Context c) { return sp(c).getInt(KEY_AD_MODE, AD_MODE_EXIT) == AD_MODE_SETTINGS ? AD_MODE_SETTINGS : AD_MODE_EXIT; }
    /**
     * Input is normalised before storing, so passing 7 stores AD_MODE_EXIT (0).
     */
    public static void setAdMode(Context c, int m) { sp(c).edit().putInt(KEY_AD_MODE, m == AD_MODE_SETTINGS ? AD_MODE_SETTINGS : AD_MODE_EXIT).apply(); }
    /**
     * 0 is returned until setAdLastMs has stored a timestamp.
     */
    public static long getAdLastMs(Context c) { return sp(c).getLong(KEY_AD_LAST_MS, 0); }
    public static void setAdLastMs(Context c, long ms) { sp(c).edit().putLong(KEY_AD_LAST_MS, ms).apply(); }

    // ===== 广告预览模式（默认关）=====
    public static boolean isAdPreview(Context c) {
        // Preview mode defaults to false.
        SharedPreferences sp = sp(c);
        return sp.getBoolean(KEY_AD_PREVIEW, false);
    }
    public static void setAdPreview(Context c, boolean v) { sp(c).edit().putBoolean(KEY_AD_PREVIEW, v).apply(); }

    // ===== 广告展示秒数（5–60，默认 15）=====
    public static int getAdSeconds(Context c) { int v = sp(c).getInt(KEY_AD_SECONDS, 15); return (v < 5 || v > 60) ? 15 : v; }
    /**
     * The setter clamps (3 becomes 5, 90 becomes 60), while getAdSeconds replaces any stored value
     * outside 5 to 60 with 15.
     */
    public static void setAdSeconds(Context c, int sec) { if (sec < 5) sec = 5; if (sec > 60) sec = 60; sp(c).edit().putInt(KEY_AD_SECONDS, sec).apply(); }

    // ===== 隐私协议同意状态 =====
    public static boolean isPrivacyAgreed(Context c) { return sp(c).getBoolean(KEY_PRIVACY_AGREED, false); }
    /**
     * Consent defaults to false, which keeps adsEffectiveOn false until it is set to true.
     */
    public static void setPrivacyAgreed(Context c, boolean v) { sp(c).edit().putBoolean(KEY_PRIVACY_AGREED, v).apply(); }
}
