/*
 * Hosts child fragments in R.id.content_layout and switches between them by tag.
 * putFragmentInStacks only registers a class and optional arguments; the first
 * setCurrentFragmentByTag for a tag creates the fragment by reflection, stores it in mStacks, adds
 * it and hides the previous one. Later switches reuse the stored instance and show it while hiding
 * all the others. The group forwards its pause and resume to the visible child by calling those
 * callbacks directly. Subclasses override init to register their tags and pick the first one.
 */
package com.ximalaya.subting.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class BaseFragmentGroup extends BaseFragment {

	/**
	 * Holds the fragments already created, by tag; a tag gets an entry only after the first switch
	 * to it.
	 */
	public HashMap<String, Fragment> mStacks = new HashMap<String, Fragment>();

	/**
	 * Holds the registered fragments, which may not exist yet: the class and optional arguments
	 * for each tag, filled by putFragmentInStacks.
	 */
	private HashMap<String, ClassInfo> nameStacks = new HashMap<String, ClassInfo>();
	public String mCurrentFragmentTag;
	private RelativeLayout titleBarView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mCon = getActivity().getApplicationContext();
		fragmentBaseContainerView = inflater.inflate(
				R.layout.base_fragment_group, container, false);
		titleBarView = (RelativeLayout) fragmentBaseContainerView
				.findViewById(R.id.title_bar);
		// init runs after the layout is inflated so that subclasses overriding it can already call
		// setTitleBarView on titleBarView.
		init();
		return fragmentBaseContainerView;
	}

	public void init() {
		if (mStacks == null) {
			mStacks = new HashMap<String, Fragment>();
		}
		if (nameStacks == null) {
			nameStacks = new HashMap<String, ClassInfo>();
		}
	}

	public void setTitleBarView(View view) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		titleBarView.addView(view, layoutParams);

	}

	public void putFragmentInStacks(String fragTag, Class<?> className) {
		ClassInfo cls = new ClassInfo();
		cls.className = className;
		nameStacks.put(fragTag, cls);

	}

	public void putFragmentInStacks(String fragTag, Class<?> className,
			Bundle bd) {
		ClassInfo cls = new ClassInfo();
		cls.className = className;
		cls.bundle = bd;
		nameStacks.put(fragTag, cls);

	}

	public void setCurrentFragmentByTag(String fragTag) {
		// Switching to null or to the tag that is already current does nothing; a tag that was
		// never registered raises through Logger.throwRuntimeException.
		if (fragTag != null && !fragTag.equals(mCurrentFragmentTag)) {
			if (nameStacks.get(fragTag) != null) {
				setCurrentFragment(fragTag);
			} else
				Logger.throwRuntimeException("必须先调用putFragmentInStacks方法！！！！！");
		}
	}

	/**
	 * Forwards the group's pause to the visible child by calling its callback directly.
	 */
	public void onPause() {
		super.onPause();
		if (getCurrentFragment() != null) {
			getCurrentFragment().onPause();
		}
	}

	public void onResume() {
		super.onResume();
		if (getCurrentFragment() != null) {
			getCurrentFragment().onResume();
		}
	}

	public Fragment getFragmentByTag(String fragTag) {
		Fragment fragment = null;
		if (mStacks.get(fragTag) != null) {
			fragment = mStacks.get(fragTag);
			return fragment;
		} else {
			Logger.log("stack中没找到该类");
		}
		return null;

	}

	public String getCurrentFragmentTag() {
		return mCurrentFragmentTag;
	}

	public Fragment getCurrentFragment() {
		Fragment currentFragment;
		// mCurrentFragmentTag is null until the first switch; HashMap accepts a null key, so in
		// that case this just logs and returns null.
		if (mStacks.get(mCurrentFragmentTag) != null) {
			currentFragment = mStacks.get(mCurrentFragmentTag);
		} else {
			Logger.log("没找到CurrentFragment");
			return null;
		}
		return currentFragment;

	}

	private void setCurrentFragment(String fragTag) {

		// Example: the first switch to "a" finds no instance, creates one with its stored bundle
		// and adds it; a later switch back to "a" reuses that instance through showFragmentByTag.
		if (mStacks.get(fragTag) == null) {
			Fragment newFragment = null;
			// newInstance needs a public no-argument constructor; any failure is swallowed and
			// leaves newFragment null, so only the log below reports it.
			try {
				Object fragObj = nameStacks.get(fragTag).className
						.newInstance();
				if (fragObj != null && fragObj instanceof Fragment) {
					newFragment = (Fragment) fragObj;
				}
			} catch (Exception e) {
			}
			try {
				if (newFragment != null && nameStacks.get(fragTag).bundle != null) {
					newFragment.setArguments(nameStacks.get(fragTag).bundle);

				}
			} catch (Exception e) {
			}
			if (newFragment != null) {
				pushFragments(fragTag, newFragment, true);

			} else {
				Logger.log("fragment生成失败！！！");
			}

		} else {
			pushFragments(fragTag, mStacks.get(fragTag), false);
		}
	}

	private void pushFragments(String tag, Fragment fragment,
			boolean shouldAnimate) {

		// true means a newly created fragment: it is stored and added, and the previous current
		// fragment is hidden and paused.
		if (shouldAnimate) {
			mStacks.put(tag, fragment);
			final FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();
			transaction.add(R.id.content_layout, fragment);
			// mCurrentFragmentTag still holds the old tag here, so this hides and then pauses the
			// outgoing fragment.
			if (getCurrentFragment() != null)
				transaction.hide(getCurrentFragment());
			transaction.commitAllowingStateLoss();
			if (getCurrentFragment() != null)
				getCurrentFragment().onPause();
		} else {
			showFragmentByTag(tag);
		}
		mCurrentFragmentTag = tag;

	}

	/**
	 * Pauses the outgoing fragment while mCurrentFragmentTag still names it. Then, in one
	 * transaction, it shows the requested fragment (calling its onResume directly) and hides every
	 * other stored fragment.
	 */
	private void showFragmentByTag(String tag) {

		if (getCurrentFragment() != null)
			getCurrentFragment().onPause();

		final FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();

		for (Map.Entry<String, Fragment> s : mStacks.entrySet()) {
			if (s.getKey() != null && s.getValue() != null) {

				if (s.getKey().equals(tag)) {
					transaction.show(s.getValue());
					s.getValue().onResume();
				} else {
					transaction.hide(s.getValue());
				}
			}

		}
		transaction.commitAllowingStateLoss();
	}

	private class ClassInfo {
		Class<?> className;
		Bundle bundle = null;
	}

}
