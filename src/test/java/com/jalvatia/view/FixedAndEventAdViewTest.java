package com.jalvatia.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.ads.AdView;
import com.jalvatia.AdHost;
import com.jalvatia.request.EventAdRequest;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * FixedAdView, the banner (/imp/) in two alternating WebViews with its timers and the screen state, and
 * EventAdView, the ad of an app event (POST /evt/) hidden after its display interval.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedAndEventAdViewTest {

	/**
	 * One server per test: it is started before each test and stopped after it, so the catalog
	 * edits a test makes do not carry over.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		server = AdHost.start();
	}

	@After
	public void tearDown() {
		AdHost.stop();
	}

	@Test
	public void showsRefreshesInTurnsAndStopsWhileTheScreenIsOff() {
		Activity activity = AdHost.host();
		AdHost.configured();
		final FixedAdView banner = AdHost.place(activity, new FixedAdView(activity), 100);
		AdHost.Events events = new AdHost.Events();
		banner.setAdListener(events);
		banner.loadAd(new FixedAdRequest(activity));
		assertTrue(AdHost.waitForRequest(server, "GET /imp/").contains("size=320x50"));
		events.waitFor("present", 1);
		assertEquals("[receive, present]", events.seen.toString());
		WebView first = banner.webView;
		assertTrue(AdHost.html(first).contains("星际农场"));
		// The child check comes after pageFinished: from then on the loaded WebView is expected to
		// be the banner's first child.
		AdHost.pageFinished(first);
		assertSame(first, banner.getChildAt(0));
		assertTrue(banner.isShowing());

		// shown for the server's 30 s, refreshed every 60 s (the remote config's impress interval)
		AdHost.idleFor(30);
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(events.seen.contains("dismiss"));
		// Ages lastLoadTime by 16 s so that the 16-second load throttle does not hold back the
		// next refresh.
		AdHost.timePasses(FixedAdView.class, "lastLoadTime", 16000);
		AdHost.idleFor(30);
		// nothing new on the server (113): the cached banner comes again, in the other WebView
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return banner.secondWebView != null;
			}
		});
		AdHost.pageFinished(banner.secondWebView);
		assertSame(banner.secondWebView, banner.getChildAt(0));
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The same HTML in both WebViews shows that the cached banner was reused rather than
		// fetched again.
		assertEquals(AdHost.html(first), AdHost.html(banner.secondWebView));

		// screen off: the timers stop (neither hidden after 30 s nor refreshed); the user back: a new banner
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Aged again so that, if a refresh still ran while the screen is off, the throttle could
		// not be what hid it.
		AdHost.timePasses(FixedAdView.class, "lastLoadTime", 16000);
		AdHost.idleFor(120);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// A new banner version on the server makes the page seen after USER_PRESENT the proof of a
		// fresh fetch.
		server.catalog.getJSONObject("jalvatia").getJSONObject("banner").put("version", 2);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AdHost.html(banner.webView).contains("口袋词典");
			}
		});
		AdHost.pageFinished(banner.webView);
		assertSame(banner.webView, banner.getChildAt(0));

		WebView one = banner.webView, two = banner.secondWebView;
		banner.destroy();
		assertFalse(banner.isShowing());
		// destroy() releases both alternating WebViews, not only the one on screen.
		assertTrue(shadowOf(one).wasDestroyCalled() && shadowOf(two).wasDestroyCalled());
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void theServerCanAskForTheAdMobBanner() {
		server.catalog.getJSONObject("jalvatia").getJSONObject("banner").put("admob", true);
		Activity activity = AdHost.host();
		FixedAdView banner = AdHost.place(activity, new FixedAdView(activity), 100);
		AdHost.Events events = new AdHost.Events();
		banner.setAdListener(events);
		banner.loadAd(new FixedAdRequest(activity));
		events.waitFor("receive", 1);
		// The AdView is expected as the first child only after one more idle second past the
		// receive event.
		AdHost.idleFor(1);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertTrue(banner.isShowing());
	}

	@Test
	public void showsTheEventsAdForItsIntervalAndThrottlesLoads() {
		Activity activity = AdHost.host();
		AdHost.configured();
		// a view made with the application's context
		EventAdView view = AdHost.place(activity, new EventAdView(activity.getApplicationContext()), 100);
		AdHost.Events events = new AdHost.Events();
		view.setAdListener(events);
		view.loadAd(new EventAdRequest(activity, "level_up"));
		String request = AdHost.waitForRequest(server, "POST /evt/");
		// The '&' makes t=1 a whole parameter, so a value such as t=10 does not match.
		assertTrue(request, request.contains("t=1&") && request.contains("size=320x50"));
		events.waitFor("present", 1);
		WebView web = view.webView;
		assertEquals("http://atm.adserver.example/", AdHost.baseUrl(web));
		assertTrue(AdHost.html(web).contains("星际农场"));
		assertEquals(320, web.getLayoutParams().width);
		// A progress of 100 stands for the page being fully loaded, which is what lets the view
		// show.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertTrue(view.isShowing());

		// hidden after the server's 30 s, its WebView gone
		AdHost.idleFor(30);
		assertEquals(View.GONE, view.getVisibility());
		assertTrue(events.seen.contains("dismiss"));
		// Hiding removes the WebView as well as making the view GONE.
		assertEquals(0, view.getChildCount());
		assertTrue(shadowOf(web).wasDestroyCalled());

		// within 16 s the cached ad comes again without a request
		view.loadAd(new EventAdRequest(activity, "level_up"));
		events.waitFor("present", 2);
		// Still one POST: the second load within 16 s was served from the cache.
		assertEquals(1, AdHost.requests(server, "POST /evt/").size());

		// an ad shown over one still showing takes its place, and the old one's hide no longer applies
		WebView second = view.webView;
		AdHost.idleFor(10);
		view.loadAd(new EventAdRequest(activity, "level_up"));
		events.waitFor("present", 3);
		assertEquals(1, view.getChildCount());
		assertTrue(shadowOf(second).wasDestroyCalled());
		// The second ad would hide 30 s after it showed, that is 20 s into this wait. At 35 s the
		// third ad, due to hide at 40 s, is still VISIBLE, so the old timer was cancelled.
		AdHost.idleFor(25);
		assertEquals(View.VISIBLE, view.getVisibility());

		// an event without an ad: the server's error; then, within 16 s and nothing cached, one request later
		AdHost.timePasses(EventAdView.class, "lastLoadTime", 16000);
		view.loadAd(new EventAdRequest(activity, "game_over"));
		events.waitFor("failed 100", 1);
		view.loadAd(new EventAdRequest(activity, "game_over"));
		AdHost.idleFor(1);
		// Two POSTs: the repeat inside 16 s, with nothing cached, sent nothing yet.
		assertEquals(2, AdHost.requests(server, "POST /evt/").size());
		AdHost.idleFor(16);
		// After the 16 s the deferred request goes out as the third POST.
		AdHost.waitForRequests(server, "POST /evt/", 3);

		try {
			// The space and the '!' make this name invalid.
			new EventAdRequest(activity, "level up!");
			fail("an event name is letters, digits, '_' or Chinese");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void theServerCanAskForAnAdMobEventAd() {
		server.catalog.getJSONObject("jalvatia").getJSONObject("banner").put("admob", true);
		Activity activity = AdHost.host();
		EventAdView view = AdHost.place(activity, new EventAdView(activity), 100);
		AdHost.Events events = new AdHost.Events();
		view.setAdListener(events);
		view.loadAd(new EventAdRequest(activity, "level_up"));
		events.waitFor("receive", 1);
		assertTrue(view.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, view.getVisibility());
	}
}
