/*
 * Drives the player screen under Robolectric by asking PlayTools.gotoPlay for an album list at
 * index 1 and building PlayerActivity from the intent that call starts. setUp then idles until the
 * service is bound and the page at index 1 exists. The tests act through view clicks, direct seek
 * bar listener calls and media player info events. They check the shared media state, the saved
 * play mode, the requests the server saw and the share payloads. tearDown cancels the activity's
 * timers before closing, so a delayed page-change play cannot run after the test.
 */
package com.ximalaya.subting.android.activity.play;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.tauth.Tencent;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.service.play.PlayApp;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.LocalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screen, and sharing from it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	private PlayApp p;
	/**
	 * Kept besides the activity so a test can drive the lifecycle itself, as
	 * aScreenDestroyedWithoutFinishingLeavesTheServiceListeners does with pause, stop and destroy.
	 */
	private ActivityController<PlayerActivity> controller;
	private PlayerActivity player;

	@Before
	public void setUp() {
		p = new PlayApp();
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, p.album(54, 5), 1, p.screen);
		p.playing(54002);
		// The activity is not built from a hand-made intent; it uses exactly the intent gotoPlay
		// started from the screen, so its extras are the ones the app sends.
		Intent open = shadowOf(p.screen).getNextStartedActivity();
		controller = Robolectric.buildActivity(PlayerActivity.class, open).setup();
		player = controller.get();
		// Both the service binding and the page fragments arrive asynchronously, and every test
		// reads one of them, so setUp waits up to 10 s for both.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return player.mBoundService != null && player.mPlayerAdapter.getFragment(1) != null;
			}
		}, 10000);
	}

	@After
	public void tearDown() {
		// a page change plays its track 500 ms later
		LocalApp.cancelTimers(player);
		p.close();
	}

	/**
	 * Clicks through performClick, then calls idleUntil with a condition that is true from the
	 * start, so the wait ends at its first check rather than running to the 100 ms limit.
	 */
	private void click(int id) {
		player.findViewById(id).performClick();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return true;
			}
		}, 100);
	}

	private int index() {
		return PlayListControl.getPlayListManager().curIndex;
	}

	@Test
	public void thePlayerScreenControlsPlayback() {
		// The page count matches the 5 tracks passed to album in setUp.
		assertEquals(5, player.mPlayerAdapter.getCount());
		assertEquals("正在播放", ((TextView) player.findViewById(R.id.top_tv)).getText().toString());
		final View cover = player.mPlayerAdapter.getFragment(1).getView().findViewById(R.id.playing_sounds_image);
		// The cover image loads in the background; the view's tag is compared with the album image
		// URL, and the test polls until they match.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (p.server.baseUrl() + "files/img/a54l.png").equals(cover.getTag());
			}
		}, 10000);
		assertNotNull(p.request("GET /nali/54/tracks/54002?"));

		((android.support.v4.view.ViewPager) player.findViewById(R.id.player_vp)).setCurrentItem(3);
		p.playing(54004);
		click(R.id.preced_btn);
		p.playing(54003);
		click(R.id.pnext_btn);
		p.playing(54004);
		click(R.id.player_btn);
		assertEquals(PlayerConstants.PAUSED, p.media().getMediaPlayerState());
		click(R.id.player_btn);
		assertEquals(PlayerConstants.STARTED, p.media().getMediaPlayerState());

		TextView mode = (TextView) player.findViewById(R.id.mode_tv);
		String[] labels = { "单曲循环", "随机播放", "列表循环" };
		// Each tap advances the saved play_mode by one and wraps after three: i = 0 saves 1, i = 1
		// saves 2, i = 2 saves (2 + 1) % 3 = 0, so the loop ends on the mode it started from.
		for (int i = 0; i < 3; i++) {
			click(R.id.mode_tv);
			assertEquals((i + 1) % 3, SharedPreferencesUtil.getInstance(p.app).getInt("play_mode", 0));
			assertEquals(labels[i], mode.getText().toString());
		}

		View page = player.mPlayerAdapter.getFragment(3).getView();
		SeekBar bar = (SeekBar) page.findViewById(R.id.play_progress_bar);
		// a drag to the end and back takes the time label along
		View label = page.findViewById(R.id.movetime);
		// The listener is called directly with fromUser true, as a drag would call it; the label's
		// left padding tracks the thumb, so half the maximum must give half the padding within 1
		// px of rounding, e.g. end 401 gives 200 or 201.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, PlayerConstants.PLAYER_PROGRESS_MAX, true);
		int end = label.getPaddingLeft();
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, PlayerConstants.PLAYER_PROGRESS_MAX / 2, true);
		assertTrue(end + " " + label.getPaddingLeft(), end > 0 && Math.abs(end / 2 - label.getPaddingLeft()) <= 1);
		// onStopTrackingTouch is invoked by hand, so the bar's progress is set first to make the
		// seek aim at the middle of the track.
		bar.setProgress(PlayerConstants.PLAYER_PROGRESS_MAX / 2);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(View.VISIBLE, page.findViewById(R.id.waiting_progress_icon).getVisibility());
		PlayApp.listen(10);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.waiting_progress_icon).getVisibility());
		int position = p.media().getCurPosition();
		// After the seek, the position must land in the first second past half of DURATION_MS.
		assertTrue("" + position, position >= PlayApp.DURATION_MS / 2 && position < PlayApp.DURATION_MS / 2 + 1000);
		// Buffering start and end info events alone toggle the waiting icon, with no seek
		// involved.
		p.player().invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.waiting_progress_icon).getVisibility());
		p.player().invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.waiting_progress_icon).getVisibility());

		click(R.id.next_img);
		// The check passes once DownloadHandler reports the 64 file of the current track 54004 as
		// completed; it allows up to 20 s.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				DownloadHandler downloads = DownloadHandler.getCurrentInstance();
				return downloads != null && downloads.isDownloadCompleted(p.server.baseUrl() + "files/audio/54004_64.mp3");
			}
		}, 20000);

		// Stopping the play task must finish the screen.
		p.media().stopPlayTask();
		assertTrue(player.isFinishing());
	}

	@Test
	public void aScreenDestroyedWithoutFinishingLeavesTheServiceListeners() {
		// Once set up, the activity is registered as a listener on the service; destroying it
		// without finish must remove it from this list and from the TingMediaPlayer list.
		assertTrue(p.media().mPlayServiceUpdateListenerList.contains(player));
		controller.pause().stop().destroy();
		assertFalse(p.media().mPlayServiceUpdateListenerList.contains(player));
		assertFalse(TingMediaPlayer.getTingMediaPlayer(p.app).mPlayerStatusUpdateListenerList.contains(player));
	}

	/**
	 * Opens the share popup, requires exactly three targets in its grid and clicks the one at the
	 * given position. performClick runs even though sharesToWeChatAndQQ finds share_tv GONE.
	 */
	private PopupWindow share(int item) {
		player.findViewById(R.id.share_tv).performClick();
		PopupWindow popup = shadowOf(p.app).getLatestPopupWindow();
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.playshare_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(grid, item, item);
		return popup;
	}

	@Test
	public void sharesToWeChatAndQQ() {
		assertEquals(View.GONE, player.findViewById(R.id.share_tv).getVisibility());
		// Cleared before each share so the wait can only be satisfied by the message this share
		// sends.
		WXAPIFactory.lastSent = null;
		share(0);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return WXAPIFactory.lastSent != null;
			}
		}, 10000);
		String asked = p.request("GET /mobile/track/share/content?");
		// The share content request must name the current track and the weixin target.
		assertTrue(asked, asked.contains("trackId=54002") && asked.contains("tpName=weixin&"));
		SendMessageToWX.Req req = WXAPIFactory.lastSent;
		// Grid position 0 sends to a chat session; position 1 below sends the same kind of request
		// to the timeline.
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("第2集", req.message.title);
		assertEquals("主播01：更多精彩，点此进入", req.message.description);
		assertEquals(p.server.baseUrl() + "files/audio/54002_64.mp3", ((WXMusicObject) req.message.mediaObject).musicDataUrl);
		assertNotNull(req.message.thumbData);

		WXAPIFactory.lastSent = null;
		share(1);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return WXAPIFactory.lastSent != null;
			}
		}, 10000);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastSent.scene);

		Tencent.lastShared = null;
		// Position 2 goes through Tencent instead; its title and target URL are read from the
		// captured share.
		share(2);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Tencent.lastShared != null;
			}
		}, 10000);
		assertEquals("第2集", Tencent.lastShared.getString("title"));
		assertEquals(p.server.baseUrl() + "share/track/54002", Tencent.lastShared.getString("targetUrl"));
	}
}
