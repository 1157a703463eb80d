package com.melvitro.music.util;

import com.melvitro.music.model.Song;

/**
 * 歌曲版权信息。
 * <p>
 * 来源平台由文件格式经 {@link EncryptedGuide} 判定;版权人与发行公司无数据来源,一律写「未公开」。
 */
public class SongCopyright {

    /** 版权信息结果。 */
    public static class Info {
        /** 文件来源平台名 */
        public String source;
        /** 来源判定依据 */
        public String sourceNote;
        /** 版权人 */
        public String owner;
        /** 发行公司 / 版权方 */
        public String company;
        /** 去哪看真实版权信息 */
        public String where;
        /** 版权声明 */
        public String notice;
    }

    /**
     * 按歌曲获取版权信息。
     */
    public static Info get(Song s) {
        Info i = new Info();

        // ─── 来源:按文件格式判定 ───
        EncryptedGuide.Info guide = s != null ? EncryptedGuide.get(s.ext) : null;
        // A null song, or a null result from EncryptedGuide, lands in the generic branch. Either
        // way get never returns null and sets all six Info fields.
        if (guide != null) {
            i.source = guide.platform;
            // toUpperCase with no locale follows the device default, for example turning "ogg"
            // into "OGG".
            i.sourceNote = "由文件格式 " + guide.format.toUpperCase() + " 判定";
            i.where = "打开 " + guide.platform + " → 找到这首 → 歌曲详情页\n"
                    + "那里有官方标注的 唱片公司 / OP / SP 信息";
        } else {
            i.source = "本地文件（来源未知）";
            i.sourceNote = "标准音频格式不含来源标记，无法判定出自哪个平台";
            i.where = "到 QQ音乐 / 网易云音乐 / 酷狗 等平台\n"
                    + "搜索这首歌，详情页会标注版权方";
        }

        // ─── 版权人 · 发行公司 ───
        // 这两项没有数据来源,直接写「未公开」。
        i.owner = "未公开（开放接口不提供版权归属数据）";
        // Owner and company are constants rather than song data. where keeps the value set by the
        // branch above.
        i.company = "未公开（同上）";
        // i.where 上面已按格式写了,这里不覆盖。

        i.notice = "歌曲的著作权归词曲作者、表演者及录音制作者所有。\n"
                + "本软件不持有、不存储、不分发任何音乐作品，\n"
                + "仅播放你本机已有的音频文件。\n\n"
                + "歌词、封面、歌手写真等来自上述平台的公开接口，\n"
                + "仅用于本机展示，版权归各自权利人所有。";
        return i;
    }

    /**
     * 渲染为可弹出的纯文本。
     */
    public static String format(Info i) {
        if (i == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("【文件来源】\n").append(i.source);
        // Only sourceNote is optional. The other five sections are always written in this fixed
        // order, each header preceded by a blank line.
        if (i.sourceNote != null && !i.sourceNote.isEmpty()) {
            sb.append("\n（").append(i.sourceNote).append("）");
        }
        sb.append("\n\n【版权人】\n").append(i.owner);
        sb.append("\n\n【发行 / 版权公司】\n").append(i.company);
        sb.append("\n\n【去哪看真实版权信息】\n").append(i.where);
        sb.append("\n\n【版权声明】\n").append(i.notice);
        return sb.toString();
    }

    /** 来源平台清单。 */
    private static final String[][] SOURCE_PLATFORMS = {
        // 名称, 根域名, 可拿到的数据说明
        { "QQ音乐",    "y.qq.com",        "歌词/写真公开接口" },
        { "网易云音乐","music.163.com",   "歌词公开接口" },
        { "酷狗音乐",  "www.kugou.com",   "歌词/写真公开接口" },
        { "酷我音乐",  "www.kuwo.cn",     "歌词公开接口" },
        { "咪咕音乐",  "music.migu.cn",   "歌词公开接口" },
        { "虾米音乐",  "www.xiami.com",   "历史公开元数据" },
        { "5sing",     "5sing.kugou.com", "原创音乐社区" },
        { "Bandcamp",  "bandcamp.com",    "独立音乐" },
        { "Jamendo",   "jamendo.com",     "CC 授权独立音乐" },
        { "ccMixter",  "ccmixter.org",    "CC 授权混音/Remix/原创" },
        { "LibriVox",  "librivox.org",    "公有领域有声书" },
        { "Incompetech","incompetech.com","免费 BGM（CC-BY 需署名）" },
        { "Audius",    "audius.co",       "独立音乐人原创" },
        { "Musopen",   "musopen.org",     "公有领域古典音乐" },
        { "Freesound",  "freesound.org",   "CC 授权音效素材" },
        { "Open Goldberg","opengoldbergvariations.org","公有领域古典钢琴（CC0）" },
        { "MusicBrainz","musicbrainz.org", "开放元数据库（CC0）" },
        { "Wikidata",  "wikidata.org",    "开放知识库（CC0）" },
        { "维基百科",  "wikipedia.org",   "CC BY-SA 授权文本" },
        { "iTunes",    "itunes.apple.com","公开搜索接口" },
        { "Deezer",    "deezer.com",      "公开接口" },
        { "Last.fm",   "last.fm",         "公开接口" },
        { "Cover Art Archive","coverartarchive.org","公开封面库" },
        { "Openverse",  "openverse.org",   "CC 授权图库" },
        { "LRCLIB",    "lrclib.net",      "开放歌词库" },
        { "Genius",    "genius.com",      "歌词（需标注来源）" },
    };

    /**
     * 返回来源平台清单的纯文本:每行一个平台,依次为名称、根域名、可拿到的数据说明。
     */
    public static String platformList() {
        StringBuilder sb = new StringBuilder();
        for (String[] p : SOURCE_PLATFORMS) {
            sb.append("· ").append(p[0]).append("　").append(p[1])
              .append("　").append(p[2]).append("\n");
        }
        // trim removes only the final newline here.
        return sb.toString().trim();
    }

    /** 平台总数。 */
    public static int platformCount() {
        // This equals the number of lines platformList emits.
        return SOURCE_PLATFORMS.length;
    }

}
