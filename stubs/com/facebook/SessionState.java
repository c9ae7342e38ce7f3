// Stand-in for the Facebook SDK 3.x SessionState (com.facebook:facebook-android-sdk), which this
// machine lacks: where a Session is in its life.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED;
	}
}
