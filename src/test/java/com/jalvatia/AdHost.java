package com.jalvatia;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of the SDK's tests: the stand-in server as the SDK's HTTP proxy (as a carrier's proxy on a
 * mobile network, which Robolectric's default network is), the SDK's process-wide state as in a fresh
 * process, and the WebView engine's part (a loaded page).
 */
public final class AdHost {

	private static final String[] STATEFUL = { "com.jalvatia.JalvaTia", "com.jalvatia.http.HttpRequester",
			"com.jalvatia.monitor.AdMonitor", "com.jalvatia.monitor.DatabaseHelper", "com.jalvatia.monitor.MonitorPrefs",
			"com.jalvatia.device.DeviceInfo", "com.jalvatia.view.FullScreenAdView", "com.jalvatia.view.CustomFullAdView",
			"com.jalvatia.view.FixedAdView", "com.jalvatia.view.EventAdView", "com.jalvatia.view.RecommendedView",
			"com.jalvatia.view.CustomRecommendedView" };

	private AdHost() {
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
				for (Field field : Class.forName(name).getDeclaredFields()) {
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

	/** Moves the time a throttle (a static "last time" field) counts from back by that many ms. */
	public static void timePasses(Class<?> owner, String field, long ms) {
		try {
			Field f = owner.getDeclaredField(field);
			f.setAccessible(true);
			f.setLong(null, f.getLong(null) - ms);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void waitFor(Callable<Boolean> condition) {
		LocalApp.idleUntil(condition, 15000);
	}

	/** Waits until the server has seen a request starting with that text ("GET /mrg/full/"); returns it. */
	public static String waitForRequest(final StandInServer server, final String start) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return request(server, start) != null;
			}
		});
		return request(server, start);
	}

	/** Waits until the server has seen that many requests starting with that text. */
	public static List<String> waitForRequests(final StandInServer server, final String start, final int count) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return requests(server, start).size() >= count;
			}
		});
		return requests(server, start);
	}

	public static String request(StandInServer server, String start) {
		for (String r : requests(server, start)) {
			return r;
		}
		return null;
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

	/** The first WebView in the view tree, or null. */
	public static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The WebView engine's part: the page has loaded. */
	public static void pageFinished(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadDataWithBaseURL() != null
				? shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl : "about:blank");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The WebView engine's part: the user follows a link of the page. */
	public static boolean follow(WebView webView, String url) {
		boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/**
	 * The page's script calls a method of the JavaScript object the SDK gave the WebView under that name;
	 * as on API 17 and later, only methods marked @JavascriptInterface can be called.
	 */
	public static void callFromPage(WebView webView, String object, String method, String argument) {
		Object bridge = shadowOf(webView).getJavascriptInterface(object);
		try {
			java.lang.reflect.Method m = bridge.getClass().getMethod(method, String.class);
			if (m.getAnnotation(android.webkit.JavascriptInterface.class) == null) {
				throw new AssertionError(method + " is not reachable from the page");
			}
			m.invoke(bridge, argument);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The first text in the WebView's HTML matched by the regular expression's group 1. */
	public static String find(WebView webView, String regex) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(html(webView));
		if (!m.find()) {
			throw new AssertionError(regex + " not in " + html(webView));
		}
		return m.group(1);
	}

	/** The HTML the WebView was given last. */
	public static String html(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL() != null ? shadowOf(webView).getLastLoadDataWithBaseURL().data
				: shadowOf(webView).getLastLoadData().data;
	}
}
