/*
 * Stores observed movements between a start point and an end point in one SQLite table. Each row
 * holds coordinates, an hour of day, a timestamp, place ids, colon-joined place type lists and a
 * count. addTransition merges a new movement into a near-identical stored row by raising its
 * count, or inserts a fresh row with count 1. removeTransition, boostCounts and the delete methods
 * adjust or prune rows, most of them on AsyncTask background threads. The three query methods
 * filter by a coordinate box, a place type substring or a three-hour window, sort by count, then
 * timestamp, then hour, and turn each row into a TriggerData through readTransition.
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

public class TransitionDatabase extends SQLiteOpenHelper {
    private static final String logTag = TransitionDatabase.class.getSimpleName();

    /**
     * Holds the most recently constructed helper. It stays null until the constructor has run
     * once, and a second construction replaces it.
     */
    private static TransitionDatabase instance = null;

    /**
     * Projection used by every query whose rows go through readTransition. readTransition looks up
     * each of these twelve names by index, so removing one here would break row reading.
     */
    private static final String[] columns = new String[]{"_id", "transition_count",
            "transition_start_latitude", "transition_start_longitude",
            "transition_end_latitude", "transition_end_longitude",
            "transition_hour", "transition_utc",
            "transition_start_place_types", "transition_start_place_id",
            "transition_end_place_types", "transition_end_place_id"};

    public TransitionDatabase() {
        // Opens the database file under schema version 6 with the application's context. Opening a
        // file created under a lower version triggers onUpgrade, which throws away every stored
        // row.
        super(iDidApplication.getInstance(), "database_transitions", null, 6);
        instance = this;
    }

    /**
     * Returns null if no TransitionDatabase has been constructed yet, so callers must create one
     * first.
     */
    public static TransitionDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String sql = "";
        try {
            sql = "" + "CREATE TABLE table_transitions";
            sql = sql + " (";
            sql = sql + "_id INTEGER";
            sql = sql + " PRIMARY KEY AUTOINCREMENT";
            sql = sql + ", transition_count INTEGER";
            sql = sql + ", transition_start_latitude REAL";
            sql = sql + ", transition_start_longitude REAL";
            sql = sql + ", transition_end_latitude REAL";
            sql = sql + ", transition_end_longitude REAL";
            sql = sql + ", transition_hour INTEGER";
            sql = sql + ", transition_utc INTEGER";
            sql = sql + ", transition_start_place_types TEXT";
            sql = sql + ", transition_start_place_id TEXT";
            sql = sql + ", transition_end_place_types TEXT";
            sql = sql + ", transition_end_place_id TEXT";
            sql = sql + ")";
            // A failure to create the table is only printed and logged, not rethrown, so the open
            // call that triggered onCreate still completes.
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "Unable to create table: " + "table_transitions");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            // The table is dropped and rebuilt only when it already exists; if it is missing, this
            // method creates nothing. Every stored transition is lost on a version change.
            if ((oldVersion != newVersion) && (this.tableExists(database, "table_transitions"))) {
                database.execSQL("DROP TABLE IF EXISTS table_transitions");
                this.onCreate(database);
                // After the wipe, a place sync is requested only when the sync manager already
                // exists; otherwise the sync is skipped.
                if (PlaceSyncManager.getInstance() != null) {
                    PlaceSyncManager.getInstance().syncPlaces(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "Unable to migrate database from " + oldVersion + " to " + newVersion);
        }
        return;
    }

    /**
     * Returns rows whose start point lies within 0.0025 degrees of location in both latitude and
     * longitude, and whose hour is within one of the given hour. Returns null when location is
     * null or the cursor is null. A limit of 0 adds no LIMIT clause.
     */
    public Collection<TriggerData> queryByLocation(Location location, int hour, int limit) {
        Collection<TriggerData> transitions = null;
        StringBuilder selection = null;

        if (location != null) {
            // Neighbouring hours, wrapping around midnight
            int duration = hour - 1;
            int radius = hour + 1;
            // Worked values: hour 5 gives 4 and 6, hour 0 gives 23 and 1, and hour 23 gives 22 and
            // 0.
            switch (hour) {
                case 0:
                    duration = 23;
                    break;
                case 23:
                    radius = 0;
                    break;
            }

            selection = new StringBuilder(300);
            selection.append("(");
            selection.append("transition_start_latitude");
            selection.append(" >= ?");
            selection.append(")");
            selection.append(" AND ");
            selection.append("(");
            selection.append("transition_start_latitude");
            selection.append(" <= ?");
            selection.append(")");
            selection.append(" AND ");
            selection.append("(");
            selection.append("transition_start_longitude");
            selection.append(" >= ?");
            selection.append(")");
            selection.append(" AND ");
            selection.append("(");
            selection.append("transition_start_longitude");
            selection.append(" <= ?");
            selection.append(")");
            selection.append(" AND ");
            selection.append("((");
            selection.append("transition_hour");
            selection.append(" >= ?");
            selection.append(")");
            // When the window wraps midnight, the lower bound exceeds the upper one, so the two
            // hour tests are joined with OR. Hour 0 yields hour >= 23 OR hour <= 1, while hour 5
            // yields hour >= 4 AND hour <= 6.
            selection.append((duration > radius) ? " OR " : " AND ");
            selection.append("(");
            selection.append("transition_hour");
            selection.append(" <= ?");
            selection.append("))");

            // Bind values follow the six placeholders in order. Latitude 48.0, for example, gives
            // the range 47.9975 to 48.0025.
            String[] arrayOfString = {
                    Double.toString(location.getLatitude() - 0.0025D),
                    Double.toString(location.getLatitude() + 0.0025D),
                    Double.toString(location.getLongitude() - 0.0025D),
                    Double.toString(location.getLongitude() + 0.0025D),
                    Integer.toString(duration),
                    Integer.toString(radius)
            };
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_transitions");
            // This seven-argument query call takes no separate limit, so the limit is appended to
            // the order string. Rows come back with the highest count first, ties going to the
            // newest timestamp and then the later hour.
            Cursor cursor = queryBuilder.query(
                    this.getReadableDatabase(),
                    columns,
                    selection.toString(),
                    arrayOfString,
                    null,
                    null,
                    (limit == 0) ?
                            "transition_count DESC, transition_utc DESC, transition_hour DESC" :
                            ("transition_count DESC, transition_utc DESC, transition_hour DESC LIMIT " + Integer.toString(limit)));
            if (cursor != null) {
                // The list is sized from the row count, and every row is converted by
                // readTransition before the cursor is closed.
                transitions = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    transitions.add(readTransition(cursor));
                }
                cursor.close();
            }
        }

        return transitions;
    }

    /**
     * Applies the same three-hour window as queryByLocation with no location filter, so it covers
     * every stored place. Returns null only when the cursor is null. A limit of 0 means no LIMIT
     * clause.
     */
    public Collection<TriggerData> queryByHour(int hour, int limit) {
        Cursor cursor;
        int duration;
        int radius;
        Collection<TriggerData> transitions;

        int noLimit = 0;

        duration = hour - 1;
        radius = hour + 1;
        switch (hour) {
            case 0:
                duration = 23;
                break;
            case 23:
                radius = 0;
                break;
        }
        StringBuilder selection = new StringBuilder(300);

        selection.append("((");
        selection.append("transition_hour");
        selection.append(" >= ?");
        selection.append(")");
        selection.append((duration > radius) ? " OR " : " AND ");
        selection.append("(");
        selection.append("transition_hour");
        selection.append(" <= ?");
        selection.append("))");
        transitions = null;
        // The two bind values match the lower and upper hour placeholders. For hour 23 they are
        // "22" and "0", joined with OR.
        String[] arrayOfString = new String[]{Integer.toString(duration), Integer.toString(radius)};
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("table_transitions");
        cursor = queryBuilder.query(
                this.getReadableDatabase(),
                columns,
                selection.toString(),
                arrayOfString,
                null,
                null,
                (limit == noLimit) ?
                        "transition_count DESC, transition_utc DESC, transition_hour DESC" :
                        ("transition_count DESC, transition_utc DESC, transition_hour DESC LIMIT " + Integer.toString(limit)));
        if (cursor != null) {
            transitions = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                transitions.add(readTransition(cursor));
            }
            cursor.close();
        }
        return transitions;
    }

    /**
     * Filters by a start place type plus the three-hour window. A null or empty placeType returns
     * null without touching the database.
     */
    public Collection<TriggerData> queryByPlaceType(String placeType, int hour, int limit) {
        Cursor cursor;
        int fromHour;
        Collection<TriggerData> transitions = null;

        int toHour = 0;

        if ((placeType != null) && (!placeType.isEmpty())) {
            fromHour = hour - 1;
            toHour = hour + 1;
            switch (hour) {
                case 0:
                    fromHour = 23;
                    break;
                case 23:
                    toHour = 0;
                    break;
            }
            StringBuilder selection = new StringBuilder(300);
            selection.append("(");
            selection.append("transition_start_place_types");
            selection.append(" LIKE ?");
            selection.append(")");
            selection.append(" AND ");
            selection.append("((");
            selection.append("transition_hour");
            selection.append(" >= ?");
            selection.append(")");
            selection.append((fromHour > toHour) ? " OR " : " AND ");
            selection.append("(");
            selection.append("transition_hour");
            selection.append(" <= ?");
            selection.append("))");
            // The % wrappers make LIKE match the type anywhere in the colon-joined list written by
            // addTransition, so "cafe" matches "bakery:cafe:food". Any longer type containing the
            // same text matches too. SQLite's LIKE ignores ASCII case.
            String[] selectionArgs = new String[]{"%" + placeType + "%", Integer.toString(fromHour), Integer.toString(toHour)};
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_transitions");
            cursor = queryBuilder.query(
                    this.getReadableDatabase(),
                    TransitionDatabase.columns,
                    selection.toString(),
                    selectionArgs,
                    null,
                    null,
                    (limit == 0) ?
                            "transition_count DESC, transition_utc DESC, transition_hour DESC" :
                            ("transition_count DESC, transition_utc DESC, transition_hour DESC LIMIT " + Integer.toString(limit)));
            if (cursor != null) {
                transitions = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    transitions.add(readTransition(cursor));
                }
                cursor.close();
            }
        }

        return transitions;
    }

    /**
     * Runs synchronously on the caller's thread. It does nothing unless the transition and both of
     * its locations are non-null.
     */
    public void addTransition(final TriggerData transition) {
        if ((transition != null) && (transition.location != null) && (transition.targetLocation != null)) {
            try {
                ContentValues values = new ContentValues();
                values.put("transition_start_latitude", Double.valueOf(transition.location.getLatitude()));
                values.put("transition_start_longitude", Double.valueOf(transition.location.getLongitude()));
                values.put("transition_end_latitude", Double.valueOf(transition.targetLocation.getLatitude()));
                values.put("transition_end_longitude", Double.valueOf(transition.targetLocation.getLongitude()));
                values.put("transition_hour", Integer.valueOf(transition.hour));
                values.put("transition_utc", Long.valueOf(transition.utc));
                values.put("transition_start_place_id", transition.startPlaceId);
                // The type lists are flattened into single TEXT columns; readTransition splits
                // them back with splitColonList.
                values.put("transition_start_place_types", IdidHelper.joinColonList(transition.startPlaceTypes));
                values.put("transition_end_place_id", transition.endPlaceId);
                values.put("transition_end_place_types", IdidHelper.joinColonList(transition.endPlaceTypes));
                // This priority never reaches the table: the count is overwritten below with
                // either the stored count plus one or 1.
                values.put("transition_count", Integer.valueOf(transition.priority));
                // Only the id and current count are needed to decide between merging and
                // inserting.
                String[] projection = new String[]{"_id", "transition_count"};
                StringBuilder selection = new StringBuilder(300);
                selection.append("(");
                selection.append("transition_start_latitude");
                selection.append(" >= ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_start_latitude");
                selection.append(" <= ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_start_longitude");
                selection.append(" >= ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_start_longitude");
                selection.append(" <= ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_end_latitude");
                selection.append(" >= ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_end_latitude");
                selection.append(" <= ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_end_longitude");
                selection.append(" >= ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_end_longitude");
                selection.append(" <= ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_hour");
                selection.append(" = ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_start_place_id");
                selection.append(" = ?");
                selection.append(")");
                selection.append(" AND ");
                selection.append("(");
                selection.append("transition_end_place_id");
                selection.append(" = ?");
                selection.append(")");
                // The match box is 0.002 degrees on each side, narrower than the 0.0025 used by
                // queryByLocation. The last three arguments require the exact hour and the same
                // start and end place ids.
                String[] selectionArgs = new String[]{Double.toString(transition.location.getLatitude() - 0.002D),
                        Double.toString(transition.location.getLatitude() + 0.002D),
                        Double.toString(transition.location.getLongitude() - 0.002D),
                        Double.toString(transition.location.getLongitude() + 0.002D),
                        Double.toString(transition.targetLocation.getLatitude() - 0.002D),
                        Double.toString(transition.targetLocation.getLatitude() + 0.002D),
                        Double.toString(transition.targetLocation.getLongitude() - 0.002D),
                        Double.toString(transition.targetLocation.getLongitude() + 0.002D),
                        Integer.toString(transition.hour), transition.startPlaceId, transition.endPlaceId};
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables("table_transitions");
                // Rows are sorted by count descending, so when several rows match, the one with
                // the highest count receives the merge and the rest stay untouched.
                Cursor cursor = queryBuilder.query(this.getReadableDatabase(), projection, selection.toString(), selectionArgs, null, null,
                        "transition_count DESC");
                // A matching transition already stored gets its count increased instead of a new row
                long id = -1;
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        // Worked example: a matched row with count 3 is written back with count 4.
                        values.put("transition_count", (Integer.valueOf(cursor.getInt(cursor.getColumnIndex("transition_count")) + 1)));
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                    cursor.close();
                }
                if (id != -1) {
                    String[] whereArgs = new String[1];
                    whereArgs[0] = Long.toString(id);
                    // The update writes every entry in values, so the matched row's coordinates,
                    // timestamp and place types are replaced by those of the new transition.
                    this.getWritableDatabase().update("table_transitions", values, "_id = ?", whereArgs);
                } else {
                    // With no match, a new row always starts at count 1.
                    values.put("transition_count", Integer.valueOf(1));
                    this.getWritableDatabase().insert("table_transitions", null, values);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(logTag, "Unable to add transition.");
            }
        }
    }

    /**
     * Queues addTransition on an AsyncTask and returns immediately with no result. Only null is
     * rejected here; the location checks happen inside addTransition.
     */
    public void addTransitionAsync(final TriggerData transition) {
        if (transition != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(Void... voids) {
                    addTransition(transition);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Synchronous delete by primary key; removeTransition calls it from its background task.
     */
    private void deleteTransition(long id) {
        try {
            String[] whereArgs = new String[1];
            whereArgs[0] = Long.toString(id);
            this.getWritableDatabase().delete("table_transitions", "_id = ?", whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(logTag, "Unable to delete transition: " + id);
        }
    }

    /**
     * In the background, removes every row that starts or ends at the given place. A null or empty
     * id is ignored.
     */
    public void deleteByPlace(final String placeId) {
        if ((placeId != null) && (!placeId.isEmpty())) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(Void... voids) {
                    try {
                        // The same id is bound twice, once for each placeholder in the OR clause.
                        String[] whereArgs = new String[]{placeId, placeId};
                        StringBuilder selection = new StringBuilder(300);
                        selection.append("transition_start_place_id");
                        selection.append(" = ?");
                        selection.append(" OR ");
                        selection.append("transition_end_place_id");
                        selection.append(" = ?");
                        getWritableDatabase().delete("table_transitions", selection.toString(), whereArgs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(logTag, "Unable to delete transition for place: " + placeId);
                    }
                    return null;
                }
            }
                    .execute();
        }
    }

    /**
     * In the background, lowers the count of every row with exactly these place ids and hour. An
     * hour of -1 or a null or empty id skips the work entirely.
     */
    public void removeTransition(final String startPlaceId, final String endPlaceId, final int hour) {
        if ((hour != -1) && (startPlaceId != null) && (!(startPlaceId.isEmpty())) && (endPlaceId != null) && (!(endPlaceId.isEmpty()))) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    String[] projection = new String[]{"_id", "transition_count"};
                    StringBuilder selection = new StringBuilder(300);
                    selection.append("transition_start_place_id");
                    selection.append(" = ?");
                    selection.append(" AND ");
                    selection.append("transition_end_place_id");
                    selection.append(" = ?");
                    selection.append(" AND ");
                    selection.append("transition_hour");
                    selection.append(" = ?");

                    String[] whereArgs = new String[]{startPlaceId, endPlaceId, Integer.toString(hour)};
                    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                    queryBuilder.setTables("table_transitions");

                    // No ordering is requested because each matching row is handled on its own.
                    Cursor cursor = queryBuilder.query(getReadableDatabase(), projection, selection.toString(), whereArgs, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            ContentValues values = new ContentValues();
                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            int count = cursor.getInt(cursor.getColumnIndex("transition_count"));
                            // A count of 3 becomes 2, while a count of 1 or less deletes the row
                            // instead of leaving it at zero.
                            if (count > 1) {
                                count--;
                                values.put("transition_count", Integer.valueOf(count));
                                String[] idArgs = new String[1];
                                idArgs[0] = Long.toString(id);
                                getWritableDatabase().update("table_transitions", values, "_id = ?", idArgs);
                            } else {
                                deleteTransition(id);
                            }
                        }
                        cursor.close();
                    }
                    return null;
                }
            }
                    .execute();
        }
    }

    /**
     * Runs boostCounts on an AsyncTask without waiting for it to finish.
     */
    public void boostCountsAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected  Void doInBackground(Void... voids) {
                boostCounts();
                return null;
            }
        }
                .execute();
    }

    /**
     * Adds 10 to the count of every row, issuing one update per row while the cursor is still
     * open. A count of 1 becomes 11. Errors are printed only, not logged.
     */
    private void boostCounts() {
        try {
            String[] projection = new String[]{"_id", "transition_count"};
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_transitions");
            Cursor cursor = queryBuilder.query(getReadableDatabase(), projection, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String[] whereArgs = new String[]{Long.toString(cursor.getLong(cursor.getColumnIndex("_id")))};
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("transition_count", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("transition_count")) + 10));
                    getWritableDatabase().update("table_transitions", contentValues, "_id = ?", whereArgs);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronously deletes all rows but keeps the table itself.
     */
    public void clearTransitions() {
        try {
            getWritableDatabase().delete("table_transitions", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(logTag, "Unable to wipe table.");
        }
    }

    /**
     * Returns an open cursor over all rows and every column, and the caller must close it. A null
     * or empty orderBy falls back to the count, timestamp, hour ordering.
     */
    protected Cursor queryCursor(String orderBy) {
        Cursor cursor;
        String order = null;

        if ((orderBy != null) && (!orderBy.isEmpty())) {
            order = orderBy;
        } else {
            order = "transition_count DESC, transition_utc DESC, transition_hour DESC";
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("table_transitions");

        cursor = queryBuilder.query(getReadableDatabase(), columns, null, null, null, null, order);

        return cursor;
    }

    /**
     * Counts rows by loading the full query and reading its size. Returns 0 when no cursor comes
     * back.
     */
    public int getTransitionCount() {
        int count = 0;
        Cursor cursor = queryCursor(null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * In the background, deletes rows whose transition_utc is strictly below the given value, so a
     * row stamped exactly utc survives. The value must use the same units as the stored
     * timestamps.
     */
    public void deleteOlderThan(final long utc) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String[] whereArgs = new String[]{Long.toString(utc)};
                    getWritableDatabase().delete("table_transitions", "transition_utc < ?", whereArgs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(logTag, "Unable to clear transitions.");
                }
                return null;
            }
        }
                .execute();
    }

    /**
     * Looks the name up in sqlite_master. Returns false both when no row matches and when the
     * query throws.
     */
    private boolean tableExists(SQLiteDatabase db, String table) {
        int count = 0;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
            if ((cursor != null) && (cursor.getCount() > 0)) {
                count = 1;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(logTag, "Can\'t find if table " + table + " exists.");
        }
        return (count != 0) ? true : false;
    }

    /**
     * Expects the cursor to sit on a row that contains all twelve columns, as the query methods
     * supply. Each Location gets a null provider, and only its latitude and longitude are set.
     */
    private TriggerData readTransition(Cursor cursor) {
        TriggerData transition = new TriggerData();
        transition.id = cursor.getLong(cursor.getColumnIndex("_id"));

        transition.location = new Location((String) null);
        transition.location.setLatitude(cursor.getDouble(cursor.getColumnIndex("transition_start_latitude")));
        transition.location.setLongitude(cursor.getDouble(cursor.getColumnIndex("transition_start_longitude")));

        transition.targetLocation = new Location((String) null);
        transition.targetLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("transition_end_latitude")));
        transition.targetLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("transition_end_longitude")));

        // The stored count comes back as priority, the same field addTransition reads but then
        // replaces.
        transition.priority = cursor.getInt(cursor.getColumnIndex("transition_count"));
        transition.utc = cursor.getLong(cursor.getColumnIndex("transition_utc"));
        transition.hour = cursor.getInt(cursor.getColumnIndex("transition_hour"));

        transition.startPlaceId = cursor.getString(cursor.getColumnIndex("transition_start_place_id"));
        transition.startPlaceTypes = IdidHelper.splitColonList(cursor.getString(cursor.getColumnIndex("transition_start_place_types")));

        transition.endPlaceId = cursor.getString(cursor.getColumnIndex("transition_end_place_id"));
        transition.endPlaceTypes = IdidHelper.splitColonList(cursor.getString(cursor.getColumnIndex("transition_end_place_types")));

        return transition;
    }
}
