package com.jalvatia.view;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvatia.AdHost;
import com.jalvatia.JalvaTia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen ad through the SDK's public calls: the shared 6-second throttle, the error answers, and
 * CustomFullAdView (the same ad as a LinearLayout the app places itself).
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdViewTest {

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
	public void aFailedPreloadIsFetchedAgainOnShowAndWithinSixSecondsTheCacheServesOtherViews() {
		// During the outage the server answers with an error, which is reported as failed -500.
		server.catalog.getJSONObject("jalvatia").put("outage", true);
		AdHost.Events events = new AdHost.Events();
		FullScreenAdView ad = JalvaTia.getInstance().setFullAdReloadMode(2, AdHost.host(), events, true);
		events.waitFor("failed -500", 1);

		// within 6 s of that request, with nothing cached, another view neither requests nor shows
		AdHost.Events other = new AdHost.Events();
		// Mode 2 again, inside 6 s of the first request and with nothing cached.
		FullScreenAdView second = JalvaTia.getInstance().setFullAdReloadMode(2, AdHost.host(), other, true);
		AdHost.idleFor(1);
		assertEquals(1, AdHost.requests(server, "GET /mrg/full/").size());
		assertTrue(other.seen.isEmpty());
		// No WebView at all: nothing was fetched or loaded for this view.
		assertNull(second.webView);

		// the failed preload is fetched again when the ad is to be shown, and shown once loaded
		server.catalog.getJSONObject("jalvatia").put("outage", false);
		// The throttle time is shared between views, so ageing it lets show() fetch again.
		AdHost.timePasses(FullScreenAdView.class, "lastRequestTime", 6000);
		ad.show();
		WebView web = AdHost.newPage(ad, null);
		AdHost.pageFinished(web);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(events.seen.contains("present"));

		// a third view within 6 s gets the cached page without a request
		FullScreenAdView third = JalvaTia.getInstance().setFullAdReloadMode(2, AdHost.host(), null, true);
		AdHost.idleFor(1);
		assertEquals(AdHost.html(web), AdHost.html(third.webView));
		// Two requests: the failed preload and the one made by show(); the third view made none.
		assertEquals(2, AdHost.requests(server, "GET /mrg/full/").size());
	}

	@Test
	public void anUnreachableServerIsError300() throws Exception {
		// Binding to port 0 picks a free port. Closing the socket leaves nothing listening there,
		// so connecting fails with -300.
		ServerSocket closed = new ServerSocket(0);
		AdHost.proxy(closed.getLocalPort());
		closed.close();
		AdHost.Events events = new AdHost.Events();
		JalvaTia.getInstance().setFullAdReloadMode(1, AdHost.host(), events, true);
		events.waitFor("failed -300", 1);
	}

	/**
	 * The app is the plain Application, yet the close image must still be found and the ad must
	 * still load.
	 */
	@Test
	@Config(application = Application.class)
	public void anAppWithoutAnApplicationClassOfItsOwnFindsTheCloseImageAndLoadsTheAd() {
		AdHost.Events events = new AdHost.Events();
		FullScreenAdView ad = JalvaTia.getInstance().setFullAdReloadMode(2, AdHost.host(), events, true);
		// Nothing is reported before the page has arrived, not even a failure.
		assertEquals("[]", events.seen.toString());
		AdHost.newPage(ad, null);
	}

	@Test
	public void theCustomViewPreloadsShowsReportsItsCloseAndReloads() {
		Activity activity = AdHost.host();
		CustomFullAdView ad = AdHost.place(activity, new CustomFullAdView(activity.getApplicationContext()),
				ViewGroup.LayoutParams.MATCH_PARENT);
		AdHost.Events events = new AdHost.Events();
		ad.setAdListener(events);
		ad.setReloadMode(true, 2);
		// osr=2 matches reload mode 2.
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/full/").contains("osr=2"));
		WebView web = AdHost.newPage(ad, null);
		assertEquals("http://api.adhost.example/mrg/", AdHost.baseUrl(web));
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		AdHost.pageFinished(web);
		// A preloaded ad stays INVISIBLE until show().
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/load/").contains("type=2"));

		ad.show();
		assertTrue(ad.isShown());
		assertTrue(events.seen.contains("present"));
		((ViewGroup) web.getParent()).getChildAt(1).performClick();
		assertEquals(View.GONE, ad.getVisibility());
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertTrue(events.seen.contains("dismiss"));
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/close/").contains("type=2"));

		// the next ad is loaded again, hidden, and shown on the next show()
		WebView next = AdHost.newPage(ad, web);
		AdHost.pageFinished(next);
		ad.show();
		assertTrue(ad.isShown());

		// a link closes it as well (one more close report), even where no app opens it; destroy() closes without one
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AdHost.follow(next, "http://www.adnetwork.example/about.html");
		AdHost.waitForRequests(server, "GET /mrg/close/", 2);
		ad.destroy();
		AdHost.idleFor(1);
		assertEquals(View.GONE, ad.getVisibility());
		// destroy() sends no close report, so the count stays at two.
		assertEquals(2, AdHost.requests(server, "GET /mrg/close/").size());
	}
}
