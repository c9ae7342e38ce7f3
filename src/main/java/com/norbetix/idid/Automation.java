/*
 * Holds one automation as a plain object that Gson converts to and from JSON, and builds a
 * spoken-style sentence describing it. Two instances are equal only when both ids are non-null and
 * match. createNewAutomation assigns an id made from a fixed prefix and the current time in
 * milliseconds. describe picks a verb from state, type and thermostat, then appends deviceName and
 * either a temperature or a level.
 */
package com.norbetix.idid;

import com.google.gson.Gson;

/**
 * An automation serialized through Gson. Equality and hashing use only id.
 */
public class Automation {
	public String id = null;
	/**
	 * The device's global id (a WeMo device's UDN), which WeMoManager and Authorizations look the
	 * device up by.
	 */
	public String maker = null;
	/**
	 * The device maker's code ("maker_nest", "maker_wemo", ...).
	 */
	public String name = null;
	public String deviceName = null;
	public String type = null;
	/**
	 * Being transient keeps this reference out of Gson's JSON, so it is null after fromJson.
	 */
	@Deprecated transient
	iDidDevice device = null;
	public Boolean state = null;
	/**
	 * describe speaks only values from 1 to 99, as "at N%". Zero, 100 and above add nothing, and
	 * so does any value when a thermostat is set.
	 */
	public int level = 0;
	/**
	 * The list's switches: secure is "notify" (the result is reported), whereIAm "only when dark",
	 * whereTheyAre "only when nobody is at the place"; MakerSettings reads them so.
	 */
	public boolean secure = false;
	public boolean whereIAm = false;
	public boolean whereTheyAre = false;
	public ThermostatAction thermostat = null;
	public boolean active = false;
	
	Automation() {}
	
	Automation(String aId) {
		id = aId;
	}
	
	protected static Automation createNewAutomation() {
		Automation automation = new Automation();
		automation.generateId();
		return automation;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o != null && o instanceof Automation) {
			Automation other = (Automation)o;
			if (this.id != null && other.id != null && this.id.equals(other.id)) {
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	void generateId() {
		// Two ids built in the same millisecond are identical, and equals then treats the two
		// automations as one.
		id = new StringBuilder().append("iDid-Automations.").append(Long.toString(System.currentTimeMillis())).toString();
	}
	
	/**
	 * Returns null instead of throwing when Gson fails.
	 */
	public String toJson() {
		String json = null;
		
		try {
			json = new Gson().toJson(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}

	/**
	 * Returns null when the JSON cannot be parsed into an Automation.
	 */
	public static Automation fromJson(String json) {
		Automation automation = null;
		
		try {
			automation = new Gson().fromJson(json, Automation.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return automation;
	}
	
	/**
	 * A null state always gives the check phrase. Otherwise, with no thermostat, a lock uses
	 * unlock or lock, a door uses open or close, and any other type uses turn on or off, where
	 * TRUE picks the first. With a thermostat, cool, heat and heat-cool pick their own phrase, and
	 * any other mode gives turn off.
	 */
	protected String describe() {
		StringBuilder sb = new StringBuilder();
		
		if (state == null) {
			sb.append(iDidApplication.getInstance().getString(R.string.sayCheck));
		} else {
			if (thermostat == null) {
				if (type.equals("type_lock")) {
					if (state == true) {
						sb.append(iDidApplication.getInstance().getString(R.string.sayUnlock));
					} else {
						sb.append(iDidApplication.getInstance().getString(R.string.sayLock));
					}
				} else if (type.equals("type_door")) {
					if (state == true) {
						sb.append(iDidApplication.getInstance().getString(R.string.sayOpen));
					} else {
						sb.append(iDidApplication.getInstance().getString(R.string.sayClose));
					}
				} else {
					if (state == true) {
						sb.append(iDidApplication.getInstance().getString(R.string.sayTurnOn));
					} else {
						sb.append(iDidApplication.getInstance().getString(R.string.sayTurnOff));
					}
				}
			} else {
				if (thermostat.mode.equals("cool")) {
					sb.append(iDidApplication.getInstance().getString(R.string.sayCool));
				} else if (thermostat.mode.equals("heat")) {
					sb.append(iDidApplication.getInstance().getString(R.string.sayHeat));
				} else if (thermostat.mode.equals("heat-cool")) {
					sb.append(iDidApplication.getInstance().getString(R.string.sayRange));
				} else {
					sb.append(iDidApplication.getInstance().getString(R.string.sayTurnOff));
				}
			}
		}
		
		sb.append(deviceName);
		
		if (thermostat != null) {
			// For example, heat-cool with minTemp 68 and maxTemp 72 appends the between phrase,
			// 68, the and phrase and 72. Other modes append a space and the target. Both cases end
			// with a space and the degrees phrase.
			if (thermostat.mode.equals("heat-cool")) {
				sb.append(iDidApplication.getInstance().getString(R.string.sayBetween)).append(thermostat.minTemp).append(iDidApplication.getInstance().getString(R.string.sayAnd)).append(thermostat.maxTemp);
			} else {
				sb.append(" ").append(thermostat.target);
			}
			sb.append(" ").append(iDidApplication.getInstance().getString(R.string.sayDegrees));
		} else if (level > 0 && level < 100) {
			sb.append(iDidApplication.getInstance().getString(R.string.sayAt)).append(level).append("%");
		}
		
		return sb.toString();
	}
}
