/*
 * Requests driving directions between two locations from the Google Directions web service and
 * parses the JSON reply into a DirectionsResponse.
 */
package unnamed;

import android.location.Location;

import java.util.Map;

public class DirectionsFetcher {

	private static final String TAG = DirectionsFetcher.class.getSimpleName();

	/**
	 * Any failure in building, fetching or parsing is logged and yields null.
	 */
	public static DirectionsResponse getDirections(Location origin, Location dest) {
		DirectionsResponse response = null;
		try {
			String url = buildDirectionsUrl(origin, dest);
			String jsonString = IdidHelper.getString(url, (Map) null);
			response = DirectionsResponse.parse(jsonString);
		} catch (Exception ex) {
			IdidHelper.logException(TAG, ex);
		}
		return response;
	}

	private static String buildDirectionsUrl(Location origin, Location dest) {
		String dirUrl = "https://maps.googleapis.com/maps/api/directions/json";
		// Each coordinate is joined as latitude,longitude; alternatives asks for several routes,
		// and departure_time=now asks for traffic-aware durations.
		String url = dirUrl +
			"?origin=" + origin.getLatitude() + "," + origin.getLongitude() +
			"&destination=" + dest.getLatitude() + "," + dest.getLongitude() +
			"&alternatives=true" +
			"&departure_time=now" +
			"&key=YOUR_API_KEY";

		return url;
	}

}
