/*
 * Robolectric tests that drive the downloads tab of MainTabActivity end to end against the local
 * server that LocalApp starts. Each test queues tracks through DownLoadTools and waits on the
 * download table until a track reaches a given status. It then opens the tab and works its two
 * lists, which are the per-album list in child fragment "a" and the downloading list in "b",
 * through item clicks, row buttons, alert dialogs and the header's batch menu. openTab fills the
 * activity and group fields, so every lookup of a list must come after it.
 */
package com.ximalaya.subting.android.fragment.download;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.adapter.SoundsDownloadAdapter;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.Downloads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static com.ximalaya.subting.android.transaction.download.Downloads.awaitStatus;
import static com.ximalaya.subting.android.transaction.download.Downloads.file;
import static com.ximalaya.subting.android.transaction.download.Downloads.row;
import static com.ximalaya.subting.android.transaction.download.Downloads.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads tab of the main screen: completed downloads by album, and the downloading list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DownloadFragmentGroupTest {

	/**
	 * Set in setUp; sound() and file() resolve track ids and URLs against it.
	 */
	private StandInServer server;
	private Application app;
	/**
	 * Both this and group are set only by openTab and stay null until a test calls it.
	 */
	private MainTabActivity activity;
	private DownloadFragmentGroup group;

	@Before
	public void setUp() {
		server = LocalApp.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Runs before LocalApp.stop; one test creates a LocalMediaService and plays from it.
		LocalMediaService.releaseOnExit();
		LocalApp.stop();
	}

	/**
	 * Looks up each id's SoundInfo on the server and hands the whole list to one goDownload call,
	 * so the ids join the queue together and in the order given.
	 */
	private void queue(long... trackIds) {
		List<SoundInfo> list = new ArrayList<SoundInfo>();
		for (long id : trackIds) {
			list.add(sound(server, id));
		}
		DownLoadTools.getInstance().goDownload(list, app, null);
	}

	/**
	 * setup() runs the activity to resumed; the tab click commits a fragment transaction that only
	 * lands after idle(), and the group is then found under the tab id turned into a string tag.
	 */
	private void openTab() {
		activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		activity.findViewById(R.id.main_tab_download).performClick();
		idle();
		group = (DownloadFragmentGroup) activity.getSupportFragmentManager()
				.findFragmentByTag(String.valueOf(R.id.main_tab_download));
	}

	/**
	 * Runs every task queued on the main looper so far; clicks that post work need this before
	 * their effects can be checked.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Needs the fragment's view to exist, so it only works once the fragment has been created.
	 */
	private static ListView list(android.support.v4.app.Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	/** Waits until the list shows that many rows below its header. */
	private static void awaitRows(final ListView list, final int rows) {
		// Both counts include the header, so 2 rows waits for 3. getChildCount counts only
		// laid-out row views, so every row must be on screen; the class's h1000dp qualifier gives
		// a tall screen for that, and getChildAt below relies on it.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() == rows + 1 && list.getChildCount() == rows + 1;
			}
		}, 20000);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void click(int button) {
		// Acts on whichever alert dialog was shown last, so it must follow the tap that opens the
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Matches the item by its exact text and clicks its index; an item that is not offered fails
	 * with an AssertionError instead of being skipped.
	 */
	private static void choose(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (item.equals(items[i])) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	@Test
	public void completedAlbumOpensPlaysLocallyAndGoesBack() {
		// Two tracks of album 101 and one of album 102; the test waits on 102001, the last id
		// queued, before opening the tab.
		queue(101001, 101002, 102001);
		awaitStatus(102001, 4);
		// Created before the tab opens and released in tearDown.
		Robolectric.buildService(LocalMediaService.class).create();
		openTab();
		ListView albums = list(group.getFragmentByTag("a"), R.id.downloadsounds_list);
		awaitRows(albums, 2);
		assertEquals("专辑101", text(albums.getChildAt(1), R.id.album_name));
		assertEquals("已下载2个声音", text(albums.getChildAt(1), R.id.album_num));

		// Position 1 is the first album, since the header holds position 0.
		albums.performItemClick(albums.getChildAt(1), 1, 0);
		idle();
		DownloadSoundsListForAlbumFragment album = (DownloadSoundsListForAlbumFragment) activity
				.getSupportFragmentManager().findFragmentById(R.id.download_layout);
		// The album's tracks open in a fragment placed in download_layout over the group.
		ListView tracks = list(album, R.id.downloadalbum_title_list);
		awaitRows(tracks, 2);
		assertEquals("专辑101", text(album.getView(), R.id.top_tv));
		assertEquals("2条声音", text(album.getView(), R.id.action_name));

		// the list is replaced while the delete of the first track waits: the other track stays
		SoundsDownloadAdapter adapter = (SoundsDownloadAdapter) ((HeaderViewListAdapter) tracks.getAdapter()).getWrappedAdapter();
		// shown is the adapter's own list at the time of the tap. The delete button on row 1
		// (shown.get(0)) opens the dialog, then the adapter gets a new list holding only
		// shown.get(1) before the confirm.
		List<DownloadTask> shown = adapter.mList;
		tracks.getChildAt(1).findViewById(R.id.right_btn).performClick();
		adapter.setList(new ArrayList<DownloadTask>(shown.subList(1, 2)));
		click(DialogInterface.BUTTON_POSITIVE);
		// The other track must still be in the table, even though it now sits where the tapped row
		// was.
		assertNotNull(row(shown.get(1).trackId));
		// Restores the first list, so that rows 1 and 2 match shown again for the play step.
		adapter.setList(shown);

		// Row 2 is the second track, 101002, whose local file is expected below as the play
		// source.
		tracks.performItemClick(tracks.getChildAt(2), 2, 1);
		idle();
		PlayListControl playlist = PlayListControl.getPlayListManager();
		assertEquals(PlayerConstants.PLAY_FROM_LIST_DOWNLOAD, playlist.listType);
		// Both of the album's tracks form the playlist, and the source is the local file in
		// DOWNLOAD_DIR named after the file of the track's playUrl64.
		assertEquals(2, playlist.playlist.size());
		assertEquals(AppConstants.DOWNLOAD_DIR + "/" + file(sound(server, 101002).playUrl64).getName(), playlist.curPlaySrc);
		assertEquals(PlayerActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		album.getView().findViewById(R.id.back_img).performClick();
		idle();
		// Back leaves download_layout empty, so the album list under it is what shows.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.download_layout));
	}

	@Test
	public void completedAlbumIsDeletedThenAllCleared() {
		// Album 101 gets one track and album 102 two, so deleting album 102 must remove two rows
		// and two files.
		queue(101001, 102001, 102002);
		awaitStatus(102002, 4);
		openTab();
		ListView albums = list(group.getFragmentByTag("a"), R.id.downloadsounds_list);
		awaitRows(albums, 2);

		// Child 2 is the second album row, album 102; child 0 is the header.
		albums.getChildAt(2).findViewById(R.id.download_del_btn).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		awaitRows(albums, 1);
		assertNull(row(102001));
		// Deleting the album removes its rows from the table and its files from disk.
		assertFalse(file(sound(server, 102002).playUrl64).exists());
		assertEquals("专辑101", text(albums.getChildAt(1), R.id.album_name));

		// The batch menu button sits in the header, child 0.
		albums.getChildAt(0).findViewById(R.id.img_batchMake).performClick();
		choose("一键清空");
		click(DialogInterface.BUTTON_POSITIVE);
		awaitRows(albums, 0);
		assertEquals(0, Downloads.rows());
		// Clearing removes the whole download directory, not just its files, and the fragment then
		// shows its empty view.
		assertFalse(new File(AppConstants.DOWNLOAD_DIR).exists());
		assertEquals(View.VISIBLE, group.getFragmentByTag("a").getView().findViewById(R.id.empty_view).getVisibility());
	}

	@Test
	public void downloadingListFollowsTheEngineAndTheTaps() {
		// Clears stats registered by earlier tests, so only the ones below apply.
		ShadowStatFs.reset();
		// Storage reports 10 free and available blocks of 100000 while the first three tracks are
		// queued, and they are awaited at status 2.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
		queue(54020, 54021, 54022);
		awaitStatus(54022, 2);
		// More free space is registered before 54046 is queued, and that track is awaited at
		// status 3, so the list holds rows in two states.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		queue(54046);
		awaitStatus(54046, 3);
		openTab();
		// This button switches the group to the downloading list, child fragment "b".
		activity.findViewById(R.id.downing).performClick();
		idle();
		DownloadSoundsListFragment downloading = (DownloadSoundsListFragment) group.getFragmentByTag("b");
		final ListView rows = list(downloading, R.id.downloadsounds_list);
		awaitRows(rows, 4);
		// Row 1 is 54020 and row 4 is 54046.
		assertEquals("暂停", text(rows.getChildAt(1), R.id.status_name));
		assertEquals("下载失败", text(rows.getChildAt(4), R.id.status_name));

		// tap a paused row: it downloads, and the list lets it go when it is done; a long-press (no tap with it) on
		// the next row meanwhile deletes that row's track, though the row moved up before the delete was confirmed
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		// The long-press lands on row 2, 54021; the listener returns true, so the press is
		// consumed.
		assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, 1));
		awaitStatus(54020, 4);
		// 54020 reaches status 4 and leaves the list, so the list shrinks to three rows before the
		// pending delete is confirmed.
		awaitRows(rows, 3);
		click(DialogInterface.BUTTON_POSITIVE);
		awaitRows(rows, 2);
		// The delete removed 54021, the track that was pressed, and kept 54022, which moved into
		// that row.
		assertNull(row(54021));
		assertNotNull(row(54022));

		// tap the failed row once the file is there: it downloads
		server.find("albums", "albumId", 54).put("trackCount", 46);
		// After the delete, the failed track 54046 sits at row 2.
		rows.performItemClick(rows.getChildAt(2), 2, 1);
		awaitStatus(54046, 4);
		awaitRows(rows, 1);

		// batch: resume all, then clear all
		rows.getChildAt(0).findViewById(R.id.img_batchMake).performClick();
		choose("全部继续");
		awaitStatus(54022, 4);
		// Resume-all runs 54022, the last row, until the list is empty.
		awaitRows(rows, 0);
		rows.getChildAt(0).findViewById(R.id.img_batchMake).performClick();
		choose("一键清空");
		click(DialogInterface.BUTTON_POSITIVE);
		// The clear is checked only through the table, by polling until it has no rows.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Downloads.rows() == 0;
			}
		}, 20000);
	}
}
