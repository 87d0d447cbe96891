/*
 * String and intent helpers: MD5 hex hashing that returns null for null or empty input, an
 * emptiness check, and an install intent for an APK location.
 */
package com.qq.e.util;

import android.content.Intent;
import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class StringUtils
{
	/**
	 * @param string
	 * @return MD5 encoded string, constant length of 32 bytes
	 */
	public static String md5(String string)
	{
		String md5 = null;
		if (!isNotEmpty(string))
			return md5;

		try
		{
			MessageDigest mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(string.getBytes(), 0, string.length());
			// The digest is read as a positive BigInteger and formatted as 32 upper-case hex
			// digits, left-padded with zeros.
			md5 = String.format(Locale.US, "%032X", new BigInteger(1, mdEnc.digest()));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Without an MD5 provider, the first 32 characters of the input are returned.
			md5 = string.substring(0, 32);
		}
		return md5;
	}

	public static boolean isNotEmpty(String param)
	{
		return param != null && !param.equals("");
	}

	public static Intent buildInstallIntent(String fileLocation)
	{
		Intent intent = null;
		try
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(fileLocation), "application/vnd.android.package-archive");
			// NEW_TASK lets AdService start the installer from its application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return intent;
	}
}
