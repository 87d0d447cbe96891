/*
 * Routes an ad download request to one of three outcomes: open the market app, install an archive
 * already in the download directory, or start the download service. Every request first records
 * its ad type, keyed by the decoded last path segment of the URL. On non-WiFi networks a dialog
 * asks before downloading, and a background thread reports the confirm or cancel choice through
 * ApkInstaller. The singleton shares a static download directory, an in-memory URL queue and the
 * "download_finished" receiver. register() creates that queue, so duplicate checks only run after
 * register().
 */
package com.jalvatia.monitor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AdMonitor {
	
    /**
     * Created once with the first context passed in. Later getInstance calls return this object
     * and ignore their argument.
     */
    private static AdMonitor instance = null;
    /**
     * Shared by all instances and refreshed on every requestDownload. When it is null,
     * isInStorageDir rejects every path. When it is empty, startDownload shows the no-storage
     * toast instead of downloading.
     */
    private static String storageDir = null;

    private Context context;

    /**
     * action:download_finished接收器；
     */
    private DownloadFinishedReceiver finishedReceiver = new DownloadFinishedReceiver(this);

    /**
     * 实时下载队列；
     */
    ArrayList downloadQueue = null;
    /**
     * Set by register and cleared only after unregisterReceiver succeeds, so unregister never
     * calls unregisterReceiver before the first register.
     */
    private boolean registered = false;
    
    private AdMonitor(Context context) {
    	this.context = context;
    	// Keeps a directory already set by an earlier request instead of reading it again.
    	if (null == storageDir)  {
    		storageDir = ArchiveMonitorUtil.getDownloadDir();
    	}
	}

    public static AdMonitor getInstance(Context context) {
        if (null == instance) {
            instance = new AdMonitor(context);
        }
        return instance;
    }
	
	public void register() {
		// Creates the queue lazily, so startDownload's duplicate check and queue bookkeeping only
		// happen after register() has run once.
		if (null == downloadQueue) {
			downloadQueue = new ArrayList();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("download_finished");
		context.registerReceiver(finishedReceiver, filter);
		registered = true;		
	}
	
	public void unregister() {
		// Any exception from unregisterReceiver is swallowed, and registered then stays true.
		if (null != finishedReceiver && registered == true) {
			try {
				context.unregisterReceiver(finishedReceiver);
				registered = false;			
			}
			catch (Exception e) {
			}
		}
	}    
    
    /**
     * 资源请求
     * 1. 判断该资源是否为市场apk资源
     * 2. 是：
     *  (1) 市场已经安装，直接打开市场
     *  (2) 未安装：
     *    a. 存在并且非损坏的apk压缩包，直接安装；
     *    b. 不存在或者存在但是损坏，则重新下载，再安装；
     * 3. 不是：
     *  (1) 存在并且非损坏的apk/zip压缩包；
     *  (2) 不存在或者存在但是损坏，则下载；
     */
    public void requestDownload(Context context, String strUrl, int adType) {
    	// Null or empty URLs return here, before any ad type is recorded.
    	if (TextUtils.isEmpty(strUrl)) {
    		return;
    	}
    	
    	// Read again on every request, so a change of download directory between requests is
    	// picked up.
    	storageDir = ArchiveMonitorUtil.getDownloadDir();
    	// The key is the decoded last segment, so ".../My%20App.apk" is stored as "My App.apk".
    	// That is the same form ApkInstaller.queryAdType later looks up by file name.
    	recordAdType(Uri.decode(Uri.parse(strUrl).getLastPathSegment()), adType);//将当前url映射到对应的广告格式

    	// Any URL containing the market package's marker text counts as a market URL.
    	if (isMarketUrl(strUrl)) {
			installOrOpen(context, strUrl);
    	}
    	else {
    		// The whole joined path is decoded, so a segment "a%20b.apk" maps to storageDir/a
    		// b.apk.
    		String fileName = Uri.decode(storageDir + File.separator + Uri.parse(strUrl).getLastPathSegment());
    		// An archive is installed only if its canonical path stays under the download
    		// directory and it is a valid archive. A segment that decodes to "../x.apk" fails the
    		// first check and falls through to downloading.
    		if (isInStorageDir(fileName) && ArchiveMonitorUtil.isValidArchive(context, fileName)) {
    			ArchiveMonitorUtil.installArchive(context, fileName, true);
    		}
    		else {
    			// On a non-WiFi network nothing starts here; the dialog's OK handler calls
    			// startDownload instead.
    			if (!NetworkUtil.isWifiConnected(context)) {
    				showNetworkWarning(context, strUrl);
    			}
    			else {
    				try {
						startDownload(context, strUrl, true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
    }
    
    /**
     * 安装或者打开市场 
     * 1. 已经安装，直接打开市场；
     * 2. 未安装，而是存在并且非损坏的apk/zip压缩包，则安装；
     * 3. 未安装，而是不存在或者存在但是损坏，则下载；
     */
	private void installOrOpen(Context context, String url) {
		String fname = Uri.parse(url).getLastPathSegment();
		String fileName = Uri.decode(storageDir + File.separator + fname);
		// An installed market app is launched even if a valid archive already exists locally.
		if (isMarketInstalled(context)) {
			launchMarket(context);
		}
		else {
			if (isInStorageDir(fileName) && ArchiveMonitorUtil.isValidArchive(context, fileName)) {
				ArchiveMonitorUtil.installArchive(context, fileName, true);
			}
			else {
				// With no market app and no usable archive, the URL is handed to MarketDownloader
				// rather than to the download service.
				openInBrowser(url);
			}
		}
	}

	private static boolean isInStorageDir(String fileName) {
		if (null == storageDir || null == fileName) {
			return false;
		}
		try {
			// Both paths are canonicalised, so ".." segments and symlinks are resolved before the
			// prefix test.
			String base = new File(storageDir + File.separator).getCanonicalPath();
			// The trailing separator keeps "/x/dl" from matching "/x/dlother/a.apk".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return new File(fileName).getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
    
    /**
     * 在界面UI线程中下载
     */
    private void openInBrowser(String url) {
		// A Handler built with no arguments binds to the calling thread's Looper. This method must
		// therefore run on a thread that has one, such as the main thread.
		Handler handler = new Handler();
		handler.post(new MarketDownloader(context, url));
	}
    
    /**
     * 在后台线程中上报下载事件
     */
    private void reportEventInBackground(final Context context, final String url, final boolean cancelled) {
    	// Unlike recordAdType, this uses the raw last segment without decoding it.
    	final String fileName = Uri.parse(url).getLastPathSegment();
    	final ApkInstaller reporter = new ApkInstaller();
    	
    	// The report goes over the network, so it runs on a new thread rather than on the UI
    	// thread that invokes the dialog callbacks.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				reporter.reportEvent(context, cancelled, fileName);
			}
		}).start();    	
    }
	
	public boolean isMarketInstalled(Context context) {
		boolean isInstalled = false;
		try {  
			PackageManager packageManager = context.getPackageManager();  
		    // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
		    // isInstalled false.
		    PackageInfo pinfo = packageManager.getPackageInfo("com.anzhuoshangdian.market", PackageManager.GET_PERMISSIONS);
		    isInstalled = (pinfo != null) ? true : false;
		}
		catch(PackageManager.NameNotFoundException e) {  
		}
		return isInstalled;
	}
	
	private boolean isMarketUrl(String url) {
		return url.contains("anzhuoshangdian");
	}
	
	private void launchMarket(Context context) {
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		// FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ComponentName cn = new ComponentName("com.anzhuoshangdian.market", "com.anzhuoshangdian.market.MainActivity");
		intent.setComponent(cn);
		
		context.startActivity(intent);
	}
	
	private void showNetworkWarning(final Context context, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		boolean isZh = ArchiveMonitorUtil.isChineseLocale();
		builder.setTitle(isZh ? "确认下载" : "Notice");
		builder.setMessage(isZh ? "您现在使用的是非WIFI网络(2G/3G网络)，确定要下载吗？" : "Your current network is not WIFI, are you sure to start downloading?");
		// OK reports a confirm event in the background, then starts the download.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 后台上报确认下载事件；
				reportEventInBackground(context, url, false);
				try {
					startDownload(context, url, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Cancel stores a config row for the URL so the download is remembered, then reports a
		// cancel event.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 不下载，记录下载配置
				recordDownloadConfig(context, url);
				
				// 后台上报取消下载事件；
				reportEventInBackground(context, url, true);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
     * 启动service下载apk，放入实时下载队列；
     */
	final void startDownload(Context context, String url, boolean multithread) throws RemoteException {
		// Checks run in this order: no storage directory, less than 10485760 bytes (10 × 1024 ×
		// 1024) free, then a URL already queued. Only when all pass is the service started.
		boolean isZh = ArchiveMonitorUtil.isChineseLocale();
		if (TextUtils.isEmpty(storageDir)) {
			Toast.makeText(context, isZh ? "没有存储卡" : "No SD card", Toast.LENGTH_SHORT).show();				
		}
		else if (!ArchiveMonitorUtil.hasEnoughSpace(storageDir, 10485760L)) {
			Toast.makeText(context, isZh ? "存储空间不足" : "No more space", Toast.LENGTH_SHORT).show();
		}
		else {
			// If register() was never called, the queue is null and the service starts without a
			// duplicate check.
			if (null != downloadQueue) {
				
				if (downloadQueue.contains(url)) {
					// 已存在，不下载
					Toast.makeText(context, isZh ? "已经在下载队列中" : "Added to the queue", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// A non-empty queue only changes the toast; the URL is still queued and the
				// service is still started.
				if (downloadQueue.size() > 0) {
					Toast.makeText(context, isZh ? "等待下载..." : "waiting to download...", Toast.LENGTH_SHORT).show();
				}
				
				downloadQueue.add(url);
			}
			
			Toast.makeText(context, isZh ? "开始下载..." : "begin to download...", Toast.LENGTH_SHORT).show();
			// The service receives the URL and the multithread flag as extras under "url" and
			// "multithread".
			final Intent intent = new Intent(context, ArchiveMonitorDownloadService.class);
			intent.setAction(ArchiveMonitorDownloadService.ACTION_DOWNLOAD);

			intent.putExtra("url", url);
			intent.putExtra("multithread", multithread);
			
			context.startService(intent);
		}		
	}
	
	/**
	 * 保存下载配置记录；
	 */
	final void recordDownloadConfig(Context ctx, String url) {
		if (null != storageDir) {
			String fname = Uri.parse(url).getLastPathSegment();
			String fullName = Uri.decode(storageDir + File.separator + fname);
			// Paths whose decoded, canonical form leaves the download directory are ignored, so no
			// file is created and no row is written.
			if (!isInStorageDir(fullName)) {
				return;
			}
			
			// Creates an empty file at the target path if none exists. A failure here is only
			// printed, and the row is still inserted.
			File file = new File(fullName);
			if (!file.exists()) {				
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			DatabaseHelper db = DatabaseHelper.getInstance(ctx);
			// A row is inserted only when none matches the full path or the URL. The new row
			// stores the decoded segment, the directory, status 0 and lastnettype 1.
			Cursor cursor = db.query(DatabaseHelper.TABLE_CONFIG, 
										new String[]{"*"}, 
										"(filename=? OR url=?)",
										new String[]{fullName, url}, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					ContentValues initialValues = new ContentValues();
					initialValues.put("filename", Uri.decode(fname));
					initialValues.put("filepath", storageDir);
					initialValues.put("url", url);
					initialValues.put("status", 0);
					initialValues.put("lastnettype", 1);
					db.insert(DatabaseHelper.TABLE_CONFIG, null, initialValues);
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * 记录广告类型，与apk文件对应
	 */
	private void recordAdType(String filename, int adType) {
		// Works as an upsert: insert a filename/adtype row if none exists, otherwise overwrite
		// adtype on every row with that file name. A null cursor writes nothing.
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		Cursor cursor = db.query(DatabaseHelper.TABLE_ADTYPE, new String[] {"*"},
				"filename=?",
				new String[] {filename}, null, null, null);
		
		if (null != cursor) {
			ContentValues addValues = new ContentValues();
			addValues.put("adtype", adType);
			if (cursor.getCount() == 0) { //insert
				addValues.put("filename", filename);
				db.insert(DatabaseHelper.TABLE_ADTYPE, null, addValues);
			}
			else { //update
				db.update(DatabaseHelper.TABLE_ADTYPE, addValues, "filename=?", new String[] {filename});
			}
			
			cursor.close();
		}
	}
}
