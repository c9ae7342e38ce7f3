package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

import unnamed.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class CallForwardingTest {

	private Application app;
	private ServiceController<iDidService> service;
	private ShadowTelephonyManager phone;

	@Before
	public void setUp() {
		TestHost.start();
		TestHost.calendarChosen();
		app = RuntimeEnvironment.getApplication();
		phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		service = Robolectric.buildService(iDidService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void anActionForwardsOnceTheScreenIsOffAndThePhoneIdleThenStops() {
		Settings forward = new Settings();
		forward.callForwardEnabled = true;
		forward.language = "5559999";
		SettingsManager.getInstance().applySettings(forward);
		assertNull("not while the screen is on", dialled());

		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		screenOff();
		assertNull("not during a call", dialled());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		screenOff();
		assertEquals("**21*5559999#", dialled());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("keyForwardingCalls", false));
		assertEquals("5559999", SettingsManager.getInstance().readSettings().language);

		Settings stop = new Settings();
		stop.callForwardEnabled = false;
		SettingsManager.getInstance().applySettings(stop);
		assertEquals("##21#", dialled());
		assertFalse(CallForwarderManager.getInstance().isForwardingEnabled());
	}

	@Test
	public void aPendingRestoreDropsThePendingForwardAndCdmaHasItsOwnCodes() {
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		CallForwarderManager.getInstance().forwardCall("5559999");
		CallForwarderManager.getInstance().restoreForwarding();
		screenOff();
		assertEquals("*73", dialled());
		assertNull(dialled());

		CallForwarderManager.getInstance().forwardCall("5559999");
		assertEquals("*725559999", dialled());
	}

	private void screenOff() {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dialled() {
		Intent call = shadowOf(app).getNextStartedActivity();
		assertTrue(call == null || Intent.ACTION_CALL.equals(call.getAction()));
		return call == null ? null : call.getData().getSchemeSpecificPart();
	}
}
