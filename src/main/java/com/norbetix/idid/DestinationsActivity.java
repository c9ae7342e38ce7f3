package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import unnamed.EventMarker;
import unnamed.Venue;
import unnamed.PlaceFinder;
import unnamed.Prediction;
import unnamed.TrackRecorder;
import unnamed.IdidHelper;
import unnamed.CalendarEvent2;

/**
 * Lists predicted destinations for the current track, with at most one row expanded at a time.
 */
public class DestinationsActivity extends Activity {

	protected static final String TAG = DestinationsActivity.class.getSimpleName();

	private ListView placesList = null;
	private PlacesAdapter placesAdapter = null;
	
	/**
	 * Details layout of the open row and the venue id of its prediction. They are set and cleared
	 * together; getView reads expandedItem to restore the open row after recycling.
	 */
	private View expandedView = null;
	private Object expandedItem = null;

	/**
	 * Shared by both loading tasks. Each dismiss sets it to null, so onPause and a finishing task
	 * never dismiss the same dialog twice.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reuses the places list layout and hides its search area, which this screen does not use.
		setContentView(R.layout.my_places_list);
		
		// Set the search view to GONE;
		findViewById(R.id.layoutSearch).setVisibility(View.GONE);
		
		// Get the places list control
		placesList = (ListView)findViewById(R.id.listPlaces);
		
		// Set up click listener to toggle the details of each item in the list
		placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Prediction place = (Prediction)parent.getItemAtPosition(position);
				
				// Toggle runs before bind. Toggle collapses the previous row and opens this one;
				// bind gets show=false, so it fills the fields without touching visibility.
				if (place != null) {
					// Toggle the details
					toggleDetails(view, place.endPlace.id);
					// Bind the place details
					bindPlaceDetails(view, place, null, false);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Kill any progress dialogs when we go onPause
		try {
			// Dismissed here so the dialog does not outlive the visible activity. A task finishing
			// later finds the field null and skips its own dismiss.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// Picks one of three sources on each resume: a new prediction fetch, cached predictions
		// with refreshed distances, or cached predictions as they are.
		super.onResume();

		// Make sure we have a valid recorder
		if (TrackRecorder.getInstance() == null || TrackRecorder.getInstance().getCurrent() == null) {
			// Tell the user no destinations were found
			showNoDestinationsDialog();
			
			// Get out
			return;
		}
		
		// See if new predictions have to be fetched
		if (TrackRecorder.getInstance().getCurrent().shouldPredict()) {
			// Use an AsyncTask to fetch the predictions
			AsyncTask<Void, Void, Collection<Prediction>> placesTask = new AsyncTask<Void, Void, Collection<Prediction>>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Show a progress dialog
					progressDialog = new ProgressDialog(DestinationsActivity.this, AlertDialog.THEME_HOLO_DARK);
					progressDialog.setMessage(getString(R.string.textRetrievingPlaces));
					progressDialog.show();
				}

				@Override
				protected Collection<Prediction> doInBackground(Void... params) {
					return fetchPlaces(params);
				}

				@Override
				protected void onCancelled(Collection<Prediction> result) {
					dismissProgress(result);
				}

				@Override
				protected void onPostExecute(Collection<Prediction> result) {
					showPlaces(result);
				}

				protected Collection<Prediction> fetchPlaces(Void... params) {
					// Get some predictions
					String eid = null;
					// eid stays null when the current event or its venue is missing.
					if (TrackRecorder.getInstance().getCurrent().getEvent() != null && 
							TrackRecorder.getInstance().getCurrent().getEvent().getPlace() != null) {
						eid = TrackRecorder.getInstance().getCurrent().getEvent().getPlace().id;
					}
					return PredictionsManager.getInstance().predictDestinations(eid, iDidService.getBestLocation(DestinationsActivity.this));					
				}
				
				protected void showPlaces(Collection<Prediction> result) {
					// Runs on the UI thread. The cast requires predictDestinations to return a
					// List; any other Collection would throw ClassCastException here.
					super.onPostExecute(result);
					// Stop the progress dialog
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					// Load the adapter
					if (result != null && !result.isEmpty()) {
						placesAdapter = new PlacesAdapter(DestinationsActivity.this, R.layout.my_places_list, (List<Prediction>)result);
						placesList.setAdapter(placesAdapter);
						// Set the predictions
						if (TrackRecorder.getInstance().getCurrent() != null) {
							// Stored on the track so that a later resume where shouldPredict() is
							// false can reload these without a new fetch. The track is read again
							// because it may have changed while the fetch ran.
							TrackRecorder.getInstance().getCurrent().setEntries(result);
						}
					}
					else if (!isDestroyed()) {
						// Tell the user no destinations were found, unless the screen is gone
						showNoDestinationsDialog();
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					// Stop the progress dialog
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				protected void dismissProgress(Collection<Prediction> result) {
					// The library's onCancelled(Result) calls onCancelled() below, which already
					// dismisses and clears the dialog. The null check here then finds nothing left
					// to do.
					super.onCancelled(result);
					// Stop the progress dialog
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			placesTask.execute();
		}
		else {
			// See if we have a recent collection of places we can reload
			if (TrackRecorder.getInstance().getCurrent().getEntries() == null || 
					TrackRecorder.getInstance().getCurrent().getEntries().isEmpty()) {
				// Tell the user no destinations were found
				showNoDestinationsDialog();
				// Get out
				return;
			}
			// See if we need to refresh the distances (older than two minutes)
			if (((System.currentTimeMillis() - PredictionsManager.getInstance().getLastPredictionTime()) > 120000L)) {
				// Update the distances and show the frame again
				AsyncTask<Void, Void, Void> refreshTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Show a progress dialog
						progressDialog = new ProgressDialog(DestinationsActivity.this, AlertDialog.THEME_HOLO_DARK);
						progressDialog.setMessage(getString(R.string.textRetrievingPlaces));
						progressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						return refreshDistances(params);
					}

					@Override
					protected void onPostExecute(Void result) {
						showRefreshedPlaces(result);
					}

					// Runs on a background thread and updates the track's Prediction objects in
					// place. Entries marked arrived keep their distance.
					protected Void refreshDistances(Void... params) {
						// Make sure we have a new location value
						Location newLoc = iDidService.getBestLocation(iDidApplication.getInstance());
						// Refresh the distances in the list
						for (Prediction place : TrackRecorder.getInstance().getCurrent().getEntries()) {
							// Skip arrived predictions
							if (place.arrived) continue;
							// Update the distance
							place.updatePredictions(newLoc);
						}
						return null;
					}

					// Rebuilds the adapter from the same track list so the updated distances show.
					protected void showRefreshedPlaces(Void result) {
						super.onPostExecute(result);
						// Stop the progress dialog
						try {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						// Load the adapter
						if (TrackRecorder.getInstance().getCurrent() != null) {
							placesAdapter = new PlacesAdapter(DestinationsActivity.this, R.layout.my_places_list, (List<Prediction>)TrackRecorder.getInstance().getCurrent().getEntries());
							placesList.setAdapter(placesAdapter);
						}
					}
				};
				// Execute the task
				refreshTask.execute();				
			}
			else {
				// Just show the predictions
				if (TrackRecorder.getInstance().getCurrent() != null) {
					// Reached when the last prediction is at most 120000 ms (two minutes) old,
					// e.g. 90000 ms ago. At 150000 ms the refresh task above runs instead.
					placesAdapter = new PlacesAdapter(this, R.layout.my_places_list, (List<Prediction>)TrackRecorder.getInstance().getCurrent().getEntries());
					placesList.setAdapter(placesAdapter);
				}				
			}
		}
		// Open the first item in the list
		if (expandedItem == null && placesList.getFirstVisiblePosition() == 0) {
			placesList.post(new Runnable() {

				@Override
				public void run() {
					try {
						if (placesList.getChildCount() > 0) {
							Prediction prediction = (Prediction)placesList.getItemAtPosition(0);
							View view = placesList.getChildAt(0);
							if (view != null) {
								// Toggle the details
								toggleDetails(view, prediction.endPlace.id);
								// Bind the place details
								bindPlaceDetails(view, prediction, null, false);
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Not cancelable, so the only way out is OK, which finishes the activity. Every path with
	 * nothing to show ends here.
	 */
	private void showNoDestinationsDialog() {
		// Tell the user no destinations were found
		new AlertDialog.Builder(this)
			.setCancelable(false)
			.setIcon(R.drawable.ic_menu_home_amber)
			.setTitle(R.string.titlePossibleDestinations)
			.setMessage(R.string.errorNoDestinations)
			.setPositiveButton(R.string.actionOkay, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Close the activity
					finish();
				}
			}).create().show();		
	}
	
	/**
	 * loc may be null; the distance then shows only if the prediction already has a distance
	 * string. show=true forces the details open and hides both toggle icons, while show=false
	 * leaves visibility to toggleDetails.
	 */
	private void bindPlaceDetails(View view, Prediction prediction, Location loc, boolean show) {
		// Set the detailsView fields for this item
		if (prediction != null) {
			if (show) {
				view.findViewById(R.id.layoutDetails).setVisibility(View.VISIBLE);
				view.findViewById(R.id.imageExpand).setVisibility(View.GONE);
				view.findViewById(R.id.imageCollapse).setVisibility(View.GONE);
			}
			// Set the name
			TextView tvName = (TextView)view.findViewById(R.id.textPlaceName);
			setPlaceName(tvName, prediction);
			// Set the distance
			TextView tvDistance = (TextView)view.findViewById(R.id.textPlaceDistance);
			setPlaceDistance(tvDistance, prediction, loc);
			// Set traffic status 
			TextView tvTraffic = (TextView)view.findViewById(R.id.textTraffic);
			setTrafficStatus(tvTraffic, prediction);
			// Set the place photo
			ImageView ivPhoto = (ImageView)view.findViewById(R.id.imagePhotoThumb);
			IdidHelper.loadPlaceThumbnail(
					this, 
					ivPhoto, 
					prediction.endPlace, 
					prediction.endPlace.id, 
					R.drawable.ic_menu_home_amber_75);
			// Set the address
			TextView tvAddress = (TextView)view.findViewById(R.id.textPlaceAddress);
			setPlaceAddress(tvAddress, prediction);
			// Add action buttons
			addActionButtons(view, prediction);
		}
	}

	private void addActionButtons(View view, Prediction prediction) {
		ViewGroup layout = (ViewGroup)view.findViewById(R.id.layoutActions);
		// Cleared first because a row is rebound on every tap, and without this the buttons would
		// pile up. Call and Review are added only when the venue has a phone number or is
		// reviewable.
		layout.removeAllViews();
		Button button = null;

		// Add an actions button
		button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setActionsButton(button, prediction);
		layout.addView(button);

		// Add an alerts button
		button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setAlertButton(button, prediction);
		layout.addView(button);

		// Add a call button
		if (hasPhoneNumber(prediction)) {
			button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
			setCallButton(button, prediction);
			layout.addView(button);				
		}

		// Add the Drive button
		button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setDriveButton(button, prediction);
		layout.addView(button);

		// Add a Meet button
		button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setMeetButton(button, prediction);
		layout.addView(button);				

		// Add a notes button
		button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setNotesButton(button, prediction);
		layout.addView(button);

		// Add a Review button
		if (isReviewable(prediction)) {
			button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
			setReviewButton(button, prediction);
			layout.addView(button);				
		}

		// Add a Share button
		button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setShareButton(button, prediction);
		layout.addView(button);

		// Add an uber button
		button = (Button)getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setUberButton(button, prediction);
		layout.addView(button);
	}
	
	protected void setPlaceName(TextView nameView, Prediction prediction) {
		String name = null;
		// Set the place name
		if (prediction.endPlace.userName != null && !prediction.endPlace.userName.isEmpty()) {
			name = prediction.endPlace.userName;
		}
		else {
			name = prediction.endPlace.name;
		}
		nameView.setText(name);
		nameView.setVisibility(View.VISIBLE);
	}
	
	protected void setPlaceDistance(TextView distanceView, Prediction prediction, Location loc) {
		// Set the distance
		String distance = null;
		// A non-empty distance string from the prediction wins over computing one from loc.
		if (prediction.getName() != null && !prediction.getName().isEmpty()) {
			// Use the predictions getDistance method to check for a leg
			distance = prediction.getName();
		}
		else if (loc != null) {
			// Calculate the distance in miles
			DecimalFormat f = new DecimalFormat("#.##");
			// Converts metres to miles at 1609.34 m per mile. "#.##" drops trailing zeros, so
			// 2414.01 m gives "1.5 mls" and 3218.68 m gives "2 mls".
			double dist = (prediction.endPlace.location.distanceTo(loc) / 1609.34);
			distance = f.format(dist) + " mls";
		}
		// Color follows score: -2 red, -1 orange, 1 green, anything else midnight blue.
		// With no distance at all the view is hidden.
		if (distance != null && !distance.isEmpty()) {
			// Set the text color appropriately (traffic status: -2 bad, -1 poor, 1 good)
			if (prediction.score == -2) {
				distanceView.setTextColor(getResources().getColor(R.color.Red));
			}
			else if (prediction.score == -1) {
				distanceView.setTextColor(getResources().getColor(R.color.Orange));
			}
			else if (prediction.score == 1) {
				distanceView.setTextColor(getResources().getColor(R.color.Green));
			}
			else {
				distanceView.setTextColor(getResources().getColor(R.color.MidnightBlue));				
			}
			distanceView.setVisibility(View.VISIBLE);
			distanceView.setText(distance);
		}
		else {
			distanceView.setVisibility(View.GONE);
		}
	}
	
	private void setTrafficStatus(TextView tvTraffic, Prediction prediction) {
		// Closed info takes priority over traffic. For -2 the text is replaced only when
		// typeName is non-empty, and for -1 only the color changes, so in those cases the view
		// keeps whatever text it already held.
		if (prediction.note != null && !prediction.note.isEmpty()) {
			tvTraffic.setTextColor(getResources().getColor(R.color.Red));
			tvTraffic.setText(getString(R.string.sayIsClosed).toUpperCase(Locale.getDefault()));
			tvTraffic.setVisibility(View.VISIBLE);
		}
		else if (prediction.score == -2) {
			tvTraffic.setTextColor(getResources().getColor(R.color.Red));
			if (prediction.typeName != null && !prediction.typeName.isEmpty()) {
				tvTraffic.setText(getString(R.string.textTraffic).concat(": ").concat(prediction.typeName));
			}
			tvTraffic.setVisibility(View.VISIBLE);
		}
		else if (prediction.score == -1) {
			tvTraffic.setTextColor(getResources().getColor(R.color.Orange));
			tvTraffic.setVisibility(View.VISIBLE);
		}
		else {
			tvTraffic.setVisibility(View.GONE);						
		}
	}
	
	private void setPlaceAddress(TextView tvAddress, Prediction prediction) {
		// Visibility depends on address, but the text shown is the full address from the venue.
		if (prediction.endPlace.address != null && !prediction.endPlace.address.isEmpty()) {
			tvAddress.setVisibility(View.VISIBLE);
			tvAddress.setText(prediction.endPlace.getAddress());
		}
		else {
			tvAddress.setVisibility(View.GONE);
		}
	}

	/**
	 * Each button carries its Prediction in the tag, and the listener reads it back from the
	 * clicked view.
	 */
	private void setMeetButton(Button button, Prediction prediction) {
		button.setEnabled(true);
		button.setTag(prediction);
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calendar_32, 0, 0);
		button.setText(R.string.actionMeet);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prediction predict = (Prediction)v.getTag();
				IdidHelper.addPlaceToCalendar(
						DestinationsActivity.this, 
						predict.endPlace);
			}
		});
	}

	private void setDriveButton(Button button, Prediction prediction) {
		button.setEnabled(true);
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_navigate_32, 0, 0);
		button.setText(R.string.actionDrive);
		button.setTag(prediction);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prediction prediction = (Prediction)v.getTag();
				IdidHelper.navigateToLocation(
						DestinationsActivity.this, 
						prediction.endPlace.location);
			}
		});
	}

	private boolean hasPhoneNumber(Prediction prediction) {
		return (prediction.endPlace.phoneNumber != null && !prediction.endPlace.phoneNumber.isEmpty()); 
	}

	private void setCallButton(final Button callButton, final Prediction prediction) {
		// A phone on the prediction's venue is used directly. Otherwise ids without the "iDid-"
		// prefix are looked up through PlaceFinder in the background, and any other id hides the
		// button.
		if (prediction.endPlace.phoneNumber != null && !prediction.endPlace.phoneNumber.isEmpty()) {
			callButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_32, 0, 0);
			callButton.setText(R.string.actionCall);
			callButton.setEnabled(true);
			callButton.setTag(prediction);
			callButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IdidHelper.dialPhone(
							DestinationsActivity.this, 
							((Prediction)v.getTag()).endPlace.phoneNumber);
				}
			});
		}
		else if (prediction.endPlace.id != null && !prediction.endPlace.id.startsWith("iDid-")) {
			// For anything else just go by the venue id
			AsyncTask<Void, Void, Venue> task = new AsyncTask<Void, Void, Venue>() {

				@Override
				protected Venue doInBackground(Void... params) {
					return fetchVenue(params);
				}

				@Override
				protected void onPostExecute(Venue result) {
					showVenue(result);					
				}

				protected Venue fetchVenue(Void... params) {
					return PlaceFinder.findPlaceById(prediction.endPlace.id);
				}
				
				protected void showVenue(Venue result) {
					super.onPostExecute(result);
					// Update the call button
					try {
						// A missing result or a missing phone hides the button once the lookup
						// finishes.
						if (result != null && result.phoneNumber != null &&
								!result.phoneNumber.isEmpty()) {
							callButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_32, 0, 0);
							callButton.setText(R.string.actionCall);
							callButton.setEnabled(true);
							// The tag becomes the fetched Venue instead of the Prediction, so this
							// listener casts to Venue.
							callButton.setTag(result);
							callButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Venue venue = (Venue)v.getTag();
									IdidHelper.dialPhone(
											DestinationsActivity.this, 
											venue.phoneNumber);
								}
							});
						}
						else {
							callButton.setEnabled(false);
							callButton.setVisibility(View.GONE);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.execute();
		}
		else {
			callButton.setEnabled(false);
			callButton.setVisibility(View.GONE);
		}
	}

	private void setNotesButton(Button button, Prediction prediction) {
		if (prediction.endPlace.location != null) {
			button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_friendslist, 0, 0);
			button.setText(R.string.actionNotes);
			button.setEnabled(true);
			button.setTag(prediction);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					IdidHelper.editPlaceNote(
							DestinationsActivity.this, 
							((Prediction)v.getTag()).endPlace);
				}
			});
		}
		else {
			button.setEnabled(false);
			button.setVisibility(View.GONE);
		}
	}

	private boolean isReviewable(Prediction prediction) {
		return (prediction.endPlace.isExternal());
	}

	private void setReviewButton(final Button button, final Prediction prediction) {
		// Uses the same lookup scheme as the call button, keyed on extraInfo.
		if (prediction.endPlace.extraInfo != null && !prediction.endPlace.extraInfo.isEmpty()) {
			button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_reviews_32, 0, 0);
			button.setText(R.string.actionReview);
			button.setEnabled(true);
			button.setTag(prediction);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IdidHelper.openUri(
							DestinationsActivity.this, 
							((Prediction)v.getTag()).endPlace.extraInfo);
				}
			});
		}
		else if (prediction.endPlace.id != null && !prediction.endPlace.id.startsWith("iDid-")) {
			// For anything else just go by the venue id
			AsyncTask<Void, Void, Venue> task = new AsyncTask<Void, Void, Venue>() {

				@Override
				protected Venue doInBackground(Void... params) {
					return fetchVenue(params);			
				}

				@Override
				protected void onPostExecute(Venue result) {
					showVenue(result);					
				}

				protected Venue fetchVenue(Void... params) {
					return PlaceFinder.findPlaceById(prediction.endPlace.id);
				}

				protected void showVenue(Venue result) {
					super.onPostExecute(result);
					// Update the review button
					try {
						if (result != null && result.extraInfo != null &&
								!result.extraInfo.isEmpty()) {
							button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_reviews_32, 0, 0);
							button.setText(R.string.actionReview);
							button.setEnabled(true);
							// The tag switches to the fetched Venue, matching the cast in this
							// listener.
							button.setTag(result);
							button.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									IdidHelper.openUri(
											DestinationsActivity.this, 
											((Venue)v.getTag()).extraInfo);							
								}
							});
						}
						else {
							button.setEnabled(false);
							button.setVisibility(View.GONE);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			task.execute();
		}
		else {
			button.setEnabled(false);
			button.setVisibility(View.GONE);
		}
	}

	private void setActionsButton(Button button, Prediction prediction) {
		button.setEnabled(true);
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_settings_36, 0, 0);
		button.setText(R.string.actionActions);
		button.setTag(prediction);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IdidHelper.openPlaceActions(
						DestinationsActivity.this, 
						((Prediction)v.getTag()).endPlace.id, null, null);
			}
		});
	}

	private void setUberButton(Button button, Prediction prediction) {
		// Without a venue location the button is disabled but stays visible, unlike the buttons
		// that hide themselves.
		if (prediction.endPlace.location != null) {
			button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_uber_white_32, 0, 0);
			button.setText(R.string.actionUber);
			button.setEnabled(true);
			button.setTag(prediction);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// When the current event is a HOVER event, the pickup is that event's address
					// and location. Otherwise the pickup is the last known location with no
					// address. The drop-off is always the predicted venue.
					Prediction prediction = (Prediction)v.getTag();
					// Order an uber taxi
					if (TrackRecorder.getInstance().getCurrent() != null &&
						TrackRecorder.getInstance().getCurrent().getEvent() != null &&
						TrackRecorder.getInstance().getCurrent().getEvent().getType().equals(EventMarker.HOVER.toString())) {
						CalendarEvent2 calEvent = TrackRecorder.getInstance().getCurrent().getEvent();
						IdidHelper.requestUberRide(DestinationsActivity.this, 
								null, 
								calEvent.getAddress(), 
								calEvent.getLocation(), 
								null, 
								prediction.endPlace.address, 
								prediction.endPlace.location);
					}
					else {
						IdidHelper.requestUberRide(DestinationsActivity.this, 
								null, 
								null, 
								iDidService.getBestLocation(DestinationsActivity.this), 
								null, 
								prediction.endPlace.address, 
								prediction.endPlace.location);
					}
				}
			});
		}
		else {
			button.setEnabled(false);
		}
	}

	private void setAlertButton(Button button, Prediction prediction) {
		button.setEnabled(true);
		button.setTag(prediction);
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alert_gray_32, 0, 0);
		button.setText(R.string.actionAlert);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IdidHelper.openAlertActions(
						-1L, 
						((Prediction)v.getTag()).endPlace,
						null);
			}
		});
	}
	
	private void setShareButton(Button button, Prediction prediction) {
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_share_32, 0, 0);
		button.setText(R.string.actionShare);
		button.setEnabled(true);
		button.setTag(prediction);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Prediction prediction = (Prediction)v.getTag();
				// Tell friends about the location
				IdidHelper.sharePlace(
						DestinationsActivity.this, 
						prediction.endPlace);
			}			
		});		
	}
	
	/**
	 * Only one row is open at a time. Any open row is collapsed first, then this row is always
	 * opened, so tapping an open row keeps it open. tag becomes expandedItem and must be the venue
	 * id for getView to match it.
	 */
	private void toggleDetails(View item, Object tag) {
		// If an existing view is expanded collapse it and add back the icon
		if (expandedView != null) {
			// Relies on the details layout sitting directly in the row that also holds the expand
			// and collapse icons.
			View parent = (View)expandedView.getParent();
			expandedView.setVisibility(View.GONE);
			parent.findViewById(R.id.imageExpand).setVisibility(View.VISIBLE);
			View icon = parent.findViewById(R.id.imageCollapse);
			icon.setVisibility(View.GONE);
			icon.setOnClickListener(null);
			expandedView = null;
			expandedItem = null;
		}
		// Get the layoutDetails field from the view and expand it
		View detailsView = item.findViewById(R.id.layoutDetails);
		detailsView.setVisibility(View.VISIBLE);
		// Set the expanded item
		expandedItem = tag;
		// Set up the collapse icon
		View collapse = item.findViewById(R.id.imageCollapse);
		collapse.setVisibility(View.VISIBLE);
		// The collapse icon carries its details view in the tag, so the listener can close it
		// without looking up the row.
		collapse.setTag(detailsView);
		collapse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View vDetails = (View)v.getTag();
				vDetails.setVisibility(View.GONE);
				View vParent = (View)vDetails.getParent();
				vParent.findViewById(R.id.imageExpand).setVisibility(View.VISIBLE);
				View vCollapse = vParent.findViewById(R.id.imageCollapse);
				vCollapse.setVisibility(View.GONE);
				vCollapse.setOnClickListener(null);
				expandedView = null;
				expandedItem = null;
			}
		});
		// XOut the expand icon
		item.findViewById(R.id.imageExpand).setVisibility(View.GONE);
		// Set the expanded view
		expandedView = detailsView;
	}
	
	class PlacesAdapter extends ArrayAdapter<Prediction> {

		public PlacesAdapter(Context context, int resource,
				List<Prediction> objects) {
			super(context, resource, objects);
		}

		/**
		 * Only the name, distance, traffic, toggle icons and details visibility are set per row.
		 * The photo, address and action buttons are filled in by bindPlaceDetails when a row is
		 * tapped or auto-expanded, and again when the open row is drawn.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Always inflates detailed_my_places_row, so the resource id passed to the constructor
			// is not used here. attachToRoot is false so the row gets the list's layout params.
			if (convertView == null) {
				// Show the details view
				convertView = getLayoutInflater().inflate(R.layout.detailed_my_places_row, placesList, false);
			}
			// Get the selected Prediction
			final Prediction prediction = getItem(position);
			// Get the name textview
			TextView tvName = (TextView)convertView.findViewById(R.id.textPlaceName);
			// Set the name
			setPlaceName(tvName, prediction);
			// Get the distance textview
			TextView tvDistance = (TextView)convertView.findViewById(R.id.textPlaceDistance);
			setPlaceDistance(tvDistance, prediction, null);
			// Set traffic status 
			TextView tvTraffic = (TextView)convertView.findViewById(R.id.textTraffic);
			setTrafficStatus(tvTraffic, prediction);
			// See if we need to expand the item
			View detailsView = convertView.findViewById(R.id.layoutDetails);
			// Recycled rows get their open or closed state, icons and details recomputed here from
			// the venue id in expandedItem, so a reused view never keeps another row's open
			// details. venue.id must be non-null or this throws.
			if (expandedItem != null && prediction.endPlace.id.equals(expandedItem)) {
				// Expand the view and bind its details, as a tap does
				toggleDetails(convertView, expandedItem);
				bindPlaceDetails(convertView, prediction, null, false);
			}
			else {
				detailsView.setVisibility(View.GONE);
				convertView.findViewById(R.id.imageExpand).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageCollapse).setVisibility(View.GONE);
			}
			// Return the View
			return convertView;
		}
	};
}
