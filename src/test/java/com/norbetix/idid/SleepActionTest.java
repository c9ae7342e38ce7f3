package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.DriveSettings2;
import unnamed.SharingManager2;
import unnamed.SleepSettings;

@RunWith(RobolectricTestRunner.class)
public class SleepActionTest {

	private Application app;
	private ServiceController<iDidService> service;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		TestHost.start();
		TestHost.calendarChosen();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		// The sleep times come from the calendar's history (none yet) on a worker thread.
		while (SleepActionManager.getInstance().getSleepActions().getStartTime() == null) {
			idle(0);
		}
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void sleepStartsAndEndsWithItsActionsOnTheAlarms() throws Exception {
		long ann = contact("Ann Lee", "5551234", "ann@example.com");
		AutomationActivity automations = Robolectric.buildActivity(AutomationActivity.class).setup().get();
		automations.findViewById(R.id.buttonSleep).performClick();
		SleepActionActivity screen = Robolectric.buildActivity(SleepActionActivity.class,
				shadowOf(automations).getNextStartedActivity()).setup().get();

		// Sleep starts at minute 59 of this hour.
		Calendar now = Calendar.getInstance();
		screen.findViewById(R.id.buttonStartTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(now.get(Calendar.HOUR_OF_DAY), 59);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((CheckBox) screen.findViewById(R.id.checkBoxWakeup)).setChecked(true);
		// At sleep: text Ann, Wi-Fi off and silent; at wake-up: a note.
		screen.findViewById(R.id.buttonTextSleep).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
		type("Going to bed");
		screen.findViewById(R.id.buttonNotesWakeup).performClick();
		type("Water the plants");
		screen.findViewById(R.id.buttonSettingsSleep).performClick();
		Settings atSleep = new Settings();
		atSleep.wifiEnabled = false;
		atSleep.silentEnabled = true;
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("keySettings", atSleep.toJson()));
		screen.findViewById(R.id.buttonDone).performClick();

		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("keySleepActions", "").contains("Going to bed"));
		ScheduledAlarm sleep = alarm("6.com.norbetix.idid.public.action.started.sleep");
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(sleep.triggerAtTime);
		assertEquals(59, at.get(Calendar.MINUTE));
		assertTrue("tonight's sleep, not tomorrow's", sleep.triggerAtTime - System.currentTimeMillis() <= 24 * 3600000L);

		fire("40.com.norbetix.idid.action.pre.sleep.start");
		assertEquals("Going to bed (sent by iDid)", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		fire("6.com.norbetix.idid.public.action.started.sleep");
		assertTrue(SleepActionManager.getInstance().isSleeping());
		assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
		at.setTimeInMillis(alarm("4.com.norbetix.idid.action.wakeup.user").triggerAtTime);
		assertEquals("6:45", new SimpleDateFormat("H:mm").format(at.getTime()));

		speechReady();
		fire("4.com.norbetix.idid.action.wakeup.user");
		assertFalse(SleepActionManager.getInstance().isSleeping());
		assertTrue(played("content://settings/system/alarm_alert"));
		assertEquals("Reminder: Water the plants", notificationText());
		idle(1);
		assertEquals("Reminder: Water the plants", lastSpoken());
		assertNull(alarm("4.com.norbetix.idid.action.wakeup.user"));
		assertNotNull(alarm("6.com.norbetix.idid.public.action.started.sleep"));
		List<String> told = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			told.add(sent.getAction());
		}
		assertTrue(told.containsAll(Arrays.asList("com.norbetix.idid.public.action.started.sleep",
				"com.norbetix.idid.public.action.finished.sleep")));
	}

	@Test
	public void onlyTheChosenCallersWakeTheSleeperAndTheAlarmSleepGoesOn() throws Exception {
		long ann = contact("Ann Lee", "555-1234", "ann@example.com");
		SleepSettings settings = SleepActionManager.getInstance().getSleepActions();
		settings.setThey(Arrays.asList(Long.toString(ann)));
		settings.setWakeupThey(true);
		SleepActionManager.getInstance().loadSettings(settings, true);
		fire("6.com.norbetix.idid.public.action.started.sleep");

		ring("5550000");
		assertFalse(played("content://settings/system/alarm_alert"));
		ring("5551234");
		assertTrue(played("content://settings/system/alarm_alert"));
		assertTrue(SleepActionManager.getInstance().isSleeping());
	}

	@Test
	public void savedSleepActionsAreScheduledAgainWhenTheAppRestarts() throws Exception {
		SleepSettings settings = SleepActionManager.getInstance().getSleepActions();
		settings.setWakeup(true);
		SleepActionManager.getInstance().loadSettings(settings, true);
		service.destroy();
		assertNull(alarm("6.com.norbetix.idid.public.action.started.sleep"));

		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		idle(0);
		fire("6.com.norbetix.idid.public.action.started.sleep");
		assertTrue(SleepActionManager.getInstance().isSleeping());
		fire("4.com.norbetix.idid.action.wakeup.user");
		assertTrue(played("content://settings/system/alarm_alert"));
	}

	@Test
	public void friendsSharedWithAlwaysWakeTheSleeper() throws Exception {
		contact("Bob Hall", "5556789", "bob@example.com");
		SharingManager2.getInstance().addConsumers("B.com.norbetix.idid.action.share.always", Arrays.asList("bob@example.com"), null);
		SleepSettings settings = SleepActionManager.getInstance().getSleepActions();
		settings.setWakeupFriends(true);
		SleepActionManager.getInstance().loadSettings(settings, true);
		fire("6.com.norbetix.idid.public.action.started.sleep");

		ring("5556789");
		assertTrue(played("content://settings/system/alarm_alert"));
	}

	@Test
	public void theScreenEndsSleepOnlyWithinAnHourOfWakingAndAMeetingWakesEarlier() throws Exception {
		SleepSettings settings = SleepActionManager.getInstance().getSleepActions();
		settings.setEndTime(new SimpleDateFormat("H:mm").format(System.currentTimeMillis() + 3 * 3600000L));
		settings.setWakeupBeforeMeeting(true);
		settings.setMinutesBeforeMeeting(30);
		SleepActionManager.getInstance().loadSettings(settings, true);
		DriveSettings2 meetings = new DriveSettings2();
		meetings.setIncludedCalendars(Arrays.asList(1L));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyMeetingActions", meetings.toJson()).commit();
		long meeting = System.currentTimeMillis() + 2 * 3600000L;
		ContentValues event = new ContentValues();
		event.put(Events.CALENDAR_ID, 1L);
		event.put(Events.TITLE, "Standup");
		event.put(Events.DTSTART, meeting);
		event.put(Events.DTEND, meeting + 900000L);
		app.getContentResolver().insert(Events.CONTENT_URI, event);
		fire("6.com.norbetix.idid.public.action.started.sleep");
		idle(1);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		assertTrue(SleepActionManager.getInstance().isSleeping());
		assertEquals(meeting - 30 * 60000L, alarm("5.com.norbetix.idid.action.wakeup.user.before.meeting").triggerAtTime);
		fire("5.com.norbetix.idid.action.wakeup.user.before.meeting");
		assertFalse(SleepActionManager.getInstance().isSleeping());

		settings.setEndTime(new SimpleDateFormat("H:mm").format(System.currentTimeMillis() + 10 * 60000L));
		fire("6.com.norbetix.idid.public.action.started.sleep");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		assertFalse(SleepActionManager.getInstance().isSleeping());
	}

	private long contact(String name, String phone, String email) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		return id;
	}

	private void type(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextMessage)).setText(message);
		dialog.dismiss();
		idle(0);
	}

	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private void fire(String action) throws Exception {
		alarm(action).operation.send();
		idle(0);
	}

	private void ring(String number) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		idle(0);
	}

	private boolean played(String uri) {
		for (ShadowMediaPlayer player : players) {
			if (Uri.parse(uri).equals(player.getSourceUri()) && (player.getState() == ShadowMediaPlayer.State.STARTED
					|| player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) {
				return true;
			}
		}
		return false;
	}

	private void speechReady() {
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(1);
	}

	private String lastSpoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	private String notificationText() {
		String text = null;
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
				text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			}
		}
		return text;
	}

	private void idle(int seconds) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
