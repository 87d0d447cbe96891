/*
 * Runs the launch screen. It initialises the application, installs a launcher shortcut once, and
 * loads bundled sub-app data. It then checks the server version in the background. When there is
 * no new version, it calls finish, which is overridden to open MainTabActivity. On the network
 * type checked below, if the main app is neither installed nor already downloaded, it also starts
 * a background download of that app. A new version is routed through uphandler to an ask or a
 * force dialog. The forced path downloads on its own thread, reports progress back through
 * uphandler, and opens the package installer on DOWN_OK. isExiting lets the force dialog's exit
 * button close the app without opening the main tab.
 */
package com.ximalaya.subting.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.ApnConstants;
import com.ximalaya.subting.android.model.check_version.CheckVersionResult;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.FileOption;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;

import java.util.HashMap;

public class WelcomeActivity extends BaseActivity {

    /**
     * Created only by the forced-update path. The handler's null checks make progress and
     * completion messages do nothing without it.
     */
    public ProgressDialog m_pDialog;
    /**
     * Set only by the force dialog's exit button, so finish() skips opening the main tab.
     */
    private boolean isExiting = false;
    private boolean isSplash = false;
    
	/**
	 * Passed to MainTabActivity as the "adStringSet" extra in finish().
	 */
	private String adStringSet = "";
	private String updateAdStringSet = "";
    
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
        setContentView(R.layout.act_welcome);
        
        ((MyApplication) getApplication()).initApp((MyApplication) getApplication());

		// 添加快捷键
        addShortcut();
        
        //读取SubAppData
        initData();
        
        // Must follow initData, because the task sends the app id held by AppDataModelManage. Its
        // result arrives in onPostExecute on the UI thread.
        new UpgradeTask().execute();
        
	}
    
    /**
     * Built during field initialisation on the UI thread, so messages from the download thread are
     * handled on the main thread.
     */
    @SuppressLint("HandlerLeak")
    final Handler uphandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            // Empty messages such as DOWN_OK and DOWN_ERROR carry a null obj. The cast then yields
            // null, which only the first three cases read.
            MsgCarry strm = (MsgCarry) msg.obj;
        	
            switch(msg.what){
                
                case ApnConstants.UPGRADE_ASK:
                    askVersionUpdate(strm.getServerVersion(), strm.getDownloadUrl(), strm.message);
                    break;
                    
                case ApnConstants.UPGRADE_FORCE:
                    forceVersionUpdate(strm.getServerVersion(), strm.getDownloadUrl(), strm.message);
                    break;
                    
                case ApnConstants.UPGRADE_PERCENT: 
                    updateProgressDialog(strm.getPercent()); 
                    break;
                    
                // Starts the installer only when a progress dialog exists, that is, only on the
                // forced path whose download wrote UpgradeFileUtil.updateFile.
                case ApnConstants.DOWN_OK: 
                
                	 if(m_pDialog != null){
                         m_pDialog.dismiss();
                         
                         Uri uri = Uri.fromFile(UpgradeFileUtil.updateFile);
 	                Intent installIntent = new Intent(Intent.ACTION_VIEW);             
 	                installIntent.setDataAndType(uri, "application/vnd.android.package-archive"); //begin install apk.
                 
 	                startActivity(installIntent);
                 }
                    break;
                    
                case ApnConstants.DOWN_ERROR: 
                	if(m_pDialog != null){
                		m_pDialog.dismiss();
                	}
                	break;
            }
        }
    };
    
    /**
     * Every path out of this screen (initUI, the dialogs) goes through here and so continues to
     * MainTabActivity. The only exception is when isExiting is set. NO_ANIMATION and
     * overridePendingTransition(0, 0) switch screens without a transition.
     */
    @Override
    public void finish(){
    	super.finish();
    	if (!isExiting) {
			Intent intent = new Intent();
			intent.setClass(WelcomeActivity.this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("adStringSet", adStringSet);
			startActivity(intent);
			overridePendingTransition(0, 0);
    	}
    }

    
    
    private void initData() {
        // A null or unparsable raw file leaves AppDataModelManage without sub-app data, and the
        // error is swallowed.
        String subAppDataString =FileOption.readRawFileData(WelcomeActivity.this, R.raw.subapp_data);
        if(subAppDataString != null){
        	try {
				SubAppData subAppData = JSON.parseObject(subAppDataString, SubAppData.class);
				AppDataModelManage.getInstance().setSubAppData(subAppData);
			} catch (Exception e) {
				
			}
        }
    }

    private void initUI() {
		finish();
    }
    
    private void jump() {
    	finish();
    }
    
    private void addShortcut(){
        // The "isCreatedShortcut" preference limits the shortcut broadcast to one per install. It
        // is saved right after sending, whether or not the launcher accepts the broadcast.
        SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(this);
        boolean isCreatedShortcut = sp.getBoolean("isCreatedShortcut", false);
        if(!isCreatedShortcut){
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");           
            //快捷方式的标题
            String shortcutName = null;
            try{
                PackageManager pm = getPackageManager();
                // On failure the shortcut name is left null.
                shortcutName = pm.getApplicationLabel(pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA)).toString();
            }catch(Exception e){}    
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);        
            //快捷方式的图标        
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);        
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);        
            //快捷方式的动作        
            Intent intent = new Intent(Intent.ACTION_MAIN);        
            intent.addCategory(Intent.CATEGORY_LAUNCHER);  
            intent.setComponent(new ComponentName(this.getPackageName(), this.getPackageName() + ".LoadingActivity"));                
            // setClass replaces the component set on the line above, so the shortcut opens
            // WelcomeActivity.
            intent.setClass(getApplicationContext(), WelcomeActivity.class);            
            
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);        
            
            // Asks the launcher not to add a second copy of the shortcut.
            shortcut.putExtra("duplicate", false);
            
            sendBroadcast(shortcut);
            sp.saveBoolean("isCreatedShortcut", true);
        }
    }
    
    /**
     * Sends a GET to mobile/version with the app id. It returns the parsed result only when ret is
     * 0. Any network or parse failure yields null, which onPostExecute treats like "no new
     * version".
     */
    public class UpgradeTask extends AsyncTask<Void, Void, CheckVersionResult> {

        @Override
        protected CheckVersionResult doInBackground(Void... params) {
            String url = ApiUtil.getApiHost() + "mobile/version";
            HashMap<String, String> map = new HashMap<String, String>();
        	map.put("appid", AppDataModelManage.getInstance().getId() + "");
        	HttpUtil mHttpUtil = new HttpUtil(WelcomeActivity.this);
            String json = mHttpUtil.executeGet(url, map);
            if (json != null) {
                try {
					CheckVersionResult result = JSON.parseObject(json, CheckVersionResult.class);
					if (result .ret == 0)
						return result;
				} catch (Exception e) {
				}
            }
            return null;
        }
        
        protected void onPostExecute(CheckVersionResult result){
            // A null result or an empty version means no upgrade, so the activity moves on to the
            // main tab straight away.
            if (result == null || result.version == null || "".equalsIgnoreCase(result.version)) {
            	//没有升级
            	initUI();
            	
            	/**
            	 * 没有新版本时,在wifi下判断是否存在精品听的程序
            	 * 	如果存在，忽略
            	 * 	如果不存在，下载精品听
            	 */
            	if (NetworkUtils.getNetType(WelcomeActivity.this.getApplicationContext())==1) {
            		PackageInfo packInfo = null;
            		try {
            			packInfo = getPackageManager().getPackageInfo(UpgradeActivity.mainAppPackage, 0);  
            		}catch (Exception e) {
        			}
            		if(packInfo == null){
            			boolean isDown = SharedPreferencesUtil.getInstance(WelcomeActivity.this).getBoolean("hasDownTingNew");	
            			
            			// Downloads only unless a finished download is both flagged and still on
            			// disk, and only when no download is already running.
            			if( !(isDown && UpgradeFileUtil.existFile("ting_new")) ){
            				//接着判断是否在下载
            				if (!UpdateService.isDowning) {
    							String mainUrl = AppConstants.mainUrl;
    			    			// Background mode, unlike UpgradeActivity, which starts the same
    			    			// download with isDownloadBg false.
    			    			UpdateService.isDownloadBg = true;
    			    			Intent it = new Intent(WelcomeActivity.this, UpdateService.class);
    			    			it.putExtra("apk_name", "ting_new");
    			    			it.putExtra("download_url", mainUrl);
    			    			startService(it);
    			    		} 		
            			}
            			
            		} 
            	}
            		
            } else {
                // The version string becomes the apk file name suffix through getApkName.
                String apkName = result.version;
                Message mssg = new Message();
                if(result.forceUpdate){
                    mssg.what = ApnConstants.UPGRADE_FORCE;                    
                } else {
                	mssg.what = ApnConstants.UPGRADE_ASK;                    
                }
                // The percent starts at 0, because only the dialogs read this carrier.
                mssg.obj = new MsgCarry(apkName, result.download, 0,result.msg);
                uphandler.sendMessage(mssg);
            }
        }
    }
    
    /* 询问是否更新 */
    private void askVersionUpdate(String apk_name,final String download_url, String msg){
    	
        // e.g. version "2.1" gives the apk_name_prefix string followed by "2.1".
        final String apkName = getApkName(apk_name);
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("软件升级").setMessage(""+msg)
    	.setPositiveButton("升级新版", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		Intent it = new Intent(WelcomeActivity.this, UpdateService.class);
        		it.putExtra("apk_name", apkName);
        		it.putExtra("download_url", download_url);
        		startService(it);
        		
        		// The download keeps running in UpdateService while the app goes on to the main
        		// tab.
        		initUI();
            }
        }).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				initUI();
			}
		});
    	// Not cancelable, so one button must be chosen, and both lead to initUI.
    	builder.setCancelable(false);
    	builder.create().show();
    }
    
    /* 强制更新 */
    private void forceVersionUpdate(String apk_name,final String download_url, String msg){
        final String apkName = getApkName(apk_name);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("软件升级").setMessage(""+msg)
        .setPositiveButton("升级", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	            	
                // The dialog is created before the thread starts, so the handler's null checks
                // pass for the progress and completion messages.
                createProgressDialog();
                new Thread(new Runnable(){
                    public void run() {
                        try{
                            UpgradeFileUtil.createFile(apkName);
                            UpdateService.downloadFile(uphandler,download_url, UpgradeFileUtil.updateFile.toString());
                        }catch(Exception e){
                            e.printStackTrace();
                            //下载失败，关闭进度框
                            uphandler.sendEmptyMessage(ApnConstants.DOWN_ERROR);
                        }
                    }
                }, "upgradeThread").start();
                
            }
        }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(dialog != null){
            		dialog.dismiss();
            	}
            	// Must be set before finish(), because the override reads it to skip
            	// MainTabActivity.
            	isExiting = true;
            	finish();               
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
    
    /* 根据版本号补全下载文件名 */
    private String getApkName(String serVersion){
        // The prefix comes from string resources, so the file name follows the app's configured
        // prefix.
        return getResources().getString(R.string.apk_name_prefix) + serVersion;
    }
    

    /* 创建下载进度框 */
    private void createProgressDialog(){
        if(this != null) {
            m_pDialog = new ProgressDialog(this);
            m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_pDialog.setTitle("软件升级");
            m_pDialog.setMessage("正在为您下载最新版本...");
            m_pDialog.setIndeterminate(false);
            m_pDialog.setCancelable(false);
            m_pDialog.show();            
        }
    }
    
    /* 更新下载的百分比 */
    private void updateProgressDialog(int percent){
        // Percents outside 0..100 are ignored. Reaching 100 posts DOWN_OK from here, which
        // triggers the install.
        if(m_pDialog != null && percent >=0 && percent <= 100){
            m_pDialog.setProgress(percent);
            if (100 == percent) {
                uphandler.sendEmptyMessage(ApnConstants.DOWN_OK);
            }
        }
    }
    
}
