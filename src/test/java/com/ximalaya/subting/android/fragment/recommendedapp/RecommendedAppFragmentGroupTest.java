/*
 * Robolectric tests of the recommended-apps tab of MainTabActivity against the local server.
 * Opening the tab and each type button trigger one subapp request, read back from the server's
 * recorded requests by position, and the rows are read by binding adapter views directly. A pull
 * to refresh must repeat the request for the current type. A second test leaves the activity while
 * the load is still pending and expects that to end without error.
 */
package com.ximalaya.subting.android.fragment.recommendedapp;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.UiSteps;
import com.ximalaya.subting.android.activity.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recommended apps tab of the main screen: three lists by type, pull to refresh, a tap opens the app's link. */
@RunWith(RobolectricTestRunner.class)
public class RecommendedAppFragmentGroupTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = LocalApp.start();
	}

	/**
	 * Binds each data position straight from the adapter with no view to reuse, skipping header
	 * and footer positions, so it works without layout and reads the name exactly as bound.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/**
	 * The requests come back in arrival order, so index n is the nth list load of the test.
	 */
	private List<String> appRequests() {
		return server.requestsStartingWith("GET /mobile/ad/subapp?");
	}

	@Test
	public void threeTabsOfAppsOpenTheirLinks() {
		MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		activity.findViewById(R.id.main_tab_recommend).performClick();
		UiSteps.settle();
		RecommendedAppFragmentGroup group = (RecommendedAppFragmentGroup) activity.getSupportFragmentManager()
				.findFragmentByTag(String.valueOf(R.id.main_tab_recommend));
		ListView today = (ListView) group.getCurrentFragment().getView().findViewById(R.id.recommand_list);
		assertEquals(1, appRequests().size());
		// Each parameter is matched with its trailing ampersand, so "type=1&" cannot match a value
		// such as 10.
		assertTrue(appRequests().get(0), appRequests().get(0).contains("type=1&")
				&& appRequests().get(0).contains("client=2&") && appRequests().get(0).contains("pageSize=30&"));
		// The first tab lists two apps, and the first name is the catalog's first entry for that
		// tab.
		assertEquals(2, names(today).size());
		assertEquals("今日推荐A", names(today).get(0));

		group.getView().findViewById(R.id.necessary).performClick();
		UiSteps.settle();
		ListView necessary = (ListView) group.getCurrentFragment().getView().findViewById(R.id.recommand_list);
		assertTrue(appRequests().get(1).contains("type=3&"));
		assertEquals(3, names(necessary).size());
		assertEquals("装机必备C", names(necessary).get(2));
		// Switching tabs hides the first tab's fragment "a", which still has its view.
		assertEquals(View.GONE, group.getFragmentByTag("a").getView().getVisibility());

		group.getView().findViewById(R.id.hot).performClick();
		UiSteps.settle();
		ListView hot = (ListView) group.getCurrentFragment().getView().findViewById(R.id.recommand_list);
		assertTrue(appRequests().get(2).contains("type=2&"));
		assertEquals(1, names(hot).size());

		// p is the first data position after the headers and is used as both position and id.
		int p = hot.getHeaderViewsCount();
		hot.performItemClick(hot.getAdapter().getView(p, null, hot), p, p);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// A tap opens the app's apk link on the server with ACTION_VIEW.
		assertEquals(server.baseUrl() + "files/apk/app20.apk", open.getDataString());

		// pull to refresh asks again, for the same type
		server.catalog.getJSONArray("apps").getJSONObject(5).put("name", "热门应用A2");
		UiSteps.pull(hot);
		assertTrue(appRequests().get(3).contains("type=2&"));
		assertEquals("热门应用A2", names(hot).get(0));
		// Drains what the refresh left queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingWhileTheListLoadsEndsQuietly() {
		// The main screen is set up and settled before the recommended tab is tapped.
		final ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		UiSteps.settle();
		// The tap and the teardown both run inside UiSteps.whileTasksWait, so the activity is gone
		// before the list load can finish; a null result is the condition checked.
		assertNull(UiSteps.whileTasksWait(new Runnable() {
			@Override
			public void run() {
				controller.get().findViewById(R.id.main_tab_recommend).performClick();
				controller.pause().stop().destroy();
			}
		}));
	}
}
