/*
 * Tests that MainTabActivity puts a different home fragment under the main_tab_home tag for each
 * content_type in the sub-app data, and that this fragment asks the server for the root feed of
 * the app's id. Each case sets the sub-app with useApp, builds a new main tabs screen through
 * home, waits until the fragment's list holds the expected rows, then checks the fragment's class
 * and the server's recorded requests. The type 5 case also taps a tag in the grid and checks the
 * screen it opens.
 */
package com.ximalaya.subting.android.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.sound.FindingsHotAlbumActivity;
import com.ximalaya.subting.android.fragment.sound.AlbumAllFragment;
import com.ximalaya.subting.android.fragment.sound.CategoryTagChlidFragment;
import com.ximalaya.subting.android.fragment.sound.CategoryTagParentFragment;
import com.ximalaya.subting.android.fragment.sound.PeopleListFragment;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab: its screen is chosen by the sub-app's content_type and reads the root feed NALI{id}. */
@RunWith(RobolectricTestRunner.class)
public class MainTabHomeTest {

	/**
	 * Records the requests that assertRootAsked searches.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		server = LocalApp.start();
	}

	/**
	 * Replaces the shared sub-app data, so the next MainTabActivity built by home takes this id
	 * and type.
	 */
	private static void useApp(int id, int type, String title) {
		SubAppData app = new SubAppData();
		app.id = id;
		app.content_type = type;
		app.title = title;
		AppDataModelManage.getInstance().setSubAppData(app);
	}

	/** Starts the main tabs and waits until the home fragment's list (by id) holds `rows` items. */
	private Fragment home(final int listId, final int rows) {
		final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		final Fragment[] home = new Fragment[1];
		// The fragment and its view appear only after loading, so the check polls for up to 20 s
		// until both exist and the row count matches.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The home fragment is tagged with the string form of the tab's view id.
				home[0] = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.main_tab_home));
				if (home[0] == null || home[0].getView() == null) {
					return false;
				}
				View list = home[0].getView().findViewById(listId);
				// A pull-to-refresh grid wraps its GridView, so the count is taken from
				// getRefreshableView.
				AdapterView<?> view = list instanceof PullToRefreshGridView ? ((PullToRefreshGridView) list)
						.getRefreshableView() : (AdapterView<?>) list;
				int count = view.getCount();
				// A ListView's count includes its headers and footers; with one of each, a count
				// of 32 leaves 30 data rows.
				if (view instanceof ListView) {
					count -= ((ListView) view).getHeaderViewsCount() + ((ListView) view).getFooterViewsCount();
				}
				// The count has to equal rows exactly; a list that has grown past it keeps the
				// poll failing until the timeout.
				return count == rows;
			}
		}, 20000);
		return home[0];
	}

	/**
	 * Passes if any request is the feed path for that id, either with a query or with nothing
	 * after it; a request for /nali/540 matches the prefix for 54 but is rejected. On failure the
	 * message lists every request.
	 */
	private void assertRootAsked(int id) {
		boolean asked = false;
		for (String request : server.requestsStartingWith("GET /nali/" + id)) {
			asked |= request.startsWith("GET /nali/" + id + "?") || request.equals("GET /nali/" + id);
		}
		assertTrue(server.requests.toString(), asked);
	}

	@Test
	public void theHomeScreenFollowsTheContentType() {
		// raw/subapp_data: app 54 of type 3, the tracks of album 54 (45, 30 a page)
		assertTrue(home(R.id.listview, 30) instanceof SoundInAlbumFragment);
		assertRootAsked(54);

		// Each useApp is followed by a new MainTabActivity in home, and the row count to wait for
		// is the number of items in the server's feed for that id.
		useApp(61, 1, "主播电台");
		assertTrue(home(R.id.listview, 15) instanceof PeopleListFragment);
		assertRootAsked(61);

		useApp(62, 2, "主播01的节目");
		Fragment bozhu = home(R.id.listview, 3);
		assertTrue(bozhu instanceof AlbumAllFragment);
		// top_tv shows a shorter text than the app title given to useApp.
		assertEquals("主播01", ((TextView) bozhu.getView().findViewById(R.id.top_tv)).getText().toString());
		assertRootAsked(62);

		useApp(64, 4, "听书大全");
		assertTrue(home(R.id.tag_gridview, 4) instanceof CategoryTagParentFragment);
		assertRootAsked(64);

		// type 5: the category named by the root feed, as a tab: "全部" and its 4 tags, no back button
		useApp(65, 5, "有声小说");
		Fragment tags = home(R.id.pullToRefreshExpandableListView, 5);
		assertTrue(tags instanceof CategoryTagChlidFragment);
		assertEquals(View.GONE, tags.getView().findViewById(R.id.back_img).getVisibility());
		assertEquals("有声小说", ((TextView) tags.getView().findViewById(R.id.top_tv)).getText().toString());
		assertRootAsked(65);
		// Child 0 of the grid is the leading all-tags entry, so child 1 is the first real tag;
		// clicking it opens FindingsHotAlbumActivity with that tag's title and category 1 in the
		// bundle extra.
		GridView grid = ((PullToRefreshGridView) tags.getView().findViewById(R.id.pullToRefreshExpandableListView))
				.getRefreshableView();
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent next = shadowOf(tags.getActivity()).getNextStartedActivity();
		assertEquals(FindingsHotAlbumActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("青春", next.getBundleExtra("bundle").getString("title"));
		assertEquals(1, next.getBundleExtra("bundle").getInt("category"));
	}
}
