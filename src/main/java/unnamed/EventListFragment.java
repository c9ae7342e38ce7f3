/*
 * Shows one day of calendar events as an expandable list, plus a current-event panel on today's
 * page. A cursor loader queries the calendar provider for the day picked by the
 * keyEventsDateBackoff argument. populateEvents hands the cursor to a SimpleCursorAdapter whose
 * EventViewBinder fills compact rows; tapping a row expands it and runs bindEventRow to attach
 * photo, icon, title, time, address, thumbnails and action buttons. expandedDetailsView and
 * expandedEventKey track the one open row. On today's page the panel shows the recorder's current
 * session, a place looked up from the best location, or waits on broadcast receivers until a
 * location arrives.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbetix.idid.EventListPagerActivity;
import com.norbetix.idid.PredictionsManager;
import com.norbetix.idid.R;
import com.norbetix.idid.TransitionsManager;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives a plain Object that is cast
 * to Cursor; loader id 0 is the only id this class uses.
 */
public class EventListFragment extends ListFragment implements LoaderManager.LoaderCallbacks
{
	private static final String TAG = EventListFragment.class.getSimpleName();
	/**
	 * Static, so one progress dialog reference is shared by every instance; loadPlaceNames assigns
	 * it, and it is set back to null once dismissed.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Static so the tip checks can see a dialog still on screen from an earlier resume; the
	 * reference stays set after dismissal and is replaced on the next show.
	 */
	private static Dialog placeTipDialog = null;
	private static Dialog whatsNewDialog = null;

	private SimpleCursorAdapter adapter = null;
	private View rootView = null;
	private ListView listView = null;
	/**
	 * Panel above the list for the current event; populateEvents makes it visible only on the page
	 * whose day offset is 0.
	 */
	private View currentEventView = null;
	/**
	 * Details layout of the row now open, or null; expandDetails and the collapse listener use it
	 * to close that row before another opens.
	 */
	private View expandedDetailsView = null;
	/**
	 * Key of the open event, compared with each row's event id in EventViewBinder so rebound rows
	 * show or hide their details to match; the current panel uses Integer 1 as its key.
	 */
	private Object expandedEventKey = null;
	/**
	 * Both receivers register themselves in their constructors, so a receiver whose broadcast
	 * never came must be unregistered in onDestroy.
	 */
	private LocationReceiver locationReceiver = null;
	private EnteredPlaceReceiver enteredPlaceReceiver = null;

	/**
	 * Target views paired by index with eventColumns; EventViewBinder returns true for every view,
	 * so it decides all the content and the pairing mainly picks which views it is called for.
	 */
	final int[] eventRowIds = new int[] { 
			R.id.textEventStartTime, 
			R.id.imageEventType,
			R.id.textEventTitle,
			R.id.layoutDetails 
			};

	/**
	 * Cursor columns matched index by index with eventRowIds: DTSTART goes to the start-time view,
	 * DESCRIPTION to the type icon, TITLE to the title and _ID to the details layout.
	 */
	final String[] eventColumns = new String[] { 
			CalendarContract.Events.DTSTART, 
			CalendarContract.Events.DESCRIPTION,
			CalendarContract.Events.TITLE,
			CalendarContract.Events._ID
			};

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		// Runs on the UI thread each time the loader delivers a cursor, including after the
		// calendar data changes.
		populateEvents(loader, (Cursor) data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching, because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.new_event_list, container, false);

		final Button automationsButton = (Button) rootView.findViewById(R.id.buttonAutomations);
		automationsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					IdidHelper.openAutomation(getActivity());
				}
		});

		currentEventView = rootView.findViewById(R.id.layoutCurrentEvent);

		listView = (ListView) rootView.findViewById(android.R.id.list);
		// The adapter starts with no cursor until the loader swaps one in; flags 0 registers no
		// content observer, leaving change tracking to the CursorLoader.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.detailed_event_row, null, eventColumns, eventRowIds, 0);
		EventViewBinder viewBinder = new EventViewBinder();
		adapter.setViewBinder(viewBinder);
		listView.setAdapter(adapter);
		// Hidden until the first cursor arrives, so no empty list shows while the query runs.
		listView.setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onResume()
	{
		// initLoader creates loader 0 on the first resume and reuses it afterwards, redelivering
		// its last cursor instead of querying again.
		getLoaderManager().initLoader(0, null, this);
		
		checkPlaceTip();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
		// The what's-new tip is considered only while this preference is true;
		// setupWhatsNewContent writes it false when the user opts out.
		if(preferences.getBoolean("keyiDidUpdated", false))
			checkWhatsNew();
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Each receiver unregisters itself and nulls its field after its first broadcast, so these
		// checks release only receivers still waiting and avoid unregistering twice.
		if (locationReceiver != null)
		{
			iDidApplication.getInstance().unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		if (enteredPlaceReceiver != null)
		{
			iDidApplication.getInstance().unregisterReceiver(enteredPlaceReceiver);
			enteredPlaceReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Requires fragment arguments; a missing key reads as 0, which gives today's page.
		int daysBack = getArguments().getInt("keyEventsDateBackoff");
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		// Start is today's local midnight moved back daysBack calendar days. A daysBack of 0 is
		// today.
		startTime.add(Calendar.DAY_OF_YEAR, -daysBack);
		
		Calendar endTime = Calendar.getInstance();
		// The window ends at the next local midnight, so each fragment covers the single day
		// chosen by keyEventsDateBackoff.
		endTime.setTimeInMillis(startTime.getTimeInMillis());
		// Example: with an offset of 3 on the 10th, the window runs from 00:00 on the 7th to 00:00
		// on the 8th; adding a calendar day rather than 24 hours keeps the end at midnight across
		// daylight-saving changes.
		endTime.add(Calendar.DAY_OF_YEAR, 1);
		
		// The filter settings are static on the pager activity, so every page shares one filter;
		// the last argument is true only when the display is rotated 180 degrees.
		EventQuery query = CalendarEvents.buildQuery(
				startTime, 
				endTime, 
				EventListPagerActivity.filterSettings,
				getActivity().getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180);
		// The selection 0 != 0 is false for every row, so the loader still delivers an empty
		// cursor and populateEvents still makes the list visible.
		if (query == null) // no calendar selected yet: no query, no rows
			return new CursorLoader(getActivity(), CalendarContract.Events.CONTENT_URI, null, "0 != 0", null, null);
		
		// The CursorLoader runs this query off the UI thread and watches the events URI,
		// delivering a fresh cursor to onLoadFinished when the calendar changes.
		Loader<Cursor> loader = new CursorLoader(
				getActivity(), 
				CalendarContract.Events.CONTENT_URI, 
				query.projection, 
				query.selection, 
				query.selectionArgs, 
				query.sortOrder);
		
		return loader;
	}

	public void populateEvents(Loader<Cursor> loader, Cursor data)
	{
		// swapCursor does not close the old cursor; the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(data);

		listView.setVisibility(View.VISIBLE);
		// The listener is replaced on each load; it rereads the tapped row's event, opens that row
		// and binds its full details.
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// getItemAtPosition returns the adapter's cursor already moved to this row, so
				// readEvent reads the tapped event.
				final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				final View eventView = (View) view;

				if (cursor != null && cursor.getCount() > 0)
				{
					CalendarEvent2 event = CalendarEvents.readEvent(cursor);
					// Opening first closes any other open row; binding with showDetails false
					// leaves the expand and collapse icons as expandDetails set them.
					expandDetails(eventView, event.getId());
					bindEventRow(getActivity(), eventView, event, false);
				}
			}
		});

		if (getArguments().getInt("keyEventsDateBackoff") == 0)
		{
			// Show the current event if this is the current date
			currentEventView.setVisibility(View.VISIBLE);
			
			// Tapping the current event shows the current session, if there is one.
			currentEventView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Checked at tap time rather than at load, so a session that starts later is
					// picked up; with no session a tap does nothing.
					if(TrackRecorder.getInstance().getCurrent() != null)
					{
						// Show the details view
						expandDetails(currentEventView, Integer.valueOf(1));
						// Binds the session's own event, so the panel shows that session's place,
						// time and actions.
						bindEventRow(getActivity(), currentEventView, TrackRecorder.getInstance().getCurrent().getEvent(), false);
					}
				}
			});

			// If we have a current session, we can populate immediately.
			if(TrackRecorder.getInstance() != null && TrackRecorder.getInstance().getCurrent() != null && TrackRecorder.getInstance().getCurrent().getEvent() != null)
			{
				// Reached only when the recorder, its current session and that session's event all
				// exist, so the panel is filled without any lookup.
				expandDetails(currentEventView, Integer.valueOf(1));
				bindEventRow(getActivity(), currentEventView, TrackRecorder.getInstance().getCurrent().getEvent(), false);
			}
			else
			{
				// If we know our location, populate the place from that location.
				final Location bestLocation = iDidService.getBestLocation(getActivity());
				// A fix at exactly 0,0 latitude and longitude is treated as no fix. The receivers
				// register themselves in their constructors and are kept so they can be released.
				if(bestLocation != null && (bestLocation.getLatitude() != 0 || bestLocation.getLongitude() != 0))
				{
					// Starts an asynchronous nearby-place lookup; the panel is filled when that
					// task's onPostExecute runs.
					loadPlaceFromLocation(bestLocation);
				}
				else
				{
					// Wait for location updates, then populate
					if (locationReceiver == null)
						locationReceiver = new LocationReceiver(this);
				}
			}
		}
		else
		{
			// Past days have no current event, so the panel is hidden.
			currentEventView.setVisibility(View.GONE);

			//
			// Expand the first row when nothing is expanded
			//
			if (expandedEventKey == null && listView.getFirstVisiblePosition() == 0)
			{
				// The activity is captured before posting, so the runnable binds with it even if
				// the fragment's own reference changes before it runs.
				final Activity activity = getActivity();
				// Posted so it runs after the list lays out its children; before layout
				// getChildAt(0) can be null, which the check below skips.
				listView.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Pairs adapter item 0 with child view 0, which match while the list
							// is scrolled to the top as checked before posting.
							final Cursor cursor = (Cursor) listView.getItemAtPosition(0);
							final View eventView = (View) listView.getChildAt(0);

							if (eventView != null)
							{
								CalendarEvent2 event = CalendarEvents.readEvent(cursor);
								expandDetails(eventView, event.getId());
								bindEventRow(activity, eventView, event, false);
							}
						}
						catch (Exception e)
						{
							// An exception while reading or binding the first row is printed and
							// the row stays closed; with no rows eventView is null and nothing
							// happens.
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	//
	// Helpers
	//

	private void loadPlaceFromLocation(Location bestLocation)
	{
		// A null location starts no task and leaves the panel as it is.
		if (bestLocation != null)
		{
			// Captured before the task starts, so onPostExecute builds strings and binds views
			// with this activity.
			final Activity activity = getActivity();
			new AsyncTask<Location, Integer, Venue>()
			{
				@Override
				protected Venue doInBackground(Location... locations)
				{
					// Runs off the UI thread; a null result reaches onPostExecute and leaves the
					// panel unchanged.
					return PlaceFinder.getInstance().lookupNearby(locations[0]);
				}

				@Override
				protected void onPostExecute(Venue place)
				{
					super.onPostExecute(place);
					try
					{
						if (place != null)
						{
							// Builds a transient event that starts now and carries the found
							// place's location and address; nothing is written to the calendar
							// here.
							CalendarEvent2 route = new CalendarEvent2();
							route.setStartTime(System.currentTimeMillis());
							route.setLocation(place.location);
							route.setLocationText(place.getAddress());
							// The speed of the place's location picks the type: above 3.12928 the
							// panel shows a DRIVING event, otherwise HOVER, so a speed of 5 gives
							// DRIVING and 0 gives HOVER. Both branches set the same padded title;
							// only the icon and actions differ.
							if (place.location.getSpeed() > 3.12928f)
							{
								route.setType(EventMarker.DRIVING.toString());
								route.setTitle("         " + activity.getString(R.string.textPlaceName));
							}
							else
							{
								route.setType(EventMarker.HOVER.toString());
								route.setTitle("         " + activity.getString(R.string.textPlaceName));
							}
							// Created once and only while the fragment is added, so a later
							// entered-place broadcast reaches initLoader for this fragment.
							if (enteredPlaceReceiver == null && isAdded())
								enteredPlaceReceiver = new EnteredPlaceReceiver(EventListFragment.this);
							expandDetails(currentEventView, Integer.valueOf(1));
							bindEventRow(activity, currentEventView, route, false);
							// The route rides on the view's tag, so the click listener below
							// rebinds whatever route was stored last.
							currentEventView.setTag(route);
							currentEventView.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									expandDetails(currentEventView, Integer.valueOf(1));
									bindEventRow(activity, currentEventView, (CalendarEvent2) v.getTag(), false);
								}
							});
						}
					}
					catch (Exception ex)
					{
						// Any failure while binding is printed, which can leave the panel only
						// partly filled instead of crashing the UI thread.
						ex.printStackTrace();
					}
				}

			}.execute(new Location[] { bestLocation });
		}
	}

	/**
	 * Opens the details of the given row and records event as the open key. It first closes the
	 * row expandedDetailsView points at, restoring its expand icon and removing its collapse
	 * listener, so at most one row is open. The collapse icon gets a listener that reverses the
	 * opening and clears both fields. The row must contain layoutDetails, imageCollapse and
	 * imageExpand, or findViewById returns null and this throws.
	 */
	private void expandDetails(View tapped, Object event)
	{
		if (expandedDetailsView != null)
		{
			// The details layout's parent holds that row's expand and collapse icons, so the old
			// row's icons are reached through it without keeping a row reference.
			expandedDetailsView.setVisibility(View.GONE);
			((View) expandedDetailsView.getParent()).findViewById(R.id.imageExpand).setVisibility(View.VISIBLE);
			View collapse = ((View) expandedDetailsView.getParent()).findViewById(R.id.imageCollapse);
			collapse.setVisibility(View.GONE);
			collapse.setOnClickListener(null);

			expandedDetailsView = null;
			expandedEventKey = null;
		}

		View details = tapped.findViewById(R.id.layoutDetails);
		details.setVisibility(View.VISIBLE);
		// Set here so EventViewBinder reopens this event's details whenever its row is bound
		// again.
		expandedEventKey = event;

		View collapse = tapped.findViewById(R.id.imageCollapse);
		collapse.setVisibility(View.VISIBLE);
		// The details view rides on the collapse icon's tag, so the listener closes the details of
		// its own row.
		collapse.setTag(details);
		collapse.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				View details = (View) v.getTag();
				details.setVisibility(View.GONE);
				((View) details.getParent()).findViewById(R.id.imageExpand).setVisibility(View.VISIBLE);
				View collapse = ((View) details.getParent()).findViewById(R.id.imageCollapse);
				collapse.setVisibility(View.GONE);
				collapse.setOnClickListener(null);

				// Clearing both fields stops EventViewBinder from reopening this row when it is
				// next bound.
				expandedDetailsView = null;
				expandedEventKey = null;
			}
		});

		View expand = tapped.findViewById(R.id.imageExpand);
		expand.setVisibility(View.GONE);

		// Stored last so the next call can find and close this row.
		expandedDetailsView = details;
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Drops the adapter's reference to the cursor the loader is about to close.
		adapter.swapCursor(null);
	}

	//
	// Binding
	//

	public static void bindEventRow(Activity activity, View rowView, CalendarEvent2 event, boolean showDetails)
	{
		// Fills every part of a full row, in the list or in the current panel, from one event; a
		// null event leaves the row untouched. Static so applyPlace can rebind rows without a
		// fragment instance. showDetails true forces the details open and hides both icons; every
		// caller in this class passes false and leaves the icons to expandDetails.
		if (event != null)
		{
			if (showDetails)
			{
				rowView.findViewById(R.id.layoutDetails).setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.imageExpand).setVisibility(View.GONE);
				rowView.findViewById(R.id.imageCollapse).setVisibility(View.GONE);
			}

			// bindPhoto and bindThumbnails only start background tasks here; their images arrive
			// after this method returns.
			bindPhoto(activity, (ImageView) rowView.findViewById(R.id.imagePhotoThumb), event);
			bindTypeIcon(activity, (ImageView) rowView.findViewById(R.id.imageEventType), rowView, event);
			bindTitleTextStart(activity, (TextView) rowView.findViewById(R.id.textEventTitle), rowView, event);
			bindStartTime(activity, (TextView) rowView.findViewById(R.id.textEventStartTime), event);
			bindAddress(activity, (TextView) rowView.findViewById(R.id.textEventAddress), event);
			bindActions(activity, rowView, event);
			bindThumbnails(activity, rowView, event);
			bindScanButton(activity, rowView, event);
		}
	}

	/**
	 * Rebuilds the action strip on each bind; removing every child first keeps buttons from piling
	 * up when a row is bound again. Each predicate decides whether a button is inflated, and check
	 * order is button order. Example: a HOVER event with a location, a phone number and an expense
	 * but no place id or reference gets deal, actions, alert, call, change, drive, meet, notes and
	 * ride buttons, nine in all.
	 */
	private static void bindActions(final Activity activity, View rowView, CalendarEvent2 event)
	{
		ViewGroup actionGroup = (ViewGroup) rowView.findViewById(R.id.layoutActions);
		actionGroup.removeAllViews();

		if (hasDeal(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindDealButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		if (hasSettings(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindSettingsButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		if (hasAlert(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindAlertButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		if (hasCall(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindCallButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		if (isHover(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindChangePlaceButton(activity, actionButton, rowView, event);
			actionGroup.addView(actionButton);
		}

		if (hasDrive(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindDriveButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		if (hasNotes(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindMeetButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		// hasHoverLocation gates the notes button and hasNotes above gates the meet button; both
		// test the same condition, so the two buttons appear together.
		if (hasHoverLocation(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindNotesButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		if (hasReview(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindReviewButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		if (hasFacebook(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindFacebookButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}

		if (hasUber(event))
		{
			Button actionButton = (Button) activity.getLayoutInflater().inflate(R.layout.action_button, actionGroup, false);
			bindUberButton(activity, actionButton, event);
			actionGroup.addView(actionButton);
		}
	}

	/**
	 * True when the event has a location, which the alert button's venue lookup uses.
	 */
	private static boolean hasAlert(CalendarEvent2 event)
	{
		return event.getLocation() != null;
	}

	/**
	 * Enables the alert action for events with a location. A click looks up the venue in the
	 * background from the event's place id, address and location, then opens the alert actions for
	 * it with -1 and null as the other arguments; a null venue opens nothing.
	 */
	private static void bindAlertButton(final Context context, final Button alertButton, CalendarEvent2 event)
	{
		if (event.getLocation() != null)
		{
			alertButton.setEnabled(true);
			alertButton.setTag(event);
			alertButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alert_gray_32, 0, 0);
			alertButton.setText(R.string.actionAlert);
			alertButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final CalendarEvent2 event = (CalendarEvent2) v.getTag();
					new AsyncTask<Void, Integer, Venue>()
					{

						@Override
						protected Venue doInBackground(Void... params)
						{
							return findVenue(params);
						}

						@Override
						protected void onPostExecute(Venue result)
						{
							showVenue(result);
						}

						protected Venue findVenue(Void... params)
						{
							return PlaceFinder.findPlace(event.getPlaceId(), event.getAddress(), event.getLocation());
						}

						protected void showVenue(Venue place)
						{
							super.onPostExecute(place);
							if (place != null)
							{
								IdidHelper.openAlertActions(-1L, place, null);
							}
						}

					}.execute();
				}
			});
		}
		else
		{
			alertButton.setEnabled(false);
		}
	}

	/**
	 * With empty or missing location text the view shows a placeholder string and is disabled.
	 */
	private static void bindAddress(Context context, TextView textView, CalendarEvent2 event)
	{
		if (event.getLocationText() != null && !event.getLocationText().isEmpty())
		{
			textView.setText(event.getLocationText());
		}
		else
		{
			textView.setText(context.getString(R.string.textPlaceAddress));
			textView.setEnabled(false);
		}
	}

	private static boolean hasUber(CalendarEvent2 event)
	{
		return event.getLocation() != null;
	}

	/**
	 * Requests a ride to this event's location and location text. The pickup is the current
	 * session's place when the session's event is a HOVER; otherwise it is the best known device
	 * location with no pickup text.
	 */
	private static void bindUberButton(final Context context, Button uberButton, CalendarEvent2 event)
	{
		if (event.getLocation() != null)
		{
			uberButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_uber_white_32, 0, 0);
			uberButton.setText(R.string.actionUber);
			uberButton.setEnabled(true);
			uberButton.setTag(event);
			uberButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final CalendarEvent2 destinationEvent = (CalendarEvent2) v.getTag();					
					
					// If we have a session, let's try to use it.
					if(TrackRecorder.getInstance().getCurrent() == null
							|| TrackRecorder.getInstance().getCurrent().getEvent() == null
							|| !TrackRecorder.getInstance().getCurrent().getEvent().getType().equals(EventMarker.HOVER.toString()))
					{
						// If we don't have a session, or the session is not at a place, get current location
						final Location location = iDidService.getBestLocation(context);
						// Example: with no session, or a session whose event is DRIVING, the
						// pickup is the device's best location and the destination is this row's
						// place.
						IdidHelper.requestUberRide(
								context,
								null,  
								null, 
								location, 
								null, 
								destinationEvent.getLocationText(), 
								destinationEvent.getLocation());
						
						return;
					}
					
					// Otherwise, let's grab the current session place and get Uber for that event to this event
					final CalendarEvent2 fromEvent = TrackRecorder.getInstance().getCurrent().getEvent();
					// Here the pickup carries both the session event's location text and its
					// location.
					IdidHelper.requestUberRide(
							context, 
							null, 
							fromEvent.getLocationText(), 
							fromEvent.getLocation(), 
							null, 
							destinationEvent.getLocationText(), 
							destinationEvent.getLocation());
				}
			});
		}
		else
		{
			uberButton.setEnabled(false);
		}
	}

	/**
	 * True for a non-empty place reference, or for a non-empty place id that does not start with
	 * the prefix the code rejects; bindReviewButton and bindScanButton use the same id test.
	 */
	private static boolean hasReview(CalendarEvent2 event)
	{
		return (event.getPlaceReference() != null && !event.getPlaceReference().isEmpty())
				|| (event.getPlaceId() != null && !event.getPlaceId().isEmpty() && !event.getPlaceId().startsWith("iDid-"));
	}

	/**
	 * Picks one lookup: a usable place id is preferred over a place reference, and with neither
	 * the button is disabled. Each click fetches the place in the background and opens its
	 * extraInfo when non-empty, otherwise its description; a null place or empty result opens
	 * nothing. Example: an event with both a usable id and a reference is looked up by id.
	 */
	private static void bindReviewButton(final Context context, Button reviewButton, CalendarEvent2 event)
	{
		if (event.getPlaceId() != null && !event.getPlaceId().isEmpty() && !event.getPlaceId().startsWith("iDid-"))
		{
			reviewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_reviews_32, 0, 0);
			reviewButton.setText(R.string.actionReview);
			reviewButton.setEnabled(true);
			reviewButton.setTag(event);
			reviewButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final CalendarEvent2 thisEvent = (CalendarEvent2) v.getTag();
					new AsyncTask<Void, Integer, String>()
					{

						@Override
						protected String doInBackground(Void... params)
						{
							return findReview(params);
						}

						@Override
						protected void onPostExecute(String result)
						{
							showReview(result);
						}

						protected String findReview(Void... params)
						{
							// If we have a valid place ID
							String reviewUrl = null;
							if (thisEvent.getPlaceId() != null && !thisEvent.getPlaceId().isEmpty() && !thisEvent.getPlaceId().startsWith("iDid-"))
							{
								Venue place = PlaceFinder.findPlaceById(thisEvent.getPlaceId());
								if (place != null)
								{
									// Prefer the review link if we have it.
									reviewUrl = (place.extraInfo != null && !place.extraInfo.isEmpty()) ? place.extraInfo : place.description;
								}
							}

							return reviewUrl;
						}

						protected void showReview(String reviewUrl)
						{
							super.onPostExecute(reviewUrl);
							if (reviewUrl != null && !reviewUrl.isEmpty())
							{
								IdidHelper.openUri(context, reviewUrl);
							}
						}
					}.execute(new Void[] {});
				}
			});
		}
		else if (event.getPlaceReference() != null && !event.getPlaceReference().isEmpty())
		{
			reviewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_reviews_32, 0, 0);
			reviewButton.setText(R.string.actionReview);
			reviewButton.setEnabled(true);
			reviewButton.setTag(event);
			reviewButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final CalendarEvent2 thisEvent = (CalendarEvent2) v.getTag();
					new AsyncTask<Void, Integer, String>()
					{

						@Override
						protected String doInBackground(Void... params)
						{
							return findReview(params);
						}

						@Override
						protected void onPostExecute(String result)
						{
							showReview(result);
						}

						protected String findReview(Void... params)
						{
							// If we have a place reference
							String reviewUrl = null;
							if (thisEvent.getPlaceReference() != null && !thisEvent.getPlaceReference().isEmpty())
							{
								Venue place = PlaceFinder.findPlaceByReference(thisEvent.getPlaceReference());
								if (place != null)
								{
									// Prefer the review link if we have it.
									reviewUrl = (place.extraInfo != null && !place.extraInfo.isEmpty()) ? place.extraInfo : place.description;
								}
							}

							return reviewUrl;
						}

						protected void showReview(String reviewUrl)
						{
							super.onPostExecute(reviewUrl);
							if (reviewUrl != null && !reviewUrl.isEmpty())
							{
								IdidHelper.openUri(context, reviewUrl);
							}
						}
					}.execute(new Void[] {});
				}
			});
		}
		else
		{
			reviewButton.setEnabled(false);
		}
	}

	/**
	 * Requires a non-null event type, as do the other type checks in this class, since equals is
	 * called on it.
	 */
	private static boolean isHover(CalendarEvent2 event)
	{
		return event.getType().equals(EventMarker.HOVER.toString());
	}

	/**
	 * Only HOVER events get an enabled button; a click opens the place-name dialog with more
	 * choices allowed, anchored at this row so applyPlace can rebind it.
	 */
	private static void bindChangePlaceButton(final Activity activity, Button changePlaceButton, final View rowView,
			CalendarEvent2 event)
	{
		if (event.getType().equals(EventMarker.HOVER.toString()))
		{
			changePlaceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_change_place_black_32, 0, 0);
			changePlaceButton.setText(R.string.actionChange);
			changePlaceButton.setTag(event);
			changePlaceButton.setEnabled(true);
			changePlaceButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CalendarEvent2 event = (CalendarEvent2) v.getTag();
					showPlaceNameDialog(activity, rowView, event, true);
				}
			});
		}
		else
		{
			changePlaceButton.setEnabled(false);
		}
	}

	/**
	 * Same test as hasHoverLocation; this one gates the meet button.
	 */
	private static boolean hasNotes(CalendarEvent2 event)
	{
		return event.getLocation() != null && event.getType().equals(EventMarker.HOVER.toString());
	}

	/**
	 * Enabled unconditionally. A click adds the event's Venue to the calendar when present,
	 * otherwise the saved place looked up by place id; with neither, the click does nothing.
	 */
	private static void bindMeetButton(final Context context, Button notesButton, CalendarEvent2 event)
	{
		notesButton.setEnabled(true);
		notesButton.setTag(event);
		notesButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calendar_32, 0, 0);
		notesButton.setText(R.string.actionMeet);
		notesButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CalendarEvent2 event = (CalendarEvent2) v.getTag();
				if (event.getPlace() != null)
				{
					IdidHelper.addPlaceToCalendar(context, event.getPlace());
				}
				else if (event.getPlaceId() != null)
				{
					IdidHelper.addPlaceToCalendar(context, PlaceDatabase.getInstance().getPlaceByKey(event.getPlaceId()));
				}
			}
		});
	}

	private static boolean hasHoverLocation(CalendarEvent2 event)
	{
		return event.getLocation() != null && event.getType().equals(EventMarker.HOVER.toString());
	}

	/**
	 * Enabled for HOVER events with a location; a click opens the note editor for the event
	 * carried on the button's tag.
	 */
	private static void bindNotesButton(final Context context, Button notesButton, CalendarEvent2 event)
	{
		if (event.getLocation() != null && event.getType().equals(EventMarker.HOVER.toString()))
		{
			notesButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_friendslist, 0, 0);
			notesButton.setText(R.string.actionNotes);
			notesButton.setEnabled(true);
			notesButton.setTag(event);
			notesButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CalendarEvent2 event = (CalendarEvent2) v.getTag();
					IdidHelper.editEventNote(context, event);
				}
			});
		}
		else
		{
			notesButton.setEnabled(false);
		}
	}

	/**
	 * Drives the buttonScanPlaces view from the row layout rather than the action strip. A usable
	 * place id is preferred over a place reference, and whichever wins is passed to openLikePlaces
	 * with the event location; with neither the button is disabled and hidden.
	 */
	private static void bindScanButton(final Context context, View rowView, CalendarEvent2 event)
	{
		Button reserveButton = (Button) rowView.findViewById(R.id.buttonScanPlaces);
		if (event.getPlaceId() != null && !event.getPlaceId().isEmpty() && !event.getPlaceId().startsWith("iDid-"))
		{
			reserveButton.setTag(event);
			reserveButton.setVisibility(View.VISIBLE);
			reserveButton.setEnabled(true);
			reserveButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CalendarEvent2 event = (CalendarEvent2) v.getTag();
					IdidHelper.openLikePlaces(context, event.getPlaceId(), event.getLocation());
				}
			});
		}
		else if (event.getPlaceReference() != null && !event.getPlaceReference().isEmpty())
		{
			reserveButton.setTag(event);
			reserveButton.setVisibility(View.VISIBLE);
			reserveButton.setEnabled(true);
			reserveButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CalendarEvent2 event = (CalendarEvent2) v.getTag();
					IdidHelper.openLikePlaces(context, event.getPlaceReference(), event.getLocation());
				}
			});
		}
		else
		{
			reserveButton.setEnabled(false);
			reserveButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the event's formatted time; EventViewBinder uses it for the start-time view of
	 * compact rows.
	 */
	private static void bindTitle(Context context, TextView titleText, CalendarEvent2 event)
	{
		String title = event.getFormattedTime();
		titleText.setText(title);
	}

	/**
	 * The time is tappable only for events with a duration, which are finished; a tap passes the
	 * event to addCalendarEvent. Current events, with a null duration, get a disabled, unclickable
	 * time.
	 */
	private static void bindStartTime(final Context context, TextView textView, CalendarEvent2 event)
	{
		textView.setText(event.getFormattedTime());

		if (event.getDuration() != null)
		{
			textView.setClickable(true);
			textView.setEnabled(true);
			textView.setTag(event);
			textView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CalendarEvent2 event = (CalendarEvent2) v.getTag();
					IdidHelper.addCalendarEvent(context, event);
				}
			});
		}
		else
		{
			textView.setEnabled(false);
			textView.setClickable(false);
		}
	}

	/**
	 * True for a non-empty phone number, which the call button dials.
	 */
	private static boolean hasCall(CalendarEvent2 event)
	{
		return event.getPhoneNumber() != null && !event.getPhoneNumber().isEmpty();
	}

	/**
	 * A click dials the number through the helper; with no number the button is disabled.
	 */
	private static void bindCallButton(final Context context, Button call, CalendarEvent2 event)
	{
		if (event.getPhoneNumber() != null && !event.getPhoneNumber().isEmpty())
		{
			call.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_32, 0, 0);
			call.setText(R.string.actionCall);
			call.setEnabled(true);
			call.setTag(event);
			call.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CalendarEvent2 event = (CalendarEvent2) v.getTag();
					IdidHelper.dialPhone(context, event.getPhoneNumber());
				}
			});
		}
		else
		{
			call.setEnabled(false);
		}
	}

	/**
	 * True for a HOVER event with a usable place id, for any event with a place reference, or for
	 * a FLYING event; bindFacebookButton repeats the same test.
	 */
	private static boolean hasFacebook(CalendarEvent2 event)
	{
		return (event.getType().equals(EventMarker.HOVER.toString()) && event.getPlaceId() != null && !event.getPlaceId()
				.isEmpty() && !event.getPlaceId().startsWith("iDid-"))
				|| (event.getPlaceReference() != null && !event.getPlaceReference().isEmpty())
				|| event.getType().equals(EventMarker.FLYING.toString());
	}

	/**
	 * A click runs openEvent, which fetches place details when it can before sharing.
	 */
	private static void bindFacebookButton(final Context context, Button facebookButton, CalendarEvent2 event)
	{
		if ((event.getType().equals(EventMarker.HOVER.toString()) && event.getPlaceId() != null && !event.getPlaceId().isEmpty() && !event.getPlaceId()
				.startsWith("iDid-")) || (event.getPlaceReference() != null && !event.getPlaceReference().isEmpty())
				|| event.getType().equals(EventMarker.FLYING.toString()))
		{
			facebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_facebook_29, 0, 0);
			facebookButton.setText(R.string.actionFacebook);
			facebookButton.setEnabled(true);
			facebookButton.setTag(event);
			facebookButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openEvent(context, (CalendarEvent2) v.getTag());
				}
			});
		}
		else
		{
			facebookButton.setEnabled(false);
		}
	}

	private static boolean hasDrive(CalendarEvent2 event)
	{
		return event.getLocation() != null;
	}

	/**
	 * A click starts navigation to the event's location through the helper.
	 */
	private static void bindDriveButton(final Context context, final Button navigateButton, CalendarEvent2 event)
	{
		if (event.getLocation() != null)
		{
			navigateButton.setEnabled(true);
			navigateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_navigate_32, 0, 0);
			navigateButton.setText(R.string.actionDrive);
			navigateButton.setTag(event);
			navigateButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CalendarEvent2 event = (CalendarEvent2) v.getTag();
					IdidHelper.navigateToLocation(context, event.getLocation());
				}
			});
		}
	}

	/**
	 * True for a non-empty expense string, which becomes the deal button's label.
	 */
	private static boolean hasDeal(CalendarEvent2 event)
	{
		return event.getExpense() != null && !event.getExpense().isEmpty();
	}

	/**
	 * The button is only a bold label showing the expense; it is made non-clickable and gets no
	 * listener.
	 */
	private static void bindDealButton(Context context, Button settingsButton, CalendarEvent2 event)
	{
		settingsButton.setClickable(false);
		if (event.getExpense() != null && !event.getExpense().isEmpty())
		{
			settingsButton.setText(event.getExpense());
			settingsButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_deal_32, 0, 0);
			settingsButton.setTypeface(Typeface.DEFAULT_BOLD);
			settingsButton.setTag(event);
		}
	}

	/**
	 * Every type except FLYING and CALL gets the actions button, including types the click handler
	 * does not cover, which show the waiting toast.
	 */
	private static boolean hasSettings(CalendarEvent2 event)
	{
		return !event.getType().equals(EventMarker.FLYING.toString()) && !event.getType().equals(EventMarker.CALL.toString());
	}

	/**
	 * The click dispatches on type: HOVER opens place actions once a place id is known, DRIVING
	 * and SLEEP open their screens with cleared top, and any other case shows the waiting toast.
	 * Example: a HOVER event whose place id is empty shows the toast instead of place actions.
	 */
	private static void bindSettingsButton(final Activity activity, Button settingsButton, CalendarEvent2 event)
	{
		settingsButton.setEnabled(true);
		settingsButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_settings_36, 0, 0);
		settingsButton.setText(R.string.actionActions);
		settingsButton.setTag(event);
		settingsButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CalendarEvent2 event = (CalendarEvent2) v.getTag();

				if (event.getType().equals(EventMarker.HOVER.toString()))
				{
					if (event.getPlaceId() == null || event.getPlaceId().isEmpty())
					{
						Toast.makeText(activity, R.string.textActionsWaitingForActivity, Toast.LENGTH_LONG).show();
					}
					else
					{
						IdidHelper.openPlaceActions(activity, event.getPlaceId(), event.getAddress(), event.getLocation());
					}
				}
				else if (event.getType().equals(EventMarker.DRIVING.toString()))
				{
					IdidHelper.openDriveActionClearTop(activity);
				}
				else if (event.getType().equals(EventMarker.SLEEP.toString()))
				{
					IdidHelper.openSleepActionClearTop(activity);
				}
				else
					Toast.makeText(activity, R.string.textActionsWaitingForActivity, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Removes the type's leading prefix by length only, without checking the title starts with it.
	 * Current events, with a null duration, use the current-place, current-drive or current-flight
	 * prefix, finished ones the other prefix; CALL uses the incoming prefix length when the title
	 * contains it, else the outgoing one. Example: a 12-character title on a finished HOVER whose
	 * place prefix is 5 characters shows its last 7. A title shorter than the prefix makes
	 * substring throw.
	 */
	private static void bindTitleText(Activity activity, TextView titleText, View rowView, CalendarEvent2 event)
	{
		String title = event.getTitle();

		int offset = 0;
		if (event.getType().equals(EventMarker.HOVER.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentPlacePrefix).length() : activity
					.getString(R.string.eventTitlePlacePrefix).length();
		}
		else if (event.getType().equals(EventMarker.CALL.toString()))
		{
			offset = title.contains(activity.getString(R.string.eventTitleIncomingCall)) ? activity.getString(R.string.eventTitleIncomingCall)
					.length() : activity.getString(R.string.eventTitleOutgoingCall).length();
		}
		else if (event.getType().equals(EventMarker.DRIVING.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentDrivePrefix).length() : activity
					.getString(R.string.eventTitleDrovePrefix).length();
		}
		else if (event.getType().equals(EventMarker.FLYING.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentFlightPrefix).length() : activity
					.getString(R.string.eventTitleFlewPrefix).length();
		}

		titleText.setText(title.substring(offset));
	}

	/**
	 * Same computation as bindTitleText; bindEventRow uses this one for full rows while
	 * EventViewBinder uses bindTitleText for compact rows.
	 */
	private static void bindTitleTextStart(Activity activity, TextView titleText, View rowView, CalendarEvent2 event)
	{
		String title = event.getTitle();

		int offset = 0;
		if (event.getType().equals(EventMarker.HOVER.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentPlacePrefix).length() : activity
					.getString(R.string.eventTitlePlacePrefix).length();
		}
		else if (event.getType().equals(EventMarker.CALL.toString()))
		{
			offset = title.contains(activity.getString(R.string.eventTitleIncomingCall)) ? activity.getString(R.string.eventTitleIncomingCall)
					.length() : activity.getString(R.string.eventTitleOutgoingCall).length();
		}
		else if (event.getType().equals(EventMarker.DRIVING.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentDrivePrefix).length() : activity
					.getString(R.string.eventTitleDrovePrefix).length();
		}
		else if (event.getType().equals(EventMarker.FLYING.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentFlightPrefix).length() : activity
					.getString(R.string.eventTitleFlewPrefix).length();
		}

		titleText.setText(title.substring(offset));
	}

	/**
	 * Chooses the type icon for compact rows, making it visible first and hiding it for unknown
	 * types. For HOVER, the name after the prefix picks the icon: green when it equals the home
	 * string ignoring case, amber when a saved place has it as an alias, the plain home icon
	 * otherwise. CALL, DRIVING and FLYING each get a fixed icon.
	 */
	private static void bindTypeIconOnly(Activity activity, ImageView marker, View rowView, CalendarEvent2 event)
	{
		String title = event.getTitle();

		marker.setVisibility(View.VISIBLE);
		int offset = 0;
		if (event.getType().equals(EventMarker.HOVER.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentPlacePrefix).length() : activity
					.getString(R.string.eventTitlePlacePrefix).length();

			String placeName = title.substring(offset);
			if (placeName.equalsIgnoreCase(activity.getString(R.string.textPlaceHome)))
				marker.setBackgroundResource(R.drawable.ic_menu_home_green_32);
			else if (PlaceDatabase.getInstance().findPlaceByAlias(placeName) != null)
				marker.setBackgroundResource(R.drawable.ic_menu_home_amber_32);
			else
				marker.setBackgroundResource(R.drawable.ic_menu_home_32);
		}
		else if (event.getType().equals(EventMarker.CALL.toString()))
		{
			offset = title.contains(activity.getString(R.string.eventTitleIncomingCall)) ? activity.getString(R.string.eventTitleIncomingCall)
					.length() : activity.getString(R.string.eventTitleOutgoingCall).length();
			marker.setBackgroundResource(R.drawable.ic_call_32);
		}
		else if (event.getType().equals(EventMarker.DRIVING.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentDrivePrefix).length() : activity
					.getString(R.string.eventTitleDrovePrefix).length();
			marker.setBackgroundResource(R.drawable.ic_drive_32);
		}
		else if (event.getType().equals(EventMarker.FLYING.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentFlightPrefix).length() : activity
					.getString(R.string.eventTitleFlewPrefix).length();
			marker.setBackgroundResource(R.drawable.ic_menu_plane_32);
		}
		else
		{
			marker.setVisibility(View.GONE);
		}
	}

	/**
	 * Same icon rules as bindTypeIconOnly, used for full rows; each branch sets visibility itself,
	 * and unknown types are hidden.
	 */
	private static void bindTypeIcon(Activity activity, ImageView marker, View rowView, CalendarEvent2 event)
	{
		String title = event.getTitle();

		int offset = 0;
		if (event.getType().equals(EventMarker.HOVER.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentPlacePrefix).length() : activity
					.getString(R.string.eventTitlePlacePrefix).length();

			String placeName = title.substring(offset);
			if (placeName.equalsIgnoreCase(activity.getString(R.string.textPlaceHome)))
				marker.setBackgroundResource(R.drawable.ic_menu_home_green_32);
			else if (PlaceDatabase.getInstance().findPlaceByAlias(placeName) != null)
				marker.setBackgroundResource(R.drawable.ic_menu_home_amber_32);
			else
				marker.setBackgroundResource(R.drawable.ic_menu_home_32);
			marker.setVisibility(View.VISIBLE);
		}
		else if (event.getType().equals(EventMarker.CALL.toString()))
		{
			offset = title.contains(activity.getString(R.string.eventTitleIncomingCall)) ? activity.getString(R.string.eventTitleIncomingCall)
					.length() : activity.getString(R.string.eventTitleOutgoingCall).length();
			marker.setVisibility(View.VISIBLE);
			marker.setBackgroundResource(R.drawable.ic_call_32);
		}
		else if (event.getType().equals(EventMarker.DRIVING.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentDrivePrefix).length() : activity
					.getString(R.string.eventTitleDrovePrefix).length();
			marker.setBackgroundResource(R.drawable.ic_drive_32);
			marker.setVisibility(View.VISIBLE);
		}
		else if (event.getType().equals(EventMarker.FLYING.toString()))
		{
			offset = (event.getDuration() == null) ? activity.getString(R.string.eventTitleCurrentFlightPrefix).length() : activity
					.getString(R.string.eventTitleFlewPrefix).length();
			marker.setBackgroundResource(R.drawable.ic_menu_plane_32);
			marker.setVisibility(View.VISIBLE);
		}
		else
		{
			marker.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds photo ids for the event in the background, then shows up to four mini thumbnails;
	 * tapping one opens the event viewer. With no ids, or a null result, the grid is hidden. The
	 * grid is cleared before each fill, so one result's views replace the previous ones.
	 */
	private static void bindThumbnails(final Activity activity, View rowView, final CalendarEvent2 event)
	{
		final ViewGroup thumbnails = (ViewGroup) rowView.findViewById(R.id.gridThumbnails);

		new AsyncTask<Void, Integer, Collection<Long>>()
		{

			@Override
			protected Collection<Long> doInBackground(Void... params)
			{
				return findPhotoIds(params);
			}

			@Override
			protected void onPostExecute(Collection<Long> result)
			{
				showThumbnails(result);
			}

			protected Collection<Long> findPhotoIds(Void... params)
			{
				return CalendarEvents.findPhotoIds(activity, event);
			}

			protected void showThumbnails(Collection<Long> photoIds)
			{
				super.onPostExecute(photoIds);
				try
				{
					if (photoIds != null && !photoIds.isEmpty())
					{
						thumbnails.setVisibility(View.VISIBLE);
						thumbnails.removeAllViews();
						// Example: six photo ids give four thumbnails, because the counter reaches
						// 4 after the fourth addView and the loop breaks.
						final int maxThumbs = 4;
						int thumbCount = 0;
						for (Long photoId : photoIds)
						{
							final ImageView thumbView = (ImageView) activity.getLayoutInflater().inflate(R.layout.image_cell, thumbnails, false);
							// Each thumbnail is read from the media store by photo id at MINI_KIND
							// size.
							thumbView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), photoId,
									MediaStore.Images.Thumbnails.MINI_KIND, null));
							thumbView.setEnabled(true);
							thumbView.setTag(event);
							thumbView.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									CalendarEvent2 event = (CalendarEvent2) v.getTag();
									IdidHelper.openEventViewer(activity, event);
								}
							});
							thumbnails.addView(thumbView);

							if (++thumbCount >= maxThumbs)
								break;
						}
					}
					else
					{
						thumbnails.setVisibility(View.GONE);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.execute(new Void[] {});
	}

	/**
	 * Loads the row's main image in the background. The view is tagged with the event id first,
	 * and each task writes only if the tag is still null or that id, so a result for a view since
	 * rebound to another event is dropped. CALL events show the contact photo for their number or
	 * a default picture; other events show a place or location image.
	 */
	private static void bindPhoto(final Context context, final ImageView photoView, final CalendarEvent2 event)
	{
		photoView.setTag(event.getId());

		if (event.getType().equals(EventMarker.CALL.toString()))
		{
			final String phoneNumber = event.getPhoneNumber();
			// A CALL with no phone number starts no task, so the view keeps the image it had.
			if (phoneNumber != null && !phoneNumber.isEmpty())
			{
				new AsyncTask<Void, Integer, String>()
				{
					@Override
					protected String doInBackground(Void... params)
					{
						return lookupPhoto(params);
					}

					@Override
					protected void onPostExecute(String result)
					{
						showPhoto(result);
					}

					protected String lookupPhoto(Void... params)
					{
						return IdidHelper.lookupContactPhoto(context, phoneNumber);
					}

					protected void showPhoto(String photoUri)
					{
						super.onPostExecute(photoUri);
						if (photoView.getTag() == null || photoView.getTag().equals(event.getId()))
						{
							try
							{
								if (photoUri != null && !photoUri.isEmpty())
								{
									photoView.setImageURI(Uri.parse(photoUri));
								}
								else
								{
									photoView.setImageResource(R.drawable.ic_contact_picture);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}.execute(new Void[] {});
			}
		}
		else
		{
			new AsyncTask<Void, Integer, VenueIcon>()
			{

				public VenueIcon loadVenueIcon(Void... params)
				{
					VenueIcon venueIcon = null;
					byte[] photoBytes = null;
					boolean isFromPlace = false;
					boolean isFromLocation = false;

					try
					{
						if (event.getType().equals(EventMarker.HOVER.toString()))
						{
							// Only HOVER events with a usable place id are looked up by id, and
							// that place's own image data is preferred.
							Venue place = (event.getPlaceId() != null && !event.getPlaceId().isEmpty() && !event.getPlaceId().startsWith(
									"iDid-")) ? PlaceFinder.findPlaceById(event.getPlaceId()) : null;
							if (place != null)
							{
								venueIcon = new VenueIcon();
								venueIcon.venue = place;

								// If there's no photo available for this place,
								// fall back to trying to find a photo for this location.
								if (place.imageData != null)
								{
									photoBytes = place.imageData;
									isFromPlace = true;
								}
							}
						}

						// Without a place image, including every non-HOVER event, the image for
						// the event's location is tried instead.
						if (!isFromPlace)
						{
							photoBytes = PlaceFinder.getLocationImage(event.getLocation());
							isFromLocation = true;
						}

						if (photoBytes != null)
						{
							// decodeByteArray returns null for bytes it cannot decode; then the
							// cached image for the place id or the location is removed through
							// PlaceFinder.
							final Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
							if (bitmap != null)
							{
								if (venueIcon == null)
									venueIcon = new VenueIcon();
								venueIcon.icon = new BitmapDrawable(context.getResources(), bitmap);
							}
							else
							{
								// If we didn't get a bitmap, remove the image data
								if (isFromPlace)
									PlaceFinder.removeCachedImage(event.getPlaceId());
								else if (isFromLocation)
									PlaceFinder.removeCachedImage(event.getLocation());
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// Can return a VenueIcon holding a venue but no icon, or null when neither a
					// place nor a decodable image was found.
					return venueIcon;
				}

				@Override
				protected VenueIcon doInBackground(Void... params)
				{
					return loadVenueIcon(params);
				}

				@Override
				protected void onPostExecute(VenueIcon venueIcon)
				{
					super.onPostExecute(venueIcon);
					try
					{
						if (photoView.getTag() == null || photoView.getTag().equals(event.getId()))
						{
							if (venueIcon != null && venueIcon.icon != null)
							{
								photoView.setImageDrawable(venueIcon.icon);
							}
							else
							{
								// A missing icon falls back to the amber home drawable.
								photoView.setImageResource(R.drawable.ic_menu_home_amber_75);
							}

							// Only a venue with a non-empty description makes the photo clickable;
							// the tag is then replaced by the venue, which the click reads back.
							if (venueIcon != null && venueIcon.venue != null && venueIcon.venue.description != null
									&& !venueIcon.venue.description.isEmpty())
							{
								photoView.setEnabled(true);
								photoView.setTag(venueIcon.venue);
								photoView.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										Venue place = (Venue) v.getTag();
										Intent intent = new Intent(Intent.ACTION_VIEW);
										try
										{
											// The description is parsed as a URI and opened with
											// ACTION_VIEW; a failure such as no app to handle it
											// is printed.
											intent.setData(Uri.parse(place.description));
											context.startActivity(intent);
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								});
							}
							else
							{
								photoView.setEnabled(false);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			}.execute(new Void[] {});
		}
	}

	/**
	 * Shares the event through the helper's share call, first fetching place details when it can.
	 * A usable place id is looked up by id, else a place reference by reference, each behind a
	 * progress dialog; with neither, sharing starts at once with a null place. The share still
	 * runs when the lookup returns null.
	 */
	private static void openEvent(final Context context, final CalendarEvent2 event)
	{
		if (event.getPlaceId() != null && !event.getPlaceId().isEmpty() && !event.getPlaceId().startsWith("iDid-"))
		{
			// Created here, shown in onPreExecute and dismissed on either completion or
			// cancellation.
			final ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
			new AsyncTask<Void, Integer, Venue>()
			{

				@Override
				protected Venue doInBackground(Void... params)
				{
					return findPlace(params);
				}

				@Override
				protected void onCancelled(Venue place)
				{
					dismissProgress(place);
				}

				@Override
				protected void onPostExecute(Venue place)
				{
					showPlace(place);
				}

				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					dialog.setMessage(context.getString(R.string.textGettingPlaceDetails));
					dialog.show();
				}

				protected Venue findPlace(Void... params)
				{
					return PlaceFinder.findPlaceById(event.getPlaceId());
				}

				protected void showPlace(Venue place)
				{
					super.onPostExecute(place);
					try
					{
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();

						IdidHelper.shareEventOnFacebook(context, event, place);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				protected void dismissProgress(Venue place)
				{
					super.onCancelled(place);
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				}
			}.execute(new Void[] {});
		}
		else
		{
			if (event.getPlaceReference() != null && !event.getPlaceReference().isEmpty())
			{
				final ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
				new AsyncTask<Void, Integer, Venue>()
				{

					@Override
					protected Venue doInBackground(Void... params)
					{
						return findPlace(params);
					}

					@Override
					protected void onCancelled(Venue place)
					{
						dismissProgress(place);
					}

					@Override
					protected void onPostExecute(Venue place)
					{
						showPlace(place);
					}

					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						dialog.setMessage(context.getString(R.string.textGettingPlaceDetails));
						dialog.show();
					}

					protected Venue findPlace(Void... params)
					{
						return PlaceFinder.findPlaceByReference(event.getPlaceReference());
					}

					protected void showPlace(Venue place)
					{
						super.onPostExecute(place);
						try
						{
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();

							IdidHelper.shareEventOnFacebook(context, event, place);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					protected void dismissProgress(Venue place)
					{
						super.onCancelled(place);
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
					}
				}.execute(new Void[] {});
			}
			else
			{
				IdidHelper.shareEventOnFacebook(context, event, null);
			}
		}
	}

	/**
	 * Builds the dialog for renaming a HOVER event's place and hands it to loadPlaceNames, which
	 * fills and shows it once names load. The title asks whether to change the name after the
	 * prefix, or is a plain list title when that name equals the location text ignoring case.
	 * Example: a title made of the place prefix and Cafe, with location text Main St, gives a
	 * dialog asking whether to change Cafe.
	 */
	private static void showPlaceNameDialog(final Activity activity, final View anchorView, final CalendarEvent2 event, final boolean showMoreChoices)
	{
		Dialog dlg = new Dialog(activity)
		{
			@Override
			public void onBackPressed()
			{
				super.onBackPressed();
				cancel();
			}
		};

		// Here the prefix is removed only when the title actually starts with it; otherwise the
		// whole title is the place name.
		int offset = 0;
		if (event.getTitle().startsWith(activity.getString(R.string.eventTitleCurrentPlacePrefix)))
		{
			offset = activity.getString(R.string.eventTitleCurrentPlacePrefix).length();
		}
		else if (event.getTitle().startsWith(activity.getString(R.string.eventTitlePlacePrefix)))
		{
			offset = activity.getString(R.string.eventTitlePlacePrefix).length();
		}

		String placeName = event.getTitle().substring(offset, event.getTitle().length());

		StringBuilder title = new StringBuilder();

		if (event.getLocationText() != null && event.getLocationText().equalsIgnoreCase(placeName))
		{
			title.append(activity.getString(R.string.titleListPlaceNames));
		}
		else
		{
			title.append(activity.getString(R.string.titleChangePlaceNamePrefix));
			title.append(placeName);
			title.append("?");
		}

		dlg.setTitle(title.toString());
		dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog);
		dlg.getWindow().setDimAmount(0.5f);
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);

		// The dialog is not shown here; showNames sets its content and shows it only when names
		// were found.
		loadPlaceNames(activity, dlg, anchorView, event, showMoreChoices);
	}

	/**
	 * Collects candidate places in the background behind the shared progress dialog and lists them
	 * in the given dialog. The list holds saved places near the location, then search results,
	 * then the nearest place, skipping any already present, and finally a more-choices entry when
	 * showMoreChoices is true. Choosing that entry reopens the dialog with showMoreChoices false,
	 * so the second list has no such entry.
	 */
	private static void loadPlaceNames(final Activity activity, final Dialog dialog, final View anchorView, final CalendarEvent2 event,
			final boolean showMoreChoices)
	{
		progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
		new AsyncTask<Void, Integer, List<Venue>>()
		{
			@Override
			protected List<Venue> doInBackground(Void... params)
			{
				return findNames(params);
			}

			@Override
			protected void onCancelled(List<Venue> placeNames)
			{
				dismissProgress(placeNames);
			}

			@Override
			protected void onPostExecute(List<Venue> placeNames)
			{
				showNames(placeNames);
			}

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog.setMessage(activity.getString(R.string.textRetrievingPlaces));
				progressDialog.show();
			}

			protected List<Venue> findNames(Void... params)
			{
				Location location = null;

				// If the event is over, then let's search for place names near the event location
				if (event.getDuration() != null)
				{
					location = event.getLocation();
				}
				else
				{
					// For a current event the device's best location is preferred; the event's own
					// location is used when that is null or the lookup throws.
					try
					{
						location = iDidService.getBestLocation(activity);
						if (location == null)
							location = event.getLocation(); // finally, use the event location
					}
					catch (Exception e)
					{
						location = event.getLocation();
						e.printStackTrace();
					}
				}

				List<Venue> placeNames = new ArrayList<Venue>();

				// Add our Saved Places
				final List<Venue> savedPlaces = PlaceDatabase.getInstance().getPlacesNear(location, 5);
				// Duplicates are found with contains, which uses Venue's equals; under Object's
				// default equals only the same instance counts as already present.
				if (savedPlaces != null && !savedPlaces.isEmpty())
				{
					for (Venue savedPlace : savedPlaces)
					{
						if (!placeNames.contains(savedPlace))
							placeNames.add(savedPlace);
					}
				}

				// Search for more places near the location
				final List<Venue> placeLookup = PlaceFinder.searchPlaces(location, null, null, null, 0, this, showMoreChoices, true);
				// The task itself and showMoreChoices are passed into searchPlaces along with the
				// location.
				if (placeLookup != null && !placeLookup.isEmpty())
				{
					for (Venue foundPlace : placeLookup)
					{
						if (!placeNames.contains(foundPlace))
							placeNames.add(foundPlace);
					}
				}

				// Add nearest place
				final Venue nearestPlace = PlaceFinder.getInstance().lookupNearby(location);
				if (nearestPlace != null && !placeNames.contains(nearestPlace))
					placeNames.add(nearestPlace);

				if (showMoreChoices)
				{
					final Venue moreOptionsPlace = new Venue();
					// The click handler compares ids against this marker to tell this entry from a
					// real place.
					moreOptionsPlace.id = "com.norbetix.idid.marker.get.more.places";
					moreOptionsPlace.name = activity.getString(R.string.textMorePlaces);
					moreOptionsPlace.address = activity.getString(R.string.textQueryMorePlaces);
					placeNames.add(moreOptionsPlace);
				}

				return placeNames;
			}

			protected void showNames(List<Venue> placeNames)
			{
				super.onPostExecute(placeNames);
				try
				{
					// The progress dialog is dismissed and the static field cleared only while it
					// is still showing.
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
						progressDialog = null;
					}

					if (placeNames != null && placeNames.size() > 0)
					{
						LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.place_name_list, (ViewGroup) activity.findViewById(android.R.id.content), false);
						LinearLayout listView = (LinearLayout) layout.findViewById(R.id.layoutPlaceNameList);
						listView.removeAllViews();

						for (Venue place : placeNames)
						{
							LinearLayout placeNameView = (LinearLayout) inflater.inflate(R.layout.place_name_row, (ViewGroup) activity
									.findViewById(android.R.id.content), false);

							placeNameView.setTag(place);

							TextView placeNameText = (TextView) placeNameView.findViewById(R.id.textPlaceName);

							// A user-given name, when set, is shown instead of the place's own
							// name.
							if (place.userName != null && !place.userName.isEmpty())
							{
								placeNameText.setText(place.userName);
							}
							else
							{
								placeNameText.setText(place.name);
							}

							placeNameText.setTag(event);

							TextView addressText = (TextView) placeNameView.findViewById(R.id.textPlaceAddress);

							if (place.address != null && !place.address.isEmpty())
							{
								addressText.setText(place.getAddress());
								addressText.setVisibility(View.VISIBLE);
							}
							else
							{
								addressText.setVisibility(View.GONE);
							}

							placeNameView.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									final Venue tagPlace = (Venue) v.getTag();

									// Three outcomes: the marker reopens the list without more
									// choices; a place with a non-null address that is non-empty,
									// or that lacks a usable id, is applied at once; anything else
									// is fetched by id first. Example: a search result with an
									// empty address and id abc is fetched, while a saved place
									// with address 1 High St is applied directly.
									if ((tagPlace.id != null && tagPlace.id.equals("com.norbetix.idid.marker.get.more.places")))
									{
										dialog.dismiss();
										showPlaceNameDialog(activity, anchorView, event, false);
									}
									else if (tagPlace.address != null && (!tagPlace.address.isEmpty() || tagPlace.id == null || tagPlace.id.isEmpty() || tagPlace.id.startsWith("iDid-")))
									{
										// The chosen entry is passed as both old and new place;
										// applyPlace takes the old id from the event itself.
										applyPlace(activity, anchorView, tagPlace, tagPlace, event);
										dialog.cancel();
									}
									else
									{
										// Query to get the address so we can try to associate an activity with the place
										// before using this place selection.
										new AsyncTask<Void, Integer, Venue>()
										{
											@Override
											protected Venue doInBackground(Void... params)
											{
												return findPlace(params);
											}

											@Override
											protected void onPostExecute(Venue place)
											{
												applyFound(place);
											}

											protected Venue findPlace(Void... params)
											{
												return PlaceFinder.findPlaceById(tagPlace.id);
											}

											protected void applyFound(Venue place)
											{
												super.onPostExecute(place);
												if (place != null)
													applyPlace(activity, anchorView, tagPlace, place, event);
											}

										}.execute();

										// The dialog is cancelled at once; the fetched place is
										// applied when the task finishes, and a null result
										// applies nothing.
										dialog.cancel();
									}
								}
							});

							listView.addView(placeNameView);
						}

						dialog.setContentView(layout);
						dialog.show();
					}
					else
					{
						// With no candidates a short toast is shown and the dialog never appears.
						Toast.makeText(activity, R.string.errorNoAlternatePlaceNames, Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			protected void dismissProgress(List<Venue> placeNames)
			{
				super.onCancelled(placeNames);
				try
				{
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		}.execute(new Void[] {});

	}

	/**
	 * Reassigns the event to newPlace and updates stored statistics around it. Choosing the place
	 * the event already has returns before anything changes. Otherwise the old place leaves the
	 * venue cache and, if saved, its touch count and type visits are lowered; the new place is
	 * published to the calendar and the row rebound. A current event only updates the recorder's
	 * session; a finished one saves the place with its visit time and duration and moves the
	 * transitions on both sides.
	 */
	private static void applyPlace(Activity activity, View anchorView, Venue oldPlace, Venue newPlace, CalendarEvent2 event)
	{
		// If another place was assigned to this event, drop it from the venue cache
		// and lower its saved-place touch count and predictions.
		String oldPlaceId = event.getPlaceId();
		if (oldPlaceId != null && !oldPlaceId.isEmpty())
		{
			if (oldPlaceId.equals(newPlace.id))
			{
				// If we're using the same place, get outta here!
				return;
			}

			VenueCache.removeVenue(oldPlaceId);

			// Only a saved old place has counts to lower; its filtered tags lose a visit at the
			// hour derived from the event start.
			Venue savedPlace = PlaceDatabase.getInstance().getPlaceByKey(oldPlaceId);
			if (savedPlace != null)
			{
				PlaceDatabase.getInstance().decrementTouchedAsync(oldPlaceId);
				PlaceTypeDatabase.getInstance().decrementVisitsAtHour(PlaceFinder.getInstance().filterPlaceTypes(savedPlace.tags),
						IdidHelper.hourOfDayPlusThirtyMinutes(event.getStartTime()));
			}
		}

		// Save or update the new place into Calendar and our data structures
		CalendarEvent2.publishToCalendar(activity, newPlace, event);

		// If the event is current(dynamic duration), then just update the session place
		if (event.getDuration() == null)
		{
			if (TrackRecorder.getInstance().getCurrent() != null)
			{
				TrackRecorder.getInstance().getCurrent().assignPlace(newPlace);
				try
				{
					// The current panel is found through the anchor's parent, so it is rebound
					// only when the anchor shares a parent with layoutCurrentEvent; otherwise
					// findViewById returns null and this step is skipped.
					View currentView = ((ViewGroup) anchorView.getParent()).findViewById(R.id.layoutCurrentEvent);
					if (currentView != null)
						bindEventRow(activity, currentView, event, false);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else
		{
			newPlace.lastVisitTime = event.getStartTime();
			// Duration in whole seconds: an event from 10:00 to 11:30 spans 5,400,000 ms, giving
			// 5400.
			newPlace.sampleCount = (int) ((event.getEndTime() - event.getStartTime()) / 1000);
			PlaceDatabase.getInstance().savePlace(newPlace);

			// Hidden places are still saved but are not recorded as visits.
			if (!newPlace.hidden)
				IdidHelper.recordPlaceVisit(newPlace, event.getStartTime());

			Venue previousPlace = PredictionsManager.getInstance().getPreviousPlace(event.getStartTime());
			// oldPlaceId can be null or empty when the event had no place before; it is passed to
			// removeTransition as it is.
			if (previousPlace != null)
			{
				// Remove previous transition
				TransitionDatabase.getInstance().removeTransition(
						previousPlace.id,
						oldPlaceId,
						IdidHelper.hourOfDayPlusThirtyMinutes(event.getStartTime()));

				// Insert new transition
				TransitionDatabase.getInstance().addTransitionAsync(
						TransitionsManager.getInstance().createTransition(previousPlace, newPlace,
								IdidHelper.hourOfDayPlusThirtyMinutes(event.getStartTime())));
			}

			// And do it on the other side
			Venue nextPlace = PredictionsManager.getInstance().getUpcomingPlace(event.getStartTime());
			// The outgoing transition uses the hour derived from the event's end time rather than
			// its start.
			if (nextPlace != null)
			{
				// Remove previous transition
				TransitionDatabase.getInstance().removeTransition(
						oldPlaceId,
						nextPlace.id,
						IdidHelper.hourOfDayPlusThirtyMinutes(event.getEndTime()));

				// Insert new transition
				TransitionDatabase.getInstance().addTransitionAsync(
						TransitionsManager.getInstance().createTransition(newPlace, nextPlace,
								IdidHelper.hourOfDayPlusThirtyMinutes(event.getEndTime())));
			}
		}

		// The anchor row is rebound for both current and finished events, after any panel rebind
		// above.
		bindEventRow(activity, anchorView, event, false);
	}

	/**
	 * Binds compact rows; each call rereads the whole event from the cursor, so a row's event is
	 * read once per bound view, four times in all. Returning true for every view stops
	 * SimpleCursorAdapter's default text and image binding. The details layout follows
	 * expandedEventKey, so a reused view opens only for the open event.
	 */
	class EventViewBinder implements SimpleCursorAdapter.ViewBinder
	{
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			CalendarEvent2 event = CalendarEvents.readEvent(cursor);
			if (view.getId() == R.id.imageEventType)
			{
				bindTypeIconOnly(getActivity(), (ImageView) view, null, event);
			}
			else if (view.getId() == R.id.textEventTitle)
			{
				bindTitleText(getActivity(), (TextView) view, null, event);
			}
			else if (view.getId() == R.id.textEventStartTime)
			{
				bindTitle(getActivity(), (TextView) view, event);
			}
			else if (view.getId() == R.id.layoutDetails)
			{
				// A null key means no row is open, so every row's details are hidden.
				if (expandedEventKey != null && event.getId().equals(expandedEventKey))
				{
					view.setVisibility(View.VISIBLE);
				}
				else
				{
					view.setVisibility(View.GONE);
				}
			}
			return true;
		}

	}

	/**
	 * Shows tip 0 when TipPreferences allows it, unless the earlier tip dialog is still on screen;
	 * the static field lets this check span resumes and instances.
	 */
	private void checkPlaceTip()
	{
		if (placeTipDialog == null || !placeTipDialog.isShowing())
		{
			if (TipPreferences.getInstance().shouldShowTip(0))
			{
				showPlaceTip();
			}
		}
	}

	private void showPlaceTip()
	{
		try
		{
			// Uses rootView's context, so onCreateView must have run before onResume reaches this.
			placeTipDialog = new Dialog(rootView.getContext())
			{
				@Override
				public void onBackPressed()
				{
					super.onBackPressed();
					cancel();
				}
			};

			placeTipDialog.setTitle(R.string.titleTipChangePlace);

			placeTipDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog);
			placeTipDialog.getWindow().setDimAmount(0.5f);
			placeTipDialog.setCancelable(true);

			setupPlaceTipContent(placeTipDialog);

			placeTipDialog.show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Ticking the box calls setTipShown with false for tip 0 and dismisses the dialog; unticking
	 * calls it with true. An exception while inflating is printed and the dialog is left without
	 * content.
	 */
	private void setupPlaceTipContent(Dialog dialog)
	{
		try
		{
			LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated against the activity's content view only for layout parameters, without
			// attaching; getActivity must not be null here.
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tip_change_place, (ViewGroup) getActivity().findViewById(android.R.id.content),
					false);

			final Button dismissButton = (Button) layout.findViewById(R.id.buttonDismiss);
			dismissButton.setTag(dialog);
			dismissButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((Dialog) v.getTag()).dismiss();
				}
			});

			CheckBox dontShowAgainCheck = (CheckBox) layout.findViewById(R.id.checkBoxTipDontShow);
			dontShowAgainCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						TipPreferences.getInstance().setTipShown(0, false);
						// performClick reuses the dismiss button's listener to close the dialog.
						dismissButton.performClick();
					}
					else
					{
						TipPreferences.getInstance().setTipShown(0, true);
					}
				}
			});

			dialog.setContentView(layout);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as checkPlaceTip for tip 5; onResume reaches it only while its preference flag
	 * is true.
	 */
	private void checkWhatsNew()
	{
		if (whatsNewDialog == null || !whatsNewDialog.isShowing())
		{
			if (TipPreferences.getInstance().shouldShowTip(5))
			{
				showWhatsNew();
			}
		}
	}

	private void showWhatsNew()
	{
		try
		{
			whatsNewDialog = new Dialog(rootView.getContext())
			{
				@Override
				public void onBackPressed()
				{
					super.onBackPressed();
					cancel();
				}
			};

			whatsNewDialog.setTitle(R.string.titleTipWhatsNew);

			whatsNewDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog);
			whatsNewDialog.getWindow().setDimAmount(0.5f);
			whatsNewDialog.setCancelable(true);

			setupWhatsNewContent(whatsNewDialog);

			whatsNewDialog.show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Opting out also writes the onResume preference flag as false with commit, so onResume stops
	 * checking this tip until that flag becomes true again.
	 */
	private void setupWhatsNewContent(Dialog dialog)
	{
		try
		{
			LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tip_whatsnew, (ViewGroup) getActivity().findViewById(android.R.id.content), false);

			final Button dismissButton = (Button) layout.findViewById(R.id.buttonDismiss);
			dismissButton.setTag(dialog);
			dismissButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((Dialog) v.getTag()).dismiss();
				}
			});

			CheckBox dontShowAgainCheck = (CheckBox) layout.findViewById(R.id.checkBoxTipDontShow);
			dontShowAgainCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						TipPreferences.getInstance().setTipShown(5, false);
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
						// commit writes the preference synchronously on the UI thread before the
						// dialog is dismissed.
						preferences.edit().putBoolean("keyiDidUpdated", false).commit();
						dismissButton.performClick();
					}
					else
					{
						TipPreferences.getInstance().setTipShown(5, true);
					}
				}
			});

			dialog.setContentView(layout);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Waits for a location to become available, then populates the current place.
	class LocationReceiver extends BroadcastReceiver
	{
		/**
		 * Held so onReceive can check isAdded before acting; as an inner class it also reaches the
		 * fragment's members directly.
		 */
		private EventListFragment instance = null;

		/**
		 * Creating the receiver starts listening, on the application context; it unregisters
		 * itself after the first broadcast it receives.
		 */
		LocationReceiver(EventListFragment instance)
		{
			this.instance = instance;

			// Start listening for an event
			IntentFilter intentFilter = new IntentFilter("38.com.norbetix.idid.action.location.available");
			iDidApplication.getInstance().registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("38.com.norbetix.idid.action.location.available"))
			{
				if (instance != null && instance.isAdded())
				{
					try
					{
						Location bestLocation = iDidService.getBestLocation(getActivity());
						// Without a usable fix it switches to waiting for an entered-place
						// broadcast rather than another location broadcast.
						if (bestLocation != null && (bestLocation.getLatitude() != 0 || bestLocation.getLongitude() != 0))
						{
							loadPlaceFromLocation(bestLocation);
						}
						else
						{
							if (enteredPlaceReceiver == null)
								enteredPlaceReceiver = new EnteredPlaceReceiver(instance);
						}
					}
					catch (Exception e)
					{
						IdidHelper.logException(TAG, e);
					}
				}
			}
			// Unregisters after one delivery whether or not the fragment was added, and clears the
			// field so onDestroy does not unregister it again.
			iDidApplication.getInstance().unregisterReceiver(this);
			locationReceiver = null;
		}
	}

	/**
	 * Waits once for the entered-place broadcast, then calls initLoader for loader 0 if the
	 * fragment is still added; like LocationReceiver, it unregisters itself after its first
	 * broadcast and clears its field.
	 */
	class EnteredPlaceReceiver extends BroadcastReceiver
	{
		private EventListFragment instance = null;

		EnteredPlaceReceiver(EventListFragment instance)
		{
			this.instance = instance;

			// Start listening for an event
			IntentFilter intentFilter = new IntentFilter("com.norbetix.idid.public.action.entered.place");
			iDidApplication.getInstance().registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.norbetix.idid.public.action.entered.place"))
			{
				try
				{
					// getLoaderManager belongs to the outer fragment, so the isAdded check keeps
					// it from being used on a detached fragment; any exception is logged with the
					// class tag.
					if (instance != null && instance.isAdded())
						getLoaderManager().initLoader(0, null, instance);
				}
				catch (Exception ex)
				{
					IdidHelper.logException(TAG, ex);
				}
			}
			iDidApplication.getInstance().unregisterReceiver(this);
			enteredPlaceReceiver = null;
		}
	}

}
