/*
 * Builds the XML sent to the TripCase partner import API, posts it, and reports the reply to the
 * user as a toast. The exporter first calls useProductionEndpoints, then builds one fragment per
 * event with buildLocationEventXml or buildTourEventXml. It wraps the joined fragments with
 * buildImportRequest and hands the result to showImportResult. The endpoint and auth token are
 * static state read at build and send time, so switching endpoints has to happen before the
 * request is built.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.norbetix.idid.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TripCaseHelper {
	private static final String TAG = TripCaseHelper.class.getSimpleName();
	private static String partnerImportUrl = "https://dharma.tripcase.com/api/partner_import";
	private static String partnerApiKey = "YOUR_TRIPCASE_SANDBOX_AUTH_TOKEN";

	/**
	 * Replaces the static URL and token for all later requests. The token is baked into the
	 * request by buildImportRequest, so this must run before that call.
	 */
	protected static void useProductionEndpoints() {
		partnerImportUrl = "https://www.tripcase.com/api/partner_import";
		partnerApiKey = "YOUR_TRIPCASE_AUTH_TOKEN";
	}

	/**
	 * Sends an import request to TripCase and shows the outcome in a toast
	 */
	protected static void showImportResult(Context context, String request) {

		String result = "";

		try {
			// Send the request
			Map<String, String> headers = new HashMap<String, String>(2);
			headers.put("Accept", "application/xml");
			headers.put("Content-type", "application/xml");
			// The body is posted through IdidHelper.postJsonForString, with XML Accept and
			// Content-type headers.
			result = IdidHelper.postJsonForString(partnerImportUrl, request, headers);

			// Parse the result
			Matcher startMatcher = Pattern.compile("[Ss]uccess\\s*=\\s*").matcher(result);
			if (startMatcher.find()) {
				// Takes the 7 characters after "success=", which is the length of "false" in
				// quotes. For example, Success="true" yields "true" in quotes, which contains
				// true. If the reply ends sooner, substring throws, and the catch shows the
				// failure toast.
				String substring = result.substring(startMatcher.end(), startMatcher.end()
						+ "\"false\"".length());
				substring = substring.toLowerCase();
				if (substring.contains("true")) {
					Toast.makeText(context, context.getString(R.string.textAddedToTripCase), Toast.LENGTH_SHORT).show();
				} else {
					Matcher messageMatcher = Pattern.compile("\\<[Mm]essage\\>\\s*").matcher(result);
					// The reason is the text between <Message> and </Message>. If the closing tag
					// is missing, no toast is shown at all.
					if (messageMatcher.find()) {
						String message = result;
						message = message.substring(messageMatcher.end(), result.length());
						Matcher endMatcher = Pattern.compile("\\<\\/[Mm]essage").matcher(message);
						if (endMatcher.find()) {
							message = message.substring(0, endMatcher.start());
							Toast.makeText(
									context,
									context.getString(R.string.errorTripCaseFailed)
											.concat(context.getString(R.string.labelReason)).concat(message),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, context.getString(R.string.errorTripCaseFailed), Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else {
				// A reply with no success attribute is reported as sent rather than as added.
				Toast.makeText(context, context.getString(R.string.textSentToTripCase), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception ex) {
			IdidHelper.logException(TAG, ex);
			Toast.makeText(context, context.getString(R.string.errorTripCaseFailed), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Creates XML necessary to make a partner_import API request
	 */
	protected static String buildImportRequest(String userEmail, String itineraryName, String xmlItinerary) {
		// userEmail and itineraryName are inserted without escaping. The same name is used for
		// Name, ReferenceTerm and Reference. An empty xmlItinerary gives an itinerary with no
		// events.
		String xml = "<ImportItineraryRequest Version=\"2.0\" UserEmail=\"" + userEmail + "\">";
		xml += "<PartnerCredentials AuthToken=\"" + partnerApiKey + "\" />";
		xml += "<Itinerary Name=\"" + itineraryName + "\" " + "ReferenceTerm=\"" + itineraryName + "\" " + "Reference=\""
				+ itineraryName + "\">";
		xml += xmlItinerary;
		xml += "</Itinerary>";
		xml += "</ImportItineraryRequest>";
		return xml;
	}

	/**
	 * Converts a transition group into a TripCase tour event
	 */
	protected static String buildTourEventXml(TransitionGroup group) {
		StringBuilder candidate = new StringBuilder();

		// TourEvent
		candidate.append("<TourEvent Type=\"");
		// placeKey is written unescaped, so it has to be a plain token; the exporter always passes
		// "vehicle".
		candidate.append(group.placeKey);
		candidate.append("\" Name=\"");
		candidate.append(IdidHelper.escapeHtml(group.placeLabel));
		candidate.append("\">");

		// TourStop
		candidate.append("<TourStop StartDateTime=\"");
		// The stop spans from counter.timestamp to entry.id.
		candidate.append(formatTimestamp(group.counter.timestamp));
		candidate.append("\" EndDateTime=\"");
		candidate.append(formatTimestamp(group.entry.id));
		candidate.append("\">");

		// Location
		candidate.append("<Location>");
		// City comes from entry.startPlaceId, Country from entry.endPlaceId, and the address line
		// from entry.endPlaceTypes.
		candidate.append("<Address City=\"");
		candidate.append(IdidHelper.escapeHtml(group.entry.startPlaceId));
		candidate.append("\" Country=\"");
		candidate.append(IdidHelper.escapeHtml(group.entry.endPlaceId));
		candidate.append("\">");
		candidate.append("<Line>");
		candidate.append(IdidHelper.escapeHtml(group.entry.endPlaceTypes));
		candidate.append("</Line>");
		candidate.append("</Address>");

		// GeoCode
		if (group.entry.location != null) {
			candidate.append("<GeoCode Lat=\"");
			candidate.append(group.entry.location.getLatitude());
			candidate.append("\" Lng=\"");
			candidate.append(group.entry.location.getLongitude());
			candidate.append("\" Accuracy=\"point\" />");
		}
		candidate.append("</Location>");

		// End TourStop & TourEvent
		candidate.append("</TourStop>");
		candidate.append("</TourEvent>");

		return candidate.toString();
	}

	/**
	 * Converts an event record into a TripCase location event
	 */
	protected static String buildLocationEventXml(EventRecord info) {
		StringBuilder candidate = new StringBuilder();

		// LocationEvent
		candidate.append("<LocationEvent");
		candidate.append(" Type=\"");
		// description (the type) is written unescaped, so it must be a plain token.
		candidate.append(info.description);
		candidate.append("\" Name=\"");
		candidate.append(IdidHelper.escapeHtml(info.title));
		candidate.append("\" StartDateTime=\"");
		candidate.append(formatTimestamp(info.startTime));
		candidate.append("\" EndDateTime=\"");
		candidate.append(formatTimestamp(info.endTime));
		candidate.append("\">");

		// Location
		candidate.append("<Location>");
		// city, state, country and placeId fill the address. The exporter loads these from place
		// fields as it builds the record.
		candidate.append("<Address City=\"");
		candidate.append(IdidHelper.escapeHtml(info.city));
		candidate.append("\" State=\"");
		candidate.append(IdidHelper.escapeHtml(info.state));
		candidate.append("\" Country=\"");
		candidate.append(IdidHelper.escapeHtml(info.country));
		candidate.append("\">");
		candidate.append("<Line>");
		candidate.append(IdidHelper.escapeHtml(info.placeId));
		candidate.append("</Line>");
		candidate.append("</Address>");

		// GeoCode
		if (info.location != null) {
			candidate.append("<GeoCode Lat=\"");
			candidate.append(info.location.getLatitude());
			candidate.append("\" Lng=\"");
			candidate.append(info.location.getLongitude());
			candidate.append("\" Accuracy=\"point\" />");
		}

		// End LocationEvent
		candidate.append("</Location>");
		candidate.append("</LocationEvent>");

		return candidate.toString();
	}

	/**
	 * Converts a timestamp to a date string formatted according to expected TripCase format.
	 */
	private static String formatTimestamp(long timestamp) {
		// Hours, minutes and seconds are zero-padded, so 9:05:03 is written as T09:05:03. The
		// device's default time zone applies.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return sdf.format(calendar.getTime());
	}
}
