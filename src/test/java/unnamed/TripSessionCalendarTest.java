package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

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

	/** Just enough of the phone's calendar for CalendarManager: calendars and events rows. */
	public static class CalendarStandIn extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type,"
					+ " name, calendar_displayName, sync_events, visible, calendar_access_level, calendar_timezone,"
					+ " calendar_color, ownerAccount)");
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
					+ " description TEXT, eventLocation TEXT, eventTimezone TEXT, dtstart INTEGER, dtend INTEGER,"
					+ " eventColor INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(uri.getPathSegments().get(0), null, values);
			return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(uri.getPathSegments().get(0), values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(uri.getPathSegments().get(0), selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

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
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
		iDidApplication app = iDidApplication.getInstance();
		String localCalendar = app.getString(R.string.defaultCalendarName);
		CalendarSelection selection = new CalendarSelection();
		selection.accountType = "LOCAL";
		selection.accountName = localCalendar;
		selection.calendarName = localCalendar;
		new CalendarManager(app).saveSelectedCalendar(selection);

		new PlaceFinder(app);
		Venue home = new Venue();
		home.id = "iDid-home";
		home.name = "Home";
		home.userName = "My Home";
		home.address = "12 Elm Street";
		home.location = at(0);
		new PlaceDatabase().savePlace(home);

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
	}
}
