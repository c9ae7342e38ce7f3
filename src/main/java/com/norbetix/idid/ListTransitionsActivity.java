/*
 * Shows transition rules from ActionableTransitionsContentProvider in a list, using a CursorLoader
 * that is restarted on each resume. A SimpleCursorAdapter with TransitionViewBinder fills two text
 * views per row, one for the start place and one for the end place. Each place is looked up in
 * PlaceDatabase by a key taken from the rule's action. When the place is missing locally,
 * loadPlaceName fetches it from PlaceFinder in the background. Tapping a row rebuilds its rule
 * from the cursor and opens TransitionActionsActivity with the rule id. Rules with no action are
 * deleted while their row is being bound.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import unnamed.IdidHelper;
import unnamed.Venue;
import unnamed.PlaceFinder;
import unnamed.PlaceDatabase;
import unnamed.TransitionRule;
import unnamed.TransitionRuleStore;

public class ListTransitionsActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = ListTransitionsActivity.class.getSimpleName();
	
	/**
	 * Names _id twice so the adapter calls the binder once for each of the two target views. The
	 * column value itself is ignored, because the binder rebuilds the whole rule from the cursor
	 * row.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
		"_id"
	};
	/**
	 * Paired by position with PROJECTION: the first entry is the start place view, the second the
	 * end place view.
	 */
	private static final int[] PLACE_VIEW_IDS = new int[] {
		R.id.textStartPlaceName, 
		R.id.textEndPlaceName
	};
	
	private ListView transitionList = null;
	private SimpleCursorAdapter adapter = null;
	private TextView tipView = null;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		onCursorLoaded(loader, cursor);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.my_transitions_list);
		tipView = (TextView) findViewById(R.id.textTipTransitions);

		transitionList = (ListView) findViewById(R.id.listTransitions);
		// Kept invisible until the first cursor arrives, so an empty list is not shown before
		// loading finishes.
		transitionList.setVisibility(View.INVISIBLE);
		
		int cursorLayout = R.layout.brief_transition_row_content;
		// Starts with no cursor and flags 0. Data is supplied only through swapCursor when the
		// loader finishes.
		adapter = new SimpleCursorAdapter(this, cursorLayout, null, PROJECTION, PLACE_VIEW_IDS, 0);
        adapter.setViewBinder(new TransitionViewBinder());
		transitionList.setAdapter(adapter);
		
		// Checked against the store directly at creation, so the empty dialog can appear before
		// the loader has delivered anything.
		if ( TransitionRuleStore.getInstance().count() == 0 ) {
			tipView.setVisibility(View.VISIBLE);
			showNoTransitionsDialog();
		} else {
			tipView.setVisibility(View.GONE);
		}
    }	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri transitionsUri = ActionableTransitionsContentProvider.CONTENT_URI;
		// Null projection, selection and sort order: all columns, in the provider's default order.
		return new CursorLoader(this, transitionsUri, null, null, null, null);
	}
	
	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor; the loader owns it.
		adapter.swapCursor(cursor);
		// The tip is shown when the cursor is null or has no rows, and hidden otherwise.
		tipView.setVisibility(cursor != null && cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
		
		transitionList.setVisibility(View.VISIBLE);
		// Reassigned on every load, replacing the previous listener.
		transitionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// getItemAtPosition returns the adapter's cursor already moved to the tapped row.
				Cursor cursor = (Cursor) adapter.getItemAtPosition(position);

				if ( cursor != null && cursor.getCount() > 0 ) {
					TransitionRule transitionRule = TransitionRuleStore.fromCursor(cursor);
					
					// A row with no action shows the empty-transitions dialog instead of opening
					// the actions screen.
					if ( transitionRule.action == null ) {
						tipView.setVisibility(View.VISIBLE);
						showNoTransitionsDialog();
					} else {
						tipView.setVisibility(View.GONE);
						ListTransitionsActivity.this.openTransitionActions(transitionRule);
					}
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarting loader 0 on every resume discards the old query and reloads, so rules changed
		// elsewhere are shown on return.
		getLoaderManager().restartLoader(0, null, this);
	}
		
	class TransitionViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Runs twice per row, once per view, and each call rebuilds the rule from the cursor's
			// current row.
			TransitionRule transitionRule = TransitionRuleStore.fromCursor(cursor);
			// Clearing the tag stops a place lookup started for an earlier binding of this
			// recycled view from overwriting it. showPlaceName only writes when the tag still
			// equals its key.
			view.setTag(null);
			if ( transitionRule.action == null ) {
				// Transitions without places are dropped from the store
				TransitionRuleStore.getInstance().deleteById(transitionRule.id);
				((TextView) view).setText(getString(R.string.textNoPlaceName));
			} else {
				if ( view.getId() == R.id.textStartPlaceName  ) {
					bindStartPlace((TextView) view, transitionRule);
				} else if ( view.getId() == R.id.textEndPlaceName ) {
					bindEndPlace((TextView) view, transitionRule);
				} 
			}
			
			// Returning true tells the adapter the view is already bound, so it does not write the
			// raw _id text itself.
			return true;
		}
	}
	
	private void bindStartPlace(TextView view, TransitionRule transitionRule) {
		if ( transitionRule.action == null ) {
			view.setText(getString(R.string.textNoPlaceName));
		} else {
			// The start place key is action.name, while bindEndPlace uses action.description. The
			// user's own name for the place wins when it is non-empty; otherwise the venue name is
			// used.
			Venue startPlace = PlaceDatabase.getInstance().getPlaceByKey(transitionRule.action.name);
			if ( startPlace != null ) {
				view.setText(startPlace.userName!=null && !startPlace.userName.isEmpty() ? startPlace.userName : startPlace.name);
			} else {
				// Not found locally, so the placeholder is shown now and the name is filled in
				// later from PlaceFinder.
				loadPlaceName(view, transitionRule.action.name);
			}
		}		
	}
	
	private void bindEndPlace(TextView view, TransitionRule transitionRule) {
		if ( transitionRule.action == null ) {
			view.setText(getString(R.string.textNoPlaceName));
		} else {
			Venue endPlace = PlaceDatabase.getInstance().getPlaceByKey(transitionRule.action.description);
			if ( endPlace != null ) {
				view.setText(endPlace.userName!=null && !endPlace.userName.isEmpty() ? endPlace.userName : endPlace.name);
			} else {
				loadPlaceName(view, transitionRule.action.description);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.transitions, menu);
        
        return super.onCreateOptionsMenu(menu);
	}
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean wasHandled = true;
    	
    	switch ( item.getItemId() ) {
    		case R.id.item_add_new:
    			IdidHelper.openMyPlaces(ListTransitionsActivity.this);
    			break;    		
    		default:
    			wasHandled = false;
				break;
    	}
		
    	return wasHandled;
    }

	private void openTransitionActions(TransitionRule transitionRule) {
		Intent transitionActionsIntent = new Intent(this, TransitionActionsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Only the rule id is passed; the target activity receives it under keyTransitionId.
		transitionActionsIntent.putExtra("keyTransitionId", transitionRule.id);
		startActivity(transitionActionsIntent);
	}
	
	private void showNoTransitionsDialog() {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.transition_32)
			.setCancelable(true)
			.setTitle(R.string.titleTipTransitions)
			.setMessage(R.string.errorNoTransitions)
			.setNeutralButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}
			}).create().show();
	}

	private void loadPlaceName(final TextView view, final String placeKey) {
		// Sets placeholder text and tags the view with the key before starting the task. A later
		// binding can then retag the view, which stops this result from being written into it.
		view.setText(getString(R.string.textNoPlaceName));
		view.setTag(placeKey);
		AsyncTask<Void, Void, Venue> loadPlace = new AsyncTask<Void, Void, Venue>() {
			@Override
			protected Venue doInBackground(Void... args) {
				return loadPlace(args);
			}
			
			@Override
			protected void onPostExecute(Venue place) {
				showPlaceName(place);
			}
			
			protected Venue loadPlace(Void... args) {
				return PlaceFinder.findPlaceById(placeKey);
			}
			
			protected void showPlaceName(Venue place) {
				super.onPostExecute(place);
				// Writes only if the view is still tagged with this key. For example, if the row
				// was recycled for a rule with a different end place, the tag no longer matches
				// and the result is dropped. A null result leaves the placeholder in place.
				if ( place != null && placeKey.equals(view.getTag()) ) {
					view.setText(place.name);
				}
			}
		};
		
		loadPlace.execute();
	}

}
