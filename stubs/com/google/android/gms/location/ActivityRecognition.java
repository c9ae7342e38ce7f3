// Stand-in for Google Play services' ActivityRecognition (play-services-location), which this
// machine lacks: the API token and the activity recognition API (see ActivityRecognitionApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {

	public static final Api API = new Api("ActivityRecognition.API");

	public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

	private ActivityRecognition() {
	}
}
