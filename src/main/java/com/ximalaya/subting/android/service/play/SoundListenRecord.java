/*
 * Keeps one shared recorder that listens for the player's change-sound, start and pause broadcasts
 * and adds up the seconds heard between them. On a sound change or onDestory it reports the last
 * and next track to the server and writes the resume position into the listening history. Receiver
 * callbacks update the shared counters. The report runs on a new thread that reads the same fields
 * and keeps the returned rk for the next report. onDestory clears the instance, so the next
 * getSoundListenRecord call builds and registers a new one.
 */
package com.ximalaya.subting.android.service.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于各种情况下处理声音播放记录，及播放历史记录
 */
public class SoundListenRecord {
	/**
	 * Volatile so the double-checked locking in getSoundListenRecord never hands out a half-built
	 * instance.
	 */
	private static volatile SoundListenRecord soundListenRecordManager = null;
	private static final Object INSTANCE_LOCK = new Object();
	private long lastTrackId = 0;
	private long currentTrackId = 0;
	private String lastRk;
	private float listenedTime = 0;
	private float listenedPosistion = 0;
	private int duration = 0;
	private Context appContext = null;
	/**
	 * Start of the current listening segment in milliseconds; set to 0 while paused, so later
	 * additions to time are skipped.
	 */
	private  long lastTime = System.currentTimeMillis();
	/**
	 * Whole seconds heard so far for the current sound, summed over play segments.
	 */
	private  long time = 0;
	/**
	 * True at construction and after onDestory; the report made while it is true skips the
	 * 5-second minimum and then clears it.
	 */
	private boolean shallSent=true;//是否开始下一首听了
	private boolean isRegistered=false; 
	private SoundListenRecord(Context context) {
		appContext = context;
		registerReceivers();
		shallSent=true;
	}

	/**
	 * The context is used only by the call that builds the instance; later calls return the
	 * existing one whatever they pass.
	 */
	public final static SoundListenRecord getSoundListenRecord(Context context) {
		if (null == soundListenRecordManager) {
			synchronized (INSTANCE_LOCK) {
				if (null == soundListenRecordManager) {
					soundListenRecordManager = new SoundListenRecord(context);
				}
			}
		}
		return soundListenRecordManager;
	}

	/**
	 * 声音播放结束时，上报听过的声音信息
	 */
	private void soundListenAction() {
		if(!shallSent)
		{
			// For example, once shallSent is false, 4 heard seconds send nothing and 5 send a
			// report.
			if(listenedTime<5)//听的时间不足5秒不上报
				return;
		}
		shallSent=false;
		if(PlayListControl.getPlayListManager().playlist!=null){
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> tempMap = new HashMap<String, String>();
					tempMap.put("lastTrackId", "" + lastTrackId);//上一首声音
					tempMap.put("listenedTime",""+listenedTime);//当前听完的时间
					// Position arrives in milliseconds and is sent in seconds, so 30000 becomes
					// 30.0.
					tempMap.put("listenedPosistion", "" +listenedPosistion/1000.0f);//当前的位置 
					tempMap.put("currentTrackId",""+currentTrackId);//当前要进行的下一首
					tempMap.put("lastRk", lastRk);
					// The rk from the previous successful reply is sent once and then dropped.
					lastRk = null;
			
					StringBuilder url=new StringBuilder();
					url.append(AppConstants.SERVER_NET_ADDRESS_NALI);
					url.append(AppDataModelManage.getInstance().getId());
					url.append("/tracks/");
					url.append(currentTrackId);
					url.append("/played");
					String doGet = (new HttpUtil(appContext))
					.executeGet(url.toString(), tempMap);	
					if (null != doGet) {
						JSONObject jsonObject = JSON.parseObject(doGet);
						String ret = jsonObject.getString("ret");
						if ("0".equals(ret)) {
							String rk = jsonObject.getString("rk");
							if (null != rk && !"".equals(rk)) {
								// Kept only for a reply whose ret is "0" and whose rk is
								// non-empty; the next report sends it.
								lastRk = rk;
							}	
							Logger.log("SoundListenRecord", "记录听过的soundsname："
									+ "记录听过的lastTrackId：" + lastTrackId
									+ "记录听过的listenedTime：" + listenedTime
									+ "记录听过的listenedPosistion：" + listenedPosistion
									+ "记录听过的currentTrackId：" + currentTrackId, true);
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		}
	}

	/**
	 * 注册广播，用于接收声音切换（下一首）、播放开始及暂停的广播
	 */
	private void registerReceivers() {
		if (null != appContext) {
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter
					.addAction("subting.action.player.CHANGE_SOUND");//声音切换广播
			mIntentFilter
					.addAction("subting.action.player.START");//启动
			mIntentFilter
					.addAction("subting.action.player.PAUSE");
			appContext.registerReceiver(mPlayerEvtReceiver, mIntentFilter);
			// Lets removeReceivers skip unregistering, since Android throws on unregistering a
			// receiver that is not registered.
			isRegistered=true;
		}
	}
	
	public void removeReceivers() {
		if (appContext != null&&isRegistered==true) {
			appContext.unregisterReceiver(mPlayerEvtReceiver);
			isRegistered=false;
		}
	}

	public void onDestory(){
		shallSent=true;
		// Seconds are truncated per segment: a 4999 ms segment adds 4.
		if(lastTime!=0)
			time = (System.currentTimeMillis() - lastTime)/1000 + time;
		this.listenedTime=time;
		LocalMediaService localMeiaService=LocalMediaService.getInstance();
		if(localMeiaService!=null){
			this.listenedPosistion=localMeiaService.getCurPosition();
			duration=localMeiaService.getDuration();
		}
		SoundInfo tempSound=PlayListControl.getPlayListManager().getCurSound();
		if(tempSound!=null)
		{
			this.currentTrackId=tempSound.trackId;
			// Both ids name the current sound, so the report marks the sound being left.
			this.lastTrackId=currentTrackId;
			saveHistory(currentTrackId, listenedPosistion, duration);
			soundListenAction();
		}			
		// The receiver stays registered here; removeReceivers must be called on its own to drop
		// it.
		soundListenRecordManager=null;
	}
	private void saveHistory(long tracId,float lastPosition,int lastDuration){
		//播放列表为空时不处理
		List<SoundInfo> playlist = PlayListControl.getPlayListManager().playlist;
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// A zero duration comes from the START path. Then position and duration are read from the
		// service, and only a copy in the playlist is updated with them.
		if(lastDuration==0){
			LocalMediaService localMeiaService=LocalMediaService.getInstance();
			if (localMeiaService != null) {
				listenedPosistion = localMeiaService.getCurPosition();
				lastDuration = localMeiaService.getDuration();
			}
			// 播放队列里面有的时候更新历史
			for (SoundInfo soundInfo : playlist) {
				if(soundInfo.trackId==tracId){
					// Position and duration are in milliseconds: 90000 of 90000 stores 0 so the
					// next play starts over, while 30000 of 90000 stores 30 with duration 90.
					soundInfo.history_listener = listenedPosistion == lastDuration && lastDuration > 0?0:listenedPosistion/1000;//播放结束 下次从头开始
					soundInfo.history_duration = lastDuration/1000;
					HistoryManage.getInstance().putSound(soundInfo);
					return;//能找到就返回
				}
			}

		}else
		{
			// This branch updates the entry only if the track is already in the stored history.
			List<SoundInfo> soundInfoList = HistoryManage.getInstance().getSoundInfoList(appContext);
			// 更新播放历史
			for (SoundInfo soundInfo : soundInfoList) {
				if(soundInfo.trackId==tracId)
				{
					soundInfo.history_listener = lastPosition == lastDuration && lastDuration > 0?0:lastPosition/1000;//播放结束 下次从头开始
					soundInfo.history_duration = lastDuration/1000;
					HistoryManage.getInstance().putSound(soundInfo);
					return;//能找到就返回
				}
			}
		}
	}

	/**
	 * 接收声音切换、播放开始及暂停的广播
	 */
	protected BroadcastReceiver mPlayerEvtReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("subting.action.player.CHANGE_SOUND")){
				// Adds the time since the last START or change before the extras replace the
				// previous sound's data.
				if(lastTime!=0)
					time = (System.currentTimeMillis() - lastTime)/1000 + time;
					//位置
				listenedPosistion = intent.getIntExtra("position1", 0);//上一首声音
				lastTrackId =intent.getLongExtra("trackId1", 0);
				currentTrackId=intent.getLongExtra("trackId2", 0);
				listenedTime=time;
				duration = intent.getIntExtra("duration1", 0);
				soundListenAction();
				// Runs after soundListenAction has started its thread.
				saveHistory(lastTrackId, listenedPosistion, duration);
				// Restarts counting for the new sound, which is already playing.
				time = 0;
				lastTime = System.currentTimeMillis();//重新开始计时
			}else if(action.equals("subting.action.player.START"))
			{
				// Only restarts the segment; any seconds already in time are kept, so pause and
				// resume add up.
				lastTime = System.currentTimeMillis();
				int remaindtime=0;
				SoundInfo currentsound=PlayListControl.getPlayListManager().getCurSound();
				if(currentsound!=null)
				{
					currentTrackId=currentsound.trackId;
					listenedTime=remaindtime;
					// The zero duration makes saveHistory take the playlist branch, which reads the
					// position from the service.
					saveHistory(currentTrackId, listenedTime, 0);
					// Only the first start after construction or onDestory reports; later starts
					// just update history.
					if(shallSent)
						soundListenAction();
				}
				
			}
			else if(action.equals("subting.action.player.PAUSE")){
				// lastTime is 0 if PAUSE follows an earlier PAUSE or onDestory; nothing was heard
				// since then.
				if(lastTime!=0)
					time = (System.currentTimeMillis() - lastTime)/1000 + time;
				lastTime=0;
			}
		}
	};
}
