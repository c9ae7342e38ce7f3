package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.soldelor.wemo.localsdk.WeMoDevice;
import com.soldelor.wemo.localsdk.WeMoSDKContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AutomationSettings;

@RunWith(RobolectricTestRunner.class)
public class WeMoManagerTest {

	@Test
	public void automationSwitchesTheDeviceOnAndReportsOnce() {
		Context app = iDidApplication.getInstance();
		((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// The stand-in's LAN holds one switch, now off.
		WeMoDevice lamp = new WeMoDevice("uuid:Socket-1_0-LAMP", "urn:Belkin:device:controllee:1", "Lamp", "0");
		WeMoSDKContext.putDeviceOnLAN(lamp);
		WeMoManager manager = WeMoManager.getInstance();
		manager.refreshDevices();
		shadowOf(Looper.getMainLooper()).idle();

		Automation automation = Automation.createNewAutomation();
		automation.maker = "uuid:Socket-1_0-LAMP";
		automation.name = "maker_wemo";
		automation.type = "type_switch";
		automation.deviceName = "Lamp";
		automation.state = Boolean.TRUE;
		final List<String> reports = new ArrayList<String>();
		manager.executeAutomation(automation, new AutomationSettings() {
			@Override
			public void accept(String result) {
				reports.add(result);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// The request's time-out comes after the device answered: nothing more is reported.
		app.sendBroadcast(new Intent("34.com.norbetix.idid.action.wemo.set.timeout"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("1", lamp.getState());
		assertEquals(Arrays.asList("Lamp" + app.getString(R.string.sayTurnedOn)), reports);
	}
}
