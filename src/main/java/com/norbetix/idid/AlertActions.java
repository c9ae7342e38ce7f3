/*
 * Stores one alert: identifiers, place and address details, a target position, a trigger radius in
 * meters, an optional friend query and the Actions to run. It round-trips through Gson and
 * compares and hashes by id alone. Its globalId comes from hashing the sharing account's email
 * joined with the current time in milliseconds.
 */
package com.norbetix.idid;

import android.location.Location;

import java.text.DecimalFormat;

import unnamed.Md5Cache;
import unnamed.SharingManager;
import com.google.gson.Gson;

public class AlertActions {
	
	public Long id;
	public String globalId;
	String address;
	String placeId;
	String placeName;
	String launchAppPackage;
	
	// for location based triggers
	double latitude;
	double longitude;
	private int distance; // default is about 2 miles
	
	// friend query for proximity triggers
	String query;
	public long localId;
	public Actions actions;
	
	public AlertActions() {
		localId = -1;
		// id starts at -1 and distance at 3218 m. A JSON without these fields keeps the
		// constructor values, because Gson calls this no-argument constructor.
		id = -1L;
		globalId = null;
		distance = 3218;
		actions = new Actions();
		query = null;
		placeName = null;
		address = null;
		placeId = null;
		launchAppPackage = null;
	}
	
	public String toJson() {
		String json = null;

		try {
			Gson json_mapper = new Gson();
			json = json_mapper.toJson(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return json;
	}

	public static AlertActions fromJson(String json) {
		AlertActions alertActions = null;

		try {
			Gson json_mapper = new Gson();
			alertActions = json_mapper.fromJson(json, AlertActions.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return alertActions;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality rests on id alone: both ids must be non-null and equal. Two new alerts that
		// both hold the default -1 are therefore equal whatever else differs.
		if(o != null && o instanceof AlertActions) {
			AlertActions rhs = (AlertActions)o;
			if(id != null && rhs.id != null && id.equals(rhs.id)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Matches equals: equal ids give equal hashes, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
	
	protected void setLocation(Location location) {
		// Only latitude and longitude are kept; getLocation later returns a new Location with a
		// null provider and altitude 0.
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
	}
	
	public Location getLocation() {
		Location location = new Location((String)null);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(0D);
		return location;
	}
	
	protected void setDistance(int distanceMeters) {
		// Zero becomes 300 m; any other value, negative ones included, is stored as given.
		distance = distanceMeters == 0 ? 300 : distanceMeters;
	}
	
	protected int getDistance() {
		return distance;
	}
	
	@Override
	public String toString() {
		// Coordinates print with up to seven decimals. The distance is converted at 0.000621371
		// miles per meter, so the default 3218 m prints as 2.
		StringBuilder text = new StringBuilder();
		
		// first line
		text.append("Alert Action:\r\n");
		
		// place name
		text.append("  Place Name: ").append(placeName).append("\r\n");
		
		// id
		text.append("  Id: ").append(id).append("\r\n");
		
		// place id
		text.append("  PlaceId: ").append(placeId).append("\r\n");
		
		// address
		text.append("  Address: ").append(address).append("\r\n");
		
		// location
		text.append("  Location: ").append(new DecimalFormat("#.#######").format(latitude))
			.append("/").append(new DecimalFormat("#.#######").format(longitude)).append("\r\n");
		
		// distance in miles
		text.append("  Distance: ").append(new DecimalFormat("#.##").format(distance * 0.000621371)).append(" miles.").append("\r\n");
		
		// launch app
		text.append("  Launch App Package: ").append(launchAppPackage).append("\r\n");
		
		// actions
		text.append("  Actions: ").append(actions.toString()).append("\r\n");
		
		return text.toString();
	}
	
	protected void createAndSetGlobalId() {
		// The result depends on the account email and the creation time in milliseconds, so
		// SharingManager must have a non-null email here.
		this.globalId = Md5Cache.getInstance().md5(SharingManager.getInstance().getEmail().concat(String.valueOf(System.currentTimeMillis())));
	}
	
}
