/*
 * Shows the saved places from MyPlacesContentProvider in a list, loaded by a CursorLoader whose
 * filter comes from the selection and selectionArgs fields that the search and clear buttons set.
 * PlaceCursorBinder fills each row's name, distance and details visibility from the cursor.
 * Tapping a row, or the first row after a load, calls expandDetails and then bindPlaceView, which
 * fills the details and builds a row of action buttons. The static bind helpers attach listeners
 * that hand the tagged Venue to IdidHelper and the place, place type and transition databases.
 * Several run AsyncTasks that look a place up by id before they update a button or merge places,
 * and changes to saved places restart loader 0 so the list refreshes. expandedView and
 * selectedPlace together track the one open row.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.EventMarker;
import unnamed.NoteDatabase;
import unnamed.Venue;
import unnamed.PlaceTypeDatabase;
import unnamed.PlaceFinder;
import unnamed.PlaceDatabase;
import unnamed.TipPreferences;
import unnamed.TransitionDatabase;
import unnamed.TrackRecorder;
import unnamed.IdidHelper;
import unnamed.CalendarEvent2;
import unnamed.PlaceSyncManager;

// Lists the user's saved places, with a search filter and actions for each place.
public class ListMyPlacesActivity extends iDidBaseActivity
		implements LoaderManager.LoaderCallbacks<Cursor>
{
	// DEBUG
	protected static final String className = ListMyPlacesActivity.class
			.getSimpleName();

	// UI
	private static Dialog tipDialog = null;

	// DATA
	private static final String[] cursorColumns = new String[] {
			"place_name", "_id", "_id" };
	/**
	 * cursorColumns and cursorViewIds pair up by index. SimpleCursorAdapter hands each of the
	 * three views to PlaceCursorBinder, which ignores the column and reads the whole row, so these
	 * columns only need to exist in the cursor, which is why _id appears twice.
	 */
	private static final int[] cursorViewIds = new int[] {
			R.id.textPlaceName, R.id.textPlaceDistance, R.id.layoutDetails };

	private ListView placeList = null;
	private SimpleCursorAdapter adapter = null;
	/**
	 * Details layout of the row that is open now, or null. expandDetails and the collapse click
	 * keep it in step with selectedPlace.
	 */
	private View expandedView = null;
	/**
	 * Id of the open place. PlaceCursorBinder compares each row's id to it so details stay open
	 * when rows are rebound, and onLoadFinished only autoselects while it is null.
	 */
	private Object selectedPlace = null;
	/**
	 * Best location, refreshed in onCreate and onResume and used for every distance shown in the
	 * rows.
	 */
	private Location location = null;
	/**
	 * Filter handed to the CursorLoader, where null means all places. It is read only when a
	 * loader is created, so any change needs restartLoader to take effect.
	 */
	private String selection = null;
	private String[] selectionArgs = null;

	// ACTIVITY

	@Override
	protected void onCreate( Bundle state )
	{
		super.onCreate( state );
		// Keeps the keyboard hidden when the screen opens, even though the layout has a search
		// box.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		// Must run before the findViewById calls below, which would otherwise find no views.
		setContentView( R.layout.my_places_list );
		
		// WIDGETS
		((Button) findViewById( R.id.buttonSearch ))
				.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View buttonView )
					{
						EditText editText = (EditText) findViewById( R.id.editTextSearch );
						// Empty text is handled like Clear: the filter is reset and all places are
						// reloaded.
						if ( !editText.getText().toString().isEmpty() )
						{
							// LIKE %s
							StringBuilder startsWithSelection = new StringBuilder()
									.append("(").append("place_name")
									.append(" LIKE ?)")
									.append(" OR (").append("place_address")
									.append(" LIKE ?)");
							// Wrapping the text in % on both sides gives a contains match on
							// either name or address. For example, typing park binds "%park%" to
							// both ? placeholders.
							String param = "%"+editText.getText().toString()+"%";
							selection = startsWithSelection.toString();
							selectionArgs = new String[] { param, param };
							// Uses restartLoader, not initLoader, so onCreateLoader runs again and
							// picks up the new selection.
							getLoaderManager().restartLoader(0, null, ListMyPlacesActivity.this);
						}
						else
						{
							selection = null; selectionArgs = null;
							getLoaderManager().restartLoader(0, null, ListMyPlacesActivity.this);
						}
					}
				} );
		((Button) findViewById( R.id.buttonClear ))
				.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View buttonView )
					{
						EditText editText = (EditText) findViewById( R.id.editTextSearch );
						editText.setText( "" );
						// Clear empties the box and resets the same fields as an empty search.
						selection = null; selectionArgs = null;
						getLoaderManager().restartLoader(0, null, ListMyPlacesActivity.this);
					}
				} );

		// My Places list
		placeList = (ListView) findViewById( R.id.listPlaces );
		// Stays hidden until onLoadFinished first delivers a cursor.
		placeList.setVisibility( View.INVISIBLE );
		
		// The user location
		location = iDidService.getBestLocation( this );

		// Bind sliding list
		adapter = new SimpleCursorAdapter( this,
				R.layout.detailed_my_places_row, null, cursorColumns,
				cursorViewIds, 0 );
		// The adapter was created with a null cursor, so rows appear only once onLoadFinished
		// swaps one in. The binder replaces the default text binding for every mapped view.
		adapter.setViewBinder( new PlaceCursorBinder() );
		placeList.setAdapter( adapter );

		// No places saved yet
		if ( PlaceDatabase.getInstance().getPlaceCount() == 0 )
		{
			// Show warning
			AlertDialog warning = new AlertDialog.Builder( this )
					.setCancelable( false )
					.setIcon( R.drawable.ic_menu_home_amber )
					.setTitle( R.string.titleMyPlaces )
					.setMessage( R.string.errorNoMyPlaces )
					.setPositiveButton( R.string.actionOkay, null ).create();
			// Shown only at creation when the database holds no places. The list still loads and
			// stays empty.
			warning.show();
		}
	}

	// ASYNC CURSOR MANAGEMENT

	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args )
	{
		// Reads the selection fields at the moment the loader is built. Rows are ordered by
		// place_custom descending, then alphabetically by place_name.
		return new CursorLoader( this, MyPlacesContentProvider.CONTENT_URI, null, selection,
				selectionArgs, "place_custom DESC, place_name ASC" );
	}

	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
	{
		// swapCursor leaves closing the previous cursor to the loader that owns it.
		adapter.swapCursor( cursor );
		placeList.setVisibility( View.VISIBLE );

		// Expand the clicked place
		placeList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> listView, View view,
					int position, long id )
			{
				Cursor cursor = (Cursor) listView.getItemAtPosition( position );
				if ( cursor != null && cursor.getCount() > 0 )
				{
					Venue place = PlaceDatabase.fromCursor( cursor );

					// Open details
					expandDetails( view, place.id );
					// expand is false because expandDetails has already shown the details and set
					// the expand and collapse images.
					bindPlaceView( ListMyPlacesActivity.this, view, place,
							location, false );
				}
			}
		} );
		
		// Autoselects only while no row is open and the list is scrolled to the top, so a reload
		// keeps the row the user opened.
		if ( selectedPlace == null
				&& placeList.getFirstVisiblePosition() == 0 )
		{
			// Autoselect the first one
			placeList.post( new Runnable() {
				@Override
				public void run()
				{
					Cursor cursor = (Cursor) placeList.getItemAtPosition( 0 );
					View view = placeList.getChildAt( 0 );
					if ( view != null )
					{
						Venue place = PlaceDatabase.fromCursor( cursor );

						// Open details
						expandDetails( view, place.id );
						bindPlaceView( ListMyPlacesActivity.this, view,
								place, location, false );
					}
				}
			});
		}
	}

	@Override
	public void onLoaderReset( Loader<Cursor> loader )
	{
		// Drops the adapter's reference to the cursor the loader is about to release.
		adapter.swapCursor( null );
	}

	// LIFECYCLE

	@Override
	protected void onResume()
	{
		// The location is refreshed here too, so distances follow the user between visits.
		// initLoader reuses loader 0 if it already exists, which keeps the current search filter.
		super.onResume();
		
		// The user location
		location = iDidService.getBestLocation( this );

		// Show loading UI and load data in the background
		getLoaderManager().initLoader( 0, null, this );
	}

	// IMPLEMENT OptionsMenu

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.my_places, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// The recreate item only opens a confirmation dialog. The forced sync itself happens in
		// toggleDebugMode's OK handler.
		switch ( item.getItemId() )
		{
			case R.id.item_recreate_my_places:
			{
				toggleDebugMode();
				return true;
			}
			default:
				return super.onOptionsItemSelected( item );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode,
			Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		// Only successful results act: 1200 reloads the list, and 2600 passes the returned tag and
		// place id extras to IdidHelper.openTransition.
		if ( resultCode == Activity.RESULT_OK )
		{			
			if ( requestCode == 1200 )
			{
				getLoaderManager().restartLoader( 0, null, this );
			}
			else if ( requestCode == 2600 )
			{
				IdidHelper.openTransition( this,
						data.getStringExtra( "keySelectPlaceTag" ),
						data.getStringExtra( "keyPlaceId" ) );
			}
		}
	}

	// ACTIONS

	private void expandDetails( View row, Object placeId )
	{
		// Closes the row that was open before, so at most one row shows its details. The expand
		// and collapse images are found through the details view's parent, the row.
		if ( expandedView != null )
		{
			expandedView.setVisibility( View.GONE );
			
			((View)expandedView.getParent()).findViewById( R.id.imageExpand ).setVisibility( View.VISIBLE );
			View collapseImage = ((View)expandedView.getParent()).findViewById( R.id.imageCollapse );
			collapseImage.setVisibility( View.GONE );
			collapseImage.setOnClickListener( null );
			expandedView = null;
			selectedPlace = null;
		}
		
		// After the reset, the new row is recorded. placeId is later compared against each row's
		// id in PlaceCursorBinder.
		View detailsView = row.findViewById( R.id.layoutDetails );
		detailsView.setVisibility( View.VISIBLE );
		selectedPlace = placeId;
		
		View collapseImage = row.findViewById( R.id.imageCollapse );
		collapseImage.setVisibility( View.VISIBLE );
		// The details view is kept in the image's tag, so the listener collapses the view it was
		// created for rather than whichever row is current.
		collapseImage.setTag( detailsView );
		collapseImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View imageView )
			{
				// Collapsing by hand clears the same state as the first branch of expandDetails,
				// so the next load may autoselect the top row again.
				View detailsView = (View) imageView.getTag();
				detailsView.setVisibility( View.GONE );
				
				((View)detailsView.getParent()).findViewById( R.id.imageExpand ).setVisibility( View.VISIBLE );
				View collapseImage = ((View)detailsView.getParent()).findViewById( R.id.imageCollapse );
				collapseImage.setVisibility( View.GONE );
				collapseImage.setOnClickListener( null );
				expandedView = null;
				selectedPlace = null;
			}
		});
		
		row.findViewById( R.id.imageExpand ).setVisibility( View.GONE );		

		// Stored last so the next call can find and close this row.
		expandedView = detailsView;
	}
	
	/**
	 * Static and taking an Activity so rows can be bound for other screens; instanceof checks
	 * further down decide which buttons appear. A null place leaves the view untouched. With
	 * expand true, the details are forced visible and both toggle images are hidden.
	 */
	protected static void bindPlaceView( final Activity activity, View view,
			Venue place, Location location, boolean expand )
	{
		if ( place == null )
		{
			return;
		}

		if ( expand )
		{
			view.findViewById( R.id.layoutDetails ).setVisibility(
					View.VISIBLE );
			view.findViewById( R.id.imageExpand ).setVisibility( View.GONE );
			view.findViewById( R.id.imageCollapse ).setVisibility(
					View.GONE );
		}

		// Distance
		TextView distance = (TextView) view
				.findViewById( R.id.textPlaceDistance );
		bindDistance( activity, distance, place, location );

		// Name
		TextView name = (TextView) view.findViewById( R.id.textPlaceName );
		bindName( activity, name, place );

		// Photo
		ImageView photo = (ImageView) view
				.findViewById( R.id.imagePhotoThumb );
		IdidHelper.loadPlaceThumbnail( activity, photo, place, place.id,
				R.drawable.ic_menu_home_amber_75 );

		// Address
		TextView address = (TextView) view
				.findViewById( R.id.textPlaceAddress );
		bindAddress( activity, address, place );

		// Visits
		TextView visits = (TextView) view
				.findViewById( R.id.textPlaceVisits );
		bindVisits( activity, visits, place );
		
		// Actions
		bindActions( activity, view, place );
		
		// Like places
		if ( !(activity instanceof LikePlacesFragmentActivity) )
		{
			// The scan button is skipped when the host is LikePlacesFragmentActivity.
			bindScanButton( activity, view, place );
		}
	}

	private static void bindActions( final Activity activity, View view,
			Venue place )
	{
		// Buttons are added in a fixed order: actions, alert, route, call, change name, delete,
		// drive, event, notes, review, share, Uber. Route, change name and delete need this
		// activity as host. Call needs a phone number, and change name needs a non-custom place.
		final ViewGroup actionsLayout = (ViewGroup) view
				.findViewById( R.id.layoutActions );
		// Each call rebuilds the buttons from scratch, so clearing first stops them piling up when
		// the same row is rebound.
		actionsLayout.removeAllViews();

		// SETTING
		Button actions = (Button) activity.getLayoutInflater().inflate(
				R.layout.action_button, actionsLayout, false );
		bindActionsButton( activity, actions, place );
		actionsLayout.addView( actions );

		// ALERT
		Button alert = (Button) activity.getLayoutInflater().inflate(
				R.layout.action_button, actionsLayout, false );
		bindAlertButton( activity, alert, place );
		actionsLayout.addView( alert );

		// ROUTE
		if ( activity instanceof ListMyPlacesActivity )
		{
			Button route = (Button) activity.getLayoutInflater().inflate(
					R.layout.action_button, actionsLayout, false );
			((ListMyPlacesActivity)activity).bindRouteButton( route, place );
			actionsLayout.addView( route );
		}

		// CALL
		if ( hasPhone( place ) )
		{
			Button call = (Button) activity.getLayoutInflater().inflate(
					R.layout.action_button, actionsLayout, false );
			bindCallButton( activity, call, place );
			actionsLayout.addView( call );
		}

		// CHANGE NAME
		if ( activity instanceof ListMyPlacesActivity
				&& isEditable( place ) )
		{
			Button changeName = (Button) activity.getLayoutInflater().inflate(
					R.layout.action_button, actionsLayout, false );
			bindChangeButton( activity, changeName, place );
			actionsLayout.addView( changeName );
		}

		// DELETE
		if ( activity instanceof ListMyPlacesActivity )
		{
			Button delete = (Button) activity.getLayoutInflater().inflate(
					R.layout.action_button, actionsLayout, false );
			bindDeleteButton( activity, delete, place );
			actionsLayout.addView( delete );
		}

		// DRIVE
		Button drive = (Button) activity.getLayoutInflater().inflate(
				R.layout.action_button, actionsLayout, false );
		bindDriveButton( activity, drive, place );
		actionsLayout.addView( drive );

		// EVENT
		Button event = (Button) activity.getLayoutInflater().inflate(
				R.layout.action_button, actionsLayout, false );
		bindMeetButton( activity, event, place );
		actionsLayout.addView( event );

		// EXTRAS
		Button extras = (Button) activity.getLayoutInflater().inflate(
				R.layout.action_button, actionsLayout, false );
		bindNotesButton( activity, extras, place );
		actionsLayout.addView( extras );

		// REVIEW
		if ( shouldShowReview( place ) )
		{
			// shouldShowReview returns true, so a review button is always created, though
			// bindReviewButton may then hide it.
			Button review = (Button) activity.getLayoutInflater().inflate(
					R.layout.action_button, actionsLayout, false );
			bindReviewButton( activity, review, place );
			actionsLayout.addView( review );
		}

		// SHARE
		Button share = (Button) activity.getLayoutInflater().inflate(
				R.layout.action_button, actionsLayout, false );
		bindShareButton( activity, share, place );
		actionsLayout.addView( share );
		
		// UBER
		Button uber = (Button) activity.getLayoutInflater().inflate(
				R.layout.action_button, actionsLayout, false );
		bindUberButton( activity, uber, place );
		actionsLayout.addView( uber );
	}
	
	private static void bindUberButton( final Context context, Button button,
			Venue place )
	{
		// Validate
		if ( place.location == null )
		{
			// Without coordinates, the Uber button stays in the row but disabled.
			button.setEnabled( false );
			return;
		}
		
		button.setCompoundDrawablesWithIntrinsicBounds( 0,
				R.drawable.ic_uber_white_32, 0, 0 );
		button.setText( R.string.actionUber );
		button.setEnabled( true );
		button.setTag( place );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				Venue place = (Venue) buttonView.getTag();				
				// When the recorder's current track has an event of type HOVER, the pickup is that
				// event's location and location text. Otherwise the pickup is the best current
				// location with no text.
				if ( TrackRecorder.getInstance().getCurrent() != null
						&& TrackRecorder.getInstance().getCurrent().getEvent() != null
						&& TrackRecorder.getInstance().getCurrent().getEvent()
						.getType().equals( EventMarker.HOVER.toString() ) )
				{
					// From the current event
					CalendarEvent2 event = TrackRecorder.getInstance().getCurrent().getEvent();
					IdidHelper.requestUberRide( context, null,
							event.getLocationText(),
							event.getLocation(), null,
							place.address, place.location );
				}
				else
				{
					// From the current location
					IdidHelper.requestUberRide( context, null, null,
							iDidService.getBestLocation( context ), null,
							place.address, place.location );
				}
			}
		});
	}

	private static void bindAlertButton( final Context context, Button button,
			Venue place )
	{
		button.setEnabled( true );
		// The place is read back from the button's tag at click time, the same pattern every
		// button here uses.
		button.setTag( place );
		button.setCompoundDrawablesWithIntrinsicBounds( 0,
				R.drawable.ic_alert_gray_32, 0, 0 );
		button.setText( R.string.actionAlert );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				Venue place = (Venue) buttonView.getTag();
				IdidHelper.openAlertActions( -1L, place, null );
			}
		});
	}

	private void bindRouteButton( Button button, final Venue place )
	{
		button.setEnabled( true );
		button.setTag( place );
		button.setCompoundDrawablesWithIntrinsicBounds( 0,
				R.drawable.transition_32, 0, 0 );
		button.setText( R.string.actionRoute );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				// When a tip is shown, or one is already showing, the route is not opened here.
				// The tip's dismiss listener opens it instead, so it is never started twice.
				if ( !showTransitionTipIfNeeded( place ) )
				{
					IdidHelper.openSelectPlace( ListMyPlacesActivity.this, place.id );
				}				
			}
		});
	}
	
	private static void bindMeetButton( final Context context, Button button,
			Venue place )
	{		
		button.setEnabled( true );
		button.setTag( place );
		button.setCompoundDrawablesWithIntrinsicBounds( 0,
				R.drawable.ic_calendar_32, 0, 0 );
		button.setText( R.string.actionMeet );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				IdidHelper.addPlaceToCalendar( context, (Venue) buttonView.getTag() );
			}
		});
	}

	protected static void bindDistance( Activity activity, TextView distance,
			Venue place, Location location )
	{
		// The distance is hidden unless both the user's location and the place's location are
		// known.
		if ( location != null && place.location != null )
		{
			// Set the distance
			DecimalFormat df = new DecimalFormat( "#.##" );
			// Location.distanceTo gives metres, dividing by 1609.34 converts to miles, and #.##
			// keeps at most two decimals. For example, 2500 m gives 1.5534 and is shown as "1.55
			// mls", and 3218.68 m gives "2 mls".
			String disFormat = df
					.format( ((double) place.location
							.distanceTo( location ) / 1609.34) );
			String distanceString = disFormat+" mls";
			distance.setText( distanceString );
			distance.setVisibility( View.VISIBLE );
		}
		else
		{
			distance.setVisibility( View.GONE );
		}
	}

	private static void bindAddress( Activity activity, TextView address,
			Venue place )
	{
		// A null or empty address hides the line. The text shown comes from getAddress, not the
		// raw field.
		if ( place.address != null && !place.address.isEmpty() )
		{
			address.setVisibility( View.VISIBLE );
			address.setText( place.getAddress() );
		}
		else
		{
			address.setVisibility( View.GONE );
		}
	}

	private static void bindVisits( Activity activity, TextView visists,
			Venue place )
	{
		visists.setVisibility( View.VISIBLE );
		// Visits are always shown, with the count appended directly to the label string; a count
		// of 4 appends "4".
		visists.setText( activity.getString( R.string.labelVisits ).concat(
				Integer.toString( place.visits ) ) );
	}
	
	protected static void bindName(Activity activity, TextView name,
			Venue place)
	{
		// Prefers the user's own name, then the place name, then an empty string, so setText never
		// gets null.
		name.setText( place.userName != null && !place.userName.isEmpty() ? place.userName
				: ( place.name != null ? place.name : "" ) );
		name.setVisibility( View.VISIBLE );
	}

	private static void bindDriveButton( final Activity activity, Button button,
			Venue place )
	{		
		button.setEnabled( true );
		button.setCompoundDrawablesWithIntrinsicBounds( 0,
				R.drawable.ic_navigate_32, 0, 0 );
		button.setText( R.string.actionDrive );
		button.setTag( place );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				Venue place = (Venue) buttonView.getTag();				
				IdidHelper.navigateToLocation( activity, place.location );
			}
		});
	}
	
	private static boolean hasPhone( Venue place )
	{
		// The number dialled is taken from phoneNumber, so its presence decides whether the call
		// button is added.
		return place.phoneNumber != null && !place.phoneNumber.isEmpty();
	}

	/**
	 * Three cases. A known phone number wires the dialer at once. An id not starting with iDid- is
	 * looked up in the background and the button updated when the lookup returns. Otherwise the
	 * button is removed from the layout.
	 */
	private static void bindCallButton( final Activity activity, Button button,
			final Venue place )
	{
		// If we have the details, bind them
		// Otherwise fetch the details of a remote place
		if ( place.phoneNumber != null && !place.phoneNumber.isEmpty() )
		{
			button.setCompoundDrawablesWithIntrinsicBounds( 0,
					R.drawable.ic_call_32, 0, 0 );
			button.setText( R.string.actionCall );
			button.setEnabled( true );
			button.setTag( place );
			button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View buttonView )
				{
					Venue place = (Venue) buttonView.getTag();
					IdidHelper.dialPhone( activity, place.phoneNumber );
				}
			});
		}
		else if ( place.id != null
				&& !place.id.startsWith( "iDid-" ) )
		{
			// Fetch details
			(new AsyncTask<Void, Void, Venue>() {
				@Override
				protected Venue doInBackground(Void... params)
				{
					return findPlace(params);
				}

				@Override
				protected void onPostExecute(Venue place)
				{
					applyPlace(place);				
				}

				protected Venue findPlace(Void... params)
				{
					// Runs on the background thread and uses only the id of the original place.
					return PlaceFinder.findPlaceById( place.id );
				}

				protected void applyPlace(Venue place)
				{
					super.onPostExecute( place );
					
					try
					{
						// The fetched place replaces the original in the tag, so the click dials
						// the fetched number. A null result or a missing number hides the button.
						if ( place != null
								&& place.phoneNumber != null
								&& !place.phoneNumber.isEmpty() )
						{
							button.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.ic_call_32, 0, 0 );
							button.setText( R.string.actionCall );
							button.setEnabled( true );
							button.setTag( place );
							button.setOnClickListener( new View.OnClickListener() {
								@Override
								public void onClick( View buttonView )
								{
									Venue place = (Venue) buttonView.getTag();
									IdidHelper.dialPhone( activity, place.phoneNumber );
								}
							});
						}
						else
						{
							button.setEnabled( false );
							button.setVisibility( View.GONE );
						}
					}
					catch ( Exception e )
					{
						// Exceptions while updating the button are printed and not rethrown.
						e.printStackTrace();
					}
				}
			}).execute();
		}
		else
		{
			button.setEnabled( false );
			button.setVisibility( View.GONE );
		}
	}

	private static void bindNotesButton( final Activity activity, Button button,
			Venue place )
	{				
		// Notes need the place's coordinates; without them the button is hidden.
		if ( place.location != null )
		{
			button.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.ic_menu_friendslist, 0, 0 );
			button.setText( R.string.actionNotes );
			button.setEnabled( true );
			button.setTag( place );
			button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View buttonView )
				{
					Venue place = (Venue) buttonView.getTag();
					IdidHelper.editPlaceNote( activity, place );
				}
			} );
		}
		else
		{
			button.setEnabled( false );
			button.setVisibility( View.GONE );
		}
	}

	private static boolean shouldShowReview( Venue place )
	{
		return true;
	}

	private static void bindReviewButton( final Activity activity,
			Button button, Venue place)
	{
		// Same three-way shape as bindCallButton, but keyed on extraInfo, which the click opens as
		// a URI.
		if ( place.extraInfo != null
				&& !place.extraInfo.isEmpty() )
		{
			button.setCompoundDrawablesWithIntrinsicBounds( 0,
					R.drawable.ic_reviews_32, 0, 0 );
			button.setText( R.string.actionReview );
			button.setEnabled( true );
			button.setTag( place );
			button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View buttonView )
				{
					Venue place = (Venue) buttonView.getTag();
					IdidHelper.openUri( activity, place.extraInfo );
				}
			} );
		}
		else if ( place.id != null
				&& !place.id.startsWith( "iDid-" ) )
		{
			// Fetch details
			(new AsyncTask<Void, Void, Venue>() {
				@Override
				protected Venue doInBackground(Void... params)
				{
					return findPlace(params);
				}

				@Override
				protected void onPostExecute(Venue place)
				{
					applyPlace(place);				
				}

				protected Venue findPlace(Void... params)
				{
					return PlaceFinder.findPlaceById( place.id );
				}

				protected void applyPlace(Venue place)
				{
					super.onPostExecute( place );
					
					try
					{
						if ( place != null
								&& place.extraInfo != null
								&& !place.extraInfo.isEmpty() )
						{
							button.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.ic_reviews_32, 0, 0 );
							button.setText( R.string.actionReview );
							button.setEnabled( true );
							button.setTag( place );
							button.setOnClickListener( new View.OnClickListener() {
								@Override
								public void onClick( View buttonView )
								{
									Venue place = (Venue) buttonView.getTag();
									IdidHelper.openUri( activity, place.extraInfo );
								}
							});
						}
						else
						{
							button.setEnabled( false );
							button.setVisibility( View.GONE );
						}
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}).execute();
		}
		else
		{
			button.setEnabled( false );
			button.setVisibility( View.GONE );
		}
	}

	private static void bindScanButton(final Context context, View view,
			Venue place)
	{
		Button scanButton = (Button) view.findViewById( R.id.buttonScanPlaces );
		// Null ids and ids beginning with iDid- get no scan button. Otherwise the click passes the
		// id and location to openLikePlaces.
		if ( place.id == null || place.id.startsWith( "iDid-" ) )
		{
			scanButton.setEnabled( false );
			scanButton.setVisibility( View.GONE );
			return;
		}

		scanButton.setTag( place );
		scanButton.setVisibility( View.VISIBLE );
		scanButton.setEnabled( true );
		scanButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				Venue place = (Venue) buttonView.getTag();
				IdidHelper.openLikePlaces( context, place.id, place.location );
			}
		});
	}

	private static void bindActionsButton( final Activity activity, Button button,
			Venue place )
	{				
		button.setEnabled( true );
		button.setCompoundDrawablesWithIntrinsicBounds( 0,
				R.drawable.ic_settings_36, 0, 0 );
		button.setText( R.string.actionActions );
		button.setTag( place );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				Venue place = (Venue) buttonView.getTag();
				IdidHelper.openPlaceActions( activity, place.id, place.address, place.location );
			}
		});
	}

	private static void bindDeleteButton( final Activity activity, Button button,
			Venue place )
	{		
		button.setEnabled( true );
		button.setCompoundDrawablesWithIntrinsicBounds( 0,
				R.drawable.ic_delete_red_32, 0, 0 );
		button.setText( R.string.actionDelete );
		button.setTag( place );
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				(new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params)
					{
						// The check runs off the UI thread because it queries NoteDatabase.
						return checkDeletable(params);
					}

					@Override
					protected void onPostExecute(Boolean isAttached)
					{
						showDeleteResult(isAttached);				
					}

					protected Boolean checkDeletable(Void... params)
					{
						// Precedence makes this (!custom && no note) ? false : true, so the result
						// is true for a custom place or for one with a note. For example, a
						// non-custom place with a note gives true and asks for confirmation, while
						// a non-custom place without a note gives false and is deleted at once.
						return !place.custom && NoteDatabase.getInstance()
								.getNoteByPlaceId( place.id ) == null ? false
								: true;
					}

					protected void showDeleteResult(Boolean isAttached)
					{
						super.onPostExecute( isAttached );
						
						// True shows a confirmation dialog, and the deletions run only when the
						// user presses OK.
						if ( isAttached )
						{
							// Validate action
							AlertDialog alert = new AlertDialog.Builder(activity)
									.setCancelable( false )
									.setIcon( R.drawable.ic_menu_home_amber )
									.setTitle(
											R.string.titleConfirmDeletePlace )
									.setMessage( R.string.textAttachedPlace )
									.setPositiveButton( R.string.actionOkay,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													// The confirmed path deletes the place, removes
													// visits for its filtered place types, deletes its
													// transitions, reloads the list when hosted here,
													// and toasts the place name.
													dialog.dismiss();
													PlaceDatabase.getInstance()
															.deletePlaceAsync(place);
													PlaceTypeDatabase
															.getInstance()
															.removeVisits(
																	PlaceFinder.getInstance()
																			.filterPlaceTypes(place
																					.tags) );
													TransitionDatabase
															.getInstance()
															.deleteByPlace(
																	place.id );
													if ( activity instanceof ListMyPlacesActivity )
													{
														activity.getLoaderManager().restartLoader(0, null, (ListMyPlacesActivity) activity);
													}
													Toast.makeText(
															activity,
															activity.getString( R.string.textPlaceDeleted )
																	+ place.name,
															Toast.LENGTH_SHORT )
															.show();
												}
											} )
									.setNegativeButton( R.string.actionCancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													dialog.dismiss();
												}
											} ).show();
						}
						else
						{
							// The direct path runs the same steps except
							// TransitionDatabase.deleteByPlace, which is called only after
							// confirmation.
							PlaceDatabase.getInstance().deletePlaceAsync(place);
							PlaceTypeDatabase.getInstance().removeVisits(
									PlaceFinder.getInstance().filterPlaceTypes(
											place.tags ) );
							if ( activity instanceof ListMyPlacesActivity )
							{
								activity.getLoaderManager().restartLoader(0, null, (ListMyPlacesActivity) activity);
							}
							Toast.makeText(
									activity,
									activity.getString( R.string.textPlaceDeleted )
											+ place.name,
									Toast.LENGTH_SHORT ).show();
						}
					}
				}).execute();
			}
		});
	}

	private static boolean isEditable( Venue place )
	{
		// Custom places get no change-name action. bindChangeButton repeats the same test and
		// hides its button for them.
		return !place.custom;
	}

	private static void bindChangeButton( final Activity activity, Button button,
			Venue place )
	{
		if ( !place.custom )
		{
			button.setCompoundDrawablesWithIntrinsicBounds( 0,
					R.drawable.ic_change_place_black_32, 0, 0 );
			button.setText( R.string.actionChange );
			button.setTag( place );
			button.setEnabled( true );
			button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View buttonView )
				{
					Venue place = (Venue) buttonView.getTag();
					showChangeNameDialog( activity, place );
				}
			} );
		}
		else
		{
			// For custom places, the button is removed from the layout.
			button.setVisibility( View.GONE );
			button.setEnabled( false );
		}
	}
	
	private static void bindShareButton( final Context context, Button shareButton,
			Venue place )
	{
		shareButton.setCompoundDrawablesWithIntrinsicBounds( 0,
				R.drawable.ic_share_32, 0, 0 );
		shareButton.setText( R.string.actionShare );
		shareButton.setEnabled( true );
		shareButton.setTag( place );
		shareButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View buttonView )
			{
				Venue place = (Venue) buttonView.getTag();
				IdidHelper.sharePlace(context, place);
			}
		} );
	}

	private static void showChangeNameDialog( final Activity activity,
			final Venue place )
	{
		// Subclassed so that Back also cancels the dialog after the default handling.
		final Dialog changeDialog = new Dialog( activity )
		{
			@Override
			public void onBackPressed()
			{
				super.onBackPressed();
				cancel();
			}
		};
		// The title is the prefix string, then the user name when one is set (otherwise the place
		// name), then a question mark.
		changeDialog.setTitle( activity
				.getString( R.string.titleChangePlaceNamePrefix )
				+ (place.userName != null && !place.userName.isEmpty() ? place.userName
						: place.name) + "?" );
		changeDialog.getWindow()
				.setBackgroundDrawableResource( R.drawable.dialog );
		changeDialog.getWindow().setDimAmount( 0.5f );
		changeDialog.setCancelable( true );
		changeDialog.setCanceledOnTouchOutside( true );
		// The dialog isn't shown here. loadAlternateNames fills it and shows it only when it finds
		// at least one candidate name.
		loadAlternateNames( activity, changeDialog, place );
	}

	private static void loadAlternateNames( final Activity activity,
			final Dialog dialog, final Venue place )
	{
		// The progress dialog is shown in onPreExecute and dismissed both when the task finishes
		// and when it is cancelled.
		final ProgressDialog progressDialog = new ProgressDialog( activity,
				AlertDialog.THEME_HOLO_DARK );
		// Query
		(new AsyncTask<Void, Void, List<Venue>>() {
			@Override
			protected List<Venue> doInBackground(Void... params)
			{
				return findAlternateNames(params);
			}

			@Override
			protected void onCancelled(List<Venue> alternateNames)
			{
				dismissProgress( alternateNames );
			}

			@Override
			protected void onPostExecute(List<Venue> alternateNames)
			{
				showAlternateNames( alternateNames );				
			}

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				
				progressDialog.setMessage(activity.getString( R.string.textRetrievingPlaces ));
				progressDialog.show();
			}

			protected List<Venue> findAlternateNames(Void... params)
			{
				// Candidates come from three sources in order: saved places near the location, a
				// PlaceFinder search around it, and lookupNearby. contains skips any place already
				// listed, so a duplicate keeps its first position.
				List<Venue> alternateNames = new ArrayList<Venue>();
				
				List<Venue> savedPlaces = PlaceDatabase.getInstance().getPlacesNear( place.location, 5 );
				if ( savedPlaces != null && !savedPlaces.isEmpty() )
				{
					for ( Venue savedPlace : savedPlaces )
					{
						if ( !alternateNames.contains( savedPlace ) )
						{
							alternateNames.add( savedPlace );
						}
					}
				}			
				List<Venue> nearByPlaces = PlaceFinder.searchPlaces(place.location,	null, null, null, 0, this, false, true);
				if ( nearByPlaces != null && !nearByPlaces.isEmpty() )
				{
					for ( Venue nearByPlace : nearByPlaces )
					{
						if ( !alternateNames.contains( nearByPlace ) )
						{
							alternateNames.add( nearByPlace );
						}
					}
				}
				// lookupNearby adds at most one more candidate, and it is skipped if null or
				// already listed.
				Venue orientedPlace = PlaceFinder.getInstance().lookupNearby( place.location );
				if ( orientedPlace != null && !alternateNames.contains( orientedPlace ) )
				{
					alternateNames.add( orientedPlace );
				}
				
				return alternateNames;
			}

			protected void showAlternateNames(List<Venue> alternateNames)
			{
				super.onPostExecute( alternateNames );
				
				try
				{
					// Dismissed before anything else, so the spinner never stays over the names
					// dialog or the error toast.
					if ( progressDialog != null && progressDialog.isShowing() )
					{
						progressDialog.dismiss();
					}
					
					if ( alternateNames != null
							&& alternateNames.size() > 0 )
					{
						// Rows are inflated against the content view for layout parameters but not
						// attached to it. Each row carries its Venue as its tag.
						ViewGroup viewGroup = (ViewGroup)activity.findViewById(android.R.id.content);
						View view = activity.getLayoutInflater().inflate(
								R.layout.place_name_list, viewGroup, false );
						final LinearLayout layoutPlaceNames = (LinearLayout) view
								.findViewById( R.id.layoutPlaceNameList );
						layoutPlaceNames.removeAllViews();
						for ( final Venue alternatePlace : alternateNames )
						{
							final LinearLayout placeNameRow = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.place_name_row, (ViewGroup)activity.findViewById(android.R.id.content), false);
							placeNameRow.setTag( alternatePlace );							
							TextView placeName = (TextView)placeNameRow.findViewById(R.id.textPlaceName);
							placeName.setText( alternatePlace.userName != null && !alternatePlace.userName.isEmpty() ? alternatePlace.userName
									: alternatePlace.name );
							placeName.setTag( alternatePlace );							
							TextView placeAddress = (TextView)placeNameRow.findViewById(R.id.textPlaceAddress);
							if ( alternatePlace.address != null && !alternatePlace.address.isEmpty() )
							{
								placeAddress.setText( alternatePlace.getAddress() );															
								placeAddress.setVisibility( View.VISIBLE );
							}
							else
							{
								placeAddress.setVisibility( View.GONE );
							}
							placeNameRow.setOnClickListener( new View.OnClickListener() {
								@Override
								public void onClick( View rowView )
								{
									// The dialog closes before merging, so the choice is final
									// even while the lookup below is still running.
									dialog.cancel();
									final Venue clickedPlace = (Venue) rowView.getTag();
									// If the clicked place has no address and is a remote place, fetch its details first
									if ( (clickedPlace.address != null
											&& !clickedPlace.address
													.isEmpty()) || clickedPlace.id == null || clickedPlace.id
													.startsWith( "iDid-" ) )
									{										
										// A place with an address, a null id or an iDid- id is
										// merged as it is. Other places are first fetched by id so
										// the merge uses the looked-up record, and a null result
										// merges nothing.
										mergePlaces( activity, place, clickedPlace );
									}
									else
									{
										(new AsyncTask<Void, Void, Venue>() {
											@Override
											protected Venue doInBackground(Void... undefined_params)
											{
												return findPlace(undefined_params);
											}

											@Override
											protected void onPostExecute(Venue found_clicked)
											{
												applyPlace( found_clicked );
											}

											protected Venue findPlace(Void... params)
											{
												return PlaceFinder.findPlaceById( clickedPlace.id );
											}

											protected void applyPlace(Venue found_clicked)
											{
												super.onPostExecute( found_clicked );
												
												if ( found_clicked != null )
												{
													mergePlaces( activity, place, found_clicked );
												}
											}
										}).execute();
									}
								}
							} );					
							layoutPlaceNames.addView( placeNameRow );
						}
						// The dialog appears only when at least one candidate exists; otherwise a
						// toast reports that none were found.
						dialog.setContentView( view );
						dialog.show();
					}
					else
					{
						Toast.makeText(activity, R.string.errorNoAlternatePlaceNames, Toast.LENGTH_SHORT).show();
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}

			protected void dismissProgress(List<Venue> alternateNames)
			{
				super.onCancelled( alternateNames );
				
				try
				{
					if ( progressDialog != null && progressDialog.isShowing() )
					{
						progressDialog.dismiss();
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}).execute();
	}
	
	/**
	 * Order matters: the saved record is replaced first, then visit counts move from the old
	 * place's filtered types to the new one's. Next the old id's transitions are deleted, and
	 * finally the list reloads if this activity is the host.
	 */
	private static void mergePlaces( Activity activity, Venue originalPlace, Venue destinationPlace )
	{
		PlaceDatabase.getInstance().replacePlace( originalPlace, destinationPlace );
		PlaceTypeDatabase.getInstance().shiftVisits( PlaceFinder.getInstance().filterPlaceTypes( originalPlace.tags ),
				PlaceFinder.getInstance().filterPlaceTypes( destinationPlace.tags ) );
		TransitionDatabase.getInstance().deleteByPlace( originalPlace.id );
		
		// Refresh
		if ( activity instanceof ListMyPlacesActivity )
		{
			activity.getLoaderManager().restartLoader( 0, null, (ListMyPlacesActivity) activity );
		}
	}

	private void toggleDebugMode()
	{
		// The recreate menu item takes effect only on OK, which calls syncPlaces(true) and shows a
		// toast. Cancel just closes the dialog.
		AlertDialog debugModeWarning = new AlertDialog.Builder( this )
				.setCancelable( false ).setIcon( R.drawable.ic_menu_home_amber )
				.setTitle( R.string.titleMyPlaces )
				.setMessage( R.string.textRecreateMyPlaces )
				.setPositiveButton( R.string.actionOkay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						PlaceSyncManager.getInstance().syncPlaces( true );
						Toast.makeText( ListMyPlacesActivity.this,
								R.string.textNotifiedWhenPlacesCreated,
								Toast.LENGTH_SHORT ).show();
					}
				} ).setNegativeButton( R.string.actionCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				}).create();
		debugModeWarning.show();
	}

	/**
	 * Called from the tip's dismiss listener, so the route opens once the tip closes.
	 */
	private void startRoute(Venue place)
	{
		IdidHelper.openSelectPlace( this, place.id );
	}

	private boolean showTransitionTipIfNeeded(final Venue place)
	{
		// Returns true when the caller must not open the route itself. That is the case when a tip
		// is already on screen, or when a new one is about to be, whose dismissal will start the
		// route. Tip id 3 is the same one setTipShown uses below.
		boolean visible = tipDialog != null && tipDialog.isShowing();
		if ( TipPreferences.getInstance().shouldShowTip( 3 ) )
		{
			visible = true;			
			showTransitionTip( place );
		}
		
		return visible;
	}

	private void showTransitionTip(final Venue place)
	{
		try
		{
			// tipDialog is static, so every instance of the activity shares it, and each show
			// replaces it.
			tipDialog = new Dialog( this );		
			tipDialog.setTitle( R.string.titleTipTransitions );
			tipDialog.getWindow().setBackgroundDrawableResource( R.drawable.dialog );
			tipDialog.getWindow().setDimAmount( 0.5f );
			tipDialog.setCancelable( true );
			tipDialog.setContentView( createTransitionTipView( tipDialog ) );
			// Every dismissal starts the route for the place captured here, including a cancel by
			// Back, because cancelling a dialog also dismisses it.
			tipDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					startRoute( place );
				}
			});
			tipDialog.show();
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
	}

	private View createTransitionTipView(final Dialog dialog)
	{			
		// Returns null if inflation fails, after printing the exception.
		View view = null;
		
		try
		{
			LayoutInflater li = getLayoutInflater();
			view = (ViewGroup) li.inflate( R.layout.tip_transitions,
					(ViewGroup) findViewById( android.R.id.content ), false );
			
			final Button buttonDismiss = (Button) view
					.findViewById( R.id.buttonDismiss );
			// The dialog rides in the button's tag, so the listener needs no outer reference.
			buttonDismiss.setTag( dialog );
			buttonDismiss.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View buttonView )
				{
					((Dialog) buttonView.getTag()).dismiss();
				}
			} );
			
			CheckBox checkboxDontShow = (CheckBox) view
					.findViewById( R.id.checkBoxTipDontShow );
			checkboxDontShow
					.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged( CompoundButton buttonView,
								boolean isChecked )
						{
							// Checking records tip 3 with false and closes the dialog by clicking
							// dismiss, which in turn starts the route. Unchecking records it with
							// true.
							if ( isChecked )
							{
								// Never show again and dismiss
								TipPreferences
										.getInstance()
										.setTipShown(
												3,
												false );
								buttonDismiss.performClick();
							}
							else
							{
								// Show again next time
								TipPreferences
										.getInstance()
										.setTipShown(
												3,
												true );
							}
						}
					} );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		return view;
	}

	// Binds the row views of the list from the cursor

	class PlaceCursorBinder implements SimpleCursorAdapter.ViewBinder
	{
		@Override
		public boolean setViewValue( View view, Cursor cursor, int columnIndex )
		{
			// Builds a full Venue from the current row for each view and ignores columnIndex, so
			// each row is parsed once per mapped view, three times in all.
			Venue place = PlaceDatabase.fromCursor( cursor );
			if ( view.getId() == R.id.textPlaceName )
			{
				bindName( ListMyPlacesActivity.this, (TextView)view, place );
			}
			else if ( view.getId() == R.id.textPlaceDistance )
			{
				bindDistance( ListMyPlacesActivity.this, (TextView)view, place, location );
			}
			else if ( view.getId() == R.id.layoutDetails )
			{
				// Details stay open only for the row whose id equals selectedPlace, so a reused
				// view does not keep another row's expanded state.
				if ( selectedPlace != null
						&& place.id.equals( selectedPlace ) )
				{
					view.setVisibility( View.VISIBLE );
				}
				else
				{
					view.setVisibility( View.GONE );
				}
			}
			
			// Returning true for every view stops SimpleCursorAdapter from applying its own text
			// binding.
			return true;
		}

	}
}
