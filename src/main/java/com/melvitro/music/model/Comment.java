/*
 * Holds one comment as a plain mutable record: public fields set by the single constructor, with
 * likedCount as an int and the time kept as text.
 */
package com.melvitro.music.model;

/** 一条评论。 */
public class Comment {
    public String user;      // 昵称
    public String avatar;    // 头像 url（可能为空）
    public String content;   // 评论内容
    public int likedCount;   // 点赞数
    public String time;      // 发表时间

    public Comment(String user, String avatar, String content, int likedCount, String time) {
        this.user = user;
        this.avatar = avatar;
        this.content = content;
        this.likedCount = likedCount;
        this.time = time;
    }
}
