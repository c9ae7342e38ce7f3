/*
 * Holds optional profile settings, where null in the object fields and -1 in the two levels mean
 * not set. The class converts to and from JSON with Gson. isAny reports whether any field is set,
 * and getSummary renders the on/off switches as short text.
 */
package com.norbetix.idid;

import com.google.gson.Gson;

/**
 * Profile settings that can be set or not set.
 */
public class Settings {

    /**
     * Boxed Booleans give three states: true, false, or null for not set.
     */
    public Boolean wifiEnabled = null;
    public Boolean bluetoothEnabled = null;
    public Boolean vibrateEnabled = null;
    public Boolean silentEnabled = null;
    /**
     * -1 marks the level as not set; isAny compares against this value.
     */
    public int volumeLevel = -1;
    public int brightnessLevel = -1;
    public String ringtone = null;
    public Boolean callForwardEnabled = null;
    public String language = null;
    public String timeZone = null;

    /**
     * Returns null if Gson throws, after printing the error. By default Gson leaves null fields
     * out of the output, while -1 levels are still written.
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
     * Returns null on a parse error. The implicit no-arg constructor runs first, so fields missing
     * from the JSON keep null or -1.
     */
    public static Settings fromJson(String json) {
        Settings settings = null;
        try {
            settings = new Gson().fromJson(json, Settings.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * Checks whether any setting is set.
     * @return true if any setting is set.
     */
    protected boolean isAny() {
        return wifiEnabled != null || bluetoothEnabled != null || vibrateEnabled != null ||
                silentEnabled != null || volumeLevel != -1 || brightnessLevel != -1 ||
                ringtone != null || callForwardEnabled != null || language != null || timeZone != null ;
    }

    /**
     * Get neat summary of settings.
     * @return neat summary of settings.
     */
    protected String getSummary() {
        // Only the switches are summarized, in the order WiFi, Bluetooth, Silent, Vibrate.
        // Example: wifi true and silent false give "+WiFi;-Silent;".
        StringBuilder stringBuilder = new StringBuilder();

        if (wifiEnabled != null) {
            stringBuilder.append(wifiEnabled ? "+WiFi;" : "-WiFi;");
        }

        if (bluetoothEnabled != null) {
            stringBuilder.append(bluetoothEnabled ? "+Bluetooth;" : "-Bluetooth;");
        }

        if (silentEnabled != null) {
            stringBuilder.append(silentEnabled ? "+Silent;" : "-Silent;");
        }

        if (vibrateEnabled != null) {
            stringBuilder.append(vibrateEnabled ? "+Vibrate;" : "-Vibrate;");
        }

        // Call forwarding appears only when true; false and null both leave it out.
        if (callForwardEnabled != null && callForwardEnabled) {
            stringBuilder.append("+CallForward;");
        }

        return stringBuilder.toString();
    }
}
