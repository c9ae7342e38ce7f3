package unnamed;

import static org.junit.Assert.assertEquals;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmsSenderTest {

	@Test
	public void sameTextToSameNumberWithinASecondGoesOutOnce() {
		ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
		SmsSender sender = new SmsSender();

		sender.sendSms("5551234", "On my way");
		sms.clearLastSentTextMessageParams();
		sender.sendSms("5551234", "ON MY WAY");
		assertEquals(null, sms.getLastSentTextMessageParams());

		sender.sendSms("5559999", "On my way");
		assertEquals("5559999", sms.getLastSentTextMessageParams().getDestinationAddress());
	}
}
