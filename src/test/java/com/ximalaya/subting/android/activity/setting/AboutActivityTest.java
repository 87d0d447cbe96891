/*
 * Tests the about screen's list rows. Row 0 runs an update check against the server's version
 * catalog, and rows 1 and 2 open HelpActivity with a flag extra. tap idles the main looper first
 * so the list has laid out its rows. waitForAnswer polls for a dialog or a toast, whichever answer
 * the check is expected to give.
 */
package com.ximalaya.subting.android.activity.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The about screen: its update check and the Weibo pages it opens in HelpActivity. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private StandInServer server;

	@Before
	public void setUp() {
		server = LocalApp.start();
	}

	/**
	 * Idles the main looper, then clicks the list row at the given position through the ListView
	 * shadow.
	 */
	private static void tap(AboutActivity activity, int row) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((ListView) activity.findViewById(R.id.about_list)).performItemClick(row);
	}

	/**
	 * Waits up to 10 s for the latest alert dialog when dialog is true, otherwise for the latest
	 * toast.
	 */
	private static void waitForAnswer(final boolean dialog) {
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialog ? ShadowAlertDialog.getLatestAlertDialog() != null : ShadowToast.getLatestToast() != null;
			}
		}, 10000);
	}

	@Test
	public void updateRowSaysLatestOrRunsTheForcedUpdate() {
		final AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		tap(activity, 0);
		waitForAnswer(false);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		// Raising both latest and minimum to 2.0 in the catalog makes the next check show a
		// dialog. Its positive button downloads the package, and the test polls up to 20 s for the
		// install intent.
		server.catalog.getJSONObject("version").put("latest", "2.0");
		server.catalog.getJSONObject("version").put("minimum", "2.0");
		tap(activity, 0);
		waitForAnswer(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		}, 20000);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The file must sit in UPDATE_DIR under the 2.0 name, be the intent's data path, hold
		// 65536 bytes, and leave the progress dialog at 100.
		File apk = new File(AppConstants.UPDATE_DIR, "subting_2.0.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertEquals(65536, apk.length());
		assertEquals(100, activity.m_pDialog.getProgress());
	}

	@Test
	public void weiboRowsOpenTheirPages() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Indexed by flag: the tap loop covers flags 1 and 2, and flag 0 is reached only by
		// building HelpActivity directly in the second loop.
		String[] urls = { "http://support.example/", "http://m.weibo.cn/u/1000000000",
				"http://ti.3g.qq.com/touch/iphone/index.jsp?sid=SESSION_ID#guest_home/u=exampleaccount" };
		for (int flag = 1; flag <= 2; flag++) {
			tap(activity, flag);
			Intent page = shadowOf(activity).getNextStartedActivity();
			assertEquals(HelpActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(flag, page.getIntExtra("flag", 0));
		}
		for (int flag = 0; flag <= 2; flag++) {
			Intent page = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("flag", flag);
			HelpActivity help = Robolectric.buildActivity(HelpActivity.class, page).setup().get();
			assertEquals(urls[flag], shadowOf((WebView) help.findViewById(R.id.help)).getLastLoadedUrl());
		}
	}
}
