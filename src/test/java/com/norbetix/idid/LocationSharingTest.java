package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import net.openid.appauth.RedirectUriReceiverActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.FriendLookup;
import unnamed.IdidHelper;
import unnamed.SharingManager;
import unnamed.SharingManager2;
import unnamed.TrackRecorder;

/**
 * Sharing my location with friends, who I share with, and friends' locations: each job from the
 * screen or broadcast that starts it to what the friends' phones (played here through the sharing
 * backend of the network stand-in) get and what the phone shows and says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.norbetix.idid", "unnamed" })
public class LocationSharingTest {

	private Application app;
	private SharedPreferences prefs;
	private ServiceController<iDidService> service;

	@Before
	public void setUp() {
		// The app's clock is the test's (instrumented packages), starting now.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowAlarmManager.setAutoSchedule(true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestHost.start();
		TestHost.calendarChosen();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		shadowOf(Looper.getMainLooper()).idle();
		if (service != null) {
			service.destroy();
		}
		for (Class<?> singleton : Arrays.asList(SharingManager.class, SharingManager2.class, FriendLookup.class, TrackRecorder.class)) {
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void signingInFromThePreLoginScreenKeepsTheTokenRegistersForPushAndStartsTheService() throws Exception {
		// Firebase hands the app its push token before anyone signs in.
		pushTokenRefreshed();
		ActivityController<D2DPreLoginActivity> preLogin = Robolectric.buildActivity(D2DPreLoginActivity.class).setup();
		preLogin.get().findViewById(R.id.buttonGoogle).performClick();
		Uri page = shadowOf(preLogin.get()).getNextStartedActivity().getData();
		preLogin.pause().stop();
		// The browser shows the backend's sign-in page, which sends it back to the app with a code.
		Uri back = Uri.parse(page.getQueryParameter("redirect_uri")).buildUpon().appendQueryParameter("code", "me-" + System.nanoTime())
				.appendQueryParameter("state", page.getQueryParameter("state")).build();
		Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup();
		D2DLoggedInActivity loggedIn = Robolectric.buildActivity(D2DLoggedInActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog told = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.textHelpToShare), shadowOf(told).getMessage().toString());
		told.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(loggedIn).getResultCode());
		assertTrue(loggedIn.isFinishing());
		assertEquals(iDidService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.toastServiceHasStarted) + TestHost.ACCOUNT, ShadowToast.getTextOfLatestToast());
		String me = SharingManager.getInstance().getEmail();
		assertEquals(me, new JSONObject(prefs.getString("keyD2DAccessToken", null)).getString("email"));
		assertTrue(prefs.getBoolean("keySharingContext", false));
		preLogin.start().resume();
		assertEquals(Activity.RESULT_OK, shadowOf(preLogin.get()).getResultCode());
		assertTrue(preLogin.get().isFinishing());
		// Registered for push: what a friend sends me now is pushed to this phone, not kept back.
		send(friendAccount("ann"), me, new JSONObject().put("type", "location"));
		assertEquals(1, new JSONArray(IdidHelper.getString("https://fcm.googleapis.com/device/messages?token="
				+ FirebaseInstanceId.getInstance().getToken(), null)).length());
	}

	@Test
	public void sharingForAPeriodWithFriendsPickedFromContactsSendsMyLocationUntilAllSharingStops() throws Exception {
		JSONObject ann = friendAccount("ann");
		JSONObject bob = friendAccount("bob");
		contact("Ann Lee", ann.getString("email"));
		contact("Bob Day", bob.getString("email"));
		String me = signIn();
		startService();

		// Ann is picked on the e-mail picker (rows by name: Ann, then Bob).
		MultiEmailSelectorActivity picker = Robolectric.buildActivity(MultiEmailSelectorActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		row(picker.findViewById(R.id.listEmails), 0).findViewById(R.id.checkBoxEmail).performClick();
		picker.findViewById(R.id.buttonDone).performClick();
		ArrayList<String> picked = shadowOf(picker).getResultIntent().getStringArrayListExtra("keySelectedEmails");
		app.sendBroadcast(new Intent("1.com.norbetix.idid.action.share.for.period").putStringArrayListExtra("keyTripConsumers", picked));
		shadowOf(Looper.getMainLooper()).idle();

		// I stay at the grill: the fixes become a visit, and the visit's place goes to Ann alone.
		fix(40.01700, -105.27760);
		waitMinutes(4);
		JSONArray annGot = inbox(ann);
		assertEquals(1, annGot.length());
		FriendInfo where = FriendInfo.fromJson(annGot.getJSONObject(0).getString("friend"));
		assertEquals(me, where.getEmail());
		assertEquals(new JSONObject(prefs.getString("keyD2DAccessToken", null)).getString("name"), where.getDisplayName());
		assertEquals(40.01700, where.getLatitude(), 1e-6);
		assertEquals(-105.27760, where.getLongitude(), 1e-6);
		assertEquals(0, inbox(bob).length());

		// After all sharing stops, moving on sends nothing.
		app.sendBroadcast(new Intent("7.com.norbetix.idid.action.stop.all.sharing"));
		shadowOf(Looper.getMainLooper()).idle();
		fix(40.02150, -105.26050);
		waitMinutes(4);
		assertEquals(0, inbox(ann).length());
	}

	@Test
	public void theSharingListShowsWhoGetsMyLocationAndStopsSharingWithOne() throws Exception {
		contact("Ann Lee", "ann@example.com");
		signIn();
		startService();
		app.sendBroadcast(new Intent("B.com.norbetix.idid.action.share.always")
				.putStringArrayListExtra("keyTripConsumers", new ArrayList<String>(Arrays.asList("ann@example.com", "bob@example.com"))));
		shadowOf(Looper.getMainLooper()).idle();

		ListCurrentlySharingActivity list = Robolectric.buildActivity(ListCurrentlySharingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = list.findViewById(R.id.listSharing);
		assertEquals("Ann Lee", ((TextView) row(rows, 0).findViewById(R.id.textFriendName)).getText().toString());
		assertEquals("bob@example.com", ((TextView) row(rows, 1).findViewById(R.id.textFriendName)).getText().toString());
		row(rows, 0).findViewById(R.id.buttonDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(Collections.singletonList("bob@example.com"), new ArrayList<String>(SharingManager2.getInstance().getConsumers()));
		assertEquals(Collections.singleton("bob@example.com"), prefs.getStringSet("keyAlwaysConsumers", null));
		assertEquals(app.getString(R.string.labelStoppedSharingWith) + "ann@example.com", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFriendsLocationArrivesByPushAndAskingWhereTheFriendIsIsAnsweredAloud() throws Exception {
		JSONObject ann = friendAccount("ann");
		String annEmail = ann.getString("email");
		contact("Ann Lee", annEmail);
		String me = signIn();
		startService();
		// The phone's speech engine is up and speaks its language.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Firebase hands the app its push token after the sign-in.
		pushTokenRefreshed();

		// Ann's phone shares her location at the gym with me; it comes to this phone by push.
		FriendInfo atGym = new FriendInfo();
		atGym.setEmail(annEmail);
		atGym.setDisplayName(ann.getString("name"));
		atGym.setLatitude(40.02150);
		atGym.setLongitude(-105.26050);
		send(ann, me, new JSONObject().put("type", "location").put("friend", atGym.toJson()));
		TestHost.deliverPushes();
		assertEquals(40.02150, FriendLookup.getInstance().getFriendLocation(annEmail).getLatitude(), 1e-6);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "32.com.norbetix.idid.action.friends.updated".equals(i.getAction())));

		// "Where is Ann?" asked aloud on the home screen: the answer is spoken and Ann shows on the map.
		ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		EventListPagerActivity home = Robolectric.buildActivity(EventListPagerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		home.findViewById(R.id.buttonMute).performClick();
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Collections.singletonList("where is ann")));
		heard.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.95f });
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("Friend is near Summit Fitness at 45 Quarry Lane, Alder Falls, CO 80302, USA. ",
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		Intent map = shadowOf(home).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(40.02150, FriendInfo.fromJson(map.getStringExtra("keyFriend")).getLatitude(), 1e-6);
	}

	@Test
	public void aFriendPickedForAnAlertWhoSharesNothingYetIsInvitedByEmail() throws Exception {
		contact("Ann Lee", "ann@example.com");
		signIn();
		AlertActionsActivity alert = Robolectric.buildActivity(AlertActionsActivity.class,
				new Intent(app, AlertActionsActivity.class).putExtra("keyAlertActionId", -1L)).setup().get();
		alert.findViewById(R.id.buttonSelectFriend).performClick();
		Intent pick = shadowOf(alert).getNextStartedActivity();
		// One tick on the picker picks Ann and closes it.
		MultiEmailSelectorActivity picker = Robolectric.buildActivity(MultiEmailSelectorActivity.class, pick).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		row(picker.findViewById(R.id.listEmails), 0).findViewById(R.id.checkBoxEmail).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(alert).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		AlertDialog invite = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialogInviteFriend), shadowOf(invite).getMessage().toString());
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(alert).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("ann@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
	}

	@Test
	public void theContactPickerHandsBackWhoIsTickedAndWhoWasUnticked() {
		long ann = contact("Ann Lee", "ann@example.com", "(303) 555-0101");
		long bob = contact("Bob Day", "bob@example.com", "(303) 555-0102");
		contact("Cy Noe", "cy@example.com");
		// As the sleep screen opens it, with Bob already picked.
		MultiContactSelectorActivity picker = Robolectric.buildActivity(MultiContactSelectorActivity.class, new Intent()
				.putExtra("keySelectorIntro", "Wake me when they call")
				.putStringArrayListExtra("keySelectedContacts", new ArrayList<String>(Arrays.asList(String.valueOf(bob))))).setup().get();
		ListView rows = picker.findViewById(R.id.listContacts);
		assertEquals(2, rows.getAdapter().getCount());
		CheckBox annBox = row(rows, 0).findViewById(R.id.checkBoxContactName);
		CheckBox bobBox = row(rows, 1).findViewById(R.id.checkBoxContactName);
		assertEquals("Ann Lee", annBox.getText().toString());
		assertTrue(bobBox.isChecked());
		annBox.performClick();
		// Ann is unticked and ticked again: she stays picked.
		annBox.performClick();
		annBox.performClick();
		bobBox.performClick();
		picker.onBackPressed();

		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Arrays.asList(String.valueOf(ann)), result.getStringArrayListExtra("keySelectedContacts"));
		assertEquals(Arrays.asList(String.valueOf(bob)), result.getStringArrayListExtra("keyUnselectedContacts"));
	}

	// The phone's push token comes from Firebase; the app stores it and hands it to the backend.
	private void pushTokenRefreshed() throws InterruptedException {
		iDidFirebaseInstanceIdService refreshed = Robolectric.buildService(iDidFirebaseInstanceIdService.class).create().startCommand(0, 1).get();
		for (int i = 0; i < 500 && shadowOf(refreshed).getStopSelfId() != 1; i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Signed in to the sharing backend with an account of its own, as after the sign-in page.
	private String signIn() {
		SharingManager.getInstance().exchangeAuthCode("me-" + System.nanoTime(), null);
		shadowOf(Looper.getMainLooper()).idle();
		prefs.edit().putBoolean("keySharingContext", true).commit();
		return SharingManager.getInstance().getEmail();
	}

	private void startService() {
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A contact in the phone's address book with an e-mail address and, if given, a phone number.
	private long contact(String name, String email, String... phone) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(app.getContentResolver().insert(Contacts.CONTENT_URI, values));
		for (String[] data : new String[][] { { Email.CONTENT_ITEM_TYPE, email }, { Phone.CONTENT_ITEM_TYPE, phone.length > 0 ? phone[0] : null } }) {
			if (data[1] != null) {
				values = new ContentValues();
				values.put(Data.CONTACT_ID, id);
				values.put(Data.MIMETYPE, data[0]);
				values.put(Data.DATA1, data[1]);
				app.getContentResolver().insert(Data.CONTENT_URI, values);
			}
		}
		return id;
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(ShadowSystem.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitMinutes(int minutes) {
		for (int i = 0; i < minutes * 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		}
	}

	private static View row(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}

	// A friend's own phone: its account at the sharing backend (the token answer).
	private static JSONObject friendAccount(String name) throws Exception {
		return new JSONObject(IdidHelper.postJsonForString("https://auth.example/token", "grant_type=authorization_code&code=" + name + System.nanoTime(),
				Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded")));
	}

	// The friend's phone sends a message to the user through the backend.
	private static void send(JSONObject friend, String to, JSONObject data) throws Exception {
		IdidHelper.postJsonForString("https://auth.example/messages", new JSONObject().put("to", new JSONArray().put(to)).put("data", data).toString(),
				Collections.singletonMap("Authorization", "Bearer " + friend.getString("access_token")));
	}

	// What waits at the backend for the friend's phone.
	private static JSONArray inbox(JSONObject friend) throws Exception {
		return new JSONArray(IdidHelper.getString("https://auth.example/messages", Collections.singletonMap("Authorization", "Bearer " + friend.getString("access_token"))));
	}
}
