package com.jalvatia.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jalvatia.AdHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** CustomFullAdView: the full-screen ad as a LinearLayout the app places itself. */
@RunWith(RobolectricTestRunner.class)
public class CustomFullAdViewTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = AdHost.start();
	}

	@After
	public void tearDown() {
		AdHost.stop();
	}

	private static WebView page(final CustomFullAdView view, final WebView old) {
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AdHost.webView(view) != null && AdHost.webView(view) != old;
			}
		});
		return AdHost.webView(view);
	}

	@Test
	public void preloadsShowsReportsItsCloseAndReloads() {
		Activity activity = FullScreenAdViewTest.host();
		final CustomFullAdView ad = new CustomFullAdView(activity);
		activity.addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		FullScreenAdViewTest.Events events = new FullScreenAdViewTest.Events();
		ad.setAdListener(events);
		ad.setReloadMode(true, 2);
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/full/").contains("osr=2"));
		WebView web = page(ad, null);
		assertEquals("http://api.adhost.example/mrg/", org.robolectric.Shadows.shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		AdHost.pageFinished(web);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/load/").contains("type=2"));

		ad.show();
		assertTrue(ad.isShown());
		assertTrue(events.seen.contains("present"));
		ImageView close = (ImageView) ((ViewGroup) web.getParent()).getChildAt(1);
		close.performClick();
		assertEquals(View.GONE, ad.getVisibility());
		assertTrue(events.seen.contains("dismiss"));
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/close/").contains("type=2"));

		// the next ad is loaded again, hidden, and shown on the next show()
		WebView next = page(ad, web);
		assertNotSame(web, next);
		AdHost.pageFinished(next);
		ad.show();
		assertTrue(ad.isShown());

		// a link closes it as well (one more close report); destroy() closes without one
		AdHost.follow(next, "http://www.adnetwork.example/about.html");
		assertEquals(2, AdHost.waitForRequests(server, "GET /mrg/close/", 2).size());
		ad.destroy();
		AdHost.idleFor(1);
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(2, AdHost.requests(server, "GET /mrg/close/").size());
	}
}
