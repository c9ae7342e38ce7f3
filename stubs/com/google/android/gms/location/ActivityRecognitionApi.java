// Stand-in for Google Play services' ActivityRecognitionApi (play-services-location), which this
// machine lacks. It keeps the PendingIntents that asked for updates. The phone's activity detector
// is not here: whoever plays it (the tests, the start example) hands its results to
// deliverResult, which writes each into the extras of an intent and sends it through every
// registered PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionApi {

	private final List<PendingIntent> requests = new ArrayList<PendingIntent>();
	private Context context = null;

	ActivityRecognitionApi() {
	}

	public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
		checkConnected(client);
		synchronized (requests) {
			context = client.getContext();
			requests.remove(callbackIntent);
			requests.add(callbackIntent);
		}
	}

	public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		checkConnected(client);
		synchronized (requests) {
			requests.remove(callbackIntent);
		}
	}

	/**
	 * The detector's side: sends the result to every PendingIntent that asked for updates.
	 * PendingIntents cancelled since then are dropped.
	 */
	public void deliverResult(ActivityRecognitionResult result) {
		List<PendingIntent> targets;
		synchronized (requests) {
			targets = new ArrayList<PendingIntent>(requests);
		}
		for (PendingIntent target : targets) {
			Intent fillIn = new Intent();
			result.writeTo(fillIn);
			try {
				target.send(context, 0, fillIn);
			} catch (PendingIntent.CanceledException ex) {
				synchronized (requests) {
					requests.remove(target);
				}
			}
		}
	}

	private static void checkConnected(GoogleApiClient client) {
		if (!client.hasConnectedApi(ActivityRecognition.API)) {
			throw new IllegalStateException("GoogleApiClient is not connected with " + ActivityRecognition.API);
		}
	}
}
