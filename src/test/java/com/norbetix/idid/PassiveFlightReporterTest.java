package com.norbetix.idid;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract.Events;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

/**
 * Log flights: a trip in airplane mode at flying speed becomes a flight event to the place landed at;
 * a slow trip in airplane mode is left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.norbetix.idid", "unnamed"})
public class PassiveFlightReporterTest {

	private Context app;

	@Before
	public void setUp() {
		app = RecordWhereIveBeenTest.startService();
	}

	/** Airplane mode as the phone switches it: the global setting, then its broadcast. */
	private void airplaneMode(int on) {
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		RecordWhereIveBeenTest.idle(0);
	}

	@Test
	public void aFlightInAirplaneModeIsLoggedToTheAirport() throws Exception {
		// an hour's drive in airplane mode is no flight
		RecordWhereIveBeenTest.fix(app, 40.6413, -73.7781); // New York
		airplaneMode(1);
		RecordWhereIveBeenTest.idle(3600);
		RecordWhereIveBeenTest.fix(app, 40.7769, -73.8740); // 20 km on
		airplaneMode(0);
		long takeOff = ShadowSystem.currentTimeMillis();
		airplaneMode(1);
		RecordWhereIveBeenTest.idle(4 * 3600);
		RecordWhereIveBeenTest.fix(app, 40.03900, -105.22600); // the town's airport
		airplaneMode(0);
		ContentValues flight = RecordWhereIveBeenTest.awaitEvent(app, "Flew to Alder Falls Municipal Airport");
		assertEquals(takeOff, (long) flight.getAsLong(Events.DTSTART));
		assertEquals(takeOff + 4 * 3600000L, (long) flight.getAsLong(Events.DTEND));
		assertEquals(app.getResources().getColor(R.color.BurlyWood), (int) flight.getAsInteger(Events.EVENT_COLOR));
		assertEquals(1, RecordWhereIveBeenTest.count(app, "Flew%"));
	}
}
