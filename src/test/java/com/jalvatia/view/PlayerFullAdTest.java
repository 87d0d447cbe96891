/*
 * Tests the full-screen ad that PlayerActivity places in its content view, with a play list built
 * from one album's tracks on the server. setUp sets androidIsChaping in the sub-app data, fills
 * the play list and binds LocalMediaService for the player. tearDown cancels the player's timers,
 * stops the server and clears the sub-app data. The helpers find the single ad view in the
 * content, wait for its page, and pause and resume the player so the ad becomes due. The tests
 * follow the ad through preload, resume, track changes and pause, each way of closing it, its
 * links, and the cases where ads are off.
 */
package com.jalvatia.view;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.jalvatia.AdHost;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's full-screen ad (FullScreenAdView), as PlayerActivity drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFullAdTest {

	private StandInServer server;
	/**
	 * Kept so that tearDown can cancel the timers of the activity that openPlayer built last.
	 */
	private ActivityController<PlayerActivity> player;

	@Before
	public void setUp() {
		server = AdHost.start();
		SubAppData ads = new SubAppData();
		ads.androidIsChaping = true;
		AppDataModelManage.getInstance().setSubAppData(ads);
		List<SoundInfo> list = new ArrayList<SoundInfo>();
		// Album 103's tracks become the play list; the first character of each playUrl64 is
		// dropped before it is appended to the server's base URL.
		for (JSONObject track : server.tracksOf(server.find("albums", "albumId", 103))) {
			SoundInfo sound = new SoundInfo();
			sound.trackId = track.getLongValue("trackId");
			sound.albumId = 103;
			sound.title = track.getString("title");
			sound.playUrl64 = server.baseUrl() + track.getString("playUrl64").substring(1);
			list.add(sound);
		}
		PlayListControl.getPlayListManager().playlist = list;
		PlayListControl.getPlayListManager().curIndex = 0;
		Application app = RuntimeEnvironment.getApplication();
		LocalMediaService service = Robolectric.buildService(LocalMediaService.class).create().get();
		// Robolectric hands this binder to a bindService call for that component, so the player
		// gets a created service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalMediaService.class),
				service.onBind(new Intent(app, LocalMediaService.class)));
	}

	@After
	public void tearDown() {
		if (player != null) {
			// a page change plays its track 500 ms later
			LocalApp.cancelTimers(player.get());
		}
		AdHost.stop();
		// Cleared so that a later test does not inherit the sub-app data set here.
		AppDataModelManage.getInstance().setSubAppData(null);
	}

	private PlayerActivity openPlayer() {
		player = Robolectric.buildActivity(PlayerActivity.class).setup();
		// Gives the window focus after setup; the first test checks that losing and regaining it
		// later adds no view and sends no request.
		player.windowFocusChanged(true);
		return player.get();
	}

	/** The activity's one full-screen ad view, or null. */
	private static FullScreenAdView adOf(PlayerActivity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		FullScreenAdView found = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof FullScreenAdView) {
				// A second FullScreenAdView fails the test, so repeated resumes must reuse one
				// view.
				assertNull("one full-screen ad view per activity", found);
				found = (FullScreenAdView) content.getChildAt(i);
			}
		}
		return found;
	}

	/** The ad's page once it has arrived and loaded. */
	private static WebView loaded(final PlayerActivity activity) {
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the view and its WebView must exist, because the view can be in place with
				// no page, as the ads-off test shows.
				return adOf(activity) != null && adOf(activity).webView != null;
			}
		});
		AdHost.pageFinished(adOf(activity).webView);
		return adOf(activity).webView;
	}

	/** Resumes the player; the ad is due 3 s later. */
	private FullScreenAdView resumeAndShow(PlayerActivity activity) {
		player.pause().resume();
		loaded(activity);
		// The ad must still be hidden right after its page loads; only the 3 s of idle time shows
		// it.
		assertFalse(adOf(activity).isShown());
		AdHost.idleFor(3);
		assertTrue(adOf(activity).isShown());
		return adOf(activity);
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, dispatched straight to the view; (1, 1)
		// lands in the dimmed corner, outside the page.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void preloadedShownAfterResumeTrackChangesAndPauseClosedByImageBackAndTapOutside() throws Exception {
		PlayerActivity activity = openPlayer();
		WebView web = loaded(activity);
		FullScreenAdView ad = adOf(activity);
		String request = AdHost.waitForRequest(server, "GET /mrg/full/");
		// The preload asks with osr=2 and the app id, and the view stays INVISIBLE until the ad is
		// due.
		assertTrue(request, request.contains("osr=2") && request.contains("app=YOUR_JALVATIA_ID"));
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(AdHost.html(web).contains("星际农场"));
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/load/").contains("type=2"));

		// focus comes back: the same view, no second request
		player.windowFocusChanged(false);
		player.windowFocusChanged(true);
		assertSame(ad, adOf(activity));
		assertEquals(1, AdHost.requests(server, "GET /mrg/full/").size());

		// 3 s after the resume: shown over a dimmed screen, with the close image
		AdHost.idleFor(3);
		assertTrue(ad.isShown());
		int alpha = ((ColorDrawable) ad.getChildAt(0).getBackground()).getAlpha();
		// The backdrop is the first child's ColorDrawable; an alpha between 100 and 150 out of 255
		// is about half.
		assertTrue("half-transparent black: " + alpha, alpha > 100 && alpha < 150);
		ImageView close = (ImageView) ((ViewGroup) web.getParent()).getChildAt(1);
		close.performClick();
		assertEquals(View.GONE, ad.getVisibility());
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/close/").contains("type=2"));

		// Back closes the ad, not the player (the WebView engine hands its keys to the listener set on it)
		ad = resumeAndShow(activity);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is passed straight to the listener that the view set on its WebView; true means
		// consumed, so the player does not finish.
		assertTrue(ad.keyListener.onKey(ad.webView, KeyEvent.KEYCODE_BACK, back));
		assertFalse(ad.isShown());
		assertFalse(activity.isFinishing());

		// a tap on the dimmed area closes it
		ad = resumeAndShow(activity);
		tap(ad, 1, 1);
		assertFalse(ad.isShown());
		// One close report each for the image, Back and the tap makes 3.
		assertEquals(3, AdHost.waitForRequests(server, "GET /mrg/close/", 3).size());

		// every fifth track change, and a pause, show it as well
		View next = activity.findViewById(R.id.pnext_btn);
		loaded(activity);
		// The ad is still hidden before each of the five clicks, and the fifth change shows it.
		for (int i = 1; i <= 5; i++) {
			assertFalse(ad.isShown());
			next.performClick();
		}
		assertTrue(ad.isShown());
		tap(ad, 1, 1);
		loaded(activity);
		// Called directly; a pause also shows a loaded ad.
		activity.onPlayPaused();
		assertTrue(ad.isShown());

		// a change counts once, not again when the pager follows it (its page plays 500 ms later)
		tap(ad, 1, 1);
		loaded(activity);
		// Each change is followed by 700 ms, past the pager's 500 ms delayed play, and a looper
		// idle. Counted once each, the changes make 3, short of 5; counted twice, they would make
		// 6 and show the ad.
		for (int i = 1; i <= 3; i++) {
			next.performClick();
			Thread.sleep(700);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ad.isShown());

		player.pause().stop().destroy();
		// Destroying the player removes the ad view from its parent.
		assertNull(ad.getParent());
	}

	@Test
	public void aLinkOpensTheBrowserAndAnApkLinkTheDownloadBothCloseTheAd() {
		PlayerActivity activity = openPlayer();
		WebView web = loaded(activity);
		AdHost.idleFor(3);
		// follow returns true for a link the ad handles; the intent must be a VIEW of that URL
		// aimed at the com.android.browser package.
		assertTrue(AdHost.follow(web, "http://www.adnetwork.example/about.html"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.adnetwork.example/about.html", browser.getDataString());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());
		assertFalse(adOf(activity).isShown());
		AdHost.waitForRequest(server, "GET /mrg/close/");

		web = resumeAndShow(activity).webView;
		// The regex picks the first href on the page that ends in .apk.
		AdHost.follow(web, AdHost.find(web, "href=\"([^\"]+\\.apk)\""));
		assertFalse(adOf(activity).isShown());
		// on a mobile network the download waits for the user's yes
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		player.pause().stop().destroy();
	}

	@Test
	public void withAdsOffOrNoAdSdkThePlayerShowsNoAd() {
		// With adsOff in the catalog, the full ad request is still made but no page is ever set on
		// the view.
		server.catalog.getJSONObject("jalvatia").put("adsOff", true);
		PlayerActivity activity = openPlayer();
		AdHost.waitForRequest(server, "GET /mrg/full/");
		AdHost.idleFor(3);
		assertNull(adOf(activity).webView);
		player.pause().stop().destroy();

		// the sub-app data turns the ads off: no SDK start, and the player still closes cleanly
		AdHost.freshProcess();
		// Cleared so that the final check sees only requests from this second player.
		server.requests.clear();
		AppDataModelManage.getInstance().setSubAppData(null);
		// With null sub-app data isChaping is false, so the player adds no ad view and sends no
		// /mrg/ request.
		assertFalse(AppDataModelManage.getInstance().isChaping());
		activity = openPlayer();
		AdHost.idleFor(3);
		assertNull(adOf(activity));
		player.pause().stop().destroy();
		assertTrue(AdHost.requests(server, "GET /mrg/").isEmpty());
	}
}
