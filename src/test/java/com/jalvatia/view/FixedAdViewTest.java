package com.jalvatia.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalvatia.AdHost;
import com.jalvatia.JalvaTia;
import com.jalvatia.request.FixedAdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** FixedAdView: the banner (/imp/) in two alternating WebViews, its timers and the screen state. */
@RunWith(RobolectricTestRunner.class)
public class FixedAdViewTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = AdHost.start();
	}

	@After
	public void tearDown() {
		AdHost.stop();
	}

	/** A banner at the top of a host activity whose SDK has its server config. */
	private static FixedAdView banner(Activity activity, FullScreenAdViewTest.Events events) {
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return JalvaTia.getInstance().isServerMode();
			}
		});
		FixedAdView banner = new FixedAdView(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		activity.setContentView(root);
		// the window is shown (Robolectric leaves the window visibility at GONE)
		root.dispatchWindowVisibilityChanged(View.VISIBLE);
		banner.setAdListener(events);
		return banner;
	}

	private static void waitForEvents(final FullScreenAdViewTest.Events events, final int count) {
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events.seen.size() >= count;
			}
		});
	}

	@Test
	public void showsRefreshesInTurnsAndStopsWhileTheScreenIsOff() {
		Activity activity = FullScreenAdViewTest.host();
		FullScreenAdViewTest.Events events = new FullScreenAdViewTest.Events();
		final FixedAdView banner = banner(activity, events);
		banner.loadAd(new FixedAdRequest(activity));
		assertTrue(AdHost.waitForRequest(server, "GET /imp/").contains("size=320x50"));
		waitForEvents(events, 2);
		assertEquals("[receive, present]", events.seen.toString());
		WebView first = banner.webView;
		assertTrue(AdHost.html(first).contains("星际农场"));
		AdHost.pageFinished(first);
		assertSame(first, banner.getChildAt(0));
		assertTrue(banner.isShowing());

		// shown for the server's 30 s, refreshed every 60 s (the remote config's impress interval)
		AdHost.idleFor(30);
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(events.seen.contains("dismiss"));
		AdHost.timePasses(FixedAdView.class, "lastLoadTime", 16000);
		AdHost.idleFor(30);
		// nothing new on the server (113): the cached banner comes again, in the other WebView
		AdHost.waitForRequests(server, "GET /imp/", 2);
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return banner.secondWebView != null;
			}
		});
		AdHost.pageFinished(banner.secondWebView);
		assertSame(banner.secondWebView, banner.getChildAt(0));
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(AdHost.html(first), AdHost.html(banner.secondWebView));

		// screen off: the timers stop (the banner is neither hidden after its 30 s nor refreshed);
		// back with the user: a new banner at once, in the first WebView
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AdHost.timePasses(FixedAdView.class, "lastLoadTime", 16000);
		AdHost.idleFor(120);
		assertEquals(View.VISIBLE, banner.getVisibility());
		server.catalog.getJSONObject("jalvatia").getJSONObject("banner").put("version", 2);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		AdHost.waitForRequests(server, "GET /imp/", 3);
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AdHost.html(banner.webView).contains("口袋词典");
			}
		});
		AdHost.pageFinished(banner.webView);
		assertSame(banner.webView, banner.getChildAt(0));

		banner.destroy();
		assertFalse(banner.isShowing());
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void theServerCanAskForTheAdMobBanner() {
		server.catalog.getJSONObject("jalvatia").getJSONObject("banner").put("admob", true);
		Activity activity = FullScreenAdViewTest.host();
		FullScreenAdViewTest.Events events = new FullScreenAdViewTest.Events();
		FixedAdView banner = banner(activity, events);
		banner.loadAd(new FixedAdRequest(activity));
		waitForEvents(events, 1);
		AdHost.idleFor(1);
		assertTrue(banner.getChildAt(0) instanceof com.google.ads.AdView);
		assertTrue(banner.isShowing());
		assertEquals(View.VISIBLE, banner.getVisibility());
	}
}
