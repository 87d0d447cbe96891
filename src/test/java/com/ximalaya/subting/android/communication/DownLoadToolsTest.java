/*
 * Tests DownLoadTools.goDownload for a single track and for a list, checking the InsertResult and
 * toast of each case, the order number stored in column 3 of the download row, and that queueing
 * the same sound again adds no row. Single tracks go through queue(), which releases the tools
 * after every call. Each test starts the local server, whose request log shows the order-number
 * lookups, and stops LocalApp afterwards.
 */
package com.ximalaya.subting.android.communication;

import android.app.Application;
import android.os.Environment;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.constants.DownloadConstants.InsertResult;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.transaction.download.Downloads;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LocalApp;
import standin.StandInServer;

import static com.ximalaya.subting.android.transaction.download.Downloads.awaitStatus;
import static com.ximalaya.subting.android.transaction.download.Downloads.complete;
import static com.ximalaya.subting.android.transaction.download.Downloads.row;
import static com.ximalaya.subting.android.transaction.download.Downloads.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Queueing downloads, as the track lists and the player ask for them. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadToolsTest {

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

	private InsertResult queue(SoundInfo s) {
		// Gets the shared DownLoadTools instance, queues one task and releases the tools, so each
		// call starts from a fresh state.
		DownLoadTools tools = DownLoadTools.getInstance();
		InsertResult result = tools.goDownload(new DownloadTask(s), app);
		tools.release();
		return result;
	}

	@Test
	public void oneTrackGetsItsOrderNumberThenDownloads() throws Exception {
		SoundInfo s = sound(server, 54003);
		assertEquals(InsertResult.ENUM_SUCCESS, queue(s));
		assertEquals("已加入下载列表", ShadowToast.getTextOfLatestToast());
		awaitStatus(54003, 4);
		// One order_num lookup is made, with albumUid 1, the track id and album 54, and the number
		// it returns, 3, is what the row stores.
		assertEquals(1, server.requestsStartingWith("GET /mobile/album/track/order_num?albumUid=1&trackId=54003&albumId=54&").size());
		assertEquals(3, row(54003)[3]);
		assertTrue(complete(s, 96000));
	}

	@Test
	public void oneTrackDownloadsWhenItsOrderNumberCannotBeHad() throws Exception {
		((DefaultHttpClient) ((MyApplication) app).getHttpClient()).addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws IOException {
				if (request.getRequestLine().getUri().contains("/order_num")) {
					throw new IOException("the connection broke");
				}
			}
		});
		SoundInfo s = sound(server, 54006);
		s.orderNum = 6;
		assertEquals(InsertResult.ENUM_SUCCESS, queue(s));
		awaitStatus(54006, 4);
		assertEquals(6, row(54006)[3]);
		assertTrue(complete(s, 96000));
	}

	@Test
	public void oneTrackIsRefusedWithoutCardNetworkOrUrlAndOnceQueued() {
		SoundInfo s = sound(server, 54004);
		// The refusals are checked in this order: no card, then no network (-1), then an empty
		// playUrl64. None of them makes an order_num request or creates a row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(InsertResult.ENUM_NO_SDCARD, queue(s));
		assertEquals("没有检测到SD卡，无法下载", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Downloads.network(-1);
		assertEquals(InsertResult.ENUM_NONE_NETWORK, queue(s));
		assertEquals("没有可用网络，无法下载", ShadowToast.getTextOfLatestToast());
		Downloads.network(0);

		SoundInfo noUrl = sound(server, 54005);
		noUrl.playUrl64 = "";
		assertEquals(InsertResult.ENUM_INVALID_URL, queue(noUrl));
		assertEquals("该声音没有下载地址", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requestsStartingWith("GET /mobile/album/track/order_num").isEmpty());
		assertNull(row(54004));

		assertEquals(InsertResult.ENUM_SUCCESS, queue(s));
		awaitStatus(54004, 4);
		// Queueing a sound that is already stored is refused as a duplicate, and the table still
		// holds one row.
		assertEquals(InsertResult.ENUM_DUMP_TASK, queue(s));
		assertEquals("该声音已在下载列表中", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Downloads.rows());
	}

	@Test
	public void aListIsNumberedAndQueuedOnce() throws Exception {
		List<SoundInfo> album = new ArrayList<SoundInfo>();
		// The ids are listed out of order; the stored order numbers 0, 1 and 2 follow each sound's
		// position in the list, not its id.
		for (long id : new long[] { 101003, 101001, 101002 }) {
			album.add(sound(server, id));
		}
		assertEquals(InsertResult.ENUM_SUCCESS, DownLoadTools.getInstance().goDownload(album, app, null));
		awaitStatus(101002, 4);
		assertEquals(Arrays.asList(0L, 1L, 2L), Arrays.asList(row(101003)[3], row(101001)[3], row(101002)[3]));
		assertTrue(complete(album.get(0), 64000));
		assertEquals(4, row(101001)[0]);

		// Queueing the same list again is refused as a duplicate, and the row count stays at 3.
		assertEquals(InsertResult.ENUM_DUMP_TASK, DownLoadTools.getInstance().goDownload(album, app, null));
		assertEquals(3, Downloads.rows());
	}
}
