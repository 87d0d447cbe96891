/*
 * Checks the storage screen's three size rows and its two clear actions against real files. setUp
 * creates LocalMediaService with a fixed media duration. Helpers build tracks with server URLs,
 * insert download tasks and wait for a status, play a one-track list, write zero-filled files,
 * read a row's size text and confirm a clear through its dialog. The tests check three clears:
 * downloads, even one still running, leave no files, table rows or list entries; caches keep the
 * playing track's chunk and index; and clearing a download that is playing stops playback.
 */
package com.ximalaya.subting.android.activity.setting;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ToolUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage screen: sizes, clearing the downloads and the caches. */
@RunWith(RobolectricTestRunner.class)
public class UsedSpaceSizeActTest {
	private StandInServer server;
	private ServiceController<LocalMediaService> player;

	@Before
	public void setUp() {
		server = LocalApp.start();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(240000, 0);
			}
		});
		player = Robolectric.buildService(LocalMediaService.class).create();
	}

	@After
	public void tearDown() {
		player.destroy();
		LocalApp.stop();
	}

	/**
	 * Track n gets id 54000 + n and both bitrate URLs on the server, e.g. n = 3 gives 54003 and
	 * files/audio/54003_64.mp3.
	 */
	private SoundInfo track(int n) {
		SoundInfo sound = new SoundInfo();
		sound.trackId = 54000 + n;
		sound.title = "第" + n + "集";
		sound.playUrl64 = server.baseUrl() + "files/audio/" + sound.trackId + "_64.mp3";
		sound.playUrl32 = server.baseUrl() + "files/audio/" + sound.trackId + "_32.mp3";
		return sound;
	}

	/**
	 * Inserts through DownloadHandler and returns only once downloadStatus equals 4.
	 */
	private DownloadTask download(SoundInfo sound) {
		DownloadTask task = new DownloadTask(sound);
		DownloadHandler.getInstance(RuntimeEnvironment.getApplication()).insert(task);
		awaitStatus(task, 4);
		return task;
	}

	/**
	 * Polls the task's downloadStatus until it equals the given value, for up to 20 s.
	 */
	private static void awaitStatus(final DownloadTask task, final int status) {
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.downloadStatus == status;
			}
		}, 20000);
	}

	private void play(SoundInfo sound) {
		final LocalMediaService service = player.get();
		service.doPlayAndUpdatePlaylist(PlayerConstants.PLAY_FROM_LIST_NONE, new ArrayList<SoundInfo>(Collections.singletonList(sound)), 0);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.getMediaPlayerState() == PlayerConstants.STARTED;
			}
		}, 20000);
	}

	/**
	 * Creates the directory first, then writes a file of the given number of zero bytes.
	 */
	private static File write(String dir, String name, int bytes) throws IOException {
		new File(dir).mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[bytes]);
		out.close();
		return file;
	}

	/**
	 * Idles before reading so the row's size text reflects the latest count.
	 */
	private static String size(UsedSpaceSizeAct activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.spacesize_list);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) list.getChildAt(row).findViewById(R.id.txt_spaceSize)).getText().toString();
	}

	/**
	 * A row tap opens a confirm dialog; its positive button runs the clear, and the idle lets that
	 * work finish before checks.
	 */
	private static void clear(UsedSpaceSizeAct activity, int row) {
		shadowOf((ListView) activity.findViewById(R.id.spacesize_list)).performItemClick(row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsAndClearsDownloadsAndCaches() throws Exception {
		download(track(1));
		play(track(2));
		// Cache files for the playing track are named by the md5 of the current play source.
		String playing = ToolUtil.md5(PlayListControl.getPlayListManager().curPlaySrc);
		// Sizes: a 2 MiB chunk and 100 byte index for the playing track, a 512 KiB other chunk and
		// a 1 MiB image. Row 2 shows 0.5 + 1.0 = 1.5M, so the playing track's files are not
		// counted. Row 0 adds the 0.1M download from row 1 to give 1.6M.
		File chunk = write(AppConstants.INCOM_AUDIO_FILE_DIRECTORY, playing + ".chunk", 2 * 1024 * 1024);
		File index = write(AppConstants.INCOM_AUDIO_FILE_DIRECTORY, playing + ".index", 100);
		File other = write(AppConstants.INCOM_AUDIO_FILE_DIRECTORY, "other.chunk", 512 * 1024);
		File image = write(AppConstants.CACHE_DIR, "image", 1024 * 1024);

		UsedSpaceSizeAct activity = Robolectric.buildActivity(UsedSpaceSizeAct.class).setup().get();
		assertEquals("1.6M", size(activity, 0));
		assertEquals("0.1M", size(activity, 1));
		assertEquals("1.5M", size(activity, 2));

		// a download that is running when the screen clears: held at its start until the clear is done
		final CountDownLatch cleared = new CountDownLatch(1);
		// Every Handler send ends in sendMessageAtTime, and this override returns true without
		// calling super, so no message reaches the main thread. Packets with action 1 also block
		// their sending thread on the latch until the clear has run.
		DownloadHandler.getInstance(activity).getIncompleteList(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				if (msg.obj instanceof PercentUpdatePacket && ((PercentUpdatePacket) msg.obj).action == 1) {
					try {
						cleared.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return true;
			}
		});
		DownloadTask running = new DownloadTask(track(3));
		DownloadHandler.getInstance(activity).insert(running);
		// The task must reach status 1 and be blocked before the clear, and reach status 2 after
		// the latch opens. No request for its audio may follow.
		awaitStatus(running, 1);
		clear(activity, 1);
		cleared.countDown();
		awaitStatus(running, 2);
		assertTrue(server.requestsStartingWith("GET /files/audio/54003_64.mp3").isEmpty());
		// Clearing downloads empties the download directory, the database table and the in-memory
		// list, and drops row 0 from 1.6M to 1.5M.
		assertEquals(0, new File(AppConstants.DOWNLOAD_DIR).list().length);
		assertEquals(0, new DownloadTableHandler(activity).getCount());
		assertTrue(DownloadHandler.getInstance(activity).downloadList.isEmpty());
		assertEquals("0.0M", size(activity, 1));
		assertEquals("1.5M", size(activity, 0));

		// Clearing caches deletes the image and the other chunk but keeps the playing track's
		// files, and playback stays started.
		clear(activity, 2);
		assertFalse(image.exists());
		assertFalse(other.exists());
		assertTrue(chunk.exists() && index.exists());
		assertEquals("0.0M", size(activity, 2));
		assertEquals("0.0M", size(activity, 0));
		assertEquals(PlayerConstants.STARTED, player.get().getMediaPlayerState());
	}

	@Test
	public void clearingDownloadsStopsPlayingADownload() {
		SoundInfo sound = track(1);
		download(sound);
		play(sound);
		// The played source is the file under DOWNLOAD_DIR, so clearing downloads must stop
		// playback before the directory is emptied.
		assertTrue(PlayListControl.getPlayListManager().curPlaySrc.startsWith(AppConstants.DOWNLOAD_DIR));

		UsedSpaceSizeAct activity = Robolectric.buildActivity(UsedSpaceSizeAct.class).setup().get();
		clear(activity, 1);
		assertEquals(PlayerConstants.STOPPED, player.get().getMediaPlayerState());
		assertEquals(0, new File(AppConstants.DOWNLOAD_DIR).list().length);
	}
}
