/*
 * Shows the cached predictions for one place type in a list whose rows can open a details panel.
 * Tapping a row, or on resume the top row when nothing is open, starts two background tasks on the
 * same Prediction. One refreshes it against the user's location and rebinds the distance and
 * traffic text. The other fills in place details behind a progress dialog, then expands that row
 * and binds its full content and action buttons. expandedDetailsView and expandedItemKey track the
 * open row; expandDetails and the adapter's getView keep them in step as rows are opened,
 * collapsed and recycled.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbetix.idid.LikePlacesFragmentActivity;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidService;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class PlacesListFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = PlacesListFragment.class.getSimpleName();
	private View rootView = null;
	private ListView listView = null;
	/**
	 * The layoutDetails view that is open now, or null. Its parent view is expected to hold the
	 * imageExpand and imageCollapse icons, which expandDetails toggles through getParent().
	 */
	private View expandedDetailsView = null;
	/**
	 * Read once in onCreateView and used for every distance label and prediction refresh. It may
	 * be null, and then rows without a prediction name show no distance.
	 */
	private Location userLocation = null;
	private PlaceAdapter adapter = null;
	/**
	 * endPlace.id of the expanded item, kept apart from the view so getView can reopen the right
	 * row after recycling. Null means nothing is expanded; onResume then auto-expands the top row.
	 */
	private Object expandedItemKey = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		userLocation = iDidService.getBestLocation(getActivity());
		
		rootView = inflater.inflate(R.layout.like_places_list, container, false);

		listView = (ListView)rootView.findViewById(R.id.listLikePlaces);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
				// Both tasks below share this one Prediction. The first mutates it with
				// updatePredictions, the second fills its endPlace in place, and each returns the
				// same instance.
				final Prediction place = (Prediction) parent.getItemAtPosition(position);
				
				final Activity activity = getActivity();

				// One dialog per click. The details task shows it in onPreExecute and dismisses it
				// when it finishes.
				final ProgressDialog dialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);

				(new AsyncTask<Void, Void, Prediction>() {
					@Override
					protected Prediction doInBackground(Void... params) {
						return updatePredictionsInBackground(params);
					}
					
					@Override
					protected void onPostExecute(Prediction result) {
						showDistanceAndTraffic(result);
					}

					protected Prediction updatePredictionsInBackground(Void... params) {
						place.updatePredictions(userLocation);
						return place;
					}
					
					protected void showDistanceAndTraffic(Prediction result) {
						super.onPostExecute(result);
						
						// The fragment may have been detached while the task ran, and getResources
						// in bindDistance throws on a detached fragment, so binding is skipped.
						if (isAdded()) {
							TextView textPlaceDistance = (TextView)itemView.findViewById(R.id.textPlaceDistance);
							bindDistance(textPlaceDistance, result, userLocation);
							
							// Always show/hide traffic
							TextView textTraffic = (TextView)itemView.findViewById(R.id.textTraffic);
							bindTraffic(textTraffic, result);
						}
					}
				}).execute();
				
				(new AsyncTask<Void, Void, Prediction>() {
					@Override
					protected Prediction doInBackground(Void... params) {
						return fetchDetailsInBackground(params);
					}
					
					@Override
					protected void onPostExecute(Prediction result) {
						showDetails(result);
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						
						dialog.setMessage(activity.getString(R.string.textGettingPlaceDetails));
						dialog.show();
					}

					protected Prediction fetchDetailsInBackground(Void... params) {
						// fillDetails works on endPlace in place, and the task then returns the
						// same object it already held.
						PlaceFinder.fillDetails(place.endPlace);
						
						return place;
					}
					
					protected void showDetails(Prediction result) {
						super.onPostExecute(result);

						// Dismissing can throw if the activity's window is already gone. The
						// exception is only printed, so the row update below still runs.
						try {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
						catch(Exception e) {
							e.printStackTrace();
						}

						if (result != null && isAdded()) {
							// expandDetails runs first, so it records this item's id and sets the
							// icons. bindPlaceRow is passed false so it leaves those icons as set.
							expandDetails(itemView, place.endPlace.id);
							
							bindPlaceRow(itemView, place, userLocation, false);
						}
					}
				}).execute();
				
			}
		});
		
		// The arguments must exist and carry "keyPlaceType", which selects one list from the
		// cached predictions.
		String placeType = this.getArguments().getString("keyPlaceType");
		// The cast means this fragment only works inside LikePlacesFragmentActivity, which holds
		// the shared search result.
		LikePlacesCache lookupResult = ((LikePlacesFragmentActivity)getActivity()).getSearchResult();
		// If the cache, its map, or the entry for this type is missing, the user gets the
		// stale-data toast and the host activity finishes. The inflated view is still returned,
		// with no adapter set.
		if (lookupResult != null && lookupResult.predictionsByType != null
				&& lookupResult.predictionsByType.get(placeType) != null) {
			// getView below builds its own rows from detailed_my_places_row, so this layout id is
			// not used for list rows.
			adapter = new PlaceAdapter(getActivity(), R.layout.like_places_list, lookupResult.predictionsByType.get(placeType));
			listView.setAdapter(adapter);
		}
		else {
			Toast.makeText(getActivity(), R.string.errorStale, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If we have a result but items aren't already expanded, expand the first one
		if (expandedItemKey == null && listView.getFirstVisiblePosition() == 0 && listView.getChildCount() > 0) {
			// Posting defers the work to a later pass of the UI thread's message queue, after the
			// current callback returns.
			listView.post(new Runnable() {
                @Override
                public void run() {
					// The item comes from adapter position 0, while the result handlers below look
					// up child 0 when they finish.
					final Prediction place = (Prediction) listView.getItemAtPosition(0);
					
					final Activity activity = getActivity();
					final ProgressDialog dialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
					
					(new AsyncTask<Void, Void, Prediction>() {
						@Override
						protected Prediction doInBackground(Void... params) {
							return updatePredictionsInBackground(params);
						}
						
						@Override
						protected void onPostExecute(Prediction result) {
							showDistanceAndTraffic(result);
						}

						protected Prediction updatePredictionsInBackground(Void... params) {
							place.updatePredictions(userLocation);
							return place;
						}
						
						protected void showDistanceAndTraffic(Prediction result) {
							super.onPostExecute(result);
							
							// Unlike the click path, this handler also checks the result for null
							// before binding.
							if (result != null && isAdded()) {
								// The child is fetched when the task finishes, so it is whichever
								// row view sits at the top at that moment.
								View view = listView.getChildAt(0);
								if (view != null) {
									TextView textPlaceDistance = (TextView)view.findViewById(R.id.textPlaceDistance);
									bindDistance(textPlaceDistance, result, userLocation);
									
									// Always show/hide traffic
									TextView textTraffic = (TextView)view.findViewById(R.id.textTraffic);
									bindTraffic(textTraffic, result);
								}
							}
						}
					}).execute();
					
					
					(new AsyncTask<Void, Void, Prediction>() {
						@Override
						protected Prediction doInBackground(Void... params) {
							return fetchDetailsInBackground(params);
						}
						
						@Override
						protected void onPostExecute(Prediction result) {
							showDetails(result);
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							
							dialog.setMessage(activity.getString(R.string.textGettingPlaceDetails));
							dialog.show();
						}

						protected Prediction fetchDetailsInBackground(Void... params) {
							PlaceFinder.fillDetails(place.endPlace);
							
							return place;
						}
						
						protected void showDetails(Prediction result) {
							super.onPostExecute(result);

							try {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							}
							catch(Exception e) {
								e.printStackTrace();
							}

							if (result != null && isAdded()) {
								View view = listView.getChildAt(0);
								if (view != null) {
									// Assume it's the one
									expandDetails(view, place.endPlace.id);
									bindPlaceRow(view, place, userLocation, false);
								}
							}
						}
					}).execute();
                }});
		}
	}
	
	/**
	 * A null prediction leaves the row untouched. With showAllDetails true the details panel is
	 * forced open and both icons are hidden, but expandedDetailsView is not updated; every call
	 * shown here passes false.
	 */
	private void bindPlaceRow(View view, Prediction prediction, Location myLocation, boolean showAllDetails) {
		if (prediction != null) {
			// Optionally force the details open and hide the expand/collapse icons
			if (showAllDetails) {
				view.findViewById(R.id.layoutDetails).setVisibility(View.VISIBLE);
				view.findViewById(R.id.imageExpand).setVisibility(View.GONE);
				view.findViewById(R.id.imageCollapse).setVisibility(View.GONE);
			}

			bindDistance((TextView)view.findViewById(R.id.textPlaceDistance), prediction, myLocation);
			
			bindName((TextView)view.findViewById(R.id.textPlaceName), prediction);
			
			bindTraffic((TextView)view.findViewById(R.id.textTraffic), prediction);

			ImageView image = (ImageView)view.findViewById(R.id.imagePhotoThumb);
			// The drawable id is passed as the fallback image for the thumbnail loader.
			IdidHelper.loadPlaceThumbnail(getActivity(), image, prediction.endPlace, 
					prediction.endPlace.id, R.drawable.ic_menu_home_amber_75);

			bindAddress((TextView)view.findViewById(R.id.textPlaceAddress), prediction);
			
			bindActions(view, prediction);			
		}
	}

	/**
	 * Clearing the container first keeps the button set from growing each time the same row is
	 * rebound. Buttons are added in a fixed order: alert, call, drive, meet, notes, reviews,
	 * share, uber. Only call and reviews depend on a condition.
	 */
	private void bindActions(View view, Prediction prediction) {
		ViewGroup layout = (ViewGroup)view.findViewById(R.id.layoutActions);
		layout.removeAllViews();

		// Always show alert, use default if necessary
		Button alertButton = (Button)this.getActivity().getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setupAlertButton(alertButton, prediction);
		layout.addView(alertButton);
		
		// Show phone if available
		if (hasPhone(prediction)) {
			Button callButton = (Button)this.getActivity().getLayoutInflater().inflate(R.layout.action_button, layout, false);
			setupCallButton(callButton, prediction);
			layout.addView(callButton);
		}
		
		// Always show drive, use default if necessary
		Button driveButton = (Button)this.getActivity().getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setupDriveButton(driveButton, prediction);
		layout.addView(driveButton);

		// Always show meet, use default if necessary
		Button meetButton = (Button)this.getActivity().getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setupMeetButton(meetButton, prediction);
		layout.addView(meetButton);
		
		// Always show notes, use default if necessary
		Button notesButton = (Button)this.getActivity().getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setupNotesButton(notesButton, prediction);
		layout.addView(notesButton);

		// Show reviews if available
		if (hasReviews(prediction)) {
	        Button reviewButton = (Button)this.getActivity().getLayoutInflater().inflate(R.layout.action_button, layout, false);
			setupReviewButton(reviewButton, prediction);
			layout.addView(reviewButton);
		}
		
		// Always show share, use default if necessary
		Button shareButton = (Button)this.getActivity().getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setupShareButton(shareButton, prediction);
		layout.addView(shareButton);
		
		// Always show uber
		Button uberButton = (Button)this.getActivity().getLayoutInflater().inflate(R.layout.action_button, layout, false);
		setupUberButton(uberButton, prediction);
		layout.addView(uberButton);
	}
	
	private void bindName(TextView view, Prediction prediction) {
		// A null name shows as empty text, but the view is still made visible.
		view.setText(prediction.endPlace.name != null ? prediction.endPlace.name : "");
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses the prediction's name text when present. Otherwise it shows the straight-line distance
	 * in miles, or hides the view when neither is available. The colour follows the score: -2 red,
	 * -1 orange, 1 green, anything else midnight blue.
	 */
	private void bindDistance(TextView view, Prediction prediction, Location myLocation) {
		String message = null;

		if (prediction.getName() != null) {
			message = prediction.name;
		}
		else if (myLocation != null) {
			// If not, then use the straight-line distance in miles
			DecimalFormat df = new DecimalFormat("#.##");
			// Metres divided by 1609.34, formatted to at most two decimals. For example, 3218.68 m
			// gives "2 mls" and 1000 m gives 0.62137…, shown as "0.62 mls".
			message = df.format(prediction.endPlace.location.distanceTo(myLocation) / 1609.34) + " mls";
		}
		
		if (message != null && !message.isEmpty()) {
			// If there's traffic, then use red/orange
			if (prediction.score == -2) {
				view.setTextColor(getResources().getColor(R.color.Red));
			}
			else if (prediction.score == -1) {
				view.setTextColor(getResources().getColor(R.color.Orange));
			}
			else if (prediction.score == 1) {
				view.setTextColor(getResources().getColor(R.color.Green));
			}
			else {
				// Otherwise midnight blue
				view.setTextColor(getResources().getColor(R.color.MidnightBlue));
			}
			
			view.setVisibility(View.VISIBLE);
			view.setText(message);
		}
		else {
			view.setVisibility(View.GONE);
		}
	}
	
	private void bindAddress(TextView view, Prediction prediction) {
		// Visibility depends on the raw address field, but the text shown comes from getAddress().
		if (prediction.endPlace.address == null || prediction.endPlace.address.isEmpty()) {
			view.setVisibility(View.GONE);
		}
		else {
			view.setVisibility(View.VISIBLE);
			view.setText(prediction.endPlace.getAddress());
		}
	}
	
	private void setupMeetButton(Button button, Prediction prediction) {
		button.setEnabled(true);
		// The prediction travels in the view tag, and the listener reads it back from the clicked
		// view rather than from the enclosing call.
		button.setTag(prediction);
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calendar_32, 0, 0);
		button.setText(R.string.actionMeet);
		button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
    			Prediction prediction = (Prediction)view.getTag();
    			IdidHelper.addPlaceToCalendar(getActivity(), prediction.endPlace);
            }
        });		
	}
	
	/**
	 * A non-empty note takes priority over the score and shows the closed text in upper case for
	 * the default locale. Score -2 sets the traffic text only when typeName has content. Score -1
	 * changes only the colour and visibility, so the text stays whatever the view already held.
	 */
	private void bindTraffic(TextView view, Prediction prediction) {
		if (prediction.note != null && !prediction.note.isEmpty()) {
			view.setTextColor(getResources().getColor(R.color.Red));
			view.setText(getString(R.string.sayIsClosed).toUpperCase(Locale.getDefault()));
			view.setVisibility(View.VISIBLE);
		}
		else if (prediction.score == -2) {
			view.setTextColor(getResources().getColor(R.color.Red));
			if (prediction.typeName != null && !prediction.typeName.isEmpty()) {
				view.setText(getString(R.string.textTraffic).concat(": ").concat(prediction.typeName));
			}
			view.setVisibility(View.VISIBLE);
		}
		else if (prediction.score == -1) {
			view.setTextColor(getResources().getColor(R.color.Orange));
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.GONE);
		}
	}
	
	private void setupDriveButton(Button button, Prediction prediction) {
		button.setEnabled(true);
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_navigate_32, 0, 0);
		button.setText(R.string.actionDrive);
		button.setTag(prediction);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Prediction prediction = (Prediction)view.getTag();
				// Starts navigation to the place's stored location.
				IdidHelper.navigateToLocation(getActivity(), prediction.endPlace.location);
			}
		});
	}

	/**
	 * The call button is added only when phoneNumber has text, and that text is what gets dialed.
	 */
	private boolean hasPhone(Prediction prediction) {
		// Decides whether bindActions adds the call button.
		return prediction.endPlace.phoneNumber != null && !prediction.endPlace.phoneNumber.isEmpty();
	}
	
	/**
	 * Three outcomes. A known phone number dials directly. An id that does not start with "iDid-"
	 * triggers a background lookup by id, and the button stays in its inflated state until the
	 * result arrives. Anything else disables and hides the button.
	 */
	private void setupCallButton(final Button button, final Prediction prediction) {
		if (prediction.endPlace.phoneNumber != null && !prediction.endPlace.phoneNumber.isEmpty()) {
			button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_32, 0, 0);
			button.setText(R.string.actionCall);
			button.setEnabled(true);
			button.setTag(prediction);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Prediction callPrediction = (Prediction)view.getTag();
					IdidHelper.dialPhone(getActivity(), callPrediction.endPlace.phoneNumber);
				}
			});
		}
		else if (prediction.endPlace.id != null && !prediction.endPlace.id.startsWith("iDid-")) {
			// Do deferred async lookup
			(new AsyncTask<Void, Void, Venue>() {
                @Override
                protected Venue doInBackground(final Void... params) {
					return lookupInBackground(params);
                }

                @Override
                protected void onPostExecute(final Venue venue) {
                	showCallButton(venue);
                }

                protected Venue lookupInBackground(final Void... params) {
					// Runs on the worker thread and may return null, which the handler below
					// treats like a missing phone number.
					return PlaceFinder.findPlaceById(prediction.endPlace.id);
                }
                
    			protected void showCallButton(final Venue venue) {
    				super.onPostExecute(venue);       
    				
    				// The isAdded check and all view updates sit inside the try, so any failure is
    				// printed and the button keeps its current state.
    				try {
    					if (isAdded()) {
		    				if (venue != null && venue.phoneNumber != null && !venue.phoneNumber.isEmpty()) {
		    					button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_32, 0, 0);
		    					button.setText(R.string.actionCall);
		    					button.setEnabled(true);
		    					// After the lookup the tag holds the Venue instead of the
		    					// Prediction, and this listener casts the tag to match.
		    					button.setTag(venue);
		    					button.setOnClickListener(new OnClickListener() {
		    						@Override
		    						public void onClick(View view) {
		    							Venue callVenue = (Venue)view.getTag();
		    							IdidHelper.dialPhone(getActivity(), callVenue.phoneNumber);
		    						}
		    					});
		    				}
		    				else {
		    					button.setEnabled(false);
		    					button.setVisibility(View.GONE);
		    				}
    					}
    				}
                	catch(Exception e) {
                		e.printStackTrace();
                	}
                }				
        	}).execute();					
		}
		else {
			button.setEnabled(false);
			button.setVisibility(View.GONE);
		}
	}
	
	private void setupNotesButton(Button button, Prediction prediction) {
		// Notes need the place's location. Without it the button is disabled and removed from the
		// layout.
		if (prediction.endPlace.location != null) {
			button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_friendslist, 0, 0);
			button.setText(R.string.actionNotes);
			button.setEnabled(true);
			button.setTag(prediction);
			button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
        			Prediction prediction = (Prediction)view.getTag();
					IdidHelper.editPlaceNote(getActivity(), prediction.endPlace);
                }
            });
		}
		else {
			button.setEnabled(false);
			button.setVisibility(View.GONE);
		}		
	}

	private boolean hasReviews(Prediction prediction) {
		// Reports whether the place is external; the review link itself is checked in
		// setupReviewButton.
		return prediction.endPlace.isExternal();
	}
	
	private void setupReviewButton(final Button button, final Prediction prediction) {
		// Follows the same three-way pattern as the call button, with extraInfo as the link opened
		// on click.
		if (prediction.endPlace.extraInfo != null && !prediction.endPlace.extraInfo.isEmpty()) {
			button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_reviews_32, 0, 0);
			button.setText(R.string.actionReview);
			button.setEnabled(true);
			button.setTag(prediction);
			button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
        			Prediction prediction = (Prediction)view.getTag();
        			IdidHelper.openUri(getActivity(), prediction.endPlace.extraInfo);
                }
            });
		}
		else if (prediction.endPlace.id != null && !prediction.endPlace.id.startsWith("iDid-")) {
			// Do deferred async lookup
			(new AsyncTask<Void, Void, Venue>() {
                @Override
                protected Venue doInBackground(final Void... params) {
					return lookupInBackground(params);
                }

                @Override
                protected void onPostExecute(final Venue venue) {
                	showReviewButton(venue);
                }

                protected Venue lookupInBackground(final Void... params) {
					return PlaceFinder.findPlaceById(prediction.endPlace.id);
                }
                
    			protected void showReviewButton(final Venue venue) {
    				super.onPostExecute(venue);     		
    				
    				try {
    					if (isAdded()) {
		    				// A null venue or empty extraInfo hides the button, the same as having
		    				// no id to look up.
		    				if (venue != null && venue.extraInfo != null && !venue.extraInfo.isEmpty()) {
		    					button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_reviews_32, 0, 0);
		    					button.setText(R.string.actionReview);
		    					button.setEnabled(true);
		    					button.setTag(venue);
		    					button.setOnClickListener(new OnClickListener() {
		    						@Override
		    						public void onClick(View view) {
		    							Venue reviewVenue = (Venue)view.getTag();
		    							IdidHelper.openUri(getActivity(), reviewVenue.extraInfo);
		    						}
		    					});
		    				}
		    				else {
		    					button.setEnabled(false);
		    					button.setVisibility(View.GONE);
		    				}
    					}
                	}
                	catch(Exception e) {
                		e.printStackTrace();
                	}
    			}
        	}).execute();					
		}
		else {
			button.setEnabled(false);
			button.setVisibility(View.GONE);
		}
	}
	
	private void setupUberButton(Button button, Prediction prediction) {
		// Without a location the button is only disabled and stays visible, unlike the notes
		// button, which is also removed.
		if (prediction.endPlace.location != null) {
	        button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_uber_white_32, 0, 0);
			button.setText(R.string.actionUber);
			button.setEnabled(true);
			button.setTag(prediction);
			button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
        			Prediction placePrediction = (Prediction)view.getTag();
        			// If the recorder's current item has an event of type HOVER, that event's
        			// location text and location become the pickup. Otherwise the pickup is the
        			// best location read at click time. The drop-off is always this place's
        			// address and location.
        			if (TrackRecorder.getInstance().getCurrent() != null && TrackRecorder.getInstance().getCurrent().getEvent() != null &&
        					TrackRecorder.getInstance().getCurrent().getEvent().getType().equals(EventMarker.HOVER.toString())) {
						CalendarEvent2 currentHover = TrackRecorder.getInstance().getCurrent().getEvent();
						IdidHelper.requestUberRide(getActivity(), null, currentHover.getLocationText(), 
								currentHover.getLocation(), null, 
								placePrediction.endPlace.address, placePrediction.endPlace.location);
        			}        			  
        			else {
						IdidHelper.requestUberRide(getActivity(), null, null, 
								iDidService.getBestLocation(getActivity()), null,
								placePrediction.endPlace.address, placePrediction.endPlace.location);
        			}
                }
            });
		}
		else {
			button.setEnabled(false);
		}
	}
	
	private void setupAlertButton(Button button, Prediction prediction) {
		button.setEnabled(true);
		button.setTag(prediction);
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alert_gray_32, 0, 0);
		button.setText(R.string.actionAlert);
		button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    			Prediction prediction = (Prediction)v.getTag();
    			IdidHelper.openAlertActions(-1L, prediction.endPlace, null);
            }
        });		
	}

	private void setupShareButton(final Button button, final Prediction prediction) {
		button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_share_32, 0, 0);
		button.setText(R.string.actionShare);
		button.setEnabled(true);
		button.setTag(prediction);
		button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
    			Prediction prediction = (Prediction)view.getTag();
    			IdidHelper.sharePlace(getActivity(), prediction.endPlace);
            }
        });
	}

	/**
	 * Only one details panel stays open through this method. The previously recorded panel is
	 * collapsed and its collapse listener cleared before the given row is opened, even when both
	 * are the same row.
	 */
	private void expandDetails(View view, Object itemKey) {
		// Close existing expanded view
		if (expandedDetailsView != null) {
			expandedDetailsView.setVisibility(View.GONE);
			((View)expandedDetailsView.getParent()).findViewById(R.id.imageExpand).setVisibility(View.VISIBLE);
			View imageCollapse = ((View)expandedDetailsView.getParent()).findViewById(R.id.imageCollapse); 
			imageCollapse.setVisibility(View.GONE);
			imageCollapse.setOnClickListener(null);
			expandedDetailsView = null;
			expandedItemKey = null;
		}

		// Open given view
		View detailsView = view.findViewById(R.id.layoutDetails);
		detailsView.setVisibility(View.VISIBLE);
		// The key is recorded before the collapse listener is set up, so getView can reopen this
		// item if its row view is recycled.
		expandedItemKey = itemKey;
		
		View imageCollapse = view.findViewById(R.id.imageCollapse); 
		imageCollapse.setVisibility(View.VISIBLE);
		// The collapse icon carries its own details panel in its tag, so the listener can collapse
		// it without relying on the shared field.
		imageCollapse.setTag(detailsView);
		imageCollapse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
    			View detailsView = (View)view.getTag();
    			detailsView.setVisibility(View.GONE);
    			((View)detailsView.getParent()).findViewById(R.id.imageExpand).setVisibility(View.VISIBLE);
    			View imageCollapse = ((View)detailsView.getParent()).findViewById(R.id.imageCollapse); 
    			imageCollapse.setVisibility(View.GONE);
    			imageCollapse.setOnClickListener(null);
    			// Clearing both fields means getView will not reopen the item, and onResume may
    			// auto-expand the top row again.
    			expandedDetailsView = null;
    			expandedItemKey = null;
            }
        });
		
		// The expand icon gets no listener here; rows are expanded through the list's item click
		// instead.
		view.findViewById(R.id.imageExpand).setVisibility(View.GONE);
		
		expandedDetailsView = detailsView;
	}
	
	/**
	 * Collapsed rows get only name and distance. Traffic, thumbnail, address and action buttons
	 * are bound only for the expanded item, through bindPlaceRow.
	 */
	class PlaceAdapter extends ArrayAdapter<Prediction> {
		public PlaceAdapter(Context context, int id, List<Prediction> listPlaces) {
			super(context, id, listPlaces);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Use existing row if there was one provided
			if (convertView == null) {
				// Inflated against the list for layout parameters but not attached; the ListView
				// adds the returned view itself.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.detailed_my_places_row, listView, false);
			}
			
			Prediction prediction = getItem(position);

			TextView textPlaceName = (TextView)convertView.findViewById(R.id.textPlaceName);
			bindName(textPlaceName, prediction);
			
			TextView textPlaceDistance = (TextView)convertView.findViewById(R.id.textPlaceDistance);
			bindDistance(textPlaceDistance, prediction, userLocation);
			
			View layoutDetails = convertView.findViewById(R.id.layoutDetails);
			// While a row is expanded, each bound item's endPlace.id is compared with the key, and
			// a null id never matches.
			if (expandedItemKey != null && expandedItemKey.equals(prediction.endPlace.id)) {
				// Re-expanding a recycled view also collapses the previously recorded panel, which
				// may belong to a different row view, and then rebinds the full row.
				expandDetails(convertView, expandedItemKey);
				bindPlaceRow(convertView, prediction, userLocation, false);
			}
			else {
				// A recycled view may still hold the tracked open panel while showing another
				// item. Dropping the reference stops a later expandDetails from collapsing a row
				// that now belongs to something else.
				if (layoutDetails == expandedDetailsView) {
					expandedDetailsView = null;
				}
				// The row is reset to its collapsed look regardless, because a recycled view keeps
				// the visibility and listeners from its previous item.
				layoutDetails.setVisibility(View.GONE);
				convertView.findViewById(R.id.imageExpand).setVisibility(View.VISIBLE);
				View imageCollapse = convertView.findViewById(R.id.imageCollapse);
				imageCollapse.setVisibility(View.GONE);
				imageCollapse.setOnClickListener(null);
			}
			
			return convertView;
		}
	}
}
