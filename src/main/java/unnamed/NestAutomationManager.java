package unnamed;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.norbetix.idid.Automation;
import com.norbetix.idid.NestStructure;
import com.norbetix.idid.NestThermostat;
import com.norbetix.idid.R;
import com.norbetix.idid.ThermostatAction;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Nest account: signs in with the code from the Nest login, reads the account's thermostats
 * and sets a thermostat through the Nest web API.
 */
public class NestAutomationManager {

	/**
	 * Told on the main thread whether the sign-in code could be exchanged for an access token.
	 */
	public interface AuthCallback {
		void onSuccess();
		void onFailure();
	}

	private static final String TAG = NestAutomationManager.class.getSimpleName();
	private static final String TOKEN_URL = "https://api.home.nest.com/oauth2/access_token";
	private static final String API_URL = "https://developer-api.nest.com/";

	private static NestAutomationManager instance = null;

	/**
	 * The thermostats of the last successful fetch.
	 */
	private List<NestThermostat> thermostats = null;

	public static NestAutomationManager getInstance() {
		if (instance == null) {
			instance = new NestAutomationManager();
		}
		return instance;
	}

	/**
	 * Exchanges the code in the background and stores the access token; the callback is called
	 * once, on the main thread.
	 */
	public void exchangeAuthCode(final String authCode, final AuthCallback callback) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return requestToken(authCode);
			}

			@Override
			protected void onPostExecute(Boolean success) {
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

	private boolean requestToken(String authCode) {
		if (authCode == null || authCode.isEmpty()) {
			return false;
		}
		UrlBuilder postData = new UrlBuilder();
		postData.addParam("client_id", "YOUR_NEST_CLIENT_ID");
		postData.addParam("client_secret", "YOUR_NEST_CLIENT_SECRET");
		postData.addParam("code", authCode);
		postData.addParam("grant_type", "authorization_code");
		return IdidHelper.requestAccessToken(TOKEN_URL, postData, "keyNestAccessToken");
	}

	private String getAccessToken() {
		return PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getString("keyNestAccessToken", null);
	}

	private Map<String, String> apiHeaders(String token) {
		Map<String, String> headers = new HashMap<String, String>(2);
		headers.put("Authorization", "Bearer ".concat(token));
		headers.put("Content-Type", "application/json");
		return headers;
	}

	/**
	 * Blocking; call off the main thread. Returns the account's thermostats, each with the name of
	 * its structure, or null when Nest is not enabled, not signed in or the request fails.
	 */
	public List<NestThermostat> fetchThermostats() {
		String token = getAccessToken();
		if (token == null || !MakerSettings.getInstance().hasInterface("maker_nest")) {
			return null;
		}
		try {
			JSONObject root = new JSONObject(IdidHelper.getString(API_URL, apiHeaders(token)));
			JSONObject structures = root.optJSONObject("structures");
			JSONObject devices = root.optJSONObject("devices");
			JSONObject thermostatsById = devices != null ? devices.optJSONObject("thermostats") : null;
			List<NestThermostat> result = new ArrayList<NestThermostat>();
			if (thermostatsById != null) {
				Iterator<String> ids = thermostatsById.keys();
				while (ids.hasNext()) {
					NestThermostat thermostat = NestThermostat.fromJson(thermostatsById.getJSONObject(ids.next()).toString());
					if (thermostat == null) {
						continue;
					}
					if (structures != null && thermostat.structureId != null && structures.has(thermostat.structureId)) {
						NestStructure structure = NestStructure.fromJson(structures.getJSONObject(thermostat.structureId).toString());
						if (structure != null) {
							thermostat.structureName = structure.name;
						}
					}
					result.add(thermostat);
				}
			}
			thermostats = result;
			return result;
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			return null;
		}
	}

	/**
	 * Sets the thermostat of the automation in the background: its mode, and the target for heat
	 * or cool or the range for heat-cool. The callback gets, once and on the main thread, the text
	 * telling what was done, or null when there was nothing to do.
	 */
	public void applyAutomation(final Automation automation, final AutomationSettings settings) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return setThermostat(automation);
			}

			@Override
			protected void onPostExecute(String result) {
				settings.accept(result);
			}
		}.execute();
	}

	private String setThermostat(Automation automation) {
		ThermostatAction action = automation.thermostat;
		String token = getAccessToken();
		if (action == null || action.id == null || action.mode == null || token == null) {
			return null;
		}
		String name = thermostatName(action, automation);
		try {
			JSONObject body = new JSONObject();
			body.put("hvac_mode", action.mode);
			if (action.mode.equals("heat-cool")) {
				body.put("target_temperature_low_f", action.minTemp);
				body.put("target_temperature_high_f", action.maxTemp);
			} else if ((action.mode.equals("heat") || action.mode.equals("cool")) && action.target != null) {
				body.put("target_temperature_f", action.target);
			}
			// The Nest API may answer a write with a temporary redirect to the server that holds the data.
			IdidHelper.request("PUT", API_URL + "devices/thermostats/" + action.id, body.toString(), apiHeaders(token), 2);
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			return iDidApplication.getInstance().getString(R.string.sayUnableToControl) + name
					+ iDidApplication.getInstance().getString(R.string.sayPeriod);
		}

		StringBuilder text = new StringBuilder();
		if (action.mode.equals("off")) {
			text.append(name).append(iDidApplication.getInstance().getString(R.string.sayTurnedOff));
		} else {
			text.append(name).append(": ");
			if (action.mode.equals("heat-cool")) {
				text.append(iDidApplication.getInstance().getString(R.string.sayRange).trim())
					.append(iDidApplication.getInstance().getString(R.string.sayBetween)).append(action.minTemp)
					.append(iDidApplication.getInstance().getString(R.string.sayAnd)).append(action.maxTemp);
			} else if (action.mode.equals("heat") && action.target != null) {
				text.append(iDidApplication.getInstance().getString(R.string.sayHeat)).append(action.target);
			} else if (action.mode.equals("cool") && action.target != null) {
				text.append(iDidApplication.getInstance().getString(R.string.sayCool)).append(action.target);
			} else {
				return text.append(action.mode).append(iDidApplication.getInstance().getString(R.string.sayPeriod)).toString();
			}
			text.append(" ").append(iDidApplication.getInstance().getString(R.string.sayDegrees))
				.append(iDidApplication.getInstance().getString(R.string.sayPeriod));
		}
		return text.toString();
	}

	/**
	 * The name from the action, else the thermostat of the last fetch, else the automation's.
	 */
	private String thermostatName(ThermostatAction action, Automation automation) {
		if (action.name != null && !action.name.isEmpty()) {
			return action.name;
		}
		List<NestThermostat> known = thermostats;
		if (known != null) {
			for (NestThermostat thermostat : known) {
				if (action.id.equals(thermostat.deviceId) && thermostat.name != null) {
					return thermostat.name;
				}
			}
		}
		return automation.deviceName;
	}

	/**
	 * One line of the home report, ending with CRLF: the name, the room temperature and, while
	 * heating or cooling, the target.
	 */
	public static String describeThermostat(NestThermostat thermostat) {
		StringBuilder text = new StringBuilder();
		text.append(thermostat.name).append(": ");
		if (thermostat.ambientTemperatureF != Long.MIN_VALUE) {
			text.append(thermostat.ambientTemperatureF).append(iDidApplication.getInstance().getString(R.string.textFahrenheit));
		} else {
			text.append(iDidApplication.getInstance().getString(R.string.textUnknown));
		}
		if ("heat-cool".equals(thermostat.hvacMode)) {
			text.append(", ").append(iDidApplication.getInstance().getString(R.string.sayRange).trim())
				.append(iDidApplication.getInstance().getString(R.string.sayBetween)).append(thermostat.targetTemperatureLowF)
				.append(iDidApplication.getInstance().getString(R.string.sayAnd)).append(thermostat.targetTemperatureHighF)
				.append(iDidApplication.getInstance().getString(R.string.textFahrenheit));
		} else if ("heat".equals(thermostat.hvacMode) || "cool".equals(thermostat.hvacMode)) {
			text.append(", ").append(iDidApplication.getInstance().getString(
					"heat".equals(thermostat.hvacMode) ? R.string.sayHeat : R.string.sayCool))
				.append(thermostat.targetTemperatureF).append(iDidApplication.getInstance().getString(R.string.textFahrenheit));
		} else if ("off".equals(thermostat.hvacMode)) {
			text.append(", ").append(iDidApplication.getInstance().getString(R.string.actionOff));
		}
		text.append(iDidApplication.getInstance().getString(R.string.sayPeriod)).append("\r\n");
		return text.toString();
	}
}
