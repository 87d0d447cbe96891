/*
 * Tests the launcher screen WelcomeActivity against the version entry in the server's catalog.
 * With no newer version it goes on to MainTabActivity, a newer latest brings up a dialog, and when
 * the minimum is raised as well, refusing the dialog ends the app with no next screen. Each test
 * changes the catalog, the network state or the server address before launch, which waits until
 * the screen finishes or shows a dialog. Started services come back in the order they were
 * started, so a test takes the media service intent off the list before it reaches the
 * UpdateService one.
 */
package com.ximalaya.subting.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.UiSteps;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.UpgradeFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher screen, its version check and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * Its catalog decides the version reply, and its recorded requests are checked.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		server = LocalApp.start();
	}

	/**
	 * Waits up to 20 s for either outcome of the check: the screen finishing, or a dialog being
	 * shown.
	 */
	private WelcomeActivity launch() {
		final ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return controller.get().isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 20000);
		return controller.get();
	}

	/**
	 * Presses one button of the latest dialog and runs the main-looper work that the press posted.
	 */
	private static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes and removes the next started activity, so a second call returns the one after it, or
	 * null.
	 */
	private static Intent nextActivity(WelcomeActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void noUpdateGoesToTheMainTabs() {
		WelcomeActivity activity = launch();
		assertTrue(activity.isFinishing());
		Intent next = nextActivity(activity);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		// Exactly one version request was made for app 54.
		assertEquals(1, server.requestsStartingWith("GET /mobile/version?appid=54").size());
	}

	@Test
	public void onWifiWithoutTheMainAppItIsFetchedInTheBackground() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active, connected Wi-Fi network is the condition under which the start-up fetches the
		// main app in the background.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WelcomeActivity activity = launch();
		assertEquals(MainTabActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
		// after the media service of the start-up work
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals("ting_new", service.getStringExtra("apk_name"));
		assertEquals(AppConstants.mainUrl, service.getStringExtra("download_url"));
		// The static flag is already set by the time launch returns.
		assertTrue(UpdateService.isDownloadBg);
	}

	@Test
	public void optionalUpdateStartsTheDownloadAndGoesOn() {
		// A latest above the installed version, with the minimum left alone, makes the update
		// optional, so the dialog appears and the screen stays open.
		server.catalog.getJSONObject("version").put("latest", "2.0");
		WelcomeActivity activity = launch();
		assertFalse(activity.isFinishing());
		click(DialogInterface.BUTTON_POSITIVE);
		// the start-up work starts the media service first
		assertEquals(LocalMediaService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// The apk name and URL come from the latest version: 2.0 gives subting_2.0 and
		// files/apk/subting_2.0.apk under the server's base URL.
		assertEquals("subting_2.0", service.getStringExtra("apk_name"));
		assertEquals(server.baseUrl() + "files/apk/subting_2.0.apk", service.getStringExtra("download_url"));
		assertTrue(activity.isFinishing());
		assertEquals(MainTabActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
	}

	@Test
	public void forcedUpdateDownloadsThenInstalls() {
		server.catalog.getJSONObject("version").put("latest", "2.0");
		// A minimum of 2.0 makes the update required; accepting it downloads the file and opens
		// the installer, and the welcome screen stays open.
		server.catalog.getJSONObject("version").put("minimum", "2.0");
		WelcomeActivity activity = launch();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent install = UiSteps.awaitInstall(activity);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(UpgradeFileUtil.updateFile.getAbsolutePath(), install.getData().getPath());
		assertEquals(65536, UpgradeFileUtil.updateFile.length());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void forcedUpdateRefusedLeavesWithoutTheMainScreen() {
		server.catalog.getJSONObject("version").put("latest", "2.0");
		server.catalog.getJSONObject("version").put("minimum", "2.0");
		WelcomeActivity activity = launch();
		// Refusing a required update finishes the screen without starting any next activity.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(nextActivity(activity));
	}

	@Test
	public void failedCheckGoesToTheMainTabs() {
		// Nothing answers the check at this address, so it fails, and the screen still goes on to
		// the main tabs.
		AppConstants.SERVER_NET_ADDRESS = "http://127.0.0.1:1/";
		WelcomeActivity activity = launch();
		assertTrue(activity.isFinishing());
		Intent next = nextActivity(activity);
		assertNotNull(next);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
	}
}
