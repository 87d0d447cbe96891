package com.ximalaya.subting.android.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The settings screens' list (圆角列表). Callers use it as a plain ListView; the rounded look
 * comes from the background the layout gives it.
 */
public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
