/*
 * Stand-in for the Baidu Mobads SDK's banner size (com.baidu.mobads), a closed ad SDK that cannot be had here.
 */
package com.baidu.mobads;

public enum AdSize {
	Banner
}
