package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import unnamed.CalendarManager;
import unnamed.PlotList;
import unnamed.TrackRecorder;

/**
 * First-run set-up: the home screen sends a new user to the welcome screen, which picks the
 * calendar (kept by CalendarManager) and goes on to the sharing sign-in; backing out ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Before
	public void setUp() {
		TestHost.start();
	}

	@Test
	public void welcomePicksTheCalendarAndTheHomeScreenThenShowsTheDay() throws Exception {
		Activity home = Robolectric.buildActivity(EventListPagerActivity.class).setup().get();
		ShadowActivity.IntentForResult welcome = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(new ComponentName(home, iDidWelcomeActivity.class), welcome.intent.getComponent());

		Activity welcomeScreen = Robolectric.buildActivity(iDidWelcomeActivity.class, welcome.intent).setup().get();
		welcomeScreen.findViewById(R.id.buttonLetsGetStarted).performClick();
		ShadowActivity.IntentForResult select = shadowOf(welcomeScreen).getNextStartedActivityForResult();
		assertEquals(new ComponentName(home, SelectCalendarActivity.class), select.intent.getComponent());

		// the phone's calendar is offered (and chosen, its name holding "gmail") beside the app's own
		Activity selectScreen = Robolectric.buildActivity(SelectCalendarActivity.class, select.intent).setup().get();
		LinearLayout accounts = (LinearLayout) selectScreen.findViewById(R.id.layoutCalendarList);
		assertEquals(2, accounts.getChildCount());
		RadioGroup phoneCalendars = (RadioGroup) accounts.getChildAt(0).findViewById(R.id.radioGroupSelectableCalendars);
		RadioButton phoneCalendar = (RadioButton) phoneCalendars.getChildAt(0);
		assertEquals(TestHost.ACCOUNT, phoneCalendar.getText().toString());
		assertTrue(phoneCalendar.isChecked());
		selectScreen.findViewById(R.id.buttonDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(selectScreen).getResultCode());
		assertEquals(TestHost.ACCOUNT, PreferenceManager.getDefaultSharedPreferences(home).getString("keyCalendarName", null));
		assertEquals(TestHost.ACCOUNT, CalendarManager.getInstance().getSelectedCalendar().accountName);

		shadowOf(welcomeScreen).receiveResult(select.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult signIn = shadowOf(welcomeScreen).getNextStartedActivityForResult();
		assertEquals(new ComponentName(home, D2DPreLoginActivity.class), signIn.intent.getComponent());

		// signed in: set-up is done, and the day's page shows what the app records from now on
		TestHost.signedIn();
		Activity signInScreen = Robolectric.buildActivity(D2DPreLoginActivity.class, signIn.intent).setup().get();
		assertTrue(signInScreen.isFinishing());
		shadowOf(welcomeScreen).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(welcomeScreen).getResultCode());
		shadowOf(home).receiveResult(welcome.intent, Activity.RESULT_OK, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		List<Plot> fixes = new ArrayList<Plot>();
		for (int i = 0; i < 3; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(40.01700);
			fix.setLongitude(-105.27760);
			fix.setTime(System.currentTimeMillis() - 1800000 + i * 600000);
			fixes.add(new Plot(fix));
		}
		TrackRecorder.getInstance().startHoverTrack(new PlotList(fixes));
		TrackRecorder.getInstance().startDrivingTrack(new PlotList(fixes.subList(2, 3)));
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pages = (ViewPager) home.findViewById(R.id.pagerEventList);
		ListView today = null;
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
				today = (ListView) pages.getChildAt(i).findViewById(android.R.id.list);
			}
		}
		assertEquals(1, today.getAdapter().getCount());
	}

	@Test
	public void backingOutOfTheWelcomeEndsTheApp() {
		Activity home = Robolectric.buildActivity(EventListPagerActivity.class).setup().get();
		ShadowActivity.IntentForResult welcome = shadowOf(home).getNextStartedActivityForResult();
		Activity welcomeScreen = Robolectric.buildActivity(iDidWelcomeActivity.class, welcome.intent).setup().get();
		welcomeScreen.findViewById(R.id.buttonLetsGetStarted).performClick();
		ShadowActivity.IntentForResult select = shadowOf(welcomeScreen).getNextStartedActivityForResult();
		shadowOf(welcomeScreen).receiveResult(select.intent, Activity.RESULT_CANCELED, null);
		assertTrue(welcomeScreen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(welcomeScreen).getResultCode());
		shadowOf(home).receiveResult(welcome.intent, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
	}
}
