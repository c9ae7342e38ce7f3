/*
 * Describes one requested thermostat change: which device and structure it targets, an optional
 * mode and target, temperature bounds that default to 60 and 90, and whether to announce it.
 * toString gives a multi-line summary of these fields.
 */
package com.norbetix.idid;

import com.google.gson.Gson;

/**
 * Settings for one thermostat change, serialized with Gson.
 */
public class ThermostatAction {
  /**
   * These are static, so Gson leaves them out of the JSON; the instance bounds below start at the
   * same values.
   */
  protected static int MAX_TEMP = 90;
  protected static int MIN_TEMP = 60;
  
  public String id = null;
  public String structureId = null;
  public String name = null;
  /**
   * Gson still writes and reads package-private fields like this one and announce.
   */
  boolean pending = false;
  
  public String mode = null;
  
  public Long target = null;
  public Long minTemp = 60L;
  public Long maxTemp = 90L;
  
  boolean announce = false;

  @Override
  public String toString() {
  	StringBuilder builder = new StringBuilder();
  	builder.append("Thermostat Action for: " + this.name)
  	.append("  Id: " + this.id).append("\r\n")
  	.append("  Structure id: " + this.structureId).append("\r\n").append("\r\n")
  	.append("  Set Mode: " + ((this.mode != null) ? this.mode : "Not set.")).append("\r\n")
  	.append("  Target: " + ((this.target == null) ? "Not set." : this.target)).append("\r\n")
  	.append("  Min: " + ((this.minTemp == null) ? "Not set." : this.minTemp)).append("\r\n")
  	.append("  Max: " + ((this.maxTemp == null) ? "Not set." : this.maxTemp)).append("\r\n")
  	.append("  Announce: " + this.announce).append("\r\n");
    
  	return builder.toString();
  }

  @Override
  public boolean equals(Object aOther) {
	boolean isEquals = false;
	if(aOther != null && aOther instanceof ThermostatAction) {
	  ThermostatAction act = (ThermostatAction)aOther;
	  // Equality rests only on id. Two actions with null ids are never equal, not even to the same
	  // object, and hashCode gives 0 for them.
	  if(this.id != null && act.id != null && this.id.equals(act.id)) {
		isEquals = true;
	  }
	}
	
    return(isEquals);
  }

  @Override
  public int hashCode() {
    return(this.id != null ? this.id.hashCode() : 0);
  }
  
  /**
   * Returns null if Gson throws, after printing the stack trace.
   */
  public String toJson() {
  	String json = null;
    try {
      Gson mapper = new Gson();
      json = mapper.toJson(this);
    }
    catch(Exception e) {
    	e.printStackTrace();
    }
    
    return(json);
  }
    
	/**
	 * Returns null if the JSON cannot be parsed; fields missing from the JSON keep the defaults
	 * set above.
	 */
	public static ThermostatAction fromJson(String aJson) {
		ThermostatAction action = null;
    try {
      Gson mapper = new Gson();
      action = mapper.fromJson(aJson, ThermostatAction.class);
    }
    catch(Exception e) {
    	e.printStackTrace();
    }
    
    return(action);
	}
}
