// Stand-in for the Facebook SDK 3.x Session (com.facebook:facebook-android-sdk), which this machine
// lacks. Signing in is the Facebook app's part: opening the active session starts that app's
// platform activity for a log-in, or without that app the SDK's own web log-in (LoginActivity), and
// the session opens when it answers RESULT_OK (the result comes back through
// UiLifecycleHelper.onActivityResult).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public static final String TAG = Session.class.getCanonicalName();

	static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
	static final String PLATFORM_ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession = null;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	/**
	 * Makes a new session the active one and opens it through the Facebook app's log-in or the web
	 * log-in; the callback hears the outcome. With allowLoginUI false no log-in can be shown, so it
	 * fails.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		if (callback != null) {
			session.callbacks.add(callback);
		}
		activeSession = session;
		Intent login = new Intent(PLATFORM_ACTION).setPackage(FACEBOOK_APP_PACKAGE).putExtra("request", "login");
		if (activity.getPackageManager().resolveActivity(login, 0) == null) {
			login = new Intent(activity, LoginActivity.class);
		}
		if (allowLoginUI) {
			session.setState(SessionState.OPENING, null);
			activity.startActivityForResult(login, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		} else {
			session.setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("No log-in allowed"));
		}
		return session;
	}

	/** Takes the log-in answer; false when the result is not one. */
	boolean onActivityResult(int requestCode, int resultCode) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook log-in cancelled"));
		}
		return true;
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
