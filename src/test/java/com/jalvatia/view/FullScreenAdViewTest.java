package com.jalvatia.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.jalvatia.AdHost;
import com.jalvatia.JalvaTia;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The full-screen ad through the SDK's public calls: the shared 6-second throttle and the error answers. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdViewTest {

	private StandInServer server;

	/** The events an ad view reports, in order. */
	static class Events implements AdListener {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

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

		void waitFor(final String event) {
			AdHost.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return seen.contains(event);
				}
			});
		}
	}

	@Before
	public void setUp() {
		server = AdHost.start();
	}

	@After
	public void tearDown() {
		AdHost.stop();
	}

	static Activity host() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		JalvaTia.getInstance().init(activity, "YOUR_JALVATIA_ID", "");
		return activity;
	}

	@Test
	public void aFailedPreloadIsFetchedAgainOnShowAndWithinSixSecondsTheCacheServesOtherViews() {
		server.catalog.getJSONObject("jalvatia").put("outage", true);
		Activity first = host();
		Events events = new Events();
		FullScreenAdView ad = JalvaTia.getInstance().setFullAdReloadMode(2, first, events, true);
		events.waitFor("failed -500");

		// within 6 s of that request, with nothing cached, another view neither requests nor shows
		Events other = new Events();
		FullScreenAdView second = JalvaTia.getInstance().setFullAdReloadMode(2, host(), other, true);
		AdHost.idleFor(1);
		assertEquals(1, AdHost.requests(server, "GET /mrg/full/").size());
		assertTrue(other.seen.isEmpty());
		assertNull(AdHost.webView(second));

		// the failed preload is fetched again when the ad is to be shown, and shown once loaded
		server.catalog.getJSONObject("jalvatia").put("outage", false);
		AdHost.timePasses(FullScreenAdView.class, "lastRequestTime", 6000);
		ad.show();
		AdHost.waitForRequests(server, "GET /mrg/full/", 2);
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AdHost.webView(ad) != null;
			}
		});
		WebView web = AdHost.webView(ad);
		AdHost.pageFinished(web);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(events.seen.contains("present"));

		// a third view within 6 s gets the cached page without a request
		FullScreenAdView third = JalvaTia.getInstance().setFullAdReloadMode(2, host(), new Events(), true);
		AdHost.idleFor(1);
		assertEquals(AdHost.html(web), AdHost.html(AdHost.webView(third)));
		assertEquals(2, AdHost.requests(server, "GET /mrg/full/").size());
	}

	@Test
	public void anUnreachableServerIsError300() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		AdHost.proxy(port);
		Events events = new Events();
		JalvaTia.getInstance().setFullAdReloadMode(1, host(), events, true);
		events.waitFor("failed -300");
	}
}
