/*
 * Runs on a worker thread: it lowers that thread to background priority, then asks the download
 * service to complete the URL's download with the given segment count.
 */
package com.jalvatia.monitor;

import android.os.Process;

class PriorityTaskRunnable implements Runnable {
	final ArchiveMonitorDownloadService service;
	final String url;
	final int segments;

	PriorityTaskRunnable(ArchiveMonitorDownloadService service, String url, int segments) {
		this.service = service;
		this.url = url;
		this.segments = segments;
	}

	@Override
	public void run() {
		// Set inside run so the lower priority applies to whichever thread executes this task.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		service.completeDownload(url, segments);
	}
}
