/*
 * Keeps an in-memory map from email address to FriendInfo, shared through a lazily created
 * singleton. getFriends returns that map itself, so callers read and change the same instance.
 * loadSelfFromAccount adds the user's own entry, built from a JSON token in default shared
 * preferences. The lookup methods match exact email keys, so differences in case miss.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.norbetix.idid.FriendInfo;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendLookup {
	private static final String TAG = FriendLookup.class.getSimpleName();
	private static FriendLookup instance = null;
	private Map<String, FriendInfo> friendsByEmail = new HashMap<>();

	public static FriendLookup getInstance() {
		if (instance == null) {
			instance = new FriendLookup();
		}
		return instance;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (FriendInfo friend: friendsByEmail.values()) {
			builder.append(friend.toString());
			builder.append("\r\n");
		}
		return builder.toString();
	}

	public Map<String, FriendInfo> getFriends() {
		return friendsByEmail;
	}

	public void loadSelfFromAccount() {
		// Runs only when an account email is known and no friend record can be built from it yet.
		// It does nothing if no token is stored or the token has none of the name fields.
		if (SharingManager.getInstance().getEmail() != null && FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail()) == null) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
				String accessTokenJson = prefs.getString("keyD2DAccessToken", null);
				if (accessTokenJson != null) {
					JSONObject jsonToken = new JSONObject(accessTokenJson);
					if (jsonToken.has("given_name") || jsonToken.has("name") || jsonToken.has("family_name")) {
						FriendInfo friend = new FriendInfo();
						friend.setEmail(SharingManager.getInstance().getEmail());
						// The display name is chosen in this order: the full name, then given and
						// family names joined by a space, then either part alone. For example,
						// given A and family B with no name gives "A B".
						if (jsonToken.has("name")) {
							friend.setDisplayName(jsonToken.getString("name"));
						}
						else if (jsonToken.has("family_name") && jsonToken.has("given_name")) {
							friend.setDisplayName(jsonToken.getString("given_name").concat(" ").concat(jsonToken.getString("family_name")));
						}
						else if (jsonToken.has("given_name")) {
							friend.setDisplayName(jsonToken.getString("given_name"));
						}
						else if (jsonToken.has("family_name")) {
							friend.setDisplayName(jsonToken.getString("family_name"));
						}
						if (jsonToken.has("picture")) {
							friend.setPhoto(jsonToken.getString("picture"));
						}

						Location currentLocation = iDidService.getBestLocation(iDidApplication.getInstance());
						// The entry is stored only when a location fix exists; without one,
						// nothing is added.
						if (currentLocation != null) {
							friend.setLocation(currentLocation);
							(FriendLookup.getInstance()).getFriends().put(friend.getEmail(), friend);
						}
					}
				}
			}
			catch (JSONException jex) {
				// A token that fails to parse is logged and otherwise ignored, leaving the map
				// unchanged.
				IdidHelper.logException(TAG, jex);
			}
		}
	}

	/**
	 * Returns false for an empty map or an empty list, and stops at the first email that has an
	 * entry.
	 */
	public boolean containsAnyFriend(List<String> emails) {
		if (friendsByEmail != null && !friendsByEmail.isEmpty() && emails != null && !emails.isEmpty()) {
			for (String email: emails) {
				if (friendsByEmail.containsKey(email)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the entry for the earliest email in list order that is present, or null if none is.
	 */
	public FriendInfo findFirstFriend(List<String> emails) {
		FriendInfo foundFriend = null;
		if (friendsByEmail != null && !friendsByEmail.isEmpty() && emails != null && !emails.isEmpty()) {
			for (String email: emails) {
				foundFriend = friendsByEmail.get(email);
				if (foundFriend != null) {
					break;
				}
			}
		}
		return foundFriend;
	}

	/**
	 * Returns null when the email has no entry.
	 */
	public Location getFriendLocation(String email) {
		FriendInfo friend = friendsByEmail.get(email);
		return friend != null ? friend.getLocation() : null;
	}

	public FriendInfo getFriend(String email) {
		return friendsByEmail.get(email);
	}
}
