/*
 * The host side of a run under Robolectric: points the app at the stand-in server on this machine, gives it
 * mounted storage, and lets the main looper run until something has happened. Used by the start (StartApp)
 * and by the tests.
 */
package standin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.SoundListenRecord;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.transaction.proxy.AudioFileManager;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Session;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class LocalApp {

	private LocalApp() {
	}

	/** The app's process-wide objects; Robolectric runs every test in one process, a device starts without them. */
	private static final Class<?>[] SINGLETONS = { AppDataModelManage.class, AlbumModelManage.class,
			HistoryManage.class, ImageManager.class, PlayListControl.class, SoundListenRecord.class,
			TingMediaPlayer.class, LocalMediaService.class };

	/**
	 * Starts (once) the stand-in server with a fresh catalog and points the app's addresses at it; the app starts
	 * as a new process on a new device: no singletons left from an earlier test, mounted storage with room, and
	 * the app's folders on this run's storage.
	 */
	public static StandInServer start() {
		freshProcess();
		StandInServer server = StandInServer.get();
		try {
			server.reloadCatalog();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.requests.clear();
		String appDir = Environment.getExternalStorageDirectory().getPath() + "/ting";
		AppConstants.DOWNLOAD_DIR = appDir + "/download";
		AppConstants.INTERNAL_DOWNLOAD_DIR = AppConstants.DOWNLOAD_DIR;
		AppConstants.CACHE_DIR = appDir + "/images";
		AppConstants.INCOM_AUDIO_FILE_DIRECTORY = appDir + "/incomaudio";
		AppConstants.UPDATE_DIR = appDir + "/update";
		AppConstants.SERVER_NET_ADDRESS = server.baseUrl();
		AppConstants.SERVER_NET_ADDRESS_NALI = server.baseUrl() + "nali/";
		AppConstants.mainUrl = server.baseUrl() + "files/apk/ting_new.apk";
		// the image loader keeps the image folder of the first run; a new device has none of its images
		FileUtils.deleteQuietly(new File((String) staticField(ImageManager.class, "DOWNLOAD_CACHE_DIR")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		return server;
	}

	/**
	 * The end of a run, as when the app's process goes: no screen is in front any more and the downloads stop,
	 * their threads finishing first, so none goes on into the next run.
	 */
	public static void stop() {
		MyApplication.mTopActivity = null;
		DownloadHandler.releaseOnExit();
	}

	/** Runs the main looper until the stand-in server has seen a request that starts with the text. */
	public static void awaitRequest(final String start) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !StandInServer.get().requestsStartingWith(start).isEmpty();
			}
		}, 10000);
	}

	/**
	 * Cancels the timers (java.util.Timer fields, with those of the superclasses) of screens that a test leaves:
	 * their threads would go on into the next test, where a new process has none.
	 */
	public static void cancelTimers(Object... owners) {
		try {
			for (Object owner : owners) {
				for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
					for (Field field : type.getDeclaredFields()) {
						if (field.getType() == Timer.class && !Modifier.isStatic(field.getModifiers())) {
							field.setAccessible(true);
							if (field.get(owner) != null) {
								((Timer) field.get(owner)).cancel();
							}
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object staticField(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void freshProcess() {
		stop();
		for (Class<?> type : SINGLETONS) {
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
						&& (field.getType() == type || field.getType() == MyApplication.class)) {
					try {
						field.setAccessible(true);
						field.set(null, null);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		UpdateService.isDowning = false;
		UpdateService.isDownloadBg = false;
		Session.getSession().clear();
		AudioFileManager.getSession().cleanUpSession();
	}

	/** Runs the main looper (and lets background threads work) until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not reached in " + timeoutMs + " ms");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * What the system's download manager does at the end of a download (Robolectric's does not download): the
	 * file fetched from the request's URL (none for a failure), the request's status, and the broadcast.
	 */
	public static void completeDownload(DownloadManager.Request request, File file, int status, long id)
			throws IOException {
		if (file != null) {
			InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
		}
		shadowOf(request).setStatus(status);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
