package com.ximalaya.subting.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 滑动退出控件: the frame that holds a screen's content. Callers only look it up and cast it.
 */
public class SlideRightOutView extends FrameLayout {

	/**
	 * Adds no behaviour; it lays out like a plain FrameLayout.
	 */
	public SlideRightOutView(Context context) {
		super(context);
	}

	/**
	 * This constructor is needed for inflation from layout XML.
	 */
	public SlideRightOutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
