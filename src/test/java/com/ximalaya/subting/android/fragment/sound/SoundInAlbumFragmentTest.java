package com.ximalaya.subting.android.fragment.sound;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An album's page: header, tracks page by page in either order, intro, play, collect, downloads. */
@RunWith(RobolectricTestRunner.class)
public class SoundInAlbumFragmentTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalApp.start();
		// a type-4 app (several albums, collect button shown); its album pages are NALI{id}/albums/{albumId}
		SubAppData app = new SubAppData();
		app.id = 64;
		app.content_type = 4;
		app.title = "听书大全";
		// This must come before any album page is built, since the page request uses the app id,
		// as in /nali/64/albums/54 below.
		AppDataModelManage.getInstance().setSubAppData(app);
	}

	@After
	public void tearDown() {
		LocalApp.stop();
	}

	/** The album page of albumId once it lists `rows` tracks. */
	private static ListView album(long albumId, int rows) {
		Bundle bundle = new Bundle();
		// The activity reads the album id from a Bundle carried under the "bundle" extra, not from
		// a plain extra.
		bundle.putLong("albumId", albumId);
		Activity activity = Robolectric.buildActivity(SoundInAlbumActivity.class,
				new Intent().putExtra("bundle", bundle)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		rows(list, rows);
		return list;
	}

	private static void rows(final ListView list, final int rows) {
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Counts only track rows, without header and footer views; the null check guards
				// the first poll.
				return list != null
						&& list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
			}
		}, 20000);
	}

	private static View footer(ListView list) {
		// The footer is the adapter's last position, and it is rebuilt each call so its current
		// state is read.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	private static String title(ListView list, int row) {
		// Offsets by the header count so that row 0 is the first track.
		Object track = list.getItemAtPosition(list.getHeaderViewsCount() + row);
		return ((com.ximalaya.subting.android.model.sound.AlbumSoundModel) track).title;
	}

	@Test
	public void tracksComePageByPageInEitherOrder() {
		// The first page brings 30 of the album's 45 tracks, and the request below shows it asks
		// for page 1 in ascending order.
		ListView list = album(54, 30);
		View root = list.getRootView();
		assertEquals("节目数:45", ((TextView) root.findViewById(R.id.sounds_num)).getText().toString());
		assertEquals("致我们终将逝去的青春", ((TextView) root.findViewById(R.id.top_tv)).getText().toString());
		assertEquals("第1集", title(list, 0));
		assertEquals(1, server.requestsStartingWith("GET /nali/64/albums/54?page_id=1&isAsc=true").size());

		// the footer offers the rest; after it, no more
		assertEquals("点击载入更多...", ((TextView) footer(list).findViewById(R.id.property_loading)).getText().toString());
		footer(list).performClick();
		// 30 + 15 = 45, so the footer click loaded the remaining tracks as page 2.
		rows(list, 45);
		assertEquals(View.GONE, footer(list).getVisibility());

		// the other order starts again from page 1, newest first
		root.findViewById(R.id.album_sort).performClick();
		// After the sort toggle the list starts again at 30 rows instead of adding to the 45.
		rows(list, 30);
		assertEquals("倒序", ((TextView) root.findViewById(R.id.album_sort)).getText().toString());
		assertEquals("第45集", title(list, 0));
		// In descending order, row 29 is 45 − 29 = 16.
		assertEquals("第16集", title(list, 29));

		root.findViewById(R.id.album_intro).performClick();
		// The intro screen gets the album's intro text and name as extras.
		Intent intro = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(AlbumIntroActivity.class.getName(), intro.getComponent().getClassName());
		assertEquals("一部关于青春的有声小说。", intro.getStringExtra("intro"));
		assertEquals("致我们终将逝去的青春", intro.getStringExtra("name"));
	}

	@Test
	public void aRowOrTheCoverPlays() {
		// The media service is created before the tap so playback has a service to run on.
		Robolectric.buildService(LocalMediaService.class).create();
		ListView list = album(101, 4);
		// Position header+2 is the third row, so play starts at 101003, with all 4 of the album's
		// tracks installed as the playlist.
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
		assertEquals(101003L, PlayListControl.getPlayListManager().getCurSound().trackId);
		assertEquals(4, PlayListControl.getPlayListManager().playlist.size());
		// The player launch is read from the application, not from the album activity.
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());

		// The cover plays the album from its first track, 101001.
		list.getRootView().findViewById(R.id.album_image).performClick();
		assertEquals(101001L, PlayListControl.getPlayListManager().getCurSound().trackId);
	}

	@Test
	public void collectThenUncollect() {
		ListView list = album(101, 4);
		final View collect = list.getRootView().findViewById(R.id.btn_collectAlbum);
		// The collect button is visible because setUp installs a type-4 app.
		assertEquals(View.VISIBLE, collect.getVisibility());
		// Clearing the flag first means the wait below passes only on the flag this click sets.
		Session.getSession().remove("IS_NEED_REFERSH_COLLECT_ALBUM");
		// Only the id is set, since isHadCollected is asked by albumId here.
		final AlbumModel album = new AlbumModel();
		album.albumId = 101;

		collect.performClick();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AlbumModelManage.getInstance().isHadCollected(album)
						&& Session.getSession().containsKey("IS_NEED_REFERSH_COLLECT_ALBUM");
			}
		}, 20000);
		assertEquals(Boolean.TRUE, Session.getSession().get("IS_NEED_REFERSH_COLLECT_ALBUM"));
		// The collection is saved as JSON under "COLLECT_ALLBUM", holding the album's id and
		// title.
		String saved = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).getString("COLLECT_ALLBUM");
		assertTrue(saved, saved.contains("\"albumId\":101") && saved.contains("青春故事01"));

		Session.getSession().remove("IS_NEED_REFERSH_COLLECT_ALBUM");
		// The same button toggles, so a second click uncollects and sets the flag again.
		collect.performClick();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !AlbumModelManage.getInstance().isHadCollected(album)
						&& Session.getSession().containsKey("IS_NEED_REFERSH_COLLECT_ALBUM");
			}
		}, 20000);
		assertEquals(Boolean.TRUE, Session.getSession().get("IS_NEED_REFERSH_COLLECT_ALBUM"));
		assertFalse(SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication())
				.getString("COLLECT_ALLBUM").contains("\"albumId\":101"));
	}

	private static List<Long> queued() {
		List<Long> ids = new ArrayList<Long>();
		DownloadHandler handler = DownloadHandler.getCurrentInstance();
		if (handler != null && handler.downloadList != null) {
			// Copies the queue before iterating it; a missing handler or list gives an empty
			// result.
			for (DownloadTask task : new ArrayList<DownloadTask>(handler.downloadList)) {
				ids.add(task.trackId);
			}
		}
		return ids;
	}

	@Test
	public void aTrackOrTheWholeAlbumIsQueued() {
		ListView list = album(102, 5);
		// Header+1 is the second track, 102002.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		row.findViewById(R.id.down_btn).performClick();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return queued().contains(102002L);
			}
		}, 20000);
		// Queuing a single track sends a request to the order_num endpoint, which the message
		// shows on failure.
		assertTrue(server.requests.toString(),
				server.requests.toString().contains("/mobile/album/track/order_num?"));

		list.getRootView().findViewById(R.id.download_all).performClick();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return queued().containsAll(java.util.Arrays.asList(102001L, 102003L, 102004L, 102005L));
			}
		}, 20000);
		// Passes if any album-track request carried albumId=102, albumUid=13 and pageSize=5, which
		// matches the album's 5 tracks.
		boolean asked = false;
		for (String request : server.requestsStartingWith("GET /mobile/album/track?")) {
			asked |= request.contains("albumId=102")
					&& request.contains("albumUid=13") && request.contains("pageSize=5");
		}
		assertTrue(server.requests.toString(), asked);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The toast comes last, so it is awaited after the queue check.
				return "已加入下载队列".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000);
	}
}
