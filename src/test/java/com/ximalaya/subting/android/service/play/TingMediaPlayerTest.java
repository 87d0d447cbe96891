/*
 * Tests the player service's foreground notification and its buttons, pausing on headset unplug
 * and on ringing calls, and what plays next when a track ends. setUp starts track 54001 from a
 * three-track list of album 54 and waits for it to play; tearDown closes the PlayApp.
 * notification() inflates the latest foreground notification's RemoteViews into a real View. tap()
 * clicks a button on that view and drains the main looper so the click has taken effect before the
 * test asserts. The last test makes one source report a longer duration, to check that a history
 * position past a sound's end is used neither for that sound nor for the next one.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.transaction.proxy.StreamProxy;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The foreground notification and its buttons, headset, phone calls, and going on at the end. */
@RunWith(RobolectricTestRunner.class)
public class TingMediaPlayerTest {

	private PlayApp p;

	@Before
	public void setUp() {
		p = new PlayApp();
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, p.album(54, 3), 0, p.screen);
		p.playing(54001);
	}

	@After
	public void tearDown() {
		p.close();
	}

	/** The notification as the status bar shows it. */
	private View notification() {
		// The foreground notification must carry id 3. Each call reads the newest notification, so
		// calling again after a tap shows the updated one.
		assertEquals(3, shadowOf(p.media()).getLastForegroundNotificationId());
		Notification n = shadowOf(p.media()).getLastForegroundNotification();
		assertEquals(R.layout.notify_show_playmusic, n.contentView.getLayoutId());
		// apply builds the RemoteViews into a real view under a FrameLayout, so findViewById and
		// performClick work on it.
		return n.contentView.apply(p.app, new FrameLayout(p.app));
	}

	private void tap(View notification, int id) {
		notification.findViewById(id).performClick();
		// Work started by the click is queued on the main looper; idling the looper runs it before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theNotificationShowsTheTrackAndItsButtonsControlIt() {
		View n = notification();
		assertEquals("第1集", ((TextView) n.findViewById(R.id.txt_notifyMusicName)).getText().toString());
		assertEquals("主播01", ((TextView) n.findViewById(R.id.txt_notifyNickName)).getText().toString());
		// The play/pause button toggles: the first tap pauses, and a tap on a freshly rebuilt
		// notification starts playback again.
		tap(n, R.id.img_notifyPlayOrPause);
		assertEquals(PlayerConstants.PAUSED, p.media().getMediaPlayerState());
		tap(notification(), R.id.img_notifyPlayOrPause);
		assertEquals(PlayerConstants.STARTED, p.media().getMediaPlayerState());
		// Next moves playback to 54002, and the rebuilt notification's title changes to that
		// track's title.
		tap(notification(), R.id.img_notifyNext);
		p.playing(54002);
		assertEquals("第2集", ((TextView) notification().findViewById(R.id.txt_notifyMusicName)).getText().toString());

		// Stopping the task takes the service out of the foreground and removes notification 3
		// from the NotificationManager.
		p.media().stopPlayTask();
		assertTrue(shadowOf(p.media()).isForegroundStopped());
		NotificationManager manager = (NotificationManager) p.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(3));
	}

	@Test
	public void headsetAndCallsPauseAndTheListGoesOnAtTheEnd() {
		// In ACTION_HEADSET_PLUG, state 0 means unplugged, and the player must pause on it.
		p.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayerConstants.PAUSED, p.media().getMediaPlayerState());
		p.media().start();

		TelephonyManager phone = (TelephonyManager) p.app.getSystemService(Context.TELEPHONY_SERVICE);
		// No looper idle follows setCallState, so the pause on ringing and the resume on idle must
		// both happen inside the listener call itself.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(PlayerConstants.PAUSED, p.media().getMediaPlayerState());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(PlayerConstants.STARTED, p.media().getMediaPlayerState());

		// Listening for the whole DURATION_MS ends 54001; in the default play mode the list goes
		// on to 54002.
		PlayApp.listen(PlayApp.DURATION_MS);
		p.playing(54002);

		// single repeat: the track starts again from its beginning, not from where it was last started
		SharedPreferencesUtil.getInstance(p.app).saveInt("play_mode", PlayerConstants.PLAY_MODE_SINGLE);
		// Under single repeat, the test seeks to 38000 ms and plays out the rest. The same track
		// then starts again near 0, not at 38000.
		p.media().seekToPosition(38000);
		PlayApp.listen(PlayApp.DURATION_MS - 38000);
		p.playing(54002);
		assertTrue(p.media().getCurPosition() < 5000);
	}

	@Test
	public void aSavedPositionPastTheSoundIsNotCarriedToTheNextSound() {
		final List<SoundInfo> list = p.album(54, 3);
		// The proxied URI of the third track's playUrl32 reports 600000 ms, and every other source
		// reports DURATION_MS. The URI is compared in proxied form because that is what the player
		// receives.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				boolean longer = source.equals(DataSource.toDataSource(StreamProxy.initInstance().createUri(list.get(2).playUrl32, null).toString()));
				return new ShadowMediaPlayer.MediaInfo(longer ? 600000 : PlayApp.DURATION_MS, 0);
			}
		});
		// This gives the second track a saved history_listener of 250 and a history_duration of
		// 300, a position the test treats as past the sound's end. Playing the track must start
		// near 0 instead of seeking there.
		list.get(1).history_listener = 250;
		list.get(1).history_duration = 300;
		HistoryManage.getInstance().putSound(list.get(1));
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, 1, p.screen);
		p.playing(54002);
		assertTrue(p.media().getCurPosition() < 5000);
		// The third track is long enough for position 250, yet it must also start near 0, so the
		// rejected position is not carried over to it.
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, 2, p.screen);
		p.playing(54003);
		assertTrue(p.media().getCurPosition() < 5000);
	}
}
