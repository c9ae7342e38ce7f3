/*
 * Holds the flags and optional text that buildQuery turns into its selection. Each true flag adds
 * one OR alternative, and non-empty searchText adds an AND match. reset lets one instance be
 * reused.
 */
package unnamed;

// search criteria for querying the calendar
public class EventFilter {
	public boolean hasCall = false;
	public boolean hasDriving = false;
	public boolean hasFlying = false;
	public boolean hasHover = false;
	public boolean hasSleep = false;
	/**
	 * This flag is package-private and none of the factories here set it, not even all.
	 */
	boolean hasPlace = false;
	public String searchText = null;

	public static EventFilter all() {
		EventFilter filter = new EventFilter();
		filter.hasCall = true;
		filter.hasDriving = true;
		filter.hasFlying = true;
		filter.hasHover = true;
		filter.hasSleep = true;
		return filter;
	}

	public static EventFilter hover() {
		EventFilter filter = new EventFilter();
		filter.hasHover = true;
		return filter;
	}

	public static EventFilter sleep() {
		EventFilter filter = new EventFilter();
		filter.hasSleep = true;
		return filter;
	}

	public static EventFilter driving() {
		EventFilter filter = new EventFilter();
		filter.hasDriving = true;
		return filter;
	}

	public void reset() {
		hasCall = false;
		hasDriving = false;
		hasFlying = false;
		hasHover = false;
		hasSleep = false;
		hasPlace = false;
		searchText = null;
	}
}
