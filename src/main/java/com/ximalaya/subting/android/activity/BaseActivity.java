/*
 * Base activity that the app's screens extend. It drops the window title, wires the shared top bar
 * (back, home and now-playing buttons) once a subclass calls initCommon, and reports resume and
 * pause to two analytics agents. On each resume it refreshes the play-state animation, records
 * itself as the application's top activity, and calls initAds. initAds picks one banner source
 * from the ad type held by AppDataModelManage and places it in the layout's adview_container. The
 * local source fetches an image list in the background and cycles it with a Timer that onDestroy
 * cancels.
 */
package com.ximalaya.subting.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdViewListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.FeedAd;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity{

	/**
	 * Top-bar views filled by initCommon; each stays null when the subclass layout lacks its id,
	 * which is why setTitleText checks for null.
	 */
	public TextView topTextView = null;
	public ImageView retButton = null;
	public ImageView nextButton = null;
	public ImageView homeButton = null;
	/**
	 * Animated drawable for the now-playing button, handed to PlayTools on each resume and stopped
	 * in finish; it is null until initCommon runs.
	 */
	private AnimationDrawable playAnimation;
	public View top_bar;

	/**
	 * The banner view placed in adviewContainer; while it is non-null and the ad type is
	 * unchanged, initAds returns without rebuilding anything.
	 */
	private View adView;
	private RelativeLayout adviewContainer;
	private Timer focusImageChangeTimer;
	/**
	 * Both the first delay and the period of the image timer, in milliseconds (10 000, so ten
	 * seconds).
	 */
	private final int timerInterval = 10 * 1000;
	/**
	 * Index of the next local ad image the timer will show, so the image on screen is at
	 * position-1 once the timer has ticked.
	 */
	private int position = 0;
	// 0: none, 1: Google, 2: Baidu, 3: local ads, 4: QQ
	private int adsType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only works before content is added, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Must be called after the subclass sets its content view, since every lookup here searches
	 * that layout.
	 */
	public void initCommon() {
		if (this.findViewById(R.id.back_img) != null) {
			retButton = (ImageView) this.findViewById(R.id.back_img);
			retButton.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					BaseActivity.this.onBackPressed();
				}
			});
		}

		// These lookups are unchecked, so the fields are null when the layout lacks the ids.
		topTextView = (TextView) this.findViewById(R.id.top_tv);

		nextButton = (ImageView) this.findViewById(R.id.next_img);
		playAnimation = (AnimationDrawable) this.getResources().getDrawable(
				R.anim.play_anim);

		top_bar = this.findViewById(R.id.rl_top_bar);

		if (this.findViewById(R.id.home_img) != null) {
			homeButton = (ImageView) this.findViewById(R.id.home_img);
			homeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Opens MainTabActivity on top of this one without finishing it or setting
					// intent flags.
					Intent intent = new Intent(BaseActivity.this,
							MainTabActivity.class);
					BaseActivity.this.startActivity(intent);
				}
			});
		}

		if (nextButton != null) {
			nextButton.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					PlayTools.startPlay(BaseActivity.this);
				}
			});

		}
	}
	
	public void setTitleText(String title){
		if(topTextView != null){
			topTextView.setText(title);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the now-playing button reflects playback that
		// changed while another screen was shown.
		PlayTools.showPlayState(nextButton, playAnimation);
		TCAgent.onResume(this);
		MobclickAgent.onResume(this);

		initAds();

		// onPause clears this only if it still points here, so another activity's registration is
		// left untouched.
		MyApplication.mTopActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		TCAgent.onPause(this);
		MobclickAgent.onPause(this);

		if(MyApplication.mTopActivity == this){
			MyApplication.mTopActivity=null;
		}

	}

	@Override
	protected void onDestroy() {
		// The image timer ends with the activity.
		if(focusImageChangeTimer != null){
			focusImageChangeTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back always finishes, bypassing the superclass handling, and goes through the overridden
		// finish below.
		finish();
	}

	@Override
	public void finish() {
		if (playAnimation != null)
			playAnimation.stop();
		super.finish();
	}

	/**
	 * showOrHideNowPlayingBtn:(显示或隐藏button)
	 */
	public void showOrHideNowPlayingBtn(boolean showFlag) {
		// Looks up a view by a fixed numeric id rather than a layout resource, so nothing happens
		// unless some view was given that id.
		View mOperatePage = this.findViewById(55);
		if (mOperatePage != null) {
			// The empty listener makes the view clickable, so taps on it are consumed instead of
			// reaching views behind it.
			mOperatePage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});
			// Hiding uses GONE, so the view also gives up its layout space.
			if(showFlag){
				if (mOperatePage.getVisibility() != View.VISIBLE)
					mOperatePage.setVisibility(View.VISIBLE);
			}else{
				if (mOperatePage.getVisibility() == View.VISIBLE)
					mOperatePage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 *  Custom a toast to show up
	 *  Avoid being affected when user is leaving the page
	 * 
	 * @param text
	 */
	public void showToast(String text) {
		// Skips the toast once the activity is finishing.
		if(this != null && !isFinishing())Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	public void initAds() {
		int adsTypeNew = AppDataModelManage.getInstance().getAdsType();
		// Type 0 removes any banner and records the type but keeps adView; a later non-zero type
		// then differs from adsType, so the branch below clears adView and a new banner is built.
		if(adsTypeNew == 0){
			if(adView != null && adviewContainer != null){
				adviewContainer.removeView(adView);
			}
			adsType = adsTypeNew;
			return;
		}

		// A change of ad type drops the old view, and the image timer with it, so that the branch
		// below builds a view for the new type; with the same type and an existing view nothing is
		// rebuilt on resume.
		if(adsTypeNew != adsType){
			if(adView != null && adviewContainer != null){
				adviewContainer.removeView(adView);
			}
			if(focusImageChangeTimer != null){
				focusImageChangeTimer.cancel();
				focusImageChangeTimer = null;
			}
			adView = null;
			adsType = adsTypeNew;
		}

		if(adView != null)
			return;

		// The container is looked up once and cached; a layout without adview_container gets no
		// ads, and the next resume looks again.
		if(adviewContainer == null)
			adviewContainer = (RelativeLayout)findViewById(R.id.adview_container);

		if(adviewContainer == null)
			return;

		if(adsType == 2)
			initBaiduAds();
		else if(adsType == 1)
			initGoogleAds();
		else if(adsType == 3)
			initLocalAdsData();
		else if(adsType == 4)
			initQQAds();
	}

	private void initLocalAdsData(){

		// The banner is built only in onPostExecute, on the UI thread, and only when the server
		// answered with ret "0" and a parsable materials array.
		new AsyncTask<Void, Void, List<FeedAd>>() {

			@Override
			protected List<FeedAd> doInBackground(Void... params) {
				List<FeedAd> ret = null;

				// The URL joins the server base, "ad/", the id and the local ad id from
				// AppDataModelManage; the request carries an empty parameter map.
				String AD_URL = AppConstants.SERVER_NET_ADDRESS_NALI
						+"ad/"+AppDataModelManage.getInstance().getId()+"/"+AppDataModelManage.getInstance().getLocalAdID();

				HashMap<String, String> requestParams = new HashMap<String, String>();
				String results = new HttpUtil(BaseActivity.this).executeGet(AD_URL,requestParams);

				// A parse error, a missing field or non-JSON text all end in a null result, so no
				// banner appears and nothing is reported.
				try {
					if(results != null)
					{
	 					com.alibaba.fastjson.JSONObject json = JSON.parseObject(results);
						String retStr = json.getString("ret");
						if("0".equals(retStr))
						{
							String materialsStr = json.getString("materials");
							ret = JSON.parseArray(materialsStr,FeedAd.class);
						}
					}
				}
				catch (Exception e){

				}
				return ret;
			}

			@Override
			protected void onPostExecute(List<FeedAd> adInfo) {
				if(adInfo != null)
					initLocalAds(adInfo);
			}

		}.execute();
	}
	private void initLocalAds(final List<FeedAd> adInfo){
		// An empty list leaves adView null, so the next resume requests the list again.
		if(adInfo.size() == 0)
			return;

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		adView = new ImageView(this);
		adviewContainer.addView(adView, lp);

		ImageView adImageView = (ImageView)adView;
		adImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) adImageView.getLayoutParams();
		// The view is added as wrap-content, then its params are set to the full screen width and
		// 50 dp tall.
		param.width = screenWidth;
		param.height = ToolUtil.dp2px(this.getApplicationContext(), 50.0f);

		adImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// position 0 means the first image is still showing. Example: with three ads,
				// after two ticks position is 2, so a click opens adInfo[1].web_url, the image on
				// screen.
				String url = position == 0?adInfo.get(position).web_url : adInfo.get(position-1).web_url;
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});

		position = 0;
		ImageManager.from(BaseActivity.this).displayImage(adImageView, adInfo.get(position).pic_url, -1);

		// One timer is created per image view and cycles the list that view was given; a change of
		// ad type cancels it along with the view.
		if (focusImageChangeTimer == null) {
			focusImageChangeTimer = new Timer();
			// The first tick comes ten seconds after the first image and, with position still 0,
			// shows image 0 again; for three ads the order is 0, 0, 1, 2, 0, 1, 2.
			focusImageChangeTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (adInfo != null) {
						// TimerTask runs on the timer's own thread, so the image swap and the
						// position update are posted to the UI thread, where the click handler
						// also reads position.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(adView != null && adView instanceof ImageView){
									if(position == adInfo.size()){
										position = 0;
									}
									ImageManager.from(BaseActivity.this).displayImage((ImageView)adView, adInfo.get(position).pic_url, -1);
									position++;
								}
							}
						});

					}
				}
			}, timerInterval, timerInterval);
		}

	}

	
	private void initQQAds()
	{
		// Lets the container grow to the banner's height; the cast requires the container to sit
		// inside a RelativeLayout.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) adviewContainer.getLayoutParams();
		param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		adviewContainer.setLayoutParams(param);

		com.qq.e.ads.AdView adQQView = new AdView(this, AdSize.BANNER, AppDataModelManage.getInstance().getQQId());
		adQQView.setBackgroundResource(R.color.ad_color);
		adView = adQQView;

		// The banner fills the container's width and is centred horizontally; initGoogleAds uses
		// the same container and view set-up.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adviewContainer.addView(adQQView, lp);

		AdRequest adr = new AdRequest();
		adr.setRefresh(31);
		adQQView.fetchAd(adr);
	}
	private void initGoogleAds() {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) adviewContainer.getLayoutParams();
		param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		adviewContainer.setLayoutParams(param);

		com.google.ads.AdView adGoogleView = new com.google.ads.AdView(this, com.google.ads.AdSize.BANNER,AppDataModelManage.getInstance().getGoogleadKey());
		adGoogleView.setBackgroundResource(R.color.ad_color);
		adView = adGoogleView;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adviewContainer.addView(adGoogleView, lp);
		((com.google.ads.AdView)adView).loadAd(new com.google.ads.AdRequest());
	}

	private void initBaiduAds(){
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) adviewContainer.getLayoutParams();
		// The container starts one pixel tall, so the banner is nearly invisible until onAdReady
		// restores wrap-content height; a failed load leaves it at one pixel.
		param.height = 1;
		adviewContainer.setLayoutParams(param);
		
		// The app id and secret are set on the SDK before the view is constructed below.
		com.baidu.mobads.AdView.setAppSid(this, AppDataModelManage.getInstance().getBaiduId());
		com.baidu.mobads.AdView.setAppSec(this, AppDataModelManage.getInstance().getBaiduKey());		
		Logger.log("baidu key:"+AppDataModelManage.getInstance().getBaiduId());
		
        AdSettings.setKey(new String[]{"baidu","中 国 "});
        com.baidu.mobads.AdView adBaiduView = new com.baidu.mobads.AdView(this,com.baidu.mobads.AdSize.Banner,null);
        adView = adBaiduView;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);	
        adviewContainer.addView(adView, lp);
        
        
        // Only onAdReady changes the layout; the other callbacks log or do nothing.
        adBaiduView.setListener(new AdViewListener() {

            public void onAdSwitch() {

            }
            
            public void onAdShow(org.json.JSONObject info) {
                Logger.log("baidu onAdShow:" + info.toString());
	        }

	        public void onAdReady(com.baidu.mobads.AdView adView) {
	        	// Here adView is the callback parameter, which hides the activity field of the
	        	// same name.
	        	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) adviewContainer.getLayoutParams();
	    		param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
	    		adviewContainer.setLayoutParams(param);
	    		
                Logger.log("baidu onAdReady:" + adView.toString());
	        }

	        public void onAdFailed(String reason) {
	            Logger.log("baidu onAdFailed:" + reason.toString());
	        }

	        public void onAdClick(org.json.JSONObject info) {

	        }
	        
	        public void onVideoStart() {

			}

			public void onVideoFinish() {

			}

			public void onVideoError() {
			}

			public void onVideoClickAd() {

			}

			public void onVideoClickClose() {

			}

			public void onVideoClickReplay() {
			}

		});
	}
}
