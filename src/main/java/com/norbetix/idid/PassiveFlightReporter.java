/*
 * Records where and when airplane mode was switched on and, when it is switched off, turns that
 * start point and the current position into a calendar flight event if the trip looks like a
 * flight. The start point lives in default shared preferences between the two broadcasts, and the
 * stored time of 0 means "nothing recorded". The receiver is registered in the constructor and
 * removed by unregister().
 */
package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.Settings;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.EventMarker;
import unnamed.TaskManager;
import unnamed.TransportMode;

//Logs flights if user turned on airplane mode previously
public class PassiveFlightReporter extends BroadcastReceiver {
	//Constants
	protected final static String TAG = PassiveFlightReporter.class.getSimpleName();

	//Properties
	private static PassiveFlightReporter instance = null;
	private iDidService service = null;
	private boolean registered = false;

	//Constructor
	protected PassiveFlightReporter(iDidService service) {
		this.service = service;
		instance = this;
		// Registered at construction, so airplane-mode changes are tracked for as long as the
		// instance exists.
		this.service.registerReceiver(this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		registered = true;
	}
	protected static PassiveFlightReporter getInstance() {
		return instance;
	}

	//Called on airplane mode change
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
			// Reads the global airplane-mode setting rather than an intent extra; any non-zero
			// value means on.
			boolean isEnabled = Settings.Global.getInt(service.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
			if (isEnabled) {
				//User has set the airplane mode on. If the current location is known, record
				//the time and location for later.
				Location location = iDidService.getBestLocation(service);
				// Without a known location, nothing is stored, so the later switch-off finds a
				// time of 0 and ignores the change.
				if (location != null) {
					Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(service).edit();
					preferenceEditor.putFloat("keyFlightStartLatitude", (float)location.getLatitude());
					preferenceEditor.putFloat("keyFlightStartLongitude", (float)location.getLongitude());
					// Stores the fix's own timestamp, not the current time. Coordinates are stored
					// as floats and lose some precision.
					preferenceEditor.putLong("keyFlightStartTime", location.getTime());
					preferenceEditor.commit();
				}
			} else {
				//User has set the airplane mode off. See if we have the location and time
				//information saved. If so, attempt to log as flight event. If not, ignore
				//the event.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);
				long time = sp.getLong("keyFlightStartTime", 0);
				// The saved point is cleared whether or not an end location is available, so each
				// recorded start is used at most once.
				if (time != 0) {
					//We have the start time. Get the current location.
					Location endLocation = iDidService.getBestLocation(service);
					if (endLocation != null) {
						//We have the end location and time. Attempt to log the flight event.
						double fromLatitude = sp.getFloat("keyFlightStartLatitude", 0);
						double fromLongitude = sp.getFloat("keyFlightStartLongitude", 0);
						Location fromLocation = new Location((String)null);
						fromLocation.setLatitude(fromLatitude);
						fromLocation.setLongitude(fromLongitude);
						fromLocation.setTime(time);
						fromLocation.setAltitude(0);
						saveFlightEvent(fromLocation, endLocation);
					}
					
					//Clear any saved location and time information.
					Editor preferenceEditor = sp.edit();
					// Zeroing the time is what marks the record as consumed; the coordinates are
					// zeroed along with it.
					preferenceEditor.putFloat("keyFlightStartLatitude", 0);
					preferenceEditor.putFloat("keyFlightStartLongitude", 0);
					preferenceEditor.putLong("keyFlightStartTime", 0);
					preferenceEditor.commit();
				}
			}
		}
	}

	//Unregister the receiver
	protected void unregister() {
		if (registered) {
			service.unregisterReceiver(this);
			registered = false;
		}
		// The instance is cleared even if the receiver was not registered.
		instance = null;
	}

	//Log the flight event
	private void saveFlightEvent(Location fromLocation, Location endLocation) {
		// Straight-line distance in meters between the two fixes.
		double metersBetweenTwoPoints = endLocation.distanceTo(fromLocation);
		// The millisecond difference is divided as a long, so it is truncated to whole seconds
		// first; 90,500 ms gives 90 s. A zero result makes the speed infinite or NaN, and such
		// trips are then dropped by the 30-minute check.
		double secondsTaken = (endLocation.getTime() - fromLocation.getTime()) / DateUtils.SECOND_IN_MILLIS;
		double metersTraveledInOneSecond = metersBetweenTwoPoints / secondsTaken;
		
		// Average speed gate in meters per second. For example, 1,000,000 m over 7,200 s is about
		// 139 m/s and passes; a negative time span gives a negative speed and is rejected.
		if (metersTraveledInOneSecond < 89.40799713134766) {
			//User did not travel at flying speed.
			return;
		}
		
		double minutesTraveled = secondsTaken / 60;
		// Keeps trips lasting 30 minutes to 3,000 minutes. The 7,200 s example is 120 minutes and
		// is logged.
		if (minutesTraveled < 30.0 || minutesTraveled > 50 * 60) {
			//User traveled less than 30 minutes or more than 50 hours.
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, service.getString(R.string.eventTitleFlewPrefix));
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		values.put(Events.DTSTART, fromLocation.getTime());
		values.put(Events.DTEND, endLocation.getTime());
		values.put(Events.EVENT_COLOR, service.getResources().getColor(R.color.BurlyWood));
		
		// The description is a fixed CRLF-separated block: a header, start and end coordinates
		// with date and time, and the duration.
		String header = "-------iDid-Event:" + TransportMode.FLYING.toString() + "------";
		StringBuilder sb = new StringBuilder();
		sb.append("----Auto-generated. Do not modify below this line.---------------------------------------------");
		sb.append("\r\n");
		sb.append(header);
		sb.append("\r\n");
		sb.append("-----------------------------------------");			
		sb.append("\r\n");
		sb.append("Start:");
		sb.append("\r\n   ");
		sb.append(EventMarker.LATLONG.toString());
		// Coordinates keep up to seven decimals and always use a dot separator; date and time use
		// the device's default time zone.
		sb.append(" " + new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(fromLocation.getLatitude()) + "/" + new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(fromLocation.getLongitude()));
		sb.append("\r\n   Date: " + new SimpleDateFormat("M/d/yyyy").format(new Date(fromLocation.getTime())) + "   Time: " + new SimpleDateFormat("H:m:s").format(new Date(fromLocation.getTime())));
		sb.append("\r\n");
		sb.append("End:");
		sb.append("\r\n   ");
		sb.append(EventMarker.LATLONG.toString());
		sb.append(" " + new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(endLocation.getLatitude()) + "/" + new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(endLocation.getLongitude()));
		sb.append("\r\n   Date: " + new SimpleDateFormat("M/d/yyyy").format(new Date(endLocation.getTime())) + "   Time: " + new SimpleDateFormat("H:m:s").format(new Date(endLocation.getTime())));
		sb.append("\r\n");
		sb.append(EventMarker.DURATION);
		// The duration is truncated to whole minutes, so 125.9 minutes is written as 125.
		sb.append(" " + (int)minutesTraveled + service.getString(R.string.textMinutes));
		sb.append("\r\n-----------------------------------------");
		values.put(Events.DESCRIPTION, sb.toString());
		
		List<Plot> locations = new ArrayList<Plot>(1);
		Plot loc = new Plot(endLocation);
		locations.add(loc);
		// Only the end location is passed along with the event values.
		TaskManager.getInstance().submit(locations, null, values);
	}
}
