package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import unnamed.GoogleAuthManager;
import unnamed.IdidHelper;
import unnamed.LocalSmtp;

@RunWith(RobolectricTestRunner.class)
public class DailyTaskExecutorTest {

	private ServiceController<iDidService> service;
	private GreenMail greenMail;

	@Before
	public void setUp() {
		service = AppRun.start();
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		LocalSmtp.port = greenMail.getSmtp().getPort();

		// Lunch at the grill yesterday; today, right after midnight, the gym and the drive back.
		long today = IdidHelper.startOfDayMillisOf(System.currentTimeMillis());
		AppRun.visit(today - 12 * 3600000L, AppRun.GRILL);
		AppRun.drive(today - 8 * 3600000L, AppRun.GRILL_TO_GYM);
		AppRun.visit(today + 600000L, AppRun.GYM);
		AppRun.drive(today + 4200000L, AppRun.GYM_TO_GRILL);
		AppRun.visit(today + 4500000L, AppRun.GRILL);
	}

	@After
	public void tearDown() {
		service.destroy();
		greenMail.stop();
	}

	/** The daily alarm goes off, at the end of the day, as the phone's alarm service sends it. */
	static void endOfDay() throws Exception {
		ScheduledAlarm daily = null;
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("J.com.norbetix.idid.action.wake.task.executor".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				daily = alarm;
			}
		}
		assertEquals(IdidHelper.endOfDayMillis(), daily.getTriggerAtMs());
		assertEquals(24 * 3600000L, daily.getIntervalMs());
		daily.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String nightlyReport(GreenMail greenMail) throws Exception {
		String email = GoogleAuthManager.getInstance().getEmail();
		MimeMessage[] mails = greenMail.getReceivedMessagesForDomain(email);
		assertEquals(1, mails.length);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.textiDidAppEmailSubject) + " "
				+ IdidHelper.formatDate(java.util.Calendar.getInstance()), mails[0].getSubject());
		return GreenMailUtil.getBody(mails[0]);
	}

	@Test
	public void theNightlyReportSwitchMailsTheDaysEventsWhenTheDayEnds() throws Exception {
		String token = AppRun.signIn("code-nightly");
		greenMail.setUser(GoogleAuthManager.getInstance().getEmail(), GoogleAuthManager.getInstance().getEmail(), token);
		Robolectric.setupActivity(AutomationActivity.class).findViewById(R.id.switchNightlyReports).performClick();
		endOfDay();

		String body = nightlyReport(greenMail);
		assertTrue(body, body.contains("<td>Summit Fitness</td><td>45 Quarry Lane, Alder Falls, CO 80302, USA</td><td>59 minutes</td>"));
		assertTrue(body, body.contains("<td>Drove to Juniper Grill</td>"));
		assertTrue(body, !body.contains("<td>Juniper Grill</td>"));
	}

	@Test
	public void afterTheServiceRestartsTheReportStillGoesOutWithAFreshToken() throws Exception {
		greenMail.stop();
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		LocalSmtp.port = greenMail.getSmtp().getPort();
		String token = AppRun.signIn("code-restart");
		Robolectric.setupActivity(AutomationActivity.class).findViewById(R.id.switchNightlyReports).performClick();

		// iDid is stopped and started again in the same process, hours after the sign-in: the
		// hour-long token has expired.
		service.destroy();
		JSONObject stored = new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("keyGoogleAccessToken", null));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("keyGoogleAccessToken", stored.put("expiry", System.currentTimeMillis() - 1000).toString()).commit();
		ReflectionHelpers.setStaticField(GoogleAuthManager.class, "instance", null);
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		endOfDay();

		assertTrue(nightlyReport(greenMail).contains("<td>Summit Fitness</td>"));
		String refreshed = new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("keyGoogleAccessToken", null)).getString("access_token");
		assertTrue(!refreshed.equals(token));
	}
}
