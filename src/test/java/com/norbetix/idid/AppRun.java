package com.norbetix.idid;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CouponCache;
import unnamed.EmailNotifier;
import unnamed.GoogleAuthManager;
import unnamed.PlotList;
import unnamed.TrackRecorder;

/**
 * For the job tests: the app in a new process with its service started, trips fed in
 * as the location service feeds them, and the Google sign-in's last step.
 */
final class AppRun {

	// Places of the network stand-in's town, and the road between them.
	static final double[] GRILL = {40.01700, -105.27760};
	static final double[] GYM = {40.02150, -105.26050};
	static final double[] GRILL_TO_GYM = {40.01700, -105.27760, 40.01950, -105.26900, 40.02150, -105.26050};
	static final double[] GYM_TO_GRILL = {40.02150, -105.26050, 40.01950, -105.26900, 40.01700, -105.27760};

	/**
	 * A new process (Robolectric keeps the app's process-wide objects from test to test), the
	 * host, then the service as the app starts it; background tasks run at once.
	 */
	static ServiceController<iDidService> start() {
		for (Class<?> c : new Class<?>[] {DailyTaskExecutor.class, ExpenseManager.class, CouponCollector.class, EmailNotifier.class,
				TrackRecorder.class, GoogleAuthManager.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		ReflectionHelpers.setStaticField(CouponCache.class, "coupons", new HashMap<String, Coupon>());
		return TestHost.serviceRunning(false);
	}

	/** Location fixes gap milliseconds apart through the given points (lat, lng, lat, lng...), from the time given. */
	static PlotList plots(long time, long gap, double... latLng) {
		List<Plot> plots = new ArrayList<Plot>();
		for (int i = 0; i < latLng.length; i += 2) {
			Location location = new Location("gps");
			location.setLatitude(latLng[i]);
			location.setLongitude(latLng[i + 1]);
			location.setAccuracy(10);
			location.setTime(time + i / 2 * gap);
			plots.add(new Plot(location));
		}
		return new PlotList(plots);
	}

	/** A stay of 59 minutes from the time given, as the location service records it; it ends when a drive starts. */
	static void visit(long time, double[] place) {
		TrackRecorder.getInstance().startHoverTrack(plots(time, 60000L, place[0], place[1], place[0], place[1]));
		TrackRecorder.getInstance().getCurrent().addSegment(plots(time + 3540000L, 60000L, place[0], place[1]));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A drive through the given points, a minute apart; it ends when a visit starts. */
	static void drive(long time, double[] route) {
		TrackRecorder.getInstance().startDrivingTrack(plots(time, 60000L, route));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The end of Google's consent as GoogleLoggedInActivity ends it; returns the access token. */
	static String signIn(String code) throws Exception {
		GoogleAuthManager.getInstance().requestToken(code, null);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleAuthManager.getInstance().setScope("email https://mail.google.com/");
		return new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("keyGoogleAccessToken", null)).getString("access_token");
	}
}
