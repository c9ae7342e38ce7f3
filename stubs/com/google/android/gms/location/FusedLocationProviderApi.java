// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location), which this
// machine lacks. It hands the requests on to Android's LocationManager: high accuracy asks the GPS
// provider, anything else the network provider, with the request's interval and smallest
// displacement; the manager's fixes reach the listener on the main thread. (The interval, the
// manager's minimum time, already keeps fixes further apart than a shorter fastest interval.)
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	/** The LocationManager listener that passes fixes on to each fused listener. */
	private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		LocationManager manager = locationManager(client);
		Forwarder forwarder;
		synchronized (forwarders) {
			forwarder = forwarders.get(listener);
			if (forwarder == null) {
				forwarder = new Forwarder(listener);
				forwarders.put(listener, forwarder);
			}
		}
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// requesting again with the same forwarder replaces its earlier request
		manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
				forwarder, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		LocationManager manager = locationManager(client);
		Forwarder forwarder;
		synchronized (forwarders) {
			forwarder = forwarders.remove(listener);
		}
		if (forwarder != null) {
			manager.removeUpdates(forwarder);
		}
	}

	/** The newest last known fix of the enabled providers, or null when none has one. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = locationManager(client);
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		if (!client.hasConnectedApi(LocationServices.API)) {
			throw new IllegalStateException("GoogleApiClient is not connected with " + LocationServices.API);
		}
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static final class Forwarder implements android.location.LocationListener {
		private final LocationListener listener;

		Forwarder(LocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(location);
		}
	}
}
