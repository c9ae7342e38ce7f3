package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Handles notifications caused by events triggered because the user plugged 
 * the phone to the charger or disconnected it from the charger.
 */
public class ChargerManager extends BroadcastReceiver {
	
	// Keep the singleton reference
	private static ChargerManager instance = null;
	
	// The service where this class is running under 
	private iDidService service = null;
	
	// Keeps if we are registered for these events 
	private boolean registered = false;

	/**
	 * The default constructor
	 * 
	 * @param owner The owning service for this class
	 */
	protected ChargerManager(iDidService owner)
	{
		// Keep the service that this class lives under
		service = owner;
		
		// Register the broadcast receiver
		register();
		
		// Initialize the singleton
		instance = this;
	}
	
	/** 
	 * Returns the singleton instance of this class
	 *   
	 * @return The singleton instance
	 */
	protected static ChargerManager getInstance()
	{
		// Null until the constructor runs and again after unregister.
		return instance;
	}
	
	/**
	 * Broadcast receiver
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Make sure we have a service to serve the request
		if (service == null) {
			// Broadcasts are ignored when there is no owning service or it is not running.
			return;
		}
		
		// If the local service is not running we have no point 
		// continuing since we can not serve anything
		if (!iDidService.isServiceRunning(context)) {
			return;
		}
		
		// The phone just got plugged to a charger, do a refresh;
		// when it gets unplugged, do an update
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			// Trigger a refresh
			service.requestPlotRefresh();
		} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
			// Trigger an update
			service.requestPlotUpdate();
		}
	}
	
	/**
	 * Unregisters any system service notifications registered for this class
	 */
	protected void unregister()
	{
		// The flag keeps unregisterReceiver from being called twice; Android throws
		// IllegalArgumentException for a receiver that is not registered.
		if (registered) {
			// Unregister ALL notifications
			service.unregisterReceiver(this);
			
			// Mark as unregistered so we don't do it more than once
			registered = false;
		}
		
		// Drop the singleton
		instance = null;
	}
	
	/**
	 * Registers to listen to charger notifications
	 */
	private void register()
	{
		// Registering twice would deliver each broadcast twice.
		if (registered) {
			// We have already registered ignore
			return;
		}
		
		// Register for charger connect and disconnect events
		IntentFilter filter = new IntentFilter();
		// Connecting the charger requests a plot refresh. Disconnecting requests a plot update.
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		
		service.registerReceiver(this, filter);
		
		// Remember that we are registered
		registered = true;
	}
}
