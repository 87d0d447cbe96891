/*
 * Tests the category screen and the tag-albums screen against the local server from LocalApp,
 * reading its request log to count page loads. A category lists its tags, or its albums when it
 * has no tags. Pulling up loads the next page until a toast says nothing more is left, pulling
 * down reloads page one, and offline pulls end with no request. The grid helper waits until the
 * adapter holds an exact number of cells, and the pull helper drives a real touch gesture through
 * the pull-to-refresh view.
 */
package com.ximalaya.subting.android.activity.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson.JSONArray;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.UiSteps;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A category: its tags or its albums, a tag's albums, each grid paging through pull-up until the end. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTagActivityTest {

	private StandInServer server;

	@Before
	public void setUp() {
		// The server's data can be edited by tests before a screen loads, and calls() reads its
		// request log.
		server = LocalApp.start();
	}

	private static Activity start(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Intent category(int id, String title) {
		return new Intent().putExtra("category", id).putExtra("title", title);
	}

	/** The pull-to-refresh grid of the screen, once it shows `cells` cells. */
	private static PullToRefreshGridView grid(final Activity activity, final int id, final int cells) {
		// Polls for up to 20000 ms until the view exists and the adapter count equals the cell
		// count exactly; that equality is why waiting for 16 after a pull-down shows the list was
		// reset rather than merely grown.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				PullToRefreshGridView view = (PullToRefreshGridView) activity.findViewById(id);
				return view != null && view.getRefreshableView().getCount() == cells;
			}
		}, 20000);
		return (PullToRefreshGridView) activity.findViewById(id);
	}

	/** A finger pull from the top (down) or, scrolled to the end, from the bottom (up). */
	private static void pull(PullToRefreshGridView view, boolean up) {
		GridView grid = view.getRefreshableView();
		// Moving the selection to the last or first item puts the grid at the edge the gesture
		// pulls from, which is the only place a pull-to-refresh can start.
		grid.setSelection(up ? grid.getCount() - 1 : 0);
		shadowOf(Looper.getMainLooper()).idle();
		float x = view.getWidth() / 2f;
		float from = view.getHeight() / 2f;
		// Each move is 30 dp, negative for an upward pull; ten moves cover 300 dp, which is 600 px
		// at density 2.
		float step = (up ? -1 : 1) * view.getResources().getDisplayMetrics().density * 30;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, from + 10 * step, 0));
	}

	/**
	 * Counts logged requests by prefix, for example "GET /nali/54/category/1?page_id=1".
	 */
	private int calls(String prefix) {
		return server.requestsStartingWith(prefix).size();
	}

	@Test
	public void aTagOpensItsAlbumsPageByPage() {
		Activity tags = start(CategoryTagActivity.class, category(1, "有声小说"));
		// Category 1 as served shows five tag cells.
		GridView tagGrid = grid(tags, R.id.pullToRefreshExpandableListView, 5).getRefreshableView();
		assertEquals(1, calls("GET /nali/54/category/1?page_id=1"));
		tagGrid.performItemClick(tagGrid.getChildAt(1), 1, 0);
		Intent open = shadowOf(tags).getNextStartedActivity();
		assertEquals(FindingsHotAlbumActivity.class.getName(), open.getComponent().getClassName());

		// 19 albums with the tag, 16 a page
		Activity albums = start(FindingsHotAlbumActivity.class, open);
		PullToRefreshGridView grid = grid(albums, R.id.pull_refresh_grid, 16);
		assertEquals(1, calls("GET /nali/54/tag/1/青春?page_id=1"));
		// Pulling up requests page 2 and adds its 3 albums: 16 + 3 = 19.
		pull(grid, true);
		grid(albums, R.id.pull_refresh_grid, 19);
		assertEquals(1, calls("GET /nali/54/tag/1/青春?page_id=2"));
		// At 19 of 19 albums, a further pull-up only shows the toast and never asks for page 3.
		pull(grid, true);
		assertEquals("没有更多专辑", ShadowToast.getTextOfLatestToast());
		assertEquals(0, calls("GET /nali/54/tag/1/青春?page_id=3"));
		// Pulling down reloads page 1, which shrinks the grid back to 16 cells and makes the
		// second request for that page.
		pull(grid, false);
		grid(albums, R.id.pull_refresh_grid, 16);
		assertEquals(2, calls("GET /nali/54/tag/1/青春?page_id=1"));

		GridView albumGrid = grid.getRefreshableView();
		albumGrid.performItemClick(albumGrid.getChildAt(0), 0, 0);
		Intent album = shadowOf(albums).getNextStartedActivity();
		assertEquals(SoundInAlbumActivity.class.getName(), album.getComponent().getClassName());
		// The album is passed inside the "bundle" extra under "albumId".
		assertEquals(54L, album.getBundleExtra("bundle").getLong("albumId"));
	}

	@Test
	public void allOfACategorysAlbumsAndTagsArePaged() {
		// category 1 without tags: its 28 albums, the first page given by the category screen
		server.find("categories", "category_id", 1).remove("tags");
		Activity albums = start(CategoryTagActivity.class, category(1, "有声小说"));
		PullToRefreshGridView grid = grid(albums, R.id.pull_refresh_grid, 16);
		pull(grid, true);
		// The second page adds the remaining 12 albums: 16 + 12 = 28.
		grid(albums, R.id.pull_refresh_grid, 28);
		assertEquals(1, calls("GET /nali/54/category/1?page_id=2"));
		pull(grid, true);
		assertEquals("没有更多专辑", ShadowToast.getTextOfLatestToast());

		// category 2 with 45 tags, 40 a page: "全部" and the first 40, then the other 5
		JSONArray names = server.find("categories", "category_id", 2).getJSONArray("tags");
		// Appends 44 more tag names to the category's tags array.
		for (int i = 1; i < 45; i++) {
			names.add("标签" + i);
		}
		Activity tags = start(CategoryTagActivity.class, category(2, "历史人文"));
		// The first page shows "全部" plus 40 tags, 41 cells, and the next page adds 5, giving 46.
		PullToRefreshGridView tagGrid = grid(tags, R.id.pullToRefreshExpandableListView, 41);
		pull(tagGrid, true);
		grid(tags, R.id.pullToRefreshExpandableListView, 46);
		assertEquals(1, calls("GET /nali/54/category/2?page_id=2"));
		pull(tagGrid, true);
		assertEquals("没有更多标签", ShadowToast.getTextOfLatestToast());
		assertTrue(calls("GET /nali/54/category/2?page_id=3") == 0);
	}

	@Test
	public void offlinePullsEndAndTheAlbumGridOffersItsReload() {
		Activity tags = start(CategoryTagActivity.class, category(1, "有声小说"));
		PullToRefreshGridView tagGrid = grid(tags, R.id.pullToRefreshExpandableListView, 5);
		tagGrid.getRefreshableView().performItemClick(tagGrid.getRefreshableView().getChildAt(1), 1, 0);
		Intent open = shadowOf(tags).getNextStartedActivity();
		// The current network info is kept so it can be restored; with null, the app sees no
		// active network.
		ConnectivityManager cm = (ConnectivityManager) tags.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		pull(tagGrid, false);
		Activity albums = start(FindingsHotAlbumActivity.class, open);
		// Opened offline, the album screen loads nothing and shows no_net_layout.
		PullToRefreshGridView grid = grid(albums, R.id.pull_refresh_grid, 0);
		assertEquals(View.VISIBLE, albums.findViewById(R.id.no_net_layout).getVisibility());
		pull(grid, false);

		// back online, the next pulls load
		shadowOf(cm).setActiveNetworkInfo(online);
		pull(tagGrid, false);
		pull(grid, false);
		grid(albums, R.id.pull_refresh_grid, 16);
		// Two loads of page 1 in total: the one made when the screen opened, and the one from the
		// online pull-down on the tag grid; the offline pulls made none.
		assertEquals(2, calls("GET /nali/54/category/1?page_id=1"));
	}

	@Test
	public void leavingWhileTagsLoadEndsQuietly() {
		final ActivityController<CategoryTagActivity> controller = Robolectric.buildActivity(CategoryTagActivity.class,
				category(1, "有声小说")).setup();
		final PullToRefreshGridView tagGrid = grid(controller.get(), R.id.pullToRefreshExpandableListView, 5);
		// The screen is destroyed while a pull-down refresh is still running, and the test expects
		// whileTasksWait to return null.
		assertNull(UiSteps.whileTasksWait(new Runnable() {
			@Override
			public void run() {
				pull(tagGrid, false);
				controller.pause().stop().destroy();
			}
		}));
	}
}
