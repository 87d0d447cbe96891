package com.ximalaya.subting.android.model.search;

/**
 * One track of the track search result.
 */
public class SearchSound {
	public long id;//声音ID
	public String title;//声音标题
	public String play_path_32;//32K播放地址
	public String play_path_64;//64K播放地址
	/**
	 * Seconds as a double, while SoundInfo keeps a long, so a cast to long drops the fraction.
	 */
	public double duration;//时长(秒)
	public long created_at;//发布时间
	public int count_play;//播放次数
	public int count_like;//喜欢次数
	public int count_comment;//评论次数
	public String nickname;//主播昵称
	public long album_id;//专辑ID
	public String album_title;//专辑名称
	public long uid;//主播ID
	public String smallLogo;//声音封面
	public String album_cover_path;//专辑封面
	public String avatar_path;//主播头像
	/**
	 * Client-side state; false until the caller sets it.
	 */
	public boolean is_playing;//是否正在播放

	public SearchSound() {
	}
}
