/*
 * Builds a one-line home banner greeting from a Calendar and, when available, cached weather.
 * build joins the time-of-day greeting and weekday mood, then appends the weather line, time hint
 * and daily blessing, each after a "  ·  " separator. Every Calendar-based piece falls back to the
 * current time on null, so a fixed Calendar gives repeatable text. Weather is read only through
 * WeatherSource.cachedForDisplay, and any failure drops that segment.
 */
package com.melvitro.music.util;

import android.content.Context;

import java.util.Calendar;

/**
 * 首页 banner 欢迎语生成器。
 *
 * 把当前上下文（时间段、星期、天气、一句暖心碎碎念）拼成一行自然语言。
 *
 * 设计原则：
 *   1. 天气只读 WeatherSource 的缓存；没缓存就跳过天气段；
 *   2. 天气段出错时静默跳过；
 *   3. `Calendar` 入参可注入，便于单测。
 */
public class GreetingUtil {

    /**
     * Index 0 is Sunday so that DAY_OF_WEEK minus one maps straight onto this array.
     */
    private static final String[] WEEK = {
            "周日", "周一", "周二", "周三", "周四", "周五", "周六"
    };

    /** 日常碎碎念池；按 dayOfYear 稳定抽一条，同一天看到同一句。 */
    private static final String[] BLESSINGS = {
            "愿你今天的歌单刚好对味",
            "愿你被生活温柔以待",
            "愿你所念皆如愿，所行皆坦途",
            "愿你心里有光，脚下有路",
            "愿你忙有所值，闲有所趣",
            "愿好消息比坏消息来得早一点",
            "愿你喜欢的人也刚好喜欢你",
            "愿你今天比昨天更自在一點",
            "愿你抬头有星光，低头有花香",
            "愿你所有努力都不被辜负",
            "愿你三餐四季，温柔有趣",
            "愿你走过的路都开满花",
            "愿你疲惫时有人懂，开心时有人分享",
            "愿你眼里有笑，手中有歌",
            "愿你今天遇到的都是好天气和好人",
            "愿你把日子过成想要的样子",
            "愿你平安喜乐，万事胜意",
            "愿你保持热爱，奔赴山海",
            "愿你的努力都有回响",
            "愿你今天有个好心情",
    };

    /**
     * 给定当前时分，返回一句问候。
     * 按 0-5 深夜、5-8 早上、8-11 上午、11-13 中午、13-17 下午、
     * 17-19 傍晚、19-24 晚上 切分。
     */
    public static String greeting(Calendar cal) {
        if (cal == null) cal = Calendar.getInstance();
        int h = cal.get(Calendar.HOUR_OF_DAY);
        // Each bound is exclusive, so hour 11 falls through to 午安 and hour 13 to 下午好.
        if (h < 5)  return "夜深了";
        if (h < 8)  return "早安";
        if (h < 11) return "上午好";
        if (h < 13) return "午安";
        if (h < 17) return "下午好";
        if (h < 19) return "傍晚好";
        return "晚上好";
    }

    /**
     * 时间段暖心一句（不带 greeting 本身）。
     */
    public static String timeHint(Calendar cal) {
        if (cal == null) cal = Calendar.getInstance();
        int h = cal.get(Calendar.HOUR_OF_DAY);
        if (h < 5)  return "早点休息，别熬太晚";
        if (h < 8)  return "新的一天开始了";
        if (h < 11) return "今天也要元气满满";
        if (h < 13) return "记得好好吃饭";
        if (h < 17) return "来首歌提提神";
        if (h < 19) return "下班路上听点轻松的";
        return "夜色正好，适合听歌";
    }

    /**
     * 周日到周六的中文名。
     */
    public static String weekday(Calendar cal) {
        if (cal == null) cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so Wednesday (4) becomes index 3, 周三; the
        // next two lines clamp anything outside 0..6 to Sunday.
        int dow = cal.get(Calendar.DAY_OF_WEEK) - 1; // 1..7 → 0..6
        if (dow < 0) dow = 0;
        if (dow >= WEEK.length) dow = 0;
        return WEEK[dow];
    }

    /**
     * 根据星期几给一句心情话。
     */
    public static String weekdayMood(Calendar cal) {
        if (cal == null) cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
            return "周末愉快";
        }
        if (dow == Calendar.MONDAY)  return "新的一周，加油";
        if (dow == Calendar.FRIDAY)  return "周五啦，放松一下";
        // Only Tuesday, Wednesday and Thursday reach this line, giving for example 周三愉快.
        return weekday(cal) + "愉快";
    }

    /**
     * 把一句暖心碎碎念挑出来。借助 dayOfYear 把文案稳定到当天，
     * 避免每次进首页都跳一句新的。
     */
    public static String blessing(Calendar cal) {
        if (cal == null) cal = Calendar.getInstance();
        int doy = cal.get(Calendar.DAY_OF_YEAR);
        // Day 45 of the year with 20 entries picks index 5, and day 20 wraps to index 0, so the
        // same text shows all day.
        int idx = doy % BLESSINGS.length;
        if (idx < 0) idx += BLESSINGS.length;
        return BLESSINGS[idx];
    }

    /**
     * 把天气 summary（来自 WeatherSource 缓存）翻译成段落，
     * 格式为 "{城市} {现象} {温度}°"，无城市则省略城市。
     * 没缓存 → null（调用方自行跳过该段）。
     */
    public static String weatherLine(android.content.Context ctx) {
        if (ctx == null) return null;
        try {
            WeatherUtil.Weather w = WeatherSource.cachedForDisplay(ctx);
            if (w == null || !w.ok || w.now == null) return null;
            StringBuilder sb = new StringBuilder();
            if (w.cityName != null && w.cityName.trim().length() > 0) {
                sb.append(w.cityName.trim()).append(' ');
            }
            sb.append(w.now.text == null ? "" : w.now.text.trim());
            // A temperature within 0.0001 of zero counts as absent, so a reading of exactly 0
            // shows no degree part.
            if (Math.abs(w.now.temp) > 0.0001) {
                sb.append(' ').append(fmtTemp(w.now.temp)).append('°');
            }
            // 按天气代码附加一句出行提示
            int code = w.now.code;
            if (code == 3 || code == 4) sb.append(" 记得带伞");
            else if (code == 5) sb.append(" 路滑慢行");
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    private static String fmtTemp(double t) {
        // Math.round rounds halves up, so 23.5 shows as 24 and -0.5 as 0.
        long v = Math.round(t);
        return String.valueOf(v);
    }

    /** 主装配器。其余方法都是它背后的积木。 */
    public static String build(android.content.Context ctx) {
        // Uses the current time, so the result changes with the clock.
        return build(ctx, Calendar.getInstance());
    }

    public static String build(android.content.Context ctx, Calendar cal) {
        // 拼成一行：greeting + weekdayMood，之后依次用 " · " 接上
        // weatherLine（没有就省略）、timeHint、blessing
        StringBuilder sb = new StringBuilder();
        // At 9 o'clock on a Monday this starts as 上午好，新的一周，加油.
        sb.append(greeting(cal)).append("，").append(weekdayMood(cal));
        String wx = weatherLine(ctx);
        // A null or empty weather line adds no separator, so no stray dot appears between the mood
        // and the time hint.
        if (wx != null && wx.length() > 0) {
            sb.append("  ·  ").append(wx);
        }
        sb.append("  ·  ").append(timeHint(cal))
          .append("  ·  ").append(blessing(cal));
        return sb.toString();
    }
}
