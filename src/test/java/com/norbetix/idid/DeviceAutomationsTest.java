package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelor.wemo.localsdk.WeMoDevice;
import com.soldelor.wemo.localsdk.WeMoSDKContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import unnamed.DeviceRegistry;
import unnamed.MakerSettings;
import unnamed.NestAutomationManager;

/**
 * Automations set in the list that the place, drive and sleep screens open, run by MakerSettings
 * as ActionDispatcher runs them, on the network stand-in's Nest, Wink and Insteon accounts and the
 * WeMo stand-in's LAN, with the light sensor's reading.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAutomationsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
	private AutomationActivity automation;

	@Before
	public void setUp() {
		TestHost.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(sensors).addSensor(light);
		automation = HomeAutomation.open();
		HomeAutomation.connect(automation, HomeAutomation.WINK, "code=wink-" + System.nanoTime());
	}

	private void lightReading(float lux, int accuracy) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {lux}).setAccuracy(accuracy).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String state(String name) {
		for (iDidDevice device : DeviceRegistry.getInstance().refreshDevices()) {
			if (name.equals(device.name)) {
				return device.state;
			}
		}
		throw new AssertionError("no device " + name);
	}

	@Test
	public void aPlaceAutomationSetOnlyWhenDarkRunsOnceTheLightSensorReadsDark() {
		ListAutomationsActivity list = Robolectric.buildActivity(ListAutomationsActivity.class,
				new Intent(app, ListAutomationsActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.layoutAutomations);
		ViewGroup porch = null;
		for (int i = 0; i < rows.getChildCount(); i++) {
			if ("Porch Light".equals(((TextView) rows.getChildAt(i).findViewById(R.id.textDeviceName)).getText().toString())) {
				porch = (ViewGroup) rows.getChildAt(i);
			}
		}
		porch.findViewById(R.id.radioOn).performClick();
		porch.findViewById(R.id.switchDark).performClick();
		list.findViewById(R.id.buttonSaveSettings).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Automations set = Automations.fromJson(shadowOf(list).getResultIntent().getStringExtra("keyAutomations"));

		// Arriving with the room lit: a low-accuracy reading is no reading, the next one says light.
		MakerSettings.getInstance().runAutomations(set, null);
		lightReading(0.1f, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		lightReading(120f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals(app.getString(R.string.actionOff), state("Porch Light"));

		// Arriving after dark.
		MakerSettings.getInstance().runAutomations(set, null);
		lightReading(0.1f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals(app.getString(R.string.actionOn), state("Porch Light"));
		assertEquals(app.getString(R.string.textLocked), state("Front Door"));
	}

	@Test
	public void withNoLightReadingEveryMakersDeviceIsSetInTurn() {
		HomeAutomation.connect(automation, HomeAutomation.NEST, "code=nest-" + System.nanoTime());
		HomeAutomation.connect(automation, HomeAutomation.INSTEON, "code=insteon-" + System.nanoTime());
		automation.findViewById(R.id.buttonHomeAutomation).performClick();
		HomeAutomation.tick(HomeAutomation.WEMO);
		((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		WeMoDevice lamp = new WeMoDevice("uuid:Socket-1_0-DESK", "urn:Belkin:device:controllee:1", "Desk", "0");
		WeMoSDKContext.putDeviceOnLAN(lamp);
		WeMoManager.getInstance().refreshDevices();
		shadowOf(Looper.getMainLooper()).idle();

		String dark = "\"whereIAm\":true,\"secure\":true";
		Automations set = Automations.fromJson("{\"automations\":["
				+ "{\"id\":\"a1\",\"name\":\"maker_nest\",\"maker\":\"peyiJNo0IldT2YlIVtYaGQ\",\"type\":\"type_thermostat\",\"deviceName\":\"Hallway\",\"state\":true," + dark
				+ ",\"thermostat\":{\"id\":\"peyiJNo0IldT2YlIVtYaGQ\",\"mode\":\"cool\",\"target\":72}},"
				+ "{\"id\":\"a2\",\"name\":\"maker_wink\",\"maker\":\"103\",\"type\":\"type_lock\",\"deviceName\":\"Front Door\",\"state\":true," + dark + "},"
				+ "{\"id\":\"a3\",\"name\":\"maker_insteon\",\"maker\":\"201\",\"type\":\"type_switch\",\"deviceName\":\"Lamp\",\"state\":true,\"level\":60," + dark + "},"
				+ "{\"id\":\"a4\",\"name\":\"maker_wemo\",\"maker\":\"uuid:Socket-1_0-DESK\",\"type\":\"type_switch\",\"deviceName\":\"Desk\",\"state\":true," + dark + "}]}");
		MakerSettings.getInstance().runAutomations(set, null);
		// The sensor gives nothing within its time: the reading is unknown, which skips no entry.
		app.sendBroadcast(new Intent("33.com.norbetix.idid.action.sensor.timeout"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("cool", NestAutomationManager.getInstance().fetchThermostats().get(0).hvacMode);
		assertEquals(app.getString(R.string.textUnlocked), state("Front Door"));
		assertEquals(app.getString(R.string.actionOn), state("Lamp"));
		assertEquals("1", lamp.getState());
	}
}
