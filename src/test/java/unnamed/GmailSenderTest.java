package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import network.NetworkStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GmailSenderTest {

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
	public void aSearchFindsOnlyTheSendersMailWithTheSubjectReceivedInTheWindow() throws Exception {
		GoogleAuthManager.getInstance().requestToken("code-" + System.nanoTime(), null);
		shadowOf(Looper.getMainLooper()).idle();
		String email = GoogleAuthManager.getInstance().getEmail();
		String token = new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("keyGoogleAccessToken", null)).getString("access_token");
		MailFolder allMail = greenMail.getManagers().getImapHostManager()
				.createMailbox(greenMail.setUser(email, email, token), "[Gmail]/All Mail");

		// A visit from 23:00 to 00:30 (the window crosses midnight: GreenMail matches IMAP's ON
		// only at midnight itself).
		long start = time(15, 23, 0);
		long end = time(16, 0, 30);
		allMail.appendMessage(mail("alerts@chase.com", "Your single transaction alert", "A charge of (USD) 12.50 at Juniper Grill."), new Flags(), new java.util.Date(time(15, 23, 40)));
		allMail.appendMessage(mail("alerts@chase.com", "Your single transaction alert", "A charge of (USD) 40.00 at Ridgeview Market."), new Flags(), new java.util.Date(time(15, 22, 0)));
		allMail.appendMessage(mail("news@shop.example", "Your single transaction alert", "A charge of (USD) 99.00."), new Flags(), new java.util.Date(time(15, 23, 40)));
		allMail.appendMessage(mail("alerts@chase.com", "Your statement is ready", "A charge of (USD) 7.00."), new Flags(), new java.util.Date(time(15, 23, 40)));

		MailSearchRequest request = new MailSearchRequest();
		request.from = "alerts@chase.com";
		request.subject = "single transaction";
		request.startTime = start;
		request.endTime = end;
		final List<MailMessage> found = new ArrayList<MailMessage>();
		request.callback = new PlaceResultListener() {
			@Override
			public void onResult(MailMessage mailMessage) {
				found.add(mailMessage);
			}
		};
		GmailSender.getInstance().fetchMail(request);

		assertEquals(2, found.size());
		assertEquals("alerts@chase.com", found.get(0).from);
		assertEquals("Your single transaction alert", found.get(0).subject);
		assertTrue(found.get(0).body.contains("(USD) 12.50 at Juniper Grill"));
		// The end of the results.
		assertNull(found.get(1));
	}

	private static long time(int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2024, Calendar.JANUARY, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	private static MimeMessage mail(String from, String subject, String text) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(from));
		message.setSubject(subject);
		message.setText(text);
		return message;
	}
}
