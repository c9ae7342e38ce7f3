/*
 * SQLite helper holding a one-column table of coupon ids, which CouponCache uses to remember ids
 * beyond its in-memory map. The constructor records itself as the static instance getInstance
 * returns, so it must run before CouponCache touches the database. hasCoupon, trimIfFull and
 * onUpgrade run on the caller's thread, while insertIds, deleteIds and deleteId queue AsyncTasks
 * and return at once. onUpgrade rebuilds the table, copying back only the columns named in the
 * columns array.
 */
package unnamed;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.util.Log;

import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CouponDatabase extends SQLiteOpenHelper {
	
	/**
	 * Serves both as the query projection and as the list of columns onUpgrade copies during
	 * migration.
	 */
	private static final String[] columns = { "_id" };
	private static final String logTag = CouponDatabase.class.getSimpleName();
	private static CouponDatabase instance = null;
	
	public CouponDatabase() {
		// Version 1; onUpgrade runs only when this number is raised.
		super(iDidApplication.getInstance(), "database_coupons", null, 1);
		// Each construction overwrites the instance; getInstance returns null until one exists.
		instance = this;
	}
	
	public static CouponDatabase getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The primary key makes the table reject a second row with the same id.
			db.execSQL("CREATE TABLE table_coupons (_id TEXT PRIMARY KEY)");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Unable to create table: table_coupons");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			if (oldVersion != newVersion && tableExists(db, "table_coupons")) {
				// DO NOT TOUCH THESE STEPS
				List<String> existingColumns = new ArrayList<String>();
				
				Cursor cursor = db.rawQuery("PRAGMA table_info(table_coupons)", null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String name = cursor.getString(1);
						// Filtering keeps the INSERT below to columns the recreated table has.
						if (isKnownColumn(name)) {
							existingColumns.add(name);
						}
					}
					cursor.close();
				}
				
				StringBuilder columns = new StringBuilder();
				int index = 0;
				for (String columnName : existingColumns) {
					columns.append(columnName);
					// Joins with commas, e.g. ["_id"] gives "_id".
					if (index < existingColumns.size() - 1) {
						columns.append(",");
					}
					index++;
				}
				String columnsString = columns.toString();
				
				db.execSQL("DROP TABLE IF EXISTS table_coupons_temp");
				// Rows are copied aside before the original is dropped and recreated with the
				// current schema.
				db.execSQL("CREATE TABLE table_coupons_temp AS SELECT * FROM table_coupons");
				
				db.execSQL("DROP TABLE IF EXISTS table_coupons");
				onCreate(db);
				
				// The copied rows go back into the new table, then the temporary copy is dropped.
				db.execSQL("INSERT INTO table_coupons(" + columnsString + ") SELECT " + columnsString + " FROM table_coupons_temp");
				db.execSQL("DROP TABLE IF EXISTS table_coupons_temp");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Unable to migrate database from " + oldVersion + " to " + newVersion);
		}
	}
	
	protected boolean hasCoupon(String couponId) {
		boolean inDatabase = false;
		Cursor cursor = null;
		// A null or empty id returns false without querying.
		if (couponId != null && !couponId.isEmpty()) {
			try {
				String[] whereArgs = { couponId };
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("table_coupons");
			    cursor = qb.query(getReadableDatabase(), columns, "_id = ?", whereArgs, null, null, null);
				if (cursor != null) {
					// Only whether any row matched matters.
					if (cursor.getCount() > 0) {
						inDatabase = true;
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(logTag, "Unable to check coupon with id: " + couponId);
			}
		}
		return inDatabase;
	}
	
	protected void insertIds(final List<String> couponIds) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// InsertHelper prepares the insert once and reuses it for every id.
				DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(getWritableDatabase(), "table_coupons");
				final int idIndex = inserter.getColumnIndex("_id");
				try {
					Iterator<String> it = couponIds.iterator();
					while (it.hasNext()) {
						String couponId = it.next();
						// Skipping stored ids avoids primary-key conflicts; an exception ends the
						// loop, so later ids in the list are not inserted.
						if (!hasCoupon(couponId)) {
							inserter.prepareForInsert();
							inserter.bind(idIndex, couponId);
							inserter.execute();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(logTag, "Bulk insert failure.");
				} finally {
					inserter.close();
				}
				return null;
			}
		}.execute();
	}
	
	protected void deleteIds(final List<String> couponIds) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Iterator<String> it = couponIds.iterator();
				while (it.hasNext()) {
					String couponId = it.next();
					// Each delete has its own try, so one failure does not stop the rest.
					try {
						String[] whereArgs = { couponId };
						getWritableDatabase().delete("table_coupons", "_id = ?", whereArgs);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(logTag, "Unable to delete coupon id: " + couponId);
					}
				}
				return null;
			}
		}.execute();
	}
	
	protected void deleteId(final String couponId) {
		// Null or empty ids are dropped before any task is created.
		if (couponId != null && !couponId.isEmpty()) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						String[] whereArgs = { couponId };
						getWritableDatabase().delete("table_coupons", "_id = ?", whereArgs);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(logTag, "Unable to delete coupon id: " + couponId);
					}
					return null;
				}
			}.execute();
		}
	}
	
	protected void trimIfFull() {
		long rowCount = getRowCount();
		// The whole table is cleared rather than its oldest rows, synchronously on the caller's
		// thread.
		if (rowCount >= 1000) {
			clearAll();
		}
	}
	
	private void clearAll() {
		try {
			getWritableDatabase().delete("table_coupons", null, null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Unable to delete all rows.");
		}
	}
	
	// Falls back to the trim threshold when the count cannot be read.
	private long getRowCount() {
		// If the count query throws, 1000 is returned and trimIfFull clears the table.
		long rowCount = 1000;
		try {
			rowCount = DatabaseUtils.queryNumEntries(getReadableDatabase(), "table_coupons");
		} catch (Exception e) {
		}
		return rowCount;
	}
	
	// Used during database migration
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		boolean tableFound = false;
		Cursor tableCursor = null;
		try { 
			// The name is concatenated into the SQL; the only call passes the constant
			// "table_coupons".
			tableCursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
			if (tableCursor != null && tableCursor.getCount() > 0) {
				tableFound = true;
			}
			if (tableCursor != null) {
				tableCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "Can't find if table " + tableName + " exists.");
		}
		return tableFound;
	}

	private boolean isKnownColumn(String name) {
		boolean found = false;
		for (String columnName : columns) {
			// Matching ignores case, so "_ID" counts as "_id".
			if (name.equalsIgnoreCase(columnName)) {
				found = true;
				break;
			}
		}
		return found;
	}

}
