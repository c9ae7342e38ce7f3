// Stand-in for Google Play services' ActivityRecognitionResult (play-services-location), which this
// machine lacks: the activities detected at one moment. It comes to the app in the extras of the
// intent that ActivityRecognitionApi sends, and is read back from there.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {

	private static final String EXTRA_TYPES = "com.google.android.gms.location.ActivityRecognitionResult.types";
	private static final String EXTRA_CONFIDENCES = "com.google.android.gms.location.ActivityRecognitionResult.confidences";
	private static final String EXTRA_TIME = "com.google.android.gms.location.ActivityRecognitionResult.time";
	private static final String EXTRA_ELAPSED = "com.google.android.gms.location.ActivityRecognitionResult.elapsed";

	private final List<DetectedActivity> probableActivities;
	private final long time;
	private final long elapsedRealtimeMillis;

	public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
		if (probableActivities == null || probableActivities.isEmpty()) {
			throw new IllegalArgumentException("Must have at least 1 detected activity");
		}
		this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
		this.time = time;
		this.elapsedRealtimeMillis = elapsedRealtimeMillis;
	}

	/** The detected activity with the highest confidence (the first of equals). */
	public DetectedActivity getMostProbableActivity() {
		DetectedActivity most = probableActivities.get(0);
		for (DetectedActivity activity : probableActivities) {
			if (activity.getConfidence() > most.getConfidence()) {
				most = activity;
			}
		}
		return most;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_TYPES) && intent.hasExtra(EXTRA_CONFIDENCES);
	}

	/** The result written into the intent's extras, or null when it carries none. */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) {
			return null;
		}
		int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
		int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
		if (types == null || confidences == null || types.length == 0 || types.length != confidences.length) {
			return null;
		}
		List<DetectedActivity> activities = new ArrayList<DetectedActivity>(types.length);
		for (int i = 0; i < types.length; i++) {
			activities.add(new DetectedActivity(types[i], confidences[i]));
		}
		return new ActivityRecognitionResult(activities, intent.getLongExtra(EXTRA_TIME, 0L),
				intent.getLongExtra(EXTRA_ELAPSED, 0L));
	}

	/** Writes this result into the intent's extras, where extractResult finds it. */
	void writeTo(Intent intent) {
		int[] types = new int[probableActivities.size()];
		int[] confidences = new int[types.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = probableActivities.get(i).getType();
			confidences[i] = probableActivities.get(i).getConfidence();
		}
		intent.putExtra(EXTRA_TYPES, types);
		intent.putExtra(EXTRA_CONFIDENCES, confidences);
		intent.putExtra(EXTRA_TIME, time);
		intent.putExtra(EXTRA_ELAPSED, elapsedRealtimeMillis);
	}
}
