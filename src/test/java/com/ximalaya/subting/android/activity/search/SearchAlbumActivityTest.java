/*
 * Exercises the album search screen against the server's search answers. open builds
 * SearchAlbumActivity with a search_word extra and settles. Helpers read the row count without
 * header and footer, the footer view and its text, and the logged search requests. The tests cover
 * paging by 15 through the footer and through scrolling, pull to refresh, a word containing % and
 * &, an empty result, and the offline screen with its reload.
 */
package com.ximalaya.subting.android.activity.search;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.UiSteps;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.model.search.SearchAlbum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Album search results: paged 15 at a time, an album opens on tap, nothing found, offline and reload. */
@RunWith(RobolectricTestRunner.class)
public class SearchAlbumActivityTest {

	private StandInServer server;
	private SearchAlbumActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		// Each test starts a fresh server; searchRequests reads that server's log.
		server = LocalApp.start();
	}

	private void open(String word) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchAlbumActivity.class);
		intent.putExtra("search_word", word);
		activity = Robolectric.buildActivity(SearchAlbumActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.listview);
		UiSteps.settle();
	}

	/**
	 * Header and footer views are subtracted so the count equals result items: 15 results plus a
	 * footer give 15.
	 */
	private int rows() {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private View footer() {
		// The footer is the list's last position; getView is asked for it directly instead of
		// reading a laid-out child.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	private String footerText() {
		return ((TextView) footer().findViewById(R.id.property_loading)).getText().toString();
	}

	private List<String> searchRequests() {
		// Only logged requests starting with this album search prefix are counted, so a test's
		// request count covers search pages alone.
		return server.requestsStartingWith("GET /nali/search/54/album?");
	}

	/** The user stops scrolling with the list's last row in sight. */
	private void scrollToEnd() throws Exception {
		// The selection moves the list to its last row, and idling lets layout run so the last row
		// is in sight.
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// AbsListView keeps its scroll listener in a private field with no getter, so it is read
		// by reflection and handed the idle state that ends a real fling.
		Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		UiSteps.settle();
	}

	@Test
	public void resultsPageByFifteenAndOpenTheAlbum() throws Exception {
		open("青春");
		assertEquals("搜索  青春", ((TextView) activity.findViewById(R.id.top_tv)).getText().toString());
		assertEquals(1, searchRequests().size());
		assertTrue(searchRequests().get(0), searchRequests().get(0).contains("condition=青春&")
				&& searchRequests().get(0).contains("page=1&"));
		// The first page holds 15 results.
		assertEquals(15, rows());
		assertEquals("致我们终将逝去的青春", ((SearchAlbum) list.getItemAtPosition(list.getHeaderViewsCount())).title);
		assertEquals(View.VISIBLE, footer().getVisibility());
		assertEquals("点击载入更多...", footerText());

		// the footer loads page 2: the last 4 of 19, and no further page is offered
		footer().performClick();
		UiSteps.settle();
		// The second page adds 4 for 19 in all; position header + 18 is the 19th and last result.
		assertTrue(searchRequests().get(1).contains("page=2&"));
		assertEquals(19, rows());
		assertEquals("青春故事18", ((SearchAlbum) list.getItemAtPosition(list.getHeaderViewsCount() + 18)).title);
		assertEquals(View.GONE, footer().getVisibility());

		// Position header + 16 is the 17th result, whose album id must be 116 in the started
		// intent.
		int row = list.getHeaderViewsCount() + 16;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent album = shadowOf(activity).getNextStartedActivity();
		assertEquals(SoundInAlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(116L, album.getBundleExtra("bundle").getLong("albumId"));
	}

	@Test
	public void scrollingPagesUntilTheLastPage() throws Exception {
		open("故事");
		// Scrolling grows the list 15 to 30 to 36; a third page of 6 is short, so the footer hides
		// and a further scroll sends no fourth request.
		assertEquals(15, rows());
		scrollToEnd();
		assertEquals(30, rows());
		scrollToEnd();
		assertEquals(36, rows());
		assertEquals(View.GONE, footer().getVisibility());
		scrollToEnd();
		assertEquals(3, searchRequests().size());
		assertEquals(36, rows());

		// pull to refresh starts again at page 1
		UiSteps.pull(list);
		// The refresh is the fourth logged request, asks for page 1 and replaces the 36 rows with
		// 15.
		assertTrue(searchRequests().get(3).contains("page=1&"));
		assertEquals(15, rows());
	}

	@Test
	public void aWordWithAPercentSignOrAnAmpersandIsSentWhole() {
		open("100% R&B");
		assertEquals(1, searchRequests().size());
		// The logged request must carry the word exactly as typed, followed by the next
		// parameter's &.
		assertTrue(searchRequests().get(0), searchRequests().get(0).contains("condition=100% R&B&"));
	}

	@Test
	public void nothingFound() {
		open("没有的专辑");
		assertEquals(0, rows());
		assertEquals(View.VISIBLE, footer().getVisibility());
		assertEquals("没有搜索到相关数据", footerText());
	}

	@Test
	public void offlineShowsReloadWhichSearchesWhenOnline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be restored before reload.
		android.net.NetworkInfo online = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		open("武侠");
		assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_net_layout).getVisibility());
		// While offline no search request is logged at all.
		assertEquals(0, searchRequests().size());

		shadowOf(manager).setActiveNetworkInfo(online);
		activity.findViewById(R.id.reload_button).performClick();
		UiSteps.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.no_net_layout).getVisibility());
		// After reload the word's answer has 3 rows and the offline layout is hidden.
		assertEquals(3, rows());
	}
}
