/*
 * Reads a raw resource of the app into a string, copying it in 1 KB blocks.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FileOption {

	/**
	 * The raw resource as UTF-8 text, or null when it cannot be read.
	 */
	public static String readRawFileData(Context context, int rawId) {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(rawId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// The bytes are decoded only after the whole stream is read, so a multi-byte UTF-8
			// character split across two blocks stays intact.
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Logger.log(e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
