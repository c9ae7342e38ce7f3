package unnamed;

import android.location.Location;
import android.util.Log;

import com.norbetix.idid.Address;

import java.util.Map;

/**
 * Performs reverse-geocoding lookup for locations.
 */
public class AddressLookup {
    private static final String TAG = AddressLookup.class.getSimpleName();

    /**
     * Perform reverse-geocoding lookup for the specified location.
     * @param location The {@link Location} to perform reverse-geocoding for.
     * @return The address near this location or null if lookup could not be performed.
     */
    public static String reverseGeocode(Location location) {
        String address = null;

        try {
            com.norbetix.idid.Address response =
                    com.norbetix.idid.Address.fromJson(
                            IdidHelper.getString(buildReverseUrl(location), (Map) null));
            if (response != null) {
                address = response.getStreetAddress();
            } else {
                Log.e(TAG, "Error response for address query.");
            }
        } catch (Exception e) {
            IdidHelper.logException(TAG, e);
        }

        return address;
    }

    /**
     * Perform geocoding lookup for the address specified.
     */
    public static com.norbetix.idid.Address geocode(String address) {
        com.norbetix.idid.Address response = null;

        try {
            response = com.norbetix.idid.Address.fromJson(
                    IdidHelper.getString(buildGeocodeUrl(address), (Map) null));
        } catch (Exception e) {
            IdidHelper.logException(TAG, e);
        }

        return response;
    }

    private static String buildReverseUrl(Location location) {
        StringBuilder url = new StringBuilder("http://maps.googleapis.com/maps/api/geocode/json");
        url.append("?latlng=").append(location.getLatitude()).append(",").append(location.getLongitude());
        url.append("&sensor=true");

        return url.toString();
    }

    private static String buildGeocodeUrl(String address) {
        StringBuilder url = new StringBuilder("http://maps.googleapis.com/maps/api/geocode/json");
        url.append("?address=").append(IdidHelper.normalizeUrlQuery(address));
        url.append("&sensor=false");

        return url.toString();
    }
}
