/*
 * Tests how HelpActivity and SettingActivity fill their adview_container from android_ads in the
 * shared sub-app data, which each test sets through adsType before building or resuming a screen.
 * Type 1 puts a Google AdView in the container, 2 a Baidu AdView, 0 leaves it empty, and 3 shows
 * images from the server's ads list, which a timer rotates and which open a landing page when
 * tapped. setUp starts the app against its server for each test. The rotation test records its
 * screens in opened so that tearDown can cancel their timers.
 */
package com.ximalaya.subting.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.HelpActivity;
import com.ximalaya.subting.android.activity.setting.SettingActivity;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The banner ads of the screens whose layout has adview_container (BaseActivity and BaseFragmentActivity). */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

	/**
	 * Server returned by LocalApp.start(); the rotation test edits its ads list and reads the
	 * requests it recorded.
	 */
	private StandInServer server;
	/**
	 * Empty unless localAdsRotateAndOpenTheirPage fills it, so for the other tests cancelTimers
	 * gets no screens.
	 */
	private Activity[] opened = {};

	@Before
	public void setUp() {
		server = LocalApp.start();
	}

	@After
	public void tearDown() {
		// the screens left open keep their image timers
		LocalApp.cancelTimers((Object[]) opened);
	}

	/**
	 * Writes straight into the shared sub-app data, so the type holds for every screen built or
	 * resumed afterwards until it is set again.
	 */
	private static void adsType(int type) {
		AppDataModelManage.getInstance().getSubAppData().android_ads = type;
	}

	private static RelativeLayout container(Activity screen) {
		return (RelativeLayout) screen.findViewById(R.id.adview_container);
	}

	/**
	 * Pause then resume makes the screen read the ad type again; idling the main looper then runs
	 * what the resume posted, before the asserts look at the container.
	 */
	private static void resume(ActivityController<? extends Activity> screen) {
		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adTypeIsPickedUpOnEachResume() {
		// Both screens go through the same steps: 1 gives a Google AdView; 2 swaps in a single
		// Baidu AdView that a second resume keeps as the same object; 0 empties the container;
		// going back to 2 builds a new Baidu view instead of reusing the earlier one.
		for (Class<? extends Activity> type : new Class[] { HelpActivity.class, SettingActivity.class }) {
			adsType(1);
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			RelativeLayout box = container(screen.get());
			assertTrue(box.getChildAt(0) instanceof com.google.ads.AdView);

			adsType(2);
			resume(screen);
			assertEquals(1, box.getChildCount());
			Object baidu = box.getChildAt(0);
			assertTrue(baidu instanceof com.baidu.mobads.AdView);
			resume(screen);
			assertSame(type.getSimpleName(), baidu, box.getChildAt(0));

			adsType(0);
			resume(screen);
			assertEquals(type.getSimpleName(), 0, box.getChildCount());
			adsType(2);
			resume(screen);
			assertTrue(box.getChildAt(0) instanceof com.baidu.mobads.AdView);
			assertNotSame(baidu, box.getChildAt(0));
		}
	}

	@Test
	public void networkBannersAnswerTheirListeners() {
		// Type 2 is set before both screens are built, so each one sets up a Baidu banner.
		adsType(2);
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// kept 1 px high until the banner is ready
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, container(help).getLayoutParams().height);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, container(setting).getLayoutParams().height);

		// The new SettingActivity is built under type 1, so its container holds a Google AdView;
		// the earlier instance is only dropped from the local variable.
		adsType(1);
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		com.google.ads.AdView google = (com.google.ads.AdView) container(setting).getChildAt(0);
		// the placeholder of a received ad; a failed one would have hidden the container
		assertEquals(1, google.getChildCount());
		assertTrue(container(setting).isShown());
	}

	@Test
	public void localAdsRotateAndOpenTheirPage() throws Exception {
		// Under type 3 the screens load the ad list from the server; the first wait needs all four
		// screens to show ad1.png before the list is cut.
		adsType(3);
		// built first, so their timers run ahead: they turn to no ads and back, and then get a shorter list
		final ActivityController<?>[] switched = { Robolectric.buildActivity(HelpActivity.class).setup(),
				Robolectric.buildActivity(SettingActivity.class).setup() };
		final Activity[] screens = { Robolectric.buildActivity(HelpActivity.class).setup().get(),
				Robolectric.buildActivity(SettingActivity.class).setup().get() };
		opened = new Activity[] { screens[0], screens[1], switched[0].get(), switched[1].get() };
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(screens[0], "ad1.png") && shows(screens[1], "ad1.png")
						&& shows(switched[0].get(), "ad1.png") && shows(switched[1].get(), "ad1.png");
			}
		}, 10000);
		((JSONObject) server.list("ads").get(0)).getJSONArray("materials").remove(1);
		// The first ad's materials have just lost their second entry; sending only the switched
		// screens through type 0 and back to 3 makes them load the list again, while the screens
		// array keeps the two images it already has.
		for (int type : new int[] { 0, 3 }) {
			adsType(type);
			resume(switched[0]);
			resume(switched[1]);
		}
		// Waits, up to 5 s, for the switched screens to show ad1.png again after reloading.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(switched[0].get(), "ad1.png") && shows(switched[1].get(), "ad1.png");
			}
		}, 5000);
		// Each unswitched screen requested the ad list for app 54, and its first image opens
		// landing page 1.
		for (Activity screen : screens) {
			assertFalse(server.requestsStartingWith("GET /nali/ad/54/1?").isEmpty());
			assertEquals(server.baseUrl() + "ad/landing/1", tap(screen));
		}
		// the timer shows the list in turn, one image each 10 s (the tag changes first, then the image)
		final Drawable[] first = { adImage(screens[0]).getDrawable(), adImage(screens[1]).getDrawable() };
		// Comparing the drawables as well as the tag waits until the image itself has been
		// replaced; the 25 s limit covers more than two 10 s turns.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(screens[0], "ad2.png") && shows(screens[1], "ad2.png")
						&& adImage(screens[0]).getDrawable() != first[0] && adImage(screens[1]).getDrawable() != first[1];
			}
		}, 25000);
		// The second image was fetched from the server's files path.
		assertTrue(server.requests.contains("GET /files/img/ad2.png"));
		for (Activity screen : screens) {
			assertEquals(server.baseUrl() + "ad/landing/2", tap(screen));
		}
		// the shorter list is the one cycled, and the timer ends with the screen
		for (ActivityController<?> screen : switched) {
			// With one material left, a switched screen still offers landing page 1 after the same
			// wait.
			assertEquals(server.baseUrl() + "ad/landing/1", tap(screen.get()));
			// Destroying the screen must cancel its timer: Timer.schedule on a cancelled Timer
			// throws IllegalStateException, and that is the only way this loop passes.
			screen.pause().stop().destroy();
			try {
				timer(screen.get()).schedule(new TimerTask() {
					@Override
					public void run() {
					}
				}, 60000);
				// Reached only if schedule accepted the task, meaning the timer was still live.
				throw new AssertionError("image timer still running");
			} catch (IllegalStateException cancelled) {
			}
		}
	}

	/**
	 * Finds the private focusImageChangeTimer only where it is declared on the screen's direct
	 * superclass, since getDeclaredField does not search further up.
	 */
	private static Timer timer(Activity screen) throws ReflectiveOperationException {
		Field field = screen.getClass().getSuperclass().getDeclaredField("focusImageChangeTimer");
		field.setAccessible(true);
		return (Timer) field.get(screen);
	}

	/**
	 * First child of the container; under type 3 that is the ad ImageView, and the cast throws if
	 * another kind of view is there.
	 */
	private static ImageView adImage(Activity screen) {
		return (ImageView) container(screen).getChildAt(0);
	}

	/** The image of that name is on screen (the image loader tags the view with its url). */
	private static boolean shows(Activity screen, String image) {
		ImageView view = adImage(screen);
		// A view with no drawable gives false; String.valueOf turns a null tag into the text null,
		// which never ends with a slash and an image name.
		return view != null && view.getDrawable() != null && String.valueOf(view.getTag()).endsWith("/" + image);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each tap sees only the activity its
	 * own click started; the data string is the landing page.
	 */
	private static String tap(Activity screen) {
		adImage(screen).performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}
}
