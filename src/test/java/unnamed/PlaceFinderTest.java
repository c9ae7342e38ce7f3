package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.norbetix.idid.MyPlacesContentProvider;
import com.norbetix.idid.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaceFinderTest {

	// The Places web service played from this table: id, name, lat, lng, types, phone, open now.
	private static final Object[][] PLACES = {
		{ "PB", "Corner Bakery", 40.0002, -75.0, "bakery,cafe,food,point_of_interest,store", "(215) 555-0100", false },
		{ "PF", "Far Cafe", 40.0015, -75.0, "cafe,food", "(215) 555-0101", true },
		{ "PG", "Gym", 41.0, -75.0, "gym", "(215) 555-0199", true },
	};

	private final List<URL> requests = new ArrayList<URL>();

	@Before
	public void setUp() {
		FakeHttps.install(url -> {
			requests.add(url);
			return answer(url);
		});
		new PlaceFinder(RuntimeEnvironment.getApplication());
		Robolectric.setupContentProvider(MyPlacesContentProvider.class, "com.norbetix.idid.myplaces");
	}

	@Test
	public void aVisitIsNamedByTheNearestBusinessAndSavedWithItsDetails() {
		Venue place = PlaceFinder.getInstance().lookupNearby(at(40.0, -75.0));
		place.lastVisitTime = System.currentTimeMillis();
		place.sampleCount = 600;
		PlaceDatabase.getInstance().savePlace(place);

		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MyPlacesContentProvider.CONTENT_URI, null, null, null, null);
		cursor.moveToFirst();
		Venue saved = PlaceDatabase.fromCursor(cursor);
		cursor.close();
		assertEquals("PB", saved.id);
		assertEquals("Corner Bakery", saved.name);
		assertEquals("(215) 555-0100", saved.encodedName);
		assertEquals("http://PB.example", saved.description);
		assertEquals("https://maps.example/?cid=PB", saved.extraInfo);
		assertEquals("Springfield", saved.category);
		assertEquals(Arrays.asList("bakery", "cafe", "store"), saved.tags);
		assertArrayEquals("photo-PB".getBytes(), place.imageData);
	}

	@Test
	public void describedPlaceIsReadBackFromTheEventDescription() {
		Venue place = PlaceFinder.findPlaceById("PB");
		ContentValues values = new ContentValues();
		values.put("idid_description", "");
		CalendarEvent2 event = new CalendarEvent2(values);

		event.parseDescription(EventMarker.HOVER + "\r\n" + PlaceFinder.describePlace(place));

		assertEquals("PB", event.getPlaceId());
		assertEquals("2155550100", event.getPhoneNumber());
		assertEquals("Springfield", event.getCity());
		assertEquals("PA", event.getState());
		assertEquals("US", event.getCountry());
		assertEquals("1 Main St, Springfield, PA 19064, USA", event.getAddress());
	}

	@Test
	public void savedPlaceKeepsItsOwnNameAndOwnPlacesAreNeverFetched() {
		Venue gym = new Venue();
		gym.id = "PG";
		gym.name = "Gym";
		gym.userName = "My gym";
		gym.location = at(41.0, -75.0);
		PlaceDatabase.getInstance().savePlace(gym);

		Venue found = PlaceFinder.findPlaceById("PG");
		assertEquals("My gym", found.getLabel());
		assertEquals("(215) 555-0199", found.encodedName);

		requests.clear();
		assertNull(PlaceFinder.findPlaceById("iDid-41.000000,-75.000000"));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void closedPlacesAreDescribedAsClosed() {
		String closed = RuntimeEnvironment.getApplication().getString(R.string.sayIsClosed);
		assertEquals(" " + closed, PlaceFinder.getPlaceDescription("PB"));
		assertEquals("", PlaceFinder.getPlaceDescription("PF"));
	}

	@Test
	public void visitedPlaceIsTheOneOfTheTypeVisitedAtThatHour() {
		Location here = at(42.0, -75.0);
		save("PV1", "Pub", here, "bar", 3);
		save("PV2", "Coffee", here, "cafe", 1);
		PlaceTypeDatabase.getInstance().recordVisit("cafe", 8);

		assertEquals("PV2", PlaceFinder.findVisitedPlace(here, timeAt(8)).id);
		assertEquals("PV1", PlaceFinder.findVisitedPlace(here, timeAt(15)).id);
	}

	private static void save(String id, String name, Location location, String type, int visits) {
		Venue place = new Venue();
		place.id = id;
		place.name = name;
		place.location = location;
		place.tags = Arrays.asList(type);
		place.visits = visits;
		PlaceDatabase.getInstance().savePlace(place);
	}

	private static long timeAt(int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		return calendar.getTimeInMillis();
	}

	private static Location at(double latitude, double longitude) {
		Location location = new Location((String) null);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	// Nearby search, details and photos of PLACES, computed from the request.
	private static byte[] answer(URL url) {
		try {
			Uri request = Uri.parse(url.toString());
			String path = request.getPath();
			if (path.endsWith("/place/photo")) {
				return ("photo-" + request.getQueryParameter("photoreference")).getBytes();
			}
			JSONObject reply = new JSONObject().put("status", "OK");
			if (path.endsWith("/place/nearbysearch/json")) {
				String[] center = request.getQueryParameter("location").split(",");
				Location location = at(Double.parseDouble(center[0]), Double.parseDouble(center[1]));
				int radius = Integer.parseInt(request.getQueryParameter("radius"));
				JSONArray results = new JSONArray();
				for (Object[] place : PLACES) {
					if (at((Double) place[2], (Double) place[3]).distanceTo(location) <= radius) {
						results.put(result(place, false));
					}
				}
				return reply.put("results", results).toString().getBytes();
			}
			if (path.endsWith("/place/details/json")) {
				for (Object[] place : PLACES) {
					if (place[0].equals(request.getQueryParameter("placeid"))) {
						return reply.put("result", result(place, true)).toString().getBytes();
					}
				}
				return new JSONObject().put("status", "NOT_FOUND").toString().getBytes();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	private static JSONObject result(Object[] place, boolean details) throws Exception {
		JSONObject result = new JSONObject()
				.put("place_id", place[0])
				.put("name", place[1])
				.put("types", new JSONArray(Arrays.asList(((String) place[4]).split(","))))
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place[2]).put("lng", place[3])));
		if (details) {
			result.put("formatted_phone_number", place[5])
					.put("website", "http://" + place[0] + ".example")
					.put("url", "https://maps.example/?cid=" + place[0])
					.put("formatted_address", "1 Main St, Springfield, PA 19064, USA")
					.put("address_components", new JSONArray()
							.put(component("Springfield", "locality"))
							.put(component("PA", "administrative_area_level_1"))
							.put(component("US", "country")))
					.put("photos", new JSONArray().put(new JSONObject().put("photo_reference", place[0])))
					.put("opening_hours", new JSONObject().put("open_now", place[6]));
		}
		return result;
	}

	private static JSONObject component(String name, String type) throws Exception {
		return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type));
	}
}
