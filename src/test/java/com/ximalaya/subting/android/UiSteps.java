package com.ximalaya.subting.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.ximalaya.subting.android.service.UpdateService;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.LocalApp;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the screens do as a user does: wait for what they started, pull a list down, let an update run. */
public final class UiSteps {

	private UiSteps() {
	}

	/**
	 * Lets the main looper and the background tasks run until what was started has been shown: a round runs the
	 * main looper, waits for the tasks queued so far, and runs what they posted; a task started from a reply is
	 * taken by the next round.
	 */
	public static void settle() {
		// Three rounds cover a task started on the main looper, a task started from its reply, and
		// one more started from that reply. A longer chain is not waited for.
		for (int round = 0; round < 3; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			final CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs one task at a time in order, so this marker runs only after
			// every task queued before it has ended.
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					done.countDown();
				}
			});
			LocalApp.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return done.getCount() == 0;
				}
			}, 10000);
		}
		// Runs what the tasks of the third round posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Does the step while the background tasks wait (a task started by it has not run yet), then lets them run
	 * and settles; returns what a background thread threw meanwhile, or null.
	 */
	public static Throwable whileTasksWait(Runnable step) {
		final Throwable[] thrown = new Throwable[1];
		// While the blocker queued below holds the serial executor, every task the step starts
		// queues behind it and cannot run yet.
		final CountDownLatch hold = new CountDownLatch(1);
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Only the last uncaught throwable is kept. The previous handler comes back in the finally
		// block, even when the step throws.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				thrown[0] = e;
			}
		});
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
					// Keeps the interrupt flag for the executor thread instead of swallowing it.
					Thread.currentThread().interrupt();
				}
			}
		});
		try {
			step.run();
			// Released before settle, otherwise settle's marker would queue behind the blocker and
			// wait out its timeout.
			hold.countDown();
			settle();
		} finally {
			hold.countDown();
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		return thrown[0];
	}

	/** Scrolls the list to its top, pulls it down by 300 pixels and lets go; then settles. */
	public static void pull(ListView list) {
		list.setSelection(0);
		// Lets the new selection take effect before the touches arrive.
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		// Moves in 20 px steps from y=40 to y=320, 15 events at 20 ms apart in event time. From
		// the down at y=20, that is the 300 px pull.
		for (int y = 40; y <= 320; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 320, 0));
		settle();
	}

	/** Runs UpdateService as the system does for the intent that started it, until its download has ended. */
	public static void runUpdate(Intent start) {
		// Flags 0 and start id 1, as for the first start of the service.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !UpdateService.isDowning;
			}
		}, 20000);
	}

	/** Waits until the screen opens the downloaded APK (an ACTION_VIEW intent) and returns that intent. */
	public static Intent awaitInstall(final Activity screen) {
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Peek leaves the intent queued until it matches. Only the next intent is looked
				// at, so an earlier one that is not ACTION_VIEW keeps this false.
				Intent next = shadowOf(screen).peekNextStartedActivity();
				return next != null && Intent.ACTION_VIEW.equals(next.getAction());
			}
		}, 20000);
		return shadowOf(screen).getNextStartedActivity();
	}
}
