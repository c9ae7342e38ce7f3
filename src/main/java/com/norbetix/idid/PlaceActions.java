/*
 * Keeps an ordered list of places and converts it to and from JSON under the key _actions with
 * Gson. Both conversions return null on failure instead of throwing.
 */
package com.norbetix.idid;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import unnamed.Place;
import com.google.gson.annotations.SerializedName;

public class PlaceActions {
	@SerializedName("_actions")
	private List<Place> actions = null;
	
	public PlaceActions() {
		actions = new ArrayList<Place>();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		for(Place action : this.actions) {
			builder.append(action.toString());
			builder.append("\r\n");
		}
		
		return builder.toString();
	}
	
	public static PlaceActions fromJson(String str) {
		PlaceActions placeActions = null;
		
		try {
			Gson mapper = new Gson();
			placeActions = mapper.fromJson(str, PlaceActions.class);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return placeActions;
	}
	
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
	
	public void setActions(List<Place> actions) {
		this.actions = actions;
	}
	
	public List<Place> getActions() {
		return this.actions;
	}
	
	public void add(Place place) {
		this.actions.add(place);
	}
	
	/**
	 * Matches by name without regard to case, so removing a place named home drops a stored Home,
	 * and only the first match is removed. The break right after remove ends the loop before the
	 * iterator would throw ConcurrentModificationException.
	 */
	public void remove(Place place) {
		for(Place currentPlace : this.actions) {
			if (place.getName().equalsIgnoreCase(currentPlace.getName()))  {
				this.actions.remove(currentPlace);
				break;
			}
		}
	}
}
