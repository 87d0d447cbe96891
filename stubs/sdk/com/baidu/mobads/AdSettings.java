/*
 * Stand-in for the Baidu Mobads SDK's settings (com.baidu.mobads), a closed ad SDK that cannot be had here.
 */
package com.baidu.mobads;

public class AdSettings {

	static String[] keys;

	public static void setKey(String[] keywords) {
		keys = keywords;
	}
}
