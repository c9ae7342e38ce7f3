/*
 * Describes one connected home device, with maker, type, state and level fields, and converts it
 * to and from JSON with Gson. Equality and hashing use only globalId.
 */
package com.norbetix.idid;

import com.google.gson.Gson;

public class iDidDevice {
    /**
     * Values for the maker field; MAKER_WINK is also the key that WinkLoggedInActivity adds to or
     * removes from MakerSettings.
     */
    protected static final String MAKER_NEST = "maker_nest";
    protected static final String MAKER_WEMO = "maker_wemo";
    protected static final String MAKER_INSTEON = "maker_insteon";
    protected static final String MAKER_WINK = "maker_wink";

    /**
     * Values for the type field.
     */
    protected static final String TYPE_THERMOSTAT = "type_thermostat";
    protected static final String TYPE_SWITCH = "type_switch";
    protected static final String TYPE_OUTLET = "type_outlet";
    protected static final String TYPE_DOOR = "type_door";
    protected static final String TYPE_LOCK = "type_lock";
    protected static final String TYPE_ALARM = "type_alarm";

    public String globalId;
    public String maker;
    public String type;
    public String name;
    public String state;
    public int level;
    public int battery;
    public String structureName;
    public String comment;

    public Object device;

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && object instanceof iDidDevice) {
            iDidDevice target = (iDidDevice) object;
            // Two devices are equal only when both have a non-null globalId and the ids match; a
            // null id on either side gives false.
            if (globalId != null && target.globalId != null) {
                result = globalId.equals(target.globalId);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode consistent with equals.
        return globalId != null ? globalId.hashCode() : 0;
    }

    public String toJson() {
        String result = null;
        try {
            Gson jsonMapper = new Gson();
            // Returns null if Gson throws, so callers must handle a null string.
            result = jsonMapper.toJson(this);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    public static iDidDevice fromJson(final String data) {
        iDidDevice result = null;
        try {
            Gson jsonMapper = new Gson();
            // Null input, malformed JSON or any Gson exception gives null.
            result = jsonMapper.fromJson(data, iDidDevice.class);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
}
