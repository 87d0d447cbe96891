/*
 * An Android Service that owns the TingMediaPlayer and plays the current track of the shared
 * PlayListControl list. onCreate publishes the instance in a static field, which
 * startLocalMediaService polls and getInstance returns; onDestroy and releaseOnExit clear it.
 * Track switches go through doPlay(int) or doPlayAndUpdatePlaylist, which move the list index,
 * broadcast a CHANGE_SOUND intent when the track id changes, and then call doPlay(). doPlay picks
 * a downloaded file or a stream URL and installs it in the player. Listener lists for player
 * status and for service updates are managed here, and the service-update list is notified under a
 * static lock on sound change, info change and cancel.
 */
package com.ximalaya.subting.android.service.play;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class LocalMediaService extends Service{
	//等待服务启动的最大次数
	public final static int MAX_WAIT_TIME_START_SERVICE = 10;
	/**
	 * Set in onCreate and cleared in onDestroy and releaseOnExit; startLocalMediaService polls it to tell
	 * whether the service has come up.
	 */
	private static LocalMediaService service = null;
	//网络状态
	public volatile static int networkType = -1;
	/** 全局Context，源自Application */
	private Context appContext;
	/** 媒体播放器 */
	private TingMediaPlayer mp = null;
	/** 播放列表管理器 */
	private PlayListControl playListManager = null;
	/**
	 * Returned by onBind so that clients bound in the same process reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Guards adds, removes and notification loops over mPlayServiceUpdateListenerList in the
	 * methods below.
	 */
	private static final Object PlayServiceUpdateListenerListLock = new Object();
	
	// 记下上次播放的声音ID，用于和当前要播放的声音ID比较，发送广播
	public long lastPlayTrackID = -1;
	
	/**
	 * Set to null by releaseOnExit, after which registration and notifications through this list
	 * do nothing.
	 */
	public List<OnPlayServiceUpdateListener> mPlayServiceUpdateListenerList = new ArrayList<OnPlayServiceUpdateListener>();
	
	public LocalMediaService(){
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public class LocalBinder extends Binder {
		public LocalMediaService getService() {
			return LocalMediaService.this;
		}
	}
	
	/**
	 * 获取服务的单例宿主对象
	 * @return 服务的单例对象，未创建时为null
	 */
	public static LocalMediaService getInstance(){
		return service;
	}
	
	/**
	 * 获取PlayService对应的Intent
	 * @param context  当前所在的上下文Context
	 * @return  本地音乐PlayService对应的Intent对象
	 */
	public static Intent getIntent(Context context){
		Intent intent = new Intent(context, LocalMediaService.class);
		return intent;
	}
	
	/**
	 * 开启播放服务
	 * @param context  当前所在的上下文Context
	 * @return  启动成功或失败
	 */
	public static final boolean startLocalMediaService(Context context){
		// startService only queues the start and onCreate runs later, so the loop below polls the
		// static instance that onCreate sets.
		context.startService(getIntent(context));
		//等待LocalMediaService单例服务的onCreate执行完成
		try {
			int count = 0;
			// Polls every 500 ms. count is checked before it is raised, so with
			// MAX_WAIT_TIME_START_SERVICE at 10 the loop sleeps up to 11 times, about 5.5 seconds,
			// before giving up.
			while (true) {
				Thread.sleep(500, 0);
				if(getInstance() == null){
					if(count < MAX_WAIT_TIME_START_SERVICE){
						count++;
					}else{
						break;
					}
				}else{
					break;
				}
			}
		} catch (Exception e) {
			// Any exception during the wait is handed to Logger.throwRuntimeException together
			// with the line info.
			Logger.throwRuntimeException("loading页面启动service失败" + Logger.getLineInfo());
		}
		// The result tells whether onCreate had set the instance by the end of the wait.
		return getInstance() == null ? false : true;
	}

	/**
	 * 服务的创建
	 * 该方法被调用时Android系统已通过构造函数构造完服务的实例<br />
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		//获取Application Context
		appContext = getApplicationContext();
		//获取媒体播放器单例对象
		mp = TingMediaPlayer.getTingMediaPlayer(this);
		//设置服务宿主的单例对象
		service = this;
		//获取播放列表管理器单例对象
		playListManager = PlayListControl.getPlayListManager();
		//获取当前的网络状态
		networkType = NetworkUtils.getNetType(this);
		
		// Starts at -1 so that the replay check in doPlay does not match any positive track id on
		// the first play.
		lastPlayTrackID = -1;
	}

	/**
	 * 服务的启动<br />
	 * 会在该方法被调用后执行任务
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//初始化收听记录，注册其广播监听器
		final SoundListenRecord sr = SoundListenRecord.getSoundListenRecord(appContext);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 服务的销毁<br />
	 * 该方法被调用后Android系统会自动销毁服务
	 */
	@Override
	public void onDestroy() {
		// 释放掉前台进程，停止播放并释放播放器
		super.onDestroy();
		// Foreground status and playback are stopped before the player is released. The static
		// instance is cleared last, so getInstance returns null only once teardown is done.
		stopForeground(true);
		stop();
		lastPlayTrackID = -1;
		mp.release();
		SoundListenRecord sr = SoundListenRecord.getSoundListenRecord(getApplicationContext());
		// Unregisters the broadcast receivers that SoundListenRecord registered when
		// onStartCommand first obtained it.
		sr.removeReceivers();
		service = null;
		super.onDestroy();
	}
	
	/**
	 * 根据当前播放音乐的Index执行播放操作
	 * @return  起播成功或失败
	 */
	public boolean doPlay() {
		// Source order: the downloaded file of the 64 URL, then the downloaded file of the 32 URL,
		// then a stream URL chosen by network type. A blank result, or a source that is already
		// installed, ends the method early.
		SoundInfo curSound = playListManager.getCurSound();
		if(null == curSound){
			return false;
		}
		String playUrl = curSound.playUrl64;//默认本地播放音质为高
		
		//检查是否已经下载了高品质声音
		boolean isDownload = false;
		// A downloaded file is found by the md5 of its URL under DOWNLOAD_DIR, so local playback
		// replaces the http URL with that file path.
		if(playUrl != null && playUrl.contains("http") && DownloadHandler.hasDownloaded(playUrl, appContext) && playUrl.contains("http")){
			playUrl = AppConstants.DOWNLOAD_DIR + "/" + ToolUtil.md5(playUrl);
			isDownload = true;
		}
		//检查是否已经下载了低品声音
		if(!isDownload){
			playUrl = curSound.playUrl32;
			if(playUrl != null && playUrl.contains("http") && DownloadHandler.hasDownloaded(playUrl, appContext) && playUrl.contains("http")){
				playUrl = AppConstants.DOWNLOAD_DIR + "/" + ToolUtil.md5(playUrl);
				isDownload = true;
			}
		}
		
		if(!isDownload){//未下载过声音数据，进行在线播放
			// With the download list the track must come from a local file. A missing download
			// stops playback and asks the user instead of streaming.
			if(PlayListControl.getPlayListManager().listType == PlayerConstants.PLAY_FROM_LIST_DOWNLOAD){
				showDialogOnDownloadFileMiss(curSound);
				return false;
			}
			// Network type 1 streams the high-quality URL; any other type uses the low-quality
			// one. Either one stands in for the other when that is blank.
			if(1 == NetworkUtils.getNetType(appContext) && Utilities.isNotBlank(curSound.playUrl64) || Utilities.isBlank(curSound.playUrl32)){//在线播放获取声音数据
				playUrl = curSound.playUrl64;
			}else{
				playUrl = curSound.playUrl32;
			}
		}
		// When both URLs are blank, or the chosen one is blank, there is nothing to play and false
		// is returned.
		if(Utilities.isBlank(playUrl)){
			return false;
		}
		// If this exact source, compared ignoring case, is already installed, the call reports
		// success without touching the player, so repeated doPlay calls do not restart the track.
		if(Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc) && playUrl.equalsIgnoreCase(PlayListControl.getPlayListManager().curPlaySrc)){
			return true;
		}
		// 播放结束 下次从头开始: the same track again after it ended (single repeat)
		boolean playsAgain = lastPlayTrackID == curSound.trackId && getMediaPlayerState() == PlayerConstants.PLAYBACK_COMPLETED;
		// Assigned only after playsAgain is computed; assigning it first would make every track
		// look like a replay.
		lastPlayTrackID = curSound.trackId;
		// curPlaySrc is set before the listeners are notified, so any listener that reads it sees
		// the new source; getBufferredPercent also uses it to tell local files from streams.
		PlayListControl.getPlayListManager().curPlaySrc = playUrl;
		//通知监听器，更新UI状态
		updateOnSoundChanged();
		// The feed list and a track that plays again always start from the beginning; other lists
		// resume from the saved history position.
		if(PlayListControl.getPlayListManager().listType == PlayerConstants.PLAY_FROM_LIST_FEED || playsAgain){
			mp.installAudioSource(playUrl);
		}else{
			// Resumes at the position that HistoryManage stored for this track id.
			mp.installAudioSource(playUrl, HistoryManage.getInstance().getHistoryPlayedPosition(curSound.trackId));
		}
		return true;
	}
	
	private void showDialogOnDownloadFileMiss(SoundInfo curSound){
		// With a top activity the choice is offered in a dialog on that activity's UI thread;
		// without one only a notification is posted.
		if(MyApplication.mTopActivity != null){
			MyApplication.mTopActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);
					builder.setTitle(R.string.download_alert_title);
					builder.setMessage(R.string.download_alert_content_soundfile_miss)
					.setPositiveButton(R.string.download_alert_button_name_net_play, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (null != dialog) {
								// Re-reads the current sound at click time instead of using the
								// method argument, so the choice follows any track switch made
								// while the dialog was open.
								SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
								String playUrl = null;
								// Net type 1 streams the 64 URL and type 0 streams the 32 URL; any
								// other value is treated as having no network.
								if (1 == NetworkUtils.getNetType(appContext)) {// 在线播放获取声音数据
									playUrl = curSound.playUrl64;
								} else if (NetworkUtils.getNetType(appContext) != 0) {
									Toast.makeText(MyApplication.mTopActivity, "没有检测到可用网络", Toast.LENGTH_LONG).show();
									return;
								} else {
									playUrl = curSound.playUrl32;
								}
								if (Utilities.isBlank(playUrl)) {
									return;
								}
								if (Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)&& playUrl.equalsIgnoreCase(PlayListControl.getPlayListManager().curPlaySrc)) {
									PlayTools.startPlayerActivity(MyApplication.mTopActivity);
								} else {
									// Repeats doPlay's bookkeeping, but always starts from the
									// beginning with no history position.
									lastPlayTrackID = curSound.trackId;
									PlayListControl.getPlayListManager().curPlaySrc = playUrl;
									// 通知监听器，更新UI状态
									updateOnSoundChanged();
									mp.installAudioSource(playUrl);
									PlayTools.startPlayerActivity(MyApplication.mTopActivity);
									dialog.dismiss();
								}
							}
						}
					})
					.setNegativeButton(R.string.download_alert_button_name_redownload,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (null != dialog) {
								// Here only type -1 counts as having no network.
								if (-1 == NetworkUtils.getNetType(appContext)) {
									Toast toast = Toast.makeText(MyApplication.mTopActivity,"没有检测到可用网络", Toast.LENGTH_LONG);
									toast.show();
									return;
								}
								// The download task is replaced off the UI thread: the existing
								// task for the sound is deleted, a new one is inserted and the
								// download list UI is refreshed.
								new Thread(new Runnable() {
									public void run() {
										SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
										DownloadTask task = new DownloadTask(curSound);
										DownloadHandler downloadHandler = DownloadHandler.getInstance(getApplicationContext());
										if (null != downloadHandler) {
											downloadHandler.delDownloadTask(task);
											downloadHandler.insert(task);
											downloadHandler.refreshDownloadListUI();
										}
									}
								}).start();
								dialog.dismiss();
							}
						}
					});
					builder.create().show();
				}
			});
		}else{
			// Without a foreground activity, the user learns of the missing file only through this
			// notification.
			String content = "您下载的["+curSound.title+"]的本地文件已被删除，无法播放";
			ToolUtil.makePlayNotification(appContext, "示例电台", "温馨提示", content);
		}
	}
	
	/**
	 * 切换到下一首并播放
	 * @param loop  循环方式标识
	 * @return 切换后的下标，小于0表示切换失败
	 */
	public final int playNext(boolean loop) {
		// A negative index from switchNext means there is no next track, and playback is left as
		// it is.
		int nextIndex = PlayListControl.getPlayListManager().switchNext(loop);
		if (nextIndex >= 0) {
			doPlay(nextIndex);
		}
		return nextIndex;
	}
	
	/**
	 * 切换到上一首并播放
	 * @param loop  循环方式标识
	 * @return 切换后的下标，小于0表示切换失败
	 */
	public final int playPrev(boolean loop) {
		// Same flow as playNext, but it goes through the playListManager reference cached in
		// onCreate.
		int prevIndex = playListManager.switchPrev(loop);
		if (prevIndex >= 0) {
			doPlay(prevIndex);
		}
		return prevIndex;
	}
	
	/**
	 * 更新当前的播放列表并播放指定位置的音乐 
	 * @param tracks 新的播放列表
	 * @param nIndex 要播放的下标
	 * @return 起播成功或失败
	 */
	public final boolean doPlayAndUpdatePlaylist(int listType, List<SoundInfo> tracks, int nIndex){
		boolean ret = false;
		// Invalid input (a null or empty list, or an index out of range) returns false without
		// changing the list or the player.
		if (tracks != null && tracks.size() > 0 && nIndex >= 0 && nIndex < tracks.size()) {
			PlayListControl listManager = PlayListControl.getPlayListManager();
			// Falls back to lastPlayTrackID when there is no current sound; the position and
			// duration then stay 0.
			long lastTrackId = lastPlayTrackID;
			int lastPosition = 0;
			int lastDuration = 0;
			SoundInfo tmpCurSound = listManager.getCurSound();
			if (null != tmpCurSound) {
				lastTrackId = tmpCurSound.trackId;
				lastPosition = getCurPosition();
				lastDuration = getDuration();
			}
			// Precedence makes this (player neither paused nor playing) or (a different track at
			// nIndex). A paused or playing track that equals the target keeps running; anything
			// else is stopped and listeners get onPlayCanceled.
			if (!isMediaPlayerPaused() && !isPlaying() || !tracks.get(nIndex).equals(tmpCurSound)) {
				stopPlayTask();
			}
			// The shared playlist is refilled in place, so every holder of PlayListControl sees
			// the new tracks.
			listManager.playlist.clear();
			listManager.playlist.addAll(tracks);
			listManager.listType = listType;
			// Caps the details cache. For example, 40 cached details plus 20 new tracks is more
			// than 50, so the whole cache is emptied.
			if (listManager.details.size() + tracks.size() > 50) {
				listManager.details.clear();
			}
			// A failed switch returns false after the list and listType have already been
			// replaced.
			if (!playListManager.swtichTo(nIndex)) {
				return false;
			}
			long currentTrackId = -1;
			SoundInfo curSound = listManager.getCurSound();
			if (null != curSound) {
				currentTrackId = curSound.trackId;
				Logger.log("SWITCH","=" + listManager.curIndex + "========CurTrackId: " + currentTrackId);
			}
			// The broadcast goes out only when both ids are positive and differ, and it carries
			// the old track's position and duration.
			if (lastTrackId > 0 && currentTrackId > 0 && lastTrackId != currentTrackId) {
				Intent intent = new Intent();
				intent.setAction("subting.action.player.CHANGE_SOUND");
				intent.putExtra("position1", lastPosition);
				intent.putExtra("duration1", lastDuration);
				intent.putExtra("trackId1", lastTrackId);
				intent.putExtra("trackId2", currentTrackId);
				sendBroadcast(intent);
			}
			// doPlay returns true without reinstalling when curPlaySrc already equals the chosen
			// source, which is how an unchanged track keeps playing.
			ret = doPlay();
		}
		return ret;
	}
	
	/**
	 * 播放指定下标的音乐
	 * @param index   播放音乐下标
	 * @return  起播成功或失败
	 */
	public final boolean doPlay(int index){
		boolean ret = false;
		
		// Same switch-and-broadcast sequence as doPlayAndUpdatePlaylist, but on the existing list
		// and without stopping the player first; a negative index returns false.
		if(index >= 0){
			long lastTrackId = lastPlayTrackID;
			long curTrackId = -1;
			int lastPosition = 0;
			int lastDuration = 0;
			SoundInfo tmpCurSound = PlayListControl.getPlayListManager().getCurSound();
			if(null != tmpCurSound){
				lastTrackId = tmpCurSound.trackId;
				lastPosition = getCurPosition();
				lastDuration = getDuration();
			}
			Logger.log("SWITCH","=" + PlayListControl.getPlayListManager().curIndex + "========LastTrackId: " + lastTrackId);
			if(playListManager.swtichTo(index)){
				SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
				if(null != curSound){
					curTrackId = curSound.trackId;
					Logger.log("SWITCH", "=" + PlayListControl.getPlayListManager().curIndex + "========CurTrackId: " + curTrackId );
				}
				if(lastTrackId > 0 && curTrackId > 0 && lastTrackId != curTrackId){
					Intent intent = new Intent();
					intent.setAction("subting.action.player.CHANGE_SOUND");
					intent.putExtra("position1", lastPosition);
					intent.putExtra("duration1", lastDuration);
					intent.putExtra("trackId1", lastTrackId);
					intent.putExtra("trackId2", curTrackId);
					sendBroadcast(intent);
				}
				ret = doPlay();
			}
		}
		
		return ret;
	}
	
	/**
	 * 开始音乐播放
	 */
	public void start() {
		if (mp != null) {
			mp.start();
		}
	}
	
	/**
	 * 暂停音乐播放
	 */
	public void pause() {
		if (mp != null) {
			mp.pause();
		}
	}
	
	/**
	 * 停止音乐播放
	 */
	public void stop() {
		if (mp != null) {
			mp.stop();
		}
	}
	
	/**
	 * 停止播放任务
	 */
	public void stopPlayTask() {
		// Unlike stop, this also drops foreground status, removes the player notifications and
		// notifies listeners through onPlayCanceled.
		stop();
		stopForeground(true);
		mp.removeNotifications();
		updateOnPlayCanceled();
	}
	
	/**
	 * 重新起播
	 */
	public void restart() {
		// Playback restarts only from the FAILED player state; in any other state this call does nothing.
		if (mp.mediaPlayerState == PlayerConstants.FAILED) {
			doPlay();
		}
	}
	
	/**
	 * 获取媒体播放器是否正在播放音乐
	 * @return 是否正在播放音乐
	 */
	public boolean isPlaying() {
		return mp != null ? mp.isPlaying() : false;
	}
	
	/**
	 * 获取播放服务的当前状态
	 * @return 音乐播放服务当前状态
	 */
	public int getPlayServiceState() {
		/*
		 * 状态分为：
		 * 正在播放
		 * 播放之后暂停
		 * 停止播放
		 */
		if (null == PlayListControl.getPlayListManager().playlist
				|| PlayListControl.getPlayListManager().playlist.size() == 0) {
			// 0 for a missing or empty playlist, 1 while playing, and 2 otherwise, which covers
			// both paused and stopped.
			return 0;
		} else {
			if (isPlaying()) {
				return 1;
			} else {
				return 2;
			}
		}
	}
	
	/**
	 * 拖动播放进度到整体播放时间的指定百分比
	 * @param progress 进度百分比
	 * @param duration 总播放时间
	 * @return 是否更新成功
	 */
	public final boolean seekToProgress(int progress, int duration) {
		if (mp != null) {
			// The player's seek methods report success as 0; any other value maps to false, and so
			// does a missing player.
			return mp.seekToProgress(progress, duration) == 0;
		}
		return false;
	}
	
	/**
	 * 拖动播放进度到指定位置
	 * @param position 指定播放位置
	 * @return 设置成功或失败
	 */
	public final boolean seekToPosition(int position) {
		if (mp != null) {
			return mp.seekTo(position) == 0;
		}
		return false;
	}
	
	/**
	 * 获取音乐的当前播放进度
	 * @return 当前播放进度
	 */
	public final int getCurPosition() {
		return null != mp ? mp.getCurrentPosition() : 0;
	}
	
	/**
	 * 获取音乐的播放时间
	 * @return 音乐的播放时间
	 */
	public final int getDuration() {
		return null != mp ? mp.getDuration() : 0;
	}
	
	/**
	 * 获取媒体文件的缓冲百分比
	 * @return 缓冲百分比
	 */
	public final int getBufferredPercent() {
		// A source without "http" is a local file and counts as fully buffered. Streams report the
		// player's buffering percentage, and no player or no source gives 0.
		if(mp != null && null != PlayListControl.getPlayListManager().curPlaySrc){
			if(!PlayListControl.getPlayListManager().curPlaySrc.contains("http")){
				return 100;
			}else{
				return mp.bufferingPercent;
			}
		}else{
			return 0;
		}
	}
	
	/**
	 * 获取MediaPlayer的状态
	 * @return MediaPlayer的状态
	 */
	public final int getMediaPlayerState() {
		// Without a player the state reads as IDLE.
		return null != mp ? mp.mediaPlayerState : PlayerConstants.IDLE;
	}
	

	
	/**
	 * 获取MediaPlayer是否处于暂停状态
	 * @return 是否暂停标志位
	 */
	public final boolean isMediaPlayerPaused() {
		boolean blnReturn = false;
		if (mp != null) {
			blnReturn = (mp.mediaPlayerState == PlayerConstants.PAUSED);
		}
		return blnReturn;
	}
	
	/**
	 * 获取当前播放的音乐文件的链接地址
	 * @return   当前播放的音乐文件的链接地址
	 */
	public final String getCurrentUrl() {
		String url = null;
		SoundInfo curSound = playListManager.getCurSound();
		if (curSound != null) {
			// Always gives the 64 URL of the current sound, even when doPlay chose the 32 URL or a
			// local file; curPlaySrc holds the source actually installed.
			url = curSound.playUrl64;
		}
		return url;
	}
	
	/**
	 * 退出登录后释放播放资源<br />
	 * <strong>在退出登录的时候调用</strong>
	 */
	public static final void releaseOnLogout() {
		if (service != null) {
			service.stopPlayTask();
		}
	}
	
	/**
	 * 退出客户端时释放声音播放资源
	 */
	public static final void releaseOnExit() {
		if (service != null) {
			// The listener lists are set to null, not just cleared, so later registrations and
			// notifications do nothing. Clearing the static instance makes getInstance return null
			// until onCreate runs again.
			if (service.mp != null && service.mp.mPlayerStatusUpdateListenerList != null) {
				service.mp.mPlayerStatusUpdateListenerList.clear();
				service.mp.mPlayerStatusUpdateListenerList = null;
			}
			if (service.mPlayServiceUpdateListenerList != null) {
				service.mPlayServiceUpdateListenerList.clear();
				service.mPlayServiceUpdateListenerList = null;
			}
			service.stopPlayTask();
			service.stopSelf();
			service = null;
		}
	}
	
	
	public void setOnPlayerStatusUpdateListener(TingMediaPlayer.OnPlayerStatusUpdateListener listener){
		// A registration is dropped without notice once releaseOnExit has set the player's list to
		// null.
		if (mp != null && mp.mPlayerStatusUpdateListenerList != null && listener != null) {
			mp.mPlayerStatusUpdateListenerList.add(listener);
		}
	}
	
	public void removeOnPlayerUpdateListener(TingMediaPlayer.OnPlayerStatusUpdateListener listener) {
		if (mp != null && mp.mPlayerStatusUpdateListenerList != null && listener != null) {
			mp.mPlayerStatusUpdateListenerList.remove(listener);
		}
	}
	
	public void setOnPlayServiceUpdateListener(OnPlayServiceUpdateListener listener){
		if (mPlayServiceUpdateListenerList == null || listener == null) {
			return;
		}
		if (mPlayServiceUpdateListenerList != null) {
			synchronized(PlayServiceUpdateListenerListLock){
				// The null check is repeated inside the lock because releaseOnExit can null the
				// list between the first check and entering the lock.
				if (mPlayServiceUpdateListenerList != null) {
					mPlayServiceUpdateListenerList.add(listener);
				}
			}
		}
	}
	
	public void removeOnPlayServiceUpdateListener(OnPlayServiceUpdateListener listener) {
		if (mPlayServiceUpdateListenerList == null || listener == null) {
			return;
		}
		if (mPlayServiceUpdateListenerList != null) {
			synchronized (PlayServiceUpdateListenerListLock) {
				if (mPlayServiceUpdateListenerList != null) {
					mPlayServiceUpdateListenerList.remove(listener);
				}
			}
		}
	}
	
	public void updateOnSoundInfoModified(int index, SoundInfo info) {
		if (index < 0 || info == null) {
			return;
		}
		if (mPlayServiceUpdateListenerList == null) {
			return;
		}
		synchronized (PlayServiceUpdateListenerListLock) {
			if (mPlayServiceUpdateListenerList != null) {
				// Any listener exception ends the loop and is swallowed, so the listeners after it
				// miss this update.
				try {
					for(OnPlayServiceUpdateListener listener : mPlayServiceUpdateListenerList){
						if (listener != null) {
							listener.onSoundInfoChanged(index, info);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	//声音变化
	public void updateOnSoundChanged() {
		if (mPlayServiceUpdateListenerList == null) {
			return;
		}
		synchronized (PlayServiceUpdateListenerListLock) {
			if (mPlayServiceUpdateListenerList != null) {
				// Only ConcurrentModificationException is swallowed here; other listener
				// exceptions propagate to the caller, for example doPlay.
				try {
					for (OnPlayServiceUpdateListener listener : mPlayServiceUpdateListenerList) {
						if (listener != null) {
							// Listeners receive the list index, not the track id.
							listener.onSoundChanged(playListManager.curIndex);
						}
					}
				} catch (ConcurrentModificationException e) {
				}
			}
		}
	}
	
	public void updateOnPlayCanceled() {
		if (mPlayServiceUpdateListenerList == null) {
			return;
		}
		synchronized (PlayServiceUpdateListenerListLock) {
			if (mPlayServiceUpdateListenerList != null) {
				try {
					for (OnPlayServiceUpdateListener listener : mPlayServiceUpdateListenerList) {
						if (listener != null) {
							listener.onPlayCanceled();
						}
					}
				} catch (ConcurrentModificationException e) {
				}
			}
		}
	}
	/**
	 * Callbacks run on the thread of the notifying method while PlayServiceUpdateListenerListLock
	 * is held.
	 */
	public interface OnPlayServiceUpdateListener {
		public void onSoundChanged(int index);
		public void onSoundInfoChanged(int index, SoundInfo info);
		public void onPlayCanceled();
	}
}
