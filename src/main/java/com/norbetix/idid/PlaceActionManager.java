/*
 * Runs the place actions. A broadcast that a place was entered dispatches that place's enter
 * actions and arms an alarm. A broadcast that it was left dispatches the exit actions and cancels
 * the alarm. When the alarm fires, the exit actions of other places still flagged from the
 * previous track are reversed. The constructor becomes the static instance, loads the stored
 * actions from shared preferences, runs one-time migrations guarded by preference flags and
 * registers itself on the service; destroy undoes both. Static helpers pick home and work places
 * from the last 14 days of calendar events and move stored actions onto places in the database.
 */
package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ActionDispatcher;
import unnamed.CalendarEvent2;
import unnamed.CalendarEvents;
import unnamed.EventFilter;
import unnamed.IdidHelper;
import unnamed.Place;
import unnamed.PlaceDatabase;
import unnamed.PlaceFinder;
import unnamed.Prediction;
import unnamed.SpeechAlerter;
import unnamed.TrackRecorder;
import unnamed.Venue;

public class PlaceActionManager extends BroadcastReceiver {
	private static final String TAG = PlaceActionManager.class.getSimpleName();
	/**
	 * Set by the constructor and cleared by destroy; outside that span getInstance returns null,
	 * which getPlaceActions covers by reading preferences.
	 */
	private static PlaceActionManager instance = null;
	
	private iDidService service = null;
	private PlaceActions placeActions = null;
	
	/**
	 * Guards registerReceiver and unregisterReceiver so each takes effect once per pairing;
	 * Android throws IllegalArgumentException when a receiver that is not registered is
	 * unregistered.
	 */
	private boolean registered = false;
	
	/**
	 * The instance is published before loading so getInstance works during startup. Any failure
	 * while loading leaves placeActions null, and it is then replaced by an empty list, so the
	 * manager always ends up with a non-null list.
	 */
	protected PlaceActionManager(iDidService service) {
		instance = this;
		this.service = service;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.service);
		String strData = prefs.getString("keyPlaceActions", null);
		
		if (strData != null) {
			try {
				this.placeActions = PlaceActions.fromJson(strData);
				
				// The migrations run only when at least one action is stored; with an empty list
				// their flags stay unset and they are tried again on the next start.
				if (this.placeActions != null && !this.placeActions.getActions().isEmpty()) {
					if (!prefs.getBoolean("keyPlaceActionSettingsAdded", false)) {
						// Copy the stored settings into the enter actions of all existing place actions.
						for(Place place : this.placeActions.getActions()) {
							this.syncSettings(place);
						}
						
						// The whole list is written back as JSON, skipped if serialization gave
						// null or empty, but the flag is set either way, so a failed write is not
						// retried. commit writes synchronously before the next step reads the same
						// preferences.
						SharedPreferences.Editor editor = prefs.edit();
						String str = this.placeActions.toJson();
						
						if (str != null && !str.isEmpty()) {
							editor.putString("keyPlaceActions", str);
						}
			
						editor.putBoolean("keyPlaceActionSettingsAdded", true);
						editor.commit();
					}
					
					if (!prefs.getBoolean("keyPlaceActionLeaveIdAdded", false)) {
						// Set the place ID of the leave actions for all existing place actions.
						for(Place place : this.placeActions.getActions()) {
							place.onExitActions.launchAppPackage = place.getPlaceId();
						}
						
						SharedPreferences.Editor editor = prefs.edit();
						String str = this.placeActions.toJson();
						
						if (str != null && !str.isEmpty()) {
							editor.putString("keyPlaceActions", str);
						}
			
						editor.putBoolean("keyPlaceActionLeaveIdAdded", true);
						editor.commit();
					}
					
					// The lookups call PlaceFinder on a background thread and change the same
					// Place objects that placeActions holds, so the results show in memory before
					// they are saved.
					if (!prefs.getBoolean("keyPlaceActionPlaceIded", false)) {
						// Look up place IDs and public names in the background.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// Each place takes one of three paths. With a place ID it is
								// looked up by that ID; if the lookup fails, its public name is
								// cleared and a search by address and location may give a new ID.
								// With only a reference, a lookup by reference sets both ID and
								// name. With neither, the name is cleared and the same search may
								// set an ID.
								for(Place place : placeActions.getActions()) {
									if (place.getPlaceId() != null && !place.getPlaceId().isEmpty()) {
										Venue venue = PlaceFinder.findPlaceById(place.getPlaceId());
										
										if (venue != null) {
											place.setPublicName(venue.name);
										}
										else {
											place.setPublicName("");
											venue = PlaceFinder.findPlace(null, place.getAddress(), place.toLocation());
											
											if (venue != null) {
												place.setPlaceId(venue.id);
											}
										}
									}
									else if (place.getReference() != null && !place.getReference().isEmpty()) {
										Venue venue = PlaceFinder.findPlaceByReference(place.getReference());
										
										if (venue != null) {
											place.setPlaceId(venue.id);
											place.setPublicName(venue.name);
										}
									}
									else {
										place.setPublicName("");
										Venue venue = PlaceFinder.findPlace(null, place.getAddress(), place.toLocation());
										
										if (venue != null) {
											place.setPlaceId(venue.id);
										}
									}
								}
								
								// The flag and JSON are saved only after every place has been
								// handled, so if the process ends mid-loop the whole lookup runs
								// again on the next start.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("keyPlaceActionPlaceIded", true);
								String str = placeActions.toJson();
								
								if (str != null && !str.isEmpty()) {
									editor.putString("keyPlaceActions", str);
								}
								
								editor.commit();
								return null;
							}
						}.execute();
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if (this.placeActions == null) {
			this.placeActions = new PlaceActions();
		}
		
		// Registration comes last, so no broadcast is handled before placeActions is set.
		this.registerReceiver();
	}
	
	/**
	 * Copies values read from the place into its enter-action settings, one getter per setting.
	 * Bluetooth and Wi-Fi become three-state: TRUE when enable is set, FALSE when only disable is
	 * set, and null when neither is set. For example, enable false with disable true gives FALSE.
	 */
	private void syncSettings(Place place) {
		place.onEnterActions.settings.language = place.getCallForwardNumber();
		place.onEnterActions.settings.bluetoothEnabled = place.isEnableBluetooth() ? Boolean.TRUE : (place.isDisableBluetooth() ? Boolean.FALSE : null);
		place.onEnterActions.settings.wifiEnabled = place.isEnableWiFi() ? Boolean.TRUE : (place.isDisableWiFi() ? Boolean.FALSE : null);
		place.onEnterActions.settings.callForwardEnabled = place.isForwardCalls();
		place.onEnterActions.settings.timeZone = place.getLaunchAppPackage();
		place.onEnterActions.settings.brightnessLevel = place.getMediaVolume();
		place.onEnterActions.settings.volumeLevel = place.getRingerVolume();
		place.onEnterActions.settings.ringtone = place.getRingtoneUri();
		place.onEnterActions.settings.silentEnabled = place.isSilent();
		place.onEnterActions.settings.vibrateEnabled = place.isVibrate();
	}
	
	protected static PlaceActionManager getInstance() {
		return instance;
	}
	
	/**
	 * Unregisters before clearing the instance; after this, getPlaceActions falls back to
	 * preferences.
	 */
	protected void destroy() {
		this.unregisterReceiver();
		instance = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Entering arms the alarm before dispatching. The place is looked up by the keyPlaceId
		// extra and is ignored when it or its Place is missing.
		if (intent.getAction().equals("com.norbetix.idid.public.action.entered.place")) {
			this.scheduleCancelAlarm(intent.getStringExtra("keyPlaceId"));
			
			Venue venue = PlaceDatabase.getInstance().getPlaceByKey(intent.getStringExtra("keyPlaceId"));

			if (venue != null && venue.place != null) {
				this.performAction(venue.place);
			}
		}
		else if (intent.getAction().equals("com.norbetix.idid.public.action.left.place")) {
			// Leaving cancels the pending alarm, so no reversal fires after the exit actions have
			// run.
			this.cancelAlarm();
			
			Venue venue = PlaceDatabase.getInstance().getPlaceByKey(intent.getStringExtra("keyPlaceId"));

			if (venue != null && venue.place != null) {
				this.undoAction(venue.place);
			}
		}
		else if (intent.getAction().equals("36.com.norbetix.idid.action.cancel.place.actions")) {
			// Sent by the alarm from scheduleCancelAlarm and carries the ID of the place that was
			// entered.
			this.reversePreviousPlaceActions(intent.getStringExtra("keyPlaceId"));
		}
	}
	
	/**
	 * Gives the running instance's list when there is one, otherwise parses the stored JSON.
	 * Returns null when nothing is stored or parsing fails. Because the constructor always leaves
	 * a non-null list, the preference fallback runs only while no instance exists.
	 */
	@Deprecated
	protected static PlaceActions getPlaceActions() {
		PlaceActions placeActions = null;
		
		if (getInstance() != null) {
			placeActions = getInstance().placeActions;
		}
		
		if (placeActions == null) {
			// Fall back to the stored place actions.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
			String strData = prefs.getString("keyPlaceActions", null);
			
			if (strData != null) {
				try {
					placeActions = PlaceActions.fromJson(strData);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return placeActions;
	}
	
	/**
	 * Runs only when a place ID is given and the previous track has entries. Each entry is handled
	 * only if its end place is flagged and differs from the entered place. For such an entry the
	 * custom place is found, the reversal is spoken if sound navigation is on, its exit actions
	 * are dispatched, and the flag is removed. Removing the flag means a place that ends several
	 * entries is reversed once. A place with no custom entry keeps its flag.
	 */
	private void reversePreviousPlaceActions(String placeId) {
		if (placeId != null && !placeId.isEmpty() && 
				TrackRecorder.getInstance().getPrevious() != null && 
				TrackRecorder.getInstance().getPrevious().getEntries() != null &&
				!TrackRecorder.getInstance().getPrevious().getEntries().isEmpty()) {			
			for(Prediction prediction : TrackRecorder.getInstance().getPrevious().getEntries()) {
				if (TrackRecorder.getInstance().getPrevious().hasFlag(prediction.endPlace.id) &&
						!prediction.endPlace.id.equals(placeId)) {
					
					Venue venue = PlaceDatabase.getInstance().findCustomPlaceByKey(prediction.endPlace.id);
					
					if (venue != null && venue.place != null) {
						if (iDidApplication.getInstance().getNotificationSettings().soundNavigation) {
							String str = iDidApplication.getInstance().getString(R.string.sayReversingActions);
							str += venue.userName;
							str += iDidApplication.getInstance().getString(R.string.sayPeriod);
							SpeechAlerter.getInstance().playSound(str);
						}
						
						ActionDispatcher.getInstance().dispatchAll(venue.place.onExitActions);
						TrackRecorder.getInstance().getPrevious().removeFlag(prediction.endPlace.id);
					}
				}
			}
		}
	}
	
	private void scheduleCancelAlarm(String placeId) {
		AlarmManager alarmManager = (AlarmManager)iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		// Fires 30 * 40 * 1000 = 1,200,000 ms, twenty minutes, after entering. It is measured on
		// the elapsed-time clock, so wall-clock changes do not move it, and it wakes the device.
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same action.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (30 * 40 * 1000), PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, new Intent("36.com.norbetix.idid.action.cancel.place.actions").putExtra("keyPlaceId", placeId), PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	private void cancelAlarm() {
		AlarmManager alarmManager = (AlarmManager)iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		// Built with the same action and request code 0 as the scheduled alarm but without the
		// extra; Android matches pending intents without regard to extras.
		alarmManager.cancel(PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, new Intent("36.com.norbetix.idid.action.cancel.place.actions"), PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	/**
	 * Dispatches only the enter actions; unlike the entry broadcast path, it arms no alarm.
	 */
	protected void performAction(Place place) {
		ActionDispatcher.getInstance().dispatchAll(place.onEnterActions);
	}
	
	/**
	 * Null places are ignored; after the exit actions run, the app notification is refreshed.
	 */
	private void undoAction(Place place) {
		if (place != null) {
			ActionDispatcher.getInstance().dispatchAll(place.onExitActions);
			iDidApplication.getInstance().updateNotification();
		}
	}
	
	private void registerReceiver() {
		if (!this.registered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.norbetix.idid.public.action.entered.place");
			intentFilter.addAction("com.norbetix.idid.public.action.left.place");
			intentFilter.addAction("36.com.norbetix.idid.action.cancel.place.actions");
			this.service.registerReceiver(this, intentFilter);
			this.registered = true;
		}
	}
	
	private void unregisterReceiver() {
		if (this.registered) {
			this.service.unregisterReceiver(this);
			this.registered = false;
		}
	}

	/**
	 * Unless forced, runs only when no place carries the home text as its alias. Sleep events from
	 * the last 14 days give locations, nearby locations are merged, and each remaining location
	 * maps to its nearest known place, with duplicates dropped. The place with the most visits
	 * becomes home. Any exception is printed and the method returns.
	 */
	public static void updateHomePlace(boolean force) {
		final int defaultRadius = 100;
		
		if (force || PlaceDatabase.getInstance().findPlaceByAlias(iDidApplication.getInstance().getString(R.string.textPlaceHome)) == null) {
			try {
				Calendar calStart = Calendar.getInstance();
				calStart.setTimeInMillis(System.currentTimeMillis() - (14L * 24L * 60L * 60L * 1000L)); // Last two weeks.
				
				Collection<CalendarEvent2> events = CalendarEvents.getEvents(calStart, Calendar.getInstance(), EventFilter.sleep(), false);
				
				if (events != null && !events.isEmpty()) {
					List<Location> locations = new ArrayList<Location>(events.size());

					for(CalendarEvent2 calendarEvent : events) {
						locations.add(calendarEvent.getLocation());
					}
					
					if (!locations.isEmpty()) {
						Collection<Location> distinctLocations = IdidHelper.removeNearbyLocations(locations);
						
						if (distinctLocations != null && !distinctLocations.isEmpty()) {
							List<Venue> venues = new ArrayList<Venue>(distinctLocations.size());
							
							for(Location location : distinctLocations) {
								Venue venue = PlaceDatabase.getInstance().findPlaceNear(location);
								
								if (venue != null && !venues.contains(venue)) {
									venues.add(venue);
								}
							}
							
							if (!venues.isEmpty()) {
								// Sorts by visits from high to low by subtracting the counts; for
								// example, visits of 7 and 3 put the 7 first.
								Collections.sort(venues, new Comparator<Venue>() {
									@Override
									public int compare(Venue lhs, Venue rhs) {
										return rhs.visits - lhs.visits; // In decending order.
									}
								});
								
								Venue venue = venues.get(0);
								// Raises the radius to at least 100 m: 60 becomes 100, and 250
								// stays 250.
								venue.radius = venue.radius > defaultRadius ? venue.radius : defaultRadius;
								venue.userName = new String(iDidApplication.getInstance().getString(R.string.textPlaceHome));
								venue.name = venue.userName;
								venue.custom = true;
								
								if (venue.alias == null || venue.alias.isEmpty()) {
									// Try to use Wi-Fi network nearby.
									Location location = iDidService.getBestLocation(iDidApplication.getInstance());
									
									// The connected network's BSSID becomes the alias only when
									// the best current location is within 100 m of the place and
									// Wi-Fi is on with a BSSID available.
									if (location != null && venue.location.distanceTo(location) < defaultRadius) {
										WifiManager wifiManager = (WifiManager)iDidApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
										
										if (wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getBSSID() != null) {
											venue.alias = wifiManager.getConnectionInfo().getBSSID();
										}
									}
								}
								
								PlaceDatabase.getInstance().savePlace(venue);
							}
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Moves the stored place actions onto the nearest known places, once.
	 */
	public static void transferHomeActions() {
		// The flag is written even when nothing was stored or no nearby place was found, so later
		// calls do nothing.
		if (!PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).contains("keyHomeActionsTransferedToPlace")) {
			PlaceActions placeActions = getPlaceActions();
			
			if (placeActions != null && placeActions.getActions() != null && !placeActions.getActions().isEmpty()) {
				for(Place place : placeActions.getActions()) {
					Venue venue = PlaceDatabase.getInstance().findPlaceNear(place.toLocation());
					
					if (venue != null) {
						// Each stored place is attached to the nearest database place, and its
						// exit actions' launchAppPackage is set to that place's id. Radius, user
						// name and alias are taken from the stored place; the cast drops any
						// fraction of the radius, so 150.7 becomes 150.
						venue.place = place;
						venue.place.onExitActions.launchAppPackage = venue.id;
						venue.radius = (int)place.getRadius();
						venue.userName = place.getName();
						venue.alias = place.getBssid();
						PlaceDatabase.getInstance().savePlace(venue);
					}
				}
			}
			
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit().putBoolean("keyHomeActionsTransferedToPlace", true).commit();
		}
	}
	
	/**
	 * Unless forced, runs only when no place has the work text as its alias. It keeps hover events
	 * from the last 14 days that have a place ID and a duration above 90, skipping the home place
	 * and repeated IDs.
	 */
	public static void updateWorkPlace(boolean force) {
		if (force || PlaceDatabase.getInstance().findPlaceByAlias(iDidApplication.getInstance().getString(R.string.textPlaceWork)) == null) {
			try {
				Venue homePlace = PlaceDatabase.getInstance().findPlaceByAlias(iDidApplication.getInstance().getString(R.string.textPlaceHome));
				Calendar calStart = Calendar.getInstance();
				calStart.setTimeInMillis(System.currentTimeMillis() - (14L * 24L * 60L * 60L * 1000L)); // 14 days back.
				
				Collection<CalendarEvent2> events = CalendarEvents.getEvents(calStart, Calendar.getInstance(), EventFilter.hover(), false);
				
				if (events != null && !events.isEmpty()) {
					List<String> locationIds = new ArrayList<String>(events.size());
					
					for(CalendarEvent2 calendarEvent : events) {
						if (calendarEvent.getPlaceId() != null && calendarEvent.getDuration() != null && calendarEvent.getDuration() > 90 &&
								(homePlace == null || !homePlace.id.equals(calendarEvent.getPlaceId())) && 
								!locationIds.contains(calendarEvent.getPlaceId())) {
							locationIds.add(calendarEvent.getPlaceId());
						}
					}
					
					if (!locationIds.isEmpty()) {
						Venue venue = null;
						// Starting at 2 and comparing with > means a place needs at least 3
						// visits, and on a tie the first ID found wins: visits of 2, 5 and 5 pick
						// the first 5.
						int visits = 2; // Needs more than two visits.
						
						for(String locationId : locationIds) {
							Venue newVenue = PlaceDatabase.getInstance().getPlaceByKey(locationId);
							
							if (newVenue != null && newVenue.visits > visits) {
								visits = newVenue.visits;
								venue = newVenue;
							}
						}
						
						if (venue != null) {
							// A radius above 100 m is kept and anything else becomes 300: 100
							// becomes 300, and 150 stays 150.
							venue.radius = venue.radius > 100 ? venue.radius : 300;
							venue.userName = new String(iDidApplication.getInstance().getString(R.string.textPlaceWork));
							venue.custom = true;
							
							if (venue.alias == null || venue.alias.isEmpty()) {
								// Try to use Wi-Fi network nearby.
								Location location = iDidService.getBestLocation(iDidApplication.getInstance());
								
								// Uses the same Wi-Fi alias rule as for home, but within 300 m.
								if (location != null && venue.location.distanceTo(location) < 300) {
									WifiManager wifiManager = (WifiManager)iDidApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
									
									if (wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getBSSID() != null) {
										venue.alias = wifiManager.getConnectionInfo().getBSSID();
									}
								}
							}
							
							PlaceDatabase.getInstance().savePlace(venue);
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
