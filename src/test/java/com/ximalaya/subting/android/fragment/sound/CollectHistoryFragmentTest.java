package com.ximalaya.subting.android.fragment.sound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.UiSteps;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.adapter.AlbumOtherAdapter;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The collect/history tab of the main screen: collected albums with their "new" badges, uncollect. */
@RunWith(RobolectricTestRunner.class)
public class CollectHistoryFragmentTest {

	/**
	 * Records the requests the app sends, so tests can check which endpoints and parameters were
	 * asked for.
	 */
	private StandInServer server;
	private ActivityController<MainTabActivity> controller;
	/**
	 * Set by collect() or directly in the history test; row, titles, badge and historyRows all
	 * read it, so it must point at the current page's list first.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test, so request lists start empty and the uptime checks see only
		// this test's traffic.
		server = LocalApp.start();
	}

	@After
	public void tearDown() {
		// the play service started by a test ends with it
		LocalMediaService.releaseOnExit();
	}

	/** An album as the album screen collects it: its fields as that screen last saw them. */
	private static AlbumModel album(long albumId, String title, long updatedAt) {
		AlbumModel album = new AlbumModel();
		album.albumId = albumId;
		album.title = title;
		album.nickname = "主播";
		album.tracks = 4;
		// The tab compares this saved time with the catalog's update time, so a value older than
		// the catalog's gives the album a "new" badge.
		album.updatedAt = updatedAt;
		return album;
	}

	/** Opens the main screen and its collect/history tab. */
	static ActivityController<MainTabActivity> openTab() {
		// setup() takes the activity through create, start and resume before the tab click, so the
		// tab host exists when the button is clicked.
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		controller.get().findViewById(R.id.main_tab_collect).performClick();
		UiSteps.settle();
		return controller;
	}

	/**
	 * The tab's fragment is registered under the tab button's id turned into a string, so the
	 * lookup uses the same key.
	 */
	static CollectHistoryFragment group(MainTabActivity activity) {
		return (CollectHistoryFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(String.valueOf(R.id.main_tab_collect));
	}

	private CollectFragment collect() {
		// The cast below assumes the collect page is the one showing; once the history page is
		// current it throws ClassCastException.
		Fragment current = group(controller.get()).getCurrentFragment();
		list = (ListView) current.getView().findViewById(R.id.listview);
		return (CollectFragment) current;
	}

	private View row(int position) {
		// Adapter positions count header views too, so position 0 here means the first album row,
		// not the first header.
		int p = list.getHeaderViewsCount() + position;
		// A null convertView makes the adapter build a new row on each call, so a row's badge and
		// text follow the adapter's current data rather than an old view.
		return list.getAdapter().getView(p, null, list);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Album rows are the list count minus headers and footers, so an empty collection gives an
		// empty list of titles.
		for (int i = 0; i < list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.album_name)).getText().toString());
		}
		return titles;
	}

	private boolean badge(int position) {
		return row(position).findViewById(R.id.album_updata).getVisibility() == View.VISIBLE;
	}

	private String uptimeRequest() {
		// The last matching request is returned so that, after a refresh, the newest query is
		// checked; null when none was sent, which the assertion message then shows.
		List<String> found = server.requestsStartingWith("GET /nali/54/albums_uptime?");
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	@Test
	public void collectedAlbumsShowNewBadgesOpenAndUncollect() {
		// 101 was seen before its last update (catalog: 1380363600000), 102 at its last update
		AlbumModelManage.getInstance().saveAlbumModel(album(101, "青春故事01", 1380000000000L));
		AlbumModelManage.getInstance().saveAlbumModel(album(102, "青春故事02", 1380367200000L));
		controller = openTab();
		collect();
		// Both ids go into one query in the order they were saved, each checked with the "&" that
		// follows, so a longer id starting with 102 cannot match.
		assertTrue(uptimeRequest(), uptimeRequest().contains("album_ids=101,102&"));
		assertEquals(2, titles().size());
		assertEquals("青春故事01", titles().get(0));
		// 101 was saved at 1380000000000, before the catalog's 1380363600000, so it is badged; 102
		// was saved at 1380367200000, 3600000 ms after that, so it is not.
		assertTrue(badge(0));
		assertFalse(badge(1));

		// opening the album clears its badge, for good
		int p = list.getHeaderViewsCount();
		list.performItemClick(row(0), p, p);
		// getNextStartedActivity removes the intent it returns, so each launch can be checked only
		// once.
		Intent open = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SoundInAlbumActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101L, open.getBundleExtra("bundle").getLong("albumId"));
		assertFalse(badge(0));
		// Records the request count so that only the requests made by the pull below are searched.
		int asked = server.requests.size();
		UiSteps.pull(list);
		// The pull does send a new uptime query, yet badge(0) stays clear afterwards, which shows
		// the cleared state was stored and not only drawn.
		assertTrue(server.requests.subList(asked, server.requests.size()).toString().contains("/albums_uptime?"));
		assertFalse(badge(0));

		// uncollect asks first; "是的" removes the album from the list and from the saved collection
		row(1).findViewById(R.id.download_del_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("是否取消收藏？", shadowOf(dialog).getMessage().toString());
		// In this dialog the confirming choice sits on BUTTON_NEGATIVE, unlike confirm() further
		// down, which presses BUTTON_POSITIVE.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		UiSteps.settle();
		assertEquals(1, titles().size());
		assertEquals("青春故事01", titles().get(0));
		assertEquals(1, AlbumModelManage.getInstance().getLocalCollectAlbumlList().size());
		// isHadCollected gets an album with only its id set, so the lookup works by albumId.
		assertFalse(AlbumModelManage.getInstance().isHadCollected(album(102, null, 0)));

		// a list built without the uncollect button shows none
		View plain = new AlbumOtherAdapter(controller.get(), Arrays.asList(album(101, "青春故事01", 0)), false)
				.getView(0, null, list);
		assertEquals(View.GONE, plain.findViewById(R.id.download_del_btn).getVisibility());
	}

	@Test
	public void emptyThenRefreshedWhenAnotherScreenCollects() {
		controller = openTab();
		collect();
		// The empty view belongs to the group fragment's view, not to the inner collect page.
		assertEquals(View.VISIBLE, group(controller.get()).getView().findViewById(R.id.empty_view).getVisibility());

		// the album screen collects and sets the flag; back on this screen the list reloads
		AlbumModelManage.getInstance().saveAlbumModel(album(120, "悬疑故事02", 1380432000000L));
		Session.getSession().put("IS_NEED_REFERSH_COLLECT_ALBUM", true);
		// Pausing and resuming is what makes the tab read the flag and reload; the flag is removed
		// afterwards, so it triggers only one reload.
		controller.pause().resume();
		UiSteps.settle();
		assertEquals(1, titles().size());
		assertFalse(badge(0));
		assertFalse(Session.getSession().containsKey("IS_NEED_REFERSH_COLLECT_ALBUM"));
		assertEquals(View.GONE, group(controller.get()).getView().findViewById(R.id.empty_view).getVisibility());
		// Checks the saved collection itself, serialized as JSON, and not only the rows on screen.
		assertTrue(JSON.toJSONString(AlbumModelManage.getInstance().getLocalCollectAlbumlList()).contains("120"));
	}

	private static SoundInfo track(StandInServer server, long trackId) {
		SoundInfo sound = new SoundInfo();
		sound.trackId = trackId;
		sound.title = "第" + (trackId % 1000) + "集";
		sound.albumId = trackId / 1000;
		sound.nickname = "主播";
		sound.duration = 180;
		sound.playUrl64 = server.baseUrl() + "files/audio/" + trackId + "_64.mp3";
		sound.playUrl32 = server.baseUrl() + "files/audio/" + trackId + "_32.mp3";
		return sound;
	}

	private List<Long> historyRows() {
		List<Long> ids = new ArrayList<Long>();
		// getItemAtPosition already counts headers, so the loop runs over raw positions from the
		// header count up to the first footer.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			ids.add(((SoundInfo) list.getItemAtPosition(i)).trackId);
		}
		return ids;
	}

	private void confirm(String message) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the button click run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playHistoryPlaysDeletesOneOrAllAndFollowsNewPlays() {
		HistoryManage.getInstance().putSound(track(server, 101001));
		HistoryManage.getInstance().putSound(track(server, 102003));
		controller = openTab();
		// The tab_c button switches the group to the history page, and idling lets that page load
		// before it is cast below.
		group(controller.get()).getView().findViewById(R.id.tab_c).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		HistoryFragment history = (HistoryFragment) group(controller.get()).getCurrentFragment();
		list = (ListView) history.getView().findViewById(R.id.listview);
		View empty = history.getView().findViewById(R.id.empty_view);
		// The track put last, 102003, is listed first.
		assertEquals(Arrays.asList(102003L, 101001L), historyRows());
		assertEquals(View.GONE, empty.getVisibility());

		// a tap plays the history from that track
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source is reported as 180000 ms long with no preparation delay, matching
				// the track's duration of 180 seconds.
				return new ShadowMediaPlayer.MediaInfo(180000, 0);
			}
		});
		// A created media service must exist for the tap to start playback; tearDown releases it.
		Robolectric.buildService(LocalMediaService.class).create();
		// With 102003 on top, the second row is 101001, which the assertion below expects as the
		// current sound.
		int p = list.getHeaderViewsCount() + 1;
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		Intent player = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(101001L, PlayListControl.getPlayListManager().getCurSound().trackId);

		// a new play comes first
		HistoryManage.getInstance().putSound(track(server, 103002));
		// Idling without reopening the page shows that the open list follows new plays by itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(103002L, 102003L, 101001L), historyRows());

		// a long press, taken as no tap, deletes one, after asking
		p = list.getHeaderViewsCount() + 1;
		// The listener is called directly and must return true, meaning it consumed the press;
		// position header+1 is now 102003, as 103002 sits on top.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(p, null, list), p, p));
		confirm("是否删除该条播放记录？");
		assertEquals(Arrays.asList(103002L, 101001L), historyRows());
		// The history is kept as a JSON array under "history_listener", so one deletion leaves 2
		// entries there.
		assertEquals(2, JSON.parseArray(SharedPreferencesUtil.getInstance(controller.get())
				.getString("history_listener")).size());

		// the header deletes all, after asking
		list.getAdapter().getView(0, null, list).performClick();
		confirm("是否清空播放历史？");
		assertEquals(0, historyRows().size());
		assertEquals(View.VISIBLE, empty.getVisibility());
		// Clearing writes an empty JSON array rather than removing the key.
		assertEquals("[]", SharedPreferencesUtil.getInstance(controller.get()).getString("history_listener"));
	}
}
