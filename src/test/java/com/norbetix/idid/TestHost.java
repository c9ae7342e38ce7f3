package com.norbetix.idid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.speech.tts.TextToSpeech;

import com.android.providers.calendar.CalendarProvider2;
import com.android.providers.contacts.ContactsProvider2;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import network.NetworkStandIn;
import unnamed.CalendarManager;
import unnamed.IdidHelper;
import unnamed.SharingManager;

/**
 * The host's part, as a phone plays it, for the tests and the start example: the calendar and
 * contacts providers (with the phone's one calendar) and the network.
 */
public final class TestHost {

	public static final String ACCOUNT = "me@gmail.com";

	public static void start() {
		NetworkStandIn.install();
		Robolectric.setupContentProvider(CalendarProvider2.class, "com.android.calendar");
		Robolectric.setupContentProvider(ContactsProvider2.class, "com.android.contacts");
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.ACCOUNT_NAME, ACCOUNT);
		calendar.put(Calendars.ACCOUNT_TYPE, "com.google");
		calendar.put(Calendars.NAME, ACCOUNT);
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT);
		calendar.put(Calendars.OWNER_ACCOUNT, ACCOUNT);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Calendars.CONTENT_URI, calendar);
		// The phone's Google account that holds it. The phone has both before the app starts, so the
		// app's CalendarManager is made after them, as iDidApplication.onCreate makes it.
		Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
		Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		new CalendarManager(RuntimeEnvironment.getApplication());
	}

	/** The choice that first-run set-up leaves behind: the phone's calendar is the app's. */
	public static void calendarChosen() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("keyCalendarAccountType", "com.google")
				.putString("keyCalendarAccountName", ACCOUNT)
				.putString("keyCalendarName", ACCOUNT)
				.commit();
	}

	/**
	 * The app as first-run set-up leaves it (signed in to sharing when asked), background tasks run
	 * at once, and its service started as the app starts it.
	 */
	public static ServiceController<iDidService> serviceRunning(boolean signedIn) {
		start();
		calendarChosen();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (signedIn) {
			signedIn();
		}
		ServiceController<iDidService> service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** The phone at the place given by a GPS fix, and the running service's speech engine ready. */
	public static void readyAt(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Plays the phone's push link (Play services): each message that the push server (the network
	 * stand-in) holds for this phone's Firebase token starts the app's messaging service, as the
	 * phone delivers it, and is handled before this returns (background tasks must run at once:
	 * ShadowPausedAsyncTask.overrideExecutor(Runnable::run)).
	 */
	public static void deliverPushes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		Class<? extends Service> receiver = Class.forName(app.getPackageManager().resolveService(event, 0).serviceInfo.name).asSubclass(Service.class);
		JSONArray pushes = new JSONArray(IdidHelper.getString("https://fcm.googleapis.com/device/messages?token="
				+ FirebaseInstanceId.getInstance().getToken(), null));
		for (int i = 0; i < pushes.length(); i++) {
			Intent push = new Intent(event).putExtra("from", pushes.getJSONObject(i).getString("from"));
			JSONObject data = pushes.getJSONObject(i).getJSONObject("data");
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				push.putExtra(key, data.getString(key));
			}
			Service service = Robolectric.buildService(receiver, push).create().startCommand(0, i + 1).get();
			for (int wait = 0; wait < 500 && Shadows.shadowOf(service).getStopSelfId() != i + 1; wait++) {
				Thread.sleep(10);
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The sharing sign-in that first-run set-up ends with: the app exchanges the code that the
	 * sign-in page gave for a token at the sharing backend (the network stand-in).
	 */
	public static void signedIn() {
		SharingManager.getInstance().exchangeAuthCode("first-run", null);
		for (int i = 0; i < 200 && !SharingManager.getInstance().isLoggedIn(); i++) {
			LockSupport.parkNanos(10000000L);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
