/*
 * Builds and runs content-provider queries for event instances in the currently selected calendar,
 * and for images taken within one event's time span. queryCursor calls buildQuery, which yields
 * null when an input is missing, no calendar is selected or building throws; only a non-null query
 * is passed to runQuery. getEvents drains that cursor through readEvent into CalendarEvent2
 * objects and then closes it. findPhotoIds queries the media store on its own and is synchronized
 * on the class. No state is kept between calls: each query reads the calendar selection and the
 * content resolver afresh.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

// queries the Calendar Provider for tracked events and the media store for photos taken during them
public class CalendarEvents {
	private static final String TAG = CalendarEvents.class.getSimpleName();

	/**
	 * Returns null unless start, end and filter are all non-null and a calendar is selected. The
	 * selection always has three positional placeholders, for the calendar id and the two
	 * start-time bounds, plus three more when there is search text.
	 */
	protected static EventQuery buildQuery(Calendar start, Calendar end, EventFilter filter, boolean isAscending) {
		EventQuery eventQuery = null;
		if (start != null && end != null && filter != null) {
			try {
				// Any exception here, including one from the calendar manager, is printed and
				// leaves the result null.
				CalendarSelection selection = CalendarManager.getInstance().getSelectedCalendar();
				if (selection != null) {
					// readEvent looks each of these columns up by name, so their order here does
					// not matter, but every column it reads must stay in this list.
					String[] fields = {
							CalendarContract.Instances._ID,
							CalendarContract.Instances.TITLE,
							CalendarContract.Instances.EVENT_LOCATION,
							CalendarContract.Instances.DTSTART,
							CalendarContract.Instances.DTEND,
							CalendarContract.Instances.DESCRIPTION,
							CalendarContract.Instances.EVENT_COLOR
					};

					// The selection has this shape: the calendar id matches, the start time lies
					// within start and end inclusive, and then comes a parenthesised OR group of
					// description markers.
					StringBuilder selectBuilder = new StringBuilder();
					selectBuilder.append("(");
					selectBuilder.append(CalendarContract.Instances.CALENDAR_ID);
					selectBuilder.append(" = ?)");
					selectBuilder.append(" AND ");
					selectBuilder.append("(");
					selectBuilder.append(CalendarContract.Instances.DTSTART);
					selectBuilder.append(" >= ?)");
					selectBuilder.append(" AND ");
					selectBuilder.append("(");
					selectBuilder.append(CalendarContract.Instances.DTSTART);
					selectBuilder.append(" <= ?)");
					selectBuilder.append(" AND ");
					selectBuilder.append("(");
					// The always-false seed lets each enabled marker be appended the same way,
					// with a leading OR. If no flag is set, the group stays false and the query
					// matches no rows. For example, a hover-only filter gives (0 != 0 OR
					// (description LIKE ...) OR (description LIKE ...)).
					selectBuilder.append("0 != 0");
					if (filter.hasCall) {
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ");
						selectBuilder.append("'%");
						// Marker text is spliced straight into the SQL literal rather than bound
						// as an argument, so it must not contain a single quote. The surrounding %
						// wildcards match the marker anywhere in the description.
						selectBuilder.append(EventMarker.CALL.toString());
						selectBuilder.append("%'");
						selectBuilder.append(")");
					}
					if (filter.hasDriving) {
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ");
						selectBuilder.append("'%");
						// Driving and flying each match the base marker immediately followed by
						// that transport mode's string.
						selectBuilder.append(EventMarker.BASE.toString());
						selectBuilder.append(TransportMode.DRIVING.toString());
						selectBuilder.append("%'");
						selectBuilder.append(")");
					}
					if (filter.hasFlying) {
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ");
						selectBuilder.append("'%");
						selectBuilder.append(EventMarker.BASE.toString());
						selectBuilder.append(TransportMode.FLYING.toString());
						selectBuilder.append("%'");
						selectBuilder.append(")");
					}
					// Hover adds two alternatives: the literal form below, or the base marker
					// followed by the hover mode string.
					if (filter.hasHover) {
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ");
						selectBuilder.append("'%");
						selectBuilder.append("iDid-Event:HOVER");
						selectBuilder.append("%'");
						selectBuilder.append(")");
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ");
						selectBuilder.append("'%");
						selectBuilder.append(EventMarker.BASE.toString());
						selectBuilder.append(TransportMode.HOVER.toString());
						selectBuilder.append("%'");
						selectBuilder.append(")");
					}
					if (filter.hasSleep) {
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ");
						selectBuilder.append("'%");
						selectBuilder.append(EventMarker.SLEEP.toString());
						selectBuilder.append("%'");
						selectBuilder.append(")");
					}
					// Place matching adds two alternatives, one for the place reference marker and
					// one for the place id marker. Each one closes its own parenthesis inside the
					// literal.
					if (filter.hasPlace) {
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ");
						selectBuilder.append("'%");
						selectBuilder.append(EventMarker.PLACE_REFERENCE);
						selectBuilder.append("%')");
					}
					if (filter.hasPlace) {
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ");
						selectBuilder.append("'%");
						selectBuilder.append(EventMarker.PLACE_ID);
						selectBuilder.append("%')");
					}
					selectBuilder.append(")");
					// Search text adds an AND clause that requires a match in the description,
					// title or location. Its three placeholders must line up with the three extra
					// args built below.
					if (filter.searchText != null && !filter.searchText.isEmpty()) {
						selectBuilder.append(" AND ");
						selectBuilder.append("(");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.DESCRIPTION);
						selectBuilder.append(" LIKE ?)");
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.TITLE);
						selectBuilder.append(" LIKE ?)");
						selectBuilder.append(" OR ");
						selectBuilder.append("(");
						selectBuilder.append(CalendarContract.Instances.EVENT_LOCATION);
						selectBuilder.append(" LIKE ?)");
						selectBuilder.append(")");
					}

					// The args follow placeholder order: calendar id, then start and end as epoch
					// milliseconds.
					String[] selectArgs = {
							Long.toString(selection.calendarId),
							Long.toString(start.getTimeInMillis()),
							Long.toString(end.getTimeInMillis())
					};
					// For searchText "gym", each of the three extra args is "%gym%". The text is
					// bound rather than spliced, so quotes in it need no escaping, but any % or _
					// inside it still act as LIKE wildcards.
					if (filter.searchText != null && !filter.searchText.isEmpty()) {
						selectArgs = new String[] {
							Long.toString(selection.calendarId),
							Long.toString(start.getTimeInMillis()),
							Long.toString(end.getTimeInMillis()),
							"%"+filter.searchText+"%",
							"%"+filter.searchText+"%",
							"%"+filter.searchText+"%"
						};
					}

					// Results are ordered by start time only; instances with equal start times
					// come back in provider order.
					String sortDirection = isAscending ? " ASC" : " DESC";
					eventQuery = new EventQuery();
					eventQuery.projection = fields;
					eventQuery.selection = selectBuilder.toString();
					eventQuery.selectionArgs = selectArgs;
					eventQuery.sortOrder = CalendarContract.Instances.DTSTART + sortDirection;
				}
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return eventQuery;
	}

	/**
	 * Uses the application's content resolver rather than a caller's context. The provider may
	 * return null, and callers pass that null on.
	 */
	private static Cursor runQuery(EventQuery eventQuery) {
		return iDidApplication.getInstance().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				eventQuery.projection, eventQuery.selection, eventQuery.selectionArgs, eventQuery.sortOrder);
	}

	/**
	 * The caller owns the returned cursor and must close it. The result is null when the query
	 * could not be built or the provider returned no cursor.
	 */
	public static Cursor queryCursor(Calendar start, Calendar end, EventFilter filter, boolean isAscending) {
		Cursor cursor = null;
		EventQuery eventQuery = buildQuery(start, end, filter, isAscending);
		if (eventQuery != null) {
			cursor = runQuery(eventQuery);
		}
		return cursor;
	}

	/**
	 * Returns null, not an empty list, when no cursor was obtained. An empty list means the query
	 * ran but matched no rows.
	 */
	public static List<CalendarEvent2> getEvents(Calendar start, Calendar end, EventFilter filter, boolean isAscending) {
		List<CalendarEvent2> events = null;
		Cursor cursor = queryCursor(start, end, filter, isAscending);
		if (cursor != null) {
			events = new ArrayList<CalendarEvent2>();
			while (cursor.moveToNext()) {
				CalendarEvent2 event = readEvent(cursor);
				events.add(event);
			}
			cursor.close();
		}
		return events;
	}

	/**
	 * Reads the row at the cursor's current position, so the cursor must already be moved onto a
	 * row. The columns are found by name and must be in the projection that buildQuery set.
	 */
	protected static CalendarEvent2 readEvent(Cursor cursor) {
		CalendarEvent2 event = new CalendarEvent2();
		event.setId(cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances._ID)));
		event.setTitle(cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.TITLE)));
		event.setLocationText(cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)));
		event.setStartTime(cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.DTSTART)));
		event.setEndTime(cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.DTEND)));
		event.parseDescription(cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION)));
		event.setColor(cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.EVENT_COLOR)));
		return event;
	}

	// returns the IDs of all photos taken during an event, skipping the app's own folders and WhatsApp
	protected synchronized static Collection<Long> findPhotoIds(Context context, CalendarEvent2 event) {
		// The result stays null if the context or start time is missing, the resolver returns no
		// cursor, or the query throws. Otherwise it is a list ordered by date taken, which may be
		// empty.
		Collection<Long> photoIds = null;
		// An event with no end time is treated as still running, so photos taken up to the current
		// moment are included.
		if (context != null && event.getStartTime() != null) {
			long endTime = event.getEndTime() == null ? System.currentTimeMillis() : event.getEndTime();
			try {
				String[] projection = { MediaStore.Images.Media._ID };
				StringBuilder selectBuilder = new StringBuilder();
				// Both time bounds are exclusive, so a photo taken at exactly the start or end
				// millisecond is left out.
				selectBuilder.append(MediaStore.Images.Media.DATE_TAKEN);
				selectBuilder.append(" > ?");
				selectBuilder.append(" AND ");
				selectBuilder.append(MediaStore.Images.Media.DATE_TAKEN);
				selectBuilder.append(" < ?");
				selectBuilder.append(" AND ");
				selectBuilder.append(MediaStore.Images.Media.DATA);
				selectBuilder.append(" NOT LIKE '%idid_place_photos%'");
				selectBuilder.append(" AND ");
				selectBuilder.append(MediaStore.Images.Media.DATA);
				selectBuilder.append(" NOT LIKE '%idid_street_views%'");
				selectBuilder.append(" AND ");
				selectBuilder.append(MediaStore.Images.Media.DATA);
				selectBuilder.append(" NOT LIKE '%idid_address_photos%'");
				selectBuilder.append(" AND ");
				selectBuilder.append(MediaStore.Images.Media.DATA);
				selectBuilder.append(" NOT LIKE '%WhatsApp%'");
				String[] selectArgs = {
					Long.toString(event.getStartTime()),
					Long.toString(endTime)
				};
				Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, selectBuilder.toString(), selectArgs, MediaStore.Images.Media.DATE_TAKEN + " ASC");
				if (cursor != null) {
					photoIds = new ArrayList<Long>();
					while (cursor.moveToNext()) {
						photoIds.add(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
					}
					cursor.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return photoIds;
	}
}
