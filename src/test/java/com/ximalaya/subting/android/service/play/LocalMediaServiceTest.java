/*
 * Tests LocalMediaService's choice of stream URL and its life across destruction through a
 * PlayApp, which is made fresh for each test and closed afterwards. source() plays one track from
 * the list screen, waits until that track is playing, then returns the URL PlayListControl
 * recorded as the current source. Network type and track URLs are changed between calls to cover
 * each case.
 */
package com.ximalaya.subting.android.service.play;

import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The media service's rules: which source a track plays from, and the service's own life. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaServiceTest {

	private PlayApp p;

	@Before
	public void setUp() {
		p = new PlayApp();
	}

	@After
	public void tearDown() {
		p.close();
	}

	private String source(SoundInfo sound) {
		// Plays a single track; playing() then runs the looper until that track is current and
		// started.
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sound, p.screen);
		p.playing(sound.trackId);
		return PlayListControl.getPlayListManager().curPlaySrc;
	}

	@Test
	public void streamsHighQualityOnWifiAndLowOtherwiseEachStandingInForTheOther() {
		List<SoundInfo> list = p.album(54, 4);
		p.network(true);
		// On Wi-Fi the 64 URL is chosen.
		assertEquals(list.get(0).playUrl64, source(list.get(0)));
		p.network(false);
		assertEquals(list.get(1).playUrl32, source(list.get(1)));

		SoundInfo only32 = list.get(2);
		only32.playUrl64 = "";
		p.network(true);
		// An empty 64 URL on Wi-Fi falls back to the 32 URL.
		assertEquals(only32.playUrl32, source(only32));
		SoundInfo only64 = list.get(3);
		only64.playUrl32 = null;
		p.network(false);
		// A null 32 URL on mobile data falls back to the 64 URL.
		assertEquals(only64.playUrl64, source(only64));
	}

	@Test
	public void aDestroyedServiceIsGoneAndANewOnePlays() {
		List<SoundInfo> list = p.album(54, 2);
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, 0, p.screen);
		p.playing(54001);
		LocalMediaService first = p.media();
		p.service.destroy();
		// Destroying the service clears the instance that getInstance returns.
		assertNull(LocalMediaService.getInstance());

		// Running initApp again asks for the service again; that start intent is then used to
		// create a second service with start id 2.
		p.app.initApp(p.app);
		ServiceController<LocalMediaService> again = Robolectric.buildService(LocalMediaService.class,
				shadowOf(p.app).getNextStartedService()).create().startCommand(0, 2);
		assertNotSame(first, LocalMediaService.getInstance());
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, 1, p.screen);
		p.playing(54002);
		// Destroying it here leaves getInstance null, so close() in tearDown does not destroy the
		// first controller a second time.
		again.destroy();
	}
}
