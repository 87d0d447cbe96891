/*
 * A process-wide singleton that blocks repeated clicks: onClick returns false when the same view
 * is clicked again within 600 ms of the last accepted click; otherwise it records the click and
 * returns true.
 */
package com.ximalaya.subting.android.util;

import android.view.View;

/**
 * 防止连续点击
 */
public class OneClickHelper {
	private static OneClickHelper oneClickHelper;
	
	private OneClickHelper() {
		
	}
	
	public static OneClickHelper getInstance(){
		if(oneClickHelper == null)
			oneClickHelper = new OneClickHelper();
		
		return oneClickHelper;
	}

	private long lastTime;
	private long disTime = 600;
	private View lastView;
	
	public boolean onClick(View view){
		long newTime = System.currentTimeMillis();
		
		if( ((newTime - lastTime) < disTime) && lastView == view){
			return false;
		}else{
			lastView = view;
			lastTime = System.currentTimeMillis();
			return true;
		}
		
	}
}
