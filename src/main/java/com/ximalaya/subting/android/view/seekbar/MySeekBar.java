package com.ximalaya.subting.android.view.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar that can be locked: while seeking is not allowed, touches are taken and ignored, so
 * the thumb does not move and no seek starts.
 */
public class MySeekBar extends SeekBar {

	private boolean canSeek = true;

	public MySeekBar(Context context) {
		super(context);
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanSeek(boolean canSeek) {
		this.canSeek = canSeek;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canSeek) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
