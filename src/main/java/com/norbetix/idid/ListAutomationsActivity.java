/*
 * Edits a list of smart-home automations that arrives as JSON in the starting intent and sends the
 * edited list back as JSON in the activity result. onCreate parses the extras into the shared
 * automations object. loadDevices then fetches devices on a worker thread, and applyDevices merges
 * them into that object, so each device ends up with exactly one automation. When the fetch
 * finishes, showAutomations builds one row per automation. bindRow and its helpers attach controls
 * whose listeners write straight into the Automation objects. saveAutomations serializes the same
 * object when the user saves, tests or presses back, and then finishes the screen.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.IdidHelper;
import unnamed.AutomationSettings;
import unnamed.DeviceRegistry;
import unnamed.EmailNotifier;
import unnamed.InsteonController;
import unnamed.MakerSettings;
import unnamed.NestAutomationManager;
import unnamed.SpeechAlerter;
import unnamed.WinkController;

/**
 * The caller passes either keyAutomations (a full JSON list) or keyAutomation (a single
 * automation), plus keyShowAwayAll. The screen returns RESULT_OK with the edited list under
 * keyAutomations. It returns RESULT_CANCELED when serialization throws, when no automations exist
 * after the device merge, or when the device fetch is cancelled.
 */
public class ListAutomationsActivity extends Activity {
	protected static final String logTag = ListAutomationsActivity.class.getSimpleName();
	Map<String, View> viewsById = new HashMap<String, View>();
	/**
	 * Maps automation.id to its inflated row and is filled in showAutomations. If two automations
	 * share an id, the later row replaces the earlier one here, but both rows stay on screen.
	 */
	Map<String, ViewGroup> rowsByAutomationId = new HashMap<String, ViewGroup>();
	/**
	 * The single model that everything on this screen reads and mutates: the background merge,
	 * every control listener and the final JSON serialization.
	 */
	private Automations automations = null;
	/**
	 * Read once from the intent. It decides in bindRow whether each row shows and binds the away
	 * switch or hides it.
	 */
	private boolean showAwayAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The full list wins. The single-automation extra is looked at only when
			// keyAutomations is absent or empty.
			String setupJson = getIntent().getStringExtra("keyAutomations");
			if (setupJson != null && !setupJson.isEmpty()) {
				automations = Automations.fromJson(setupJson);
				getIntent().removeExtra("keyAutomations");
			}
			else {
				// Fallback starts from an empty Automations whose list stays null unless a single
				// automation is supplied. The device merge later creates the list if any device is
				// found.
				automations = new Automations();
				String singleAutomationJson = getIntent().getStringExtra("keyAutomation");
				if (singleAutomationJson != null && !singleAutomationJson.isEmpty()) {
					Automation automation = Automation.fromJson(singleAutomationJson);
					// The list is created with capacity one because it holds only the single
					// automation parsed from keyAutomation.
					automations.automations = new ArrayList<Automation>(1);
					automations.automations.add(automation);
					getIntent().removeExtra("keyAutomation");
				}
			}
			
			// A missing extra defaults to false, which hides the away switch on every row.
			showAwayAll = getIntent().getBooleanExtra("keyShowAwayAll", false);
			getIntent().removeExtra("keyShowAwayAll");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(ListAutomationsActivity.this, R.string.errorOpenAutomations,
					Toast.LENGTH_SHORT).show();
			return;
		}
        setContentView(R.layout.automations_list);

        // Save button
        Button saveButton = (Button) findViewById(R.id.buttonSaveSettings);
        saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAutomations(false);
			}
		});
        // Devices are loaded after the layout exists because onPostExecute looks up
        // layoutAutomations in this content view to add the rows.
        loadDevices();
	}

	/**
	 * Back does not simply close the screen. It goes through saveAutomations, so leaving this way
	 * returns RESULT_OK with the current edits unless serialization throws.
	 */
	@Override
	public void onBackPressed() {
		saveAutomations(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_automations, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the three handled menu ids. Any other item falls to default and
		// reports false.
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.item_save:
			saveAutomations(false);
			handled = true;
			break;
		case R.id.item_test_all:
			// Test all first stores the result and then runs every automation through
			// MakerSettings before the screen finishes.
			saveAutomations(true);
			handled = true;
			break;
		case R.id.item_refresh:
			// The refresh dialog closes the screen from both buttons, and neither button calls
			// saveAutomations. Only the button labelled with actionRefresh also asks WeMoManager
			// to refresh its devices. Because the dialog is cancelable, pressing back dismisses it
			// and the screen stays open.
			new AlertDialog.Builder(ListAutomationsActivity.this)
			.setCancelable(true)
			.setIcon(getResources().getDrawable(R.drawable.home_automation_75))
			.setTitle(getString(R.string.titleAutomations))
			.setMessage(getString(R.string.textRefreshDevices))
			.setPositiveButton(getString(R.string.actionDismiss), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ListAutomationsActivity.this.finish();
				}
			})
			.setNegativeButton(getString(R.string.actionRefresh), new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					WeMoManager.getInstance().refreshDevices();
					ListAutomationsActivity.this.finish();
				}
			})
			.create().show();					
			handled = true;
			break;
		default:
			break;
		}		
		return handled;
	}
	
	/**
	 * Runs the device fetch on an AsyncTask behind a progress dialog. The three completion
	 * callbacks all dismiss that dialog before showing either the rows or an error dialog that
	 * finishes with RESULT_CANCELED.
	 */
	private void loadDevices() {
		final ProgressDialog progressDialog = new ProgressDialog(
				ListAutomationsActivity.this, AlertDialog.THEME_HOLO_DARK);
		AsyncTask< Void, Void, Void > loadDevices = new AsyncTask< Void, Void, Void >() {
			@Override
			protected void onPreExecute() {
				progressDialog.setMessage(getString(R.string.textGettingDevices));
				progressDialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the worker thread. applyDevices mutates the automations list here,
				// before onPostExecute reads it on the UI thread.
				List< iDidDevice > devices = DeviceRegistry.getInstance().refreshDevices();
				applyDevices(devices);
				return null;
			}

			// AsyncTask offers two cancel callbacks, and both overloads are overridden with the
			// same dismiss-and-report behaviour so the user sees one message either way.
			@Override
			protected void onCancelled() {
				super.onCancelled();
				try {
					// Dismissal is wrapped in try/catch so a failure closing the progress dialog
					// is only printed and the error dialog still appears.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				new AlertDialog.Builder(ListAutomationsActivity.this)
					.setCancelable(true)
					.setIcon(R.drawable.home_automation_75)
					.setTitle(getString(R.string.titleSmartHomeDevices))
					.setMessage(getString(R.string.errorGetAutomationDevicesCanceled))
					.setNeutralButton(getString(R.string.actionDismiss), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ListAutomationsActivity.this.setResult(RESULT_CANCELED);
							ListAutomationsActivity.this.finish();
						}
					})
					.create().show();
			}

			@Override
			protected void onCancelled(Void result) {
				super.onCancelled(result);
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				new AlertDialog.Builder(ListAutomationsActivity.this)
					.setCancelable(true)
					.setIcon(R.drawable.home_automation_75)
					.setTitle(getString(R.string.titleSmartHomeDevices))
					.setMessage(getString(R.string.errorGetAutomationDevicesCanceled))
					.setNeutralButton(getString(R.string.actionDismiss), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ListAutomationsActivity.this.setResult(RESULT_CANCELED);
							ListAutomationsActivity.this.finish();
						}
					})
					.create().show();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// The list is empty here only if no automations came in and no devices were found,
				// because applyDevices adds an automation for every unmatched device.
				if (automations.automations != null && !automations.automations.isEmpty()) {				
					showAutomations();
				}
				else {
					new AlertDialog.Builder(ListAutomationsActivity.this)
						.setCancelable(true)
						.setIcon(R.drawable.home_automation_75)
						.setTitle(getString(R.string.titleSmartHomeDevices))
						.setMessage(getString(R.string.errorNoAutomationDevices))
						.setNeutralButton(getString(R.string.actionDismiss), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ListAutomationsActivity.this.setResult(RESULT_CANCELED);
								ListAutomationsActivity.this.finish();
							}
						})
						.create().show();
				}
			}
		};
		loadDevices.execute();
	}
	
	/**
	 * Merges fetched devices into automations. For each device it scans the list for an automation
	 * whose maker field equals the device's globalId. For example, if device G1 matches, that
	 * automation gets its device, deviceName, type and name refreshed. If G2 has no match, a new
	 * automation is created for it. A null or empty device list changes nothing.
	 */
	private void applyDevices(List<iDidDevice> devices) {		
		if (devices != null && !devices.isEmpty()) {
			for (iDidDevice device : devices) {
				boolean add = true;
				if (automations.automations != null && !automations.automations.isEmpty()) {
					for (Automation automation : automations.automations) {
						// Only the first matching automation is refreshed, because of the break.
						// Later automations with the same maker value keep their stored device
						// fields.
						if (device.globalId.equals(automation.maker)) {
							automation.device  = device;										
							automation.deviceName = device.name;
							automation.type = device.type;
							automation.name = device.maker;
							add = false;
							break;
						}
					}
				}
				if (add == true) {
					// The new automation's maker is set from globalId, so a later merge finds it
					// by that key instead of adding a second one.
					Automation newAutomation = Automation.createNewAutomation();
					newAutomation.device  = device;
					newAutomation.deviceName = device.name;
					newAutomation.name = device.maker;
					newAutomation.maker = device.globalId;
					newAutomation.type = device.type;
					
					// Only thermostats get a ThermostatAction. Only devices whose maker is
					// maker_nest are cast to NestThermostat and seeded from its Fahrenheit
					// targets, so other thermostats keep the ThermostatAction defaults.
					if (device.type.equals("type_thermostat")) {
						newAutomation.thermostat = new ThermostatAction();
						if (device.maker.equals("maker_nest")) {
							NestThermostat thermostat = (NestThermostat) device.device;
							newAutomation.thermostat.id = thermostat.deviceId;
							newAutomation.thermostat.structureId = thermostat.structureId;
							newAutomation.thermostat.name = thermostat.name;
							newAutomation.thermostat.minTemp = thermostat.targetTemperatureLowF;
							newAutomation.thermostat.maxTemp = thermostat.targetTemperatureHighF;
							newAutomation.thermostat.target = thermostat.targetTemperatureF;
							// pending is set true only when the Nest unit reports that it can both
							// cool and heat.
							newAutomation.thermostat.pending = thermostat.canCool && thermostat.canHeat;
						}
					}					
					// The list is created lazily because the fallback in onCreate can leave it
					// null.
					if (automations.automations == null) {
						automations.automations = new ArrayList<Automation>();
					}
					automations.automations.add(newAutomation);
				}
			}			
		}
	}
	
	/**
	 * Serializes the whole automations object into the result under keyAutomations. When testNow
	 * is true it also runs every automation immediately. The result is set before the test run, so
	 * an exception thrown by the run replaces RESULT_OK with RESULT_CANCELED.
	 */
	private void saveAutomations(boolean testNow) {
		try {
			Intent intentResult = new Intent();
			intentResult.putExtra("keyAutomations", automations.toJson());
			setResult(Activity.RESULT_OK, intentResult);
			if (testNow == true) {
				MakerSettings.getInstance().runAutomations(automations, null);
			}
		}
		catch (Exception ex) {
			setResult(Activity.RESULT_CANCELED);
			IdidHelper.logException(logTag, ex);			
		}
		// The screen finishes on both the success path and the failure path.
		finish();
	}

	/**
	 * Rebuilds the rows from scratch. removeAllViews makes a repeated call replace the rows
	 * instead of appending duplicates.
	 */
	private void showAutomations() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.layoutAutomations);
		parent.removeAllViews();
		for (Automation automation : automations.automations) {
			ViewGroup child = (ViewGroup) getLayoutInflater().inflate(
					R.layout.detailed_automations_row, parent, false);
			bindRow(child, automation);
			parent.addView(child);
			rowsByAutomationId.put(automation.id, child);
		}
	}

	/**
	 * Fills one inflated row. The row shows the brand icon and text, the names and the state, then
	 * exactly one of four control layouts chosen by type, then the dark, notify and optional away
	 * switches, and finally the test-now link. A null automation leaves the row exactly as
	 * inflated.
	 */
	private void bindRow(View view, final Automation automation) {
		if (automation != null) {
			ImageView icon = (ImageView) view.findViewById(R.id.imagePhotoThumb);
			setBrandIcon(icon, automation);

			TextView deviceName = (TextView) view.findViewById(R.id.textDeviceName);
			setDeviceName(deviceName, automation);
			
			TextView structureName = (TextView) view.findViewById(R.id.textStructureName);
			setStructureName(structureName, automation);
			
			TextView currentState = (TextView) view.findViewById(R.id.textCurrentState);
			setCurrentState(currentState, automation);
			
			// Type-specific controls
			ViewGroup switchLayout = (ViewGroup) view.findViewById(R.id.layoutSwitch);
			ViewGroup thermostatLayout = (ViewGroup) view.findViewById(R.id.layoutThermostat);
			ViewGroup doorLayout = (ViewGroup) view.findViewById(R.id.layoutDoor);
			ViewGroup lockLayout = (ViewGroup) view.findViewById(R.id.layoutLock);
			// Types other than switch, outlet, thermostat, door and lock match no branch. The four
			// control layouts then keep the visibility they have in the layout file, and none of
			// them is bound.
			if (automation.type.equals("type_switch") ||
					automation.type.equals("type_outlet")) {
				thermostatLayout.setVisibility(View.GONE);
				doorLayout.setVisibility(View.GONE);
				lockLayout.setVisibility(View.GONE);
				switchLayout.setVisibility(View.VISIBLE);
				bindSwitchControls(switchLayout, automation);
			}
			else if (automation.type.equals("type_thermostat")) {
				switchLayout.setVisibility(View.GONE);
				doorLayout.setVisibility(View.GONE);
				lockLayout.setVisibility(View.GONE);
				thermostatLayout.setVisibility(View.VISIBLE);
				bindThermostatModes(thermostatLayout, automation);
			}
			else if (automation.type.equals("type_door")) {
				thermostatLayout.setVisibility(View.GONE);
				switchLayout.setVisibility(View.GONE);
				lockLayout.setVisibility(View.GONE);
				doorLayout.setVisibility(View.VISIBLE);
				bindDoorControls(doorLayout, automation);
			}
			else if (automation.type.equals("type_lock")) {
				thermostatLayout.setVisibility(View.GONE);
				switchLayout.setVisibility(View.GONE);
				doorLayout.setVisibility(View.GONE);
				lockLayout.setVisibility(View.VISIBLE);
				bindLockControls(lockLayout, automation);
			}
			
			// The dark switch edits whereIAm, the notify switch edits secure, and the away switch
			// edits whereTheyAre. Each switch is checked from the current flag before its listener
			// is attached.
			Switch darkSwitch = (Switch) view.findViewById(R.id.switchDark);
			bindDarkSwitch(darkSwitch, automation);			

			Switch notifySwitch = (Switch) view.findViewById(R.id.switchNotify);
			bindNotifySwitch(notifySwitch, automation);			

			Switch awaySwitch = (Switch) view.findViewById(R.id.switchAway);
			// When showAwayAll is false the switch is hidden and never bound, so whereTheyAre
			// keeps whatever value it was loaded with.
			if (showAwayAll == true) {
				awaySwitch.setVisibility(View.VISIBLE);
				bindAwaySwitch(awaySwitch, automation);
			}
			else {
				awaySwitch.setVisibility(View.GONE);				
			}
			
			// Brand label
			TextView brandText = (TextView) view.findViewById(R.id.textBrand);
			setBrandText(brandText, automation);
			
			// Test now
			TextView testNow = (TextView) view.findViewById(R.id.textTestNow);
			bindTestNow(testNow, automation);
		}
	}

	private void setDeviceName(TextView view, final Automation automation) {
		view.setText(automation.deviceName);
	}

	/**
	 * Picks the icon from automation.name, which applyDevices fills with the device's maker
	 * string. Any maker outside the four listed keeps the generic home automation icon.
	 */
	private void setBrandIcon(ImageView view, final Automation automation) {
		int resId = R.drawable.home_automation_32;

		if (automation.name.equals("maker_insteon")) {
			resId = R.drawable.insteon_for_hub_rounded_32;
		}
		else if (automation.name.equals("maker_nest")) {
			resId = R.drawable.nest_blue_cut_transparent_32;
		}
		else if (automation.name.equals("maker_wink")) {
			resId = R.drawable.wink_32;
		}
		else if (automation.name.equals("maker_wemo")) {
			resId = R.drawable.wemo_32;
		}
		view.setBackgroundResource(resId);
	}
	/**
	 * Uses the same maker check as the icon. An unrecognised maker falls back to the
	 * titleAutomations string.
	 */
	private void setBrandText(TextView view, final Automation automation) {
		int resId = R.string.titleAutomations;

		if (automation.name.equals("maker_insteon")) {
			resId = R.string.textWorksWithInsteon;
		}
		else if (automation.name.equals("maker_nest")) {
			resId = R.string.textWorksWithNest;
		}
		else if (automation.name.equals("maker_wink")) {
			resId = R.string.textWorksWithWink;
		}
		else if (automation.name.equals("maker_wemo")) {
			resId = R.string.textWorksWithWeMo;
		}		
		view.setText(getString(resId));
	}	

	/**
	 * Upper-cases only the first character and keeps the rest, so "home" becomes "Home". A missing
	 * device, a null name or an empty name shows textUnknown instead. The empty check is what
	 * keeps substring(0, 1) safe.
	 */
	private void setStructureName(TextView view, final Automation automation) {
		if (automation.device != null &&
				automation.device.structureName != null && !automation.device.structureName.isEmpty()) {
			StringBuilder builder = new StringBuilder(automation.device.structureName.substring(0, 1).toUpperCase());
			builder.append(automation.device.structureName.substring(1));
			view.setText(builder.toString());
		}
		else {
			view.setText(getString(R.string.textUnknown));
		}
	}
	
	/**
	 * Applies the same capitalisation to the device state, so "closed" becomes "Closed". A missing
	 * or empty state shows textUnknown.
	 */
	private void setCurrentState(TextView view, final Automation automation) {
		if (automation.device != null &&
				automation.device.state != null && !automation.device.state.isEmpty()) {
			StringBuilder builder = new StringBuilder(automation.device.state.substring(0, 1).toUpperCase());
			builder.append(automation.device.state.substring(1));
			view.setText(builder.toString());
		}
		else {
			view.setText(getString(R.string.textUnknown));
		}
	}
	
	/**
	 * The switch is checked from secure. Toggling it also copies the new value into the
	 * thermostat's announce flag when a thermostat action exists.
	 */
	private void bindNotifySwitch(Switch notify, final Automation automation) {
		if (automation.secure == true) {
			notify.setChecked(true);
		}
		else {
			notify.setChecked(false);
		}
		notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				automation.secure = isChecked;
				if (automation.thermostat != null) {
					automation.thermostat.announce = isChecked;
				}
			}
		});
	}
	
	private void bindAwaySwitch(Switch away, final Automation automation) {
		if (automation.whereTheyAre == true) {
			away.setChecked(true);
		}
		else {
			away.setChecked(false);
		}
		away.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				automation.whereTheyAre = isChecked;
			}
		});
	}

	private void bindDarkSwitch(Switch dark, final Automation automation) {
		if (automation.whereIAm == true) {
			dark.setChecked(true);
		}
		else {
			dark.setChecked(false);
		}
		dark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				automation.whereIAm = isChecked;
			}
		});
	}
	
	/**
	 * Builds the On / Off / As-is selector and a 0–100 level slider for switches and outlets. The
	 * selector writes automation.state as true, false or null. The slider writes automation.level
	 * and is shown only while On is selected.
	 */
	private void bindSwitchControls(ViewGroup parent, final Automation automation) {
		parent.removeAllViews();
		// Inflating against the content root with attachToRoot false gives the view layout
		// parameters without adding it anywhere. It is added to parent at the end.
		ViewGroup threeWayView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.three_way, (ViewGroup) findViewById(android.R.id.content), false);
		
		TextView setText = (TextView) threeWayView.findViewById(R.id.textThreeWay);
		setText.setText(getString(R.string.labelSet));
		
		final RadioGroup radioGroup = (RadioGroup) threeWayView.findViewById(R.id.radioGroup);
		final RadioButton onButton = (RadioButton) threeWayView.findViewById(R.id.radioOn);
		final RadioButton offButton = (RadioButton) threeWayView.findViewById(R.id.radioOff);
		final RadioButton asIsButton = (RadioButton) threeWayView.findViewById(R.id.radioAsIs);		
		
		final ViewGroup levelView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.seek_bar, (ViewGroup) findViewById(android.R.id.content), false);
		TextView textLabelSeekBar = (TextView) levelView.findViewById(R.id.textLabelSeekBar);
		textLabelSeekBar.setText(getString(R.string.labelLevel));
		final TextView valueText = (TextView) levelView.findViewById(R.id.textValue);
		final SeekBar levelSeekBar = (SeekBar) levelView.findViewById(R.id.seekBar);
		levelSeekBar.setMax(100);
		// The progress is set before the listener exists, so the percent label is filled directly
		// on the next line.
		levelSeekBar.setProgress(automation.level);
		valueText.setText(Integer.toString(automation.level)
				.concat("%"));
		levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				automation.level = progress;
				valueText.setText(Integer.toString(automation.level)
						.concat("%"));					
			}
		});
		valueText.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Tapping the percent label opens a 0–100 number picker as an alternative to
				// dragging the slider.
				Dialog numberDialog = createNumberDialog(automation.level, 0, 100);
				numberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						NumberPicker picker = (NumberPicker) ((Dialog) dialog).findViewById(R.id.picker);
						automation.level = picker.getValue();
						// Moving the slider runs its listener, which stores the level again and
						// refreshes the percent label.
						levelSeekBar.setProgress(automation.level);
					}
				});
				numberDialog.show();
			}
		});									
		threeWayView.addView(levelView);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every button is first reset to its light background, so only the newly checked
				// one ends up dark.
				onButton.setBackgroundResource(R.drawable.gray_box_left_rounded);
				offButton.setBackgroundResource(R.drawable.gray_box_not_rounded);
				asIsButton.setBackgroundResource(R.drawable.gray_box_right_rounded);

				if (checkedId == R.id.radioOn) {
					onButton.setBackgroundResource(R.drawable.darkgray_box_left_rounded);
					automation.state = Boolean.valueOf(true);
					levelView.setVisibility(View.VISIBLE);
				}
				else if (checkedId == R.id.radioOff) {
					offButton.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
					automation.state = Boolean.valueOf(false);
					levelView.setVisibility(View.GONE);
				}
				else if (checkedId == R.id.radioAsIs) {
					asIsButton.setBackgroundResource(R.drawable.darkgray_box_right_rounded);
					automation.state = null;
					levelView.setVisibility(View.GONE);
				}
			}
		});
		// The initial check happens after the listener is attached, so it fires the listener. That
		// paints the selected button, writes the same state back and sets the level view's
		// visibility. For example, a null state checks As-is and hides the level.
		if (automation.state != null) {
			if (automation.state.booleanValue()) {
				onButton.setChecked(true);
			}
			else {
				offButton.setChecked(true);
			}
		}
		else {
			asIsButton.setChecked(true);
		}		
		parent.addView(threeWayView);		
	}

	/**
	 * Builds the mode selector plus min and max temperature sliders for a thermostat. If the
	 * automation has no thermostat action, the layout is left empty.
	 */
	private void bindThermostatModes(ViewGroup parent, final Automation automation) {
		parent.removeAllViews();
		if (automation.thermostat != null) {
			ViewGroup modesView = (ViewGroup) getLayoutInflater().inflate(
					R.layout.modes, (ViewGroup) findViewById(android.R.id.content), false);
			
			TextView modeText = (TextView) modesView.findViewById(R.id.textLabel);
			modeText.setText(getString(R.string.labelMode));
			
			final RadioGroup radioGroup = (RadioGroup) modesView.findViewById(R.id.radioGroup);
			final RadioButton heatButton = (RadioButton) modesView.findViewById(R.id.radioHeat);
			final RadioButton coolButton = (RadioButton) modesView.findViewById(R.id.radioCool);
			final RadioButton autoButton = (RadioButton) modesView.findViewById(R.id.radioAuto);
			final RadioButton offButton = (RadioButton) modesView.findViewById(R.id.radioOff);
			final RadioButton asIsButton = (RadioButton) modesView.findViewById(R.id.radioAsIs);
			
			final ViewGroup minView = (ViewGroup) getLayoutInflater().inflate(
					R.layout.seek_bar, (ViewGroup) findViewById(android.R.id.content), false);
			modesView.addView(minView);

			final ViewGroup maxView = (ViewGroup) getLayoutInflater().inflate(
					R.layout.seek_bar, (ViewGroup) findViewById(android.R.id.content), false);
			modesView.addView(maxView);
			
			// Each slider gets the other slider's view so that it can colour its partner red when
			// min exceeds max.
			bindMinTemp(minView, automation, maxView);
			bindMaxTemp(maxView, automation, minView);

			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					heatButton.setBackgroundResource(R.drawable.gray_box_left_rounded);
					coolButton.setBackgroundResource(R.drawable.gray_box_not_rounded);
					autoButton.setBackgroundResource(R.drawable.gray_box_not_rounded);
					offButton.setBackgroundResource(R.drawable.gray_box_not_rounded);
					asIsButton.setBackgroundResource(R.drawable.gray_box_right_rounded);

					// The selected button is turned into the mode string stored on the thermostat:
					// "heat", "cool", "heat-cool" or "off". As-is stores null.
					if (checkedId == R.id.radioHeat) {
						heatButton.setBackgroundResource(R.drawable.darkgray_box_left_rounded);
						automation.thermostat.mode = "heat";
					}
					else if (checkedId == R.id.radioCool) {
						coolButton.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
						automation.thermostat.mode = "cool";
					}
					else if (checkedId == R.id.radioAuto) {
						autoButton.setBackgroundResource(R.drawable.darkgray_box_not_rounded);						
						automation.thermostat.mode = "heat-cool";
					}
					else if (checkedId == R.id.radioOff) {
						offButton.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
						automation.thermostat.mode = "off";
					}
					else if (checkedId == R.id.radioAsIs) {
						asIsButton.setBackgroundResource(R.drawable.darkgray_box_right_rounded);
						automation.thermostat.mode = null;
					}
				}
			});
			// A stored mode outside the four known strings checks no button. The listener then
			// never fires, and the stored mode stays unchanged until the user picks one.
			if (automation.thermostat.mode != null) {
				if (automation.thermostat.mode.equals("heat")) {
					heatButton.setChecked(true);
				}
				else if (automation.thermostat.mode.equals("cool")) {
					coolButton.setChecked(true);					
				}
				else if (automation.thermostat.mode.equals("heat-cool")) {
					autoButton.setChecked(true);					
				}
				else if (automation.thermostat.mode.equals("off")) {
					offButton.setChecked(true);					
				}
			}
			else {
				asIsButton.setChecked(true);
			}		
			parent.addView(modesView);
		}
	}

	/**
	 * Binds the minimum-temperature slider. The slider runs from 0 to 100 and is mapped linearly
	 * onto the range ThermostatAction.MIN_TEMP to MAX_TEMP, and thermostat.minTemp must already be
	 * set because it is unboxed here.
	 */
	private void bindMinTemp(ViewGroup minView, final Automation automation, final ViewGroup maxView) {
		final SeekBar maxSeekBar = (SeekBar) maxView.findViewById(R.id.seekBar);
		TextView textLabelSeekBar = (TextView) minView.findViewById(R.id.textLabelSeekBar);
		textLabelSeekBar.setText(getString(R.string.labelMin));
		
		final TextView valueText = (TextView) minView.findViewById(R.id.textValue);
		final SeekBar minSeekBar = (SeekBar) minView.findViewById(R.id.seekBar);
		minSeekBar.setMax(100);
		minSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is a fraction of the span added to MIN_TEMP. For example, progress 50
				// gives the midpoint of the range, and progress 0 gives MIN_TEMP exactly.
				double minTemp = (progress / 100.0
						* (ThermostatAction.MAX_TEMP - ThermostatAction.MIN_TEMP))
						+ ThermostatAction.MIN_TEMP;
				// Adding 0.5 before truncating rounds to the nearest whole degree, with halves
				// rounded up.
				automation.thermostat.minTemp = Long.valueOf((int) (minTemp + 0.5));
				valueText.setText(Integer.toString(automation.thermostat.minTemp.intValue())
						.concat(getString(R.string.textFahrenheit)));
				// When min goes above max, only the max slider is painted red. Once the order is
				// valid again, both sliders are cleared.
				if (automation.thermostat.minTemp > automation.thermostat.maxTemp) {
					maxSeekBar.setBackgroundColor(getResources().getColor(R.color.Red));					
				}
				else {
					seekBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));			
					maxSeekBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
			}
		});
		
		// This is the inverse mapping from degrees to a 0–100 position, again rounded by adding
		// 0.5. For example, a minTemp equal to MAX_TEMP gives 100.
		int minProgress = (int) ((double) (automation.thermostat.minTemp.intValue() - ThermostatAction.MIN_TEMP)
				/ (ThermostatAction.MAX_TEMP - ThermostatAction.MIN_TEMP) * 100.0 + 0.5);
		// The listener is already attached, so when this position differs from the slider's
		// current one, the listener stores minTemp again as the rounded temperature mapped back
		// from the position.
		minSeekBar.setProgress(minProgress);

		valueText.setText(Integer.toString(automation.thermostat.minTemp.intValue())
				.concat(getString(R.string.textFahrenheit)));
		valueText.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Dialog numberDialog = createNumberDialog(automation.thermostat.minTemp.intValue(),
						ThermostatAction.MIN_TEMP, ThermostatAction.MAX_TEMP);
				numberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						NumberPicker picker = (NumberPicker) ((Dialog) dialog).findViewById(R.id.picker);
						// The picked degree is stored first and then converted to a slider
						// position. Moving the slider runs the listener above, which refreshes the
						// label and the red check.
						automation.thermostat.minTemp = Long.valueOf(picker.getValue());
						double temp = (automation.thermostat.minTemp.intValue() - ThermostatAction.MIN_TEMP)
								/ (double) (ThermostatAction.MAX_TEMP - ThermostatAction.MIN_TEMP) * 100.0;
						minSeekBar.setProgress((int) (temp + 0.5));
					}
				});
				numberDialog.show();
			}
		});
	}
	
	/**
	 * Mirrors bindMinTemp for maxTemp over the same range and with the same rounding. The red
	 * warning goes on the min slider instead, and maxTemp must already be set.
	 */
	private void bindMaxTemp(ViewGroup maxView, final Automation automation, final ViewGroup minView) {
		final SeekBar minSeekBar = (SeekBar) minView.findViewById(R.id.seekBar);
		TextView textLabelSeekBar = (TextView) maxView.findViewById(R.id.textLabelSeekBar);
		textLabelSeekBar.setText(getString(R.string.labelMax));
		
		final TextView valueText = (TextView) maxView.findViewById(R.id.textValue);
		final SeekBar seekBar = (SeekBar) maxView.findViewById(R.id.seekBar);
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				double maxTemp = (progress / 100.0
						* (ThermostatAction.MAX_TEMP - ThermostatAction.MIN_TEMP))
						+ ThermostatAction.MIN_TEMP;
				automation.thermostat.maxTemp = Long.valueOf((int) (maxTemp + 0.5));
				valueText.setText(Integer.toString(automation.thermostat.maxTemp.intValue())
						.concat(getString(R.string.textFahrenheit)));
				// The comparison uses the same min > max rule as the min slider, so either slider
				// can raise or clear the warning.
				if (automation.thermostat.minTemp > automation.thermostat.maxTemp) {
					minSeekBar.setBackgroundColor(getResources().getColor(R.color.Red));					
				}
				else {
					seekBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));			
					minSeekBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
			}
		});				 
		
		int maxProgress = (int) ((double) (automation.thermostat.maxTemp.intValue() - ThermostatAction.MIN_TEMP)
				/ (ThermostatAction.MAX_TEMP - ThermostatAction.MIN_TEMP) * 100.0 + 0.5);
		seekBar.setProgress(maxProgress);

		valueText.setText(Integer.toString(automation.thermostat.maxTemp.intValue())
				.concat(getString(R.string.textFahrenheit)));				
		valueText.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Dialog numberDialog = createNumberDialog(automation.thermostat.maxTemp.intValue(),
						ThermostatAction.MIN_TEMP, ThermostatAction.MAX_TEMP);
				numberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						NumberPicker picker = (NumberPicker) ((Dialog) dialog).findViewById(R.id.picker);
						automation.thermostat.maxTemp = Long.valueOf(picker.getValue());
						double temp = (automation.thermostat.maxTemp.intValue() - ThermostatAction.MIN_TEMP)
								/ (double) (ThermostatAction.MAX_TEMP - ThermostatAction.MIN_TEMP) * 100.0;
						seekBar.setProgress((int) (temp + 0.5));
					}
				});
				numberDialog.show();
			}
		});
	}

	/**
	 * Reuses the three-way layout for doors, relabelled Open and Close. Open stores state true,
	 * Close stores false and As-is stores null.
	 */
	private void bindDoorControls(ViewGroup parent, final Automation automation) {
		parent.removeAllViews();
		ViewGroup threeWayView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.three_way, (ViewGroup) findViewById(android.R.id.content), false);
		
		TextView setText = (TextView) threeWayView.findViewById(R.id.textThreeWay);
		setText.setText(getString(R.string.labelSet));
		
		final RadioGroup radioGroup = (RadioGroup) threeWayView.findViewById(R.id.radioGroup);
		final RadioButton onButton = (RadioButton) threeWayView.findViewById(R.id.radioOn);
		onButton.setText(getString(R.string.actionOpen));
		final RadioButton offButton = (RadioButton) threeWayView.findViewById(R.id.radioOff);
		offButton.setText(getString(R.string.actionClose));
		final RadioButton asIsButton = (RadioButton) threeWayView.findViewById(R.id.radioAsIs);		

		// A battery gauge is added only when a device is attached and its battery is not -1.
		if (automation.device != null && automation.device.battery != -1) {
			final ViewGroup batteryView = (ViewGroup) getLayoutInflater().inflate(
					R.layout.seek_bar, (ViewGroup) findViewById(android.R.id.content), false);
			TextView textLabelSeekBar = (TextView) batteryView.findViewById(R.id.textLabelSeekBar);
			textLabelSeekBar.setText(getString(R.string.labelBattery));
			final TextView valueText = (TextView) batteryView.findViewById(R.id.textValue);
			final SeekBar levelSeekBar = (SeekBar) batteryView.findViewById(R.id.seekBar);
			// The gauge is display-only. It is disabled and not clickable, and it shows the
			// battery value as a percent.
			levelSeekBar.setEnabled(false);
			levelSeekBar.setClickable(false);
			levelSeekBar.setMax(100);
			levelSeekBar.setProgress(automation.device.battery);
			valueText.setText(Integer.toString(automation.device.battery)
					.concat("%"));
			threeWayView.addView(batteryView);
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onButton.setBackgroundResource(R.drawable.gray_box_left_rounded);
				offButton.setBackgroundResource(R.drawable.gray_box_not_rounded);
				asIsButton.setBackgroundResource(R.drawable.gray_box_right_rounded);

				if (checkedId == R.id.radioOn) {
					onButton.setBackgroundResource(R.drawable.darkgray_box_left_rounded);
					automation.state = Boolean.valueOf(true);
				}
				else if (checkedId == R.id.radioOff) {
					offButton.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
					automation.state = Boolean.valueOf(false);
				}
				else if (checkedId == R.id.radioAsIs) {
					asIsButton.setBackgroundResource(R.drawable.darkgray_box_right_rounded);
					automation.state = null;
				}
			}
		});
		// Checking a button after the listener is attached paints the selection and writes the
		// same state back, as in the switch controls.
		if (automation.state != null) {
			if (automation.state.booleanValue()) {
				onButton.setChecked(true);
			}
			else {
				offButton.setChecked(true);
			}
		}
		else {
			asIsButton.setChecked(true);
		}		
		parent.addView(threeWayView);		
	}
	
	/**
	 * Same three-way pattern for locks. The first button is relabelled Unlock and stores state
	 * true, and the second is relabelled Lock and stores false.
	 */
	private void bindLockControls(ViewGroup parent, final Automation automation) {
		parent.removeAllViews();
		ViewGroup threeWayView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.three_way, (ViewGroup) findViewById(android.R.id.content), false);
		
		TextView setText = (TextView) threeWayView.findViewById(R.id.textThreeWay);
		setText.setText(getString(R.string.labelSet));
		
		final RadioGroup radioGroup = (RadioGroup) threeWayView.findViewById(R.id.radioGroup);
		final RadioButton onButton = (RadioButton) threeWayView.findViewById(R.id.radioOn);
		onButton.setText(getString(R.string.actionUnlock));
		final RadioButton offButton = (RadioButton) threeWayView.findViewById(R.id.radioOff);
		offButton.setText(getString(R.string.actionLock));
		final RadioButton asIsButton = (RadioButton) threeWayView.findViewById(R.id.radioAsIs);		
		
		if (automation.device != null && automation.device.battery != -1) {
			final ViewGroup batteryView = (ViewGroup) getLayoutInflater().inflate(
					R.layout.seek_bar, (ViewGroup) findViewById(android.R.id.content), false);
			TextView textLabelSeekBar = (TextView) batteryView.findViewById(R.id.textLabelSeekBar);
			textLabelSeekBar.setText(getString(R.string.labelBattery));
			final TextView valueText = (TextView) batteryView.findViewById(R.id.textValue);
			final SeekBar levelSeekBar = (SeekBar) batteryView.findViewById(R.id.seekBar);
			levelSeekBar.setEnabled(false);
			levelSeekBar.setClickable(false);
			levelSeekBar.setMax(100);
			levelSeekBar.setProgress(automation.device.battery);
			valueText.setText(Integer.toString(automation.device.battery)
					.concat("%"));
			threeWayView.addView(batteryView);
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onButton.setBackgroundResource(R.drawable.gray_box_left_rounded);
				offButton.setBackgroundResource(R.drawable.gray_box_not_rounded);
				asIsButton.setBackgroundResource(R.drawable.gray_box_right_rounded);

				if (checkedId == R.id.radioOn) {
					onButton.setBackgroundResource(R.drawable.darkgray_box_left_rounded);
					automation.state = Boolean.valueOf(true);
				}
				else if (checkedId == R.id.radioOff) {
					offButton.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
					automation.state = Boolean.valueOf(false);
				}
				else if (checkedId == R.id.radioAsIs) {
					asIsButton.setBackgroundResource(R.drawable.darkgray_box_right_rounded);
					automation.state = null;
				}
			}
		});
		// A null state checks As-is, which keeps state null through the listener.
		if (automation.state != null) {
			if (automation.state.booleanValue()) {
				onButton.setChecked(true);
			}
			else {
				offButton.setChecked(true);
			}
		}
		else {
			asIsButton.setChecked(true);
		}		
		parent.addView(threeWayView);
	}
	
	/**
	 * Makes the row's test-now text run this single automation immediately through the controller
	 * for its maker. Results come back as messages through the settings callback.
	 */
	private void bindTestNow(TextView view, final Automation automation) {
		final AutomationSettings automationSettings = new AutomationSettings() {
			@Override
			public void accept(String message) {
				if (message != null && !message.isEmpty()) {
					EmailNotifier.getInstance().send(iDidApplication.getInstance().getString(R.string.textiDidAppEmailSubject), message);	
					if (iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
						SpeechAlerter.getInstance().playSound(message);
					}
				}
			}
		};
		view.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Only these maker and type pairs do anything: Nest thermostats with a mode set,
				// Insteon switches, WeMo switches and outlets, and Wink switches, doors and locks.
				// Every other combination makes the tap a no-op.
				if (automation.name.equals("maker_nest") &&
						automation.type.equals("type_thermostat") &&
						automation.thermostat != null && automation.thermostat.mode != null) {
					NestAutomationManager.getInstance().applyAutomation(automation, automationSettings);
				}
				else if (automation.name.equals("maker_insteon") &&
						automation.type.equals("type_switch")) {
					Log.e(logTag, "setTestNow called for Insteon");
					InsteonController.getInstance().runAutomation(automation, automationSettings);
				}
				else if (automation.name.equals("maker_wemo") &&
						(automation.type.equals("type_switch") ||
								automation.type.equals("type_outlet"))) {
					WeMoManager.getInstance().executeAutomation(automation, automationSettings);
				}
				else if (automation.name.equals("maker_wink") &&
						(automation.type.equals("type_switch") ||
								automation.type.equals("type_door") ||
								automation.type.equals("type_lock"))) {
					WinkController.getInstance().runAutomation(automation, automationSettings);
				}
			}
		});
	}
	
	/**
	 * Builds a borderless dialog with a transparent window, half-dimmed background and no title,
	 * holding a number picker. It can be closed with back or by touching outside. Callers read the
	 * chosen value in their dismiss listeners.
	 */
	private Dialog createNumberDialog(int tempF, int minF, int maxF) {
		Dialog dialog = new Dialog(ListAutomationsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().setDimAmount(0.5f);
		View numberView = createNumberPickerView(tempF, minF, maxF);			
		dialog.setContentView(numberView);
		dialog.setCancelable(true);									
		dialog.setCanceledOnTouchOutside(true);		
		return dialog;
	}
	
	/**
	 * The picker is limited to the given minimum and maximum and starts at the initial value.
	 * Callers pass 0–100 for level and MIN_TEMP–MAX_TEMP for temperatures.
	 */
	private View createNumberPickerView(int initial, int minF, int maxF) {
		View view = getLayoutInflater().inflate(R.layout.number_picker, (ViewGroup)findViewById(android.R.id.content), false);
		NumberPicker picker = (NumberPicker) view.findViewById(R.id.picker);
		picker.setMaxValue(maxF);
		picker.setMinValue(minF);
		picker.setValue(initial);
		return view;
	}
}
