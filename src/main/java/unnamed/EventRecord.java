/*
 * Plain package-private holder for one event's text, times, location and place fields.
 */
package unnamed;

import android.location.Location;

class EventRecord
{
	String title;
	String description;
	long startTime;
	long endTime;
	Location location;
	String placeId;
	String city;
	String state;
	String country;
}
