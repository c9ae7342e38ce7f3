// Stand-in for Google Play services' LocationServices (play-services-location), which this machine
// lacks: the fused location API, run on Android's LocationManager (see FusedLocationProviderApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
