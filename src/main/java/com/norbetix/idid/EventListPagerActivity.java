package com.norbetix.idid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.CalendarEvents;
import unnamed.CalendarManager;
import unnamed.VoiceResponder;
import unnamed.EventFilter;
import unnamed.EventListFragment;
import unnamed.EmailNotifier;
import unnamed.GoogleAuthManager;
import unnamed.IdidHelper;
import unnamed.LocationCommandHelper;
import unnamed.SharingManager;
import unnamed.SpeechAlerter;
import unnamed.SpeechListener;
import unnamed.SpeechRecognition;
import unnamed.TipPreferences;
import unnamed.TripCaseExporter;

public class EventListPagerActivity extends FragmentActivity implements VoiceResponder {
	
	// Logging variable
	private final static String logTag = EventPagerAdapter.class.getSimpleName();
	
	// This value governs how many pages in the past to show user.
	// Note that it's used to calculate the calendar count (+1).
	private static int daysBackoff = 6;

	// Stores the filter settings to have in the activity as a global object
	public static EventFilter filterSettings = EventFilter.all();
	
	// Tip dialog
	private static Dialog tipDialog = null;
	
	private ViewPager pager = null;
	private EventPagerAdapter pagerAdapter = null;
	private EditText commandText = null;
	private Button searchButton = null;
	private Button muteButton = null;
	private ProgressDialog progressDialog = null;
	
	// Used to use voice to command this application.
	private final SpeechListener commandListener = new SpeechListener() {
		@Override
		public void onResults(final List<String> texts, float[] confidences) {
			// Both lists need at least one entry, and only the first hypothesis and its confidence
			// are looked at.
			if ((texts != null) && !texts.isEmpty() && (confidences.length > 0)) {
				// Only a first result with confidence above 0.8 is run. Anything else, including
				// the -1 value, is put in the text field for the user to check without running it.
				if ((confidences[0] != -1) && (confidences[0] > 0.8)) {
					applyRecognizedCommand(texts.get(0), true);
				}
				else {
					showUnsureCommand(texts.get(0));
				}
			}
			// Runs on every result, including an empty one, so the controls never stay in the
			// listening state.
			resetCommandControls();
		}
		
		@Override
		public void onListening() {
			showMutedState();
		}
		
		@Override
		public void onStopped() {
			resetCommandControls();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Making sure keyboard does not popup at start of the application.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Show welcome activity first time and make sure we have a host to work with.
		if ((!SharingManager.getInstance().isLoggedIn()) || (CalendarManager.getInstance().getSelectedCalendar() == null)) {
			Intent intent = new Intent(this, iDidWelcomeActivity.class);
			// Request code 500 is matched in onActivityResult, where cancelling the welcome screen
			// finishes this activity. Setup below still runs in the meantime.
			startActivityForResult(intent, 500);
		}

		// Load main views from the layout
		this.setContentView(R.layout.event_list_pager);

		loadFilterSettings();
		pagerAdapter = new EventPagerAdapter(this.getSupportFragmentManager());
		pager = (ViewPager) this.findViewById(R.id.pagerEventList);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Show the date for the current page
				Calendar page = dateForPage(position);
				// Locale.US keeps the title's day and month names in English whatever the device
				// language. setCalendar makes the format use the page calendar's time zone.
				SimpleDateFormat format = new SimpleDateFormat("E, MMM d, y", Locale.US);
				format.setCalendar(page);
				String date = format.format(page.getTime());
				EventListPagerActivity.this.setTitle(date);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// A freshly attached pager starts at item 0, so adding daysBackoff opens it on the last
		// page, which is today.
		pager.setCurrentItem(pager.getCurrentItem() + daysBackoff);
		
		initViews();
		resetCommandControls();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Make sure service is running
		IdidHelper.startLocationService(this);
		
		// Verify if we were called from notification bar
		Intent intent = this.getIntent();
		if (intent.getBooleanExtra("keyFromNotification", false)) {
			// Display note message.
			String text = intent.getStringExtra("keyNoteText");
			if ((text != null) && !text.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alert = builder.setCancelable(true).setIcon(this.getResources().getDrawable(R.drawable.note_black_64)).setTitle(this.getString(R.string.titleNotes)).setMessage(text)
						.setPositiveButton(this.getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				alert.show();
				// Removed so the note is shown once, not on every resume.
				intent.removeExtra("keyNoteText");
			}
			
			// Check if we need to finish service
			if (intent.getAction().equals("37.com.norbetix.idid.action.pause.idid")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alert = builder.setCancelable(true).setIcon(this.getResources().getDrawable(R.drawable.pause_32)).setTitle(this.getString(R.string.titlePause)).setMessage(this.getString(R.string.textPause))
						.setPositiveButton(this.getString(R.string.actionStop), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (iDidService.isServiceRunning(EventListPagerActivity.this)) {
									Intent intent = new Intent(EventListPagerActivity.this, iDidService.class);
									stopService(intent);
								}
								dialog.dismiss();
							}
						}).setNegativeButton(this.getString(R.string.actionCancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				alert.show();
				
				// This should remove the extra on next call to onResume.
				intent.setAction(Long.toString(System.currentTimeMillis()));
			}
			
			// Cleared last, after both checks above have read the intent.
			intent.removeExtra("keyFromNotification");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// This makes sure speech won't do anything in background and drain battery.
		SpeechRecognition.getInstance().release();
		resetCommandControls();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys stop any speech in progress; other keys are not handled here.
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_VOLUME_UP:
				SpeechAlerter.getInstance().stop();
				// Returning true consumes the volume keys, so pressing one only stops speech.
				result = true;
				break;
		}
		
		return result || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activities, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item according to type
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.item_settings:
				IdidHelper.openPreferences(this);
				SharingManager.getInstance().setSettingsOpened(true);
				break;
			case R.id.item_create_report:
				startActivity(new Intent(EventListPagerActivity.this, ReportActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				break;
			case R.id.item_show_map:
				startActivity(new Intent(EventListPagerActivity.this, MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				break;
			case R.id.item_show_about:
				startActivity(new Intent(EventListPagerActivity.this, AboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				break;
			case R.id.item_show_new:
				IdidHelper.openWhatsNew(this);
				break;
			case R.id.item_show_destinations:
				IdidHelper.openDestinations(this);
				break;
			case R.id.item_add_to_tripcase:
				addToTripCase();
				break;
			case R.id.item_share_activities:
				shareActivities();
				break;
			case R.id.item_filter_events:
				filterEvents();
				break;
			case R.id.item_share_app:
				IdidHelper.shareAppOnFacebook(this);
				break;
			case R.id.item_show_deals:
				showDeals();
				break;
			case R.id.item_show_auto:
				IdidHelper.openAutomation(this);
				// Falls through to the help menu check.
			default:
				// Check if we have a match for help.
				if (!IdidHelper.handleHelpMenuItem(this, item.getItemId())) {
					result = false;
				}
				break;
		}

		return result;
	}
	
	@Override
	public void respondError(boolean success, String message) {
		// Hide the progress dialog.
		try {
			// Guarded so a failure while closing the progress dialog does not stop the reply from
			// being reported.
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// A missing message becomes a generic "not processed" text. Success is spoken, failure
		// shown as a toast.
		if (message == null) {
			message = this.getString(R.string.sayCommandNotProcessed);
		}
		
		if (success) {
			SpeechAlerter.getInstance().speak(message);
		}
		else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void ask(boolean success, String message) {
		// Hide the progress dialog.
		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// On failure nothing is spoken or shown.
		if (success) {
			SpeechAlerter.getInstance().speak(message);
		}
	}
	
	@Override
	public void respond(boolean success, String message) {
		// Hide the progress dialog.
		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (success) {
			SpeechAlerter.getInstance().speak(message);
		}
	}
	
	@Override
	public String getCommandSource() {
		// Identifies this activity as the source of the commands it sends to the command handler.
		return "2.command.source.self";
	}
	
	private void initViews() {
		// Store pointers to views.
		commandText = (EditText) this.findViewById(R.id.editTextCommand);
		searchButton = (Button) this.findViewById(R.id.buttonSearch);
		muteButton = (Button) this.findViewById(R.id.buttonMute);
		
		// Disable the command voice if we touch the text field.
		commandText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stop speech and reset controls.
				SpeechRecognition.getInstance().stopListening();
				resetCommandControls();
				// Returning false leaves the touch unconsumed, so the field still gets focus and
				// the cursor as usual.
				return false;
			}
		});
	}
	
	/**
	 * Needs initViews to have run first, since it uses the view fields. Every call replaces all
	 * three listeners.
	 */
	private void resetCommandControls() {
		// Reset the text field.
		commandText.setHint(this.getString(R.string.textTypeCommand));
		commandText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maybeShowCommandTip();
			}
		});
		
		// Enable the buttons.
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setEnabled(true);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Typed commands always run with fromSpeech false.
				runCommand(commandText.getText().toString(), false);
			}
		});
		
		muteButton.setBackgroundResource(R.drawable.mic_32);
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maybeShowCommandTip();
				commandText.setText("");
				commandText.setHint(EventListPagerActivity.this.getString(R.string.textWait));
				// Clears the field and shows the wait hint before listening starts.
				// commandListener then either runs or offers the result.
				SpeechRecognition.getInstance().startListening(commandListener);
			}
		});
	}
	
	private void showMutedState() {
		// Clear text box and show muted state.
		commandText.setText("");
		commandText.setHint(this.getString(R.string.textSpeakCommand));
		
		// Disable the buttons.
		searchButton.setVisibility(View.GONE);
		searchButton.setEnabled(false);
		searchButton.setOnClickListener(null);
		
		muteButton.setBackgroundResource(R.drawable.mute_32);
		// While muted, the mic button stops listening and returns to the normal controls.
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop speech and reset controls.
				SpeechRecognition.getInstance().stopListening();
				resetCommandControls();
			}
		});
	}
	
	private void applyRecognizedCommand(String text, boolean shouldExecute) {
		// Speak the command.
		if (shouldExecute) {
			if (iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
				SpeechAlerter.getInstance().speak(text);
			}
		}
		
		// Set text in command section.
		commandText.setText(text);
		
		// Run the command.
		runCommand(text, shouldExecute);
	}
	
	private void showUnsureCommand(String text) {
		// Inform user for low confidence propositioning.
		if (iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
			SpeechAlerter.getInstance().speak(iDidApplication.getInstance().getString(R.string.sayNotSure));
			SpeechAlerter.getInstance().speak(iDidApplication.getInstance().getString(R.string.sayReviewAndPlay));
		}
		
		// Set text in command section to allow user to retry if needed.
		commandText.setText(text);
	}
	
	private void runCommand(String command, boolean fromSpeech) {
		// Show progress dialog.
		try {
			// One progress dialog is reused for every command, and the command callbacks dismiss
			// it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
			}
			progressDialog.setMessage(iDidApplication.getInstance().getString(R.string.textExecutingCommand));
			progressDialog.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Try to process this command if there's a match.
		if (!LocationCommandHelper.getInstance().handleCommand(this, this, command, fromSpeech)) {
			maybeShowCommandTip();
		}
	}
	
	private void addToTripCase() {
		// Check to see if we have an email to send this to
		if ((iDidApplication.getInstance().getDataManager().userEmail == null) || (iDidApplication.getInstance().getDataManager().userEmail.isEmpty())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog alert = builder.setIcon(R.drawable.tripcase_75).setTitle(R.string.titleTripCase).setMessage(R.string.errorNoTripCaseEmail)
					.setPositiveButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							IdidHelper.openPreferences(EventListPagerActivity.this);
						}
					}).create();
			alert.show();
			
			return;
		}
		
		// We have emails so send them the activities for agenda
		Calendar calendarFrom = this.dateForPage(pager.getCurrentItem());
		Calendar calendarTo = Calendar.getInstance();
		// The export covers the page's midnight up to the next local midnight.
		calendarTo.setTimeInMillis(calendarFrom.getTimeInMillis());
		calendarTo.add(Calendar.DAY_OF_YEAR, 1);
		TripCaseExporter.getInstance().exportTrips(this, calendarFrom, calendarTo);
		Toast.makeText(this, R.string.textSentToTripCase, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Turns a pager position into local midnight of that page's day: position daysBackoff is
	 * today, and each lower position is one more calendar day back. With daysBackoff 6, position 4
	 * gives local midnight two days before today.
	 */
	protected Calendar dateForPage(int position) {
		Calendar date = Calendar.getInstance();
		
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);

		date.add(Calendar.DAY_OF_YEAR, -(daysBackoff - position));

		return date;
	}
	
	private void shareActivities() {
		// Get events.
		Calendar calendarFrom = this.dateForPage(pager.getCurrentItem());
		Calendar calendarTo = Calendar.getInstance();
		// Same one-day window as the TripCase export: the page's midnight to the next midnight.
		calendarTo.setTimeInMillis(calendarFrom.getTimeInMillis());
		calendarTo.add(Calendar.DAY_OF_YEAR, 1);
		
		try {
			String body = null;
			body = IdidHelper.buildEventsHtml(this, CalendarEvents.getEvents(calendarFrom, calendarTo, filterSettings, true));
			// A null body sends nothing and shows no message.
			if (body != null) {
				// With no signed-in email, a dialog points the user to the automation screen in
				// place of sending.
				if (GoogleAuthManager.getInstance().getEmail() != null) {
					EmailNotifier.getInstance().send(IdidHelper.buildEventsEmailSubject(this, IdidHelper.formatDate(calendarFrom)), body);
					Toast.makeText(this, this.getString(R.string.textActivitiesEmailedTo) + GoogleAuthManager.getInstance().getEmail(), Toast.LENGTH_LONG).show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					AlertDialog alert = builder.setIcon(R.drawable.btn_google_signin_light_normal_hdpi).setTitle(this.getString(R.string.titleGoogleSignIn)).setMessage(this.getString(R.string.textAllowNightlyReports))
							.setNeutralButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									IdidHelper.openAutomation(EventListPagerActivity.this);
								}
							}).show();
				}
			}
		}
		catch (Exception e) {
			// Any failure while getting or sending events is only logged, and the user sees
			// nothing.
			IdidHelper.logException(logTag, e);
			Log.e(logTag, "Unable to get events or share them.");
		}
	}
	
	private void showDeals() {
		// Clear the flag to display next coupon if available.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("keyPreferenceNoCouponNotification", 0).commit();
		
		// Get the best location.
		Location location = iDidService.getBestLocation(this);
		// With no location, the menu item does nothing.
		if (location != null) {
			// We have a location so launch coupons activity and have it autoload coupons
			Intent intent = new Intent(this, ListCouponsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("keyLatitude", location.getLatitude());
			intent.putExtra("keyLongitude", location.getLongitude());
			this.startActivity(intent);
		}
	}

	class EventPagerAdapter extends FragmentStatePagerAdapter {
		
		
		public EventPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// A position outside 0..daysBackoff is only logged, and null is returned in place of a
			// fragment.
			if ((position >= 0) && (position <= EventListPagerActivity.daysBackoff)) {
				fragment = new EventListFragment();
				Bundle args = new Bundle();
				// The fragment gets its distance back from today, not its position: position 6
				// passes 0 (today) and position 0 passes 6.
				args.putInt("keyEventsDateBackoff", EventListPagerActivity.daysBackoff - position);
				fragment.setArguments(args);
			}
			else {
				Log.e(logTag, "Invalid position called: " + position);
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			// Positions run 0 to daysBackoff, so daysBackoff 6 gives 7 pages, the last one being
			// today.
			return EventListPagerActivity.daysBackoff + 1;
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is made again on notifyDataSetChanged, so a changed filter shows at once.
			return POSITION_NONE;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			// Only the welcome screen's cancellation ends the app. Other results are ignored.
			if (requestCode == 500) {
				// Welcome process was cancelled so exit app.
				this.finish();
			}
		}
		else if (requestCode == 500) {
			// Set-up done: the pages made before a calendar was chosen are made again, with it.
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	// This is the filter dialog class.
	final class EventFilterDialog extends Dialog {
		private CheckBox callsCheck = null;
		private CheckBox placesCheck = null;
		private CheckBox drivesCheck = null;
		private CheckBox flightsCheck = null;
		private CheckBox sleepCheck = null;
		
		public EventFilterDialog(Context context) {
			super(context);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			this.getWindow().setDimAmount(0.50f);
			this.setContentView(createContentView());
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);
			
			// Cancelling a dialog also dismisses it, so saveFilters can run twice. Each run
			// rebuilds the flags from the checkboxes, so the result is the same.
			this.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					saveFilters();
				}
			});
			
			this.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					saveFilters();
				}
			});
		}
		
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			this.cancel();
		}
		
		private void saveFilters() {
			// Only checked boxes set a flag true. Unchecked ones keep whatever reset() leaves.
			filterSettings.reset();
			if (callsCheck.isChecked()) {
				filterSettings.hasCall = true;
			}
			if (placesCheck.isChecked()) {
				filterSettings.hasHover = true;
			}
			if (drivesCheck.isChecked()) {
				filterSettings.hasDriving = true;
			}
			if (flightsCheck.isChecked()) {
				filterSettings.hasFlying = true;
			}
			if (sleepCheck.isChecked()) {
				filterSettings.hasSleep = true;
			}
			
			// Store filter settings.
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(EventListPagerActivity.this);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// These keys must match the ones read in loadFilterSettings.
			editor.putBoolean("keyPreferenceFilterShowCalls", filterSettings.hasCall);
			editor.putBoolean("keyPreferenceFilterShowPlaces", filterSettings.hasHover);
			editor.putBoolean("keyPreferenceFilterShowDrives", filterSettings.hasDriving);
			editor.putBoolean("keyPreferenceFilterShowFlights", filterSettings.hasFlying);
			editor.putBoolean("keyPreferenceFilterShowSleep", filterSettings.hasSleep);
			editor.commit();
			
			// Refresh fragments if needed.
			if (pagerAdapter != null) {
				// The adapter may still be null if the dialog is shown before onCreate has set it
				// up.
				pagerAdapter.notifyDataSetChanged();
			}
		}
		
		private View createContentView() {
			ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.event_filter, null);
			callsCheck = (CheckBox) rootView.findViewById(R.id.checkBoxCalls);
			if (filterSettings.hasCall) {
				callsCheck.setChecked(true);
			}
			else {
				callsCheck.setChecked(false);
			}
			
			placesCheck = (CheckBox) rootView.findViewById(R.id.checkBoxPlaces);
			if (filterSettings.hasHover) {
				placesCheck.setChecked(true);
			}
			else {
				placesCheck.setChecked(false);
			}
			
			drivesCheck = (CheckBox) rootView.findViewById(R.id.checkBoxDrives);
			if (filterSettings.hasDriving) {
				drivesCheck.setChecked(true);
			}
			else {
				drivesCheck.setChecked(false);
			}
			
			flightsCheck = (CheckBox) rootView.findViewById(R.id.checkBoxFlights);
			if (filterSettings.hasFlying) {
				flightsCheck.setChecked(true);
			}
			else {
				flightsCheck.setChecked(false);
			}
			
			sleepCheck = (CheckBox) rootView.findViewById(R.id.checkBoxSleep);
			if (filterSettings.hasSleep) {
				sleepCheck.setChecked(true);
			}
			else {
				sleepCheck.setChecked(false);
			}
			
			return rootView;
		}
	}
	
	private void filterEvents() {
		(new EventFilterDialog(EventListPagerActivity.this)).show();
	}
	
	private void loadFilterSettings() {
		// Load filter settings.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is true, so until the filter dialog has been saved, every event type is
		// shown.
		if (sharedPrefs.getBoolean("keyPreferenceFilterShowCalls", true)) {
			filterSettings.hasCall = true;
		}
		else {
			filterSettings.hasCall = false;
		}
		
		if (sharedPrefs.getBoolean("keyPreferenceFilterShowPlaces", true)) {
			filterSettings.hasHover = true;
		}
		else {
			filterSettings.hasHover = false;
		}
		
		if (sharedPrefs.getBoolean("keyPreferenceFilterShowDrives", true)) {
			filterSettings.hasDriving = true;
		}
		else {
			filterSettings.hasDriving = false;
		}
		
		if (sharedPrefs.getBoolean("keyPreferenceFilterShowFlights", true)) {
			filterSettings.hasFlying = true;
		}
		else {
			filterSettings.hasFlying = false;
		}
		
		if (sharedPrefs.getBoolean("keyPreferenceFilterShowSleep", true)) {
			filterSettings.hasSleep = true;
		}
		else {
			filterSettings.hasSleep = false;
		}
	}
	
	private void maybeShowCommandTip() {
		// Show tip only if user hasn't yet disabled it.
		if (TipPreferences.getInstance().shouldShowTip(6)) {
			showCommandTip();
		}
	}
	
	private void showCommandTip() {
		// Instantiate the dialog.
		tipDialog = new Dialog(this) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				this.cancel();
			}
		};
		
		// Now setup the view for the dialog.
		tipDialog.setTitle(R.string.titleTipCommands);
		tipDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog);
		tipDialog.getWindow().setDimAmount(0.50f);
		tipDialog.setCancelable(true);
		
		// Show the dialog.
		setupTipDialog(tipDialog);
		tipDialog.show();
	}

	private void setupTipDialog(Dialog dialog) {
		// Create dialog view from layout.
		ViewGroup content = (ViewGroup) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_commands, (ViewGroup) this.findViewById(android.R.id.content), false);
		
		// Attach the dismiss button click method to the dialog but don't immediately dismiss it.
		final Button dismissButton = (Button) content.findViewById(R.id.buttonDismiss);
		// The dialog is stored on the button so the click listener can find and close it.
		dismissButton.setTag(dialog);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Dialog) v.getTag()).dismiss();
			}
		});
		
		// Attach the preference to the don't show again checkbox.
		final CheckBox checkBoxDontShow = (CheckBox) content.findViewById(R.id.checkBoxTipDontShow);
		checkBoxDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box turns the tip off and closes the dialog at once. Unchecking
				// turns it back on.
				if (isChecked) {
					TipPreferences.getInstance().setTipShown(6, false);
					dismissButton.performClick();
				}
				else {
					TipPreferences.getInstance().setTipShown(6, true);
				}
			}
		});
		
		// Set the content for the dialog now.
		dialog.setContentView(content);
	}
	
}
