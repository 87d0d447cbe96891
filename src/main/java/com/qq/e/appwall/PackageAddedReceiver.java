package com.qq.e.appwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qq.e.appwall.util.AppwallLog;

/**
 * Registered when an app of the wall is handed to the installer; tells the wall's page that the
 * package is now installed (status 5).
 */
public class PackageAddedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without data there is no package name, and nothing is reported.
		if (intent.getData() == null) {
			return;
		}
		// For package:com.example.app this gives com.example.app.
		String pkgName = intent.getData().getSchemeSpecificPart();
		AppwallLog.log("package added:", pkgName);
		GdtAppwall.notifyStatusFive(pkgName);
	}
}
