// Stand-in for Google Play services' LocationRequest (play-services-location), which this machine
// lacks: how often and how precisely the fused location API should deliver fixes.
package com.google.android.gms.location;

public final class LocationRequest {

	static final int PRIORITY_HIGH_ACCURACY = 100;
	static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	long interval = 3600000L;
	long fastestInterval = 600000L;
	float smallestDisplacement = 0f;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		this.smallestDisplacement = meters;
		return this;
	}
}
