/*
 * Keeps one shared list of predictions matched by their end place location. add replaces an
 * earlier entry within 600 metres, and find returns the first entry within 600 metres whose
 * timestamp is under a minute old.
 */
package unnamed;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationTriggerList {
	private static LocationTriggerList	instance	= null;

	private List<Prediction>			triggers	= new ArrayList<Prediction>();

	public static LocationTriggerList getInstance() {
		if (instance == null) {
			instance = new LocationTriggerList();
		}

		return instance;
	}

	/**
	 * Only the first nearby entry is removed, and the new prediction goes to the end, so find
	 * checks older entries first.
	 */
	public void add(Prediction place) {
		if (place == null || place.endPlace == null || place.endPlace.location == null) {
			return;
		}

		Prediction match = null;

		for (Prediction each : this.triggers) {
			if (each.endPlace.location.distanceTo(place.endPlace.location) < 600) {
				match = each;
				break;
			}
		}

		if (match != null) {
			this.triggers.remove(match);
		}

		this.triggers.add(place);
	}

	public Prediction find(Location location) {
		Prediction match = null;
		long now = System.currentTimeMillis();

		for (Prediction each : this.triggers) {
			if (now - each.timestamp < 60000
					&& each.endPlace.location.distanceTo(location) < 600) {
				match = each;
				break;
			}
		}

		return match;
	}

	protected void clear() {
		this.triggers.clear();
	}
}
