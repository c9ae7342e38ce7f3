package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.soldelor.wemo.localsdk.WeMoDevice;
import com.soldelor.wemo.localsdk.WeMoSDKContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AutomationEntry;
import unnamed.AutomationSettings;
import unnamed.Listener;
import unnamed.MakerSettings;

/**
 * Controls WeMo switches. Requests are sent to the WeMo SDK, and the result is
 * reported to a callback when the device notifies a state change or when the
 * request times out.
 */
public class WeMoManager extends BroadcastReceiver implements Listener, WeMoSDKContext.NotificationListener
{
	private static final String TAG = WeMoManager.class.getSimpleName();
	private static WeMoManager instance = null;
	private WeMoSDKContext sdkContext = null;
	private boolean registered = false;
	private Map<String, WeMoDevice> devicesByUdn = new HashMap<String, WeMoDevice>();

	/**
	 * Pending automation. Don't trigger another automation while one is pending.
	 */
	AutomationEntry pendingAutomation = null;

	/**
	 * Singleton constructor. Not called by clients.
	 */
	protected WeMoManager()
	{
		initSdk();
		refreshDevices();
		WiFiStatusReceiver.getInstance().addListener(this);
	}

	/**
	 * Returns the one instance of this class.
	 * 
	 * @return The one instance of this class.
	 */
	public static WeMoManager getInstance()
	{
		if (instance == null)
		{
			instance = new WeMoManager();
		}
		return instance;
	}

	/**
	 * Refreshes the list of devices.
	 */
	@Override
	public void onStart()
	{
		refreshDevices();
	}

	/**
	 * Reports any pending automation as failed.
	 */
	@Override
	public void onStop()
	{
		handleTimeout();
	}

	/**
	 * Shuts down the WeMoManager and releases resources.
	 */
	protected void shutdown()
	{
		handleTimeout();
		if (registered)
		{
			iDidApplication.getInstance().unregisterReceiver(this);
			registered = false;
		}
		sdkContext.stop();
		sdkContext = null;
		instance = null;
	}

	/**
	 * Returns the list of available WeMo switches, or null if the user
	 * has disabled them.
	 * 
	 * @return A list of WeMo switches, or null.
	 */
	public List<WeMoDevice> getDevices()
	{
		List<WeMoDevice> result = null;
		if (!MakerSettings.getInstance().hasInterface("maker_wemo"))
		{
			result = null;
		}
		else
		{
			result = new ArrayList<WeMoDevice>(devicesByUdn.size());
			result.addAll(devicesByUdn.values());
		}
		return result;
	}

	/**
	 * Sends a request to a WeMo switch to set a certain state. The result is
	 * reported to the callback later.
	 * 
	 * @param automation The automation instructions to execute.
	 * @param settings The callback that receives the result text, or null if nothing was done.
	 */
	public void executeAutomation(Automation automation, AutomationSettings settings)
	{
		Set<String> interfaces = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance())
				.getStringSet("keyAutomationInterfaces", null);
		if ( (interfaces != null) && (!interfaces.isEmpty()) && (!interfaces.contains("maker_wemo")) )
		{
			settings.accept(null);
		}
		else if ( (pendingAutomation != null) ||
				(automation.state == null) ||
				(!((WifiManager)iDidApplication.getInstance().getApplicationContext().getSystemService(
						Context.WIFI_SERVICE)).isWifiEnabled()) )
		{
			settings.accept(null);
		}
		else
		{
			applyAutomationState(automation, settings);
		}
	}

	/**
	 * Sends the desired state to the switch asynchronously, and sets a timeout to
	 * clear the blocking automation.
	 * 
	 * @param automation The automation object containing the next state to set.
	 * @param settings The callback that receives the result text.
	 */
	protected void applyAutomationState(Automation automation, AutomationSettings settings)
	{
		StringBuilder text = new StringBuilder();
		boolean pending = false;
		WeMoDevice device = devicesByUdn.get(automation.maker);
		if (device != null)
		{
			if (automation.state)
			{
				// Turn device on.
				if (!device.getState().equals("1"))
				{
					sdkContext.setDeviceState("1", automation.maker);
					pending = true;
				}
				else
				{
					text.append(automation.deviceName);
					text.append(iDidApplication.getInstance().getString(R.string.sayIsAlreadyOn));
				}
			}
			else
			{
				// Turn device off.
				if (!device.getState().equals("0"))
				{
					sdkContext.setDeviceState("0", automation.maker);
					pending = true;
				}
				else
				{
					text.append(automation.deviceName);
					text.append(iDidApplication.getInstance().getString(R.string.sayIsAlreadyOff));
				}
			}
		}
		if (pending)
		{
			pendingAutomation = new AutomationEntry(automation, settings);
			scheduleTimeout(automation.id);
		}
		else
		{
			settings.accept(text.toString());
		}
	}

	/**
	 * Sets an alarm to time out the request.
	 * 
	 * @param id The ID of the automation.
	 */
	private void scheduleTimeout(String id)
	{
		if (!registered)
		{
			IntentFilter filter = new IntentFilter("34.com.norbetix.idid.action.wemo.set.timeout");
			iDidApplication.getInstance().registerReceiver(this, filter);
			registered = true;
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(iDidApplication.getInstance(), 0,
				new Intent("34.com.norbetix.idid.action.wemo.set.timeout"), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager)iDidApplication.getInstance().getSystemService(
				Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 5000, pendingIntent);
	}

	/**
	 * Initializes the SDK.
	 */
	private void initSdk()
	{
		sdkContext = new WeMoSDKContext(iDidApplication.getInstance());
		sdkContext.addNotificationListener(this);
	}

	/**
	 * Asks the SDK to scan for WeMo devices on the LAN.
	 */
	protected void refreshDevices()
	{
		if (sdkContext != null)
		{
			sdkContext.refreshListOfWeMoDevicesOnLAN();
		}
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("34.com.norbetix.idid.action.wemo.set.timeout"))
		{
			handleTimeout();
		}
	}

	/**
	 * Receives notifications from the WeMo SDK.
	 */
	@Override
	public void onNotify(String event, String udn)
	{
		if ( (event == null) || (event.isEmpty()) || (sdkContext == null) )
		{
			return;
		}

		if (event.equals("refresh"))
		{
			ArrayList<String> udns = sdkContext.getListOfWeMoDevicesOnLAN();
			if ( (udns != null) && (!udns.isEmpty()) )
			{
				for (String deviceUdn : udns)
				{
					WeMoDevice device = sdkContext.getWeMoDeviceByUDN(deviceUdn);
					if (device != null)
					{
						devicesByUdn.put(deviceUdn, device);
					}
				}
			}
		}
		else if (event.equals("remove"))
		{
			devicesByUdn.remove(udn);
		}
		else if (event.equals("add") || event.equals("update") || event.equals("change_state"))
		{
			WeMoDevice device = sdkContext.getWeMoDeviceByUDN(udn);
			if (device != null)
			{
				devicesByUdn.put(udn, device);
			}
		}
		else if (event.equals("set_state"))
		{
			WeMoDevice device = sdkContext.getWeMoDeviceByUDN(udn);
			if (device != null)
			{
				devicesByUdn.put(udn, device);
				onDeviceStateChanged(device);
			}
		}
	}

	/**
	 * Handles a WeMo device event notifying iDid that the device state changed.
	 * 
	 * @param device The WeMo object containing the new state.
	 */
	private void onDeviceStateChanged(WeMoDevice device)
	{
		Automation automation = null;
		AutomationSettings settings = null;
		if ( (pendingAutomation != null) &&
				(pendingAutomation.automation.maker.equals(device.getUDN())) &&
				( (pendingAutomation.automation.state && device.getState().equals("1")) ||
				(pendingAutomation.automation.state && device.getState().equals("8")) ||
				(!pendingAutomation.automation.state && device.getState().equals("0")) ) )
		{
			// Cancel alarm for timeout.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(iDidApplication.getInstance(), 0,
					new Intent("34.com.norbetix.idid.action.wemo.set.timeout"), PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager)iDidApplication.getInstance().getSystemService(
					Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);

			settings = pendingAutomation.payload;
			automation = pendingAutomation.automation;
			pendingAutomation = null;
		}
		if (settings != null)
		{
			StringBuilder text = new StringBuilder();
			if ( (device.getState().equals("1")) || (device.getState().equals("8")) )
			{
				text.append(automation.deviceName);
				text.append(iDidApplication.getInstance().getString(R.string.sayTurnedOn));
			}
			else if (device.getState().equals("0"))
			{
				text.append(automation.deviceName);
				text.append(iDidApplication.getInstance().getString(R.string.sayTurnedOff));
			}
			else
			{
				text.append(iDidApplication.getInstance().getString(R.string.sayUnableToControl));
				text.append(automation.deviceName);
				text.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
			}
			settings.accept(text.toString());
		}
	}

	/**
	 * Reports a pending automation as failed and clears it.
	 */
	private void handleTimeout()
	{
		if (pendingAutomation != null)
		{
			Automation automation = pendingAutomation.automation;
			AutomationSettings settings = pendingAutomation.payload;
			pendingAutomation = null;
			if (settings != null)
			{
				StringBuilder text = new StringBuilder();
				text.append(iDidApplication.getInstance().getString(R.string.sayUnableToControl));
				text.append(automation.deviceName);
				text.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
				settings.accept(text.toString());
			}
		}
	}
}
