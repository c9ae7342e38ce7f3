/*
 * Keeps a local SQLite table of routes, each keyed by its start and end coordinates, and finds
 * stored routes whose two endpoints both fall inside a small box around a given pair of locations.
 * addRoute checks the new route, calls findRoutes (queryByBounds, then readRoute for each row) to
 * get existing matches, skips the insert when one is near in duration, and otherwise evicts the
 * lowest-count match once three or more exist before inserting. The constructor stores itself in a
 * static field that getInstance returns, so getInstance gives null until one instance has been
 * built. Deletes run on AsyncTask background threads, so they may finish after calls made later on
 * the caller's thread.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Being a SQLiteOpenHelper, this class gets onCreate when the database file is first opened and
 * onUpgrade when databaseVersion is higher than the stored version.
 */
public class TransitionRouteStore extends SQLiteOpenHelper {

    private final static String logTag = TransitionRouteStore.class.getSimpleName();
    /**
     * Raising this value makes the next open call onUpgrade, which rebuilds the table and keeps
     * only the columns still listed in routeColumns.
     */
    private static final int databaseVersion = 1;
    private static final String databaseName = "database_transition_routes";
    private static final String routeTable = "table_transition_routes";
    private static final String routeIDColumn = "_id";

    private static final String routeStartLatitudeColumn = "transition_route_start_latitude";
    private static final String routeStartLongitudeColumn = "transition_route_start_longitude";
    private static final String routeEndLatitudeColumn = "transition_route_end_latitude";
    private static final String routeEndLongitudeColumn = "transition_route_end_longitude";
    private static final String routeNameColumn = "transition_route";
    private static final String routeDistanceColumn = "transition_route_distance";
    private static final String routeDurationColumn = "transition_route_duration";
    private static final String routeCountColumn = "transition_route_count";
    private static final String routeUTCColumn = "transition_route_utc";

    private static final double bounds = 0.002;  // matching tolerance in degrees around start and end points

    /**
     * Serves both as the projection for every query and as the whitelist isRouteColumn checks
     * during migration, so a column left out here is dropped on upgrade; its order differs from
     * the CREATE statement, which is harmless because readRoute looks up columns by name.
     */
    private final static String [] routeColumns = {
            routeIDColumn,
            routeStartLatitudeColumn,
            routeStartLongitudeColumn,
            routeEndLatitudeColumn,
            routeEndLongitudeColumn,
            routeNameColumn,
            routeDurationColumn,
            routeDistanceColumn,
            routeCountColumn,
            routeUTCColumn
    };

    /**
     * Holds whichever instance was constructed last; nothing else assigns it.
     */
    private static TransitionRouteStore instance = null;

    public TransitionRouteStore() {
        // The database file is not opened here; it opens on the first getReadableDatabase or
        // getWritableDatabase call.
        super(iDidApplication.getInstance(), databaseName, null, databaseVersion);
        instance = this;
    }

    public static TransitionRouteStore getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The AUTOINCREMENT _id is the value readRoute puts in id and deleteRoute matches; a
            // failure here is only logged, leaving no table behind.
            db.execSQL("CREATE TABLE " + routeTable + " (" +
                    routeIDColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    routeStartLatitudeColumn + " REAL, " +
                    routeStartLongitudeColumn + " REAL, " +
                    routeEndLatitudeColumn + " REAL, " +
                    routeEndLongitudeColumn + " REAL, " +
                    routeNameColumn + " TEXT, " +
                    routeDurationColumn + " INTEGER, " +
                    routeDistanceColumn + " INTEGER, " +
                    routeCountColumn + " INTEGER, " +
                    routeUTCColumn + " INTEGER)");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(logTag, "Unable to create table: " + routeTable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // When the old table is missing, nothing is copied or created.
            if (oldVersion != newVersion && tableExists(db, routeTable)) {
                List<String> columns = new ArrayList<String>();

                Cursor cursor = db.rawQuery("PRAGMA table_info(" + routeTable + ")", null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String col = cursor.getString(1);
                        // Only add columns that have been retained between versions.
                        // This will take care of the case where a column has been deleted.
                        if (isRouteColumn(col)) {
                            columns.add(col);
                        }
                    }

                    cursor.close();
                }

                // Joins the kept names with commas and no trailing comma, e.g. ["_id",
                // "transition_route"] becomes "_id,transition_route".
                StringBuilder sb = new StringBuilder();
                int i = 0;

                for (String column : columns) {
                    sb.append(column);
                    if (i < columns.size() - 1) {
                        sb.append(",");
                    }
                    i++;
                }

                String cols = sb.toString();

                // The order matters: the old rows are copied to the temp table before the original
                // is dropped, onCreate then builds the current schema, and only the shared columns
                // are copied back, so new columns start as NULL.
                db.execSQL("DROP TABLE IF EXISTS " + routeTable + "_temp");
                db.execSQL("CREATE TABLE " + routeTable + "_temp AS SELECT * FROM " + routeTable);
                db.execSQL("DROP TABLE IF EXISTS " + routeTable);

                onCreate(db);

                db.execSQL("INSERT INTO " + routeTable + "(" + cols + ") SELECT " + cols + " FROM " + routeTable + "_temp");
                db.execSQL("DROP TABLE IF EXISTS " + routeTable + "_temp");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(logTag, "Unable to migrate database from " + oldVersion + " to " + newVersion);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////
// select

    private Cursor queryByBounds(Location beginLocation, Location endLocation, int count) {
        Cursor routeCursor = null;
        // A location at exactly 0,0 is treated as unset; a null or unset begin or end makes the
        // method return a null cursor without querying.
        if (beginLocation != null && (beginLocation.getLatitude() != 0.0f || beginLocation.getLongitude() != 0.0f) &&
                endLocation != null && (endLocation.getLatitude() != 0.0f || endLocation.getLongitude() != 0.0f)) {
            StringBuilder builder = new StringBuilder();
            builder.append("(").append(routeStartLatitudeColumn).append(" >= ?").append(")").append(" AND ");
            builder.append("(").append(routeStartLatitudeColumn).append(" <= ?").append(")").append(" AND ");
            builder.append("(").append(routeStartLongitudeColumn).append(" >= ?").append(")").append(" AND ");
            builder.append("(").append(routeStartLongitudeColumn).append(" <= ?").append(")").append(" AND ");
            builder.append("(").append(routeEndLatitudeColumn).append(" >= ?").append(")").append(" AND ");
            builder.append("(").append(routeEndLatitudeColumn).append(" <= ?").append(")").append(" AND ");
            builder.append("(").append(routeEndLongitudeColumn).append(" >= ?").append(")").append(" AND ");
            builder.append("(").append(routeEndLongitudeColumn).append(" <= ?").append(")");

            // Each bound widens the point by bounds on both sides, e.g. a begin latitude of 48.100
            // gives a start latitude range of 48.098 to 48.102, a box 0.004 degrees wide on each
            // axis.
            String [] selectionArgs = {
                    Double.toString(beginLocation.getLatitude() - bounds),
                    Double.toString(beginLocation.getLatitude() + bounds),
                    Double.toString(beginLocation.getLongitude() - bounds),
                    Double.toString(beginLocation.getLongitude() + bounds),
                    Double.toString(endLocation.getLatitude() - bounds),
                    Double.toString(endLocation.getLatitude() + bounds),
                    Double.toString(endLocation.getLongitude() - bounds),
                    Double.toString(endLocation.getLongitude() + bounds) };

            // Most-used routes come first, newest first among equal counts; the LIMIT is appended
            // to the order clause, e.g. count 3 gives "transition_route_count DESC,
            // transition_route_utc DESC LIMIT 3", while 0 leaves every match.
            String orderBy = routeCountColumn + " DESC, " + routeUTCColumn + " DESC";
            if (count != 0) {
                orderBy += " LIMIT " + Integer.toString(count);
            }

            SQLiteQueryBuilder SQLBuilder = new SQLiteQueryBuilder();
            SQLBuilder.setTables(routeTable);
            routeCursor = SQLBuilder.query(
                    getReadableDatabase(),
                    routeColumns,
                    builder.toString(),
                    selectionArgs,
                    null,
                    null,
                    orderBy);
        }
        return routeCursor;
    }

    /**
     * Returns null rather than an empty collection when there are no matches or either location is
     * unset, so callers must check for null; the cursor is closed here after all rows are read.
     */
    public Collection<LocationFix> findRoutes(Location beginLocation, Location endLocation, int count) {
        Collection<LocationFix> routes = null;
        Cursor cursor = queryByBounds(beginLocation, endLocation, count);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                routes = new ArrayList<>(cursor.getCount());
                while(cursor.moveToNext()) {
                    routes.add(readRoute(cursor));
                }
            }
            cursor.close();
        }
        return routes;
    }

//////////////////////////////////////////////////////////////////////////////////////////
// add and remove

    public void addRoute(LocationFix newRoute) {
        // A route is only stored when both endpoints are set and it has a non-empty points string.
        if (newRoute != null &&
                newRoute.start != null && (newRoute.start.getLatitude() != 0.0f || newRoute.start.getLongitude() != 0.0f) &&
                newRoute.end != null && (newRoute.end.getLatitude() != 0.0f || newRoute.end.getLongitude() != 0.0f) &&
                newRoute.points != null && !newRoute.points.isEmpty()) {

            // A count of 0 means no LIMIT, so every match is checked.
            Collection<LocationFix> items = findRoutes(newRoute.start, newRoute.end, 0);
            boolean addable = (items == null || items.isEmpty());

            // With matches present, the insert is refused as soon as one is near in duration;
            // otherwise, when at least three match, one is evicted first.
            if (! addable) {
                addable = true;
                for (LocationFix route : items) {
                    // Any stored route in the box that is near in duration blocks the insert.
                    if (route.isNearDuration(newRoute)) {
                        addable = false;
                        break;
                    }
                }

                // limit the number of matching routes stored
                if (addable && items.size() >= 3) {
                    // remove the matching route with the lowest count
                    long itemToDelete = -1;
                    int minCount = Integer.MAX_VALUE;
                    // The strict less-than keeps the first row with the lowest count, and rows
                    // arrive count DESC then utc DESC, so with counts 5, 2, 2 the newer of the two
                    // count-2 routes is deleted.
                    for (LocationFix info : items) {
                        if (info.count < minCount) {
                            minCount = info.count;
                            itemToDelete = info.id;
                        }
                    }
                    if (itemToDelete != -1) {
                        // deleteRoute is asynchronous, so the row may still exist when the insert
                        // below runs.
                        deleteRoute(itemToDelete);
                    }
                }
            }

            if (addable) {
                try {
                    ContentValues values = new ContentValues();
                    values.put(routeStartLatitudeColumn, newRoute.start.getLatitude());
                    values.put(routeStartLongitudeColumn, newRoute.start.getLongitude());
                    values.put(routeEndLatitudeColumn, newRoute.end.getLatitude());
                    values.put(routeEndLongitudeColumn, newRoute.end.getLongitude());
                    // This millisecond timestamp is what the default ordering and clearOldRoutes
                    // compare against.
                    values.put(routeUTCColumn, System.currentTimeMillis());
                    values.put(routeNameColumn, newRoute.points);

                    // A zero distance or duration is not written, leaving the column NULL.
                    if (newRoute.distance != 0) {
                        values.put(routeDistanceColumn, newRoute.distance);
                    }

                    if (newRoute.duration != 0) {
                        values.put(routeDurationColumn, newRoute.duration);
                    }

                    // New rows start with count 1; nothing in this class raises it.
                    values.put(routeCountColumn, 1);

                    getWritableDatabase().insert(routeTable, null, values);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(logTag, "Unable to add transition route.");
                }
            }
        }
    }

    /**
     * A null or empty orderBy falls back to count DESC, utc DESC; any other value is passed
     * straight into the query, and the caller owns and must close the returned cursor.
     */
    protected Cursor queryRoutes(String orderBy) {
        Cursor routeCursor;

        if (orderBy == null || orderBy.isEmpty()) {
            orderBy = routeCountColumn + " DESC, " + routeUTCColumn + " DESC";
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(routeTable);
        routeCursor = builder.query(
                getReadableDatabase(),
                routeColumns,
                null,
                null,
                null,
                null,
                orderBy);
        return routeCursor;
    }

    public int getRouteCount() {
        int locationCount = 0;
        // Counts by loading every row of the table through a full query, not a COUNT query.
        Cursor cursor = queryRoutes(null);
        if ( cursor != null ) {
            locationCount = cursor.getCount();
            cursor.close();
        }
        return locationCount;
    }

    /**
     * UTC is matched against the _id column, which is the value readRoute puts in id.
     */
    protected void deleteRoute(final long UTC) {
        // The delete runs on a background thread, so this method returns before the row is gone;
        // errors are logged, not thrown.
        AsyncTask task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String[] selectionArgs = { Long.toString(UTC) };
                    getWritableDatabase().delete(routeTable,
                            routeIDColumn + " = ?",
                            selectionArgs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(logTag, "Unable to delete transition_route: " + UTC);
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Deletes on a background thread every row whose stored timestamp is strictly less than UTC,
     * e.g. UTC 1000 removes a row stamped 999 and keeps one stamped 1000.
     */
    public void clearOldRoutes(final long UTC) {
        AsyncTask task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String[] selectionArgs = { Long.toString(UTC) };
                    getWritableDatabase().delete(routeTable,
                            routeUTCColumn + " < ?",
                            selectionArgs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(logTag, "Unable to clear transition_routes.");
                }
                return null;
            }
        };
        task.execute();
    }

    private boolean tableExists(SQLiteDatabase db, String table) {
        boolean exists = false;

        try {
            // Looks the name up in sqlite_master; a query failure is logged and reported as false.
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { table });

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exists = true;
                }

                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(logTag, "Can't find if table " + table + " exists.");
        }

        return exists;
    }

    private boolean isRouteColumn(String column) {
        boolean isRouteColumn = false;
        for(String col : routeColumns) {
            if (column.equalsIgnoreCase(col)) {
                isRouteColumn = true;
                break;
            }
        }
        return isRouteColumn;
    }

    private LocationFix readRoute(Cursor cursor) {
        // Each column is found by name, so the projection order in routeColumns does not matter
        // here.
        LocationFix info = new LocationFix();
        info.id = cursor.getLong(cursor.getColumnIndex(routeIDColumn));
        // The Location objects carry no provider and hold only latitude and longitude.
        info.start = new Location((String)null);
        info.start.setLatitude(cursor.getDouble(cursor.getColumnIndex(routeStartLatitudeColumn)));
        info.start.setLongitude(cursor.getDouble(cursor.getColumnIndex(routeStartLongitudeColumn)));
        info.end = new Location((String)null);
        info.end.setLatitude(cursor.getDouble(cursor.getColumnIndex(routeEndLatitudeColumn)));
        info.end.setLongitude(cursor.getDouble(cursor.getColumnIndex(routeEndLongitudeColumn)));
        info.count = cursor.getInt(cursor.getColumnIndex(routeCountColumn));
        info.distance = cursor.getInt(cursor.getColumnIndex(routeDistanceColumn));
        info.duration = cursor.getInt(cursor.getColumnIndex(routeDurationColumn));
        info.points = cursor.getString(cursor.getColumnIndex(routeNameColumn));
        info.utc = cursor.getLong(cursor.getColumnIndex(routeUTCColumn));
        return info;
    }
}
