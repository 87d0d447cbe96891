/*
 * Runs the playback screen. It shows the global play list as pager pages, drives a bound
 * LocalMediaService from the control buttons, and passes the service's status callbacks on to the
 * PlayerFragment of the current page. The PlayListControl manager is shared state: it supplies the
 * current index and the current sound, and onCreate finishes at once when its list is null or
 * empty. onResume binds the service, and button clicks and page swipes reach the player only after
 * onServiceConnected sets mBoundService; finish and onDestroy drop the listeners before unbinding.
 * Full-screen ads are tried on pause, three seconds after each resume and on every fifth prev,
 * next or swipe-driven play. A popup shares the current sound to WeChat or QQ after fetching share
 * content from the server.
 */
package com.ximalaya.subting.android.activity.play;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jalvatia.JalvaTia;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.view.FullScreenAdView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.adapter.PlayerAdapter;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.play.PlayerFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.share.ShareContentModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.viewpager.JazzyViewPager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PlayerActivity extends BaseFragmentActivity implements
		TingMediaPlayer.OnPlayerStatusUpdateListener,LocalMediaService.OnPlayServiceUpdateListener,ViewPager.OnPageChangeListener, AdListener {

	/**
	 * Application context set in onCreate; the preference reads, the download, the HTTP request
	 * and the WeChat thumbnail decoding all use it rather than the activity.
	 */
	private Context mAppContext;
	/**
	 * Holds the delayed play of the last page swipe. Each new selection cancels it and schedules a
	 * fresh one, so only the last swipe within 500 ms starts playback.
	 */
	private Timer delayTimer;

	private TextView topTextView;
	private ImageView backButton;
	private ImageView downloadButton;
	private JazzyViewPager mPager;
	private TextView shareTV;
	private TextView modeTV;
	private Button prevBtn;
	private Button playBtn;
	private Button nextBtn;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected. Every button handler
	 * and onPageSelected checks it, so clicks made before the bind completes do nothing.
	 */
	public LocalMediaService mBoundService = null;
	/**
	 * Set only in onServiceConnected; doUnbindService unbinds only while it is true, then clears
	 * it.
	 */
	private boolean mIsBound = false;
	/**
	 * Display size read once in onCreate and used only for the share popup. For example, 720 by
	 * 1280 gives a popup 720 wide and 1280/3 = 426 high, by integer division.
	 */
	private int width;
	private int height;
	public PlayerAdapter mPlayerAdapter;
	
	/**
	 * Counter for showFullscreenAds, reset to 0 each time it reaches 5.
	 */
	private int countAd=0;

	/**
	 * Stays null unless initAd finds the feature enabled, and onDestroy sets it back to null;
	 * showFullscreenAd and onWindowFocusChanged check it before any ad call.
	 */
	private JalvaTia mPb;
	/**
	 * Returned by the reload-mode call in onWindowFocusChanged; showFullscreenAd needs it non-null
	 * and not shown.
	 */
	FullScreenAdView mFullAdView;
	
	private static final int MSG_SHOW_AD =0;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_SHOW_AD:
					showFullscreenAd();
					break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppContext = this.getApplicationContext();
		// 判断有没有播放内容,如果没有,提示没有播放数据
		if (PlayListControl.getPlayListManager().playlist == null
				|| PlayListControl.getPlayListManager().playlist.size() == 0) {
			// With no play data the activity finishes before any view is inflated or any listener
			// is set.
			showToast("没有播放内容");
			this.finish();
		} else {
			mAppContext = this.getApplicationContext();
			setContentView(R.layout.playernew_layout);
			Display screenDisplay = this.getWindowManager().getDefaultDisplay();
			width = screenDisplay.getWidth();
			height = screenDisplay.getHeight();
			// initUi must run first because initData and initListener use the views it looks up.
			initUi();
			initData();
			initListener();
			initAd();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs each time the window gains focus while ads are set up. The value passed is 2 in
		// portrait and 1 otherwise, and this activity is passed in as the ad listener.
		if(hasFocus&&mPb!=null){
			int orientation=getResources().getConfiguration().orientation;
			int mode=(orientation == Configuration.ORIENTATION_PORTRAIT)?2:1; 
			mFullAdView=mPb.setFullAdReloadMode(mode, this, this, true);
		}
	}

	private void initAd(){
		// The ad instance is created only when the app data model enables it; otherwise mPb stays
		// null and every guarded ad call is skipped.
		if(AppDataModelManage.getInstance().isChaping()){
			mPb=JalvaTia.getInstance();
			try{
				// An IllegalArgumentException from init is shown as a short toast, and mPb still
				// holds the instance.
				mPb.init(this, AppDataModelManage.mJalvaTiaID, "");
			}catch(IllegalArgumentException e){
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
	
	public void showFullscreenAd(){
		
		// Shows an ad only when ads were set up, a view came back on focus and that view is not
		// already on screen.
		if (mPb != null && mFullAdView!=null && !mFullAdView.isShown()) {
			
			mPb.showFullAd(this);
		}
	}

	public void showFullscreenAds(){
		// For example, the fifth call shows the ad and resets the count to 0, so calls 10 and 15
		// show it again.
		countAd++;
		if(countAd==5){
			showFullscreenAd();
			countAd=0;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding happens on every resume; mBoundService is set later, in onServiceConnected.
		doBindService();
		// Moves the pager to the play list index before the service is connected. The early return
		// in onPageSelected keeps this from playing the sound again.
		mPager.setCurrentItem(PlayListControl.getPlayListManager().curIndex);
		// The ad message is handled 3000 ms after each resume.
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_AD, 3*1000);
		updateTopBar();
		updatePlayControlBar();
		updateModeView();
	}

	@Override
	protected void onDestroy() {
		// Uses the singleton directly, so ad teardown runs whether or not initAd set mPb.
		JalvaTia.getInstance().destroyFullAd(this);
		JalvaTia.getInstance().release();
		mPb = null;
		// Also removed here: an activity destroyed without finish, as on rotation, must not stay
		// a listener of the service.
		if (mBoundService != null) {
			mBoundService.removeOnPlayerUpdateListener(this);
			mBoundService.removeOnPlayServiceUpdateListener(this);
		}
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Listeners are removed in finish, not only in onDestroy, so the service stops calling back
		// into this activity as soon as it starts closing.
		if (mBoundService != null) {
			mBoundService.removeOnPlayerUpdateListener(this);
			mBoundService.removeOnPlayServiceUpdateListener(this);
		}
		super.finish();
	}

	/**
	 * 控件初始化
	 */
	private void initUi() {
		// The activity is the page-change listener, so user swipes and programmatic page moves
		// both reach onPageSelected.
		mPager = (JazzyViewPager)findViewById(R.id.player_vp);
		mPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
		mPager.setPageMargin(0);
		mPager.setOnPageChangeListener(this);
		
		topTextView = (TextView) findViewById(R.id.top_tv);
		backButton = (ImageView) findViewById(R.id.back_img);
		downloadButton = (ImageView) findViewById(R.id.next_img);
		modeTV = (TextView)findViewById(R.id.mode_tv);
		shareTV = (TextView)findViewById(R.id.share_tv);
		prevBtn = (Button) findViewById(R.id.preced_btn);
		playBtn = (Button) findViewById(R.id.player_btn);
		nextBtn = (Button) findViewById(R.id.pnext_btn);
		
		// The share entry is shown only when the app runs under one specific package name;
		// otherwise it is hidden and the popup cannot be opened.
		String appPackageName = getPackageName();
		if (appPackageName != null
				&&"com.ting.ximalaya.tingba.android".equals(appPackageName)) {
			shareTV.setVisibility(View.VISIBLE);
		}else {
			shareTV.setVisibility(View.GONE);
		}
	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		// The adapter is built with the pager; getCurrentFragmentInPager later asks it for the
		// fragment at the current item.
		mPlayerAdapter = new PlayerAdapter(getSupportFragmentManager(),mPager);
		mPager.setAdapter(mPlayerAdapter);
	}

	/**
	 * 事件监听初始化
	 */
	private void initListener() {
		modeTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the saved mode (default list) and cycles list, then single, then random,
				// then list. An unknown stored value resets to list. The label changes at once and
				// the new mode is saved under the same key that updateModeView reads.
				int mode =SharedPreferencesUtil.getInstance(mAppContext).getInt("play_mode", PlayerConstants.PLAY_MODE_LIST);
				int newMode=0;
				switch(mode){
					case PlayerConstants.PLAY_MODE_LIST:
						newMode=PlayerConstants.PLAY_MODE_SINGLE;
						modeTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_mode_single_on, 0, 0);
						modeTV.setText(R.string.label_play_mode_single);
						break;
					case PlayerConstants.PLAY_MODE_SINGLE:
						newMode=PlayerConstants.PLAY_MODE_RANDOM;
						modeTV.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_mode_random_on, 0, 0);
						modeTV.setText(R.string.label_play_mode_random);
						break;
					case PlayerConstants.PLAY_MODE_RANDOM:
						newMode=PlayerConstants.PLAY_MODE_LIST;
						modeTV.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_mode_list_on, 0, 0);
						modeTV.setText(R.string.label_play_mode_list);
						break;
					default:
						newMode=PlayerConstants.PLAY_MODE_LIST;
						modeTV.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_mode_list_on, 0, 0);
						modeTV.setText(R.string.label_play_mode_list);
						break;
				}
				SharedPreferencesUtil.getInstance(null).saveInt("play_mode", newMode);
			}
		});
		
		prevBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBoundService != null) {
					// Each prev click also counts toward the fifth-change ad, counted after the
					// service call.
					mBoundService.playPrev(true);
					showFullscreenAds();
				}
			}

		});

		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBoundService != null) {
					// The service's player state decides the button action; any other state is
					// ignored.
					int state = mBoundService.getMediaPlayerState();
					switch (state) {
					case PlayerConstants.IDLE:
					case PlayerConstants.STOPPED:
						mBoundService.doPlay();
						break;
					case PlayerConstants.STARTED:
						mBoundService.pause();
						// Pausing from the button tries an ad here; onPlayPaused tries again, and
						// the isShown check in showFullscreenAd skips the second try once the view
						// is shown.
						showFullscreenAd();
						break;
					case PlayerConstants.PREPARED:
					case PlayerConstants.PAUSED:
						mBoundService.start();
						break;
					case PlayerConstants.FAILED:
						// FAILED is recovered with restart; other states fall through the switch
						// with no action.
						mBoundService.restart();
						break;
					}
				}
			}
		});

		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBoundService != null) {
					// Next counts toward the fifth-change ad before the service is asked to
					// advance.
					showFullscreenAds();
					mBoundService.playNext(true);
				}
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Downloads the sound the play list marks as current, which may differ from the
				// page on screen during a pending swipe delay; nothing happens when there is none.
				SoundInfo currentSound = PlayListControl.getPlayListManager()
						.getCurSound();
				if (currentSound != null) {
					DownloadTask task = new DownloadTask(currentSound);
					DownLoadTools downLoadTools = DownLoadTools.getInstance();
					// The download is queued through the shared DownLoadTools instance, which is
					// released straight after.
					downLoadTools.goDownload(task, mAppContext);
					downLoadTools.release();
				}
			}
		});
		
		shareTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showWXShareWindow();
			}
		});
	}

	/**
	 * 更新顶部栏
	 */
	private void updateTopBar() {
		// The title and download icon are fixed values, set again on each resume.
		topTextView.setText("正在播放");
		downloadButton.setImageResource(R.drawable.next_btn_selector_download);
	}
	
	/**
	 * 更新模式
	 */	
	private void updateModeView(){
		// Uses the same mode-to-label mapping as the mode click handler but only displays the
		// saved value, with an unknown value shown as list.
		int mode =SharedPreferencesUtil.getInstance(mAppContext).getInt("play_mode", PlayerConstants.PLAY_MODE_LIST);
		switch(mode){
			case PlayerConstants.PLAY_MODE_LIST:
				modeTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_mode_list_on, 0, 0);
				modeTV.setText(R.string.label_play_mode_list);
				break;
			case PlayerConstants.PLAY_MODE_SINGLE:
				modeTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_mode_single_on, 0, 0);
				modeTV.setText(R.string.label_play_mode_single);
				break;
			case PlayerConstants.PLAY_MODE_RANDOM:
				modeTV.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_mode_random_on, 0, 0);
				modeTV.setText(R.string.label_play_mode_random);
				break;		
			default:
				modeTV.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bg_mode_list_on, 0, 0);
				modeTV.setText(R.string.label_play_mode_list);
				break;
			
		}
	}

	
	/**
	 * 更新播放PlayPauseSwitch按钮
	 *
	 */
	private void updatePlayPauseSwitchButton(){
		// Only switches the button to the playing image; onPlayPaused sets the stopped image.
		if(this==null||isFinishing()){
			return;
		}
		if (mBoundService != null
				&& mBoundService.getMediaPlayerState() == PlayerConstants.STARTED) {
			playBtn.setBackgroundResource(R.drawable.player_playing_btn_selector);
		}
	}
	
	
	/**
	 * 更新播放控制栏
	 */
	private void updatePlayControlBar() {
		// For example, size 1 at index 0 disables both buttons, and size 3 at index 0 disables
		// only prev. Size 3 at index 2 disables only next, and index 1 enables both.
		int curIndex = PlayListControl.getPlayListManager().curIndex;
		int size = PlayListControl.getPlayListManager().getSize();
		if (0 == curIndex) {
			prevBtn.setEnabled(false);
			prevBtn.setBackgroundResource(R.drawable.bg_preced_end_btn);
			
			if(size == 1){
				nextBtn.setEnabled(false);
				nextBtn.setBackgroundResource(R.drawable.bg_pnext_end_btn);
			}else{
				nextBtn.setEnabled(true);
				nextBtn.setBackgroundResource(R.drawable.pnext_btn_selector);
			}
		} else if (curIndex == size - 1) {
			nextBtn.setEnabled(false);
			nextBtn.setBackgroundResource(R.drawable.bg_pnext_end_btn);
			
			if(size >= 2){
				prevBtn.setEnabled(true);
				prevBtn.setBackgroundResource(R.drawable.preced_btn_selector);
			}
		} else {
			prevBtn.setEnabled(true);
			nextBtn.setEnabled(true);
			prevBtn.setBackgroundResource(R.drawable.preced_btn_selector);
			nextBtn.setBackgroundResource(R.drawable.pnext_btn_selector);
		}
		// The play button is refreshed after the prev and next buttons so it matches the service
		// state.
		updatePlayPauseSwitchButton();
	}

	/**
	 * Registers this activity for both kinds of service callback, marks it as bound and refreshes
	 * the play button, since the service may already be playing.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((LocalMediaService.LocalBinder) service)
					.getService();
			mBoundService.setOnPlayerStatusUpdateListener(PlayerActivity.this);
			mBoundService.setOnPlayServiceUpdateListener(PlayerActivity.this);
			mIsBound = true;
			updatePlayPauseSwitchButton();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clears only the reference; mIsBound stays true, so doUnbindService still unbinds
			// later.
			mBoundService = null;
		}
	};

	private void doBindService() {
		// BIND_AUTO_CREATE starts the service if it is not running; the result arrives in
		// mConnection.
		bindService(new Intent(PlayerActivity.this, LocalMediaService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * get current PlayerFragment displayed in ViewPager
	 * 
	 * @return active PlayerFragment
	 */
	private final PlayerFragment getCurrentFragmentInPager() {
		// Returns the adapter's fragment for the pager's current item. It may be null, so every
		// caller checks it.
		return mPlayerAdapter
				.getFragment(mPager.getCurrentItem());
	}

	/**
	 * Called by the service when playback starts: it sets the playing image unless the activity is
	 * finishing, then forwards the event to the current page.
	 */
	public void onPlayStarted() {
		if(this!=null&&!isFinishing()){
			playBtn.setBackgroundResource(R.drawable.player_playing_btn_selector);
		}
		PlayerFragment currentPlayerFragment = getCurrentFragmentInPager();
		if (currentPlayerFragment != null) {
			currentPlayerFragment.onPlayStarted();
		}
	}

	@Override
	public void onPlayPaused() {
		// The ad is tried before the finishing check, so a pause reported while closing can still
		// request one.
		showFullscreenAd();
		if(this==null||isFinishing()){
			return;
		}
		playBtn.setBackgroundResource(R.drawable.player_stopped_btn_selector);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(final int position) {
		Logger.log("OnPageChangeListener", "onPageSelected===" + position);
		// start to play...
		if (mBoundService != null) {
			// The timer is cancelled before the current-index check, so swiping back to the
			// playing page also drops a pending play.
			if (delayTimer != null) {
				delayTimer.cancel();
			}
			// The page of the sound the service already plays, as when the pager follows a
			// change of sound, is not played or counted again.
			if (position == PlayListControl.getPlayListManager().curIndex) {
				return;
			}
			// Each selection gets a new Timer thread, and the task hops to the UI thread before
			// calling the service. For example, swiping from 2 to 3 to 4 within 500 ms plays only
			// page 4, and that play counts toward the ad.
			delayTimer = new Timer();
			delayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					PlayerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// mBoundService is read when the task runs, not when the swipe
							// happened.
							mBoundService.doPlay(position);
							showFullscreenAds();
						}
					});
				}
			}, 500);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		Logger.log("OnPageChangeListener", "onPageScrollStateChanged===" + arg0);
	}

	@Override
	public void onSoundPrepared(int duration) {
		if(this==null||isFinishing()){
			return;
		}
		PlayerFragment currentFragment = getCurrentFragmentInPager();
		if (currentFragment != null) {
			currentFragment.onSoundPrepared(duration);
		}
	}

	@Override
	public void onBufferUpdated(int percent) {
		if(this==null||isFinishing()){
			return;
		}
		PlayerFragment currentFragment = getCurrentFragmentInPager();
		if (currentFragment != null) {
			currentFragment.onUpdateBufferingProgress(percent);
		}
	}

	@Override
	public void onPlayProgressUpdate(int position, int duration) {
		if(this==null||isFinishing()){
			return;
		}
		PlayerFragment currentFragment = getCurrentFragmentInPager();
		if (currentFragment != null) {
			currentFragment.onUpdatePlayProgress(position, duration);
		}
	}

	@Override
	public void onPlayerBuffering(boolean isBuffering) {
		if(this==null||isFinishing()){
			return;
		}
		PlayerFragment currentFragment = getCurrentFragmentInPager();
		if (currentFragment != null) {
			currentFragment.onBuffering(isBuffering);
		}
	}

	@Override
	public void onSoundChanged(int index) {
		if(this==null||isFinishing()){
			return;
		}
		// A negative index is ignored and leaves the pager and buttons unchanged.
		if(index<0){
			return;
		}
		// A net type of -1 counts as offline. If the current source contains "http", the screen
		// shows a toast and closes; local sources keep playing.
		if(mAppContext!=null&&NetworkUtils.getNetType(mAppContext)==-1){
			if(PlayListControl.getPlayListManager().curPlaySrc.contains("http")){
				CustomToast.showToast(mAppContext, "网络不给力", 1000);
				finish();
			}
		}
		// The pager and control bar follow the index reported by the service.
		mPager.setCurrentItem(index);
		updatePlayControlBar();
	}

	@Override
	public void onSoundInfoChanged(int index, SoundInfo soundInfo) {
	}

	@Override
	public void onPlayCanceled() {
		if(this==null||isFinishing()){
			return;
		}
		// A cancelled play closes the player screen unless it is already finishing.
		finish();
	}


	/**
	 * Every ad listener callback from here to onTouched is empty; the ad view state is read only
	 * through mFullAdView.isShown().
	 */
	@Override
	public void onDismissScreen() {
		
	}

	@Override
	public void onFailedToReceiveAd(PBException e) {
		
	}

	@Override
	public void onPresentScreen() {
		
	}

	@Override
	public void onReceiveAd() {
		
	}

	@Override
	public void onTouched() {
		
	}

	/**
	 * A new instance is created on each QQ share in onClickShareToQQ.
	 */
	private Tencent mTencent;
	GridView shareGridView;
	String[] shareItems = null;

	PopupWindow wxShareWindow;
	/**
	 * 底部分享弹出框
	 */
	private void showWXShareWindow() {
		// The popup is built once and reused; later calls only show it again.
		if(wxShareWindow==null){
			LayoutInflater layoutInflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = layoutInflater.inflate(R.layout.sharewindow_layout, null);
			
			// The popup is full width and a third of the screen high. It is focusable, and outside
			// touches do not close it, so only a grid item or the cancel button dismisses it.
			wxShareWindow = new PopupWindow(v, width, height/3);
			wxShareWindow.setFocusable(true);
			wxShareWindow.setOutsideTouchable(false);
			wxShareWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));

			shareGridView = (GridView) v.findViewById(R.id.playshare_gridview);
			if (shareItems == null) {
				shareItems = getResources().getStringArray(R.array.playshare_items);
			}

			ShareAdapter	shareAdapter = new ShareAdapter(this,shareItems);
			shareGridView.setAdapter(shareAdapter);

			shareGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// The grid position becomes the task parameter: 0 shares to a WeChat chat, 1
					// to the WeChat timeline and 2 to QQ; any other position does nothing.
					switch (position) {
					case 0:
						// 微信（好友）
						new ShareWXToFriends().execute(0);
						wxShareWindow.dismiss();
						break;
					case 1:
						// 微信（朋友圈）
						new ShareWXToFriends().execute(1);
						wxShareWindow.dismiss();
						break;
					case 2:
						// QQ
						new ShareWXToFriends().execute(2);
						wxShareWindow.dismiss();
						break;
					}
				}
			});
			
			Button share_action_04 = (Button) v.findViewById(R.id.share_action_04);
			share_action_04.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					wxShareWindow.dismiss();
				}
			});

		}
		// Shown at the bottom of container_layout each time the share entry is tapped.
		wxShareWindow.showAtLocation((View) findViewById(R.id.container_layout),Gravity.BOTTOM,
				0,0);
	}

	/**
	 * Fetches share content for the current sound off the UI thread. WeChat messages are sent from
	 * doInBackground, while the QQ share runs in onPostExecute on the UI thread.
	 */
	class ShareWXToFriends extends AsyncTask<Object, Void, ShareContentModel>{

		SoundInfo info;
		String thirdpartyNames;
		int buttonIndex = 0;

		@Override
		protected ShareContentModel doInBackground(Object... params) {
			// The sound is read on the background thread and kept in a field so onPostExecute
			// shares the same one.
			info = PlayListControl.getPlayListManager().getCurSound();
			// The parameter must be an Integer button index.
			buttonIndex = (Integer) params[0];

			ShareContentModel model = new ShareContentModel();
			// With no current sound nothing is requested and the model carries ret -1 with a
			// message.
			if (info == null) {
				model.ret = -1;
				model.msg = new StringBuffer("找不到声音信息,请返回列表,进入播放再重试").toString();
			}else {
				// GET request carrying trackId, appid and a tpName chosen by the button index.
				String url = ApiUtil.getApiHost()+"mobile/track/share/content";	
				HashMap<String, String> keyValues = new HashMap<String, String>();
				keyValues.put("trackId", info.trackId+"");
				keyValues.put("appid", AppDataModelManage.getInstance().getId()+"");


				if (buttonIndex == 0) {		//微信
					keyValues.put("tpName", "weixin");
				}else if (buttonIndex == 1) {	//微信朋友圈
					keyValues.put("tpName", "weixinGroup");
				}else if (buttonIndex == 2) {	//腾讯QQ
					keyValues.put("tpName", "qq");
				}			

				String res = new HttpUtil(mAppContext).executeGet(url,keyValues);
				if (res != null) {
					try {
						// When ret is 0 the whole response is parsed into the model; otherwise ret
						// and msg are copied. A parse exception or a null response gives ret -1
						// with its own message.
						com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(res);
						int ret = jsonObject.getIntValue("ret");
						if (ret == 0) {
							model = JSON.parseObject(res, ShareContentModel.class);
						}else {
							model.ret = ret;
							model.msg =jsonObject.getString("msg");
						}						
					} catch (Exception e) {
						model.ret = -1;
						model.msg = "解析数据异常";
					}
				}else {
					model.ret = -1;
					model.msg = "网络连接异常，请检查网络是否连接";
				}

				//调用微信
				if (buttonIndex != 2) {
					// For WeChat targets the send result replaces the server outcome.
					// shareToWeiXin returns false when ret is nonzero, so a server or network
					// error is also reported with the not-installed message.
					if (shareToWeiXin(model, buttonIndex, info)) {
						model.ret = 0;
					}else {
						model.ret = -1;
						model.msg = "分享失败，可能没有安装微信";
					}
				}
			}
			return model;
		}

		@Override
		protected void onPostExecute(ShareContentModel result) {
			// A QQ share starts only on ret 0; a successful WeChat send shows nothing, and any
			// nonzero ret is shown as a long toast.
			if (result != null && result.ret == 0) {		
				
				if (buttonIndex == 2) {			//腾讯QQ		
					onClickShareToQQ(result,info);
				}

			}else {
				Toast.makeText(PlayerActivity.this, result.msg, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}


	/*分享选项GridView的Adapter*/ 
	private class ShareAdapter extends BaseAdapter {  

		private LayoutInflater layoutInflater;
		private String[] items;
		/**
		 * The three icons are decoded once per adapter and chosen by position 0, 1 and 2; higher
		 * positions get no image set in getView.
		 */
		private Bitmap weixinImage;
		private Bitmap weixinGroupImage;
		private Bitmap qqImage;
		public ShareAdapter(Context context,String[] items){
			layoutInflater= LayoutInflater.from(context);
			this.items=items;
			weixinImage =BitmapFactory.decodeResource(getResources(), R.drawable.playshare_weixin);
			weixinGroupImage =BitmapFactory.decodeResource(getResources(), R.drawable.playshare_weixingroup);
			qqImage =BitmapFactory.decodeResource(getResources(), R.drawable.playshare_qq);
		}

		@Override
		public int getCount() { 
			return items.length; 
		} 

		@Override
		public Object getItem(int position) { 
			return items[position]; 
		}

		@Override
		public long getItemId(int position) { 
			return position; 
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			ViewHolder holder;
			// Recycled views keep their ViewHolder in the tag, so the lookups run only on first
			// inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.playshare_gridview_item, null);
				holder.meImageItem = (ImageView) convertView.findViewById(R.id.meimage_item);
				holder.tileItem = (TextView) convertView.findViewById(R.id.tile_item);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tileItem.setText(items[position]);

			switch (position) {
			case 0:
				holder.meImageItem.setImageBitmap(weixinImage);
				break;
			case 1:
				holder.meImageItem.setImageBitmap(weixinGroupImage);
				break;
			case 2:
				holder.meImageItem.setImageBitmap(qqImage);
				break;
			}
			return convertView;
		} 

		class ViewHolder {
			ImageView meImageItem;
			TextView tileItem;
		}
	} 

	/**
	 * Builds a music message from the model and sound, and sends it to a chat for scene 0 and to
	 * the timeline otherwise. Returns false without sending when ret is nonzero or the sound is
	 * null.
	 */
	private boolean shareToWeiXin(ShareContentModel model,int scence ,SoundInfo info){	
		boolean success = false;

		if(model.ret != 0||info==null){
			return success;
		}
		// 初始化一个WXMusicObject对象
		WXMusicObject music = new WXMusicObject();

		if (model.url != null) {
			music.musicUrl = model.url; 
		}

		if (model.audioUrl != null) {
			music.musicDataUrl = model.audioUrl;
		}	

		String thirdpartyNames = info.nickname;

		// 初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = info.title;
		// A chat share adds a fixed suffix to the nickname; a timeline share uses the nickname
		// alone.
		if (scence == 0) { 		//微信
			msg.description =thirdpartyNames+"："+ "更多精彩，点此进入";
		}else {	//微信朋友圈
			msg.description =thirdpartyNames;
		}

		byte[] imgData = null;
		Bitmap bitthumbImageList = null;
		if (model.weixinPic != null) {
			imgData = ToolUtil.loadByteArrayFromNetwork(model.weixinPic);
		}

		if (imgData != null) {		
			// Downloaded thumbnails over 32768 bytes are passed through imageZoom32: 50000 bytes
			// are shrunk and 20000 are used as is. With no picture URL or a failed download, the
			// bundled cover is zoomed instead.
			if (imgData.length > 1024*32) {
				byte[] buffer = ToolUtil.imageZoom32(imgData);	
				msg.thumbData = buffer;
			}else {
				msg.thumbData = imgData;
			}

		}else {
			bitthumbImageList = BitmapFactory.decodeResource(mAppContext.getResources(),
					R.drawable.album_cover_bg);
			byte[] buffer = ToolUtil.imageZoom32(bitthumbImageList);
			msg.thumbData = buffer;
		}
		msg.mediaObject = music;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();

		req.message = msg;

		if (scence == 0) {//微信(好友) 
			req.scene = SendMessageToWX.Req.WXSceneSession;	
		}else {//微信朋友圈
			req.scene = SendMessageToWX.Req.WXSceneTimeline;

		}

		// 调用api接口发送数据到微信
		final String AppID ="YOUR_WEIXIN_APP_ID";
		// registerApp runs before sendReq, and the method returns whatever sendReq reports.
		IWXAPI api = WXAPIFactory.createWXAPI(mAppContext, AppID, false);
		if (api!= null) {
			api.registerApp(AppID);
			success = api.sendReq(req);
		} 
		return success; 

	}

	/**
	 * QQ share errors are shown as a long toast; completion and cancel do nothing.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(PlayerActivity.this, e.errorMessage, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {

		}
	}

	/**
	 * Creates a new QQ instance for each share and sends the sound title, the model's picture and
	 * page URLs, and the nickname as summary; results go to BaseUiListener.
	 */
	private void onClickShareToQQ(ShareContentModel model, SoundInfo info) {	
		final String QQAppId = "YOUR_QQ_APP_ID";
		mTencent = Tencent.createInstance(QQAppId, this);
		Bundle params = new Bundle();
		params.putString("title", info.title);
		params.putString("imageUrl", model.picUrl);
		params.putString("targetUrl",
				model.url);
		params.putString("summary",info.nickname);
		params.putString("appName", "示例应用");
		mTencent.shareToQQ(this, params, new BaseUiListener());
	}

}
