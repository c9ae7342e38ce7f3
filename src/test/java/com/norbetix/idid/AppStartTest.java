package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.TimeZone;

import unnamed.CalendarManager;
import unnamed.EventMarker;
import unnamed.PlaceFinder;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		TestHost.calendarChosen();
		TestHost.signedIn();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void appStartsServiceWithManagersAndHomeShowsTodaysVisit() throws Exception {
		// iDidApplication.onCreate asked Android for the service; Android runs it
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(iDidService.class.getName(), started.getComponent().getClassName());
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		ServiceController<iDidService> service = Robolectric.buildService(iDidService.class, started).create().startCommand(0, 1);
		int registered = shadowOf(app).getRegisteredReceivers().size() - receivers;
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertNotNull(PlaceFinder.getInstance());
		assertNotNull(PlaceActionManager.getInstance());
		assertNotNull(SleepActionManager.getInstance());
		assertNotNull(NotesManager.getInstance());
		assertNotNull(PredictionsManager.getInstance());
		assertTrue(registered > 15);

		// a visit of an hour ago, written into the chosen calendar as the app writes its events
		ContentValues visit = new ContentValues();
		long now = System.currentTimeMillis();
		visit.put(Events.TITLE, app.getString(R.string.eventTitlePlacePrefix) + "Juniper Grill");
		visit.put(Events.DESCRIPTION, "----------" + EventMarker.HOVER + "----\r\nStart:\r\n   " + EventMarker.LATLONG + " 40.017/-105.2776\r\n"
				+ "End:\r\n   " + EventMarker.LATLONG + " 40.017/-105.2776\r\n" + EventMarker.DURATION + " 50" + app.getString(R.string.textMinutes) + "\r\n");
		visit.put(Events.EVENT_LOCATION, "230 Main Street, Alder Falls, CO 80302, USA");
		visit.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		visit.put(Events.DTSTART, now - 3600000L);
		visit.put(Events.DTEND, now - 600000L);
		visit.put(Events.EVENT_COLOR, app.getResources().getColor(R.color.Aquamarine));
		CalendarManager.getInstance().saveEvent(visit);

		// the launcher screen lists it on today's page, and starts no first-run screen
		ActivityController<EventListPagerActivity> home = Robolectric.buildActivity(EventListPagerActivity.class).setup();
		boolean shown = false;
		for (int i = 0; i < 50 && !shown; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown = shows(home.get().getWindow().getDecorView(), "Juniper Grill");
		}
		assertTrue(shown);
		assertNull(shadowOf(home.get()).getNextStartedActivity());

		// stopping the service tears each manager down; a reboot starts it again
		receivers = shadowOf(app).getRegisteredReceivers().size();
		service.destroy();
		assertNull(PlaceActionManager.getInstance());
		assertNull(SleepActionManager.getInstance());
		assertEquals(receivers - registered, shadowOf(app).getRegisteredReceivers().size());
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(iDidService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
