package com.jalvatia;

import android.app.Activity;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.LocalApp;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of the SDK's tests: the stand-in server as the SDK's HTTP proxy (as a carrier's proxy on a
 * mobile network, Robolectric's default network), the SDK's process-wide state as in a new process, the
 * app's activity, and the WebView engine's part (pages loaded, links followed, the page's script).
 */
public final class AdHost {

	private static final String[] STATEFUL = { "JalvaTia", "http.HttpRequester", "monitor.AdMonitor",
			"monitor.DatabaseHelper", "monitor.MonitorPrefs", "device.DeviceInfo", "view.FullScreenAdView",
			"view.CustomFullAdView", "view.FixedAdView", "view.EventAdView", "view.RecommendedView",
			"view.CustomRecommendedView" };

	/** The events an ad view reports, in order. */
	public static class Events implements AdListener {
		public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void onReceiveAd() {
			seen.add("receive");
		}

		@Override
		public void onFailedToReceiveAd(PBException e) {
			seen.add("failed " + e.getErrorCode());
		}

		@Override
		public void onPresentScreen() {
			seen.add("present");
		}

		@Override
		public void onDismissScreen() {
			seen.add("dismiss");
		}

		public void waitFor(final String event, final int times) {
			AdHost.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return Collections.frequency(new ArrayList<String>(seen), event) >= times;
				}
			});
		}
	}

	public static StandInServer start() {
		StandInServer server = LocalApp.start();
		freshProcess();
		proxy(server.port());
		return server;
	}

	public static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public static void stop() {
		JalvaTia.getInstance().release();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		freshProcess();
	}

	/** Static state of the SDK as a new process has it (singletons, caches, time throttles). */
	public static void freshProcess() {
		try {
			for (String name : STATEFUL) {
				for (Field field : Class.forName("com.jalvatia." + name).getDeclaredFields()) {
					int mod = field.getModifiers();
					if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
						field.setAccessible(true);
						if (field.get(null) instanceof SQLiteOpenHelper) {
							((SQLiteOpenHelper) field.get(null)).close();
						}
						Class<?> type = field.getType();
						field.set(null, type == long.class ? (Object) 0L : type == int.class ? (Object) 0
								: type == boolean.class ? (Object) false : null);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void timePasses(Class<?> owner, String field, long ms) {
		try {
			Field f = owner.getDeclaredField(field);
			f.setAccessible(true);
			f.setLong(null, f.getLong(null) - ms);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Activity host() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		JalvaTia.getInstance().init(activity, "YOUR_JALVATIA_ID", "");
		return activity;
	}

	public static void configured() {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return JalvaTia.getInstance().isServerMode();
			}
		});
	}

	/** The view as the activity's content, that high, in a window being shown. */
	public static <T extends View> T place(Activity activity, T view, int height) {
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		activity.setContentView(root);
		// (Robolectric leaves the window visibility at GONE)
		root.dispatchWindowVisibilityChanged(View.VISIBLE);
		return view;
	}

	public static void waitFor(Callable<Boolean> condition) {
		LocalApp.idleUntil(condition, 15000);
	}

	public static List<String> waitForRequests(final StandInServer server, final String start, final int count) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return requests(server, start).size() >= count;
			}
		});
		return requests(server, start);
	}

	public static String waitForRequest(StandInServer server, String start) {
		return waitForRequests(server, start, 1).get(0);
	}

	public static List<String> requests(StandInServer server, String start) {
		List<String> found = new ArrayList<String>();
		synchronized (server.requests) {
			for (String r : server.requests) {
				if (r.startsWith(start)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	public static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	public static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static WebView newPage(final View view, final WebView old) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return webView(view) != null && webView(view) != old;
			}
		});
		return webView(view);
	}

	public static void pageFinished(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, baseUrl(webView));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean follow(WebView webView, String url) {
		boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** The page's script calls the SDK's object "android"; as on API 17+, only @JavascriptInterface methods. */
	public static void callFromPage(WebView webView, String method, String argument) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("android");
		Method m = bridge.getClass().getMethod(method, String.class);
		if (m.getAnnotation(JavascriptInterface.class) == null) {
			throw new AssertionError(method + " is not reachable from the page");
		}
		m.invoke(bridge, argument);
	}

	public static String find(WebView webView, String regex) {
		Matcher m = Pattern.compile(regex).matcher(html(webView));
		if (!m.find()) {
			throw new AssertionError(regex + " not in " + html(webView));
		}
		return m.group(1);
	}

	public static String baseUrl(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL() != null ? shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl
				: null;
	}

	public static String html(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL() != null ? shadowOf(webView).getLastLoadDataWithBaseURL().data
				: shadowOf(webView).getLastLoadData().data;
	}
}
