// Stand-in for Google Play services' com.google.android.gms.location.LocationListener
// (play-services-location), which this machine lacks: hears the fixes of the fused location API.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
