package com.ximalaya.subting.android.transaction.download;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.database.DataBaseHelper;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.ToolUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.CoreRoutes;
import standin.LocalApp;
import standin.StandInServer;

/** What the download tests share: the stand-in's tracks as the app gets them, the files and the rows. */
public final class Downloads {

	private Downloads() {
	}

	/** Sets the active network as NetworkUtils.getNetType reads it: -1 none, 0 mobile, 1 Wi-Fi. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network at all.
		Shadows.shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type == 1 ? ConnectivityManager.TYPE_WIFI
						: ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A track of the catalog with its absolute audio URLs. */
	public static SoundInfo sound(StandInServer server, long trackId) {
		SoundInfo s = new SoundInfo();
		s.trackId = trackId;
		// For example, 54007 gives album 54 and the title 第7集.
		s.albumId = trackId / 1000;
		s.uid = 1;
		s.title = "第" + trackId % 1000 + "集";
		s.albumName = "专辑" + s.albumId;
		s.playUrl64 = server.baseUrl() + "files/audio/" + trackId + "_64.mp3";
		s.playUrl32 = server.baseUrl() + "files/audio/" + trackId + "_32.mp3";
		return s;
	}

	public static File file(String url) {
		// Files are named by the MD5 of the URL, so the 64 and 32 kbps URLs of a track give two
		// different files.
		return new File(AppConstants.DOWNLOAD_DIR, ToolUtil.md5(url));
	}

	/** True when the file holds exactly the bytes the stand-in serves for the track. */
	public static boolean complete(SoundInfo s, int length) throws IOException {
		File f = file(s.playUrl64);
		// The length is checked first, so a short file is never read.
		return f.length() == length
				&& Arrays.equals(CoreRoutes.pattern(s.trackId, length), java.nio.file.Files.readAllBytes(f.toPath()));
	}

	/** Writes the first bytes of the track, as an interrupted download leaves them. */
	public static void writePart(SoundInfo s, int length) throws IOException {
		new File(AppConstants.DOWNLOAD_DIR).mkdirs();
		FileOutputStream out = new FileOutputStream(file(s.playUrl64));
		out.write(CoreRoutes.pattern(s.trackId, length));
		out.close();
	}

	/** The row of the track: {status, downloaded, filesize, orderNum}, or null. */
	public static long[] row(long trackId) {
		Cursor c = null;
		try {
			c = DataBaseHelper.dbRawQuery(RuntimeEnvironment.getApplication(),
					"SELECT status, downloaded, filesize, orderNum FROM t_download WHERE track_id = ?",
					new String[] { String.valueOf(trackId) });
			if (!c.moveToFirst()) {
				return null;
			}
			return new long[] { c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3) };
		} catch (Throwable e) {
			// Any database failure fails the test instead of being returned as a missing row.
			throw new AssertionError(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static int rows() {
		Cursor c = null;
		try {
			c = DataBaseHelper.dbRawQuery(RuntimeEnvironment.getApplication(), "SELECT track_id FROM t_download", null);
			return c.getCount();
		} catch (Throwable e) {
			throw new AssertionError(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Waits until the row of the track has that status. */
	public static void awaitStatus(final long trackId, final int status) {
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				long[] r = row(trackId);
				// While there is no row, the wait goes on; after 20 s, idleUntil throws an
				// AssertionError.
				return r != null && r[0] == status;
			}
		}, 20000);
	}
}
