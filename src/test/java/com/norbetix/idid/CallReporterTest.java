package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Log calls: the running service turns the phone's call states into calendar events named after
 * the caller, at the place the call ended; calls under a minute are left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.norbetix.idid", "unnamed"})
public class CallReporterTest {

	private Context app;

	@Before
	public void setUp() {
		app = RecordWhereIveBeenTest.startService();
	}

	@Test
	public void callsAreLoggedWithTheCallersNameAndPlace() throws Exception {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Lee");
		Uri ann = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
		values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, ContentUris.parseId(ann));
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, "(303) 555-0199");
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		RecordWhereIveBeenTest.fix(app, RecordWhereIveBeenTest.GRILL[0], RecordWhereIveBeenTest.GRILL[1]);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

		// a call under a minute is left out
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "3035550199");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "3035550199");
		RecordWhereIveBeenTest.idle(59);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "3035550199");

		// Ann calls; the user talks for two and a half minutes
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "3035550199");
		RecordWhereIveBeenTest.idle(5);
		long answered = ShadowSystem.currentTimeMillis();
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "3035550199");
		RecordWhereIveBeenTest.idle(150);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "3035550199");
		ContentValues incoming = RecordWhereIveBeenTest.awaitEvent(app, "Call from Ann Lee (mobile)");
		assertEquals(answered, (long) incoming.getAsLong(Events.DTSTART));
		assertEquals(answered + 150000, (long) incoming.getAsLong(Events.DTEND));
		assertEquals("230 Main Street, Alder Falls, CO 80302, USA", incoming.getAsString(Events.EVENT_LOCATION));
		assertEquals(app.getResources().getColor(R.color.AliceBlue), (int) incoming.getAsInteger(Events.EVENT_COLOR));

		// the user calls a number that is no contact
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "3035550123"));
		RecordWhereIveBeenTest.idle(5);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		RecordWhereIveBeenTest.idle(90);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		RecordWhereIveBeenTest.awaitEvent(app, "Call to 3035550123");
		assertEquals(2, RecordWhereIveBeenTest.count(app, "Call%"));
	}
}
