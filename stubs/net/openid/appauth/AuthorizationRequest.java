// Stand-in for AppAuth's AuthorizationRequest (net.openid:appauth), which this machine lacks: an
// OAuth 2.0 authorization request and the browser address it makes.
package net.openid.appauth;

import android.net.Uri;

public class AuthorizationRequest {

	public final AuthorizationServiceConfiguration configuration;
	public final String clientId;
	public final String responseType;
	public final Uri redirectUri;
	public final String state;
	public final String scope;
	public final String prompt;
	public final String loginHint;
	public final String nonce;

	private AuthorizationRequest(Builder builder) {
		configuration = builder.configuration;
		clientId = builder.clientId;
		responseType = builder.responseType;
		redirectUri = builder.redirectUri;
		state = builder.state;
		scope = builder.scope;
		prompt = builder.prompt;
		loginHint = builder.loginHint;
		nonce = builder.nonce;
	}

	/** The authorization endpoint with this request's parameters; unset ones are left out. */
	public Uri toUri() {
		Uri.Builder uri = configuration.authorizationEndpoint.buildUpon()
				.appendQueryParameter("redirect_uri", redirectUri.toString())
				.appendQueryParameter("client_id", clientId)
				.appendQueryParameter("response_type", responseType);
		appendIfSet(uri, "state", state);
		appendIfSet(uri, "scope", scope);
		appendIfSet(uri, "prompt", prompt);
		appendIfSet(uri, "login_hint", loginHint);
		appendIfSet(uri, "nonce", nonce);
		return uri.build();
	}

	private static void appendIfSet(Uri.Builder uri, String name, String value) {
		if (value != null && !value.isEmpty()) {
			uri.appendQueryParameter(name, value);
		}
	}

	public static final class Builder {
		private final AuthorizationServiceConfiguration configuration;
		private final String clientId;
		private final String responseType;
		private final Uri redirectUri;
		private String state = null;
		private String scope = null;
		private String prompt = null;
		private String loginHint = null;
		private String nonce = null;

		public Builder(AuthorizationServiceConfiguration configuration, String clientId, String responseType, Uri redirectUri) {
			this.configuration = configuration;
			this.clientId = clientId;
			this.responseType = responseType;
			this.redirectUri = redirectUri;
		}

		public Builder setState(String state) {
			this.state = state;
			return this;
		}

		public Builder setScope(String scope) {
			this.scope = scope;
			return this;
		}

		public Builder setPrompt(String prompt) {
			this.prompt = prompt;
			return this;
		}

		public Builder setLoginHint(String loginHint) {
			this.loginHint = loginHint;
			return this;
		}

		public Builder setNonce(String nonce) {
			this.nonce = nonce;
			return this;
		}

		public AuthorizationRequest build() {
			return new AuthorizationRequest(this);
		}
	}
}
