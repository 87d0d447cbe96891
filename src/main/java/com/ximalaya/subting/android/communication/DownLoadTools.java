/*
 * Queues audio tracks for download, singly or as a list. A single DownloadTask must pass checks
 * for external storage, network, a non-empty playUrl64 and a trackId not already in the download
 * table. If it has a uid and an albumId, QueryOrderNumInAlbum first fetches its order number from
 * the server, and then GoDownLoad inserts it through DownloadHandler off the UI thread. A list is
 * numbered by position and inserted in one call. getInstance and release share one counted
 * instance.
 */
package com.ximalaya.subting.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.DownloadConstants.InsertResult;
import com.ximalaya.subting.android.constants.UrlConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.SearchSoundOrderResponse;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.sound.SoundModel;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DownLoadTools {
	
	private static DownLoadTools dlt;
	/**
	 * Counts getInstance calls not yet matched by release: two gets give 2, one release leaves 1
	 * and keeps dlt, and the second reaches 0 and clears it, so the next get builds a new object.
	 */
	private static volatile int count = 0;
	
	public static DownLoadTools  getInstance(){
		count ++;
		if(dlt == null)
			dlt = new DownLoadTools();
		
		return dlt;
	}

	/**
	 * 释放 调用一次，就减少一个实例对象，为了保证singleton模式的完整性
	 */
	public void release(){
		count --;
		if(count == 0)
			dlt = null;
	}
	
	/**
	 * @param downloadTask
	 * @param context
	 */
	public synchronized  InsertResult goDownload(DownloadTask downloadTask, Context context){
		 
		if (!MemorySpaceUtil.isExternalMemoryAvailable()){
			CustomToast.showToast(context,
					InsertResult.ENUM_NO_SDCARD.getName(), 200);
			return InsertResult.ENUM_NO_SDCARD;
		}
		InsertResult enumInsertResult;
		
		DownloadTableHandler dth = new DownloadTableHandler(context);
		// A network type of -1 is taken as no connection.
		if (-1 == NetworkUtils.getNetType(context)) {
			CustomToast.showToast(context, R.string.download_none_network,
					200);
			enumInsertResult = InsertResult.ENUM_NONE_NETWORK;
			return  enumInsertResult;
		}
		
		
		if (downloadTask.playUrl64 == null || "".equalsIgnoreCase(downloadTask.playUrl64)) {
			CustomToast.showToast(context, R.string.download_invalid_url,
					200);
			enumInsertResult = InsertResult.ENUM_INVALID_URL;
			return  enumInsertResult;
		}
		
		if(dth.contains(downloadTask.trackId)){
			CustomToast.showToast(context, R.string.download_duplicate,
					200);
			enumInsertResult = InsertResult.ENUM_DUMP_TASK;
			return  enumInsertResult;
		}
		
		// The success toast and the ENUM_SUCCESS return come before the insert, which runs later
		// on an AsyncTask; an insert failure shows only as GoDownLoad's toast.
		CustomToast.showToast(context, R.string.download_successful,
				200);
		
		long uid = downloadTask.uid;
		long albumId = downloadTask.albumId;
		long trackId = downloadTask.trackId;
		
		// If uid or albumId is 0, the task is inserted with whatever orderNum it already has.
		if(0 != uid && 0 != albumId){
			QueryOrderNumInAlbum qoia = new QueryOrderNumInAlbum();
			// QueryOrderNumInAlbum casts this context to MyApplication, so it must be that
			// application object.
			qoia.execute(context, ""+albumId, ""+uid, ""+trackId, downloadTask );
		}else{
			if(downloadTask != null){
				GoDownLoad gd = new GoDownLoad();
				gd.execute(downloadTask, context);
			}
		}
		
		enumInsertResult = InsertResult.ENUM_SUCCESS;
		return enumInsertResult;

	}
	
	public synchronized  InsertResult goDownload(List<SoundInfo> soundInfoList, 
			Context context, Handler uiHandler){
		
		// Unlike the single-task path, only storage is checked and nothing else is toasted; the
		// result of DownloadHandler.insertAll is returned as it is.
		if (!MemorySpaceUtil.isExternalMemoryAvailable()){
			CustomToast.showToast(context,
					InsertResult.ENUM_NO_SDCARD.getName(), 200);
			return InsertResult.ENUM_NO_SDCARD;
		}
		
		List<DownloadTask> downloadTaskList = ModelHelper.toDownloadTask(soundInfoList);
		setOrderNumber(downloadTaskList);
		return downloadSoundList(downloadTaskList, context);
	}
	
	public static InsertResult downloadSoundList(List<DownloadTask> sounds, Context context){
		return DownloadHandler.getInstance(context).insertAll(sounds);
		
	}
	
	/**
	 * Numbers tasks by position from 0, overwriting any orderNum they had: a list of three gets 0,
	 * 1 and 2, and an empty list is left as it is.
	 */
	private void setOrderNumber(List<DownloadTask> downloadTaskList){
		int orderNumber = 0;
		Iterator<DownloadTask> iterator = downloadTaskList.iterator();
		while(iterator.hasNext()){
			iterator.next().orderNum = orderNumber;
			orderNumber++;
		}
	}

	/**
	 * 下载单个sound
	 * @param sound
	 * @param context
	 */
	public static InsertResult downloadSound(SoundModel sound, Context context){
		// Inserts at once on the calling thread with no toast; a blank playUrl64 returns
		// ENUM_INVALID_URL without inserting anything.
		if(Utilities.isBlank(sound.playUrl64))
			return InsertResult.ENUM_INVALID_URL;

        return DownloadHandler.getInstance(context).insert(new DownloadTask(sound));
	}
	
	/**
	 * 下载单个Sound
	 * @param downloadTask
	 * @param context
	 */
	public static InsertResult downloadSound(DownloadTask downloadTask, Context context){
		if(Utilities.isBlank(downloadTask.playUrl64))
			return InsertResult.ENUM_INVALID_URL;
				
        return DownloadHandler.getInstance(context).insert(downloadTask);
	}
	
	/**
	 * Parameters in order are the application context, albumId, uid, trackId and the DownloadTask;
	 * the lookup runs in the background and the download starts from onPostExecute.
	 */
	class QueryOrderNumInAlbum extends AsyncTask<Object, Void, Integer>{
		
		MyApplication app;
		SearchSoundOrderResponse ssor = null;
		DownloadTask downloadTask = null;
		
		@Override
		protected Integer doInBackground(Object... params) {
			
			app = (MyApplication)params[0];
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("albumId", String.valueOf(params[1]));
			map.put("albumUid", String.valueOf(params[2]));
			map.put("trackId",String.valueOf(params[3]));
			
			downloadTask = (DownloadTask) params[4];
			
			HttpUtil httpUtil = new HttpUtil(app.getApplicationContext());
			String result = httpUtil.executeGet(UrlConstants.url_get_soundOrder_album, map);
			Logger.log("result:" + result);
			
			try {
				// A missing ret makes toString throw, which the catch below logs.
				JSONObject json = JSON.parseObject(result);
				if("0".equals(json.get("ret").toString())){
					
					/*************** 成功 *******************/
					ssor = JSON.parseObject(json.get("data").toString(), SearchSoundOrderResponse.class);
				}else{
					return UrlConstants.REQUEST_SUCCESS;
				}
			} catch (Exception e) {
				Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
			} 
			// A failed request, a parse failure or missing data leaves ssor null, and the download
			// goes ahead without the order number, as for a nonzero ret.
			return UrlConstants.REQUEST_SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Every path in doInBackground returns REQUEST_SUCCESS, so this check always passes.
			if(UrlConstants.REQUEST_SUCCESS == result){
				
				/*********** 设置排序号 ******************/
				if(null != ssor && null != downloadTask){
					// The server's order number replaces the task's orderNum.
					downloadTask.orderNum = ssor.orderNum;
				}
				
				/*************** 下载 **********************/
				if(null != downloadTask){
					GoDownLoad gd = new GoDownLoad();
					gd.execute(downloadTask, app.getApplicationContext());
				}
			}
		}
		
	}
	
	
	/**
	 * Takes the DownloadTask and then the Context, inserts through downloadSound in the
	 * background, and toasts the result's name unless it is ENUM_SUCCESS.
	 */
	class GoDownLoad extends AsyncTask<Object, Void, InsertResult>{
		
		Context con = null;
		DownloadTask downloadTask = null;
		
		@Override
		protected InsertResult doInBackground(Object... params) {
			
			con = (Context)params[1];
			downloadTask = (DownloadTask) params[0];

			return DownLoadTools.downloadSound(downloadTask, con);
		}
		
		@Override
		protected void onPostExecute(InsertResult result) {
			
			if(result != InsertResult.ENUM_SUCCESS){
				CustomToast.showToast(con, result.getName(), 200);
			}
		}
		
	}
}
