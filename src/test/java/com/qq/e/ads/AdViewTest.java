/*
 * Opens real screens whose layout holds the banner, under Robolectric, then drives the banner by
 * handing bridge URLs straight to its WebView client and checking what follows: started activities
 * and services, requests seen by the local server, loaded pages and javascript: callbacks. setUp
 * points the config URL at the local server and sets the ad type before any screen is built.
 * open() fills the shared fields screen, ad and web, so every helper that reads them needs open()
 * first. Downloads go through AdService and the DownloadManager shadow, and
 * LocalApp.completeDownload plays the system's completion broadcast.
 */
package com.qq.e.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The com/qq/e banner as the screens build it (ad type 4), and its JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	private StandInServer server;
	private Application app;
	private Activity screen;
	private AdView ad;
	private AdWebView web;

	@Before
	public void setUp() {
		server = LocalApp.start();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("adconfig", Context.MODE_PRIVATE).edit()
				.putString("confurl", server.baseUrl() + "gdt/mob/sdk/1.1/version.js").commit();
		// Must be set before open() builds an activity, because open() casts the container's first
		// child to AdView and would fail on any other child.
		AppDataModelManage.getInstance().getSubAppData().android_ads = 4;
	}

	@After
	public void tearDown() {
		// System properties are JVM-wide; without clearing them, a proxy set by one test would
		// route every later test's HTTP through the local server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void grant() {
		// Tests call this before open(). The first test opens a screen before granting, so that
		// screen shows the permissions notice instead of an ad.
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	private void open() {
		open(HelpActivity.class);
	}

	private void open(Class<? extends Activity> type) {
		screen = Robolectric.buildActivity(type).setup().get();
		// Assumes R.id.adview_container is a RelativeLayout whose child 0 is the banner; the cast
		// throws otherwise.
		ad = (AdView) ((RelativeLayout) screen.findViewById(R.id.adview_container)).getChildAt(0);
		web = ad.getWebView();
	}

	private String page() {
		// Returns the HTML of the last loadDataWithBaseURL call. lastUrl() reads the last loadUrl
		// call instead, and that includes javascript: callbacks.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private void bridge(String path) {
		// Every bridge URL must be consumed (true). Idling the main looper runs posted work so
		// that started intents and loaded URLs can be seen when the call returns.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gdtmsg://e.qq.com/" + path));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String ping(String name) {
		// Encoded so the whole ping URL stays one query value inside the bridge URL.
		return Uri.encode(server.baseUrl() + "gdt/ping/" + name);
	}

	/**
	 * Counts every recorded request line that starts with the prefix, so "GET /cgi-bin/r.cgi"
	 * matches any query.
	 */
	private int count(String prefix) {
		return server.requestsStartingWith(prefix).size();
	}

	/** Draws the banner, as the screen does once it is on show. */
	private void draw() {
		// The bitmap size plays no part in the result; the callbacks checked afterwards still
		// report 'rw':320,'rh':50.
		ad.draw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextActivity() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The banner may start activities from the application or from the screen, so both queues
		// are checked. Each call consumes one intent, so repeated calls return successive starts
		// and null once none are left.
		return intent != null ? intent : shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void bannerFetchesItsConfigAndLoadsItsPage() {
		// Permissions are not granted yet, so this screen's page is the permissions notice.
		open(SettingActivity.class);
		assertTrue(page().contains("请确保应用程序拥有以下权限"));
		// The config fetch runs asynchronously. The test waits up to 10 000 ms for jsver to be
		// stored before checking it.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getSharedPreferences("adconfig", Context.MODE_PRIVATE).contains("jsver");
			}
		}, 10000);
		assertTrue(server.requests.contains("GET /gdt/mob/sdk/1.1/version.js"));
		assertEquals("3", app.getSharedPreferences("adconfig", Context.MODE_PRIVATE).getString("jsver", null));

		grant();
		// Sets a known device id so the loop below can prove that no log message contains it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("359881030314356");
		open();
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, String.valueOf(log.msg).contains("359881030314356"));
		}
		String page = page();
		assertEquals("http://e.qq.com/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(page, page.startsWith("<html><head></head><body><script>window['GDTMOBDATA'] = {"));
		for (String param : new String[] { "'posid':'local-qq-id'", "'adw':'320'", "'adh':'50'", "'rf':'31000'",
				"'an':'com.ximalaya.subting.android'", "'md':'" + Build.MODEL + "'", "'testad':false" }) {
			assertTrue(param, page.contains(param));
		}
		// the config fetched for the first banner names the script version of the next
		assertTrue(page, page.endsWith("1.1/sdk.1.js?_=1&ver=3></script></html>"));
		// A refresh through the public call loads the page again with 'rf':'30000' where the first
		// load had '31000'.
		ad.fetchAd(new AdRequest());
		assertTrue(page(), page().contains("'rf':'30000'"));
		// measured without limits (in a scroll view): the banner's own size
		int free = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// UNSPECIFIED in both directions gives no bound, so the measured size equals the adw/adh
		// the page was built with, 320×50.
		web.measure(free, free);
		assertEquals(320, web.getMeasuredWidth());
		assertEquals(50, web.getMeasuredHeight());
	}

	@Test
	public void linksOpenInTheBrowserTheMarketOrTheAdScreen() {
		grant();
		open();
		String landing = server.baseUrl() + "ad/landing/1";
		bridge("website?url=" + Uri.encode(landing) + "&browser=com.example.browser:Main");
		Intent intent = nextActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(landing, intent.getDataString());
		// The route name is spelled as the bridge matches it; it opens the landing URL with
		// ACTION_VIEW, as "website" does.
		bridge("choosebroswer?url=" + Uri.encode(landing));
		assertEquals(landing, nextActivity().getDataString());
		bridge("appdetail?url=" + Uri.encode("market://details?id=com.example.game") + "&market="
				+ Intent.ACTION_VIEW);
		assertEquals("market://details?id=com.example.game", nextActivity().getDataString());
		// An unknown route is still consumed (bridge asserts true) but starts nothing.
		bridge("nothing");
		assertNull(nextActivity());
		// not the bridge: handed to the browser as it is
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, landing));
		assertEquals(landing, nextActivity().getDataString());

		// innerbrowser starts AdActivity. Building that activity from the same intent shows the
		// landing URL loaded into its own WebView, which is the first child of content.
		bridge("innerbrowser?url=" + Uri.encode(landing));
		intent = nextActivity();
		assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
		AdActivity browser = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		WebView page = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(landing, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void linksNoAppOpensAndAServiceThatDownloadedNothingDoNotCrash() {
		grant();
		open();
		// With checkActivities(true) the shadow throws ActivityNotFoundException for intents no
		// activity resolves. The test passes only if the client and each route absorb that error.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchapp://open"));
		bridge("choosebroswer?url=" + Uri.encode("nosuchapp://open"));
		bridge("appdetail?url=" + Uri.encode("market://details?id=com.example.game"));
		// The service is started for a package it never downloaded. create, startCommand and
		// destroy must all finish without throwing.
		Robolectric.buildService(AdService.class, new Intent().putExtra("pkgname", "com.example.none")).create()
				.startCommand(0, 1).destroy();
	}

	@Test
	public void viewRoutesHideShowLoadAndDestroy() {
		grant();
		open();
		// The log route answers the page through GDTMOB.receiveMessage.
		bridge("log?info=hello");
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:GDTMOB.receiveMessage("));
		bridge("loadurl?url=" + Uri.encode(server.baseUrl() + "ad/landing/2"));
		assertEquals(server.baseUrl() + "ad/landing/2", lastUrl());
		// "hidden" makes only the WebView INVISIBLE, while "hide" below sets the whole banner to
		// GONE.
		bridge("hidden");
		assertEquals(View.INVISIBLE, web.getVisibility());
		bridge("hide");
		assertEquals(View.GONE, ad.getVisibility());
		// destroy sends its ping and then empties the page to "<html></html>".
		bridge("destroy?url=" + ping("destroy"));
		LocalApp.awaitRequest("GET /gdt/ping/destroy");
		assertEquals("<html></html>", page());
	}

	@Test
	public void pingsWaitForTheShownAdAndShowSendsTheSpeedReportOnce() {
		grant();
		open();
		// the speed report goes to the SDK's own host: through a proxy, to the stand-in
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		bridge("ping?url=" + ping("view"));
		LocalApp.awaitRequest("GET /gdt/ping/view");
		// After "hidden", a type=1 ping is held back. view2 goes out at once, which shows untyped
		// pings still flow, and the zero count shows click waits. draw() then releases it.
		bridge("hidden");
		bridge("ping?type=1&url=" + ping("click"));
		bridge("ping?url=" + ping("view2"));
		LocalApp.awaitRequest("GET /gdt/ping/view2");
		assertEquals(0, count("GET /gdt/ping/click"));
		draw();
		LocalApp.awaitRequest("GET /gdt/ping/click");

		// The first show sends the speed report through the proxy. The second show and the awaited
		// view3 ping give any second report time to arrive, so a count of 1 proves it goes out
		// only once.
		bridge("show");
		LocalApp.awaitRequest("GET /cgi-bin/r.cgi?flag1=175&flag2=379&flag3=2&1=");
		bridge("show");
		bridge("ping?url=" + ping("view3"));
		LocalApp.awaitRequest("GET /gdt/ping/view3");
		assertEquals(1, count("GET /cgi-bin/r.cgi"));
	}

	@Test
	public void jsCallbacksWaitUntilTheAdIsDrawn() {
		grant();
		open();
		// Before the banner is drawn, fillparams gets a GDTMOB.receiveMessage reply. The named
		// callback cb runs only after draw().
		bridge("fillparams?callback=cb");
		assertTrue(lastUrl().startsWith("javascript:GDTMOB.receiveMessage("));
		draw();
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:cb({'"));
		assertTrue(lastUrl(), lastUrl().endsWith(",'rw':320,'rh':50});"));
		// An app not installed maps to false, the host app to true. Without a callback parameter
		// the reply goes to GDTMOB.appsinfo.
		bridge("appsinfo?apps=com.example.game&callback=apps");
		assertEquals("javascript:apps([{'com.example.game':false}],{'rw':320,'rh':50});", lastUrl());
		bridge("appsinfo?apps=com.ximalaya.subting.android");
		assertEquals("javascript:GDTMOB.appsinfo([{'com.ximalaya.subting.android':true}],{'rw':320,'rh':50});",
				lastUrl());
		// The first marktime calls GDTMOB.timepot with the device model last; a second marktime
		// does not call timepot again.
		bridge("marktime");
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:GDTMOB.timepot(["));
		assertTrue(lastUrl(), lastUrl().endsWith(",'" + Build.MODEL + "'])"));
		bridge("marktime");
		assertFalse(lastUrl().contains("timepot"));
		// loaded but no longer on show: the script is asked to play the ad again
		bridge("hidden");
		bridge("fillparams?callback=cb");
		assertEquals("javascript:GBanner.playRepeat();", lastUrl());
	}

	@Test
	public void popupOffersDownloadAndDetail() {
		grant();
		open();
		String detail = server.baseUrl() + "ad/landing/1?from=popup&id=1";
		// popupad opens a three-item dialog. Item 0 is the download entry; item 1 opens detailurl
		// with ACTION_VIEW.
		bridge("popupad?title=" + Uri.encode("游戏") + "&detailurl=" + Uri.encode(detail) + "&downloadurl="
				+ Uri.encode(server.baseUrl() + "files/apk/game.apk"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, dialog.getListView().getCount());
		assertEquals("下载", dialog.getListView().getItemAtPosition(0));
		shadowOf(dialog).clickOnItem(1);
		assertEquals(detail, nextActivity().getDataString());
	}

	@Test
	public void downloadInstallsOrRetries() throws Exception {
		grant();
		open();
		String apk = server.baseUrl() + "files/apk/game.apk";
		// The download route starts AdService with a pkgname extra; download() then runs that
		// start as the system would.
		bridge("download?url=" + Uri.encode(apk) + "&pkgname=com.example.game&dlping=" + ping("dl") + "&dledping="
				+ ping("dled") + "&dlerrping=" + ping("dlerr"));
		ServiceController<AdService> service = Robolectric.buildService(AdService.class).create();
		DownloadManager.Request request = download(service, "com.example.game");
		LocalApp.awaitRequest("GET /gdt/ping/dl");
		assertEquals(apk, shadowOf(request).getUri().toString());
		File file = new File(shadowOf(request).getDestination().getPath());
		// The destination is gdtmdownload/<pkg>/<pkg>, with no .apk suffix here.
		assertTrue(file.getPath(), file.getPath().endsWith("/gdtmdownload/com.example.game/com.example.game"));

		// On success: an install intent for the file with the package-archive type, the dled ping,
		// and a notification.
		complete(request, file, DownloadManager.STATUS_SUCCESSFUL, "com.example.game");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file, new File(install.getData().getPath()));
		LocalApp.awaitRequest("GET /gdt/ping/dled");
		Notification done = lastNotification();
		assertEquals("点击安装", done.tickerText);
		// the notification installs the file it names
		Intent again = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(AdService.class.getName(), again.getComponent().getClassName());
		assertEquals(install.getDataString(), again.getStringExtra("durl"));
		// The service stops itself once the download is handled.
		assertEquals(AdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// a failed download: error ping and notification; asking again downloads again
		bridge("download?url=" + Uri.encode(apk) + "&pkgname=com.example.other&dlerrping=" + ping("err2"));
		// On failure: the dlerrping, a notification whose intent carries the APK URL as durl, and
		// the earlier success notification still holds its own file URI.
		request = download(service, "com.example.other");
		complete(request, null, DownloadManager.STATUS_FAILED, "com.example.other");
		LocalApp.awaitRequest("GET /gdt/ping/err2");
		Notification failed = lastNotification();
		assertEquals("下载失败", failed.tickerText);
		assertEquals(apk, shadowOf(failed.contentIntent).getSavedIntent().getStringExtra("durl"));
		assertEquals(install.getDataString(), shadowOf(done.contentIntent).getSavedIntent().getStringExtra("durl"));
		// The same package can be asked for again after a failure, and a new request is made for
		// the APK.
		bridge("download?url=" + Uri.encode(apk) + "&pkgname=com.example.other");
		DownloadManager.Request retry = download(service, "com.example.other");
		assertEquals(apk, shadowOf(retry).getUri().toString());
	}

	/** Runs the download service as the system does for the intent the bridge sent; its new request. */
	private DownloadManager.Request download(ServiceController<AdService> service, String pkg) {
		// Consumes the next started service, so each download() call pairs with one bridge
		// download.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AdService.class.getName(), start.getComponent().getClassName());
		assertEquals(pkg, start.getStringExtra("pkgname"));
		service.withIntent(start).startCommand(0, 1);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request is looked up by the id DownloadHandler stored for the package. If no task
		// exists for the package, findByPackage yields nothing to call getDownloadId on and this
		// line fails.
		return shadowOf(dm).getRequest(DownloadHandler.findByPackage(pkg).getDownloadId());
	}

	private void complete(DownloadManager.Request request, File file, int status, String pkg) throws Exception {
		// getDownloadId returns a boxed Long, which is unboxed for the completion call.
		LocalApp.completeDownload(request, file, status, DownloadHandler.findByPackage(pkg).getDownloadId().longValue());
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Throws if no notification has been posted yet.
		return all.get(all.size() - 1);
	}
}
