package unnamed;

import java.util.List;

/**
 * Plain holder; recipients starts null and contactId starts at zero.
 */
public class ReminderRecord {
	String displayName;
	String mobileNumber;
	public List<String> recipients;
	long contactId;

	/**
	 * Package-private, so only this package can create records.
	 */
	ReminderRecord() {}
}
