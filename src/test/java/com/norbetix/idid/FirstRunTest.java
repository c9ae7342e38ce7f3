package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.CalendarManager;

/**
 * First-run set-up: the home screen sends a new user to the welcome screen, which picks the
 * calendar (kept by CalendarManager) and goes on to the sharing sign-in; backing out ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Before
	public void setUp() {
		TestHost.start();
		// The phone's Google account, whose calendar the provider stand-in holds. The phone has them
		// before the app starts, so the app's CalendarManager is made after them, as
		// iDidApplication.onCreate makes it.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(TestHost.ACCOUNT, "com.google"));
		new CalendarManager(RuntimeEnvironment.getApplication());
	}

	@Test
	public void welcomePicksTheCalendarAndBackingOutEndsTheApp() {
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

		// backing out of the sign-in closes the welcome screen, cancelled, and with it the app
		shadowOf(welcomeScreen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		assertTrue(welcomeScreen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(welcomeScreen).getResultCode());
		shadowOf(home).receiveResult(welcome.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}
}
