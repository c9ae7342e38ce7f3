/*
 * Stores places in one SQLite table, with one row per place key, and converts rows to and from
 * Venue objects. Writes go through savePlace, which inserts or updates a row along with visit
 * statistics, and through updatePlace for user-edited fields and replacePlace for merging two
 * rows. The delete and decrement methods also write. The finders build a selection, take either
 * the first row or all rows ordered by visit count, and convert each row with fromCursor. The most
 * recently constructed instance is kept in a static field, and some methods reach the helper
 * through getInstance, so a PlaceDatabase must be constructed before they run. The async wrappers
 * run the same writes on an AsyncTask; for save and delete they also notify the content URI and
 * send a change broadcast afterwards.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.format.DateUtils;
import android.util.Log;

import com.norbetix.idid.MyPlacesContentProvider;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlaceDatabase extends SQLiteOpenHelper {

	/**
	 * Set by each constructor call and returned by getInstance; it stays null until the first
	 * PlaceDatabase is built.
	 */
	private static PlaceDatabase instance = null;

	private static final String logTag = PlaceDatabase.class.getSimpleName();
	
	/**
	 * Projection used by every full-row query. It names every column created in onCreate, and
	 * fromCursor looks each one up by name, so any new column must be added here before fromCursor
	 * can read it.
	 */
	private static final String placeColumns[] = {
		"_id", "place_key", "place_touched", "place_latitude", "place_longitude", 
		"place_name", "place_address", "place_types", "place_custom", 
		"place_update_utc", "place_phone_number", "place_web", "place_social", 
		"place_photo", "place_day_space", "place_day_cluster", 
		"place_weekend_count", "place_weekday_count", "place_duration", 
		"place_radius", "place_signal", "place_alias", "place_actions",
		"place_city", "place_state", "place_country"
	};

	public PlaceDatabase() {
		// Opens the database file database_places with the default cursor factory at schema
		// version 12. When the stored version is lower, SQLiteOpenHelper calls onUpgrade on first
		// access, and that discards all rows.
		super(iDidApplication.getInstance(), "database_places", null, 12);
		
		PlaceDatabase.instance = this;
	}

	public static PlaceDatabase getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once when the database file is new. place_key holds the string id that every
		// lookup, update and delete here matches on; _id is not used in any selection. A failure
		// is logged and swallowed, leaving the file without the table.
		try {
			db.execSQL( "CREATE TABLE " 
					+ "table_places" + " ("
					+ BaseColumns._ID	+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "place_key"		+ " TEXT, "				// string id
					+ "place_touched"			+ " INTEGER, " 
					+ "place_latitude"	+ " REAL, " 
					+ "place_longitude"	+ " REAL, " 
					+ "place_name"		+ " TEXT, " 
					+ "place_address"	+ " TEXT, " 
					+ "place_types"		+ " TEXT, " 
					+ "place_custom"	+ " INTEGER DEFAULT 0, " 
					+ "place_update_utc"+ " INTEGER DEFAULT 0, " 
					+ "place_phone_number" + " TEXT, " 
					+ "place_web" + " TEXT, " 
					+ "place_social" + " TEXT, " 
					+ "place_photo" + " TEXT, " 
					+ "place_day_space" + " REAL, " 
					+ "place_day_cluster" + " INTEGER, " 
					+ "place_weekend_count" + " INTEGER, " 
					+ "place_weekday_count" + " INTEGER, " 
					+ "place_duration" + " INTEGER, " 
					+ "place_radius" + " INTEGER, " 
					+ "place_signal" + " TEXT, " 
					+ "place_alias" + " TEXT, " 
					+ "place_actions" + " TEXT, " 
					+ "place_city" + " TEXT, " 
					+ "place_state" + " TEXT, " 
					+ "place_country" + " TEXT" 
					+ ")");	
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(logTag, "Unable to create table: " + "table_places");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			if (oldVersion == newVersion)
				return;

			// The upgrade drops the table, recreates it empty, then syncs places again when a
			// PlaceSyncManager exists. If the table is absent, neither step runs, so no table is
			// created on this path.
			if (tableExists(db, "table_places")) {
				db.execSQL("DROP TABLE IF EXISTS " + "table_places");
				onCreate(db);
	
				// Resync
				PlaceSyncManager inst = PlaceSyncManager.getInstance();
				// When no sync manager instance exists yet, no resync is started here.
				if (inst != null)
					inst.syncPlaces(false);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(logTag, "Unable to migrate database from " + oldVersion + " to " + newVersion);
		}
	}

	public Venue findCustomPlaceNear(Location location) { 
		Venue result = null;
		try {
			// Half-width of the search box in degrees. For latitude 48.0 and longitude 11.0 the
			// box spans 47.9975 to 48.0025 and 10.9975 to 11.0025, which is a square in degrees
			// rather than a radius in metres.
			double r = 0.0025;
			String selection = "(" + "place_custom" + " = ?" + ")"
					+ " AND " + "(" + "place_latitude" + " >= ?" + ")"
					+ " AND " + "(" + "place_latitude" + " <= ?" + ")"
					+ " AND " + "(" + "place_longitude" + " >= ?" + ")"
					+ " AND " + "(" + "place_longitude" + " <= ?" + ")";
			// The argument order must follow the placeholders: the custom flag 1 first, then the
			// two latitude bounds, then the two longitude bounds.
			String[] selectionArgs = new String[] {
				Integer.toString(1),
				Double.toString(location.getLatitude() - r),
				Double.toString(location.getLatitude() + r),
				Double.toString(location.getLongitude() - r),
				Double.toString(location.getLongitude() + r)
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			// Only the first row is used, so ordering by place_touched DESC returns the custom
			// place with the most recorded visits inside the box, not the closest one. Any
			// exception, including one from a null location, is printed and yields null.
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC");
			if (cursor != null) {
				if (cursor.moveToFirst()) 
					result = fromCursor(cursor);	
				else
					result = null;
				cursor.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public Venue findPlaceNear(Location location) {
		Venue result = null;
		try {
			// Same box as findCustomPlaceNear without the custom filter, so custom and non-custom
			// rows compete on visit count alone.
			double r = 0.0025;
			String selection = "(" + "place_latitude" + " >= ?" + ")"
					+ " AND " + "(" + "place_latitude" + " <= ?" + ")"
					+ " AND " + "(" + "place_longitude" + " >= ?" + ")"
					+ " AND " + "(" + "place_longitude" + " <= ?" + ")";
			String[] selectionArgs = new String[] { 
				Double.toString(location.getLatitude() - r),
				Double.toString(location.getLatitude() + r),
				Double.toString(location.getLongitude() - r),
				Double.toString(location.getLongitude() + r)
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC");
			if (cursor != null) {
				if (cursor.moveToFirst()) 
					result = fromCursor(cursor);	
				else
					result = null;
				cursor.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}

	public List<Venue> getPlacesNear(Location location, int limit) {
		List<Venue> places = null;
		try {
			double r = 0.0025;
			String selection = 
					"(" + "place_latitude" + " >= ?" + ")"
					+ " AND " + "(" + "place_latitude" + " <= ?" + ")"
					+ " AND " + "(" + "place_longitude" + " >= ?" + ")"
					+ " AND " + "(" + "place_longitude" + " <= ?" + ")";
			String[] selectionArgs = new String[] { 
					Double.toString(location.getLatitude() - r),
					Double.toString(location.getLatitude() + r),
					Double.toString(location.getLongitude() - r),
					Double.toString(location.getLongitude() + r)
				};
				SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
				queryBuilder.setTables("table_places");
				String sortOrder = "place_touched DESC";
				// With no positive limit the clause is left off and every row in the box is
				// returned. With limit 5 the order text becomes place_touched DESC LIMIT 5, which
				// lands after ORDER BY in the built SQL.
				if (limit > 0)
					sortOrder += " LIMIT " + Integer.toString(limit);
				Cursor cursor = queryBuilder.query(
						this.getReadableDatabase(), 
						placeColumns,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);
				if (cursor != null) {
					// An empty result returns null rather than an empty list, so callers must
					// check for null. moveToNext starts before the first row, so the loop visits
					// every row.
					if (cursor.getCount() > 0) {
						places = new ArrayList<Venue>();	
						while (cursor.moveToNext())
							places.add(fromCursor(cursor));	
					}
					
					cursor.close();
				}
				return places;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return places;
			}
	}
	
	public Collection<Venue> getPlacesInBounds(Location northEast, Location southWest, int limit) {
		Collection<Venue> places = null;
		try {
			String selection = 
					"(" + "place_latitude" + " >= ?" + ")"
					+ " AND " + "(" + "place_latitude" + " <= ?" + ")"
					+ " AND " + "(" + "place_longitude" + " >= ?" + ")"
					+ " AND " + "(" + "place_longitude" + " <= ?" + ")";
			// southWest supplies the lower bounds and northEast the upper ones, so southWest must
			// hold the smaller latitude and longitude or the range matches nothing.
			String[] selectionArgs = new String[] {
				Double.toString(southWest.getLatitude()),
				Double.toString(northEast.getLatitude()),
				Double.toString(southWest.getLongitude()),
				Double.toString(northEast.getLongitude())
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC LIMIT " + Integer.toString(limit));
			if (cursor != null) {
				// Unlike getPlacesNear, a query with no rows yields an empty list here; null comes
				// back only when no cursor is returned or the query throws.
				places = new ArrayList<Venue>(cursor.getCount());	
				while (cursor.moveToNext())
					places.add(fromCursor(cursor));	
				cursor.close();
			}
			return places;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return places;
		}
	}
	
	public Venue findCustomPlaceByName(String searchText) {
		Venue result = null;
		try {
			// The custom flag applies to the whole OR group, which accepts an exact match on name
			// or alias, or a LIKE match on either column.
			String selection = "(" + "place_custom" + " = ?) AND ("
					+ "(" + "place_name" + " = ?)" 
					+ " OR " + "(" + "place_alias" + " = ?)"
					+ " OR " + "(" + "place_name" + " LIKE ?)" 
					+ " OR " + "(" + "place_name" + " LIKE ?)" 
					+ " OR " + "(" + "place_name" + " LIKE ?)"
					+ " OR " + "(" + "place_alias" + " LIKE ?)"
					+ " OR " + "(" + "place_alias" + " LIKE ?)"
					+ " OR " + "(" + "place_alias" + " LIKE ?)"
					+ ")";
			// The three patterns find searchText as a separate word: with a space on both sides,
			// followed by a space, or preceded by one. For Coffee, Best Coffee Bar matches the
			// first, Coffee House the second and Good Coffee the third. SQLite LIKE ignores ASCII
			// case, and % or _ inside searchText act as wildcards.
			String text = "% " + searchText + " %";
			String text2 = "%" + searchText + " %";
			String text3 = "% " + searchText + "%";
			String[] selectionArgs = new String[] {
				Integer.toString(1),
				searchText,
				searchText,
				text, text2, text3,
				text, text2, text3
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			// Every matching row is custom, so this order reduces to most visits first, then name.
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_custom DESC, place_touched DESC, place_name ASC");
			if (cursor != null) {
				if (cursor.moveToFirst()) 
					result = fromCursor(cursor);	
				else
					result = null;
				cursor.close();
			}
			else
				Log.e(logTag, "cursor is null.");
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;        	
	}

	public Venue findPlaceByNameLike(String searchName) {
		Venue result = null;
		try {
			// Same word matching as findCustomPlaceByName, but on place_name only and over all
			// rows; the sort puts custom places first, then more visits, then name.
			String selection = "(" + "place_name" + " = ?)"
					+ " OR " + "(" + "place_name" + " LIKE ?)" 
					+ " OR " + "(" + "place_name" + " LIKE ?)" 
					+ " OR " + "(" + "place_name" + " LIKE ?)";
			String text = "% " + searchName + " %";
			String text2 = "%" + searchName + " %";
			String text3 = "% " + searchName + "%";
			String[] selectionArgs = new String[] {
				searchName,
				text, text2, text3
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_custom DESC, place_touched DESC, place_name ASC");
			if (cursor != null) {
				if (cursor.moveToFirst()) 
					result = fromCursor(cursor);	
				else
					result = null;
				cursor.close();
			}
			else
				Log.e(logTag, "cursor is null.");
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;        	
	}

	public List<Venue> getCustomPlaces() { 
		List<Venue> places = null;
		try {
			// The flag is bound as the text 1, which SQLite compares numerically because
			// place_custom has INTEGER affinity.
			String selection = "place_custom = ?";
			String[] selectionArgs = new String[] {
				Integer.toString(1)
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC");
			if (cursor != null) {
				// Returns null, not an empty list, when no custom place exists.
				if (cursor.getCount() > 0) {
					places = new ArrayList<Venue>(cursor.getCount());
					while (cursor.moveToNext()) 
						places.add(fromCursor(cursor));	
				}
				
				cursor.close();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return places;        	
	}
	
	public Venue findPlaceByAlias(String alias) { 
		Venue result = null;
		if (alias == null || alias.isEmpty())
			return result;
		
		try {
			// Matches place_alias exactly; when several rows share the alias, the one with the
			// most visits wins.
			String selection = "place_alias = ?";
			String[] selectionArgs = new String[] {
				alias
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC");
			if (cursor != null) {
				if (cursor.moveToFirst())
					result = fromCursor(cursor);
				cursor.close();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;        	
	}
	
	public Venue findCustomPlaceByKey(String key) { 
		Venue result = null;
		if (key == null || key.isEmpty())
			return result;
		
		try {
			// Only a custom row with this key is returned; a non-custom row with the same key
			// gives null.
			String selection = "place_key = ? AND place_custom = ?";
			String[] selectionArgs = new String[] {
				key,
				Integer.toString(1)
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC");
			if (cursor != null) {
				if (cursor.moveToFirst())
					result = fromCursor(cursor);
				cursor.close();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;        	
	}
	
	public Venue getPlaceByKey(String key) { 
		Venue result = null;
		if (key == null || key.isEmpty())
			return result;
		
		try {
			// place_key is not declared unique in onCreate, so if duplicates exist the sort picks
			// the one with the most visits. savePlace uses this lookup to choose between update
			// and insert.
			String selection = "place_key = ?";
			String[] selectionArgs = new String[] {
				key
			};
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					placeColumns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC");
			if (cursor != null) {
				if (cursor.moveToFirst())
					result = fromCursor(cursor);
				cursor.close();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;        	
	}
	
	/**
	 * Reads only place_touched for the place's key. The result is 0 both for an unknown key and
	 * for a row with no visits, and replacePlace treats the two cases alike.
	 */
	protected int getTouchedCount(Venue place) {
		int result = 0;
		
		try {
			String columns[] = { "place_touched" };
			String selection = "place_key = ?";
			String[] selectionArgs = new String[] { place.id };
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					columns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC");
			if (cursor != null) {
				if (cursor.moveToFirst()) 
					result = cursor.getInt(cursor.getColumnIndex("place_touched"));	
				else
					result = 0;
				cursor.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Lowers one place's visit count by one and removes the place once no visits remain. For
	 * touched 3 the row is updated to 2; for touched 1 the count reaches 0 and the place is
	 * deleted asynchronously, which also notifies listeners.
	 */
	protected void decrementTouched(String placeId) {
		try {
			String columns[] = { "place_touched" };
			String selection = "place_key = ?";
			String[] selectionArgs = new String[] { placeId };
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("table_places");
			Cursor cursor = queryBuilder.query(
					this.getReadableDatabase(), 
					columns,
					selection,
					selectionArgs,
					null,
					null,
					"place_touched DESC");
			if (cursor != null) {
				ContentValues values = new ContentValues();
				int touched;
				if (cursor.moveToFirst()) {
					touched = cursor.getInt(cursor.getColumnIndex("place_touched"));
					if (touched > 0)
						touched--;
				}
				else
					touched = 0;
				cursor.close();
				
				// Only positive counts are written back; a count of zero leads to deletion instead
				// of a row with no visits.
				if (touched > 0) {
					values.put("place_touched", touched);
					String[] args = new String[] { placeId };
					this.getWritableDatabase().update("table_places", values, "place_key = ?", args);
				}
				else {
					// No visits left: remove the place
					Venue sel = PlaceDatabase.getInstance().getPlaceByKey(placeId);
					deletePlaceAsync(sel);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs decrementTouched on an AsyncTask. It sends no change notification itself unless the
	 * decrement ends in deletePlaceAsync.
	 */
	protected void decrementTouchedAsync(final String placeId) {
		if (placeId == null || placeId.isEmpty())
			return;
		
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... parms) {
				return runTask(parms);
			}

			protected Void runTask(Void...parms) {
				decrementTouched(placeId);
				return null;
			}
		};

		task.execute();
	}
	
	/**
	 * Runs updatePlace off the calling thread; no content notification or broadcast follows the
	 * update.
	 */
	protected void updatePlaceAsync(final Venue place) {
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... parms) {
				return runTask(parms);
			}

			protected Void runTask(Void...parms) {
				updatePlace(place);
				return null;
			}
		};

		task.execute();
	}
	
	/**
	 * Writes only user-editable fields to the row whose place_key equals sel.id. No row is
	 * inserted when the key is absent, and location, visit statistics and types are left
	 * unchanged.
	 */
	public void updatePlace(Venue sel) { 
		if (sel == null || sel.id == null || sel.id.isEmpty())
			return;
		
    	try {
    		ContentValues newPlace = new ContentValues();
            newPlace.put("place_alias", sel.userName);
            newPlace.put("place_address", sel.address);
            newPlace.put("place_name", sel.name);
            // category, imageUrl and notes are stored in place_city, place_state and
            // place_country. They are written only when non-empty, so an empty value keeps what
            // the row already holds.
            if (sel.category != null && !sel.category.isEmpty())
            	newPlace.put("place_city", sel.category);
            if (sel.imageUrl != null && !sel.imageUrl.isEmpty())
            	newPlace.put("place_state", sel.imageUrl);
            if (sel.notes != null && !sel.notes.isEmpty())
            	newPlace.put("place_country", sel.notes);
            // alias is stored in place_signal while userName goes to place_alias; a null value
            // here clears that column.
            newPlace.put("place_signal", sel.alias);
            newPlace.put("place_actions", (sel.place != null) ? sel.place.toJson() : null);
            newPlace.put("place_radius", sel.radius);
            // A place counts as custom exactly when it has a non-empty userName, so clearing
            // userName also clears the custom flag.
            newPlace.put("place_custom", (sel.userName == null || sel.userName.isEmpty()) ? 0 : 1);
            String[] args = { sel.id };
            this.getWritableDatabase().update("table_places", newPlace, "place_key = ?", args);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Inserts a new place or updates the row with the same key, computing visit statistics from
	 * the stored row first. Places without an id or name are ignored. place.location must be set
	 * because its coordinates are read directly, and an exception is logged with no row written.
	 */
	public void savePlace(Venue place) { 
    	if (place == null || place.id == null || place.name == null)
    		return;
    	else if (place.id.isEmpty() || place.name.isEmpty())
    		return;
    	
    	try {
    		ContentValues newPlace = new ContentValues();
            newPlace.put("place_key", place.id);
            // A zero lastVisitTime is stored as the current time, but the statistics below still
            // use the zero value.
            newPlace.put("place_update_utc", 
            		(place.lastVisitTime == 0) ? System.currentTimeMillis() : place.lastVisitTime);
            newPlace.put("place_latitude", place.location.getLatitude());
            newPlace.put("place_longitude", place.location.getLongitude());
            newPlace.put("place_name", place.name);
            newPlace.put("place_alias", place.userName);
            newPlace.put("place_address", place.getAddress());
            newPlace.put("place_city", place.category);
            newPlace.put("place_state", place.imageUrl);
            newPlace.put("place_country", place.notes);
            // Tags are filtered by PlaceFinder and joined into one colon-separated string, which
            // fromCursor splits back into tags.
            List<String> types = PlaceFinder.getInstance().filterPlaceTypes(place.tags);
            String sub = IdidHelper.joinColonList(types);
            newPlace.put("place_types", sub);
            newPlace.put("place_custom", (place.custom) ? 1 : 0);
            
            newPlace.put("place_phone_number", place.phoneNumber);
            newPlace.put("place_web", place.description);
            newPlace.put("place_social", place.extraInfo);
            newPlace.put("place_signal", place.alias);
            newPlace.put("place_actions", (place.place != null) ? place.place.toJson() : null);
            newPlace.put("place_radius", place.radius);
            // This second put replaces the value taken from place.custom above, so the stored flag
            // depends only on whether userName is non-empty.
            newPlace.put("place_custom", (place.userName == null || place.userName.isEmpty()) ? 0 : 1);
            // The photo bytes go to IdidHelper.savePlacePhoto and the column stores its return
            // value. Without image data the column is left out, so an update keeps the earlier
            // value.
            if (place.imageData != null && place.imageData.length > 0)
                newPlace.put("place_photo", IdidHelper.savePlacePhoto(place.id, place.imageData, place.imageData.length));
            
            // The stored row decides between update and insert and supplies the previous
            // statistics. The fields computed below are also written into the caller's Venue.
            Venue existing = PlaceDatabase.getInstance().getPlaceByKey(place.id);
            if (existing != null) {
            	// Statistics change only for a visit newer than the stored one; otherwise the
            	// caller's own visit fields are written as given.
            	if (place.lastVisitTime > existing.lastVisitTime) {
            		place.visits = existing.visits + 1;
	            	// Gap since the previous visit in whole days, by long division: 36 hours gives
	            	// 1 and 3.5 days gives 3.
	            	place.timeSpace = (place.lastVisitTime - existing.lastVisitTime) / DateUtils.DAY_IN_MILLIS;
	            	// A new cluster starts when the earlier gap was at most one day and this one
	            	// is longer. A stored gap of 1 and a new gap of 3 give 1; a stored gap of 3
	            	// and a new gap of 5 give 0.
	            	if (existing.timeSpace <= 1 && place.timeSpace > 1)
	            		place.timeCluster = 1;
	            	else
	            		place.timeCluster = 0;
            		if (IdidHelper.isWeekend(place.lastVisitTime)) {
            			place.weekendCount = existing.weekendCount + 1;
            			place.weekdayCount = existing.weekdayCount;
            		}
            		else {
            			place.weekdayCount = existing.weekdayCount + 1;
            			place.weekendCount = existing.weekendCount;
            		}
            		// Running average of sampleCount across visits in integer arithmetic: stored
            		// 30 over 3 visits plus a new 50 gives (90 + 50) / 4 = 35. A non-positive new
            		// value keeps the stored average.
            		if (place.sampleCount > 0)
            			place.sampleCount = 
    						((existing.sampleCount * existing.visits) + place.sampleCount) / (existing.visits + 1);
            		else
            			place.sampleCount = existing.sampleCount;
            	}
            }
            else {
            	// A first save counts as one visit only with a real visit time. The cluster flag
            	// and either the weekday or the weekend count start at 1, and the other count
            	// keeps the caller's value.
            	if (place.lastVisitTime > 0)
            		place.visits = 1;
            	place.timeCluster = 1;
            	place.timeSpace = 0;
            	if (IdidHelper.isWeekend(place.lastVisitTime))
            		place.weekendCount = 1;
            	else
            		place.weekdayCount = 1;
            }            

            newPlace.put("place_day_space", place.timeSpace);
            newPlace.put("place_day_cluster", place.timeCluster);
            newPlace.put("place_weekday_count", place.weekdayCount);
            newPlace.put("place_weekend_count", place.weekendCount);
            // The visit count goes to place_touched, which the finders sort by and
            // decrementTouched lowers.
            newPlace.put("place_touched", place.visits);
            newPlace.put("place_duration", place.sampleCount);
            if (existing != null) {
            	String[] args = { place.id };
            	this.getWritableDatabase().update("table_places", newPlace, "place_key = ?", args);
            }
            else
                this.getWritableDatabase().insert("table_places", null, newPlace);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		Log.e(logTag, "Unable to add place: " + place.id);
    	}
	}
	
	/**
	 * Saves on an AsyncTask, then on the main thread notifies observers of the content provider
	 * URI and broadcasts the places-changed action, so listeners reload only after the row is
	 * written.
	 */
	public void savePlaceAsync(final Venue place) {
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {	
			@Override
			protected Void doInBackground(Void... params) {
				return runTask(params);
			}
			
			@Override
			protected void onPostExecute(Void result) {
				afterTask(result);
			}
			
			protected Void runTask(Void... params) {
				savePlace(place);
				return null;
			}
			
			protected void afterTask(Void result) {
				super.onPostExecute(result);
		    	ContentResolver resolver = iDidApplication.getInstance().getContentResolver();
				resolver.notifyChange(MyPlacesContentProvider.CONTENT_URI, null);
				
				Intent intent = new Intent("13.com.norbetix.idid.action.my.places.changed");
				iDidApplication.getInstance().sendBroadcast(intent);
			}
		};
		task.execute();
	}
	
	public void deletePlaceAsync(final Venue place) {
		// place.id is read before anything else, so place must not be null.
		if (place.id == null || place.id.isEmpty())
			return;
		
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... parms) {
				return runTask(parms);
			}
			
			@Override
			protected void onPostExecute(Void result) {
				afterTask(result);
			}
			
			protected Void runTask(Void... parms) {
				deletePlace(place);
				return null;
			}
			
			// Runs after deletePlace has finished: it clears the cached image for the place's
			// address, then notifies the provider URI and broadcasts the change.
			protected void afterTask(Void result) {
				super.onPostExecute(result);
				
				PlaceFinder.removeCachedAddressImage(place.address);
				
		    	ContentResolver resolver = iDidApplication.getInstance().getContentResolver();
				resolver.notifyChange(MyPlacesContentProvider.CONTENT_URI, null);
				
				Intent intent = new Intent("13.com.norbetix.idid.action.my.places.changed");
				iDidApplication.getInstance().sendBroadcast(intent);
			}
		};
		
		task.execute();
	}
	
	/**
	 * Deletes every row whose place_key equals place.id; a key with no row deletes nothing and is
	 * not treated as an error.
	 */
	public void deletePlace(Venue place) { 
		if (place.id == null || place.id.isEmpty())
			return;
		
    	try {
    		String[] args = { place.id };
    		this.getWritableDatabase().delete("table_places", "place_key = ?", args);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		Log.e(logTag, "Unable to delete place: " + place.id);
    	}
	}
	
	/**
	 * Folds deleteMe's stored statistics into insertMe's row and then removes deleteMe's row. Both
	 * places need a non-empty id, otherwise nothing happens.
	 */
	public void replacePlace(Venue deleteMe, Venue insertMe) {
		if (deleteMe == null || deleteMe.id == null || deleteMe.id.isEmpty())
			return;
		else if (insertMe == null || insertMe.id == null || insertMe.id.isEmpty())
			return;
		
		Venue provider = getPlaceByKey(deleteMe.id);
		// When deleteMe has no row, or insertMe has no row or no visits, insertMe is simply saved.
		// No statistics are merged and deleteMe's row is not deleted.
		if (provider == null || getTouchedCount(insertMe) == 0) {
			savePlace(insertMe);
			return;
		}
		
		try {
			ContentValues newPlace = new ContentValues();
			// Merges the stored deleteMe row with the insertMe object as passed: latest visit
			// time, summed visit, weekday and weekend counts, averaged duration, shortest day gap,
			// highest cluster flag and largest radius. For 4 and 2 visits with durations 30 and
			// 50, the row gets 6 visits and duration 40.
			newPlace.put("place_update_utc", provider.lastVisitTime > insertMe.lastVisitTime ?
					provider.lastVisitTime : insertMe.lastVisitTime);
            newPlace.put("place_weekday_count", provider.weekdayCount + insertMe.weekdayCount);
            newPlace.put("place_weekend_count", provider.weekendCount + insertMe.weekendCount);
            newPlace.put("place_touched", provider.visits + insertMe.visits);
            newPlace.put("place_duration", (provider.sampleCount + insertMe.sampleCount) / 2);
            newPlace.put("place_day_space", (provider.timeSpace < insertMe.timeSpace) ? 
            		provider.timeSpace : insertMe.timeSpace);
            newPlace.put("place_day_cluster", (provider.timeCluster > insertMe.timeCluster) ? 
            		provider.timeCluster : insertMe.timeCluster);
            newPlace.put("place_radius", (provider.radius > insertMe.radius) ? 
            		provider.radius : insertMe.radius);
            // Of two non-empty aliases the longer is kept, or insertMe's when the lengths are
            // equal. If only one is non-empty it is used, and if both are empty the column is not
            // touched.
            if (provider.alias != null && !provider.alias.isEmpty()
            		&& insertMe.alias != null && !insertMe.alias.isEmpty()) {
            	newPlace.put("place_signal", (provider.alias.length() > insertMe.alias.length()) ? 
            			provider.alias : insertMe.alias);
            }
            else if (provider.alias != null && !provider.alias.isEmpty() && 
            		(insertMe.alias == null || insertMe.alias.isEmpty()))
            	newPlace.put("place_signal", provider.alias);
            else if (insertMe.alias != null && !insertMe.alias.isEmpty() && 
            		(provider.alias == null || provider.alias.isEmpty()))
            	newPlace.put("place_signal", insertMe.alias);
            
            // Actions are compared as JSON text under the same longer-wins rule as the alias.
            String oldActions = provider.place != null ? provider.place.toJson() : null;
            String newActions = insertMe.place != null ? insertMe.place.toJson() : null;
            if (oldActions != null && !oldActions.isEmpty()
            		&& newActions != null && !newActions.isEmpty()) {
            	newPlace.put("place_actions", (oldActions.length() > newActions.length()) ? 
            			oldActions : newActions);
            }
            else if (oldActions != null && !oldActions.isEmpty() && 
            		(newActions == null || newActions.isEmpty()))
            	newPlace.put("place_actions", oldActions);
            else if (newActions != null && !newActions.isEmpty() && 
            		(oldActions == null || oldActions.isEmpty()))
            	newPlace.put("place_actions", newActions);
			
			// insertMe's row is updated first; the same array is then reused with deleteMe's key
			// for the delete.
			String[] args = { insertMe.id };
			this.getWritableDatabase().update("table_places", newPlace, "place_key = ?", args);
			
			args[0] = provider.id;
			this.getWritableDatabase().delete("table_places", "place_key = ?", args);
		}
		catch (Exception ex) {
			ex.printStackTrace();
    		Log.e(logTag, "Unable to replacePlace: " + provider.id + " with " + insertMe.id);		
		}
	}
	
	/**
	 * Removes every row and broadcasts the change; unlike the async save and delete, it does not
	 * notify the content URI.
	 */
	protected void clearPlaces() {
		try {
    		this.getWritableDatabase().delete("table_places", null, null);
    		
    		Intent intent = new Intent("13.com.norbetix.idid.action.my.places.changed");
			iDidApplication.getInstance().sendBroadcast(intent);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		Log.e(logTag, "Unable to wipe table.");
    	}
	}
	
	/**
	 * Returns an open cursor over all rows, which the caller must close. A null or empty order
	 * falls back to custom places first, then most visits, then name.
	 */
	protected Cursor queryPlacesOrdered(String sortOrder) { 
		if (sortOrder == null || sortOrder.isEmpty())
			sortOrder = "place_custom DESC, place_touched DESC, place_name ASC";
		
		SQLiteQueryBuilder queryBuilder;
		queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("table_places");
		return queryBuilder.query(
				this.getReadableDatabase(), 
				placeColumns,
				null,
				null,
				null,
				null,
				sortOrder);
	}
	
	/**
	 * General query over the table: a null projection means every column, and an empty order uses
	 * the default sort. The caller owns and must close the cursor, and fromCursor works on it only
	 * when all place columns are projected.
	 */
	public Cursor queryPlaces(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		if (projection == null)
			projection = placeColumns;
		if (sortOrder == null || sortOrder.isEmpty())
			sortOrder = "place_custom DESC, place_touched DESC, place_name ASC";
	    
		SQLiteQueryBuilder queryBuilder;
		queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("table_places");
		return queryBuilder.query(
				this.getReadableDatabase(), 
				projection,
				selection,
				selectionArgs,
				null,
				null,
				sortOrder);
	}
	
	/**
	 * Counts rows by running a full query and reading its count.
	 */
	public int getPlaceCount() {
		int result = 0;
		
		Cursor cursor = queryPlacesOrdered(null);
		if (cursor != null) {
			result = cursor.getCount();
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Builds a Venue from the cursor's current row. The cursor must be positioned on a row and
	 * include every column of placeColumns, since getColumnIndex returns -1 for a missing one. The
	 * caller keeps ownership of the cursor.
	 */
	public static Venue fromCursor(Cursor cursor) { 
        Venue place = new Venue();
        place.visits = cursor.getInt(cursor.getColumnIndex("place_touched"));
        place.name = cursor.getString(cursor.getColumnIndex("place_name"));
        place.id = cursor.getString(cursor.getColumnIndex("place_key"));
        place.address = cursor.getString(cursor.getColumnIndex("place_address"));
        place.category = cursor.getString(cursor.getColumnIndex("place_city"));
        place.imageUrl = cursor.getString(cursor.getColumnIndex("place_state"));
        place.notes = cursor.getString(cursor.getColumnIndex("place_country"));
        
        // The Location gets a null provider name and only latitude and longitude; its other fields
        // stay at their defaults.
        place.location = new Location((String)null);
        place.location.setLatitude(cursor.getDouble(cursor.getColumnIndex("place_latitude")));
        place.location.setLongitude(cursor.getDouble(cursor.getColumnIndex("place_longitude")));
        
        place.tags = IdidHelper.splitColonList(cursor.getString(cursor.getColumnIndex("place_types")));
        place.custom = cursor.getInt(cursor.getColumnIndex("place_custom")) == 1;
        
        place.phoneNumber = cursor.getString(cursor.getColumnIndex("place_phone_number"));
        place.description = cursor.getString(cursor.getColumnIndex("place_web"));
        place.extraInfo = cursor.getString(cursor.getColumnIndex("place_social"));
        // place_photo, which savePlace fills from savePlacePhoto, is read into tagsText.
        place.tagsText = cursor.getString(cursor.getColumnIndex("place_photo"));
        place.timeSpace = cursor.getDouble(cursor.getColumnIndex("place_day_space"));
        place.timeCluster = cursor.getInt(cursor.getColumnIndex("place_day_cluster"));
        place.weekdayCount = cursor.getInt(cursor.getColumnIndex("place_weekday_count"));
        place.weekendCount = cursor.getInt(cursor.getColumnIndex("place_weekend_count"));
        place.lastVisitTime = cursor.getLong(cursor.getColumnIndex("place_update_utc"));
        place.sampleCount = cursor.getInt(cursor.getColumnIndex("place_duration"));
        place.radius = cursor.getInt(cursor.getColumnIndex("place_radius"));
        place.userName = cursor.getString(cursor.getColumnIndex("place_alias"));
        place.alias = cursor.getString(cursor.getColumnIndex("place_signal"));
        
        // Malformed actions JSON is printed and skipped, leaving place.place unset instead of
        // failing the whole row.
        String actions = cursor.getString(cursor.getColumnIndex("place_actions"));
        if (actions != null && !actions.isEmpty()) {
        	try {
        		place.place = Place.fromJson(actions);
        	}
        	catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
        
        return place;
    }
    
    /**
     * Looks the name up in sqlite_master; any error is logged and reported as the table being
     * absent.
     */
    private boolean tableExists(SQLiteDatabase db, String table) {
		boolean result = false;
		
		try {
			Cursor cursor = db.rawQuery(
					"select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table + "'", null);
			if (cursor != null && cursor.getCount() > 0)
				result = true;
			if (cursor != null)
				cursor.close();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(logTag, "Can't find if table " + table + " exists.");
		}
		
		return result;
	}
}
