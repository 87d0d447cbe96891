package com.jalvatia.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalvatia.AdHost;
import com.jalvatia.JalvaTia;
import com.jalvatia.request.EventAdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** EventAdView: the ad of an app event (POST /evt/), hidden after its display interval. */
@RunWith(RobolectricTestRunner.class)
public class EventAdViewTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = AdHost.start();
	}

	@After
	public void tearDown() {
		AdHost.stop();
	}

	private static EventAdView eventAd(Activity activity, FullScreenAdViewTest.Events events) {
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return JalvaTia.getInstance().isServerMode();
			}
		});
		EventAdView view = new EventAdView(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		activity.setContentView(root);
		view.setAdListener(events);
		return view;
	}

	private static void waitForEvent(final FullScreenAdViewTest.Events events, final String event, final int count) {
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int n = 0;
				for (String e : events.seen.toArray(new String[0])) {
					n += e.equals(event) ? 1 : 0;
				}
				return n >= count;
			}
		});
	}

	@Test
	public void showsTheEventsAdForItsIntervalAndThrottlesLoads() {
		Activity activity = FullScreenAdViewTest.host();
		FullScreenAdViewTest.Events events = new FullScreenAdViewTest.Events();
		EventAdView view = eventAd(activity, events);
		view.loadAd(new EventAdRequest(activity, "level_up"));
		String request = AdHost.waitForRequest(server, "POST /evt/");
		assertTrue(request, request.contains("t=1&") && request.contains("size=320x50"));
		waitForEvent(events, "present", 1);
		WebView web = view.webView;
		assertEquals("http://atm.adserver.example/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(AdHost.html(web).contains("星际农场"));
		assertEquals(320, web.getLayoutParams().width);
		assertTrue(view.isShowing());

		// hidden after the server's 30 s
		AdHost.idleFor(30);
		assertEquals(View.GONE, view.getVisibility());
		assertTrue(events.seen.contains("dismiss"));

		// within 16 s the cached ad comes again without a request
		view.loadAd(new EventAdRequest(activity, "level_up"));
		waitForEvent(events, "present", 2);
		assertEquals(1, AdHost.requests(server, "POST /evt/").size());

		// an event without an ad: the server's error; then, within 16 s and nothing cached, one request later
		AdHost.timePasses(EventAdView.class, "lastLoadTime", 16000);
		view.loadAd(new EventAdRequest(activity, "game_over"));
		events.waitFor("failed 100");
		view.loadAd(new EventAdRequest(activity, "game_over"));
		AdHost.idleFor(1);
		assertEquals(2, AdHost.requests(server, "POST /evt/").size());
		AdHost.idleFor(16);
		AdHost.waitForRequests(server, "POST /evt/", 3);

		try {
			new EventAdRequest(activity, "level up!");
			fail("an event name is letters, digits, '_' or Chinese");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void theServerCanAskForTheAdMobBanner() {
		server.catalog.getJSONObject("jalvatia").getJSONObject("banner").put("admob", true);
		Activity activity = FullScreenAdViewTest.host();
		FullScreenAdViewTest.Events events = new FullScreenAdViewTest.Events();
		final EventAdView view = eventAd(activity, events);
		view.loadAd(new EventAdRequest(activity, "level_up"));
		events.waitFor("receive");
		assertTrue(view.getChildAt(0) instanceof com.google.ads.AdView);
		assertEquals(View.VISIBLE, view.getVisibility());
	}
}
