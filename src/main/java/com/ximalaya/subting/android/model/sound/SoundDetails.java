/*
 * Extends SoundInfo with the full detail of one sound: tags, large cover, category, intro, the
 * user it was reposted from, the current user's latest comment, processing state and the first
 * comment. The copy constructor carries all of this into a new instance.
 */
package com.ximalaya.subting.android.model.sound;

import java.util.List;

/**
 * 单条声音的详细信息。
 * */
public class SoundDetails extends SoundInfo {
    public String tags;//声音标签
    public List<Integer> trackBlocks;//声音分享信息
    public String coverLarge;
    public int categoryId;//分类ID
    public String categoryName;//分类名称
    public boolean isPublic;
    public String intro;// 声音内容
    public String refNickname;//转采人昵称
    public long refUid;//转采人ID
    public String commentContent;// 当前登录用户最新声音记录的评论content
    public String commentId;// 当前登录用户最新声音记录的评论ID
    public String refSmallLogo;//转采人头像地址
    public int processState;// 录音处理状态 4为上传音频 6为主站已发布
    public int opType;// 1表示已对该声音记录评论，0表示没有

    public Comment firstComment;//第一页第一条评论的内容

    public SoundDetails() {

    }

    /**
     * Lets SoundInfo copy its own fields first, then assigns each field declared here. trackBlocks
     * and firstComment are copied by reference, so the copy shares that list and that Comment
     * object with src. isPublic, processState and opType are primitives, so they are copied by
     * value.
     */
    public SoundDetails(SoundDetails src) {
        super(src);
        this.tags = src.tags;
        this.coverLarge = src.coverLarge;
        this.categoryId = src.categoryId;
        this.categoryName = src.categoryName;
        this.intro = src.intro;
        this.processState = src.processState;
        this.isPublic = src.isPublic;
        this.opType = src.opType;
        this.refUid = src.refUid;
        this.refNickname = src.refNickname;
        this.refSmallLogo = src.refSmallLogo;
        this.commentContent = src.commentContent;
        this.commentId = src.commentId;
        this.trackBlocks = src.trackBlocks;
        this.firstComment = src.firstComment;
    }
}
