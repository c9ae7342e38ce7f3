// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base), which this machine
// lacks: only the call for the legal notices of the open-source software inside Play services.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * Returns the licence text of the open-source software that Play services ships, or null when
	 * there is none to show. The Play services of this build are these stand-ins, which carry no
	 * third-party open-source software, so there is no text: null, as when Play services are absent.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return null;
	}
}
