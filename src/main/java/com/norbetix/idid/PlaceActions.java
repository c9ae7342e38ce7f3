package com.norbetix.idid;

import java.util.ArrayList;
import java.util.List;

import unnamed.JsonMapper;
import unnamed.PlaceAction;
import unnamed.JsonField;

public class PlaceActions {
	@JsonField(value = "_actions")
	private List<PlaceAction> actions = null;
	
	public PlaceActions() {
		actions = new ArrayList<PlaceAction>();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		for(PlaceAction action : this.actions) {
			builder.append(action.toString());
			builder.append("\r\n");
		}
		
		return builder.toString();
	}
	
	public static PlaceActions fromJson(String str) {
		PlaceActions placeActions = null;
		
		try {
			JsonMapper mapper = new JsonMapper();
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
			JsonMapper mapper = new JsonMapper();
			str = mapper.toJson(this);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return str;
	}
	
	public void setActions(List<PlaceAction> actions) {
		this.actions = actions;
	}
	
	public List<PlaceAction> getActions() {
		return this.actions;
	}
	
	public void add(PlaceAction place) {
		this.actions.add(place);
	}
	
	public void remove(PlaceAction place) {
		for(PlaceAction currentPlace : this.actions) {
			if (place.getName().equalsIgnoreCase(currentPlace.getName()))  {
				this.actions.remove(currentPlace);
				break;
			}
		}
	}
}
