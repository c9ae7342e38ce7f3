package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.GoogleAuthManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

	private ServiceController<iDidService> service;

	@Before
	public void setUp() {
		service = AppRun.start();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** Google's consent page as the browser shows it: the user agrees (or not), and Google sends the browser to the redirect address. */
	private static GoogleLoggedInActivity consent(Activity from, String answer) {
		Uri page = shadowOf(from).getNextStartedActivity().getData();
		assertEquals("accounts.google.com", page.getHost());
		Uri redirect = Uri.parse(page.getQueryParameter("redirect_uri") + "?" + answer + "&state=" + page.getQueryParameter("state"));
		Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup();
		Intent loggedIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		GoogleLoggedInActivity done = Robolectric.buildActivity(GoogleLoggedInActivity.class, loggedIn).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return done;
	}

	private static String okay(Activity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void expenseTrackingAsksForMailAccessAndTheSwitchesLongPressSignsOut() {
		AutomationActivity automation = Robolectric.setupActivity(AutomationActivity.class);
		automation.findViewById(R.id.switchExpenseTracking).performClick();
		GooglePreLoginActivity preLogin = Robolectric.buildActivity(GooglePreLoginActivity.class,
				shadowOf(automation).getNextStartedActivity()).setup().get();
		preLogin.findViewById(R.id.buttonContinue).performClick();
		GoogleLoggedInActivity done = consent(preLogin, "code=4/0AeanS-consent");

		assertEquals(automation.getString(R.string.textGoogleSignInSuccessfulForExpenseTracking), okay(done));
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		assertTrue(done.isFinishing());
		String email = GoogleAuthManager.getInstance().getEmail();
		assertTrue(email.endsWith("@example.com"));
		assertTrue(GoogleAuthManager.getInstance().canAccessMail());

		// Now the switch turns expense tracking on.
		automation = Robolectric.setupActivity(AutomationActivity.class);
		automation.findViewById(R.id.switchExpenseTracking).performClick();
		assertEquals(automation.getString(R.string.textExpenseTrackingIsSet), okay(automation));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(automation).getBoolean("keyExpenseTracking", false));

		// A long press switches the account: the token is revoked and the sign-in starts again.
		automation.findViewById(R.id.switchExpenseTracking).performLongClick();
		okay(automation);
		assertNull(GoogleAuthManager.getInstance().getEmail());
		assertFalse(GoogleAuthManager.getInstance().canAccessMail());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(automation).contains("keyGoogleAccessToken"));
		assertEquals(GooglePreLoginActivity.class.getName(), shadowOf(automation).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRefusedConsentEndsInTheFailureMessageAndNoAccess() {
		GooglePreLoginActivity preLogin = Robolectric.buildActivity(GooglePreLoginActivity.class,
				new Intent().putExtra("keyObtainGoogleAuthSendEmail", true).putExtra("keyObtainGoogleAuthIntroText", "Reports")).setup().get();
		preLogin.findViewById(R.id.buttonContinue).performClick();
		GoogleLoggedInActivity done = consent(preLogin, "error=access_denied");

		assertEquals(preLogin.getString(R.string.textGoogleSignInFailed), okay(done));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(done).getResultCode());
		assertFalse(GoogleAuthManager.getInstance().canSendMail());
	}
}
