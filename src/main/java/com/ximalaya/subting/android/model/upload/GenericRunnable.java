package com.ximalaya.subting.android.model.upload;

import com.ximalaya.subting.android.model.sound.RecordingModel;

/**
 * Work run on each upload progress report; the uploader sets the audio path, the percentage and
 * the recording before starting it.
 */
public abstract class GenericRunnable implements Runnable {
	protected String audioPath;
	/**
	 * run sees whatever was last set before it started.
	 */
	protected int percentage;
	/**
	 * Public, unlike the path and percentage, so the uploader assigns it directly.
	 */
	public RecordingModel rm;

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
}
