/*
 * Tests UpgradeActivity, the screen that offers the main app: its picture and close button, and
 * what its upgrade button does. With nothing downloaded the button starts UpdateService, which
 * UiSteps.runUpdate drives until the download ends, and the install intent is then checked. A
 * downloaded APK together with the hasDownTingNew flag brings up a dialog whose positive button
 * starts the install. Once the main app is installed and launchable, the button opens it instead.
 */
package com.ximalaya.subting.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.UiSteps;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.LocalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen that offers the main app. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

	/**
	 * Starts the app with its server; these tests never use the returned server.
	 */
	@Before
	public void setUp() {
		LocalApp.start();
	}

	/**
	 * Builds a new screen on each call, clicks its upgrade picture, and then runs what the click
	 * posted to the main looper.
	 */
	private static UpgradeActivity tapUpgrade() {
		UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		activity.findViewById(R.id.upgrade_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void showsThePictureAndCloses() {
		UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		ImageView picture = (ImageView) activity.findViewById(R.id.upgrade_button);
		// The upgrade button is the picture itself, created from the upgrade_bg drawable.
		assertEquals(R.drawable.upgrade_bg, shadowOf(picture.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.close_upgrade_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upgradeDownloadsTheMainAppInTheForeground() {
		UpgradeActivity activity = tapUpgrade();
		assertTrue(activity.isFinishing());
		// The started service is read from the application's shadow; its extras name the file and
		// the main app's download URL.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("ting_new", start.getStringExtra("apk_name"));
		assertEquals(AppConstants.mainUrl, start.getStringExtra("download_url"));

		// runUpdate returns once isDowning is false; the file should then be 65536 bytes long and
		// the flag should be saved.
		UiSteps.runUpdate(start);
		File apk = new File(AppConstants.UPDATE_DIR, "ting_new.apk");
		assertEquals(65536, apk.length());
		assertTrue(SharedPreferencesUtil.getInstance(activity).getBoolean("hasDownTingNew"));
		// The install intent, read from the application, points at the downloaded file.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void upgradeInstallsTheDownloadedApkOrOpensTheInstalledApp() throws Exception {
		// A downloaded file plus the saved flag make the screen ask before it installs, so the
		// screen stays open until the dialog is answered.
		UpgradeFileUtil.createFile("ting_new");
		SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).saveBoolean("hasDownTingNew", true);
		UpgradeActivity activity = tapUpgrade();
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(new File(AppConstants.UPDATE_DIR, "ting_new.apk").getAbsolutePath(), install.getData().getPath());
		assertTrue(activity.isFinishing());

		// Registering the package and a launcher activity for it makes the package manager report
		// the main app as installed and resolvable, so the next tap starts it and finishes the
		// screen.
		String main = UpgradeActivity.mainAppPackage;
		PackageInfo info = new PackageInfo();
		info.packageName = main;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = main;
		launcher.activityInfo.name = main + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(main), launcher);
		activity = tapUpgrade();
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(activity.isFinishing());

		// every ad offers the installed main app: the screen still opens, and its button opens the app
		AppDataModelManage.getInstance().setUpdateAdStringSet("{\"ret\":0,\"data\":[{\"scheme\":\"" + main + "\"}]}");
		// A new screen is built and tapped under that ad set, and the activity it starts is again
		// in the main app's package.
		activity = tapUpgrade();
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}
}
