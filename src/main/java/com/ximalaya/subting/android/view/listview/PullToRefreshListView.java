package com.ximalaya.subting.android.view.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a pull-down refresh header. The header is the list's one header view and is
 * not selectable. Pulling the list down from its top past the header's height and letting go
 * shows "refreshing" and calls the OnRefreshListener; onRefreshComplete hides the header again.
 * The list is its own OnScrollListener; a caller that sets another one forwards onScroll here.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** The finger moves this many pixels for each pixel the header opens. */
	private static final int RATIO = 2;

	private LinearLayout mHeadView;
	private ProgressBar mProgressBar;
	private TextView mTipsText;
	private int mHeadHeight;

	private int mState = DONE;
	private int mFirstItemIndex = 0;
	private boolean mRecording = false;
	private float mStartY;

	private OnRefreshListener mRefreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mHeadHeight = (int) (50 * density);

		mHeadView = new LinearLayout(context);
		mHeadView.setOrientation(LinearLayout.HORIZONTAL);
		mHeadView.setGravity(Gravity.CENTER);

		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgressBar.setVisibility(GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = (int) (8 * density);
		mHeadView.addView(mProgressBar, lp);

		mTipsText = new TextView(context);
		mTipsText.setTextColor(Color.DKGRAY);
		mTipsText.setTextSize(14);
		mTipsText.setGravity(Gravity.CENTER);
		// The text row fixes the header's height, so a top padding of minus that height closes it.
		mHeadView.addView(mTipsText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, mHeadHeight));

		mHeadView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		setHeadPadding(-mHeadHeight);
		addHeaderView(mHeadView, null, false);

		setOnScrollListener(this);
		changeHeaderView();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	/**
	 * Opens the header in the refreshing state and calls the listener, if one is set.
	 */
	public void toRefreshing() {
		mState = REFRESHING;
		changeHeaderView();
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		mState = DONE;
		changeHeaderView();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mFirstItemIndex == 0) {
				mRecording = true;
				mStartY = ev.getY();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			if (!mRecording && mFirstItemIndex == 0) {
				mRecording = true;
				mStartY = y;
			}
			if (mRecording && mState != REFRESHING) {
				int open = (int) ((y - mStartY) / RATIO);
				if (open > 0) {
					mState = open >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					changeHeaderView();
					setHeadPadding(open - mHeadHeight);
					setSelection(0);
				} else if (mState != DONE) {
					mState = DONE;
					changeHeaderView();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mState == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
				toRefreshing();
			} else if (mState == PULL_TO_REFRESH || mState == RELEASE_TO_REFRESH) {
				mState = DONE;
				changeHeaderView();
			}
			mRecording = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeadPadding(int top) {
		mHeadView.setPadding(0, top, 0, 0);
	}

	private void changeHeaderView() {
		switch (mState) {
		case PULL_TO_REFRESH:
			mProgressBar.setVisibility(GONE);
			mTipsText.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			mProgressBar.setVisibility(GONE);
			mTipsText.setText("松开刷新");
			break;
		case REFRESHING:
			mProgressBar.setVisibility(VISIBLE);
			mTipsText.setText("正在刷新...");
			setHeadPadding(0);
			break;
		default:
			mProgressBar.setVisibility(GONE);
			mTipsText.setText("下拉刷新");
			setHeadPadding(-mHeadHeight);
			break;
		}
	}
}
