/*
 * Resolves an artist name to a platform string and tidies song titles. Name lookups go through
 * norm, which lowercases and strips whitespace, punctuation and symbols, so keys compare loosely.
 * standard first rewrites a known alias to its canonical name; platformOf tries that canonical
 * form and then the raw form, and known just tests the result for null. splitArtists breaks a
 * multi-artist credit into names for those lookups, while cleanTitle, isLiveOrFestival and
 * isFestivalSong work on titles on their own. All state is read-only static tables built once when
 * the class loads.
 */
package com.melvitro.music.util;

/**
 * 内置歌手->平台数据库
 *
 * 说明：
 *   内嵌常用歌手到平台的映射。
 *   匹配规则：先按标准名匹配，再按原始写法匹配。
 *   未收录的歌手返回 null。
 *   别名表用于统一同一歌手的不同写法(如 Jay Chou -> 周杰伦)。
 */
public class ArtistDB {

    // 歌手名 -> 平台
    private static final String[][] ARTIST_PLATFORM = new String[][]{
            {"周杰伦","QQ音乐"},{"林俊杰","QQ音乐"},{"陈奕迅","QQ音乐"},{"薛之谦","网易云音乐"},
            {"毛不易","网易云音乐"},{"李荣浩","网易云音乐"},{"许嵩","网易云音乐"},{"华晨宇","网易云音乐"},
            {"周深","网易云音乐"},{"张杰","QQ音乐"},{"王力宏","QQ音乐"},{"汪苏泷","网易云音乐"},
            {"徐良","网易云音乐"},{"后弦","QQ音乐"},{"胡彦斌","网易云音乐"},{"王源","QQ音乐"},
            {"王俊凯","QQ音乐"},{"易烊千玺","QQ音乐"},{"肖战","QQ音乐"},{"王一博","QQ音乐"},
            {"鹿晗","QQ音乐"},{"吴亦凡","QQ音乐"},{"黄子韬","QQ音乐"},{"张艺兴","QQ音乐"},
            {"李易峰","QQ音乐"},{"杨洋","QQ音乐"},{"邓伦","QQ音乐"},{"罗云熙","QQ音乐"},
            {"任嘉伦","QQ音乐"},{"龚俊","QQ音乐"},{"张哲瀚","QQ音乐"},{"白敬亭","QQ音乐"},
            {"刘宇宁","网易云音乐"},{"摩登兄弟","网易云音乐"},{"海来阿木","QQ音乐"},
            {"刀郎","酷狗音乐"},{"庞龙","酷狗音乐"},{"郑源","酷狗音乐"},{"欢子","酷狗音乐"},
            {"六哲","酷狗音乐"},{"陈楚生","网易云音乐"},{"苏醒","QQ音乐"},{"张远","QQ音乐"},
            {"王栎鑫","QQ音乐"},{"俞灏明","QQ音乐"},{"华少","QQ音乐"},{"李健","网易云音乐"},
            {"赵雷","网易云音乐"},{"宋冬野","网易云音乐"},{"马頔","网易云音乐"},{"尧十三","网易云音乐"},
            {"陈鸿宇","网易云音乐"},{"好妹妹","网易云音乐"},{"房东的猫","网易云音乐"},{"隔壁老樊","网易云音乐"},
            {"马良","网易云音乐"},{"半阳","网易云音乐"},{"王靖雯","网易云音乐"},{"阿冗","网易云音乐"},
            {"海伦","网易云音乐"},{"姜玉阳","酷狗音乐"},{"高安","酷狗音乐"},{"冷漠","酷狗音乐"},
            {"庄心妍","酷狗音乐"},{"孙子涵","网易云音乐"},{"单色凌","网易云音乐"},{"小贱","网易云音乐"},
            {"星弟","网易云音乐"},{"乔洋","网易云音乐"},{"伍华","网易云音乐"},{"渔圈","网易云音乐"},
            {"赖伟锋","网易云音乐"},{"邓紫棋","QQ音乐"},{"张碧晨","网易云音乐"},{"张靓颖","QQ音乐"},
            {"李宇春","QQ音乐"},{"谭维维","网易云音乐"},{"袁娅维","网易云音乐"},{"郁可唯","网易云音乐"},
            {"吉克隽逸","网易云音乐"},{"黄霄云","网易云音乐"},{"黄龄","网易云音乐"},{"金玟岐","网易云音乐"},
            {"姚晓棠","QQ音乐"},{"希林娜依高","QQ音乐"},{"陈粒","网易云音乐"},{"梁静茹","QQ音乐"},
            {"王菲","QQ音乐"},{"莫文蔚","QQ音乐"},{"蔡健雅","网易云音乐"},{"杨丞琳","QQ音乐"},
            {"李佳薇","网易云音乐"},{"任然","网易云音乐"},{"孙燕姿","QQ音乐"},{"蔡依林","QQ音乐"},
            {"张韶涵","QQ音乐"},{"田震","QQ音乐"},{"那英","QQ音乐"},{"韩红","QQ音乐"},
            {"孙悦","QQ音乐"},{"陈慧琳","QQ音乐"},{"容祖儿","QQ音乐"},{"卫兰","QQ音乐"},
            {"A-Lin","QQ音乐"},{"张惠妹","QQ音乐"},{"周笔畅","QQ音乐"},{"尚雯婕","网易云音乐"},
            {"何洁","QQ音乐"},{"王蓉","QQ音乐"},{"凤凰传奇","酷狗音乐"},{"玲花","酷狗音乐"},
            {"乌兰图雅","酷狗音乐"},{"降央卓玛","酷狗音乐"},{"龚琳娜","网易云音乐"},{"萨顶顶","QQ音乐"},
            {"谭晶","QQ音乐"},{"雷佳","QQ音乐"},{"宋祖英","QQ音乐"},{"张也","QQ音乐"},
            {"祖海","QQ音乐"},{"陈明","QQ音乐"},{"李慧珍","QQ音乐"},{"阿桑","QQ音乐"},
            {"本兮","网易云音乐"},{"格子兮","网易云音乐"},{"小凌","网易云音乐"},{"阿YueYue","网易云音乐"},
            {"yihuik苡慧","网易云音乐"},{"陈雪凝","网易云音乐"},{"王靖雯不胖","网易云音乐"},{"七叔","网易云音乐"},
            {"叶泽浩","网易云音乐"},{"苏星婕","QQ音乐"},{"就是南方凯","网易云音乐"},{"赵芷彤","网易云音乐"},
            {"MC天佑","酷狗音乐"},{"MC六道","酷狗音乐"},{"MC阿哲","酷狗音乐"},{"高迪","酷狗音乐"},
            {"阿悠悠","酷狗音乐"},{"花僮","酷狗音乐"},{"半阳","网易云音乐"},{"指尖笑","网易云音乐"},
            {"小田音乐社","网易云音乐"},{"音阙诗听","网易云音乐"},{"等什么君","网易云音乐"},{"红格格","网易云音乐"},
            {"小乐哥","网易云音乐"},{"王佳杨","网易云音乐"},{"于果","网易云音乐"},{"葛东琪","网易云音乐"},
            {"井胧","网易云音乐"},{"井迪","网易云音乐"},{"刘至佳","网易云音乐"},{"王宇宙","网易云音乐"},
            {"就是奇迹","网易云音乐"},{"丸子呦","网易云音乐"},{"五月天","QQ音乐"},{"苏打绿","QQ音乐"},
            {"Beyond","QQ音乐"},{"羽泉","QQ音乐"},{"水木年华","QQ音乐"},{"花儿乐队","QQ音乐"},
            {"零点乐队","QQ音乐"},{"黑豹乐队","QQ音乐"},{"唐朝乐队","QQ音乐"},{"逃跑计划","网易云音乐"},
            {"万能青年旅店","网易云音乐"},{"痛仰乐队","网易云音乐"},{"二手玫瑰","网易云音乐"},{"后海大鲨鱼","网易云音乐"},
            {"新裤子","网易云音乐"},{"刺猬乐队","网易云音乐"},{"盘尼西林","网易云音乐"},{"mandarin","网易云音乐"},
            {"福禄寿","网易云音乐"},{"九连真人","网易云音乐"},{"五条人","网易云音乐"},{"凤凰传奇","酷狗音乐"},
            {"南征北战","QQ音乐"},{"SNH48","QQ音乐"},{"时代少年团","QQ音乐"},{"R1SE","QQ音乐"},
            {"INTO1","QQ音乐"},{"张国荣","QQ音乐"},{"谭咏麟","QQ音乐"},{"刘德华","QQ音乐"},
            {"张学友","QQ音乐"},{"黎明","QQ音乐"},{"郭富城","QQ音乐"},{"周华健","QQ音乐"},
            {"李宗盛","QQ音乐"},{"罗大佑","QQ音乐"},{"齐秦","QQ音乐"},{"童安格","QQ音乐"},
            {"姜育恒","QQ音乐"},{"费玉清","QQ音乐"},{"凤飞飞","QQ音乐"},{"邓丽君","QQ音乐"},
            {"梅艳芳","QQ音乐"},{"徐小凤","QQ音乐"},{"蔡琴","QQ音乐"},{"费翔","QQ音乐"},
            {"毛宁","QQ音乐"},{"杨钰莹","QQ音乐"},{"毛阿敏","QQ音乐"},{"韦唯","QQ音乐"},
            {"杭天琪","QQ音乐"},
            {"Taylor Swift","Apple Music"},{"Adele","Apple Music"},{"Eminem","Apple Music"},
            {"Ed Sheeran","Apple Music"},{"Billie Eilish","Apple Music"},{"Linkin Park","Apple Music"},
            {"周杰伦 Jay Chou","Apple Music"}
    };

    // 别名/变体写法 -> 标准名
    private static final String[][] ALIAS = new String[][]{
            {"Jay Chou","周杰伦"},{"JJ Lin","林俊杰"},{"Eason Chan","陈奕迅"},
            {"G.E.M.","邓紫棋"},{"GEM","邓紫棋"},{"邓紫棋 G.E.M.","邓紫棋"},
            {"华晨宇 Hua Chenyu","华晨宇"},{"华晨宇HuaChenyu","华晨宇"},
            {"MC天佑","MC天佑"},{"天佑","MC天佑"},{"小贱","小贱"},{"本兮","本兮"},
            {"摩登兄弟刘宇宁","刘宇宁"},{"刘宇宁","刘宇宁"},{"阿YueYue","阿YueYue"},{"阿yueyue","阿YueYue"},
            {"TFBOYS","TFBOYS"},{"TF家族","TFBOYS"},{"凤凰传奇","凤凰传奇"},{"玲花","凤凰传奇"}
    };

    /**
     * Keyed by norm of the artist column. A name that appears twice in the table keeps the
     * platform of its last row, because HashMap.put overwrites.
     */
    private static final java.util.Map<String,String> PLATFORM_MAP =
            new java.util.HashMap<String,String>();
    /**
     * Keyed by norm of the alias column; values stay as written and are normalized again at lookup
     * time.
     */
    private static final java.util.Map<String,String> ALIAS_MAP =
            new java.util.HashMap<String,String>();
    static {
        // Rows shorter than two entries are skipped rather than throwing
        // ArrayIndexOutOfBoundsException.
        for (String[] kv : ARTIST_PLATFORM) {
            if (kv.length >= 2) PLATFORM_MAP.put(norm(kv[0]), kv[1]);
        }
        for (String[] kv : ALIAS) {
            if (kv.length >= 2) ALIAS_MAP.put(norm(kv[0]), kv[1]);
        }
    }

    /**
     * The static block calls this while the class is loading, which works because norm reads no
     * static field. Example: "Foo Bar!" becomes "foobar", so "foo bar" and "FOO-BAR" hit the same
     * key. Letters, digits and CJK characters survive.
     */
    private static String norm(String s) {
        if (s == null) return "";
        // 去空白/标点/符号，保留字母数字汉字
        return s.toLowerCase(java.util.Locale.US)
                .replaceAll("[\\s\\p{P}\\p{S}]", "");
    }

    /**
     * 取歌手对应平台
     * @return 若在库中返回平台名；否则返回 null
     */
    public static String platformOf(String artist) {
        // The null check must come before standard, because standard maps null to an empty string
        // rather than returning null.
        if (artist == null) return null;
        // The canonical name is normalized again because ALIAS_MAP values are stored raw.
        String key = norm(standard(artist));
        String p = PLATFORM_MAP.get(key);
        if (p != null) return p;
        // Second chance for a name whose alias target has no platform row but whose own spelling
        // does.
        return PLATFORM_MAP.get(norm(artist));
    }

    /**
     * 将别名/变体统一为标准名
     */
    public static String standard(String artist) {
        // A null input becomes an empty string, so callers can use the result without a null
        // check.
        if (artist == null) return "";
        String s = artist.trim();
        // The lookup uses the normalized form, but an unmatched name is returned only trimmed,
        // keeping its case and punctuation.
        String a = ALIAS_MAP.get(norm(s));
        return a != null ? a : s;
    }

    /**
     * 是否库内已知
     */
    public static boolean known(String artist) {
        // Same null rules as platformOf, so a null artist is reported as unknown.
        return platformOf(artist) != null;
    }

    /**
     * 拆分歌手名(可能含多个)，返回去除首尾空白后的各段
     */
    public static String[] splitArtists(String raw) {
        // A null or blank input gives an empty array, never null.
        if (raw == null || raw.trim().isEmpty()) return new String[0];
        String r = raw.trim();
        // 常见分隔：/ 、 ， , & 以及两侧带空白的 feat. ft. with
        String[] parts = r.split("[/、,，&]|\\s+(feat\\.|ft\\.|with)\\s+");
        // Example: "A / B feat. C" splits into "A ", " B" and "C", which are trimmed to A, B and
        // C. The feat., ft. and with separators are case-sensitive and need whitespace on both
        // sides.
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (String p : parts) {
            String t = p.trim();
            if (!t.isEmpty()) out.add(t);
        }
        // Input made only of separators, such as "/", would leave no parts, so the trimmed raw
        // string is returned as the single name.
        if (out.isEmpty()) out.add(r);
        return out.toArray(new String[0]);
    }

    /** Live/演唱会等版本关键词 */
    private static final String[] LIVE_SUFFIX = new String[]{
            "Live版","Live","live版","live","演唱会","现场版","现场","Live现场",
            "跨年","跨年演唱会","跨年版","跨年晚会","中秋","中秋晚会","中秋版","中秋特辑",
            "春晚","春节联欢晚会","春晚版","过年","新年","新年版","贺岁","贺岁版",
            "元旦","国庆","国庆晚会","晚会","盛典","颁奖礼","典礼",
            "重制版","Remaster","Remastered"," acoustic","Acoustic版"," acoustic版",
            "伴奏","纯音乐","Instrumental","片段","试听","剪辑","精华版","片段版","高潮版","副歌"
    };

    /**
     * 清洗标题中的版本标识，如 "gone - 伴奏" -> "gone"
     */
    public static String cleanTitle(String title) {
        if (title == null) return "";
        String t = title.trim();
        // 去掉括号内的版本说明 (xxx) / （xxx）
        t = t.replaceAll("[（(\\[【][^)）\\]】]{0,20}[)）\\]】]\\s*$", "").trim();
        // 去掉破折号后的短版本后缀（只认破折号 / 下划线，空格分开的最后一个词是曲名的一部分）
        t = t.replaceAll("(?:\\s+[-–—_]+\\s*|\\s*[-–—_]+\\s+)[^-–—_\\s]{0,12}$", "").trim();
        // 去掉第一个命中的版本关键词后缀
        for (String kw : LIVE_SUFFIX) {
            // Two alternatives are tried. The first removes a dash, underscore or opening bracket
            // followed by the keyword and anything up to a closing bracket. The second removes the
            // keyword itself at the end of the title, along with any separators or brackets before
            // it. Pattern.quote keeps characters in the keyword from being read as regex.
            String r = t.replaceAll("(?:[-–—_\\s]*[-–—_\\(（\\[【][-–—_\\s]*" + java.util.regex.Pattern.quote(kw) + "[^\\)）\\]】]*|[-–—_\\s\\(（\\[【]*" + java.util.regex.Pattern.quote(kw) + ")[)）\\]】]?\\s*$", "").trim();
            // Only the first keyword that actually shortens the title is applied, so list order
            // decides which suffix is removed.
            if (!r.isEmpty() && !r.equals(t)) {
                t = r;
                break;
            }
            // A keyword that would remove the whole title leaves t empty, and every later pass
            // then stays empty.
            t = r;
        }
        // Example: "Song (Live)" loses "(Live)" at the bracket step and returns "Song". Any empty
        // result falls back to the trimmed original title.
        return t.isEmpty() ? title.trim() : t;
    }

    /**
     * 判断标题是否像 Live / 现场 / 演唱会版本
     */
    public static boolean isLiveOrFestival(String title) {
        if (title == null) return false;
        // Matching is case-sensitive substring search, so "LIVE" is not caught. Any title
        // containing a listed word anywhere counts as a match.
        String[] kws = {"Live","live","演唱会","现场","跨年","中秋","春晚","新年","过年","贺岁","元旦","国庆","晚会","盛典"};
        for (String k : kws) if (title.contains(k)) return true;
        return false;
    }

    /**
     * 判断标题是否像节日/跨年/特定主题歌曲
     */
    public static boolean isFestivalSong(String title) {
        if (title == null) return false;
        // Like the live check, a single substring hit anywhere in the title is enough.
        String[] kws = {"难忘今宵","新年好","恭喜恭喜","好运来","常回家看看","春节","新年","过年",
                "贺岁","中秋","团圆","元宵","端午","国庆","跨年","除夕","十五的月亮","但愿人长久",
                "月满西楼","欢乐中国年","好日子","越来越好","开门红"};
        for (String k : kws) if (title.contains(k)) return true;
        return false;
    }
}
