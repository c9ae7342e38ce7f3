package unnamed;

import android.location.Location;

import com.norbetix.idid.Coupon;

import java.util.Map;

/**
 * Asks the deals service for the deals near a location. Blocks on the network, so callers run it
 * off the main thread.
 */
public class CouponFetcher {
	private static final String TAG = CouponFetcher.class.getSimpleName();

	/**
	 * The deals within a mile of the location, or null when the request or its reply fails.
	 */
	public static Coupon[] fetchCoupons(Location location) {
		UrlBuilder url = new UrlBuilder("http://api.8coupons.com/v1/getdeals")
			.addParam("key", "YOUR_API_KEY")
			.addParam("lat", Double.toString(location.getLatitude()))
			.addParam("lon", Double.toString(location.getLongitude()))
			.addParam("mileradius", "1")
			.addParam("limit", "20");
		try {
			return Coupon.getCouponsFromJson(IdidHelper.getString(url.toString(), (Map<String, String>) null));
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			return null;
		}
	}
}
