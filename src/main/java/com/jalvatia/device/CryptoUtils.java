package com.jalvatia.device;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encoding and digests used for request parameters.
 */
public class CryptoUtils {

	/**
	 * Base64 form (no line breaks) of the given bytes, used for the banner name parameter "n".
	 */
	public static byte[] encode(byte[] data) {
		// Returns the encoded bytes, not a String. The caller converts them.
		return Base64.encode(data, Base64.NO_WRAP);
	}

	/**
	 * Lower-case hex digest of the UTF-8 bytes of text with the given algorithm ("MD5", "SHA-1").
	 */
	static String digest(String algorithm, String text) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] hash = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Two hex digits per byte, high nibble first. The 0xf mask drops sign extension,
				// so the byte 0xAB gives "ab".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when the algorithm or UTF-8 is unavailable.
		return "";
	}
}
