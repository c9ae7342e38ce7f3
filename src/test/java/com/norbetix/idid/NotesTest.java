package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.IdidHelper;
import unnamed.NoteDatabase;
import unnamed.PlaceFinder;
import unnamed.SharingManager;

/**
 * Smart notes and place notes: made on their screens, kept in NoteDatabase, listed, deleted, and
 * shown and read out on arriving at their place.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<iDidService> service;

	@Before
	public void setUp() throws Exception {
		// As first-run set-up leaves it: signed in to sharing; then the app's service runs.
		service = TestHost.serviceRunning(true);
		// The phone is in town, near the coffee roasters, and its speech engine is ready.
		TestHost.readyAt(40.01620, -105.27910);
	}

	@After
	public void tearDown() {
		service.destroy();
		idle();
	}

	@Test
	public void smartNoteMadeFromTheNotesListIsSavedListedAndDeleted() {
		ListNotesActivity list = Robolectric.buildActivity(ListNotesActivity.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.item_add_smart_notes));
		SmartNotesActivity smart = Robolectric.buildActivity(SmartNotesActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((EditText) smart.findViewById(R.id.editTextNotes)).setText("coffee");
		smart.findViewById(R.id.buttonApply).performClick();
		idle();
		// The places near by that match the words give the place types to watch for.
		assertEquals(Arrays.asList("cafe", "store"), checkedTypes(smart));
		smart.findViewById(R.id.buttonDone).performClick();
		idle();

		NoteInfo note = note("coffee");
		assertTrue(note.isSmartNote());
		assertEquals(Arrays.asList("cafe", "store"), new ArrayList<String>(note.getPlaceTypes()));
		assertEquals(SharingManager.getInstance().getEmail(), note.getFrom());

		list = Robolectric.buildActivity(ListNotesActivity.class).setup().get();
		idle();
		ViewGroup row = row(list, "Coffee...");
		row.findViewById(R.id.buttonDelete).performClick();
		assertNull(NoteDatabase.getInstance().getNoteById(note.getId()));
		assertFalse(rowTexts(list).contains("Coffee..."));
	}

	@Test
	public void placeNoteIsShownAndReadOutOnArrivingAtItsPlace() {
		IdidHelper.editPlaceNote(app, PlaceFinder.findPlaceById("pl-library"));
		EditNotesActivity edit = Robolectric.buildActivity(EditNotesActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		idle();
		((EditText) edit.findViewById(R.id.editTextNotes)).setText("return the atlas");
		edit.findViewById(R.id.buttonDone).performClick();
		idle();
		NoteInfo note = note("return the atlas");
		assertEquals("pl-library", note.getPlaceId());
		assertEquals("Alder Falls Public Library", note.getPlaceName());

		// Arriving there, as the trip recorder broadcasts it.
		app.sendBroadcast(new Intent("com.norbetix.idid.public.action.entered.place").putExtra("keyLatitude", 40.01350)
				.putExtra("keyLongitude", -105.28220).putExtra("keyPlaceName", "Alder Falls Public Library").putExtra("keyPlaceId", "pl-library"));
		idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(996);
		assertNotNull("shown on a channel", notifications.getNotificationChannel(shown.getChannelId()));
		assertTrue(Arrays.asList(shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).toString().contains("return the atlas"));
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("return the atlas"));
		ListNotesActivity list = Robolectric.buildActivity(ListNotesActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
		idle();
		assertTrue(rowTexts(list).contains("Return the atlas..."));
	}

	@Test
	public void placeNoteIsSharedWithAFriendAndTheFriendsNoteArrives() throws Exception {
		// The friend's phone, signed in to the sharing backend too.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		JSONObject friend = new JSONObject(IdidHelper.postJsonForString("https://auth.example/token",
				"grant_type=authorization_code&code=friend-phone&client_id=x", headers));
		headers.put("Authorization", "Bearer " + friend.getString("access_token"));
		headers.put("Content-Type", "application/json");

		IdidHelper.editPlaceNote(app, PlaceFinder.findPlaceById("pl-gym"));
		EditNotesActivity edit = Robolectric.buildActivity(EditNotesActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		idle();
		((EditText) edit.findViewById(R.id.editTextNotes)).setText("bring the towel");
		edit.findViewById(R.id.buttonShare).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(1100, picker.requestCode);
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("keySelectedEmails", new ArrayList<String>(Arrays.asList(friend.getString("email")))));
		edit.findViewById(R.id.buttonDone).performClick();
		idle();
		JSONObject got = new JSONArray(IdidHelper.getString("https://auth.example/messages", headers)).getJSONObject(0);
		assertEquals("place_note", got.getString("type"));
		assertEquals("bring the towel", NoteInfo.fromJson(got.getString("note")).getText());

		// The friend's note for the same place; the notes list fetches it when it opens.
		NoteInfo theirs = new NoteInfo();
		theirs.setText("the pool is closed");
		theirs.setPlaceId("pl-gym");
		theirs.setLocation(40.02150, -105.26050);
		JSONObject message = new JSONObject().put("to", new JSONArray().put(SharingManager.getInstance().getEmail()))
				.put("data", new JSONObject().put("type", "place_note").put("note", theirs.toJson()));
		IdidHelper.postJsonForString("https://auth.example/messages", message.toString(), headers);
		// Pushed when the phone is registered for pushes, otherwise fetched when the notes list opens.
		TestHost.deliverPushes();
		Robolectric.buildActivity(ListNotesActivity.class).setup();
		idle();

		NoteInfo received = note("the pool is closed");
		assertEquals(friend.getString("email"), received.getFrom());
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(996);
		assertEquals(received.getId(), shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("keyNoteId", -1));
	}

	private static List<String> checkedTypes(Activity smart) {
		List<String> types = new ArrayList<String>();
		ViewGroup grid = smart.findViewById(R.id.layoutPlaceTypes);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((CheckBox) grid.getChildAt(i)).isChecked()) {
				types.add((String) grid.getChildAt(i).getTag());
			}
		}
		return types;
	}

	private static ViewGroup row(Activity list, String name) {
		ViewGroup rows = list.findViewById(R.id.layoutNotesList);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.textNoteName)).getText().toString())) {
				return (ViewGroup) rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name + " in " + rowTexts(list));
	}

	private static List<String> rowTexts(Activity list) {
		List<String> names = new ArrayList<String>();
		ViewGroup rows = list.findViewById(R.id.layoutNotesList);
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.textNoteName)).getText().toString());
		}
		return names;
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
