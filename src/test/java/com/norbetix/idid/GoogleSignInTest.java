package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.GoogleAuthManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

	@Before
	public void setUp() {
		TestHost.start();
		TestHost.calendarChosen();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void explore() {
		AutomationActivity automation = Robolectric.setupActivity(AutomationActivity.class);
		automation.findViewById(R.id.switchExpenseTracking).performClick();
		Intent preLogin = shadowOf(automation).getNextStartedActivity();
		System.out.println("PRE " + preLogin);
		GooglePreLoginActivity pre = Robolectric.buildActivity(GooglePreLoginActivity.class, preLogin).setup().get();
		pre.findViewById(R.id.buttonContinue).performClick();
		Intent browser = shadowOf(pre).getNextStartedActivity();
		Uri consent = browser.getData();
		System.out.println("BROWSER " + consent);
		Uri redirect = Uri.parse(consent.getQueryParameter("redirect_uri")).buildUpon()
				.appendQueryParameter("code", "4/0Ab-consent").appendQueryParameter("state", consent.getQueryParameter("state")).build();
		Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup();
		Intent loggedIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("LOGGEDIN " + loggedIn + " " + loggedIn.getExtras());
		GoogleLoggedInActivity done = Robolectric.buildActivity(GoogleLoggedInActivity.class, loggedIn).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DIALOG " + shadowOf(dialog).getMessage());
		System.out.println("EMAIL " + GoogleAuthManager.getInstance().getEmail() + " " + GoogleAuthManager.getInstance().canAccessMail());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		System.out.println("RESULT " + shadowOf(done).getResultCode() + " finishing " + done.isFinishing());
		automation = Robolectric.setupActivity(AutomationActivity.class);
		automation.findViewById(R.id.switchExpenseTracking).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DIALOG2 " + shadowOf(dialog).getMessage());
		System.out.println("PREF " + android.preference.PreferenceManager.getDefaultSharedPreferences(automation).getAll());
		automation.findViewById(R.id.switchExpenseTracking).performLongClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("AFTER REVOKE " + GoogleAuthManager.getInstance().getEmail() + " next " + shadowOf(automation).getNextStartedActivity());
	}
}
