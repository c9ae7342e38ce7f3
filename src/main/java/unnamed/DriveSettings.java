package unnamed;

import com.norbetix.idid.Actions;

/**
 * Driving-mode settings stored as JSON. Volumes default to -1, directions and traffic to true, all
 * other flags to false, and strings to null.
 */
public class DriveSettings {

	@afb(a="_enableWiFi")
	private boolean enableWiFi = false;

	@afb(a="_disableWiFi")
	private boolean disableWiFi = false;

	@afb(a="_enableBluetooth")
	private boolean enableBluetooth = false;

	@afb(a="_disableBluetooth")
	private boolean disableBluetooth = false;

	@afb(a="_vibrate")
	private boolean vibrate = false;

	@afb(a="_silent")
	private boolean silent = false;

	@afb(a="_ringerVolume")
	private int ringerVolume = -1;

	@afb(a="_mediaVolume")
	private int mediaVolume = -1;

	@afb(a="_ringtoneUri")
	private String ringtoneUri = null;

	@afb(a="_forwardCalls")
	private boolean forwardCalls = false;

	@afb(a="_callForwardNumber")
	private String callForwardNumber = null;

	@afb(a="_launchAppPackage")
	private String launchAppPackage = null;

	@afb(a="_directions")
	private boolean directions = true;

	@afb(a="_traffic")
	private boolean traffic = true;

	/**
	 * Unlike the fields above, these two carry no afb annotation.
	 */
	public Actions enableActions = new Actions();

	public Actions disableActions = new Actions();

	/**
	 * Returns null if serialization throws.
	 */
	public String toJson() {
		String jsonString = null;
		try {
			ael mapper = new ael();
			jsonString = mapper.a(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonString;
	}

	/**
	 * Returns null if parsing throws, never a default instance.
	 */
	public static DriveSettings fromJson(String jsonString) {
		DriveSettings drive = null;
		try {
			ael mapper = new ael();
			drive = mapper.a(jsonString, DriveSettings.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return drive;
	}

	/**
	 * Nothing in this class assigns the deprecated fields outside their initializers, so values
	 * other than the defaults arrive only through fromJson.
	 */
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
		// Each line ends in CRLF.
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
