/*
 * Stores alert actions as JSON text in a single SQLite table, with a global identifier and a save
 * timestamp for each row. The constructor registers the helper as the shared instance, so
 * getInstance returns null until something constructs one. Writes go through save, usually by way
 * of addAsync, while deleteAsync removes a row directly. Both run on a background AsyncTask and
 * then broadcast the row id and global id from the main thread. Reads rebuild AlertActions through
 * fromCursor. onUpgrade rebuilds the table and keeps the data in columns still listed in COLUMNS.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;

import com.norbetix.idid.AlertActions;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages persistence for alert actions.
 */
public class AlertActionsDatabase extends SQLiteOpenHelper {
    /**
     * Projection used by every query, and the set of column names that onUpgrade carries over. A
     * column removed from this list loses its data on the next upgrade.
     */
    private static final String[] COLUMNS = new String[] {"_id", "alert_actions_global_id", "alert_actions", "alert_actions_utc"};

    private static final String TAG = AlertActionsDatabase.class.getSimpleName();

    /**
     * Set by the constructor rather than lazily. Each new construction replaces it.
     */
    private static AlertActionsDatabase instance = null;

    /**
     * Sole constructor.
     */
    public AlertActionsDatabase() {
        // Uses this database file name and schema version 1. Raising the version is what makes the
        // platform call onUpgrade on the next open.
        super(iDidApplication.getInstance(), "database_alert_actions", null, 1);
        instance = this;
    }

    public static AlertActionsDatabase getInstance() {
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            // The schema must contain every name in COLUMNS, because fromCursor looks up
            // alert_actions, _id and alert_actions_utc by name.
            sqLiteDatabase.execSQL("CREATE TABLE table_alert_actions (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_actions_global_id TEXT, alert_actions TEXT, alert_actions_utc INTEGER)");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to create table: table_alert_actions");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Skips the rebuild when there is no old table to carry data from.
            if (oldVersion != newVersion && tableExists(sqLiteDatabase, "table_alert_actions")) {
                // Keep the old table's columns that are still known
                List<String> oldColumns = new ArrayList<String>();
                Cursor cursor = sqLiteDatabase.rawQuery("PRAGMA table_info(table_alert_actions)", null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String columnName = cursor.getString(1);
                        if (isColumnName(columnName)) {
                            oldColumns.add(columnName);
                        }
                    }
                    cursor.close();
                }

                // Joins the kept names with commas and no trailing comma. When all four columns
                // exist, the result is
                // _id,alert_actions_global_id,alert_actions,alert_actions_utc.
                StringBuilder columns = new StringBuilder();
                int index = 0;
                for (String column : oldColumns) {
                    columns.append(column);
                    if (index < (oldColumns.size() - 1)) {
                        columns.append(",");
                    }

                    index++;
                }

                // Order matters here. The data is copied aside before the drop, the table is
                // recreated with the current schema, the kept columns are copied back by name, and
                // only then is the copy removed. A leftover temp table is dropped first so that
                // CREATE ... AS does not fail.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS table_alert_actions_temp");
                sqLiteDatabase.execSQL("CREATE TABLE table_alert_actions_temp AS SELECT * FROM table_alert_actions");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS table_alert_actions");

                onCreate(sqLiteDatabase);
                // The same column list appears on both sides of the copy. New columns therefore
                // take their defaults, and _id values keep their old row ids.
                sqLiteDatabase.execSQL("INSERT INTO table_alert_actions(" + columns.toString() + ") SELECT " + columns.toString() + " FROM table_alert_actions_temp");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS table_alert_actions_temp");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to migrate database from " + oldVersion + " to " + newVersion);
        }
    }

    /**
     * Return the alert actions with the specified local identifier.
     * @param rowId The alert actions identifier.
     * @return The identify {@link AlertActions} object or null if no such object exists.
     */
    public AlertActions getById(long rowId) {
        AlertActions entry = null;

        try {
            Cursor cursor = null;
            final String[] selectionArgs = {Long.toString(rowId)};

            SQLiteQueryBuilder db = new SQLiteQueryBuilder();
            db.setTables("table_alert_actions");
            // Matches on the local row id and reads only the first row. Any exception yields null
            // instead of propagating.
            cursor = db.query(getReadableDatabase(), COLUMNS, BaseColumns._ID + " = ?", selectionArgs, null, null, null);
            if (cursor != null) {
                entry = cursor.moveToNext() ? fromCursor(cursor) : null;
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Return the alert actions with the specified global identifier.
     * @param globalId The alert actions global identifier.
     * @return The identify {@link AlertActions} object or null if no such object exists.
     */
    public AlertActions getByGlobalId(String globalId) {
        AlertActions entry = null;

        try {
            Cursor cursor = null;
            final String[] selectionArgs = {globalId};

            SQLiteQueryBuilder db = new SQLiteQueryBuilder();
            db.setTables("table_alert_actions");
            // If several rows share a global id, only the first row returned is used, and the
            // query sets no order.
            cursor = db.query(getReadableDatabase(), COLUMNS, "alert_actions_global_id = ?", selectionArgs, null, null, null);
            if (cursor != null) {
                entry = cursor.moveToNext() ? fromCursor(cursor) : null;
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Return a list of all alert actions, or null, if no such actions exist.
     * @return A {@link List} of {@link AlertActions} objects.
     */
    public List<AlertActions> getAll() {
        // Stays null when the table is empty, so callers must check for null rather than for an
        // empty list.
        List<AlertActions> list = null;

        Cursor cursor = queryAll(null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                list = new ArrayList<AlertActions>(cursor.getCount());

                while (cursor.moveToNext()) {
                    // Rows arrive newest first by save timestamp. Rows whose JSON cannot be parsed
                    // are skipped, so the list can be shorter than the cursor count.
                    AlertActions entry = fromCursor(cursor);
                    if (entry != null) {
                        list.add(entry);
                    }
                }

                cursor.close();
            }
        }

        return list;
    }

    /**
     * Persist the specified alerts to the database.
     * @param alert The alerts to persist.
     */
    protected long save(AlertActions alert) {
        // Returns -1 when alert or its actions are null, or when the write throws.
        long rowId = -1L;

        if (alert != null && alert.actions != null) {
            try {
                // Add or update the record
                ContentValues fields = new ContentValues();
                fields.put("alert_actions_global_id", alert.globalId);
                // The timestamp is refreshed on every save, so updating a row moves it to the
                // front of queryAll's default order.
                fields.put("alert_actions_utc", System.currentTimeMillis());
                fields.put("alert_actions", alert.toJson());

                // An id of -1 marks an object that has never been saved. It is inserted and
                // receives the new row id, so saving the same object again updates that row
                // instead of adding a duplicate.
                if (alert.id == -1L) {
                    rowId = getWritableDatabase().insert("table_alert_actions", null, fields);
                    alert.id = rowId;
                } else {
                    String[] args = new String[] {Long.toString(alert.id)};
                    getWritableDatabase().update("table_alert_actions", fields, BaseColumns._ID + " = ?", args);
                    rowId = alert.id;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Unable to add actionable alert.");
            }
        }

        return rowId;
    }

    /**
     * Add the specified alert action to the persisted store.
     * @param alert The {@link AlertActions} alert actions object to add.
     */
    public void addAsync(final AlertActions alert) {
        // Runs save off the main thread. onPostExecute then broadcasts on the main thread with the
        // returned row id, which is -1 if nothing was saved.
        new AsyncTask<Void, Void, Long>() {

            @Override
            protected void onPostExecute(Long rowId) {
                broadcastAdded(rowId);
            }

            @Override
            protected Long doInBackground(Void... voids) {
                return save(alert);
            }

            protected void broadcastAdded(Long rowId) {
                // super.onPostExecute is AsyncTask's empty default. The broadcast carries both the
                // local and the global identifier, so receivers can match on either one.
                super.onPostExecute(rowId);
                Intent intent = new Intent("27.com.norbetix.idid.action.alert.actions.added");
                intent.putExtra("keyAlertActionId", rowId);
                intent.putExtra("keyAlertActionGlobalId",
                        alert.globalId);
                iDidApplication.getInstance().sendBroadcast(intent);
            }
        }.execute();
    }

    /**
     * Return a query {@link Cursor} of all alert actions.
     * @param sort Optional sort predicate or null to use a default.
     * @return A {@link Cursor} of all alert actions.
     */
    protected Cursor queryAll(String sort) {
        Cursor cursor = null;
        // A null or empty sort falls back to newest-saved first.
        String orderBy = (sort != null && !sort.isEmpty()) ? sort : "alert_actions_utc DESC";

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("table_alert_actions");
        // The caller owns the returned cursor and must close it.
        cursor = queryBuilder.query(getReadableDatabase(), COLUMNS, null, null, null, null, orderBy);

        return cursor;
    }

    /**
     * Delete the alert action entry from the store.
     * @param alert The {@link AlertActions} alert actions object to delete.
     */
    public void deleteAsync(final AlertActions alert) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                broadcastDeleted(aVoid);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Deletes by local row id only, so alert.id must already have been set by save
                    // or fromCursor.
                    String[] args = new String[] {Long.toString(alert.id)};
                    getWritableDatabase().delete("table_alert_actions", BaseColumns._ID + " = ?", args);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Unable to delete alert_actions: " + alert.id);
                }

                return null;
            }

            protected void broadcastDeleted(Void v) {
                super.onPostExecute(v);
                // Sent from onPostExecute on the main thread after the background delete step. It
                // carries the same two extras as the add broadcast.
                Intent intent = new Intent("29.com.norbetix.idid.action.alert.actions.deleted");
                intent.putExtra("keyAlertActionId", alert.id.longValue());
                intent.putExtra("keyAlertActionGlobalId",
                        alert.globalId);
                iDidApplication.getInstance().sendBroadcast(intent);
            }
        }.execute();
    }

    private boolean tableExists(SQLiteDatabase database, String tableName) {
        boolean exists = false;

        try {
            // Counts matching names in sqlite_master, so any row means the table exists. A failed
            // query reports false.
            final String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exists = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Can't find if table " + tableName + " exists.");
        }

        return exists;
    }

    private boolean isColumnName(String value) {
        boolean valid = false;

        for (String column : COLUMNS) {
            if (value.equalsIgnoreCase(column)) {
                valid = true;
                break;
            }
        }

        return valid;
    }

    protected static AlertActions fromCursor(Cursor cursor) {
        AlertActions model = null;

        // Returns null for an empty or unparseable JSON column. For a parsed object, id and
        // localId are replaced from the row's _id and timestamp, so any values stored for them
        // inside the JSON are ignored.
        String alertJson = cursor.getString(cursor.getColumnIndex("alert_actions"));
        if (alertJson != null && !alertJson.isEmpty()) {
            try {
                model = AlertActions.fromJson(alertJson);
                if (model != null) {
                    model.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    model.localId = cursor.getLong(cursor.getColumnIndex("alert_actions_utc"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return model;
    }
}
