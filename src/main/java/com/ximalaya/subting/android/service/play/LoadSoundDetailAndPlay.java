/*
 * Runs as an AsyncTask that turns a SoundInfo's trackId into SoundDetails and then opens the play
 * screen. onPreExecute shows a progress dialog when a context is present. doInBackground first
 * checks the shared details cache held by PlayListControl, and otherwise fetches the track over
 * HTTP and parses the JSON reply. onPostExecute dismisses the dialog, caches a non-null result
 * under the track id and calls PlayTools.gotoPlay, or shows a toast when nothing came back.
 */
package com.ximalaya.subting.android.service.play;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.model.sound.SoundDetailModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;

/**
 * @Description 根据声音id获取声音详情,启动播放页面
 *
 */
public class LoadSoundDetailAndPlay extends AsyncTask<SoundInfo, Void, SoundDetails>{
	private SoundDetailModel sdm = null;
	private SoundDetails mSoundDetails = null;
	private long mTrackId = 0l;
	private Context actContext = null;
	private SoundInfo mSoundInfo = null;
	private ProgressDialog mProgressDialog = null;
	
	//播放列表类型
	private int listType = 0;
	
	public LoadSoundDetailAndPlay(int listType,Context context){
		super();
		this.actContext = context;
		this.listType = listType;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		if(null != actContext){
			mProgressDialog = ToolUtil.createProgressDialog(actContext, 0, true, true);
			mProgressDialog.setMessage("加载声音详情中...");
			mProgressDialog.show();
		}
	};
	
	@Override
	protected SoundDetails doInBackground(SoundInfo... params) {
		mSoundInfo = params[0];
		// A missing context, a missing argument or a non-positive trackId returns null before any
		// lookup, which onPostExecute treats as not found.
		if(null == actContext || null == mSoundInfo  || mSoundInfo.trackId <= 0){
			mSoundDetails = null;
			return null;
		}
		mTrackId = mSoundInfo.trackId;
		// The shared details map acts as a cache keyed by trackId; a hit skips the network request
		// entirely.
		if (PlayListControl.getPlayListManager().details.containsKey(mTrackId)) {
			mSoundDetails = PlayListControl.getPlayListManager().details.get(mTrackId);
			return mSoundDetails;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("trackId", String.valueOf(mTrackId));
		// The request path embeds the id from AppDataModelManage and the trackId, and the trackId
		// is also sent as a query parameter.
		String url = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId()+ "/tracks/" + mTrackId;
		HttpUtil mHttpUtil = new HttpUtil(actContext);
		String result = mHttpUtil.executeGet(url, map);
		Logger.log("result:" + result);
		try {
			JSONObject object = JSON.parseObject(result);
			// Only a reply whose ret field is "0" is mapped. Any other ret leaves sdm null, and a
			// missing ret field or unparsable text throws inside the try and is logged; in every
			// one of these cases the task returns null.
			if("0".equals(object.get("ret").toString())) {
				sdm = JSON.parseObject(result, SoundDetailModel.class);
			}
		} catch (Exception e) {
			Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
		}
		mSoundDetails = sdm == null ? null : ModelHelper.toSoundDetail(sdm);
		return mSoundDetails;
	}
	
	protected void onPostExecute(SoundDetails result){
		if(null != mProgressDialog){
			mProgressDialog.dismiss();
		}
		if(null != result){
			// Stores the result only when the cache has no entry yet, so a value that
			// doInBackground took from the cache is not written again.
			if (!PlayListControl.getPlayListManager().details.containsKey(mTrackId)) {
				PlayListControl.getPlayListManager().details.put(mTrackId, result);
			}
			// 启动播放页面
			PlayTools.gotoPlay(listType, new SoundInfo(result), actContext);
		}else{
			Toast.makeText(actContext, "查询不到声音源", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	};
	
}
