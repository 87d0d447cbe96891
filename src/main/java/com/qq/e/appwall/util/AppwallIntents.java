package com.qq.e.appwall.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;

import com.qq.e.util.StringUtils;

/**
 * The wall's string and intent helpers: the banner's {@link StringUtils} under the wall's names.
 */
public final class AppwallIntents {

	/**
	 * Install intent for a downloaded APK, given as a URI (file://...) or as a plain file path.
	 */
	public static Intent getInstallIntent(String location) {
		if (location != null && Uri.parse(location).getScheme() == null) {
			location = Uri.fromFile(new File(location)).toString();
		}
		return StringUtils.buildInstallIntent(location);
	}

	public static Intent buildInstallIntent(String path) {
		return getInstallIntent(path);
	}

	/**
	 * Package name inside a downloaded APK (local URI or path), or null if it is no readable APK.
	 */
	public static String getPackageFromApk(Context context, String localUri) {
		if (localUri == null) {
			return null;
		}
		String path = localUri;
		Uri uri = Uri.parse(localUri);
		if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		}
		// A missing or unparsable archive gives null.
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
		return info != null ? info.packageName : null;
	}

	public static boolean isNotEmpty(String value) {
		return StringUtils.isNotEmpty(value);
	}

	public static String hash(String value) {
		return StringUtils.md5(value);
	}
}
