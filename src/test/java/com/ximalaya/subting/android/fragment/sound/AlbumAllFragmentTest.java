/*
 * Robolectric tests of the people list that MainTabActivity shows for a sub-app of content_type 1,
 * and of AlbumAllActivity listing one broadcaster's albums. setUp registers that sub-app in
 * AppDataModelManage before any activity is built. Rows are counted without header and footer
 * positions. Row views are bound straight from the adapter, sometimes into a view already bound
 * for another row, to check that fields missing from the data come out empty.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.sound.AlbumAllActivity;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.adapter.AlbumListAdapter;
import com.ximalaya.subting.android.model.submodel.AlbumBozhuModel;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The people list (home of a type-1 app) and a broadcaster's albums with their "new" badges. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAllFragmentTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalApp.start();
		// Set before any activity is built, since the home screen depends on the current sub-app.
		SubAppData app = new SubAppData();
		app.id = 61;
		app.content_type = 1;
		app.title = "主播电台";
		AppDataModelManage.getInstance().setSubAppData(app);
	}

	/**
	 * Polls until the data rows, count minus headers and footers, equal the number given, then
	 * returns the list for chaining.
	 */
	private static ListView rows(final ListView list, final int rows) {
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
			}
		}, 20000);
		return list;
	}

	/**
	 * The last adapter position is the load-more footer.
	 */
	private static View footer(ListView list) {
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	/**
	 * Each call builds a new activity, so it loads the albums again; the uid travels in the Bundle
	 * nested under the "bundle" extra.
	 */
	private static ListView albumsOf(long uid, int rows) {
		Bundle bundle = new Bundle();
		bundle.putLong("uid", uid);
		Activity activity = Robolectric.buildActivity(AlbumAllActivity.class, new Intent().putExtra("bundle", bundle))
				.setup().get();
		return rows((ListView) activity.findViewById(R.id.listview), rows);
	}

	/**
	 * Offsets by the header count, so row 0 is the first album.
	 */
	private static int badge(ListView list, int row) {
		View view = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
		return view.findViewById(R.id.album_update_new).getVisibility();
	}

	@Test
	public void thePeopleListPagesToTheEndAndOpensABroadcaster() {
		// Person uid 2, the second data row, loses its description before the list loads.
		server.find("people", "uid", 2).remove("personDescribe");
		Activity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		ListView people = rows((ListView) main.findViewById(R.id.listview), 15);
		// a row recycled for a person without a description shows none
		int first = people.getHeaderViewsCount();
		// Row first+1 is bound into the view first bound for row first, so any description left
		// from the first person would still show.
		View row = people.getAdapter().getView(first + 1, people.getAdapter().getView(first, null, people), people);
		assertEquals("", ((TextView) row.findViewById(R.id.users_intro)).getText().toString());
		// The footer loads the next page, going from 15 to 18 rows, and hides once the last page
		// is in.
		footer(people).performClick();
		rows(people, 18);
		assertEquals(View.GONE, footer(people).getVisibility());

		// Data position 2 is uid 3; the view argument can be null here.
		people.performItemClick(null, people.getHeaderViewsCount() + 2, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AlbumAllActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3L, open.getBundleExtra("bundle").getLong("uid"));
	}

	@Test
	public void anAlbumUpdatedSinceTheLastVisitIsMarkedNewUntilOpened() {
		// First visit: album 108, row 1, shows no badge.
		ListView albums = albumsOf(1, 3);
		assertEquals("主播01", ((TextView) albums.getRootView().findViewById(R.id.top_tv)).getText().toString());
		assertEquals(View.INVISIBLE, badge(albums, 1));

		JSONObject album = server.find("albums", "albumId", 108);
		// Moves album 108's update time one day (86400000 ms) later; on the next visit only that
		// row shows the badge.
		album.put("updatedAt", album.getLongValue("updatedAt") + 86400000L);
		albums = albumsOf(1, 3);
		assertEquals(View.INVISIBLE, badge(albums, 0));
		assertEquals(View.VISIBLE, badge(albums, 1));

		// Opening the album passes albumId 108 and clears its badge in the same list.
		albums.performItemClick(null, albums.getHeaderViewsCount() + 1, 0);
		Intent open = shadowOf((Activity) albums.getContext()).getNextStartedActivity();
		assertEquals(SoundInAlbumActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(108L, open.getBundleExtra("bundle").getLong("albumId"));
		assertEquals(View.INVISIBLE, badge(albums, 1));

		// The intro button passes the broadcaster's name and description.
		albums.getRootView().findViewById(R.id.album_intro_img).performClick();
		Intent intro = shadowOf((Activity) albums.getContext()).getNextStartedActivity();
		assertEquals(AlbumIntroActivity.class.getName(), intro.getComponent().getClassName());
		assertEquals("主播01", intro.getStringExtra("name"));
		assertEquals("每天更新", intro.getStringExtra("intro"));

		// a null entry shows as an empty row, also in a recycled one
		AlbumBozhuModel titled = new AlbumBozhuModel();
		titled.title = "青春故事08";
		// The second entry is null, bound into the view made for the titled entry, so the old
		// title must be cleared.
		AlbumListAdapter adapter = new AlbumListAdapter(albums.getContext(), Arrays.asList(titled, null));
		View row = adapter.getView(1, adapter.getView(0, null, albums), albums);
		assertEquals("", ((TextView) row.findViewById(R.id.album_name)).getText().toString());
	}
}
