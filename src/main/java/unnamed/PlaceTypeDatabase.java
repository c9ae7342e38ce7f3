/*
 * Keeps a visit count in one SQLite table for each pair of place-type string and hour of day, and
 * reports which types are most visited around a given hour. recordVisit adds or bumps a row on the
 * caller's thread. The remove, shift and per-hour decrement entry points queue AsyncTask work that
 * lowers or raises counts, deleting a row once a decrement brings it to zero. The constructor
 * publishes itself through the static instance, so getInstance returns null until one has been
 * built. onUpgrade rebuilds the table and copies back the known columns.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.util.Log;

import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.List;

public class PlaceTypeDatabase extends SQLiteOpenHelper {

	private static final String TAG = PlaceTypeDatabase.class.getSimpleName();
	/**
	 * Column names that onUpgrade carries across a rebuild, matched case-insensitively; a column
	 * present in the old table but absent here is not copied.
	 */
	private static final String[] PLACE_TYPE_COLUMNS = new String[] {
		"_id", "place_type_type", "place_type_hour", "place_type_visited"
	};
	
	private static PlaceTypeDatabase instance = null;
	
	public PlaceTypeDatabase() {
		// Opens the database named here at schema version 2, with the application instance as
		// context; raising that number makes SQLiteOpenHelper call onUpgrade on the next open.
		super(iDidApplication.getInstance(), "database_place_types", null, 2);
		instance = this;
	}

	public static PlaceTypeDatabase getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Failures are logged and swallowed, so a failed create leaves no table; getTopPlaceTypes
		// then returns an empty list and recordVisit returns false.
		try {
			db.execSQL("CREATE TABLE table_place_types (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "place_type_type TEXT, " + "place_type_hour INTEGER, "
					+ "place_type_visited INTEGER DEFAULT 0)");
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Unable to create table: table_place_types");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// A missing table ends the upgrade here without creating it; only an existing table is
			// rebuilt.
			if (oldVersion == newVersion || !tableExists(db, "table_place_types")) {
				return;
				
			} else {
				boolean isPlaceTypeColumn = false;
				List<String> columnNames = new ArrayList<String>();
				
				Cursor c = db.rawQuery("PRAGMA table_info(table_place_types)", 
						null);
				
				if (c != null) {
					while (c.moveToNext()) {
						String columnName = c.getString(1);
						
						isPlaceTypeColumn = isPlaceTypeColumn(columnName);
						if (isPlaceTypeColumn)
							columnNames.add(columnName);
					}
					
					c.close();
					c = null;
				}
				
				// Joins the kept names with commas, e.g. all four known columns give
				// "_id,place_type_type,place_type_hour,place_type_visited"; the same list is used
				// on both sides of the copy below.
				StringBuilder newColumns = new StringBuilder();
				int index = 0;
				for (String columnName : columnNames) {
					newColumns.append(columnName);
					if (index < columnNames.size() - 1)
						newColumns.append(",");
					index++;
				}
				
				String newColumnNames = newColumns.toString();
				
				// CREATE TABLE AS fails if the name exists, so any temp table left from an earlier
				// run is dropped first.
				String dropTableQuery = "DROP TABLE IF EXISTS table_place_types_temp";
				db.execSQL(dropTableQuery);
				
				String createTempTableQuery = "CREATE TABLE table_place_types_temp AS SELECT * FROM table_place_types";
				db.execSQL(createTempTableQuery);

				String dropOldTableQuery = "DROP TABLE IF EXISTS table_place_types";
				db.execSQL(dropOldTableQuery);

				// Recreates the table with the current schema; rows are copied back into it next
				// and keep their _id values.
				onCreate(db);

				// Copies the listed columns back; a current column not in the list takes its
				// default, so a missing place_type_visited becomes 0.
				String insertIntoQuery = "INSERT INTO table_place_types(" 
						+ newColumnNames + ") SELECT " 
						+ newColumnNames + " FROM table_place_types_temp";
				db.execSQL(insertIntoQuery);
				
				String dropTempTableQuery = "DROP TABLE IF EXISTS table_place_types_temp";
				db.execSQL(dropTempTableQuery);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Unable to migrate database from " 
					+ oldVersion + " to " + newVersion);
		}
	}
	
	/**
	 * Returns at most three type strings recorded for the hour before, the hour itself and the
	 * hour after, highest visit count first. Each row is one type at one hour, so a type stored at
	 * two of those hours can appear twice. On any failure it returns the rows read so far,
	 * possibly none.
	 */
	protected List<String> getTopPlaceTypes(int hour) {
		List<String> result = new ArrayList<String>(3);
		
		try {
			String[] columns = new String [] {
				"place_type_type"
			};
			
			StringBuilder where = new StringBuilder();
			where.append("(").append("place_type_hour").append(" >= ?").append(")");
			// the hour range wraps around midnight at hours 0 and 23
			where.append(hour == 0 || hour == 23 ? " OR " : " AND ");
			where.append("(").append("place_type_hour").append(" <= ?").append(")");
	
			// Worked example: hour 5 gives (hour >= 4) AND (hour <= 6); hour 0 gives (hour >= 23)
			// OR (hour <= 1); hour 23 gives (hour >= 22) OR (hour <= 0).
			int previousHour = hour - 1;
			int nextHour = hour + 1;
			
			switch (hour) {
				case 0:
					previousHour = 23;
					break;
		
				case 23:
					nextHour = 0;
					break;
		
				default:
					break;
			}
	
			String[] selectionArgs = new String[] {
				Integer.toString(previousHour), 
				Integer.toString(nextHour)
			};
			
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		    qb.setTables("table_place_types");
		    
		    String limit = Integer.toString(3);
		    
		    // The LIMIT clause travels in the orderBy argument, which the query builder appends
		    // after ORDER BY, so SQLite itself caps the result at three rows.
		    Cursor c = qb.query(getReadableDatabase(),
		        columns,
		        where.toString(),
		        selectionArgs,
		        null,
		        null,
		        "place_type_visited DESC LIMIT " + limit);
		    
		    if (c != null) {
	        	while (c.moveToNext()) {
	        		String column = c.getString(c.getColumnIndex("place_type_type"));
	        		result.add(column);
	        	}
	        	
	        	c.close();
	        	c = null;
		    }
				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
    /**
     * Counts one visit of a type at an hour. A row for that exact pair has its count raised by
     * one; otherwise a row is inserted with count 1. Returns false for a null or empty type or on
     * any database error, and true otherwise.
     */
    protected boolean recordVisit(String placeType, int hour) {
    	boolean result = false;

    	if (placeType == null || placeType.isEmpty())
    		return result;

		try {
			String[] columns = new String [] {
				"_id", "place_type_visited"
			};
		    
			StringBuilder selection = new StringBuilder();
			selection.append("(").append("place_type_hour").append(" = ?").append(")");
			selection.append(" AND ");
			selection.append("(").append("place_type_type").append(" = ?").append(")");
			
			String[] selectionArgs = new String[] {
				Integer.toString(hour), 
				placeType
			};
			
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		    qb.setTables("table_place_types");

			Cursor c = qb.query(getReadableDatabase(),
			    columns,
				selection.toString(),
				selectionArgs,
				null,
				null,
				null);
	
		    ContentValues values = new ContentValues();
		    
		    // -1 marks that no row matched, since AUTOINCREMENT ids start at 1.
		    long id = -1;
		    
		    if (c != null) {
		    	if (c.moveToFirst()) {
		    		id = c.getLong(c.getColumnIndex("_id"));
			        int visited = c.getInt(c.getColumnIndex("place_type_visited"));
			        values.put("place_type_visited", Integer.valueOf(visited + 1));
			        
		    	}
	        	
	        	c.close();
	        	c = null;
		    }
	    	
	    	if (id != -1) {
		        String selection2 = "_id = ?";
		        String[] selectionArgs2 = { 
		        		Long.toString(id) 
		        };
	
		        getWritableDatabase().update("table_place_types", values, selection2, selectionArgs2);
	    		
	    	} else {
		        values.put("place_type_type", placeType);
		        values.put("place_type_hour", Integer.valueOf(hour));
		        values.put("place_type_visited", Integer.valueOf(1));
		        
		        getWritableDatabase().insert("table_place_types", null, values);
		    }
	    	
	    	result = true;
		    
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Unable to add placeType: " + placeType + " at hour: " + hour);
			result = false;
		}
		
		return result;
	}
    
    /**
     * Lowers counts for the given types on a background AsyncTask and returns at once; a null or
     * empty list does nothing.
     */
    public void removeVisits(final List<String> placeTypes) {
    	if (placeTypes == null || placeTypes.isEmpty())
    		return;
    	
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	decrementVisits(placeTypes);
            	return null;
            }
        };
        
        task.execute();
    }
    
    /**
     * First passes the list through PlaceFinder's filterPlaceTypes. It then matches rows by type
     * alone, at any hour, and touches only the first matching row per type. A count of 1 or less
     * is deleted; a larger count is stored decremented, e.g. 3 becomes 2.
     */
    private void decrementVisits(List<String> placeTypes) {
    	if (placeTypes == null || placeTypes.isEmpty())
    		return;

		try {
			String[] columns = new String [] {
				"_id", "place_type_visited"
			};

			placeTypes = PlaceFinder.getInstance().filterPlaceTypes(placeTypes);
			if (placeTypes != null && !placeTypes.isEmpty()) {

				for (String placeType : placeTypes) {

					String[] selectionArgs = new String[] {
						placeType
					};
					
					SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				    qb.setTables("table_place_types");

					Cursor c = qb.query(getReadableDatabase(),
					    columns,
						"place_type_type = ?",
						selectionArgs,
						null,
						null,
						null);
			
				    ContentValues values = new ContentValues();
				    
			    	if (c != null) {
				    	if (c.moveToFirst()) {
					        String selection2 = "_id = ?";
					        String[] selectionArgs2 = { 
					        		Long.toString(c.getLong(c.getColumnIndex("_id"))) 
					        };
					        
		        			int visits = c.getInt(c.getColumnIndex("place_type_visited")) - 1;
					        if (visits > 0) {
						        values.put("place_type_visited", Integer.valueOf(visits));
						        getWritableDatabase().update("table_place_types", values, selection2, selectionArgs2);
						        
					    	} else {
					    		getWritableDatabase().delete("table_place_types", selection2, selectionArgs2);
						    }
				    	}
			        	
			        	c.close();
			        	c = null;
				    }
				}
			}
				
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Unable to decrease visits for placeType: ");
		}
	}
    
    /**
     * Raises the first matching row per type by one, after the same filtering as decrementVisits.
     * A type with no row is not inserted, so only types already recorded gain visits.
     */
    private void incrementVisits(List<String> placeTypes) {
    	if (placeTypes == null || placeTypes.isEmpty())
    		return;

		try {
			String[] columns = new String [] {
				"_id", "place_type_visited"
			};

			placeTypes = PlaceFinder.getInstance().filterPlaceTypes(placeTypes);
			if (placeTypes != null && !placeTypes.isEmpty()) {

				for (String placeType : placeTypes) {

					String[] selectionArgs = new String[] {
						placeType
					};
					
					SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				    qb.setTables("table_place_types");

					Cursor c = qb.query(getReadableDatabase(),
					    columns,
						"place_type_type = ?",
						selectionArgs,
						null,
						null,
						null);
			
				    ContentValues values = new ContentValues();
				    
			    	if (c != null) {
				    	if (c.moveToFirst()) {
					        String selection2 = "_id = ?";
					        String[] selectionArgs2 = { 
					        		Long.toString(c.getLong(c.getColumnIndex("_id"))) 
					        };
		        			int visits = c.getInt(c.getColumnIndex("place_type_visited")) + 1;
					        values.put("place_type_visited", Integer.valueOf(visits));
					        
					        getWritableDatabase().update("table_place_types", values, selection2, selectionArgs2);
				    	}
			        	
			        	c.close();
			        	c = null;
				    }
				}
			}
				
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Unable to increase visits for placeTypes.");
		}
	}
    
    /**
     * Moves visits between two sets of types in one background task, decrementing before
     * incrementing. Either list may be null or empty, and that half is then skipped.
     */
    public void shiftVisits(final List<String> fromTypes, final List<String> toTypes) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	decrementVisits(fromTypes);
        		incrementVisits(toTypes);
            	return null;
            }
        };
        
        task.execute();
    }
    
    protected void decrementVisitsAtHour(final List<String> placeTypes, final int hour) {
    	if (placeTypes == null || placeTypes.isEmpty())
    		return;
    	
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	if (placeTypes != null && !placeTypes.isEmpty()) {
			        for (String placeType : placeTypes) {
			        	decrementVisit(placeType, hour);
			        }
            	}
            	
            	return null;
            }
        };
        
        task.execute();
    }
    
    /**
     * Lowers one type's count at one hour, never below zero. A count of 3 is updated to 2. A count
     * of 1 or 0 ends at 0, and the row is removed through deletePlaceType, which queues a separate
     * background task. When no row matches, id stays -1 and nothing changes.
     */
    private void decrementVisit(String placeType, int hour) {
    	if (placeType == null || placeType.isEmpty())
    		return;

		try {
			String[] columns = new String [] {
				"_id", "place_type_visited"
			};
		    
			StringBuilder selection = new StringBuilder();
			selection.append("(").append("place_type_hour").append(" = ?").append(")");
			selection.append(" AND ");
			selection.append("(").append("place_type_type").append(" = ?").append(")");
			
			String[] selectionArgs = new String[] {
				Integer.toString(hour), 
				placeType
			};
			
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		    qb.setTables("table_place_types");

			Cursor c = qb.query(getReadableDatabase(),
			    columns,
				selection.toString(),
				selectionArgs,
				null,
				null,
				null);
	
		    ContentValues values = new ContentValues();
		    
		    long id = -1;
		    int visits = 0;

	    	if (c != null) {
		    	if (c.moveToFirst()) {
		    		id = c.getLong(c.getColumnIndex("_id"));
			        visits = c.getInt(c.getColumnIndex("place_type_visited"));
			        if (visits > 0)
			        	visits = visits - 1;
			        values.put("place_type_visited", Integer.valueOf(visits));
		    	}
	        	
	        	c.close();
	        	c = null;
			}
	    	
	    	if (id != -1) {
		    	if (visits > 0) {
			        String selection2 = "_id = ?";
			        String[] selectionArgs2 = { 
			        		Long.toString(id) 
			        };
			        
			        getWritableDatabase().update("table_place_types", values, selection2, selectionArgs2);
			        
		    	} else {
		    		deletePlaceType(id);
			    }
		    }
		    
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Unable to decrease visits for placeType: " + placeType 
					+ " at hour: " + hour);
		}
	}
    
	/**
	 * Deletes one row by id on its own AsyncTask; the caller returns before the delete runs, and
	 * an id with no row deletes nothing.
	 */
	protected void deletePlaceType(final long id) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String selection = "_id = ?";
			        String[] selectionArgs = new String[] { 
			        		Long.toString(id) 
			        };
					
					getWritableDatabase().delete("table_place_types", selection, selectionArgs);
					
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(TAG, "Unable to delete placeType: " + id);
				}
				
				return null;
			}
		};
		
		task.execute();
	}
	
	/**
	 * Empties the table on the caller's thread while keeping its schema; errors are only logged.
	 */
	protected void clearPlaceTypes() {
		try {
			getWritableDatabase().delete("table_place_types", null, null);
				
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Unable to wipe table. ");
		}
	}
	
	/**
	 * Looks the name up in sqlite_master; returns false both when the table is absent and when the
	 * lookup throws.
	 */
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		boolean result = false;
		
		try {
	        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
	        
	        Cursor c = db.rawQuery(query, new String[] { tableName });
	        if (c != null) {
	            result = c.getCount() > 0;
	            c.close();
	            c = null;
	        }
	        
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Can't find if table " + tableName + " exists.");
		}
	    
	    return result;
	}
    
	private boolean isPlaceTypeColumn(String columnName) {
		boolean result = false;
		
		for (String column : PLACE_TYPE_COLUMNS) {
			if (columnName.equalsIgnoreCase(column)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
}
