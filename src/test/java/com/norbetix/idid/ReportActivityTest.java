package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.preference.PreferenceManager;

import unnamed.GoogleAuthManager;
import unnamed.LocalSmtp;
import unnamed.PlotList;
import unnamed.TrackRecorder;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	private ServiceController<iDidService> service;
	private GreenMail greenMail;
	private Calendar yesterday;

	@Before
	public void setUp() {
		TestHost.start();
		TestHost.calendarChosen();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		LocalSmtp.port = greenMail.getSmtp().getPort();

		// Yesterday: lunch at Juniper Grill, a drive, then the gym.
		yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		yesterday.set(Calendar.MINUTE, 0);
		long t = yesterday.getTimeInMillis();
		TrackRecorder.getInstance().startHoverTrack(plots(t, 40.01700, -105.27760, 40.01700, -105.27760));
		TrackRecorder.getInstance().getCurrent().addSegment(plots(t + 2700000, 40.01700, -105.27760, 40.01700, -105.27760));
		TrackRecorder.getInstance().startDrivingTrack(plots(t + 2760000, 40.01700, -105.27760, 40.01950, -105.26900, 40.02150, -105.26050));
		TrackRecorder.getInstance().startHoverTrack(plots(t + 3300000, 40.02150, -105.26050, 40.02150, -105.26050));
		TrackRecorder.getInstance().getCurrent().addSegment(plots(t + 6600000, 40.02150, -105.26050, 40.02150, -105.26050));
		TrackRecorder.getInstance().startDrivingTrack(plots(t + 6660000, 40.02150, -105.26050, 40.02150, -105.26050));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		service.destroy();
		greenMail.stop();
	}

	/** Plots a minute apart through the given points, from the time given. */
	static PlotList plots(long time, double... latLng) {
		List<Plot> plots = new ArrayList<Plot>();
		for (int i = 0; i < latLng.length; i += 2) {
			Location location = new Location("gps");
			location.setLatitude(latLng[i]);
			location.setLongitude(latLng[i + 1]);
			location.setAccuracy(10);
			location.setTime(time + i * 30000L);
			plots.add(new Plot(location));
		}
		return new PlotList(plots);
	}

	@Test
	public void yesterdaysVisitsAreShownAndMailed() throws Exception {
		ReportActivity report = Robolectric.setupActivity(ReportActivity.class);
		report.findViewById(R.id.buttonStartDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		report.findViewById(R.id.checkBoxPlaces).performClick();

		// Show: the two visits, then the totals.
		report.findViewById(R.id.buttonShowReport).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown = shadowOf(report).getNextStartedActivity();
		ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, shown).setup().get();
		ListView list = (ListView) results.findViewById(R.id.listResults);
		System.out.println("ROWS " + list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("ROW " + ((TextView) row.findViewById(R.id.textEventTitle)).getText() + " | " + ((TextView) row.findViewById(R.id.textEventDuration)).getText());
		}

		// Narrowed to one place by name, and mailed to the signed-in account.
		((EditText) report.findViewById(R.id.editTextSearch)).setText("Juniper");
		GoogleAuthManager.getInstance().requestToken("code-report", null);
		shadowOf(Looper.getMainLooper()).idle();
		String email = GoogleAuthManager.getInstance().getEmail();
		String token = new JSONObject(PreferenceManager.getDefaultSharedPreferences(report).getString("keyGoogleAccessToken", null)).getString("access_token");
		greenMail.setUser(email, email, token);
		report.findViewById(R.id.buttonEmailReport).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			System.out.println("MAIL " + m.getSubject() + " to " + java.util.Arrays.toString(m.getAllRecipients()) + " from " + java.util.Arrays.toString(m.getFrom()) + "\n" + GreenMailUtil.getBody(m));
		}
	}
}
