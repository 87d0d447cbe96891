package com.ximalaya.subting.android.service.play;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the playback tests meet it: the stand-in server, the launcher's start-up work (MyApplication.initApp,
 * which asks for the media service; the service is then created as the system does it and can be bound), a list
 * screen to play from, and players that take any source as audio of DURATION_MS.
 */
public final class PlayApp {

	/**
	 * Every source plays as 240000 ms, which is 4 minutes.
	 */
	public static final int DURATION_MS = 240000;

	public final StandInServer server;
	public final MyApplication app;
	public final Intent started;
	public final ServiceController<LocalMediaService> service;
	public final Activity screen;

	public PlayApp() {
		server = LocalApp.start();
		// Set before initApp so that every player the app creates sees the same length, whatever
		// its source.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
			}
		});
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// initApp asks for the media service. Robolectric only records that start, so the next
		// line collects the intent.
		app.initApp(app);
		started = shadowOf(app).getNextStartedService();
		// The service is created and started from the very intent the app sent, as the system
		// would, with startId 1.
		service = Robolectric.buildService(LocalMediaService.class, started).create().startCommand(0, 1);
		// Makes the app's bindService calls for LocalMediaService receive this service's own
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalMediaService.class),
				service.get().onBind(started));
		// A bare activity is enough to act as the screen that plays are launched from.
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Destroys the service, as the system does when the app goes. */
	public void close() {
		// Skipped when a test has already destroyed the service, so it is not destroyed twice.
		if (LocalMediaService.getInstance() != null) {
			service.destroy();
		}
		LocalApp.stop();
	}

	public LocalMediaService media() {
		return LocalMediaService.getInstance();
	}

	public ShadowMediaPlayer player() {
		return shadowOf(TingMediaPlayer.getTingMediaPlayer(app).mediaplayer);
	}

	/** Wi-Fi (true) or mobile data (false). */
	public void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the active network the app reads when it picks a stream quality.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Tracks 1..count of an album from the server, as a list screen holds them. */
	public List<SoundInfo> album(long albumId, int count) {
		List<SoundInfo> list = new ArrayList<SoundInfo>();
		for (int n = 1; n <= count; n++) {
			// Track n of an album has id albumId * 1000 + n; for example, album 54, n = 3 gives
			// 54003.
			JSONObject t = server.findTrack(albumId * 1000 + n);
			SoundInfo s = new SoundInfo();
			s.trackId = t.getLongValue("trackId");
			s.title = t.getString("title");
			s.albumId = albumId;
			s.uid = t.getLongValue("uid");
			// Fixed nickname; the notification check expects "主播01".
			s.nickname = "主播01";
			s.duration = t.getLongValue("duration");
			// Server paths begin with "/" and baseUrl already ends with one. For example, baseUrl
			// + "files/audio/54003_32.mp3".
			s.playUrl64 = server.baseUrl() + t.getString("playUrl64").substring(1);
			s.playUrl32 = server.baseUrl() + t.getString("playUrl32").substring(1);
			s.coverSmall = server.baseUrl() + t.getString("coverSmall").substring(1);
			list.add(s);
		}
		return list;
	}

	/** Runs the main looper until the track is playing. */
	public void playing(final long trackId) {
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				SoundInfo cur = PlayListControl.getPlayListManager().getCurSound();
				// Requires both the expected track and the STARTED state, so a previous track
				// still playing does not count.
				return cur != null && cur.trackId == trackId && media().getMediaPlayerState() == PlayerConstants.STARTED;
			}
		}, 10000);
	}

	/** Lets the playback clock run. */
	public static void listen(int ms) {
		// Advances the main looper's clock; the shadow players' positions advance with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public String request(String start) {
		List<String> found = server.requestsStartingWith(start);
		// The first matching request, or null if none came.
		return found.isEmpty() ? null : found.get(0);
	}
}
