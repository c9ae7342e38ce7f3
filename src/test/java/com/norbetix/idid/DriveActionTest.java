package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import unnamed.DriveSettings2;

@RunWith(RobolectricTestRunner.class)
public class DriveActionTest {

	private Application app;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		TestHost.start();
		TestHost.calendarChosen();
		app = RuntimeEnvironment.getApplication();
		// The calendar watched for meetings, and a meeting with a place in an hour.
		DriveSettings2 meetings = new DriveSettings2();
		meetings.setIncludedCalendars(Arrays.asList(1L));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyMeetingActions", meetings.toJson()).commit();
		ContentValues event = new ContentValues();
		event.put(Events.CALENDAR_ID, 1L);
		event.put(Events.TITLE, "Review");
		event.put(Events.EVENT_LOCATION, "1 Main St, Boulder");
		event.put(Events.DTSTART, System.currentTimeMillis() + 3600000L);
		event.put(Events.DTEND, System.currentTimeMillis() + 7200000L);
		app.getContentResolver().insert(Events.CONTENT_URI, event);
		Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
	}

	@Test
	public void aDriveTextsSilencesForwardsRemindsAndNavigatesThenStopsForwarding() throws Exception {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Lee");
		long ann = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, ann);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5551234");
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

		AutomationActivity automations = Robolectric.buildActivity(AutomationActivity.class).setup().get();
		automations.findViewById(R.id.buttonDrives).performClick();
		DriveActionActivity screen = Robolectric.buildActivity(DriveActionActivity.class,
				shadowOf(automations).getNextStartedActivity()).setup().get();
		assertTrue(((Switch) screen.findViewById(R.id.switchDirections)).isChecked());
		screen.findViewById(R.id.buttonTextStart).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
		type("Leaving now");
		screen.findViewById(R.id.buttonNotesStart).performClick();
		type("Buy milk");
		Settings atStart = new Settings();
		atStart.silentEnabled = true;
		atStart.callForwardEnabled = true;
		atStart.language = "5559999";
		screen.findViewById(R.id.buttonSettingsStart).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("keySettings", atStart.toJson()));
		Settings atStop = new Settings();
		atStop.callForwardEnabled = false;
		screen.findViewById(R.id.buttonSettingsStop).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("keySettings", atStop.toJson()));
		screen.findViewById(R.id.buttonDone).performClick();

		// The phone is in a pocket: screen off, no call.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
		app.sendBroadcast(new Intent("com.norbetix.idid.public.action.started.drive"));
		idle();

		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Leaving now (sent by iDid)", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
		assertEquals("**21*5559999#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
		assertEquals("Reminder: Buy milk", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		Notification navigate = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
		assertEquals("Navigate to 1 Main St, Boulder", navigate.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(shadowOf(navigate.contentIntent).getSavedIntent().getDataString().startsWith("google.navigation:q=1"));

		app.sendBroadcast(new Intent("com.norbetix.idid.public.action.stopped.drive"));
		idle();
		assertEquals("##21#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
	}

	private void type(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextMessage)).setText(message);
		dialog.dismiss();
	}

	private void idle() {
		for (int i = 0; i < 3; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}
}
