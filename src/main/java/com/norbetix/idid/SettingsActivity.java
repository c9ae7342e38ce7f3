/*
 * Lets the user edit a Settings object that arrives as a JSON string in the "keySettings" intent
 * extra, and returns it in the same extra when the screen closes. Three-way On/Off/As-is rows
 * cover Wi-Fi, Bluetooth, call forwarding, silent and vibrate, with two volume seek bars, a
 * ringtone picker and an installed-app picker beside them. Every listener writes straight into the
 * shared settings field, so its state at exit is what gets sent back. saveAndExit copies in the
 * two text-based values, serializes the object and finishes with RESULT_OK. It runs from either
 * the Done button or the back key.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SettingsActivity extends Activity {

	/**
	 * The single model that every row, bar and picker mutates; it is never null after onCreate and
	 * is serialized whole by saveAndExit.
	 */
	private Settings settings = null;

	/**
	 * Stays null until call forwarding is first switched On and its name/value row is inflated, so
	 * saveAndExit must check for null before reading it.
	 */
	private EditText valueField = null;
	/**
	 * Kept as fields so the silent row's listener can reset the ringer bar and the volume
	 * listeners can reach each other's views.
	 */
	private SeekBar ringerSeekBar = null;
	private SeekBar mediaSeekBar = null;
	private EditText appNameField;
	/**
	 * Non-null only when a row was tapped in the current app picker; showAppPicker clears it each
	 * time the dialog opens.
	 */
	private ApplicationInfo selectedApp = null;
	private Button ringtoneButton = null;

	/**
	 * Built once at most and then only shown or hidden, which keeps any typed value across On/Off
	 * toggles.
	 */
	private ViewGroup callForwardRow = null;

	/**
	 * Held as fields because both volume bars force Silent to Off when they reach their lowest
	 * audible step.
	 */
	private RadioButton silentOnButton = null;
	private RadioButton silentOffButton = null;

	/**
	 * Restores settings from the JSON extra, falls back to defaults, then builds the views from
	 * them; views must come after settings because every row reads its initial state from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A missing or empty extra skips parsing, and a null parse result also falls through to a
		// fresh Settings below.
		String settingsJson = getIntent().getStringExtra("keySettings");
		if (settingsJson != null && !settingsJson.isEmpty()) {
			settings = Settings.fromJson(settingsJson);
		}
		if (settings == null) {
			settings = new Settings();
		}
		setContentView(R.layout.settings);
		// ---------------------------------------------------------------------
		setupViews();
		// ---------------------------------------------------------------------
	}

	/**
	 * The result intent is set by saveAndExit before the default back handling runs, so pressing
	 * back also returns the edited settings.
	 */
	@Override
	public void onBackPressed() {

		saveAndExit();
		super.onBackPressed();
	}

	/**
	 * Folds the two text-based inputs into settings, then returns the JSON with RESULT_OK and
	 * finishes.
	 */
	private void saveAndExit() {

		// The chosen package name is stored in settings.timeZone; with no pick in this visit the
		// earlier value is kept.
		if (selectedApp != null) {
			settings.timeZone = selectedApp.packageName;
		}
		// An empty field keeps the previous language value rather than clearing it.
		if ((valueField != null)
				&& !valueField.getText().toString().isEmpty()) {
			settings.language = valueField.getText().toString();
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("keySettings", settings.toJson());
		// Set result and finish this activity
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Fills the intro text, adds the network rows in the order Wi-Fi, Bluetooth, call forward,
	 * then sets up sound and app sections and the Done button.
	 */
	private void setupViews() {

		TextView textSettingsIntro = (TextView) findViewById(R.id.textSettings);
		String incomingText = getIntent().getStringExtra("keySettingsIntro");
		if ((incomingText != null) && !incomingText.isEmpty()) {
			textSettingsIntro.setText(incomingText);
		}
		ViewGroup layoutNetworkSettings = (ViewGroup) findViewById(
				R.id.layoutNetworkSettings);
		addWifiOption(layoutNetworkSettings);
		addBluetoothOption(layoutNetworkSettings);
		addCallForwardOption(layoutNetworkSettings);
		setupSoundSettings();
		setupAppNameField();
		Button buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				saveAndExit();
			}
		});
	}

	/**
	 * Adds a three-way row for settings.wifiEnabled, where On maps to true, Off to false and As-is
	 * to null.
	 */
	private void addWifiOption(ViewGroup layoutNetworkSettings) {

		final LayoutInflater inflater = getLayoutInflater();
		final ViewGroup radioRow = (ViewGroup) inflater.inflate(
				R.layout.three_way,
				(ViewGroup) findViewById(android.R.id.content), false);
		TextView textThreeWay = (TextView) radioRow
				.findViewById(R.id.textThreeWay);
		textThreeWay.setText(getString(R.string.labelWiFi));
		textThreeWay.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.wifi_gray, 0, 0, 0);
		RadioGroup iconSwitcher = (RadioGroup) radioRow
				.findViewById(R.id.radioGroup);
		final RadioButton radioOn = (RadioButton) radioRow
				.findViewById(R.id.radioOn);
		final RadioButton radioOff = (RadioButton) radioRow
				.findViewById(R.id.radioOff);
		final RadioButton radioAsIs = (RadioButton) radioRow
				.findViewById(R.id.radioAsIs);
		iconSwitcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {

						// All three buttons are first reset to gray so only the newly checked one
						// ends up dark, whatever was highlighted before.
						radioOn.setBackgroundResource(
								R.drawable.gray_box_left_rounded);
						radioOff.setBackgroundResource(
								R.drawable.gray_box_not_rounded);
						radioAsIs.setBackgroundResource(
								R.drawable.gray_box_right_rounded);
						if (checkedId == R.id.radioOn) {
							radioOn.setBackgroundResource(
									R.drawable.darkgray_box_left_rounded);
							settings.wifiEnabled = true;
						} else if (checkedId == R.id.radioOff) {
							radioOff.setBackgroundResource(
									R.drawable.darkgray_box_not_rounded);
							settings.wifiEnabled = false;
						} else if (checkedId == R.id.radioAsIs) {
							radioAsIs.setBackgroundResource(
									R.drawable.darkgray_box_right_rounded);
							settings.wifiEnabled = null;
						}
					}
				});
		// The listener is attached before this restore, so the setChecked call fires it, paints
		// the initial highlight and writes back the same value; swapping the order would leave no
		// button highlighted.
		if (settings.wifiEnabled != null) {
			if (settings.wifiEnabled) {
				radioOn.setChecked(true);
			} else {
				radioOff.setChecked(true);
			}
		} else {
			radioAsIs.setChecked(true);
		}
		layoutNetworkSettings.addView(radioRow);
	}

	/**
	 * Same three-way row as Wi-Fi, bound to settings.bluetoothEnabled with the same
	 * true/false/null mapping.
	 */
	private void addBluetoothOption(ViewGroup layoutNetworkSettings) {

		final LayoutInflater inflater = getLayoutInflater();
		final ViewGroup radioRow = (ViewGroup) inflater.inflate(
				R.layout.three_way,
				(ViewGroup) findViewById(android.R.id.content), false);
		TextView textThreeWay = (TextView) radioRow
				.findViewById(R.id.textThreeWay);
		textThreeWay.setText(getString(R.string.labelBluetooth));
		textThreeWay.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.bluetooth_32_cut, 0, 0, 0);
		RadioGroup iconSwitcher = (RadioGroup) radioRow
				.findViewById(R.id.radioGroup);
		final RadioButton radioOn = (RadioButton) radioRow
				.findViewById(R.id.radioOn);
		final RadioButton radioOff = (RadioButton) radioRow
				.findViewById(R.id.radioOff);
		final RadioButton radioAsIs = (RadioButton) radioRow
				.findViewById(R.id.radioAsIs);
		iconSwitcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {

						radioOn.setBackgroundResource(
								R.drawable.gray_box_left_rounded);
						radioOff.setBackgroundResource(
								R.drawable.gray_box_not_rounded);
						radioAsIs.setBackgroundResource(
								R.drawable.gray_box_right_rounded);
						if (checkedId == R.id.radioOn) {
							radioOn.setBackgroundResource(
									R.drawable.darkgray_box_left_rounded);
							settings.bluetoothEnabled = true;
						} else if (checkedId == R.id.radioOff) {
							radioOff.setBackgroundResource(
									R.drawable.darkgray_box_not_rounded);
							settings.bluetoothEnabled = false;
						} else if (checkedId == R.id.radioAsIs) {
							radioAsIs.setBackgroundResource(
									R.drawable.darkgray_box_right_rounded);
							settings.bluetoothEnabled = null;
						}
					}
				});
		if (settings.bluetoothEnabled != null) {
			if (settings.bluetoothEnabled) {
				radioOn.setChecked(true);
			} else {
				radioOff.setChecked(true);
			}
		} else {
			radioAsIs.setChecked(true);
		}
		layoutNetworkSettings.addView(radioRow);
	}

	/**
	 * Three-way row for settings.callForwardEnabled that also owns a name/value sub-row, created
	 * lazily on the first On and hidden by Off or As-is.
	 */
	private void addCallForwardOption(ViewGroup layoutNetworkSettings) {

		final LayoutInflater inflater = getLayoutInflater();
		final ViewGroup radioRow = (ViewGroup) inflater.inflate(
				R.layout.three_way,
				(ViewGroup) findViewById(android.R.id.content), false);
		TextView textThreeWay = (TextView) radioRow
				.findViewById(R.id.textThreeWay);
		textThreeWay.setText(getString(R.string.LabelCallForward));
		textThreeWay.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.call_forward_32, 0, 0, 0);
		RadioGroup iconSwitcher = (RadioGroup) radioRow
				.findViewById(R.id.radioGroup);
		final RadioButton radioOn = (RadioButton) radioRow
				.findViewById(R.id.radioOn);
		final RadioButton radioOff = (RadioButton) radioRow
				.findViewById(R.id.radioOff);
		final RadioButton radioAsIs = (RadioButton) radioRow
				.findViewById(R.id.radioAsIs);
		iconSwitcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {

						radioOn.setBackgroundResource(
								R.drawable.gray_box_left_rounded);
						radioOff.setBackgroundResource(
								R.drawable.gray_box_not_rounded);
						radioAsIs.setBackgroundResource(
								R.drawable.gray_box_right_rounded);
						if (checkedId == R.id.radioOn) {
							radioOn.setBackgroundResource(
									R.drawable.darkgray_box_left_rounded);
							settings.callForwardEnabled = true;
							// The first switch to On inflates the name/value row. Later switches
							// show that row again with its text kept.
							if (callForwardRow != null) {
								callForwardRow.setVisibility(View.VISIBLE);
								return;
							}
							// The sub-row's text field becomes valueField, which saveAndExit later
							// reads into settings.language.
							final LayoutInflater inflater = getLayoutInflater();
							callForwardRow = (ViewGroup) inflater.inflate(
									R.layout.name_value, (ViewGroup) findViewById(
											android.R.id.content), false);
							valueField = (EditText) callForwardRow
									.findViewById(R.id.textValue);
							if (settings.callForwardEnabled) {
								if ((settings.language != null)
										&& !settings.language.isEmpty()) {
									valueField.setText(settings.language);
								}
							}
							// The sub-row is added inside this three-way row rather than the
							// network layout, so it appears directly under the call-forward
							// radios.
							radioRow.addView(callForwardRow);
						} else if (checkedId == R.id.radioOff) {
							radioOff.setBackgroundResource(
									R.drawable.darkgray_box_not_rounded);
							settings.callForwardEnabled = false;
							// Hiding rather than removing keeps valueField and its text, so
							// saveAndExit still stores that text when the option is Off or As-is.
							if (callForwardRow != null) {
								callForwardRow.setVisibility(View.GONE);
							}
						} else if (checkedId == R.id.radioAsIs) {
							radioAsIs.setBackgroundResource(
									R.drawable.darkgray_box_right_rounded);
							settings.callForwardEnabled = null;
							if (callForwardRow != null) {
								callForwardRow.setVisibility(View.GONE);
							}
						}
					}
				});
		if (settings.callForwardEnabled != null) {
			if (settings.callForwardEnabled) {
				radioOn.setChecked(true);
			} else {
				radioOff.setChecked(true);
			}
		} else {
			radioAsIs.setChecked(true);
		}
		layoutNetworkSettings.addView(radioRow);
	}

	/**
	 * Three-way row for settings.silentEnabled; its On and Off buttons go into fields because both
	 * volume listeners check them directly.
	 */
	private void addSilentOption(ViewGroup layoutSoundSettings) {

		final LayoutInflater inflater = getLayoutInflater();
		final ViewGroup radioRow = (ViewGroup) inflater.inflate(
				R.layout.three_way,
				(ViewGroup) findViewById(android.R.id.content), false);
		TextView textThreeWay = (TextView) radioRow
				.findViewById(R.id.textThreeWay);
		textThreeWay.setText(getString(R.string.labelSilent));
		textThreeWay.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.silent_32, 0, 0, 0);
		RadioGroup iconSwitcher = (RadioGroup) radioRow
				.findViewById(R.id.radioGroup);
		silentOnButton = (RadioButton) radioRow.findViewById(R.id.radioOn);
		silentOffButton = (RadioButton) radioRow.findViewById(R.id.radioOff);
		final RadioButton radioAsIs = (RadioButton) radioRow
				.findViewById(R.id.radioAsIs);
		iconSwitcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {

						silentOnButton.setBackgroundResource(
								R.drawable.gray_box_left_rounded);
						silentOffButton.setBackgroundResource(
								R.drawable.gray_box_not_rounded);
						radioAsIs.setBackgroundResource(
								R.drawable.gray_box_right_rounded);
						if (checkedId == R.id.radioOn) {
							silentOnButton.setBackgroundResource(
									R.drawable.darkgray_box_left_rounded);
							settings.silentEnabled = true;
							// Turning silent On drags the ringer bar to position 0; once the
							// ringer listener is attached, that position stores volumeLevel as -1
							// (as-is).
							if (ringerSeekBar != null) {
								ringerSeekBar.setProgress(0);
							}
						} else if (checkedId == R.id.radioOff) {
							silentOffButton.setBackgroundResource(
									R.drawable.darkgray_box_not_rounded);
							settings.silentEnabled = false;
						} else if (checkedId == R.id.radioAsIs) {
							radioAsIs.setBackgroundResource(
									R.drawable.darkgray_box_right_rounded);
							settings.silentEnabled = null;
						}
					}
				});
		if (settings.silentEnabled != null) {
			if (settings.silentEnabled) {
				silentOnButton.setChecked(true);
			} else {
				silentOffButton.setChecked(true);
			}
		} else {
			radioAsIs.setChecked(true);
		}
		layoutSoundSettings.addView(radioRow);
	}

	/**
	 * Same three-way row as Wi-Fi, bound to settings.vibrateEnabled.
	 */
	private void addVibrateOption(ViewGroup layoutSoundSettings) {

		final LayoutInflater inflater = getLayoutInflater();
		final ViewGroup radioRow = (ViewGroup) inflater.inflate(
				R.layout.three_way,
				(ViewGroup) findViewById(android.R.id.content), false);
		TextView textThreeWay = (TextView) radioRow
				.findViewById(R.id.textThreeWay);
		textThreeWay.setText(getString(R.string.labelVibrate));
		textThreeWay.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.vibrate_32, 0, 0, 0);
		RadioGroup iconSwitcher = (RadioGroup) radioRow
				.findViewById(R.id.radioGroup);
		final RadioButton radioOn = (RadioButton) radioRow
				.findViewById(R.id.radioOn);
		final RadioButton radioOff = (RadioButton) radioRow
				.findViewById(R.id.radioOff);
		final RadioButton radioAsIs = (RadioButton) radioRow
				.findViewById(R.id.radioAsIs);
		iconSwitcher
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {

						radioOn.setBackgroundResource(
								R.drawable.gray_box_left_rounded);
						radioOff.setBackgroundResource(
								R.drawable.gray_box_not_rounded);
						radioAsIs.setBackgroundResource(
								R.drawable.gray_box_right_rounded);
						if (checkedId == R.id.radioOn) {
							radioOn.setBackgroundResource(
									R.drawable.darkgray_box_left_rounded);
							settings.vibrateEnabled = true;
						} else if (checkedId == R.id.radioOff) {
							radioOff.setBackgroundResource(
									R.drawable.darkgray_box_not_rounded);
							settings.vibrateEnabled = false;
						} else if (checkedId == R.id.radioAsIs) {
							radioAsIs.setBackgroundResource(
									R.drawable.darkgray_box_right_rounded);
							settings.vibrateEnabled = null;
						}
					}
				});
		if (settings.vibrateEnabled != null) {
			if (settings.vibrateEnabled) {
				radioOn.setChecked(true);
			} else {
				radioOff.setChecked(true);
			}
		} else {
			radioAsIs.setChecked(true);
		}
		layoutSoundSettings.addView(radioRow);
	}

	/**
	 * Builds the silent and vibrate rows, the ringer and media volume bars, and the ringtone
	 * button. Each bar's position is offset by one so that position 0 can mean "leave as is".
	 */
	private void setupSoundSettings() {

		ViewGroup layoutSoundSettings = (ViewGroup) findViewById(
				R.id.layoutSoundSettings);
		final TextView textRinger = (TextView) findViewById(
				R.id.textLabelRinger);
		ringerSeekBar = (SeekBar) findViewById(R.id.seekBarRingerVolume);
		// ringerSeekBar must be assigned before the silent row is built. Restoring silentEnabled =
		// true runs the silent listener, which moves this bar to position 0. The setProgress from
		// volumeLevel below then replaces that position.
		addSilentOption(layoutSoundSettings);
		addVibrateOption(layoutSoundSettings);
		// ---------------------------------------------------------------------
		ringerSeekBar
				.setProgress((settings.volumeLevel == -1 ? 0
						: settings.volumeLevel == 0 ? 1 : settings.volumeLevel));
		AudioManager audioManager = (AudioManager) getSystemService(
				Context.AUDIO_SERVICE);
		int streamMaxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_RING);
		// The bar position was set above from volumeLevel, with -1 becoming 0 and 0 becoming 1;
		// setMax then caps it at the ring stream's maximum, so a stored 9 on a device with max 7
		// shows as 7.
		ringerSeekBar.setMax(streamMaxVolume);
		ringerSeekBar.setKeyProgressIncrement(1);
		// Attached only after the initial progress and max are set, so those calls neither rewrite
		// volumeLevel nor update the label; the label changes on the first later move.
		ringerSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Maps bar position back to a stored level: position 0 stores -1 (as-is),
						// position 1 stores 0, any other position stores itself; with max 7,
						// positions 0..7 give -1, 0, 2, 3, 4, 5, 6, 7.
						if (progress == 0) {
							progress = -1;
							textRinger
									.setText(getString(R.string.textRinger)
											.concat(" ("
													+ getString(R.string.textAsIs) + "): "));
						} else if (progress == 1) {
							// ---------------------------------------------
							// Lowest step: volume 0, "Silent" set to off
							// ---------------------------------------------
							silentOnButton.setChecked(false);
							// Checking Off fires the silent row's listener, which sets
							// settings.silentEnabled to false and repaints that row.
							silentOffButton.setChecked(true);
							// Adjust progress:
							progress = 0;
							textRinger
									.setText(getString(R.string.textRinger)
											.concat(" ("
													+ Integer.toString(progress)
													+ "): "));
						} else {
							textRinger
									.setText(getString(R.string.textRinger)
											.concat(" ("
													+ Integer.toString(progress)
													+ "): "));
						}
						// The local progress has already been remapped, so settings gets -1, 0 or
						// the raw position, not the bar value.
						settings.volumeLevel = progress;
					}
				});
		// The button's tag carries the ringtone URI string alongside its displayed title.
		ringtoneButton = (Button) findViewById(R.id.buttonRingtone);
		// Shows the title of the saved ringtone URI when one resolves; a null Ringtone leaves the
		// button untouched, and only an exception falls back to the system default ringtone.
		try {
			if ((settings.ringtone != null) && !settings.ringtone.isEmpty()) {
				Ringtone ringtone = RingtoneManager.getRingtone(this,
						Uri.parse(settings.ringtone));
				if (ringtone != null) {
					ringtoneButton.setText(ringtone.getTitle(this));
					ringtoneButton.setTag(settings.ringtone);
					// The Ringtone object is only used for its title, and stop is called once it
					// has been read.
					ringtone.stop();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				Ringtone defaultRingtone = RingtoneManager.getRingtone(this,
						android.provider.Settings.System.DEFAULT_RINGTONE_URI);
				if (defaultRingtone != null) {
					ringtoneButton.setText(defaultRingtone.getTitle(this));
					ringtoneButton
							.setTag(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());
					defaultRingtone.stop();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// Opens the system ringtone picker with the default entry offered; request code 3100 is
		// the one onActivityResult checks.
		ringtoneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
						getString(R.string.titleRingtone));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
						true);
				// ----------------------------------------------
				startActivityForResult(intent, 3100);
			}
		});
		// ---------------------------------------------------------------------
		// MEDIA VOLUME:
		// ---------------------------------------------------------------------
		final TextView textMedia = (TextView) findViewById(R.id.textLabelMedia);
		// Uses the same -1/0 offset as the ringer bar but stores into settings.brightnessLevel;
		// here 0 becomes position 1 and -1 becomes position 0.
		mediaSeekBar = (SeekBar) findViewById(R.id.seekBarMediaVolume);
		mediaSeekBar
				.setProgress((settings.brightnessLevel == 0 ? 1
						: settings.brightnessLevel != -1
						? settings.brightnessLevel : 0));
		// Reuses streamMaxVolume for the music stream, so this bar's range can differ from the
		// ringer bar's.
		streamMaxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mediaSeekBar.setMax(streamMaxVolume);
		mediaSeekBar.setKeyProgressIncrement(1);
		mediaSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Same position-to-level mapping as the ringer bar, labelled with the
						// media text.
						if (progress == 0) {
							progress = -1;
							textMedia
									.setText(getString(R.string.textMedia)
											.concat(" ("
													+ getString(R.string.textAsIs) + "): "));
						} else if (progress == 1) {
							// ---------------------------------------------
							// Lowest step: volume 0, "Silent" set to off
							// ---------------------------------------------
							silentOnButton.setChecked(false);
							// The media bar's lowest audible step also forces the Silent row to
							// Off through its listener.
							silentOffButton.setChecked(true);
							// Adjust progress:
							progress = 0;
							textMedia
									.setText(getString(R.string.textMedia)
											.concat(" ("
													+ Integer.toString(progress)
													+ "): "));
						} else {
							textMedia
									.setText(getString(R.string.textMedia)
											.concat(" ("
													+ Integer.toString(progress)
													+ "): "));
						}
						// Stored into settings.brightnessLevel, for example position 1 stores 0
						// and position 4 stores 4.
						settings.brightnessLevel = progress;
					}
				});
	}

	/**
	 * Shows the label of the app whose package name is saved in settings.timeZone, and wires the
	 * list button to the picker, which searches on the field's current text.
	 */
	private void setupAppNameField() {

		appNameField = (EditText) findViewById(R.id.editTextAppName);
		// A package that is no longer installed throws from getApplicationInfo; it is logged and
		// the field stays as laid out.
		if ((settings.timeZone != null) && !settings.timeZone.isEmpty()) {
			try {
				ApplicationInfo appInfo = getPackageManager()
						.getApplicationInfo(settings.timeZone,
								PackageManager.GET_META_DATA);
				if ((appInfo != null)
						&& (getPackageManager().getApplicationLabel(
								appInfo) != null)) {
					appNameField.setText(getPackageManager()
							.getApplicationLabel(appInfo).toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Button buttonListApps = (Button) findViewById(R.id.buttonListApps);
		buttonListApps.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showAppPicker(appNameField);
			}
		});
	}

	/**
	 * Opens a dialog of matching launchable apps, or shows a toast when the field is empty or
	 * nothing matches.
	 */
	private void showAppPicker(final EditText appNameField) {

		// Cleared first so a picker closed without a choice leaves settings.timeZone unchanged at
		// exit.
		selectedApp = null;
		// Back inside the dialog runs the default handling and then cancel, so it closes the same
		// way as a tap outside.
		final Dialog dialog = new Dialog(this) {

			@Override
			public void onBackPressed() {

				super.onBackPressed();
				cancel();
			}
		};
		dialog.setTitle(getString(R.string.titleListApps));
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog);
		dialog.getWindow().setDimAmount((float) 0.5);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// A null view is buildAppList's signal for an empty query or no match.
		View listAppsView = buildAppList(dialog, appNameField);
		if (listAppsView != null) {
			dialog.setContentView(listAppsView);
			dialog.show();
		} else {
			Toast.makeText(this, R.string.errorNoSuchApp, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Returns a list view with one row per installed app whose package name contains the typed
	 * text in lowercase and that has a launch intent, or null when there is no query or no match.
	 */
	private View buildAppList(final Dialog dialog,
			final EditText appNameField) {

		View listAppsView = null;
		if ((appNameField.getText().toString() != null)
				&& !appNameField.getText().toString().isEmpty()) {
			boolean appFound = false;
			final LayoutInflater inflater = getLayoutInflater();
			listAppsView = inflater.inflate(R.layout.app_list,
					(ViewGroup) findViewById(android.R.id.content), false);
			LinearLayout layoutAppList = (LinearLayout) listAppsView
					.findViewById(R.id.layoutAppList);
			// GET_META_DATA asks for manifest metadata with each entry; only packageName, the icon
			// and the label are used here.
			List<ApplicationInfo> packages = getPackageManager()
					.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo packageInfo : packages) {
				// Matching is on package name, not label: typing "Maps" searches for "maps", so an
				// app whose package name lacks that text is not listed even if its label has it.
				if (packageInfo.packageName.contains(
						appNameField.getText().toString().toLowerCase())
						&& (getPackageManager()
								.getLaunchIntentForPackage(
										packageInfo.packageName) != null)) {
					LinearLayout row = (LinearLayout) inflater.inflate(
							R.layout.app_row,
							(ViewGroup) findViewById(android.R.id.content),
							false);
					ImageView imageAppIcon = (ImageView) row
							.findViewById(R.id.imagePhotoThumb);
					imageAppIcon.setImageDrawable(
							getPackageManager().getApplicationIcon(
									packageInfo));
					TextView textAppName = (TextView) row
							.findViewById(R.id.textAppName);
					textAppName.setText(
							getPackageManager().getApplicationLabel(
									packageInfo));
					TextView textAppComment = (TextView) row
							.findViewById(R.id.textAppComment);
					textAppComment.setText(packageInfo.packageName);
					// Each row carries its ApplicationInfo as a tag, so the shared click logic
					// knows which app was tapped.
					row.setTag(packageInfo);
					row.setOnClickListener(new View.
							OnClickListener() {

						@Override
						public void onClick(View v) {

							// Picking an app sets selectedApp for saveAndExit, replaces the search
							// text with the app's label and closes the dialog.
							selectedApp = (ApplicationInfo) v.getTag();
							appNameField.setText(getPackageManager()
									.getApplicationLabel(
											(ApplicationInfo) v.getTag()));
							dialog.cancel();
						}
					});
					layoutAppList.addView(row);
					appFound = true;
				}
			}
			// A view built with zero rows is dropped so the caller shows the no-match toast
			// instead of an empty dialog.
			if (!appFound) {
				listAppsView = null;
			}
		}
		return listAppsView;
	}

	/**
	 * Handles only the ringtone picker's result (request 3100 with RESULT_OK); any other request
	 * or a cancelled pick leaves settings as is.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3100) {
			if (resultCode == Activity.RESULT_OK) {
				// The picked URI can come back null, in which case the button and
				// settings.ringtone keep their previous values.
				Uri ringtoneUri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (ringtoneUri != null) {
					Ringtone ringtone = RingtoneManager.getRingtone(this,
							ringtoneUri);
					// settings.ringtone is updated only when the URI resolves to a Ringtone, so
					// the saved value is always one whose title could be shown.
					if (ringtone != null) {
						ringtoneButton.setText(ringtone.getTitle(this));
						ringtoneButton.setTag(ringtoneUri.toString());
						ringtone.stop();
						settings.ringtone = ringtoneUri.toString();
					}
				}
			}
		}
	}
}
