package com.ximalaya.subting.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmap cache in a folder, one file per key, bounded in bytes: the least recently used files go
 * first. It also writes the image loader's permanent files.
 */
public class DiskLruCache {
	/**
	 * Only files with this prefix are loaded, sized and evicted; other files in the folder are
	 * left alone.
	 */
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long maxCacheByteSize;
	private long cacheByteSize = 0;
	/** key -> file, in access order. */
	private final LinkedHashMap<String, File> mLinkedHashMap = new LinkedHashMap<String, File>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		maxCacheByteSize = maxByteSize;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			// Files left from an earlier run join the cache, oldest first.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Compared by sign, since casting the long difference to int could overflow.
					long d = a.lastModified() - b.lastModified();
					return d < 0 ? -1 : (d > 0 ? 1 : 0);
				}
			});
			for (File f : files) {
				if (f.isFile() && f.getName().startsWith(CACHE_FILENAME_PREFIX)) {
					mLinkedHashMap.put(f.getName(), f);
					// The starting size may exceed the limit; it is only trimmed on the next put.
					cacheByteSize += f.length();
				}
			}
		}
	}

	/**
	 * The cache of a folder; the folder is made when missing. Never null: when the folder cannot
	 * be written, puts are dropped and gets find nothing.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new DiskLruCache(cacheDir, maxByteSize);
	}

	/**
	 * uniqueName inside the app's external cache folder when the storage is mounted, otherwise
	 * inside its internal cache folder.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalCacheDir();
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, uniqueName);
	}

	/**
	 * Deletes the files in the folder.
	 */
	public static void clearCache(File cacheDir) {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}

	public synchronized void put(String key, Bitmap data) {
		if (key == null || data == null) {
			return;
		}
		String name = fileName(key);
		// A key already stored keeps its file; the new bitmap is not written.
		if (mLinkedHashMap.containsKey(name)) {
			return;
		}
		File file = new File(mCacheDir, name);
		try {
			writeBitmap(data, file, Bitmap.CompressFormat.JPEG);
		} catch (IOException e) {
			Logger.log(e);
			// A partial file would otherwise carry the prefix and join the cache on the next run.
			file.delete();
			return;
		}
		mLinkedHashMap.put(name, file);
		cacheByteSize += file.length();
		flushCache();
	}

	public synchronized Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		String name = fileName(key);
		File file = mLinkedHashMap.get(name);
		if (file == null) {
			return null;
		}
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		// A missing or undecodable file is dropped, so later gets do not try it again.
		if (bitmap == null) {
			mLinkedHashMap.remove(name);
			cacheByteSize -= file.length();
			file.delete();
		}
		return bitmap;
	}

	/**
	 * Writes the image of url to filePath, outside the bounded cache: PNG when the URL names a
	 * .png, JPEG otherwise.
	 */
	public void writeBitmapToFile(Bitmap bitmap, String filePath, String url) throws IOException {
		// Case is ignored, so ".PNG" also gives PNG.
		Bitmap.CompressFormat format = url != null && url.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		writeBitmap(bitmap, new File(filePath), format);
	}

	private static void writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
			// Quality 90; PNG ignores it. A false result becomes an IOException so that put
			// deletes the file.
			if (!bitmap.compress(format, 90, out)) {
				throw new IOException("compress failed");
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Removes the least recently used files until the cache fits its size.
	 */
	private void flushCache() {
		Iterator<Map.Entry<String, File>> it = mLinkedHashMap.entrySet().iterator();
		// Iteration starts at the least recently used. Example: limit 100, size 130, oldest files
		// 20 and 15 bytes: both go, leaving 95.
		while (cacheByteSize > maxCacheByteSize && it.hasNext()) {
			File file = it.next().getValue();
			cacheByteSize -= file.length();
			file.delete();
			it.remove();
		}
	}

	private static String fileName(String key) {
		// Hashing turns any key, such as a URL, into a valid file name.
		return CACHE_FILENAME_PREFIX + MD5.md5(key);
	}
}
