// Stands in for the network (web services) in runs and tests: TripCase's partner import
// (POST /api/partner_import on www.tripcase.com and its sandbox dharma.tripcase.com). The answer
// is computed from the ImportItineraryRequest sent: it is accepted when it names a user e-mail,
// carries partner credentials and holds at least one event.
package network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import network.NetworkStandIn.Request;
import network.NetworkStandIn.Response;

final class TripCase implements NetworkStandIn.Service {

	private static final Pattern EVENT = Pattern.compile("<(LocationEvent|TourEvent)[\\s>]");

	@Override
	public Response answer(Request request) {
		if (!"/api/partner_import".equals(request.path)) {
			return Response.text(404, "Not Found: " + request.path);
		}
		String xml = request.bodyText();
		if (!"POST".equals(request.method) || !xml.trim().startsWith("<ImportItineraryRequest")) {
			return Response.xml(400, "<error>Expected an ImportItineraryRequest</error>");
		}

		String email = attribute(xml, "ImportItineraryRequest", "UserEmail");
		String token = attribute(xml, "PartnerCredentials", "AuthToken");
		String itinerary = attribute(xml, "Itinerary", "Name");
		int events = 0;
		for (Matcher m = EVENT.matcher(xml); m.find();) {
			events++;
		}

		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
			return failure("UserEmail is not a valid e-mail address");
		}
		if (token == null || token.isEmpty()) {
			return failure("Partner credentials are missing");
		}
		if (events == 0) {
			return failure("The itinerary has no events");
		}
		return Response.xml(200, "<ImportItineraryResponse success=\"true\"><Itinerary Name=\"" + (itinerary == null ? "" : itinerary)
				+ "\" EventCount=\"" + events + "\" UserEmail=\"" + email + "\" /></ImportItineraryResponse>");
	}

	private static Response failure(String message) {
		return Response.xml(200, "<ImportItineraryResponse success=\"false\"><message>" + message + "</message></ImportItineraryResponse>");
	}

	private static String attribute(String xml, String element, String name) {
		Matcher m = Pattern.compile("<" + element + "\\b[^>]*\\b" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}
}
