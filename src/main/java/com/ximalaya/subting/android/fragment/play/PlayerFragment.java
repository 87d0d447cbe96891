/*
 * Shows one sound of a play list as a page: small and large covers, title, play count, a seek bar
 * with play and buffer progress, and a time label that slides above the bar. The factory stores
 * the list index and the sound as JSON in the arguments, so onResume can rebuild the sound after
 * the fragment is recreated. onResume then fills the text views and takes the large cover from the
 * details cache shared through PlayListControl, or fetches it with a background task that adds it
 * to that cache. The public callbacks near the end feed duration, progress, buffering and start
 * events into the views, and each one checks isAdded() first. Seeking is locked while buffering or
 * after a drag is released, and unlocked when play starts or buffering ends.
 */
package com.ximalaya.subting.android.fragment.play;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.sound.SoundDetailModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;
import com.ximalaya.subting.android.view.seekbar.MySeekBar;

import java.util.HashMap;

public class PlayerFragment extends BaseFragment {

	/**
	 * Keys under which the arguments bundle holds the list index and the sound, the sound
	 * serialized to JSON with fastjson.
	 */
	private static final String FRAGMENT_ARGS_KEY_INDEX = "sound_index";
	private static final String FRAGMENT_ARGS_KEY_INFO = "sound_info";

	private int screenWidth;
	private Context mContext;
	/**
	 * Last buffer percentage shown. updateBufferingProgress ignores lower values, so the secondary
	 * bar never moves back. It is reset to 0 in onCreate and for each new view.
	 */
	private int bufferPercent = 0;
	/**
	 * Formatted duration text, built from the first positive duration and reused until
	 * resetCustomData clears it.
	 */
	private String durationFormatText = null;
	
	private PlayListControl playlistManager = PlayListControl.getPlayListManager();

	/**
	 * Position of this sound in the play list, -1 until set. It is passed to PlayListControl and
	 * the service when the favorite state changes.
	 */
	public int mIndex = -1;
	public SoundInfo mSoundInfo = null;

	/**
	 * The fields are set directly and also copied into the arguments. Only the arguments outlive a
	 * recreation of the fragment, which is why onResume reads them back.
	 */
	public static PlayerFragment newInstance(int index, SoundInfo sound) {
		PlayerFragment mPlayerFragment = new PlayerFragment();
		mPlayerFragment.mSoundInfo = sound;
		mPlayerFragment.mIndex = index;

		Bundle mBundle = new Bundle();
		mBundle.putInt(FRAGMENT_ARGS_KEY_INDEX, index);
		mBundle.putString(FRAGMENT_ARGS_KEY_INFO, JSON.toJSONString(sound));
		mPlayerFragment.setArguments(mBundle);

		return mPlayerFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		bufferPercent = 0;
		super.onCreate(savedInstanceState);
		// The application context, not the activity, is what image loading, the HTTP task and the
		// time label use.
		mContext = getActivity().getApplicationContext();
	}

	private ImageView soundCoverSmall = null;// 播放音频的图片小
	TextView soundTitle = null;// 播放的音频的标题
	TextView soundTime = null;// 播放的音频的时间
	TextView sPlayTimes = null;// 播放的音频的播放次数
	RelativeLayout playingOn = null;// 上面的图层
	ImageView soundCoverLarge = null;// 播放音频的图片大
	ViewFlipper comment = null;// 评论
	RelativeLayout playing_bottom = null;// 播放控制区域
	LinearLayout moveTime = null;// 移动时间
	TextView moveTextView = null;// 跟随seekbar移动的时间状态文本
	ProgressBar waitingProgressIcon = null;// 正在用上面的SeekBar
	MySeekBar playerProgressBar = null;// 音频播放的进度条
	TextView player_comment_line = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		fragmentBaseContainerView = inflater.inflate(R.layout.player_list_viewpage, container, false);

		soundCoverSmall = (ImageView) fragmentBaseContainerView
				.findViewById(R.id.sounds_image_s);
		soundTitle = (TextView) fragmentBaseContainerView
				.findViewById(R.id.sounds_name);
		soundTime = (TextView) fragmentBaseContainerView
				.findViewById(R.id.soundtime);
		sPlayTimes = (TextView) fragmentBaseContainerView
				.findViewById(R.id.playtimes);
		playingOn = (RelativeLayout) fragmentBaseContainerView
				.findViewById(R.id.playing_on);
		soundCoverLarge = (ImageView) fragmentBaseContainerView
				.findViewById(R.id.playing_sounds_image);
		comment = (ViewFlipper) fragmentBaseContainerView
				.findViewById(R.id.comment);
		playing_bottom = (RelativeLayout) fragmentBaseContainerView
				.findViewById(R.id.playing_bottom);
		moveTime = (LinearLayout) fragmentBaseContainerView
				.findViewById(R.id.movetime);
		waitingProgressIcon = (ProgressBar) fragmentBaseContainerView
				.findViewById(R.id.waiting_progress_icon);
		playerProgressBar = (MySeekBar) fragmentBaseContainerView
				.findViewById(R.id.play_progress_bar);
		player_comment_line = (TextView) fragmentBaseContainerView
				.findViewById(R.id.player_comment_line);

		// resetCustomData gives each new view a zero buffer and no cached duration text, since the
		// duration is unknown until onSoundPrepared.
		initListener();

		resetCustomData();

		return fragmentBaseContainerView;
	}
	
	private void resetCustomData() {
		bufferPercent = 0;
		
		durationFormatText = null;
	}

	private void initListener() {
		playerProgressBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Shows the spinner and locks the bar until onPlayStarted or
						// onBuffering(false) unlocks it.
						forbidSeek();
						LocalMediaService localService = LocalMediaService
								.getInstance();
						if (localService != null) {
							// Passes the released thumb position together with the bar's max.
							localService.seekToProgress(seekBar.getProgress(),
									seekBar.getMax());
						}
						((MySeekBar) seekBar).setCanSeek(false);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags move the label here. setProgress calls from
						// updatePlayProgress arrive with fromUser false and are skipped.
						if (fromUser) {
							LocalMediaService localService = LocalMediaService
									.getInstance();
							if (localService != null) {
								int duration = localService.getDuration();
								// Maps progress back to milliseconds. For example, half of
								// PLAYER_PROGRESS_MAX with a 200000 ms duration gives 100000 ms.
								// The long cast keeps progress times duration from overflowing int
								// for long sounds.
								long newPosition = (long) progress * duration / PlayerConstants.PLAYER_PROGRESS_MAX;
								updateMoveTime((int) newPosition, duration);
							}
						}
					}
				});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Builds the label as 00:00/00:00, because getDurationFormatText returns "00:00" when the
		// duration is 0.
		initMoveTime(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle arguments = getArguments();
		// The fields are null only when the fragment was recreated rather than built by
		// newInstance. In that case both are restored from the arguments.
		if (mSoundInfo == null && arguments != null) {
			if (arguments.containsKey(FRAGMENT_ARGS_KEY_INDEX) && arguments.containsKey(FRAGMENT_ARGS_KEY_INFO)) {
				mIndex = arguments.getInt(FRAGMENT_ARGS_KEY_INDEX);
			}
			mSoundInfo = JSON.parseObject(arguments.getString(FRAGMENT_ARGS_KEY_INFO), SoundInfo.class);
		}
		updateSoundInfoUI();
		goLoadSoundDetails();

		LocalMediaService localService = LocalMediaService.getInstance();
		// While the player is paused, the label and bar are filled at once from the service's
		// current position and duration.
		if (localService != null && localService.isMediaPlayerPaused()) {
			int currentPosition = localService.getCurPosition();
			int duration = localService.getDuration();
			updateMoveTime(currentPosition, duration);
			updatePlayProgress(currentPosition, duration);
		}
		if (localService != null) {
			// The buffer is shown whether or not the player is paused. Percentages below
			// bufferPercent are ignored.
			updateBufferingProgress(localService.getBufferredPercent());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentActivity activity = getActivity();
		// The host may be another activity; only PlayerActivity's adapter map is touched.
		if (activity != null && activity instanceof PlayerActivity) {//兼容其他场景
			PlayerActivity pActivity = (PlayerActivity) getActivity();
			Bundle arguments = getArguments();
			if (arguments != null)  {
				int index = -1;
				if (arguments.containsKey(FRAGMENT_ARGS_KEY_INDEX)) {
					index = arguments.getInt(FRAGMENT_ARGS_KEY_INDEX);
					mIndex = index;
					if (pActivity.mPlayerAdapter != null && pActivity.mPlayerAdapter.fragmentMap != null) {
						// Drops this page's entry from the adapter's fragmentMap, which is keyed
						// by the boxed list index taken from the arguments.
						pActivity.mPlayerAdapter.fragmentMap.remove(Integer.valueOf(index));						
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (mSoundInfo != null) {
			// Only the sound is saved here; the index stays in the arguments bundle.
			bundle.putString(FRAGMENT_ARGS_KEY_INFO, JSON.toJSONString(mSoundInfo));
		}
		super.onSaveInstanceState(bundle);
	}

	////////////////////////////////voice:网络+UI
	private void goLoadSoundDetails(){
		// The details cache is keyed by trackId. A hit paints the large cover at once, with no
		// request.
		if (mSoundInfo != null && playlistManager != null && playlistManager.details != null) {
			if (playlistManager.details.containsKey(mSoundInfo.trackId)) {
				updateSoundDetailUI(playlistManager.details.get(mSoundInfo.trackId));
			} else {
				// The track id is boxed as a Long because doInBackground casts params[0] to Long.
				new LoadSoundDetailTask().execute(Long.valueOf(mSoundInfo.trackId));				
			}
		}
	}

	private void forbidSeek() {
		if (waitingProgressIcon != null) {
			waitingProgressIcon.setVisibility(View.VISIBLE);
		}
		if (playerProgressBar != null) {
			playerProgressBar.setCanSeek(false);
		}
	}

	private void unForbidSeek() {
		if (waitingProgressIcon != null) {
			waitingProgressIcon.setVisibility(View.INVISIBLE);
		}
		if (playerProgressBar != null) {
			playerProgressBar.setCanSeek(true);
		}
	}

	private void updateSoundInfoUI() {
		if (mSoundInfo != null && mSoundInfo != null) {
			ImageManager.from(mContext).displayImage(soundCoverSmall, mSoundInfo.coverSmall, R.drawable.image_default);
			soundTitle.setText(mSoundInfo.title);// 播放的音频的标题
			// A zero or negative play count hides the count view instead of showing 0.
			if (mSoundInfo.plays_counts > 0) {
				sPlayTimes.setText(mSoundInfo.plays_counts + "");// 播放的音频的播放次数
			} else {
				sPlayTimes.setVisibility(View.GONE);				
			}
		}
	}

	private void updateSoundDetailUI(SoundDetails mSoundDetails) {
		if (mSoundDetails != null) {
			if (soundCoverLarge != null) {
				soundCoverLarge.measure(screenWidth, screenWidth);
			}
			// A blank large-cover URL leaves the large image as it is.
			if (Utilities.isNotBlank(mSoundDetails.coverLarge)) {
				ImageManager.from(mContext).displayImage(soundCoverLarge, mSoundDetails.coverLarge, -1);
			}
		}
	}

	/**
	 * Checks the cache again, otherwise requests the track details. It parses them only when "ret"
	 * is "0" and converts them with ModelHelper. The result is null if any step fails.
	 */
	private class LoadSoundDetailTask extends AsyncTask</*传递及参数类型*/Object, /*更新单位*/Void, /*返回值类型*/SoundDetails> {
		SoundDetailModel sdm = null;
		SoundDetails mSoundDetails = null;
		long mTrackId = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected SoundDetails doInBackground(Object... params) {
			mTrackId = (Long) params[0];
			if (playlistManager == null || playlistManager.details == null) {
				return null;
			}
			// Checked again because another page's task may have filled the cache since
			// goLoadSoundDetails ran.
			if (playlistManager.details.containsKey(mTrackId)) {
				mSoundDetails = playlistManager.details.get(mTrackId);
				return mSoundDetails;
			}
			// 创建请求参数
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("trackId", String.valueOf(mTrackId));
			// 获取服务端地址 + 接口名称
			String tarckUrl = AppConstants.SERVER_NET_ADDRESS_NALI
					+ AppDataModelManage.getInstance().getId() + "/tracks/"
					+ mTrackId;
			HttpUtil mHttpUtil = new HttpUtil(mContext);
			String result = mHttpUtil.executeGet(tarckUrl, map);
			Logger.log("result:" + result);
			// A null result or a missing "ret" throws inside the try block and is only logged,
			// leaving sdm null.
			try {
				JSONObject jsonObjectTotal = JSON.parseObject(result);
				if ("0".equals(jsonObjectTotal.get("ret").toString())) {// 返回0成功
					sdm = JSON.parseObject(result, SoundDetailModel.class);
				}
			} catch (Exception e1) {
				Logger.log("解析json异常：" + e1.getMessage()
						+ Logger.getLineInfo());
			}
			mSoundDetails = null == sdm ? null : ModelHelper. toSoundDetail(sdm);
			return mSoundDetails;
		}

		@Override
		protected void onPostExecute(SoundDetails result) {
			// The page may be detached by the time the request finishes. A null result is not
			// cached, so the next onResume tries again.
			if (isAdded() && 
				playlistManager != null && playlistManager.details != null &&
					result != null) {
				//缓存
				if (!playlistManager.details.containsKey(mTrackId)) {
					playlistManager.details.put(mTrackId, result);				
				}
				updateSoundDetailUI(result);
			}
		}
	}

	private void initDurationFormatText(int duration) {
		if (duration > 0) {
			// The duration is in milliseconds and is divided to whole seconds before formatting;
			// for example, 185400 ms becomes 185 s.
			durationFormatText = ToolUtil.formatTime(duration /1000);			
		}
	}

	private String getDurationFormatText(int duration) {
		// A non-positive duration returns "00:00" without caching it, so a later real duration can
		// still fill the cache.
		if (duration <= 0) {
			return "00:00";
		} else if (Utilities.isBlank(durationFormatText)) {
			initDurationFormatText(duration);
		}

		return durationFormatText;
	}

	private void initMoveTime(int duration) {
		if (moveTime != null) {
			// If the label already exists, only its text is reset. Otherwise the container is
			// cleared and a new white TextView is built, 10sp by default unit.
			if (moveTime.getChildCount() > 0 && moveTextView != null) {
				moveTextView.setText("00:00" + "/" + getDurationFormatText(duration));
				soundTime.setText("" + getDurationFormatText(duration));
			} else {
				moveTime.removeAllViews();
				moveTextView = new TextView(mContext);
				moveTextView.setTextColor(getResources().getColor(
						R.color.white));
				moveTextView.setBackgroundResource(R.drawable.bg_move_time);
				moveTextView
						.setTextSize(10.0F);
				moveTextView
						.setText("00:00" + "/" + getDurationFormatText(duration));
				moveTime.addView(moveTextView);
			}
		}
	}

	private void updateMoveTime(int currentPosition, int duration) {
		// Positions below 0 or beyond the duration are ignored.
		if (currentPosition >= 0 && duration >= 0 && currentPosition <= duration ) {
			int screenW = ToolUtil.getScreenWidth(getActivity());
			if (duration > 0 && moveTime != null && moveTextView != null) {
				moveTextView.setText(ToolUtil.formatTime((currentPosition/1000)) + "/" + getDurationFormatText(duration));
				soundTime.setText("" + getDurationFormatText(duration));
				if (moveTextView.getWidth() > 0) {
					// Example: 30000 of 120000 ms gives a scale of 0.25. On a 1080 px screen with
					// a 120 px label, the left padding is 0.25 × 960 = 240 px. At the end, the
					// label's right edge meets the screen edge.
					float scale = currentPosition / (float) duration;
					// Padding is applied while the label is not past the rightmost position it can
					// take, that position included, or when it is still zero.
					if (moveTime.getPaddingLeft() == 0
							|| moveTime.getPaddingLeft() <= (screenW - moveTextView
									.getWidth())) {
						moveTime.setPadding(
								(int) (scale * (screenW - moveTextView
										.getWidth())), 0, 0, 0);
					}
				}
			}
		}
	}

	private void updatePlayProgress(int currentPosition, int duration) {
		if (playerProgressBar != null && duration > 0) { 
			// Max is set only when it differs, keeping the bar on the PLAYER_PROGRESS_MAX scale
			// that onProgressChanged assumes.
			if (playerProgressBar.getMax() != PlayerConstants.PLAYER_PROGRESS_MAX) {
				playerProgressBar.setMax(PlayerConstants.PLAYER_PROGRESS_MAX);
			}
			// The end position maps exactly to max. Other positions are multiplied as long before
			// dividing, so there is no overflow, and the result truncates toward zero.
			long newProgress = currentPosition == duration?PlayerConstants.PLAYER_PROGRESS_MAX:(long) PlayerConstants.PLAYER_PROGRESS_MAX * currentPosition / duration;
			playerProgressBar.setProgress((int)newProgress);
		}
	}

	/**
	 * Percentages run 0 to 100 and are scaled to the bar; for example, 50 gives half of
	 * PLAYER_PROGRESS_MAX.
	 */
	synchronized private void updateBufferingProgress(int playPercent) {
		if (playPercent >= bufferPercent && playerProgressBar != null) { 
			if (playerProgressBar.getMax() != PlayerConstants.PLAYER_PROGRESS_MAX) {
				playerProgressBar.setMax(PlayerConstants.PLAYER_PROGRESS_MAX);
			}
			int newProgress = playPercent * PlayerConstants.PLAYER_PROGRESS_MAX / 100;
			playerProgressBar.setSecondaryProgress(newProgress);
			bufferPercent = playPercent;
		}
	}

	/**
	 * 提供和service通信的回掉接口函数
	 */
	public void onSoundPrepared(int duration) {
		// Non-positive durations are ignored, so the label keeps 00:00.
		if (isAdded() && duration > 0) {
			initDurationFormatText(duration);
			initMoveTime(duration);
		}
	}

	public void onUpdatePlayProgress(int currentPosition, int duration) {
		// A position past the duration is dropped.
		if (isAdded() && currentPosition <= duration) {
			updateMoveTime(currentPosition, duration);
			updatePlayProgress(currentPosition, duration);
		}
	}

	public void onUpdateBufferingProgress(int playPercent) {
		if (isAdded()) {
			updateBufferingProgress(playPercent);
		}
	}

	public void onPlayStarted() {
		if (isAdded()) {
			unForbidSeek();
		}
	}

	public void onBuffering(boolean start) {
		if (isAdded()) {
			if (start) {
				forbidSeek();
			} else {
				unForbidSeek();
			}
		}
	}

	/**
	 * Sets the favorite flag and moves the count by one. The changed sound is then pushed to the
	 * play list and the service at mIndex so both hold the same values as this page.
	 */
	public void onSoundInfoUpdated(boolean isFavorited) {
		if (isAdded() && mSoundInfo != null) {
			if (isFavorited) {
				mSoundInfo.is_favorited = true;
				mSoundInfo.favorites_counts = mSoundInfo.favorites_counts + 1;
			} else {
				mSoundInfo.is_favorited = false;
				mSoundInfo.favorites_counts = mSoundInfo.favorites_counts - 1;
			}
			PlayListControl.getPlayListManager().updateCurSoundInfo(mIndex, mSoundInfo);
			LocalMediaService localService = LocalMediaService.getInstance();
			if (localService != null) {
				localService.updateOnSoundInfoModified(mIndex, mSoundInfo);
			}
		}
	}
}
