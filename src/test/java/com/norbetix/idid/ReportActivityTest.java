package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.GoogleAuthManager;
import unnamed.LocalSmtp;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	private ServiceController<iDidService> service;
	private GreenMail greenMail;

	@Before
	public void setUp() {
		service = AppRun.start();
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		LocalSmtp.port = greenMail.getSmtp().getPort();
	}

	@After
	public void tearDown() {
		service.destroy();
		greenMail.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void yesterdaysVisitsAreShownByKindAndNameAndMailedToTheAccount() throws Exception {
		// Yesterday: lunch at the grill, a drive, the gym; then a drive home.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		long noon = yesterday.getTimeInMillis();
		AppRun.visit(noon, AppRun.GRILL);
		AppRun.drive(noon + 3600000L, AppRun.GRILL_TO_GYM);
		AppRun.visit(noon + 4200000L, AppRun.GYM);
		AppRun.drive(noon + 7800000L, AppRun.GYM_TO_GRILL);

		// From yesterday (to today), places only.
		ReportActivity report = Robolectric.setupActivity(ReportActivity.class);
		report.findViewById(R.id.buttonStartDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		report.findViewById(R.id.checkBoxPlaces).performClick();
		report.findViewById(R.id.buttonShowReport).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, shadowOf(report).getNextStartedActivity()).setup().get();
		ListView list = (ListView) results.findViewById(R.id.listResults);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Visited Juniper Grill", text(list.getAdapter().getView(0, null, list), R.id.textEventTitle));
		assertEquals("Visited Summit Fitness", text(list.getAdapter().getView(1, null, list), R.id.textEventTitle));
		assertEquals("1h 58m", text(list.getAdapter().getView(2, null, list), R.id.textEventDuration));

		// Only the grill, mailed to the signed-in account.
		String token = AppRun.signIn("code-report");
		String email = GoogleAuthManager.getInstance().getEmail();
		greenMail.setUser(email, email, token);
		((EditText) report.findViewById(R.id.editTextSearch)).setText("Juniper");
		report.findViewById(R.id.buttonEmailReport).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(report.getString(R.string.textReportEmailed) + email, ShadowToast.getTextOfLatestToast());
		MimeMessage[] mails = greenMail.getReceivedMessagesForDomain(email);
		assertEquals(1, mails.length);
		assertTrue(mails[0].getSubject().startsWith(report.getString(R.string.textiDidAppEmailSubject)));
		String body = GreenMailUtil.getBody(mails[0]);
		assertTrue(body, body.contains("<td>Juniper Grill</td><td>230 Main Street, Alder Falls, CO 80302, USA</td><td>59"));
		assertTrue(body, !body.contains("Summit Fitness"));
	}

	@Test
	public void withoutAGoogleAccountMailingLeadsToTheGoogleSignIn() {
		ReportActivity report = Robolectric.setupActivity(ReportActivity.class);
		report.findViewById(R.id.buttonEmailReport).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AutomationActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
	}
}
