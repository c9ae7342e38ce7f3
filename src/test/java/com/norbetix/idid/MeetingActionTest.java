package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import unnamed.MeetingMonitor;
import unnamed.SharingManager2;
import unnamed.TrackRefresher;

@RunWith(RobolectricTestRunner.class)
public class MeetingActionTest {

	private Application app;
	private AudioManager audio;
	private ServiceController<iDidService> service;

	@Before
	public void setUp() {
		// A new process: Robolectric keeps the app's process-wide objects from test to test.
		ReflectionHelpers.setStaticField(MeetingMonitor.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		TestHost.start();
		TestHost.calendarChosen();
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		idle();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void aMeetingSilencesAndForwardsSharesWithTheAttendeesAndItsEndRestores() {
		MeetingActionActivity screen = openMeetingActions();
		CheckBox calendar = accountCalendar(screen);
		calendar.setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkMeetingRadar)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkDisableWiFi)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkSilent)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkForwardCalls)).setChecked(true);
		((EditText) screen.findViewById(R.id.editTextForwardNumber)).setText("5550000");
		screen.findViewById(R.id.buttonDone).performClick();

		TrackRefresher.getInstance().refresh(true);
		idle();
		assertFalse(MeetingActionManager.getInstance().isMeetingActive());

		Uri meeting = meetingNow((Long) calendar.getTag());
		ContentValues values = new ContentValues();
		values.put(Attendees.EVENT_ID, ContentUris.parseId(meeting));
		values.put(Attendees.ATTENDEE_EMAIL, "Bob@Example.com");
		app.getContentResolver().insert(Attendees.CONTENT_URI, values);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
		TrackRefresher.getInstance().refresh(true);
		idle();
		assertFalse("the radar looks every other check", SharingManager2.getInstance().hasConsumers());
		TrackRefresher.getInstance().refresh(true);
		idle();

		assertTrue(MeetingActionManager.getInstance().isMeetingActive());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertEquals("**21*5550000#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
		assertTrue(SharingManager2.getInstance().isSharingWith("bob@example.com"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull("turn on sharing", shadowOf(notifications).getNotification(986));

		app.getContentResolver().delete(meeting, null, null);
		TrackRefresher.getInstance().refresh(true);
		idle();
		assertFalse(MeetingActionManager.getInstance().isMeetingActive());
		assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals("##21#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void editingTheActionsDuringAMeetingStillRestoresTheUsersOwnSettingsAfterIt() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		MeetingActionActivity screen = openMeetingActions();
		CheckBox calendar = accountCalendar(screen);
		calendar.setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkDisableWiFi)).setChecked(true);
		screen.findViewById(R.id.buttonDone).performClick();
		Uri meeting = meetingNow((Long) calendar.getTag());
		TrackRefresher.getInstance().refresh(true);
		idle();
		assertTrue(MeetingActionManager.getInstance().isMeetingActive());
		assertFalse(wifi.isWifiEnabled());

		openMeetingActions().findViewById(R.id.buttonDone).performClick();
		idle();
		app.getContentResolver().delete(meeting, null, null);
		TrackRefresher.getInstance().refresh(true);
		idle();
		assertFalse(MeetingActionManager.getInstance().isMeetingActive());
		assertTrue(wifi.isWifiEnabled());
	}

	private MeetingActionActivity openMeetingActions() {
		AutomationActivity automations = Robolectric.buildActivity(AutomationActivity.class).setup().get();
		automations.findViewById(R.id.buttonMeetings).performClick();
		MeetingActionActivity screen = Robolectric.buildActivity(MeetingActionActivity.class,
				shadowOf(automations).getNextStartedActivity()).setup().get();
		idle();
		return screen;
	}

	private static CheckBox accountCalendar(MeetingActionActivity screen) {
		ArrayList<View> calendars = new ArrayList<View>();
		screen.findViewById(R.id.layoutCalendars).findViewsWithText(calendars, TestHost.ACCOUNT, View.FIND_VIEWS_WITH_TEXT);
		return (CheckBox) calendars.get(calendars.size() - 1);
	}

	private Uri meetingNow(long calendarId) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, "Review");
		values.put(Events.DTSTART, now - 60000L);
		values.put(Events.DTEND, now + 3600000L);
		values.put(Events.EVENT_LOCATION, "1 Main St, Boulder");
		return app.getContentResolver().insert(Events.CONTENT_URI, values);
	}

	private void idle() {
		for (int i = 0; i < 3; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
