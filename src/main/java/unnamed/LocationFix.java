package unnamed;

import android.location.Location;

import java.util.Collection;

public class LocationFix {
	long		time;
	long		timestamp;
	public String		provider;
	int			accuracy;
	public int			bearing;
	public int			minValue;
	public Location		location;
	public Location		previousLocation;

	/**
	 * Compares raw degrees with no wraparound. Example: 350 and 10 differ by 340, so they do not
	 * count as near.
	 */
	boolean isNearBearing(LocationFix other) {
		return Math.abs(bearing - other.bearing) < 180;
	}

	/**
	 * An empty collection yields Integer.MAX_VALUE.
	 */
	public static int minimumValue(Collection<LocationFix> fixes) {
		int result = Integer.MAX_VALUE;

		for (LocationFix fix : fixes) {
			result = (fix.minValue < result ? fix.minValue : result);
		}

		return result;
	}

}
