/*
 * Tracks whether Wi-Fi has a completed supplicant connection and tells registered listeners when
 * that changes. One shared instance registers itself with the application context when
 * constructed, for supplicant connection and state broadcasts. Each broadcast recomputes the state
 * as UP or DOWN and compares it with the state from the previous broadcast. Listeners get onStart
 * on a change to UP and onStop on a change to DOWN; the first broadcast always fires one of them,
 * because there is no earlier state. shutdown clears listeners, unregisters and drops the shared
 * instance, so the next getInstance builds and registers a fresh one.
 */
package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.Listener;

public class WiFiStatusReceiver extends BroadcastReceiver {
  
    private static final String TAG = WiFiStatusReceiver.class.getSimpleName();
    
    enum ConnectionState {
        DOWN, UP
    }
    
    private static WiFiStatusReceiver instance = null;
    /**
     * Guards register and unregister, so the receiver is added to the application context at most
     * once and is removed only if it was added.
     */
    private boolean registered = false;
    
    private List<Listener> listeners = new ArrayList<Listener>();
    
    /**
     * Null until the first broadcast arrives; at the start of each onReceive, previousState takes
     * this value.
     */
    private ConnectionState state = null;
    private ConnectionState previousState = null;
    
    public WiFiStatusReceiver() {
        register();
    }
    
    protected static WiFiStatusReceiver getInstance() {
        if (instance == null) {
            instance = new WiFiStatusReceiver();
        }
        return instance;
    }
    
    protected void addListener(Listener listener) {
        // Ignores null and listeners already in the list, so each listener hears each change once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        previousState = state;
        boolean connected = false;
        WifiManager wifiManager = 
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Counts as connected only when the supplicant has reached COMPLETED; any other supplicant
        // state counts as DOWN.
        if (wifiManager.getConnectionInfo() != null && 
                wifiManager.getConnectionInfo().getSupplicantState().equals(
                    SupplicantState.COMPLETED)) {
            connected = true;
            state = ConnectionState.UP;
            // Notifies only on a transition: DOWN then UP calls onStart, while UP then UP calls
            // nothing.
            if (previousState == null || !previousState.equals(state)) {
                for (Listener listener : listeners) {
                    listener.onStart();
                }
            }
        }
        if (!connected) {
            state = ConnectionState.DOWN;
            if (previousState == null || !previousState.equals(state)) {
                for (Listener listener : listeners) {
                    listener.onStop();
                }
            }
        }
    }

    protected void shutdown() {
        listeners.clear();
        unregister();
        instance = null;
    }
    
    private void register() {
        if (!registered) {
            IntentFilter intentFilter = 
                    new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            iDidApplication.getInstance().registerReceiver(this, intentFilter);
            registered = true;
        }
    }
    
    private void unregister() {
        if (registered) {
            iDidApplication.getInstance().unregisterReceiver(this);
            registered = false;
        }
    }
}
