package com.jalvatia.view;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jalvatia.AdHost;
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

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's full-screen ad (com/jalvatia FullScreenAdView), as PlayerActivity drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFullAdTest {

	private StandInServer server;
	private ActivityController<PlayerActivity> player;

	@Before
	public void setUp() {
		server = AdHost.start();
		SubAppData ads = new SubAppData();
		ads.androidIsChaping = true;
		AppDataModelManage.getInstance().setSubAppData(ads);
		SoundInfo sound = new SoundInfo();
		sound.trackId = 101001;
		sound.albumId = 101;
		sound.title = "第1集";
		sound.playUrl64 = server.baseUrl() + "files/audio/101001_64.mp3";
		List<SoundInfo> list = new ArrayList<SoundInfo>();
		list.add(sound);
		PlayListControl.getPlayListManager().playlist = list;
		PlayListControl.getPlayListManager().curIndex = 0;
		Application app = RuntimeEnvironment.getApplication();
		LocalMediaService service = Robolectric.buildService(LocalMediaService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalMediaService.class),
				service.onBind(new Intent(app, LocalMediaService.class)));
	}

	@After
	public void tearDown() {
		AdHost.stop();
		AppDataModelManage.getInstance().setSubAppData(null);
	}

	private PlayerActivity openPlayer() {
		player = Robolectric.buildActivity(PlayerActivity.class).setup();
		player.windowFocusChanged(true);
		return player.get();
	}

	/** The activity's full-screen ad view once its page has arrived. */
	private FullScreenAdView adWithPage(final PlayerActivity activity) {
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				FullScreenAdView ad = adOf(activity);
				return ad != null && AdHost.webView(ad) != null;
			}
		});
		return adOf(activity);
	}

	private static FullScreenAdView adOf(PlayerActivity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		FullScreenAdView found = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof FullScreenAdView) {
				assertNull("one full-screen ad view per activity", found);
				found = (FullScreenAdView) content.getChildAt(i);
			}
		}
		return found;
	}

	/** Resumes the player; the ad is due 3 s later. */
	private FullScreenAdView resumeAndWait(PlayerActivity activity) {
		player.pause().resume();
		FullScreenAdView ad = adWithPage(activity);
		AdHost.pageFinished(AdHost.webView(ad));
		assertFalse(ad.isShown());
		AdHost.idleFor(3);
		assertTrue(ad.isShown());
		return ad;
	}

	static void back(View.OnKeyListener listener, View view) {
		assertTrue(listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void theAdIsPreloadedShownAfterResumeAndClosedByImageBackAndTapOutside() {
		PlayerActivity activity = openPlayer();
		FullScreenAdView ad = adWithPage(activity);
		String request = AdHost.waitForRequest(server, "GET /mrg/full/");
		assertTrue(request, request.contains("osr=2") && request.contains("app=YOUR_JALVATIA_ID"));
		assertEquals(View.INVISIBLE, ad.getVisibility());
		WebView web = AdHost.webView(ad);
		assertTrue(AdHost.html(web).contains("星际农场"));
		AdHost.pageFinished(web);
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/load/").contains("type=2"));

		// focus comes back: the same view, no second request
		player.windowFocusChanged(false);
		player.windowFocusChanged(true);
		assertSame(ad, adOf(activity));
		assertEquals(1, AdHost.requests(server, "GET /mrg/full/").size());

		// 3 s after the resume the ad is shown over a dimmed screen with the close image
		assertFalse(ad.isShown());
		AdHost.idleFor(3);
		assertTrue(ad.isShown());
		View dim = ad.getChildAt(0);
		int alpha = ((ColorDrawable) dim.getBackground()).getAlpha();
		assertTrue("half-transparent black: " + alpha, alpha > 100 && alpha < 150);
		ViewGroup box = (ViewGroup) web.getParent();
		ImageView close = (ImageView) box.getChildAt(1);
		assertNotNull(close.getDrawable());

		close.performClick();
		assertEquals(View.GONE, ad.getVisibility());
		assertTrue(AdHost.waitForRequest(server, "GET /mrg/close/").contains("type=2"));
		assertFalse(activity.isFinishing());

		// back closes the shown ad, not the player
		ad = resumeAndWait(activity);
		// (the WebView engine passes its keys to the key listener set on it)
		back(ad.keyListener, AdHost.webView(ad));
		assertFalse(ad.isShown());
		assertFalse(activity.isFinishing());

		// a tap on the dimmed area around the ad closes it
		ad = resumeAndWait(activity);
		tap(ad, 1, 1);
		assertFalse(ad.isShown());
		assertEquals(3, AdHost.waitForRequests(server, "GET /mrg/close/", 3).size());

		player.pause().stop().destroy();
		assertNull(ad.getParent());
	}

	@Test
	public void aLinkOpensTheBrowserAndAnApkLinkTheDownloadBothCloseTheAd() {
		PlayerActivity activity = openPlayer();
		FullScreenAdView ad = adWithPage(activity);
		WebView web = AdHost.webView(ad);
		AdHost.pageFinished(web);
		AdHost.idleFor(3);
		assertTrue(ad.isShown());
		assertTrue(AdHost.follow(web, "http://www.adnetwork.example/about.html"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.adnetwork.example/about.html", browser.getDataString());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());
		assertFalse(ad.isShown());
		AdHost.waitForRequest(server, "GET /mrg/close/");

		ad = resumeAndWait(activity);
		web = AdHost.webView(ad);
		String apk = AdHost.html(web).replaceAll("(?s).*href=\"([^\"]+\\.apk)\".*", "$1");
		AdHost.follow(web, apk);
		assertFalse(ad.isShown());
		// on a mobile network the download waits for the user's yes
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		player.pause().stop().destroy();
	}

	@Test
	public void withAdsOffOrNoAdSdkThePlayerShowsNoAd() {
		server.catalog.getJSONObject("jalvatia").put("adsOff", true);
		PlayerActivity activity = openPlayer();
		AdHost.waitForRequest(server, "GET /mrg/full/");
		AdHost.idleFor(3);
		FullScreenAdView ad = adOf(activity);
		assertNull(AdHost.webView(ad));
		player.pause().stop().destroy();

		// the sub-app data turns the ads off: no SDK start, and the player still closes cleanly
		AdHost.freshProcess();
		server.requests.clear();
		AppDataModelManage.getInstance().setSubAppData(null);
		AppDataModelManage.getInstance().initSubAppData(RuntimeEnvironment.getApplication());
		assertFalse(AppDataModelManage.getInstance().isChaping());
		activity = openPlayer();
		AdHost.idleFor(3);
		assertNull(adOf(activity));
		player.pause().stop().destroy();
		assertTrue(AdHost.requests(server, "GET /mrg/").isEmpty());
	}
}
