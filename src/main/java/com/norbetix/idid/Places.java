/*
 * Holds a place-search JSON response, a status plus a list of results, and maps it to and from
 * JSON with Gson. The list starts null and is filled by fromJson or setPlaces.
 */
package com.norbetix.idid;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Places {
	@SerializedName("status")
	private String status;
	@SerializedName("results")
	private List<Place> results;
	
	public Places() {
		status = null;
		results = null;
	}
	
	/**
	 * Returns null when Gson throws; fromJson likewise returns null on a parse failure.
	 */
	public String toJson() {
		String jsonData = null;
		
		try {
			Gson gson = new Gson();			
			jsonData = gson.toJson(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
	public static Places fromJson(String jsonData) {
		Places me = null;
		
		try {
			Gson gson = new Gson();			
			me = gson.fromJson(jsonData, Places.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return me;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getStatus() {
		return status;
	}
	
	public boolean isOkay() {
		return "OK".equalsIgnoreCase(status);
	}
	
	public void setPlaces(List<Place> places) {
		results = places;
	}
	
	public List<Place> getPlaces() {
		return results;
	}
	
	/**
	 * Only when status is OK does each result get appended, by its own toString, on its own
	 * CRLF-terminated line.
	 */
	@Override
	public String toString() {
		StringBuilder data = new StringBuilder();
		
		data.append("Status: " + status);
		data.append("\r\n");
		
		if (isOkay()) {
			for (Place place : results) {
				data.append(place);
				data.append("\r\n");
			}
		}
		
		return data.toString();
	}
}
