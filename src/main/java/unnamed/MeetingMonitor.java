/*
 * Watches the selected calendars for meetings, for the service that constructs it and calls
 * checkMeetings periodically. Each check queries the calendar provider on a background thread, to
 * see whether any event covers the current moment. The result comes back on the main thread, where
 * a broadcast is sent only when the in-meeting state changes. When the meeting radar is on, every
 * other check also gathers attendee emails for upcoming events and broadcasts them. The calendar
 * ids and the radar flag start from the stored "keyMeetingActions" JSON and can later be replaced
 * through the setters.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;

import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Only one instance is kept. getInstance returns null until a service has constructed one.
 */
public class MeetingMonitor {
	private static final String TAG = MeetingMonitor.class.getSimpleName();
	
	private static MeetingMonitor instance = null;
	
	private iDidService service = null;
	/**
	 * A null or empty list turns off both the busy check and attendee collection.
	 */
	private List<Long> calendarIds = null;
	/**
	 * Toggles on each radar-enabled check, so attendee collection runs on every other call of
	 * checkMeetings.
	 */
	private boolean attendeesSent = false;
	/**
	 * The last state broadcast, used so that only transitions are announced.
	 */
	private boolean meetingActive = false;
	private boolean meetingRadar = false;
	
	public MeetingMonitor(iDidService service) {
		this.service = service;
		instance = this;
		// Reads the stored settings. If the JSON is missing or cannot be parsed, the radar stays
		// off and calendarIds stays null.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.service);
		String driveString = prefs.getString("keyMeetingActions", null);
		if (driveString != null) {
			try {
				DriveSettings2 settings = DriveSettings2.fromJson(driveString);
				if (settings != null) {
					this.meetingRadar = settings.getMeetingRadar();
					this.calendarIds = settings.getIncludedCalendars();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static MeetingMonitor getInstance() {
		return instance;
	}
	
	public void setCalendarIds(List<Long> calendarIds) {
		this.calendarIds = calendarIds;
	}
	
	public void setMeetingRadar(boolean meetingRadar) {
		this.meetingRadar = meetingRadar;
	}
	
	/**
	 * Attendee collection runs on the first call after the radar is turned on and then on every
	 * second call. Example: calls 1 to 4 collect on calls 1 and 3. When the radar is off, the
	 * toggle keeps its value.
	 */
	protected void checkMeetings() {
		// Check whether a meeting is going on right now.
		checkOngoingMeetings();
		
		// Collects attendees of meetings in the near future, on every other check.
		if (meetingRadar) {
			if (!attendeesSent) {
				collectAttendees();
				attendeesSent = true;
			}
			else {
				attendeesSent = false;
			}
		}
	}
	
	/**
	 * Broadcasts only on a change of state. Example: three busy results in a row send one
	 * "started" broadcast, and the first free result after them sends one "stopped" broadcast.
	 */
	private void broadcastMeetingState(boolean inMeeting) {
		if (inMeeting) {
			if (!meetingActive) {
				Intent iWiFi = new Intent("com.norbetix.idid.public.action.started.meeting");
				service.sendBroadcast(iWiFi);
				meetingActive = true;
			}
		}
		else {
			if (meetingActive) {
				Intent iWiFi = new Intent("com.norbetix.idid.public.action.stopped.meeting");
				service.sendBroadcast(iWiFi);
				meetingActive = false;
			}
		}
	}
	
	private void checkOngoingMeetings() {
		if (calendarIds == null || calendarIds.isEmpty()) {
			return;
		}

		AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Stops at the first busy calendar, so the remaining calendars are not queried.
				for (Long calendarId : calendarIds) {
					boolean busy = isCalendarBusy(calendarId);
					if (busy) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Runs on the main thread, so meetingActive is read and written only from there.
				broadcastMeetingState(result);
			}
		};
		checkTask.execute();
	}
	
	/**
	 * An event counts as busy when its start is at or before now and its end is at or after now,
	 * with both ends included. Example: an event from 10:00 to 11:00 still counts at exactly
	 * 11:00. A null cursor counts as not busy.
	 */
	private boolean isCalendarBusy(long calendarId) {
		String[] projection = new String[] {
				Events._ID
		};
		
		// Setup query.
		long now =  System.currentTimeMillis();
		String[] selArgs = new String[] {
			Long.toString(calendarId),
			Long.toString(now),
			Long.toString(now),
		};
		String sel = "(" + Events.CALENDAR_ID + " = ?" +
				") AND (" + Events.DTSTART + " <= ?)" + 
				" AND (" + Events.DTEND + " >= ?)";
		
		Cursor eventsCursor = this.service.getContentResolver().query(Events.CONTENT_URI, 
			projection, sel, selArgs, null);
		if (eventsCursor != null) {
			boolean result = eventsCursor.getCount() > 0;
			eventsCursor.close();
			return result;
		}
		else {
			return false;
		}
	}
	
	private void collectAttendees() {
		if (calendarIds == null || calendarIds.isEmpty()) {
			return;
		}
		
		AsyncTask<Void, Void, List<String>> attendeeTask = new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> emails = new ArrayList<String>();
				Collection<CalendarEvent> events = getUpcomingEvents();
				if (events != null && !events.isEmpty()) {
					for (CalendarEvent event : events) {
						// Emails are appended for each event without removing duplicates, so a
						// person invited to two upcoming events appears twice.
						List<String> attendeeEmails = getAttendeeEmails(event.eventId);
						if (attendeeEmails != null) {
							emails.addAll(attendeeEmails);
						}
					}
				}
				return emails;
			}
			@Override
			protected void onPostExecute(List<String> emails) {
				super.onPostExecute(emails);
				// The list is built as an ArrayList in doInBackground, which is what allows the
				// cast in broadcastAttendees to succeed.
				broadcastAttendees(emails);
			}
		};
		attendeeTask.execute();
	}

	
	private void broadcastAttendees(List<String> emails) {
		// Send the results with the Intent and broadcast it.
		Intent iEmails = new Intent("18.com.norbetix.idid.public.action.meeting.horizon");
		iEmails.putStringArrayListExtra("keyAttendees", (ArrayList<String>) emails);
		service.sendBroadcast(iEmails);
	}
	
	/**
	 * Returns null if the provider gives no cursor, and otherwise a possibly empty list. Index 1
	 * refers to ATTENDEE_EMAIL because of the projection order. Emails are lowercased and null
	 * entries are skipped.
	 */
	protected static List<String> getAttendeeEmails(long eventId) {
		List<String> emails = null;
		// Query all attendees of the event.
		String[] attProjection = new String[] {
			Attendees._ID,
			Attendees.ATTENDEE_EMAIL
		};
		Cursor attCursor = Attendees.query(iDidApplication.getInstance().getContentResolver(), eventId, attProjection);
		if (attCursor != null) {
			try {
				emails = new ArrayList<String>(attCursor.getCount());
				while (attCursor.moveToNext()) {
					String email = attCursor.getString(1);
					if (email != null) {
						emails.add(email.toLowerCase());
					}
				}
			} finally {
				attCursor.close();
			}
		}
		return emails;
	}
	
	/**
	 * Returns events starting between 45 minutes ago and 6 hours from now, in start order. Events
	 * whose description contains the EventMarker.BASE text are skipped, and so are events with no
	 * location. It returns null when no calendars are selected.
	 */
	public Collection<CalendarEvent> getUpcomingEvents() {
		if (calendarIds == null || calendarIds.isEmpty()) {
			return null;
		}
		Collection<CalendarEvent> result = new ArrayList<CalendarEvent>();
		final String[] projection = new String[] {
			Events._ID,
			Events.DTSTART,
			Events.EVENT_LOCATION,
			Events.TITLE,
			Events.DESCRIPTION
		};
		StringBuilder selection = new StringBuilder();
		selection.append("(");
		selection.append(Events.DTSTART);
		selection.append(" >= ?");
		selection.append(")");
		selection.append(" AND ");
		selection.append("(");
		selection.append(Events.DTSTART);
		selection.append(" <= ?");
		selection.append(")");
		selection.append(" AND ");
		selection.append("(");
		// The always-false seed lets each calendar add an " OR " clause with no special case for
		// the first. Example: ids [3, 7] give "(0 != 0) OR (calendar_id = ?) OR (calendar_id =
		// ?)", with the arguments [now-45min, now+6h, "3", "7"].
		selection.append("(0 != 0)");
		for (Long id : calendarIds) {
			selection.append(" OR ");
			selection.append("(");
			selection.append(Events.CALENDAR_ID);
			selection.append(" = ?");
			selection.append(")");
		}
		selection.append(")");
		
		String[] selectionArgs = new String[2 + calendarIds.size()];
		long now = System.currentTimeMillis();
		selectionArgs[0] = Long.toString(now - 45 * DateUtils.MINUTE_IN_MILLIS); // Include events started up to 45 minutes ago.
		selectionArgs[1] = Long.toString(now + 6 * DateUtils.HOUR_IN_MILLIS); // Up to 6 hours into the future.
		int i = 2;
		for (Long id : calendarIds) {
			selectionArgs[i] = Long.toString(id);
			i++;
		}
		Cursor cursor = this.service.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection.toString(), selectionArgs, "dtstart ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CalendarEvent event = new CalendarEvent();
				String description = cursor.getString(cursor.getColumnIndex(Events.DESCRIPTION));
				// Events carrying the marker text in their description are left out of the
				// results.
				if (description == null || !description.contains(EventMarker.BASE.toString())) {
					event.location = cursor.getString(cursor.getColumnIndex(Events.EVENT_LOCATION));
					if (event.location != null && !event.location.isEmpty()) {
						event.title = cursor.getString(cursor.getColumnIndex(Events.TITLE));
						event.eventId = cursor.getLong(cursor.getColumnIndex(Events._ID));
						event.startTime = cursor.getLong(cursor.getColumnIndex(Events.DTSTART));
						result.add(event);
					}
				}
			}
			cursor.close();
		}
		return result;
	}
}
