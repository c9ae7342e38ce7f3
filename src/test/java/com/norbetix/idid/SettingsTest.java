package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.SharingManager2;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestHost.start();
		TestHost.calendarChosen();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the preference's row in the settings list, as the user does. */
	private static void tap(iDidPrefernecesActivity settings, String key) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void settingsTakeEffectWhereTheAppReadsThem() {
		iDidPrefernecesActivity settings = Robolectric.setupActivity(iDidPrefernecesActivity.class);

		tap(settings, "actionChangeCalendar");
		assertEquals(SelectCalendarActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		tap(settings, "actionShowRecentEvents");
		assertTrue(prefs.getBoolean("actionShowRecentEvents", false));

		tap(settings, "actionNotificationSounds");
		Dialog sounds = ShadowDialog.getLatestDialog();
		assertTrue(((CheckBox) sounds.findViewById(R.id.checkBoxCoupons)).isChecked());
		sounds.findViewById(R.id.checkBoxCoupons).performClick();
		sounds.findViewById(R.id.checkBoxTraffic).performClick();
		sounds.cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(prefs.getBoolean("keyNotificationSoundCoupons", true));
		iDidApplication.NotificationSettings now = iDidApplication.getInstance().getNotificationSettings();
		assertFalse(now.soundCoupons);
		assertFalse(now.soundTraffic);
		assertTrue(now.soundNavigation);
	}

	@Test
	public void whoIShareWithIsListedAndNamedInTheOngoingNotification() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		iDidPrefernecesActivity before = Robolectric.setupActivity(iDidPrefernecesActivity.class);
		assertFalse(before.findPreference("actionShowSharing").isEnabled());

		Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		SharingManager2.getInstance().addConsumers("B.com.norbetix.idid.action.share.always", Arrays.asList("friend@example.com"), null);
		iDidApplication.getInstance().updateNotification();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(" - sharing location", shadowOf(notifications).getNotification(1000).extras.getCharSequence("android.text").toString());

		iDidPrefernecesActivity settings = Robolectric.setupActivity(iDidPrefernecesActivity.class);
		tap(settings, "actionShowSharing");
		assertEquals(ListCurrentlySharingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
