package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.AlertActionsDatabase;
import unnamed.IdidHelper;
import unnamed.PlaceDatabase;
import unnamed.SharingManager;
import unnamed.TrackRefresher;
import unnamed.Venue;

@RunWith(RobolectricTestRunner.class)
public class AlertActionsManagerTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private WifiManager wifi;
	private ServiceController<iDidService> service;

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		TestHost.calendarChosen();
		TestHost.signedIn();
		// The phone's speech engine speaks the default language; its sound player plays the alert sound.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.failure)),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app keeps its databases in statics: each test opens them afresh in its own app.
		new PlaceDatabase();
		new AlertActionsDatabase();
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(1);
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
	}

	@After
	public void tearDown() {
		service.destroy();
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void anAlertMadeForAPlaceFiresWhenThePhoneComesNear() {
		Venue gym = new Venue();
		gym.id = "pl-gym";
		gym.name = "Summit Fitness";
		gym.location = at(40.02150, -105.26050);
		gym.lastVisitTime = System.currentTimeMillis() - 86400000L;
		PlaceDatabase.getInstance().savePlace(gym);
		phoneAt(40.10, -105.40);

		// From the place's Alert button: a note, and Wi-Fi on, within the 2 miles the screen offers.
		IdidHelper.openAlertActions(-1L, gym, null);
		Activity screen = Robolectric.buildActivity(AlertActionsActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		screen.findViewById(R.id.buttonNotes).performClick();
		Dialog message = ShadowDialog.getLatestDialog();
		((EditText) message.findViewById(R.id.editTextMessage)).setText("Bring the towel");
		message.dismiss();
		idle(0);
		screen.findViewById(R.id.buttonSettings).performClick();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		((ViewGroup) settings.findViewById(R.id.layoutNetworkSettings)).getChildAt(0).findViewById(R.id.radioOn).performClick();
		settings.findViewById(R.id.buttonDone).performClick();
		shadowOf(screen).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals("2", ((TextView) screen.findViewById(R.id.buttonDistance)).getText().toString());
		screen.findViewById(R.id.buttonDone).performClick();
		idle(0);

		// The alerts list shows it and opens it again as saved.
		Activity automation = Robolectric.buildActivity(AutomationActivity.class).setup().get();
		automation.findViewById(R.id.buttonProximityAlerts).performClick();
		Activity list = Robolectric.buildActivity(ListAlertsActivity.class, shadowOf(automation).getNextStartedActivity()).setup().get();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.layoutAlerts);
		assertEquals(1, rows.getChildCount());
		assertEquals("Summit Fitness", ((TextView) rows.getChildAt(0).findViewById(R.id.textPlaceName)).getText().toString());
		rows.getChildAt(0).performClick();
		Activity saved = Robolectric.buildActivity(AlertActionsActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		assertEquals("+WiFi;", ((TextView) saved.findViewById(R.id.textSettings)).getText().toString());

		// Far away nothing happens; 1.3 km from the gym the alert fires, once.
		TrackRefresher.getInstance().refresh(true);
		assertFalse(wifi.isWifiEnabled());
		phoneAt(40.0300, -105.2700);
		TrackRefresher.getInstance().refresh(true);
		idle(5);
		TrackRefresher.getInstance().refresh(true);
		idle(5);

		String reminder = app.getString(R.string.textReminder) + "Bring the towel";
		assertTrue(wifi.isWifiEnabled());
		int shown = 0;
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			shown += reminder.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) ? 1 : 0;
		}
		assertEquals(1, shown);
		assertEquals(reminder, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void aFriendAlertPutsThePhoneSettingsBackWhenTheFriendMovesAway() {
		phoneAt(40.0165, -105.2790);
		AlertActions alert = AlertActionsManager.getInstance().createAlertActions();
		alert.query = "ann@example.com";
		alert.setDistance(500);
		alert.actions.settings.wifiEnabled = true;
		AlertActionsManager.getInstance().saveAlertActions(alert);
		idle(0);

		friendAt(40.0170, -105.2776);
		assertTrue(wifi.isWifiEnabled());
		friendAt(40.0300, -105.2700);
		assertFalse(wifi.isWifiEnabled());
	}

	/** Ann's phone shares her location: the sharing backend pushes it to this phone. */
	private static void friendAt(double latitude, double longitude) {
		FriendInfo ann = new FriendInfo();
		ann.setEmail("ann@example.com");
		ann.setLocation(at(latitude, longitude));
		Map<String, String> push = new HashMap<String, String>();
		push.put("type", "location");
		push.put("friend", ann.toJson());
		SharingManager.getInstance().processMessages(push);
		idle(0);
	}

	private void phoneAt(double latitude, double longitude) {
		Location fix = at(latitude, longitude);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(0);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
