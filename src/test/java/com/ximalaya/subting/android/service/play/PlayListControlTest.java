/*
 * Checks PlayListControl's next and previous index for each play mode, using the shared playlist
 * manager. list() writes the play_mode preference, refills the playlist with trackIds 1 to size,
 * switches to the given index, and sets curPlaySrc to a known URL. That way each test can see
 * whether a move left, emptied or nulled it. The boolean passed to switchNext and switchPrev
 * separates a move the user asked for (true) from an automatic one (false).
 */
package com.ximalaya.subting.android.service.play;

import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The next and previous index in each play mode (the play_mode preference). */
@RunWith(RobolectricTestRunner.class)
public class PlayListControlTest {

	private static PlayListControl list(int size, int index, int mode) {
		// The mode is saved before the switch, so the manager reads the mode this test asks for.
		SharedPreferencesUtil.getInstance(null).saveInt("play_mode", mode);
		PlayListControl control = PlayListControl.getPlayListManager();
		// The manager is shared, so the playlist is cleared before each use.
		control.playlist.clear();
		for (int i = 1; i <= size; i++) {
			SoundInfo s = new SoundInfo();
			s.trackId = i;
			control.playlist.add(s);
		}
		control.swtichTo(index);
		// A known non-empty value, so later asserts show whether a switch cleared it.
		control.curPlaySrc = "http://127.0.0.1/a.mp3";
		return control;
	}

	@Test
	public void listModeGoesRoundTheList() {
		assertEquals(2, list(3, 1, PlayerConstants.PLAY_MODE_LIST).switchNext(false));
		// From the last index, 2 of 3, a user move wraps round to 0.
		assertEquals(0, list(3, 2, PlayerConstants.PLAY_MODE_LIST).switchNext(true));
		// From index 0, previous wraps round to 2.
		assertEquals(2, list(3, 0, PlayerConstants.PLAY_MODE_LIST).switchPrev(true));
		assertEquals(0, list(3, 1, PlayerConstants.PLAY_MODE_LIST).switchPrev(false));
		PlayListControl one = list(1, 0, PlayerConstants.PLAY_MODE_LIST);
		assertEquals(0, one.switchNext(false));
		// With one track the index stays 0, and the source is emptied to "".
		assertEquals("", one.curPlaySrc);
	}

	@Test
	public void singleModeRepeatsTheTrackUnlessTheUserMoves() {
		PlayListControl control = list(3, 1, PlayerConstants.PLAY_MODE_SINGLE);
		assertEquals(1, control.switchNext(false));
		// In single mode an automatic next stays on index 1 and sets the source to null.
		assertNull(control.curPlaySrc);
		assertEquals(2, list(3, 1, PlayerConstants.PLAY_MODE_SINGLE).switchNext(true));
		assertEquals(1, list(3, 1, PlayerConstants.PLAY_MODE_SINGLE).switchPrev(false));
		// A user move leaves the track in single mode: previous from 1 gives 0.
		assertEquals(0, list(3, 1, PlayerConstants.PLAY_MODE_SINGLE).switchPrev(true));
	}

	@Test
	public void randomModeStaysInTheList() {
		for (int i = 0; i < 20; i++) {
			int next = list(4, 3, PlayerConstants.PLAY_MODE_RANDOM).switchNext(false);
			// Repeated 20 times, since random picks vary; every result must lie in 0 to 3.
			assertTrue(next >= 0 && next < 4);
			int prev = list(4, 0, PlayerConstants.PLAY_MODE_RANDOM).switchPrev(false);
			assertTrue(prev >= 0 && prev < 4);
		}
		// An empty playlist gives −1.
		assertEquals(-1, list(0, 0, PlayerConstants.PLAY_MODE_RANDOM).switchNext(false));
	}

	@Test
	public void anInstalledListTakesTheIndexGiven() {
		PlayListControl control = list(3, 0, PlayerConstants.PLAY_MODE_LIST);
		List<SoundInfo> reversed = new ArrayList<SoundInfo>(control.playlist);
		Collections.reverse(reversed);
		assertTrue(control.installPlaylist(PlayerConstants.PLAY_FROM_LIST_FEED, reversed, 2));
		// The reversed list is [3, 2, 1], so index 2 is trackId 1.
		assertEquals(1, control.getCurSound().trackId);
	}
}
