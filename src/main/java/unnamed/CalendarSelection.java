/*
 * Names a chosen calendar by account type, account name and display name; CalendarManager fills in
 * calendarId from provider lookups.
 */
package unnamed;

public class CalendarSelection {
	public String accountType;
	public String accountName;
	public String calendarName;
	long calendarId;
	
	@Override
	public String toString() {
		return this.calendarName + "@" + this.accountName + "@" + this.accountType;
	}
}
