/*
 * Shows an album's intro text under a title made from the album name, both read from the intent
 * extras "intro" and "name". getParentInfo must run before initUI, because initUI reads the fields
 * it fills. When the name is exactly "关于", a long press on the title reveals a one-line summary of
 * build details. That summary is gathered from the package name, a version string resource and
 * four manifest meta-data entries.
 */
package com.ximalaya.subting.android.activity.sound;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;

public class AlbumIntroActivity extends BaseActivity {

	private String albumIntro;
	private String albumName;
	private TextView otherInfo;
	private String otherStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album_intro_layout);

		initCommon();
		getParentInfo();
		initUI();
	}

	private void getParentInfo() {
		Intent intent = getIntent();
		albumIntro = intent.getStringExtra("intro");
		albumName = intent.getStringExtra("name");
	}

	private void initUI() {
		// Example: a 10-character name keeps its first 8 characters and gains "...", giving 11
		// characters. The "关于" check below runs on this possibly shortened value.
		if (albumName.length() > 8) {
			albumName = albumName.substring(0, 8) + "...";
		}
		topTextView.setText(albumName);
		homeButton.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.album_intro)).setText(albumIntro);
		
		otherInfo = (TextView) findViewById(R.id.other_info);
		initOtherInfo();
		if(albumName.equals("关于")){
			topTextView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					otherInfo.setVisibility(View.VISIBLE);
					otherInfo.setText(otherStr);
					// Returning false leaves the long press unconsumed, so other long-click
					// handling can still run.
					return false;
				}
			});
		}
		nextButton.setVisibility(View.INVISIBLE);
	}
	private void initOtherInfo(){
		// These empty defaults remain if the package lookup throws, so the summary can still be
		// built.
		String ymKey = "", ymChannelId = "", tdKey = "", tdChannelId = "";
		try {
			ApplicationInfo appliInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// 友盟key
			ymKey = appliInfo.metaData.getString("UMENG_APPKEY");
			// 友盟渠道
			ymChannelId = appliInfo.metaData.getString("UMENG_CHANNEL");
			// 第三方key
			tdKey = appliInfo.metaData.getString("TD_APP_ID");
			// 第三方渠道
			tdChannelId = appliInfo.metaData.getString("TD_CHANNEL_ID");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The summary is built once during setup, and the long-press listener only displays this
		// stored string.
		otherStr = "包名："+getPackageName();
		otherStr += " 版本号："+getString(R.string.version);
		otherStr += " 友盟key："+ymKey;
		otherStr += " TalkingdataKey："+tdKey;
		otherStr += " 渠道号：友盟="+ymChannelId;
		otherStr += " 渠道号：Talkingdata="+tdChannelId;
	}
}
