/*
 * Collects devices from the Nest, WeMo, Insteon and Wink sources into one map keyed by global id,
 * converting each into a shared iDidDevice record with maker, type, name, structure and state. One
 * shared instance holds the map. refreshDevices clears and rebuilds it in source order, and
 * getDevices shows whatever the last refresh or clearDevices left. Because every source writes
 * into the same map, an id repeated across sources keeps only the later source's entry, and Wink
 * comes last.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.soldelor.wemo.localsdk.WeMoDevice;
import com.norbetix.idid.NestThermostat;
import com.norbetix.idid.R;
import com.norbetix.idid.WeMoManager;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceRegistry {

	private static final String TAG = DeviceRegistry.class.getSimpleName();

	/**
	 * Created lazily by getInstance on its first call and reused afterwards.
	 */
	private static DeviceRegistry instance = null;

	/**
	 * Keyed by iDidDevice.globalId, so putting a second device with the same id replaces the
	 * first.
	 */
	private Map<String, iDidDevice> devices = new HashMap<String, iDidDevice>();

	public static DeviceRegistry getInstance() {
		if (instance == null) {
			instance = new DeviceRegistry();
		}
		return instance;
	}

	void clearDevices() {
		devices.clear();
	}

	/**
	 * Returns the map's live values view, so its contents change on the next refresh or clear
	 * rather than forming a snapshot.
	 */
	public Collection<iDidDevice> getDevices() {
		return devices.values();
	}

	public List<iDidDevice> refreshDevices() {
		// Clearing first drops devices that a source no longer reports.
		devices.clear();

		// Nest devices
		List<NestThermostat> thermostats = NestAutomationManager.getInstance().fetchThermostats();
		if (thermostats != null && !thermostats.isEmpty()) {
			for (NestThermostat thermostat : thermostats) {
				iDidDevice device = new iDidDevice();

				device.maker = "maker_nest";
				device.type = "type_thermostat";
				device.name = thermostat.name;
				device.globalId = thermostat.deviceId;
				device.device = thermostat;

				device.structureName = thermostat.structureName;
				// State is the ambient temperature with the Fahrenheit suffix appended, so 72
				// becomes "72" followed by that text.
				device.state = Long.toString(thermostat.ambientTemperatureF) + iDidApplication
						.getInstance()
						.getString(R.string.textFahrenheit);

				devices.put(device.globalId, device);
			}
		}

		// WeMo devices
		WifiManager mgr =
			(WifiManager)iDidApplication.getInstance().getApplicationContext().getSystemService(Context
				.WIFI_SERVICE);
		// WeMo devices are read only while Wi-Fi is enabled; otherwise none are listed after the
		// clear above.
		if (mgr.isWifiEnabled()) {
			List<WeMoDevice> wemoDevices = WeMoManager.getInstance().getDevices();
			if (wemoDevices != null && !wemoDevices.isEmpty()) {
				for (WeMoDevice wemoDevice : wemoDevices) {
					iDidDevice device = new iDidDevice();

					device.maker = "maker_wemo";
					// Light switches and controllees map to switches and Insight units to outlets;
					// any other type string leaves type unassigned here.
					if (wemoDevice
						.getType()
						.equals("urn:Belkin:device:lightswitch:1") || wemoDevice
						.getType()
						.equals("urn:Belkin:device:controllee:1")) {

						device.type = "type_switch";
					} else if (wemoDevice
						.getType()
						.equals("urn:Belkin:device:insight:1")) {

						device.type = "type_outlet";
					}
					device.name = wemoDevice.getFriendlyName();
					device.globalId = wemoDevice.getUDN();
					device.device = wemoDevice;

					try {
						// The current network name serves as the structure; if reading it throws,
						// a generic Wi-Fi label is used instead.
						device.structureName = mgr.getConnectionInfo().getSSID();
					} catch (Exception ex) {
						device.structureName = iDidApplication.getInstance().getString(R.string.textWiFi);
					}

					String unknown = iDidApplication.getInstance().getString(R.string.textUnknown);
					// Maps the reported state code: "1" to on, "0" to off, "8" to standby, and
					// anything else, including null, to unknown.
					device.state = "1".equals(wemoDevice.getState())
												 ? iDidApplication.getInstance().getString(R.string.actionOn)
												 : "0".equals(wemoDevice.getState())
																	 ? iDidApplication.getInstance().getString(R
																		 .string.actionOff)
																	 : "8".equals(wemoDevice.getState())
																						 ? iDidApplication.getInstance().getString(R.string
																							 .textStandby)
																						 : unknown;

					devices.put(device.globalId, device);
				}
			}
		}

		// Insteon devices
		List<DeviceInfo> insteonDevices = InsteonController.getInstance().getDevices();
		if (insteonDevices != null && !insteonDevices.isEmpty()) {
			for (DeviceInfo insteonDevice : insteonDevices) {
				iDidDevice device = new iDidDevice();

				device.maker = "maker_insteon";
				device.type = "type_switch";
				device.name = insteonDevice.name;
				// Numeric ids become strings so they share the map's key type with the other
				// sources.
				device.globalId = Integer.toString(insteonDevice.id);
				device.structureName = insteonDevice.house;
				device.device = insteonDevice;

				device.state = insteonDevice.state;

				devices.put(device.globalId, device);
			}
		}

		// Wink devices
		List<PlaceInfo> winkDevices = WinkController.getInstance().listDevices();
		if (winkDevices != null && !winkDevices.isEmpty()) {
			for (PlaceInfo winkDevice : winkDevices) {
				iDidDevice device = new iDidDevice();

				device.maker = "maker_wink";
				// Kinds other than switch, door or lock fall back to switch.
				if (winkDevice.kind.equals("switch")) {
					device.type = "type_switch";
				} else if (winkDevice.kind.equals("door")) {
					device.type = "type_door";
				} else if (winkDevice.kind.equals("lock")) {
					device.type = "type_lock";
				} else {
					device.type = "type_switch";
				}
				device.name = winkDevice.name;
				device.globalId = Integer.toString(winkDevice.id);
				device.structureName = iDidApplication.getInstance().getString(R.string.textWink);
				device.device = winkDevice;

				device.state = winkDevice.state;
				device.level = winkDevice.level;
				device.battery = winkDevice.battery;
				device.comment = winkDevice.comment;

				devices.put(device.globalId, device);
			}
		}

		// Returns a copy so later refreshes do not alter the caller's list.
		return new ArrayList<iDidDevice>(devices.values());
	}

}
