/*
 * Runs a nightly sleep session as a runtime-registered broadcast receiver and telephony listener.
 * Settings are kept as JSON in the default SharedPreferences under "keySleepActions". When no
 * start time is stored, sleep and wake times are derived from the past week's sleep calendar
 * events. Alarms for the sleep start, and for a reminder 20 minutes earlier, come back to
 * onReceive. There handleSleepAction sets the sleeping flag, computes the wakeup time, schedules
 * the wakeup and meeting alarms and loads contact phone numbers whose calls should ring. A wakeup
 * alarm, or a screen-on within an hour of the wakeup time, ends the sleep, dispatches the legacy
 * actions and schedules the next night's alarms.
 */
package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.ActionDispatcher;
import unnamed.EventFilter;
import unnamed.CalendarEvents;
import unnamed.DriveSettings2;
import unnamed.SleepSettings;
import unnamed.IdidHelper;
import unnamed.CalendarEvent2;

// Everything in onReceive must be executed in less than 10 seconds!
public class SleepActionManager extends BroadcastReceiver {
	private static final String TAG = SleepActionManager.class.getSimpleName();
	/**
	 * Set by the constructor and cleared by destroy, so getInstance returns null before
	 * construction and after teardown.
	 */
	private static SleepActionManager instance = null;
	private iDidService service = null;
	private SleepSettings sleepSettings = null;
	/**
	 * Guards registerActions and unregisterActions so the receiver and phone listener are
	 * registered at most once and unregistered only if registered.
	 */
	private boolean registered = false;
	/**
	 * True while the user is sleeping.  When a sleep has been started, it can only be ended.
	 */
	private boolean sleeping = false;
	/**
	 * Time of the latest screen-off broadcast, or -1 when unknown. Each screen-off overwrites it,
	 * so computeWakeupTime measures the minimum sleep from the last screen-off before the sleep
	 * started. endSleep resets it.
	 */
	private long screenOffTime = -1;
	/**
	 * Built by prepareRingtone from the wakeup ringtone setting. It is shared by handleWakeup,
	 * which plays it, and by the screen-on and timer paths, which stop it.
	 */
	private Ringtone ringtone = null;
	/**
	 * Created in registerActions; the sharing helpers dereference it, so they must not run before
	 * registration.
	 */
	private PhoneCallListener phoneListener = null;
	/**
	 * The user's scheduled wakeup time.
	 */
	private long wakeupTime = -1;

	// ===================================================
	// Public Methods
	// ===================================================
	 protected SleepActionManager(iDidService context) {
		 this.service = context;
		 SleepActionManager.instance = this;
		 // The first load only reads or creates sleepSettings. Rescheduling is deferred until
		 // registerActions has created phoneListener, because rescheduleAll calls stop-sharing
		 // methods that use it.
		 this.loadSettings(null, false);
		 this.registerActions();
		 // Passing the now-loaded settings selects the reschedule branch, which arms the sleep
		 // alarms and cancels any features that are disabled.
		 this.loadSettings(this.sleepSettings, false);
	 }

	 /**
	  * Gets the active instance of this class.
	  * 
	  * @return Returns the single instance of this class, or null if there isn't one.
	  */
	 protected static SleepActionManager getInstance() {
		 return instance;
	 }

	 /**
	  * Loads sleep settings from the local preferences.
	  * 
	  * @param s The sleep settings.  If this parameter is not null, then the current settings
	  * 	are kept and all alarms are rescheduled.  Otherwise, we load the user's saved settings.
	  * @param update Whether the updated settings should be saved.
	  */
	 protected void loadSettings(SleepSettings s, boolean update) {
		 try {
			 // Only a null argument reads preferences. A non-null argument just acts as a flag:
			 // the object passed is never stored, and the current sleepSettings field is what gets
			 // rescheduled and saved.
			 if (s == null) {
				 String stringSleep = PreferenceManager.getDefaultSharedPreferences(
					iDidApplication.getInstance()).getString("keySleepActions", null);

				 // A missing or empty saved string falls back to initDefaults, which fills in
				 // sleep times later through the asynchronous history lookup.
				 if (stringSleep == null || stringSleep.isEmpty()) {
					 initDefaults();
				 } else {
					 // Just in case the user is updating from an older version, we simply move
					 //  over the settings they were using, if we haven't already done so.
					 sleepSettings = SleepSettings.fromJson(stringSleep);
					 // One-time migration: the legacy fields are copied into the action objects
					 // and saved, together with a flag that prevents repeating it. If toJson
					 // yields nothing, the flag stays false and the migration runs again on the
					 // next load.
					 if (!PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).
						 getBoolean("keySleepActionSettingsAdded", false)) {
						 applySettings(sleepSettings);
						 SharedPreferences.Editor editor =
							 PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).
								 edit();
						 stringSleep = sleepSettings.toJson();
						 if (stringSleep != null && !stringSleep.isEmpty()) {
							 editor.putString("keySleepActions", stringSleep).
								 putBoolean("keySleepActionSettingsAdded", true).
								 commit();
						 }
					 }
					 // Saved settings without a start time are discarded and rebuilt from
					 // defaults, so a half-initialised record still gets times derived from
					 // history.
					 if (sleepSettings.getStartTime() == null || sleepSettings.getStartTime().isEmpty()) {
						 initDefaults();
					 }
				 }
			 } else {
				 // Reschedule with the current settings.
				 this.rescheduleAll();
			 }

			 // Save it
			 if (update) {
			 	 // The removed list is cleared before saving. The reschedule branch above has
			 	 // already used it to drop those numbers, so it is not applied again from saved
			 	 // JSON.
			 	 sleepSettings.setRemovedThey((List<String>)null);
				 PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit().
					 putString("keySleepActions", sleepSettings.toJson()).commit();
			 }
		 } catch (Exception ex) {
			 // Any failure, including JSON parsing, is only printed; sleepSettings may then be
			 // left at its previous value or null.
			 ex.printStackTrace();
		 }
	 }

	 /**
	  * Returns the field itself, so changes a caller makes act on the live settings until
	  * loadSettings saves or reschedules them.
	  */
	 protected SleepSettings getSleepActions() {
		 return this.sleepSettings;
	 }

	 /**
	  * Moves the settings of the older format over into the action settings.
	  */
	 private void applySettings(SleepSettings settings) {
		// Settings
		 settings.actions.settings.language = settings.getCallForwardNumber();
		 // Produces a three-state value: true when the enable flag is set, false when only the
		 // disable flag is set, and null when neither is set. Enable wins if both are set.
		 if (settings.isEnableBluetooth()) {
			 settings.actions.settings.bluetoothEnabled = true;
		 } else if (settings.isDisableBluetooth()) {
			 settings.actions.settings.bluetoothEnabled = false;
		 } else {
			 settings.actions.settings.bluetoothEnabled = null;
		 }

		 // Same three-state mapping as Bluetooth, applied to the WiFi flags.
		 if (settings.isEnableWiFi()) {
			 settings.actions.settings.wifiEnabled = true;
		 } else if (settings.isDisableWiFi()) {
			 settings.actions.settings.wifiEnabled = false;
		 } else {
			 settings.actions.settings.wifiEnabled = null;
		 }

		 settings.actions.settings.callForwardEnabled = settings.isForwardCalls();
		 settings.actions.settings.timeZone = settings.getLaunchAppPackage();

		 settings.actions.settings.brightnessLevel = settings.getMediaVolume();
		 settings.actions.settings.volumeLevel = settings.getRingerVolume();
		 settings.actions.settings.ringtone = settings.getRingtoneUri();
		 settings.actions.settings.silentEnabled = settings.isSilent();
		 settings.actions.settings.vibrateEnabled = settings.isVibrate();

		 // Wemo triggers
		 if (settings.getWeMoOn() != null && !settings.getWeMoOn().isEmpty()) {
			 // Each device in the legacy on list becomes two automations: one that switches it on
			 // in the sleep actions, and one that switches it off in the legacy actions dispatched
			 // by endSleep.
			 Automation trigger = null;
			 if (settings.actions.automations.automations == null) {
				 // Lists are created lazily and appended to, so existing automations are kept and
				 // the off list below adds to the same lists.
				 settings.actions.automations.automations = new ArrayList<Automation>(settings.getWeMoOn().size());
			 }
			 for (String s : settings.getWeMoOn()) {
				 trigger = Automation.createNewAutomation();
				 trigger.maker = s;
				 trigger.deviceName = "";
				 trigger.type = "type_switch";
				 trigger.state = true;
				 trigger.name = "maker_wemo";
				 settings.actions.automations.automations.add(trigger);
			 }

			 if (settings.legacyActions.automations.automations == null) {
				 settings.legacyActions.automations.automations = new ArrayList<Automation>(settings.getWeMoOn().size());
			 }
			 for (String s : settings.getWeMoOn()) {
				 trigger = Automation.createNewAutomation();
				 trigger.deviceName = "";
				 trigger.type = "type_switch";
				 trigger.maker = s;
				 trigger.state = false;
				 trigger.name = "maker_wemo";
				 settings.legacyActions.automations.automations.add(trigger);
			 }
		 }

		 // Mirror of the on list: these devices are switched off at sleep and back on in the
		 // legacy actions.
		 if (settings.getWeMoOff() != null && !settings.getWeMoOff().isEmpty()) {
			 Automation trigger = null;
			 if (settings.actions.automations.automations == null) {
				 settings.actions.automations.automations = new ArrayList<Automation>(settings.getWeMoOff().size());
			 }
			 for (String s : settings.getWeMoOff()) {
				 trigger = Automation.createNewAutomation();
				 trigger.maker = s;
				 trigger.deviceName = "";
				 trigger.type = "type_switch";
				 trigger.state = false;
				 trigger.name = "maker_wemo";
				 settings.actions.automations.automations.add(trigger);
			 }

			 if (settings.legacyActions.automations.automations == null) {
				 settings.legacyActions.automations.automations = new ArrayList<Automation>(settings.getWeMoOff().size());
			 }
			 for (String s : settings.getWeMoOff()) {
				 trigger = Automation.createNewAutomation();
				 trigger.maker = s;
				 trigger.deviceName = "";
				 trigger.type = "type_switch";
				 trigger.state = true;
				 trigger.name = "maker_wemo";
				 settings.legacyActions.automations.automations.add(trigger);
			 }
		 }
	 }

	 /**
	  * This method loads the default settings.
	  */
	 private void initDefaults() {
		 // Starts from a fresh SleepSettings. WiFi and Bluetooth are marked enabled only when they
		 // are on right now; otherwise the constructor's values are left unchanged.
		 this.sleepSettings = new SleepSettings();
		 WifiManager wifiManager =
				 (WifiManager)iDidApplication.getInstance().getApplicationContext().
				 getSystemService(Context.WIFI_SERVICE);
		 if (wifiManager != null && wifiManager.isWifiEnabled()) {
			 this.sleepSettings.actions.settings.wifiEnabled = true;
		 }

		 if (BluetoothAdapter.getDefaultAdapter() != null &&
				 BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			 this.sleepSettings.actions.settings.bluetoothEnabled = true;
		 }

		 // Sets some defaults
		 this.sleepSettings.setWakeup(false);
		 // Alarm-type default for the wakeup sound, while the action ringtones below use the
		 // ringer-type default.
		 this.sleepSettings.setWakeupRingtoneUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).
			 toString());
		 this.sleepSettings.actions.settings.ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
		 this.sleepSettings.legacyActions.settings.ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();

		 AudioManager audioManager = (AudioManager) iDidApplication.getInstance().
			getSystemService(Context.AUDIO_SERVICE);
		 if (audioManager != null) {
			 // Current stream volumes become the defaults, so the first sleep changes nothing
			 // until the user edits them.
			 this.sleepSettings.setWakeupRingerVolume(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
			 this.sleepSettings.actions.settings.volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			 this.sleepSettings.actions.settings.brightnessLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			 this.sleepSettings.legacyActions.settings.volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			 this.sleepSettings.legacyActions.settings.brightnessLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		 }

		 this.sleepSettings.setWakeupFriends(false);
		 this.sleepSettings.setWakeupThey(false);
		 this.sleepSettings.setWakeupBeforeMeeting(false);
		 // Default meeting lead time in minutes, used by scheduleMeetingWakeup.
		 this.sleepSettings.setMinutesBeforeMeeting(60);

		 // Start and end times are filled asynchronously. Until then they stay unset, and
		 // scheduleSleepAlarms skips scheduling because the start time is empty.
		 this.refreshSleepTimes();
	 }

	 /**
	  * Calculates the user's sleep and wake times from history.
	  */
	 private void refreshSleepTimes() {
		 this.computeSleepTimesAsync();
	 }

	 /**
	  * This method computes sleep times asychronously.
	  */
	 private void computeSleepTimesAsync() {
		 // The calendar query runs on a background thread; onPostExecute applies the results on
		 // the main thread, where the settings and alarms are touched.
		 new AsyncTask<Void, Void, List<CalendarEvent2>>() {
			 /**
			  * @see android.os.AsyncTask#doInBackground(Params[])
			  */
			 @Override
			 protected List<CalendarEvent2> doInBackground(Void... params) {
				 return this.loadEvents();
			 }

			 /**
			  * @see android.os.AsyncTask#onPostExecute(Object)
			  */
			 @Override
			 protected void onPostExecute(List<CalendarEvent2> result) {
				 this.onEventsLoaded(result);
			 }

			 protected List<CalendarEvent2> loadEvents() {
				 List<CalendarEvent2> events = null;
				 
				 // Just look at the past week.
				 Calendar endCal = Calendar.getInstance();
				 // Builds a one-week span ending now: the first calendar is moved back seven days
				 // (7 × 24 × 60 × 60000 ms) and the second stays at the current time.
				 long minuteMilli = 1000 * 60;
				 long dayMilli = 24 * 60 * minuteMilli;
				 long currentTime = endCal.getTimeInMillis();
				 long weekMilli = 7 * dayMilli;
				 endCal.setTimeInMillis(currentTime - weekMilli);
				 Calendar beginCal = Calendar.getInstance();
				 // The week-old calendar is passed first and the current time second, with
				 // duplicates kept.
				 events = CalendarEvents.getEvents(
					 endCal, beginCal, EventFilter.sleep(), /*removeDup=*/false);
				 return events;
			 }

			 protected void onEventsLoaded(List<CalendarEvent2> events) {
				 super.onPostExecute(events);
				 try {
					 int countSleepTimes = 0;
					 float totalSleepTimes = 0;
					 int countWakeTimes = 0;
					 float totalWakeTimes = 0;
					 // An empty or null result skips averaging and uses the fixed 22:30 to 6:30
					 // defaults below.
					 if (events != null && events.size() > 0) {
						 for (CalendarEvent2 ev : events) {
							 // Sleep time
							 Calendar c = Calendar.getInstance();
							 c.setTimeInMillis(ev.getStartTime());
							 // Times start at 20 and go until 5 am.
							 float hours = c.get(Calendar.HOUR_OF_DAY) + ((float)c.get(Calendar.MINUTE) / 60);
							 // Only start times from 20:00 to before 05:00 count as bedtimes;
							 // daytime events are ignored.
							 if ((hours >= 20 && hours < 24) || (hours >= 0 && hours < 5)) {
								 // We whole number 0 breaks averages.
								 if (hours >= 0 && hours < 5) {
									 // Early-morning times are shifted past 24 so they average
									 // correctly with late-evening ones. For example, 23:00 and
									 // 01:00 become 23 and 25, which average to 24.
									 hours += 24;
								 }
								 ++countSleepTimes;
								 totalSleepTimes += hours;
							 }

							 // Wake time
							 Calendar endCal = Calendar.getInstance();
							 endCal.setTimeInMillis(ev.getEndTime());
							 float endHours = endCal.get(Calendar.HOUR_OF_DAY) +
								 ((float)endCal.get(Calendar.MINUTE) / 60);
							 // Only end times before 11:00 count as wake times.
							 if (endHours < 11) {
								 totalWakeTimes += endHours;
								 ++countWakeTimes;
							 }
						 }

						 // Modulate back
						 float sleepAvg = countSleepTimes > 0 ? totalSleepTimes / countSleepTimes : 22.5f;
						 // Undoes the +24 shift. For example, an average of 24.5 becomes 0.5,
						 // which is 0:30.
						 if (sleepAvg >= 24) {
							 sleepAvg -= 24;
						 }
						 // Minutes are truncated and not zero-padded. For example, 22.75 becomes
						 // "22:45", and 0.05 becomes "0:3". If no event passed the filter, the
						 // average falls back to 22.5, giving "22:30".
						 int sleepHours = (int)sleepAvg;
						 int sleepMinutes = (int)((sleepAvg - sleepHours) * 60);
						 sleepSettings.setStartTime(Integer.toString(sleepHours) + ":" + Integer.toString(sleepMinutes));
						 // Wake times use the same truncation. The fallback of 6.5 gives "6:30"
						 // when no event ended before 11:00.
						 float wakeAvg = countWakeTimes > 0 ? totalWakeTimes / countWakeTimes : 6.5f;
						 int wakeHours = (int)wakeAvg;
						 int wakeMinutes = (int)((wakeAvg - wakeHours) * 60);
						 sleepSettings.setEndTime(Integer.toString(wakeHours) + ":" + Integer.toString(wakeMinutes));
					 } else {
						 // Fallback used when the week has no sleep events at all.
						 sleepSettings.setStartTime("22:30");
						 sleepSettings.setEndTime("6:30");
					 }

					 // Duration is computed and saved before rescheduling, so the sleep alarms use
					 // the newly derived start time.
					 updateDuration();
					 rescheduleAll();
				 } catch (Exception ex) {
					 ex.printStackTrace();
				 }
			 }
		 }.execute();
	 }

	 private void updateDuration() {
		 // Requires the start and end strings to be in "H:M" form. A missing token throws, which
		 // is left to the caller's try block.
		 StringTokenizer st = new StringTokenizer(sleepSettings.getStartTime(), ":");
		 int startHour = Integer.parseInt(st.nextToken());
		 int startMinute = Integer.parseInt(st.nextToken());
		 Calendar c1 = Calendar.getInstance();
		 c1.set(Calendar.HOUR_OF_DAY, startHour);
		 c1.set(Calendar.MINUTE, startMinute);
		 Calendar c2 = Calendar.getInstance();
		 // Start hours from 0 to 4 are treated as after midnight, with the end on the same day.
		 // Any other start puts the end on the following day.
		 if (startHour >= 0 && startHour <= 4) {
			 // Sleep starts after midnight, so it ends on the same day.
		 } else {
			 // Assume it starts in the evening and goes until the next morning.
			 c2.setTimeInMillis(c1.getTimeInMillis() +
				 (24L * 60 * 60 * 1000));
		 }

		 st = new StringTokenizer(sleepSettings.getEndTime(), ":");
		 int endHour = Integer.parseInt(st.nextToken());
		 int endMinute = Integer.parseInt(st.nextToken());
		 c2.set(Calendar.HOUR_OF_DAY, endHour);
		 c2.set(Calendar.MINUTE, endMinute);
		 // Example: a start of 22:30 and an end of 6:30 give tomorrow 6:30 minus today 22:30,
		 // which is 8 hours. A start of 1:00 and an end of 6:30 give 5.5 hours.
		 long diffMillis = c2.getTimeInMillis() - c1.getTimeInMillis();
		 long s = diffMillis / 1000;
		 long m = s / 60;
		 long h = m / 60;
		 // Whole hours are kept by integer division, so 5.5 hours is stored as 5.
		 sleepSettings.setMinSleepHours((int)h);

		 // Save updated settings
		 PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit().
			 putString("keySleepActions", sleepSettings.toJson()).commit();
	 }

	 /**
	  * Cancels all four alarm kinds, empties the watched numbers and unregisters before dropping
	  * the singleton, so no alarm or call reaches a detached manager.
	  */
	 protected void destroy() {
		 this.cancelSleepAlarms();
		 this.cancelAlarms();
		 if (this.phoneListener != null) {
			 this.phoneListener.clearNumbers();
		 }
		 this.unregisterActions();
		 SleepActionManager.instance = null;
	 }

	 /**
	  * @see android.content.BroadcastReceiver#onReceive(Context, Intent)
	  */
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 // Dispatches on the action string: the sleep-start and reminder alarms, screen state, the
		 // two wakeup alarms, and the three sharing commands that carry "keyTripConsumers" email
		 // lists.
		 if (intent.getAction().
				 equals("6.com.norbetix.idid.public.action.started.sleep")
			 || intent.getAction().equals("40.com.norbetix.idid.action.pre.sleep.start")) {
			 this.handleSleepAction(intent.getAction());
		 } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			 // Recorded on every screen-off; computeWakeupTime reads it to enforce the minimum
			 // sleep length.
			 this.screenOffTime = System.currentTimeMillis();
		 } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			 // Turning the screen on silences a wakeup or call ringtone that is still playing.
			 if (ringtone != null && ringtone.isPlaying()) {
				 ringtone.stop();
			 }

			 // Only a screen-on that is not flagged as coming from the background, during a sleep
			 // and after the window opens, counts as the user getting up.
			 if (this.isSleepRunning() &&
					 (intent.getFlags() & Intent.FLAG_FROM_BACKGROUND) != Intent.FLAG_FROM_BACKGROUND &&
					 this.isPastWakeupWindow()) {
				 this.endSleep();
			 }
		 } else if (intent.getAction().equals(
				 "4.com.norbetix.idid.action.wakeup.user")) {
			 this.handleWakeup(intent.getAction());
		 } else if (intent.getAction().equals(
				 "5.com.norbetix.idid.action.wakeup.user.before.meeting")) {
			 this.handleWakeup(intent.getAction());
		 } else if (intent.getAction().
				 equals("17.com.norbetix.idid.action.share.stop")) {
			 this.stopSharing(intent.getStringArrayListExtra("keyTripConsumers"));
		 } else if (intent.getAction().
				 equals("7.com.norbetix.idid.action.stop.all.sharing")) {
			 this.stopSharingAll();
		 } else if (intent.getAction().
				 equals("B.com.norbetix.idid.action.share.always")) {
			 this.startSharing(intent.getStringArrayListExtra("keyTripConsumers"));
		 }
	 }

	 // ===================================================
	 // Private Methods
	 // ===================================================

	 /**
	  * @return True if the user is currently sleeping.
	  */
	 protected boolean isSleeping() {
		 // Same flag as isSleepRunning; this one is visible to the package.
		 return this.sleeping;
	 }

	 private boolean isSleepRunning() {
		 return this.sleeping;
	 }

	 /**
	  * Opens one hour before wakeupTime. With a wakeup at 07:15, a screen-on after 06:15 ends the
	  * sleep. While wakeupTime is still -1 the window is always open.
	  */
	 private boolean isPastWakeupWindow() {
		 // Our wakeup window is 1 hour
		 return System.currentTimeMillis() > this.wakeupTime - (60 * 60 * 1000);
	 }

	 /**
	  * Rearms the sleep-start and reminder alarms, rebuilds the ringtone, and undoes each disabled
	  * wake feature by cancelling its alarm or removing its phone numbers.
	  */
	 private void rescheduleAll() {
		 this.scheduleSleepAlarms();
		 this.prepareRingtone();
		 if (this.sleepSettings.isWakeup() == false) {
			 this.cancelWakeup();
		 }

		 if (this.sleepSettings.isWakeupFriends() == false) {
			 this.stopSharingAll();
		 }

		 if (this.sleepSettings.isWakeupThey() == false) {
			 this.stopSharingSaved();
		 }

		 // Stop removed
		 if (this.sleepSettings.isWakeupThey() && this.sleepSettings.getRemovedThey() != null) {
			 // Numbers the user removed from the list are dropped even while the feature stays
			 // enabled; loadSettings clears this list before saving.
			 this.stopSharingList(this.sleepSettings.getRemovedThey());
		 }

		 // Cancel the meeting wakeup if it's disabled.
		 if (this.sleepSettings.isWakeupBeforeMeeting() == false) {
			 this.cancelMeetingWakeup();
		 }
	 }

	 /**
	  * A wakeup volume of -1 leaves the alarm stream volume as it is; any other value sets it
	  * here, at reschedule time rather than at wakeup.
	  */
	 private void prepareRingtone() {
		 this.ringtone = RingtoneManager.getRingtone(this.service, Uri.parse(this.sleepSettings.getWakeupRingtoneUri()));
		 if (this.ringtone != null) {
			// Set the ringer volume
			 AudioManager audioManager =
					 (AudioManager)this.service.getSystemService(Context.AUDIO_SERVICE);
			 // The volume is changed only when a ringtone could be created from the stored URI.
			 if (this.sleepSettings.getWakeupRingerVolume() != -1) {
				 audioManager.setStreamVolume(
					 AudioManager.STREAM_ALARM,
					 this.sleepSettings.getWakeupRingerVolume(), 0);
			 }

			 // Use the alarms volume
			 this.ringtone.setStreamType(AudioManager.STREAM_ALARM);
		 }
	 }

	 /**
	  * Cancels only the wakeup and meeting alarms; the sleep-start alarms are handled separately
	  * by cancelSleepAlarms.
	  */
	 private void cancelAlarms() {
		 this.cancelWakeup();
		 this.cancelMeetingWakeup();
	 }

	 /**
	  * Plays the prepared ringtone and starts a 15-second timer to stop it. The sleep ends only
	  * for the two alarm actions, so a ringing call from a watched number sounds the ringtone but
	  * keeps the sleep running.
	  */
	 private void handleWakeup(String action) {
		 // Play the ringtone
		 if (this.ringtone != null) {
			 this.ringtone.play();
			 // Stop the ringer after a few seconds
			 new AsyncTask<Void, Integer, Void>() {
				 /**
				  * @see android.os.AsyncTask#doInBackground(Params[])
				  */
				 @Override
				 protected Void doInBackground(Void... params) {
					 return this.pause();
				 }

				 /**
				  * @see android.os.AsyncTask#onPostExecute(Object)
				  */
				 @Override
				 protected void onPostExecute(Void result) {
					 this.onPauseDone(result);
				 }

				 protected Void pause() {
					 try {
						 // Sleeps on the background thread for 15 seconds; onPostExecute then
						 // stops the ringtone on the main thread.
						 Thread.sleep(1000 * 15);
					 } catch (InterruptedException e) {
						 e.printStackTrace();
					 }

					 return null;
				 }

				 protected void onPauseDone(Void result) {
					 super.onPostExecute(result);
					 // The ringtone may already be stopped by a screen-on, so it is checked before
					 // stopping.
					 if (ringtone != null && ringtone.isPlaying()) {
						 ringtone.stop();
					 }
				 }
			 }.execute();
		 }

		 // Only end the sleep for the wakeup alarms, not for calls.
		 if (action.equals(
				 "4.com.norbetix.idid.action.wakeup.user") ||
				 action.equals("5.com.norbetix.idid.action.wakeup.user.before.meeting")) {
			 // Ends the sleep only for the two wakeup alarms, not for the call action.
			 this.endSleep();
		 }
	 }

	 /**
	  * Cancels first so that at most one sleep-start alarm and one reminder are pending. It then
	  * aims at the next occurrence of the start time. The calendar keeps the current seconds and
	  * milliseconds, so the alarm fires that much past the start minute.
	  */
	 private void scheduleSleepAlarms() {
		 this.cancelSleepAlarms();
		 if (this.sleepSettings.getStartTime() != null && this.sleepSettings.getStartTime().isEmpty() == false) {
			 Calendar c = Calendar.getInstance();
			 StringTokenizer st = new StringTokenizer(this.sleepSettings.getStartTime(), ":");
			 int startHour = Integer.parseInt(st.nextToken());
			 int startMinute = Integer.parseInt(st.nextToken());
			 // Bump to the next day if needed
			 if (c.get(Calendar.HOUR_OF_DAY) > startHour ||
					 (c.get(Calendar.HOUR_OF_DAY) == startHour && c.get(Calendar.MINUTE) >= startMinute)) {
				 // If the start minute has already come today, the alarm moves to tomorrow. At
				 // 23:00 with a 22:30 start, it is set for tomorrow at 22:30.
				 c.setTimeInMillis(c.getTimeInMillis() + 1000 * 60 * 60 * 24);
			 }
			 c.set(Calendar.HOUR_OF_DAY, startHour);
			 c.set(Calendar.MINUTE, startMinute);
			 AlarmManager alarmManager =
				 (AlarmManager)iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
			 Intent intent = new Intent("6.com.norbetix.idid.public.action.started.sleep");
			 // Request code 0 is shared by every PendingIntent here; they stay distinct because
			 // their intent actions differ. The cancel methods rebuild the same intent to match
			 // them.
			 PendingIntent alarmIntent = PendingIntent.getBroadcast(
				 iDidApplication.getInstance(), 0, intent, 0);
			 alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), alarmIntent);

			 // Remind users 20 minutes before sleep start
			 alarmManager =
				 (AlarmManager)iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
			 intent = new Intent("40.com.norbetix.idid.action.pre.sleep.start");
			 alarmIntent = PendingIntent.getBroadcast(
				 iDidApplication.getInstance(), 0, intent, 0);
			 // The reminder is set 20 minutes before the start. If that moment has already passed
			 // (for example at 22:20 with a 22:30 start), AlarmManager delivers it immediately.
			 alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() -
				 (20 * 60 * 1000), alarmIntent);
		 }
	 }

	 /**
	  * Rebuilds the two intents used by scheduleSleepAlarms so AlarmManager matches and removes
	  * the pending alarms.
	  */
	 private void cancelSleepAlarms() {
		 AlarmManager alarmManager =
			 (AlarmManager)iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		 Intent intent = new Intent("6.com.norbetix.idid.public.action.started.sleep");
		 PendingIntent alarmIntent = PendingIntent.getBroadcast(
			 iDidApplication.getInstance(), 0, intent, 0);
		 alarmManager.cancel(alarmIntent);

		 // Reminders
		 alarmManager =
			 (AlarmManager)iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		 intent = new Intent("40.com.norbetix.idid.action.pre.sleep.start");
		 alarmIntent = PendingIntent.getBroadcast(
			 iDidApplication.getInstance(), 0, intent, 0);
		 alarmManager.cancel(alarmIntent);
	 }

	 private void scheduleWakeup(long time) {
		 this.cancelWakeup();
		 AlarmManager alarmManager =
				 (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		 Intent intent =
				 new Intent(
						 "4.com.norbetix.idid.action.wakeup.user");
		 // Same action and request code as cancelWakeup, so a new wakeup replaces any earlier one.
		 PendingIntent alarmIntent = PendingIntent.getBroadcast(
				 service, 0, intent, 0);
		 alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
	 }

	 private void cancelWakeup() {
		 AlarmManager alarmManager =
				 (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		 Intent intent =
				 new Intent(
						 "4.com.norbetix.idid.action.wakeup.user");
		 PendingIntent alarmIntent = PendingIntent.getBroadcast(
				 service, 0, intent, 0);
		 alarmManager.cancel(alarmIntent);
	 }

	 private void scheduleMeetingWakeup(long eventTime) {
		 this.cancelMeetingWakeup();
		 // Moves the alarm earlier by the lead time. A 09:00 meeting with the default 60 minutes
		 // gives an alarm at 08:00.
		 eventTime -= this.sleepSettings.getMinutesBeforeMeeting() * 60 * 1000;
		 // Guard against a negative time.
		 if (eventTime < 0) {
			 // A result before the epoch is replaced by now, which fires the alarm immediately.
			 eventTime = System.currentTimeMillis();
		 }

		 AlarmManager alarmManager =
				 (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		 Intent intent =
				 new Intent("5.com.norbetix.idid.action.wakeup.user.before.meeting");
		 PendingIntent alarmIntent = PendingIntent.getBroadcast(
				 service, 0, intent, 0);
		 alarmManager.set(AlarmManager.RTC_WAKEUP, eventTime, alarmIntent);
	 }

	 private void cancelMeetingWakeup() {
		 AlarmManager alarmManager =
				 (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		 Intent intent =
				 new Intent(
						 "5.com.norbetix.idid.action.wakeup.user.before.meeting");
		 PendingIntent alarmIntent = PendingIntent.getBroadcast(
				 service, 0, intent, 0);
		 alarmManager.cancel(alarmIntent);
	 }

	 /**
	  * Registers this receiver at runtime for the alarm, sharing and screen actions, then starts
	  * the call-state listener.
	  */
	 private void registerActions() {
		 if (this.registered == false) {
			 IntentFilter filter = new IntentFilter();
			 filter.addAction("17.com.norbetix.idid.action.share.stop");
			 filter.addAction("7.com.norbetix.idid.action.stop.all.sharing");
			 filter.addAction("B.com.norbetix.idid.action.share.always");


			 filter.addAction(
				 "6.com.norbetix.idid.public.action.started.sleep");
			 filter.addAction(
				 "40.com.norbetix.idid.action.pre.sleep.start");
			 filter.addAction(
				 "4.com.norbetix.idid.action.wakeup.user");
			 filter.addAction("5.com.norbetix.idid.action.wakeup.user.before.meeting");
			 // Track when the screen turns off and on
			 filter.addAction(Intent.ACTION_SCREEN_OFF);
			 filter.addAction(Intent.ACTION_SCREEN_ON);

			 // Registration goes through the application context, and unregisterActions must use
			 // that same context.
			 iDidApplication.getInstance().registerReceiver(this, filter);

			 // Listen for calls that should wake the user
			 this.phoneListener = new PhoneCallListener();
			 // The listener is created here even if no numbers are watched yet; the sharing
			 // helpers fill it later.
			 this.phoneListener.registerListener();

			 this.registered = true;
		 }
	 }

	 /**
	  * Stops call-state updates with LISTEN_NONE. The phoneListener object is kept, so the sharing
	  * helpers stay usable after unregistration.
	  */
	 private void unregisterActions() {
		 if (this.registered) {
			 iDidApplication.getInstance().unregisterReceiver(this);
			 if (this.phoneListener != null) {
				 TelephonyManager telephonyManager =
					 (TelephonyManager)this.service.getSystemService(Context.TELEPHONY_SERVICE);
				 if (telephonyManager != null) {
					 telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
				 }
			 }
			 this.registered = false;
		 }
	 }

	 /**
	  * This method looks up the phone numbers for provided contacts.
	  */
	 private List<String> lookupPhoneNumbers(List<String> contactIds) {
		 // Returns null for null or empty input; otherwise it returns a list that may be empty
		 // when no contact has a usable number.
		 List<String> numbers = null;

		 if (contactIds != null && contactIds.size() != 0) {
			 numbers = new ArrayList<String>(contactIds.size());
			 String fieldPhone = ContactsContract.CommonDataKinds.Phone.NUMBER;
			 String[] projection = { fieldPhone };
			 String selection = "contact_id = ?";
			 for (String contactId : contactIds) {
				 // One Phone query per contact ID. Every number of the contact is collected with
				 // its formatting stripped, so it can be compared with incoming numbers.
				 Cursor cursor = this.service.getContentResolver().query(
					 ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					 projection,
					 selection,
					 new String[] {contactId},
					 null);

				 if (cursor != null) {
					 while (cursor.moveToNext() == true) {
						 String number = cursor.getString(
							 cursor.getColumnIndex(fieldPhone));
						 if (number != null && number.isEmpty() == false) {
							 // Disregard any formatting
							 number = IdidHelper.stripPhoneFormatting(number);
							 // Stripping may leave nothing, so emptiness is checked again after
							 // formatting is removed.
							 if (number != null && number.isEmpty() == false) {
								 numbers.add(number);
							 }
						 }
					 }

					 cursor.close();
				 }
			 }
		 }
		 return numbers;
	 }

	 /**
	  * This method finds contact IDs from provided iDid emails.
	  * 
	  * @param emails The iDid email addresses.  If this parameter is null, then the saved
	  * 	consumers are used.
	  * 
	  * @return The contact IDs, or null if there are none.
	  */
	 private List<String> lookupContactIds(Collection<String> emails) {
		 // Returns null when there are no emails or no query cursor; duplicates are possible when
		 // several emails map to one contact.
		 List<String> ids = null;
		 try {
			 if (emails == null) {
				 // A null argument means the saved "keyAlwaysConsumers" set is used; an empty set
				 // is treated the same as none.
				 emails = PreferenceManager.getDefaultSharedPreferences(service).
					 getStringSet("keyAlwaysConsumers", null);
				 if (emails == null || emails.isEmpty()) {
					 emails = null;
				 }
			 }

			 if (emails != null) {
				 Cursor cursor = null;
				 String[] projection = {ContactsContract.Data.CONTACT_ID};
				 String selection = ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?";

				 for (String email : emails) {
					 cursor = service.getContentResolver().query(
						 ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						 projection, selection,	new String[] {email},	null);

					 if (cursor != null) {
						 // The list is created on the first cursor, sized by that cursor's count,
						 // and grows for later emails.
						 if (ids == null) {
							 ids = new ArrayList<String>(cursor.getCount());
						 }
						 while (cursor.moveToNext()) {
							 ids.add(cursor.getString(
								 cursor.getColumnIndex(
									 ContactsContract.CommonDataKinds.Email.CONTACT_ID)));
						 }
						 cursor.close();
					 }
				 }
			 }
		 } catch (Exception ex) {
			 ex.printStackTrace();
		 }

		 return ids;
	 }

	 /**
	  * Watches call state and holds the stripped phone numbers whose incoming calls should wake
	  * the sleeper.
	  */
	 class PhoneCallListener extends PhoneStateListener {
		 /**
		  * May hold duplicates, because addNumbers appends without checking.
		  */
		 private List<String> numbers = new ArrayList<String>();
		 
		 void addNumbers(List<String> contactIds) {
			 if (contactIds != null && contactIds.isEmpty() == false) {
				 List<String> n = lookupPhoneNumbers(contactIds);
				 if (n != null && n.isEmpty() == false) {
					 // Appends the numbers found for the contact IDs; adding the same contacts
					 // twice stores their numbers twice.
					 this.numbers.addAll(n);
				 }
			 }
		 }

		 void removeNumbers(List<String> contactIds) {
			 if (contactIds != null && contactIds.isEmpty() == false) {
				 List<String> n = lookupPhoneNumbers(contactIds);
				 if (n != null && n.isEmpty() == false) {
					 // removeAll drops every copy of each matching number, so one removal undoes
					 // repeated additions.
					 this.numbers.removeAll(lookupPhoneNumbers(contactIds));
				 }
			 }
		 }

		 void clearNumbers() {
			 this.numbers.clear();
		 }

		 void registerListener() {
			 TelephonyManager telephonyManager =
				 (TelephonyManager)SleepActionManager.this.service.getSystemService(
					 Context.TELEPHONY_SERVICE);
			 if (telephonyManager != null) {
				 telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
			 }
		 }

		 /**
		  * @see android.telephony.PhoneStateListener#onCallStateChanged(int, String)
		  */
		 @Override
		 public void onCallStateChanged(int state, String incomingNumber) {
			 super.onCallStateChanged(state, incomingNumber);
			 // The raw incoming number must equal a stored stripped number exactly, and a sleep
			 // must be running.
			 if (state == TelephonyManager.CALL_STATE_RINGING &&
				 this.numbers.contains(incomingNumber) &&
				 isSleepRunning()) {
				 // Uses an action that handleWakeup does not treat as an alarm, so the ringtone
				 // plays without ending the sleep.
				 handleWakeup("7.com.norbetix.idid.action.wakeup.when.called");
			 }
		 }
	 }

	 /**
	  * Adds numbers for the saved always-consumer emails, through lookupContactIds with a null
	  * argument.
	  */
	 private void startSharingWithContacts() {
		 this.phoneListener.addNumbers(this.lookupContactIds((Collection<String>)null));
	 }

	 /**
	  * The email list comes from the intent extra "keyTripConsumers".
	  */
	 private void startSharing(List<String> emails) {
		 this.phoneListener.addNumbers(this.lookupContactIds(emails));
	 }

	 private void stopSharingAll() {
		 this.phoneListener.removeNumbers(this.lookupContactIds((Collection<String>)null));
	 }

	 private void stopSharing(List<String> emails) {
		 this.phoneListener.removeNumbers(this.lookupContactIds(emails));
	 }

	 private void startSharingSaved() {
		 // The saved list is passed directly as contact IDs for phone lookup.
		 this.phoneListener.addNumbers(this.sleepSettings.getThey());
	 }

	 private void stopSharingSaved() {
		 this.phoneListener.removeNumbers(this.sleepSettings.getThey());
	 }

	 private void stopSharingList(List<String> numbers) {
		 this.phoneListener.removeNumbers(numbers);
	 }

	 /**
	  * This method asychronously looks up the next meeting.
	  */
	 private void scheduleNextMeetingWakeup() {
		 // The meeting alarm needs the saved "keyMeetingActions" JSON; without it no meeting
		 // wakeup is scheduled.
		 String meetingJson =
			 PreferenceManager.getDefaultSharedPreferences(this.service).
			 getString("keyMeetingActions", null);

		 if (meetingJson != null) {
			 try {
				 // Parsed on the calling thread, so a parse failure is caught below before the
				 // task starts.
				 final DriveSettings2 meetingSettings = DriveSettings2.fromJson(meetingJson);

				 new AsyncTask<Void, Void, Long>() {
					 /**
					  * @see android.os.AsyncTask#doInBackground(Params[])
					  */
					 @Override
					 protected Long doInBackground(Void... params) {
						 return this.findEarliestEvent();
					 }

					 /**
					  * @see android.os.AsyncTask#onPostExecute(Object)
					  */
					 @Override
					 protected void onPostExecute(Long result) {
						 this.onEarliestEventFound(result);
					 }

					 protected Long findEarliestEvent() {
						// Long.MAX_VALUE means no event was found and is checked in
						// onEarliestEventFound.
						long earliestTime = Long.MAX_VALUE;
						ContentResolver cr = service.getContentResolver();
						Uri eventsUri = CalendarContract.Events.CONTENT_URI;

						List<Long> calendarIds = meetingSettings.getIncludedCalendars();
						String[] eventFields = new String[]{
							CalendarContract.Events._ID,
							CalendarContract.Events.DTSTART
						};

						// We assume the next meeting won't be a day out. 
						long currentMillis = System.currentTimeMillis();
						// Only events starting between now and 24 hours from now are considered.
						long endMillis = currentMillis + 1000L * 60 * 60 * 24;
						String selection =
							"(" + CalendarContract.Events.CALENDAR_ID + " = ?) AND " +
							"(" + CalendarContract.Events.DTSTART + " <= ?) AND " +
							"(" + CalendarContract.Events.DTSTART + " >= ?)";

						if (calendarIds != null && calendarIds.isEmpty() == false) {
							for (Long calendarId : calendarIds) {
								String[] selectionArgs = new String[] {
									Long.toString(calendarId),
									Long.toString(endMillis),
									Long.toString(currentMillis)
								};

								// One query per included calendar, sorted by start ascending, so
								// the first row holds that calendar's earliest start.
								Cursor cursor =
										cr.query(
												eventsUri,
												eventFields,
												selection,
												selectionArgs,
												CalendarContract.Events.DTSTART + " ASC");
								if (cursor != null) {
									if (cursor.getCount() > 0) {
										cursor.moveToFirst();
										// Holds the event's start time (DTSTART), which is kept if
										// it is earlier than what the other calendars gave.
										long eventEndTime = cursor.getLong(
												cursor.getColumnIndex(CalendarContract.Events.DTSTART));
										if (eventEndTime < earliestTime) {
											earliestTime = eventEndTime;
										}
									}

									cursor.close();
								}
							}
						}

						return earliestTime;
					 }

					 protected void onEarliestEventFound(Long result) {
						 super.onPostExecute(result);
						 // No alarm is set when no included calendar has an event in the next day.
						 if (result.longValue() != Long.MAX_VALUE) {
							 scheduleMeetingWakeup(result.longValue());
						 }
					 }
				 }.execute();
			 } catch (Exception ex) {
				 ex.printStackTrace();
			 }
		 }
	 }

	 /**
	  * This method starts the user's custom sleep actions.
	  * 
	  * @param action The intent action that has been fired.
	  */
	 protected void handleSleepAction(String action) {
		 // Ignored while already sleeping or before settings exist, so a repeated start alarm does
		 // not restart the session.
		 if (this.sleepSettings != null && this.sleeping == false) {
			 // The reminder dispatches the sleep actions ahead of time without starting the sleep.
			 if (action.equals("40.com.norbetix.idid.action.pre.sleep.start")) {
				 ActionDispatcher.getInstance().dispatch(this.sleepSettings.actions);
			 } else {
				 try {
					 // Set before any other step, so an exception below leaves the session marked
					 // as sleeping.
					 this.sleeping = true;

					 // Broadcasts an action without the numeric prefix, which this receiver's
					 // filter does not include, so it does not loop back into onReceive.
					 Intent finishIntent =
						 new Intent("com.norbetix.idid.public.action.started.sleep");
					 iDidApplication.getInstance().sendBroadcast(finishIntent);

					 // Stored even when the wakeup alarm is disabled, because the screen-on window
					 // check uses it.
					 this.wakeupTime = this.computeWakeupTime();

					 // Setup our alarms
					 if (this.sleepSettings.isWakeup()) {
						 this.scheduleWakeup(wakeupTime);
					 }
					 if (this.sleepSettings.isWakeupFriends()) {
						 this.startSharingWithContacts();
					 }

					 if (this.sleepSettings.isWakeupBeforeMeeting()) {
						 this.scheduleNextMeetingWakeup();
					 }

					 if (this.sleepSettings.isWakeupThey()) {
						 this.startSharingSaved();
					 }

					 // Change our configuration
					 ActionDispatcher.getInstance().handleCallActions(this.sleepSettings.actions);
				 } catch (Exception ex) {
					 // Failures are logged; alarms already set and numbers already added stay in
					 // place.
					 IdidHelper.logException(TAG, ex);
				 }
			 }
		 }
	 }

	 private long computeWakeupTime() {
		 // Returns 0 if the end time cannot be parsed.
		 long time = 0;
		 try {
			 StringTokenizer st = new StringTokenizer(this.sleepSettings.getEndTime(), ":");
			 int endHour = Integer.parseInt(st.nextToken());
			 int endMinute = Integer.parseInt(st.nextToken());
			 Calendar c = Calendar.getInstance();
			 // Aims at the next occurrence of the end time, moving to tomorrow if it has passed
			 // today.
			 if (c.get(Calendar.HOUR_OF_DAY) > endHour ||
					 (c.get(Calendar.HOUR_OF_DAY) == endHour &&
					 c.get(Calendar.MINUTE) >= endMinute)) {
				 // The wake time has already passed today, so use tomorrow.
				 c.setTimeInMillis(c.getTimeInMillis() + 24 * 60 * 60 * 1000);
			 }
			 c.set(Calendar.HOUR_OF_DAY, endHour);
			 c.set(Calendar.MINUTE, endMinute);
			 // + 15 minutes for our minimum wake time
			 c.setTimeInMillis(c.getTimeInMillis() +	15 * 60 * 1000);
			 // Adds 15 minutes, then enforces the minimum sleep. Example: an end of 6:30 gives
			 // 6:45; with a screen-off at 23:30 and 8 minimum hours, 6:45 is only 7.25 hours
			 // later, so the wakeup moves to 7:30.
			 if (this.sleepSettings.isMinSleep() && screenOffTime != -1) {
				 if (c.getTimeInMillis() - screenOffTime < this.sleepSettings.getMinSleepHours() * 60 * 60 * 1000) {
					 c.setTimeInMillis(screenOffTime + this.sleepSettings.getMinSleepHours() * 60 * 60 * 1000);
				 }
			 }
			 time = c.getTimeInMillis();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }

		 return time;
	 }

	 /**
	  * This method marks the end of the user's sleep.
	  */
	 protected void endSleep() {
		 // Clears the flag first, so call wakeups and screen-on checks stop acting on this
		 // session.
		 this.sleeping = false;

		 Intent finishIntent =
			 new Intent("com.norbetix.idid.public.action.finished.sleep");
		 this.service.sendBroadcast(finishIntent);
		 // Resets the screen-off time so the next session measures from a fresh screen-off.
		 this.screenOffTime = -1;
		 this.cancelAlarms();

		 // Applies the legacy wake actions, then rearms the start alarms, because the fired
		 // one-shot alarm will not repeat by itself.
		 ActionDispatcher.getInstance().dispatchAll(this.sleepSettings.legacyActions);

		 // Schedule future sleep sessions
		 this.scheduleSleepAlarms();
	 }
}
