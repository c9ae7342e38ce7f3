/*
 * Pairs each constant with a fixed column name string, which toString returns so the constant can
 * stand in wherever that name is needed.
 */
package unnamed;

public enum CalendarColumn {

	TAG_ID("_id"),
	TAG_EVENT_TITLE("EventTitle"),
	TAG_EVENT_START_TIME("EventStartTime"),
	TAG_EVENT_END_LOCATION("EventEndLocation"),
	TAG_EVENT_DURATION("EventDuration"),
	TAG_EVENT_DISTANCE("EventDistance"),
	TAG_EVENT_EXPENSE("EventExpense"),
	TAG_IDS("_ids"),
	LITERAL_ID_HEADING("0"),
	LITERAL_ID_SUMMARY("1");

	private String columnName = null;

	private CalendarColumn(String value) {
		columnName = value;
	}

	public String toString() {
		return columnName;
	}
}
