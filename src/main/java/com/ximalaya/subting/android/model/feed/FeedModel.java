package com.ximalaya.subting.android.model.feed;

import java.util.List;

/**
 * One feed entry: the poster and the tracks posted.
 */
public class FeedModel {
	public long uid;//用户ID
	public String nickName;//用户昵称
	public String imagePath;//用户头像
	/**
	 * Null until set; the tracks that uid posted in this entry.
	 */
	public List<FeedData> datas;

	public FeedModel() {
	}
}
