// Stand-in for AppAuth's AuthorizationResponse (net.openid:appauth), which this machine lacks: the
// authorization code (and state) a sign-in gave back, carried in the extras of the intent that
// AuthorizationService sends when the sign-in completes.
package net.openid.appauth;

import android.content.Intent;

public class AuthorizationResponse {

	private static final String EXTRA_CODE = "net.openid.appauth.AuthorizationResponse.code";
	private static final String EXTRA_STATE = "net.openid.appauth.AuthorizationResponse.state";

	public final String authorizationCode;
	public final String state;

	AuthorizationResponse(String authorizationCode, String state) {
		this.authorizationCode = authorizationCode;
		this.state = state;
	}

	/** The response in the intent's extras, or null when it carries none. */
	public static AuthorizationResponse fromIntent(Intent intent) {
		if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
			return null;
		}
		return new AuthorizationResponse(intent.getStringExtra(EXTRA_CODE), intent.getStringExtra(EXTRA_STATE));
	}

	/** An intent whose extras carry this response, for fromIntent to read back. */
	public Intent toIntent() {
		return new Intent().putExtra(EXTRA_CODE, authorizationCode).putExtra(EXTRA_STATE, state);
	}
}
