/*
 * Base activity that wires a shared top bar (back, home, play-state button and title) and shows
 * one banner ad inside the view with id adview_container. onResume drives the flow: it refreshes
 * the play-state icon, notifies the two analytics agents, calls initAds and records itself as the
 * application's top activity, which onPause undoes. initAds keeps one ad view per provider code
 * from AppDataModelManage and builds it through one of four init methods. Code 3 fetches a JSON
 * list of local ads in the background and rotates their images on a timer.
 */
package com.ximalaya.subting.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdViewListener;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.FeedAd;
import com.ximalaya.subting.android.model.personal_info.LoginInfoModel;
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

/**
 * Subclasses must call initCommon after setting their layout, because every view here is found
 * with findViewById and the fields stay null until then.
 */
public class BaseFragmentActivity extends FragmentActivity {

	public ImageView homeButton;
	public ImageView nextButton;
	public TextView topTextView;
	public ImageView retButton;
	public AnimationDrawable playAnimation;
	public LoginInfoModel loginInfoModel;

	public View top_bar;
	
	/**
	 * Milliseconds used both as the first delay and as the period of the image rotation timer.
	 */
	private final int timerInterval = 10000;
	private Timer focusImageChangeTimer;
	private RelativeLayout adviewContainer;
	/**
	 * The single ad view currently added to the container; null means initAds must build one for
	 * the current provider.
	 */
	private View adView;
	
	/**
	 * Index of the next local ad image to show, shared by the timer and the click listener; both
	 * run on the UI thread because the timer posts its work through runOnUiThread.
	 */
	private int position = 0;
	/**
	 * Last provider code applied by initAds; 0 means no ad, 1 to 4 select the provider branch in
	 * initAds.
	 */
	private int adsType = 0;

	/**
	 * Each bar view is optional: back, next and home get listeners only when the layout has them,
	 * and setTitleText checks topTextView for null.
	 */
	public void initCommon() {
		retButton = (ImageView) findViewById(R.id.back_img);
		if (retButton != null) {
			retButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		// The animation is loaded even when the layout has no next button; onResume hands it to
		// PlayTools and finish stops it.
		playAnimation = (AnimationDrawable) getResources().getDrawable(R.anim.play_anim);
		top_bar = findViewById(R.id.rl_top_bar);

		if (findViewById(R.id.home_img) != null) {
			homeButton = (ImageView) findViewById(R.id.home_img);
			homeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(BaseFragmentActivity.this,
							MainTabActivity.class);
					startActivity(intent);					
				}
			});
		}

		if (nextButton != null) {
			nextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					PlayTools.startPlay(BaseFragmentActivity.this);
				}
			});
		}
	}
	
	/**
	 * Called on every onResume. Code 0 stores 0, so any later non-zero code counts as a change and
	 * rebuilds the view. Example: codes 1, then 0, then 1 give a Google view, its removal, then a
	 * fresh Google view with a new request.
	 */
	public void initAds() {
		final int adsType = AppDataModelManage.getInstance().getAdsType();
		if (adviewContainer != null) {
			// Makes the container visible again on each resume, undoing a hide from a failed
			// Google ad; the kept view itself is not asked to reload.
			adviewContainer.setVisibility(View.VISIBLE);
		}
		if (adsType == 0) {
			if(adView != null && adviewContainer != null) {
				adviewContainer.removeView(adView);
			}
			this.adsType = adsType;
			return;
		}
		// A change of provider drops the old view, and the image timer with it, so the branch below
		// builds one for the new provider; with the same provider an existing view is kept and no
		// new request is made.
		if (adsType != this.adsType) {
			if(adView != null && adviewContainer != null) {
				adviewContainer.removeView(adView);
			}
			if (focusImageChangeTimer != null) {
				focusImageChangeTimer.cancel();
				focusImageChangeTimer = null;
			}
			adView = null;
			this.adsType = adsType;
		}
		if (adView == null) {
			if (adviewContainer == null) {
				// The container is looked up lazily, only when a view has to be built; a layout
				// without it makes initAds return without an ad.
				adviewContainer = (RelativeLayout)findViewById(R.id.adview_container);
			}
			if (adviewContainer == null) {
				return;
			}
			if (this.adsType == 1) {
				initGoogleAds();
			} else if (this.adsType == 2) {
				initBaiduAds();
			} else if (this.adsType == 3) {
				initLocalAdsData();
			} else if (this.adsType == 4) {
				initQQAds();
			}
		}
	}
	
	/**
	 * Runs the request off the UI thread. A null response, a ret other than "0" or any parse error
	 * yields null, so no view is made, adView stays null and the next onResume requests again.
	 */
	private void initLocalAdsData() {
		new AsyncTask<Void, Void, List<FeedAd>>() {

			@Override
			protected List<FeedAd> doInBackground(Void... params) {
				String requestUrl = AppConstants.SERVER_NET_ADDRESS_NALI + "ad/" + AppDataModelManage.getInstance().getId() + "/" + AppDataModelManage.getInstance().getLocalAdID();
				HashMap<String, String> requestParams = new HashMap<String, String>();
				String reponse = new HttpUtil(BaseFragmentActivity.this).executeGet(requestUrl, requestParams);
				if (reponse != null) {
					try {
						JSONObject jsonObject = JSON.parseObject(reponse);
						if ("0".equals(jsonObject.getString("ret"))) {
							return JSON.parseArray(jsonObject.getString("materials"), FeedAd.class);
						}
					} catch (Exception e) {
						return null;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<FeedAd> result) {
				if(result != null) {
					initLocalAds(result);
				}
			}
			
		}.execute();
	}
	
	/**
	 * An empty list also leaves adView null, so the request is repeated on the next resume.
	 */
	private void initLocalAds(final List<FeedAd> adInfo) {
		if (adInfo.size() == 0) {
			return;
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The image is sized to the full display width and 50 dp high, and CENTER_CROP fills that
		// strip.
		final int width = wm.getDefaultDisplay().getWidth();
		
      	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adView = new ImageView(this);
		adviewContainer.addView(adView, layoutParams);
		
		((ImageView)adView).setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)adView.getLayoutParams();
		layoutParams2.width = width;
		layoutParams2.height = ToolUtil.dp2px(getApplicationContext(), 50);
		
		adView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// position already points past the image currently shown
				String url = position == 0 ? adInfo.get(position).web_url : adInfo.get(position - 1).web_url;
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		
		// Shows the first image at once; the first timer tick shows it again. Example with three
		// ads: ticks show 0, 1, 2, then position 3 equals the size, resets to 0, and image 0 is
		// shown with position left at 1.
		position = 0;
		ImageManager.from(BaseFragmentActivity.this).displayImage(((ImageView)adView), adInfo.get(position).pic_url, -1);
		// The timer is created once per image view and cycles the list that view was given; a
		// change of provider cancels it along with the view.
		if (focusImageChangeTimer == null) {
			focusImageChangeTimer = new Timer();
			focusImageChangeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (adInfo != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(adView != null && adView instanceof ImageView) {
									if (position == adInfo.size()) {
										position = 0;
									}
									ImageManager.from(BaseFragmentActivity.this).displayImage(((ImageView)adView), adInfo.get(position).pic_url, -1);
									position++;
								}
							}
						});
					}
				}
			}, timerInterval, timerInterval);
		}
	}
	
	/**
	 * The QQ banner fills the container width, and the container height is switched to wrap its
	 * content.
	 */
	private void initQQAds() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adviewContainer.getLayoutParams();
		layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		adviewContainer.setLayoutParams(layoutParams);
		AdView adView = new AdView(this, AdSize.BANNER, AppDataModelManage.getInstance().getQQId());
		this.adView = adView;
		adView.setBackgroundResource(R.color.ad_color);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adviewContainer.addView(adView, layoutParams2);
		AdRequest request = new AdRequest();
        // The refresh value 31 goes to the library's AdRequest as given.
        request.setRefresh(31);
        adView.fetchAd(request);
	}
	
	/**
	 * The container gets a fixed 50 dp height for the Google banner; if no ad arrives, the
	 * listener hides the whole container.
	 */
	private void initGoogleAds() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adviewContainer.getLayoutParams();
		layoutParams.height = ToolUtil.dp2px(this, 50);
		adviewContainer.setLayoutParams(layoutParams);
		adView = new com.google.ads.AdView(this, com.google.ads.AdSize.BANNER, AppDataModelManage.getInstance().getGoogleadKey());
		adviewContainer.setBackgroundResource(R.color.ad_color);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adviewContainer.addView(adView, layoutParams2);
        ((com.google.ads.AdView)adView).loadAd(new com.google.ads.AdRequest());
        ((com.google.ads.AdView)adView).setAdListener(new AdListener() {
			@Override
			public void onReceiveAd(Ad ad) {
			}
			@Override
			public void onPresentScreen(Ad ad) {
			}
			@Override
			public void onLeaveApplication(Ad ad) {
			}
			@Override
			public void onFailedToReceiveAd(Ad ad, com.google.ads.AdRequest.ErrorCode errorCode) {
				adviewContainer.setVisibility(View.GONE);
			}
			@Override
			public void onDismissScreen(Ad ad) {
			}
		});
	}
	
	private void initBaiduAds() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adviewContainer.getLayoutParams();
		// The container is held at 1 pixel tall until onAdReady lets it wrap the banner, so no
		// empty strip shows while the ad loads.
		layoutParams.height = 1;
		adviewContainer.setLayoutParams(layoutParams);
		// 设置APPSID，APPSEC共用
		com.baidu.mobads.AdView.setAppSid(this, AppDataModelManage.getInstance().getBaiduId());
		com.baidu.mobads.AdView.setAppSec(this, AppDataModelManage.getInstance().getBaiduKey());
		Logger.log("baidu key:" + AppDataModelManage.getInstance().getBaiduId());
		// 设置关键词
		AdSettings.setKey(new String[] { "baidu", "\u4e2d \u56fd " });

		// 代码动态创建AdView
		adView = new com.baidu.mobads.AdView(this, com.baidu.mobads.AdSize.Banner, null);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adviewContainer.addView(adView, layoutParams2);

		((com.baidu.mobads.AdView)adView).setListener(new AdViewListener() {
			@Override
			public void onAdReady(com.baidu.mobads.AdView view) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adviewContainer.getLayoutParams();
				layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				adviewContainer.setLayoutParams(layoutParams);
				Logger.log("baidu onAdReady:" + view.toString());
			}

			@Override
			public void onAdSwitch() {
			}

			@Override
			public void onAdShow(org.json.JSONObject info) {
				Logger.log("baidu onAdShow:" + info.toString());
			}

			@Override
			public void onAdFailed(String reason) {
				Logger.log("baidu onAdFailed:" + reason.toString());
			}

			@Override
			public void onAdClick(org.json.JSONObject info) {
			}

			@Override
			public void onVideoStart() {
			}

			@Override
			public void onVideoFinish() {
			}

			@Override
			public void onVideoError() {
			}

			@Override
			public void onVideoClickReplay() {
			}

			@Override
			public void onVideoClickClose() {
			}

			@Override
			public void onVideoClickAd() {
			}
		});
	}

	public void setTitleText(String title) {
		if (topTextView != null) {
			topTextView.setText(title);
		}
	}
	
	/**
	 * Ads are checked on every resume, so a provider change in AppDataModelManage takes effect
	 * when the user returns to the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The main tab activity uses its own play-state display; every other activity uses the
		// plain one.
		if (this instanceof MainTabActivity) {
			PlayTools.showPlayStateAtMain(nextButton, playAnimation, this);
		} else {
			PlayTools.showPlayState(nextButton, playAnimation);
		}
	
	    MobclickAgent.onResume(this);
		TCAgent.onResume(this);
		initAds();
		MyApplication.mTopActivity = this;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
        MobclickAgent.onPause(this);
		// Cleared only when the field still points to this activity, so a reference already set by
		// another activity is left in place.
		if(MyApplication.mTopActivity == this) {
			MyApplication.mTopActivity = null;
		}
	}

	/**
	 * The image timer ends with the activity.
	 */
	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks, which would otherwise keep posting image updates to this
		// activity.
		if (focusImageChangeTimer != null) {
			focusImageChangeTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Back finishes the activity directly, so fragments added by pushFragments are not popped one
	 * by one by the Back key.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void finish() {
		// The play animation is stopped before the activity leaves, on every path that calls
		// finish, including Back.
		if (playAnimation != null) {
			playAnimation.stop();
		}
		super.finish();
	}

	public void showToast(String label) {
		if (this != null && !this.isFinishing())
			Toast.makeText(this, label, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The fragment is added over what the container already holds rather than replacing it, and
	 * the transaction is put on the back stack.
	 */
	public void pushFragments(Fragment fragment, int containerId) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(containerId, fragment);
		ft.addToBackStack(null);
		// Committing with state loss lets this run after the activity has saved its state, at the
		// cost that such a change may not be restored.
		ft.commitAllowingStateLoss();
	}

}
