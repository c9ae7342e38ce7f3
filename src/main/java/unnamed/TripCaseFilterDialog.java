/*
 * Shows a dialog of TripCase export options and writes the choices back to the shared settings
 * object and to the default shared preferences. The constructor builds the view from the current
 * settings, so every checkbox and the email field starts with the stored value. Leaving the dialog
 * by any route (back, touch outside or the Done button) ends in cancel or dismiss. Both listeners
 * call saveSettings, which rebuilds the filters from the widgets, switches the daily auto-add task
 * on or off, and commits the preferences.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

public class TripCaseFilterDialog extends Dialog {
	/**
	 * This is the same object the exporter reads through getDataManager(). Changes made here apply
	 * to the next export without reloading.
	 */
	private TripCaseSettings settings = iDidApplication.getInstance().getDataManager();

	private CheckBox autoAddBox = null;
	private CheckBox activitiesBox = null;
	private CheckBox attractionsBox = null;
	private CheckBox drivesBox = null;
	private CheckBox flightsBox = null;
	private CheckBox lodgingBox = null;
	private CheckBox meetingsBox = null;
	private CheckBox restaurantsBox = null;
	private CheckBox transportBox = null;
	private EditText emailField = null;

	public TripCaseFilterDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setDimAmount(0.5f);

		View root = buildContentView();
		setContentView(root);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// A cancel on a Dialog is followed by a dismiss, so saveSettings can run twice. That is
		// harmless because it starts by resetting every filter and then rebuilds them from the
		// same widgets.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				saveSettings();
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				saveSettings();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cancel();
	}

	/**
	 * Needs buildContentView to have run, because it reads the widget fields. The constructor
	 * builds the view before it registers the listeners that call this.
	 */
	private void saveSettings() {
		// Every filter is cleared first, and only checked boxes set theirs back to true. An
		// unchecked box therefore leaves its filter false.
		settings.resetFilters();

		if (autoAddBox.isChecked()) {
			settings.filterAutoAdd = true;
		}
		// When no daily task instance exists, scheduling is skipped and only the flag is stored.
		if (TripCaseDailyTask.getInstance() != null){
			if (settings.filterAutoAdd){
				TripCaseDailyTask.getInstance().enableAutoAdd();
			} else {
				TripCaseDailyTask.getInstance().disableAutoAdd();
			}
		}

		// Stored as typed. An empty field gives an empty string rather than null, and the exporter
		// sends it as the request's UserEmail.
		settings.userEmail = emailField.getText().toString();

		if (activitiesBox.isChecked()) {
			settings.filterActivities = true;
		}
		if (attractionsBox.isChecked()) {
			settings.filterAttractions = true;
		}
		if (drivesBox.isChecked()) {
			settings.filterDrives = true;
		}
		if (flightsBox.isChecked()) {
			settings.filterFlights = true;
		}
		if (restaurantsBox.isChecked()) {
			settings.filterRestaurants = true;
		}
		if (lodgingBox.isChecked()) {
			settings.filterLodging = true;
		}
		if (meetingsBox.isChecked()) {
			settings.filterMeetings = true;
		}
		if (transportBox.isChecked()) {
			settings.filterTransport = true;
		}

		// Write out shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The keys match the ones TripCaseSettings reads on construction, so these values come
		// back after a restart.
		SharedPreferences.Editor edit = prefs.edit();

		edit.putBoolean("keyPreferenceTripCaseAutoAdd", settings.filterAutoAdd);
		edit.putString("keyPreferenceTripCaseUserEmail", settings.userEmail);
		edit.putBoolean("keyPreferenceTripCaseFilterAddActivities", settings.filterActivities);
		edit.putBoolean("keyPreferenceTripCaseFilterAddAttractions", settings.filterAttractions);
		edit.putBoolean("keyPreferenceTripCaseFilterAddDrives", settings.filterDrives);
		edit.putBoolean("keyPreferenceTripCaseFilterAddFlights", settings.filterFlights);

		edit.putBoolean("keyPreferenceTripCaseFilterAddLodging", settings.filterLodging);
		edit.putBoolean("keyPreferenceTripCaseFilterAddMeetings", settings.filterMeetings);
		edit.putBoolean("keyPreferenceTripCaseFilterAddRestaurants", settings.filterRestaurants);
		edit.putBoolean("keyPreferenceTripCaseFilterAddTransport", settings.filterTransport);

		// commit writes synchronously on the calling thread before returning.
		edit.commit();
	}

	/**
	 * Each checkbox is looked up in the inflated layout and set from its matching settings flag.
	 * These widget references are what saveSettings reads later.
	 */
	private View buildContentView() {
		View root;

		ViewGroup candidate = (ViewGroup) getLayoutInflater().inflate(R.layout.tripcase_filter, null);
		root = candidate;

		autoAddBox = (CheckBox) candidate.findViewById(R.id.checkBoxAutoAdd);
		if (settings.filterAutoAdd) {
			autoAddBox.setChecked(true);
		} else {
			autoAddBox.setChecked(false);
		}

		emailField = (EditText) candidate.findViewById(R.id.editTextEmail);
		// With a null or empty stored email, the field keeps whatever text the layout gives it.
		if (settings.userEmail != null) {
			if (!settings.userEmail.isEmpty()) {
				emailField.setText(settings.userEmail);
			}
		}

		activitiesBox = (CheckBox) candidate.findViewById(R.id.checkBoxActivities);
		if (settings.filterActivities) {
			activitiesBox.setChecked(true);
		} else {
			activitiesBox.setChecked(false);
		}

		attractionsBox = (CheckBox) candidate.findViewById(R.id.checkBoxAttractions);
		if (settings.filterAttractions) {
			attractionsBox.setChecked(true);
		} else {
			attractionsBox.setChecked(false);
		}

		drivesBox = (CheckBox) candidate.findViewById(R.id.checkBoxDrives);
		if (settings.filterDrives) {
			drivesBox.setChecked(true);
		} else {
			drivesBox.setChecked(false);
		}

		flightsBox = (CheckBox) candidate.findViewById(R.id.checkBoxFlights);
		if (settings.filterFlights) {
			flightsBox.setChecked(true);
		} else {
			flightsBox.setChecked(false);
		}

		meetingsBox = (CheckBox) candidate.findViewById(R.id.checkBoxMeetings);
		if (settings.filterMeetings) {
			meetingsBox.setChecked(true);
		} else {
			meetingsBox.setChecked(false);
		}

		lodgingBox = (CheckBox) candidate.findViewById(R.id.checkBoxLodging);
		if (settings.filterLodging) {
			lodgingBox.setChecked(true);
		} else {
			lodgingBox.setChecked(false);
		}

		restaurantsBox = (CheckBox) candidate.findViewById(R.id.checkBoxRestaurants);
		if (settings.filterRestaurants) {
			restaurantsBox.setChecked(true);
		} else {
			restaurantsBox.setChecked(false);
		}

		transportBox = (CheckBox) candidate.findViewById(R.id.checkBoxTransport);
		if (settings.filterTransport) {
			transportBox.setChecked(true);
		} else {
			transportBox.setChecked(false);
		}

		// Close the dialog
		Button closeButton = (Button) candidate.findViewById(R.id.buttonDone);
		// dismiss triggers the dismiss listener, which saves the settings.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return root;
	}
}
