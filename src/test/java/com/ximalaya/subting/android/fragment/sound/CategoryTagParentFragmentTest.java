/*
 * Robolectric tests of the category grid that MainTabActivity shows for a sub-app of content_type
 * 4, which setUp registers as sub-app 64. grid() builds a new activity on each call and waits for
 * both the cell count and the hidden loading overlay. The tests check that a cell's cover image is
 * fetched and shown, and that a tap opens the category. They also check that the answer saved
 * under the "LocalData" preference is reused when the call fails or there is no network, and that
 * with nothing saved the no-network layout and a hint toast appear.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.sound.CategoryTagActivity;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The category grid, the home of a type-4 app: categories from the root feed, kept for offline use. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTagParentFragmentTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalApp.start();
		SubAppData app = new SubAppData();
		app.id = 64;
		app.content_type = 4;
		app.title = "听书大全";
		AppDataModelManage.getInstance().setSubAppData(app);
	}

	/** The home grid once it has `cells` cells (and the loading overlay is gone). */
	private GridView grid(final int cells) {
		// A new activity per call, so each call loads the grid afresh.
		final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				GridView grid = (GridView) activity.findViewById(R.id.tag_gridview);
				// Both checks are needed: the grid can hold its cells while the onRefresh overlay
				// still shows.
				return grid != null && grid.getCount() == cells
						&& activity.findViewById(R.id.onRefresh).getVisibility() == View.GONE;
			}
		}, 20000);
		return (GridView) activity.findViewById(R.id.tag_gridview);
	}

	@Test
	public void aCategoryOpensWithItsTitleAndNumber() {
		// Category 1, the first cell, gets a cover path on the server before the grid loads.
		server.find("categories", "category_id", 1).put("cover", "/files/img/grid1.png");
		GridView grid = grid(4);
		final ImageView cover = (ImageView) grid.getChildAt(0).findViewById(R.id.image);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The image is done only once it holds a TransitionDrawable, whose second layer is
				// the loaded bitmap.
				return cover.getDrawable() instanceof TransitionDrawable;
			}
		}, 20000);
		assertTrue(((TransitionDrawable) cover.getDrawable()).getDrawable(1) instanceof BitmapDrawable);
		assertTrue(server.requests.contains("GET /files/img/grid1.png"));

		// The fourth cell opens CategoryTagActivity with its title and category number 4.
		grid.performItemClick(grid.getChildAt(3), 3, 0);
		Intent next = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
		assertEquals(CategoryTagActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("相声评书", next.getStringExtra("title"));
		assertEquals(4, next.getIntExtra("category", 0));
	}

	@Test
	public void offlineOrFailingTheGridComesFromTheLastAnswer() {
		grid(4);
		Context app = RuntimeEnvironment.getApplication();
		// The first successful answer has been saved under "LocalData".
		assertTrue(SharedPreferencesUtil.getInstance(app).getString("LocalData").contains("相声评书"));

		// the server fails the call: the cached answer is shown
		server.catalog.getJSONArray("subapps").clear();
		// Still four cells, all taken from the saved answer.
		grid(4);

		// offline: no call at all, the cached answer is shown
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device count as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		int calls = server.requestsStartingWith("GET /nali/64").size();
		grid(4);
		// The number of /nali/64 requests is unchanged, so no call was made.
		assertEquals(calls, server.requestsStartingWith("GET /nali/64").size());

		// offline with nothing kept: the reload layout and a hint
		SharedPreferencesUtil.getInstance(app).saveString("LocalData", "");
		GridView empty = grid(0);
		View root = empty.getRootView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.no_net_layout).getVisibility());
		assertEquals("亲，请检查网络是否连接，再重试", ShadowToast.getTextOfLatestToast());
	}
}
