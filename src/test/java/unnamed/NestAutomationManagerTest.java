package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norbetix.idid.Automation;
import com.norbetix.idid.NestThermostat;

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
public class NestAutomationManagerTest {

	@Before
	public void setUp() {
		NetworkStandIn.install();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void signedInThermostatIsSetToARangeAndReportedOnce() {
		final List<String> outcomes = new ArrayList<String>();
		NestAutomationManager.getInstance().exchangeAuthCode("code-" + System.nanoTime(), new NestAutomationManager.AuthCallback() {
			@Override
			public void onSuccess() {
				outcomes.add("success");
			}

			@Override
			public void onFailure() {
				outcomes.add("failure");
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("success"), outcomes);
		MakerSettings.getInstance().addInterface("maker_nest");
		NestThermostat hallway = NestAutomationManager.getInstance().fetchThermostats().get(0);
		assertEquals("Home", hallway.structureName);

		Automation automation = Automation.fromJson("{\"name\":\"maker_nest\",\"type\":\"type_thermostat\",\"deviceName\":\"Hallway\","
				+ "\"state\":true,\"thermostat\":{\"id\":\"" + hallway.deviceId + "\",\"mode\":\"heat-cool\",\"minTemp\":65,\"maxTemp\":75}}");
		final List<String> reports = new ArrayList<String>();
		NestAutomationManager.getInstance().applyAutomation(automation, new AutomationSettings() {
			@Override
			public void accept(String result) {
				reports.add(result);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("Hallway: keep between 65 and 75 degrees. "), reports);
		hallway = NestAutomationManager.getInstance().fetchThermostats().get(0);
		assertEquals("heat-cool", hallway.hvacMode);
		assertEquals(65, hallway.targetTemperatureLowF);
		assertEquals(75, hallway.targetTemperatureHighF);
	}
}
