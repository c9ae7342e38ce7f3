package com.norbetix.idid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The user's part in the makers' list that AutomationActivity's Home automation button opens, and
 * the sign-in pages' part in the login screens that it starts (background tasks must run at once).
 */
final class HomeAutomation {

	static final int NEST = 0, WINK = 1, INSTEON = 2, WEMO = 3;

	/** AutomationActivity with the makers' list open. */
	static AutomationActivity open() {
		AutomationActivity automation = Robolectric.setupActivity(AutomationActivity.class);
		automation.findViewById(R.id.buttonHomeAutomation).performClick();
		return automation;
	}

	/** Ticks (or unticks) the maker in the list last opened. */
	static void tick(int maker) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(maker);
	}

	/**
	 * Ticks the maker in a list newly opened and signs in on its login page, which answers as given
	 * ("code=…", or "error=access_denied" for a refusal).
	 */
	static void connect(AutomationActivity automation, int maker, String answer) {
		automation.findViewById(R.id.buttonHomeAutomation).performClick();
		tick(maker);
		signIn(automation, answer);
	}

	/**
	 * The login that the caller started: its page sends the web view to the page's redirect_uri
	 * with the answer and the page's state; the login's result goes back to the caller.
	 */
	@SuppressWarnings("unchecked")
	static void signIn(Activity caller, String answer) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		Activity login;
		try {
			login = Robolectric.buildActivity((Class<Activity>) Class.forName(started.intent.getComponent().getClassName()),
					started.intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		View content = ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		if (content instanceof WebView) {
			WebView view = (WebView) content;
			Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
			String redirect = page.getQueryParameter("redirect_uri") + "?" + answer + "&state=" + page.getQueryParameter("state");
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
			shadowOf(view).getWebViewClient().onPageFinished(view, page.toString());
		} else {
			// WinkActivity hands on to its login page.
			signIn(login, answer);
		}
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(caller).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's button to the devices' authorizations. */
	static void openDevices() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog last shown. */
	static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
