package com.jalvatia.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalvatia.AdHost;
import com.jalvatia.JalvaTia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		for (View view : windows.getViews()) {
			if (view instanceof RecommendedView) {
				return (RecommendedView) view;
			}
		}
		return null;
	}

	@Test
	public void theButtonShowsTheNewCountAndOpensTheListInAWindow() {
		final Activity activity = FullScreenAdViewTest.host();
		final RecommendedButton button = new RecommendedButton(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(button, new FrameLayout.LayoutParams(180, 180));
		activity.setContentView(root);
		// the window is shown (Robolectric leaves the window visibility at GONE)
		root.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/info/").contains("dt=Android"));
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return button.badgeCount == 2;
			}
		});

		button.performClick();
		assertEquals(0, button.badgeCount);
		assertFalse(button.isEnabled());
		final RecommendedView list = listWindow(activity);
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		assertEquals((int) (screen.widthPixels * 0.8), ((WindowManager.LayoutParams) list.getLayoutParams()).width);
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.webView != null;
			}
		});
		assertTrue(button.isEnabled());
		WebView web = list.webView;
		assertTrue(AdHost.html(web).contains("口袋词典"));
		assertEquals("http://ads.api.example/mrg/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

		// the page reports its tracking url through the bridge; once loaded the list shows and calls it
		AdHost.callFromPage(web, "android", "onLoadFinished", AdHost.find(web, "android.onLoadFinished\\('([^']+)'"));
		AdHost.pageFinished(web);
		assertTrue(list.isShown());
		String shown = AdHost.waitForRequest(server, "GET /mrg/track/?");
		assertTrue(shown, shown.contains("ev=show") && shown.contains("rnd=") && shown.contains("bt="));
		AdHost.callFromPage(web, "android", "onClickDownload", AdHost.find(web, "onClickDownload\\('([^']+)'"));
		assertTrue(AdHost.waitForRequests(server, "GET /mrg/track/?", 2).get(1).contains("ev=click"));

		AdHost.follow(web, "moregame://operation:close");
		assertFalse(list.isShown());
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/close/").contains("type=1"));
	}

	@Test
	public void withNoAppsTheButtonOpensNothing() {
		server.catalog.getJSONObject("jalvatia").put("adsOff", true);
		Activity activity = FullScreenAdViewTest.host();
		final RecommendedButton button = new RecommendedButton(activity);
		FullScreenAdViewTest.Events events = new FullScreenAdViewTest.Events();
		button.setAdListener(events);
		activity.setContentView(button);
		button.dispatchWindowVisibilityChanged(View.VISIBLE);
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return JalvaTia.getInstance().getAppInfo() != null;
			}
		});
		button.performClick();
		assertTrue(events.seen.contains("failed -600"));
		assertNull(listWindow(activity));
	}

	@Test
	public void theCustomListPreloadsShowsAndClosesAndTakesAdClose() {
		Activity activity = FullScreenAdViewTest.host();
		final CustomRecommendedView list = new CustomRecommendedView(activity);
		activity.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		FullScreenAdViewTest.Events events = new FullScreenAdViewTest.Events();
		list.setAdListener(events);
		list.setReloadMode(true);
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.webView != null;
			}
		});
		WebView web = list.webView;
		assertEquals("http://mga.api.appget.cn/mrg/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		AdHost.pageFinished(web);
		assertFalse(list.isShown());
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/load/").contains("type=1"));

		// no tracking url from the page: the show is counted with /mrg/amreq/?f=1
		list.show();
		assertTrue(list.isShown());
		assertTrue(events.seen.contains("present"));
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/amreq/").contains("f=1"));
		AdHost.callFromPage(web, "android", "onClickDownload", AdHost.find(web, "onClickDownload\\('([^']+)'"));
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/track/?").contains("ev=click"));
		AdHost.follow(web, "moregame://operation:close");
		assertFalse(list.isShown());
		assertTrue(events.seen.contains("dismiss"));
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/close/").contains("type=1"));

		// "ad close" from the server: no list
		list.destroy();
		server.catalog.getJSONObject("jalvatia").put("adsOff", true);
		AdHost.freshProcess();
		JalvaTia.getInstance().init(activity, "YOUR_JALVATIA_ID", "");
		CustomRecommendedView closed = new CustomRecommendedView(activity);
		activity.addContentView(closed, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		FullScreenAdViewTest.Events none = new FullScreenAdViewTest.Events();
		closed.setAdListener(none);
		closed.show();
		none.waitFor("failed -600");
		assertEquals(View.GONE, closed.getVisibility());
		assertNull(closed.webView);
	}
}
