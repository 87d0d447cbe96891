/*
 * Vertical ListView that hands its touch and overscroll callbacks to a BounceViewHelper, which
 * scrolls the whole view past its edge and springs it back.
 */
package com.ximalaya.subting.android.view.bounceview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 支持竖向滚动回弹ListView
 */
public class BounceListView extends ListView {

	private BounceViewHelper bounceViewHelper;

	public BounceListView(Context context) {
		super(context);
		initBounceListView(context);
	}

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBounceListView(context);
	}

	public BounceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBounceListView(context);
	}

	private void initBounceListView(Context context) {
		bounceViewHelper = new BounceViewHelper(context, this, BounceViewHelper.VERTICAL);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

		// super is not called, so the helper's scrollBy stretch replaces the list's own overscroll
		// offset.
		bounceViewHelper.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The helper stores the finger delta before the list's handling, which may call
		// onOverScrolled.
		bounceViewHelper.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		bounceViewHelper.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

}
