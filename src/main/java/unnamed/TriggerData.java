package unnamed;

import android.location.Location;

import java.util.Collection;
import java.util.Comparator;

public class TriggerData {
	int						priority	= 10;
	Long					ownerId;

	public String			label;
	public String			text;
	public Location			targetLocation;
	public Location			location;
	public int				radius;
	public long				duration;
	public Collection<String>
							numbers;
	public Collection<String>
							emails;

	/**
	 * Raw comparator ordering by ascending priority, which defaults to 10. A non-TriggerData
	 * argument throws ClassCastException. A null on either side compares equal.
	 */
	public static class PriorityComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByPriority((TriggerData) lhs, (TriggerData) rhs);
		}

		public int compareByPriority(TriggerData lhs, TriggerData rhs) {
			int result = 0;

			if (lhs != null && rhs != null) {
				result = Integer.valueOf(lhs.priority).compareTo(rhs.priority);
			}

			return result;
		}
	}

}
