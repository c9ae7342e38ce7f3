package unnamed;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.norbetix.idid.Automation;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Insteon account: signs in with the code from the Insteon login, lists the account's devices
 * and switches or dims them through the Insteon web API. A command is queued by the hub and polled
 * until it has succeeded or failed.
 */
public class InsteonController {
	private static final String TAG = InsteonController.class.getSimpleName();
	private static final String API_URL = "https://connect.insteon.com/api/v2/";
	private static final String CLIENT_ID = "YOUR_INSTEON_CLIENT_ID";

	/**
	 * How often, one second apart, a queued command is asked for its outcome.
	 */
	private static final int POLLS = 10;

	private static InsteonController instance = null;

	public static InsteonController getInstance() {
		if (instance == null) {
			instance = new InsteonController();
		}
		return instance;
	}

	private String getAccessToken() {
		return PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyInsteonAccessToken", null);
	}

	/**
	 * Blocking; call off the main thread. Exchanges the code that InsteonLoginActivity hands back
	 * for an access token and stores it. Returns whether that worked.
	 */
	public boolean requestToken(String authCode) {
		if (authCode == null || authCode.isEmpty()) {
			return false;
		}
		UrlBuilder form = new UrlBuilder();
		form.addParam("client_id", CLIENT_ID);
		form.addParam("code", authCode);
		form.addParam("grant_type", "authorization_code");
		return IdidHelper.requestAccessToken(API_URL + "oauth2/token", form, "keyInsteonAccessToken");
	}

	private Map<String, String> apiHeaders() {
		Map<String, String> headers = new HashMap<String, String>(3);
		headers.put("Authentication", "APIKey ".concat(CLIENT_ID));
		headers.put("Authorization", "Bearer ".concat(getAccessToken()));
		headers.put("Content-Type", "application/json");
		return headers;
	}

	/**
	 * Blocking; call off the main thread. Returns the account's devices, or null when Insteon is
	 * not enabled, not signed in or the request fails. Each record holds the device id, its name,
	 * its house, its category, and its level (0 to 100) and on/off text as the hub reports them.
	 */
	public List<DeviceInfo> getDevices() {
		if (getAccessToken() == null || !MakerSettings.getInstance().hasInterface("maker_insteon")) {
			return null;
		}
		try {
			Map<Integer, String> houses = new HashMap<Integer, String>();
			JSONArray houseList = new JSONObject(IdidHelper.getString(API_URL + "houses", apiHeaders())).optJSONArray("HouseList");
			for (int i = 0; houseList != null && i < houseList.length(); i++) {
				JSONObject house = houseList.getJSONObject(i);
				houses.put(house.getInt("HouseID"), house.optString("HouseName", null));
			}

			JSONArray deviceList = new JSONObject(IdidHelper.getString(API_URL + "devices?properties=all", apiHeaders())).optJSONArray("DeviceList");
			List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
			for (int i = 0; deviceList != null && i < deviceList.length(); i++) {
				JSONObject record = deviceList.getJSONObject(i);
				DeviceInfo device = new DeviceInfo();
				device.id = record.getInt("DeviceID");
				device.name = record.optString("DeviceName", null);
				device.house = houses.get(record.optInt("HouseID"));
				device.category = record.optInt("DevCat", -1);
				JSONObject status = sendCommand(new JSONObject().put("command", "get_status").put("device_id", device.id));
				if (status != null && status.optJSONObject("response") != null && status.getJSONObject("response").has("level")) {
					device.level = status.getJSONObject("response").getInt("level");
					device.state = iDidApplication.getInstance().getString(device.level > 0 ? R.string.actionOn : R.string.actionOff);
				}
				devices.add(device);
			}
			return devices;
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			return null;
		}
	}

	/**
	 * Switches the device of the automation on (at its level, when one from 1 to 99 is set) or
	 * off, in the background. The callback gets, once and on the main thread, the text telling
	 * what was done, or null when there was nothing to do.
	 */
	public void runAutomation(final Automation automation, final AutomationSettings settings) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return switchDevice(automation);
			}

			@Override
			protected void onPostExecute(String result) {
				settings.accept(result);
			}
		}.execute();
	}

	private String switchDevice(Automation automation) {
		if (getAccessToken() == null || automation.state == null || automation.maker == null) {
			return null;
		}
		boolean on = automation.state.booleanValue();
		JSONObject outcome = null;
		try {
			JSONObject command = new JSONObject();
			command.put("command", on ? "on" : "off");
			command.put("device_id", Integer.parseInt(automation.maker));
			if (on && automation.level > 0 && automation.level < 100) {
				command.put("level", automation.level);
			}
			outcome = sendCommand(command);
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
		}
		if (outcome == null) {
			return iDidApplication.getInstance().getString(R.string.sayUnableToControl) + automation.deviceName
					+ iDidApplication.getInstance().getString(R.string.sayPeriod);
		}
		return automation.deviceName + iDidApplication.getInstance().getString(on ? R.string.sayTurnedOn : R.string.sayTurnedOff);
	}

	/**
	 * Queues the command and waits for its outcome. Returns the finished command record, or null
	 * when it failed or did not finish in time.
	 */
	private JSONObject sendCommand(JSONObject command) throws Exception {
		JSONObject record = new JSONObject(IdidHelper.postJsonForString(API_URL + "commands", command.toString(), apiHeaders()));
		for (int poll = 0; poll < POLLS; poll++) {
			String status = record.optString("status");
			if (status.equals("succeeded")) {
				return record;
			}
			if (status.equals("failed")) {
				return null;
			}
			Thread.sleep(1000);
			record = new JSONObject(IdidHelper.getString(API_URL + "commands/" + record.getLong("id"), apiHeaders()));
		}
		return null;
	}
}
