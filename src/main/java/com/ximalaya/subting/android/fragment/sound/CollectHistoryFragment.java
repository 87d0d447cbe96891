/*
 * Hosts two child fragments, CollectFragment under tag "b" and HistoryFragment under tag "c", each
 * given a "type" string argument, and switches between them from a radio group in a custom title
 * bar. init registers both children and shows "b" first. The radio listener passes the checked id
 * through onClickById to setCurrentFragmentByTag. Activity results and refresh requests go to
 * whichever child is current.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.BaseFragmentGroup;

/**
 * 收藏与播放历史
 */
public class CollectHistoryFragment extends BaseFragmentGroup {
	

	private AnimationDrawable playAnimation;
	private View headView;

	@Override
	public void init() {
		super.init();
		findViewById();
		Bundle bundle=new Bundle();
		bundle.putString("type", "3");
		// The tags "b" and "c" are the keys that onClickById and onActivityResult look up, so they
		// must stay in step with those methods.
		putFragmentInStacks("b", CollectFragment.class, bundle);
		Bundle bundle2=new Bundle();
		bundle2.putString("type", "2");
		putFragmentInStacks("c", HistoryFragment.class, bundle2);
        setCurrentFragmentByTag("b");
		
	}

	private void findViewById() {
		headView=LayoutInflater.from(getActivity()).inflate(R.layout.collect_history_fra, null);
		setTitleBarView(headView);
		RadioGroup radioGroup=(RadioGroup) headView.findViewById(R.id.tab_radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onClickById(checkedId);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		if (playAnimation != null) {
			playAnimation.stop();
		}
		super.onDestroyView();
	}

	/**
	 * Ids other than tab_b and tab_c are ignored, which leaves the current child unchanged.
	 */
	public void onClickById(int id) {
		if (id == R.id.tab_b) {
	        setCurrentFragmentByTag("b");
		}
		else if (id == R.id.tab_c) {
	        setCurrentFragmentByTag("c");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Looks up the current child by tag in mStacks and does nothing when no child is stored
		// under that tag.
		if (mStacks.get(mCurrentFragmentTag)!=null) {
			mStacks.get(mCurrentFragmentTag).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRefresh() {
		// Does nothing when there is no current child.
		if(getCurrentFragment()!=null)
		{
			((BaseFragment)getCurrentFragment()).onRefresh();
		}
	}

}
