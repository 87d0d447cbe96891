package com.ximalaya.subting.android.model.sound;

/**
 * One track of a hot-sound list.
 */
public class HotSoundModel {
	public long id;//声音ID
	public String title;//声音标题
	public String play_path_32;//32K播放地址
	public String play_path_64;//64K播放地址
	/**
	 * Seconds as a double, unlike SoundInfo's long; a cast to long drops the fraction.
	 */
	public double duration;//时长(秒)
	public long createdAt;//发布时间
	public int plays_counts;//播放次数
	public int favorites_counts;//喜欢次数
	public String nickname;//主播昵称
	/**
	 * Position of this track within the album named by album_title.
	 */
	public int order_num;//在专辑中的序号
	public long album_id;//专辑ID
	public String album_title;//专辑名称
	public long uid;//主播ID
	public int comments_counts;//评论次数
	public String coverSmall;//声音封面
	public String album_cover_path_86;//专辑封面
	public String avatar_path;//主播头像
	/**
	 * Client-side state; false until the caller sets it.
	 */
	public boolean is_playing;//是否正在播放
	public boolean is_favorited;//是否已喜欢
	public boolean isRelay;//是否转采

	public HotSoundModel() {
	}
}
