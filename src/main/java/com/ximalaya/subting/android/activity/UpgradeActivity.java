/*
 * Shows an upgrade screen that promotes either the main app, identified by mainAppPackage, or one
 * ad from a rotating list. onCreate logs an analytics event, checks whether the main app is
 * installed, wires the two buttons, and then picks an ad from the cached ad JSON. The ad search
 * starts at a position kept in shared preferences, and onDestroy moves that position on by one for
 * the next visit. Tapping the image launches, installs or downloads the main app through
 * upgradeToMainApp, or opens the ad link with device parameters appended. isUpdataToApp must run
 * before initData because initAd reads its flag.
 */
package com.ximalaya.subting.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.model.ad.AppAdSet;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UpgradeActivity extends BaseActivity{
	
	private RelativeLayout closeUpgradeButton;
	//升级到精品听主程序
	public static final String mainAppPackage = "com.ximalaya.ting.android";
	
	private ImageView upgradeButton;
	
	/**
	 * Stays null until initData parses a response whose ret is 0.
	 */
	private List<AppAd> ads = null;
	
	/**
	 * Index of the ad to show. It is loaded from the "AdPosition" preference and may point past
	 * the list end, which initAd wraps to 0.
	 */
	private int position;
	// ads passed over in initAd, so that a list of main-app ads alone ends the search
	private int skippedAds = 0;
	/**
	 * True when the main app package is installed. It is set by isUpdataToApp() before any ad is
	 * chosen.
	 */
	private boolean isUpdataToApp = false;
	/**
	 * Set once the install dialog is shown, so the click handler keeps the activity open under the
	 * dialog.
	 */
	private boolean isAskingInstall = false;
	
	/**
	 * The chosen ad. It stays null when the cached string is empty, the parse fails, ret is not 0,
	 * or the list is empty (ads.get throws and the catch below swallows it).
	 */
	private AppAd ad ;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
        setContentView(R.layout.act_upgrade);
        
        MobclickAgent.onEvent(UpgradeActivity.this, "upgrade_ting_click",AppDataModelManage.getInstance().getId()+" :: "+AppDataModelManage.getInstance().getTitle());
        //初始化view
        initView();
        // Must come before initData, because initAd uses the installed flag to skip main-app ads.
        isUpdataToApp();
        //初始化监听
        initListener();
        //初始化数据
        initData();
	}
	/**
	 * 初始化数据
	 */
	private void initData(){
		position = SharedPreferencesUtil.getInstance(UpgradeActivity.this).getInt("AdPosition", 0);
		String adStringSet = AppDataModelManage.getInstance().getUpdateAdStringSet();
		// An empty cached string skips parsing, leaving ad null so the default artwork is shown.
		if(!"".equals(adStringSet)){
			try {
				JSONObject jsonObject = JSON.parseObject(adStringSet);
				// A missing "ret" fails when the Integer is unboxed; like any other parse error,
				// it is swallowed here and leaves ad null.
				if(jsonObject.getInteger("ret")==0){
					ads = JSON.parseArray(jsonObject.getString("data"), AppAd.class);
					initAd();
				}
			} catch (Exception e) {
			}
		}
		if(ad!=null){
			ImageManager.from(UpgradeActivity.this).displayImage(upgradeButton, ad.cover, -1, true);
		}
		else{
			upgradeButton.setImageResource(R.drawable.upgrade_bg);
		}
	}

    /**
     * 初始化布局
     */
    private void initView() {
    	closeUpgradeButton = (RelativeLayout) findViewById(R.id.close_upgrade_button);
    	
    	upgradeButton = (ImageView) findViewById(R.id.upgrade_button);
    }
    
    /**
     * 初始化监听事件
     */
    private void initListener() {
    	//关闭升级Activity
    	closeUpgradeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    	
    	//升级按钮
    	upgradeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					
					// With no ad the default upgrade artwork is shown, so a tap always goes to the
					// main app.
					if(ad != null){
						if(ad.scheme != null && mainAppPackage.equals(ad.scheme)){
							upgradeToMainApp();
						}
						else {
							String ampLink = ad.link;
							try {					
								TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
								String native_id = tm.getDeviceId();
								String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
								HashMap<String, String> map = new HashMap<String, String>();	
								map.put("appid", AppDataModelManage.getInstance().getId() + "");
								if(null != native_id  )
									map.put("native_device_id", native_id);
								if(null != android_id )
									map.put("android_id", android_id);
								// The appended string starts with "&", so it extends a query the
								// link already has, e.g. "…?a=1" becomes
								// "…?a=1&appid=7&device=android&…&".
								ampLink += encryptGetParams(map);
							} catch (Exception e) {
							}
							// If collecting the ids throws, the link is opened unmodified.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ampLink)));
						}
					}
					else{
						upgradeToMainApp();
					}
					// While the install dialog is up, the activity must stay alive for its buttons
					// to act on it.
					if (!isAskingInstall)
						finish();
			}
		});
    }
    
    /**
     * Wraps the position, takes that ad, and recurses onto the next one when the ad is the
     * already-installed main app. skippedAds caps this at size-1 skips. Example: for [main, X] at
     * position 0 with the app installed, one skip lands on X at position 1. For [main, main],
     * after one skip ++skippedAds reaches 2, so the search stops on a main-app ad.
     */
    private void initAd(){
    	if(position >= ads.size()){
			position = 0;
		}
    	ad = ads.get(position);
	    if(ad.scheme != null && mainAppPackage.equals(ad.scheme) && isUpdataToApp && ++skippedAds < ads.size()){
	    	position ++;
	    	initAd();
	    }
    }
    /**
     * 判断精品听主程序是否安装
     */
    private void isUpdataToApp(){
    	PackageInfo packInfo = null;
    	PackageManager pm = null;
    	try {
    		pm = getPackageManager();
    		// getPackageInfo throws when the package is absent, leaving packInfo null and the flag
    		// false.
    		packInfo = pm.getPackageInfo(mainAppPackage, 0);  
    	}catch (Exception e) {
		}
    	if(packInfo != null && pm != null)
    		isUpdataToApp = true;
    	else
    		isUpdataToApp = false;
    }
    
    /**
     * 判断精品听主程序是否安装，没安装则安装，安装了则启动主程序
     */
    private void upgradeToMainApp() {
    	PackageInfo packInfo = null;
    	PackageManager pm = null;
    	try {
    		pm = getPackageManager();
    		 packInfo = pm.getPackageInfo(mainAppPackage, 0);  
    	}catch (Exception e) {
		}
    	// Installed: the main app is launched and this screen closes. Otherwise the code either
    	// offers a finished download or starts one.
    	if(packInfo != null && pm != null) {
	    	String name = packInfo.packageName;  
	    	Intent intent = new Intent();  
    			
    		intent = pm.getLaunchIntentForPackage(name);  
    		startActivity(intent);  
    		finish();
    		MobclickAgent.onEvent(UpgradeActivity.this, "open_ting",AppDataModelManage.getInstance().getId()+" :: "+AppDataModelManage.getInstance().getTitle());
    	} else {    		
    		//判断是否已经下载过最新版本
    		boolean hasDownTingNew = SharedPreferencesUtil.getInstance(UpgradeActivity.this).getBoolean("hasDownTingNew");
    		// A set flag means an earlier download finished. If the file is gone, the flag is
    		// cleared and a new download starts below.
    		if(hasDownTingNew) {
    			if(UpgradeFileUtil.existFile("ting_new")) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeActivity.this);
    				builder.setTitle("软件升级").setMessage("马上升级成万能电台。")
    				.setPositiveButton("升级", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						
    						Intent it = new Intent(Intent.ACTION_VIEW);
    						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    						String target = AppConstants.UPDATE_DIR+"/ting_new.apk";
    						it.setDataAndType(Uri.parse("file://"+target), "application/vnd.android.package-archive");
    						startActivity(it);
    						MobclickAgent.onEvent(UpgradeActivity.this, "install_ting",AppDataModelManage.getInstance().getId()+" :: "+AppDataModelManage.getInstance().getTitle());
    						finish();
    					}
    				}).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							finish();
						}
					});
    				// Not cancelable, so the user must pick one of the two buttons, and each of
    				// them finishes the activity.
    				builder.setCancelable(false);
    				builder.create().show();
    				// Returns before the download logic, and tells the click handler not to
    				// finish.
    				isAskingInstall = true;
    				return;
    			}
    			SharedPreferencesUtil.getInstance(UpgradeActivity.this).saveBoolean("hasDownTingNew", false);
    		}
    		
    		String mainUrl = AppConstants.mainUrl;
    		// If no download is running, the service starts one with isDownloadBg false. If
    		// another apk is downloading, the URL opens in a viewer instead. If this same apk is
    		// already downloading, it is only switched out of background mode.
    		if(!UpdateService.isDowning){
    			UpdateService.isDownloadBg = false;
    			Intent it = new Intent(UpgradeActivity.this, UpdateService.class);
    			it.putExtra("apk_name", "ting_new");
    			it.putExtra("download_url", mainUrl);
    			startService(it);
    		}else{
    			if(!"ting_new".equals(UpdateService.apk_name)){
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mainUrl)));
    			}else{
    				UpdateService.isDownloadBg = false;           
    			}
    		}
    	}
    	
    } 
    
    private void sendSomeThingForAdClick(){
    	new AsyncTask<Void, Void, AppAdSet>() {

			@SuppressWarnings("unused")
			@Override
			protected AppAdSet doInBackground(Void... arg0) {
				AppAdSet adSet = null;
				String ampLink = ad.link;
				try {					
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
					String native_id = tm.getDeviceId();
					HashMap<String, String> map = new HashMap<String, String>();	
					map.put("appid", AppDataModelManage.getInstance().getId() + "");
					map.put("native_device_id", native_id);
					map.put("android_id", "android_id");
					ampLink += encryptGetParams(map);
				} catch (Exception e) {
				}
				HttpUtil mHttpUtil = new HttpUtil(UpgradeActivity.this);
		        String json = mHttpUtil.executeGet(ampLink, null);
		        if(null != json)
		        try {
		        	
				} catch (Exception e) {
				}
				return adSet;
			}

			@Override
			protected void onPostExecute(AppAdSet result) {
			}
    	}.execute();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pre-increment stores the index after the one shown, so the next visit starts on the
    	// following ad. initAd wraps it when it runs past the end.
    	SharedPreferencesUtil.getInstance(this).saveInt("AdPosition", ++position);
    }
    
    /**
     * Builds "&k=v&k=v&" from the map after adding device, version and deviceId entries. Values
     * that are null or blank are removed from the caller's map through the iterator, which avoids
     * ConcurrentModificationException. Spaces become %20, and no other encoding is applied. Pair
     * order follows HashMap iteration. Example: {appid:"7", android_id:"a b"} gives pairs appid=7
     * and android_id=a%20b plus the three added ones, each followed by "&".
     */
    private String encryptGetParams(HashMap<String, String> map) throws NoSuchAlgorithmException {
        Iterator<String> it;
        String str = "";
        String result = "&";
        map.put("device", "android");	      
        map.put("version", MyApplication.getInstance().getVersion());
        map.put("deviceId", MyApplication.getInstance().getDeviceId_2());
        List<String> l = new ArrayList<String>();
        if (null != map) {
            for (it = map.keySet().iterator(); it.hasNext();) {
                str = it.next();
                if (null != map.get(str) && !map.get(str).trim().equals("")) {
                	String value = map.get(str).replaceAll(" ", "%20");
                	
                    result += str + "=" + value + "&";
                	l.add(value);
                } else {
                    it.remove();
                    map.remove(str);
                }
            }
        }
        Collections.sort(l);
        return result;
    }

}
