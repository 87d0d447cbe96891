/*
 * Tests playing from a list screen through PlayTools, each test on a fresh PlayApp that tearDown
 * closes. A test picks one of gotoPlay, gotoPlayLocals or gotoPlayWithoutUrl, then p.playing runs
 * the looper until the expected track is started. It checks PlayListControl's current sound and
 * source, the media player's data source, the requests sent, and, through playerOpened, that
 * PlayerActivity was launched from the screen. serviceComesUpLate hides the running service for a
 * short time, to cover a play that begins before the service is reachable.
 */
package com.ximalaya.subting.android.service.play;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.transaction.proxy.StreamProxy;
import com.ximalaya.subting.android.util.ToolUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing from a list screen through PlayTools. */
@RunWith(RobolectricTestRunner.class)
public class PlayToolsTest {

	private PlayApp p;

	@Before
	public void setUp() {
		p = new PlayApp();
	}

	@After
	public void tearDown() {
		p.close();
	}

	private void playerOpened() {
		// getNextStartedActivity removes the launch it returns, so each call checks a new one.
		Intent next = shadowOf(p.screen).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void playsAListFromAListScreen() {
		// initApp in PlayApp is what started the media service, and the intent it used names that
		// service.
		assertEquals(LocalMediaService.class.getName(), p.started.getComponent().getClassName());
		List<SoundInfo> list = p.album(54, 5);
		// Index 1 of albums 54's five tracks is 54002.
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, 1, p.screen);
		p.playing(54002);
		PlayListControl control = PlayListControl.getPlayListManager();
		assertEquals(5, control.getSize());
		assertEquals(PlayerConstants.PLAY_FROM_LIST_ALBUM, control.listType);
		// The source recorded is the track's 32 URL.
		assertEquals(list.get(1).playUrl32, control.curPlaySrc);
		String proxied = StreamProxy.initInstance().createUri(list.get(1).playUrl32, null).toString();
		assertTrue(proxied.startsWith("http://127.0.0.1:"));
		// The player does not get the raw URL but the loopback proxy's URI made from it.
		assertEquals(DataSource.toDataSource(proxied), p.player().getDataSource());
		playerOpened();
	}

	/** The service is not up when the user plays: it comes up while PlayTools waits for the start it asked for. */
	private void serviceComesUpLate() throws Exception {
		// Reads the private static "service" field by reflection and keeps its value, so it can be
		// put back later.
		final Field field = LocalMediaService.class.getDeclaredField("service");
		field.setAccessible(true);
		final Object running = field.get(null);
		// Nulling the field makes PlayTools find no service when the play starts.
		field.set(null, null);
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					// After 100 ms the saved service is put back from another thread, which
					// PlayTools must wait for.
					field.set(null, running);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}.start();
	}

	@Test
	public void playsOnceTheServiceItStartedIsUp() throws Exception {
		List<SoundInfo> list = p.album(54, 3);
		serviceComesUpLate();
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, 1, p.screen);
		p.playing(54002);
		serviceComesUpLate();
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list.get(2), p.screen);
		p.playing(54003);
		serviceComesUpLate();
		// Each of the three entry points is checked with its own late service.
		PlayTools.gotoPlayLocals(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, 0, p.screen);
		p.playing(54001);
	}

	@Test
	public void playsDownloadedFilesWithoutTheNetwork() {
		final List<SoundInfo> list = p.album(54, 2);
		// The download of the first track is queued, and the test waits until the file for its 64
		// URL is complete.
		final DownloadHandler downloads = DownloadHandler.getInstance(p.app);
		downloads.insert(new DownloadTask(list.get(0)));
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return downloads.isDownloadCompleted(list.get(0).playUrl64);
			}
		}, 20000);
		// Removing the active network shows that the local file plays without any connection.
		shadowOf((ConnectivityManager) p.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PlayTools.gotoPlayLocals(PlayerConstants.PLAY_FROM_LIST_DOWNLOAD, list, 0, p.screen);
		p.playing(54001);
		// A downloaded file is stored in DOWNLOAD_DIR under the md5 of its 64 URL.
		String local = AppConstants.DOWNLOAD_DIR + "/" + ToolUtil.md5(list.get(0).playUrl64);
		assertEquals(local, PlayListControl.getPlayListManager().curPlaySrc);
		// The downloaded file holds 96000 bytes.
		assertEquals(96000, new File(local).length());
		// The player's data source is not set to the raw file path.
		assertNotEquals(DataSource.toDataSource(local), p.player().getDataSource());
		playerOpened();
	}

	@Test
	public void playsATrackKnownOnlyByItsId() {
		// Only the id is set; title and URLs must be fetched.
		SoundInfo byId = new SoundInfo();
		byId.trackId = 54003;
		PlayTools.gotoPlayWithoutUrl(PlayerConstants.PLAY_FROM_LIST_ALBUM, byId, p.screen);
		p.playing(54003);
		// The track's details are fetched from the server before play.
		assertTrue(p.request("GET /nali/54/tracks/54003?") != null);
		SoundInfo cur = PlayListControl.getPlayListManager().getCurSound();
		assertEquals("第3集", cur.title);
		assertEquals(p.server.baseUrl() + "files/audio/54003_32.mp3", PlayListControl.getPlayListManager().curPlaySrc);
		// The fetched details are kept under the track's id.
		assertTrue(PlayListControl.getPlayListManager().details.containsKey(54003L));
		playerOpened();

		// An id the server cannot resolve ends in the "查询不到声音源" toast, and the track playing
		// before, 54003, stays current.
		byId.trackId = 54999;
		PlayTools.gotoPlayWithoutUrl(PlayerConstants.PLAY_FROM_LIST_ALBUM, byId, p.screen);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "查询不到声音源".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		assertEquals(54003, PlayListControl.getPlayListManager().getCurSound().trackId);
	}
}
