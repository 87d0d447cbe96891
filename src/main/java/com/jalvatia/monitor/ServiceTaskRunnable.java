package com.jalvatia.monitor;

class ServiceTaskRunnable implements Runnable {
	final ArchiveMonitorDownloadService service;
	final ApkInstaller reporter;
	final String url;

	ServiceTaskRunnable(ArchiveMonitorDownloadService s, ApkInstaller r, String u) {
		service = s;
		reporter = r;
		url = u;
	}

	@Override
	public void run() {
		reporter.reportPackageRemoved(service.context, url);
	}
}
