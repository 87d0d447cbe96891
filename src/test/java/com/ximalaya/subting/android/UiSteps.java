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
		for (int round = 0; round < 3; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			final CountDownLatch done = new CountDownLatch(1);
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the list to its top, pulls it down by 300 pixels and lets go; then settles. */
	public static void pull(ListView list) {
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 320; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 320, 0));
		settle();
	}

	/** Runs UpdateService as the system does for the intent that started it, until its download has ended. */
	public static void runUpdate(Intent start) {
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
				Intent next = shadowOf(screen).peekNextStartedActivity();
				return next != null && Intent.ACTION_VIEW.equals(next.getAction());
			}
		}, 20000);
		return shadowOf(screen).getNextStartedActivity();
	}
}
