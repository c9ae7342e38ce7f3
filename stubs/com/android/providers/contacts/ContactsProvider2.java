/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: a small SQLite store of contacts and their e-mail and phone rows, answering the
 * ContactsContract URIs that the app queries (contacts, data, data/emails, data/phones,
 * phone_lookup). Rows go in through Contacts.CONTENT_URI and Data.CONTENT_URI. The start example
 * and the tests register it with Robolectric.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider2 extends ContentProvider {

	// The cast gives has_phone_number the integer affinity of the real column, so "= ?" with "1" matches.
	private static final String CONTACTS = "SELECT c._id, c.display_name, c.photo_thumb_uri,"
			+ " CAST(EXISTS (SELECT 1 FROM data p WHERE p.contact_id = c._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE
			+ "') AS INTEGER) AS has_phone_number FROM contacts c";
	private static final String DATA = "SELECT d._id, d.contact_id, d.mimetype, d.data1, d.data2,"
			+ " c.display_name, c.photo_thumb_uri FROM data d JOIN contacts c ON c._id = d.contact_id";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_thumb_uri TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
				db.execSQL("CREATE VIEW contacts_view AS " + CONTACTS);
				db.execSQL("CREATE VIEW data_view AS " + DATA);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table;
		List<String> clauses = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		if (selection != null) {
			clauses.add("(" + selection + ")");
			if (selectionArgs != null) {
				for (String arg : selectionArgs) {
					args.add(arg);
				}
			}
		}
		if (path.get(0).equals("contacts")) {
			table = "contacts_view";
			if (path.size() > 1) {
				clauses.add("_id = ?");
				args.add(String.valueOf(ContentUris.parseId(uri)));
			}
		} else if (path.get(0).equals("data")) {
			table = "data_view";
			if (path.size() > 1) {
				clauses.add("mimetype = ?");
				args.add(path.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
			}
		} else if (path.get(0).equals("phone_lookup")) {
			table = "(SELECT c._id, c.display_name, c.photo_thumb_uri, d.data1 AS number, d.data2 AS type FROM data d"
					+ " JOIN contacts c ON c._id = d.contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";
			List<String> marks = new ArrayList<String>();
			for (Long id : contactsWithNumber(path.get(1))) {
				marks.add("?");
				args.add(String.valueOf(id));
			}
			clauses.add("_id IN (" + TextUtils.join(",", marks) + ")");
		} else {
			throw new IllegalArgumentException("Unknown contacts URI " + uri);
		}
		Cursor cursor = helper.getReadableDatabase().query(table, projection,
				clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses), args.toArray(new String[args.size()]),
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** Ids of the contacts that have a phone number matching number, as the phone compares them. */
	private List<Long> contactsWithNumber(String number) {
		List<Long> ids = new ArrayList<Long>();
		Cursor phones = helper.getReadableDatabase().rawQuery("SELECT contact_id, data1 FROM data WHERE mimetype = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE });
		while (phones.moveToNext()) {
			if (PhoneNumberUtils.compare(number, phones.getString(1))) {
				ids.add(phones.getLong(0));
			}
		}
		phones.close();
		return ids;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (!table.equals("contacts") && !table.equals("data")) {
			throw new IllegalArgumentException("Unknown contacts URI " + uri);
		}
		long id = helper.getWritableDatabase().insert(table, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not change contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not delete contacts");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
