package com.qq.e.appwall.util;

import android.content.Context;

/**
 * Local store of the app wall. The wall's manager creates it with its context; nothing is kept in
 * it yet.
 */
public final class LocalStore {

	public LocalStore(Context context) {
	}
}
