/*
 * Tests how GlobalBroadcastReceiver drives the download engine when connectivity changes. Each
 * change sets the network type through Downloads.network, sends CONNECTIVITY_ACTION as the system
 * would, and idles the main looper so the receiver runs. Downloads are checked through the
 * Downloads helpers: awaitStatus waits for a row's status, row reads the stored columns, and
 * complete checks the file against an expected byte count. Each test starts the local server and
 * stops LocalApp afterwards.
 */
package com.ximalaya.subting.android.broadcast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.transaction.download.Downloads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.LocalApp;
import standin.StandInServer;

import static com.ximalaya.subting.android.transaction.download.Downloads.awaitStatus;
import static com.ximalaya.subting.android.transaction.download.Downloads.complete;
import static com.ximalaya.subting.android.transaction.download.Downloads.row;
import static com.ximalaya.subting.android.transaction.download.Downloads.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Network changes, as the system announces them to the receiver of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class GlobalBroadcastReceiverTest {

	private StandInServer server;
	private Application app;

	@Before
	public void setUp() {
		server = LocalApp.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		LocalApp.stop();
	}

	/**
	 * The tests pass -1 for no network, 0 for mobile and 1 for wifi, matching
	 * ConnectivityManager's TYPE_MOBILE = 0 and TYPE_WIFI = 1.
	 */
	private void networkChangesTo(int type) {
		Downloads.network(type);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiResumesWhatTheLastRunLeft() throws Exception {
		ShadowStatFs.reset();
		// Registers external storage with 100000 blocks and only 10 of them free, so the queued
		// downloads cannot finish and the second one settles at status 2.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
		DownloadHandler.getInstance(app).insert(new DownloadTask(sound(server, 54030)));
		DownloadHandler.getInstance(app).insert(new DownloadTask(sound(server, 54031)));
		awaitStatus(54031, 2);
		// After LocalApp.stop, 50000 free blocks are registered, so only the wifi broadcast is
		// left to restart the two rows.
		LocalApp.stop();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);

		networkChangesTo(1);
		awaitStatus(54031, 4);
		// The first download restarts along with the second, and its file ends up complete at
		// 96000 bytes.
		assertEquals(4, row(54030)[0]);
		assertTrue(complete(sound(server, 54030), 96000));
	}

	@Test
	public void noNetworkPausesAndMobileDataAsksFirst() throws Exception {
		Robolectric.buildActivity(MainTabActivity.class).setup();
		final DownloadHandler engine = DownloadHandler.getInstance(app);
		final CountDownLatch downloading = new CountDownLatch(1);
		final CountDownLatch goOn = new CountDownLatch(1);
		// the downloading list, slow to draw: the first download is caught mid-file
		engine.getIncompleteList(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				PercentUpdatePacket p = (PercentUpdatePacket) msg.obj;
				if (p != null && p.action == 1 && p.percentage > 0 && downloading.getCount() > 0) {
					downloading.countDown();
					try {
						goOn.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// paused
					}
				}
				return true;
			}
		});
		final DownloadTask[] tasks = new DownloadTask[3];
		for (int i = 0; i < 3; i++) {
			tasks[i] = new DownloadTask(sound(server, 54032 + i));
			engine.insert(tasks[i]);
		}
		assertTrue(downloading.await(20, TimeUnit.SECONDS));

		// With no network, the test waits until no task is running before releasing the blocked
		// thread, so the paused state is reached before that download goes on.
		networkChangesTo(-1);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !tasks[0].isRunning && !tasks[1].isRunning && !tasks[2].isRunning;
			}
		}, 20000);
		goOn.countDown();
		awaitStatus(54032, 2);
		awaitStatus(54034, 2);
		// The middle track, queued behind the others, is also stored with status 2.
		assertEquals(2, row(54033)[0]);

		networkChangesTo(0);
		// On mobile data the receiver asks first, posts notification 5, and leaves the rows paused
		// at status 2 until the user answers.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到3G/2G网络，需要继续未完成的下载吗?", shadowOf(ask).getMessage().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(5));
		assertEquals(2, row(54032)[0]);

		// Accepting resumes the queue, and every track reaches status 4; the first file ends up
		// complete at 96000 bytes.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitStatus(54034, 4);
		assertEquals(4, row(54032)[0]);
		SoundInfo first = sound(server, 54032);
		assertTrue(complete(first, 96000));
	}
}
