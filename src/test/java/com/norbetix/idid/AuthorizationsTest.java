package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Authorizations;
import unnamed.MakerSettings;
import unnamed.WinkController;

/**
 * Which of the account's devices others (Alexa, friends) may control: set on the authorization
 * screens that the home-automation button opens, kept for the next start, enforced on commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.start();
		ReflectionHelpers.setStaticField(Authorizations.class, "instance", null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertTrue(WinkController.getInstance().requestToken("wink-" + System.nanoTime()));
		MakerSettings.getInstance().addInterface("maker_wink");
	}

	private static ViewGroup row(Activity list, String name) {
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.layoutAuthorizations);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.textDeviceName)).getText().toString())) {
				return (ViewGroup) rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String secureState(ViewGroup row) {
		return ((TextView) row.findViewById(R.id.textSecureState)).getText().toString();
	}

	private static Automation switchOn(String deviceId) {
		Automation automation = Automation.fromJson("{\"maker\":\"" + deviceId + "\",\"name\":\"maker_wink\",\"type\":\"type_switch\",\"state\":true}");
		return automation;
	}

	@Test
	public void aLightSecuredWithAPhraseObeysAlexaOnlyWithThatPhrase() {
		AutomationActivity automation = HomeAutomation.open();
		HomeAutomation.openDevices();
		ListAuthorizationsActivity list = Robolectric.buildActivity(ListAuthorizationsActivity.class,
				shadowOf(automation).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.textSecured), secureState(row(list, "Front Door")));
		assertEquals(app.getString(R.string.textOpen), secureState(row(list, "Porch Light")));

		row(list, "Porch Light").performClick();
		ShadowActivity.IntentForResult details = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(7500, details.requestCode);
		AuthorizationDetailsActivity screen = Robolectric.buildActivity(AuthorizationDetailsActivity.class, details.intent).setup().get();
		screen.findViewById(R.id.switchSecure).performClick();
		((EditText) screen.findViewById(R.id.editTextAuthPhrase)).setText(" Open Sesame ");
		screen.findViewById(R.id.buttonDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(list).receiveResult(details.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertEquals(app.getString(R.string.textSecured), secureState(row(list, "Porch Light")));

		// The next start reads the authorizations back; commands are checked as NoteCommandExecutor checks them.
		ReflectionHelpers.setStaticField(Authorizations.class, "instance", null);
		Authorizations authorizations = Authorizations.getInstance();
		assertFalse(authorizations.isAllowed(switchOn("101"), "turn on the porch light", "0.command.source.alexa"));
		assertTrue(authorizations.isAllowed(switchOn("101"), "open sesame", "0.command.source.alexa"));
		assertFalse(authorizations.isAllowed(switchOn("101"), "open sesame", "1.command.source.friend"));
		assertTrue(authorizations.isAllowed(switchOn("101"), null, "2.command.source.self"));
	}

	@Test
	public void aLockIsSecuredFromAlexaUntilAllowedAndAnOpenDeviceObeysAnyPhrase() {
		ListAuthorizationsActivity list = Robolectric.buildActivity(ListAuthorizationsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Authorizations authorizations = Authorizations.getInstance();
		Automation unlock = switchOn("103");
		assertFalse(authorizations.isAllowed(unlock, null, "0.command.source.alexa"));
		assertTrue(authorizations.isAllowed(switchOn("102"), "whatever", "0.command.source.alexa"));

		row(list, "Front Door").performClick();
		AuthorizationDetailsActivity screen = Robolectric.buildActivity(AuthorizationDetailsActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		screen.findViewById(R.id.switchAllowAlexa).performClick();
		screen.findViewById(R.id.switchRecentPlace).performClick();
		screen.findViewById(R.id.buttonDone).performClick();
		assertTrue(authorizations.isAllowed(unlock, null, "0.command.source.alexa"));
	}

	@Test
	public void aStoredLockMissingASettingIsNotOpenedForAlexa() {
		// a record without the alexa flag, read at the next start
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyAuthorizations", "[{\"device_id\":\"103\","
				+ "\"maker\":\"maker_wink\",\"device_name\":\"Front Door\",\"device_type\":\"type_lock\",\"secured\":true,"
				+ "\"where_i_am\":false,\"where_they_are\":false,\"recent_place\":false}]").commit();
		assertFalse(Authorizations.getInstance().isAllowed(switchOn("103"), "unlock the front door", "0.command.source.alexa"));
	}
}
