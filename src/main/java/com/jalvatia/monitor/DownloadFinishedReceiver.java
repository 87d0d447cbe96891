package com.jalvatia.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes a finished download (extra "url") out of the monitor's download queue.
 */
class DownloadFinishedReceiver extends BroadcastReceiver {
	final AdMonitor monitor;

	DownloadFinishedReceiver(AdMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the "download_finished" action counts. The null check keeps an unset queue from
		// throwing.
		if ("download_finished".equals(intent.getAction()) && monitor.downloadQueue != null) {
			monitor.downloadQueue.remove(intent.getStringExtra("url"));
		}
	}
}
