/*
 * Lets the user attach actions to a trip from one place to another: a call, a text, an email, a
 * note to self, automations, settings, a trigger distance and two flags. onCreate loads or builds
 * the one TransitionRule held in the transition field. Each setup method then wires one part of
 * the screen to that shared object, reading its current values and writing changes back in place.
 * Contact pickers and the automations and settings screens are started for a result, and
 * onActivityResult routes each reply by request code back into the rule. Three background tasks
 * resolve the two places and the candidate routes, and the route task sizes the trigger-distance
 * bar.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.DirectionsFetcher;
import unnamed.DirectionsResponse;
import unnamed.IdidHelper;
import unnamed.LocationFix;
import unnamed.PlaceDatabase;
import unnamed.PlaceFinder;
import unnamed.SharingManager;
import unnamed.TransitionRule;
import unnamed.TransitionAction;
import unnamed.TransitionRouteStore;
import unnamed.TransitionRuleStore;
import unnamed.Venue;

/**
 * Edits the actions tied to one transition between two places. An existing transition is opened by
 * its "keyTransitionId" extra. Otherwise a new, unsaved transition is built from the start and end
 * place keys. Edits are written straight into the in-memory transition, and only the Done button
 * hands it to TransitionRuleStore.
 */
public class TransitionActionsActivity extends Activity {
	protected static final String logTag = TransitionActionsActivity.class.getSimpleName();
	/**
	 * The rule being edited, shared by every listener and background task in this class. It is set
	 * once in onCreate and never replaced, so the listeners read it without null checks.
	 */
	private TransitionRule transition = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// -1 means no saved transition was given. Delete and the route task compare transition.id
		// with -1 in the same way to tell an unsaved rule from a stored one.
		long keyTransitionId = intent.getLongExtra("keyTransitionId", -1);
		if (keyTransitionId != -1) {
			transition = TransitionRuleStore.getInstance().findById(keyTransitionId);
			if (transition == null) {
				Toast.makeText(this, R.string.errorNoSuchTransition, Toast.LENGTH_SHORT).show();
				// The return after finish keeps the rest of onCreate from inflating the layout or
				// reading the null field.
				finish();
				return;
			}
		} else {
			transition = new TransitionRule();
			transition.action = new TransitionAction();
			// The action's name field carries the start place key and its description carries the
			// end place key. setupStartPlace and setupEndPlace read them back to look the places
			// up.
			transition.action.name = intent.getStringExtra("keyStartPlaceId");
			transition.action.description = intent.getStringExtra("keyEndPlaceId");
		}
		// The layout must be set before the setup calls, since each one finds its views by id.
		// Both place lookups are queued before the route task in setupTriggerDistance, which reads
		// transition.start and transition.end.
		setContentView(R.layout.transition_actions);
		setupStartPlace();
		setupEndPlace();
		setupCallAction();
		setupTextAction();
		setupEmailAction();
		setupNotesAction();
		setupAutomationsAndSettings();
		setupDeleteButton();
		setupTriggerDistance();
		setupFavoriteCheckBox();
		setupDisableActionsCheckBox();
		setupDoneButton();
	}
	
	/*
	 * XXX overrides the OnBackPressed method
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        // Tells the user that the in-memory edits were not handed to the store.
        Toast.makeText(this, R.string.textActionsNotSaved, Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
        finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws every summary row each time the screen comes back into view, which includes
		// returning from the contact picker or the automations and settings screens.
		updateActionSummaries();
	}
	
	/**
	 * Redraws each action row from the current rule. A row shows its description and delete button
	 * when a value is set, or the none-set text with the delete button hidden. For call, text and
	 * email the row changes only when the contact lookup returns info; when the lookup returns
	 * null, the row keeps what it showed before.
	 */
	private void updateActionSummaries() {
		final TextView textAuto = (TextView)findViewById(R.id.textAuto);
		final Button buttonDeleteAuto = (Button)findViewById(R.id.buttonDeleteAuto);
		if (transition.action.actions.automations.automations != null && !transition.action.actions.automations.automations.isEmpty()) {
			textAuto.setText(describeAutomations());
			textAuto.setVisibility(View.VISIBLE);
			buttonDeleteAuto.setVisibility(View.VISIBLE);
		} else {
			textAuto.setText(getString(R.string.textNoAutomationsSet));
			buttonDeleteAuto.setVisibility(View.GONE);
		}
		final TextView textCall = (TextView)findViewById(R.id.textCall);
		final Button buttonDeleteCall = (Button)findViewById(R.id.buttonDeleteCall);
		if (transition.action.actions.callNumber != null && ! transition.action.actions.callNumber.isEmpty()) {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this, transition.action.actions.callNumber);
			if (info != null) {
				textCall.setText(describeCall(transition.action.actions, info));
				buttonDeleteCall.setVisibility(View.VISIBLE);
			}
		} else {
			textCall.setText(getString(R.string.textNoCallSet));
			buttonDeleteCall.setVisibility(View.GONE);
		}
		final TextView textText = (TextView)findViewById(R.id.textText);
		final Button buttonDeleteText = (Button)findViewById(R.id.buttonDeleteText);
		if (transition.action.actions.textNumber != null && ! transition.action.actions.textNumber.isEmpty()) {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this, transition.action.actions.textNumber);
			if (info != null) {
				textText.setText(describeText(transition.action.actions, info));
				buttonDeleteText.setVisibility(View.VISIBLE);
			}
		} else {
			textText.setText(getString(R.string.textNoTextSet));
			buttonDeleteText.setVisibility(View.GONE);
		}
		final TextView textEmail = (TextView)findViewById(R.id.textEmail);
		final Button buttonDeleteEmail = (Button)findViewById(R.id.buttonDeleteEmail);
		if (transition.action.actions.emails != null && ! transition.action.actions.emails.isEmpty()) {
			FriendInfo info = FriendInfo.populateFromEmails(transition.action.actions.emails);
			if (info != null) {
				textEmail.setText(describeEmail(transition.action.actions, info));
				buttonDeleteEmail.setVisibility(View.VISIBLE);
			}
		} else {
			textEmail.setText(getString(R.string.textNoEmailSet));
			buttonDeleteEmail.setVisibility(View.GONE);
		}
		final TextView textNotes = (TextView)findViewById(R.id.textNotes);
		final Button buttonDeleteNotes = (Button)findViewById(R.id.buttonDeleteNotes);
		if (transition.action.actions.notes != null && ! transition.action.actions.notes.isEmpty()) {
			textNotes.setText(describeNotes(transition.action.actions));
			buttonDeleteNotes.setVisibility(View.VISIBLE);
		} else {
			textNotes.setText(getString(R.string.textNoNotesSet));
			buttonDeleteNotes.setVisibility(View.GONE);
		}
		final TextView textSettings = (TextView)findViewById(R.id.textSettings);
		// The settings row has no delete button. It is hidden entirely when the summary is empty.
		if (! transition.action.actions.settings.getSummary().isEmpty()) {
			textSettings.setText(transition.action.actions.settings.getSummary());
			textSettings.setVisibility(View.VISIBLE);
		} else {
			textSettings.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Resolves the start place off the main thread, then fills the header row with its thumbnail,
	 * name and address.
	 */
	private void setupStartPlace() {
		final ImageView startPhotoThumb = (ImageView)findViewById(R.id.imageStartPhotoThumb);
		final TextView startPlaceName = (TextView)findViewById(R.id.textStartPlaceName);
		final TextView startPlaceAddress = (TextView)findViewById(R.id.textStartPlaceAddress);
		new AsyncTask<Void, Void, Venue>() {
			@Override
			protected Venue doInBackground(Void... params) {
				Venue place = null;
				// With no start key there is nothing to look up, so onPostExecute shows the
				// missing-place toast.
				if (transition.action.name == null || transition.action.name.isEmpty()) {
					return null;
				}
				// The local place database is tried first, and PlaceFinder only when the key is
				// not stored there.
				place = PlaceDatabase.getInstance().getPlaceByKey(transition.action.name);
				if (place == null) {
					place = PlaceFinder.findPlaceById(transition.action.name);
				}
				if (place != null) {
					// The start location is taken from the place only when none is set or it is
					// exactly 0,0, which is read as unset. A stored rule keeps its own
					// coordinates.
					if (transition.start == null || (transition.start.getLatitude() == 0.0 && transition.start.getLongitude() == 0.0)) {
						transition.start = place.location;
					}
				}
				return place;
			}
			@Override
			protected void onPostExecute(Venue place) {
				super.onPostExecute(place);
				if (place != null) {
					IdidHelper.loadPlaceThumbnail(TransitionActionsActivity.this, startPhotoThumb, place, place.id, R.drawable.ic_menu_home_amber_75);
					// A name the user gave the place wins over the place's own name.
					if (place.userName == null || place.userName.isEmpty()) {
						startPlaceName.setText(place.name);
					} else {
						startPlaceName.setText(place.userName);
					}
					startPlaceAddress.setText(place.address);
				} else {
					Toast.makeText(TransitionActionsActivity.this, R.string.errorNoSuchPlaceForTransition, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Same as setupStartPlace, but for the end key held in the action's description; it fills
	 * transition.end under the same 0,0 rule.
	 */
	private void setupEndPlace() {
		final ImageView endPhotoThumb = (ImageView)findViewById(R.id.imageEndPhotoThumb);
		final TextView endPlaceName = (TextView)findViewById(R.id.textEndPlaceName);
		final TextView endPlaceAddress = (TextView)findViewById(R.id.textEndPlaceAddress);
		new AsyncTask<Void, Void, Venue>() {
			@Override
			protected Venue doInBackground(Void... params) {
				Venue place = null;
				if (transition.action.description == null || transition.action.description.isEmpty()) {
					return null;
				}
				place = PlaceDatabase.getInstance().getPlaceByKey(transition.action.description);
				if (place == null) {
					place = PlaceFinder.findPlaceById(transition.action.description);
				}
				if (place != null) {
					if (transition.end == null || (transition.end.getLatitude() == 0.0 && transition.end.getLongitude() == 0.0)) {
						transition.end = place.location;
					}
				}
				return place;
			}
			@Override
			protected void onPostExecute(Venue place) {
				super.onPostExecute(place);
				if (place != null) {
					IdidHelper.loadPlaceThumbnail(TransitionActionsActivity.this, endPhotoThumb, place, place.id, R.drawable.ic_menu_home_amber_75);
					if (place.userName == null || place.userName.isEmpty()) {
						endPlaceName.setText(place.name);
					} else {
						endPlaceName.setText(place.userName);
					}
					endPlaceAddress.setText(place.address);
				} else {
					Toast.makeText(TransitionActionsActivity.this, R.string.errorNoSuchPlaceForTransition, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}	
	
	private void setupCallAction() {
		Button call = (Button)findViewById(R.id.buttonCall);
		call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A call cannot be combined with an email or with automations. This check and the
				// one in setupEmailAction keep the two apart from both sides.
				if ((transition.action.actions.emails != null && ! transition.action.actions.emails.isEmpty()) ||
						(transition.action.actions.automations.automations != null && ! transition.action.actions.automations.automations.isEmpty())) {
					Toast.makeText(TransitionActionsActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
				} else {
					// Request code 1400 marks the pick as a call contact, which onActivityResult
					// passes to applyCallContact.
					IdidHelper.pickContact(TransitionActionsActivity.this, 1400);
				}
			}
		});
		final TextView textCall = (TextView)findViewById(R.id.textCall);
		final Button deleteCallButton = (Button)findViewById(R.id.buttonDeleteCall);
		if (transition.action.actions.callNumber != null && ! transition.action.actions.callNumber.isEmpty()) {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this, transition.action.actions.callNumber);
			if (info != null) {
				textCall.setText(describeCall(transition.action.actions, info));
				deleteCallButton.setVisibility(View.VISIBLE);
			}
		}
		deleteCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the number is enough to remove the call, because updateActionSummaries
				// treats null as none set.
				transition.action.actions.callNumber = null;
				textCall.setText(getString(R.string.textNoCallSet));
				deleteCallButton.setVisibility(View.GONE);
			}
		});
	}	

	private void setupTextAction() {
		Button text = (Button)findViewById(R.id.buttonText);
		text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A text has no exclusivity rule. Request code 1500 routes the picked contact to
				// promptTextMessage.
				IdidHelper.pickContact(TransitionActionsActivity.this, 1500);
			}
		});
		final TextView textText = (TextView)findViewById(R.id.textText);
		final Button deleteTextButton = (Button)findViewById(R.id.buttonDeleteText);
		if (transition.action.actions.textNumber != null && ! transition.action.actions.textNumber.isEmpty()) {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this, transition.action.actions.textNumber);
			if (info != null) {
				textText.setText(describeText(transition.action.actions, info));
				deleteTextButton.setVisibility(View.VISIBLE);
			}
		}
		deleteTextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number and the message are both cleared, so a later pick does not inherit an
				// old message.
				transition.action.actions.textNumber = null;
				transition.action.actions.text = null;
				textText.setText(getString(R.string.textNoTextSet));
				deleteTextButton.setVisibility(View.GONE);
			}
		});
	}

	private void setupEmailAction() {
		Button email = (Button)findViewById(R.id.buttonEmail);
		email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a call blocks an email. Automations do not, unlike the reverse check in
				// setupCallAction.
				if ((transition.action.actions.callNumber != null && ! transition.action.actions.callNumber.isEmpty())) {
					Toast.makeText(TransitionActionsActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
				} else {
					// Request code 1600 routes the picked contact to promptEmailMessage.
					IdidHelper.pickContact(TransitionActionsActivity.this, 1600);
				}
			}
		});
		final TextView textEmail = (TextView)findViewById(R.id.textEmail);
		final Button deleteEmailButton = (Button)findViewById(R.id.buttonDeleteEmail);
		if (transition.action.actions.emails != null && ! transition.action.actions.emails.isEmpty()) {
			FriendInfo info = FriendInfo.populateFromEmails((transition.action.actions.emails));
			if (info != null) {
				// describeEmailFromState takes only the name from the contact; the addresses and
				// the message come from the rule.
				textEmail.setText(describeEmailFromState(info));
				deleteEmailButton.setVisibility(View.VISIBLE);
			}
		}
		deleteEmailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				transition.action.actions.emails = null;
				// Both the address list and the message body are cleared together.
				transition.action.actions.emailText = null;
				textEmail.setText(getString(R.string.textNoEmailSet));
				deleteEmailButton.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Notes have no contact picker. The message dialog is shown with the user's own details in its
	 * header.
	 */
	private void setupNotesAction() {
		final FriendInfo myselfContact;
	    // The user's sharing email is looked up as a contact. If that fails, a bare contact
	    // holding only the localized self name is used, so createMessageView always receives a
	    // contact.
	    FriendInfo info = FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
	    if (info == null) {
	    	FriendInfo contact = new FriendInfo();
	    	contact.setDisplayName(getString(R.string.textSelf));
	    	myselfContact = contact;
	    } else {
	    	myselfContact = info;
	    }
		Button notes = (Button)findViewById(R.id.buttonNotes);
		notes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(TransitionActionsActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.getWindow().setDimAmount(0.5f);
				dialog.setContentView(createMessageView(myselfContact));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				// Any dismissal, including Back or a touch outside, saves the field's text as the
				// note and shows the note row and its delete button.
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
						transition.action.actions.notes = editTextMessage.getText().toString();
						final TextView textNotes = (TextView)findViewById(R.id.textNotes);
						textNotes.setText(describeNotes(transition.action.actions));
						textNotes.setVisibility(View.VISIBLE);
						final Button deleteNotesButton = (Button)findViewById(R.id.buttonDeleteNotes);
						deleteNotesButton.setVisibility(View.VISIBLE);
					}
				});
				dialog.show();
			}
		});
		final TextView textNotes = (TextView)findViewById(R.id.textNotes);
		final Button deleteNotesButton = (Button)findViewById(R.id.buttonDeleteNotes);
		// This block sets the initial state only; onResume redraws the same row again through
		// updateActionSummaries.
		if (transition.action.actions.notes != null && ! transition.action.actions.notes.isEmpty()) {
			textNotes.setText(describeNotes(transition.action.actions));
			deleteNotesButton.setVisibility(View.VISIBLE);
		}
		deleteNotesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				transition.action.actions.notes = null;
				textNotes.setText(getString(R.string.textNoNotesSet));
				deleteNotesButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The automations and settings screens come back to onActivityResult as 5800 and 5900.
	 */
	private void setupAutomationsAndSettings() {
		// Current automations are sent as JSON only when some exist; otherwise the automations
		// screen starts with none.
		findViewById(R.id.buttonAuto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TransitionActionsActivity.this, ListAutomationsActivity.class);
				if (transition.action.actions.automations.automations != null && ! transition.action.actions.automations.automations.isEmpty()) {
					i.putExtra("keyAutomations", transition.action.actions.automations.toJson());
				}
				startActivityForResult(i, 5800);
			}
		});
		findViewById(R.id.buttonSettings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TransitionActionsActivity.this, SettingsActivity.class);
				// Settings are always sent, so the settings screen opens with the rule's current
				// values.
				i.putExtra("keySettings", transition.action.actions.settings.toJson());
				startActivityForResult(i, 5900);
			}
		});
		final Button buttonDeleteAuto = (Button)findViewById(R.id.buttonDeleteAuto);
		buttonDeleteAuto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the inner list is cleared. The Automations holder stays in place, so the
				// other checks on automations.automations can still read it.
				transition.action.actions.automations.automations = null;
				final TextView textAuto = (TextView)findViewById(R.id.textAuto);
				textAuto.setText(getString(R.string.textNoAutomationsSet));
				buttonDeleteAuto.setVisibility(View.GONE);
			}
		});
	}

	private void setupFavoriteCheckBox() {
		final CheckBox favoriteCheckBox = (CheckBox)findViewById(R.id.checkBoxFavorite);
		// The favorite box is bound to the action's repeating flag. It is read here and written on
		// every change.
		favoriteCheckBox.setChecked(transition.action.repeating);
		favoriteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				transition.action.repeating = isChecked;
			}
		});
	}

	private void setupDisableActionsCheckBox() {
		final CheckBox disableActionsCheckBox = (CheckBox)findViewById(R.id.checkBoxDisableActions);
		// The disable-actions box is bound directly to the active flag, so a checked box sets
		// active to true.
		disableActionsCheckBox.setChecked(transition.action.active);
		disableActionsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				transition.action.active = isChecked;
			}
		});
	}
	
	private void setupDeleteButton() {
		Button delete = (Button)findViewById(R.id.buttonDelete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unsaved rule has nothing stored, so the screen simply closes and the
				// in-memory rule is dropped.
				if (transition.id != -1) {
					TransitionRuleStore.getInstance().deleteById(transition.id);
				}
				finish();
			}
		});
	}

	private void setupTriggerDistance() {
		final SeekBar triggerBar = (SeekBar)findViewById(R.id.seekBarTriggerDistance);
		final TextView hintView = (TextView)findViewById(R.id.textTriggerHint);
		triggerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A drag below 1072 is pushed to 1073. That call re-enters this listener with
				// fromUser false and takes the second branch. A value under 1072 set from code
				// falls through both branches and leaves the stored distance and the hint
				// unchanged.
				if (fromUser && progress < 1072) {
					// 1072 meters = 0.66 miles
					triggerBar.setProgress(1073);
				} else if (progress >= 1072) {
					// This is the only place the trigger distance is written, in meters. For
					// example, 5000 m gives 5000 × 0.000621371 ≈ 3.107, which the #.# pattern
					// turns into 3.1 before the miles suffix is added.
					transition.action.triggerDistance = progress;
					String hint = getString(R.string.hintTrigger);
					DecimalFormat formatter = new DecimalFormat("#.#");
					hint += formatter.format(0.000621371 * transition.action.triggerDistance); // meters to miles
					hint += getString(R.string.textMiles);
					hintView.setText(hint);
				}
			}
		});
		// Finds candidate routes between start and end to size the bar. A saved rule uses its
		// stored routes; otherwise fresh directions are turned into LocationFix records and added
		// to the route store.
		new AsyncTask<Void, Void, Collection<LocationFix>>() {
			@Override
			protected Collection<LocationFix> doInBackground(Void... params) {
				Collection<LocationFix> routes = null;
				// A new rule skips the stored routes and always asks for directions.
				if (transition.id != -1L) {
					routes = TransitionRouteStore.getInstance().findRoutes(transition.start, transition.end, 0);
				}
				if (routes == null || routes.isEmpty()) {
					// Also reached when a saved rule has no stored routes, so opening such a rule
					// fills the route store.
					DirectionsResponse response = DirectionsFetcher.getDirections(transition.start, transition.end); 
					if (response != null && response.isOk()) {
						List<DirectionsResponse.Route> dbRoutes = response.getRoutes();
						if (dbRoutes != null && !dbRoutes.isEmpty()) {
							routes = new ArrayList<LocationFix>(dbRoutes.size());
							// Each returned route becomes one LocationFix carrying the rule's
							// endpoints and the route's points, distance and duration. It is
							// stored and also collected for onPostExecute.
							for (DirectionsResponse.Route dbRoute : dbRoutes) {
								LocationFix route = new LocationFix();
								route.start = transition.start;
								route.end = transition.end;
								route.points = dbRoute.getPoints();
								route.distance = dbRoute.getDistance();
								route.duration = dbRoute.getDuration();
								TransitionRouteStore.getInstance().addRoute(route);
								routes.add(route);
							}
						}
					}
				}
				return routes;
			}
			
			@Override
			protected void onPostExecute(Collection<LocationFix> routes) {
				super.onPostExecute(routes);
				if (routes != null && !routes.isEmpty()) {
					// The bar's maximum comes from LocationFix.minimumDistance over all routes, so
					// the trigger cannot be set beyond that value.
					int maxTriggerDistance = LocationFix.minimumDistance(routes);
					triggerBar.setMax(maxTriggerDistance);
					// A saved rule shows its stored distance. A new rule starts at 65% of the
					// maximum, for example 6500 for a maximum of 10000. setProgress then runs the
					// listener, which writes that value into the rule when it is at least 1072.
					if (transition.id != -1L) {
						triggerBar.setProgress(transition.action.triggerDistance);
					} else {
						triggerBar.setProgress((int)(0.65 * maxTriggerDistance));
					}
				} else {
					// With no routes the bar cannot be sized, so the bar and the hint are hidden
					// and the rule keeps the distance it had.
					triggerBar.setVisibility(View.GONE);
					hintView.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	private void setupDoneButton() {
		Button done = (Button)findViewById(R.id.buttonDone);
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rule is handed to the store asynchronously. The toast and finish run without
				// waiting for the save.
				TransitionRuleStore.getInstance().saveAsync(transition);
		        Toast.makeText(TransitionActionsActivity.this, R.string.textTransitionActionsSaved, Toast.LENGTH_SHORT).show();
		        finish();
			}
		});
	}

	/**
	 * Handles a picked call contact. A display name is required, and a contact without one is
	 * ignored silently. The mobile number is preferred, falling back to the general phone number
	 * when no mobile is set.
	 */
	private void applyCallContact(FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && ! contact.getDisplayName().isEmpty()) {
			if (contact.getMobileNumber() != null && ! contact.getMobileNumber().isEmpty()) {
				transition.action.actions.callNumber = contact.getMobileNumber();
			} else {
				transition.action.actions.callNumber = contact.getPhoneNumber();
			}
			final TextView textCall = (TextView)findViewById(R.id.textCall);
			textCall.setText(describeCall(transition.action.actions, contact));
			textCall.setVisibility(View.VISIBLE);
			final Button deleteCallButton = (Button)findViewById(R.id.buttonDeleteCall);
			deleteCallButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds call, name, at and the number from localized words. The number is formatted from the
	 * stored callNumber, not from the contact.
	 */
	private String describeCall(Actions actions, FriendInfo info) {
		String text = "";
		text += getString(R.string.actionCall);
		text += " ";
		text += info.getDisplayName();
		text += " ";
		text += getString(R.string.textAt);
		text += " ";
		text += IdidHelper.formatPhoneNumber(actions.callNumber);
		return text;
	}
	
	/**
	 * Same shape as describeCall for the text number, followed by with and the message in double
	 * quotes.
	 */
	private String describeText(Actions actions, FriendInfo info) {
		String text = "";
		text += getString(R.string.actionText);
		text += " ";
		text += info.getDisplayName();
		text += " ";
		text += getString(R.string.textAt);
		text += " ";
		text += IdidHelper.formatPhoneNumber(actions.textNumber);
		text += " ";
		text += getString(R.string.textWith);
		text += " \"" + actions.text + "\"";
		return text;
	}
	
	/**
	 * Places the note in double quotes after the localized reminder prefix.
	 */
	private String describeNotes(Actions actions) {
		String text = "";
		text += getString(R.string.textRemindMeWithNote);
		text += " \"" + actions.notes + "\"";
		return text;
	}
	
	/**
	 * Returns a fixed localized line only; it does not list the automations themselves.
	 */
	private String describeAutomations() {
		String text = "";
		text += getString(R.string.textAutomationsSet);
		return text;
	}
	
	/**
	 * All stored addresses are joined through IdidHelper.joinCommaList, followed by the email
	 * message in quotes.
	 */
	private String describeEmail(Actions actions, FriendInfo info) {
		String text = "";
		text += getString(R.string.actionEmail);
		text += " ";
		text += info.getDisplayName();
		text += " ";
		text += getString(R.string.textAt);
		text += " ";
		text += IdidHelper.joinCommaList(actions.emails, true);
		text += " ";
		text += getString(R.string.textWith);
		text += " \"" + actions.emailText + "\"";
		return text;
	}
	
	/**
	 * Handles a picked contact for the text action. Only a contact with a name and a mobile number
	 * is accepted. The number is saved at once; the message is saved when the dialog is dismissed.
	 */
	public void promptTextMessage(final FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && ! contact.getDisplayName().isEmpty() && contact.getMobileNumber() != null && ! contact.getMobileNumber().isEmpty()) {
			transition.action.actions.textNumber = contact.getMobileNumber();
		} else {
			// The %s in the error string is replaced with the contact's name, or with nothing when
			// the contact has no name.
			Toast.makeText(this, iDidApplication.getInstance().getString(R.string.errorNoMobileNumber).replace("%s", contact.getDisplayName() != null ? contact.getDisplayName() : ""), Toast.LENGTH_SHORT).show();
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().setDimAmount(0.5f);
		dialog.setContentView(createMessageView(contact));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal saves the field's text as the message, then redraws the text row
				// with this contact's name.
				EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
				transition.action.actions.text = editTextMessage.getText().toString();
				final TextView textText = (TextView)findViewById(R.id.textText);
				textText.setText(describeText(transition.action.actions, contact));
				textText.setVisibility(View.VISIBLE);
				final Button deleteTextButton = (Button)findViewById(R.id.buttonDeleteText);
				deleteTextButton.setVisibility(View.VISIBLE);
			}
		});
		dialog.show();
	}

	/**
	 * Email counterpart of promptTextMessage. All of the contact's addresses are stored at once,
	 * and the dialog's text becomes the email body when the dialog is dismissed.
	 */
	public void promptEmailMessage(final FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && ! contact.getDisplayName().isEmpty() && contact.getEmails() != null && ! contact.getEmails().isEmpty()) {
			transition.action.actions.emails = contact.getEmails();
		} else {
			Toast.makeText(this, R.string.errorNoEmailsForContact, Toast.LENGTH_SHORT).show();
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().setDimAmount(0.5f);
		dialog.setContentView(createMessageView(contact));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
				transition.action.actions.emailText = editTextMessage.getText().toString();
				final TextView textEmail = (TextView)findViewById(R.id.textEmail);
				textEmail.setText(describeEmailFromState(contact));
				textEmail.setVisibility(View.VISIBLE);
				final Button deleteEmailButton = (Button)findViewById(R.id.buttonDeleteEmail);
				deleteEmailButton.setVisibility(View.VISIBLE);
			}
		});
		// Unlike the other message dialogs, this one is widened to the full screen width. The
		// attributes are set before show.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
	
	private String describeEmailFromState(FriendInfo contact) {
		String text = "";
		text += getString(R.string.actionEmail);
		text += " ";
		text += contact.getDisplayName();
		text += " ";
		text += getString(R.string.textAt);
		text += " ";
		text += IdidHelper.joinCommaList(transition.action.actions.emails, true);
		text += " ";
		text += getString(R.string.textWith);
		text += " \"" + transition.action.actions.emailText + "\"";
		return text;
	}
	
	/**
	 * Builds the dialog body shared by notes, text and email: a photo, the contact's name and an
	 * address line.
	 */
	private View createMessageView(FriendInfo contact) {
		// Inflating against the content view with attach set to false lets the layout resolve its
		// params without being added to the screen. The dialog then takes the view.
		ViewGroup modal = (ViewGroup)getLayoutInflater().inflate(R.layout.message, (ViewGroup)findViewById(android.R.id.content), false);
		ImageView imagePhotoThumb = (ImageView)modal.findViewById(R.id.imagePhotoThumb);
		if (contact.getPhoto() != null && ! contact.getPhoto().isEmpty()) {
			// A photo that starts with http is loaded through IdidHelper; anything else is parsed
			// as a local URI.
			if (contact.getPhoto().startsWith("http") || contact.getPhoto().startsWith("https")) {
				IdidHelper.loadImageFromUrl(imagePhotoThumb, contact.getPhoto());
			} else {
				imagePhotoThumb.setImageURI(Uri.parse(contact.getPhoto()));
			}
		} else {
			imagePhotoThumb.setImageResource(android.R.drawable.picture_frame);
		}
		TextView textFriendName = (TextView)modal.findViewById(R.id.textFriendName);
		textFriendName.setText(contact.getDisplayName());
		TextView textFriendAddress = (TextView)modal.findViewById(R.id.textFriendAddress);
		StringBuilder sb = new StringBuilder();
		// The address line is the mobile number, then a semicolon separator and the joined emails.
		// When there is no mobile number, the line starts with the separator.
		if (contact.getMobileNumber() != null && ! contact.getMobileNumber().isEmpty()) {
			sb.append(contact.getMobileNumber());
		}
		if (contact.getEmails() != null && ! contact.getEmails().isEmpty()) {
			sb.append("; ");
			sb.append(IdidHelper.joinCommaList(contact.getEmails(), true));
		}
		textFriendAddress.setText(sb.toString());
		return modal;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled replies and replies with no data are ignored, leaving the rule unchanged.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == 5900) {
				// A settings reply replaces the rule's settings. A parse failure is printed and
				// the old settings are kept.
				try {
					String settingsJson = data.getStringExtra("keySettings");
					if (settingsJson != null && ! settingsJson.isEmpty()) {
						transition.action.actions.settings = Settings.fromJson(settingsJson);
						final TextView textSettingsArrive = (TextView)findViewById(R.id.textSettings);
						textSettingsArrive.setText(transition.action.actions.settings.getSummary());
						textSettingsArrive.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 5800) {
				// An automations reply replaces the whole Automations object. A missing or empty
				// extra, or a parse failure, leaves the old object in place.
				try {
					String automationsJson = data.getStringExtra("keyAutomations");
					if (automationsJson != null && ! automationsJson.isEmpty()) {
						transition.action.actions.automations = Automations.fromJson(automationsJson);
						final TextView textAuto = (TextView)findViewById(R.id.textAuto);
						textAuto.setText(describeAutomations());
						textAuto.setVisibility(View.VISIBLE);
						final Button buttonDeleteAuto = (Button)findViewById(R.id.buttonDeleteAuto);
						buttonDeleteAuto.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Any other request code is treated as a contact pick and read from the reply's
				// data URI. Codes 1400, 1500 and 1600 select the call, text or email handler; any
				// other code is dropped after the lookup.
				FriendInfo contact = FriendInfo.populateFromUri(this, data.getData());
				if (contact != null) {
					if (requestCode == 1400) {
						applyCallContact(contact);
					} else if (requestCode == 1500) {
						promptTextMessage(contact);
					} else if (requestCode == 1600) {
						promptEmailMessage(contact);
					}
				} else {
					Toast.makeText(this, R.string.errorProcesingContact, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
