package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.DeviceRegistry;
import unnamed.MakerSettings;
import unnamed.WinkController;

/**
 * Connecting the Nest, Wink and Insteon accounts: each login page's redirect is delivered as the
 * web view delivers it, the vendors' APIs are the network stand-in's.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeAccountsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static WebView webView(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The sign-in page sends the browser to the redirect address with a code and the page's own state. */
	private static void redirect(Activity login, String redirect, String code, boolean pageFinishes) {
		WebView view = webView(login);
		String page = shadowOf(view).getLastLoadedUrl();
		String url = redirect + "?code=" + code + "&state=" + Uri.parse(page).getQueryParameter("state");
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		if (pageFinishes) {
			shadowOf(view).getWebViewClient().onPageFinished(view, page);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The AppAuth sign-in that ends in the given completion screen, as AuthorizationService ends it. */
	private Activity appAuthCompletes(Class<? extends Activity> loggedIn, String authorize, String redirect) {
		AuthorizationRequest request = new AuthorizationRequest.Builder(new AuthorizationServiceConfiguration(
				Uri.parse(authorize), Uri.parse(authorize), null), "client", "code", Uri.parse(redirect)).setState("s1").build();
		new AuthorizationService(app).performAuthorizationRequest(request,
				PendingIntent.getActivity(app, 0, new Intent(app, loggedIn), 0), null);
		shadowOf((android.app.Application) app).clearNextStartedActivities();
		Robolectric.buildActivity(RedirectUriReceiverActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(redirect + "?code=granted&state=s1"))).setup();
		Activity done = Robolectric.buildActivity(loggedIn, shadowOf((android.app.Application) app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return done;
	}

	private static List<String> deviceNames() {
		List<String> names = new ArrayList<String>();
		for (iDidDevice device : DeviceRegistry.getInstance().refreshDevices()) {
			names.add(device.name + "@" + device.structureName + "=" + device.state);
		}
		return names;
	}

	@Test
	public void nestSignsInAndListsTheAccountsThermostat() {
		NestLoginActivity login = Robolectric.buildActivity(NestLoginActivity.class).setup().get();
		redirect(login, "https://oauth.example/redirectForOAuth", "nest-code", false);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("keyNestAccessToken", null));

		Activity done = appAuthCompletes(NestLoggedInActivity.class, "https://home.nest.com/login/oauth2", "https://oauth.example/redirectForOAuth");
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		assertTrue(MakerSettings.getInstance().hasInterface("maker_nest"));
		assertEquals("[Hallway@Home=70" + app.getString(R.string.textFahrenheit) + "]", deviceNames().toString());
	}

	@Test
	public void aNestRedirectWithAnotherStateIsRefused() {
		NestLoginActivity login = Robolectric.buildActivity(NestLoginActivity.class).setup().get();
		WebView view = webView(login);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"https://oauth.example/redirectForOAuth?code=stolen&state=forged"));
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("keyNestAccessToken", null));
	}

	@Test
	public void winkSignsInThroughItsLoginPageAndListsTheAccountsDevices() {
		WinkActivity wink = Robolectric.buildActivity(WinkActivity.class).setup().get();
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(wink).getNextStartedActivityForResult();
		assertEquals(6500, started.requestCode);
		WinkLoginActivity login = Robolectric.buildActivity(WinkLoginActivity.class, started.intent).setup().get();
		redirect(login, "com.norbetix.idid.oauth2://access_token", "wink-code", true);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(wink).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(wink).getResultCode());
		assertTrue(WinkController.getInstance().hasAccessToken());

		Activity done = appAuthCompletes(WinkLoggedInActivity.class, "https://winkapi.quirky.com/oauth2/authorize", "com.norbetix.idid.oauth2://access_token");
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		List<String> devices = deviceNames();
		assertEquals(4, devices.size());
		assertTrue(devices.toString(), devices.contains("Front Door@" + app.getString(R.string.textWink) + "=" + app.getString(R.string.textLocked)));
	}

	@Test
	public void insteonLoginHandsTheCodeBack() {
		InsteonLoginActivity login = Robolectric.buildActivity(InsteonLoginActivity.class).setup().get();
		redirect(login, "http://app-callback.example/oauth2", "insteon-code", true);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("insteon-code", shadowOf(login).getResultIntent().getStringExtra("keyAuthCode"));
		// No screen exchanges the code, so the account stays without devices.
		assertFalse(MakerSettings.getInstance().hasInterface("maker_insteon"));
	}
}
