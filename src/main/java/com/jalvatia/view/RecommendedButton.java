/*
 * Shows a button that opens a RecommendedView overlay in the activity's window and draws a "new"
 * badge in its top-right corner. When the window becomes visible, it requests app info from the
 * JalvaTia singleton, and the callback stores the new-item count that drives the badge. onLayout
 * sizes the badge from the button's size, and onDraw paints it. A click checks the app info,
 * clears the count, replaces any earlier overlay and adds a new one through the WindowManager. The
 * overlay's listener re-enables the button and forwards events to the caller's AdListener.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;

import com.jalvatia.AppInfo;
import com.jalvatia.JalvaTia;
import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.UpdateCallback;

/**
 * 积分查看按钮 可以直接在xml布局里面添加该控件
 */
public class RecommendedButton extends ImageButton implements
		View.OnClickListener {

	/**
	 * The overlay from the last click. It is null before the first click and after destroy(), and
	 * it is shared by onClick, showInWindow, onConfigurationChanged and destroy.
	 */
	private RecommendedView recommendedView; 
	JalvaTia jalvaTia;
	AdListener adListener;
	/**
	 * Set from the app-info callback; onDraw paints the badge only while this is above zero, and a
	 * click resets it.
	 */
	int badgeCount = 0;
	private Handler handler = null;
	/**
	 * True once an image comes from an XML src or any setImage* override; while it is false,
	 * updateSize applies the default drawable.
	 */
	private boolean customImage = false;
	private boolean showBadge = true;
	private Rect badgeRect = null;
	/**
	 * Badge height in pixels, computed in updateSize; onDraw draws the badge twice this wide.
	 */
	private int badgeSize = 0;
	private Drawable defaultDrawable = null;
	private Bitmap badgeBitmap = null;
	private Paint paint = null;
	private DisplayMetrics displayMetrics = null;
	private Context context = null;

	public RecommendedButton(Context context) {
		super(context);
		init(context);
	}

	public RecommendedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		customImage = hasSrcAttribute(attrs);
	}

	public RecommendedButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		customImage = hasSrcAttribute(attrs);
	}

	/**
	 * At density 2.0, 90 dp gives 180 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				displayMetrics);
	}

	/**
	 * Needs jalvaTia and recommendedView to be set first, as onClick does. It does nothing unless
	 * the context is an Activity that is not finishing.
	 */
	private void showInWindow() {
		if(getContext() instanceof Activity) {
			Activity activity = (Activity) getContext();
			if(!activity.isFinishing()&&activity!=null){
				WindowManager windowManager = activity.getWindowManager();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(displayMetrics);
				LayoutParams lp = new LayoutParams();
				lp.type=LayoutParams.TYPE_APPLICATION;
				lp.flags|=LayoutParams.FLAG_NOT_FOCUSABLE;
				lp.gravity = Gravity.CENTER;
				lp.format = PixelFormat.TRANSPARENT;
				// The overlay covers 0.9 of the screen unless the app info gives a non-default
				// scale; on a 1080x1920 screen this gives 972x1728 px.
				double factor = .9d;
				AppInfo appInfo = jalvaTia.getAppInfo();
				if(appInfo!=null&&!appInfo.isDefaultScale()){
					factor=appInfo.getScale();
				}
				lp.width = (int) (displayMetrics.widthPixels * factor);
				lp.height = (int) (displayMetrics.heightPixels * factor);
				// An attached view is removed first so that it can be added again; this lets
				// onConfigurationChanged re-add it with fresh sizes.
				if(recommendedView !=null &&recommendedView.getParent()!=null){
					windowManager.removeView(recommendedView);
				}
				// Any failure while adding is ignored, and the view then stays unattached.
				try {
					recommendedView.setVisibility(View.VISIBLE);
					windowManager.addView(recommendedView,lp);
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Gives 50 dp of badge per 90 dp of button, taking the smaller axis. At density 1, a 180x90 px
	 * button gives fW 2 and fH 1, so 100 and 50, and badgeSize is 50. Sizes of zero or less count
	 * as 90 px.
	 */
	private void updateSize(int w, int h) {
		if (h <= 0) {
			h = 90;
		}
		if (w <= 0) {
			w = 90;
		}
		float fW = (float) w / (float) dpToPx(90);
		float fH = (float) h / (float) dpToPx(90);
		int newW = (int) (fW * dpToPx(50));
		int newH = (int) (fH * dpToPx(50));
		badgeSize = (newW < newH) ? newW : newH;
		// Because setImageDrawable is overridden to set customImage, this block runs on the first
		// layout only.
		if (!customImage) {
			setScaleType(ScaleType.FIT_CENTER);
			setBackgroundColor(Color.TRANSPARENT);
			setImageDrawable(defaultDrawable);
		}
	}

	private void init(Context context) {
		this.context=context;
		handler = new Handler(context.getMainLooper());
		paint = new Paint();
		displayMetrics=context.getResources().getDisplayMetrics();
		setOnClickListener(this);
		// These padding values are raw pixels, not dp.
		setPadding(0, 10, 10, 0);
		// Resources are looked up by name in the host package. A missing one only prints a stack
		// trace and leaves its field null, so there is no default image or no badge.
		int id = context.getResources().getIdentifier("jalvatia_recommended", "drawable",
				context.getPackageName());
		if (id != 0)
			defaultDrawable = context.getResources().getDrawable(id);
		else
			try {
				throw new Exception(
						"the RecommendedView button  resource 'jalvatia_recommended.png' cannot be found,make sure you have copy the res file from JalvaTia SDK zip file to your project.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		id =context.getResources().getIdentifier("jalvatia_icon_new", "drawable", context.getPackageName());
		if (id != 0) {
			Drawable d = context.getResources().getDrawable(id);
			// This cast requires jalvatia_icon_new to be a bitmap resource; any other drawable
			// type throws ClassCastException.
			BitmapDrawable bmD = (BitmapDrawable) d;
			badgeBitmap = bmD.getBitmap();
		} else
			try {
				throw new Exception(
						"the RecommendedView button resource 'jalvatia_icon_new.png' cannot be found,make sure you have copy the res file from JalvaTia SDK zip file to your project.");
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private static void log(String msg){
		Logger.d("RecommendedButton", msg);
	}
	
	/**
	 * An absent src falls back to btn_default and so counts as not set. Only a src other than the
	 * two default button drawables returns true.
	 */
	private boolean hasSrcAttribute(AttributeSet attrs) {
		boolean result = false;
		if (attrs != null) {
			TypedArray a = getResources().obtainAttributes(attrs,
					new int[] { android.R.attr.src });
			if (a != null) {
				try {
					log("TypedArray length=====> "+a.length());
					if (a.length() != 0) {
						int resource = a.getResourceId(0,
								android.R.drawable.btn_default);
						if ((resource != android.R.drawable.btn_default)
								&& (resource != android.R.drawable.btn_default_small)) {
							result = true;
						}
					}
				} finally {
					a.recycle();
				}
			}
		}
		return result;

	}

	final void postReset() {

		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/**
	 * A second call does nothing because the field is already null.
	 */
	public void destroy() {
		if(recommendedView!= null){
			if(getContext() instanceof Activity) {
				Activity activity = (Activity) getContext();
				WindowManager windowManager = activity.getWindowManager();
				if(recommendedView.getParent() !=null){
					windowManager.removeView(recommendedView);
				}
			}
			recommendedView.destroy();
			recommendedView=null;
		}
	}

	@Override
	public void onClick(View v) {
		// Below API level 10, a click only posts error -600 to the listener and opens nothing.
		if(android.os.Build.VERSION.SDK_INT <10){
			if(adListener!=null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						adListener.onFailedToReceiveAd(new PBException(-600));
					}
				});
			return;
		}
		// jalvaTia is assigned only when the window becomes visible.
		AppInfo appInfo = jalvaTia.getAppInfo();
		// With no app info or no ads, error -600 is reported synchronously and any open overlay is
		// torn down.
		if(appInfo==null||appInfo.getAdCount()==0){
			if(adListener!=null)
				adListener.onFailedToReceiveAd(new PBException(-600));
			destroy();
			return;
		}
		// The button stays disabled until one of the four listener callbacks below re-enables it.
		setEnabled(false);
		// Clears the new count both in the shared AppInfo and locally, and the redraw hides the
		// badge.
		if(appInfo!=null&&appInfo.getNewCount()>0) {
			appInfo.setNewCount(0);
			badgeCount=0;
			invalidate();
		}
		//clear old recommended view; the page it fetched stays cached for the new one
		if(recommendedView != null){
			// destroy() runs between the save and the restore, so whatever it does to the static
			// field is undone.
			String html = RecommendedView.cachedHtml;
			destroy();
			RecommendedView.cachedHtml = html;
		}
		// The view is attached before its listener is set and before show() is called.
		recommendedView = new RecommendedView(context);
		showInWindow();
		
		recommendedView.setAdListener(new AdListener() {
			@Override
			public void onReceiveAd() {
				setEnabled(true);
				if(adListener!=null) adListener.onReceiveAd();
			}
			
			@Override
			public void onFailedToReceiveAd(PBException e) {
				setEnabled(true);
				if(adListener!=null) adListener.onFailedToReceiveAd(e);
			}
			
			@Override
			public void onCancelDismiss() {
				setEnabled(true);
				if(adListener!=null) adListener.onCancelDismiss();
			}

			@Override
			public void onDismissScreen() {
				// also when the list is not shown (a second open within 6 s of the last)
				setEnabled(true);
			}
		});
		recommendedView.setReloadMode(false);
		recommendedView.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-adds an open overlay that has content, so its size follows the new screen metrics.
		if (recommendedView != null && recommendedView.getChildCount() > 0) {
			showInWindow();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int mw = getWidth();
		// With badgeSize 50 on a 300 px wide button, the rectangle spans x 200 to 300 and y 0 to
		// 50. The bitmap is stretched to fit it.
		badgeRect = new Rect(mw - badgeSize*2, 0, mw, badgeSize);
		if (showBadge && badgeBitmap != null && badgeRect != null
				&& canvas != null && !badgeBitmap.isRecycled() && badgeCount>0) {
			Rect src = new Rect(0, 0, badgeBitmap.getWidth(),
					badgeBitmap.getHeight());
			canvas.drawBitmap(badgeBitmap, src, badgeRect, paint);
		}

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		updateSize(w, h);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A new request is made every time the window becomes visible, and the callback redraws
		// only when the count is positive.
		if(View.VISIBLE==visibility) {
			// request the app info only once the button is shown
			jalvaTia = JalvaTia.getInstance();
			jalvaTia.requestInfo(new UpdateCallback() {
				
				@Override
				public void onFailed(PBException pbException) {
				}
				
				@Override
				public void onDataGenerated(AppInfo appInfo) {
					badgeCount = appInfo.getNewCount();
					if (badgeCount > 0)
						invalidate();
				}
			});
		}
	}

	/**
	 * 返回积分墙调用回调接口
	 * @param adListener
	 */
	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Each image setter marks the image as custom so that updateSize stops replacing it with
		// the default drawable.
		customImage = true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		customImage = true;
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		customImage = true;
	}

	@Override
	public void setImageState(int[] state, boolean merge) {
		super.setImageState(state, merge);
		customImage = true;
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		customImage = true;
	}

	long timeout = 10000;
	public void setTimeout(long timeout) {
		if(timeout>=0)
			this.timeout=timeout;
	}

}
