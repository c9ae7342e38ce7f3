package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norbetix.idid.GoogleLoggedInActivity;
import com.norbetix.idid.iDidApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * Centralizes authentication with OAuth 2.0 for Google.
 */
public class GoogleAuthManager {

	/**
	 * Notifies a listener when an asynchronous token request operation has finished.
	 */
	public static interface TokenCallback {
		void onSuccess();
		void onFailure();
	}
	
	/**
	 * Notifies a listener when an asynchronous revocation request operation has finished.
	 */
	public static interface RevokeCallback {
		void onSuccess();
		void onFailure();	
	}

	/**
	 * Allows browser window to communicate with the app with a custom URL scheme.
	 */
	public static final String REDIRECT_URI = "com.norbetix.idid".concat(":/callback");

	/**
	 * A convenient tag for log messages when they occur.
	 */
	private static final String TAG = GoogleAuthManager.class.getSimpleName();
	
	/**
	 * A singleton instance value.
	 */
	private static GoogleAuthManager instance = null;
	
	/**
	 * The requesting OAuth 2 scope.
	 */
	private String scope = null;
	
	/**
	 * The current email address using the access token.
	 */
	private String email = null;
	
	/**
	 * The calculated expiry timestamp of the access token.
	 */
	private long tokenExpiry = -1;
	
	/**
	 * The OAuth 2 access token.
	 */
	private String accessToken = null;

	/**
	 * Creates an OAuth 2.0 auth manager for Google services, currently the GMail API.
	 */
	GoogleAuthManager() {
		try {
			// The stored value is a JSON object; a missing value or field stops here, so fields
			// read before the failure keep their values and later ones keep defaults.
			JSONObject tokenObj = new JSONObject(PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyGoogleAccessToken", null));
			email = tokenObj.getString("email");
			tokenExpiry = tokenObj.getLong("expiry");
			accessToken = tokenObj.getString("access_token");
			scope = tokenObj.getString("scope");
		} catch (Exception x) {
			// No usable stored token; keep the defaults.
		}
	}

	/**
	 * Singleton instance of the Google OAuth 2.0 manager.
	 * 
	 * @return A singleton Google OAuth 2.0 manager, shared by all activities.
	 */
	public static GoogleAuthManager getInstance() {
		// Created on first use; the constructor loads whatever token is stored.
		if (instance == null) {
			instance = new GoogleAuthManager();
		}
		return instance;
	}
	
	/**
	 * Starts an OAuth 2.0 authorization request using the web service's call.
	 * 
	 * @param context The current activity context.
	 */
	public static void startAuthorization(Activity context) {
		// Build a scope string based on requested access.
		StringBuilder scope = new StringBuilder();
		Intent callingIntent = context.getIntent();
		scope.append("email");
		// The email scope is always requested; the mail scope is added when already granted or
		// asked for by the calling intent. Both blocks append the same URL, so it can appear
		// twice.
		if (getInstance().hasScope("https://mail.google.com/") || callingIntent.getBooleanExtra("keyObtainGoogleAuthReadEmail", false)) {
			scope.append(" ").append("https://mail.google.com/");
		}
		if (getInstance().hasScope("https://mail.google.com/") || callingIntent.getBooleanExtra("keyObtainGoogleAuthSendEmail", false)) {
			scope.append(" ").append("https://mail.google.com/");
		}
		String acceptedScope = scope.toString();
		
		// Now initiate auth request for a token.
		AuthorizationServiceConfiguration authConfig = new AuthorizationServiceConfiguration(Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"),
			    Uri.parse("https://www.googleapis.com/oauth2/v4/token"), null);

		// The state value is an MD5 of the client id and the current time, so it differs per
		// request.
		final AuthorizationRequest req = new AuthorizationRequest.Builder(
		        authConfig,
		        "YOUR_CLIENT_ID.apps.googleusercontent.com",
		        "code",
		        Uri.parse(REDIRECT_URI))
		    .setState(Md5Cache.getInstance().md5("YOUR_CLIENT_ID.apps.googleusercontent.com".concat(Long.toString(System.currentTimeMillis()))))
		    .setScope(acceptedScope)
		    .setPrompt("consent")
		    .setLoginHint(SharingManager.getInstance().getEmail())
		    .setNonce(null)
		    .build();

		
		final AuthorizationService authService = new AuthorizationService(context);

		// The logged-in activity receives the requested scope and the caller's original read and
		// send flags.
		Intent loggedInActivityIntent = new Intent(context, GoogleLoggedInActivity.class);
		loggedInActivityIntent.putExtra("keyGoogleAuthScope", acceptedScope);
		loggedInActivityIntent.putExtra("keyObtainGoogleAuthSendEmail", callingIntent.getBooleanExtra("keyObtainGoogleAuthSendEmail", false));
		loggedInActivityIntent.putExtra("keyObtainGoogleAuthReadEmail", callingIntent.getBooleanExtra("keyObtainGoogleAuthReadEmail", false));
		
		// Both PendingIntents use the same request code and intent, so Android treats them as one
		// and the same activity opens either way.
		authService.performAuthorizationRequest(req, 
				PendingIntent.getActivity(context, req.hashCode(), loggedInActivityIntent, 0), // If auth is successful.
				PendingIntent.getActivity(context, req.hashCode(), loggedInActivityIntent, 0)); // If auth fails.
	}
	
	/**
	 * Provides an access token for use during services calls.
	 * 
	 * @return The stored access token.
	 */
	protected String getAccessToken() {
		return accessToken;
	}

	/**
	 * Checks whether the access token has expired.
	 * 
	 * @return True if the token has expired and should be refreshed before sending a request.
	 */
	protected boolean isTokenExpired() {
		// tokenExpiry is in epoch milliseconds; -1, with no token or after revoking, always reads
		// as expired.
		return System.currentTimeMillis() > tokenExpiry;
	}
	
	/**
	 * Provides an email address associated with an access token.
	 * 
	 * @return The email address associated with a token.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Updates the current token's permission scope limits.
	 * 
	 * @param scope The new scope.
	 */
	public void setScope(String scope) {
		// The in-memory scope changes before saving, so it stays changed even if the stored token
		// cannot be parsed.
		this.scope = scope;
		try {
			JSONObject tokenObj = new JSONObject(PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyGoogleAccessToken", null));
			tokenObj.put("scope", this.scope);
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit().putString("keyGoogleAccessToken", tokenObj.toString()).commit();
		} catch (JSONException jx) {
			IdidHelper.logException(TAG, jx);
		}
	}
	
	/**
	 * Evaluates whether the token scope contains a desired scope.
	 * 
	 * @param scope The requested scope to find.
	 * 
	 * @return True if the scope is present, otherwise false.
	 */
	public boolean hasScope(String scope) {
		// A substring match, so any scope string that contains the requested text counts.
		return scope != null && this.scope != null && this.scope.contains(scope);
	}
	
	/**
	 * Indicates whether email retrieval is available with the current credentials.
	 * 
	 * @return True if the requesting scope has been granted to the current access token.
	 */
	public boolean canAccessMail() {
		// Reading and sending check the same scope, and both need a known email address.
		return (email != null && !email.isEmpty() && scope != null && scope.contains("https://mail.google.com/"));
	}
	
	/**
	 * Indicates whether email sending is available with the current credentials.
	 * 
	 * @return True if the requesting scope has been granted to the current access token.
	 */
	public boolean canSendMail() {
		return (email != null && !email.isEmpty() && scope != null && scope.contains("https://mail.google.com/"));
	}
	
	/**
	 * Revokes all access to the user's Google account.
	 * 
	 * @param callback A callback to notify when the revoke is complete.
	 */
	public void revokeAccess(final RevokeCallback callback) {
		if (accessToken == null) {
			// On this path the callback is called directly and must not be null, unlike the async
			// path which checks for null.
			callback.onFailure();
		} else {
			(new AsyncTask<Void, Integer, Boolean>() {
				
				@Override
				protected Boolean doInBackground(Void... params) {
					return revokeInBackground(params);
				}
				
				@Override
				protected void onPostExecute(Boolean revocationResult) {
					onRevokeResult(revocationResult);
				}
				
				protected Boolean revokeInBackground(Void... params) {
					UrlBuilder revokeUrl = new UrlBuilder("https://accounts.google.com/o/oauth2/revoke").addParam("token", accessToken);
					try {
						// The response body is ignored; local state is cleared only if the request
						// throws nothing, otherwise the stored token is kept.
						IdidHelper.getString(revokeUrl.toString(), (Map<String, String>) null);
						PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit().remove("keyGoogleAccessToken").commit();
						accessToken = null;
						tokenExpiry = -1;
						email = null;
						return true;
					} catch (Exception x) {
						IdidHelper.logException(TAG, x);
						return false;
					}
					
				}
				
				protected void onRevokeResult(Boolean success) {
					super.onPostExecute(success);
					if (callback != null) {
						if (success) {
							callback.onSuccess();
						} else {
							callback.onFailure();
						}
					}
				}
			}).execute();
		}
	}

	/**
	 * Obtains a locally stored refresh token and requests a fresh access token.
	 * 
	 * @param callback A callback to notify when the request completes.
	 */
	protected void refreshToken(final TokenCallback callback) {
		(new AsyncTask<Void, Integer, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return refreshInBackground(params);
			}
			
			@Override
			protected void onPostExecute(Boolean tokenResult) {
				onRefreshResult(tokenResult);
			}
			
			protected Boolean refreshInBackground(Void... params) {
				// A null code makes fetchToken use the refresh-token grant.
				return new Boolean(fetchToken(null));
			}
			
			protected void onRefreshResult(Boolean success) {
				super.onPostExecute(success);
				if (callback != null) {
					if (success) {
						callback.onSuccess();
					} else {
						callback.onFailure();
					}
				}
			}
		}).execute();
	}

	/**
	 * Requests an access token using a GMail API code returned after successful auth.
	 * 
	 * @param code The call code returned from the GMail OAuth 2.0 process.
	 * @param callback A callback to notify when the task is complete.
	 */
	public void requestToken(final String code, final TokenCallback callback) {
		(new AsyncTask<Void, Integer, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return fetchInBackground(params);
			}
			
			@Override
			protected void onPostExecute(Boolean tokenResult) {
				onFetchResult(tokenResult);
			}
			
			protected Boolean fetchInBackground(Void... params) {
				return new Boolean(fetchToken(code));
			}
			
			protected void onFetchResult(Boolean success) {
				super.onPostExecute(success);
				if (callback != null) {
					if (success) {
						callback.onSuccess();
					} else {
						callback.onFailure();
					}
				}
			}
		}).execute();
	}
	
	/**
	 * Refreshes or initializes an access token.
	 * 
	 * @param code With a valid code given, sends back an access token. Otherwise, refresh an existing token.
	 * 
	 * @return True if the request was successful.
	 */
	private boolean fetchToken(String code) {
		boolean success = false;
		UrlBuilder postData = new UrlBuilder();
		postData.addParam("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
		
		// A null or empty code means refreshing with the stored refresh_token; if none is stored
		// this fails before any network call.
		if (code == null || code.isEmpty()) {
			try {
				JSONObject tokenObj = new JSONObject(PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyGoogleAccessToken", null));
				postData.addParam("grant_type", "refresh_token");
				postData.addParam("refresh_token", tokenObj.getString("refresh_token"));
			} catch (Exception jx) {
				IdidHelper.logException(TAG, jx);
				return success;
			}
		} else {
			postData.addParam("grant_type", "authorization_code");
			postData.addParam("code", code);
			postData.addParam("redirect_uri", REDIRECT_URI);
		}
		Map<String, String> minHeaders = new HashMap<String, String>(1);
		minHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		
		// Now initiate auth request for a token.
		try {
			JSONObject respObj = new JSONObject(IdidHelper.postJsonForString("https://www.googleapis.com/oauth2/v4/token", postData.toString(), minHeaders));
			accessToken = respObj.getString("access_token");
			// expires_in is in seconds; e.g. 3600 gives now plus 3,600,000 ms.
			tokenExpiry = System.currentTimeMillis() + (respObj.getInt("expires_in") * 1000);
			respObj.put("expiry", tokenExpiry);
			
			// With a new token, look up the account's email address.
			Map<String, String> headers = new HashMap<String, String>(1);
			// If this lookup fails, accessToken and tokenExpiry are already updated in memory but
			// nothing is saved.
			headers.put("Authorization", "Bearer ".concat(accessToken));
			JSONObject emailResp = new JSONObject(IdidHelper.getString("https://www.googleapis.com/oauth2/v1/userinfo", headers));
			if (!emailResp.has("email")) {
				Log.e(TAG, "Unable to receive email address using token.");
				return success;
			} else {
				email = emailResp.getString("email");
				respObj.put("email", email);
				
				// Keep the previous refresh token if the response has none.
				if (!respObj.has("refresh_token")) {
					JSONObject lastObj = new JSONObject(PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyGoogleAccessToken", null));
					if (lastObj.has("refresh_token")) {
						respObj.put("refresh_token", lastObj.getString("refresh_token"));
					}
				}
			}
			// Store the token and email.
			
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit().putString("keyGoogleAccessToken", respObj.toString()).commit();
			// Success is reported only after the token has been saved.
			success = true;
		} catch (Exception x) {
			IdidHelper.logException(TAG, x);
		}
		return success;
	}
	
}
