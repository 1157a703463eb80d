/*
 * Masks contact details and profanity in user text, and can also report whether text contains
 * either. filter first replaces every match of the contact regexes with six asterisks. It then
 * passes the result to maskBadWords, which finds listed terms in a normalized copy and stars the
 * same positions in the text. findSkipped lets separator characters sit between a term's letters.
 * hasBad runs both checks but only returns whether anything matched.
 */
package com.melvitro.music.util;

public class WordFilter {

    // ── 可跳过的特殊字符 ──
    private static final String SKIP = " \t\n\r" +
            ".,-_~`!@#$%^&*()+=[]{}|\\:;\"'<>/?" +
            "，。！？、；：\"'（）【】《》·";

    // ── 脏话规则库 ──
    private static final String[] BAD_WORDS = {
        // 中文脏话 ──
        "傻逼","煞笔","沙比","傻b","傻叉","傻吊","傻屌",
        "智障","脑残","弱智","白痴","低能","残废",
        "草泥马","艹泥马","操你妈","草你妈","肏你妈","尼玛",
        "你妈","你麻痹","麻痹","妈的","妈逼","妈比",
        "卧槽","我操","我草","我艹","我靠",
        "滚蛋","去死","该死","死全家",
        "贱人","贱货","婊子","臭婊","绿茶婊",
        "狗东西","狗杂种","杂种","畜生","禽兽","废物","垃圾","烂货","贱种",
        "二逼","二b","装逼","装b","牛逼","傻子","鸡巴","几把","鸡鸡",
        "屌丝","屌你","王八蛋","混蛋","浑蛋","乌龟王八",
        "神经病","疯狗","疯子",

        // 英文 ──
        "fuck","fucking","fucker","fck","fuk",
        "shit","shitty","bullshit",
        "bitch","bitches","bastard",
        "asshole","ass hole","arsehole",
        "damn","goddamn",
        "cunt","dick","cock","pussy",
        "slut","whore","hooker",
        "nigger","nigga","negro",
        "retard","idiot","moron","stupid",
        "wtf","stfu","screw you",

        // 通用 ──
        "裸聊","约炮","一夜情","援交","卖淫","嫖娼","自杀","自残",
    };

    // ── 广告 / 敏感信息正则 ──
    private static final String[] AD_PATTERNS = {
        // 微信 ──
        "(微信|威信|[vV][xX])\\s*[:：]?\\s*[a-zA-Z0-9_-]{5,20}",
        // QQ ──
        "[Qq\uFF31\uFF51]{2}\\s*[:：]?\\s*\\d{5,12}",
        // 手机号 ──
        "(?<!\\d)1[3-9]\\d{9}(?!\\d)",
        // URL ──
        "(https?://|www\\.)[^\\s]{4,}",
        // 邮箱 ──
        "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}",
    };

    /**
     * 过滤文本，返回处理后的安全内容
     */
    public static String filter(String content) {
        if (content == null || content.isEmpty()) return content;

        String result = content;

        // Step 1: 广告 / 敏感信息 ──
        for (String pattern : AD_PATTERNS) {
            // Every match becomes exactly six asterisks whatever its length, so offsets shift
            // before step 2 scans the new string.
            result = result.replaceAll(pattern, mask(pattern.length() > 0 ? "******" : ""));
        }

        // Step 2: 脏话 ──
        result = maskBadWords(result);

        return result;
    }

    /**
     * 检测文本是否含有敏感词/广告
     */
    public static boolean hasBad(String content) {
        if (content == null || content.isEmpty()) return false;
        // 广告模式
        for (String pattern : AD_PATTERNS) {
            // The (?s) flag lets the dots cross line breaks, so a pattern anywhere in multi-line
            // text makes the whole string match; these patterns see the raw text, not the
            // normalized copy.
            if (content.matches("(?s).*(" + pattern + ").*")) return true;
        }
        // 脏话
        String normalized = normalize(content);
        for (String bad : BAD_WORDS) {
            if (containsSkipped(normalized, bad)) return true;
        }
        return false;
    }

    /**
     * 脏话过滤（处理变体 + 跳字符）
     */
    private static String maskBadWords(String content) {
        // normalize maps each char to exactly one char, so indexes in normalized line up with
        // content and hits found there can mark the original text.
        String normalized = normalize(content);
        StringBuilder result = new StringBuilder(content);
        int len = content.length();
        // One flag per position lets hits from different terms overlap and still be starred once;
        // separators inside a hit are starred too.
        boolean[] masked = new boolean[len];

        for (String bad : BAD_WORDS) {
            if (bad.isEmpty()) continue;
            int start = 0;
            while (start < normalized.length()) {
                int[] pos = findSkipped(normalized, bad, start);
                if (pos == null) break;
                for (int i = pos[0]; i <= pos[1] && i < len; i++) {
                    masked[i] = true;
                }
                // Scanning resumes after the hit, e.g. in "fuckfuck" the term "fuck" hits {0,3}
                // and then {4,7}.
                start = pos[1] + 1;
            }
        }

        for (int i = 0; i < result.length(); i++) {
            if (masked[i]) result.setCharAt(i, '*');
        }
        return result.toString();
    }

    /**
     * 标准化：全角→半角、大写→小写
     */
    private static String normalize(String content) {
        char[] chars = content.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '\uFF21' && chars[i] <= '\uFF3A') {
                // Full-width capitals go straight to lowercase ASCII, e.g. U+FF26 becomes 'f'.
                chars[i] = (char) (chars[i] - '\uFF21' + 'a');
            } else if (chars[i] >= '\uFF41' && chars[i] <= '\uFF5A') {
                chars[i] = (char) (chars[i] - '\uFF41' + 'a');
            } else if (chars[i] >= '\uFF10' && chars[i] <= '\uFF19') {
                chars[i] = (char) (chars[i] - '\uFF10' + '0');
            } else {
                chars[i] = Character.toLowerCase(chars[i]);
            }
        }
        return new String(chars);
    }

    /**
     * 在 content 中从 from 位置开始查找 term，可跳过 SKIP 字符
     * @return {start, end} 或 null
     */
    private static int[] findSkipped(String content, String term, int from) {
        if (term.isEmpty()) return null;
        char first = term.charAt(0);

        for (int i = from; i < content.length(); i++) {
            // The first term character must match directly; skipping only applies once a match has
            // started.
            if (content.charAt(i) != first) continue;

            int wi = i, ti = 0;
            boolean match = true;
            // If content ends before the whole term is consumed, ti stays below term.length() and
            // the candidate is dropped.
            while (wi < content.length() && ti < term.length()) {
                char c = content.charAt(wi);
                if (c == term.charAt(ti)) {
                    wi++; ti++;
                } else if (SKIP.indexOf(c) >= 0) {
                    wi++; // 跳过特殊字符
                } else {
                    match = false;
                    break;
                }
            }
            if (match && ti == term.length()) {
                // For "fuck" in "f.u-c k", the match starts at 0 and skips three separators,
                // leaving wi at 7 and giving {0,6}; separators after the last letter are not
                // included.
                return new int[]{i, wi - 1};
            }
        }
        return null;
    }

    private static boolean containsSkipped(String content, String term) {
        return findSkipped(content, term, 0) != null;
    }

    private static String mask(String orig) {
        return orig;
    }

    // ── 扩展统计 ─────────────────────────────────────────
    public static int wordCount() {
        // Counts entries in the term list, not words in any text.
        return BAD_WORDS.length;
    }
}
