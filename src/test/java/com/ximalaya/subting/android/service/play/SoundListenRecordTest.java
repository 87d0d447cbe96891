/*
 * Tests, under Robolectric, how playing album tracks produces listening reports, history entries
 * and resuming. Each test builds a PlayApp, takes three tracks of album 54 and starts them through
 * play(); tearDown closes the PlayApp. The first test follows one track through three stages: the
 * played request when the track starts, the report of the previous track's position on a switch,
 * and the resume from history until the historySwitch preference is turned off. The second test
 * pauses twice in a row and then checks that the reported listenedTime stays small.
 */
package com.ximalaya.subting.android.service.play;

import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The listening record: reports to the server, history, and resuming from it. */
@RunWith(RobolectricTestRunner.class)
public class SoundListenRecordTest {

	private PlayApp p;
	private List<SoundInfo> list;

	@Before
	public void setUp() {
		p = new PlayApp();
		// The assertions expect these three tracks to have ids 54001, 54002 and 54003, in list
		// order.
		list = p.album(54, 3);
	}

	@After
	public void tearDown() {
		p.close();
	}

	private void play(int index) {
		// The track is started as if it were picked from an album list. The track's id is then
		// passed to playing() before the step returns.
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, index, p.screen);
		p.playing(list.get(index).trackId);
	}

	@Test
	public void reportsWhatWasHeardAndResumesFromTheHistory() {
		play(0);
		// The time is taken right after the first track starts, so the wait below measures from
		// the start of that track's record.
		final long started = System.currentTimeMillis();
		// The played request for the new track is awaited before its text is read; currentTrackId
		// names the track just started.
		LocalApp.awaitRequest("GET /nali/54/tracks/54001/played?");
		assertTrue(p.request("GET /nali/54/tracks/54001/played?").contains("currentTrackId=54001"));
		assertEquals(54001, HistoryManage.getInstance().getSoundInfoList(p.app).get(0).trackId);

		// Playback moves 30000 ms into the track, which is why the report below expects a
		// listenedPosistion that begins with 30.
		PlayApp.listen(30000);
		// listens under 5 s (of the wall clock the record keeps) are not reported
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() - started > 5000;
			}
		}, 10000);
		// Switching to index 1 closes the record of 54001. The request for 54002 therefore carries
		// the previous track's lastTrackId, listenedPosistion and lastRk.
		play(1);
		LocalApp.awaitRequest("GET /nali/54/tracks/54002/played?");
		String report = p.request("GET /nali/54/tracks/54002/played?");
		assertTrue(report, report.contains("lastTrackId=54001"));
		assertTrue(report, report.contains("listenedPosistion=30."));
		assertTrue(report, report.contains("lastRk=54001-1"));
		// History keeps the position in whole seconds, so 30000 ms is stored as 30.
		assertEquals(30, HistoryManage.getInstance().getHistoryPlayedPosition(54001));

		play(0);
		// Playing 54001 again with history on seeks to the saved 30 s, so the player is at 30000
		// ms or later and the stored value stays 30.
		assertTrue(p.media().getCurPosition() >= 30000);
		assertEquals(30, HistoryManage.getInstance().getHistoryPlayedPosition(54001));

		// Once historySwitch is false, leaving 54001 and coming back starts it from the beginning,
		// so the position is under 30000 ms.
		SharedPreferencesUtil.getInstance(p.app).saveBoolean("historySwitch", false);
		play(1);
		play(0);
		assertTrue(p.media().getCurPosition() < 30000);
	}

	@Test
	public void aSecondPauseAddsNoListeningTime() {
		play(0);
		// The second pause comes while playback is already paused; start then resumes, and resumed
		// marks when counting starts again.
		p.media().pause();
		p.media().pause();
		p.media().start();
		final long resumed = System.currentTimeMillis();
		// The wait runs until a little over 5 s after resuming, which passes the 5 s reporting
		// threshold noted in the first test.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() - resumed > 5000;
			}
		}, 10000);
		play(1);
		LocalApp.awaitRequest("GET /nali/54/tracks/54002/played?");
		String report = p.request("GET /nali/54/tracks/54002/played?");
		// The pattern needs one digit followed by .0 and then another parameter. Only a
		// whole-second listenedTime from 0.0 to 9.0 passes.
		assertTrue(report, report.matches(".*[?&]listenedTime=\\d\\.0&.*"));
	}
}
