package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.AppConstants;

import java.io.File;
import java.io.IOException;

/**
 * APK files in AppConstants.UPDATE_DIR, named "<apkName>.apk".
 */
public class UpgradeFileUtil {
	/**
	 * The file made by the last createFile.
	 */
	public static File updateFile;

	/**
	 * Makes an empty UPDATE_DIR/<apkName>.apk (an old one is replaced) and keeps it in updateFile.
	 */
	public static File createFile(String apkName) throws IOException {
		File dir = new File(AppConstants.UPDATE_DIR);
		// An existing folder is fine; one that cannot be made is an IOException.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File file = new File(dir, apkName + ".apk");
		if (file.exists()) {
			file.delete();
		}
		// If the old file could not be deleted, createNewFile returns false and this throws.
		if (!file.createNewFile()) {
			throw new IOException("cannot create " + file);
		}
		// Set only after the file was made.
		updateFile = file;
		return file;
	}

	public static boolean existFile(String apkName) {
		// A folder of that name does not count; an empty file left by createFile does.
		return new File(AppConstants.UPDATE_DIR, apkName + ".apk").isFile();
	}
}
