/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: a small SQLite store of calendars, events and the events' attendees with the CalendarContract
 * columns that the app reads and writes. The start example and the tests register it with Robolectric.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProvider2 extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
						+ Calendars.NAME + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
						+ Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
						+ Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.VISIBLE + " INTEGER, "
						+ Calendars.SYNC_EVENTS + " INTEGER, " + Calendars.CALENDAR_TIME_ZONE + " TEXT)");
				db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
						+ Events.EVENT_LOCATION + " TEXT, " + Events.DESCRIPTION + " TEXT, "
						+ Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
						+ Events.EVENT_TIMEZONE + " TEXT, " + Events.EVENT_COLOR + " INTEGER)");
				db.execSQL("CREATE TABLE attendees (" + Attendees._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Attendees.EVENT_ID + " INTEGER, " + Attendees.ATTENDEE_NAME + " TEXT, "
						+ Attendees.ATTENDEE_EMAIL + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** "calendars", "events" or "attendees", from the first path segment. */
	private static String table(Uri uri) {
		String first = uri.getPathSegments().get(0);
		if (!first.equals("calendars") && !first.equals("events") && !first.equals("attendees")) {
			throw new IllegalArgumentException("Unknown calendar URI " + uri);
		}
		return first;
	}

	/** Narrows the selection to the row whose id ends the URI, if one does. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String byId = "_id = ?";
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	/** The selection's arguments, followed by the id that ends the URI, if one does. */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 0, n);
		}
		args[n] = String.valueOf(ContentUris.parseId(uri));
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs),
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
