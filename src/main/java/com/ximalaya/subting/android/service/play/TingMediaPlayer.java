/*
 * Wraps a single Android MediaPlayer in a process-wide singleton that loads local or streamed
 * audio, keeps its own copy of the player state, and passes player events to registered status
 * listeners and to app broadcasts. Loading runs installAudioSource, then prepareAsync, then
 * onPrepared, which either starts playback or seeks (to a history or saved position) and lets
 * onSeekComplete start it. start schedules a UI-thread progress task that reports position and
 * watches for a lost network. A broadcast receiver and a phone-state listener turn headset,
 * connectivity, notification-button and call events into pause, start or replay.
 * netChangedReplayState, saveLastPositon and saveLastPlayerStatus carry a reload across a network
 * change, and a foreground notification mirrors the title, whether next is available, and
 * play/pause.
 */
package com.ximalaya.subting.android.service.play;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.transaction.proxy.StreamProxy;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 音频播放类
 * 播放器状态:0:空闲,1:已初始化,2:准备中,3:已准备,4:播放中,5:暂停,6:停止,7:播放结束,9:已释放
 */
public class TingMediaPlayer implements OnCompletionListener, OnPreparedListener,
		OnSeekCompleteListener, OnErrorListener, OnInfoListener,
		OnBufferingUpdateListener {
	// ************************************************************** //
	// *************************变量*************************** //
	// **************************************************************//
	private static volatile TingMediaPlayer tingMediaPlayer = null;
	/**
	 * Guards creation of the singleton in getTingMediaPlayer and its clearing in release.
	 */
	private final static Object INSTANCE_LOCK = new Object();
	/**
	 * Holds the context given to the first getTingMediaPlayer call; contexts passed on later calls
	 * are ignored. It is used for system services, receiver registration, broadcasts and
	 * notifications.
	 */
	private Context appContext = null;
	/**
	 * Assigned in setupMediaPlayer. Remote paths are rewritten through its createUri only on API 9
	 * or later when external memory is available.
	 */
	private volatile StreamProxy mProxy = null;

	// 播放媒体
	public volatile MediaPlayer mediaplayer = null;
	/**
	 * Hand-kept mirror of the MediaPlayer state. start, pause, stop, seekTo, getDuration and
	 * getCurrentPosition touch the player only when this value is in their switch lists, so keep
	 * it in step with every player call.
	 */
	public volatile int mediaPlayerState = PlayerConstants.IDLE;

	// 通知栏
	public Notification notification = null;

	// 主线程Handler
	protected final Handler mUiHandler = new Handler();
	/**
	 * Audio focus is requested in start and abandoned in pause and on permanent focus loss.
	 */
	private AudioManager audioManager;// 音频管理类

	/**
	 * Used only to register and unregister the call-state listener.
	 */
	private TelephonyManager telephonyManager;// 电话管理类

	/**
	 * Both fields are overwritten on every connectivity broadcast and read only inside that
	 * handler.
	 */
	private ConnectivityManager connectivityManager;// 网络管理连接类
	private NetworkInfo netInfo;// 手机网络信息

	// 当前状态
	private boolean telPauseFlag = false;// 电话暂停时的播放标志
	/**
	 * Ranges from 0 to 100 and is reset to 0 for each new source. It decides whether a reconnect
	 * reloads the sound and feeds the five-second prompt check in
	 * makeNotificationAtNetworkChanged.
	 */
	public volatile int bufferingPercent = 0;// 缓冲百分比
	/**
	 * In milliseconds. onPrepared consumes it once, and installAudioSource overwrites it.
	 */
	private int startPlayPosition = 0;// 历史播放位置

	// 网络变化重新播放标志:0:缺省,1:网络已经断开，2:正在网络切换后重播,3:网络切换重播后
	private int netChangedReplayState = PlayerConstants.ORDINARY_PLAY;
	/**
	 * Position captured just before a network reload; onPrepared seeks back to it.
	 */
	private int saveLastPositon = 0;// 网络切换时保存的播放位置
	/**
	 * Defaults to STARTED, so a network reload resumes playback unless the sound was PAUSED when
	 * the position was saved.
	 */
	private int saveLastPlayerStatus = PlayerConstants.STARTED;// 保存切换网络时的状态
	/**
	 * Target of the most recent seek; the progress task seeks back here if the reported position
	 * runs past the duration.
	 */
	private int lastSeekPosition = 0;// 最后一次拖拽播放的位置

	/** 音频焦点监听回调 */
	private OnAudioFocusChangeListener pafcl = new OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only a permanent loss is handled, and it only abandons focus; playback is not
			// paused. Transient losses and gains fall to default and are ignored.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				if (null != audioManager) {
					audioManager.abandonAudioFocus(pafcl);
				}
				break;
			default:
				break;
			}
		}
	};

	/** 播放进度更新 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Once release has nulled the player, the task returns without rescheduling, so the
			// loop ends.
			if (mediaplayer == null) {
				return;
			}

			// Returns 0 while PREPARING, so a tick during a reload reports the start.
			int currentPosition = getCurrentPosition();
			int maxPosition = mediaplayer.getDuration();
			// Aims the next tick about 50 ms past the next whole second; for example, position
			// 3400 gives 1000 + 50 - 400 = 650 ms, so the next run lands near 4050.
			long delayTime = 1000 + (50 - currentPosition % 1000);

			// Progress is reported only while actually playing. The network check runs on every
			// valid tick, even when paused.
			if (currentPosition <= maxPosition) {
				// 播放进度
				if (mediaplayer.isPlaying()) {
					updateOnPlayProgressUpdate(currentPosition, maxPosition);
				}
				// 网络断开提示
				makeNotificationAtNetworkChanged();
			} else {
				// A position beyond the duration is treated as invalid: playback is moved back to
				// the last seek target and checked again after a flat second.
				seekTo(lastSeekPosition);
				delayTime = 1000;
			}

			// The task reschedules itself every time; only stopUpdateProgress or a null player
			// ends the loop.
			mUiHandler.postDelayed(mUpdateTimeTask, delayTime);
		}
	};

	// 播放器状态监听器
	public List<OnPlayerStatusUpdateListener> mPlayerStatusUpdateListenerList = new ArrayList<TingMediaPlayer.OnPlayerStatusUpdateListener>();

	/** 接收广播 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The "state" extra is 1 for a plugged headset. Any other value, including a missing
			// extra (default 0), is handled as an unplug and pauses only if currently playing.
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// 耳机插拔
				int state = intent.getIntExtra("state", 0);
				if (state != 1 && mediaplayer != null && mediaplayer.isPlaying()) {
					// 耳机拔出
					try {
						// pause can throw from MediaPlayer.pause when the tracked state and the
						// real player disagree; the exception is swallowed so the receiver keeps
						// working.
						pause();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 网络变化
				connectivityManager = (ConnectivityManager) appContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A null or unavailable network falls to the else branch, which marks the state as
				// disconnected.
				netInfo = connectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					// 网络正常连接
					Logger.d("NetTypeChanged", "当前网络名称：" + netInfo.getTypeName());
					// Replay only runs when the sound was not fully buffered and the network had
					// been marked as disconnected (NETWORK_DISCONNECTED). A fully buffered sound keeps playing
					// without a reload.
					if (bufferingPercent < 100
							&& PlayerConstants.NETWORK_DISCONNECTED == netChangedReplayState) {
						// 判断是否断网
						if (mediaplayer != null) {
							// NetworkUtils.getNetType classifies the active network; the prompt
							// code treats -1 as no network and 0 as mobile.
							int netType = NetworkUtils.getNetType(appContext);
							// The reload only happens on network type 1. On other types the state
							// stays NETWORK_DISCONNECTED, and the progress task decides whether to prompt.
							if (netType == 1) {
								// The status and position are saved before replay() so that
								// onPrepared and onSeekComplete can restore them. NETWORK_RECONNECTED_TO_REPLAY makes
								// onPrepared seek to saveLastPositon instead of the history
								// position.
								saveLastPlayerStatus = mediaPlayerState;
								// Read before replay resets the player, because after reset the
								// position is no longer the playback point.
								saveLastPositon = getCurrentPosition();
								netChangedReplayState = PlayerConstants.NETWORK_RECONNECTED_TO_REPLAY;
								replay();
							}
						}
					}
				} else {
					// 网络断开
					netChangedReplayState = PlayerConstants.NETWORK_DISCONNECTED;
				}
			} else if (action.equals(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE)) {
				// 通知栏中的按钮事件
				if (mediaPlayerState == PlayerConstants.PAUSED) {
					// 暂停中
					start();
				} else if (mediaPlayerState == PlayerConstants.STARTED) {
					// 正在播放
					pause();
				} else if (mediaPlayerState == PlayerConstants.PLAYBACK_COMPLETED) {
					// 播放结束
					replay();
				}
			} else if (action.equals(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT)) {
				// Next is honoured only while the notification exists. It passes true to playNext,
				// whereas natural completion in onCompletion passes false.
				if (notification != null) {
					LocalMediaService instance = LocalMediaService
							.getInstance();
					if (instance != null) {
						instance.playNext(true);
					}
				}
			}
		}
	};

	/** 监听电话状态 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) { // 更改电话状态
			// Ringing and off-hook both pause and set telPauseFlag; idle resumes only when that
			// flag shows the pause came from a call.
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			// A user pause is left alone, because telPauseFlag stays false. The flag is cleared
			// even when start returns -1 for a state it does not accept; it survives only if start
			// throws.
			case TelephonyManager.CALL_STATE_IDLE:
				// 空闲模式（开机解锁后的模式，电话挂断后的模式）
				if (mediaplayer != null && !mediaplayer.isPlaying()
						&& telPauseFlag) {
					try {
						start();
						telPauseFlag = false;
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// 振铃状态
				if (mediaplayer != null && mediaplayer.isPlaying()) {
					// telPauseFlag is set only when something was actually playing, so idle later
					// resumes only that playback.
					pause();
					telPauseFlag = true;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK: // 拨打电话（拨打电话后的模式，拨打通话中的模式）
				if (mediaplayer != null && mediaplayer.isPlaying()) {
					// Covers an outgoing call, or an incoming call answered without a ringing
					// pause already having set the flag.
					pause();
					telPauseFlag = true;
				}
				break;
			}
		}
	};

	/** 私有化构造函数，保证单例模式 */
	private TingMediaPlayer(Context context) {

		// The context is stored as passed.
		appContext = context;
		mediaplayer = new MediaPlayer();

		// Callbacks and the proxy are set up before the receivers and phone listener, so an early
		// event finds a configured player.
		setupMediaPlayer();

		initListener();

	}

	// ************************************************************** //
	// ********************公共方法************************* //
	// **************************************************************//
	/** 获取对象实例 */
	public final static TingMediaPlayer getTingMediaPlayer(Context context) {
		// Double-checked locking on the volatile field: the lock is taken only while no instance
		// exists.
		if (tingMediaPlayer == null) {
			synchronized (INSTANCE_LOCK) {
				if (tingMediaPlayer == null) {
					tingMediaPlayer = new TingMediaPlayer(context);
				}
			}
		}

		return tingMediaPlayer;
	}

	/** 配置音频参数 */
	private final void setupMediaPlayer() {
		if (mediaplayer != null) {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // 音乐播放
			mediaplayer.setOnCompletionListener(this);// 播放事件结束
			mediaplayer.setOnPreparedListener(this);// 音频加载完成
			mediaplayer.setOnBufferingUpdateListener(this);// 缓冲监听
			mediaplayer.setOnSeekCompleteListener(this);// 拖动完毕
			mediaplayer.setOnInfoListener(this);// OnInfo接口
			mediaplayer.setOnErrorListener(this);
			// The proxy is obtained here, so remote loading needs this method to have run first.
			mProxy = StreamProxy.initInstance();
		}
	}

	/** 装载音频路径 */
	public final synchronized void installAudioSource(String path) {
		// Loads with no history position, so onPrepared starts playback directly.
		installAudioSource(path, 0);
	}

	/** 装载音频路径 */
	public final synchronized void installAudioSource(String path,
			int startPositionCount) {

		if (mediaplayer != null) {
			// Clears network-replay flags, the buffering percent and the seek target, and stops
			// the progress task, so nothing from the previous sound leaks into this one.
			resetStatus();
			// The history position is stored in milliseconds and applied only when the history
			// switch, which defaults to on, is enabled. A value left unused by an earlier source is
			// cleared first, so it does not carry over.
			startPlayPosition = 0;
			if (startPositionCount > 0
					&& SharedPreferencesUtil.getInstance(appContext).getBoolean(
							"historySwitch", true)) {
				// Converts seconds to milliseconds; for example, startPositionCount 75 gives 75000
				// ms, which onPrepared applies only if it is below the duration.
				startPlayPosition = startPositionCount * 1000;
			}
			// Reset returns the player to idle from any state, which makes the following
			// setDataSource legal.
			mediaplayer.reset();// 重置Mediaplayer
			mediaPlayerState = PlayerConstants.IDLE;

			String mediaPath = path;
			try {
				// Any path containing "http" counts as remote. Without external memory or on API
				// below 9, the URL is played directly instead of through the proxy.
				if (path.contains("http")) {
					if (MemorySpaceUtil.isExternalMemoryAvailable()) {
						if (android.os.Build.VERSION.SDK_INT >= 9) {
							mediaPath = mProxy.createUri(path, null).toString();
						}
					}
				}

				// 装载地址，启动异步提取，prepared后从准备好的状态调用start()进入：Started状态
				if (PlayTools.isLocalAudioSource(mediaPath)) {
					// Local files are handed over as a file descriptor; other paths are passed as
					// strings.
					FileInputStream fs = new FileInputStream(mediaPath);
					mediaplayer.setDataSource(fs.getFD());
				} else {
					mediaplayer.setDataSource(mediaPath);
				}

				// INITIALIZED is only transient: the state moves to PREPARING right after
				// prepareAsync, and onPrepared advances it.
				mediaPlayerState = PlayerConstants.INITIALIZED;
				mediaplayer.prepareAsync();// 异步缓冲内容
				mediaPlayerState = PlayerConstants.PREPARING;

			} catch (IllegalArgumentException e) {
				// On these failures the state stays wherever it got to (IDLE or INITIALIZED), so
				// start, pause and seekTo return -1 until a new source loads.
				e.printStackTrace();
			} catch (IllegalStateException e) {
				// An illegal-state failure is retried by reloading the playlist's current source.
				// The exception is rethrown only if that reload also fails.
				if (!replay()) {
					throw e;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 更新通知栏
			updateNotifyNextButton();
		}
	}

	/** 当音频加载失败的时候重新装载音频 */
	private final synchronized int reinstallAudioSource() {
		// Returns 0 after a successful prepareAsync, and -1 when there is no player, the current
		// source is blank, or loading throws.
		int result = 0;
		// Reloads the playlist manager's current source, not the last path passed to
		// installAudioSource. It does not call resetStatus, so the network-replay state and saved
		// position survive into onPrepared.
		String curPlaySrc = PlayListControl.getPlayListManager().curPlaySrc;
		if (mediaplayer == null || Utilities.isBlank(curPlaySrc)) {
			result = -1;
		} else {
			mediaplayer.reset();// 重置Mediaplayer
			mediaPlayerState = PlayerConstants.IDLE;

			// Unlike installAudioSource, every path here goes through setDataSource(String); there
			// is no file-descriptor branch for local files.
			String mPath = curPlaySrc;
			try {
				if (curPlaySrc.contains("http")) {
					if (MemorySpaceUtil.isExternalMemoryAvailable()) {
						if (android.os.Build.VERSION.SDK_INT >= 9) {
							mPath = mProxy.createUri(curPlaySrc, null)
									.toString();
						}
					}
				}

				// 装载地址，启动异步提取，prepared后从准备好的状态调用start()进入：Started状态
				mediaplayer.setDataSource(mPath);
				mediaPlayerState = PlayerConstants.INITIALIZED;
				mediaplayer.prepareAsync();// 异步缓冲内容
				mediaPlayerState = PlayerConstants.PREPARING;

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				result = -1;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				result = -1;
			} catch (IOException e) {
				e.printStackTrace();
				result = -1;
			}
		}

		return result;
	}

	/** 初始化事件监听 */
	private void initListener() {
		// Without a context nothing is registered, and removeListener then skips unregistering
		// too.
		if (appContext != null) {
			audioManager = (AudioManager) appContext
					.getSystemService(Context.AUDIO_SERVICE);
			telephonyManager = (TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Call-state events drive mPhoneStateListener for the lifetime of the instance.
			telephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);

			// 注册监听事件
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE);
			filter.addAction(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT);
			// The notification actions are delivered through this receiver by the PendingIntents
			// built in returnPendingIntentByTag.
			appContext.registerReceiver(mBroadcastReceiver, filter);
		}
	}

	/** 取消监听事件 */
	private void removeListener() {
		if (appContext != null) {
			// Undoes both registrations from initListener; release calls it once, while clearing
			// the singleton.
			appContext.unregisterReceiver(mBroadcastReceiver);
			telephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	/*********** 播放器接口实现 *************/

	// 播放结束
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Locked on the instance like start and pause. A completion is acted on only from STARTED,
		// so completions after a failed reload or a stop do not advance the playlist.
		synchronized (TingMediaPlayer.this) {
			if (mediaPlayerState == PlayerConstants.STARTED) {
				mediaPlayerState = PlayerConstants.PLAYBACK_COMPLETED;
				stopUpdateProgress();

				LocalMediaService instance = LocalMediaService.getInstance();
				if (instance != null) {
					instance.playNext(false);
				}
			}
		}

	}

	// 音频准备完毕
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Always marks PREPARED first so getDuration and seekTo below accept the call.
		mediaPlayerState = PlayerConstants.PREPARED;
		// Whether the source is local is judged from the playlist's current source; local files
		// never get buffering callbacks.
		if (Utilities
				.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& !PlayListControl.getPlayListManager().curPlaySrc
						.contains("http")) {
			// 本地地址不会有缓冲通知
			bufferingPercent = 100;
			updateOnBufferUpdated(bufferingPercent);
		}

		// 音频已准备好
		updateOnSoundPrepared(getDuration());
		// Netchange replay flow: NETWORK_RECONNECTED_TO_REPLAY means reloading after a network
		// switch. onPrepared moves it to NETWORK_RECONNECTED_PREPARED and seeks, and
		// onSeekComplete resumes or stays paused, then resets it to ORDINARY_PLAY.
		if (netChangedReplayState == PlayerConstants.NETWORK_RECONNECTED_TO_REPLAY) {
			// Moving to NETWORK_RECONNECTED_PREPARED tells onSeekComplete that this seek ends a
			// network reload.
			netChangedReplayState = PlayerConstants.NETWORK_RECONNECTED_PREPARED;
			seekTo(saveLastPositon);
		} else {
			// The history position is used only when it falls strictly inside the duration; for
			// example, 75000 with a duration of 300000 seeks, while 300000 or more starts from the
			// beginning. It is cleared so a later prepare does not reuse it.
			if (startPlayPosition > 0
					&& startPlayPosition < this.getDuration()) {
				seekTo(startPlayPosition);
				startPlayPosition = 0;
			} else {
				start();
			}
		}

	}

	/** 更新缓冲百分比 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// 切换网络后暂停重播时不进行百分比处理
		if ((PlayerConstants.ORDINARY_PLAY == netChangedReplayState)
				&& (percent != bufferingPercent) && (percent <= 100)
				&& (percent >= 0)) {
			// Updates are taken only in ordinary play, only when the value changes, and only
			// within 0 to 100. Values arriving during a network reload or disconnection are
			// ignored.
			this.bufferingPercent = percent;
			updateOnBufferUpdated(bufferingPercent);
		}
	}

	/** 播放定位完成 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// After a network-switch reload, playback resumes only if the sound was not paused
		// when the switch happened. Every other seek completion always starts playback.
		if (netChangedReplayState == PlayerConstants.NETWORK_RECONNECTED_PREPARED) {
			// start itself runs on every seek completion except this network case, so a user seek
			// while paused resumes playback.
			if (saveLastPlayerStatus != PlayerConstants.PAUSED) {
				start();
			}
			netChangedReplayState = PlayerConstants.ORDINARY_PLAY;
		} else {
			start();
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Only MEDIA_INFO_BUFFERING_START reports true. Every other info code, including unrelated
		// ones, reports false to listeners. Returning true marks the info as handled.
		Logger.log("SUPER", "onInfo, what=" + what + ", extra=" + extra);
		boolean buffing = false;
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			buffing = true;
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			buffing = false;
			break;
		default:
			buffing = false;
			break;
		}
		updateOnPlayerBuffering(buffing);
		return true;
	}

	// 播放错误事件
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled. Returning false makes MediaPlayer call
		// onCompletion, which advances the playlist only if the tracked state is still STARTED.
		boolean result = false;
		Logger.log("SUPER", "onError, what=" + what + ", extra=" + extra);

		switch (netChangedReplayState) {
		case PlayerConstants.ORDINARY_PLAY:// 缺省
			// In ordinary play an error triggers one reload of the current source. If that fails,
			// false is returned.
			result = replay();
			break;
		case PlayerConstants.NETWORK_DISCONNECTED:// 网络中断后的重播尝试
			// While disconnected, errors are swallowed; the connectivity receiver performs the
			// reload once the network returns.
			result = true;
			break;
		case PlayerConstants.NETWORK_RECONNECTED_TO_REPLAY:// 网络切换后
		case PlayerConstants.NETWORK_RECONNECTED_PREPARED:
			result = true;// 错误抛弃
			break;
		default:
			break;
		}

		return result;
	}

	/** 开始播放 */
	public final synchronized int start() {
		// Returns 0 when playback was started and -1 in any other tracked state, such as IDLE,
		// PREPARING or STOPPED. Calling it again while STARTED re-sends the events, restarts the
		// progress timer and re-requests focus.
		int result = -1;
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case PlayerConstants.PREPARED:
			case PlayerConstants.STARTED:
			case PlayerConstants.PAUSED:
			case PlayerConstants.PLAYBACK_COMPLETED:
				mediaplayer.start();
				// The state is set before listeners are told, so any callback that reads
				// mediaPlayerState sees STARTED.
				mediaPlayerState = PlayerConstants.STARTED;
				updateOnPlayStarted();
				startUpdateProgress();
				if (audioManager != null) {
					audioManager.requestAudioFocus(pafcl,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
				}

				updateNoification(PlayerConstants.STARTED);
				// 开始通知栏播放控制
				createNotificationPlayerController();
				result = 0;
				break;
			}
		}
		return result;
	}

	/** 暂停播放 */
	public final synchronized int pause() {
		// Returns 0 in STARTED or PAUSED, otherwise -1. The progress task keeps running while
		// paused, but it reports progress only when isPlaying is true.
		int result = -1;
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case PlayerConstants.STARTED:
			case PlayerConstants.PAUSED:
				mediaplayer.pause();
				mediaPlayerState = PlayerConstants.PAUSED;
				updateOnPlayPaused();
				if (audioManager != null) {
					audioManager.abandonAudioFocus(pafcl);
				}

				updateNoification(PlayerConstants.PAUSED);
				result = 0;
				break;
			}

		}
		return result;
	}

	/** 停止播放 */
	public final synchronized int stop() {
		// After stop, start refuses until a new source is installed, because STOPPED is not in
		// start's accepted states. The playlist manager is stopped as well. The progress task is
		// not removed here.
		int result = -1;
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case PlayerConstants.PREPARED:
			case PlayerConstants.STARTED:
			case PlayerConstants.PAUSED:
			case PlayerConstants.STOPPED:
			case PlayerConstants.PLAYBACK_COMPLETED:
				mediaplayer.stop();
				mediaPlayerState = PlayerConstants.STOPPED;
				PlayListControl.getPlayListManager().stop();

				// 停止通知栏播放控制
				updateNoification(PlayerConstants.STOPPED);
				result = 0;
				break;
			}
		}
		return result;
	}

	/** 调节音乐进度 */
	public final synchronized int seekTo(int msec) {
		// Returns -1 outside PREPARED, STARTED and PAUSED. onSeekComplete later starts playback,
		// so the notification shows the play icon only until start switches it.
		int result = -1;
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case PlayerConstants.PREPARED:
			case PlayerConstants.STARTED:
			case PlayerConstants.PAUSED:
				mediaplayer.seekTo(msec);
				lastSeekPosition = msec;
				updateNoification(PlayerConstants.PAUSED);
				result = 0;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns -1 when progress lies outside 0 to maxProgress, or when the tracked state does not
	 * allow seeking.
	 */
	public final synchronized int seekToProgress(int progress, int maxProgress) {
		int result = -1;
		if (progress < 0 || progress > maxProgress) {
			result = -1;
		} else {
			if (mediaplayer != null) {
				switch (mediaPlayerState) {
				case PlayerConstants.PREPARED:
				case PlayerConstants.STARTED:
				case PlayerConstants.PAUSED:
					// The long cast keeps the product from overflowing int; for example, duration
					// 300000 with progress 25 of 100 gives 300000 × 25 / 100 = 75000 ms.
					int toSec = (int) (mediaplayer.getDuration() * (long) progress / maxProgress);
					mediaplayer.seekTo(toSec);
					lastSeekPosition = toSec;
					updateNoification(PlayerConstants.PAUSED);
					result = 0;
					break;
				}
			}

		}
		return result;
	}

	/** 获取总时长 */
	public final int getDuration() {
		// Reports 0 in IDLE, INITIALIZED, PREPARING, STOPPED and RELEASED.
		int duration = 0;
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case PlayerConstants.PREPARED:
			case PlayerConstants.STARTED:
			case PlayerConstants.PAUSED:
			case PlayerConstants.PLAYBACK_COMPLETED:
				duration = mediaplayer.getDuration();
				break;
			}
		}
		return duration;
	}

	/** 获取当前播放时间 */
	public final int getCurrentPosition() {
		// Out of the states listed in the class comment, only PREPARING and RELEASED yield 0 here.
		int positon = 0;
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			// PREPARING is excluded, because the position is not readable until the
			// source has been prepared. Negative positions are reported as 0.
			case PlayerConstants.IDLE:
			case PlayerConstants.INITIALIZED:
			case PlayerConstants.PREPARED:
			case PlayerConstants.STARTED:
			case PlayerConstants.PAUSED:
			case PlayerConstants.STOPPED:
			case PlayerConstants.PLAYBACK_COMPLETED:
				positon = mediaplayer.getCurrentPosition();
				break;
			}
		}
		return positon >= 0 ? positon : 0;
	}

	/** 播放状态 */
	public final synchronized boolean isPlaying() {
		// Asks the MediaPlayer directly instead of the tracked state.
		return mediaplayer == null ? false : mediaplayer.isPlaying();
	}

	/** 重播（错误抛弃或stop后的播放） */
	private final boolean replay() {
		// Turns reinstallAudioSource's 0 or -1 into true or false.
		return reinstallAudioSource() == 0 ? true : false;
	}

	/** 释放 */
	public final synchronized void release() {

		// The singleton is cleared first, so the next getTingMediaPlayer call builds a new
		// instance with its own player and registrations.
		synchronized (INSTANCE_LOCK) {
			if (tingMediaPlayer != null) {
				removeListener();
				tingMediaPlayer = null;
			}
		}

		if (mediaplayer != null) {
			try {
				// stop also stops the playlist manager. If stop throws, the catch returns, but
				// finally still releases the player and marks it RELEASED.
				stop();
			} catch (IllegalStateException e) {
				// 如果在Release的时候，出现状态异常（Mediaplayer在播放，传入视频格式非法等）则异常退出
				return;
			} finally {
				mediaplayer.release();
				mediaPlayerState = PlayerConstants.RELEASED;
				mediaplayer = null;
			}
		}
	}

	/** 初始化状态 */
	private void resetStatus() {
		// Puts every per-sound flag back to its default and cancels the progress task;
		// installAudioSource calls it before loading a new source.
		telPauseFlag = false;
		bufferingPercent = 0;
		netChangedReplayState = PlayerConstants.ORDINARY_PLAY;
		saveLastPositon = 0;
		saveLastPlayerStatus = PlayerConstants.STARTED;
		lastSeekPosition = 0;
		stopUpdateProgress();
	}

	/** 开启更新进度条 */
	private void startUpdateProgress() {
		// Removing any pending copy first keeps at most one progress task queued on the handler.
		stopUpdateProgress();
		mUiHandler.postDelayed(mUpdateTimeTask, 1000);
	}

	/** 停止更新进度条 */
	private void stopUpdateProgress() {
		// Removes only pending runs; a run already executing will not post again only if this
		// happens after it reschedules.
		mUiHandler.removeCallbacks(mUpdateTimeTask);
	}

	/** 网络切换提示 */
	private void makeNotificationAtNetworkChanged() {
		// Applies only to remote sources that are playing while the network is marked
		// disconnected.
		String curPlaySrc = PlayListControl.getPlayListManager().curPlaySrc;
		if ((curPlaySrc != null) && curPlaySrc.contains("http")) {
			// The buffered end is bufferingPercent × duration / 100; for example, 40% of 300000 ms
			// is 120000, so at position 116000 the 4000 ms left is within 5000 and playback
			// pauses.
			if ((mediaplayer != null) && mediaplayer.isPlaying()
					&& (netChangedReplayState == PlayerConstants.NETWORK_DISCONNECTED)) {
				// 如果断网，播放处于加载状态时，未加载的量不足5秒钟，停止播放并通知
				if ((bufferingPercent > 0)
						&& ((long) bufferingPercent * getDuration() / 100 - getCurrentPosition()) <= 5000) {
					// 发通知
					pause();

					// 前台操作
					if (appContext != null) {
						// With an activity on top, a dialog is shown on its UI thread alongside
						// the notification; otherwise only the notification is posted.
						if (MyApplication.mTopActivity != null) {
							MyApplication.mTopActivity
									.runOnUiThread(new Runnable() {
										public void run() {
											int netType = NetworkUtils
													.getNetType(appContext);
											// With no network the dialog only informs; playback
											// stays paused until the connectivity receiver reloads
											// it.
											if (netType == -1) {// 无网络
												ToolUtil.makePlayNotification(
														appContext,
														"喜马拉雅",
														"温馨提示",
														"没有可用网络, 请连接网络再继续播放");
												AlertDialog.Builder dialog = new AlertDialog.Builder(
														MyApplication.mTopActivity);
												dialog.setTitle("温馨提示")
														.setMessage(
																"没有可用网络, 请连接网络再继续播放")
														.setPositiveButton(
																"好的",
																new OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.dismiss();

																	}
																});
												dialog.create().show();
											} else if (netType == 0) {// 移动网络
												ToolUtil.makePlayNotification(
														appContext,
														"喜马拉雅",
														"温馨提示",
														"喜马拉雅将要使用你的移动流量播放声音,要继续吗？");
												AlertDialog.Builder dialog = new AlertDialog.Builder(
														MyApplication.mTopActivity);
												dialog.setTitle("温馨提示")
														.setMessage(
																"喜马拉雅将要使用你的移动流量播放声音,要继续吗？")
														.setPositiveButton(
																"继续播放",
																new OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Follows the same path as a reconnect on network
																		// type 1. Saving STARTED makes onSeekComplete resume
																		// playback after the reload seeks back to the saved
																		// position.
																		saveLastPlayerStatus = PlayerConstants.STARTED;
																		saveLastPositon = getCurrentPosition();
																		netChangedReplayState = PlayerConstants.NETWORK_RECONNECTED_TO_REPLAY;
																		replay();
																		dialog.dismiss();
																	}
																})
														.setNegativeButton(
																"不用播放", new OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.dismiss();
																		// Declining stops the service's play task instead of
																		// leaving the sound paused.
																		LocalMediaService instance = LocalMediaService
																				.getInstance();
																		if (instance != null) {
																			instance.stopPlayTask();
																		}
																	}
																});
												dialog.create().show();
											}
										}
									});
						} else {
							// Without a foreground activity the user gets a notification but no
							// choice, and playback stays paused.
							int netType = NetworkUtils.getNetType(appContext);
							if (netType == -1) {// 无网络
								ToolUtil.makePlayNotification(appContext,
										"喜马拉雅", "温馨提示", "没有可用网络, 请连接网络再继续播放");
							} else if (netType == 0) {// 移动网络
								ToolUtil.makePlayNotification(appContext,
										"喜马拉雅", "温馨提示",
										"喜马拉雅将要使用你的移动流量播放声音,要继续吗？");
							}
						}
					}
				}
			}
		}
	}

	/** 通过标记返回RemoteView按钮 */
	private PendingIntent returnPendingIntentByTag(String intentName) {
		// 通知栏控制按钮的点击事件
		PendingIntent pendingIntent = null;

		// Every action becomes a broadcast PendingIntent with request code 0 and
		// FLAG_UPDATE_CURRENT. Unknown tags fall back to DO_NOTHING, an action that initListener
		// does not register, so a click on it has no effect.
		if (intentName.equals(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE)) {
			Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE);
			pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (intentName.equals(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT)) {
			Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT);
			pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (intentName
				.equals(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING)) {
			Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING);
			pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING);
			pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	/** 创建Notification通知 */
	@SuppressWarnings("deprecation")
	private void createNotificationPlayerController() {
		// Needs the service instance for startForeground and a current sound for the title;
		// without either, no notification is built.
		LocalMediaService instance = LocalMediaService.getInstance();
		if (instance != null) {
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			List<SoundInfo> lstPlayList = PlayListControl.getPlayListManager().playlist;

			SoundInfo sound = PlayListControl.getPlayListManager().getCurSound();
			if (sound == null) {
				return;
			}

			// From API 14 the layout carries nickname, next and play/pause controls; the older
			// layout shows only the title.
			if (currentapiVersion >= 14) {
				if (notification == null) {
					notification = new Notification();
					notification.icon = R.drawable.ic_launcher;
					notification.tickerText = "喜马拉雅";
					notification.when = System.currentTimeMillis();
					Intent intent = new Intent(appContext, PlayerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					notification.contentView = new RemoteViews(
							appContext.getPackageName(),
							R.layout.notify_show_playmusic);

					// 名称
					notification.contentView.setTextViewText(
							R.id.txt_notifyMusicName, sound.title);
					notification.contentView.setTextViewText(
							R.id.txt_notifyNickName, sound.nickname);

					// 是否切换有效
					if (lstPlayList != null && lstPlayList.size() > 0) {
						int index = PlayListControl.getPlayListManager().curIndex;
						if (index != (lstPlayList.size() - 1)
								&& lstPlayList.size() != 1) {
							notification.contentView.setImageViewResource(
									R.id.img_notifyNext,
									R.drawable.notify_next_xml);
							notification.contentView.setOnClickPendingIntent(
									R.id.img_notifyNext,
									returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT));

						} else {
							notification.contentView.setImageViewResource(
									R.id.img_notifyNext,
									R.drawable.notify_disnext_normal);
							notification.contentView.setOnClickPendingIntent(
									R.id.img_notifyNext,
									returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING));

						}

					}

					// 播放/暂停
					notification.contentView.setOnClickPendingIntent(
							R.id.img_notifyPlayOrPause,
							returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE));

					PendingIntent contentIntent = PendingIntent.getActivity(
							appContext, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = contentIntent;
					// Id 3 is shared with every notify and cancel call, so all updates replace
					// this one foreground notification.
					instance.startForeground(3, notification);
				}
			} else {
				if (notification == null) {
					notification = new Notification();
					notification.icon = R.drawable.ic_launcher;
					notification.tickerText = "喜马拉雅";
					notification.when = System.currentTimeMillis();
					Intent intent = new Intent(appContext, PlayerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					notification.contentView = new RemoteViews(
							appContext.getPackageName(),
							R.layout.notify_show_playmusic_under_14);

					// 名称
					notification.contentView.setTextViewText(
							R.id.txt_notifyMusicName, sound.title);

					PendingIntent contentIntent = PendingIntent.getActivity(
							appContext, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = contentIntent;
					instance.startForeground(3, notification);
				} else {
					// Below API 14 an existing notification only has its title refreshed here.
					NotificationManager notificationManager = (NotificationManager) appContext
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notification.contentView.setTextViewText(
							R.id.txt_notifyMusicName, sound.title);
					notificationManager.notify(3, notification);
				}
			}
		}

	}

	/** 更新通知里的下一首 */
	private void updateNotifyNextButton() {

		// Runs after each source load to refresh the title, nickname and next button of an
		// existing notification; it does nothing before the first start has built one.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// 获取通知管理器
		if (notification != null && appContext != null) {
			NotificationManager notificationManager = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			PlayListControl playListManager = PlayListControl
					.getPlayListManager();
			SoundInfo sound = playListManager.getCurSound();
			if (sound == null) {
				return;
			}

			if (currentapiVersion >= 14) {
				// 名称
				notification.contentView.setTextViewText(
						R.id.txt_notifyMusicName, sound.title);
				notification.contentView.setTextViewText(
						R.id.txt_notifyNickName, sound.nickname);

				// 是否切换有效
				if (playListManager.curIndex >= 0
						&& playListManager.playlist != null
						&& (playListManager.curIndex == (playListManager.playlist
								.size() - 1))) {
					notification.contentView
							.setImageViewResource(R.id.img_notifyNext,
									R.drawable.notify_disnext_normal);

					notification.contentView.setOnClickPendingIntent(
							R.id.img_notifyNext,
							returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING));
				} else {
					notification.contentView.setImageViewResource(
							R.id.img_notifyNext, R.drawable.notify_next_xml);

					notification.contentView.setOnClickPendingIntent(
							R.id.img_notifyNext,
							returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT));

				}
			} else {
				// 名称
				notification.contentView.setTextViewText(
						R.id.txt_notifyMusicName, sound.title);
			}
			// Re-posting under id 3 replaces the shown notification with the updated views.
			notificationManager.notify(3, notification);
		}

	}

	/** 更新通知 */
	private void updateNoification(int mediaPlayerState) {
		// 获取通知管理器
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Notifications built below API 14 have no play/pause button, so there is nothing to
		// update. The parameter shadows the field of the same name.
		if (currentapiVersion >= 14 && notification != null) {
			NotificationManager notificationManager = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			switch (mediaPlayerState) {
			case PlayerConstants.STARTED:
				notification.contentView
						.setImageViewResource(R.id.img_notifyPlayOrPause,
								R.drawable.notify_pause_xml);
				break;
			case PlayerConstants.PAUSED:
			case PlayerConstants.STOPPED:
				notification.contentView
						.setImageViewResource(R.id.img_notifyPlayOrPause,
								R.drawable.notify_play_xml);
				break;
			}
			notificationManager.notify(3, notification);
		}
	}

	/** 移除通知 */
	public void removeNotifications() {
		// Cancels id 3 and drops the object, so the next start rebuilds the notification and calls
		// startForeground again.
		if (notification != null) {
			NotificationManager mNotificationManager = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(3);
			notification = null;
		}
	}

	// ************************************************************** //
	// ************************回调事件监听*************************** //
	// **************************************************************//
	/** 播放进度更新监听 */
	public static interface OnPlayerStatusUpdateListener {
		/** 音频准备完成 */
		public void onSoundPrepared(int totalTimes);

		/** 播放开始 */
		public void onPlayStarted();

		/** 播放暂停 */
		public void onPlayPaused();

		/** 缓存处理 */
		public void onBufferUpdated(int percent);

		/** 播放进度更新 */
		public void onPlayProgressUpdate(int currentPosition, int totalPosition);

		/** 是否正在缓冲 */
		public void onPlayerBuffering(boolean buffing);
	}

	/** 音频准备完成事件 */
	public void updateOnSoundPrepared(int totalTimes) {
		// Each dispatch helper iterates the public list directly on the calling thread and skips
		// null entries.
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener listener : mPlayerStatusUpdateListenerList) {
				if (listener != null) {
					listener.onSoundPrepared(totalTimes);
				}
			}
		}
	}

	/** 播放开始事件 */
	public void updateOnPlayStarted() {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener listener : mPlayerStatusUpdateListenerList) {
				if (listener != null) {
					listener.onPlayStarted();
				}
			}
		}
		if (appContext != null) {
			// The start and pause events also go out as app-wide broadcasts, so receivers can
			// react without being in the listener list.
			Intent intent = new Intent("subting.action.player.START");
			appContext.sendBroadcast(intent);
		}
	}

	/** 播放暂停事件 */
	public void updateOnPlayPaused() {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener listener : mPlayerStatusUpdateListenerList) {
				if (listener != null) {
					listener.onPlayPaused();
				}
			}
		}
		if (appContext != null) {
			Intent intent = new Intent("subting.action.player.PAUSE");
			appContext.sendBroadcast(intent);
		}
	}

	/** 缓冲更新监听 */
	public void updateOnBufferUpdated(int percent) {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener listener : mPlayerStatusUpdateListenerList) {
				if (listener != null) {
					listener.onBufferUpdated(percent);
				}
			}
		}
	}

	/** 播放进度更新 */
	public void updateOnPlayProgressUpdate(int currentPosition,
			int totalPosition) {
		// Progress is forwarded only when 0 ≤ currentPosition ≤ totalPosition; anything else is
		// dropped silently.
		if (currentPosition >= 0 && totalPosition >= 0
				&& currentPosition <= totalPosition) {
			if (mPlayerStatusUpdateListenerList != null) {
				for (OnPlayerStatusUpdateListener listener : mPlayerStatusUpdateListenerList) {
					if (listener != null) {
						listener.onPlayProgressUpdate(currentPosition,
								totalPosition);
					}
				}
			}
		}
	}

	/**
	 * Carries onInfo's result, which is true only at buffering start.
	 */
	public void updateOnPlayerBuffering(boolean buffing) {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener listener : mPlayerStatusUpdateListenerList) {
				if (listener != null) {
					listener.onPlayerBuffering(buffing);
				}
			}
		}
	}
}
