/*
 * Lets the user edit the actions to apply during a meeting and saves them. onCreate builds one
 * checkbox per calendar of every account whose type isn't LOCAL, links mutually exclusive
 * checkboxes, and links the ringer bar with Silent and Vibrate. A background task then reads the
 * JSON stored under "keyMeetingActions" in the default shared preferences and copies it into the
 * widgets. The ringtone button keeps the chosen URI string in its tag, and the app list dialog
 * sets selectedApp. Done builds a new DriveSettings2 from the widgets, hands it to
 * MeetingActionManager.saveActions and closes the screen.
 */
package com.norbetix.idid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CalendarAccount;
import unnamed.CalendarInfo;
import unnamed.CalendarManager;
import unnamed.DriveSettings2;

public class MeetingActionActivity extends iDidBaseActivity
{
	private final static String TAG = MeetingActionActivity.class.getSimpleName();

	/**
	 * App to launch. It is set by a dialog row or by loading saved actions, and only the Done
	 * handler reads it. Typing in appNameField alone doesn't change it, and while it is null no
	 * package is saved.
	 */
	private ApplicationInfo selectedApp = null;
	private EditText appNameField = null;
	/**
	 * Maps a calendar id to its checkbox, so that saved ids can be re-checked and checked ids
	 * collected on Done. If two calendars share an id, the later box replaces the earlier one in
	 * the map, though both stay on screen.
	 */
	private Map<Long, CheckBox> calendarBoxes = null;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the screen opens, even though it contains text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.meeting_actions);

		calendarBoxes = new HashMap<Long, CheckBox>();
		ViewGroup layout = (ViewGroup) findViewById(R.id.layoutCalendars);
		for(CalendarAccount account : CalendarManager.getInstance().getAccounts())
		{
			// Calendars of LOCAL accounts get no checkbox, so they can never be included.
			if(!account.accountType.equalsIgnoreCase("LOCAL"))
			{
				ViewGroup accountLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.calendar_account, null);
				TextView name = (TextView) accountLayout.findViewById(R.id.textViewAccountName);
				name.setText(account.accountName);
				ViewGroup checkBoxLayout = (ViewGroup) accountLayout.findViewById(R.id.layoutChoosableCalendar);
				for(CalendarInfo cal : account.calendars)
				{
					CheckBox calendarBox = (CheckBox) getLayoutInflater().inflate(R.layout.choosable_calendar, null);
					calendarBox.setText(cal.name);
					calendarBox.setTag(Long.valueOf(cal.id));
					calendarBoxes.put(cal.id, calendarBox);
					checkBoxLayout.addView(calendarBox);
				}
				layout.addView(accountLayout);
			}
		}

		final CheckBox meetingRadarBox = (CheckBox) findViewById(R.id.checkMeetingRadar);

		final CheckBox enableWiFiBox = (CheckBox) findViewById(R.id.checkEnableWiFi);
		enableWiFiBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking Enable Wi‑Fi clears Disable Wi‑Fi, and the Disable listener below does
				// the reverse, so the user can't leave both checked. Unchecking one leaves the
				// other as it is.
				if(buttonView.isChecked())
				{
					CheckBox box = (CheckBox) findViewById(R.id.checkDisableWiFi);
					box.setChecked(false);
				}
			}
		});


		final CheckBox disableWiFiBox = (CheckBox) findViewById(R.id.checkDisableWiFi);
		disableWiFiBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(buttonView.isChecked())
				{
					CheckBox box = (CheckBox) findViewById(R.id.checkEnableWiFi);
					box.setChecked(false);
				}
			}
		});

		// Enable and Disable Bluetooth exclude each other the same way as the Wi‑Fi pair.
		final CheckBox enableBluetoothBox = (CheckBox) findViewById(R.id.checkEnableBluetooth);
		enableBluetoothBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(buttonView.isChecked())
				{
					CheckBox box = (CheckBox) findViewById(R.id.checkDisableBluetooth);
					box.setChecked(false);
				}
			}
		});

		final CheckBox disableBluetoothBox = (CheckBox) findViewById(R.id.checkDisableBluetooth);
		disableBluetoothBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(buttonView.isChecked())
				{
					CheckBox box = (CheckBox) findViewById(R.id.checkEnableBluetooth);
					box.setChecked(false);
				}
			}
		});

		final CheckBox forwardCallsBox = (CheckBox) findViewById(R.id.checkForwardCalls);
		final EditText forwardNumberField = (EditText) findViewById(R.id.editTextForwardNumber);

		final SeekBar ringerVolumeBar = (SeekBar) findViewById(R.id.seekBarRingerVolume);
		final AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The bar's range matches the ring stream, so its progress is a device volume step. For
		// example, a stream maximum of 7 allows values 0 to 7, and 0 is silent.
		ringerVolumeBar.setMax(manager.getStreamMaxVolume(AudioManager.STREAM_RING));
		ringerVolumeBar.setKeyProgressIncrement(1);
		ringerVolumeBar.setProgress(manager.getStreamVolume(AudioManager.STREAM_RING));
		ringerVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Any nonzero volume clears Silent, whether the user moved the bar or code called
				// setProgress.
				CheckBox silentBox = (CheckBox) findViewById(R.id.checkSilent);
				if(progress > 0) silentBox.setChecked(false);
			}
		});

		final CheckBox vibrateBox = (CheckBox) findViewById(R.id.checkVibrate);

		final CheckBox silentBox = (CheckBox) findViewById(R.id.checkSilent);
		silentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking Silent sets the bar to 0 and clears Vibrate. The resulting progress
				// callback sees 0, so it leaves Silent checked.
				if(buttonView.isChecked())
				{
					SeekBar ringerVolumeBar = (SeekBar) findViewById(R.id.seekBarRingerVolume);
					ringerVolumeBar.setProgress(0);

					vibrateBox.setChecked(false);
				}
			}
		});

		// Checking Vibrate clears Silent, so the user can't leave both checked.
		vibrateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(buttonView.isChecked())
				{
					silentBox.setChecked(false);
				}
			}
		});

		final Button ringtoneButton = (Button) findViewById(R.id.buttonRingtone);
		// Starts with the system default ringtone. If the lookup returns null or throws, the
		// button keeps its layout text and a null tag, and Done then saves a null URI.
		try
		{
			Ringtone ringtone = RingtoneManager.getRingtone(this, android.provider.Settings.System.DEFAULT_RINGTONE_URI);
			if(ringtone != null)
			{
				ringtoneButton.setText(ringtone.getTitle(this));
				ringtoneButton.setTag(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());
				// The Ringtone is needed only for its title, so it is stopped straight away.
				ringtone.stop();
			}
		}
		catch(Exception ex)
		{
		}

		ringtoneButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.titleDriveRingtone));
				// Request code 1 is the value onActivityResult checks for.
				startActivityForResult(intent, 1);
			}
		});

		final SeekBar mediaVolumeBar = (SeekBar) findViewById(R.id.seekBarMediaVolume);
		// The media bar uses the music stream's range and has no listener, so it never affects
		// Silent.
		mediaVolumeBar.setMax(manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mediaVolumeBar.setKeyProgressIncrement(1);
		mediaVolumeBar.setProgress(manager.getStreamVolume(AudioManager.STREAM_MUSIC));

		appNameField = (EditText) findViewById(R.id.editTextAppName);
		Button appListButton = (Button) findViewById(R.id.buttonListApps);
		appListButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The current text is passed as a filter that is matched against package names.
				showAppListDialog(appNameField.getText().toString());
			}
		});

		// Reads and parses the saved actions off the UI thread. A missing key or a parse error
		// yields null, and then the widgets keep the defaults set above. onPostExecute runs on the
		// UI thread.
		new AsyncTask<Void, Void, DriveSettings2>()
		{
			protected DriveSettings2 doInBackground(Void... params)
			{
				DriveSettings2 actions = null;
				String json = PreferenceManager.getDefaultSharedPreferences(MeetingActionActivity.this).getString("keyMeetingActions", null);
				if(json != null)
				{
					try
					{
						actions = DriveSettings2.fromJson(json);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				return actions;
			}

			@Override
			protected void onPostExecute(DriveSettings2 actions)
			{
				super.onPostExecute(actions);
				if(actions != null)
				{
					if(actions.getMeetingRadar()) meetingRadarBox.setChecked(true);
					else meetingRadarBox.setChecked(false);
					if(actions.getEnableWiFi()) enableWiFiBox.setChecked(true);
					else enableWiFiBox.setChecked(false);
					if(actions.getDisableWiFi()) disableWiFiBox.setChecked(true);
					else disableWiFiBox.setChecked(false);
					if(actions.getEnableBluetooth()) enableBluetoothBox.setChecked(true);
					else enableBluetoothBox.setChecked(false);
					if(actions.getDisableBluetooth()) disableBluetoothBox.setChecked(true);
					else disableBluetoothBox.setChecked(false);
					if(actions.getForwardCalls()) forwardCallsBox.setChecked(true);
					else forwardCallsBox.setChecked(false);
					// A null or empty saved number leaves the field as it is.
					if(actions.getCallForwardNumber() != null && !actions.getCallForwardNumber().isEmpty())
					{
						forwardNumberField.setText(actions.getCallForwardNumber());
					}
					if(actions.getSilent()) silentBox.setChecked(true);
					else silentBox.setChecked(false);
					if(actions.getVibrate()) vibrateBox.setChecked(true);
					else vibrateBox.setChecked(false);

					try
					{
						// If resolving the saved URI throws, the button falls back to the default
						// ringtone. If it merely returns null, the button keeps what it already
						// shows.
						if(actions.getRingtoneUri() != null && !actions.getRingtoneUri().isEmpty())
						{
							Ringtone ringtone = RingtoneManager.getRingtone(MeetingActionActivity.this, Uri.parse(actions.getRingtoneUri()));
							if(ringtone != null)
							{
								ringtoneButton.setText(ringtone.getTitle(MeetingActionActivity.this));
								ringtoneButton.setTag(actions.getRingtoneUri());
								ringtone.stop();
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						try
						{
							Ringtone ringtone = RingtoneManager.getRingtone(MeetingActionActivity.this, android.provider.Settings.System.DEFAULT_RINGTONE_URI);
							if(ringtone != null)
							{
								ringtoneButton.setText(ringtone.getTitle(MeetingActionActivity.this));
								ringtoneButton.setTag(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString());
								ringtone.stop();
							}
						}
						catch(Exception ex2)
						{
							ex2.printStackTrace();
						}
					}

					// This runs after Silent is restored, so a nonzero saved ringer volume
					// unchecks Silent through the bar listener.
					ringerVolumeBar.setProgress(actions.getRingerVolume());
					mediaVolumeBar.setProgress(actions.getMediaVolume());

					// If the saved package can't be resolved, the exception is caught and
					// selectedApp stays null, so the next Done drops the package.
					if(actions.getLaunchAppPackage() != null && !actions.getLaunchAppPackage().isEmpty())
					{
						try
						{
							ApplicationInfo app = getPackageManager().getApplicationInfo(actions.getLaunchAppPackage(), PackageManager.GET_META_DATA);
							if(app != null && getPackageManager().getApplicationLabel(app) != null)
							{
								selectedApp = app;
								appNameField.setText(getPackageManager().getApplicationLabel(app).toString());
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}

					// Saved ids with no checkbox, such as calendars of LOCAL accounts, are skipped
					// and so are not saved again on the next Done.
					if(actions.getIncludedCalendars() != null)
					{
						for(Long id : actions.getIncludedCalendars())
						{
							CheckBox calendarBox = calendarBoxes.get(id);
							if(calendarBox != null) calendarBox.setChecked(true);
						}
					}
				}
			}
		}.execute();

		Button doneButton = (Button) findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// A new object is built, so any field not set below keeps the DriveSettings2
				// default.
				DriveSettings2 actions = new DriveSettings2();
				actions.setMeetingRadar(meetingRadarBox.isChecked());
				actions.setDisableWiFi(disableWiFiBox.isChecked());
				actions.setEnableWiFi(enableWiFiBox.isChecked());
				actions.setDisableBluetooth(disableBluetoothBox.isChecked());
				actions.setEnableBluetooth(enableBluetoothBox.isChecked());
				actions.setForwardCalls(forwardCallsBox.isChecked());
				actions.setCallForwardNumber(forwardNumberField.getText().toString());
				actions.setVibrate(vibrateBox.isChecked());
				actions.setSilent(silentBox.isChecked());
				actions.setRingerVolume(ringerVolumeBar.getProgress());
				actions.setMediaVolume(mediaVolumeBar.getProgress());
				actions.setRingtoneUri((String) ringtoneButton.getTag());

				if(selectedApp != null)
				{
					actions.setLaunchAppPackage(selectedApp.packageName);
				}

				// Iterating a HashMap, so the order of the ids is unspecified.
				List<Long> calendarIds = new ArrayList<Long>();
				for(Map.Entry<Long, CheckBox> entry : calendarBoxes.entrySet())
				{
					if(entry.getValue().isChecked()) calendarIds.add(entry.getKey());
				}
				// When no calendar is checked, setIncludedCalendars isn't called and the field
				// keeps its default rather than holding an empty list.
				if(calendarIds.size() > 0)
				{
					actions.setIncludedCalendars(calendarIds);
				}

				MeetingActionManager.getInstance().saveActions(actions);

				finish();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only accepted results from the ringtone picker, request code 1, change the button. A
		// cancelled pick keeps the previous choice.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 1)
			{
				// A null URI leaves both the title and the tag unchanged.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if(uri != null)
				{
					Button ringtoneButton = (Button) findViewById(R.id.buttonRingtone);
					Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
					if(ringtone != null)
					{
						ringtoneButton.setText(ringtone.getTitle(this));
						ringtoneButton.setTag(uri.toString());
						ringtone.stop();
					}
				}
			}
		}
	}

	/**
	 * Shows the matching launchable apps in a cancelable, dimmed dialog. If none match, it shows a
	 * short toast instead and no dialog.
	 */
	private void showAppListDialog(String filter)
	{
		final Dialog dialog = new Dialog(this)
		{
			@Override
			public void onBackPressed()
			{
				super.onBackPressed();
				cancel();
			}
		};
		dialog.setTitle(getString(R.string.titleListApps));

		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog);
		dialog.getWindow().setDimAmount(0.5f);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		View appList = buildAppList(dialog, filter);
		if(appList != null)
		{
			dialog.setContentView(appList);
			dialog.show();
		}
		else Toast.makeText(this, R.string.errorNoSuchApp, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lists installed apps whose package name contains the lower-cased filter and that have a
	 * launch intent. For example, "Maps" matches packages containing "maps", and an empty filter
	 * matches every launchable app. Each row's tag holds its ApplicationInfo. Returns null when no
	 * row was added.
	 */
	private View buildAppList(final Dialog dialog, String filter)
	{
		boolean found = false;

		View appList = getLayoutInflater().inflate(R.layout.app_list, null);
		LinearLayout layout = (LinearLayout) appList.findViewById(R.id.layoutAppList);
		for(ApplicationInfo info : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA))
		{
			if(info.packageName.contains(filter.toLowerCase()) && getPackageManager().getLaunchIntentForPackage(info.packageName) != null)
			{
				LinearLayout appLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.app_row, null);
				ImageView imageView = (ImageView) appLayout.findViewById(R.id.imagePhotoThumb);
				imageView.setImageDrawable(getPackageManager().getApplicationIcon(info));

				TextView appName = (TextView) appLayout.findViewById(R.id.textAppName);
				appName.setText(getPackageManager().getApplicationLabel(info));
				TextView packageName = (TextView) appLayout.findViewById(R.id.textAppComment);
				packageName.setText(info.packageName);

				appLayout.setTag(info);
				appLayout.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						// The tapped row's ApplicationInfo becomes the selection. Its label fills
						// the field, and the dialog closes.
						selectedApp = (ApplicationInfo) view.getTag();
						appNameField.setText(getPackageManager().getApplicationLabel(selectedApp));
						dialog.cancel();
					}
				});

				layout.addView(appLayout);
				found = true;
			}
		}

		return found ? appList : null;
	}
}
