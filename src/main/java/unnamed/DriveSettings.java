/*
 * Holds drive-mode preferences and the action sets to run when the mode is enabled or disabled,
 * and converts them to and from JSON with Gson. Most fields are stored under underscore-prefixed
 * keys. Directions and traffic remain adjustable through setters, while the getters for the other
 * settings are deprecated. toString gives a readable multi-line listing of the scalar settings.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import com.norbetix.idid.Actions;

public class DriveSettings {

	@SerializedName("_enableWiFi")
	private boolean enableWiFi = false;

	@SerializedName("_disableWiFi")
	private boolean disableWiFi = false;

	@SerializedName("_enableBluetooth")
	private boolean enableBluetooth = false;

	@SerializedName("_disableBluetooth")
	private boolean disableBluetooth = false;

	@SerializedName("_vibrate")
	private boolean vibrate = false;

	@SerializedName("_silent")
	private boolean silent = false;

	/**
	 * Both volumes start at -1 and keep that value until stored JSON replaces them.
	 */
	@SerializedName("_ringerVolume")
	private int ringerVolume = -1;

	@SerializedName("_mediaVolume")
	private int mediaVolume = -1;

	@SerializedName("_ringtoneUri")
	private String ringtoneUri = null;

	@SerializedName("_forwardCalls")
	private boolean forwardCalls = false;

	@SerializedName("_callForwardNumber")
	private String callForwardNumber = null;

	@SerializedName("_launchAppPackage")
	private String launchAppPackage = null;

	/**
	 * Directions and traffic default to on, unlike every other flag, which starts off.
	 */
	@SerializedName("_directions")
	private boolean directions = true;

	@SerializedName("_traffic")
	private boolean traffic = true;

	/**
	 * Unlike the fields above, these two carry no SerializedName annotation.
	 */
	public Actions enableActions = new Actions();

	public Actions disableActions = new Actions();

	/**
	 * Gson writes the annotated fields under their underscore keys and the two Actions fields
	 * under their Java names; a serialization failure is printed and yields null.
	 */
	public String toJson() {
		String jsonString = null;
		try {
			Gson mapper = new Gson();
			jsonString = mapper.toJson(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonString;
	}

	/**
	 * Keys missing from the JSON keep the initial values set above, because Gson builds the object
	 * through its default constructor; malformed input is printed and returns null.
	 */
	public static DriveSettings fromJson(String jsonString) {
		DriveSettings drive = null;
		try {
			Gson mapper = new Gson();
			drive = mapper.fromJson(jsonString, DriveSettings.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return drive;
	}

	@Deprecated
	public boolean isEnableWiFi() {
		return enableWiFi;
	}

	@Deprecated
	public boolean isDisableWiFi() {
		return disableWiFi;
	}

	@Deprecated
	public boolean isEnableBluetooth() {
		return enableBluetooth;
	}

	@Deprecated
	public boolean isDisableBluetooth() {
		return disableBluetooth;
	}

	@Deprecated
	public boolean isVibrate() {
		return vibrate;
	}

	@Deprecated
	public boolean isSilent() {
		return silent;
	}

	@Deprecated
	public boolean isForwardCalls() {
		return forwardCalls;
	}

	@Deprecated
	public int getRingerVolume() {
		return ringerVolume;
	}

	@Deprecated
	public int getMediaVolume() {
		return mediaVolume;
	}

	@Deprecated
	public String getRingtoneUri() {
		return ringtoneUri;
	}

	@Deprecated
	public String getCallForwardNumber() {
		return callForwardNumber;
	}

	@Deprecated
	public String getLaunchAppPackage() {
		return launchAppPackage;
	}

	/**
	 * Only directions and traffic have setters; the other fields change only through fromJson.
	 */
	public void setDirections(boolean directions) {
		this.directions = directions;
	}

	public boolean isDirections() {
		return directions;
	}

	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
	}

	public boolean isTraffic() {
		return traffic;
	}

	@Override
	public String toString() {
		// Lines end with CRLF and list every setting except the two action sets, in the same order
		// as the fields.
		String text = "Drive:\r\n";

		text += "  Enable WiFi: " + enableWiFi + "\r\n";

		text += "  Disable WiFi: " + disableWiFi + "\r\n";

		text += "  Enable Bluetooth: " + enableBluetooth + "\r\n";

		text += "  Disable Bluetooth: " + disableBluetooth + "\r\n";

		text += "  Vibrate: " + vibrate + "\r\n";

		text += "  Silent: " + silent + "\r\n";

		text += "  Ring Volume: " + ringerVolume + "\r\n";

		text += "  Media Volume: " + mediaVolume + "\r\n";

		text += "  Ring Tone: " + ringtoneUri + "\r\n";

		text += "  Forward Calls: " + forwardCalls + "\r\n";

		text += "  Call Forward Number: " + callForwardNumber + "\r\n";

		text += "  Launch App Package: " + launchAppPackage + "\r\n";

		text += "  Directions: " + directions + "\r\n";

		text += "  Traffic: " + traffic + "\r\n";

		return text;
	}
}
