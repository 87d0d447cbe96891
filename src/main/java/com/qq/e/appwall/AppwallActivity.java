/*
 * Hosts the shared app wall web view full screen. onCreate takes the view from AppwallManager,
 * points its /closewall route at this activity, adds it to a vertical layout and loads the wall.
 * onDestroy detaches the view again. Back presses go to the page while it has navigated away, and
 * WebView platform notifications follow pause and resume.
 */
package com.qq.e.appwall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.Map;

import com.qq.e.appwall.util.AppwallLog;

public class AppwallActivity extends Activity {
	private boolean resumed;
	private AppwallView wall;
	private LinearLayout rootLayout;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		rootLayout.setLayoutParams(params);

		// Each permission is checked only while all earlier ones are granted, so the chain stops
		// at the first denied one.
		int p = this.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
		boolean valid = p != PackageManager.PERMISSION_DENIED;
		if (valid) {
			p = this.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
			valid &= p != PackageManager.PERMISSION_DENIED;
		}
		if (valid) {
			p = this.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
			valid &= p != PackageManager.PERMISSION_DENIED;
		}
		if (valid) {
			p = this.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Intent i = new Intent();
		i.setClass(this, AdService.class);
		this.getPackageManager().resolveService(i,
				PackageManager.MATCH_DEFAULT_ONLY);
		wall = AppwallManager.getWallView();
		AppwallLog.log("oncreate:", "init");
		// The routes map belongs to the shared view and outlives this activity, so an existing
		// CloseWallAction is rebound to the new activity rather than replaced.
		Map map = this.wall.webViewClient.routes;
		if (map.get("/closewall") == null) {
			CloseWallAction closeAction = new CloseWallAction(this);
			map.put("/closewall", closeAction);
		} else {
			CloseWallAction closeAction = (CloseWallAction) map.get("/closewall");
			closeAction.setActivity(this);
		}
		resumed = true;
		rootLayout.addView(wall);
		wall.loadWall();
		setContentView(rootLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the views detaches the shared wall view, which can have only one parent, so the
		// next activity can add it again.
		rootLayout.removeAllViews();
		AppwallLog.log("destroy", "appwallAct");
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// While the wall has navigated, back is consumed and reported to the page through
			// GAppWall.backNotify; otherwise the activity finishes and the key is returned as not
			// handled.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (this.wall.navigated)// 如果导航到了其他页面
				{
					this.wall.loadUrl("javascript:GAppWall.backNotify()");
					return true;
				} else {
					this.finish();
				}

			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		WebView.disablePlatformNotifications();
	}

	@Override
	public void onResume() {
		super.onResume();
		WebView.enablePlatformNotifications();
	}

}
