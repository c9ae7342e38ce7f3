package com.norbetix.idid;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CalendarContract.Events;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.GoogleAuthManager;
import unnamed.IdidHelper;
import unnamed.LocalImap;

@RunWith(RobolectricTestRunner.class)
public class ExpenseManagerTest {

	private ServiceController<iDidService> service;
	private GreenMail greenMail;

	@Before
	public void setUp() {
		service = AppRun.start();
		greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
		greenMail.start();
		LocalImap.port = greenMail.getImap().getPort();
	}

	@After
	public void tearDown() {
		service.destroy();
		greenMail.stop();
	}

	private static MimeMessage mail(String text) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		// GreenMail's FROM search matches whole addresses, Gmail's any part: the bank writes from its bare domain.
		message.setFrom(new InternetAddress("chase.com"));
		message.setSubject("Your single transaction alert");
		message.setText(text);
		return message;
	}

	@Test
	public void chargesMailedAfterAVisitAreRecordedOnItWhenTheNextPlaceIsEntered() throws Exception {
		String token = AppRun.signIn("code-expenses");
		String email = GoogleAuthManager.getInstance().getEmail();
		MailFolder allMail = greenMail.getManagers().getImapHostManager().createMailbox(greenMail.setUser(email, email, token), "[Gmail]/All Mail");
		Robolectric.setupActivity(AutomationActivity.class).findViewById(R.id.switchExpenseTracking).performClick();

		// Dinner at the grill across midnight (GreenMail matches IMAP's ON only at midnight itself),
		// then the drive to the gym.
		long now = System.currentTimeMillis();
		long midnight = IdidHelper.startOfDayMillisOf(now - 2 * 3600000L);
		long dinner = midnight - 1800000L;
		AppRun.visit(dinner, AppRun.GRILL);
		AppRun.drive(dinner + 3600000L, AppRun.GRILL_TO_GYM);

		// The bank's mails come in later, before the gym is entered.
		allMail.appendMessage(mail("A charge of (EUR) 12.50 at Juniper Grill."), new Flags(), new Date(dinner + 1200000L));
		allMail.appendMessage(mail("A charge of (EUR) 3.25 at Juniper Grill."), new Flags(), new Date(dinner + 1500000L));
		allMail.appendMessage(mail("A charge of (EUR) 1,250.00 at Juniper Grill."), new Flags(), new Date(dinner + 1800000L));
		AppRun.visit(dinner + 4200000L, AppRun.GYM);

		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
				new String[] {Events.DESCRIPTION}, Events.DTSTART + " = ?", new String[] {Long.toString(dinner)}, null);
		cursor.moveToFirst();
		String description = cursor.getString(0);
		cursor.close();
		assertTrue(description, description.contains("iDid-Expense: €1265.75\r\n"));
	}
}
