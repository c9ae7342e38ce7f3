package com.norbetix.idid;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract.Events;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

/**
 * Log sleep: the screen off for more than four hours, then turned on by the user, becomes a sleep
 * event at the place slept at; shorter nights and the screen woken in the background are left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.norbetix.idid", "unnamed"})
public class SleepReporterTest {

	private Context app;

	@Before
	public void setUp() {
		app = RecordWhereIveBeenTest.startService();
	}

	@Test
	public void aNightWithTheScreenOffIsLoggedAsSleep() throws Exception {
		RecordWhereIveBeenTest.fix(app, RecordWhereIveBeenTest.HOME[0], RecordWhereIveBeenTest.HOME[1]);
		// three hours with the screen off are no night
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		RecordWhereIveBeenTest.idle(3 * 3600);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		long bedtime = ShadowSystem.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		RecordWhereIveBeenTest.idle(5 * 3600);
		// the screen woken in the background (not by the user) ends no night
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON).addFlags(Intent.FLAG_FROM_BACKGROUND));
		RecordWhereIveBeenTest.idle(2 * 3600);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ContentValues sleep = RecordWhereIveBeenTest.awaitEvent(app, "Slept");
		assertEquals(bedtime, (long) sleep.getAsLong(Events.DTSTART));
		assertEquals(bedtime + 7 * 3600000L, (long) sleep.getAsLong(Events.DTEND));
		assertEquals("47 Aspen Court, Alder Falls, CO 80302, USA", sleep.getAsString(Events.EVENT_LOCATION));
		assertEquals(app.getResources().getColor(R.color.WhiteSmoke), (int) sleep.getAsInteger(Events.EVENT_COLOR));
		assertEquals(1, RecordWhereIveBeenTest.count(app, "Slept"));
		// after four hours in the dark the evening's visit ends and one new visit goes on till morning
		assertEquals(1, RecordWhereIveBeenTest.count(app, "Visited%"));
	}
}
