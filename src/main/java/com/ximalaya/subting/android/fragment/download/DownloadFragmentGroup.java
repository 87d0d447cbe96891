/*
 * Download screen with two tabs: "a" shows DownloadAlbumListFragment and "b" shows
 * DownloadSoundsListFragment, both registered with isHidePlayButton set. A radio group in the
 * title bar switches between them. init, called from BaseFragmentGroup.onCreateView, builds the
 * title bar, registers both tabs and opens "a".
 */
package com.ximalaya.subting.android.fragment.download;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragmentGroup;

@SuppressLint("ValidFragment")
public class DownloadFragmentGroup extends BaseFragmentGroup{

	public View headView;
	public FragmentManager manager;

	public DownloadFragmentGroup(){
		
	}
	
	public DownloadFragmentGroup(FragmentManager manager){
		this.manager=manager;
	}
	
	@Override
	public void init() {
		super.init();
		findViewById();
		
		Bundle bundle1 = new Bundle();
		bundle1.putBoolean("isHidePlayButton", true);
		putFragmentInStacks("a", DownloadAlbumListFragment.class,bundle1);
		
		Bundle bundle2 = new Bundle();
		bundle2.putBoolean("isHidePlayButton", true);
		putFragmentInStacks("b", DownloadSoundsListFragment.class,bundle2);
		
		this.initFirstFragment();

	}
	
	private void initFirstFragment() {
		setCurrentFragmentByTag("a");
		// setCurrentFragmentByTag has just created and stored "a" synchronously, so it can be
		// fetched here and given the manager its row clicks need.
		DownloadAlbumListFragment frg=(DownloadAlbumListFragment)getFragmentByTag("a");
		if(frg!=null){
			frg.manager=manager;
		}
	}

	private void findViewById() {
		headView=LayoutInflater.from(getActivity()).inflate(R.layout.tabbar_top, null);
		setTitleBarView(headView);
		RadioGroup downRadio = (RadioGroup)headView.findViewById(R.id.download_radiogroup);
		downRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onClickById(checkedId);
			}
		});
	}
	
	/**
	 * Unknown ids fall through and leave the current tab unchanged.
	 */
	public void onClickById(int id) {
		if(id==R.id.down_ok){
			setCurrentFragmentByTag("a");	
		}else if(id==R.id.downing){
			setCurrentFragmentByTag("b");
		}
	}
	
	
	 /**
	  * Results go only to the visible child; nothing is delivered while no tab is current.
	  */
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (this.mStacks.get(mCurrentFragmentTag) != null) {
			this.mStacks.get(mCurrentFragmentTag).onActivityResult(requestCode,resultCode, data);
		}
	}

}
