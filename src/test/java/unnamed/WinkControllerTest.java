package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norbetix.idid.Automation;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.NetworkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WinkControllerTest {

	@Before
	public void setUp() {
		NetworkStandIn.install();
		// Background work runs at once; its result is then delivered by idling the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void signedInLightIsSwitchedOnThroughTheWebApiAndReportedOnce() {
		assertTrue(WinkController.getInstance().requestToken("code-" + System.nanoTime()));
		MakerSettings.getInstance().addInterface("maker_wink");
		PlaceInfo light = device("Porch Light");
		assertEquals("switch", light.phone);
		assertEquals(iDidApplication.getInstance().getString(R.string.actionOff), light.unknownText);

		Automation automation = Automation.fromJson("{\"maker\":\"" + light.typeId + "\",\"name\":\"maker_wink\","
				+ "\"type\":\"type_switch\",\"deviceName\":\"Porch Light\",\"state\":true,\"level\":40}");
		final List<String> reports = new ArrayList<String>();
		WinkController.getInstance().runAutomation(automation, new AutomationSettings() {
			@Override
			public void accept(String result) {
				reports.add(result);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("Porch Light" + iDidApplication.getInstance().getString(R.string.sayTurnedOn)), reports);
		light = device("Porch Light");
		assertEquals(iDidApplication.getInstance().getString(R.string.actionOn), light.unknownText);
		assertEquals(40, light.visitCount);
	}

	private static PlaceInfo device(String name) {
		for (PlaceInfo device : WinkController.getInstance().listDevices()) {
			if (name.equals(device.name)) {
				return device;
			}
		}
		throw new AssertionError("no Wink device " + name);
	}
}
