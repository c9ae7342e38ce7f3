package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import unnamed.CallForwarding;

/**
 * Applies or removes call forwarding only while the screen is off and the phone is idle. A request
 * made at any other time is remembered and retried on the next ACTION_SCREEN_OFF broadcast, which
 * the constructor registers for on the service. In onReceive a pending restore runs before a
 * pending forward. restoreForwarding() always discards any pending forward number, so once a
 * restore runs on that broadcast, no deferred forward follows it.
 */
public class CallForwarderManager extends BroadcastReceiver {

    /**
     * Class tag. Used for debugging.
     */
    private static final String tag = CallForwarderManager.class.getSimpleName();

    /**
     * The single instance of the object.
     */
    private static CallForwarderManager instance = null;

    /**
     * The service.
     */
    private iDidService service = null;

    /**
     * True if we have a registered receiver.
     */
    private boolean receiverRegistered = false;

    /**
     * The pending forwarding number to apply next time...
     */
    private String pendingNumber = null;

    /**
     * True if we have a pending restore.
     */
    private boolean pendingRestore = false;

    /**
     * Constructor.
     */
    protected CallForwarderManager(iDidService service) {
        // Store reference
        this.service = service;

        // Create (or recreate) singleton reference...
        instance = this;

        // Register receiver
        registerReceiver();

    }// end constructor

    /**
     * Get the single instance of this object.
     *
     * @return The instance, or null if none.
     */
    public static CallForwarderManager getInstance() {
        // Returns the most recently constructed instance, or null before construction and after
        // release(). Callers must check for null.
        return (instance);
    }// end getInstance

    /**
     * Forward call to the specified number.
     *
     * @param number
     *            The number to forward to.
     */
    public void forwardCall(String number) {
        // Get the power service
        PowerManager powerService = (PowerManager) service.getSystemService(Context.POWER_SERVICE);

        // Get the telephone service
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

        // Can be only do this if the screen is off and the phone is idle?
        if ((!powerService.isScreenOn()) && (phone.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {

            // Then we can forward call...
            CallForwarding.enableCallForwarding(service, number);

            // Nothing pending...
            pendingNumber = null;

        } else {

            // Not now...
            Log.e(tag, "Delaying attempt to call forward to: " + number);

            // Try again next time
            pendingNumber = number;

        }

    }// end forwardCall

    /**
     * Restore original call forwarding state.
     */
    public void restoreForwarding() {
        // Get the power service
        PowerManager powerService = (PowerManager) service.getSystemService(Context.POWER_SERVICE);

        // Get the telephone service
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);

        // Can be only do this if the screen is off and the phone is idle?
        if ((!powerService.isScreenOn()) && (phone.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {

            // Then we can restore call forwarding...
            CallForwarding.disableCallForwarding(service);

            // Nothing pending...
            pendingRestore = false;

        } else {

            // Not now...
            Log.e(tag, "Delaying attempt to restore call forward.");

            // Try again next time
            pendingRestore = true;

        }

        // We don't need to do this again
        pendingNumber = null;

    }// end restoreForwarding

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Are we turning off...
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            // If we have a pending restore
            if (pendingRestore) {

                // Attempt to restore...
                restoreForwarding();

            }

            // Do we have a pending number to forward to?
            if (pendingNumber != null) {

                // Do we have something to work with?
                if (!pendingNumber.isEmpty()) {

                    // Let's try again
                    forwardCall(pendingNumber);

                }

            }

        }

    }// end onReceive

    /**
     * Release the manager's resources.
     */
    protected void release() {
        // Are we registered?
        if (receiverRegistered) {

            // Unregister from the service
            service.unregisterReceiver(this);

            // Remember for next time
            receiverRegistered = false;

        }

        // Clear reference to object
        instance = null;

    }// end release

    /**
     * True if call forwarding is enabled.
     *
     * @return true if call forwarding is enabled.
     */
    public boolean isForwardingEnabled() {
        // Get default shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());

        // Return the forwarding flag
        return (preferences.getBoolean("keyForwardingCalls", false));

    }// end isForwardingEnabled

    /**
     * Get the current forward number.
     *
     * @return The forward number, or null if none.
     */
    public String getForwardNumber() {
        // Nothing to return yet
        String result = null;

        // Get default shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());

        // Get the forwarding number
        result = preferences.getString("keyCallForwardNumber", null);

        // Return our best effort
        return (result);
    }// end getForwardNumber

    /**
     * Register receiver.
     */
    private void registerReceiver() {
        // No need to register twice...
        if (!receiverRegistered) {

            // Set up intent filter
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

            // Register the listener
            service.registerReceiver(this, intentFilter);

            // Note registered
            receiverRegistered = true;

        }

    }// end registerReceiver

}// end CallForwarderManager
