/*
 * Shared base for the app's fragments. Once the activity is created, it keeps the application
 * context and calls initCommon, which looks up optional title-bar views (play, back, title, home)
 * and wires their clicks. Lookups go through findViewById, which searches
 * fragmentBaseContainerView when a subclass has set it and falls back to the host activity's
 * layout, so subclasses must assign that field in onCreateView. onResume either refreshes the play
 * button's animation or hides it, depending on whether hidePlayButton was called before it. There
 * are also helpers for toasts, the title and adding a fragment to a container on the back stack.
 */
package com.ximalaya.subting.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.service.play.PlayTools;

public class BaseFragment extends Fragment{
	
	public Context mCon;
	private AnimationDrawable playAnimation;
	public TextView topTextView;	
	public ListView mListView;
	public ImageView nextButton,retButton,homeButton;
	public View fragmentBaseContainerView = null;//本fragment的视图对象，子类如果没有重新覆盖onCreateView方法，则必须赋值
	public static enum FooterView {
		MORE, LOADING, NO_CONNECTION, HIDE_ALL,NO_DATA 
	};

	/**
	 * Forwards to the host activity, so the result arrives at the activity's onActivityResult
	 * rather than at this fragment; when the fragment is detached (getActivity() is null) the
	 * request is silently dropped.
	 */
	@Override
	public void startActivityForResult(Intent intent,
			int requestCode) {
		if (getActivity()!=null) {
			getActivity().startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uses the application context rather than the activity, so keeping it in mCon does not
		// hold the activity; onDestroy clears it again.
		mCon=getActivity().getApplicationContext();
		initCommon();
	}

	private boolean isHidePlayButton = false;
	
	/**不显示播放按钮*/
	public void hidePlayButton(){
		isHidePlayButton = true;
	}
	
	/**
	 * Each view is optional: a layout without next_img, back_img, top_tv or home_img leaves the
	 * matching field null, so setTitleText and onResume must tolerate nulls.
	 */
	protected void initCommon() {
		playAnimation=(AnimationDrawable)getResources().getDrawable(R.anim.play_anim);
		View nextImg=findViewById(R.id.next_img); 
		if(nextImg!=null){
			nextButton=(ImageView)nextImg;
			nextImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PlayTools.startPlay(getActivity());
				}
			});
		}	
		View backImg=findViewById(R.id.back_img); 
		if(backImg!=null){
			retButton=(ImageView)backImg;	
			backImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}	
		
		View tv=findViewById(R.id.top_tv); 
		if(tv!=null){
			topTextView=(TextView)tv;	
		}
	
		
		homeButton=(ImageView)findViewById(R.id.home_img);
		if(homeButton!=null){
			homeButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(getActivity(),MainTabActivity.class);
					startActivity(intent);
				}
			});
		}
		
	}

	public void setTitleText(String title) {
		if(topTextView!=null)
			topTextView.setText(title);
	}			

	@Override
	public void onResume() {
		super.onResume();
		// When the button is hidden, next_img is looked up again because nextButton stays null if
		// initCommon ran before the view could be found.
		if (!isHidePlayButton) {
			PlayTools.showPlayState(nextButton,playAnimation);
		} else {
			if (nextButton == null) {
				nextButton = (ImageView) findViewById(R.id.next_img);
			}

			if (nextButton != null) {
				nextButton.setVisibility(View.GONE);
			}
		}
	}

	public void onRefresh(){
	}
	
	public void onDestroy() {
		mCon=null;
		super.onDestroy();
	}
	
	protected View findViewById(int id) {
		if (fragmentBaseContainerView != null) {
			return fragmentBaseContainerView.findViewById(id);
		} else {
			return getActivity().findViewById(id);
		}
	}
	
	public void showToast(String text) {
		if (isAdded()) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * commitAllowingStateLoss runs even after the activity has saved its state instead of
	 * throwing, but the change may then be lost on restore; addToBackStack(null) lets the back key
	 * remove the added fragment.
	 */
	public void pushFragments(Fragment fragment,FragmentManager manager,final int containerId){
		final FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(containerId, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

}
