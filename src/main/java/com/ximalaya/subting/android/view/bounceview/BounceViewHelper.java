/*
 * Adds rubber-band overscroll to a view along one axis. The owning view forwards its touch and
 * overscroll callbacks. Touch events update the per-move delta and isTouchUp. While the finger is
 * down, overscroll moves the view by half the delta. Release starts Flinger, which scrolls the
 * view back to zero and then calls the PullFinishListener.
 */
package com.ximalaya.subting.android.view.bounceview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Scroller;

public class BounceViewHelper {

	/**
	 * Overscroll only stretches or springs back while the absolute scroll offset is below this
	 * many pixels.
	 */
	private int mMaxOverscrollDistance = 400;// 最大拉伸距离
	private Context mContext;
	private boolean isTouchUp = true;
	public static int HORIZONTAL = 0;
	public static int VERTICAL = 1;
	private int delY;
	private float preY;
	private float preX;
	private Flinger flinger;
	private View mView;

	private PullFinishListener mPullFinishListener;
	private int delX;
	private int orientation = VERTICAL;// 默认滚动方向 竖向

	public BounceViewHelper(Context context, View view, int orientation) {
		this.mContext = context;
		this.mView = view;
		this.orientation = orientation;
		flinger = new Flinger(mContext, orientation);
	}

	/**
	 * 越界滚动时拉伸视图，手指抬起后回弹
	 * 
	 * @param scrollX
	 * @param scrollY
	 * @param clampedX
	 * @param clampedY
	 */

	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

		if (flinger.isFlinging()) {
			return;
		}

		if (orientation == VERTICAL && Math.abs(mView.getScrollY()) < mMaxOverscrollDistance) {
			if (!isTouchUp) {
				// A 40 px drag down gives delY -40 and scrollBy(0, -20), moving the content down.
				mView.scrollBy(0, delY / 2);
			}
			if (isTouchUp) {
				flinger.forceFinished();
				flinger.start(mView, mView.getScrollY());
			}
		} else if (orientation == HORIZONTAL && Math.abs(mView.getScrollX()) < mMaxOverscrollDistance) {
			if (!isTouchUp) {
				mView.scrollBy(delX / 2, 0);
			}
			if (isTouchUp) {
				flinger.forceFinished();
				flinger.start(mView, mView.getScrollX());
			}

		}

	}

	public void onTouchEvent(MotionEvent ev) {

		float y = ev.getY();
		float x = ev.getX();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up, the sign scrollBy needs to follow it.
			delY = (int) (preY - y);
			preY = y;

			delX = (int) (preX - x);
			preX = x;



			break;
		case MotionEvent.ACTION_DOWN:
			delY = 0;
			isTouchUp = false;
			preY = y;
			preX = x;

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			delY = 0;
			isTouchUp = true;

			flinger.forceFinished();

			// Only a view left away from zero needs a spring-back.
			if (orientation == VERTICAL && mView.getScrollY() != 0) {
				flinger.start(mView, mView.getScrollY());
			} else if (orientation == HORIZONTAL && mView.getScrollX() != 0) {
				flinger.start(mView, mView.getScrollX());
			}

			break;
		}
	}

	public void dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The press point is recorded here as well, so the first MOVE delta starts from it
			// even if onTouchEvent missed the DOWN.
			isTouchUp = false;
			preY = ev.getY();
			preX = ev.getX();
			break;

		}
	}

	private class Flinger implements Runnable {

		private View targetView;
		private int lastVaule = 0;
		private boolean isUp = false;
		private int orient;

		/**
		 * @param context
		 * @param orient
		 *            0:HORIZONTAL 1:VERTICAL
		 */
		public Flinger(Context context, int orient) {
			this.orient = orient;
			scroller = new Scroller(context, new OvershootInterpolator(0.75f));
		}

		/**
		 * 从当前越界位置回弹到原点
		 */
		public void start(View view, int scrollerY) {
			if (scrollerY == 0) {
				return;
			}
			this.targetView = view;
			if (orient == VERTICAL) {
				// The scroller runs from s to 2s while run applies lastVaule minus each new value,
				// so the total applied is -s. For example, scrollY -120 is scrolled back by +120
				// to 0, and the overshoot interpolator briefly passes zero.
				scroller.startScroll(0, scrollerY, 0, scrollerY, 500);
			} else {
				scroller.startScroll(scrollerY, 0, scrollerY, 0, 500);
			}

			this.lastVaule = scrollerY;

			// A positive starting offset is reported as pullUp and a negative one as pullDown.
			if (scrollerY < 0) {
				isUp = false;
			} else {
				isUp = true;
			}
			this.targetView.post(this);
		}

		private final Scroller scroller;

		@Override
		public void run() {
			if (scroller.isFinished()) {
				// Snaps to exactly zero after the stepwise scrollBy calls, then notifies the
				// listener once for the finished run.
				targetView.scrollTo(0, 0);
				if (mPullFinishListener != null) {
					if (isUp) {
						mPullFinishListener.pullUp();
					} else {
						mPullFinishListener.pullDown();
					}
				}

				return;
			} else {
				boolean more = scroller.computeScrollOffset();
				if (orient == VERTICAL) {

					int newY = scroller.getCurrY();
					int diff = lastVaule - newY;
					// When no scrolling needs to occur, it is possible for
					// diff
					// to be 0; avoid doing work in that case.
					if (diff != 0) {
						targetView.scrollBy(0, diff);
						lastVaule = newY;
					}
				} else {
					int newX = scroller.getCurrX();
					int diff = lastVaule - newX;
					// When no scrolling needs to occur, it is possible for
					// diff
					// to be 0; avoid doing work in that case.
					if (diff != 0) {
						targetView.scrollBy(diff, 0);
						lastVaule = newX;
					}
				}

				if (more) {
					targetView.post(this);
				} else {
					targetView.scrollTo(0, 0);
				}

			}

		}

		// Returns true if the Fling is not finished.
		boolean isFlinging() {
			return !scroller.isFinished();
		}

		void forceFinished() {
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
		}
	}

	/**
	 * Replaces any earlier listener; with null no callback is made.
	 */
	public void setOnPullFinishListener(PullFinishListener pullFinishListener) {
		this.mPullFinishListener = pullFinishListener;
	}

	/**
	 * Called when a spring-back ends, with the direction chosen by the sign of its starting
	 * offset.
	 */
	public interface PullFinishListener {

		void pullDown();

		void pullUp();

	}

}
