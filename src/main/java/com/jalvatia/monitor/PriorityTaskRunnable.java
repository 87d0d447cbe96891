package com.jalvatia.monitor;

import android.os.Process;

class PriorityTaskRunnable implements Runnable {
	final ArchiveMonitorDownloadService service;
	final String url;
	final int priority;

	PriorityTaskRunnable(ArchiveMonitorDownloadService s, String u, int p) {
		service = s;
		url = u;
		priority = p;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		service.completeDownload(url, priority);
	}
}
