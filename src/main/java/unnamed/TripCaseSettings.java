/*
 * Keeps the TripCase export options in memory as a flag for each category, plus auto-add and the
 * user's email, loaded from the default shared preferences when constructed. The filter dialog
 * edits these fields and writes them back under the same keys. The exporter reads them to decide
 * which events to send.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norbetix.idid.iDidApplication;

/**
 * Holds the user's current settings for TripCase integration in memory, loaded from the default shared preferences.
 */
public class TripCaseSettings {
	boolean filterAutoAdd = false;
	boolean filterActivities = false;
	boolean filterAttractions = false;
	boolean filterDrives = false;
	boolean filterFlights = false;
	boolean filterLodging = false;
	boolean filterMeetings = false;
	boolean filterRestaurants = false;
	boolean filterTransport = false;
	/**
	 * Stays null until an email has been saved, since the preference default is null.
	 */
	public String userEmail = null;
	
	/**
	 * Reads preferences through the application instance, so that instance must already exist.
	 */
	public TripCaseSettings() {
		loadFromPreferences();
	}

	/**
	 * Leaves userEmail untouched. The dialog assigns it separately.
	 */
	void resetFilters() {
		filterAutoAdd = false;
		filterActivities = false;
		filterAttractions = false;
		filterDrives = false;
		filterFlights = false;
		filterLodging = false;
		filterMeetings = false;
		filterRestaurants = false;
		filterTransport = false;
	}

	private void loadFromPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
		// With no stored value, every flag defaults to true except flights, which defaults to
		// false.
		if (prefs.getBoolean("keyPreferenceTripCaseAutoAdd", true)) {
			filterAutoAdd = true;
		} else {
			filterAutoAdd = false;
		}

		userEmail = prefs.getString("keyPreferenceTripCaseUserEmail", null);

		if (prefs.getBoolean("keyPreferenceTripCaseFilterAddActivities", true)) {
			filterActivities = true;
		} else {
			filterActivities = false;
		}
		if (prefs.getBoolean("keyPreferenceTripCaseFilterAddAttractions", true)) {
			filterAttractions = true;
		} else {
			filterAttractions = false;
		}
		if (prefs.getBoolean("keyPreferenceTripCaseFilterAddDrives", true)) {
			filterDrives = true;
		} else {
			filterDrives = false;
		}
		if (prefs.getBoolean("keyPreferenceTripCaseFilterAddFlights", false)) {
			filterFlights = true;
		} else {
			filterFlights = false;
		}

		if (prefs.getBoolean("keyPreferenceTripCaseFilterAddMeetings", true)) {
			filterMeetings = true;
		} else {
			filterMeetings = false;
		}

		if (prefs.getBoolean("keyPreferenceTripCaseFilterAddLodging", true)) {
			filterLodging = true;
		} else {
			filterLodging = false;
		}
		if (prefs.getBoolean("keyPreferenceTripCaseFilterAddRestaurants", true)) {
			filterRestaurants = true;
		} else {
			filterRestaurants = false;
		}
		if (prefs.getBoolean("keyPreferenceTripCaseFilterAddTransport", true)) {
			filterTransport = true;
		} else {
			filterTransport = false;
		}
	}
}
