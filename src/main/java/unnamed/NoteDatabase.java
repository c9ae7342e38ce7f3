/*
 * Stores notes in one SQLite table, table_notes, and maps each row to a NoteInfo through
 * cursorToNote, which every read method uses on full-column cursors. The constructor records
 * itself in a static field that getInstance returns, so getInstance yields null until an instance
 * has been built. Reads and updateNote run on the calling thread, while addNoteAsync, the delete
 * methods and the place-id lookup run their database work in AsyncTasks. Adding a note ends with a
 * broadcast carrying the row id. A version change rebuilds the table: rows are copied to a temp
 * table, the table is recreated by onCreate, the columns still listed in COLUMNS are copied back,
 * and a background task fills in missing place ids.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.norbetix.idid.NoteInfo;
import com.norbetix.idid.iDidApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NoteDatabase extends SQLiteOpenHelper {
    /**
     * Log tag for the error messages written by the catch blocks below.
     */
    private static final String TAG = NoteDatabase.class.getSimpleName();
    /**
     * Set by the constructor and replaced by each later construction; stays null until the first
     * one.
     */
    private static NoteDatabase instance = null;

    /**
     * Passed to SQLiteOpenHelper; when the stored database has a lower version, opening it calls
     * onUpgrade, which rebuilds table_notes from the current onCreate schema.
     */
    private static final int VERSION = 15;

    // Columns - this array is separate from the table creation statement, because it is also used for dynamic migration.
    // _id is created in the table definition as INTEGER PRIMARY KEY AUTOINCREMENT.
    private static final String[] COLUMNS = { "_id", "note_text", "note_latitude", "note_longitude", "note_address", "note_place_reference",
                    "note_place_id", "note_place_name", "note_audio_file_path", "note_attach_to_names", "note_attach_to_place_types",
                    "note_place_types", "note_when_left_place", "note_auto_play", "note_shared_with", "note_global_id",
                    "note_from", "note_smart", "note_name", "note_raise_before_arrive", "note_day", "note_raise_once", "note_disabled" };

    /**
     * Uses the application instance as context and "database_notes" as the database name, with no
     * cursor factory. Opening the database is deferred to the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public NoteDatabase() {
        super(iDidApplication.getInstance(), "database_notes", null, VERSION);
        instance = this;
    }

    /**
     * Returns the most recently constructed helper, or null when no NoteDatabase has been created
     * yet, so callers that may run first must check for null.
     */
    public static NoteDatabase getInstance() {
        return instance;
    }

    /**
     * Runs when SQLiteOpenHelper finds no database yet, and also directly from onUpgrade after the
     * old table is dropped. The flag columns default to 0, so a row inserted without them reads
     * back as false in cursorToNote, which tests each flag with == 1.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // A failed CREATE is only logged, so the caller carries on as if the table existed. During
        // an upgrade, the following INSERT then throws into onUpgrade's own catch.
        try {
            // The column names are also listed in COLUMNS.
            database.execSQL(   "CREATE TABLE table_notes (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "note_text TEXT, " +                                     // Text
                            "note_latitude REAL, " +                                  // Location
                            "note_longitude REAL, " +                                 // Location
                            "note_address TEXT, " +                                 // Address
                            "note_place_reference TEXT, " +                          // Place reference
                            "note_place_id TEXT, " +                                 // Place id
                            "note_place_name TEXT, " +                               // Place name
                            "note_audio_file_path TEXT, " +                          // Audio
                            "note_attach_to_names INTEGER DEFAULT 0, " +             // AttachToName
                            "note_attach_to_place_types INTEGER DEFAULT 0, " +       // AttachToType
                            "note_place_types TEXT, " +                              // PlaceTypes
                            "note_when_left_place INTEGER DEFAULT 0, " +             // RaiseOnLeave (Leave the Place)
                            "note_auto_play INTEGER DEFAULT 0, " +                   // AutoPlay
                            "note_shared_with TEXT, " +                              // SharedWith
                            "note_global_id TEXT, " +                                // GlobalId
                            "note_from TEXT, " +                                     // From
                            "note_smart INTEGER DEFAULT 0, " +                       // SmartNote
                            "note_name TEXT, " +                                     // Name
                            "note_raise_before_arrive INTEGER DEFAULT 0, " +         // RaiseBeforeArrive
                            "note_day TEXT, " +                                      // Day
                            "note_raise_once INTEGER DEFAULT 0, " +                  // RaiseOnce
                            "note_disabled INTEGER DEFAULT 0" +                      // Disabled
                            ")");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to create table: table_notes");
        }
    }

    /**
     * Copies existing rows into the current schema without a per-version script. Only the columns
     * found both in the old table and in COLUMNS are carried over, and new columns get their
     * defaults.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            // Equal versions leave the table untouched.
            if (oldVersion == newVersion)
                return;

            // With no table_notes there is nothing to migrate, and the method returns before any
            // migration step.
            if (!tableExists(database, "table_notes"))
                return;


            /* Create a list of columns to migrate */
            // Query the existing table and keep only the columns that are also part of the current schema,
            // then join that list into a comma separated string.
            List<String> columnsToMigrate = new ArrayList<String>();

            Cursor cursor = database.rawQuery("PRAGMA table_info(table_notes)", null);
            if (cursor != null)
            {
                // PRAGMA table_info returns a Cursor with the following columns:
                // 0 => cid = column id
                // 1 => name = column name
                // 2 => type = column type (e.g. TEXT)
                // 3 => notnull = true/false
                // 4 => dflt_value = default value

                while (cursor.moveToNext())
                {
                        String colName = cursor.getString(1);
                        // Filtering through COLUMNS drops old columns that the current schema no
                        // longer has. Their data are lost when the temp table is dropped.
                        if (isNoteColumn(colName))
                            columnsToMigrate.add(colName);
                }
                cursor.close();
            }

            // Joins the names with commas. For example, _id, note_text and note_latitude become
            // "_id,note_text,note_latitude".
            StringBuilder columnsToMigrateBuilder = new StringBuilder();
            int i = 0;
            for (String colName : columnsToMigrate)
            {
                columnsToMigrateBuilder.append(colName);
                // The counter i skips the comma after the last name; with three names, commas
                // follow only positions 0 and 1.
                if (i < columnsToMigrate.size() - 1)
                    columnsToMigrateBuilder.append(",");
                i++;
            }

            String columnList = columnsToMigrateBuilder.toString();

            /* Do actual database migration */

            // Migrate old data to temp table
            database.execSQL("DROP TABLE IF EXISTS table_notes_temp");
            // CREATE TABLE ... AS SELECT copies the rows and column names but not the PRIMARY KEY
            // or AUTOINCREMENT definitions. Copying _id back explicitly is what keeps the note ids
            // unchanged.
            database.execSQL("CREATE TABLE table_notes_temp AS SELECT * FROM table_notes");

            // Drop the old table
            database.execSQL("DROP TABLE IF EXISTS table_notes");

            // Create a new update table (done by onCreate())
            onCreate(database);

            // Migrate old data to updated table
            database.execSQL("INSERT INTO table_notes(" + columnList + ") SELECT " + columnList + " FROM table_notes_temp");

            // Reached only when every earlier step succeeded. If a step throws, the temp table can
            // remain, and the DROP IF EXISTS at the start of the next migration clears it.
            database.execSQL("DROP TABLE IF EXISTS table_notes_temp");

            // Starts the background place-id lookup. Its queries run on another thread, not as
            // part of these migration statements.
            fixMissingPlaceIds();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to migrate database from " + oldVersion + " to " + newVersion);
        }
    }

    /**
     * Returns notes inside a small box around the location whose two raise flags equal the
     * arguments exactly. The result is null for a null location, for zero matches or on any
     * exception, and a non-empty list otherwise, so callers test for null rather than for
     * emptiness.
     */
    public List<NoteInfo> getNotesNear(Location location, boolean raiseOnLeave, boolean raiseBeforeArrive) {
        List<NoteInfo> notes = null;
        if (location == null) return notes;

        try {
            // Coordinate conditions we need to fulfill
            StringBuilder gpsConditionBuilder = new StringBuilder();

            // The six placeholders appear in the order lat min, lat max, lon min, lon max, leave
            // flag, before-arrive flag. queryParams below must follow that same order.
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_latitude");
            gpsConditionBuilder.append(" > ?");
            gpsConditionBuilder.append(")");

            gpsConditionBuilder.append(" AND ");
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_latitude");
            gpsConditionBuilder.append(" < ?");
            gpsConditionBuilder.append(")");

            gpsConditionBuilder.append(" AND ");
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_longitude");
            gpsConditionBuilder.append(" > ?");
            gpsConditionBuilder.append(")");

            gpsConditionBuilder.append(" AND ");
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_longitude");
            gpsConditionBuilder.append(" < ?");
            gpsConditionBuilder.append(")");

            gpsConditionBuilder.append(" AND ");
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_when_left_place");
            gpsConditionBuilder.append(" = ?");
            gpsConditionBuilder.append(")");

            gpsConditionBuilder.append(" AND ");
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_raise_before_arrive");
            gpsConditionBuilder.append(" = ?");
            gpsConditionBuilder.append(")");


            // Coordinate bounding box
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // The half-width of 0.002 degrees is applied to both axes, so the box is a square in
            // degrees. Since a degree of longitude shrinks away from the equator, the east–west
            // extent in metres narrows with latitude.
            double radius = 0.002d;

            // Example: latitude 48.1 and longitude 11.5 give the ranges 48.098–48.102 and
            // 11.498–11.502. The comparisons are strict, so a note exactly on an edge is not
            // returned.
            double lessLatitude = latitude - radius;
            double greaterLatitude = latitude + radius;
            double lessLongitude = longitude - radius;
            double greaterLongitude = longitude + radius;

            // The bounds are bound as text and compared against REAL columns, where SQLite's
            // numeric affinity converts them. The flags are "1" or "0" because booleans are stored
            // as 1 or 0 by ContentValues.
            String[] queryParams = { Double.toString(lessLatitude), Double.toString(greaterLatitude),
                                     Double.toString(lessLongitude), Double.toString(greaterLongitude),
                                     raiseOnLeave ? "1" : "0",
                                     raiseBeforeArrive ? "1" : "0" };

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_notes");

            // A null projection returns every column, which cursorToNote needs because it looks up
            // each column by name.
            Cursor cursor = queryBuilder.query(getReadableDatabase(), null, gpsConditionBuilder.toString(), queryParams, null, null, null);
            if (cursor != null) {
                // Creating the list only after a non-zero count is what makes the no-match result
                // null rather than an empty list.
                if (cursor.getCount() > 0) {
                    notes = new ArrayList<NoteInfo>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        NoteInfo note = cursorToNote(cursor);
                        notes.add(note);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notes;
    }

    /**
     * Selects notes whose latitude and longitude are both stored as exactly 0.0 and whose two
     * raise flags equal the arguments. Like getNotesNear, it returns null for no match or on
     * failure, and never an empty list.
     */
    public List<NoteInfo> getNotesWithFlags(boolean raiseOnLeave, boolean raiseBeforeArrive)
    {
        List<NoteInfo> notes = null;
        try {
            // Coordinate conditions we need to fulfill
            StringBuilder gpsConditionBuilder = new StringBuilder();

            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_latitude");
            gpsConditionBuilder.append(" = ?");
            gpsConditionBuilder.append(")");

            gpsConditionBuilder.append(" AND ");
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_longitude");
            gpsConditionBuilder.append(" = ?");
            gpsConditionBuilder.append(")");

            gpsConditionBuilder.append(" AND ");
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_when_left_place");
            gpsConditionBuilder.append(" = ?");
            gpsConditionBuilder.append(")");

            gpsConditionBuilder.append(" AND ");
            gpsConditionBuilder.append("(");
            gpsConditionBuilder.append("note_raise_before_arrive");
            gpsConditionBuilder.append(" = ?");
            gpsConditionBuilder.append(")");

            // Example: a note stored at 0.0/0.0 matches, while one at 0.0001/0.0 does not, because
            // the test is equality.
            double latitude = 0.0d;
            double longitude = 0.0d;


            String[] queryParams = { Double.toString(latitude), Double.toString(longitude), raiseOnLeave ? "1" : "0", raiseBeforeArrive ? "1" : "0" };

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_notes");
            Cursor cursor = queryBuilder.query(getReadableDatabase(), null, gpsConditionBuilder.toString(), queryParams, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    notes = new ArrayList<NoteInfo>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        NoteInfo note = cursorToNote(cursor);
                        notes.add(note);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notes;
    }

    /**
     * Checks only for a row with the note's global id. A null or empty global id, or a query
     * failure, yields false, so such notes are treated as not stored by updateNote and
     * addNoteAsync.
     */
    protected boolean existsInDatabase(NoteInfo note) {
        boolean exists = false;
        if (note == null || note.getGlobalId() == null || note.getGlobalId().isEmpty())
            return exists;

        try {
            // Only the row count matters, so the projection is limited to _id.
            String[] projection = { "_id" };
            String selection = "note_global_id = ?";
            String[] selectionArgs = { note.getGlobalId() };
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_notes");
            Cursor cursor = queryBuilder.query(getReadableDatabase(), projection, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                exists = (cursor.getCount() > 0);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * _id is the primary key, so at most one row can match. The result is null when the id is
     * absent or the query throws.
     */
    public NoteInfo getNoteById(long id) {
        NoteInfo note = null;
        try {
            String selection = "_id = ?";
            String[] selectionArgs = { Long.toString(id) };
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_notes");
            Cursor cursor = queryBuilder.query(getReadableDatabase(), null, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    note = cursorToNote(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return note;
    }

    /**
     * Several notes can share a place id. Only the first row is returned, and without an ORDER BY
     * the choice among them is not specified. Null or empty input returns null without querying.
     */
    public NoteInfo getNoteByPlaceId(String placeId)
    {
        if (placeId == null || placeId.isEmpty())
            return null;

        NoteInfo result = null;

        try {
            String selection = "note_place_id = ?";
            String[] selectionArgs = { placeId };
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_notes");
            Cursor cursor = queryBuilder.query(getReadableDatabase(), null, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursorToNote(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Matches note_place_name by exact equality and requires note_attach_to_names = 1 plus both
     * raise flags. Unlike getNotesNear, zero matches give an empty collection, and null comes back
     * only for empty input or an exception before the cursor is read.
     */
    public Collection<NoteInfo> getNotesByPlaceName(String placeName, boolean raiseOnLeave, boolean raiseBeforeArrive) {
        Collection<NoteInfo> notes = null;
        if (placeName == null || placeName.isEmpty())
            return notes;

        try {
            StringBuilder queryStringBuilder = new StringBuilder();

            // Place name
            queryStringBuilder.append("(");
            queryStringBuilder.append("note_place_name");
            queryStringBuilder.append(" = ?");
            queryStringBuilder.append(")");

            queryStringBuilder.append(" AND ");
            queryStringBuilder.append("(");
            queryStringBuilder.append("note_attach_to_names");
            queryStringBuilder.append(" = ?");
            queryStringBuilder.append(")");

            queryStringBuilder.append(" AND ");
            queryStringBuilder.append("(");
            queryStringBuilder.append("note_when_left_place");
            queryStringBuilder.append(" = ?");
            queryStringBuilder.append(")");

            queryStringBuilder.append(" AND ");
            queryStringBuilder.append("(");
            queryStringBuilder.append("note_raise_before_arrive");
            queryStringBuilder.append(" = ?");
            queryStringBuilder.append(")");

            // The values are given in the order of the placeholders: name, attach flag 1, leave
            // flag, before-arrive flag.
            String[] queryParams = { placeName, Integer.toString(1), raiseOnLeave ? "1" : "0", raiseBeforeArrive ? "1" : "0"};

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("table_notes");

            Cursor cursor = queryBuilder.query(getReadableDatabase(), null, queryStringBuilder.toString(), queryParams, null, null, null);
            if (cursor != null) {
                notes = new ArrayList<NoteInfo>(cursor.getCount());
                while (cursor.moveToNext()) {
                    NoteInfo note = cursorToNote(cursor);
                    notes.add(note);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notes;
    }

    /**
     * Collects smart notes attached to any of the given place types.
     */
    public Collection<NoteInfo> getNotesByPlaceTypes(Collection<String> placeTypes, boolean raiseOnLeave, boolean raiseBeforeArrive) {
        return queryNotesByPlaceTypes(placeTypes, raiseOnLeave, raiseBeforeArrive, true);
    }

    /**
     * Collects notes that are not smart and are attached to any of the given place types.
     */
    public Collection<NoteInfo> getNonSmartNotesByPlaceTypes(Collection<String> placeTypes, boolean raiseOnLeave, boolean raiseBeforeArrive)
    {
        return queryNotesByPlaceTypes(placeTypes, raiseOnLeave, raiseBeforeArrive, false);
    }


    /**
     * Runs one query per place type and merges the rows. A duplicate is skipped only when
     * NoteInfo's equals finds it already in the list. Empty or null input gives null. If an
     * exception stops the loop, the types already processed stay in the result.
     */
    private Collection<NoteInfo> queryNotesByPlaceTypes(Collection<String> placeTypes, boolean raiseOnLeave, boolean raiseBeforeArrive, boolean isSmart)
    {
        Collection<NoteInfo> notes = null;
        if (placeTypes == null || placeTypes.isEmpty())
            return notes;

        notes = new ArrayList<NoteInfo>();

        try {
            // For every placeType retrieve corresponding notes (based on flags)

            for (String placeType : placeTypes) {

                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append("(");
                queryBuilder.append("note_place_types");
                // note_place_types holds a colon-joined list, and the pattern %type% matches it as
                // a substring. A type string can therefore also match a longer stored type that
                // contains it, and % or _ inside the type act as wildcards.
                queryBuilder.append(" LIKE ?");
                queryBuilder.append(")");

                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                queryBuilder.append("note_attach_to_place_types");
                queryBuilder.append(" = ?");
                queryBuilder.append(")");

                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                queryBuilder.append("note_when_left_place");
                queryBuilder.append(" = ?");
                queryBuilder.append(")");

                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                queryBuilder.append("note_raise_before_arrive");
                queryBuilder.append(" = ?");
                queryBuilder.append(")");

                // Only the smart variant adds an SQL filter on note_smart. The variant that is not
                // smart filters in Java at the contains check below.
                if (isSmart)
                {
                    queryBuilder.append(" AND ");
                    queryBuilder.append("(");
                    queryBuilder.append("note_smart");
                    queryBuilder.append(" = ?");
                    queryBuilder.append(")");
                }

                String[] queryParams;
                if (isSmart)
                {
                    // Five values for the smart query and four below, matching the number of
                    // placeholders appended above.
                    queryParams = new String[] { "%" + placeType + "%", Integer.toString(1), raiseOnLeave ? "1" : "0", raiseBeforeArrive ? "1" : "0", Integer.toString(1)};
                } else {
                    queryParams = new String[] { "%" + placeType + "%", Integer.toString(1), raiseOnLeave ? "1" : "0", raiseBeforeArrive ? "1" : "0"};
                }
                

                SQLiteQueryBuilder sqlQueryBuilder = new SQLiteQueryBuilder();
                sqlQueryBuilder.setTables("table_notes");

                Cursor cursor = sqlQueryBuilder.query(getReadableDatabase(), null, queryBuilder.toString(), queryParams, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        NoteInfo note = cursorToNote(cursor);
                        // For isSmart false, this check is the only thing keeping smart notes out.
                        // For isSmart true, it agrees with the SQL filter.
                        if (note.isSmartNote() == isSmart && !notes.contains(note))
                            notes.add(note);
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notes;
    }

    /**
     * Returns every note that is not smart and whose before-arrive flag equals the argument, with
     * no location or place condition. A cursor with no rows gives an empty collection, and null
     * comes only from an exception.
     */
    public Collection<NoteInfo> getNotesRaiseBeforeArrive(boolean raiseBeforeArrive) {
        Collection<NoteInfo> notes = null;

        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("(");
            queryBuilder.append("note_raise_before_arrive");
            queryBuilder.append(" = ?");
            queryBuilder.append(")");

            queryBuilder.append(" AND ");
            queryBuilder.append("(");
            queryBuilder.append("note_smart");
            queryBuilder.append(" = ?");
            queryBuilder.append(")");

            String[] queryParams = { raiseBeforeArrive ? "1" : "0", Integer.toString(0) };

            SQLiteQueryBuilder sqlQueryBuilder = new SQLiteQueryBuilder();
            sqlQueryBuilder.setTables("table_notes");

            Cursor cursor = sqlQueryBuilder.query(getReadableDatabase(), null, queryBuilder.toString(), queryParams, null, null, null);
            if (cursor != null) {
                notes = new ArrayList<NoteInfo>(cursor.getCount());
                while (cursor.moveToNext()) {
                    NoteInfo note = cursorToNote(cursor);
                    notes.add(note);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notes;
    }

    /**
     * sortOrder is inserted as raw ORDER BY text, such as "note_name DESC"; null or empty falls
     * back to place name ascending. There is no try/catch, so query errors reach the caller.
     */
    public List<NoteInfo> getNotesSortedBy(String sortOrder)
    {
        List<NoteInfo> result = null;

        Cursor cursor = queryNotes(sortOrder);
        if (cursor != null) {
            result = new ArrayList<NoteInfo>(cursor.getCount());
            while (cursor.moveToNext()) {
                NoteInfo note = cursorToNote(cursor);
                result.add(note);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Writes every field back onto the row with the same global id. It does nothing for a note
     * with no text or with no stored global id. getLocation must not be null, because its latitude
     * is read outside the try block.
     */
    public void updateNote(NoteInfo note) {
        if (note == null || note.getText() == null || note.getText().isEmpty())
            return;

        if (!existsInDatabase(note))
            return;

        ContentValues values = new ContentValues();
        values.put("note_text", note.getText());
        values.put("note_address", note.getAddress());
        Location location = note.getLocation();
        values.put("note_latitude", location.getLatitude());
        values.put("note_longitude", location.getLongitude());
        values.put("note_place_name", note.getPlaceName());
        values.put("note_place_reference", note.getPlaceReference());
        values.put("note_place_id", note.getPlaceId());
        values.put("note_audio_file_path", note.getAudioFilePath());
        values.put("note_attach_to_names", note.getAttachNoteToNames());
        values.put("note_attach_to_place_types", note.getAttachNoteToTypes());

        // Place types and sharing lists are flattened to single strings here and split again in
        // cursorToNote. The join and split helpers must stay inverse, and the place-type LIKE
        // search relies on this stored form.
        values.put("note_place_types", IdidHelper.joinColonList(note.getPlaceTypes()));
        values.put("note_when_left_place", note.getRaiseOnLeave());
        values.put("note_auto_play", note.getAutoPlay());
        values.put("note_shared_with", IdidHelper.joinCommaList(note.getSharedWith(), false));
        values.put("note_global_id", note.getGlobalId());
        values.put("note_from", note.getFrom());
        // Boolean values are stored as 1 or 0, matching the == 1 reads in cursorToNote and the
        // "1"/"0" query arguments.
        values.put("note_smart", note.isSmartNote());
        values.put("note_name", note.getName());
        values.put("note_raise_before_arrive", note.getRaiseBeforeArrive());
        values.put("note_day", note.getDay());
        values.put("note_raise_once", note.isRaiseOnce());
        values.put("note_disabled", note.isDisabled());

        try {
            String whereClause = "note_global_id = ?";
            String[] whereArgs = { note.getGlobalId() };
            // The row is chosen by global id, so every row sharing that id is overwritten, while
            // _id is left unchanged.
            getWritableDatabase().update("table_notes", values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once. The insert or update runs on a background thread, and the resulting
     * broadcast is sent from onPostExecute. A note without text is ignored.
     */
    public void addNoteAsync(final NoteInfo note) {
        if (note == null || note.getText() == null || note.getText().isEmpty())
            return;

        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                // Runs off the main thread because it opens the writable database and writes a
                // row.
                return buildNoteIntent(params);
            }

            @Override
            protected void onPostExecute(Intent intent) {
                sendNoteBroadcast(intent);
            }

            // Builds the same column values as updateNote, then either inserts a new row or
            // updates the existing one, and records the row id in the returned intent.
            protected Intent buildNoteIntent(Void... params) {
                ContentValues values = new ContentValues();
                values.put("note_text", note.getText());
                values.put("note_address", note.getAddress());
                Location location = note.getLocation();
                values.put("note_latitude", location.getLatitude());
                values.put("note_longitude", location.getLongitude());
                values.put("note_place_name", note.getPlaceName());
                values.put("note_place_reference", note.getPlaceReference());
                values.put("note_place_id", note.getPlaceId());
                values.put("note_audio_file_path", note.getAudioFilePath());
                values.put("note_attach_to_names", note.getAttachNoteToNames());
                values.put("note_attach_to_place_types", note.getAttachNoteToTypes());

                values.put("note_place_types", IdidHelper.joinColonList(note.getPlaceTypes()));
                values.put("note_when_left_place", note.getRaiseOnLeave());
                values.put("note_auto_play", note.getAutoPlay());
                values.put("note_shared_with", IdidHelper.joinCommaList(note.getSharedWith(), false));
                values.put("note_global_id", note.getGlobalId());
                values.put("note_from", note.getFrom());
                values.put("note_smart", note.isSmartNote());
                values.put("note_name", note.getName());
                values.put("note_raise_before_arrive", note.getRaiseBeforeArrive());
                values.put("note_day", note.getDay());
                values.put("note_raise_once", note.isRaiseOnce());
                values.put("note_disabled", note.isDisabled());

                // The intent is returned even when the write throws, in which case it is broadcast
                // without the id and new-note extras.
                Intent addedIntent = new Intent("15.com.norbetix.idid.action.place.note.added");

                try {
                    // Id -1 marks a note never stored, and the short-circuit skips the lookup. A
                    // stored note without a global id also fails existsInDatabase and is inserted
                    // as a new row.
                    if (note.getId() == -1 || !existsInDatabase(note)) {
                        // SQLiteDatabase.insert returns the new row id, or -1 when the insert
                        // fails, and that value goes into the intent as is.
                        long noteId = getWritableDatabase().insert("table_notes", null, values);

                        addedIntent.putExtra("keyPlaceNotesAddedNoteId", noteId);
                        addedIntent.putExtra("keyNewPlaceNotesAdded", true);
                    } else {
                        // Adding _id keeps the matched row's id equal to the note's id. The match
                        // itself is by global id.
                        values.put("_id", note.getId());
                        String whereClause = "note_global_id = ?";
                        String[] whereArgs = {note.getGlobalId()};
                        getWritableDatabase().update("table_notes", values, whereClause, whereArgs);

                        addedIntent.putExtra("keyPlaceNotesAddedNoteId", note.getId());
                        addedIntent.putExtra("keyNewPlaceNotesAdded", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Unable to add note: " + note.getText());
                }

                return addedIntent;
            }

            // Sent through the application context, so receivers learn the row id and whether a
            // new row was created.
            protected void sendNoteBroadcast(Intent addedIntent) {
                super.onPostExecute(addedIntent);

                iDidApplication.getInstance().sendBroadcast(addedIntent);
            }

        }.execute();
    }


    // DB entity to object mapper
    protected static NoteInfo cursorToNote(Cursor cursor) {
        // The cursor must sit on a row and expose every column read here, which is why callers
        // query with a null projection or with COLUMNS.
        NoteInfo note = new NoteInfo();
        note.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        note.setText(cursor.getString(cursor.getColumnIndex("note_text")));
        note.setAddress(cursor.getString(cursor.getColumnIndex("note_address")));
        note.setLocation(cursor.getDouble(cursor.getColumnIndex("note_latitude")), cursor.getDouble(cursor.getColumnIndex("note_longitude")));
        note.setPlaceName(cursor.getString(cursor.getColumnIndex("note_place_name")));
        note.setPlaceReference(cursor.getString(cursor.getColumnIndex("note_place_reference")));
        note.setPlaceId(cursor.getString(cursor.getColumnIndex("note_place_id")));
        note.setAudioFilePath(cursor.getString(cursor.getColumnIndex("note_audio_file_path")));

        // Only a stored value of exactly 1 becomes true, so 0 or any other integer reads as false.
        note.setAttachNoteToNames(cursor.getInt(cursor.getColumnIndex("note_attach_to_names")) == 1);
        note.setAttachNoteToTypes(cursor.getInt(cursor.getColumnIndex("note_attach_to_place_types")) == 1);

        note.setPlaceTypes(IdidHelper.splitColonList(cursor.getString(cursor.getColumnIndex("note_place_types"))));
        note.setRaiseOnLeave(cursor.getInt(cursor.getColumnIndex("note_when_left_place")) == 1);
        note.setAutoPlay(cursor.getInt(cursor.getColumnIndex("note_auto_play")) == 1);
        note.setSharedWith(IdidHelper.splitCommaList(cursor.getString(cursor.getColumnIndex("note_shared_with"))));
        note.setGlobalId(cursor.getString(cursor.getColumnIndex("note_global_id")));
        note.setFrom(cursor.getString(cursor.getColumnIndex("note_from")));
        note.setSmartNote(cursor.getInt(cursor.getColumnIndex("note_smart")) == 1);
        note.setName(cursor.getString(cursor.getColumnIndex("note_name")));
        note.setRaiseBeforeArrive(cursor.getInt(cursor.getColumnIndex("note_raise_before_arrive")) == 1);
        note.setDay(cursor.getString(cursor.getColumnIndex("note_day")));

        note.setRaiseOnLeave(cursor.getInt(cursor.getColumnIndex("note_when_left_place")) == 1);
        note.setRaiseOnce(cursor.getInt(cursor.getColumnIndex("note_raise_once")) == 1);
        note.setDisabled(cursor.getInt(cursor.getColumnIndex("note_disabled")) == 1);

        return note;
    }

    /**
     * Deletes the note's audio file at once on the calling thread, then removes the row in the
     * background. The row is found by id when the note has one and by global id otherwise.
     */
    public void deleteNote(NoteInfo note) {
        if (note == null) return;

        if (note.getAudioFilePath() != null && !note.getAudioFilePath().isEmpty()) {
            try {
                File audioFile = new File(note.getAudioFilePath());
                // File.delete reports failure through its boolean result, which is ignored here,
                // so a missing file does not stop the row deletion.
                audioFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An id of -1 means the note was never given a row id, so the global id is the only
        // remaining key.
        if (note.getId() != -1) {
            deleteNoteById(note.getId());
        } else {
            deleteNoteByGlobalId(note.getGlobalId());
        }
    }

    /**
     * Removes every row carrying this global id on a background thread. A failure is only logged.
     */
    protected void deleteNoteByGlobalId(final String noteGlobalId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return deleteNoteInBackground(params);
            }

            protected Void deleteNoteInBackground(Void... params) {
                try {
                    String whereClause = "note_global_id = ?";
                    String[] whereArgs = { noteGlobalId };
                    getWritableDatabase().delete("table_notes", whereClause, whereArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Unable to delete note: " + noteGlobalId);
                }

                return null;
            }
        }.execute();
    }

    /**
     * Removes the single row with this primary key on a background thread. A failure is only
     * logged.
     */
    protected void deleteNoteById(final long noteId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return deleteNoteByIdInBackground(params);
            }

            protected Void deleteNoteByIdInBackground(Void... params) {
                try {
                    String whereClause = "_id = ?";
                    String[] whereArgs = { Long.toString(noteId) };
                    getWritableDatabase().delete("table_notes", whereClause,  whereArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Unable to delete note: " + noteId);
                }

                return null;
            }
        }.execute();
    }

    /**
     * Returns an open cursor over all COLUMNS, which the caller must close. With no sort order
     * given, the rows are ordered by place name ascending.
     */
    protected Cursor queryNotes(String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("table_notes");

        String orderClause = sortOrder;
        if (sortOrder == null || sortOrder.isEmpty()) {
            StringBuilder orderClauseBuilder = new StringBuilder();
            orderClauseBuilder.append("note_place_name");
            orderClauseBuilder.append(" ASC");

            orderClause = orderClauseBuilder.toString();
        }

        // The projection is COLUMNS rather than null, so cursorToNote can find every column it
        // reads.
        return builder.query(getReadableDatabase(), NoteDatabase.COLUMNS, null, null, null, null, orderClause);
    }

    /**
     * Looks the name up in sqlite_master. A query failure is logged and reported as false.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName)
    {
        boolean result = false;

        try {
            // The table name is placed directly into the SQL text, and the only caller passes the
            // constant "table_notes".
            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
            if (cursor != null) {
                if (cursor.getCount() > 0)
                    result = true;
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Can't find if table " + tableName + " exists.");
        }

        return result;
    }

    /**
     * Case-insensitive because SQLite column names are case-insensitive. For example, "NOTE_TEXT"
     * from an old schema still counts as note_text.
     */
    private boolean isNoteColumn(String columnName)
    {
        boolean result = false;

        for (String column : COLUMNS) {
            if (columnName.equalsIgnoreCase(column)) {
                result = true;
                break;
            }
        }

        return result;
    }

    // Looks up the place id for notes that only have a place reference stored.
    private void fixMissingPlaceIds() {
        // Runs on a background thread, reading every note through queryNotes and writing corrected
        // rows back one at a time.
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                return fixInBackground(params);
            }

            protected Void fixInBackground(Void... params) {
                Cursor cursor = queryNotes(null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        NoteInfo note = cursorToNote(cursor);
                        // Only notes with an empty place id but a non-empty place reference are
                        // looked up. Notes that already have an id are never touched.
                        if ((note.getPlaceId() == null || note.getPlaceId().isEmpty()) && note.getPlaceReference() != null && !note.getPlaceReference().isEmpty()) {
                            // One blocking lookup is made per qualifying note, all on this
                            // background thread.
                            Venue venue = PlaceFinder.findPlaceByReference(note.getPlaceReference());
                            // A null result or an empty id leaves the row unchanged, so it
                            // qualifies again on the next run.
                            if (venue != null && venue.id != null && !venue.id.isEmpty()) {
                                note.setPlaceId(venue.id);

                                ContentValues values = new ContentValues();
                                values.put("note_place_id", note.getPlaceId());
                                String whereClause = "_id = ?";
                                String[] whereArgs = { Long.toString(note.getId()) };
                                // Only note_place_id is written, and the row is keyed by _id, so
                                // the other fields of the note stay as they were.
                                getWritableDatabase().update("table_notes", values, whereClause, whereArgs);
                            }
                        }
                    }
                    // Closed only after the loop; any exception inside the loop is not caught here
                    // and ends the task.
                    cursor.close();
                }

                return null;
            }
        }.execute();
    }
}
