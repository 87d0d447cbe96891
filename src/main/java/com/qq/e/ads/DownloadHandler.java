/*
 * Handles ad download clicks and keeps one DownloadInfo per package name in a static synchronized
 * map shared with DownloadCompletedReceiver. A click for a package that is still downloading only
 * restarts AdService when a retry is pending. Otherwise a record is stored and the download is
 * handed to AdService; when SdkConfig.SDK_VERSION is below 9, the URL is opened with a VIEW intent
 * instead.
 */
package com.qq.e.ads;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.qq.e.util.SdkConfig;
import com.qq.e.util.SdkLog;

public final class DownloadHandler implements UrlActionHandler {

	private AdController controller;
	/**
	 * Keyed by package name with spaces removed; records are never removed, so finished ones stay
	 * and are reused on a later click.
	 */
	private static Map downloads = Collections
			.synchronizedMap(new HashMap());

	protected DownloadHandler() {
	}

	/**
	 * A linear scan of all records that compares ids by value.
	 */
	protected static DownloadInfo findByDownloadId(Long pDownloadId) {
		Iterator iterator = downloads.values().iterator();
		DownloadInfo downloadInfo;
		while (iterator.hasNext()) {
			downloadInfo = (DownloadInfo) iterator.next();
			if (downloadInfo.getDownloadId().longValue() == pDownloadId
					.longValue()) {
				return downloadInfo;
			}
		}
		return null;
	}

	protected static DownloadInfo findByPackage(String pPkgName) {
		return (DownloadInfo) downloads.get(pPkgName);
	}

	/**
	 * Also true when the map is empty.
	 */
	protected static boolean allFinished() {
		for (final DownloadInfo downloadInfo : (Collection<DownloadInfo>) downloads
				.values()) {
			if (!downloadInfo.isFinished()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires a record for the package; it also clears the retry flag.
	 */
	protected static void markFinished(String pPkgName) {
		DownloadInfo downloadInfo = (DownloadInfo) downloads.get(pPkgName);
		downloadInfo.setFinished(true);
		downloadInfo.setRetryPending(false);
	}

	/**
	 * Needs the controller set by handle first; a failure to start the service is dropped.
	 */
	private void startDownloadService(final String pPkgName) {
		try {
			Intent intentService = new Intent();
			intentService.putExtra("pkgname", pPkgName);
			intentService.setClass(this.controller.getContext(), AdService.class);
			this.controller.getContext().startService(intentService);
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public final void handle(final Uri pUri, final AdController pController,
			final WebView pWebView) {
		String url = pUri.getQueryParameter("url");
		String pkg = pUri.getQueryParameter("pkgname");
		if (pkg == null) {
			return;
		}
		// Spaces are removed so that the key matches DownloadInfo's own stripped package name.
		pkg = pkg.replace(" ", "");

		// Must be set before startDownloadService, which reads the context through it.
		this.controller = pController;
		SdkLog.logInfo("click appdownload", url);
		boolean downloading = false;
		DownloadInfo existingInfo = (DownloadInfo) downloads.get(pkg);
		if (existingInfo != null) {
			if (!existingInfo.isFinished())
				downloading = true;
		}
		if (downloading) {
			DownloadInfo downloadInfo = (DownloadInfo) downloads.get(pkg);
			if (downloadInfo.isRetryPending()) {
				startDownloadService(pkg);
			}
			return;
		}
		// A finished record stays and is reused; only a new package gets a fresh DownloadInfo.
		if (!downloads.containsKey(pkg)) {
			downloads.put(pkg, new DownloadInfo(this, pUri));
		}

		if (SdkConfig.SDK_VERSION >= 9) {

			startDownloadService(pkg);
		} else {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));

			ResolveInfo info = this.controller.getAdView().getContext()
					.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// The click ping is sent only when an app can open the URL.
			if (info != null) {
				this.controller.getContext().startActivity(intent);
				final String clickPing = pUri.getQueryParameter("dlping");
				new PingThread(clickPing).start();
			}
		}
		return;
	}
}
