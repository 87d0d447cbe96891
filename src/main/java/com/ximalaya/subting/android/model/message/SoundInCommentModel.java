package com.ximalaya.subting.android.model.message;

/**
 * The track a comment message refers to.
 */
public class SoundInCommentModel {
	/**
	 * Primitive ids read as 0 when the value is missing.
	 */
	public long trackId;//声音ID
	public String trackTitle;//声音标题
	public long trackUid;//主播ID
	public String trackCoverPath;//声音封面
	public String trackNickname;//主播昵称

	public SoundInCommentModel() {
	}
}
