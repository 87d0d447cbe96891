/*
 * Gives app-wide access to configuration that fastjson parses from the bundled raw resource
 * subapp_data into a SubAppData. Every getter goes through getSubAppData, which loads the data on
 * first use via initSubAppData with the application context. When the data is still missing, each
 * getter falls back to a fixed default. The class also holds static ad and platform identifier
 * constants and a free-form updateAdStringSet string.
 */
package com.ximalaya.subting.android.modelmanage;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.util.FileOption;

public class AppDataModelManage {
	public static String mJalvaTiaID = "YOUR_JALVATIA_ID";
	public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	// InMobi广告ID
	public static final String InlinePPID = "YOUR_INLINE_PPID";
	public static final String FlexibleInlinePPID = "YOUR_FLEXIBLE_INLINE_PPID";
	public static final String SplashPPID = "YOUR_SPLASH_PPID";
	public static final String InterstitialPPID = "YOUR_INTERSTITIAL_PPID";
	private SubAppData subAppData;// 版本应用信息

	public static final String WeiXin_APP_ID = "";
	private String updateAdStringSet = "";
	private Context mContext;

	private static AppDataModelManage appDataModelManage = null;

	public static AppDataModelManage getInstance() {
		if (appDataModelManage == null) {
			synchronized (AppDataModelManage.class) {
				appDataModelManage = new AppDataModelManage();
			}
		}
		return appDataModelManage;
	}

	private AppDataModelManage() {

	}

	/**
	 * Joins the id and title with "::". For example, id 7 and title T give "7::T".
	 */
	public String getEventTag() {
		return getId() + "::" + getTitle();
	}

	/**
	 * 用于获取应用子平台的信息
	 * 
	 */
	public void initSubAppData(Context context) {
		// The first non-null context fixes mContext to its application context. Later calls ignore
		// the argument. A null context before then returns without loading.
		if (mContext == null) {
			if (context == null)
				return;
			mContext = context.getApplicationContext();
		}
		String data = FileOption
				.readRawFileData(mContext, R.raw.subapp_data);
		// A null read or a JSON parse exception leaves subAppData unchanged. The getters then keep
		// their defaults and retry the load on their next call.
		if (data != null) {
			try {
				subAppData = JSON.parseObject(data, SubAppData.class);
				AppDataModelManage.getInstance().setSubAppData(subAppData);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This getter and most others return the loaded field as it is, even when that field is null.
	 */
	public String getGoogleadKey() {
		return getSubAppData() == null ? "YOUR_GOOGLEAD_KEY"
				: subAppData.googlead_android_key;
	}

	public String getQQKey() {
		return getSubAppData() == null ? "YOUR_QQ_KEY"
				: subAppData.qq_android_key;
	}

	/**
	 * Unlike the other key getters, also falls back when the loaded qq_android_id is null.
	 */
	public String getQQId() {
		return getSubAppData() == null
				|| subAppData.qq_android_id == null ? "YOUR_QQ_ID"
				: subAppData.qq_android_id;
	}

	public String getBaiduId() {
		return getSubAppData() == null ? "YOUR_BAIDU_ID"
				: subAppData.baidu_android_id;
	}

	public String getLocalAdID() {
		return getSubAppData() == null ? "1" : subAppData.adId;
	}

	public String getBaiduKey() {
		return getSubAppData() == null ? "YOUR_BAIDU_KEY"
				: subAppData.baidu_android_key;
	}

	public int getAdsType() {
		return getSubAppData() == null ? 0 : subAppData.android_ads;
	}

	/**
	 * Defaults to true when no data is loaded.
	 */
	public boolean isChaping() {
		return getSubAppData() == null ? true : subAppData.androidIsChaping;
	}

	/**
	 * Retries the load on every call while subAppData is null, so a failing resource is reread by
	 * each getter call.
	 */
	public SubAppData getSubAppData() {
		if (subAppData == null) {
			initSubAppData(MyApplication.getInstance());
		}
		return subAppData;
	}

	public int getId() {
		return getSubAppData() == null ? 54 : getSubAppData().id;
	}

	public int getType() {
		return getSubAppData() == null ? 3 : getSubAppData().content_type;
	}

	public String getTitle() {
		return getSubAppData() == null ? "致我们终将逝去的青春" : getSubAppData().title;
	}

	/**
	 * Replaces the loaded data. A null argument makes the next getter reload from the raw
	 * resource.
	 */
	public void setSubAppData(SubAppData subAppData) {
		this.subAppData = subAppData;
	}

	public String getUpdateAdStringSet() {
		return updateAdStringSet;
	}

	public void setUpdateAdStringSet(String updateAdStringSet) {
		this.updateAdStringSet = updateAdStringSet;
	}
}
