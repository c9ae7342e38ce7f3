// Stand-in for the Facebook SDK 3.x UiLifecycleHelper (com.facebook:facebook-android-sdk), which
// this machine lacks: passes an activity's results to the active session's log-in and to the share
// dialog call it tracks, and keeps that call across the activity being recreated.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private static final String KEY_PENDING_CALL = "com.facebook.UiLifecycleHelper.pendingCallRequestCode";

	private FacebookDialog.PendingCall pendingCall = null;

	/** The status callback is the one the activity gives Session.openActiveSession, which keeps it. */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PENDING_CALL)) {
			pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(KEY_PENDING_CALL));
		}
	}

	/** Nothing to do on resume: the session reaches its callbacks itself. */
	public void onResume() {
	}

	/** Nothing to do on pause. */
	public void onPause() {
	}

	/** Nothing to release. */
	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pendingCall != null) {
			outState.putInt(KEY_PENDING_CALL, pendingCall.getRequestCode());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		Session session = Session.getActiveSession();
		if (session != null && session.onActivityResult(requestCode, resultCode)) {
			return;
		}
		if (pendingCall != null && pendingCall.getRequestCode() == requestCode) {
			FacebookDialog.PendingCall call = pendingCall;
			pendingCall = null;
			if (dialogCallback != null) {
				Bundle results = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
				if (resultCode == Activity.RESULT_OK) {
					dialogCallback.onComplete(call, results);
				} else {
					dialogCallback.onError(call, new Exception("Facebook share dialog did not complete"), results);
				}
			}
		}
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}
}
