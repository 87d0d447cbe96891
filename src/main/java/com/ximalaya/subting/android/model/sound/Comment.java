package com.ximalaya.subting.android.model.sound;

/**
 * A comment on a track; only carried along with the track detail, none of its content is read.
 */
public class Comment {

	/**
	 * No fields, so an instance carries nothing beyond being there.
	 */
	public Comment() {
	}
}
