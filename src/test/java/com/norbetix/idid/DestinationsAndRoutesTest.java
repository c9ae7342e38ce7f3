package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.IdidHelper;
import unnamed.LocationTriggerList;
import unnamed.PlaceDatabase;
import unnamed.PlotList;
import unnamed.SpeechAlerter;
import unnamed.TrackRecorder;
import unnamed.TrackRefresher;
import unnamed.TransitionDatabase;
import unnamed.TransitionAction;
import unnamed.TransitionRule;
import unnamed.TransitionRuleStore;
import unnamed.TriggerData;
import unnamed.Venue;

/**
 * Where next: predicted destinations with their travel times, the traffic check and its alerts, and
 * actions on a learned route. The running service gets the phone's fixes; the app's classes are
 * instrumented so that their clock is the one the test moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.norbetix.idid", "unnamed"})
public class DestinationsAndRoutesTest {

	static final double[] HOME = {40.00600, -105.27400};
	static final double[] WORK = {40.11600, -105.27400};

	private Context app;
	private TextToSpeech tts;
	private ServiceController<iDidService> service;

	@After
	public void stop() {
		service.destroy();
	}

	/**
	 * The phone at the given time of today or of a day before, with the service started. (The
	 * app's calendar ranges end at the phone's real time, so the test's clock is not ahead of it.)
	 */
	private void start(int daysAgo, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
		// a new process: Robolectric keeps the app's process-wide objects from test to test
		for (Class<?> c : new Class<?>[] {TrackRecorder.class, PlotStream.class, TrackRefresher.class, SpeechAlerter.class,
				LocationTriggerList.class, PredictionsManager.class, TransitionsManager.class, SleepReporter.class,
				SleepActionManager.class, PlaceActionManager.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		new PlaceDatabase();
		new TransitionDatabase();
		new TransitionRuleStore();
		ShadowAlarmManager.setAutoSchedule(true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		TestHost.start();
		TestHost.calendarChosen();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(1);
		saved("pl-home", "47 Aspen Court", "Home", HOME, 1717848000000L);
		// Work Co, visited on a Saturday and on a Monday
		Venue work = saved("pl-work", "Work Co", null, WORK, 1717848000000L);
		work.lastVisitTime = 1718020800000L;
		PlaceDatabase.getInstance().savePlace(work);
	}

	private static Venue saved(String id, String name, String userName, double[] at, long visited) {
		Venue place = new Venue();
		place.id = id;
		place.name = name;
		place.userName = userName;
		place.location = location(at[0], at[1], 0);
		place.lastVisitTime = visited;
		PlaceDatabase.getInstance().savePlace(place);
		return place;
	}

	private static Location location(double lat, double lng, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(time);
		return location;
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A GPS fix here and now, as the phone's location manager delivers it. */
	private void fix(double lat, double lng) {
		Location location = location(lat, lng, ShadowSystem.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(0);
	}

	private void stay(double[] at, int minutes) {
		fix(at[0], at[1]);
		idle(minutes * 60);
	}

	/** On the road, a fix every 15 seconds. */
	private void drive(double[] from, double[] to, int fixes) {
		for (int i = 1; i <= fixes; i++) {
			fix(from[0] + i * (to[0] - from[0]) / fixes, from[1] + i * (to[1] - from[1]) / fixes);
			idle(15);
		}
	}

	private static List<String> texts(View view, List<String> texts) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), texts);
		}
		return texts;
	}

	private String spoken() {
		return String.join("|", shadowOf(tts).getSpokenTextList());
	}

	/** The screen the app started last, opened as Android would open it. */
	@SuppressWarnings("unchecked")
	private Activity opened(Context from) throws Exception {
		Intent started = from instanceof Activity ? shadowOf((Activity) from).getNextStartedActivity()
				: shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
		idle(0);
		return activity;
	}

	@Test
	public void predictedDestinationShowsItsTravelTimeAndDrivingElsewhereUnlearnsIt() throws Exception {
		start(1, 7, 31);
		learn(8);
		// and a favourite route from home, to the gym
		TransitionRule gym = new TransitionRule();
		gym.start = location(HOME[0], HOME[1], 0);
		gym.end = saved("pl-gym", "Mesa Gym", null, new double[] {40.02150, -105.26050}, 0).location;
		gym.action = new TransitionAction();
		gym.action.name = "pl-home";
		gym.action.description = "pl-gym";
		gym.action.repeating = true;
		TransitionRuleStore.getInstance().saveAsync(gym);
		stay(HOME, 10);

		IdidHelper.openDestinations(app);
		Activity destinations = opened(app);
		List<String> shown = texts(destinations.getWindow().getDecorView(), new ArrayList<String>());
		// the routes the network gives: 12.2 km, 18 min, 23 min in traffic; 2.1 km, 3 min, 4 min
		assertTrue(shown.toString(), shown.containsAll(List.of("Work Co", "23 mins", "Mesa Gym", "4 mins")));

		// scrolled away and back, the open row is drawn into the other row's view, and that one into the open row's
		ListView list = (ListView) destinations.findViewById(R.id.listPlaces);
		View open = list.getChildAt(0), closed = list.getChildAt(1);
		int actions = ((ViewGroup) open.findViewById(R.id.layoutActions)).getChildCount();
		list.getAdapter().getView(1, open, list);
		list.getAdapter().getView(0, closed, list);
		assertEquals(View.VISIBLE, open.findViewById(R.id.imageExpand).getVisibility());
		assertEquals(View.GONE, closed.findViewById(R.id.imageExpand).getVisibility());
		assertEquals(actions, ((ViewGroup) closed.findViewById(R.id.layoutActions)).getChildCount());

		// driving the other way: the traffic ahead is told, then the prediction given up
		drive(HOME, new double[] {39.90000, -105.27400}, 60);
		assertTrue(spoken(), spoken().matches("(?s).*There is moderate traffic\\. \\d+ mins to Work Co now, normally \\d+ mins\\..*"));
		assertTrue(spoken(), spoken().contains("Prediction removed: Work Co"));
		assertEquals(0, TransitionDatabase.getInstance().getTransitionCount());
	}

	@Test
	public void leavingTheScreenWhileNothingIsFoundShowsNoDialogOnIt() throws Exception {
		start(1, 7, 31);
		stay(HOME, 10);
		List<Runnable> fetches = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		Robolectric.buildActivity(DestinationsActivity.class).setup().pause().stop().destroy();
		for (Runnable fetch : new ArrayList<Runnable>(fetches)) {
			fetch.run();
		}
		idle(0);
		assertNotEquals(app.getString(R.string.errorNoDestinations), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void morningCheckAlertsOfTrafficAnHourBeforeTheUsualDrive() throws Exception {
		start(0, 1, 0);
		learn(14);
		// yesterday's drive to work, from 14:00 to 14:10; home since
		long yesterday = ShadowSystem.currentTimeMillis() - 11 * 3600000L;
		List<Plot> plots = new ArrayList<Plot>();
		for (int i = 0; i <= 10; i++) {
			plots.add(new Plot(location(HOME[0] + i * (WORK[0] - HOME[0]) / 10, HOME[1], yesterday + i * 60000L)));
		}
		TrackRecorder.getInstance().startDrivingTrack(new PlotList(plots));
		stay(HOME, 10);

		// the screen stays off for the night
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(5 * 3600);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(8 * 3600);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alert = shadowOf(notifications).getNotification(995);
		assertNotNull("shown on a channel", notifications.getNotificationChannel(alert.getChannelId()));
		assertEquals("Possible traffic", alert.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("[Work Co: 23 mins(now) 18 mins(normal)]",
				Arrays.toString(alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals(DestinationsActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(spoken(), spoken().contains("Most likely destinations are: Work Co"));
	}

	@Test
	public void actionsSetOnALearnedRouteRunWhenItIsDrivenAgain() throws Exception {
		start(1, 7, 31);
		ContentValues ann = new ContentValues();
		ann.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Lee");
		long annId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, ann));
		ann = new ContentValues();
		ann.put(ContactsContract.Data.CONTACT_ID, annId);
		ann.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		ann.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "(303) 555-0199");
		ann.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, ann);
		// the commute the recording learns, there and back
		stay(HOME, 6);
		drive(HOME, WORK, 40);
		stay(WORK, 6);
		drive(WORK, HOME, 40);
		stay(HOME, 6);
		assertEquals(2, TransitionDatabase.getInstance().getTransitionCount());

		// actions for the route from home to work: text Ann, and silence the phone
		IdidHelper.openTransition(app, "pl-home", "pl-work");
		Activity route = opened(app);
		route.findViewById(R.id.buttonText).performClick();
		shadowOf(route).receiveResult(shadowOf(route).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, annId)));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextMessage)).setText("On my way");
		ShadowDialog.getLatestDialog().dismiss();
		idle(0);
		route.findViewById(R.id.buttonSettings).performClick();
		shadowOf(route).receiveResult(shadowOf(route).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("keySettings", "{\"silentEnabled\":true}"));
		route.findViewById(R.id.buttonDone).performClick();
		idle(0);

		IdidHelper.openTransitions(app);
		ListView routes = opened(app).findViewById(R.id.listTransitions);
		assertEquals(List.of("Home", "Work Co"), texts(routes.getChildAt(0), new ArrayList<String>()));
		shadowOf(routes).performItemClick(0);
		List<String> shown = texts(opened(routes.getContext()).getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(shown.toString(), shown.containsAll(List.of("Text Ann Lee at (303) 555-0199 with \"On my way\"", "+Silent;")));

		drive(HOME, WORK, 80);
		stay(WORK, 6);
		assertEquals("On my way (sent by iDid)", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
	}

	/** The transition from home to work that the recording learned, leaving home at the hour. */
	private static void learn(int hour) {
		TriggerData learned = new TriggerData();
		learned.startPlaceId = "pl-home";
		learned.endPlaceId = "pl-work";
		learned.location = location(HOME[0], HOME[1], 0);
		learned.targetLocation = location(WORK[0], WORK[1], 0);
		learned.hour = hour;
		learned.utc = ShadowSystem.currentTimeMillis() - 86400000L;
		TransitionDatabase.getInstance().addTransition(learned);
	}
}
