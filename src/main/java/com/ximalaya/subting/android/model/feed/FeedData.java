package com.ximalaya.subting.android.model.feed;

/**
 * One track inside a feed entry.
 */
public class FeedData {
	/**
	 * The same track as ChildFeedModel with primitive types, so a missing value reads as 0 or
	 * false.
	 */
	public long toTid;//声音ID
	public String title;//声音标题
	public String mUrl;//32K播放地址
	public String url;//64K播放地址
	public String mtImagePath;//声音封面
	public long duration;//时长(秒)
	public long createdAt;//发布时间
	public long albumID;//专辑ID
	public String albumName;//专辑名称
	public String albumImage;//专辑封面
	public int playtimes;//播放次数
	public int likes;//喜欢次数
	public boolean isLike;//是否已喜欢
	public boolean isRelay;//是否转采
	public int comments;//评论次数
	public int shares;//转发次数
	public int userSource;//用户来源

	public FeedData() {
	}
}
