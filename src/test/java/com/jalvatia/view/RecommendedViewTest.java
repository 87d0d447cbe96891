package com.jalvatia.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jalvatia.AdHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recommended list: RecommendedButton with its "new" badge and RecommendedView, and CustomRecommendedView. */
@RunWith(RobolectricTestRunner.class)
public class RecommendedViewTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = AdHost.start();
	}

	@After
	public void tearDown() {
		AdHost.stop();
	}

	private static RecommendedView listWindow(Activity activity) {
		// The list is added through the window manager, not to the content, so it is found among
		// the window's views.
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		for (View view : windows.getViews()) {
			if (view instanceof RecommendedView) {
				return (RecommendedView) view;
			}
		}
		return null;
	}

	@Test
	public void theButtonShowsTheNewCountAndOpensTheListInAWindow() throws Exception {
		Activity activity = AdHost.host();
		final RecommendedButton button = AdHost.place(activity, new RecommendedButton(activity), 180);
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/info/").contains("dt=Android"));
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return button.badgeCount == 2;
			}
		});

		button.performClick();
		assertEquals(0, button.badgeCount);
		// The button stays disabled until the list's page arrives, which prevents a second open.
		assertFalse(button.isEnabled());
		RecommendedView list = listWindow(activity);
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// 80% of the screen width, truncated; for example 480 px gives 384.
		assertEquals((int) (screenWidth * 0.8), ((WindowManager.LayoutParams) list.getLayoutParams()).width);
		WebView web = AdHost.newPage(list, null);
		assertTrue(button.isEnabled());
		assertTrue(AdHost.html(web).contains("口袋词典"));
		assertEquals("http://ads.api.example/mrg/", AdHost.baseUrl(web));

		// the page gives its tracking url through the bridge; once loaded the list shows and calls it
		AdHost.callFromPage(web, "onLoadFinished", AdHost.find(web, "android.onLoadFinished\\('([^']+)'"));
		AdHost.pageFinished(web);
		assertTrue(list.isShown());
		String shown = AdHost.waitForRequest(server, "GET /mrg/track/?");
		// the page's escaped values (ids "1,2,3", the app's name) reach the server as they were
		assertTrue(shown, shown.contains("ev=show") && shown.contains("ids=1,2,3") && shown.contains("rnd=")
				&& shown.contains("bt="));
		AdHost.callFromPage(web, "onClickDownload", AdHost.find(web, "onClickDownload\\('([^']+)'"));
		String clicked = AdHost.waitForRequests(server, "GET /mrg/track/?", 2).get(1);
		assertTrue(clicked, clicked.contains("ev=click") && clicked.contains("name=星际农场"));

		// a link that no app opens is dropped
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Returns true: the link is taken even though no app opens it.
		assertTrue(AdHost.follow(web, "market://details?id=com.example.starfarm"));
		AdHost.follow(web, "moregame://operation:close");
		assertFalse(list.isShown());
		// the display time runs from the page's showing: a few seconds here, not since 1970
		String closed = AdHost.waitForRequest(server, "GET /mrg/close/");
		// t is seconds since the page showed. A start time counted from 1970 would give a huge
		// value, so under 60 is checked.
		assertTrue(closed, closed.contains("type=1") && Integer.parseInt(closed.replaceAll(".*[?&]t=(\\d+).*", "$1")) < 60);

		// the button again at once: the old list leaves its window and is destroyed, and a new one shows the cached page
		button.performClick();
		assertTrue(shadowOf(web).wasDestroyCalled());
		RecommendedView again = listWindow(activity);
		assertTrue(again != list && AdHost.html(AdHost.newPage(again, null)).contains("口袋词典"));
		// a rotation drops the cache: no list within 6 s of the last, but the button stays usable
		again.onConfigurationChanged(activity.getResources().getConfiguration());
		button.performClick();
		assertTrue(button.isEnabled());
	}

	@Test
	public void theCustomListPreloadsShowsAndClosesAndTakesAdClose() throws Exception {
		Activity activity = AdHost.host();
		CustomRecommendedView list = AdHost.place(activity, new CustomRecommendedView(activity),
				ViewGroup.LayoutParams.MATCH_PARENT);
		AdHost.Events events = new AdHost.Events();
		list.setAdListener(events);
		list.setReloadMode(true);
		WebView web = AdHost.newPage(list, null);
		assertEquals("http://mga.api.appget.cn/mrg/", AdHost.baseUrl(web));
		AdHost.pageFinished(web);
		// Preloaded but not shown until show().
		assertFalse(list.isShown());
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/load/").contains("type=1"));

		// no tracking url from the page: the show is counted with /mrg/amreq/?f=1
		list.show();
		assertTrue(list.isShown());
		assertTrue(events.seen.contains("present"));
		// Without a tracking URL, the show is counted with f=1.
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/amreq/").contains("f=1"));
		AdHost.callFromPage(web, "onClickDownload", AdHost.find(web, "onClickDownload\\('([^']+)'"));
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/track/?").contains("name=星际农场"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(AdHost.follow(web, "market://details?id=com.example.starfarm"));
		AdHost.follow(web, "moregame://operation:close");
		assertFalse(list.isShown());
		assertTrue(events.seen.contains("dismiss"));
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/close/").contains("type=1"));
		// shown again, now with the page's tracking url
		AdHost.callFromPage(web, "onLoadFinished", AdHost.find(web, "android.onLoadFinished\\('([^']+)'"));
		list.show();
		assertTrue(AdHost.waitForRequests(server, "GET /mrg/track/?", 2).get(1).contains("ids=1,2,3"));

		// "ad close" from the server: no list
		list.destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());

		// without reload: fetched on show(), shown once loaded, and its close reports the time shown
		AdHost.timePasses(CustomRecommendedView.class, "lastShowTime", 6000);
		CustomRecommendedView once = AdHost.place(activity, new CustomRecommendedView(activity),
				ViewGroup.LayoutParams.MATCH_PARENT);
		once.setReloadMode(false);
		once.show();
		WebView page = AdHost.newPage(once, null);
		AdHost.pageFinished(page);
		assertTrue(once.isShown());
		AdHost.follow(page, "moregame://operation:close");
		String report = AdHost.waitForRequests(server, "GET /mrg/close/", 2).get(1);
		assertTrue(report, Integer.parseInt(report.replaceAll(".*[?&]t=(\\d+).*", "$1")) < 60);
		server.catalog.getJSONObject("jalvatia").put("adsOff", true);
		// adsOff is set before the restart, so the restarted SDK reads it.
		AdHost.freshProcess();
		CustomRecommendedView closed = AdHost.place(activity, new CustomRecommendedView(AdHost.host()),
				ViewGroup.LayoutParams.MATCH_PARENT);
		AdHost.Events none = new AdHost.Events();
		closed.setAdListener(none);
		closed.show();
		none.waitFor("failed -600", 1);
		// The -600 answer leaves the view GONE with no WebView.
		assertEquals(View.GONE, closed.getVisibility());
		assertNull(closed.webView);
	}
}
