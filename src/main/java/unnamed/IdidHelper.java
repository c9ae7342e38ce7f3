package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.norbetix.idid.AlertActionsActivity;
import com.norbetix.idid.AutomationActivity;
import com.norbetix.idid.BrowserActivity;
import com.norbetix.idid.Coupon;
import com.norbetix.idid.DestinationsActivity;
import com.norbetix.idid.DriveActionActivity;
import com.norbetix.idid.EditNotesActivity;
import com.norbetix.idid.FacebookWrapperActivity;
import com.norbetix.idid.FriendInfo;
import com.norbetix.idid.InsteonLoginActivity;
import com.norbetix.idid.ListAuthorizationsActivity;
import com.norbetix.idid.LikePlacesFragmentActivity;
import com.norbetix.idid.ListAlertsActivity;
import com.norbetix.idid.ListMyPlacesActivity;
import com.norbetix.idid.ListNotesActivity;
import com.norbetix.idid.ListTransitionsActivity;
import com.norbetix.idid.MapActivity;
import com.norbetix.idid.MeetingActionActivity;
import com.norbetix.idid.MultiContactSelectorActivity;
import com.norbetix.idid.MultiEmailSelectorActivity;
import com.norbetix.idid.NestLoginActivity;
import com.norbetix.idid.NoteInfo;
import com.norbetix.idid.PlaceActionActivity;
import com.norbetix.idid.PlaceDetail;
import com.norbetix.idid.PredictionsManager;
import com.norbetix.idid.R;
import com.norbetix.idid.SelectPlaceActivity;
import com.norbetix.idid.SleepActionActivity;
import com.norbetix.idid.SmartNotesActivity;
import com.norbetix.idid.TransitionActionsActivity;
import com.norbetix.idid.WhatsNewActivity;
import com.norbetix.idid.WinkActivity;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidBootReceiver;
import com.norbetix.idid.iDidPrefernecesActivity;
import com.norbetix.idid.iDidService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The app's shared static helpers: text, lists, phone numbers, dates, HTTP, e-mail text, and the
 * intents that open the app's screens and other apps.
 */
public final class IdidHelper {

	private static final String TAG = IdidHelper.class.getSimpleName();

	private IdidHelper() {}

	// region Logging and HTTP

	public static void logException(String tag, Throwable t) {
		Log.e(tag, String.valueOf(t.getMessage()), t);
	}

	/**
	 * HTTP GET. Returns the response body; any status outside 2xx throws, so callers treat it as a
	 * failed request.
	 */
	public static String getString(String url, Map<String, String> headers) throws IOException {
		return new String(request("GET", url, null, headers, -1), "UTF-8");
	}

	/**
	 * Blocking. Posts the OAuth code form to the token URL and stores the answer's access_token
	 * under the preference key. Returns whether that worked.
	 */
	public static boolean requestAccessToken(String tokenUrl, UrlBuilder form, String preferenceKey) {
		Map<String, String> headers = new HashMap<String, String>(1);
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		try {
			JSONObject response = new JSONObject(postJsonForString(tokenUrl, form.toString(), headers));
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
					.putString(preferenceKey, response.getString("access_token")).commit();
			return true;
		} catch (Exception e) {
			logException(TAG, e);
			return false;
		}
	}

	/**
	 * HTTP POST of the body as given (the caller's headers say what it is). Returns the response
	 * body; any status outside 2xx throws.
	 */
	public static String postJsonForString(String url, String body, Map<String, String> headers) throws IOException {
		return new String(request("POST", url, body, headers, -1), "UTF-8");
	}

	/**
	 * The request behind the helpers above. With redirects of 0 or more, the connection follows no
	 * redirect itself and a temporary redirect (307/308) is repeated, with the same method and body,
	 * at its Location up to that many times; with -1 the connection's own handling stays.
	 */
	static byte[] request(String method, String url, String body, Map<String, String> headers, int redirects) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (redirects >= 0) {
				connection.setInstanceFollowRedirects(false);
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if ((status == 307 || status == 308) && redirects > 0 && location != null) {
				return request(method, new URL(new URL(url), location).toString(), body, headers, redirects - 1);
			}
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " for " + method + " " + url);
			}
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}

	public static String getMetaDataString(String key) {
		try {
			iDidApplication app = iDidApplication.getInstance();
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			logException(TAG, e);
			return null;
		}
	}

	// endregion

	// region Words and text

	/**
	 * True when word (one word or a phrase) appears in text bounded by word breaks, ignoring case.
	 */
	public static boolean containsWord(String text, String word) {
		if (text == null || word == null || word.trim().isEmpty()) {
			return false;
		}
		return Pattern.compile("\\b" + Pattern.quote(word.trim()) + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
				.matcher(text).find();
	}

	/**
	 * True when a word of text begins with prefix, ignoring case.
	 */
	public static boolean containsWordPrefix(String text, String prefix) {
		if (text == null || prefix == null || prefix.trim().isEmpty()) {
			return false;
		}
		return Pattern.compile("\\b" + Pattern.quote(prefix.trim()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
				.matcher(text).find();
	}

	public static boolean containsAnyWord(Collection<String> words, String text) {
		if (words != null) {
			for (String word : words) {
				if (containsWord(text, word)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean containsIgnoreCase(Collection<String> items, String s) {
		if (items != null && s != null) {
			for (String item : items) {
				if (s.equalsIgnoreCase(item)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes every whole-word occurrence of word from text, ignoring case, and tidies the spaces.
	 */
	public static String removeWord(String word, String text) {
		if (text == null || word == null || word.trim().isEmpty()) {
			return text;
		}
		return Pattern.compile("\\b" + Pattern.quote(word.trim()) + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
				.matcher(text).replaceAll("").replaceAll("\\s{2,}", " ").trim();
	}

	public static String removeWords(Collection<String> words, String text) {
		if (words != null) {
			for (String word : words) {
				text = removeWord(word, text);
			}
		}
		return text == null ? null : text.trim();
	}

	public static String firstWord(String text) {
		if (text == null) {
			return null;
		}
		String[] words = text.trim().split("\\s+");
		return words[0];
	}

	public static String capitalize(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return text.substring(0, 1).toUpperCase(Locale.getDefault()).concat(text.substring(1));
	}

	public static boolean isNumeric(String text) {
		return text != null && text.trim().matches("[-+]?\\d+(\\.\\d+)?");
	}

	public static String truncateWithEllipsis(String text, int max) {
		if (text == null || text.length() <= max) {
			return text;
		}
		return text.substring(0, max).concat("...");
	}

	/**
	 * The first word of a display name; null stays null.
	 */
	public static String extractFirstName(String displayName) {
		if (displayName == null) {
			return null;
		}
		return firstWord(displayName);
	}

	/**
	 * The contact's first name for the address, or the part before "@" when no contact names it.
	 */
	public static String getFirstNameFromEmail(String email) {
		if (email == null || email.isEmpty()) {
			return null;
		}
		String name = null;
		FriendInfo friend = FriendInfo.populateFromEmail(email);
		if (friend != null) {
			name = friend.getFirstName();
		}
		if (name == null || name.isEmpty() || name.contains("@")) {
			name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
		}
		return name;
	}

	/**
	 * The address on one line: each line break becomes ", ".
	 */
	public static String cleanAddressText(String address) {
		if (address == null) {
			return null;
		}
		return address.trim().replaceAll("\\s*,?\\s*[\\r\\n]+\\s*", ", ");
	}

	public static String escapeHtml(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	public static String formatHtmlNewlines(String text) {
		return text == null ? null : text.replaceAll("\r?\n", "<br>");
	}

	/**
	 * Percent-encodes text for use in a URL query (UTF-8). Existing %XX escapes are kept, so
	 * encoding twice gives the same result.
	 */
	public static String normalizeUrlQuery(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean unreserved = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '~';
			boolean escape = b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			if (unreserved || escape) {
				out.append((char) b);
			} else {
				out.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return out.toString();
	}

	private static boolean isHex(byte b) {
		return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
	}

	/**
	 * "lat,lng" with up to six decimals, as Venue.getLabel writes coordinates.
	 */
	public static String formatLatLng(Location location) {
		String format = "#.######";
		return new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US)).format(location.getLatitude()).concat(",")
				.concat(new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US)).format(location.getLongitude()));
	}

	// endregion

	// region Lists

	/**
	 * Joins with ", " for display (forDisplay true) or "," for the stored form; null gives "".
	 */
	public static String joinCommaList(Collection<String> items, boolean forDisplay) {
		if (items == null) {
			return "";
		}
		return TextUtils.join(forDisplay ? ", " : ",", items);
	}

	/**
	 * Inverse of joinCommaList (either form): a new mutable list of the trimmed, non-empty items.
	 */
	public static List<String> splitCommaList(String text) {
		return splitList(text, ",");
	}

	public static String joinColonList(Collection<?> items) {
		if (items == null) {
			return "";
		}
		return TextUtils.join(":", items);
	}

	public static List<String> splitColonList(String text) {
		return splitList(text, ":");
	}

	private static List<String> splitList(String text, String separator) {
		List<String> items = new ArrayList<String>();
		if (text != null && !text.isEmpty()) {
			for (String item : TextUtils.split(text, Pattern.quote(separator))) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}

	// endregion

	// region Phone numbers

	public static String formatPhoneNumber(String number) {
		if (number == null || number.isEmpty()) {
			return number;
		}
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted == null ? number : formatted;
	}

	/**
	 * Keeps only the dialable characters of a number (digits, +, *, #, …).
	 */
	public static String stripPhoneFormatting(String number) {
		return number == null ? null : PhoneNumberUtils.stripSeparators(number);
	}

	// endregion

	// region Dates and times

	/**
	 * Local midnight at the start of the day holding time.
	 */
	public static long startOfDayMillisOf(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * The last millisecond of today, just before the next local midnight.
	 */
	public static long endOfDayMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startOfDayMillisOf(System.currentTimeMillis()));
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		return calendar.getTimeInMillis() - 1;
	}

	/**
	 * The hour of day of time rounded to the nearest hour: 7:29 gives 7, 7:30 gives 8, 23:45 gives 0.
	 */
	public static int hourOfDayPlusThirtyMinutes(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time + 30L * 60L * 1000L);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static boolean isWeekend(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}

	/**
	 * The day as CalendarEvent2.getFormattedDate shows it, e.g. "Mar 05, 2024".
	 */
	public static String formatDate(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		sdf.setCalendar(calendar);
		return sdf.format(calendar.getTime());
	}

	/**
	 * The date in the locale's long form, for speech, e.g. "March 5, 2024".
	 */
	public static String formatDateLong(long time) {
		return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time));
	}

	/**
	 * The date and time line of an event description, in the form the other description writers
	 * use: "   Date: M/d/yyyy   Time: H:m:s".
	 */
	public static String formatDateTime(long time) {
		Date date = new Date(time);
		return "   Date: " + new SimpleDateFormat("M/d/yyyy").format(date) + "   Time: " + new SimpleDateFormat("H:m:s").format(date);
	}

	// endregion

	// region Locations and places

	/**
	 * The point at distance meters from location along bearing (degrees from north).
	 */
	public static Location offsetLocation(Location location, float bearing, float meters) {
		double radius = 6371000d;
		double angular = meters / radius;
		double theta = Math.toRadians(bearing);
		double lat1 = Math.toRadians(location.getLatitude());
		double lng1 = Math.toRadians(location.getLongitude());
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular) + Math.cos(lat1) * Math.sin(angular) * Math.cos(theta));
		double lng2 = lng1 + Math.atan2(Math.sin(theta) * Math.sin(angular) * Math.cos(lat1),
				Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
		Location result = new Location((String) null);
		result.setLatitude(Math.toDegrees(lat2));
		result.setLongitude((Math.toDegrees(lng2) + 540d) % 360d - 180d);
		return result;
	}

	/**
	 * Saved places within ten miles of the best known location, or null without a location.
	 */
	public static List<Venue> getNearbyPlaces() {
		Location location = iDidService.getBestLocation(iDidApplication.getInstance());
		if (location == null) {
			return null;
		}
		Collection<Venue> places = PlaceDatabase.getInstance().getPlacesInBounds(
				offsetLocation(location, 45f, 16093.4f), offsetLocation(location, 225f, 16093.4f), 20);
		return places == null ? null : new ArrayList<Venue>(places);
	}

	/**
	 * Keeps the first of every group of locations within 300 m of each other, by
	 * PredictionsManager.removeNearbyDuplicates.
	 */
	public static Collection<Location> removeNearbyLocations(Collection<Location> locations) {
		if (locations == null) {
			return null;
		}
		List<Venue> places = new ArrayList<Venue>(locations.size());
		for (Location location : locations) {
			Venue place = new Venue();
			place.location = location;
			places.add(place);
		}
		List<Location> result = new ArrayList<Location>(places.size());
		for (Venue place : PredictionsManager.removeNearbyDuplicates(places)) {
			result.add(place.location);
		}
		return result;
	}

	/**
	 * Counts a visit to each of the place's types at the hour of time (rounded as
	 * hourOfDayPlusThirtyMinutes).
	 */
	public static void recordPlaceVisit(Venue place, long time) {
		if (place == null || place.tags == null || place.tags.isEmpty() || PlaceTypeDatabase.getInstance() == null) {
			return;
		}
		List<String> types = PlaceFinder.getInstance().filterPlaceTypes(place.tags);
		if (types != null) {
			int hour = hourOfDayPlusThirtyMinutes(time);
			for (String type : types) {
				PlaceTypeDatabase.getInstance().recordVisit(type, hour);
			}
		}
	}

	/**
	 * Starts the tracking service unless it runs already, as at boot.
	 */
	public static void startLocationService(Context context) {
		new iDidBootReceiver().onReceive(context, null);
	}

	private static File placePhotoFile(String placeId) {
		File folder = new File(iDidApplication.getInstance().getFilesDir(), "place_photos");
		return new File(folder, normalizeUrlQuery(placeId));
	}

	/**
	 * Stores the photo of a place in the app's files and returns the file's path.
	 */
	public static String savePlacePhoto(String placeId, byte[] data, int length) {
		if (placeId == null || data == null) {
			return null;
		}
		try {
			File file = placePhotoFile(placeId);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data, 0, length);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			logException(TAG, e);
			return null;
		}
	}

	/**
	 * The photo savePlacePhoto stored for the place, or null.
	 */
	public static byte[] loadPlacePhoto(Venue place) {
		if (place == null || place.id == null) {
			return null;
		}
		File file = placePhotoFile(place.id);
		if (!file.exists()) {
			return null;
		}
		try {
			return readAll(new FileInputStream(file));
		} catch (IOException e) {
			logException(TAG, e);
			return null;
		}
	}

	/**
	 * Shows the place's photo in the view, or defaultResId when it has none. The view is tagged
	 * with tag; a photo loaded later is shown only if the tag is still the same.
	 */
	public static void loadPlaceThumbnail(Context context, final ImageView imageView, final Venue place, final Object tag, int defaultResId) {
		imageView.setTag(tag);
		if (place != null && place.imageData != null) {
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(place.imageData, 0, place.imageData.length));
			return;
		}
		imageView.setImageResource(defaultResId);
		if (place == null) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				byte[] data = loadPlacePhoto(place);
				return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && (tag == null ? imageView.getTag() == null : tag.equals(imageView.getTag()))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}

	/**
	 * Downloads the image at url and shows it in the view.
	 */
	public static void loadImageFromUrl(final ImageView imageView, final String url) {
		if (url == null || url.isEmpty()) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					byte[] data = request("GET", url, null, null, -1);
					return BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (IOException e) {
					logException(TAG, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}

	/**
	 * The contact photo URI for the phone number, or null.
	 */
	public static String lookupContactPhoto(Context context, String phoneNumber) {
		FriendInfo friend = FriendInfo.populateFromPhoneNumber(context, phoneNumber);
		return friend == null ? null : friend.getPhoto();
	}

	// endregion

	// region E-mail and HTML

	public static String emailSignatureHtml() {
		Context context = iDidApplication.getInstance();
		return "<br/><br/><a href=\"" + context.getString(R.string.urliDidIncWebsite) + "\">"
				+ escapeHtml(context.getString(R.string.textAppTextSignature)) + "</a>";
	}

	public static String buildEventsEmailSubject(Context context, String dateText) {
		return context.getString(R.string.textiDidAppEmailSubject) + " " + dateText;
	}

	/**
	 * An HTML table of the events (time, title, place, minutes, distance, expense), or null when
	 * there are none.
	 */
	public static String buildEventsHtml(Context context, List<CalendarEvent2> events) {
		if (events == null || events.isEmpty()) {
			return null;
		}
		StringBuilder html = new StringBuilder("<table border=\"1\" cellpadding=\"4\">");
		for (CalendarEvent2 event : events) {
			html.append("<tr>");
			appendCell(html, event.getStartTime() == null ? "" : event.getFormattedDateTime());
			appendCell(html, event.getDisplayTitle(context));
			appendCell(html, event.getLocationText());
			appendCell(html, event.getDurationString().isEmpty() ? "" : event.getDurationString() + context.getString(R.string.textMinutes));
			appendCell(html, event.getDistanceString());
			appendCell(html, event.getExpense());
			html.append("</tr>");
		}
		return html.append("</table>").toString();
	}

	private static void appendCell(StringBuilder html, String text) {
		html.append("<td>").append(escapeHtml(text)).append("</td>");
	}

	public static String buildEventsHtmlFromCursor(Context context, Cursor cursor) {
		List<CalendarEvent2> events = new ArrayList<CalendarEvent2>();
		while (cursor.moveToNext()) {
			events.add(CalendarEvents.readEvent(cursor));
		}
		return buildEventsHtml(context, events);
	}

	/**
	 * Mails the recipients that the sender shared place notes with them.
	 */
	public static void sendSharingEmail(Context context, String from, Collection<String> to) {
		String body = escapeHtml(context.getString(R.string.titlePlaceNoteReceived)) + "<br/><br/>"
				+ escapeHtml(from + context.getString(R.string.textSharedWith) + joinCommaList(to, true));
		EmailNotifier.getInstance().sendIfChanged(context.getString(R.string.textiDidAppEmailSubject), body, joinCommaList(to, false));
	}

	/**
	 * Opens the user's mail app with an invitation to the app addressed to the record's recipients.
	 */
	public static void sendInviteEmail(Activity activity, ReminderRecord record) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, record.recipients.toArray(new String[record.recipients.size()]));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.textSharingiDidApp));
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.textSharingiDidAppDescription) + "\n"
				+ activity.getString(R.string.textSharingiDidWebsite));
		startScreen(activity, Intent.createChooser(intent, activity.getString(R.string.titleInviteFriend)));
	}

	// endregion

	// region Opening the app's screens

	/**
	 * Starts the intent; from a context that is not an activity it starts a new task.
	 */
	private static void startScreen(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			logException(TAG, e);
		}
	}

	public static void openPreferences(Context context) {
		startScreen(context, new Intent(context, iDidPrefernecesActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	public static void openWhatsNew(Context context) {
		startScreen(context, new Intent(context, WhatsNewActivity.class));
	}

	public static void openDestinations(Context context) {
		startScreen(context, new Intent(context, DestinationsActivity.class));
	}

	public static void openAutomation(Context context) {
		startScreen(context, new Intent(context, AutomationActivity.class));
	}

	/**
	 * The home-automation makers that openHomeAutomation lists, as MakerSettings names them, and
	 * the login screen of each (none for WeMo, whose devices answer on the LAN). A login's result
	 * comes back to the activity under request code 7600 plus the maker's place here.
	 */
	public static final String[] HOME_AUTOMATION_MAKERS = { "maker_nest", "maker_wink", "maker_insteon", "maker_wemo" };
	private static final Class<?>[] HOME_AUTOMATION_LOGINS = { NestLoginActivity.class, WinkActivity.class, InsteonLoginActivity.class, null };

	/**
	 * Lists the makers, ticked while on. Ticking one starts its login for a result (WeMo is on at
	 * once), unticking turns it off; the button opens the devices' authorizations.
	 */
	public static void openHomeAutomation(final Activity activity) {
		boolean[] on = new boolean[HOME_AUTOMATION_MAKERS.length];
		for (int i = 0; i < on.length; i++) {
			on[i] = MakerSettings.getInstance().hasInterface(HOME_AUTOMATION_MAKERS[i]);
		}
		String[] names = { activity.getString(R.string.textWorksWithNest), activity.getString(R.string.textWorksWithWink),
				activity.getString(R.string.textWorksWithInsteon), activity.getString(R.string.textWorksWithWeMo) };
		new AlertDialog.Builder(activity)
				.setIcon(R.drawable.home_automation_75)
				.setTitle(R.string.titleHomeAutomation)
				.setMultiChoiceItems(names, on, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (!isChecked) {
							MakerSettings.getInstance().removeInterface(HOME_AUTOMATION_MAKERS[which]);
						} else if (HOME_AUTOMATION_LOGINS[which] == null) {
							MakerSettings.getInstance().addInterface(HOME_AUTOMATION_MAKERS[which]);
						} else {
							dialog.dismiss();
							activity.startActivityForResult(new Intent(activity, HOME_AUTOMATION_LOGINS[which]), 7600 + which);
						}
					}
				})
				.setPositiveButton(R.string.titleSmartHomeDevices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startScreen(activity, new Intent(activity, ListAuthorizationsActivity.class));
					}
				})
				.setNegativeButton(R.string.actionDone, null)
				.show();
	}

	public static void openNotesList(Context context) {
		startScreen(context, new Intent(context, ListNotesActivity.class));
	}

	public static void openAlerts(Context context) {
		startScreen(context, new Intent(context, ListAlertsActivity.class));
	}

	public static void openMeetingAction(Context context) {
		startScreen(context, new Intent(context, MeetingActionActivity.class));
	}

	public static void openMyPlaces(Context context) {
		startScreen(context, new Intent(context, ListMyPlacesActivity.class));
	}

	public static void openTransitions(Context context) {
		startScreen(context, new Intent(context, ListTransitionsActivity.class));
	}

	public static void openDriveActionClearTop(Context context) {
		startScreen(context, new Intent(context, DriveActionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public static void openSleepActionClearTop(Context context) {
		startScreen(context, new Intent(context, SleepActionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Opens the alert editor: an existing alert by id, or (id -1) a new one for the place or the
	 * friend's e-mail.
	 */
	public static void openAlertActions(long alertId, Venue place, String friendEmail) {
		Context context = iDidApplication.getInstance();
		Intent intent = new Intent(context, AlertActionsActivity.class);
		intent.putExtra("keyAlertActionId", alertId);
		intent.putExtra("keyFriendEmail", friendEmail);
		if (place != null) {
			intent.putExtra("keyPlaceId", place.id);
			intent.putExtra("keyAddress", place.address);
			intent.putExtra("keyPlaceName", place.getTitle());
			if (place.location != null) {
				intent.putExtra("keyLatitude", place.location.getLatitude());
				intent.putExtra("keyLongitude", place.location.getLongitude());
			}
		}
		startScreen(context, intent);
	}

	/**
	 * Opens the actions of a place; address and location (either may be null) let the screen find
	 * a place that is not saved.
	 */
	public static void openPlaceActions(Context context, String placeId, String address, Location location) {
		Intent intent = new Intent(context, PlaceActionActivity.class);
		intent.putExtra("keyPlaceId", placeId);
		intent.putExtra("keyAddress", address);
		if (location != null) {
			intent.putExtra("keyLatitude", location.getLatitude());
			intent.putExtra("keyLongitude", location.getLongitude());
		}
		startScreen(context, intent);
	}

	/**
	 * Opens the places like the given one, searched near location when it is known.
	 */
	public static void openLikePlaces(Context context, String placeId, Location location) {
		Intent intent = new Intent(context, LikePlacesFragmentActivity.class);
		intent.putExtra("keyPlaceId", placeId);
		if (location != null) {
			intent.putExtra("keyLatitude", location.getLatitude());
			intent.putExtra("keyLongitude", location.getLongitude());
		}
		startScreen(context, intent);
	}

	public static void editPlaceNote(Context context, Venue place) {
		openPlaceNote(context, place.id, place.getTitle(), place.address, place.location);
	}

	public static void editEventNote(Context context, CalendarEvent2 event) {
		openPlaceNote(context, event.getPlaceId(), event.getDisplayTitle(context), event.getLocationText(), event.getLocation());
	}

	/**
	 * Opens the note of the place when one exists, otherwise a new note for it.
	 */
	private static void openPlaceNote(Context context, String placeId, String placeName, String address, Location location) {
		Intent intent = new Intent(context, EditNotesActivity.class);
		intent.putExtra("keyPlaceId", placeId);
		intent.putExtra("keyNotePlaceName", placeName);
		intent.putExtra("keyNoteAddress", address);
		if (location != null) {
			intent.putExtra("keyNoteLatitude", location.getLatitude());
			intent.putExtra("keyNoteLongitude", location.getLongitude());
		}
		if (placeId != null && !placeId.isEmpty()) {
			NoteInfo note = NoteDatabase.getInstance().getNoteByPlaceId(placeId);
			if (note != null) {
				intent.putExtra("keyNoteId", note.getId());
			}
		}
		startScreen(context, intent);
	}

	public static void openNoteActivity(Context context, long noteId, boolean smartNote) {
		Intent intent = new Intent(context, smartNote ? SmartNotesActivity.class : EditNotesActivity.class);
		intent.putExtra("keyNoteId", noteId);
		startScreen(context, intent);
	}

	/**
	 * Opens a new transition between the two places.
	 */
	public static void openTransition(Context context, String startPlaceId, String endPlaceId) {
		Intent intent = new Intent(context, TransitionActionsActivity.class);
		intent.putExtra("keyStartPlaceId", startPlaceId);
		intent.putExtra("keyEndPlaceId", endPlaceId);
		startScreen(context, intent);
	}

	/**
	 * Shows the friend (FriendInfo JSON, extra "keyFriend") on the map.
	 */
	public static void openMapForFriend(Context context, String friendJson) {
		startScreen(context, new Intent(context, MapActivity.class).putExtra("keyFriend", friendJson));
	}

	public static void openMapAllFriends() {
		Context context = iDidApplication.getInstance();
		startScreen(context, new Intent(context, MapActivity.class));
	}

	public static void openCouponMap(Context context, Coupon coupon) {
		Location location = coupon.getLocation();
		String point = location.getLatitude() + "," + location.getLongitude();
		String label = coupon.getAddress() == null ? "" : "(" + Uri.encode(coupon.getAddress()) + ")";
		startScreen(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point + label)));
	}

	/**
	 * Opens the calendar's own view of the event.
	 */
	public static void openEventViewer(Activity activity, CalendarEvent2 event) {
		Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getId()));
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTime());
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTime());
		startScreen(activity, intent);
	}

	/**
	 * Handles the help items of the options menu; false for any other item.
	 */
	public static boolean handleHelpMenuItem(Activity activity, int itemId) {
		if (itemId == R.id.item_show_tips) {
			TipPreferences.getInstance().resetTips();
			return true;
		}
		return false;
	}

	// endregion

	// region Pickers

	public static void pickContact(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			logException(TAG, e);
		}
	}

	/**
	 * Multi-contact picker (request 700), preselecting the contact ids.
	 */
	public static void pickContacts(Activity activity, String intro, List<String> selectedIds, boolean selectOne) {
		Intent intent = new Intent(activity, MultiContactSelectorActivity.class);
		intent.putExtra("keySelectorIntro", intro);
		if (selectedIds != null) {
			intent.putStringArrayListExtra("keySelectedContacts", new ArrayList<String>(selectedIds));
		}
		activity.startActivityForResult(intent, 700);
	}

	/**
	 * E-mail picker (request 1100), preselecting the addresses.
	 */
	public static void pickEmails(Activity activity, String intro, Collection<String> selected, boolean selectOne) {
		Intent intent = new Intent(activity, MultiEmailSelectorActivity.class);
		intent.putExtra("keySelectorIntro", intro);
		if (selected != null) {
			intent.putStringArrayListExtra("keySelectedEmails", new ArrayList<String>(selected));
		}
		intent.putExtra("keySelectOne", selectOne);
		activity.startActivityForResult(intent, 1100);
	}

	/**
	 * Saved-place picker (request 2600); the result carries keyPlaceId and the tag back.
	 */
	public static void openSelectPlace(Activity activity, String tag) {
		Intent intent = new Intent(activity, SelectPlaceActivity.class);
		intent.putExtra("keySelectPlaceTag", tag);
		activity.startActivityForResult(intent, 2600);
	}

	// endregion

	// region Other apps

	public static void dialPhone(Context context, String number) {
		DeferredCallDialer.getInstance().placeCall(number);
	}

	/**
	 * Web pages (http, https) open in the app's BrowserActivity, other schemes with ACTION_VIEW.
	 */
	public static void openUri(Context context, String uri) {
		if (uri != null && !uri.isEmpty()) {
			Uri page = Uri.parse(uri);
			startScreen(context, "http".equalsIgnoreCase(page.getScheme()) || "https".equalsIgnoreCase(page.getScheme())
					? new Intent(context, BrowserActivity.class).putExtra("keyUrlString", uri)
					: new Intent(Intent.ACTION_VIEW, page));
		}
	}

	/**
	 * Turn-by-turn navigation to the location.
	 */
	public static void navigateToLocation(Context context, Location location) {
		if (location != null) {
			startScreen(context, new Intent(Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + location.getLatitude() + "," + location.getLongitude())));
		}
	}

	public static void openContact(Activity activity, FriendInfo friend) {
		startScreen(activity, new Intent(Intent.ACTION_VIEW,
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, friend.getContactId())));
	}

	/**
	 * Opens an Uber ride request from the pickup (the rider's location when none) to the drop-off.
	 */
	public static void requestUberRide(Context context, String pickupName, String pickupAddress, Location pickup,
			String dropName, String dropAddress, Location drop) {
		StringBuilder url = new StringBuilder("https://m.uber.com/ul/?action=setPickup");
		if (pickup == null) {
			url.append("&pickup=my_location");
		} else {
			appendUberPoint(url, "pickup", pickupName, pickupAddress, pickup);
		}
		if (drop != null) {
			appendUberPoint(url, "dropoff", dropName, dropAddress, drop);
		}
		openUri(context, url.toString());
	}

	private static void appendUberPoint(StringBuilder url, String which, String name, String address, Location location) {
		url.append("&").append(which).append("[latitude]=").append(location.getLatitude());
		url.append("&").append(which).append("[longitude]=").append(location.getLongitude());
		if (name != null) {
			url.append("&").append(which).append("[nickname]=").append(normalizeUrlQuery(name));
		}
		if (address != null) {
			url.append("&").append(which).append("[formatted_address]=").append(normalizeUrlQuery(address));
		}
	}

	/**
	 * Opens the calendar's new-event screen for a meeting at the place.
	 */
	public static void addPlaceToCalendar(Context context, Venue place) {
		if (place != null) {
			startScreen(context, new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
					.putExtra(CalendarContract.Events.TITLE, place.getTitle())
					.putExtra(CalendarContract.Events.EVENT_LOCATION, place.getAddress()));
		}
	}

	/**
	 * Opens the calendar's new-event screen filled from the event.
	 */
	public static void addCalendarEvent(Context context, CalendarEvent2 event) {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, event.getDisplayTitle(context))
				.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocationText());
		if (event.getStartTime() != null) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTime().longValue());
		}
		if (event.getEndTime() != null) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTime().longValue());
		}
		startScreen(context, intent);
	}

	/**
	 * Shares the place's name, address and a map link through the chooser.
	 */
	public static void sharePlace(Context context, Venue place) {
		if (place == null) {
			return;
		}
		StringBuilder text = new StringBuilder(place.getLabel());
		if (place.address != null && !place.address.isEmpty()) {
			text.append("\n").append(place.getAddress());
		}
		if (place.location != null) {
			text.append("\nhttps://maps.google.com/?q=").append(formatLatLng(place.location));
		}
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, place.getLabel())
				.putExtra(Intent.EXTRA_TEXT, text.toString());
		startScreen(context, Intent.createChooser(intent, context.getString(R.string.actionShare)));
	}

	public static void shareAppOnFacebook(Context context) {
		startScreen(context, new Intent(context, FacebookWrapperActivity.class)
				.setAction("2.com.norbetix.idid.action.facebook.share.app"));
	}

	public static void shareCouponOnFacebook(Context context, Coupon coupon) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>(1);
		values.add(coupon.getValues());
		startScreen(context, new Intent(context, FacebookWrapperActivity.class)
				.setAction("1.com.norbetix.idid.action.facebook.share.coupon")
				.putParcelableArrayListExtra("keyCouponValues", values));
	}

	/**
	 * Shares the event on Facebook, with the place's details when place is given.
	 */
	public static void shareEventOnFacebook(Context context, CalendarEvent2 event, Venue place) {
		Intent intent = new Intent(context, FacebookWrapperActivity.class)
				.setAction("0.com.norbetix.idid.action.facebook.share.event")
				.putExtra("keyIDidEventValues", event.getValues());
		if (place != null) {
			PlaceDetail details = new PlaceDetail();
			details.setId(place.id);
			details.setName(place.getTitle());
			details.setFormattedAddress(place.getAddress());
			details.setUrl(place.description);
			intent.putExtra("keyPlaceDetails", details.toJson());
		}
		startScreen(context, intent);
	}

	// endregion
}
