/*
 * Coordinates one banner ad. It gathers device and app data into a script block and wraps that
 * block with the loader script into the HTML the web view renders. It also serves the page's
 * requests, which arrive through the handler table. While the ad is disabled, ad-data loads and a
 * queued ping are held back, and enableAd replays them. The static adWidth and adHeight are
 * written by AdWebView.onMeasure and read by sendCallback and FillParamsHandler, so every
 * controller in the process shares them.
 */
package com.qq.e.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.qq.e.util.LbsInfo;
import com.qq.e.util.SdkConfig;
import com.qq.e.util.SdkLog;
import com.qq.e.util.SdkParams;

public final class AdController implements AdHost {

	/**
	 * Pixel size last measured by AdWebView; it is zero until the first measure, and sendCallback
	 * does nothing while either value is zero.
	 */
	protected static int adWidth = 0, adHeight = 0;
	/**
	 * Pending callback request from invokeCallback; sendCallback consumes and clears it, so each
	 * request is answered once.
	 */
	private HashMap callbackParams;

	private String publisherId;
	private Map handlers;
	/**
	 * URL held by queuePing until enableAd sends it.
	 */
	private String reportUrl;
	private Context context;
	private AdView adView;
	/**
	 * False while a ping is queued; sendQueuedPing sends the ping and sets this back to true.
	 */
	private boolean ready = true;
	/**
	 * While false, loadAdData stores its URL in pendingLoadUrl instead of loading it.
	 */
	private boolean enabled;
	private AdSize adSize;
	/**
	 * Set by markReported or close; once true, reportSpeed sends nothing.
	 */
	private boolean reported;
	private HashMap htmlParams;
	/**
	 * True once ad data has been requested; disableAd resets it, and FillParamsHandler uses it to
	 * decide between a replay and a reload.
	 */
	private boolean loaded;
	private AdLoadListener listener;
	private String pendingLoadUrl;
	private AdConfig config;
	private AdInfo adInfo = new AdInfo();

	protected AdController(final Context pContext, final AdSize pAdSize,
			final String pPublisherId) {
		this.context = pContext;
		AdSize realAdSize;
		if (pAdSize != null) {
			realAdSize = pAdSize;
			if (pAdSize.getType().equals("smart_banner")) {
			}
		} else {
			realAdSize = new AdSize();
		}
		// Creating the config also starts its background refresh.
		config = new AdConfig(this.context);
		this.adSize = realAdSize;
		this.publisherId = pPublisherId;
		if (htmlParams == null) {
			htmlParams = new HashMap();
		}

		// default params
		SdkConfig.requestLocation(this.context);
		htmlParams.put("uid", SdkConfig.getAndroidId(pContext));
		htmlParams.put("mv", SdkConfig.getAppVersion(pContext));
		htmlParams.put("lg", SdkConfig.getLanguage());
		htmlParams.put("w", "" + SdkConfig.getScreenWidth(pContext));
		htmlParams.put("h", "" + SdkConfig.getScreenHeight(pContext));
		htmlParams.put("an", SdkConfig.getPackageName(pContext));
		htmlParams.put("dd", "" + SdkConfig.getScreenDpi(pContext));
		htmlParams.put("did", SdkConfig.getDeviceIdMd5(pContext));
		htmlParams.put("apil", "" + SdkConfig.SDK_VERSION);
		htmlParams.put("md", SdkConfig.MODEL);
		htmlParams.put("sdkv", "1.1");
		fillDeviceParams(htmlParams);
		// Shared timing and screen values recorded in SdkParams.
		SdkParams.sdkInitTime = System.currentTimeMillis();
		SdkParams.screenWidth = SdkConfig.getScreenWidth(pContext);
		SdkParams.screenHeight = SdkConfig.getScreenHeight(pContext);
		SdkParams.density = pContext.getResources().getDisplayMetrics().density;
	}

	/**
	 * Produces a script that assigns one object literal, with every value wrapped in single quotes
	 * exactly as given. For a 320x50 banner and publisher p1 the tail reads
	 * 'adw':'320','pubid':'p1','posid':'p1','adh':'50','adtype':'<type>', followed by the request
	 * params. HashMap iteration gives the device entries no fixed order.
	 */
	private String buildScript(AdRequest pRequestParams) {
		StringBuilder stb = new StringBuilder();
		stb.append("<script>window['GDTMOBDATA'] = {");
		Iterator it = htmlParams.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			stb.append("'" + pairs.getKey() + "':'"
					+ pairs.getValue() + "',");
		}
		stb.append("'adw':'" + adSize.getWidth() + "',");
		// The publisher id is sent under both keys.
		stb.append("'pubid':'" + publisherId + "',");
		stb.append("'posid':'" + publisherId + "',");
		stb.append("'adh':'" + adSize.getHeight() + "',");
		stb.append("'adtype':'" + adSize.getType() + "'");
		stb.append("," + buildRequestParams(pRequestParams));

		stb.append("};</script>");
		return stb.toString();
	}

	private void fillDeviceParams(final Map<String, String> pParams) {
		pParams.put("so", SdkConfig.getOrientation(context));
		pParams.put("pn", SdkConfig.getNetworkType(context));
		pParams.put("dn", SdkConfig.getConnectionType(context));
		pParams.put("op", SdkConfig.getNetworkOperator(context));
		pParams.put("lat", SdkConfig.getLatitude());
		pParams.put("lng", SdkConfig.getLongitude());
	}

	/**
	 * testad always comes first, rf is added only when refresh is not -1, and then each key-value
	 * pair follows. Each pair is appended with a trailing comma and the last character is cut off,
	 * so refresh 30 with {k=v} gives 'testad':<value>,'rf':'30','k':'v'.
	 */
	private static String buildRequestParams(final AdRequest pRequestParams) {
		StringBuilder stb = new StringBuilder("");
		stb.append("'testad':" + pRequestParams.getTestAd());
		if (pRequestParams.getRefresh() != -1) {
			stb.append(",'rf':'" + pRequestParams.getRefresh() + "'");
		}
		if (pRequestParams.getKeyValues() != null) {
			stb.append(",");
			Iterator iterator = pRequestParams.getKeyValues().entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry pairs = (Map.Entry) iterator.next();
				stb.append("'" + (String) pairs.getKey() + "':'"
						+ pairs.getValue() + "',");
			}
			return stb.substring(0, stb.length() - 1);
		}
		return stb.toString();
	}

	/**
	 * Sends the URL saved by queuePing in a PingThread at most once; when nothing is queued, ready
	 * is already true and nothing happens.
	 */
	private synchronized void sendQueuedPing() {
		if (this.ready == false) {
			this.ready = true;
			final Thread t = new PingThread(this.reportUrl);
			t.start();
			this.reportUrl = null;
		}
	}

	private synchronized boolean isEnabled() {
		return enabled;
	}

	/**
	 * The data script sits in the body ahead of the loader script tag, so it runs first; the
	 * loader path carries a query built from the cached JS version.
	 */
	protected final String buildHtml(AdRequest pRequestParams) {
		String script = buildScript(pRequestParams);
		StringBuilder stb = new StringBuilder();
		stb.append("<html><head></head><body>");
		stb.append(script);
		stb.append("</body>");
		stb.append("<script src=" + SdkLog.getBaseUrl() + "1.1/"
				+ "sdk.1.js"
				+ SdkLog.buildQueryParams(config.getJsVersion()) + "></script>");

		stb.append("</html>");
		SdkLog.logInfo("outhtmldebug", stb.toString());

		return stb.toString();
	}

	protected final void setAdView(final AdView pAdView) {
		this.adView = pAdView;
	}

	public final void setListener(final AdLoadListener pListener) {
		this.listener = pListener;
	}

	/**
	 * Only the latest URL is kept; a second call before enableAd replaces the first.
	 */
	public final void queuePing(final String pUrl) {
		this.reportUrl = pUrl;
		synchronized (this) {
			this.ready = false;
		}
	}

	/**
	 * Answers at once if a size is known. Otherwise sendCallback returns early and the params stay
	 * stored until AdWebView.onMeasure calls sendCallback again.
	 */
	public final void invokeCallback(final HashMap pCallbackParams) {
		this.callbackParams = pCallbackParams;
		sendCallback();
	}

	protected final void setHandlers(final Map pHandlers) {
		handlers = pHandlers;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	protected final AdConfig getConfig() {
		return config;
	}

	/**
	 * Marks the ad loaded even when the load is deferred; while disabled, only the newest URL is
	 * kept for enableAd.
	 */
	public final void loadAdData(final String pUrl) {
		SdkLog.logInfo("gdtmob.loadaddata:", pUrl);
		loaded = true;
		if (isEnabled()) {
			SdkLog.logInfo("cb:", pUrl);
			adView.getWebView().loadUrl(pUrl);
		} else {
			pendingLoadUrl = pUrl;
		}
	}

	public final void markReported() {
		reported = true;
	}

	/**
	 * Closing only marks the ad reported, which stops later reportSpeed pings.
	 */
	public final void close() {
		markReported();
	}

	public final AdInfo getAdInfo() {
		return adInfo;
	}

	public final AdView getAdView() {
		return adView;
	}

	/**
	 * Uses the ad view's context, so setAdView must have been called first; the context passed to
	 * the constructor is not used here.
	 */
	public final Context getContext() {
		return adView.getContext();
	}

	/**
	 * Builds fresh device entries on each call, each followed by a comma, and appends the LBS text
	 * after them; FillParamsHandler places the result inside an object literal.
	 */
	protected final String getDeviceParamString() {
		final Map<String, String> map = new HashMap<String, String>();
		fillDeviceParams(map);
		Iterator iterator = map.entrySet().iterator();
		StringBuilder stb = new StringBuilder();
		while (iterator.hasNext()) {
			Map.Entry pairs = (Map.Entry) iterator.next();
			stb.append("'" + pairs.getKey() + "':'"
					+ pairs.getValue() + "',");
		}

		stb.append(LbsInfo.getLbsInfo(this.context));

		return stb.toString();
	}

	public final Map getHandlers() {
		return handlers;
	}

	/**
	 * Unless the ad was already reported, sends the fetch start time and pause time from SdkParams
	 * as query values in a background ping.
	 */
	public final void reportSpeed() {
		if (!reported) {
			String pingUrl = "http://isdspeed.qq.com/cgi-bin/r.cgi?flag1=175&flag2=379&flag3=2&1="
					+ SdkParams.fetchStartTime;
			String waitTime = "&2=" + SdkParams.pauseTime;
			pingUrl = pingUrl + waitTime;
			final Thread t = new PingThread(pingUrl);
			t.start();
		}
	}

	/**
	 * Clearing loaded as well makes FillParamsHandler request data again rather than replay.
	 */
	protected final synchronized void disableAd() {
		SdkLog.logSdk("disable ad");
		loaded = false;
		enabled = false;
	}

	/**
	 * The order matters. enabled is set first, so loadAdData calls arriving now load directly;
	 * then the queued ping goes out; then any deferred URL is loaded once and cleared.
	 */
	protected final void enableAd() {
		SdkLog.logSdk("enable ad");
		synchronized (this) {
			enabled = true;
		}
		sendQueuedPing();
		if (pendingLoadUrl != null && !pendingLoadUrl.equals("")) {
			adView.getWebView().loadUrl(pendingLoadUrl);
			pendingLoadUrl = null;
		}
	}

	/**
	 * Calls the page function named by cb with a package list and the measured size. For example,
	 * pkgname a.b, installed true and a 320x50 size give
	 * javascript:f([{'a.b':true}],{'rw':320,'rh':50}); with no package name the list is [].
	 */
	protected final void sendCallback() {
		if (adWidth > 0 && adHeight > 0) {
			if (callbackParams != null) {
				String callbackFunc = (String) callbackParams.get("cb");
				String cb = "javascript:" + callbackFunc + "(";
				String pkgName = (String) callbackParams.get("pkgname");
				if (pkgName == null || pkgName.length() == 0) {
					cb = cb + "[]";
				} else {
					cb = cb + "[{'" + pkgName + "':"
							+ callbackParams.get("installed")
							+ "}]";
				}
				cb = cb + "," + "{'rw':" + adWidth + ",'rh':" + adHeight + "});";
				this.callbackParams = null;
				SdkLog.logInfo("cb:", cb);
				adView.getWebView().loadUrl(cb);
			}
		}
	}

}
