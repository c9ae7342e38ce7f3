package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.norbetix.idid.D2DLoggedInActivity;
import com.norbetix.idid.FriendInfo;
import com.norbetix.idid.NoteInfo;
import com.norbetix.idid.NotesManager;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * Client of the sharing backend ("D2D"): signs the user in (OAuth 2.0 code flow; the token
 * response, with the account's email and name, is kept in keyD2DAccessToken), registers the push
 * token, sends locations, notes and voice-assistant answers, and takes in the messages that come
 * pushed or are polled from the backend.
 *
 * A message is a flat map of strings, as push data comes:
 * - "type" "location": "friend" holds the sender's FriendInfo JSON (email, name, location, time);
 * - "type" "place_note": "sender" and "note" (NoteInfo JSON);
 * - a message with a "command" (a voice-assistant question, or an event note a friend forwards)
 *   goes to AlexaCommandHandler.
 * Network calls run on AsyncTask workers and messages are handled on the main thread.
 */
public class SharingManager {

	/**
	 * Notifies a listener when signing in (exchanging the code for a token) has finished.
	 */
	public static interface RefreshCallback {
		void onSuccess();
		void onFailure();
	}

	/**
	 * Notifies a listener when signing out (revoking the token) has finished.
	 */
	public static interface RevokeCallback {
		void onSuccess();
		void onFailure();
	}

	/**
	 * The sign-in ends by sending the browser to this address of the app's own scheme.
	 */
	public static final String REDIRECT_URI = "com.norbetix.idid".concat(":/callback");

	private static final String TAG = SharingManager.class.getSimpleName();

	private static final String BASE_URL = "https://auth.example";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";

	private static SharingManager instance = null;

	private String email = null;
	private String accessToken = null;
	private long tokenExpiry = -1;
	private boolean settingsOpened = false;

	/**
	 * Loads the stored token. SharingManager2's constructor asks this class whether the user is
	 * logged in, so nothing here may reach SharingManager2.
	 */
	SharingManager() {
		try {
			JSONObject tokenObj = new JSONObject(PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyD2DAccessToken", null));
			email = tokenObj.getString("email");
			tokenExpiry = tokenObj.getLong("expiry");
			accessToken = tokenObj.getString("access_token");
		} catch (Exception x) {
			// No usable stored token; not logged in.
		}
	}

	public static SharingManager getInstance() {
		if (instance == null) {
			instance = new SharingManager();
		}
		return instance;
	}

	/**
	 * The signed-in account's email, or null when not logged in.
	 */
	public String getEmail() {
		return email;
	}

	public boolean isLoggedIn() {
		return accessToken != null;
	}

	public void setSettingsOpened(boolean opened) {
		settingsOpened = opened;
	}

	/**
	 * Opens the backend's sign-in page in the browser; its answer comes back to
	 * D2DLoggedInActivity, which exchanges the code.
	 */
	public void authorize(Activity activity) {
		AuthorizationServiceConfiguration authConfig = new AuthorizationServiceConfiguration(Uri.parse(BASE_URL + "/authorize"),
				Uri.parse(BASE_URL + "/token"), null);
		AuthorizationRequest req = new AuthorizationRequest.Builder(authConfig, CLIENT_ID, "code", Uri.parse(REDIRECT_URI))
				.setState(Md5Cache.getInstance().md5(CLIENT_ID.concat(Long.toString(System.currentTimeMillis()))))
				.setScope("basic")
				.build();
		Intent loggedInIntent = new Intent(activity, D2DLoggedInActivity.class);
		new AuthorizationService(activity).performAuthorizationRequest(req,
				PendingIntent.getActivity(activity, req.hashCode(), loggedInIntent, 0),
				PendingIntent.getActivity(activity, req.hashCode(), loggedInIntent, 0));
	}

	/**
	 * Exchanges the sign-in code for a token; the callback is called on the main thread.
	 */
	public void exchangeAuthCode(final String code, final RefreshCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return fetchToken(code);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// The push token could not be registered while logged out.
					registerFcm(true);
				}
				if (callback != null) {
					if (success) {
						callback.onSuccess();
					} else {
						callback.onFailure();
					}
				}
			}
		}.execute();
	}

	/**
	 * Revokes the token at the backend and forgets the account. Without a token the callback
	 * fails at once.
	 */
	public void revokeToken(final RevokeCallback callback) {
		if (accessToken == null) {
			callback.onFailure();
			return;
		}
		final String token = accessToken;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Map<String, String> headers = new HashMap<String, String>(1);
					headers.put("Content-Type", "application/x-www-form-urlencoded");
					IdidHelper.postJsonForString(BASE_URL + "/revoke", new UrlBuilder().addParam("token", token).toString(), headers);
					return true;
				} catch (Exception x) {
					IdidHelper.logException(TAG, x);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit().remove("keyD2DAccessToken").commit();
					accessToken = null;
					tokenExpiry = -1;
					email = null;
				}
				if (callback != null) {
					if (success) {
						callback.onSuccess();
					} else {
						callback.onFailure();
					}
				}
			}
		}.execute();
	}

	/**
	 * Hands the push token that iDidFirebaseInstanceIdService stored to the backend. Unless
	 * forced, only when the app has changed version since the token was stored.
	 */
	public void registerFcm(boolean force) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
		String token = prefs.getString("keyFCMDeviceToken", null);
		int version = prefs.getInt("keyAppVersionFCMReg", -1);
		if (token == null || !isLoggedIn()) {
			return;
		}
		try {
			int currentVersion = iDidApplication.getInstance().getPackageManager()
					.getPackageInfo(iDidApplication.getInstance().getPackageName(), 0).versionCode;
			if (!force && version == currentVersion) {
				return;
			}
			JSONObject body = new JSONObject();
			body.put("token", token);
			body.put("app_version", currentVersion);
			post("/devices", body);
		} catch (PackageManager.NameNotFoundException | JSONException e) {
			IdidHelper.logException(TAG, e);
		}
	}

	/**
	 * Sends this device's location to the friends it is shared with.
	 */
	public void sendLocation(Location location, List<String> consumers) {
		FriendInfo self = new FriendInfo();
		self.setEmail(email);
		self.setLocation(location);
		self.setDate(location.getTime());
		try {
			// The account's name from the sign-in names this user on the friends' phones.
			self.setDisplayName(new JSONObject(PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyD2DAccessToken", "{}")).optString("name", null));
			JSONObject data = new JSONObject();
			data.put("type", "location");
			data.put("friend", self.toJson());
			sendMessage(consumers, data);
		} catch (JSONException e) {
			IdidHelper.logException(TAG, e);
		}
	}

	public void sendPlaceNote(NoteInfo note, ArrayList<String> users) {
		try {
			JSONObject data = new JSONObject();
			data.put("type", "place_note");
			data.put("note", note.toJson());
			sendMessage(users, data);
		} catch (JSONException e) {
			IdidHelper.logException(TAG, e);
		}
	}

	/**
	 * Forwards a voice-assistant event note to friends, whose devices run it as a command.
	 */
	public void sendEventNote(JSONObject json, List<String> emails) {
		try {
			sendMessage(emails, new JSONObject(json.toString()));
		} catch (JSONException e) {
			IdidHelper.logException(TAG, e);
		}
	}

	/**
	 * Answers a voice-assistant question; needsClarification asks the user to say more.
	 */
	public void sendAnswer(String questionId, String text, boolean needsClarification) {
		try {
			JSONObject body = new JSONObject();
			body.put("question_id", questionId);
			body.put("text", text);
			body.put("clarify", needsClarification);
			post("/answers", body);
		} catch (JSONException e) {
			IdidHelper.logException(TAG, e);
		}
	}

	/**
	 * Fetches and handles the messages waiting at the backend.
	 */
	public void pollMessages() {
		processMessages((Map<String, String>) null);
	}

	/**
	 * Handles one pushed message, or with null the messages waiting at the backend.
	 */
	public void processMessages(final Map<String, String> data) {
		new AsyncTask<Void, Void, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				if (data != null) {
					List<Map<String, String>> messages = new ArrayList<Map<String, String>>(1);
					messages.add(data);
					return messages;
				}
				return fetchMessages();
			}

			@Override
			protected void onPostExecute(List<Map<String, String>> messages) {
				if (messages != null) {
					for (Map<String, String> message : messages) {
						handleMessage(message);
					}
				}
			}
		}.execute();
	}

	private void handleMessage(Map<String, String> message) {
		try {
			if (message.containsKey("command")) {
				AlexaCommandHandler.getInstance().handleCommand(new JSONObject(message));
			} else if ("location".equals(message.get("type"))) {
				FriendInfo friend = FriendInfo.fromJson(message.get("friend"));
				if (friend != null && friend.getEmail() != null) {
					FriendLookup.getInstance().getFriends().put(friend.getEmail(), friend);
					iDidApplication.getInstance().sendBroadcast(new Intent("32.com.norbetix.idid.action.friends.updated"));
				}
			} else if ("place_note".equals(message.get("type"))) {
				NoteInfo note = NoteInfo.fromJson(message.get("note"));
				// Notes are kept by NotesManager, which runs with the service.
				if (NotesManager.getInstance() != null) {
					NotesManager.getInstance().addNoteFrom(message.get("sender"), note);
				}
			}
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
		}
	}

	/**
	 * The messages waiting at the backend, or null when logged out or the request fails. Runs on
	 * a worker thread.
	 */
	private List<Map<String, String>> fetchMessages() {
		String token = validToken();
		if (token == null) {
			return null;
		}
		try {
			Map<String, String> headers = new HashMap<String, String>(1);
			headers.put("Authorization", "Bearer ".concat(token));
			JSONArray array = new JSONArray(IdidHelper.getString(BASE_URL + "/messages", headers));
			List<Map<String, String>> messages = new ArrayList<Map<String, String>>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Map<String, String> message = new HashMap<String, String>();
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					message.put(key, object.getString(key));
				}
				messages.add(message);
			}
			return messages;
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			return null;
		}
	}

	/**
	 * Sends a message from this account to each recipient.
	 */
	private void sendMessage(List<String> to, JSONObject data) throws JSONException {
		data.put("sender", email);
		JSONObject body = new JSONObject();
		body.put("to", new JSONArray(to));
		body.put("data", data);
		post("/messages", body);
	}

	/**
	 * Posts the JSON body to the backend path with the account's token, on a worker thread.
	 */
	private void post(final String path, final JSONObject body) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String token = validToken();
				if (token == null) {
					return null;
				}
				try {
					Map<String, String> headers = new HashMap<String, String>(2);
					headers.put("Authorization", "Bearer ".concat(token));
					headers.put("Content-Type", "application/json");
					IdidHelper.postJsonForString(BASE_URL + path, body.toString(), headers);
				} catch (Exception e) {
					IdidHelper.logException(TAG, e);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * The access token, refreshed first when it has expired; null when there is none. Runs on a
	 * worker thread.
	 */
	private synchronized String validToken() {
		if (accessToken != null && System.currentTimeMillis() > tokenExpiry) {
			fetchToken(null);
		}
		return accessToken;
	}

	/**
	 * Gets a token for the sign-in code, or with a null code refreshes the stored one, and stores
	 * it with its expiry. The reply must name the account's email.
	 */
	private synchronized boolean fetchToken(String code) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
		UrlBuilder postData = new UrlBuilder();
		postData.addParam("client_id", CLIENT_ID);
		try {
			if (code == null || code.isEmpty()) {
				postData.addParam("grant_type", "refresh_token");
				postData.addParam("refresh_token", new JSONObject(prefs.getString("keyD2DAccessToken", null)).getString("refresh_token"));
			} else {
				postData.addParam("grant_type", "authorization_code");
				postData.addParam("code", code);
				postData.addParam("redirect_uri", REDIRECT_URI);
			}
			Map<String, String> headers = new HashMap<String, String>(1);
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			JSONObject respObj = new JSONObject(IdidHelper.postJsonForString(BASE_URL + "/token", postData.toString(), headers));
			// A refresh reply may leave out what stays the same.
			if (code == null || code.isEmpty()) {
				JSONObject lastObj = new JSONObject(prefs.getString("keyD2DAccessToken", null));
				for (Iterator<String> keys = lastObj.keys(); keys.hasNext();) {
					String key = keys.next();
					if (!respObj.has(key)) {
						respObj.put(key, lastObj.get(key));
					}
				}
			}
			long expiry = System.currentTimeMillis() + (respObj.getLong("expires_in") * 1000);
			respObj.put("expiry", expiry);
			String newEmail = respObj.getString("email");
			prefs.edit().putString("keyD2DAccessToken", respObj.toString()).commit();
			email = newEmail;
			accessToken = respObj.getString("access_token");
			tokenExpiry = expiry;
			return true;
		} catch (Exception x) {
			IdidHelper.logException(TAG, x);
			return false;
		}
	}
}
