/*
 * Holds the state of one ad download. The URL, package name and three ping URLs come from the
 * click URI. The notification id, system download id and the finished and retry flags are set
 * later through setters. DownloadHandler stores one record per package, and
 * DownloadCompletedReceiver reads and updates it.
 */
package com.qq.e.ads;

import android.net.Uri;

public class DownloadInfo {

	final DownloadHandler handler;
	private int notificationId;
	private String url;
	private String pkgName;
	private String clickPing;
	private String completePing;
	private String errorPing;

	/**
	 * finished and retryPending start false; downloadId stays null and notificationId stays 0
	 * until their setters run.
	 */
	private boolean finished;
	private Long downloadId;
	private boolean retryPending;

	protected DownloadInfo(DownloadHandler pDownloadHandler, Uri pUri) {
		this.handler = pDownloadHandler;
		url = pUri.getQueryParameter("url");
		pkgName = pUri.getQueryParameter("pkgname");
		// The pkgname query value must be present; spaces are removed to match DownloadHandler's
		// map key.
		pkgName = pkgName.replace(" ", "");
		clickPing = pUri.getQueryParameter("dlping");
		completePing = pUri.getQueryParameter("dledping");
		errorPing = pUri.getQueryParameter("dlerrping");
	}

	public final String getUrl() {
		return url;
	}

	public final void setNotificationId(int pNotificationId) {
		notificationId = pNotificationId;
	}

	public final void setDownloadId(Long pDownloadId) {
		downloadId = pDownloadId;
	}

	public final void setFinished(boolean pFinished) {
		finished = pFinished;
	}

	public final String getPkgName() {
		return pkgName;
	}

	public final void setRetryPending(boolean pRetryPending) {
		retryPending = pRetryPending;
	}

	public final String getClickPing() {
		return clickPing;
	}

	public final String getCompletePing() {
		return completePing;
	}

	public final String getErrorPing() {
		return errorPing;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final boolean isRetryPending() {
		return retryPending;
	}

	public final Long getDownloadId() {
		return downloadId;
	}

	public final int getNotificationId() {
		return notificationId;
	}
}
