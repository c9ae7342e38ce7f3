/*
 * Takes one reading from the default light sensor and reports dark (true), light (false) or
 * timeout (null) to a BooleanCallback. startReading registers the sensor listener, registers the
 * same object as a broadcast receiver for a timeout action, and sets an alarm that fires that
 * broadcast 5 seconds later. Whichever comes first, an accurate enough sensor event or the timeout
 * broadcast, calls stopReading to release the listener, receiver and alarm, and then invokes the
 * callback once and clears it. One shared instance comes from getInstance, and it holds one
 * callback at a time.
 */
package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import unnamed.BooleanCallback;

public class LightSensorReader extends BroadcastReceiver implements
		SensorEventListener {
	
	private static final String logTag = LightSensorReader.class.getSimpleName();

	private static LightSensorReader instance = null;

	/**
	 * Lazily creates the shared instance; every caller gets the same callback slot and
	 * registration state.
	 */
	public static LightSensorReader getInstance() {
		if (instance == null)
			instance = new LightSensorReader();
		return instance;
	}

	private BooleanCallback callback = null;
	/**
	 * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
	 * and only unregistered while registered.
	 */
	private boolean receiverRegistered = false;

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Low-accuracy events and accuracy 0 (unreliable) are ignored, and the listener stays
		// registered until a better event or the timeout arrives.
		if (event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW && event.accuracy != 0) {
			// A reading at or below 0.25 counts as dark.
			Boolean result = event.values[0] <= 0.25f ? Boolean.TRUE
					: Boolean.FALSE;
			// The sensor and alarm are released before the callback runs.
			stopReading();
			if (callback != null) {
				callback.onResult(result);
				callback = null;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				"33.com.norbetix.idid.action.sensor.timeout")) {
			stopReading();

			if (callback != null) {
				// A null result tells the caller that no usable reading arrived within 5 seconds.
				callback.onResult(null);
				callback = null;
			}
		}
	}

	public void startReading(BooleanCallback callback) {
		// A new call replaces any callback still waiting from an earlier call.
		this.callback = callback;
		SensorManager sensorManager = (SensorManager) iDidApplication.getInstance()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor defaultLightSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_LIGHT);

		sensorManager.registerListener(this, defaultLightSensor,
				SensorManager.SENSOR_DELAY_NORMAL);

		if (!receiverRegistered) {
			iDidApplication.getInstance().registerReceiver(
					this,
					new IntentFilter(
							"33.com.norbetix.idid.action.sensor.timeout"));
			receiverRegistered = true;
		}

		Intent i = new Intent("33.com.norbetix.idid.action.sensor.timeout");
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier timeout PendingIntent, so
		// only the latest deadline is pending.
		PendingIntent pi = PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) iDidApplication.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
		// The alarm uses elapsed time since boot plus 5000 ms and wakes the device to deliver the
		// timeout.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 5000, pi);
	}

	protected void stopReading() {
		SensorManager sensorManager = (SensorManager) iDidApplication.getInstance()
                .getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this);

		cancelTimeout();
	}

	private void cancelTimeout() {
		if (receiverRegistered) {
			iDidApplication.getInstance().unregisterReceiver(this);
			receiverRegistered = false;
		}

		// An Intent with the same action and request code 0 matches the alarm set in startReading,
		// so AlarmManager.cancel removes it.
		Intent i = new Intent("33.com.norbetix.idid.action.sensor.timeout");
		PendingIntent pi = PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) iDidApplication.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

}
