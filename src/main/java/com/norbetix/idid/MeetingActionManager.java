/*
 * Applies the saved meeting actions when a meeting starts and undoes them when it stops. The
 * service constructs it. The constructor publishes itself as the static instance, loads the
 * actions from the same preference key the editor writes, and registers for three broadcast
 * actions on the service. A start applies the actions once, and a stop calls restoreSettings.
 * saveActions stores new actions and reapplies them at once if a meeting is running. destroy
 * unregisters and clears the instance.
 */
package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.List;

import unnamed.DriveSettings2;
import unnamed.MeetingMonitor;
import unnamed.PlaceDatabase;
import unnamed.SettingsManager;
import unnamed.SharingManager;
import unnamed.SharingManager2;
import unnamed.TrackRecorder;
import unnamed.Venue;

public class MeetingActionManager extends BroadcastReceiver
{
	private final static String TAG = MeetingActionManager.class.getSimpleName();

	/**
	 * Set by the constructor and cleared by destroy. Until the first construction it is null.
	 */
	private static MeetingActionManager instance = null;

	private iDidService service = null;
	private DriveSettings2 actions = null;
	private boolean registered = false;
	/**
	 * True from the first application until the next restore. It stops a repeated start from
	 * applying again and protects the savedSettings snapshot.
	 */
	private boolean applied = false;
	private boolean meetingActive = false;
	/**
	 * Settings read just before the first application, so that a stop can put them back.
	 */
	private Settings savedSettings = null;

	protected MeetingActionManager(iDidService service)
	{
		this.service = service;
		instance = this;

		String json = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyMeetingActions", null);
		if(json != null) actions = DriveSettings2.fromJson(json);
		// If nothing is stored or parsing yields null, empty default actions are used.
		if(actions == null) actions = new DriveSettings2();

		registerFilters();
	}

	protected static MeetingActionManager getInstance()
	{
		return instance;
	}

	protected void saveActions(DriveSettings2 actions)
	{
		this.actions = actions;

		try
		{
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
					.putString("keyMeetingActions", actions.toJson())
					.commit();
			MeetingMonitor.getInstance().setMeetingRadar(actions.getMeetingRadar());
			MeetingMonitor.getInstance().setCalendarIds(actions.getIncludedCalendars());

			// Reapplies only while a meeting is active, on a background thread. force bypasses the
			// applied check so that edits take effect immediately.
			if(meetingActive)
			{
				new AsyncTask<Void, Void, Void>()
				{
					protected Void doInBackground(Void... params)
					{
						applyActions(MeetingActionManager.this.actions, true);
						return null;
					}
				}.execute();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void destroy()
	{
		unregisterFilters();
		instance = null;
	}

	protected boolean isMeetingActive()
	{
		return meetingActive;
	}

	@Override
	public void onReceive(Context arg0, Intent action)
	{
		if(action.getAction().equals("com.norbetix.idid.public.action.started.meeting"))
		{
			meetingActive = true;

			// A second start before a stop does nothing, because applied is still true.
			if(actions != null) applyActions(actions, false);
		}
		else if(action.getAction().equals("com.norbetix.idid.public.action.stopped.meeting"))
		{
			meetingActive = false;

			restoreSettings();
		}
		else if(action.getAction().equals("18.com.norbetix.idid.public.action.meeting.horizon"))
		{
			// The user's own email is removed (one occurrence, by List.remove) before the rest are
			// added as consumers. The period is 2·60·60·1000 = 7,200,000 ms.
			List<String> addresses = action.getStringArrayListExtra("keyAttendees");
			addresses.remove(SharingManager.getInstance().getEmail());
			// Share with the other attendees for two hours
			SharingManager2.getInstance().addConsumers("1.com.norbetix.idid.action.share.for.period", addresses, Long.valueOf(2 * 60 * 60 * 1000l));
		}
	}

	private void applyActions(DriveSettings2 actions, boolean force)
	{
		// Nothing is applied while sleeping. Without force, only the first call after a restore
		// applies.
		if((force || !applied) && !SleepActionManager.getInstance().isSleeping())
		{
			// The snapshot is taken only on the first application, so a forced reapply doesn't
			// capture meeting settings as the state to restore.
			if(!applied) savedSettings = SettingsManager.getInstance().readSettings();
			applied = true;

			Settings settings = new Settings();
			settings.language = actions.getCallForwardNumber();
			// Enable is tested first, so it wins if both flags are set. With neither set, the
			// value is null.
			settings.wifiEnabled = actions.getEnableWiFi() ? Boolean.TRUE : actions.getDisableWiFi() ? Boolean.FALSE : null;
			settings.bluetoothEnabled = actions.getEnableBluetooth() ? Boolean.TRUE : actions.getDisableBluetooth() ? Boolean.FALSE : null;
			settings.callForwardEnabled = actions.getForwardCalls();
			settings.timeZone = actions.getLaunchAppPackage();
			settings.brightnessLevel = actions.getMediaVolume();
			settings.volumeLevel = actions.getRingerVolume();
			settings.ringtone = actions.getRingtoneUri();
			settings.silentEnabled = actions.getSilent();
			settings.vibrateEnabled = actions.getVibrate();
			SettingsManager.getInstance().applySettings(settings);

			iDidApplication.getInstance().updateNotification();
		}
	}

	private void restoreSettings()
	{
		// Cleared first so that the next start applies again and takes a new snapshot.
		applied = false;

		// The order is: hovering at a place with a custom venue runs that place's action,
		// otherwise driving resumes drive actions, otherwise the snapshot is reapplied. In the
		// first two cases the snapshot is kept, and the next first application replaces it.
		if(TrackRecorder.getInstance().getCurrent() != null && TrackRecorder.getInstance().getCurrent().isHover())
		{
			if(TrackRecorder.getInstance().getCurrent().getEvent().getPlace() != null)
			{
				Venue venue = PlaceDatabase.getInstance().findCustomPlaceByKey(TrackRecorder.getInstance().getCurrent().getEvent().getPlace().id);
				if(venue != null && venue.place != null) PlaceActionManager.getInstance().performAction(venue.place);
			}
		}
		else if(DriveActionManager.getInstance().isDriving())
		{
			DriveActionManager.getInstance().resumeDriveActions();
		}
		else if(savedSettings != null)
		{
			SettingsManager.getInstance().applySettings(savedSettings);
			savedSettings = null;
		}

		iDidApplication.getInstance().updateNotification();
	}

	private void registerFilters()
	{
		// The flag makes registering idempotent and lets unregister run only after a register.
		// Unregistering a receiver that was never registered throws IllegalArgumentException.
		if(!registered)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norbetix.idid.public.action.started.meeting");
			filter.addAction("com.norbetix.idid.public.action.stopped.meeting");
			filter.addAction("18.com.norbetix.idid.public.action.meeting.horizon");
			service.registerReceiver(this, filter);

			registered = true;
		}
	}

	private void unregisterFilters()
	{
		if(registered)
		{
			service.unregisterReceiver(this);
			registered = false;
		}
	}
}
