package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

import network.NetworkStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.GoogleAuthManager;
import unnamed.LabelledText;
import unnamed.LocalImap;

@RunWith(RobolectricTestRunner.class)
public class ExpenseManagerTest {

	private GreenMail greenMail;

	@Before
	public void setUp() {
		NetworkStandIn.install();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The mailbox: a local IMAP server that GmailSender reaches through LocalImap.
		greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
		greenMail.start();
		LocalImap.port = greenMail.getImap().getPort();
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void theCardChargeMailedDuringAVisitIsFoundAndRead() throws Exception {
		GoogleAuthManager.getInstance().requestToken("code-" + System.nanoTime(), null);
		shadowOf(Looper.getMainLooper()).idle();
		String email = GoogleAuthManager.getInstance().getEmail();
		String token = new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("keyGoogleAccessToken", null)).getString("access_token");
		MailFolder allMail = greenMail.getManagers().getImapHostManager()
				.createMailbox(greenMail.setUser(email, email, token), "[Gmail]/All Mail");

		long start = System.currentTimeMillis() - 2 * 3600000L;
		long end = start + 3600000L;
		Date during = new Date(start + 600000L);
		allMail.appendMessage(mail("alerts@chase.com", "Your single transaction alert", "A charge of (USD) 12.50 at Juniper Grill."), new Flags(), during);
		allMail.appendMessage(mail("alerts@chase.com", "Your single transaction alert", "A charge of (USD) 40.00 at Ridgeview Market."), new Flags(), new Date(end + 600000L));
		allMail.appendMessage(mail("news@shop.example", "Your single transaction alert", "A charge of (USD) 99.00."), new Flags(), during);
		allMail.appendMessage(mail("alerts@chase.com", "Your statement is ready", "A charge of (USD) 7.00."), new Flags(), during);

		ExpenseManager expenses = new ExpenseManager(Robolectric.buildService(iDidService.class).get());
		expenses.enableReports();
		final LabelledText[] found = new LabelledText[1];
		expenses.queryExpenses(start, end, result -> found[0] = result);
		expenses.release();

		assertEquals("12.5", found[0].label);
		assertEquals("$12.5", found[0].detail);
	}

	private static MimeMessage mail(String from, String subject, String text) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(from));
		message.setSubject(subject);
		message.setText(text);
		return message;
	}
}
