package com.qq.e.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * A one-shot listener: the first fix is written as strings into SdkConfig's latitude and
 * longitude, and then the listener unregisters itself through the manager it holds. The other
 * callbacks only log the provider name.
 */
final class LocationUpdater implements LocationListener {
	/**
	 * Location manager
	 */
	final LocationManager	manager;

	LocationUpdater(LocationManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public final void onLocationChanged(final Location location) {
		SdkConfig.latitude = "" + location.getLatitude();
		SdkConfig.longitude = "" + location.getLongitude();
		// Removing updates here stops the listener from firing again.
		this.manager.removeUpdates(this);
	}

	@Override
	public final void onProviderDisabled(final String provider) {
		SdkLog.logSdk(provider);
	}

	@Override
	public final void onProviderEnabled(final String provider) {
		SdkLog.logSdk(provider);
	}

	@Override
	public final void onStatusChanged(final String provider, final int status,
			final Bundle extras) {
		SdkLog.logSdk(provider);
	}

}
