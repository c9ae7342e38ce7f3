package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	@Before
	public void setUp() {
		TestHost.start();
		TestHost.calendarChosen();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsVersionAndLicenceAndItsMenuTogglesDebug() {
		// The phone's Play services app keeps its open-source notices as a raw resource.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
				Uri.parse("android.resource://com.google.android.gms/raw/oss_notice"),
				new ByteArrayInputStream("Apache License, Version 2.0".getBytes()));
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("Product: iDid 1.0 (1)", text(about, R.id.textLabelProductInformation));
		assertEquals("Apache License, Version 2.0", text(about, R.id.textLegalNotices));

		Menu menu = shadowOf(about).getOptionsMenu();
		about.onPrepareOptionsMenu(menu);
		assertEquals("Turn debug on", menu.findItem(R.id.item_debug).getTitle().toString());
		shadowOf(about).clickMenuItem(R.id.item_debug);
		assertTrue(iDidApplication.getInstance().getNotificationSettings().soundDebug);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(about).getBoolean("keyNotificationSoundDebug", false));
		about.onPrepareOptionsMenu(menu);
		assertEquals("Turn debug off", menu.findItem(R.id.item_debug).getTitle().toString());
	}

	@Test
	public void whatsNewCuesEachTabsVideoForTheYouTubeApp() {
		// A YouTube app on the phone takes the watch links.
		ShadowPackageManager phone = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName youTube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.UrlActivity");
		phone.addActivityIfNotPresent(youTube);
		IntentFilter watch = new IntentFilter(Intent.ACTION_VIEW);
		watch.addCategory(Intent.CATEGORY_DEFAULT);
		watch.addDataScheme("https");
		watch.addDataAuthority("www.youtube.com", null);
		phone.addIntentFilterForActivity(youTube, watch);

		WhatsNewActivity whatsNew = Robolectric.setupActivity(WhatsNewActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		whatsNew.getActionBar().selectTab(whatsNew.getActionBar().getTabAt(2));
		assertEquals(whatsNew.getString(R.string.titleiDidWorksWithNest), text(whatsNew, R.id.textTitleFeature));
		whatsNew.findViewById(R.id.video).performClick();
		assertEquals("https://www.youtube.com/watch?v=3tJaAjaK2PY", shadowOf(whatsNew).getNextStartedActivity().getDataString());
	}

	@Test
	public void whatsNewWithoutAKeyKeepsItsTextsAndPlaysNothing() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.remove("com.google.android.maps.v2.API_KEY");
		WhatsNewActivity whatsNew = Robolectric.setupActivity(WhatsNewActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(whatsNew.getString(R.string.titleHomeAutomation), text(whatsNew, R.id.textTitleFeature));
		whatsNew.findViewById(R.id.video).performClick();
		assertNull(shadowOf(whatsNew).getNextStartedActivity());
		assertFalse(whatsNew.isFinishing());
	}

	@Test
	public void webPagesOpenInTheBrowserWhichClosesOnAnError() {
		// the deals screen's logo links to the deals site
		ListCouponsActivity deals = Robolectric.buildActivity(ListCouponsActivity.class,
				new Intent().putExtra("keyLatitude", 40.0170).putExtra("keyLongitude", -105.2776)).setup().get();
		deals.findViewById(R.id.imageCouponsLogo).performClick();
		String page = "http://www.8coupons.com";
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(deals).getNextStartedActivity()).setup().get();
		WebView view = (WebView) browser.findViewById(R.id.browser);
		assertEquals(page, shadowOf(view).getLastLoadedUrl());

		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", page);
		assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isFinishing());
	}
}
