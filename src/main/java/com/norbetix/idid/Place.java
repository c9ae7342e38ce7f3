/*
 * Holds one place as Gson reads and writes it: a name, an id, a list of types and a nested
 * geometry whose location carries latitude and longitude, under the JSON keys name, place_id,
 * types, geometry.location.lat and lng. The flat latitude and longitude accessors reach through
 * geometry.location, so the constructor builds that chain up front. getLocation turns the pair
 * into an Android Location.
 */
package com.norbetix.idid;

import android.annotation.SuppressLint;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Place {
	@SerializedName("name")
	private String name = null;
	
	@SerializedName("place_id")
	private String placeId = null;
	
	@SerializedName("types")
	private List<String> types = null;
	
	@SerializedName("geometry")
	private Geometry geometry = null;
	
	/**
	 * Creating geometry and types here lets the coordinate setters and getters run on a new place
	 * without a null check.
	 */
	public Place() {
		geometry = new Geometry();
		types = new ArrayList<String>();
	}
	
	/**
	 * Returns null instead of throwing when Gson fails, so callers must check the result.
	 */
	public String toJson() {
		String str = null;

		try {
			Gson mapper = new Gson();
			str = mapper.toJson(this);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * Gives null both when parsing throws and when Gson yields nothing, as it does for an empty
	 * string.
	 */
	public static Place fromJson(String str) {
		Place place = null;
		
		try {
			Gson mapper = new Gson();
			place = mapper.fromJson(str, Place.class);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return place;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setId(String id) {
		this.placeId = id;
	}
	
	public String getId() {
		return this.placeId;
	}
	
	public void setTypes(List<String> types) {
		this.types = types;
	}
	
	/**
	 * Builds a fresh list on each call, so edits to the result never reach the stored types. Each
	 * entry is lowercased with the default locale and trimmed, so " Cafe " becomes "cafe". Gives
	 * null when types was set to null.
	 */
	@SuppressLint("DefaultLocale")
	public List<String> getTypes() {
		List<String> newTypes = null;
		
		if (types != null) {
			newTypes = new ArrayList<String>(types.size());
			
			for(String type : types) {
				newTypes.add(type.toLowerCase().trim());
			}
		}
		
		return newTypes;
	}
	
	public void setLatitude(double latitude) {
		this.geometry.location.latitude = latitude;
	}
	
	public double getLatitude() {
		return this.geometry.location.latitude;
	}
	
	public void setLongitude(double longitude) {
		this.geometry.location.longitude = longitude;
	}
	
	public double getLongitude() {
		return this.geometry.location.longitude;
	}
	
	/**
	 * The provider is left null and altitude fixed at 0, so only the two coordinates carry data.
	 */
	public Location getLocation() {
		Location location = new Location((String)null);
		location.setLatitude(this.geometry.location.latitude);
		location.setLongitude(this.geometry.location.longitude);
		location.setAltitude(0);
		
		return location;
	}
	
	@Override
	public String toString() {
		String str = "Name: " + this.name;
		str += "\r\nId: " + this.placeId;
		str += "\r\nLocation: " + this.geometry.location.latitude + "/" + this.geometry.location.longitude;
		
		return str;
	}
	
	public class Geometry {
		@SerializedName("location")
		private Coordinates location = null;
		
		public Geometry() {
			location = new Coordinates();
		}
		
		/**
		 * Both fields stay 0.0 when the JSON has no lat or lng.
		 */
		public class Coordinates {
			@SerializedName("lat")
			private double latitude;
			
			@SerializedName("lng")
			private double longitude;
		}
	}
}
