package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.CalendarEvent2;
import unnamed.IdidHelper;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

	@Before
	public void setUp() {
		TestHost.start();
		TestHost.calendarChosen();
	}

	/** The screen as the app starts it through IdidHelper's share calls. */
	private static FacebookWrapperActivity open() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(FacebookWrapperActivity.class, started).setup().get();
	}

	/** Plays the log-in screen that the session starts: the user signs in. */
	private static Intent signIn(FacebookWrapperActivity screen) {
		ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null);
		return login.intent;
	}

	@Test
	public void sharesTheAppAfterAWebLogInThenAnEventThroughTheFacebookApp() {
		// No Facebook app: the web log-in opens the session, the share dialog can't be shown.
		IdidHelper.shareAppOnFacebook(RuntimeEnvironment.getApplication());
		FacebookWrapperActivity first = open();
		assertEquals("com.facebook.LoginActivity", signIn(first).getComponent().getClassName());
		assertEquals("The Facebook app is not installed.", ShadowToast.getTextOfLatestToast());
		assertTrue(first.isFinishing());

		// With the Facebook app, the open session shares the event through its share dialog.
		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(facebook);
		IntentFilter platform = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		platform.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(facebook, platform);
		ContentValues values = new ContentValues();
		values.put("idid_title", "Pearl Street Mall");
		values.put("idid_location", "1942 Broadway");
		values.put("idid_description", "");
		IdidHelper.shareEventOnFacebook(RuntimeEnvironment.getApplication(), new CalendarEvent2(values), null);
		FacebookWrapperActivity second = open();
		Intent share = shadowOf(second).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals("Pearl Street Mall", share.getStringExtra("name"));
		assertEquals("Recorded with iDid", share.getStringExtra("caption"));
		assertEquals("http://maps.googleapis.com/maps/api/streetview?size=200x200&location=1942%20Broadway&sensor=true&",
				share.getStringExtra("picture"));
		shadowOf(second).receiveResult(share, Activity.RESULT_OK, null);
		assertTrue(second.isFinishing());
	}
}
