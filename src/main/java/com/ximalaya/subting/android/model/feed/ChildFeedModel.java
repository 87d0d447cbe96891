package com.ximalaya.subting.android.model.feed;

/**
 * One track of a feed list; some values come as text or may be missing.
 */
public class ChildFeedModel {
	/**
	 * Unlike FeedData, the track id and the like flag come as text here.
	 */
	public String toTid;//声音ID
	public String title;//声音标题
	public String mUrl;//32K播放地址
	public String url;//64K播放地址
	public String mtImagePath;//声音封面
	public long duration;//时长(秒)
	public long createdAt;//发布时间
	public long toUid;//主播ID
	public String toNickName;//主播昵称
	public String toImage;//主播头像
	/**
	 * Boxed and possibly null, so unboxing it without a null check throws NullPointerException.
	 */
	public Long albumID;//专辑ID，可能为空
	public String albumName;//专辑名称
	public String albumImage;//专辑封面
	public int playtimes;//播放次数
	public int likes;//喜欢次数
	public String isLike;//是否已喜欢
	/**
	 * Boxed as well; null when the value is missing.
	 */
	public Boolean isRelay;//是否转采，可能为空
	public int comments;//评论次数
	public int shares;//转发次数
	public String userSource;//用户来源

	public ChildFeedModel() {
	}
}
