/*
 * Stores transition rules in a single SQLite table, each holding a start point, an end point, a
 * save timestamp and a JSON-encoded action. Rules are looked up by row ID, by closeness to one
 * location, or by closeness to a start and end pair. Lookups match a square of plus or minus
 * POI_RESOLUTION degrees on each coordinate, sort newest first, and turn each row into a
 * TransitionRule through fromCursor. save inserts or updates depending on the rule ID, and
 * saveAsync and deleteById do their writes on an AsyncTask, while onUpgrade rebuilds the table and
 * keeps the data of columns it still knows. The constructor publishes the instance that
 * getInstance returns, so it must run before any caller uses getInstance.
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

public class TransitionRuleStore extends SQLiteOpenHelper {

    private static final String TAG = TransitionRuleStore.class.getSimpleName();
    /**
     * Set by the constructor; getInstance returns null until an instance has been created, and
     * returns the last one created if there are several.
     */
    private static TransitionRuleStore instance = null;

    private static final String TABLE_NAME = "table_transition_actions";

    private static final String DATABASE_NAME = "database_transition_actions";
    /**
     * SQLiteOpenHelper calls onUpgrade when a stored database has a lower version than this.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String KEY_ROWID = "_id";
    private static final String KEY_START_LATITUDE = "transition_actions_start_latitude";
    private static final String KEY_START_LONGITUDE = "transition_actions_start_longitude";
    private static final String KEY_END_LATITUDE = "transition_actions_end_latitude";
    private static final String KEY_END_LONGITUDE = "transition_actions_end_longitude";
    private static final String KEY_UTC = "transition_actions_utc";
    private static final String KEY_ACTIONS = "transition_actions";

    /**
     * Row IDs come from AUTOINCREMENT, so IDs of deleted rows are not reused. Coordinates are
     * stored as REAL, the action JSON as TEXT, and the save time in milliseconds as INTEGER.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
            " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            " " + KEY_START_LATITUDE + " REAL," +
            " " + KEY_START_LONGITUDE + " REAL," +
            " " + KEY_END_LATITUDE + " REAL," +
            " " + KEY_END_LONGITUDE + " REAL," +
            " " + KEY_ACTIONS + " TEXT," +
            " " + KEY_UTC + " INTEGER)";

    /**
     * Projection used by every built-in query, and the set of names onUpgrade keeps when
     * migrating; fromCursor needs all of these columns present.
     */
    private static final String[] COLUMNS = {
            KEY_ROWID,
            KEY_START_LATITUDE,
            KEY_START_LONGITUDE,
            KEY_END_LATITUDE,
            KEY_END_LONGITUDE,
            KEY_ACTIONS,
            KEY_UTC};

    // Half the side of the square (in degrees) used to match nearby locations
    private static final double POI_RESOLUTION = 0.002;

    public TransitionRuleStore() {
        super(iDidApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        // Publishes this instance for getInstance; the database is not opened until the first
        // getReadableDatabase or getWritableDatabase call.
        instance = this;
    }

    public static TransitionRuleStore getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure to create the table is only logged, so opening the database still succeeds.
        try {
            db.execSQL(DATABASE_CREATE);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to create table: " + TABLE_NAME);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Equal versions or a missing table leave the database unchanged.
            if (oldVersion == newVersion) {
                return;
            }
            if (!tableExists(db, TABLE_NAME)) {
                return;
            }

            // Migrate existing columns
            List<String> columns = new ArrayList<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE_NAME + ")", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(1);
                    if (hasColumn(columnName)) {
                        columns.add(columnName);
                    }
                }

                cursor.close();
            }

            // Joins the kept names with commas; for example, _id and transition_actions_utc give
            // _id,transition_actions_utc. The same list is used on both sides of the INSERT ...
            // SELECT.
            StringBuilder commaList = new StringBuilder();
            int k = 0;
            for (String column : columns) {
                commaList.append(column);
                if (k < columns.size() - 1) {
                    commaList.append(",");
                }
                k++;
            }

            String cs = commaList.toString();
            String tempTable = TABLE_NAME + "_temp";
            // Removes any leftover temporary table first, since CREATE TABLE AS fails when the
            // name already exists.
            db.execSQL("DROP TABLE IF EXISTS " + tempTable);
            db.execSQL("CREATE TABLE " + tempTable + " AS SELECT * FROM " + TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

            onCreate(db);

            // When _id is among the kept columns, row IDs survive the rebuild.
            db.execSQL("INSERT INTO " + TABLE_NAME + "(" + cs + ") SELECT " + cs + " FROM " + tempTable);
            db.execSQL("DROP TABLE IF EXISTS " + tempTable);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to migrate database from " + oldVersion + " to " + newVersion);
        }
    }

    // Rules whose start lies close to the given location, newest first
    private Cursor queryByLocation(Location location, int maxResults) {
        Cursor cursor = null;
        // A null location, or one at exactly 0,0, yields a null cursor and therefore a null result
        // from the public finders; both coordinates must be zero for the 0,0 check to apply.
        if (location != null && !(location.getLatitude() == 0 && location.getLongitude() == 0)) {
            String minMaxLatitude = "(" + KEY_START_LATITUDE + " >= ?" + ")" + " AND "
                    + "(" + KEY_START_LATITUDE + " <= ?" + ")";
            String minMaxLongitude = "(" + KEY_START_LONGITUDE + " >= ?" + ")" + " AND "
                    + "(" + KEY_START_LONGITUDE + " <= ?" + ")";
            String selection = minMaxLatitude + " AND " + minMaxLongitude;
            // Example: latitude 47.0 and longitude 8.0 match starts with latitude 46.998 to 47.002
            // and longitude 7.998 to 8.002, bounds included.
            String[] selectionArgs = {
                    Double.toString(location.getLatitude() - POI_RESOLUTION),
                    Double.toString(location.getLatitude() + POI_RESOLUTION),
                    Double.toString(location.getLongitude() - POI_RESOLUTION),
                    Double.toString(location.getLongitude() + POI_RESOLUTION)};
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            // The LIMIT is appended to the orderBy argument: maxResults 0 means no limit, and 5
            // gives transition_actions_utc DESC LIMIT 5.
            cursor = queryBuilder.query(
                    getReadableDatabase(),
                    COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    maxResults == 0 ? KEY_UTC + " DESC" : KEY_UTC + " DESC" + " LIMIT " + Integer.toString(maxResults));
        }

        return cursor;
    }

    // Rules whose start and end lie close to the given locations, newest first
    private Cursor queryByRoute(Location start, Location end, int maxResults) {
        Cursor cursor = null;
        // Both points must be non-null and not exactly 0,0. All eight bounds must hold, so a rule
        // matches only when its start is near start and its end is near end.
        if (start != null && !(start.getLatitude() == 0 && start.getLongitude() == 0)
            && end != null && !(end.getLatitude() == 0 && end.getLongitude() == 0)) {
            String minMaxLatitudeStart = "(" + KEY_START_LATITUDE + " >= ?" + ")" + " AND "
                    + "(" + KEY_START_LATITUDE + " <= ?" + ")";
            String minMaxLongitudeStart = "(" + KEY_START_LONGITUDE + " >= ?" + ")" + " AND "
                    + "(" + KEY_START_LONGITUDE + " <= ?" + ")";
            String minMaxLatitudeEnd = "(" + KEY_END_LATITUDE + " >= ?" + ")" + " AND "
                    + "(" + KEY_END_LATITUDE + " <= ?" + ")";
            String minMaxLongitudeEnd = "(" + KEY_END_LONGITUDE + " >= ?" + ")" + " AND "
                    + "(" + KEY_END_LONGITUDE + " <= ?" + ")";

            String selection = minMaxLatitudeStart + " AND "
                    + minMaxLongitudeStart + " AND " + minMaxLatitudeEnd + " AND "
                    + minMaxLongitudeEnd;
            // Argument order follows the placeholders in selection: start latitude bounds, start
            // longitude bounds, end latitude bounds, then end longitude bounds.
            String[] selectionArgs = {
                    Double.toString(start.getLatitude() - POI_RESOLUTION),
                    Double.toString(start.getLatitude() + POI_RESOLUTION),
                    Double.toString(start.getLongitude() - POI_RESOLUTION),
                    Double.toString(start.getLongitude() + POI_RESOLUTION),
                    Double.toString(end.getLatitude() - POI_RESOLUTION),
                    Double.toString(end.getLatitude() + POI_RESOLUTION),
                    Double.toString(end.getLongitude() - POI_RESOLUTION),
                    Double.toString(end.getLongitude() + POI_RESOLUTION)
            };

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            cursor = queryBuilder.query(
                    getReadableDatabase(),
                    COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    maxResults == 0 ? KEY_UTC + " DESC" : KEY_UTC + " DESC" + " LIMIT " + Integer.toString(maxResults));
        }

        return cursor;
    }

    /**
     * Returns the rule with this row ID, or null when no row matches or the query throws; only the
     * first row is read.
     */
    public TransitionRule findById(long id) {
        TransitionRule rule = null;
        try {
            String selection = KEY_ROWID + " = ?";
            String[] selectionArgs = {Long.toString(id)};
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            Cursor cursor = queryBuilder.query(
                    getReadableDatabase(),
                    COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            if (cursor != null) {
                rule = cursor.moveToNext() ? fromCursor(cursor) : null;
                cursor.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rule;
    }

    /**
     * Like findNearby and findBetween, returns null rather than an empty collection when there are
     * no rows; rows come newest first.
     */
    protected Collection<TransitionRule> getAll() {
        Collection<TransitionRule> rules = null;
        Cursor cursor = queryAll(null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                rules = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    rules.add(fromCursor(cursor));
                }
            }

            cursor.close();
        }

        return rules;
    }

    /**
     * Returns rules whose start is near location, newest first, with at most maxResults of them
     * unless that is 0; returns null for no match or an invalid location.
     */
    public Collection<TransitionRule> findNearby(Location location, int maxResults) {
        Collection<TransitionRule> rules = null;
        Cursor cursor = queryByLocation(location, maxResults);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                rules = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    rules.add(fromCursor(cursor));
                }
            }

            cursor.close();
        }

        return rules;
    }

    /**
     * Returns null for no match, or when either point is null or at 0,0.
     */
    public Collection<TransitionRule> findBetween(Location start, Location end, int maxResults) {
        Collection<TransitionRule> rules = null;
        Cursor cursor = queryByRoute(start, end, maxResults);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                rules = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    rules.add(fromCursor(cursor));
                }
            }

            cursor.close();
        }

        return rules;
    }

    /**
     * Rules missing either point, with a point at exactly 0,0, or without an action are ignored
     * without any log. The UTC column is always set to the save time, so an update moves the rule
     * to the front of newest-first results.
     */
    protected void save(TransitionRule rule) {
        if (rule == null || rule.start == null
                || (rule.start.getLatitude() == 0 && rule.start.getLongitude() == 0)
                || rule.end == null
                || (rule.end.getLatitude() == 0 && rule.end.getLongitude() == 0)
                || rule.action == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_START_LATITUDE, rule.start.getLatitude());
            values.put(KEY_START_LONGITUDE, rule.start.getLongitude());
            values.put(KEY_END_LATITUDE, rule.end.getLatitude());
            values.put(KEY_END_LONGITUDE, rule.end.getLongitude());
            values.put(KEY_UTC, System.currentTimeMillis());
            values.put(KEY_ACTIONS, rule.action.toJson());

            // An ID of -1 inserts a new row; any other ID updates that row, and an ID that matches
            // no row changes nothing.
            if (rule.id == -1) {
                getWritableDatabase().insert(TABLE_NAME, null, values);
            }
            else {
                String where = KEY_ROWID + " = ?";
                String[] selectionArgs = {Long.toString(rule.id)};
                getWritableDatabase().update(TABLE_NAME, values, where, selectionArgs);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to add actionable transition.");
        }
    }

    /**
     * Runs save on an AsyncTask background thread and returns at once; the caller gets no result
     * or completion signal.
     */
    public void saveAsync(final TransitionRule rule) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                save(rule);
                return null;
            }
        }.execute();
    }

    protected Cursor queryAll(String order) {
        // A null or empty order means newest first by save time.
        order = order != null && !order.isEmpty() ? order : KEY_UTC + " DESC";
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME);
        return queryBuilder.query(
                getReadableDatabase(),
                COLUMNS,
                null,
                null,
                null,
                null,
                order);
    }

    /**
     * General query for callers: null columns means all of COLUMNS, and a null or empty order
     * means newest first. The caller owns the returned cursor and must close it.
     */
    public Cursor query(String[] columns, String where, String[] whereArgs, String order) {
        columns = columns == null ? COLUMNS : columns;
        order = order != null && !order.isEmpty() ? order : KEY_UTC + " DESC";
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME);
        return queryBuilder.query(
                getReadableDatabase(),
                columns,
                where,
                whereArgs,
                null,
                null,
                order);
    }

    /**
     * Counts by loading every row through queryAll; a null cursor gives 0.
     */
    public int count() {
        int count = 0;
        Cursor cursor = queryAll(null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Deletes on a background AsyncTask, so the row may still be found right after this method
     * returns; failures are logged.
     */
    public void deleteById(final long id) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String where = KEY_ROWID + " = ?";
                    String[] whereArgs = {Long.toString(id)};
                    getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Unable to delete transition_actions: " + id);
                }

                return null;
            }
        }.execute();
    }

    private boolean tableExists(SQLiteDatabase db, String table) {
        boolean exists = false;
        try {
            // Checks sqlite_master for a table with this name; the name is placed directly in the
            // SQL text, and any failure reports false.
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master " +
                    "where tbl_name = '" + table + "'", null);

            if (cursor != null) {
                exists = cursor.getCount() > 0;
                cursor.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Can't find if table " + table + " exists.");
        }

        return exists;
    }

    /**
     * Case-insensitive test against COLUMNS, used by onUpgrade to pick which old columns to copy.
     */
    private boolean hasColumn(String column) {
        boolean exists = false;
        for (String c : COLUMNS) {
            if (column.equalsIgnoreCase(c)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Reads the current row and does not move the cursor. The cursor must contain every column in
     * COLUMNS. Empty or unparsable action JSON leaves rule.action at its constructed value.
     */
    public static TransitionRule fromCursor(Cursor cursor) {
        TransitionRule rule = new TransitionRule();
        rule.id = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
        // The locations get a null provider, and only their latitude and longitude are restored.
        rule.start = new Location((String)null);
        rule.start.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_START_LATITUDE)));
        rule.start.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_START_LONGITUDE)));

        rule.end = new Location((String)null);
        rule.end.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_END_LATITUDE)));
        rule.end.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_END_LONGITUDE)));

        // utc is the save time in milliseconds, as written by save.
        rule.utc = cursor.getLong(cursor.getColumnIndex(KEY_UTC));
        String json = cursor.getString(cursor.getColumnIndex(KEY_ACTIONS));
        if (json != null && !json.isEmpty()) {
            try {
                rule.action = TransitionAction.fromJson(json);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rule;
    }
}
