/*
 * Stretches the list's header when its top is pulled down and springs it back, otherwise falling
 * back to BounceViewHelper's whole-view bounce. The touch handlers store the finger delta and
 * isTouchUp before the list's own handling runs, so any onOverScrolled it triggers either grows
 * the header or hands off to the helper. The inner Flinger animates the header height back to
 * originalHeight, which is captured on the first dispatched touch. A cloned float view in the
 * list's parent swaps visibility with the header's own float_view as the header scrolls away.
 */
package com.ximalaya.subting.android.view.bounceview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ListView;
import android.widget.Scroller;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.util.Logger;

/**
 * 头部弹性ListView
 * 
 */
@SuppressLint("NewApi")
public class BounceHeadListView extends ListView {

	private Context mContext;
	/**
	 * Finger movement between the last two MOVE events, positive when the finger moves down; only
	 * positive values stretch the header.
	 */
	private int delY;
	private float preY;
	private BounceViewHelper bounceViewHelper;
	private View headView;// headview
	private Flinger flinger;
	private View cloneFloatView;
	private View floatView;
	/**
	 * Read at each Flinger start, so a change applies to the next animation.
	 */
	private int duratime = 800;
	private Interpolator interpolator;
	private boolean isTouchUp = true;
	/**
	 * Header height at rest; no applied height goes below it and every spring-back targets it.
	 */
	private int originalHeight = 0;

	public BounceHeadListView(Context context) {
		super(context);
		initBounceListView(context);
	}

	public BounceHeadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBounceListView(context);
	}

	public BounceHeadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBounceListView(context);
	}

	private void initBounceListView(Context context) {
		this.mContext = context;
		bounceViewHelper = new BounceViewHelper(this.mContext, this, BounceViewHelper.VERTICAL);
		flinger = new Flinger(mContext);
		interpolator = new LinearInterpolator();

	}
	
	/**
	 * 设置动画时间，默认800ms
	 * 
	 * @param timeMs
	 */
	public void setDuratime(int timeMs) {
		duratime = timeMs;
	}

	/**
	 * 设置动画插值器
	 * 
	 * @param interpolator
	 */
	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setOnPullFinishListener(BounceViewHelper.PullFinishListener listener) {
		bounceViewHelper.setOnPullFinishListener(listener);
	}

	@Override
	public void addHeaderView(View headView) {
		super.addHeaderView(headView);
		this.headView = headView;
	}

	/**
	 * The list must already sit in a ViewGroup parent, because the clone is added there. The
	 * header must contain a view with id float_view. The clone starts hidden and is returned so
	 * the caller can fill it.
	 */
	public View addHeaderView(View headView, int resId) {
		super.addHeaderView(headView);
		cloneFloatView = LayoutInflater.from(mContext).inflate(resId, null, false);
		this.headView = headView;
		floatView = headView.findViewById(R.id.float_view);

		if (floatView == null) {
			Logger.throwRuntimeException("浮层跟节点id必须命名为@+id/float_view");
		}
		((ViewGroup) getParent()).addView(cloneFloatView);
		hideCloneFloatView();
		return cloneFloatView;
	}

	@Override
	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		if (flinger.isFlinging() || headView == null) {
			return;
		}

		if (delY > 0) {

			// Damps the pull: a 30 px finger move adds 20 px of height.
			reLayoutHeadView(delY * 2 / 3);
			// An overscroll that arrives after release starts the spring-back at once.
			if (isTouchUp) {

				flinger.forceFinished();
				flinger.start(this, originalHeight - headView.getHeight());
			}
		} else {

			bounceViewHelper.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (cloneFloatView == null || floatView == null) {
			super.onScrollChanged(l, t, oldl, oldt);
			return;
		}
		// Header bottom minus the float view height; height 300, top -250 and float 60 give -10,
		// so the clone shows.
		int h = headView.getHeight() + headView.getTop()-floatView.getHeight();
		// 将tab也即是clone头部节点显示或者隐藏
		if (h < 0) {
			showCloneFloatView();
		} else {
			hideCloneFloatView();
		}
		Logger.log("onScrollChanged headView  getY:" + h);

		super.onScrollChanged(l, t, oldl, oldt);
	}

	private void showCloneFloatView() {
		if (cloneFloatView == null || floatView == null) {
			return;
		}
		floatView.setVisibility(View.GONE);
		cloneFloatView.setVisibility(View.VISIBLE);
	}

	private void hideCloneFloatView() {
		if (cloneFloatView == null || floatView == null) {
			return;
		}
		floatView.setVisibility(View.VISIBLE);
		cloneFloatView.setVisibility(View.GONE);
	}

	/**
	 * 变化headView高度
	 */
	public void reLayoutHeadView(int changed) {
		int newHeight = headView.getHeight() + changed;
		// Steps in either direction are dropped if the result would fall below the rest height: at
		// rest height 300, a change of -20 on a 310 header is ignored.
		if (newHeight >= originalHeight) {// 头部拉伸高度小于初始高度不变化
			ViewGroup.LayoutParams layoutParams = headView.getLayoutParams();
			layoutParams.height = newHeight;
			headView.setLayoutParams(layoutParams);
		}

	}

	/**
	 * 复原headView高度
	 */
	public void reSetHeadView() {

		ViewGroup.LayoutParams layoutParams = headView.getLayoutParams();
		layoutParams.height = originalHeight;
		headView.setLayoutParams(layoutParams);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		bounceViewHelper.onTouchEvent(ev);
		float y = ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			flinger.forceFinished();
			isTouchUp = false;
			preY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			delY = (int) (y - preY);
			preY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouchUp = true;
			flinger.forceFinished();
			flinger.start(this, originalHeight - headView.getHeight());
			break;
		}

		// Runs last, so any onOverScrolled call from the list's handling sees the delY and
		// isTouchUp set above.
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		bounceViewHelper.dispatchTouchEvent(ev);
		// headView is read on every event, so a header must be added before the first touch.
		if (originalHeight == 0) {
			originalHeight = headView.getHeight();
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isTouchUp = false;
			preY = ev.getY();
			break;

		}
		return super.dispatchTouchEvent(ev);
	}

	private class Flinger implements Runnable {

		private View targetView;
		private int lastVaule = 0;

		public Flinger(Context context) {
			scroller = new Scroller(context, interpolator);
		}

		/**
		 * 从headView当前高度开始，按给定距离改变高度
		 */
		public void start(View targetView, int distance) {
			if (distance == 0) {
				return;
			}
			this.targetView = targetView;
			lastVaule = headView.getHeight();
			// The scroller's Y runs from the current height to that height plus distance; 420 with
			// distance -120 ends at 300.
			scroller.startScroll(0, lastVaule, 0, distance, duratime);
			this.targetView.post(this);
		}

		private final Scroller scroller;

		@Override
		public void run() {
			if (scroller.isFinished()) {
				int diffY = originalHeight - headView.getHeight();
				// A gap above 10 px after the animation starts another run; a smaller one snaps to
				// the exact rest height.
				if (Math.abs(diffY) > 10) {

					flinger.start(BounceHeadListView.this, diffY);
				} else {

					reSetHeadView();
				}
				return;
			} else {
				boolean more = scroller.computeScrollOffset();
				int newY = scroller.getCurrY();

				// Only the step since the last frame is applied, so the height tracks the
				// scroller's absolute value.
				int diff = newY - lastVaule;

				if (diff != 0) {

					reLayoutHeadView(diff);

					lastVaule = newY;
					Logger.log("diff:" + diff);
				}

				// If the scroller's remaining distance and the header's real gap drift more than
				// 10 px apart, the animation restarts from the real height.
				int x = Math.abs(Math.abs(scroller.getFinalY() - scroller.getCurrY()) - Math.abs(originalHeight - headView.getHeight()));
				if (x > 10) {

					flinger.forceFinished();
					flinger.start(BounceHeadListView.this, originalHeight - headView.getHeight());
				}
				if (more) {
					targetView.post(this);
				}
			}

		}

		// Returns true if the Fling is not finished.
		boolean isFlinging() {
			return !scroller.isFinished();
		}

		void forceFinished() {
			if (!scroller.isFinished()) {
				// The scroller jumps to its end and is marked finished, so a run that is already
				// posted takes the finished branch.
				scroller.abortAnimation();
			}
		}
	}
}
