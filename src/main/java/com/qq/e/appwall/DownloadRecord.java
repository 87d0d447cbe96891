package com.qq.e.appwall;

import android.net.Uri;

import com.qq.e.ads.DownloadInfo;

/**
 * One app download of the wall: the banner's {@link DownloadInfo} under the names the wall uses.
 * The query of the /download call gives url, pkgname, dlping, dledping and dlerrping.
 */
public final class DownloadRecord extends DownloadInfo {

	final DownloadRegistry registry;

	DownloadRecord(DownloadRegistry pRegistry, Uri pUri) {
		// The first argument is null; every value of the record comes from the query of pUri.
		super(null, pUri);
		this.registry = pRegistry;
	}

	public final String getDownloadUrl() {
		return getUrl();
	}

	public final String getPackageName() {
		return getPkgName();
	}

	/** dlping, sent when the download starts */
	public final String getStartReportUrl() {
		return getClickPing();
	}

	/** dledping, sent when the download has finished */
	public final String getSuccessReportUrl() {
		return getCompletePing();
	}

	/** dlerrping, sent when the download has failed */
	public final String getFailReportUrl() {
		return getErrorPing();
	}

	public final Long getId() {
		return getDownloadId();
	}

	/** Set once the completion broadcast of this download has been taken care of. */
	public final void setHandled(boolean pHandled) {
		setFinished(pHandled);
	}

	/**
	 * isHandled, isDone, markHandled and begin all read or write the same finished flag as
	 * setHandled.
	 */
	public final boolean isHandled() {
		return isFinished();
	}

	public final void markHandled() {
		setFinished(true);
	}

	public final boolean isDone() {
		return isFinished();
	}

	public final void begin(boolean pDone) {
		setFinished(pDone);
	}

	/** The download failed: a new /download call starts it again. */
	public final void setFailed(boolean pFailed) {
		setRetryPending(pFailed);
	}

	/**
	 * Reads the flag setFailed writes, so it is true after a failed download.
	 */
	public final boolean isInstallable() {
		return isRetryPending();
	}
}
