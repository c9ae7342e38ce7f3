/*
 * Shows a searchable list of saved places and returns the id of the tapped place to the activity
 * that launched it. onResume starts loader 0. The search and clear buttons set the selection
 * fields and restart the loader, and onCreateLoader reads those fields, so a filter takes effect
 * at the next load. onLoadFinished passes the cursor to showPlaces. showPlaces swaps it into the
 * adapter, reveals the list and sets the item click, which returns RESULT_OK with the place id and
 * the tag from the launching intent. PlaceRowBinder fills each row through bindName and
 * bindAddress.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import unnamed.Venue;
import unnamed.PlaceDatabase;

/**
 * Activity for selecting place.
 */
public class SelectPlaceActivity extends Activity implements LoaderManager.LoaderCallbacks {
    /*
    * Log tag name.
    */
    protected static final String logTag = ListMyPlacesActivity.class.getSimpleName();

    /**
     * The two arrays pair by index: place_name binds to textPlaceName and place_address to
     * textPlaceAddress, and PlaceRowBinder then receives exactly these two views.
     */
    private static final String[] projectionColumns = new String[] {"place_name", "place_address"};
    private static final int[] viewIds = new int[] {R.id.textPlaceName, R.id.textPlaceAddress};

    /**
     * UI list view for showing places list.
     */
    private ListView listView = null;

    /**
     * Adapter for the list.
     */
    private SimpleCursorAdapter adapter = null;

    /**
     * WHERE clause for the next CursorLoader; null means no filter, so every place the provider
     * returns is listed.
     */
    private String selection = null;

    /**
     * Values for the two ? placeholders in selection; both fields are always set together or
     * cleared together.
     */
    private String[] selectionArgs = null;

    /**
     * The callbacks use raw types, so the result arrives as Object and is cast to Cursor before it
     * is handed to showPlaces.
     */
    @Override
    public void onLoadFinished(Loader loader, Object cursor) { showPlaces(loader, (Cursor) cursor); }

    /*
    * Lifecycle method. (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
        Keep the soft keyboard hidden.
         */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /*
         * Get extra parameters from intent.
         * Place tag parameter
         */
        selectPlaceTag = getIntent().getStringExtra("keySelectPlaceTag");

        /*
         * Load the view.
         */
        setContentView(R.layout.my_places_list);

        Button search = (Button) findViewById(R.id.buttonSearch);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText)findViewById(R.id.editTextSearch);
                // Example: typing park gives selection "(place_name LIKE ?) OR (place_address LIKE
                // ?)" with both args "%park%", which matches the text anywhere in the name or the
                // address; the text is bound as an argument, not joined into the clause.
                if (!editText.getText().toString().isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("(").append("place_name").append(" LIKE ?) OR (");
                    stringBuilder.append("place_address").append(" LIKE ?)");
                    String likeTerm = "%" + editText.getText().toString() + "%";
                    selection = stringBuilder.toString();
                    selectionArgs = new String[]{likeTerm, likeTerm};
                    // restartLoader rather than initLoader, because an existing loader 0 would
                    // keep its old query; onCreateLoader runs again and reads the new fields.
                    getLoaderManager().restartLoader(0, null, SelectPlaceActivity.this);
                } else {
                    // Empty search text removes the filter, so the full list reloads.
                    selection = null;
                    selectionArgs = null;
                    getLoaderManager().restartLoader(0, null, SelectPlaceActivity.this);
                }
            }
        });

        Button clear = (Button) findViewById(R.id.buttonClear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.editTextSearch)).setText("");
                // Same effect as searching with empty text: the field, the filter and the loaded
                // list are all reset.
                selection = null;
                selectionArgs = null;
                getLoaderManager().restartLoader(0, null, SelectPlaceActivity.this);
            }
        });

        /*
        Initialize list view.
         */
        listView = (ListView) findViewById(R.id.listPlaces);
        // Kept hidden until the first load finishes; showPlaces makes it visible.
        listView.setVisibility(View.INVISIBLE);

        // The adapter starts with no cursor and gets one through swapCursor. Flags 0 turn off the
        // adapter's own requery, so reloads come only from the loader.
        adapter = new SimpleCursorAdapter(this, R.layout.select_place_row, null, projectionColumns, viewIds, 0);
        adapter.setViewBinder(new PlaceRowBinder());
        listView.setAdapter(adapter);

        // Checked once at creation; the dialog only informs the user, and dismissing it leaves the
        // activity open on an empty list.
        if (PlaceDatabase.getInstance().getPlaceCount() == 0) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_menu_home_amber)
                    .setTitle(R.string.titleMyPlaces)
                    .setMessage(R.string.errorNoPlacesToSelect)
                    .setPositiveButton(R.string.actionOkay, null)
                    .create()
                    .show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns all columns, so PlaceDatabase.fromCursor can read the whole
        // row; a null sort order leaves the order to the provider.
        CursorLoader cursorLoader = new CursorLoader(this, MyPlacesContentProvider.CONTENT_URI, null, selection, selectionArgs, null);
        return cursorLoader;
    }

    /**
     * Shows the loaded place list and returns the selected place.
     */
    public void showPlaces(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor; the loader owns its cursors and closes
        // them itself.
        adapter.swapCursor(cursor);
        listView.setVisibility(View.VISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // With a cursor adapter, the item is the shared
                                                // cursor moved to the clicked row, so fromCursor
                                                // reads that row.
                                                Cursor selectedItem = (Cursor) parent.getItemAtPosition(position);
                                                if (selectedItem != null && selectedItem.getCount() > 0) {
                                                    Venue selectedPlace = PlaceDatabase.fromCursor(selectedItem);
                                                    Intent result = new Intent();
                                                    result.putExtra("keyPlaceId", selectedPlace.id);
                                                    // The tag received in the launching intent is
                                                    // returned unchanged next to the place id.
                                                    result.putExtra("keySelectPlaceTag", selectPlaceTag);
                                                    setResult(RESULT_OK, result);
                                                    finish();
                                                }
                                            }
                                        });
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    /**
     * initLoader creates loader 0 only the first time; on later resumes it reuses the existing
     * loader and its current filter.
     */
    @Override
    protected void onResume() {
        //Refresh list
        getLoaderManager().initLoader(0, null, this);
        super.onResume();
    }

    private String selectPlaceTag = null;

    class PlaceRowBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // A full Venue is built for every bound view, which means twice per row.
            Venue place = PlaceDatabase.fromCursor(cursor);

            //UserName and Name
            if (view.getId() == R.id.textPlaceName) {
                bindName((TextView) view, place);
            }

            //Address
            if (view.getId() == R.id.textPlaceAddress) {
                bindAddress((TextView) view, place);
            }

            // Returning true for every column stops the adapter's default text binding, so both
            // views are set only here.
            return true;
        }
    }

    private void bindName(TextView view, Venue place) {
        // Example: userName "" and name "Home" shows Home; a non-empty userName wins, and if both
        // are null the text is empty.
        view.setText((place.userName != null && !place.userName.isEmpty()) ? place.userName : (place.name != null ? place.name : ""));
        view.setVisibility(View.VISIBLE);
    }

    private void bindAddress(TextView view, Venue place) {
        // An empty or null address collapses the view with GONE, so the row shrinks to the name
        // alone.
        if (place.address != null && !place.address.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            view.setText(place.getAddress());
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
