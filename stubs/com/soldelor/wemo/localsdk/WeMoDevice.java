// Stand-in for the Belkin WeMo local SDK's WeMoDevice, which this machine lacks: one WeMo device on
// the LAN, as WeMoSDKContext knows it: its UDN, UPnP device type, friendly name and binary state
// ("0" off, "1" on, "8" standby).
package com.soldelor.wemo.localsdk;

public class WeMoDevice {

	private final String udn;
	private final String type;
	private final String friendlyName;
	private volatile String state;

	public WeMoDevice(String udn, String type, String friendlyName, String state) {
		this.udn = udn;
		this.type = type;
		this.friendlyName = friendlyName;
		this.state = state;
	}

	public String getUDN() {
		return udn;
	}

	public String getType() {
		return type;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getState() {
		return state;
	}

	void setState(String state) {
		this.state = state;
	}
}
