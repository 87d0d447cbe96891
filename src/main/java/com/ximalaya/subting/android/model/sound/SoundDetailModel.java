package com.ximalaya.subting.android.model.sound;

import java.util.List;

/**
 * The track detail the server returns for one track id.
 */
public class SoundDetailModel {
	public long trackId;//声音ID
	public String tags;//声音标签
	public String title;//声音标题
	public long uid;//主播ID
	public String nickname;//主播昵称
	public String smallLogo;//主播头像
	public String coverLarge;//声音大图
	public String coverSmall;//声音小图
	public long albumId;//专辑ID
	public String albumTitle;//专辑名称
	public int categoryId;//分类ID
	public String categoryName;//分类名称
	public String intro;//声音内容
	public String playUrl32;//32K播放地址
	public String playUrl64;//64K播放地址
	public long createdAt;//发布时间
	public int processState;//录音处理状态
	public long duration;//时长(秒)
	public boolean isLike;//是否已喜欢
	public int likes;//喜欢次数
	public int comments;//评论次数
	public int playtimes;//播放次数
	public int shares;//转发次数
	public boolean isRelay;//是否转采
	public boolean isPublic;//是否公开
	/**
	 * Only the value 1 is given a meaning; test for 1 rather than for nonzero.
	 */
	public int opType;//1表示已对该声音评论
	/**
	 * This and the next two describe the relaying user, not the broadcaster in uid.
	 */
	public long refUid;//转采人ID
	public String refNickname;//转采人昵称
	public String refSmallLogo;//转采人头像
	public String commentContent;//当前用户最新评论内容
	/**
	 * Held as text, unlike the long ids elsewhere in this class.
	 */
	public String commentId;//当前用户最新评论ID
	public List<Integer> trackBlocks;//声音分享信息
	/**
	 * Null until set.
	 */
	public Comment firstComment;//第一页第一条评论

	public SoundDetailModel() {
	}
}
