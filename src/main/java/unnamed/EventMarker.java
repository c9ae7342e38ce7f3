/*
 * Holds fixed text tags that are matched in event descriptions, plus delimiter strings; toString
 * returns the raw text. The transport constants depend on TransportMode's strings.
 */
package unnamed;

public enum EventMarker {
	CALL("iDid-Event:Call"),
	SLEEP("iDid-Event:Sleep"),
	HOVER("iDid-Event:" + TransportMode.HOVER.toString()),
	DRIVING("iDid-Event:" + TransportMode.DRIVING.toString()),
	FLYING("iDid-Event:" + TransportMode.FLYING.toString()),
	LATLONG("Lat/Long:"),
	CARRIAGE_RETURN("\r"),
	LATLONG_DELIMITERS("/\r\n"),
	LATLONG_SEPARATOR("/"),
	DURATION("Duration:"),
	DISTANCE("Distance:"),
	PHONE("Phone:"),
	LOCALITY("Locality:"),
	CITY("iDid-City:"),
	STATE("iDid-State:"),
	COUNTRY("iDid-Country:"),
	PLACE_REFERENCE("iDid-Place-Reference:"),
	PLACE_ID("iDid-Place-Id:"),
	EXPENSE("iDid-Expense:"),
	ADDRESS("iDid-Address:"),
	OLD_ADDRESS("Address:"),
	BASE("iDid-Event:");

	private String text = null;

	private EventMarker(String value) {
		text = value;
	}

	public String toString() {
		return text;
	}
}
