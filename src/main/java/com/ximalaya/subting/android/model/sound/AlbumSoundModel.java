package com.ximalaya.subting.android.model.sound;

/**
 * One track in an album's track list.
 */
public class AlbumSoundModel {
	public long trackId;//声音ID
	public long albumId;//专辑ID
	public String title;//声音标题
	public String coverSmall;//声音封面
	public int playtimes;//播放次数
	/**
	 * Whole seconds in an int, while SoundInfo uses a long; widening loses nothing.
	 */
	public int duration;//时长(秒)
	public long createdAt;//发布时间
	public String playUrl32;//32K播放地址
	public String playUrl64;//64K播放地址

	public AlbumSoundModel() {
	}
}
