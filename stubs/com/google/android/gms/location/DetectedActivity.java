// Stand-in for Google Play services' DetectedActivity (play-services-location), which this machine
// lacks: one activity the user may be doing (a type code such as 0 in vehicle, 3 still) and how
// sure the detection is, 0 to 100.
package com.google.android.gms.location;

public class DetectedActivity {

	private final int type;
	private final int confidence;

	public DetectedActivity(int activityType, int confidence) {
		this.type = activityType;
		this.confidence = confidence;
	}

	public int getType() {
		return type;
	}

	public int getConfidence() {
		return confidence;
	}
}
