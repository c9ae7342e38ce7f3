package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.norbetix.idid.Plot;
import com.norbetix.idid.TestHost;
import com.norbetix.idid.iDidService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules that decide who gets this phone's location and when: how long each kind of sharing
 * lasts, what survives a restart, and when an update is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingManager2Test {

	private static final String PERIOD = "1.com.norbetix.idid.action.share.for.period";
	private static final String ALWAYS = "B.com.norbetix.idid.action.share.always";
	private static final String TRIP = "0.com.norbetix.idid.action.share.current.trip";

	private ServiceController<iDidService> service;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestHost.start();
		TestHost.calendarChosen();
		SharingManager.getInstance().exchangeAuthCode("me-" + System.nanoTime(), null);
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("keySharingContext", true).commit();
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		fix(40.01700, -105.27760);
		TrackRecorder.getInstance().startHoverTrack(new PlotList(new ArrayList<Plot>(Collections.singletonList(new Plot(here())))));
	}

	@After
	public void tearDown() {
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
		for (Class<?> singleton : Arrays.asList(SharingManager.class, SharingManager2.class, TrackRecorder.class)) {
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void aPeriodEndsOnItsOwnAndAStoppedFriendsOldPeriodDoesNotEndTheirNewSharing() throws Exception {
		SharingManager2.getInstance().addConsumers(PERIOD, Arrays.asList("ann@example.com", "bob@example.com"), 1L);
		SharingManager2.getInstance().removeConsumers(Arrays.asList("ann@example.com"));
		SharingManager2.getInstance().addConsumers(ALWAYS, Arrays.asList("ann@example.com"), null);
		Thread.sleep(5);
		SharingManager2.getInstance().updateFromCurrentTrip();

		assertEquals(Arrays.asList("ann@example.com"), new ArrayList<String>(SharingManager2.getInstance().getConsumers()));
	}

	@Test
	public void alwaysSharingOutlivesARestartUntilAllSharingStops() {
		SharingManager2.getInstance().addConsumers(ALWAYS, Arrays.asList("ann@example.com", "bob@example.com"), null);
		SharingManager2.getInstance().removeConsumers(Arrays.asList("bob@example.com"));
		restart();
		assertEquals(Arrays.asList("ann@example.com"), new ArrayList<String>(SharingManager2.getInstance().getConsumers()));

		SharingManager2.getInstance().removeConsumers((List<String>) null);
		restart();
		assertTrue(SharingManager2.getInstance().getConsumers().isEmpty());
	}

	@Test
	public void sharingForTheCurrentTripEndsWithTheTrip() {
		SharingManager2.getInstance().addConsumers(TRIP, Arrays.asList("ann@example.com"), null);
		SharingManager2.getInstance().addConsumers(PERIOD, Arrays.asList("bob@example.com"), null);
		// A drive starts: the visit ends.
		TrackRecorder.getInstance().startDrivingTrack(new PlotList(new ArrayList<Plot>(Collections.singletonList(new Plot(here())))));

		assertEquals(Arrays.asList("bob@example.com"), new ArrayList<String>(SharingManager2.getInstance().getConsumers()));
	}

	@Test
	public void anUpdateGoesOutOnAMoveOfAHundredMetresOrForANewFriendOnly() throws Exception {
		JSONObject ann = account("ann");
		JSONObject bob = account("bob");
		SharingManager2.getInstance().addConsumers(PERIOD, Arrays.asList(ann.getString("email")), null);
		SharingManager2.getInstance().updateFromCurrentTrip();
		SharingManager2.getInstance().updateFromCurrentTrip();
		assertEquals(1, inbox(ann).length());

		fix(40.01750, -105.27760); // 56 m
		SharingManager2.getInstance().updateFromCurrentTrip();
		assertEquals(0, inbox(ann).length());
		fix(40.01800, -105.27760); // 111 m from the last update
		SharingManager2.getInstance().updateFromCurrentTrip();
		assertEquals(1, inbox(ann).length());

		SharingManager2.getInstance().addConsumers(PERIOD, Arrays.asList(bob.getString("email")), null);
		SharingManager2.getInstance().updateFromCurrentTrip();
		assertEquals(1, inbox(ann).length());
		assertEquals(1, inbox(bob).length());
	}

	// The phone starts again: the sharing list is built anew from what was saved.
	private static void restart() {
		ReflectionHelpers.setStaticField(SharingManager2.class, "instance", null);
	}

	private static Location here() {
		return iDidService.getBestLocation(RuntimeEnvironment.getApplication());
	}

	private static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A friend's own phone: its account at the sharing backend (the token answer).
	private static JSONObject account(String name) throws Exception {
		return new JSONObject(IdidHelper.postJsonForString("https://auth.example/token", "grant_type=authorization_code&code=" + name + System.nanoTime(),
				Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded")));
	}

	// What waits at the backend for the friend's phone (and is taken).
	private static JSONArray inbox(JSONObject friend) throws Exception {
		return new JSONArray(IdidHelper.getString("https://auth.example/messages", Collections.singletonMap("Authorization", "Bearer " + friend.getString("access_token"))));
	}
}
