/*
 * Keeps a minimum gap between requests to the same host. acquire blocks the caller until the gap
 * has passed, canRequest only checks, mark records a request made elsewhere and reset forgets
 * every host. Gaps come from a fixed table matched by exact host or subdomain, with a 500 ms
 * default. LAST is only touched under its own lock, and RULES is filled once in the static
 * initializer.
 */
package com.melvitro.music.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 每域名限流器：保证同一域名两次请求之间留出最小间隔，
 * 避免触发目标站点的频率限制。
 * 线程安全。
 */
public class RateLimiter {
    private static final String TAG = "RateLimiter";

    /** 域名 -> 最小请求间隔（ms） */
    private static final Map<String, Long> RULES = new HashMap<>();
    /** 上次请求时间戳 */
    private static final Map<String, Long> LAST = new HashMap<>();
    private static final long DEFAULT_GAP = 500;

    static {
        RULES.put("musicbrainz.org", 1100L);
        RULES.put("coverartarchive.org", 1100L);
        RULES.put("lrclib.net", 600L);
        RULES.put("api.genius.com", 1000L);
        RULES.put("api.musixmatch.com", 1000L);
        RULES.put("wikimedia.org", 800L);
        RULES.put("commons.wikimedia.org", 800L);
        RULES.put("itunes.apple.com", 700L);
        RULES.put("api.deezer.com", 700L);
        RULES.put("api.jamendo.com", 700L);
        RULES.put("music.apple.com", 700L);
        RULES.put("itunes.apple.com", 700L);
    }

    /**
     * 在发起某个 URL 请求前调用。若距该域名上次请求不足间隔，
     * 会 sleep 到间隔满足为止。
     */
    public static void acquire(String url) {
        String host = hostOf(url);
        long gap = gapFor(host);
        long wait = 0;
        synchronized (LAST) {
            Long last = LAST.get(host);
            long now = System.currentTimeMillis();
            if (last != null) {
                wait = gap - (now - last);
                if (wait <= 0) wait = 0;
            }
            // 预占：下一个请求在 last + gap 之后
            if (wait == 0) {
                LAST.put(host, now);
            } else {
                // Reserves the next slot instead of storing the current time, so concurrent
                // callers queue up. With an 1100 ms gap and last at 1000, a call at 1500 waits 600
                // and stores 2100. A call at 1600 then waits 1600 and stores 3200. last is
                // non-null here because a positive wait needs an earlier entry.
                LAST.put(host, last + gap);
            }
        }
        // The sleep happens outside the lock, so other callers are not held up meanwhile.
        if (wait > 0) {
            try {
                Log.d(TAG, "限流等待 " + wait + "ms @ " + host);
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and restores the flag, and the reserved slot
                // stays in LAST.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 仅查询是否现在可发起请求（不 sleep）。
     */
    public static boolean canRequest(String url) {
        String host = hostOf(url);
        long gap = gapFor(host);
        synchronized (LAST) {
            Long last = LAST.get(host);
            if (last == null) return true;
            // A reserved future time makes the difference negative, so this returns false until
            // that reservation has passed.
            return System.currentTimeMillis() - last >= gap;
        }
    }

    /** 记录该域名的一次请求时间（供不经 acquire 的外部调用报告） */
    public static void mark(String url) {
        // Overwrites any pending reservation with the current time.
        synchronized (LAST) { LAST.put(hostOf(url), System.currentTimeMillis()); }
    }

    /** 重置限流状态 */
    public static void reset() {
        synchronized (LAST) { LAST.clear(); }
    }

    private static long gapFor(String host) {
        if (host == null) return DEFAULT_GAP;
        Long g = RULES.get(host);
        if (g != null) return g;
        // Matches on a dot boundary: "upload.wikimedia.org" gets 800 ms, while "notwikimedia.org"
        // falls to the default.
        for (Map.Entry<String, Long> e : RULES.entrySet()) {
            if (host.endsWith("." + e.getKey()) || host.equals(e.getKey())) {
                return e.getValue();
            }
        }
        return DEFAULT_GAP;
    }

    private static String hostOf(String url) {
        // Null and unparsable URLs all map to "", so they share one default-gap entry in LAST.
        if (url == null) return "";
        try {
            String u = url.trim();
            int start = u.indexOf("://");
            if (start >= 0) u = u.substring(start + 3);
            int slash = u.indexOf('/');
            if (slash > 0) u = u.substring(0, slash);
            int colon = u.indexOf(':');
            if (colon > 0) u = u.substring(0, colon);
            return u.toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
}
