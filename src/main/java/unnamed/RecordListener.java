package unnamed;

// callback receiving a finished record
public interface RecordListener {
	/**
	 * Receives a finished record; its fields may still be null.
	 */
	void onRecord(ReminderRecord record);
}
