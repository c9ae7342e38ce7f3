// Stands in for the network (web services) in runs and tests: the few made-up places of one
// made-up town that the maps, geocoding and places answers of GoogleMaps are computed from.
package network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class PlaceTable {

	static final String CITY = "Alder Falls";
	static final String STATE = "CO";
	static final String STATE_NAME = "Colorado";
	static final String ZIP = "80302";
	static final String COUNTRY = "US";
	static final String COUNTRY_NAME = "United States";
	static final double CITY_LAT = 40.0150;
	static final double CITY_LNG = -105.2705;

	// id | name | types | number | street | lat | lng | phone | website | opening hours (from-to)
	private static final String[] TABLE = {
		"pl-coffee|Alder Falls Coffee Roasters|cafe,food,store,point_of_interest,establishment|112|Main Street|40.01620|-105.27910|(303) 555-0110|http://coffee.alderfalls.example|6-19",
		"pl-grill|Juniper Grill|restaurant,bar,food,point_of_interest,establishment|230|Main Street|40.01700|-105.27760|(303) 555-0123|http://junipergrill.example|11-23",
		"pl-library|Alder Falls Public Library|library,point_of_interest,establishment|1001|Canyon Road|40.01350|-105.28220|(303) 555-0140|http://library.alderfalls.example|9-20",
		"pl-gym|Summit Fitness|gym,health,point_of_interest,establishment|45|Quarry Lane|40.02150|-105.26050|(303) 555-0155|http://summitfitness.example|5-22",
		"pl-market|Ridgeview Market|grocery_or_supermarket,food,store,point_of_interest,establishment|800|Ridgeview Avenue|40.00980|-105.25500|(303) 555-0168|http://ridgeviewmarket.example|7-22",
		"pl-pharmacy|Cedar Street Pharmacy|pharmacy,health,store,point_of_interest,establishment|19|Cedar Street|40.01880|-105.27330|(303) 555-0172||8-21",
		"pl-office|Northwind Labs|point_of_interest,establishment|500|Pearl Street|40.01900|-105.27100|(303) 555-0190|http://northwindlabs.example|8-18",
		"pl-park|Pinecrest Park|park,point_of_interest,establishment|1|Pinecrest Drive|40.02600|-105.28700|||0-24",
		"pl-airport|Alder Falls Municipal Airport|airport,point_of_interest,establishment|3300|Airport Road|40.03900|-105.22600|(303) 555-0101||0-24",
		"pl-home|47 Aspen Court|premise|47|Aspen Court|40.00600|-105.27400|||",
	};

	static final class Row {
		final String id;
		final String name;
		final List<String> types;
		final String number;
		final String street;
		final double lat;
		final double lng;
		final String phone;
		final String website;
		final int opens;
		final int closes;

		Row(String line) {
			String[] f = line.split("\\|", -1);
			id = f[0];
			name = f[1];
			types = Arrays.asList(f[2].split(","));
			number = f[3];
			street = f[4];
			lat = Double.parseDouble(f[5]);
			lng = Double.parseDouble(f[6]);
			phone = f[7];
			website = f[8];
			String[] hours = f[9].isEmpty() ? new String[] { "-1", "-1" } : f[9].split("-");
			opens = Integer.parseInt(hours[0]);
			closes = Integer.parseInt(hours[1]);
		}

		boolean isEstablishment() {
			return types.contains("establishment");
		}

		String streetAddress() {
			return number + " " + street;
		}

		String formattedAddress() {
			return streetAddress() + ", " + CITY + ", " + STATE + " " + ZIP + ", USA";
		}

		/** Null when the table gives no hours; else whether the place is open at this time. */
		Boolean openAt(Calendar time) {
			if (opens < 0) {
				return null;
			}
			int hour = time.get(Calendar.HOUR_OF_DAY);
			return hour >= opens && hour < closes;
		}
	}

	static final List<Row> ROWS = new ArrayList<Row>();
	static {
		for (String line : TABLE) {
			ROWS.add(new Row(line));
		}
	}

	private PlaceTable() {
	}

	/** Great-circle distance in meters (haversine, mean earth radius). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	static Row byId(String id) {
		for (Row row : ROWS) {
			if (row.id.equals(id)) {
				return row;
			}
		}
		return null;
	}

	/** The row nearest the point within maxMeters, or null. */
	static Row nearest(double lat, double lng, double maxMeters) {
		Row nearest = null;
		double best = maxMeters;
		for (Row row : ROWS) {
			double d = distance(lat, lng, row.lat, row.lng);
			if (d <= best) {
				best = d;
				nearest = row;
			}
		}
		return nearest;
	}

	/** The rows whose name or street address the text names (either way round, ignoring case). */
	static List<Row> find(String text) {
		List<Row> found = new ArrayList<Row>();
		String query = normalize(text);
		if (query.isEmpty()) {
			return found;
		}
		for (Row row : ROWS) {
			String name = normalize(row.name);
			String address = normalize(row.streetAddress());
			if (query.contains(address) || query.contains(name) || name.contains(query)) {
				found.add(row);
			}
		}
		return found;
	}

	/** True when the text names the town itself (e.g. "Alder Falls, CO"). */
	static boolean isCity(String text) {
		return normalize(text).startsWith(normalize(CITY));
	}

	private static final String[][] ABBREVIATIONS = {
		{ "st", "street" }, { "ave", "avenue" }, { "rd", "road" }, { "dr", "drive" }, { "ct", "court" }, { "ln", "lane" }
	};

	// Lower case, words only, street abbreviations spelled out.
	static String normalize(String text) {
		if (text == null) {
			return "";
		}
		String words = " " + text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim() + " ";
		for (String[] abbreviation : ABBREVIATIONS) {
			words = words.replace(" " + abbreviation[0] + " ", " " + abbreviation[1] + " ");
		}
		return words.trim();
	}
}
