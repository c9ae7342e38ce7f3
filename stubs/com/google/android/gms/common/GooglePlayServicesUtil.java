// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base), which this machine
// lacks: only the call for the legal notices of the open-source software inside Play services,
// which that app keeps as a raw resource.
package com.google.android.gms.common;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * Returns the licence text of the open-source software that Play services ships, read from the
	 * Play services app's raw resource oss_notice, or null when the phone has none to show.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		Uri notice = Uri.parse("android.resource://com.google.android.gms/raw/oss_notice");
		try {
			InputStream in = context.getContentResolver().openInputStream(notice);
			if (in == null) {
				return null;
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				return out.size() == 0 ? null : out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
