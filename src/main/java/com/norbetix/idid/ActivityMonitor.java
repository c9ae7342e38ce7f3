/*
 * Receives activity-recognition broadcasts for the owning service and resumes plot tracking when
 * the user starts moving in a vehicle or on a bicycle. The constructor registers the receiver on
 * the service, then connects a Play services client. onConnected requests updates through a
 * broadcast PendingIntent that comes back to onReceive. A suspension, or either of the first two
 * failures in a row, schedules a retry broadcast an hour later, and that broadcast reconnects. The
 * last constructed monitor is exposed statically until stop removes updates, disconnects,
 * unregisters and clears it.
 */
package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import unnamed.TransportMode;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class ActivityMonitor extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = ActivityMonitor.class.getSimpleName();
	/**
	 * Set by the constructor and cleared by stop, so getInstance returns null before construction
	 * and after stop.
	 */
	private static ActivityMonitor instance = null;

	private iDidService service = null;
	GoogleApiClient apiClient = null;
	private boolean registered = false;
	/**
	 * Starts as HOVER, so the first DRIVING reading counts as a change while a first HOVER reading
	 * is ignored.
	 */
	private TransportMode currentActivity = TransportMode.HOVER;
	private boolean alarmActive = false;
	/**
	 * Consecutive connection failures; onConnected resets it to zero.
	 */
	private int failureCount = 0;

	protected ActivityMonitor(iDidService service) {
		this.service = service;
		ActivityMonitor.instance = this;
		register();
		connect();
	}

	protected static ActivityMonitor getInstance() {
		return instance;
	}
	
	/**
	 * Reflects only the latest accepted reading; readings filtered out in onReceive never change
	 * it.
	 */
	protected boolean isDriving() {
		return this.currentActivity.getCode() == TransportMode.DRIVING.getCode();
	}
	
	private void connect() {
		// When Play services is unavailable nothing connects and no retry is scheduled, so
		// recognition stays off until connect runs again from a retry broadcast.
		try {
			// check play services is available
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(iDidApplication.getInstance()) == ConnectionResult.SUCCESS) {
				// Any earlier client is disconnected before a new one is built, so a retry does
				// not leave two clients connected.
				if (apiClient != null) {
					apiClient.disconnect();
				}
				// setup and connect service
				apiClient = new GoogleApiClient.Builder(iDidApplication.getInstance())
						.addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(ActivityRecognition.API).build();
				apiClient.connect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("21.com.norbetix.idid.action.new.activity")) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			if (result != null) {
				// Unknown and low-confidence readings are dropped. The threshold is inclusive: a
				// vehicle reading at confidence 75 passes, one at 74 does not.
				DetectedActivity detectedActivity = result.getMostProbableActivity();
				// filter unknown (4) and low confidence values
				if (detectedActivity.getType() != 4 && detectedActivity.getConfidence() >= 75) {
					// map activity type to transport mode
					TransportMode mode = TransportMode.HOVER;
					// 0: in vehicle, 1: on bicycle
					if (detectedActivity.getType() == 0 || detectedActivity.getType() == 1) {
						mode = TransportMode.DRIVING;
					// 5: tilting, 3: still, 2: on foot, 7: walking, 8: running
					} else if (detectedActivity.getType() == 5
						|| detectedActivity.getType() == 3
						|| detectedActivity.getType() == 2
						|| detectedActivity.getType() == 7
						|| detectedActivity.getType() == 8) {
						mode = TransportMode.HOVER;
					}
					// filter duplicate states
					if (currentActivity.getCode() != mode.getCode()) {
						// we have a new state
						currentActivity = mode;
						// Reached only on transitions. Starting from HOVER, the readings DRIVING,
						// DRIVING, HOVER call this twice: once for the first DRIVING and once for
						// HOVER.
						handleActivityChange(mode);
					}
				}
			}
		} else if (intent.getAction().equals("22.com.norbetix.idid.action.retry.activity.montior")) {
			// retry failed connection
			connect();
		}
	}
	
	private void handleActivityChange(TransportMode mode) {
		// Only the switch to DRIVING acts; switching back to HOVER does not pause tracking here.
		if(mode.getCode() == TransportMode.DRIVING.getCode()) {
			// we detected driving
			PlotStream.getInstance().resumeTracking();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (this.apiClient != null) {
			try {
				Intent intent = new Intent("21.com.norbetix.idid.action.new.activity");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this.service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// 60000 ms asks for updates about once a minute. Each one arrives as the
				// new-activity broadcast handled by onReceive.
				ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(this.apiClient, 60000L, pendingIntent);
				alarmActive = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Reset even when requesting updates threw, so later failures get retries again.
		failureCount = 0;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.e(TAG, "Activity Client Suspended.");
		alarmActive = false;
		scheduleRetry();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "Activity Client Failed.");
		alarmActive = false;
		failureCount++;

		// Only the first and second consecutive failures schedule a retry; from the third on,
		// nothing reconnects through this path.
		if (failureCount < 3) {
			scheduleRetry();
		}
	}

	private void scheduleRetry() {
		Intent intent = new Intent("22.com.norbetix.idid.action.retry.activity.montior");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this.service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		// 3600000 ms is one hour, and RTC_WAKEUP delivers the retry broadcast even if the device
		// is asleep.
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000L, pendingIntent);
	}

	protected void stop() {
		// Updates are removed only if they were requested. Either way the client is disconnected
		// and dropped before the receiver is unregistered.
		if (alarmActive && apiClient != null) {
			try {
				Intent intent = new Intent("21.com.norbetix.idid.action.new.activity");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, pendingIntent);
				apiClient.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			apiClient = null;
			alarmActive = false;
		}
		if (apiClient != null) {
			apiClient.disconnect();
			apiClient = null;
		}
		unregister();
		ActivityMonitor.instance = null;
	}

	private void register() {
		if (registered == false) {
			IntentFilter filter = new IntentFilter("21.com.norbetix.idid.action.new.activity");
			filter.addAction("22.com.norbetix.idid.action.retry.activity.montior");
			this.service.registerReceiver(this, filter);
			registered = true;
		}
	}

	private void unregister() {
		if (registered) {
			this.service.unregisterReceiver(this);
			registered = false;
		}
	}
	
}
