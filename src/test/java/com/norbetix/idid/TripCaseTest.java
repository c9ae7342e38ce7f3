package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.IdidHelper;

@RunWith(RobolectricTestRunner.class)
public class TripCaseTest {

	private ServiceController<iDidService> service;
	private AutomationActivity automation;

	@Before
	public void setUp() {
		service = AppRun.start();
		// Today: lunch at the grill, then the drive to the gym.
		long today = IdidHelper.startOfDayMillisOf(System.currentTimeMillis());
		AppRun.visit(today + 600000L, AppRun.GRILL);
		AppRun.drive(today + 4200000L, AppRun.GRILL_TO_GYM);
		AppRun.visit(today + 4500000L, AppRun.GYM);
		automation = Robolectric.setupActivity(AutomationActivity.class);
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** The TripCase switch turned on: its filter dialog, the TripCase address typed in, some kinds unticked, Done. */
	private Dialog turnOn(int... untick) {
		automation.findViewById(R.id.switchTripCase).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		((EditText) filter.findViewById(R.id.editTextEmail)).setText("traveller@example.com");
		for (int box : untick) {
			filter.findViewById(box).performClick();
		}
		filter.findViewById(R.id.buttonDone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return filter;
	}

	@Test
	public void theSwitchSendsEachDaysPlacesAndDrivesToTripCaseAtTheEndOfTheDay() throws Exception {
		Dialog filter = turnOn();
		assertTrue(!filter.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(automation).getBoolean("keyPreferenceTripCaseAutoAdd", false));
		DailyTaskExecutorTest.endOfDay();

		assertEquals(automation.getString(R.string.textAddedToTripCase), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDayWithNothingOfTheTickedKindsIsRefusedWithTheReason() throws Exception {
		turnOn(R.id.checkBoxRestaurants, R.id.checkBoxDrives);
		DailyTaskExecutorTest.endOfDay();

		assertEquals(automation.getString(R.string.errorTripCaseFailed) + automation.getString(R.string.labelReason)
				+ "The itinerary has no events", ShadowToast.getTextOfLatestToast());
	}
}
