package com.jalvatia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatia.device.DeviceInfo;
import com.jalvatia.device.DeviceUtils;
import com.jalvatia.device.Logger;
import com.jalvatia.listener.AdEventListener;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.ConfigListener;
import com.jalvatia.listener.ResponseListener;
import com.jalvatia.listener.UpdateCallback;
import com.jalvatia.monitor.AdMonitor;
import com.jalvatia.monitor.MonitorPrefs;
import com.jalvatia.request.AppInfoRequest;
import com.jalvatia.request.BaseRequest;
import com.jalvatia.view.FullScreenAdView;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the SDK: keeps the app id and the application context, runs the requests of all
 * ad views on worker threads, and manages one full-screen ad view per activity.
 */
public class JalvaTia {

	private static final String TAG = "Jalvatia";

	/** Remote configuration (impression interval, scan switches); fetched once per init. */
	private static final String CONFIG_URL = "http://mga.api.adnetwork.example/mrg/config/";

	/**
	 * Created on the first getInstance call. getInstance is synchronized so that two threads never
	 * create two instances.
	 */
	private static JalvaTia instance = null;

	/** The application context; null until init. */
	Context context = null;
	/** SDK-managed ad view, hidden by HideAdViewListener on failure. */
	View adView = null;
	/** SDK-managed banner view, hidden by HideBannerViewListener on failure. */
	View bannerView = null;
	/** A load reported later than this many ms is dropped by the Hide*ViewListeners. */
	long hideDelay = 10000;
	/** Banner refresh interval in seconds, from the remote config. */
	int impressInterval = 75;
	/** Scan mode from the remote config. */
	int scanMode = 0;
	/** Reply of the last requestInfo, null until then. */
	AppInfo appInfo = null;

	private String appId = "";
	private String adMobId = "";
	private String appVersion = "";
	/**
	 * Volatile because the config callback sets it on a worker thread, while isServerMode may be
	 * read on any thread. It is never set back to false.
	 */
	private volatile boolean serverMode = false;
	/**
	 * Keeps repeated init calls from registering the monitor twice. release clears it, so the next
	 * init registers it again.
	 */
	private boolean monitorRegistered = false;
	private ExecutorService executor = null;
	/**
	 * Keyed by activity. An entry, and with it the activity, stays here until destroyFullAd
	 * removes it.
	 */
	private final HashMap<Activity, FullScreenAdView> fullAdViews = new HashMap<Activity, FullScreenAdView>();

	private JalvaTia() {
	}

	public static synchronized JalvaTia getInstance() {
		if (instance == null) {
			instance = new JalvaTia();
		}
		return instance;
	}

	/**
	 * Starts the SDK. appId is the id given by the ad network (letters, digits, '_' or '-');
	 * adMobId is the optional AdMob publisher id used when the server asks for an AdMob ad.
	 *
	 * @throws IllegalArgumentException when the activity is null or the app id is invalid
	 */
	public void init(Activity activity, String appId, String adMobId) {
		if (activity == null) {
			throw new IllegalArgumentException("JalvaTia init: the activity must not be null");
		}
		// The id must be one or more word characters or '-'. An empty id fails the match.
		if (appId == null || !appId.matches("[\\w\\-]+")) {
			throw new IllegalArgumentException("JalvaTia init: invalid app id \"" + appId + "\"");
		}
		// Only the application context is kept, so no activity is held beyond its life.
		context = activity.getApplicationContext();
		this.appId = appId;
		this.adMobId = adMobId != null ? adMobId : "";
		// Reset first, so a repeated init whose package lookup fails does not keep the earlier
		// version.
		appVersion = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				appVersion = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// DeviceInfo.getInstance() stays null until this runs, so it comes before the config fetch
		// is queued.
		DeviceInfo.init(context, DeviceUtils.isTablet(context));
		// The install statistics read the app id and version from these preferences.
		MonitorPrefs prefs = MonitorPrefs.getInstance(context);
		prefs.setString("app", this.appId);
		prefs.setString("appv", appVersion);
		if (!monitorRegistered) {
			AdMonitor.getInstance(context).register();
			monitorRegistered = true;
		}
		// serverMode turns true only if the fetch task calls onComplete.
		execute(new ConfigFetchTask(this, CONFIG_URL, context, new ConfigListener() {
			@Override
			public void onComplete() {
				serverMode = true;
			}
		}));
	}

	/**
	 * Returns the full-screen ad view of the activity, creating it (hidden, over the activity's
	 * content) on the first call; it then preloads an ad when autoReload is set. orientation is 1
	 * for landscape and 2 for portrait ads. Returns null before init.
	 */
	public FullScreenAdView setFullAdReloadMode(int orientation, Activity activity, AdListener listener, boolean autoReload) {
		if (context == null) {
			Logger.info(TAG, "setFullAdReloadMode: init has not been called");
			return null;
		}
		FullScreenAdView view = fullAdViews.get(activity);
		// A second call for the same activity reuses the view and only replaces its listener and
		// reload mode.
		if (view == null) {
			view = new FullScreenAdView(activity);
			// Stays hidden over the content until show() is called.
			view.setVisibility(View.INVISIBLE);
			activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			fullAdViews.put(activity, view);
		}
		view.setAdListener(listener);
		view.setReloadMode(autoReload, orientation);
		return view;
	}

	/**
	 * Shows the activity's full-screen ad, if setFullAdReloadMode created one.
	 */
	public void showFullAd(Activity activity) {
		FullScreenAdView view = fullAdViews.get(activity);
		if (view != null) {
			view.show();
		}
	}

	/**
	 * Destroys the activity's full-screen ad view and takes it out of the window.
	 */
	public void destroyFullAd(Activity activity) {
		// Removed first, so the map drops its reference to the activity whatever destroy does.
		FullScreenAdView view = fullAdViews.remove(activity);
		if (view != null) {
			view.destroy();
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
	}

	/**
	 * Stops the download monitor and lets the worker threads end once their requests are done.
	 * Safe to call without init.
	 */
	public void release() {
		// Without init this flag is false, so the null context is never used here.
		if (monitorRegistered) {
			AdMonitor.getInstance(context).unregister();
			monitorRegistered = false;
		}
		synchronized (this) {
			if (executor != null) {
				// shutdown lets queued tasks finish. The next execute builds a new pool, so
				// requests still work after release.
				executor.shutdown();
				executor = null;
			}
		}
	}

	/**
	 * Sends the request on a worker thread; the reply arrives parsed as an AdConfig.
	 */
	public void request(BaseRequest request, String method, AdEventListener listener) {
		execute(new RequestTask(this, request, method, listener));
	}

	/**
	 * Sends the request on a worker thread; the reply arrives as the raw body.
	 */
	public void request(BaseRequest request, String method, ResponseListener listener) {
		execute(new CallbackRequestTask(this, request, method, listener));
	}

	/**
	 * Fetches the app info (getAppInfo) and hands it to the callback on the main thread.
	 */
	public void requestInfo(final UpdateCallback callback) {
		request(new AppInfoRequest(), "GET", new InfoRequestListener(this, new ConfigListener() {
			@Override
			public void onComplete() {
				if (callback == null) {
					return;
				}
				// Read once on the worker thread, so the callback gets this reply even if a later
				// requestInfo replaces appInfo first.
				final AppInfo info = appInfo;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onDataGenerated(info);
					}
				});
			}
		}));
	}

	public String getAppID() {
		return appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getAdMobID() {
		return adMobId;
	}

	/**
	 * True once the remote configuration has been fetched; display and refresh intervals then
	 * come from the server.
	 */
	public boolean isServerMode() {
		return serverMode;
	}

	public int getImpressInterval() {
		return impressInterval;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	/**
	 * Synchronized with release, so a task never goes to a pool that has just been shut down. The
	 * cached pool reuses idle threads and adds new ones as needed.
	 */
	private synchronized void execute(Runnable task) {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
		}
		executor.execute(task);
	}
}
