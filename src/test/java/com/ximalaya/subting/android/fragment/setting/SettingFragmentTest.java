/*
 * Robolectric tests of the settings screen, hosted both as a tab of MainTabActivity and by
 * SettingActivity, against the local server's version record. Row taps must start the expected
 * activities, the space row sums files written under the download and cache directories, and the
 * history switch flips a preference. The update check is followed through its toast, dialog,
 * UpdateService or in-screen download, and the install intent. settingsTab and checkUpdate poll
 * the looper until the list or a toast or dialog shows, so every check reads views only after the
 * async work is done.
 */
package com.ximalaya.subting.android.fragment.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.UiSteps;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.SettingActivity;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab of the main screen and its update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
	private StandInServer server;

	@Before
	public void setUp() {
		server = LocalApp.start();
	}

	/**
	 * Creates the directory if needed and writes a zero-filled file of the given size, replacing
	 * any file of that name; package-private so other tests here can call it.
	 */
	static void write(String dir, String name, int bytes) throws IOException {
		new File(dir).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(new byte[bytes]);
		out.close();
	}

	/**
	 * Returns once net_list exists and has at least one laid-out row, polling for up to 10000.
	 */
	private MainTabActivity settingsTab() {
		final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		activity.findViewById(R.id.main_tab_setting).performClick();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView net = (ListView) activity.findViewById(R.id.net_list);
				return net != null && net.getChildCount() > 0;
			}
		}, 10000);
		return activity;
	}

	/**
	 * Clicks through the list's shadow and returns the next started activity, which holds only
	 * intents that have not been read yet.
	 */
	private static Intent tapRow(Activity activity, int listId, int position) {
		shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void settingsTabRows() throws Exception {
		// 1024 KiB in the download directory plus 512 KiB in the cache is 1.5 MiB, shown as
		// "1.5M".
		write(AppConstants.DOWNLOAD_DIR, "a", 1024 * 1024);
		write(AppConstants.CACHE_DIR, "b", 512 * 1024);
		MainTabActivity activity = settingsTab();
		ListView net = (ListView) activity.findViewById(R.id.net_list);
		assertEquals("1.5M", ((TextView) net.getChildAt(0).findViewById(R.id.txt_spaceSize)).getText().toString());

		Intent space = tapRow(activity, R.id.net_list, 0);
		assertEquals(UsedSpaceSizeAct.class.getName(), space.getComponent().getClassName());
		assertEquals(WakeUpSettingActivity.class.getName(), tapRow(activity, R.id.alarm_list, 0).getComponent().getClassName());
		assertEquals(PlanTerminateActivity.class.getName(), tapRow(activity, R.id.alarm_list, 1).getComponent().getClassName());
		Intent about = tapRow(activity, R.id.aboutsetting_list, 0);
		assertEquals(AlbumIntroActivity.class.getName(), about.getComponent().getClassName());
		// The about row opens AlbumIntroActivity with the about_us string as its "intro" extra.
		assertEquals(activity.getString(R.string.about_us), about.getStringExtra("intro"));

		SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(activity);
		// Each click flips historySwitch. Each read passes a default opposite to the value
		// expected, so neither check can pass when the key is missing.
		activity.findViewById(R.id.history_switch).performClick();
		assertFalse(prefs.getBoolean("historySwitch", true));
		activity.findViewById(R.id.history_switch).performClick();
		assertTrue(prefs.getBoolean("historySwitch", false));
	}

	@Test
	public void settingActivityHostsTheFragmentWithItsBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("from", "test");
		// The fragment's arguments come from the Bundle nested under the "bundle" extra, not from
		// the intent's top-level extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("bundle", bundle);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SettingFragment fragment = (SettingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
		assertEquals("test", fragment.getArguments().getString("from"));
		assertTrue(activity.findViewById(R.id.net_list) instanceof ListView);
	}

	/**
	 * Waits until any toast or alert dialog exists, so an old toast left from an earlier check
	 * would end the wait at once.
	 */
	private void checkUpdate(final MainTabActivity activity) {
		activity.findViewById(R.id.updata__layout).performClick();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 10000);
	}

	@Test
	public void updateCheckSaysLatest() {
		MainTabActivity activity = settingsTab();
		// Cleared so the version request found below comes from this check.
		server.requests.clear();
		checkUpdate(activity);
		assertEquals("您当前已经是最新版本", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests.toString(), server.requests.toString().contains("GET /mobile/version?appid="));

		// a check that gets no answer says that it failed
		AppConstants.SERVER_NET_ADDRESS = server.baseUrl() + "down/";
		// Without this reset, the previous toast would satisfy checkUpdate's wait before the
		// second check answered.
		ShadowToast.reset();
		checkUpdate(activity);
		assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckEndsQuietlyWhenTheScreenIsLeft() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity is destroyed right after the tap; the test waits for the version request to
		// reach the server, settles the looper and expects no toast.
		controller.get().findViewById(R.id.updata__layout).performClick();
		controller.pause().stop().destroy();
		LocalApp.awaitRequest("GET /mobile/version?");
		UiSteps.settle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void optionalUpdateDownloadsInTheService() {
		// Only the latest version is raised to 2.0, so the dialog leads to the service download.
		server.catalog.getJSONObject("version").put("latest", "2.0");
		MainTabActivity activity = settingsTab();
		checkUpdate(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts UpdateService with apk_name "subting_2.0", and no ".apk" is
		// appended to it.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals("subting_2.0", start.getStringExtra("apk_name"));

		// Running the service writes the 65536-byte apk under UPDATE_DIR with ".apk" added and
		// then starts an ACTION_VIEW activity for that file.
		UiSteps.runUpdate(start);
		File apk = new File(AppConstants.UPDATE_DIR, "subting_2.0.apk");
		assertEquals(65536, apk.length());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void forcedUpdateDownloadsThenInstalls() {
		server.catalog.getJSONObject("version").put("latest", "2.0");
		// With the minimum also at 2.0, the download runs inside the screen: the install intent
		// carries the apk MIME type, the progress dialog reaches 100 and no service is started.
		server.catalog.getJSONObject("version").put("minimum", "2.0");
		MainTabActivity activity = settingsTab();
		checkUpdate(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = UiSteps.awaitInstall(activity);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(AppConstants.UPDATE_DIR, "subting_2.0.apk").getAbsolutePath(), install.getData().getPath());
		assertEquals(65536, UpgradeFileUtil.updateFile.length());
		SettingFragment fragment = (SettingFragment) activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.main_tab_setting));
		assertEquals(100, fragment.m_pDialog.getProgress());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
