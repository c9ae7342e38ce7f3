package unnamed;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.norbetix.idid.Automation;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Wink account: signs in with the code from the Wink login, lists the account's switches,
 * lights, locks and garage doors, and sets their state through the Wink web API.
 */
public class WinkController {
	private static final String TAG = WinkController.class.getSimpleName();
	private static final String API_URL = "https://winkapi.quirky.com/";

	/**
	 * Wink device kinds: the id key of the device record, the API path of its kind, and the kind
	 * as DeviceRegistry knows it.
	 */
	private static final String[][] KINDS = {
		{ "light_bulb_id", "light_bulbs", "switch" },
		{ "binary_switch_id", "binary_switches", "switch" },
		{ "lock_id", "locks", "lock" },
		{ "garage_door_id", "garage_doors", "door" },
	};

	private static WinkController instance = null;

	/**
	 * API path by device id, from the last device list.
	 */
	private Map<Integer, String> pathsById = new HashMap<Integer, String>();

	public static WinkController getInstance() {
		if (instance == null) {
			instance = new WinkController();
		}
		return instance;
	}

	private String getAccessToken() {
		return PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyWinkAccessToken", null);
	}

	public boolean hasAccessToken() {
		String token = getAccessToken();
		return token != null && !token.isEmpty();
	}

	private Map<String, String> apiHeaders() {
		Map<String, String> headers = new HashMap<String, String>(2);
		headers.put("Authorization", "Bearer ".concat(getAccessToken()));
		headers.put("Content-Type", "application/json");
		return headers;
	}

	/**
	 * Blocking; call off the main thread. Exchanges the sign-in code for an access token and stores
	 * it. Returns whether that worked.
	 */
	public boolean requestToken(String authCode) {
		if (authCode == null || authCode.isEmpty()) {
			return false;
		}
		try {
			JSONObject request = new JSONObject();
			request.put("client_id", "YOUR_WINK_CLIENT_ID");
			request.put("client_secret", "YOUR_WINK_CLIENT_SECRET");
			request.put("grant_type", "authorization_code");
			request.put("code", authCode);
			Map<String, String> headers = new HashMap<String, String>(1);
			headers.put("Content-Type", "application/json");
			JSONObject response = new JSONObject(IdidHelper.postJsonForString(API_URL + "oauth2/token", request.toString(), headers));
			// The token is given at the top level, and again inside "data".
			String token = response.optString("access_token", null);
			if (token == null && response.optJSONObject("data") != null) {
				token = response.getJSONObject("data").optString("access_token", null);
			}
			if (token == null || token.isEmpty()) {
				return false;
			}
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
					.putString("keyWinkAccessToken", token).commit();
			return true;
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			return false;
		}
	}

	/**
	 * Blocking; call off the main thread. Returns the account's devices, or null when Wink is not
	 * enabled, not signed in or the request fails. Each record holds the kind ("switch", "lock" or
	 * "door"), the name, the id, the state text, the brightness level and the battery (both in
	 * percent, -1 when not known).
	 */
	public List<PlaceInfo> listDevices() {
		if (!hasAccessToken() || !MakerSettings.getInstance().hasInterface("maker_wink")) {
			return null;
		}
		try {
			JSONObject response = new JSONObject(IdidHelper.getString(API_URL + "users/me/wink_devices", apiHeaders()));
			JSONArray data = response.optJSONArray("data");
			List<PlaceInfo> devices = new ArrayList<PlaceInfo>();
			Map<Integer, String> paths = new HashMap<Integer, String>();
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject record = data.getJSONObject(i);
				for (String[] kind : KINDS) {
					if (!record.has(kind[0])) {
						continue;
					}
					PlaceInfo device = new PlaceInfo();
					device.id = Integer.parseInt(record.getString(kind[0]));
					device.name = record.optString("name", null);
					device.kind = kind[2];
					JSONObject reading = record.optJSONObject("last_reading");
					if (reading != null) {
						readState(device, kind[1], reading);
					}
					devices.add(device);
					paths.put(device.id, kind[1]);
					break;
				}
			}
			pathsById = paths;
			return devices;
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			return null;
		}
	}

	private void readState(PlaceInfo device, String path, JSONObject reading) {
		if (path.equals("locks")) {
			if (reading.has("locked")) {
				device.state = iDidApplication.getInstance().getString(
						reading.optBoolean("locked") ? R.string.textLocked : R.string.textUnlocked);
			}
		} else if (path.equals("garage_doors")) {
			if (reading.has("position")) {
				device.state = iDidApplication.getInstance().getString(
						reading.optDouble("position") > 0 ? R.string.textOpen : R.string.sayIsClosed);
			}
		} else if (reading.has("powered")) {
			device.state = iDidApplication.getInstance().getString(
					reading.optBoolean("powered") ? R.string.actionOn : R.string.actionOff);
		}
		if (reading.has("brightness")) {
			device.level = (int) Math.round(reading.optDouble("brightness") * 100);
		}
		if (reading.has("battery") && !reading.isNull("battery")) {
			device.battery = (int) Math.round(reading.optDouble("battery") * 100);
		}
	}

	/**
	 * Sets the device of the automation in the background: on or off (with the brightness of a
	 * light), unlocked or locked, or a garage door open or closed. The callback gets, once and on
	 * the main thread, the text telling what was done, or null when there was nothing to do.
	 */
	public void runAutomation(final Automation automation, final AutomationSettings settings) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return setState(automation);
			}

			@Override
			protected void onPostExecute(String result) {
				settings.accept(result);
			}
		}.execute();
	}

	private String setState(Automation automation) {
		if (!hasAccessToken() || automation.state == null || automation.maker == null) {
			return null;
		}
		boolean on = automation.state.booleanValue();
		try {
			Integer id = Integer.valueOf(automation.maker);
			String path = pathsById.get(id);
			if (path == null) {
				listDevices();
				path = pathsById.get(id);
			}
			if (path == null) {
				throw new IOException("No Wink device " + id);
			}
			JSONObject state = new JSONObject();
			if (path.equals("locks")) {
				state.put("locked", !on);
			} else if (path.equals("garage_doors")) {
				state.put("position", on ? 1.0 : 0.0);
			} else {
				state.put("powered", on);
				if (on && path.equals("light_bulbs") && automation.level > 0 && automation.level <= 100) {
					state.put("brightness", automation.level / 100.0);
				}
			}
			JSONObject body = new JSONObject();
			body.put("desired_state", state);
			IdidHelper.request("PUT", API_URL + path + "/" + id + "/desired_state", body.toString(), apiHeaders(), -1);

			StringBuilder text = new StringBuilder(automation.deviceName);
			if (path.equals("locks")) {
				text.append(": ").append(iDidApplication.getInstance().getString(on ? R.string.textUnlocked : R.string.textLocked))
					.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
			} else if (path.equals("garage_doors")) {
				text.append(": ").append(iDidApplication.getInstance().getString(on ? R.string.textOpen : R.string.sayIsClosed))
					.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
			} else {
				text.append(iDidApplication.getInstance().getString(on ? R.string.sayTurnedOn : R.string.sayTurnedOff));
			}
			return text.toString();
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			return iDidApplication.getInstance().getString(R.string.sayUnableToControl) + automation.deviceName
					+ iDidApplication.getInstance().getString(R.string.sayPeriod);
		}
	}
}
