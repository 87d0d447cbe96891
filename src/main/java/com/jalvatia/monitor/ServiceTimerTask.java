/*
 * Each timer tick calls the service's resumeDownloads.
 */
package com.jalvatia.monitor;

import java.util.TimerTask;

class ServiceTimerTask extends TimerTask {
	final ArchiveMonitorDownloadService service;

	ServiceTimerTask(ArchiveMonitorDownloadService s) {
		service = s;
	}

	@Override
	public void run() {
		service.resumeDownloads();
	}
}
