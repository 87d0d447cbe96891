package com.ximalaya.subting.android.model.sound;

/**
 * A track as the user's own sound lists give it (also the base of a local recording).
 */
public class SoundModel {
	public long trackId;//声音ID
	public String title;//声音标题
	public String playUrl32;//32K播放地址
	public String playUrl64;//64K播放地址
	public long duration;//时长(秒)
	public long createdAt;//发布时间
	public int playtimes;//播放次数
	public int likes;//喜欢次数
	public String nickname;//主播昵称
	public int orderNum;//在专辑中的序号
	public long albumId;//专辑ID
	public String albumTitle;//专辑名称
	public long uid;//主播ID
	public int comments;//评论次数
	public boolean isPlaying;//是否正在播放
	public boolean isLike;//是否已喜欢
	public boolean isRelay;//是否转采
	public String coverSmall;//声音封面
	public int processState;//处理状态
	/**
	 * The size of the local audio file, apart from duration.
	 */
	public long audioFileLen;//音频文件长度
	/**
	 * Null until set; getAudioPath returns it unchanged.
	 */
	public String audioPath;//本地音频文件路径

	public SoundModel() {
	}

	public String getAudioPath() {
		return audioPath;
	}
}
