// Stand-in for the Belkin WeMo local SDK's WeMoSDKContext, which this machine lacks. The LAN it
// talks to is a small in-memory list of devices, filled by whoever plays the LAN (the tests, the
// start example) through putDeviceOnLAN. A refresh finds the devices now on that list; setting a
// state changes that device's state. Both are answered later on the main thread, by "refresh" and
// "set_state" notifications; a device not on the LAN never answers.
package com.soldelor.wemo.localsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeMoSDKContext {

	public interface NotificationListener {
		void onNotify(String event, String udn);
	}

	/** The devices answering on the LAN, by UDN. */
	private static final Map<String, WeMoDevice> lan = new LinkedHashMap<String, WeMoDevice>();

	private final Handler handler;
	private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();
	/** The devices found by the last refresh, by UDN. */
	private final Map<String, WeMoDevice> found = new LinkedHashMap<String, WeMoDevice>();
	private volatile boolean stopped = false;

	public WeMoSDKContext(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/** The LAN's part: a device that from now on answers on the LAN (replacing one of the same UDN). */
	public static void putDeviceOnLAN(WeMoDevice device) {
		synchronized (lan) {
			lan.put(device.getUDN(), device);
		}
	}

	public void addNotificationListener(NotificationListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void refreshListOfWeMoDevicesOnLAN() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (lan) {
					synchronized (found) {
						found.clear();
						found.putAll(lan);
					}
				}
				notifyListeners("refresh", null);
			}
		});
	}

	public ArrayList<String> getListOfWeMoDevicesOnLAN() {
		synchronized (found) {
			return new ArrayList<String>(found.keySet());
		}
	}

	public WeMoDevice getWeMoDeviceByUDN(String udn) {
		synchronized (found) {
			return found.get(udn);
		}
	}

	public void setDeviceState(final String state, final String udn) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				WeMoDevice device;
				synchronized (lan) {
					device = lan.get(udn);
				}
				if (device == null) {
					return;
				}
				device.setState(state);
				synchronized (found) {
					found.put(udn, device);
				}
				notifyListeners("set_state", udn);
			}
		});
	}

	/** Stops all notifications. */
	public void stop() {
		stopped = true;
		synchronized (listeners) {
			listeners.clear();
		}
	}

	private void notifyListeners(String event, String udn) {
		if (stopped) {
			return;
		}
		List<NotificationListener> targets;
		synchronized (listeners) {
			targets = new ArrayList<NotificationListener>(listeners);
		}
		for (NotificationListener listener : targets) {
			listener.onNotify(event, udn);
		}
	}
}
