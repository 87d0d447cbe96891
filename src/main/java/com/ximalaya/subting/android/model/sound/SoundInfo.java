package com.ximalaya.subting.android.model.sound;

/**
 * One playable track as the player, history, playlist and download code keep it. Durations and
 * history positions are seconds. Two sounds are equal when they share a nonzero trackId.
 */
public class SoundInfo {
	public long trackId;//声音ID
	public String title;//声音标题
	public String playUrl32;//32K播放地址
	public String playUrl64;//64K播放地址
	public String coverSmall;//声音封面
	public long filesize;//文件大小
	public long duration;//时长(秒)
	public long create_at;//发布时间
	public int orderNum;//在专辑中的序号
	public long uid;//主播ID
	public String nickname;//主播昵称
	public String userCoverPath;//主播头像
	public long albumId;//专辑ID
	public String albumName;//专辑名称
	public String albumCoverPath;//专辑封面
	public int plays_counts;//播放次数
	public int favorites_counts;//喜欢次数
	public boolean is_favorited;//是否已喜欢
	public boolean isRelay;//是否转采
	public int comments_counts;//评论次数
	public int shares_counts;//转发次数
	public int user_source;//用户来源
	public boolean is_playing;//是否正在播放
	/**
	 * Seconds as a double, so it can hold a fraction, unlike the whole-second duration.
	 */
	public double history_listener;//上次听到的位置(秒)
	public double history_duration;//上次播放时的总时长(秒)

	public SoundInfo() {
	}

	/**
	 * Field-by-field copy with the strings shared; a field added to the class must be added here
	 * too, or copies lose it.
	 */
	public SoundInfo(SoundInfo src) {
		this.trackId = src.trackId;
		this.title = src.title;
		this.playUrl32 = src.playUrl32;
		this.playUrl64 = src.playUrl64;
		this.coverSmall = src.coverSmall;
		this.filesize = src.filesize;
		this.duration = src.duration;
		this.create_at = src.create_at;
		this.orderNum = src.orderNum;
		this.uid = src.uid;
		this.nickname = src.nickname;
		this.userCoverPath = src.userCoverPath;
		this.albumId = src.albumId;
		this.albumName = src.albumName;
		this.albumCoverPath = src.albumCoverPath;
		this.plays_counts = src.plays_counts;
		this.favorites_counts = src.favorites_counts;
		this.is_favorited = src.is_favorited;
		this.isRelay = src.isRelay;
		this.comments_counts = src.comments_counts;
		this.shares_counts = src.shares_counts;
		this.user_source = src.user_source;
		this.is_playing = src.is_playing;
		this.history_listener = src.history_listener;
		this.history_duration = src.history_duration;
	}

	@Override
	public boolean equals(Object obj) {
		// The same object is equal to itself even with a trackId of 0, which keeps equals
		// reflexive.
		if (obj == this) {
			return true;
		}
		// A trackId of 0 means no id, so two tracks without ids are never equal.
		if (obj instanceof SoundInfo) {
			return ((SoundInfo) obj).trackId != 0 && ((SoundInfo) obj).trackId == this.trackId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The same folding as Long.hashCode, so sounds that are equal by trackId share a hash;
		// every sound without an id hashes to 0.
		return (int) (trackId ^ (trackId >>> 32));
	}
}
