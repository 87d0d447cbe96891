/*
 * Makes threads that are never daemons and always run at normal priority, whatever the creating
 * thread's own settings.
 */
package com.ximalaya.subting.android.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads "namePrefix-1", "namePrefix-2", ...
 */
public class DefaultThreadFactory implements ThreadFactory {
	private final String namePrefix;
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public DefaultThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
		// A new Thread takes its daemon flag and priority from the thread calling newThread, so
		// both are reset here.
		if (t.isDaemon())
			t.setDaemon(false);
		if (t.getPriority() != Thread.NORM_PRIORITY)
			t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}
}
