package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.soldelor.wemo.localsdk.WeMoDevice;
import com.soldelor.wemo.localsdk.WeMoSDKContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import unnamed.Authorization;
import unnamed.Authorizations;
import unnamed.DeviceRegistry;
import unnamed.IdidHelper;
import unnamed.MakerSettings;
import unnamed.NoteDatabase;
import unnamed.SharingManager;
import unnamed.WinkController;

/**
 * Commands typed or spoken in the home screen's command bar, and voice-assistant commands that
 * arrive as push messages, each to its result and its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<iDidService> service;
	private String assistant;
	private final WeMoDevice hall = new WeMoDevice("uuid:Socket-1_0-HALL", "urn:Belkin:device:controllee:1", "Hall Light", "0");

	@Before
	public void setUp() throws Exception {
		// The home's Wi-Fi LAN has a WeMo hall light.
		((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		WeMoSDKContext.putDeviceOnLAN(hall);
		// As first-run set-up leaves it: signed in to sharing; then the app's service runs.
		service = TestHost.serviceRunning(true);
		// The phone is at Juniper Grill, and its speech engine is ready.
		TestHost.readyAt(40.01700, -105.27760);
	}

	@After
	public void tearDown() {
		service.destroy();
		idle();
	}

	@Test
	public void typedReminderBecomesANoteAtTheNamedPlace() {
		EventListPagerActivity home = type("remind me to buy coffee beans at juniper grill");

		NoteInfo note = note("buy coffee beans");
		assertEquals("pl-grill", note.getPlaceId());
		assertEquals("Juniper Grill", note.getPlaceName());
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(EditNotesActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(note.getId(), opened.getLongExtra("keyNoteId", -1));
	}

	@Test
	public void typedReminderWithADollarAmountIsSavedAndAnswered() {
		EventListPagerActivity home = type("remind me to pay $20 rent at juniper grill");

		NoteInfo note = note("pay $20 rent");
		assertEquals("pl-grill", note.getPlaceId());
		assertEquals(note.getId(), shadowOf(home).getNextStartedActivity().getLongExtra("keyNoteId", -1));
		assertFalse(executing());
	}

	@Test
	public void typedDeviceCommandSwitchesTheDeviceNamedAfterOn() {
		// WeMo turned on in Home automation.
		HomeAutomation.open();
		HomeAutomation.tick(HomeAutomation.WEMO);

		type("turn on the hall light");
		assertEquals("1", hall.getState());
	}

	@Test
	public void spokenReminderIsSavedAndConfirmedBySpeech() {
		// The phone has a speech recognition service.
		ComponentName recognition = new ComponentName("com.example.speech", "com.example.speech.Recognition");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognition);
		shadowOf(app.getPackageManager()).addIntentFilterForService(recognition, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		EventListPagerActivity home = Robolectric.buildActivity(EventListPagerActivity.class).setup().get();
		home.findViewById(R.id.buttonMute).performClick();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		Bundle heard = new Bundle();
		String words = "remind me to buy stamps when i get to cedar street pharmacy";
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
		heard.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.93f });
		shadowOf(recognizer).triggerOnResults(heard);
		idle();

		assertEquals("pl-pharmacy", note("buy stamps").getPlaceId());
		assertEquals(Arrays.asList(words, app.getString(R.string.saySelfPlaceReminderCreated).replace("nnn", "buy stamps")
				.replace("aaa", app.getString(R.string.sayAt)).replace("ppp", "Cedar Street Pharmacy")),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	@Test
	public void assistantAnswersWhereIAmAndSwitchesADeviceOnceGivenItsAuthorization() throws Exception {
		// Linked earlier: the Wink account, and the porch light secured by a phrase.
		assertTrue(WinkController.getInstance().requestToken("code-" + System.nanoTime()));
		MakerSettings.getInstance().addInterface("maker_wink");
		for (Authorization auth : Authorizations.getInstance().getDevices()) {
			if ("Porch Light".equals(auth.deviceName)) {
				auth.secured = true;
				auth.authPhrase = "blue cat";
				Authorizations.getInstance().save(auth);
			}
		}

		// The phone's push client hands the app its token, which the app registers with the backend.
		ServiceController<iDidFirebaseInstanceIdService> token = Robolectric.buildService(iDidFirebaseInstanceIdService.class).create().startCommand(0, 1);
		for (int i = 0; i < 500 && shadowOf(token.get()).getStopSelfId() != 1; i++) {
			Thread.sleep(10);
		}
		// The voice assistant's service, signed in to the sharing backend, relays the user's words.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		assistant = "Bearer " + new JSONObject(IdidHelper.postJsonForString("https://auth.example/token",
				"grant_type=authorization_code&code=assistant&client_id=x", headers)).getString("access_token");

		assertEquals(SharingManager.getInstance().getEmail() + app.getString(R.string.sayIsNear) + "Juniper Grill" + app.getString(R.string.sayAt)
				+ "230 Main Street, Alder Falls, CO 80302, USA" + app.getString(R.string.sayPeriod),
				ask("q-where", "command", "locate", "locate", "locate", "person", "me").getString("text"));

		JSONObject asked = ask("q-light", "command", "place_note", "task", "turn the porch light on");
		assertEquals(app.getString(R.string.sayProvideAuthorization), asked.getString("text"));
		assertTrue(asked.getBoolean("clarify"));
		assertEquals(app.getString(R.string.actionOff), light());

		JSONObject done = ask("q-auth", "command", "clarification", "auth_code", "blue cat");
		assertEquals("Porch Light" + app.getString(R.string.sayTurnedOn), done.getString("text"));
		assertEquals(app.getString(R.string.actionOn), light());
	}

	@Test
	public void reminderForLeavingHereIsTiedToTheCurrentPlace() {
		type("remind me to pick up the dry cleaning when i leave here");

		NoteInfo note = note("pick up the dry cleaning");
		assertEquals("pl-grill", note.getPlaceId());
		assertTrue(note.getRaiseOnLeave());
	}

	@Test
	public void commandsNamingAContactReachThatContact() {
		contact("Bob Stone", "bob@example.com", null);
		contact("Mary Ann Lee", "mary@example.com", "3035550177");

		type("tell bob to buy milk");
		assertEquals(Arrays.asList("bob@example.com"), new ArrayList<String>(note("buy milk").getSharedWith()));

		type("text mary ann running late");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("3035550177", sms.getDestinationAddress());
		assertEquals("Running late", sms.getText());
	}

	@Test
	public void myPlaceCommandNavigatesToThePlace() {
		EventListPagerActivity home = type("my place cedar street pharmacy");

		assertEquals("google.navigation:q=40.0188,-105.2733", shadowOf(home).getNextStartedActivity().getDataString());
		assertFalse(executing());
	}

	@Test
	public void unknownCommandIsAnsweredAsNotProcessedAndTheCommandTipShows() {
		type("sing me a song");

		assertEquals(app.getString(R.string.sayCommandNotProcessed), ShadowToast.getTextOfLatestToast());
		assertFalse(executing());
		assertEquals(app.getString(R.string.titleTipCommands), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	/** Whether "Executing command…" is still up. */
	private static boolean executing() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	private EventListPagerActivity type(String command) {
		EventListPagerActivity home = Robolectric.buildActivity(EventListPagerActivity.class).setup().get();
		((EditText) home.findViewById(R.id.editTextCommand)).setText(command);
		home.findViewById(R.id.buttonSearch).performClick();
		idle();
		return home;
	}

	private void contact(String name, String email, String mobile) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(app.getContentResolver().insert(Contacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(Data.CONTACT_ID, id);
		values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		values.put(Email.ADDRESS, email);
		app.getContentResolver().insert(Data.CONTENT_URI, values);
		if (mobile != null) {
			values = new ContentValues();
			values.put(Data.CONTACT_ID, id);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, mobile);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			app.getContentResolver().insert(Data.CONTENT_URI, values);
		}
	}

	/**
	 * Sends a voice-assistant command to this phone's account through the sharing backend, lets
	 * the phone take it in, and returns the answer that the backend keeps for its question.
	 */
	private JSONObject ask(String questionId, String... fields) throws Exception {
		JSONObject data = new JSONObject().put("question_id", questionId);
		for (int i = 0; i < fields.length; i += 2) {
			data.put(fields[i], fields[i + 1]);
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", assistant);
		headers.put("Content-Type", "application/json");
		IdidHelper.postJsonForString("https://auth.example/messages",
				new JSONObject().put("to", new JSONArray().put(SharingManager.getInstance().getEmail())).put("data", data).toString(), headers);
		TestHost.deliverPushes();
		return new JSONObject(IdidHelper.getString("https://auth.example/answers?question_id=" + questionId, null));
	}

	private static String light() {
		for (iDidDevice device : DeviceRegistry.getInstance().refreshDevices()) {
			if ("Porch Light".equals(device.name)) {
				return device.state;
			}
		}
		throw new AssertionError("no porch light");
	}

	private static NoteInfo note(String text) {
		for (NoteInfo note : NoteDatabase.getInstance().getNotesSortedBy(null)) {
			if (text.equals(note.getText())) {
				return note;
			}
		}
		throw new AssertionError("no note " + text);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
