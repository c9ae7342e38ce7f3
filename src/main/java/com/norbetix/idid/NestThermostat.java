/*
 * Gson model of a thermostat record: name, ids, Fahrenheit temperatures, mode, and heat and cool
 * abilities. Equality and hashing use only deviceId. toJson and fromJson wrap Gson and return null
 * after printing the stack trace when it throws.
 */
package com.norbetix.idid;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class NestThermostat
{
    @SerializedName("name")
    public String name;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("ambient_temperature_f")
    public long ambientTemperatureF;

    @SerializedName("target_temperature_f")
    public long targetTemperatureF;

    @SerializedName("target_temperature_low_f")
    public long targetTemperatureLowF;

    @SerializedName("target_temperature_high_f")
    public long targetTemperatureHighF;

    @SerializedName("hvac_mode")
    public String hvacMode;

    @SerializedName("structure_id")
    public String structureId;

    /**
     * Unlike the snake_case keys around it, this key is camelCase.
     */
    @SerializedName("structureName")
    public String structureName;

    @SerializedName("can_heat")
    boolean canHeat;

    @SerializedName("can_cool")
    boolean canCool;

    /**
     * Gson uses this no-argument constructor, so a temperature missing from the JSON stays
     * Long.MIN_VALUE rather than 0 and an absent reading can be told from a zero one, while the
     * two flags stay false.
     */
    NestThermostat()
    {
        this.ambientTemperatureF = Long.MIN_VALUE;
        this.targetTemperatureF = Long.MIN_VALUE;
        this.targetTemperatureLowF = Long.MIN_VALUE;
        this.targetTemperatureHighF = Long.MIN_VALUE;
        this.hvacMode = null;
        this.canHeat = false;
        this.canCool = false;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o != null && o instanceof NestThermostat)
        {
            NestThermostat compareTo = (NestThermostat)o;
            // Both ids must be non-null and non-empty, so an empty id matches nothing, not even
            // another empty one.
            if ((deviceId != null && !deviceId.isEmpty()) && (compareTo.deviceId != null && !compareTo.deviceId.isEmpty()) && deviceId.equals(compareTo.deviceId))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // An empty id hashes to 0, the same as null, which fits equals treating both as unset.
        return deviceId != null ? deviceId.hashCode() : 0;
    }

    public String toJson()
    {
        String result = null;

        try
        {
            result = new Gson().toJson(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static NestThermostat fromJson(String thermostatJson)
    {
        NestThermostat result = null;

        try
        {
            // Gson also returns null for null or empty input, so callers get null both for no JSON
            // and for malformed JSON.
            result = new Gson().fromJson(thermostatJson, NestThermostat.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
