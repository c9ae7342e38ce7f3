/*
 * Receives the drive started and drive stopped broadcasts and switches between the enable and
 * disable action sets of a stored DriveSettings. The constructor loads those settings as JSON from
 * default shared preferences and copies older flat fields into the enable settings once. If
 * nothing loads, it builds defaults from current audio state, then registers for both broadcasts
 * and publishes itself as the static instance. A start dispatches the enable actions and, if
 * directions are on, posts a navigation notification for the first upcoming meeting; a stop
 * dispatches the disable actions. release unregisters and clears the instance.
 */
package com.norbetix.idid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Collection;

import unnamed.DriveSettings;
import unnamed.CalendarEvent;
import unnamed.ActionDispatcher;
import unnamed.IdidHelper;
import unnamed.MeetingMonitor;
import unnamed.TrackRecorder;

/**
 * Manages enable/disable drive actions
 */
public class DriveActionManager extends BroadcastReceiver {
	private static final String LOG_TAG = DriveActionManager.class.getSimpleName();

	/**
	 * Set by the constructor and cleared by release, so getInstance returns null before
	 * construction and after release.
	 */
	private static DriveActionManager instance = null;
	private iDidService service = null;
	private DriveSettings driveActions = null;
	
	/**
	 * Guards registerReceiver and unregisterReceiver so the service never registers this receiver
	 * twice or unregisters it while unregistered, which Android rejects with an exception.
	 */
	private boolean receiverRegistered = false;
	
	/**
	 * True from a start until the next stop; startDriveActions skips its work while this is true
	 * unless forced, and resumeDriveActions acts only while it is true.
	 */
	private boolean driving = false;
		
	protected DriveActionManager(iDidService service) {
		this.service = service;
		DriveActionManager.instance = this;
		
		// Get drive actions
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.service);
		String jsonDriveActions = prefs.getString("keyDriveActions", null);
		if (jsonDriveActions != null) {
			try {
				this.driveActions = DriveSettings.fromJson(jsonDriveActions);
				SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
				// Once this flag is saved as true, the copy below is not repeated.
				boolean enableDrivingActionSettings = appSettings.getBoolean(
						"keyDriveActionSettingsAdded", false);
				if (!enableDrivingActionSettings) {
					// Copy the stored drive actions into the enable settings once
					migrateSettings(this.driveActions);
					SharedPreferences.Editor edit = prefs.edit();
					jsonDriveActions = this.driveActions.toJson();
					// The flag is saved only together with non-empty JSON, so if serialisation
					// yields null or empty the copy runs again on the next construction.
					if (jsonDriveActions != null && 
							!jsonDriveActions.isEmpty()) {
						edit.putString("keyDriveActions", jsonDriveActions)
							.putBoolean("keyDriveActionSettingsAdded", true)
							.commit();
					}
				}
			} catch (Exception e) {
				// Only printed: if fromJson threw, driveActions stays null and the defaults below
				// are used; a later failure keeps the parsed object.
				e.printStackTrace();
			}
		}
		
		if (this.driveActions == null) {
			this.driveActions = createDefaultDriveActions();
		}
		
		this.registerReceiver();
	}
	
	private void migrateSettings(DriveSettings driveActions) {
		// Copies the values of the top-level getters into enableActions.settings, field by field
		// as written here; disableActions is not touched.
		driveActions.enableActions.settings.language = 
				driveActions.getCallForwardNumber();
		
		// Turns two booleans into three states: enable gives TRUE, otherwise disable gives FALSE,
		// and neither gives null. For example, enable=false and disable=true gives FALSE.
		driveActions.enableActions.settings.bluetoothEnabled = 
				driveActions.isEnableBluetooth() ? Boolean.TRUE : 
					( driveActions.isDisableBluetooth() ? Boolean.FALSE : null);
		
		driveActions.enableActions.settings.wifiEnabled = 
				driveActions.isEnableWiFi() ? Boolean.TRUE : 
					( driveActions.isDisableWiFi() ? Boolean.FALSE : null );
		
		driveActions.enableActions.settings.callForwardEnabled = 
				driveActions.isForwardCalls();
		  
		driveActions.enableActions.settings.timeZone = 
				driveActions.getLaunchAppPackage();
		  
		driveActions.enableActions.settings.brightnessLevel = 
				driveActions.getMediaVolume();
		driveActions.enableActions.settings.volumeLevel = 
				driveActions.getRingerVolume();
		driveActions.enableActions.settings.ringtone = 
				driveActions.getRingtoneUri();
		driveActions.enableActions.settings.silentEnabled = 
				driveActions.isSilent();
		driveActions.enableActions.settings.vibrateEnabled = 
				driveActions.isVibrate();
	}
	
	protected static DriveSettings createDefaultDriveActions() {
		DriveSettings driveActions = new DriveSettings();
		// Both action sets start with the system default ringtone and, when the audio service is
		// available, with the ring and music stream volumes read at creation.
		driveActions.enableActions.settings.ringtone = 
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
		driveActions.disableActions.settings.ringtone = 
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
		AudioManager manager = (AudioManager) iDidApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		if (manager != null) {
			driveActions.enableActions.settings.volumeLevel = 
					manager.getStreamVolume(AudioManager.STREAM_RING);
			driveActions.enableActions.settings.brightnessLevel = 
					manager.getStreamVolume(AudioManager.STREAM_MUSIC);
			driveActions.disableActions.settings.volumeLevel = 
					manager.getStreamVolume(AudioManager.STREAM_RING);
			driveActions.disableActions.settings.brightnessLevel = 
					manager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return driveActions;
	}
	
	protected static DriveActionManager getInstance() {
		return instance;
	}
	
	/**
	 * Replaces the settings in memory and saves them as JSON. If the current track is a drive, it
	 * reapplies them on a background thread with force so the running drive picks up the change.
	 * Any exception is printed, and the in-memory change stays.
	 */
	protected void setDriveActions(DriveSettings driveActions) {
		this.driveActions = driveActions;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
			prefs.edit()
				.putString("keyDriveActions", driveActions.toJson())
				.commit();
			if (TrackRecorder.getInstance().getCurrent() != null &&
					TrackRecorder.getInstance().getCurrent().isDriving()) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						DriveActionManager.this.startDriveActions(DriveActionManager.this.driveActions, true);
						return null;
					}
				}.execute();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	protected DriveSettings getDriveActions() {
		return this.driveActions;
	}

	protected void release() {
		this.unregisterReceiver();
		// From here getInstance returns null until a new manager is constructed.
		DriveActionManager.instance = null;
	}
	
	/**
	 * Handles the drive started and drive stopped broadcasts
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// A start is ignored when driveActions is null; a stop is handled regardless.
		if (intent.getAction().equals("com.norbetix.idid.public.action.started.drive")) {
			if (this.driveActions != null) {
				this.startDriveActions(this.driveActions, false);
			}
		} else if (intent.getAction().equals("com.norbetix.idid.public.action.stopped.drive")) {
			this.stopDriveActions();
		}
	}
	
	protected boolean isDriving() {
		return this.driving;
	}
	
	protected void resumeDriveActions() {
		// Reapplies the enable actions with force, but only during a drive.
		if (this.driveActions != null && this.driving) {
			// Apply driving actions
			this.startDriveActions(this.driveActions, true);
		}
	}
	
	/**
	 * Shows a notification to navigate to the first upcoming event
	 */
	private void showNavigationNotification(CalendarEvent meeting) {
		try {
			if (meeting != null && 
					meeting.location != null &&
					!meeting.location.isEmpty()) {
				// The location is normalised before it becomes the q parameter of the navigation
				// URI.
				String map = IdidHelper.normalizeUrlQuery(meeting.location);
				Intent gMapsIntent = new Intent(
					android.content.Intent.ACTION_VIEW, 
					Uri.parse("google.navigation:q=" + map)
				);
				gMapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Notification notification = new Notification.Builder(this.service)
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(
							PendingIntent.getActivity(
									this.service, 
									0, 
									gMapsIntent, 
									Intent.FLAG_ACTIVITY_NEW_TASK)
					)
					.setContentTitle(this.service.getText(R.string.labelNavigate) + meeting.location)
					.setContentText(meeting.title != null ? meeting.title : "")
					.setSmallIcon(R.drawable.notification_meeting_96)
					.getNotification();
				// Adds the bundled meeting sound only when the navigation sound setting is on.
				if (iDidApplication.getInstance().getNotificationSettings().soundNavigation) {
					notification.sound = Uri.parse("android.resource://" + this.service.getPackageName() + "/" + R.raw.notification_meeting);
				}
				
				NotificationManager mgr = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
				if (mgr != null) {
					// With the fixed id 999, a later navigation notification replaces the earlier
					// one instead of stacking.
					mgr.notify(999, notification);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies all drive settings
	 */
	private void startDriveActions(DriveSettings driveActions, boolean force) {
		// Without force, a repeated start broadcast during a drive does nothing; the forced calls
		// from setDriveActions and resumeDriveActions reapply every action.
		if (force || !this.driving) {
			// Set driving to true
			this.driving = true;
			
			// Directions
			if (driveActions.isDirections()) {
				new AsyncTask<Void, Void, CalendarEvent>() {
					@Override
					protected CalendarEvent doInBackground(Void... arg0) {
						// Loaded off the main thread. The first element in the collection's
						// iteration order is taken, and onPostExecute shows its notification on
						// the main thread.
						Collection<CalendarEvent> events = MeetingMonitor.getInstance().getUpcomingEvents();
						if (events != null && !events.isEmpty()) {
							return events.iterator().next();
						}
						return null;
					}
					@Override
					protected void onPostExecute(CalendarEvent result) {
						super.onPostExecute(result);
						if (result != null) {
							DriveActionManager.this.showNavigationNotification(result);
						}
					}
				}.execute();
			}
			
			// Dispatches the enable set of the field rather than the parameter; every caller in
			// this class passes the field, so the two are the same here.
			ActionDispatcher.getInstance().dispatchAll(this.driveActions.enableActions);
			iDidApplication.getInstance().updateNotification();
		}
	}
	
	private void stopDriveActions() {
		// A stop is never skipped, even when not driving, and clearing the flag lets the next
		// unforced start apply its actions again.
		this.driving = false;
		ActionDispatcher.getInstance().dispatchAll(this.driveActions.disableActions);
		iDidApplication.getInstance().updateNotification();
	}
	
	private void registerReceiver() {
		if (!this.receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			// Registered on the service at runtime, so broadcasts arrive only while this receiver
			// stays registered.
			filter.addAction("com.norbetix.idid.public.action.started.drive");
			filter.addAction("com.norbetix.idid.public.action.stopped.drive");
			this.service.registerReceiver(this, filter);
			this.receiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		if (this.receiverRegistered) {
			this.service.unregisterReceiver(this);
			this.receiverRegistered = false;
		}
	}
}
