/*
 * Lets the user edit one saved place and the actions tied to it: an alias, an address, a trigger
 * radius and, for each of three trigger groups held in onEnterActions, onExitActions and
 * onDwellActions, automations, a call, a text, an email, a note and settings. The place comes from
 * PlaceDatabase by the keyPlaceId extra, or is looked up on a background thread through
 * PlaceFinder. bindPlaceViews then wires the views, and refreshActionLabels redraws the labels on
 * each resume. Editing buttons launch a contact picker, ListAutomationsActivity or
 * SettingsActivity under distinct request codes, and onActivityResult routes each result back into
 * the matching group. All edits change placeActions, which is the same object as place.place, and
 * only the Done button saves the place and returns RESULT_OK.
 */
package com.norbetix.idid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.SharingManager;
import unnamed.Place;
import unnamed.Venue;
import unnamed.PlaceFinder;
import unnamed.PlaceDatabase;
import unnamed.TrackRecorder;
import unnamed.IdidHelper;

/**
 * The screen ends in one of three ways: Done saves and returns RESULT_OK, while Back or a failed
 * place lookup returns RESULT_CANCELED without calling savePlace.
 */
public class PlaceActionActivity extends iDidBaseActivity {

	@SuppressWarnings("unused")
	private static final String					LOG_TAG	= PlaceActionActivity.class
																.getSimpleName();

	/**
	 * Venue under edit. It is set in onCreate from the database, or on the loader's background
	 * thread, and every click handler reads it after bindPlaceViews. When Done is pressed, its
	 * alias, address, name and radius are overwritten from the views.
	 */
	Venue										place	= null;
	/**
	 * The same object as place.place, assigned in bindPlaceViews, so every handler that edits it
	 * also edits the venue that Done saves. It stays null until binding has run, and onResume
	 * checks that before redrawing.
	 */
	Place								placeActions = null;
	/**
	 * Holds the radius as well as showing it: its text starts as place.radius, the radius grid
	 * rewrites it, and Done parses it back with Integer.valueOf.
	 */
	Button										radiusButton;
	/**
	 * Editable alias, seeded from place.getTitle() and written back to place.userName on Done.
	 */
	EditText									aliasField;
	/**
	 * Editable address. It is only filled when place.address is non-empty, and on Done its text is
	 * written back to place.address even when it is empty.
	 */
	EditText									addressField;
	/**
	 * Read-only label from place.getLabel(). It is hidden when an alias exists or when it repeats
	 * the address, and its text is saved into place.name on Done.
	 */
	TextView									nameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the screen opens, even though the alias and address
		// fields can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.place_actions);

		// get the place using its id
		place = PlaceDatabase.getInstance().getPlaceByKey(
				getIntent().getStringExtra("keyPlaceId"));

		// A missing database entry is not an error yet: the place is searched for off the UI
		// thread, and the views are bound only once the search ends.
		if (place == null) {
			// load the place up first
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// Runs on a worker thread. Its only output is the place field, so the Void
					// result carries nothing.
					return loadPlace(params);
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs on the UI thread after doInBackground, so it is the first point at
					// which touching views is allowed.
					onPlaceLoaded(result);
				}

				// Chooses between two lookups by the id's prefix. Any id that is present and does
				// not begin with "iDid-" is looked up directly by id. A null id, or one with that
				// prefix, falls through to a search by address and coordinates.
				protected Void loadPlace(Void... params) {
					String placeId = getIntent().getStringExtra(
							"keyPlaceId");
					if (placeId != null && !placeId.startsWith("iDid-")) {
						place = PlaceFinder.findPlaceById(placeId);
					} else {
						// Coordinates come from the keyLatitude and keyLongitude extras, which
						// default to 0 when absent, so a missing pair searches around latitude 0,
						// longitude 0.
						Location location = new Location((String) null);
						location.setLatitude(getIntent()
								.getDoubleExtra(
										"keyLatitude", 0));
						location.setLongitude(getIntent()
								.getDoubleExtra(
										"keyLongitude", 0));
						place = PlaceFinder.findPlace(null,
								getIntent()
										.getStringExtra(
												"keyAddress"), location);
					}
					// The result is always null; the outcome travels back through the place field,
					// which onPlaceLoaded reads.
					return null;
				}

				// Either binds the views or, when neither lookup produced a place, tells the user
				// the place cannot be customised and closes the screen.
				protected void onPlaceLoaded(Void result) {
					super.onPostExecute(result);
					if (place != null) {
						bindPlaceViews();
					} else {
						// show error
						Toast.makeText(PlaceActionActivity.this,
								R.string.errorCannotCustomizePlace,
								Toast.LENGTH_SHORT).show();
						// Cancelled is reported so the caller does not treat the closed screen as
						// a saved edit.
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}.execute();
		} else {
			// The place was already in the database, so binding happens synchronously. The
			// onResume that follows then sees a non-null placeActions and fills the action labels.
			bindPlaceViews();
		}
	}

	/**
	 * Wires every view to the current place. It must run before any action button can be clicked,
	 * because each handler dereferences placeActions. The arrive, leave and approach button groups
	 * are set up at the end, after placeActions is assigned.
	 */
	private void bindPlaceViews() {
		// A venue without actions gets an empty Place, so placeActions and its three action groups
		// exist for the handlers and for refreshActionLabels.
		if (place.place == null) {
			place.place = new Place();
		}
		placeActions = place.place;
		// Copies the venue id into the leave group's launchAppPackage on every bind, so the value
		// is present whenever Done saves the place.
		placeActions.onExitActions.launchAppPackage = place.id;
		
		aliasField = (EditText) findViewById(R.id.editTextPlaceAlias);
		aliasField.setText(place.getTitle());
		addressField = (EditText) findViewById(R.id.textPlaceAddress);

		// A null or empty address leaves the field with whatever the layout gives it, rather than
		// writing an empty string.
		if (place.address != null && !place.address.isEmpty()) {
			addressField.setText(place.getAddress());
		}

		nameView = (TextView) findViewById(R.id.textPlaceName);
		nameView.setText(place.getLabel());

		// The label is redundant in two cases: when the user has set an alias, or when it equals
		// the shown address ignoring case. For example, an address of "Main St 5" and a label of
		// "main st 5" hide it. Otherwise it stays visible.
		if (((place.userName != null && !place.userName.isEmpty()) || addressField
				.getText().toString()
				.equalsIgnoreCase(nameView.getText().toString()))) {
			nameView.setVisibility(View.GONE);
		} else {
			nameView.setVisibility(View.VISIBLE);
		}

		radiusButton = (Button) findViewById(R.id.buttonRadius);
		// Shows the stored radius as plain decimal digits, which is the only format the Done
		// handler's Integer.valueOf accepts.
		radiusButton.setText(Integer.toString(place.radius));
		radiusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the button itself, so the picker writes the chosen value straight into
				// its text.
				showRadiusPicker(radiusButton);
			}
		});
		// Each of the three setup calls also attaches the add and delete handlers for one trigger
		// group: arrive, leave and approach in that order.
		setupArriveScrollBar();
		setupSecondScrollBar();
		setupApproachButtons();

		Button done = (Button) findViewById(R.id.buttonDone);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Done is the only place the text fields are copied back. Edits typed into the
				// alias or address are otherwise lost.
				place.userName = aliasField.getText().toString();
				place.address = addressField.getText().toString();
				place.name = nameView.getText().toString();
				// The text always holds an integer, either from place.radius or from a grid button
				// between 100 and 2000, so the parse has a number to read.
				place.radius = Integer
						.valueOf(radiusButton.getText().toString());
				// Saves first, then updates the live track, so the track is handed the venue as it
				// was saved.
				PlaceDatabase.getInstance().savePlace(place);
				// Only a current track that reports isHover is touched, and only when its event
				// already has a place. Other tracks keep whatever venue they hold.
				if (TrackRecorder.getInstance().getCurrent() != null
						&& TrackRecorder.getInstance().getCurrent().isHover()) {
					if (TrackRecorder.getInstance().getCurrent().getEvent() != null
							&& TrackRecorder.getInstance().getCurrent().getEvent()
									.getPlace() != null) {
						Venue oldPlace = TrackRecorder.getInstance()
								.getCurrent().getEvent().getPlace();
						// Matching is by id, so the track is re-pointed only when it references
						// this same venue. The new object then carries the edited name, radius and
						// actions.
						if (oldPlace.id.equals(place.id)) {
							TrackRecorder.getInstance().getCurrent()
									.assignPlace(place);
						}
					}
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// placeActions is null until binding. On a background lookup the first resume comes before
		// onPlaceLoaded and skips the redraw; later resumes, such as those after a picker returns,
		// redraw every group.
		if (placeActions != null) {
			refreshActionLabels();
		}
	}
	
	/**
	 * Rebuilds every action label and delete button from placeActions, in three identical blocks:
	 * arrive from onEnterActions, leave from onExitActions and approach from onDwellActions. A
	 * null or empty value shows the "none set" text and hides delete. A set value shows a
	 * description and reveals delete. Because it runs on resume, it also shows call contacts that
	 * onActivityResult stored without updating any view.
	 */
	private void refreshActionLabels() {
		// arrive actions
		
		// automations
		final TextView arriveAutoText = (TextView) findViewById(R.id.textAutoArrive);
		final Button buttonDeleteAutoArrive = (Button) findViewById(R.id.buttonDeleteAutoArrive);
		// A null list and an empty list both count as no automations, matching the delete handler,
		// which nulls the list.
		if (placeActions.onEnterActions.automations.automations == null || placeActions.onEnterActions.automations.automations.isEmpty()) {
			arriveAutoText.setText(getString(R.string.textNoAutomationsSet));
			buttonDeleteAutoArrive.setVisibility(View.GONE);
		} else {
			arriveAutoText.setText(getAutomationsSetText());
			arriveAutoText.setVisibility(View.VISIBLE);
			buttonDeleteAutoArrive.setVisibility(View.VISIBLE);
		}

		// CALL
		final TextView arriveCallText = (TextView) findViewById(R.id.textCallArrive);
		final Button buttonDeleteCallArrive = (Button) findViewById(R.id.buttonDeleteCallArrive);
		if (placeActions.onEnterActions.callNumber == null || placeActions.onEnterActions.callNumber.isEmpty()) {
			arriveCallText.setText(getString(R.string.textNoCallSet));
			buttonDeleteCallArrive.setVisibility(View.GONE);
		} else {
			// The number is resolved back to a contact for the description. If no contact matches,
			// the label and delete button keep whatever state they already had.
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this, placeActions.onEnterActions.callNumber);
			if (info != null) {
				arriveCallText.setText(describeCallAction(
						placeActions.onEnterActions, info));
				buttonDeleteCallArrive.setVisibility(View.VISIBLE);
			}			
		}

		// TEXT
		final TextView arriveTextText = (TextView) findViewById(R.id.textTextArrive);
		final Button buttonDeleteTextArrive = (Button) findViewById(R.id.buttonDeleteTextArrive);
		if (placeActions.onEnterActions.textNumber == null || placeActions.onEnterActions.textNumber.isEmpty()) {
			arriveTextText.setText(getString(R.string.textNoTextSet));
			buttonDeleteTextArrive.setVisibility(View.GONE);
		} else {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this,
					placeActions.onEnterActions.textNumber);
			if (info != null) {
				arriveTextText.setText(describeTextAction(
						placeActions.onEnterActions, info));
				buttonDeleteTextArrive.setVisibility(View.VISIBLE);
			}
		}

		// EMAIL
		final TextView arriveEmailText = (TextView) findViewById(R.id.textEmailArrive);
		final Button buttonDeleteEmailArrive = (Button) findViewById(R.id.buttonDeleteEmailArrive);
		if (placeActions.onEnterActions.emails == null ||placeActions.onEnterActions.emails
				.isEmpty()) {
			arriveEmailText.setText(getString(R.string.textNoEmailSet));
			buttonDeleteEmailArrive.setVisibility(View.GONE);
		} else {
			// The stored address list is turned back into a contact. A null result again leaves
			// the label and button untouched.
			FriendInfo info = FriendInfo
					.populateFromEmails(placeActions.onEnterActions.emails);
			if (info != null) {
				arriveEmailText.setText(describeEmailAction(
						placeActions.onEnterActions, info));
				buttonDeleteEmailArrive.setVisibility(View.VISIBLE);
			}
		}

		// NOTES
		final TextView arriveNotesText = (TextView) findViewById(R.id.textNotesArrive);
		final Button buttonDeleteNotesArrive = (Button) findViewById(R.id.buttonDeleteNotesArrive);
		// An empty note, which a dismissed dialog can store, counts the same as no note.
		if (placeActions.onEnterActions.notes == null || placeActions.onEnterActions.notes.isEmpty()) {
			arriveNotesText.setText(getString(R.string.textNoNotesSet));
			buttonDeleteNotesArrive.setVisibility(View.GONE);
		} else {
			arriveNotesText.setText(describeNotesAction(placeActions.onEnterActions));
			buttonDeleteNotesArrive.setVisibility(View.VISIBLE);
		}

		// SETTINGS
		final TextView arriveSettingsText = (TextView) findViewById(R.id.textSettingsArrive);
		// Settings have no delete button; the label is simply hidden while the summary is empty
		// and shown with the summary otherwise.
		if (placeActions.onEnterActions.settings.getSummary().isEmpty()) {
			arriveSettingsText.setVisibility(View.GONE);
		} else {
			arriveSettingsText.setText(placeActions.onEnterActions.settings
					.getSummary());
			arriveSettingsText.setVisibility(View.VISIBLE);
		}
		
		// Leave actions
		
		// AUTOMATIONS
		final TextView leaveAutoText = (TextView) findViewById(R.id.textAutoLeave);
		final Button buttonDeleteAutoLeave = (Button) findViewById(R.id.buttonDeleteAutoLeave);
		// From here the same rules repeat for the leave group, reading onExitActions and the Leave
		// views.
		if (placeActions.onExitActions.automations.automations == null || placeActions.onExitActions.automations.automations.isEmpty()) {
			leaveAutoText.setText(getString(R.string.textNoAutomationsSet));
			buttonDeleteAutoLeave.setVisibility(View.GONE);
		} else {
			leaveAutoText.setText(getAutomationsSetText());
			leaveAutoText.setVisibility(View.VISIBLE);
			buttonDeleteAutoLeave.setVisibility(View.VISIBLE);
		}

		// CALL
		final TextView leaveCallText = (TextView) findViewById(R.id.textCallLeave);
		final Button buttonDeleteCallLeave = (Button) findViewById(R.id.buttonDeleteCallLeave);
		if (placeActions.onExitActions.callNumber == null || placeActions.onExitActions.callNumber.isEmpty()) {
			leaveCallText.setText(getString(R.string.textNoCallSet));
			buttonDeleteCallLeave.setVisibility(View.GONE);
		} else {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this, placeActions.onExitActions.callNumber);
			if (info != null) {
				leaveCallText.setText(describeCallAction(
						placeActions.onExitActions, info));
				buttonDeleteCallLeave.setVisibility(View.VISIBLE);
			}
		}

		// TEXT
		final TextView leaveTextText = (TextView) findViewById(R.id.textTextLeave);
		final Button buttonDeleteTextLeave = (Button) findViewById(R.id.buttonDeleteTextLeave);
		if (placeActions.onExitActions.textNumber == null || placeActions.onExitActions.textNumber.isEmpty()) {
			leaveTextText.setText(getString(R.string.textNoTextSet));
			buttonDeleteTextLeave.setVisibility(View.GONE);
		} else {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this,
					placeActions.onExitActions.textNumber);
			if (info != null) {
				leaveTextText.setText(describeTextAction(
						placeActions.onExitActions, info));
				buttonDeleteTextLeave.setVisibility(View.VISIBLE);
			}
		}

		// EMAIL
		final TextView leaveEmailText = (TextView) findViewById(R.id.textEmailLeave);
		final Button buttonDeleteEmailLeave = (Button) findViewById(R.id.buttonDeleteEmailLeave);
		if (placeActions.onExitActions.emails == null || placeActions.onExitActions.emails
				.isEmpty()) {
			leaveEmailText.setText(getString(R.string.textNoEmailSet));
			buttonDeleteEmailLeave.setVisibility(View.GONE);
		} else {
			FriendInfo info = FriendInfo
					.populateFromEmails(placeActions.onExitActions.emails);
			if (info != null) {
				leaveEmailText.setText(describeEmailAction(
						placeActions.onExitActions, info));
				buttonDeleteEmailLeave.setVisibility(View.VISIBLE);
			}
		}

		// NOTES
		final TextView leaveNotesText = (TextView) findViewById(R.id.textNotesLeave);
		final Button buttonDeleteNotesLeave = (Button) findViewById(R.id.buttonDeleteNotesLeave);
		if (placeActions.onExitActions.notes == null || placeActions.onExitActions.notes.isEmpty()) {
			leaveNotesText.setText(getString(R.string.textNoNotesSet));
			buttonDeleteNotesLeave.setVisibility(View.GONE);
		} else {
			leaveNotesText.setText(describeNotesAction(placeActions.onExitActions));
			buttonDeleteNotesLeave.setVisibility(View.VISIBLE);
		}

		// SETTINGS
		final TextView leaveSettingsText = (TextView) findViewById(R.id.textSettingsLeave);
		if (placeActions.onExitActions.settings.getSummary().isEmpty()) {
			leaveSettingsText.setVisibility(View.GONE);
		} else {
			leaveSettingsText.setText(placeActions.onExitActions.settings
					.getSummary());
			leaveSettingsText.setVisibility(View.VISIBLE);
		}
		
		// APPROACH ACTIONS
		
		// Automations
		final TextView approachAutoText = (TextView) findViewById(R.id.textAutoApproach);
		final Button buttonDeleteAutoApproach = (Button) findViewById(R.id.buttonDeleteAutoApproach);
		// The approach views are backed by onDwellActions; the rules match the arrive and leave
		// blocks above.
		if (placeActions.onDwellActions.automations.automations == null || placeActions.onDwellActions.automations.automations.isEmpty()) {
			approachAutoText.setText(getString(R.string.textNoAutomationsSet));
			buttonDeleteAutoApproach.setVisibility(View.GONE);
		} else {
			approachAutoText.setText(getAutomationsSetText());
			approachAutoText.setVisibility(View.VISIBLE);
			buttonDeleteAutoApproach.setVisibility(View.VISIBLE);
		}
		
		// CALL
		final TextView approachCallText = (TextView) findViewById(R.id.textCallApproach);
		final Button buttonDeleteCallApproach = (Button) findViewById(R.id.buttonDeleteCallApproach);
		if (placeActions.onDwellActions.callNumber == null || placeActions.onDwellActions.callNumber.isEmpty()) {
			approachCallText.setText(getString(R.string.textNoCallSet));
			buttonDeleteCallApproach.setVisibility(View.GONE);
		} else {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this, placeActions.onDwellActions.callNumber);
			if (info != null) {
				approachCallText.setText(describeCallAction(
						placeActions.onDwellActions, info));
				buttonDeleteCallApproach.setVisibility(View.VISIBLE);
			}
		}

		// TEXT
		final TextView approachTextText = (TextView) findViewById(R.id.textTextApproach);
		final Button buttonDeleteTextApproach = (Button) findViewById(R.id.buttonDeleteTextApproach);
		if (placeActions.onDwellActions.textNumber == null || placeActions.onDwellActions.textNumber.isEmpty()) {
			approachTextText.setText(getString(R.string.textNoTextSet));
			buttonDeleteTextApproach.setVisibility(View.GONE);
		} else {
			FriendInfo info = FriendInfo.populateFromPhoneNumber(this,
					placeActions.onDwellActions.textNumber);
			if (info != null) {
				approachTextText.setText(describeTextAction(
						placeActions.onDwellActions, info));
				buttonDeleteTextApproach.setVisibility(View.VISIBLE);
			}
		}

		// EMAIL
		final TextView approachEmailText = (TextView) findViewById(R.id.textEmailApproach);
		final Button buttonDeleteEmailApproach = (Button) findViewById(R.id.buttonDeleteEmailApproach);
		if (placeActions.onDwellActions.emails == null || placeActions.onDwellActions.emails
				.isEmpty()) {
			approachEmailText.setText(getString(R.string.textNoEmailSet));
			buttonDeleteEmailApproach.setVisibility(View.GONE);
		} else {
			FriendInfo info = FriendInfo
					.populateFromEmails(placeActions.onDwellActions.emails);
			if (info != null) {
				approachEmailText.setText(describeEmailAction(
						placeActions.onDwellActions, info));
				buttonDeleteEmailApproach.setVisibility(View.VISIBLE);
			}
		}

		// NOTES
		final TextView approachNotesText = (TextView) findViewById(R.id.textNotesApproach);
		final Button buttonDeleteNotesApproach = (Button) findViewById(R.id.buttonDeleteNotesApproach);
		if (placeActions.onDwellActions.notes == null || placeActions.onDwellActions.notes.isEmpty()) {
			approachNotesText.setText(getString(R.string.textNoNotesSet));
			buttonDeleteNotesApproach.setVisibility(View.GONE);
		} else {
			approachNotesText.setText(describeNotesAction(placeActions.onDwellActions));
			buttonDeleteNotesApproach.setVisibility(View.VISIBLE);
		}

		// SETTINGS
		final TextView approachSettingsText = (TextView) findViewById(R.id.textSettingsApproach);
		if (placeActions.onDwellActions.settings.getSummary().isEmpty()) {
			approachSettingsText.setVisibility(View.GONE);
		} else {
			approachSettingsText.setText(placeActions.onDwellActions.settings
					.getSummary());
			approachSettingsText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wires the first scroll arrow and then every arrive button. The arrow toggles the shared
	 * horizontal scroll view between two positions, and its tag records which one it last scrolled
	 * to.
	 */
	private void setupArriveScrollBar() {
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scrollActions);
		final ImageView leftScroll = (ImageView) findViewById(R.id.imageLeftScroll);

		leftScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting defers the scroll to the view's message queue, so it uses current layout
				// positions.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						// A null tag means the arrow has not yet scrolled forward. It scrolls to
						// the arrow's own left edge and marks the tag, and the next click scrolls
						// back to the scroll view's left and clears the tag.
						if (leftScroll.getTag() == null) {
							scrollView.smoothScrollTo(leftScroll.getLeft(),
									scrollView.getBottom());
							leftScroll.setTag(Boolean.TRUE);
						} else {
							scrollView.smoothScrollTo(scrollView.getLeft(),
									scrollView.getBottom());
							leftScroll.setTag(null);
						}
					}
				});
			}
		});

		// Arrive automations
		setupArriveAutomationButtons();

		// Arrive Call button setup
		setupArriveCallButtons();

		// Arrive Text button setup
		setupArriveTextButtons();

		// Arrive email button setup
		setupArriveEmailButtons();

		// Arrive notes button setup
		setupArriveNotesButtons();

		// Arrive settings button
		setupArriveSettingsButton();
	}

	/**
	 * Arrive automations open ListAutomationsActivity under request 2800, whose result
	 * onActivityResult parses into onEnterActions.automations. Delete nulls the list and resets
	 * the label at once, without waiting for a resume.
	 */
	private void setupArriveAutomationButtons() {
		final Button buttonAutoArrive = (Button) findViewById(R.id.buttonAutoArrive);
		buttonAutoArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A call and automations are mutually exclusive within one group: with a non-empty
				// call number set, the click only shows a toast.
				if ((placeActions.onEnterActions.callNumber != null && !placeActions.onEnterActions.callNumber
						.isEmpty())) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(PlaceActionActivity.this,
							ListAutomationsActivity.class);
					// Existing automations are passed as JSON so the list screen opens with them.
					// An empty or null list sends no extra.
					if (placeActions.onEnterActions.automations.automations != null && !placeActions.onEnterActions.automations.automations
							.isEmpty()) {
						i.putExtra("keyAutomations", placeActions.onEnterActions.automations
								.toJson());
					}
					startActivityForResult(i, 2800);
				}
			}
		});
		final TextView autoArriveText = (TextView) findViewById(R.id.textAutoArrive);
		final Button buttonDeleteAutoArrive = (Button) findViewById(R.id.buttonDeleteAutoArrive);
		buttonDeleteAutoArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nulling rather than clearing the list matches the null-or-empty test used
				// everywhere else, so the refresh and the add handlers both read it as none.
				placeActions.onEnterActions.automations.automations = null;
				autoArriveText
						.setText(getString(R.string.textNoAutomationsSet));
				buttonDeleteAutoArrive.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The arrive call is picked from contacts under request 2000. onActivityResult stores the
	 * number without touching the label, and the resume that follows shows it.
	 */
	private void setupArriveCallButtons() {
		final Button buttonCallArrive = (Button) findViewById(R.id.buttonCallArrive);
		buttonCallArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The call is refused when emails or automations already exist in the arrive
				// group; the email and automation buttons refuse in turn when a call exists. The
				// automations object itself is null-checked here, while other handlers assume it
				// exists.
				if ((placeActions.onEnterActions.emails != null && !placeActions.onEnterActions.emails
						.isEmpty())
						|| (placeActions.onEnterActions.automations != null
						&& placeActions.onEnterActions.automations.automations != null
								&& !placeActions.onEnterActions.automations.automations
										.isEmpty())) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					IdidHelper.pickContact(PlaceActionActivity.this, 2000);
				}
			}
		});
		final TextView callArriveText = (TextView) findViewById(R.id.textCallArrive);
		final Button buttonDeleteCallArrive = (Button) findViewById(R.id.buttonDeleteCallArrive);
		buttonDeleteCallArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the number. The label and delete button are updated directly, so the
				// screen reflects the change before any resume.
				placeActions.onEnterActions.callNumber = null;
				callArriveText.setText(getString(R.string.textNoCallSet));
				buttonDeleteCallArrive.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Texts carry no exclusivity check against the call, email or automations; the contact pick
	 * runs under request 2100.
	 */
	private void setupArriveTextButtons() {
		final Button buttonTextArrive = (Button) findViewById(R.id.buttonTextArrive);
		buttonTextArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IdidHelper.pickContact(PlaceActionActivity.this, 2100);
			}
		});
		final TextView textArriveText = (TextView) findViewById(R.id.textTextArrive);
		final Button buttonDeleteTextArrive = (Button) findViewById(R.id.buttonDeleteTextArrive);
		buttonDeleteTextArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the number and the message are cleared, so a later pick starts with an
				// empty message in its description.
				placeActions.onEnterActions.textNumber =null;
				placeActions.onEnterActions.text = null;
				textArriveText.setText(getString(R.string.textNoTextSet));
				buttonDeleteTextArrive.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Email is blocked only by a set call, not by automations; the pick runs under request 2200.
	 */
	private void setupArriveEmailButtons() {
		final Button buttonEmailArrive = (Button) findViewById(R.id.buttonEmailArrive);
		buttonEmailArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((placeActions.onEnterActions.callNumber != null && !placeActions.onEnterActions.callNumber
						.isEmpty())) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					IdidHelper.pickContact(PlaceActionActivity.this, 2200);
				}
			}
		});
		final TextView emailArriveText = (TextView) findViewById(R.id.textEmailArrive);
		final Button buttonDeleteEmailArrive = (Button) findViewById(R.id.buttonDeleteEmailArrive);
		buttonDeleteEmailArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the address list and the message body are cleared together, mirroring how
				// setArriveEmailContact sets them.
				placeActions.onEnterActions.emails = null;
				placeActions.onEnterActions.emailText = null;
				emailArriveText.setText(getString(R.string.textNoEmailSet));
				buttonDeleteEmailArrive.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The note dialog shows the user's own card. It is resolved once from SharingManager's email
	 * when the buttons are set up, not on each click. When no contact matches, a blank card named
	 * with the "self" string stands in.
	 */
	private void setupArriveNotesButtons() {
		final Button buttonNotesArrive = (Button) findViewById(R.id.buttonNotesArrive);

		FriendInfo friendInfo = FriendInfo.populateFromEmail(SharingManager
				.getInstance().getEmail());
		if (friendInfo == null) {
			friendInfo = new FriendInfo();
			friendInfo.setDisplayName(getString(R.string.textSelf));
		}
		final FriendInfo fi = friendInfo;
		buttonNotesArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// composing message
				final Dialog dialog = new Dialog(PlaceActionActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.getWindow().setDimAmount(0.5f);
				dialog.setContentView(buildMessageView(fi));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				// Dismissal fires both when the user closes the dialog and when it is cancelled by
				// Back or an outside touch, so the typed text is kept either way. An empty text is
				// stored as an empty note, which refreshActionLabels treats as none.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						EditText editTextMessage = (EditText) ((Dialog) dialog)
								.findViewById(R.id.editTextMessage);
						// The arrive note dialog also updates its label and reveals delete
						// directly, so the note shows without waiting for a resume.
						placeActions.onEnterActions.notes = editTextMessage.getText().toString();
						TextView textNotes = (TextView) findViewById(R.id.textNotesArrive);
						textNotes.setText(describeNotesAction(placeActions.onEnterActions));
						textNotes.setVisibility(View.VISIBLE);
						Button buttonDeleteNotes = (Button) findViewById(R.id.buttonDeleteNotesArrive);
						buttonDeleteNotes.setVisibility(View.VISIBLE);
					}
				});
				dialog.show();
			}
		});
		final TextView notesArriveText = (TextView) findViewById(R.id.textNotesArrive);
		final Button buttonDeleteNotesArrive = (Button) findViewById(R.id.buttonDeleteNotesArrive);
		buttonDeleteNotesArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onEnterActions.notes = null;
				notesArriveText.setText(getString(R.string.textNoNotesSet));
				buttonDeleteNotesArrive.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Sends the current arrive settings as JSON with an intro string. Request 3200 brings the
	 * edited JSON back to onActivityResult.
	 */
	private void setupArriveSettingsButton() {
		final Button buttonSettingsArrive = (Button) findViewById(R.id.buttonSettingsArrive);
		buttonSettingsArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pick settings dialog
				Intent i = new Intent(PlaceActionActivity.this,
						SettingsActivity.class);
				i.putExtra("keySettings",
						placeActions.onEnterActions.settings.toJson());
				i.putExtra("keySettingsIntro",
						getString(R.string.textPlaceActionsSettingsArrive));
				startActivityForResult(i, 3200);
			}
		});
	}

	/**
	 * Stores the arrive call number for a picked contact, but only when the contact has a
	 * non-empty display name; otherwise nothing changes and no message is shown. A non-empty
	 * mobile number wins, and otherwise getPhoneNumber() is used.
	 */
	private void setArriveCallContact(FriendInfo info) {
		if (info != null) {
			if (info.getDisplayName() != null
					&& !info.getDisplayName().isEmpty()) {
				if (info.getMobileNumber() != null
						&& !info.getMobileNumber().isEmpty()) {
					placeActions.onEnterActions.callNumber = info.getMobileNumber();
				} else {
					// pick first number
					placeActions.onEnterActions.callNumber = info.getPhoneNumber();
				}
			}
		}
	}

	/**
	 * Accepts the contact only when it has both a display name and a mobile number. It stores the
	 * number at once, then opens a message dialog whose dismissal stores the text and redraws the
	 * arrive text label.
	 */
	public void setArriveTextContact(final FriendInfo info) {
		if (info != null && info.getDisplayName() != null
				&& !info.getDisplayName().isEmpty()
				&& info.getMobileNumber() != null
				&& !info.getMobileNumber().isEmpty()) {
			// The number is stored before the dialog appears, so even a cancelled dialog leaves
			// the text action set, with whatever text was typed.
			placeActions.onEnterActions.textNumber = info.getMobileNumber();

			// write the message
			final Dialog dialog = new Dialog(PlaceActionActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialog.getWindow().setDimAmount(0.5f);
			dialog.setContentView(buildMessageView(info));

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText editTextMessage = (EditText) ((Dialog) dialog)
							.findViewById(R.id.editTextMessage);
					placeActions.onEnterActions.text = editTextMessage
							.getText().toString();
					TextView textTextArrive = (TextView) findViewById(R.id.textTextArrive);
					textTextArrive.setText(describeTextAction(placeActions.onEnterActions, info));							
				}
			});
			dialog.show();
		} else {
			// The error text has its %s replaced by the contact's display name, or by an empty
			// string when the name is null.
			Toast.makeText(
					PlaceActionActivity.this,
					iDidApplication
							.getInstance()
							.getString(R.string.errorNoMobileNumber)
							.replace("%s", info.getDisplayName() != null ? info.getDisplayName() : ""),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as the text contact, but for the address list and emailText. The contact must have
	 * a display name and at least one email, and the whole list is stored.
	 */
	public void setArriveEmailContact(final FriendInfo info) {
		if (info != null && info.getDisplayName() != null
				&& !info.getDisplayName().isEmpty()
				&& info.getEmails() != null && !info.getEmails().isEmpty()) {
			placeActions.onEnterActions.emails = info.getEmails();

			// write the message
			final Dialog dialog = new Dialog(PlaceActionActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialog.getWindow().setDimAmount(0.5f);
			dialog.setContentView(buildMessageView(info));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText editTextMessage = (EditText) ((Dialog) dialog)
							.findViewById(R.id.editTextMessage);
					placeActions.onEnterActions.emailText = editTextMessage
							.getText().toString();
					TextView textEmailArrive = (TextView) findViewById(R.id.textEmailArrive);
					textEmailArrive.setText(describeEmailAction(placeActions.onEnterActions, info));
				}
			});
			// Widens only the email dialog to the full screen width; the text and note dialogs
			// keep their default width.
			WindowManager.LayoutParams lp = dialog.getWindow()
					.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(lp);
			dialog.show();
		} else {
			Toast.makeText(PlaceActionActivity.this,
					R.string.errorNoEmailsForContact, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Wires the second scroll arrow and then every leave button. It uses the same toggle as the
	 * first arrow, but moves between the approach layout and the first arrow's position.
	 */
	private void setupSecondScrollBar() {
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scrollActions);
		final View approachLayout = findViewById(R.id.layoutApproach);
		final ImageView leftScroll = (ImageView) findViewById(R.id.imageLeftScroll);
		final ImageView secondScroll = (ImageView) findViewById(R.id.imageSecondScroll);

		secondScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						// A null tag scrolls forward to the approach layout's left edge. A set tag
						// scrolls back to the first arrow's left edge, which is the forward
						// position of the first arrow.
						if (secondScroll.getTag() == null) {
							scrollView.smoothScrollTo(approachLayout.getLeft(),
									scrollView.getBottom());
							secondScroll.setTag(Boolean.TRUE);
						} else {
							scrollView.smoothScrollTo(leftScroll.getLeft(),
									scrollView.getBottom());
							secondScroll.setTag(null);
						}
					}
				});
			}
		});

		// Leave automations
		setupLeaveAutomationButtons();

		// Leave calls
		setupLeaveCallButtons();

		// Leave Texts
		setupLeaveTextButtons();

		// Leave emails
		setupLeaveEmailButtons();

		// Leave notes
		setupLeaveNotesButtons();

		// Leave settings
		setupLeaveSettingsButton();
	}

	/**
	 * Leave automations use request 2900 and, unlike arrive and approach, also pass keyShowAwayAll
	 * set to true to the list screen.
	 */
	private void setupLeaveAutomationButtons() {
		final Button buttonAutoLeave = (Button) findViewById(R.id.buttonAutoLeave);
		buttonAutoLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same call-versus-automations exclusivity as the arrive group, checked
				// against onExitActions.
				if (placeActions.onExitActions.callNumber != null
						&& !placeActions.onExitActions.callNumber.isEmpty()) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(PlaceActionActivity.this,
							ListAutomationsActivity.class);
					if (placeActions.onExitActions.automations.automations != null && !placeActions.onExitActions.automations.automations
							.isEmpty()) {
						i.putExtra("keyAutomations", placeActions.onExitActions.automations
								.toJson());
					}
					i.putExtra("keyShowAwayAll", true);
					startActivityForResult(i, 2900);
				}
			}
		});
		final TextView autoLeaveText = (TextView) findViewById(R.id.textAutoLeave);
		final Button buttonDeleteAutoLeave = (Button) findViewById(R.id.buttonDeleteAutoLeave);
		buttonDeleteAutoLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onExitActions.automations.automations = null;
				autoLeaveText
						.setText(getString(R.string.textNoAutomationsSet));
				buttonDeleteAutoLeave.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The leave call follows the arrive rules under request 2300, checking onExitActions' emails
	 * and automations.
	 */
	private void setupLeaveCallButtons() {
		final Button buttonCallLeave = (Button) findViewById(R.id.buttonCallLeave);
		buttonCallLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((placeActions.onExitActions.emails != null && !placeActions.onExitActions.emails
						.isEmpty())
						|| (placeActions.onExitActions.automations != null
						&& placeActions.onExitActions.automations.automations != null
								&& !placeActions.onExitActions.automations.automations
										.isEmpty())) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					IdidHelper.pickContact(PlaceActionActivity.this, 2300);
				}
			}
		});
		final TextView callLeaveText = (TextView) findViewById(R.id.textCallLeave);
		final Button buttonDeleteCallLeave = (Button) findViewById(R.id.buttonDeleteCallLeave);
		buttonDeleteCallLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onExitActions.callNumber = null;
				callLeaveText.setText(getString(R.string.textNoCallSet));
				buttonDeleteCallLeave.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The leave text pick runs under request 2400, with no exclusivity check.
	 */
	private void setupLeaveTextButtons() {
		final Button buttonTextLeave = (Button) findViewById(R.id.buttonTextLeave);
		buttonTextLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IdidHelper.pickContact(PlaceActionActivity.this, 2400);
			}
		});
		final TextView textLeaveText = (TextView) findViewById(R.id.textTextLeave);
		final Button buttonDeleteTextLeave = (Button) findViewById(R.id.buttonDeleteTextLeave);
		buttonDeleteTextLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onExitActions.textNumber =null;
				placeActions.onExitActions.text = null;
				textLeaveText.setText(getString(R.string.textNoTextSet));
				buttonDeleteTextLeave.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The leave email is blocked only by a leave call and is picked under request 2500.
	 */
	private void setupLeaveEmailButtons() {
		final Button buttonEmailLeave = (Button) findViewById(R.id.buttonEmailLeave);
		buttonEmailLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((placeActions.onExitActions.callNumber != null && !placeActions.onExitActions.callNumber
						.isEmpty())) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					IdidHelper.pickContact(PlaceActionActivity.this, 2500);
				}
			}
		});
		final TextView emailLeaveText = (TextView) findViewById(R.id.textEmailLeave);
		final Button buttonDeleteEmailLeave = (Button) findViewById(R.id.buttonDeleteEmailLeave);
		buttonDeleteEmailLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onExitActions.emails = null;
				placeActions.onExitActions.emailText = null;
				emailLeaveText.setText(getString(R.string.textNoEmailSet));
				buttonDeleteEmailLeave.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The self card is built the same way as for arrive notes, once per setup.
	 */
	private void setupLeaveNotesButtons() {
		final Button buttonNotesLeave = (Button) findViewById(R.id.buttonNotesLeave);

		FriendInfo friendInfo = FriendInfo.populateFromEmail(SharingManager
				.getInstance().getEmail());
		if (friendInfo == null) {
			friendInfo = new FriendInfo();
			friendInfo.setDisplayName(getString(R.string.textSelf));
		}
		final FriendInfo contact = friendInfo;
		buttonNotesLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// composing message
				final Dialog dialog = new Dialog(PlaceActionActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.getWindow().setDimAmount(0.5f);
				dialog.setContentView(buildMessageView(contact));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				// This dismissal only stores the note. The leave note label and delete button are
				// redrawn by refreshActionLabels on the next resume.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						EditText editTextMessage = (EditText) ((Dialog) dialog)
								.findViewById(R.id.editTextMessage);
						placeActions.onExitActions.notes = editTextMessage
								.getText().toString();
					}
				});
				dialog.show();
			}
		});
		final TextView notesLeaveText = (TextView) findViewById(R.id.textNotesLeave);
		final Button buttonDeleteNotesLeave = (Button) findViewById(R.id.buttonDeleteNotesLeave);
		buttonDeleteNotesLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onExitActions.notes = null;
				notesLeaveText.setText(getString(R.string.textNoNotesSet));
				buttonDeleteNotesLeave.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Leave settings round-trip under request 3300, with the leave intro string.
	 */
	private void setupLeaveSettingsButton() {
		final Button buttonSettingsLeave = (Button) findViewById(R.id.buttonSettingsLeave);
		buttonSettingsLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pick settings dialog
				Intent i = new Intent(PlaceActionActivity.this,
						SettingsActivity.class);
				i.putExtra("keySettings",
						placeActions.onExitActions.settings.toJson());
				i.putExtra("keySettingsIntro",
						getString(R.string.textPlaceActionsSettingsLeave));
				startActivityForResult(i, 3300);
			}
		});
	}

	/**
	 * Same selection as setArriveCallContact, writing onExitActions.callNumber: it needs a display
	 * name and prefers the mobile number.
	 */
	private void setLeaveCallContact(FriendInfo info) {
		if (info != null) {
			if (info.getDisplayName() != null
					&& !info.getDisplayName().isEmpty()) {
				if (info.getMobileNumber() != null
						&& !info.getMobileNumber().isEmpty()) {
					placeActions.onExitActions.callNumber = info.getMobileNumber();
				} else {
					// pick first number
					placeActions.onExitActions.callNumber = info.getPhoneNumber();
				}
			}
		}
	}

	/**
	 * Same flow as setArriveTextContact for the leave group. The number is stored before the
	 * dialog, and the dismissal stores the text and redraws the leave label.
	 */
	public void setLeaveTextContact(final FriendInfo info) {
		if (info != null && info.getDisplayName() != null
				&& !info.getDisplayName().isEmpty()
				&& info.getMobileNumber() != null
				&& !info.getMobileNumber().isEmpty()) {
			placeActions.onExitActions.textNumber = info.getMobileNumber();

			// write the message
			final Dialog dialog = new Dialog(PlaceActionActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialog.getWindow().setDimAmount(0.5f);
			dialog.setContentView(buildMessageView(info));

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText editTextMessage = (EditText) ((Dialog) dialog)
							.findViewById(R.id.editTextMessage);
					placeActions.onExitActions.text = editTextMessage
							.getText().toString();
					TextView textTextLeave = (TextView) findViewById(R.id.textTextLeave);
					textTextLeave.setText(describeTextAction(placeActions.onExitActions, info));							
				}
			});
			dialog.show();
		} else {
			Toast.makeText(
					PlaceActionActivity.this,
					iDidApplication
							.getInstance()
							.getString(R.string.errorNoMobileNumber)
							.replace("%s", info.getDisplayName() != null ? info.getDisplayName() : ""),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as setArriveEmailContact for the leave group, including the full-width dialog.
	 */
	public void setLeaveEmailContact(final FriendInfo info) {
		if (info != null && info.getDisplayName() != null
				&& !info.getDisplayName().isEmpty()
				&& info.getEmails() != null && !info.getEmails().isEmpty()) {
			placeActions.onExitActions.emails = info.getEmails();

			// write the message
			final Dialog dialog = new Dialog(PlaceActionActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialog.getWindow().setDimAmount(0.5f);
			dialog.setContentView(buildMessageView(info));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText editTextMessage = (EditText) ((Dialog) dialog)
							.findViewById(R.id.editTextMessage);
					placeActions.onExitActions.emailText = editTextMessage
							.getText().toString();
					TextView textEmailLeave = (TextView) findViewById(R.id.textEmailLeave);
					textEmailLeave.setText(describeEmailAction(placeActions.onExitActions, info));
				}
			});
			WindowManager.LayoutParams lp = dialog.getWindow()
					.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(lp);
			dialog.show();
		} else {
			Toast.makeText(PlaceActionActivity.this,
					R.string.errorNoEmailsForContact, Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * Wires the approach group's buttons. It has no scroll arrow of its own; the second arrow
	 * scrolls to it.
	 */
	private void setupApproachButtons() {
		// Approach automations
		setupApproachAutomationButtons();
		
		// Approach call
		setupApproachCallButtons();

		// Approach text
		setupApproachTextButtons();
		
		// approach email
		setupApproachEmailButtons();
		
		// approach notes
		setupApproachNotesButtons();
		
		// approach settings
		setupApproachSettingsButton();
	}
	
	/**
	 * Approach automations use request 6300 and the onDwellActions group, with no keyShowAwayAll
	 * extra.
	 */
	private void setupApproachAutomationButtons() {
		final Button buttonAutoApproach = (Button) findViewById(R.id.buttonAutoApproach);
		buttonAutoApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (placeActions.onDwellActions.callNumber != null && !placeActions.onDwellActions.callNumber
						.isEmpty()) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(PlaceActionActivity.this,
							ListAutomationsActivity.class);
					if (placeActions.onDwellActions.automations.automations != null && !placeActions.onDwellActions.automations.automations
							.isEmpty()) {
						i.putExtra("keyAutomations", placeActions.onDwellActions.automations
								.toJson());
					}
					startActivityForResult(i, 6300);
				}
			}
		});
		final TextView autoApproachText = (TextView) findViewById(R.id.textAutoApproach);
		final Button buttonDeleteAutoApproach = (Button) findViewById(R.id.buttonDeleteAutoApproach);
		buttonDeleteAutoApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onDwellActions.automations.automations = null;
				autoApproachText
						.setText(getString(R.string.textNoAutomationsSet));
				buttonDeleteAutoApproach.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The approach call follows the arrive rules under request 6000.
	 */
	private void setupApproachCallButtons() {
		final Button buttonCallApproach = (Button) findViewById(R.id.buttonCallApproach);
		buttonCallApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((placeActions.onDwellActions.emails != null && !placeActions.onDwellActions.emails
						.isEmpty())
						|| (placeActions.onDwellActions.automations != null
						&& placeActions.onDwellActions.automations.automations != null
								&& !placeActions.onDwellActions.automations.automations
										.isEmpty())) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					IdidHelper.pickContact(PlaceActionActivity.this, 6000);
				}
			}
		});
		final TextView callApproachText = (TextView) findViewById(R.id.textCallApproach);
		final Button buttonDeleteCallApproach = (Button) findViewById(R.id.buttonDeleteCallApproach);
		buttonDeleteCallApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onDwellActions.callNumber = null;
				callApproachText.setText(getString(R.string.textNoCallSet));
				buttonDeleteCallApproach.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The approach text pick runs under request 6100.
	 */
	private void setupApproachTextButtons() {
		final Button buttonTextApproach = (Button) findViewById(R.id.buttonTextApproach);
		buttonTextApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IdidHelper.pickContact(PlaceActionActivity.this, 6100);
			}
		});
		final TextView textApproachText = (TextView) findViewById(R.id.textTextApproach);
		final Button buttonDeleteTextApproach = (Button) findViewById(R.id.buttonDeleteTextApproach);
		buttonDeleteTextApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onDwellActions.textNumber = null;
				placeActions.onDwellActions.text = null;
		
				textApproachText.setText(getString(R.string.textNoTextSet));
				buttonDeleteTextApproach.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The approach email is blocked only by an approach call and is picked under request 6200.
	 */
	private void setupApproachEmailButtons() {
		final Button buttonEmailApproach = (Button) findViewById(R.id.buttonEmailApproach);
		buttonEmailApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((placeActions.onDwellActions.callNumber != null && !placeActions.onDwellActions.callNumber
						.isEmpty())) {
					Toast.makeText(PlaceActionActivity.this,
							R.string.textDataAndCallTogetherNotAllowed,
							Toast.LENGTH_SHORT).show();
				} else {
					IdidHelper.pickContact(PlaceActionActivity.this, 6200);
				}
			}
		});
		final TextView emailApproachText = (TextView) findViewById(R.id.textEmailApproach);
		final Button buttonDeleteEmailApproach = (Button) findViewById(R.id.buttonDeleteEmailApproach);
		buttonDeleteEmailApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onDwellActions.emails = null;
				placeActions.onDwellActions.emailText = null;
		
				emailApproachText
						.setText(getString(R.string.textNoEmailSet));
				buttonDeleteEmailApproach.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The approach notes dialog stores onDwellActions.notes on dismiss; its label is redrawn by
	 * refreshActionLabels on the next resume.
	 */
	private void setupApproachNotesButtons() {
		final Button buttonNotesApproach = (Button) findViewById(R.id.buttonNotesApproach);

		FriendInfo friendInfo = FriendInfo.populateFromEmail(SharingManager
				.getInstance().getEmail());
		if (friendInfo == null) {
			friendInfo = new FriendInfo();
			friendInfo.setDisplayName(getString(R.string.textSelf));
		}
		final FriendInfo contact = friendInfo;
		buttonNotesApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// composing message
				final Dialog dialog = new Dialog(PlaceActionActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				dialog.getWindow().setDimAmount(0.5f);
				dialog.setContentView(buildMessageView(contact));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						EditText editTextMessage = (EditText) ((Dialog) dialog)
								.findViewById(R.id.editTextMessage);
						placeActions.onDwellActions.notes = editTextMessage
								.getText().toString();
					}
				});
				dialog.show();
			}
		});
		final TextView notesApproachText = (TextView) findViewById(R.id.textNotesApproach);
		final Button buttonDeleteNotesApproach = (Button) findViewById(R.id.buttonDeleteNotesApproach);
		buttonDeleteNotesApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeActions.onDwellActions.notes = null;
				notesApproachText.setText(getString(R.string.textNoNotesSet));
				buttonDeleteNotesApproach.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Approach settings round-trip under request 6400.
	 */
	private void setupApproachSettingsButton() {
		final Button buttonSettingsApproach = (Button) findViewById(R.id.buttonSettingsApproach);
		buttonSettingsApproach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pick settings dialog
				Intent i = new Intent(PlaceActionActivity.this,
						SettingsActivity.class);
				i.putExtra("keySettings",
						placeActions.onDwellActions.settings.toJson());
				i.putExtra("keySettingsIntro",
						getString(R.string.textPlaceActionsSettingsApproach));
				startActivityForResult(i, 6400);
			}
		});
	}

	/**
	 * Stores the approach call number with the same display-name requirement and mobile-first
	 * preference.
	 */
	private void setApproachCallContact(FriendInfo info) {
		if (info != null) {
			if (info.getDisplayName() != null
					&& !info.getDisplayName().isEmpty()) {
				if (info.getMobileNumber() != null
						&& !info.getMobileNumber().isEmpty()) {
					placeActions.onDwellActions.callNumber = info.getMobileNumber();
				} else {
					// pick first number
					placeActions.onDwellActions.callNumber = info.getPhoneNumber();
				}
			}
		}
	}

	/**
	 * The approach counterpart of setArriveTextContact, writing onDwellActions.textNumber and
	 * text.
	 */
	public void setApproachTextContact(final FriendInfo info) {
		if (info != null && info.getDisplayName() != null
				&& !info.getDisplayName().isEmpty()
				&& info.getMobileNumber() != null
				&& !info.getMobileNumber().isEmpty()) {
			placeActions.onDwellActions.textNumber = info.getMobileNumber();

			// write the message
			final Dialog dialog = new Dialog(PlaceActionActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialog.getWindow().setDimAmount(0.5f);
			dialog.setContentView(buildMessageView(info));

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText editTextMessage = (EditText) ((Dialog) dialog)
							.findViewById(R.id.editTextMessage);
					placeActions.onDwellActions.text = editTextMessage
							.getText().toString();
					TextView textTextApproach = (TextView) findViewById(R.id.textTextApproach);
					textTextApproach.setText(describeTextAction(placeActions.onDwellActions, info));							
				}
			});
			dialog.show();
		} else {
			Toast.makeText(
					PlaceActionActivity.this,
					iDidApplication
							.getInstance()
							.getString(R.string.errorNoMobileNumber)
							.replace("%s", info.getDisplayName() != null ? info.getDisplayName() : ""),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The approach counterpart of setArriveEmailContact, writing onDwellActions.emails and
	 * emailText.
	 */
	public void setApproachEmailContact(final FriendInfo info) {
		if (info != null && info.getDisplayName() != null
				&& !info.getDisplayName().isEmpty()
				&& info.getEmails() != null && !info.getEmails().isEmpty()) {
			placeActions.onDwellActions.emails = info.getEmails();

			// write the message
			final Dialog dialog = new Dialog(PlaceActionActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialog.getWindow().setDimAmount(0.5f);
			dialog.setContentView(buildMessageView(info));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText editTextMessage = (EditText) ((Dialog) dialog)
							.findViewById(R.id.editTextMessage);
					placeActions.onDwellActions.emailText = editTextMessage
							.getText().toString();
					TextView textEmailApproach = (TextView) findViewById(R.id.textEmailApproach);
					textEmailApproach.setText(describeEmailAction(placeActions.onDwellActions, info));
				}
			});
			WindowManager.LayoutParams lp = dialog.getWindow()
					.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(lp);
			dialog.show();
		} else {
			Toast.makeText(PlaceActionActivity.this,
					R.string.errorNoEmailsForContact, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Builds "<call word> <contact name> <at word> <formatted number>" from string resources,
	 * formatting the group's callNumber through IdidHelper.
	 */
	private String describeCallAction(Actions actions, FriendInfo info) {
		String text = getString(R.string.actionCall) + " "
				+ info.getDisplayName() + " " + getString(R.string.textAt)
				+ " "
				+ IdidHelper.formatPhoneNumber(actions.callNumber);
		return text;
	}

	/**
	 * Same shape as the call description, followed by the with-word and the message in double
	 * quotes. A null message is concatenated by Java as the word null inside the quotes.
	 */
	private String describeTextAction(Actions actions, FriendInfo info) {
		String text = getString(R.string.actionText) + " "
				+ info.getDisplayName() + " " + getString(R.string.textAt)
				+ " "
				+ IdidHelper.formatPhoneNumber(actions.textNumber) + " "
				+ getString(R.string.textWith) + " \"" + actions.text + "\"";
		return text;
	}

	/**
	 * Wraps the note in double quotes after the remind-me prefix; a null note would print as null,
	 * so callers use it only when a note exists.
	 */
	private String describeNotesAction(Actions actions) {
		String text = getString(R.string.textRemindMeWithNote) + " \"" + actions.notes + "\"";
		return text;
	}
	
	/**
	 * Always returns the single fixed "automations set" string; the count or contents of the
	 * automations are not shown.
	 */
	private String getAutomationsSetText() {
		StringBuilder text = new StringBuilder();
		text.append(getString(R.string.textAutomationsSet));

		return text.toString();
	}

	/**
	 * Lists every stored address through IdidHelper.joinCommaList, then the email body in quotes.
	 * A null body appears as null inside the quotes.
	 */
	private String describeEmailAction(Actions actions, FriendInfo info) {
		String text = getString(R.string.actionEmail) + " "
				+ info.getDisplayName() + " " + getString(R.string.textAt)
				+ " " + IdidHelper.joinCommaList(actions.emails, true)
				+ " " + getString(R.string.textWith) + " \"" + actions.emailText + "\"";
		return text;
	}

	/**
	 * Inflates the message card with the content root as parent only for layout parameters, since
	 * attach is false, and fills in the photo, name and contact line. The EditText read later by
	 * the dismiss listeners is part of this same layout.
	 */
	private View buildMessageView(FriendInfo fi) {
		ViewGroup parent = (ViewGroup) ((ViewGroup) getLayoutInflater()
				.inflate(R.layout.message,
						(ViewGroup) findViewById(android.R.id.content), false));

		final ImageView image = (ImageView) parent
				.findViewById(R.id.imagePhotoThumb);
		if (fi.getPhoto() != null && !fi.getPhoto().isEmpty()) {
			// Any photo string beginning with http, which includes https, is loaded from the
			// network. Anything else is treated as a local Uri, and a missing photo falls back to
			// the platform frame drawable.
			if (fi.getPhoto().startsWith("http")
					|| fi.getPhoto().startsWith("https")) {
				IdidHelper.loadImageFromUrl(image, fi.getPhoto());
			} else {
				image.setImageURI(Uri.parse(fi.getPhoto()));
			}
		} else {
			image.setImageResource(android.R.drawable.picture_frame);
		}
		final TextView name = (TextView) parent
				.findViewById(R.id.textFriendName);
		name.setText(fi.getDisplayName());
		final TextView address = (TextView) parent
				.findViewById(R.id.textFriendAddress);
		// The contact line is the mobile number, then "; " and the comma-joined emails. With
		// emails but no mobile it starts with "; ", and with neither it is empty.
		StringBuilder addr = new StringBuilder();
		if (fi.getMobileNumber() != null && !fi.getMobileNumber().isEmpty()) {
			addr.append(fi.getMobileNumber());
		}
		if (fi.getEmails() != null && !fi.getEmails().isEmpty()) {
			addr.append("; ");
			addr.append(IdidHelper.joinCommaList(fi.getEmails(), true));
		}
		address.setText(addr.toString());

		return parent;
	}

	/**
	 * Back discards the session: nothing is saved through PlaceDatabase, a long toast says the
	 * actions were not saved, and the caller receives RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Toast.makeText(this, R.string.textActionsNotSaved, Toast.LENGTH_LONG)
				.show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Routes returning screens by request code. Settings codes 3200, 3300 and 6400 and automation
	 * codes 2800, 2900 and 6300 carry JSON. Every other code is treated as a contact pick whose
	 * Uri is in data. Results other than RESULT_OK are ignored, so a cancelled picker changes
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs before onResume, so values stored here are also reflected by the
		// refreshActionLabels pass that follows.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3200) {
				try {
					String setJson = data
							.getStringExtra("keySettings");
					// An absent or empty JSON string keeps the previous settings. A parse failure
					// is caught and printed, which also leaves the old settings and label in
					// place.
					if (setJson != null && !setJson.isEmpty()) {
						placeActions.onEnterActions.settings = Settings
								.fromJson(setJson);
						final TextView textViewSettings = (TextView) findViewById(R.id.textSettingsArrive);
						textViewSettings.setText(placeActions.onEnterActions.settings
								.getSummary());
						textViewSettings.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 3300) {
				try {
					String setJson = data
							.getStringExtra("keySettings");
					if (setJson != null && !setJson.isEmpty()) {
						placeActions.onExitActions.settings = Settings
								.fromJson(setJson);
						final TextView textViewSettings = (TextView) findViewById(R.id.textSettingsLeave);
						textViewSettings.setText(placeActions.onExitActions.settings
								.getSummary());
						textViewSettings.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 6400) {
				try {
					String setJson = data
							.getStringExtra("keySettings");
					if (setJson != null && !setJson.isEmpty()) {
						placeActions.onDwellActions.settings = Settings
								.fromJson(setJson);
						final TextView textViewSettings = (TextView) findViewById(R.id.textSettingsApproach);
						textViewSettings.setText(placeActions.onDwellActions.settings
								.getSummary());
						textViewSettings.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2800) {
				try {
					String setJson = data
							.getStringExtra("keyAutomations");
					if (setJson != null && !setJson.isEmpty()) {
						placeActions.onEnterActions.automations = Automations
								.fromJson(setJson);
						final TextView textAuto = (TextView) findViewById(R.id.textAutoArrive);
						textAuto.setText(getAutomationsSetText());
						textAuto.setVisibility(View.VISIBLE);
						final Button buttonDeleteAuto = (Button) findViewById(R.id.buttonDeleteAutoArrive);
						buttonDeleteAuto.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2900) {
				try {
					String setJson = data
							.getStringExtra("keyAutomations");
					if (setJson != null && !setJson.isEmpty()) {
						placeActions.onExitActions.automations = Automations
								.fromJson(setJson);
						final TextView textAuto = (TextView) findViewById(R.id.textAutoLeave);
						textAuto.setText(getAutomationsSetText());
						textAuto.setVisibility(View.VISIBLE);
						final Button buttonDeleteAuto = (Button) findViewById(R.id.buttonDeleteAutoLeave);
						buttonDeleteAuto.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 6300) {
				try {
					String setJson = data
							.getStringExtra("keyAutomations");
					if (setJson != null && !setJson.isEmpty()) {
						placeActions.onDwellActions.automations = Automations
								.fromJson(setJson);
						final TextView textAuto = (TextView) findViewById(R.id.textAutoApproach);
						textAuto.setText(getAutomationsSetText());
						textAuto.setVisibility(View.VISIBLE);
						final Button buttonDeleteAuto = (Button) findViewById(R.id.buttonDeleteAutoApproach);
						buttonDeleteAuto.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Any unrecognised code reaches this branch too, but the inner chain only acts on
				// the nine contact codes. A contact that cannot be resolved from the Uri shows an
				// error toast instead.
				FriendInfo info = FriendInfo.populateFromUri(this,
						data.getData());
				if (info != null) {
					// Call codes only store a number, while text and email codes also open a
					// message dialog. The three groups use the 2000-2200, 2300-2500 and 6000-6200
					// ranges.
					if (requestCode == 2000) {
						setArriveCallContact(info);
					} else if (requestCode == 2100) {
						setArriveTextContact(info);
					} else if (requestCode == 2200) {
						setArriveEmailContact(info);
					} else if (requestCode == 2300) {
						setLeaveCallContact(info);
					} else if (requestCode == 2400) {
						setLeaveTextContact(info);
					} else if (requestCode == 2500) {
						setLeaveEmailContact(info);
					} else if (requestCode == 6000) {
						setApproachCallContact(info);
					} else if (requestCode == 6100) {
						setApproachTextContact(info);
					} else if (requestCode == 6200) {
						setApproachEmailContact(info);
					}
				} else {
					Toast.makeText(PlaceActionActivity.this,
							R.string.errorProcesingContact, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Opens a modal grid of preset radii. A choice rewrites the radius button's text; nothing is
	 * saved until Done.
	 */
	private void showRadiusPicker(Button radiusButton) {
		final Button button = radiusButton;
		// show a grid of buttons for chosing the radius
		final Dialog dialog = new Dialog(this) {
			// Back cancels the picker, leaving the radius button's text as it was.
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				cancel();
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.getWindow().setDimAmount(0.5f);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The dialog is passed into the grid builder so each preset button can dismiss it after
		// writing its value.
		dialog.setContentView(buildRadiusGrid(dialog, button));
		dialog.show();

	}

	/**
	 * Builds one button per preset radius inside the grid layout. Each button copies its own label
	 * into the target button and closes the dialog.
	 */
	private View buildRadiusGrid(final Dialog dialog, final Button button) {
		// show a grid of buttons, each holding a value
		final ViewGroup parent = (ViewGroup) ((ViewGroup) getLayoutInflater()
				.inflate(R.layout.grid_layout,
						(ViewGroup) findViewById(android.R.id.content), false));
		// Steps from 100 to 2000 inclusive by 100, giving 20 presets: 100, 200, …, 2000. Any
		// radius outside these values can only come from the stored place.
		for (int amount = 100; amount <= 2000; amount += 100) {
			ViewGroup buttonView = (ViewGroup) ((ViewGroup) getLayoutInflater()
					.inflate(R.layout.button_bar_button,
							(ViewGroup) findViewById(android.R.id.content),
							false));
			final Button buton = (Button) buttonView.findViewById(R.id.button);
			buton.setText(Integer.toString(amount));
			buton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copies the clicked button's label rather than the loop variable, so the
					// radius text is exactly the digits shown, such as "700".
					button.setText(((Button) v).getText());
					dialog.dismiss();
				}
			});
			parent.addView(buttonView);
		}

		return parent;
	}
}
