/*
 * Holds one recorded route with its duration, distance and end points, plus helpers to compare
 * durations and pick the shortest distance.
 */
package unnamed;

import android.location.Location;

import java.util.Collection;

public class LocationFix {
	long		utc;
	long		id;
	public String		points;
	int			count;
	public int			duration;
	public int			distance;
	public Location		start;
	public Location		end;

	/**
	 * Near when the two durations differ by less than 180.
	 */
	boolean isNearDuration(LocationFix other) {
		return Math.abs(duration - other.duration) < 180;
	}

	/**
	 * Returns Integer.MAX_VALUE for an empty collection.
	 */
	public static int minimumDistance(Collection<LocationFix> routes) {
		int result = Integer.MAX_VALUE;

		for (LocationFix fix : routes) {
			result = (fix.distance < result ? fix.distance : result);
		}

		return result;
	}

}
