package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.soldelor.wemo.localsdk.WeMoDevice;
import com.soldelor.wemo.localsdk.WeMoSDKContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.DeviceRegistry;
import unnamed.MakerSettings;

/**
 * Connecting the Nest, Wink and Insteon accounts and the WeMo devices from the Home automation
 * button: each login page's redirect is delivered as the web view delivers it, the vendors' APIs
 * are the network stand-in's, the LAN is the WeMo stand-in's.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeAccountsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static List<String> deviceNames() {
		List<String> names = new ArrayList<String>();
		for (iDidDevice device : DeviceRegistry.getInstance().refreshDevices()) {
			names.add(device.name + "@" + device.structureName + "=" + device.state);
		}
		return names;
	}

	@Test
	public void nestSignsInAndListsTheAccountsThermostat() {
		HomeAutomation.connect(HomeAutomation.open(), HomeAutomation.NEST, "code=nest-code");
		assertEquals(app.getString(R.string.textNestEnabled), HomeAutomation.message());
		assertEquals("[Hallway@Home=70" + app.getString(R.string.textFahrenheit) + "]", deviceNames().toString());
	}

	@Test
	public void aRefusedNestSignInAddsNothing() {
		HomeAutomation.connect(HomeAutomation.open(), HomeAutomation.NEST, "error=access_denied");
		assertEquals(app.getString(R.string.errorNestAuthFailure), HomeAutomation.message());
		assertFalse(MakerSettings.getInstance().hasInterface("maker_nest"));
	}

	@Test
	public void winkSignsInThroughItsLoginPageAndListsTheAccountsDevices() {
		HomeAutomation.connect(HomeAutomation.open(), HomeAutomation.WINK, "code=wink-code");
		assertEquals(app.getString(R.string.textWinkEnabled), HomeAutomation.message());
		List<String> devices = deviceNames();
		assertEquals(4, devices.size());
		assertTrue(devices.toString(), devices.contains("Front Door@" + app.getString(R.string.textWink) + "=" + app.getString(R.string.textLocked)));
	}

	@Test
	public void insteonExchangesTheLoginsCodeAndListsTheAccountsDevices() {
		HomeAutomation.connect(HomeAutomation.open(), HomeAutomation.INSTEON, "code=insteon-code");
		assertEquals("[Lamp@Home=" + app.getString(R.string.actionOff) + "]", deviceNames().toString());
	}

	@Test
	public void aRefusedInsteonSignInAddsNothing() {
		HomeAutomation.connect(HomeAutomation.open(), HomeAutomation.INSTEON, "error=access_denied");
		assertFalse(MakerSettings.getInstance().hasInterface("maker_insteon"));
	}

	@Test
	public void weMoTurnsOnAndOffAndTheListLeadsToTheAuthorizations() {
		((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		WeMoSDKContext.putDeviceOnLAN(new WeMoDevice("uuid:Socket-1_0-HALL", "urn:Belkin:device:controllee:1", "Hall Light", "0"));
		WeMoManager.getInstance().refreshDevices();
		AutomationActivity automation = HomeAutomation.open();
		HomeAutomation.tick(HomeAutomation.WEMO);
		List<String> devices = deviceNames();
		assertTrue(devices.toString(), devices.size() == 1 && devices.get(0).startsWith("Hall Light@"));

		HomeAutomation.tick(HomeAutomation.WEMO);
		assertEquals("[]", deviceNames().toString());
		HomeAutomation.openDevices();
		assertEquals(ListAuthorizationsActivity.class.getName(), shadowOf(automation).getNextStartedActivity().getComponent().getClassName());
	}
}
