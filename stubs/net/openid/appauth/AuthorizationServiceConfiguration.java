// Stand-in for AppAuth's AuthorizationServiceConfiguration (net.openid:appauth), which this machine
// lacks: where a provider's OAuth 2.0 endpoints are.
package net.openid.appauth;

import android.net.Uri;

public class AuthorizationServiceConfiguration {

	public final Uri authorizationEndpoint;
	public final Uri tokenEndpoint;
	public final Uri registrationEndpoint;

	public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint, Uri registrationEndpoint) {
		if (authorizationEndpoint == null || tokenEndpoint == null) {
			throw new NullPointerException("authorization and token endpoints are required");
		}
		this.authorizationEndpoint = authorizationEndpoint;
		this.tokenEndpoint = tokenEndpoint;
		this.registrationEndpoint = registrationEndpoint;
	}
}
