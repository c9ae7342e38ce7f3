// Stands in for the network (web services) in runs and tests: the deals service that CouponFetcher
// asks (GET api.8coupons.com/v1/getdeals?key=&lat=&lon=&mileradius=&limit=). Each shop or eatery
// of PlaceTable within the radius offers one deal; the answer is a JSON array of them, nearest
// first, in the service's field names.
package network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import network.NetworkStandIn.Request;
import network.NetworkStandIn.Response;

final class CouponDeals implements NetworkStandIn.Service {

	private static final double METERS_PER_MILE = 1609.344;

	@Override
	public Response answer(Request request) {
		if (!"/v1/getdeals".equals(request.path)) {
			return Response.text(404, "Not Found: " + request.path);
		}
		String key = request.query.get("key");
		if (key == null || key.isEmpty()) {
			return Response.text(401, "A key is required");
		}
		final double lat;
		final double lon;
		double miles;
		int limit;
		try {
			lat = Double.parseDouble(request.query.get("lat"));
			lon = Double.parseDouble(request.query.get("lon"));
			miles = request.query.containsKey("mileradius") ? Double.parseDouble(request.query.get("mileradius")) : 1;
			limit = request.query.containsKey("limit") ? Integer.parseInt(request.query.get("limit")) : 20;
		} catch (RuntimeException e) {
			return Response.text(400, "lat and lon must be numbers");
		}

		List<PlaceTable.Row> shops = new ArrayList<PlaceTable.Row>();
		for (PlaceTable.Row row : PlaceTable.ROWS) {
			if ((row.types.contains("store") || row.types.contains("food"))
					&& PlaceTable.distance(lat, lon, row.lat, row.lng) <= miles * METERS_PER_MILE) {
				shops.add(row);
			}
		}
		Collections.sort(shops, new Comparator<PlaceTable.Row>() {
			@Override
			public int compare(PlaceTable.Row a, PlaceTable.Row b) {
				return Double.compare(PlaceTable.distance(lat, lon, a.lat, a.lng), PlaceTable.distance(lat, lon, b.lat, b.lng));
			}
		});

		JsonArray deals = new JsonArray();
		for (PlaceTable.Row row : shops.subList(0, Math.min(limit, shops.size()))) {
			JsonObject deal = new JsonObject();
			deal.addProperty("ID", "deal-" + row.id);
			deal.addProperty("name", row.name);
			deal.addProperty("dealTitle", "10% off at " + row.name);
			deal.addProperty("dealInfo", "Show this deal at the counter.");
			deal.addProperty("address", row.streetAddress());
			deal.addProperty("city", PlaceTable.CITY);
			deal.addProperty("ZIP", PlaceTable.ZIP);
			deal.addProperty("phone", row.phone);
			deal.addProperty("URL", row.website);
			deal.addProperty("lat", Double.toString(row.lat));
			deal.addProperty("lon", Double.toString(row.lng));
			deal.addProperty("distance", String.format(Locale.US, "%.2f", PlaceTable.distance(lat, lon, row.lat, row.lng) / METERS_PER_MILE));
			deal.addProperty("dealDiscountPercent", "10");
			deals.add(deal);
		}
		return Response.json(200, deals);
	}
}
