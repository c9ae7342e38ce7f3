package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import unnamed.IdidHelper;
import unnamed.PlaceDatabase;
import unnamed.PlotList;
import unnamed.TrackRecorder;
import unnamed.Venue;

@RunWith(RobolectricTestRunner.class)
public class PlaceActionManagerTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.serviceRunning(false);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void actionsSetForAPlaceRunOnArrivingAndLeavingIt() {
		Uri ann = contact("Ann Lee", "3035550123");
		Venue gym = new Venue();
		gym.id = "pl-gym";
		gym.name = "Summit Fitness";
		gym.location = at(40.02150, -105.26050, 0);
		gym.lastVisitTime = System.currentTimeMillis() - 86400000L;
		PlaceDatabase.getInstance().savePlace(gym);

		// The place's actions: arriving turns Wi-Fi and Bluetooth on and the ringer silent, texts
		// Ann and shows a note; leaving turns Wi-Fi and Bluetooth off and the ringer up again.
		IdidHelper.openPlaceActions(app, gym.id, gym.address, gym.location);
		Activity screen = Robolectric.buildActivity(PlaceActionActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		screen.findViewById(R.id.buttonSettingsArrive).performClick();
		settings(screen, true, -1);
		screen.findViewById(R.id.buttonSettingsLeave).performClick();
		settings(screen, false, 5);
		screen.findViewById(R.id.buttonTextArrive).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(ann));
		message("At the gym");
		screen.findViewById(R.id.buttonNotesArrive).performClick();
		message("Water bottle");
		assertEquals("+WiFi;+Bluetooth;+Silent;", ((TextView) screen.findViewById(R.id.textSettingsArrive)).getText().toString());
		screen.findViewById(R.id.buttonDone).performClick();
		assertTrue(screen.isFinishing());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		long now = System.currentTimeMillis();
		TrackRecorder.getInstance().startHoverTrack(new PlotList(Arrays.asList(
				new Plot(at(40.02152, -105.26052, now - 600000)), new Plot(at(40.02151, -105.26049, now)))));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("At the gym " + app.getString(R.string.textAppTextSignature),
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("3035550123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(wifi.isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean noted = false;
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			noted |= (app.getString(R.string.textReminder) + "Water bottle").equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		assertTrue(noted);

		// On to the next visit, a kilometre away
		TrackRecorder.getInstance().startHoverTrack(new PlotList(Arrays.asList(
				new Plot(at(40.03, -105.26, now + 600000)), new Plot(at(40.03, -105.26, now + 1200000)))));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(wifi.isWifiEnabled());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	private Uri contact(String name, String mobile) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		Uri uri = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
		ContentValues phone = new ContentValues();
		phone.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
		phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		phone.put("data1", mobile);
		phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
		return uri;
	}

	private static void message(String text) {
		Dialog message = ShadowDialog.getLatestDialog();
		((EditText) message.findViewById(R.id.editTextMessage)).setText(text);
		message.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** SettingsActivity as the screen opened it: Wi-Fi, Bluetooth and silent on or off, a ringer level. */
	private static void settings(Activity screen, boolean on, int ringer) {
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		int radio = on ? R.id.radioOn : R.id.radioOff;
		ViewGroup network = (ViewGroup) settings.findViewById(R.id.layoutNetworkSettings);
		((RadioButton) network.getChildAt(0).findViewById(radio)).performClick();
		((RadioButton) network.getChildAt(1).findViewById(radio)).performClick();
		if (on) {
			ViewGroup sound = (ViewGroup) settings.findViewById(R.id.layoutSoundSettings);
			((RadioButton) sound.getChildAt(0).findViewById(R.id.radioOn)).performClick();
		}
		if (ringer > 0) {
			((SeekBar) settings.findViewById(R.id.seekBarRingerVolume)).setProgress(ringer);
		}
		settings.findViewById(R.id.buttonDone).performClick();
		shadowOf(screen).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
	}

	private static Location at(double latitude, double longitude, long time) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}
}
