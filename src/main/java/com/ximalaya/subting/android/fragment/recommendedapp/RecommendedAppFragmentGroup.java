/*
 * Builds a three-tab header whose radio buttons switch among three RecommendAppListFragment
 * instances that differ only in their "type" argument. init registers them under tags "a", "b" and
 * "c" and shows "a" first; the radio group's listener routes each checked id through onClickById
 * to the matching tag.
 */
package com.ximalaya.subting.android.fragment.recommendedapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragmentGroup;

public class RecommendedAppFragmentGroup extends BaseFragmentGroup {

	public View headView;

	@Override
	public void init() {
		super.init();
		findViewById();
		Bundle bundle1 = new Bundle();
		bundle1.putString("type", "1");
		// Tag "a" gets type "1", tag "b" type "3", tag "c" type "2"; the tags, not the type
		// values, are what onClickById uses.
		putFragmentInStacks("a", RecommendAppListFragment.class, bundle1);

		Bundle bundle2 = new Bundle();
		bundle2.putString("type", "3");
		putFragmentInStacks("b", RecommendAppListFragment.class, bundle2);

		Bundle bundle3 = new Bundle();
		bundle3.putString("type", "2");
		putFragmentInStacks("c", RecommendAppListFragment.class, bundle3);

		setCurrentFragmentByTag("a");
	}

	private void findViewById() {
		headView = LayoutInflater.from(getActivity()).inflate(R.layout.recommend_app_title_bar_layout, null);
		setTitleBarView(headView);
		RadioGroup radioGroup = (RadioGroup) headView.findViewById(R.id.tab_radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RecommendedAppFragmentGroup.this.onClickById(checkedId);
			}
		});
	}


	/**
	 * today maps to "a", necessary to "b", hot to "c"; any other id is ignored.
	 */
	public void onClickById(int resId) {
		if ( resId == R.id.today) {
			setCurrentFragmentByTag("a");
		} else if (resId == R.id.necessary) {
			setCurrentFragmentByTag("b");
		} else if (resId == R.id.hot) {
			setCurrentFragmentByTag("c");
		}
	}

}
