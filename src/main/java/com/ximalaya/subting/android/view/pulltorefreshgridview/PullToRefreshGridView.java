package com.ximalaya.subting.android.view.pulltorefreshgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

/**
 * PullToRefreshBase around a GridView. The GridView is built with the attributes this view is
 * inflated with, so GridView attributes set on it in a layout (numColumns, horizontalSpacing,
 * verticalSpacing, stretchMode, columnWidth, gravity, listSelector, ...) apply to the grid. The
 * id, background and padding stay on this view.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gridView = attrs == null ? new GridView(context) : new GridView(context, attrs);
		gridView.setId(View.NO_ID);
		gridView.setBackgroundDrawable(null);
		gridView.setPadding(0, 0, 0, 0);
		return gridView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		GridView grid = mRefreshableView;
		Adapter adapter = grid.getAdapter();
		if (adapter == null || adapter.isEmpty() || grid.getChildCount() == 0) {
			return true;
		}
		return grid.getFirstVisiblePosition() == 0
				&& grid.getChildAt(0).getTop() >= grid.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		GridView grid = mRefreshableView;
		Adapter adapter = grid.getAdapter();
		if (adapter == null || adapter.isEmpty() || grid.getChildCount() == 0) {
			return true;
		}
		int lastIndex = adapter.getCount() - 1;
		return grid.getLastVisiblePosition() >= lastIndex
				&& grid.getChildAt(grid.getChildCount() - 1).getBottom()
						<= grid.getHeight() - grid.getPaddingBottom();
	}
}
