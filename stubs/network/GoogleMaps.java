// Stands in for the network (web services) in runs and tests: Google's maps web services at
// maps.googleapis.com. Directions are computed from the two points (great-circle distance, a drive
// at a set speed, slower in traffic); geocoding, nearby search, place details, place photos and
// Street View images are computed from the request and the made-up places of PlaceTable.
package network;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import network.NetworkStandIn.Request;
import network.NetworkStandIn.Response;

final class GoogleMaps implements NetworkStandIn.Service {

	/** Driving speed without traffic, in meters per second (40 km/h). */
	static final double SPEED = 40 / 3.6;
	/** How much longer a drive takes in traffic. */
	static final double TRAFFIC_FACTOR = 1.25;
	// How near a point must be to a place of the table to get its street address.
	private static final double ADDRESS_RADIUS = 250;
	private static final double CITY_RADIUS = 30000;

	@Override
	public Response answer(Request request) throws Exception {
		switch (request.path) {
			case "/maps/api/directions/json": return directions(request);
			case "/maps/api/geocode/json": return geocode(request);
			case "/maps/api/place/nearbysearch/json": return nearbySearch(request);
			case "/maps/api/place/details/json": return details(request);
			case "/maps/api/place/photo": return photo(request);
			case "/maps/api/streetview": return streetView(request);
			default: return Response.text(404, "Not Found: " + request.path);
		}
	}

	// --- Directions ---

	private Response directions(Request request) {
		String origin = request.query.get("origin");
		String destination = request.query.get("destination");
		if (origin == null || destination == null) {
			return status("routes", "INVALID_REQUEST");
		}
		double[] from = point(origin);
		double[] to = point(destination);
		if (from == null || to == null) {
			return status("routes", "NOT_FOUND");
		}

		int meters = (int) Math.round(PlaceTable.distance(from[0], from[1], to[0], to[1]));
		int seconds = (int) Math.round(meters / SPEED);
		JsonObject leg = new JsonObject();
		leg.add("distance", textValue(distanceText(meters), meters));
		leg.add("duration", textValue(durationText(seconds), seconds));
		if (request.query.containsKey("departure_time")) {
			int inTraffic = (int) Math.round(seconds * TRAFFIC_FACTOR);
			leg.add("duration_in_traffic", textValue(durationText(inTraffic), inTraffic));
		}
		JsonObject step = new JsonObject();
		step.add("distance", textValue(distanceText(meters), meters));
		step.add("duration", textValue(durationText(seconds), seconds));
		step.addProperty("html_instructions", "Head <b>" + heading(from, to) + "</b> toward <b>" + destination + "</b>");
		JsonArray steps = new JsonArray();
		steps.add(step);
		leg.add("steps", steps);

		JsonObject polyline = new JsonObject();
		polyline.addProperty("points", encodePolyline(from, to));
		JsonObject route = new JsonObject();
		route.add("overview_polyline", polyline);
		JsonArray legs = new JsonArray();
		legs.add(leg);
		route.add("legs", legs);

		JsonObject answer = new JsonObject();
		JsonArray routes = new JsonArray();
		routes.add(route);
		answer.add("routes", routes);
		answer.addProperty("status", "OK");
		return Response.json(200, answer);
	}

	// "lat,lng", or null.
	private static double[] coordinates(String text) {
		String[] parts = text.split(",");
		if (parts.length == 2) {
			try {
				return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
			} catch (NumberFormatException e) {
				// not coordinates
			}
		}
		return null;
	}

	// "lat,lng", or a place or address of the table.
	private static double[] point(String text) {
		double[] p = coordinates(text);
		if (p != null) {
			return p;
		}
		List<PlaceTable.Row> rows = PlaceTable.find(text);
		if (!rows.isEmpty()) {
			return new double[] { rows.get(0).lat, rows.get(0).lng };
		}
		return PlaceTable.isCity(text) ? new double[] { PlaceTable.CITY_LAT, PlaceTable.CITY_LNG } : null;
	}

	private static JsonObject textValue(String text, int value) {
		JsonObject object = new JsonObject();
		object.addProperty("text", text);
		object.addProperty("value", value);
		return object;
	}

	static String distanceText(int meters) {
		if (meters < 1000) {
			return meters + " m";
		}
		return meters < 100000 ? String.format(Locale.US, "%.1f km", meters / 1000.0) : (meters / 1000) + " km";
	}

	static String durationText(int seconds) {
		int minutes = Math.max(1, (int) Math.round(seconds / 60.0));
		int hours = minutes / 60;
		minutes %= 60;
		String text = minutes == 1 ? "1 min" : minutes + " mins";
		if (hours == 0) {
			return text;
		}
		return (hours == 1 ? "1 hour" : hours + " hours") + (minutes == 0 ? "" : " " + text);
	}

	private static String heading(double[] from, double[] to) {
		double y = Math.sin(Math.toRadians(to[1] - from[1])) * Math.cos(Math.toRadians(to[0]));
		double x = Math.cos(Math.toRadians(from[0])) * Math.sin(Math.toRadians(to[0]))
				- Math.sin(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.cos(Math.toRadians(to[1] - from[1]));
		double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
		String[] names = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
		return names[(int) Math.round(bearing / 45) % 8];
	}

	// The encoded polyline format of the maps services, for a straight line between the points.
	private static String encodePolyline(double[] from, double[] to) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] p : new double[][] { from, to }) {
			long lat = Math.round(p[0] * 1e5);
			long lng = Math.round(p[1] * 1e5);
			for (long delta : new long[] { lat - lastLat, lng - lastLng }) {
				long value = delta < 0 ? ~(delta << 1) : delta << 1;
				while (value >= 0x20) {
					out.append((char) ((0x20 | (value & 0x1f)) + 63));
					value >>= 5;
				}
				out.append((char) (value + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	// --- Geocoding ---

	private Response geocode(Request request) {
		JsonArray results = new JsonArray();
		String latlng = request.query.get("latlng");
		String address = request.query.get("address");
		if (latlng != null) {
			double[] p = coordinates(latlng);
			if (p == null) {
				return status("results", "INVALID_REQUEST");
			}
			PlaceTable.Row row = PlaceTable.nearest(p[0], p[1], ADDRESS_RADIUS);
			if (row != null) {
				results.add(addressResult(row, row.isEstablishment() ? "street_address" : row.types.get(0)));
			}
			if (PlaceTable.distance(p[0], p[1], PlaceTable.CITY_LAT, PlaceTable.CITY_LNG) <= CITY_RADIUS) {
				results.add(cityResult());
			}
		} else if (address != null) {
			String wanted = PlaceTable.normalize(address);
			for (PlaceTable.Row row : PlaceTable.find(address)) {
				boolean byAddress = wanted.contains(PlaceTable.normalize(row.streetAddress()));
				results.add(byAddress ? addressResult(row, row.isEstablishment() ? "street_address" : row.types.get(0))
						: addressResult(row, row.types.toArray(new String[0])));
			}
			if (results.size() == 0 && PlaceTable.isCity(address)) {
				results.add(cityResult());
			}
		} else {
			return status("results", "INVALID_REQUEST");
		}
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
		return Response.json(200, answer);
	}

	private static JsonObject addressResult(PlaceTable.Row row, String... types) {
		JsonObject result = new JsonObject();
		result.addProperty("formatted_address", row.formattedAddress());
		result.add("types", array(types));
		result.add("geometry", geometry(row.lat, row.lng));
		result.add("address_components", addressComponents(row));
		result.addProperty("place_id", row.id);
		return result;
	}

	private static JsonObject cityResult() {
		JsonObject result = new JsonObject();
		result.addProperty("formatted_address", PlaceTable.CITY + ", " + PlaceTable.STATE + ", USA");
		result.add("types", array("locality", "political"));
		result.add("geometry", geometry(PlaceTable.CITY_LAT, PlaceTable.CITY_LNG));
		JsonArray components = new JsonArray();
		components.add(component(PlaceTable.CITY, PlaceTable.CITY, "locality", "political"));
		components.add(component(PlaceTable.STATE_NAME, PlaceTable.STATE, "administrative_area_level_1", "political"));
		components.add(component(PlaceTable.COUNTRY_NAME, PlaceTable.COUNTRY, "country", "political"));
		result.add("address_components", components);
		return result;
	}

	private static JsonArray addressComponents(PlaceTable.Row row) {
		JsonArray components = new JsonArray();
		components.add(component(row.number, row.number, "street_number"));
		components.add(component(row.street, row.street, "route"));
		components.add(component(PlaceTable.CITY, PlaceTable.CITY, "locality", "political"));
		components.add(component(PlaceTable.STATE_NAME, PlaceTable.STATE, "administrative_area_level_1", "political"));
		components.add(component(PlaceTable.COUNTRY_NAME, PlaceTable.COUNTRY, "country", "political"));
		components.add(component(PlaceTable.ZIP, PlaceTable.ZIP, "postal_code"));
		return components;
	}

	private static JsonObject component(String longName, String shortName, String... types) {
		JsonObject component = new JsonObject();
		component.addProperty("long_name", longName);
		component.addProperty("short_name", shortName);
		component.add("types", array(types));
		return component;
	}

	private static JsonObject geometry(double lat, double lng) {
		JsonObject location = new JsonObject();
		location.addProperty("lat", lat);
		location.addProperty("lng", lng);
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);
		return geometry;
	}

	private static JsonArray array(String... values) {
		JsonArray array = new JsonArray();
		for (String value : values) {
			array.add(value);
		}
		return array;
	}

	// --- Places ---

	private Response nearbySearch(Request request) {
		String location = request.query.get("location");
		final double[] p = location == null ? null : coordinates(location);
		if (p == null) {
			return status("results", "INVALID_REQUEST");
		}
		double radius = Math.min(50000, parseDouble(request.query.get("radius"), 50000));
		String type = request.query.get("type");
		String name = PlaceTable.normalize(request.query.get("name"));
		String keyword = PlaceTable.normalize(request.query.get("keyword"));

		List<PlaceTable.Row> found = new ArrayList<PlaceTable.Row>();
		for (PlaceTable.Row row : PlaceTable.ROWS) {
			String words = PlaceTable.normalize(row.name + " " + String.join(" ", row.types) + " " + row.street);
			if (row.isEstablishment()
					&& PlaceTable.distance(p[0], p[1], row.lat, row.lng) <= radius
					&& (type == null || type.isEmpty() || row.types.contains(type))
					&& PlaceTable.normalize(row.name).contains(name)
					&& (keyword.isEmpty() || containsAllWords(words, keyword))) {
				found.add(row);
			}
		}
		Collections.sort(found, new Comparator<PlaceTable.Row>() {
			@Override
			public int compare(PlaceTable.Row a, PlaceTable.Row b) {
				return Double.compare(PlaceTable.distance(p[0], p[1], a.lat, a.lng), PlaceTable.distance(p[0], p[1], b.lat, b.lng));
			}
		});

		JsonArray results = new JsonArray();
		for (PlaceTable.Row row : found) {
			JsonObject result = new JsonObject();
			result.addProperty("name", row.name);
			result.addProperty("place_id", row.id);
			result.add("types", array(row.types.toArray(new String[0])));
			result.add("geometry", geometry(row.lat, row.lng));
			result.addProperty("vicinity", row.streetAddress() + ", " + PlaceTable.CITY);
			results.add(result);
		}
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
		return Response.json(200, answer);
	}

	private static boolean containsAllWords(String text, String words) {
		for (String word : words.split(" ")) {
			if (!(" " + text + " ").contains(" " + word + " ")) {
				return false;
			}
		}
		return true;
	}

	private Response details(Request request) {
		String id = request.query.containsKey("placeid") ? request.query.get("placeid") : request.query.get("reference");
		if (id == null || id.isEmpty()) {
			return status(null, "INVALID_REQUEST");
		}
		PlaceTable.Row row = PlaceTable.byId(id);
		if (row == null) {
			return status(null, "NOT_FOUND");
		}

		JsonObject result = addressResult(row, row.types.toArray(new String[0]));
		result.addProperty("name", row.name);
		result.addProperty("url", "https://maps.google.com/?cid=" + (row.id.hashCode() & 0x7fffffff));
		if (!row.website.isEmpty()) {
			result.addProperty("website", row.website);
		}
		if (!row.phone.isEmpty()) {
			result.addProperty("formatted_phone_number", row.phone);
		}
		if (row.isEstablishment()) {
			JsonObject photo = new JsonObject();
			photo.addProperty("photo_reference", "photo-" + row.id);
			photo.addProperty("width", 800);
			photo.addProperty("height", 600);
			JsonArray photos = new JsonArray();
			photos.add(photo);
			result.add("photos", photos);
		}
		Boolean open = row.openAt(Calendar.getInstance());
		if (open != null) {
			JsonObject hours = new JsonObject();
			hours.addProperty("open_now", open);
			result.add("opening_hours", hours);
		}
		JsonObject answer = new JsonObject();
		answer.add("result", result);
		answer.addProperty("status", "OK");
		return Response.json(200, answer);
	}

	// --- Images ---

	private Response photo(Request request) {
		String reference = request.query.get("photoreference");
		PlaceTable.Row row = reference != null && reference.startsWith("photo-") ? PlaceTable.byId(reference.substring(6)) : null;
		int width = (int) Math.min(1600, parseDouble(request.query.get("maxwidth"), 0));
		if (row == null || width <= 0) {
			return Response.text(400, "Bad Request");
		}
		final int hash = row.id.hashCode();
		final int height = width * 3 / 4;
		final int w = width;
		return png(width, height, new Painter() {
			@Override
			public int rgb(int x, int y) {
				// The place's own colour, shaded top to bottom, with a light disc in the middle.
				double dx = x - w / 2.0;
				double dy = y - height / 2.0;
				double shade = 0.7 + 0.3 * y / height;
				int r = 64 + (hash & 0x7f);
				int g = 64 + ((hash >> 8) & 0x7f);
				int b = 64 + ((hash >> 16) & 0x7f);
				if (dx * dx + dy * dy < (height / 4.0) * (height / 4.0)) {
					return rgbOf(255 - r / 3, 255 - g / 3, 255 - b / 3);
				}
				return rgbOf((int) (r * shade), (int) (g * shade), (int) (b * shade));
			}
		});
	}

	private Response streetView(Request request) {
		String size = request.query.get("size");
		String location = request.query.get("location");
		String[] wh = size == null ? new String[0] : size.split("x");
		if (wh.length != 2 || location == null) {
			return Response.text(400, "Bad Request");
		}
		final int width = Math.min(640, (int) parseDouble(wh[0], 0));
		final int height = Math.min(640, (int) parseDouble(wh[1], 0));
		if (width <= 0 || height <= 0) {
			return Response.text(400, "Bad Request");
		}
		final double[] p = point(location);
		final int horizon = height * 45 / 100;
		return png(width, height, new Painter() {
			@Override
			public int rgb(int x, int y) {
				if (p == null) {
					// As the real service does where it has no imagery: a plain grey picture.
					return rgbOf(228, 227, 223);
				}
				if (y < horizon) {
					double t = (double) y / horizon;
					return rgbOf((int) (120 + 80 * t), (int) (170 + 55 * t), (int) (230 + 20 * t));
				}
				double depth = (double) (y - horizon) / (height - horizon);
				if (Math.abs(x - width / 2.0) < depth * width * 0.35) {
					boolean stripe = Math.abs(x - width / 2.0) < 1 + depth * 2 && (int) (depth * 12) % 2 == 0;
					return stripe ? rgbOf(240, 220, 80) : rgbOf(95, 95, 100);
				}
				// The ground's colour follows the spot, so each place looks its own.
				int seed = (int) (Math.abs(p[0] * 1000 + p[1] * 100) % 64);
				return rgbOf((int) ((60 + seed) * (0.6 + 0.4 * depth)), (int) ((110 + seed / 2) * (0.6 + 0.4 * depth)), (int) (50 * (0.6 + 0.4 * depth)));
			}
		});
	}

	interface Painter {
		int rgb(int x, int y);
	}

	private static int rgbOf(int r, int g, int b) {
		return (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
	}

	// A PNG image (8-bit RGB) of the painter's pixels.
	private static Response png(int width, int height, Painter painter) {
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
			for (int y = 0; y < height; y++) {
				deflate.write(0);
				for (int x = 0; x < width; x++) {
					int rgb = painter.rgb(x, y);
					deflate.write(rgb >> 16);
					deflate.write(rgb >> 8);
					deflate.write(rgb);
				}
			}
			deflate.close();

			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			writeInt(header, width);
			writeInt(header, height);
			header.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(png, "IHDR", header.toByteArray());
			chunk(png, "IDAT", pixels.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return new Response(200, "image/png", png.toByteArray());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
		writeInt(out, data.length);
		byte[] typeBytes = type.getBytes("US-ASCII");
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	// --- Shared ---

	// An answer without results: an empty list under its name (if any) and the status.
	private static Response status(String list, String status) {
		JsonObject answer = new JsonObject();
		if (list != null) {
			answer.add(list, new JsonArray());
		}
		answer.addProperty("status", status);
		return Response.json(200, answer);
	}

	private static double parseDouble(String text, double otherwise) {
		try {
			return text == null ? otherwise : Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
