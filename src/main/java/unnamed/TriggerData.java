/*
 * Describes one trigger candidate with start and end places, locations and time, and orders
 * candidates by ascending priority, which defaults to 10.
 */
package unnamed;

import android.location.Location;

import java.util.Collection;
import java.util.Comparator;

public class TriggerData {
	int						priority	= 10;
	Long					id;

	public String			endPlaceId;
	public String			startPlaceId;
	public Location			targetLocation;
	public Location			location;
	public int				hour;
	public long				utc;
	public Collection<String>
							endPlaceTypes;
	public Collection<String>
							startPlaceTypes;

	public static class PriorityComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByPriority((TriggerData) lhs, (TriggerData) rhs);
		}

		public int compareByPriority(TriggerData lhs, TriggerData rhs) {
			int result = 0;

			// A null on either side counts as equal; arguments that aren't TriggerData fail the
			// cast in compare.
			if (lhs != null && rhs != null) {
				result = Integer.valueOf(lhs.priority).compareTo(rhs.priority);
			}

			return result;
		}
	}

}
