package unnamed;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.location.Location;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.android.providers.calendar.CalendarProvider2;
import com.norbetix.idid.Plot;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripSessionCalendarTest {

	private static Location at(long time) {
		Location location = new Location("gps");
		location.setLatitude(40.0);
		location.setLongitude(-75.0);
		location.setTime(time);
		return location;
	}

	private static PlotList plots(long... times) {
		List<Plot> plots = new ArrayList<Plot>();
		for (long time : times) {
			plots.add(new Plot(at(time)));
		}
		return new PlotList(plots);
	}

	@Test
	public void visitAtSavedPlaceBecomesEventWithPlaceTitleTimesAndAddress() {
		// The place lookup and the calendar write run in AsyncTasks: run them in line
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
		iDidApplication app = iDidApplication.getInstance();
		String localCalendar = app.getString(R.string.defaultCalendarName);
		CalendarSelection selection = new CalendarSelection();
		selection.accountType = "LOCAL";
		selection.accountName = localCalendar;
		selection.calendarName = localCalendar;
		new CalendarManager(app).saveSelectedCalendar(selection);

		// What iDidService sets up, then the user's saved place
		new PlaceFinder(app);
		Venue home = new Venue();
		home.id = "iDid-home";
		home.name = "Home";
		home.userName = "My Home";
		home.address = "12 Elm Street";
		home.location = at(0);
		new PlaceDatabase().savePlace(home);

		// Half an hour there, in two batches of plots, then the visit ends
		long start = 1700000000000L;
		TrackRecorder.getInstance().startHoverTrack(plots(start, start + 60000));
		TrackRecorder.getInstance().getCurrent().addSegment(plots(start + 1200000, start + 1800000));
		TrackRecorder.getInstance().finishCurrent();

		Cursor cursor = app.getContentResolver().query(Events.CONTENT_URI,
				new String[] {Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION},
				Events.DTSTART + " = ?", new String[] {Long.toString(start)}, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(app.getString(R.string.eventTitlePlacePrefix) + "My Home", cursor.getString(0));
		assertEquals(start + 1800000, cursor.getLong(2));
		assertEquals("12 Elm Street", cursor.getString(3));
		cursor.close();

		// The saved place keeps the whole visit, not only its last batch of plots
		Venue saved = PlaceDatabase.getInstance().getPlaceByKey("iDid-home");
		assertEquals(1800, saved.sampleCount);
		assertEquals(start, saved.lastVisitTime);
	}
}
