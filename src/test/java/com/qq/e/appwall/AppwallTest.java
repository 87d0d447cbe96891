/*
 * Drives the app wall through its public init and show calls and through bridge URLs, under
 * Robolectric, with a local server for config, pings and APKs. setUp empties two static holders by
 * reflection, the shared wall WebView and the download task map, then inits the wall with a host
 * activity and position "wall-pos" and keeps its view. show() starts AppwallActivity from the
 * intent that showAppwall sends. The download tests run AdService, play the DownloadManager
 * completion broadcasts and check the page's appStatusNotify codes, install intents, pings and
 * notifications.
 */
package com.qq.e.appwall;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.qq.e.appwall.util.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app wall from its public calls. Its bridge compares the scheme and host with the blank strings the code
 * holds, so the calls here have a blank scheme and host (":///path?...").
 */
@RunWith(RobolectricTestRunner.class)
public class AppwallTest {

	private StandInServer server;
	private Application app;
	private AppwallView wall;

	@Before
	public void setUp() throws Exception {
		server = LocalApp.start();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("adconfig", Context.MODE_PRIVATE).edit()
				.putString("confurl", server.baseUrl() + "gdt/mob/sdk/1.2/version.js").commit();
		// the wall view and the downloads are kept once a process; each test is a new process here
		Field shared = AppwallManager.class.getDeclaredField("sharedWebView");
		shared.setAccessible(true);
		// Nulled before init so init builds a new wall view instead of reusing one from an earlier
		// test.
		shared.set(null, null);
		Field downloads = DownloadRegistry.class.getDeclaredField("downloadTasks");
		downloads.setAccessible(true);
		((Map<?, ?>) downloads.get(null)).clear();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Must run before getWallView, which returns the shared view init set up.
		GdtAppwall.init(host, "wall-pos");
		wall = AppwallManager.getWallView();
	}

	private void bridge(String path) {
		// The bridge must consume the URL; idling runs the work it posts before any assertion.
		assertTrue(shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, ":///" + path));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String ping(String name) {
		return Uri.encode(server.baseUrl() + "gdt/ping/" + name);
	}

	private int count(String prefix) {
		return server.requestsStartingWith(prefix).size();
	}

	private ActivityController<AppwallActivity> show() {
		// showAppwall starts the activity from the application. Building it from that intent runs
		// the full create–resume lifecycle.
		GdtAppwall.showAppwall();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AppwallActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AppwallActivity.class, intent).setup();
	}

	private static boolean back(Activity screen) {
		// Returns whether the screen consumed the key: false lets it finish, true means the page
		// handled it.
		return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void wallOpensWithItsViewAndClosesByBackKeyOrPage() {
		// The config fetch is asynchronous; the test waits up to 10 000 ms for matchpkg to be
		// stored.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getSharedPreferences("adconfig", Context.MODE_PRIVATE).contains("matchpkg");
			}
		}, 10000);
		assertTrue(server.requests.contains("GET /gdt/mob/sdk/1.2/version.js"));
		// Overwritten with "1" so the enabled check runs on a known value whatever the server
		// served.
		app.getSharedPreferences("adconfig", Context.MODE_PRIVATE).edit().putString("matchpkg", "1").commit();
		assertTrue(new AppwallConfig(app).isEnabled());
		// an exposure ping before the wall is on show waits for it
		bridge("ping?type=1&url=" + ping("expose"));
		bridge("ping?url=" + ping("plain"));
		LocalApp.awaitRequest("GET /gdt/ping/plain");
		// Exposure pings go out as POST, and none has been sent before the wall is shown.
		assertEquals(0, count("POST /gdt/ping/expose"));

		ActivityController<AppwallActivity> screen = show();
		ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
		// The activity hosts the same shared WebView instance, the first child of content's first
		// child.
		assertSame(wall, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertTrue(shadowOf(wall).getLastLoadDataWithBaseURL().data.contains("'posid':'wall-pos','adtype':'maw'"));
		LocalApp.awaitRequest("POST /gdt/ping/expose");
		// the device's hash, asked with phone permission, keeps the phone's id out of the log
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("359881030314356");
		assertNotNull(DeviceInfo.getImeiHash(app));
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, String.valueOf(log.msg).contains("359881030314356"));
		}
		// With infotype=13 each entry carries pkgname, installed and version.
		bridge("appsinfo?apps=com.ximalaya.subting.android&infotype=13&callback=cb");
		assertEquals("javascript:cb([{'pkgname':'com.ximalaya.subting.android','installed':true,'version':'1'}])",
				shadowOf(wall).getLastLoadedUrl());
		// On the wall's own page, back finishes the screen.
		back(screen.get());
		assertTrue(screen.get().isFinishing());
		// The first screen is torn down before show() is called again, and the shared wall view is
		// reused.
		screen.pause().stop().destroy();

		screen = show();
		bridge("loadurl?url=" + Uri.encode(server.baseUrl() + "ad/landing/1"));
		assertEquals(server.baseUrl() + "ad/landing/1", shadowOf(wall).getLastLoadedUrl());
		// gone to a page of its own: back goes to the page
		assertTrue(back(screen.get()));
		assertEquals("javascript:GAppWall.backNotify()", shadowOf(wall).getLastLoadedUrl());
		assertFalse(screen.get().isFinishing());
		// closewall finishes the screen from the page.
		bridge("closewall");
		assertTrue(screen.get().isFinishing());
		// a link no app opens is dropped
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, "nosuchapp://open"));
	}

	@Test
	public void downloadInstallsAndReportsItsStatus() throws Exception {
		String apk = server.baseUrl() + "files/apk/wallgame.apk";
		// Created first; the download() helper feeds it each start intent the bridge sends.
		ServiceController<AdService> service = Robolectric.buildService(AdService.class).create();
		bridge("download?url=" + Uri.encode(apk) + "&pkgname=com.example.wall&dlping=" + ping("wdl") + "&dledping="
				+ ping("wdled") + "&dlerrping=" + ping("wdlerr"));
		DownloadManager.Request request = download(service, "com.example.wall");
		LocalApp.awaitRequest("GET /gdt/ping/wdl");
		assertEquals(apk, shadowOf(request).getUri().toString());
		File file = new File(shadowOf(request).getDestination().getPath());
		// Here the file gets an .apk name under gdtmdownload/<pkg>/.
		assertTrue(file.getPath(), file.getPath().endsWith("/gdtmdownload/com.example.wall/com.example.wall.apk"));
		long id = DownloadRegistry.findByPackage("com.example.wall").getId();

		LocalApp.completeDownload(request, file, DownloadManager.STATUS_SUCCESSFUL, id);
		// Status codes seen by the page: 1 after success, 3 after failure (next test), 5 once the
		// package is installed.
		assertEquals("javascript:GAppWall.appStatusNotify({'com.example.wall':1});", shadowOf(wall).getLastLoadedUrl());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file, new File(install.getData().getPath()));
		LocalApp.awaitRequest("GET /gdt/ping/wdled");
		assertEquals("点击安装", lastNotification().tickerText);
		assertEquals(AdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// the same broadcast again does nothing more
		int notifications = notifications().size();
		// A repeated broadcast for a finished download starts no install and posts no
		// notification.
		LocalApp.completeDownload(request, null, DownloadManager.STATUS_SUCCESSFUL, id);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(notifications, notifications().size());
		// installed: the receiver registered with the install tells the page
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.wall")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:GAppWall.appStatusNotify({'com.example.wall':5});", shadowOf(wall).getLastLoadedUrl());
	}

	@Test
	public void failedDownloadIsReportedOnceAndCanBeRetried() throws Exception {
		String apk = server.baseUrl() + "files/apk/wallother.apk";
		ServiceController<AdService> service = Robolectric.buildService(AdService.class).create();
		bridge("download?url=" + Uri.encode(apk) + "&pkgname=com.example.wallother&dlerrping=" + ping("werr"));
		DownloadManager.Request request = download(service, "com.example.wallother");
		long id = DownloadRegistry.findByPackage("com.example.wallother").getId();
		// The failure is reported to the page with code 3, the werr ping and a retry notification.
		LocalApp.completeDownload(request, null, DownloadManager.STATUS_FAILED, id);
		assertEquals("javascript:GAppWall.appStatusNotify({'com.example.wallother':3});",
				shadowOf(wall).getLastLoadedUrl());
		LocalApp.awaitRequest("GET /gdt/ping/werr");
		Notification failed = lastNotification();
		assertEquals("下载失败", failed.tickerText);
		assertEquals(apk, shadowOf(failed.contentIntent).getSavedIntent().getStringExtra("durl"));
		int notifications = notifications().size();
		// A second failure broadcast adds nothing. The final count of 1 werr ping also shows that
		// it did not ping again.
		LocalApp.completeDownload(request, null, DownloadManager.STATUS_FAILED, id);
		assertEquals(notifications, notifications().size());
		bridge("download?url=" + Uri.encode(apk) + "&pkgname=com.example.wallother");
		assertEquals(apk, shadowOf(download(service, "com.example.wallother")).getUri().toString());
		assertEquals(1, count("GET /gdt/ping/werr"));
	}

	@Test
	public void eachFinishedDownloadKeepsItsOwnNotification() throws Exception {
		ServiceController<AdService> service = Robolectric.buildService(AdService.class).create();
		String apk = server.baseUrl() + "files/apk/wallother.apk";
		bridge("download?url=" + Uri.encode(apk) + "&pkgname=com.example.wallother");
		DownloadManager.Request request = download(service, "com.example.wallother");
		LocalApp.completeDownload(request, null, DownloadManager.STATUS_FAILED,
				DownloadRegistry.findByPackage("com.example.wallother").getId());
		// Kept to check later that a newer download does not overwrite its durl.
		Notification failed = lastNotification();
		// the APK served is com.example.starfarm, not the package the page named
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			// The proxy sends this request to the local server, which serves an APK for another
			// package.
			bridge("download?url=" + Uri.encode("http://mga.api.adnetwork.example/apk/starfarm.apk")
					+ "&pkgname=com.example.farm&dledping=" + ping("farm"));
			request = download(service, "com.example.farm");
			LocalApp.completeDownload(request, new File(shadowOf(request).getDestination().getPath()),
					DownloadManager.STATUS_SUCCESSFUL, DownloadRegistry.findByPackage("com.example.farm").getId());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		LocalApp.awaitRequest("GET /gdt/ping/farm");
		assertEquals("点击安装", lastNotification().tickerText);
		// Once finished, the task for com.example.farm is no longer in the registry.
		assertNull(DownloadRegistry.findByPackage("com.example.farm"));
		assertEquals(apk, shadowOf(failed.contentIntent).getSavedIntent().getStringExtra("durl"));
	}

	/** Runs the download service as the system does for the intent the bridge sent; its new request. */
	private DownloadManager.Request download(ServiceController<AdService> service, String pkg) {
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AdService.class.getName(), start.getComponent().getClassName());
		assertEquals(pkg, start.getStringExtra("pkgname"));
		service.withIntent(start).startCommand(0, 1);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Looked up by the id DownloadRegistry stored for the package.
		return shadowOf(dm).getRequest(DownloadRegistry.findByPackage(pkg).getId());
	}


	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private Notification lastNotification() {
		List<Notification> all = notifications();
		// Throws if no notification has been posted yet.
		return all.get(all.size() - 1);
	}
}
