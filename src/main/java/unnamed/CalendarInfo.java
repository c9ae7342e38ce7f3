/*
 * Holds one calendar's display name, provider row id and whether its events sync.
 */
package unnamed;

public class CalendarInfo {
	public String name;
	boolean syncEvents;
	public long id;
	
	CalendarInfo( String name, boolean syncEvents, long id ){
		super();
		this.name = name;
		this.syncEvents = syncEvents;
		this.id = id;
	}
}
