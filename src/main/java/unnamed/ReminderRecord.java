package unnamed;

import java.util.List;

/**
 * Plain holder; recipients starts null and timestamp starts at zero.
 */
public class ReminderRecord {
	String title;
	String note;
	public List<String> recipients;
	long timestamp;

	/**
	 * Package-private, so only this package can create records.
	 */
	ReminderRecord() {}
}
