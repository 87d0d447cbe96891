/*
 * The host side of a run under Robolectric: points the app at the stand-in server on this machine, gives it
 * mounted storage, and lets the main looper run until something has happened. Used by the start (StartApp)
 * and by the tests.
 */
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ximalaya.subting.android.AppConstants;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class LocalApp {

	private LocalApp() {
	}

	/**
	 * Starts (once) the stand-in server with a fresh catalog and points the app's addresses at it; storage is
	 * mounted, and the app's folders are those of this run's storage, as on a new device.
	 */
	public static StandInServer start() {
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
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
