/*
 * Static helpers that read free and total bytes of internal data storage, external storage or a
 * given path through StatFs. They return ERROR (-1) when the storage check fails, and format byte
 * counts as KiB or MiB text with thousands separators.
 */
package com.ximalaya.subting.android.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 获取内存空间存储工具类
 */
public class MemorySpaceUtil {
	final static int ERROR = -1;

	/**
	 * 判断SD Card是否可以使用
	 */
	public static boolean isExternalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取手机内部可用空间大小
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are long, so large disks do not overflow; 100,000 free blocks of 4096 bytes
		// give 409,600,000.
		return availableBlocks * blockSize;
	}
	
	/**
	 * 获取手机内部总空间大小
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * 获取手机外部可用空间大小
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableExternalMemorySize() {
		if (isExternalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			// -1 when external storage is not mounted, so callers must tell it apart from a real
			// size.
			return ERROR;
		}
	}
	
	/**
	 * 获取手机外部总空间大小
	 */
	@SuppressWarnings("deprecation")
	public static long getTotalExternalMemorySize() {
		if (isExternalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return ERROR;
		}
	}


	/**
	 * 格式化存储大小
	 * @param size
	 */
	public static String formatSize(long size) {
		// Divides by 1024 at most twice, truncating: 5,000,000 gives 4882 then 4, so "4MiB";
		// 2,000,000,000 gives 1907, shown as "1,907MiB"; below 1024 no suffix is added.
		String suffix = null;

		if (size >= 1024) {
			suffix = "KiB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MiB";
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		// Inserts a comma every three digits from the right; for "1907" the first offset is 1.
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

	/**
	 * 获取可用存储空间
	 * @param path
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableMemorySize(File path) {
		// Gated on external storage being mounted, whatever path is passed.
		if (isExternalMemoryAvailable()) {
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			return ERROR;
		}
	}
	
	/**
	 * 获取总存储空间
	 * @param path
	 */
	@SuppressWarnings("deprecation")
	public static long getTotalMemorySize(File path) {
		// Here the path itself must be non-null and exist.
		if (path != null && path.exists()) {
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return ERROR;
		}
	}
}
