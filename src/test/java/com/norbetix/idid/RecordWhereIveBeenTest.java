package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;

import unnamed.PlaceDatabase;
import unnamed.TrackRecorder;
import unnamed.Venue;

/**
 * Record where I've been: the running service turns the phone's location fixes (with the charger,
 * activity recognition and Wi-Fi input) into visits and drives in the chosen calendar. The app's
 * classes are instrumented so that their clock is the one the test moves (alarms fire on it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.norbetix.idid", "unnamed"})
public class RecordWhereIveBeenTest {

	static final double[] GRILL = {40.01700, -105.27760};
	static final double[] HOME = {40.00600, -105.27400};

	private Context app;

	@Before
	public void setUp() {
		app = startService();
	}

	/**
	 * The phone with the app's service started: the host, the chosen calendar, alarms that go off
	 * as the clock moves, and the service reported as running.
	 */
	static Context startService() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowAlarmManager.setAutoSchedule(true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestHost.start();
		TestHost.calendarChosen();
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, iDidService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		idle(0);
		return app;
	}

	/** The calendar event of this title, once the app's place-naming thread has written it. */
	static ContentValues awaitEvent(Context app, String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle(0);
			Cursor cursor = app.getContentResolver().query(Events.CONTENT_URI,
					new String[] {Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION, Events.EVENT_COLOR},
					Events.TITLE + " = ?", new String[] {title}, null);
			if (cursor.moveToFirst()) {
				ContentValues event = new ContentValues();
				event.put(Events.DTSTART, cursor.getLong(0));
				event.put(Events.DTEND, cursor.getLong(1));
				event.put(Events.EVENT_LOCATION, cursor.getString(2));
				event.put(Events.EVENT_COLOR, cursor.getInt(3));
				cursor.close();
				return event;
			}
			cursor.close();
			Thread.sleep(25);
		}
		throw new AssertionError("no event " + title);
	}

	/** How many calendar events have a title like this. */
	static int count(Context app, String titleLike) {
		Cursor cursor = app.getContentResolver().query(Events.CONTENT_URI, null, Events.TITLE + " LIKE ?", new String[] {titleLike}, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A GPS fix here and now, as the phone's location manager delivers it. */
	static void fix(Context app, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(ShadowSystem.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(0);
	}

	@Test
	public void visitDriveAndVisitBecomeCalendarEvents() {
		// the user named the house "Home" earlier (a place of their own)
		Venue home = new Venue();
		home.id = "pl-home";
		home.name = "47 Aspen Court";
		home.userName = "Home";
		home.location = new Location("saved");
		home.location.setLatitude(HOME[0]);
		home.location.setLongitude(HOME[1]);
		PlaceDatabase.getInstance().savePlace(home);
		// and had coffee at the roasters, about 160 m from the grill: too far to name a stay there
		Venue roasters = new Venue();
		roasters.id = "pl-coffee";
		roasters.name = "Alder Falls Coffee Roasters";
		roasters.location = new Location("saved");
		roasters.location.setLatitude(40.01620);
		roasters.location.setLongitude(-105.27910);
		PlaceDatabase.getInstance().savePlace(roasters);

		// lunch at the grill: one fix, then the phone lies still for ten minutes
		long lunch = ShadowSystem.currentTimeMillis();
		fix(app, GRILL[0], GRILL[1]);
		idle(600);
		assertEquals("Visiting Juniper Grill", TrackRecorder.getInstance().getCurrent().getEvent().getTitle());

		// unplugged from the charger, into the car: fixes every 15 s on the way home
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		ActivityRecognition.ActivityRecognitionApi.deliverResult(new ActivityRecognitionResult(Collections.singletonList(
				new DetectedActivity(0 /* in a vehicle */, 90)), ShadowSystem.currentTimeMillis(), SystemClock.elapsedRealtime()));
		idle(7);
		for (int i = 1; i <= 10; i++) {
			fix(app, GRILL[0] + i * (HOME[0] - GRILL[0]) / 10, GRILL[1] + i * (HOME[1] - GRILL[1]) / 10);
			idle(15);
		}
		// at home: the home Wi-Fi connects, the phone lies still
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setBSSID("00:11:22:33:44:55");
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		shadowOf(wifiManager).setConnectionInfo(wifi);
		idle(300);
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		idle(60);

		assertEquals("Visiting Home", TrackRecorder.getInstance().getCurrent().getEvent().getTitle());
		assertEquals("00:11:22:33:44:55", PlaceDatabase.getInstance().getPlaceByKey("pl-home").alias);
		Cursor events = app.getContentResolver().query(Events.CONTENT_URI,
				new String[] {Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION, Events.EVENT_COLOR},
				null, null, Events.DTSTART);
		assertEquals(2, events.getCount());
		events.moveToNext();
		assertEquals("Visited Juniper Grill", events.getString(0));
		assertEquals(lunch, events.getLong(1));
		long left = events.getLong(2);
		assertEquals("230 Main Street, Alder Falls, CO 80302, USA", events.getString(3));
		assertEquals(app.getResources().getColor(R.color.Aquamarine), events.getInt(4));
		events.moveToNext();
		// the house is no business: the drive is named by the street address at its end
		assertEquals("Drove to 47 Aspen Court, Alder Falls, CO 80302, USA", events.getString(0));
		assertTrue(events.getLong(1) >= left && events.getLong(2) > events.getLong(1) + 120000);
		assertEquals(app.getResources().getColor(R.color.LightCyan), events.getInt(4));
		events.close();
	}
}
