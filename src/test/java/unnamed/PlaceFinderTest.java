package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.norbetix.idid.MyPlacesContentProvider;
import com.norbetix.idid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import network.NetworkStandIn;

/**
 * The network is played by the stand-in (stubs/network): its town's places answer the searches,
 * details and geocoding.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceFinderTest {

	@Before
	public void setUp() {
		NetworkStandIn.install();
		// The app keeps its databases in statics: each test opens them afresh in its own app.
		PlaceDatabase.getInstance().close();
		PlaceTypeDatabase.getInstance().close();
		new PlaceDatabase();
		new PlaceTypeDatabase();
		new PlaceFinder(RuntimeEnvironment.getApplication());
		Robolectric.setupContentProvider(MyPlacesContentProvider.class, "com.norbetix.idid.myplaces");
	}

	@Test
	public void aVisitIsNamedByTheNearestBusinessAndSavedWithItsDetails() {
		// 22 m from the coffee roasters, 144 m from the grill.
		Venue place = PlaceFinder.getInstance().lookupNearby(at(40.01640, -105.27910));
		place.lastVisitTime = System.currentTimeMillis();
		place.sampleCount = 600;
		PlaceDatabase.getInstance().savePlace(place);

		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MyPlacesContentProvider.CONTENT_URI, null, null, null, null);
		cursor.moveToFirst();
		Venue saved = PlaceDatabase.fromCursor(cursor);
		cursor.close();
		assertEquals("pl-coffee", saved.id);
		assertEquals("Alder Falls Coffee Roasters", saved.name);
		assertEquals("(303) 555-0110", saved.phoneNumber);
		assertEquals("http://coffee.alderfalls.example", saved.description);
		assertTrue(saved.extraInfo.startsWith("https://maps.google.com/?cid="));
		assertEquals("Alder Falls", saved.category);
		assertEquals(Arrays.asList("cafe", "store"), saved.tags);
		assertNotNull(place.imageData);
	}

	@Test
	public void aVisitWithNoBusinessNearIsNamedByItsStreetAddress() {
		Venue place = PlaceFinder.getInstance().lookupNearby(at(40.00600, -105.27400));

		assertEquals("iDid-40.006000,-105.274000", place.id);
		assertEquals("47 Aspen Court, Alder Falls, CO 80302, USA", place.getLabel());
	}

	@Test
	public void describedPlaceIsReadBackFromTheEventDescription() {
		Venue place = PlaceFinder.findPlaceById("pl-coffee");
		ContentValues values = new ContentValues();
		values.put("idid_description", "");
		CalendarEvent2 event = new CalendarEvent2(values);

		event.parseDescription(EventMarker.HOVER + "\r\n" + PlaceFinder.describePlace(place));

		assertEquals("pl-coffee", event.getPlaceId());
		assertEquals("3035550110", event.getPhoneNumber());
		assertEquals("Alder Falls", event.getCity());
		assertEquals("CO", event.getState());
		assertEquals("US", event.getCountry());
		assertEquals("112 Main Street, Alder Falls, CO 80302, USA", event.getAddress());
	}

	@Test
	public void savedPlaceKeepsItsOwnNameAndGetsTheDetailsItLacks() {
		Venue gym = new Venue();
		gym.id = "pl-gym";
		gym.name = "Summit Fitness";
		gym.userName = "My gym";
		gym.location = at(40.02150, -105.26050);
		PlaceDatabase.getInstance().savePlace(gym);

		Venue found = PlaceFinder.findPlaceById("pl-gym");
		assertEquals("My gym", found.getLabel());
		assertEquals("(303) 555-0155", found.phoneNumber);
	}

	@Test
	public void closedPlacesAreDescribedAsClosed() {
		// The stand-in's office is open from 8 to 18 and its park all day, by the phone's time zone.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(zoneWhereItIs(10));
			assertEquals("", PlaceFinder.getPlaceDescription("pl-office"));
			TimeZone.setDefault(zoneWhereItIs(20));
			assertEquals(" " + RuntimeEnvironment.getApplication().getString(R.string.sayIsClosed), PlaceFinder.getPlaceDescription("pl-office"));
			assertEquals("", PlaceFinder.getPlaceDescription("pl-park"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static TimeZone zoneWhereItIs(int hour) {
		int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
		return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset));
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
}
