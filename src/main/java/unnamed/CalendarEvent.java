/*
 * A plain holder for one calendar event's location, title, start time and id.
 */
package unnamed;

public class CalendarEvent {
	public String location;
	public String title;
	public long startTime;
	long eventId;

	CalendarEvent() {}
}
