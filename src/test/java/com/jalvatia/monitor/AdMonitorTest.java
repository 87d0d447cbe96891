/*
 * Tests the download path for APK links in ads. AdMonitor asks first on a mobile network and
 * starts at once on Wi-Fi, ArchiveMonitorDownloadService fetches the file, and statistics events
 * and database rows record each step up to the install. Each test starts the server and a host
 * activity and waits for the remote config. The helpers read two kinds of state: the events the
 * server collected (stats) and the rows of the SDK's own tables (rows). waitFor polls both in one
 * condition, and AdMonitor's downloadQueue is read directly to see when work is in flight.
 */
package com.jalvatia.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvatia.AdHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** APK downloads from ad links: AdMonitor, ArchiveMonitorDownloadService, the statistics and the install. */
@RunWith(RobolectricTestRunner.class)
public class AdMonitorTest {

	/**
	 * Its last path part, starfarm.apk, is the file name that the config and statistic rows and
	 * the events carry.
	 */
	private static final String APK = "http://mga.api.adnetwork.example/apk/starfarm.apk";

	private StandInServer server;
	private Application app;
	private Activity activity;

	@Before
	public void setUp() {
		server = AdHost.start();
		app = RuntimeEnvironment.getApplication();
		// The activity that AdMonitor.getInstance and requestDownload are given.
		activity = AdHost.host();
		// the remote config is in before the network may change
		AdHost.configured();
	}

	@After
	public void tearDown() {
		AdHost.stop();
	}

	/**
	 * Makes the active network a connected Wi-Fi one. In this state a download starts without the
	 * confirm dialog and a kept download resumes.
	 */
	private void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The statistics events the server got, as "event:apkname:packagename:adtype:app ...". */
	private String stats() {
		StringBuilder seen = new StringBuilder();
		JSONObject data = server.catalog.getJSONObject("jalvatia");
		JSONArray stats;
		// The list is copied while holding the lock on its parent object, so the loop reads a
		// snapshot and not a list that may grow meanwhile; a missing list counts as no events.
		synchronized (data) {
			stats = data.getJSONArray("stats") == null ? new JSONArray() : new JSONArray(new ArrayList<Object>(data.getJSONArray("stats")));
		}
		for (Object e : stats) {
			JSONObject event = (JSONObject) e;
			// Each event becomes event:apkname:packagename:adtype:app plus a space, so a check
			// such as "1:starfarm.apk:com.example.starfarm:2" matches the start of one entry; a
			// missing field prints as null.
			seen.append(event.get("event")).append(':').append(event.get("apkname")).append(':')
					.append(event.get("packagename")).append(':').append(event.get("adtype")).append(':')
					.append(event.get("app")).append(' ');
		}
		return seen.toString();
	}

	private void waitFor(final String stat, final String table, final String columns, final String rows) {
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both conditions must hold in the same check; rows must equal the rows format
				// exactly, not just contain it.
				return stats().contains(stat) && rows(table, columns).equals(rows);
			}
		});
	}

	private ArchiveMonitorDownloadService runService() {
		// Takes the service intent that AdMonitor started, checks its action, and runs the service
		// with that intent through create and one startCommand.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals("org.jalvatia.download.action", intent.getAction());
		return Robolectric.buildService(ArchiveMonitorDownloadService.class, intent).create().startCommand(0, 1).get();
	}

	private static String rows(String table, String columns) {
		// Reads every row of the table with only the named columns, in the order of the
		// comma-separated list; no selection or ordering is passed.
		Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query(table, columns.split(","), null,
				null, null, null, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Columns are joined by commas and each row ends in ';'. One row of filename and
				// status reads "starfarm.apk,2;", and an empty table reads "".
				rows.append(i == 0 ? "" : ",").append(c.getString(i));
			}
			rows.append(';');
		}
		// Closed on each call, because waitFor may call this many times.
		c.close();
		return rows.toString();
	}

	@Test
	public void onMobileTheConfirmedDownloadIsFetchedReportedInstalledAndCountedOnceInstalled() {
		final AdMonitor monitor = AdMonitor.getInstance(activity);
		monitor.requestDownload(activity, APK, 2);
		// The positive button confirms the download; idling the main looper lets the main-thread
		// work after the click run before the toast is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("begin to download...", ShadowToast.getTextOfLatestToast());
		assertTrue(monitor.downloadQueue.contains(APK));
		// Event 1000 with 2G/3G marks a confirmed start on mobile, and the ad type 2 passed above
		// is stored in the adType table.
		waitFor("1000:starfarm.apk:2G/3G", "adType", "adtype", "2;");

		ArchiveMonitorDownloadService service = runService();
		final File apk = new File(ArchiveMonitorUtil.getDownloadDir(), "starfarm.apk");
		AdHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The queue empties when the service is done with this URL; the checks below read
				// what it left.
				return monitor.downloadQueue.isEmpty();
			}
		});
		// in three ranges, then checked, reported (event 1), recorded and handed to the installer
		assertEquals(3, AdHost.requests(server, "GET /apk/starfarm.apk").size());
		assertEquals("starfarm.apk,2;", rows("config", "filename,status"));
		assertTrue(stats(), stats().contains("1:starfarm.apk:com.example.starfarm:2:YOUR_JALVATIA_ID"));
		assertEquals("starfarm.apk,com.example.starfarm,1;", rows("statistic", "filename,packagename,status"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// the system tells of the installed package: event 2, and the record goes
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.starfarm")));
		shadowOf(Looper.getMainLooper()).idle();
		// The statistic row is deleted once event 2 is reported, so the wait is for an empty read,
		// "".
		waitFor("2:starfarm.apk:com.example.starfarm:2", "statistic", "filename", "");

		// the link again: the valid APK is installed from storage, no download
		monitor.requestDownload(activity, APK, 2);
		assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
		assertNull(shadowOf(app).getNextStartedService());
		// Ends by hand the service that runService created.
		service.onDestroy();
	}

	@Test
	public void aDownloadRefusedOnMobileIsKeptAndRunsOnWifi() {
		// a model name with a space: the statistics URL carries it whole
		ShadowBuild.setModel("Galaxy Nexus");
		AdMonitor monitor = AdMonitor.getInstance(activity);
		monitor.requestDownload(activity, APK, 3);
		// The negative button refuses the download. It is reported as event 1001 and kept in
		// config with status 0 and lastnettype 1, and no service starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("1001:starfarm.apk:2G/3G", "adType", "adtype", "3;");
		String stat = AdHost.waitForRequest(server, "POST /?");
		// The space in the model is form-encoded as '+' in the os parameter.
		assertTrue(stat, stat.contains("&os=Galaxy+Nexus"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("starfarm.apk,0,1;", rows("config", "filename,status,lastnettype"));

		// once on Wi-Fi, the service's timer takes it up
		onWifi();
		// A service with no start intent; calling resumeDownloads directly picks up the kept row
		// on Wi-Fi, which ends at status 2 with event 1 for ad type 3.
		ArchiveMonitorDownloadService service = Robolectric.buildService(ArchiveMonitorDownloadService.class).create()
				.get();
		service.resumeDownloads();
		waitFor("1:starfarm.apk:com.example.starfarm:3", "config", "status", "2;");
		service.onDestroy();
	}

	@Test
	public void onWifiItStartsAtOnceAndTheQueueStorageAndMarketRulesApply() {
		onWifi();
		AdMonitor monitor = AdMonitor.getInstance(activity);
		monitor.requestDownload(activity, APK, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The service intent carries the URL in its url extra.
		assertEquals(APK, shadowOf(app).getNextStartedService().getStringExtra("url"));
		// The same URL again while it is queued only gives the queue toast and starts no second
		// service.
		monitor.requestDownload(activity, APK, 1);
		assertEquals("Added to the queue", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		// the service's end of it lets the queue go
		app.sendBroadcast(new Intent("download_finished").setPackage(app.getPackageName()).putExtra("url", APK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(monitor.downloadQueue.isEmpty());

		// With external storage removed, the request stops at the SD card toast; the state is set
		// back to mounted so the market checks can run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		monitor.requestDownload(activity, "http://mga.api.adnetwork.example/apk/pocketdict.apk", 1);
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// the market: its link goes to the browser, or the market opens when installed
		String market = "http://mga.api.adnetwork.example/apk/anzhuoshangdian.apk";
		// The market's own APK is not downloaded. With no market app installed, the URL is opened
		// as an activity intent; once the market package is installed, the same link starts that
		// package's MainActivity.
		monitor.requestDownload(activity, market, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(market, shadowOf(app).getNextStartedActivity().getDataString());
		PackageInfo marketApp = new PackageInfo();
		marketApp.packageName = "com.anzhuoshangdian.market";
		shadowOf(app.getPackageManager()).installPackage(marketApp);
		monitor.requestDownload(activity, market, 1);
		assertEquals("com.anzhuoshangdian.market.MainActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
