// Stand-in for Google Play services' GoogleApiAvailability (play-services-base), which this machine
// lacks. The stand-in's location services run on Android's own LocationManager, so they are
// available exactly when the context offers that system service.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	private GoogleApiAvailability() {
	}

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		if (context != null && context.getSystemService(Context.LOCATION_SERVICE) != null) {
			return ConnectionResult.SUCCESS;
		}
		return ConnectionResult.SERVICE_MISSING;
	}
}
