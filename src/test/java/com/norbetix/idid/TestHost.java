package com.norbetix.idid;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;

import com.android.providers.calendar.CalendarProvider2;
import com.android.providers.contacts.ContactsProvider2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import network.NetworkStandIn;

/**
 * The host's part, as a phone plays it, for the tests and the start example: the calendar and
 * contacts providers (with the phone's one calendar) and the network.
 */
public final class TestHost {

	public static final String ACCOUNT = "me@gmail.com";

	public static void start() {
		NetworkStandIn.install();
		Robolectric.setupContentProvider(CalendarProvider2.class, "com.android.calendar");
		Robolectric.setupContentProvider(ContactsProvider2.class, "com.android.contacts");
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.ACCOUNT_NAME, ACCOUNT);
		calendar.put(Calendars.ACCOUNT_TYPE, "com.google");
		calendar.put(Calendars.NAME, ACCOUNT);
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT);
		calendar.put(Calendars.OWNER_ACCOUNT, ACCOUNT);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Calendars.CONTENT_URI, calendar);
	}

	/** The choice that first-run set-up leaves behind: the phone's calendar is the app's. */
	public static void calendarChosen() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("keyCalendarAccountType", "com.google")
				.putString("keyCalendarAccountName", ACCOUNT)
				.putString("keyCalendarName", ACCOUNT)
				.commit();
	}
}
