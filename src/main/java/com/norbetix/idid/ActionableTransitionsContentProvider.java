package com.norbetix.idid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import unnamed.TransitionRuleStore;

/**
 * Read-only view of the transition rules kept by TransitionRuleStore, for loaders.
 */
public class ActionableTransitionsContentProvider extends ContentProvider {

	private static final String AUTHORITY = "com.norbetix.idid.transitions";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/transitions");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return TransitionRuleStore.getInstance().query(projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.com.norbetix.idid.transition";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Transitions are saved through TransitionRuleStore.");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Transitions are deleted through TransitionRuleStore.");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Transitions are saved through TransitionRuleStore.");
	}
}
