package com.norbetix.idid;

import unnamed.ael;
import unnamed.afb;

/**
 * JSON model of a Nest thermostat. Its identity is device_id alone.
 */
public class NestThermostat
{
    @afb(a = "name")
    public String name;

    @afb(a = "device_id")
    public String deviceId;

    @afb(a = "ambient_temperature_f")
    public long ambientTemperatureF;

    @afb(a = "target_temperature_f")
    public long targetTemperatureF;

    @afb(a = "target_temperature_low_f")
    public long targetTemperatureLowF;

    @afb(a = "target_temperature_high_f")
    public long targetTemperatureHighF;

    @afb(a = "hvac_mode")
    public String hvacMode;

    @afb(a = "structure_id")
    public String structureId;

    @afb(a = "structureName")
    public String structureName;

    @afb(a = "can_heat")
    boolean canHeat;

    @afb(a = "can_cool")
    boolean canCool;

    NestThermostat()
    {
        // Long.MIN_VALUE marks a temperature with no value yet, distinct from any real reading
        // such as 0.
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
            // Null or empty ids never match, so thermostats without an id are all unequal, even to
            // themselves.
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
        return deviceId.hashCode();
    }

    public String toJson()
    {
        String result = null;

        try
        {
            result = new ael().a(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null if parsing throws, so callers must check the result.
     */
    public static NestThermostat fromJson(String thermostatJson)
    {
        NestThermostat result = null;

        try
        {
            result = new ael().a(thermostatJson, NestThermostat.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
