package com.norbetix.idid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import unnamed.PlaceDatabase;

/**
 * Read-only view of the saved places kept by PlaceDatabase, for loaders. PlaceDatabase notifies
 * CONTENT_URI when a place is saved or deleted, so loaders on it reload.
 */
public class MyPlacesContentProvider extends ContentProvider {

	private static final String AUTHORITY = "com.norbetix.idid.myplaces";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/places");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = PlaceDatabase.getInstance().queryPlaces(projection, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.com.norbetix.idid.place";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Places are saved through PlaceDatabase.");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Places are deleted through PlaceDatabase.");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Places are saved through PlaceDatabase.");
	}
}
