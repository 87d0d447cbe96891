/*
 * Hashes a string's default-charset bytes with MD5 into 32 lowercase hex digits; null input is
 * returned as is.
 */
package com.ximalaya.subting.android.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {
	
	/**MD5加密*/
	public static String md5(String str) {
		if(str != null) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(str.getBytes(  ));
				byte mesDigest[] = digest.digest();
				BigInteger number = new BigInteger(1, mesDigest);
				
				// Convert digest to hex format.
				str = number.toString(16);
				// BigInteger drops leading zero digits, so a short result is padded back to 32.
				while (str.length()<32){
					str = "0" + str;
				}
				
			} catch(Exception e) {
				Logger.log("md5加密出错" + e.getMessage());
			}
		}
		
		return str;
	}
}
