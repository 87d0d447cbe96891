/*
 * Runs the package-added report for one package name on whatever thread executes it, using the
 * download service's context.
 */
package com.jalvatia.monitor;

class ServiceTaskRunnable implements Runnable {
	final ArchiveMonitorDownloadService service;
	final ApkInstaller reporter;
	final String packageName;

	ServiceTaskRunnable(ArchiveMonitorDownloadService service, ApkInstaller reporter, String packageName) {
		this.service = service;
		this.reporter = reporter;
		this.packageName = packageName;
	}

	@Override
	public void run() {
		reporter.reportPackageAdded(service.context, packageName);
	}
}
