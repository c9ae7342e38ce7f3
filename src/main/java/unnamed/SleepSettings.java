/*
 * Holds a sleep schedule and its wake-up and phone-setting options as private fields that Gson
 * maps to underscore-prefixed JSON names. toJson and fromJson convert the whole object, including
 * actions and legacyActions, and return null when Gson throws. Plain getters and setters reach
 * most fields. The deprecated fields, such as the WiFi, Bluetooth, ringer and WeMo values, have
 * getters only, so their values come from deserialized JSON or the defaults. toString renders a
 * readable multi-line dump.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import com.norbetix.idid.Actions;

import java.util.ArrayList;
import java.util.List;

public class SleepSettings {

	/**
	 * Start and end times are kept as strings exactly as set; nothing here parses or checks their
	 * format.
	 */
	@SerializedName("_startTime")
	private String					startTime		= null;

	@SerializedName("_endTime")
	private String					endTime			= null;

	/**
	 * Flags default to false, so a fresh object enables none of the wake-up or phone options.
	 */
	@SerializedName("_wakeup")
	private boolean					wakeup			= false;

	@SerializedName("_wakeupRingtoneUri")
	private String					wakeupRingtoneUri		= null;

	/**
	 * Integer options default to -1 until set or read from JSON.
	 */
	@SerializedName("_wakeupRingerVolume")
	private int						wakeupRingerVolume		= -1;

	@SerializedName("_wakeupFriends")
	private boolean					wakeupFriends	= false;

	@SerializedName("_wakeupThey")
	private boolean					wakeupThey		= false;

	/**
	 * Starts as an empty list from the constructor; setThey may replace it with any list,
	 * including null, and the same list object is stored and returned.
	 */
	@SerializedName("_they")
	private List<String>			they			= null;

	/**
	 * Unlike they, this list has no default and stays null until set or read from JSON.
	 */
	@SerializedName("_removedThey")
	private List<String>			removedThey		= null;

	@SerializedName("_wakeupBeforeMeeting")
	private boolean					wakeupBeforeMeeting	= false;

	@SerializedName("_minutesBeforeMeeting")
	private int						minutesBeforeMeeting	= -1;

	@SerializedName("_minSleep")
	private boolean					minSleep		= false;

	@SerializedName("_minSleepHours")
	private int						minSleepHours	= -1;

	/**
	 * These deprecated fields have no setter in this class, so only deserialization changes them
	 * from their defaults.
	 */
	@SerializedName("_enableWiFi")
	private boolean					enableWiFi		= false;

	@SerializedName("_disableWiFi")
	private boolean					disableWiFi		= false;

	@SerializedName("_enableBluetooth")
	private boolean					enableBluetooth	= false;

	@SerializedName("_disableBluetooth")
	private boolean					disableBluetooth	= false;

	@SerializedName("_vibrate")
	private boolean					vibrate			= false;

	@SerializedName("_silent")
	private boolean					silent			= false;

	@SerializedName("_ringerVolume")
	private int						ringerVolume	= -1;

	@SerializedName("_mediaVolume")
	private int						mediaVolume		= -1;

	@SerializedName("_ringtoneUri")
	private String					ringtoneUri		= null;

	@SerializedName("_forwardCalls")
	private boolean					forwardCalls	= false;

	@SerializedName("_callForwardNumber")
	private String					callForwardNumber	= null;

	@SerializedName("_launchAppPackage")
	private String					launchAppPackage	= null;

	/**
	 * toString skips a null list; otherwise each element gets its own line.
	 */
	@SerializedName("_weMoOn")
	private List<String>			weMoOn		= null;

	@SerializedName("_weMoOff")
	private List<String>			weMoOff		= null;

	/**
	 * Without a SerializedName annotation, Gson writes these two under their field names, actions
	 * and legacyActions.
	 */
	public Actions					actions         = new Actions();

	public Actions					legacyActions   = new Actions();
	
	/**
	 * Gson uses this no-argument constructor when reading JSON, so fields missing from the input
	 * keep these defaults.
	 */
	public SleepSettings() {
		they = new ArrayList<String>();
	}

	/**
	 * Any exception from Gson is printed and swallowed, leaving a null result for the caller.
	 */
	public String toJson() {
		String result = null;
		try {
			Gson mapper = new Gson();
			result = mapper.toJson(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null for a null or empty string, or when parsing fails and the exception is
	 * swallowed.
	 */
	public static SleepSettings fromJson(String json) {
		SleepSettings result = null;

		try {
			Gson mapper = new Gson();
			result = mapper.fromJson(json, SleepSettings.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Setters store their arguments directly with no validation, so callers decide which ranges
	 * and formats are acceptable.
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStartTime() {
		return this.startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getEndTime() {
		return this.endTime;
	}

	public void setWakeup(boolean wakeup) {
		this.wakeup = wakeup;
	}

	public boolean isWakeup() {
		return this.wakeup;
	}

	public void setWakeupRingtoneUri(String wakeupRingtoneUri) {
		this.wakeupRingtoneUri = wakeupRingtoneUri;
	}

	public String getWakeupRingtoneUri() {
		return this.wakeupRingtoneUri;
	}

	public void setWakeupRingerVolume(int wakeupRingerVolume) {
		this.wakeupRingerVolume = wakeupRingerVolume;
	}

	public int getWakeupRingerVolume() {
		return this.wakeupRingerVolume;
	}

	public void setWakeupBeforeMeeting(boolean wakeupBeforeMeeting) {
		this.wakeupBeforeMeeting = wakeupBeforeMeeting;
	}

	public boolean isWakeupBeforeMeeting() {
		return this.wakeupBeforeMeeting;
	}

	public void setMinutesBeforeMeeting(int minutesBeforeMeeting) {
		this.minutesBeforeMeeting = minutesBeforeMeeting;
	}

	public int getMinutesBeforeMeeting() {
		return this.minutesBeforeMeeting;
	}

	public void setMinSleep(boolean minSleep) {
		this.minSleep = minSleep;
	}

	public boolean isMinSleep() {
		return this.minSleep;
	}

	public void setMinSleepHours(int minSleepHours) {
		this.minSleepHours = minSleepHours;
	}

	public int getMinSleepHours() {
		return this.minSleepHours;
	}

	public void setWakeupFriends(boolean wakeupFriends) {
		this.wakeupFriends = wakeupFriends;
	}

	public boolean isWakeupFriends() {
		return this.wakeupFriends;
	}

	public void setWakeupThey(boolean wakeupThey) {
		this.wakeupThey = wakeupThey;
	}

	/**
	 * Stores the caller's list itself, not a copy; later changes by the caller show in getThey and
	 * in JSON output.
	 */
	public void setThey(List<String> they) {
		this.they = they;
	}

	public List<String> getThey() {
		return this.they;
	}

	/**
	 * Like setThey, keeps the given list as is.
	 */
	public void setRemovedThey(List<String> removedThey) {
		this.removedThey = removedThey;
	}

	public List<String> getRemovedThey() {
		return this.removedThey;
	}

	public boolean isWakeupThey() {
		return this.wakeupThey;
	}

	@Deprecated
	public boolean isEnableWiFi() {
		return this.enableWiFi;
	}

	@Deprecated
	public boolean isDisableWiFi() {
		return this.disableWiFi;
	}

	@Deprecated
	public boolean isEnableBluetooth() {
		return this.enableBluetooth;
	}

	@Deprecated
	public boolean isDisableBluetooth() {
		return this.disableBluetooth;
	}

	@Deprecated
	public boolean isVibrate() {
		return this.vibrate;
	}

	@Deprecated
	public boolean isSilent() {
		return this.silent;
	}

	@Deprecated
	public boolean isForwardCalls() {
		return this.forwardCalls;
	}

	@Deprecated
	public int getRingerVolume() {
		return this.ringerVolume;
	}

	@Deprecated
	public int getMediaVolume() {
		return this.mediaVolume;
	}

	@Deprecated
	public String getRingtoneUri() {
		return this.ringtoneUri;
	}

	@Deprecated
	public String getCallForwardNumber() {
		return this.callForwardNumber;
	}

	@Deprecated
	public String getLaunchAppPackage() {
		return this.launchAppPackage;
	}

	@Deprecated
	public List<String> getWeMoOn() {
		return this.weMoOn;
	}

	@Deprecated
	public List<String> getWeMoOff() {
		return this.weMoOff;
	}

	/**
	 * Each line ends with CRLF. removedThey, minSleep, minSleepHours and the two Actions fields
	 * are not included.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();

		result.append("Sleep:");
		result.append("\r\n");

		// String concatenation prints null fields as the word null rather than failing.
		result.append("  Start Time: " + this.startTime);
		result.append("\r\n");

		result.append("  End Time: " + this.endTime);
		result.append("\r\n");

		result.append("  Wakeup: " + this.wakeup);
		result.append("\r\n");

		result.append("  Wakeup Ringtone: " + this.wakeupRingtoneUri);
		result.append("\r\n");

		result.append("  Wakeup Ringer Volume: " + this.wakeupRingerVolume);
		result.append("\r\n");

		result.append("  Wakeup when friends call: " + this.wakeupFriends);
		result.append("\r\n");

		result.append("  Wakeup when they call: " + this.wakeupThey);
		result.append("\r\n");

		// The list is printed through its own toString, so an ArrayList shows as bracketed,
		// comma-separated items.
		result.append("  They: " + this.they);
		result.append("\r\n");

		result.append("  Wakeup before meeting: " + this.wakeupBeforeMeeting);
		result.append("\r\n");

		result.append("  Minutes before meeting: " + this.minutesBeforeMeeting);
		result.append("\r\n");

		result.append("  Enable WiFi: " + this.enableWiFi);
		result.append("\r\n");

		result.append("  Disable WiFi: " + this.disableWiFi);
		result.append("\r\n");

		result.append("  Enable Bluetooth: " + this.enableBluetooth);
		result.append("\r\n");

		result.append("  Disable Bluetooth: " + this.disableBluetooth);
		result.append("\r\n");

		result.append("  Vibrate: " + this.vibrate);
		result.append("\r\n");

		result.append("  Silent: " + this.silent);
		result.append("\r\n");

		result.append("  Ring Volume: " + this.ringerVolume);
		result.append("\r\n");

		result.append("  Media Volume: " + this.mediaVolume);
		result.append("\r\n");

		result.append("  Ring Tone: " + this.ringtoneUri);
		result.append("\r\n");

		result.append("  Forward Calls: " + this.forwardCalls);
		result.append("\r\n");

		result.append("  Call Forward Number: " + this.callForwardNumber);
		result.append("\r\n");

		result.append("  Launch App Package: " + this.launchAppPackage);
		result.append("\r\n");

		// Each WeMo entry gets its own line; a null list adds nothing.
		if (this.getWeMoOn() != null) {
			for (String str : this.getWeMoOn()) {
				result.append("  WeMo On: " + str);
				result.append("\r\n");
			}
		}

		if (this.getWeMoOff() != null) {
			for (String str : this.getWeMoOff()) {
				result.append("  WeMo Off: " + str);
				result.append("\r\n");
			}
		}

		return result.toString();
	}

}
