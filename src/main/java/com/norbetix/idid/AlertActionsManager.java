/*
 * Keeps a process-wide receiver that checks stored alerts against positions and runs their actions
 * when a target comes within range. checkAlerts reads every alert from AlertActionsDatabase and
 * picks the two positions to compare. It records triggered alerts by globalId in activeAlerts, so
 * each fires once per entry into range. Add, delete and friend-update broadcasts drive rechecks
 * and cancellations. For friend-query alerts, the settings in force before triggering are saved
 * and dispatched again on cancel. release unregisters the receiver and drops the singleton.
 */
package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ActionDispatcher;
import unnamed.AlertActionsDatabase;
import unnamed.FriendLookup;
import unnamed.PlaceDatabase;
import unnamed.SettingsManager;
import unnamed.Venue;

public class AlertActionsManager extends BroadcastReceiver {
	
	/**
	 * Created on first getInstance and cleared by release, after which the next call builds and
	 * registers a new one.
	 */
	private static AlertActionsManager instance = null;
	private boolean registered = false;
	/**
	 * Alerts currently in range, keyed by globalId; an alert fires only while it is absent from
	 * this map.
	 */
	private Map<String, AlertActions> activeAlerts;
	/**
	 * A single slot, so a second friend-query trigger overwrites the snapshot taken by the first.
	 */
	private Actions pendingActions;
	
	public static AlertActionsManager getInstance() {
		if(instance == null) {
			instance = new AlertActionsManager();
		}
		return instance;
	}
	
	public AlertActionsManager() {
		activeAlerts = new HashMap<String, AlertActions>();
		pendingActions = null;
		register();
	}
	
	protected AlertActions createAlertActions() {
		AlertActions actions = new AlertActions();
		actions.createAndSetGlobalId();
		return actions;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("27.com.norbetix.idid.action.alert.actions.added")) {
			// A previously active copy with the same globalId is dropped and cancelled first, so
			// the stored version can trigger afresh in checkAlerts.
			long alertActionId = intent.getLongExtra("keyAlertActionId", -1L);
			AlertActions actions = AlertActionsDatabase.getInstance().getById(alertActionId);
			if(actions != null) {
				AlertActions previous = activeAlerts.remove(actions.globalId);
				if(previous != null) {
					cancelAlert(previous);
				}
				checkAlerts();
			}
		} else if (intent.getAction().equals("29.com.norbetix.idid.action.alert.actions.deleted")) {
			// Looked up by globalId; only an alert that is currently active needs cancelling.
			String alertActionGlobalId = intent.getStringExtra("keyAlertActionGlobalId");
			AlertActions removed = activeAlerts.remove(alertActionGlobalId);
			if(removed != null) {
				cancelAlert(removed);
			}
		} else if(intent.getAction().equals("32.com.norbetix.idid.action.friends.updated")) {
			checkAlerts();
		}
	}
	
	protected void saveAlertActions(AlertActions actions) {
		AlertActionsDatabase.getInstance().addAsync(actions);
	}
	
	protected void removeAlertActions(AlertActions actions) {
		AlertActionsDatabase.getInstance().deleteAsync(actions);
	}
	
	public void checkAlerts() {
		List<AlertActions> alerts = AlertActionsDatabase.getInstance().getAll();
		
		if(alerts != null && alerts.isEmpty() == false) {
			for(AlertActions alert : alerts) {
				// Three cases pick the pair. With no query, or an empty query and coordinates, the
				// device is compared to the alert position. With coordinates at 0,0 and a query,
				// the device is compared to the friend. With both coordinates and a query, the
				// alert position is compared to the friend. An empty query at 0,0 matches no case
				// and is skipped.
				Location currentLocation = null;
				Location targetLocation = null;
				
				if((alert.query == null) || (alert.query.isEmpty() && (alert.latitude != 0 || alert.longitude != 0))) {
					// get my location
					currentLocation = iDidService.getBestLocation(iDidApplication.getInstance());
					
					// get target location
					targetLocation = alert.getLocation();
				} else if(alert.latitude == 0 && alert.longitude == 0 && alert.query.isEmpty() == false) {
					// get my location
					currentLocation = iDidService.getBestLocation(iDidApplication.getInstance());
					
					// get friend location
					targetLocation = FriendLookup.getInstance().getFriendLocation(alert.query);
				} else if((alert.latitude != 0 || alert.longitude != 0) && alert.query.isEmpty() == false) {
					// get alert location
					currentLocation = alert.getLocation();
					
					// get friend location
					targetLocation = FriendLookup.getInstance().getFriendLocation(alert.query);
				}
				
				// If either position could not be found, nothing changes, so an already active
				// alert stays active.
				if(currentLocation != null && targetLocation != null) {
					// distanceTo gives meters and the comparison is inclusive. With the default
					// radius, a target 3218 m away triggers; one 3219 m away does not.
					if(currentLocation.distanceTo(targetLocation) <= alert.getDistance()) {
						if(activeAlerts.containsKey(alert.globalId) == false) {
							activeAlerts.put(alert.globalId, alert);
							triggerAlert(alert);
						}
					} else if(activeAlerts.containsKey(alert.globalId)) {
						activeAlerts.remove(alert.globalId);
						cancelAlert(alert);
					}
				}
			}
		}
	}
	
	private void triggerAlert(AlertActions actions) {
		// Only friend-query alerts take a snapshot first. It uses the enter actions of a custom
		// place near the device when one exists, and otherwise the current settings. Every alert
		// then dispatches its own actions.
		if(actions.query != null && actions.query.isEmpty() == false) {
			// store prior actions
			pendingActions = new Actions();
			Venue venue = PlaceDatabase.getInstance().findCustomPlaceNear(iDidService.getBestLocation(iDidApplication.getInstance()));
			if(venue != null && venue.place != null) {
				pendingActions.settings = venue.place.onEnterActions.settings;
				pendingActions.automations = venue.place.onEnterActions.automations;
			} else {
				pendingActions.settings = SettingsManager.getInstance().readSettings();
			}
		}
		
		// do actions work
		ActionDispatcher.getInstance().dispatchAll(actions.actions);
	}
	
	private void cancelAlert(AlertActions actions) {
		// Only a friend-query alert runs the snapshot taken by its trigger, then clears it so the
		// restore happens once.
		if(actions.query != null && actions.query.isEmpty() == false && pendingActions != null) {
			// restore prior actions
			ActionDispatcher.getInstance().dispatchAll(pendingActions);
			pendingActions = null;
		}
	}
	
	private void register() {
		if(registered == false) {
			IntentFilter filter = new IntentFilter("27.com.norbetix.idid.action.alert.actions.added");
			filter.addAction("29.com.norbetix.idid.action.alert.actions.deleted");
			filter.addAction("32.com.norbetix.idid.action.friends.updated");
			// Registered on the application context, so the receiver stays until release
			// unregisters it.
			iDidApplication.getInstance().registerReceiver(this, filter);
			
			registered = true;
		}
	}
	
	protected void release() {
		unregister();
		instance = null;
	}

	private void unregister() {
		if(registered == true) {
			iDidApplication.getInstance().unregisterReceiver(this);
			registered = false;
		}
	}

}
