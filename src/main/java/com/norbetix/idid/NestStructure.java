/*
 * Gson model of a structure record, holding its id, name, away status, a list d and a local
 * timestamp that is never serialized. Equality and hashing use only structureId. toJson and
 * fromJson wrap Gson and return null after printing the stack trace when it throws.
 */
package com.norbetix.idid;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class NestStructure
{
    @SerializedName("structure_id")
    public String structureId;

    @SerializedName("name")
    public String name;

    @SerializedName("away")
    public String away;

    // no serialized name: the JSON key is this field's own name
    public List<String> d;

    /**
     * transient, so Gson neither writes nor reads it; it keeps whatever the Java side sets.
     */
    public transient long localTimestamp;

    public NestStructure()
    {
        // Gson calls this constructor, so a JSON object without an away key still reads as home,
        // with d as an empty list.
        away = "home";
        d = new ArrayList<String>();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o != null && o instanceof NestStructure)
        {
            NestStructure compareTo = (NestStructure)o;
            // Equal only when both ids are set and match; name and away status are ignored.
            if (structureId != null && compareTo.structureId != null && structureId.equals(compareTo.structureId))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return structureId == null ? 0 : structureId.hashCode();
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

    public static NestStructure fromJson(String structureJson)
    {
        NestStructure result = null;

        try
        {
            result = new Gson().fromJson(structureJson, NestStructure.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public boolean isAway()
    {
        // Case-insensitive: AWAY and auto-away both count, while home, null or any other value
        // does not.
        return (away != null && (away.equalsIgnoreCase("auto-away") || away.equalsIgnoreCase("away")));
    }
}
