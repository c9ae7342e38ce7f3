package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.location.Location;
import android.os.Looper;
import android.provider.CalendarContract.Events;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.norbetix.idid.TestHost;

@RunWith(RobolectricTestRunner.class)
public class PlaceSyncManagerTest {

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void recreatingMyPlacesReplaysTheVisitsAndKeepsCustomNames() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		long calendarId = phoneCalendar(app);
		PlaceDatabase.getInstance().close();
		PlaceTypeDatabase.getInstance().close();
		new PlaceDatabase();
		new PlaceTypeDatabase();
		new PlaceFinder(app);
		new PlaceSyncManager(app);

		Venue gym = new Venue();
		gym.id = "pl-gym";
		gym.name = "Summit Fitness";
		gym.userName = "My gym";
		gym.location = new Location((String) null);
		PlaceDatabase.getInstance().savePlace(gym);
		long now = System.currentTimeMillis();
		for (int day = 5; day > 2; day--) {
			visit(app, calendarId, "pl-coffee", now - day * 86400000L);
		}
		visit(app, calendarId, "pl-gym", now - 86400000L);

		PlaceSyncManager.getInstance().syncPlaces(true);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, PlaceDatabase.getInstance().getPlaceByKey("pl-coffee").visits);
		Venue syncedGym = PlaceDatabase.getInstance().getPlaceByKey("pl-gym");
		assertEquals("My gym", syncedGym.getLabel());
		assertEquals(1, syncedGym.visits);
	}

	// The phone's one calendar, chosen as the app's calendar.
	private static long phoneCalendar(Application app) {
		TestHost.start();
		TestHost.calendarChosen();
		new CalendarManager(app);
		return CalendarManager.getInstance().getSelectedCalendar().calendarId;
	}

	// An hour's visit as the trip jobs write it into the calendar.
	private static void visit(Application app, long calendarId, String placeId, long start) {
		ContentValues event = new ContentValues();
		event.put(Events.CALENDAR_ID, calendarId);
		event.put(Events.TITLE, "Visit");
		event.put(Events.DTSTART, start);
		event.put(Events.DTEND, start + 3600000L);
		event.put(Events.EVENT_TIMEZONE, "UTC");
		event.put(Events.DESCRIPTION, EventMarker.HOVER + "\r\n" + EventMarker.PLACE_ID + " " + placeId + "\r\n");
		app.getContentResolver().insert(Events.CONTENT_URI, event);
	}
}
