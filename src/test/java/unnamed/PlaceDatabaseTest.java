package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PlaceDatabaseTest {

	@Before
	public void setUp() {
		// The app keeps its databases in statics: each test opens them afresh in its own app.
		PlaceDatabase.getInstance().close();
		PlaceTypeDatabase.getInstance().close();
		new PlaceDatabase();
		new PlaceTypeDatabase();
		new PlaceFinder(RuntimeEnvironment.getApplication());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void laterVisitsCountAndAverageTheirLength() {
		PlaceDatabase places = PlaceDatabase.getInstance();
		long monday = june(1);
		places.savePlace(visit(monday, 600));
		revisit(places, monday + 3 * 86400000L + 43200000L, 1200);
		revisit(places, june(13), 0);

		Venue saved = places.getPlaceByKey("P1");
		assertEquals(3, saved.visits);
		// (600 + 1200) / 2, then a visit without a length keeps the mean.
		assertEquals(900, saved.sampleCount);
		assertEquals(2, saved.weekdayCount);
		assertEquals(1, saved.weekendCount);
	}

	@Test
	public void placesNeedANameAndKeepOnlyKnownPlaceTypes() {
		PlaceDatabase places = PlaceDatabase.getInstance();
		Venue nameless = visit(june(1), 60);
		nameless.name = null;
		places.savePlace(nameless);
		assertNull(places.getPlaceByKey("P1"));

		Venue place = visit(june(1), 60);
		place.tags = Arrays.asList("Cafe", "point_of_interest", "cafe", "bakery");
		places.savePlace(place);
		assertEquals(Arrays.asList("cafe", "bakery"), places.getPlaceByKey("P1").tags);
	}

	@Test
	public void placeWithoutVisitsLeftIsDeleted() {
		PlaceDatabase places = PlaceDatabase.getInstance();
		places.savePlace(visit(june(1), 60));
		places.savePlace(visit(june(1) + 86400000L, 60));

		places.decrementTouched("P1");
		assertEquals(1, places.getPlaceByKey("P1").visits);
		places.decrementTouched("P1");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(places.getPlaceByKey("P1"));
	}

	// As the trip jobs do: the stored place gets the visit's start and length, then is saved.
	private static void revisit(PlaceDatabase places, long time, int seconds) {
		Venue place = places.getPlaceByKey("P1");
		place.lastVisitTime = time;
		place.sampleCount = seconds;
		places.savePlace(place);
	}

	private static Venue visit(long time, int seconds) {
		Venue place = new Venue();
		place.id = "P1";
		place.name = "Cafe";
		place.location = new Location((String) null);
		place.location.setLatitude(40.0);
		place.location.setLongitude(-75.0);
		place.lastVisitTime = time;
		place.sampleCount = seconds;
		return place;
	}

	// Noon of that day of June 2020: the 1st is a Monday, the 13th a Saturday.
	private static long june(int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2020, Calendar.JUNE, day, 12, 0);
		return calendar.getTimeInMillis();
	}
}
