/*
 * Drives DownloadHandler with DownloadTask objects whose audio URLs point at a StandInServer
 * started for each test. Each test then checks the t_download row, the files on disk, the server's
 * request log and the progress messages. The static helpers of Downloads build the SoundInfo,
 * locate a file by the md5 of its URL, compare bytes, read rows and wait for a status. The tests
 * wait for status 4 once a download finishes, status 2 after a pause or a lack of disk space, and
 * status 3 after a failure. listen() registers a UI handler whose messages are recorded into told
 * instead of being queued; an optional callback can pause a download mid-transfer. oddAudio adds
 * audio that answers no HEAD, or audio whose first GET stalls.
 */
package com.ximalaya.subting.android.transaction.download;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.constants.DownloadConstants.InsertResult;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.model.sound.SoundInfo;

import org.apache.http.params.HttpConnectionParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CoreRoutes;
import standin.LocalApp;
import standin.StandInServer;

import static com.ximalaya.subting.android.transaction.download.Downloads.awaitStatus;
import static com.ximalaya.subting.android.transaction.download.Downloads.complete;
import static com.ximalaya.subting.android.transaction.download.Downloads.file;
import static com.ximalaya.subting.android.transaction.download.Downloads.row;
import static com.ximalaya.subting.android.transaction.download.Downloads.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download engine: DownloadHandler running DownloadTask against the stand-in's audio files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {

	private StandInServer server;
	private Application app;
	private DownloadHandler engine;
	/** What the registered UI handler was told, as "action:percent" of each task message. */
	private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		// Each test gets a fresh server, and tearDown stops it.
		server = LocalApp.start();
		app = RuntimeEnvironment.getApplication();
		engine = DownloadHandler.getInstance(app);
	}

	@After
	public void tearDown() {
		LocalApp.stop();
	}

	/** Registers a UI handler, as the downloading list does; `onProgress` runs on the download thread. */
	private void listen(final Runnable onProgress) {
		// getIncompleteList receives this handler as the UI receiver. Overriding sendMessageAtTime
		// catches every post on the sending thread, so messages never reach the main looper and
		// onProgress runs on the download thread.
		engine.getIncompleteList(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Only messages with this what value are recorded; all others are dropped.
				if (msg.what == 2147422211) {
					PercentUpdatePacket p = (PercentUpdatePacket) msg.obj;
					told.add(p.action + ":" + p.percentage);
					// Action 1 is the message sent while bytes arrive, as the tests read told, so
					// onProgress runs in the middle of a transfer.
					if (p.action == 1 && onProgress != null) {
						onProgress.run();
					}
				}
				// The handler reports every message as accepted even though none is queued.
				return true;
			}
		});
	}

	/**
	 * A track's audio at files/nohead/{id}.mp3, which answers no HEAD, or at files/stall/{id}.mp3, whose first GET
	 * stops for 1.5 s after 1000 bytes.
	 */
	private SoundInfo oddAudio(String kind, final long trackId) {
		server.route("GET", "/files/(nohead|stall)/(\\d+)\\.mp3", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				// Each file holds 96000 bytes from CoreRoutes.pattern for the id in the path, the
				// same bytes that complete() compares against.
				byte[] audio = CoreRoutes.pattern(Long.parseLong(call.group(2)), 96000);
				boolean head = "HEAD".equals(call.exchange.getRequestMethod());
				// A HEAD request to a nohead file gets 405 with an empty body, so the engine must
				// learn the size from the GET.
				if (head && "nohead".equals(call.group(1))) {
					call.text(405, "text/plain", "");
				} else if (!head && "stall".equals(call.group(1)) && server.requestsStartingWith("GET " + call.path).size() == 1) {
					call.exchange.sendResponseHeaders(200, audio.length);
					OutputStream out = call.exchange.getResponseBody();
					out.write(audio, 0, 1000);
					out.flush();
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						// the server stops
					}
				} else {
					// All other requests get the whole file: HEAD requests to stall files, later
					// GETs, and GETs to nohead files.
					call.file("audio/mpeg", audio);
				}
			}
		});
		SoundInfo s = sound(server, trackId);
		// Only playUrl64 is redirected, since both the engine's download and the file checks use
		// that URL.
		s.playUrl64 = server.baseUrl() + "files/" + kind + "/" + trackId + ".mp3";
		return s;
	}

	@Test
	public void downloadsWithHeadThenRangeIntoTheRowAndTellsTheUi() throws Exception {
		listen(null);
		SoundInfo s = sound(server, 54007);
		// Inserting a new task returns ENUM_SUCCESS.
		assertEquals(InsertResult.ENUM_SUCCESS, engine.insert(new DownloadTask(s)));
		awaitStatus(54007, 4);
		assertTrue(complete(s, 96000));
		// The row reads status 4, downloaded 96000, filesize 96000 and orderNum 0.
		assertEquals("[4, 96000, 96000, 0]", Arrays.toString(row(54007)));
		// The log holds exactly one HEAD, for the size, then one GET, with nothing retried.
		assertEquals(Arrays.asList("HEAD /files/audio/54007_64.mp3", "GET /files/audio/54007_64.mp3"), server.requests);
		// The first two messages are action 0 and action 1, both at 0 percent. Percentages under
		// action 1 never fall, at least one lies strictly between 0 and 100, and the last message
		// is action 4.
		assertEquals("0:0", told.get(0));
		assertEquals("1:0", told.get(1));
		int last = 0;
		int midway = 0;
		for (String t : told) {
			if (t.startsWith("1:")) {
				int percent = Integer.parseInt(t.substring(2));
				assertTrue(percent >= last);
				last = percent;
				midway += percent > 0 && percent < 100 ? 1 : 0;
			}
		}
		assertTrue(midway > 0);
		assertEquals("4:0", told.get(told.size() - 1));
		assertEquals(1, engine.getCompleteTask().size());
		// hasDownloaded is true for the finished playUrl64.
		assertTrue(DownloadHandler.hasDownloaded(s.playUrl64, app));
	}

	@Test
	public void resumesAPartialFileFromItsLength() throws Exception {
		SoundInfo s = sound(server, 54008);
		// The 40000 bytes already on disk are kept, so the first progress message shows 41: 40000
		// of 96000 is 41.7 percent, reported as 41.
		Downloads.writePart(s, 40000);
		listen(null);
		engine.insert(new DownloadTask(s));
		awaitStatus(54008, 4);
		assertTrue(complete(s, 96000));
		assertEquals("1:41", told.get(1));
	}

	@Test
	public void pausesAndResumesWhereItStopped() throws Exception {
		final SoundInfo s = sound(server, 54009);
		final DownloadTask task = new DownloadTask(s);
		listen(new Runnable() {
			@Override
			public void run() {
				// The callback pauses at the first partial progress, from the download thread
				// itself.
				if (task.downloaded > 0 && task.downloaded < 96000) {
					engine.pauseDownload(task);
				}
			}
		});
		engine.insert(task);
		awaitStatus(54009, 2);
		// The partial file's length must equal the downloaded column of the paused row.
		long part = file(s.playUrl64).length();
		assertTrue(part > 0 && part < 96000);
		assertEquals(part, row(54009)[1]);

		// A new listener without a callback keeps the resumed run from being paused again.
		listen(null);
		engine.resumeFromPause(task);
		awaitStatus(54009, 4);
		assertTrue(complete(s, 96000));
		// The last request logged is the GET that finished the file.
		assertEquals("GET /files/audio/54009_64.mp3", server.requests.get(server.requests.size() - 1));
	}

	@Test
	public void aMissingFileFailsAndRetriesLater() throws Exception {
		// eleven failures: more than the HTTP client's connections to one host
		List<DownloadTask> missing = new ArrayList<DownloadTask>();
		// These are tracks 54046 to 54056 of album 54; none is downloadable until trackCount is
		// raised to 56 below, after which the same tasks succeed.
		for (int n = 46; n <= 56; n++) {
			DownloadTask task = new DownloadTask(sound(server, 54000 + n));
			missing.add(task);
			engine.insert(task);
		}
		// The test waits for the last inserted track to fail; the first has failed too and has
		// left no file behind.
		awaitStatus(54056, 3);
		assertEquals(3, row(54046)[0]);
		assertFalse(file(missing.get(0).playUrl64).exists());

		server.find("albums", "albumId", 54).put("trackCount", 56);
		for (DownloadTask task : missing) {
			// Each failed task is queued again once the album's trackCount covers it.
			engine.resumeFromFailed(task);
		}
		awaitStatus(54056, 4);
		assertTrue(complete(missing.get(0), 96000));
	}

	@Test
	public void withoutAHeadAnswerTheSizeComesFromTheDownload() throws Exception {
		SoundInfo s = oddAudio("nohead", 54015);
		engine.insert(new DownloadTask(s));
		awaitStatus(54015, 4);
		assertTrue(complete(s, 96000));
		// The filesize column is 96000 even though HEAD returned no size.
		assertEquals(96000, row(54015)[2]);
	}

	@Test
	public void aTimeoutResumesOnceAndThePausedTaskRunsAgain() throws Exception {
		// The app's HttpClient gets a 500 ms socket timeout, shorter than the 1.5 s stall.
		HttpConnectionParams.setSoTimeout(((MyApplication) app).getHttpClient().getParams(), 500);
		final SoundInfo s = oddAudio("stall", 54016);
		final DownloadTask task = new DownloadTask(s);
		listen(new Runnable() {
			@Override
			public void run() {
				// in the resumed download, after the first 1000 bytes and the timeout
				if (task.downloaded > 1000 && task.downloaded < 96000) {
					engine.pauseDownload(task);
				}
			}
		});
		engine.insert(task);
		awaitStatus(54016, 2);
		// The log holds two GETs: the stalled one and the resumed one, which was paused after 1000
		// bytes and left status 2.
		assertEquals(2, server.requestsStartingWith("GET /files/stall/54016.mp3").size());

		listen(null);
		engine.resumeFromPause(task);
		awaitStatus(54016, 4);
		assertTrue(complete(s, 96000));
	}

	@Test
	public void aTaskRunWithoutTheEngineFails() {
		// With the engine released first, running the task directly ends with status 3 on the task
		// object.
		DownloadHandler.releaseOnExit();
		DownloadTask task = new DownloadTask(sound(server, 54017));
		task.run();
		assertEquals(3, task.downloadStatus);
	}

	@Test
	public void withoutRoomEveryDownloadWaitsAndTheUserIsTold() {
		// The activity is set up so there is a screen for the alert dialog.
		Robolectric.buildActivity(MainTabActivity.class).setup();
		ShadowStatFs.reset();
		// External storage reports 100000 blocks but only 10 free and 10 available, too little for
		// either download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
		engine.insert(new DownloadTask(sound(server, 54010)));
		engine.insert(new DownloadTask(sound(server, 54011)));
		// Both tasks wait with status 2, and the first never requested its audio.
		awaitStatus(54011, 2);
		assertEquals(2, row(54010)[0]);
		assertFalse(server.requests.contains("GET /files/audio/54010_64.mp3"));
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 20000);
		// The dialog must show this exact message, and notification 4 must be posted as well.
		assertEquals("磁盘空间不足, 请释放空间再继续下载",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(4));
	}

	@Test
	public void deleteRemovesTheRowAndBothFiles() throws Exception {
		SoundInfo s = sound(server, 54012);
		DownloadTask task = new DownloadTask(s);
		engine.insert(task);
		awaitStatus(54012, 4);
		File low = file(s.playUrl32);
		// An empty playUrl32 file is created so the test can check that delete removes it too.
		assertTrue(low.createNewFile());

		// Deleting returns 0 and removes the row, both files and the task from the list.
		assertEquals(0, engine.delDownloadTask(task));
		assertEquals(null, row(54012));
		assertFalse(file(s.playUrl64).exists());
		assertFalse(low.exists());
		assertTrue(engine.getDownloadList().isEmpty());
	}

	@Test
	public void clearAllEmptiesTableAndFolderAndQueuesAgain() throws Exception {
		engine.insert(new DownloadTask(sound(server, 54013)));
		engine.insert(new DownloadTask(sound(server, 54014)));
		awaitStatus(54014, 4);

		// Clearing removes every row, the DOWNLOAD_DIR folder itself and the list. Inserting again
		// still completes, so the folder is created anew.
		engine.delAllDownloadTask();
		assertEquals(0, Downloads.rows());
		assertFalse(new File(AppConstants.DOWNLOAD_DIR).exists());
		assertTrue(engine.getDownloadList().isEmpty());

		SoundInfo again = sound(server, 54013);
		engine.insert(new DownloadTask(again));
		awaitStatus(54013, 4);
		assertTrue(complete(again, 96000));
	}
}
