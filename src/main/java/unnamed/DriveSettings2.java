/*
 * Holds one set of drive and meeting preferences and converts it to and from JSON with Gson. Each
 * field is written under an underscore-prefixed key given by its @SerializedName, so the JSON keys
 * differ from the Java field names. Callers build an instance with the setters and store toJson(),
 * or read one back with fromJson() and use the getters. MeetingMonitor reads the meeting radar
 * flag and the included calendar ids from a stored instance. toString() gives a multi-line text
 * dump of every setting.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DriveSettings2 {
	/**
	 * Renaming a field is safe for stored JSON only while this key stays the same, because Gson
	 * matches stored data by the annotated key and not by the field name.
	 */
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
	 * Because the class has a no-argument constructor, Gson runs these field initializers on read,
	 * so a key missing from the JSON leaves its default: false, -1 for the two volumes, or null.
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
	 * Stays null until set or read from JSON. MeetingMonitor treats null and an empty list alike
	 * and then runs no calendar queries.
	 */
	@SerializedName("_includedCalendars")
	private List<Long> includedCalendars = null;
	
	/**
	 * Turns on MeetingMonitor's periodic collection of attendees for upcoming events.
	 */
	@SerializedName("_meetingRadar")
	private boolean meetingRadar = false;
	

	/**
	 * Returns null if Gson throws; the error is only printed. Gson leaves out null fields by
	 * default, so an unset ringtone, forward number, app package or calendar list produces no key
	 * at all.
	 */
	public String toJson() {
		String value = null;
		try {
			Gson gson = new Gson();
			value = gson.toJson(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Any parse failure is printed and yields null instead of an exception, so every caller has to
	 * check for null before using the result.
	 */
	public static DriveSettings2 fromJson(final String json) {
		DriveSettings2 value = null;
		try {
			Gson gson = new Gson();
			value = gson.fromJson(json, DriveSettings2.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public void setEnableWiFi(boolean value) {
		this.enableWiFi = value;
	
	}
	public boolean getEnableWiFi() {
		return this.enableWiFi;
	}
	
	public void setDisableWiFi(boolean value) {
		this.disableWiFi = value;
	}
	
	public boolean getDisableWiFi() {
		return this.disableWiFi;
	}
	
	public void setEnableBluetooth(boolean value) {
		this.enableBluetooth = value;
	}
	
	public boolean getEnableBluetooth() {
		return this.enableBluetooth;
	}
	
	public void setDisableBluetooth(boolean value) {
		this.disableBluetooth = value;
	}
	
	public boolean getDisableBluetooth() {
		return this.disableBluetooth;
	}
	
	public void setVibrate(boolean value) {
		this.vibrate = value;
	}
	
	public boolean getVibrate() {
		return this.vibrate;
	}
	
	public void setSilent(boolean value) {
		this.silent = value;
	}
	
	public boolean getSilent() {
		return this.silent;
	}
	
	public void setForwardCalls(boolean value) {
		this.forwardCalls = value;
	}
	
	public boolean getForwardCalls() {
		return this.forwardCalls;
	}
	
	public void setRingerVolume(int value) {
		this.ringerVolume = value;
	}
	
	public int getRingerVolume() {
		return this.ringerVolume;
	}
	
	public void setMediaVolume(int value) {
		this.mediaVolume = value;
	}
	
	public int getMediaVolume() {
		return this.mediaVolume;
	}
	
	public void setRingtoneUri(String value) {
		this.ringtoneUri = value;
	}
	
	public String getRingtoneUri() {
		return this.ringtoneUri;
	}
	
	public void setCallForwardNumber(String value) {
		this.callForwardNumber = value;
	}
	
	public String getCallForwardNumber() {
		return this.callForwardNumber;
	}
	
	public void setLaunchAppPackage(String value) {
		this.launchAppPackage = value;
	}
	
	public String getLaunchAppPackage() {
		return this.launchAppPackage;
	}
	
	/**
	 * Stores the list reference as given, so later changes the caller makes to that list show up
	 * here and in toJson().
	 */
	public void setIncludedCalendars(List<Long> value) {
		this.includedCalendars = value;
	}
	
	public List<Long> getIncludedCalendars() {
		return this.includedCalendars;
	}
	
	public void setMeetingRadar(boolean value) {
		this.meetingRadar = value;
	}
	
	public boolean getMeetingRadar() {
		return this.meetingRadar;
	}


    /**
     * Builds one CRLF-terminated line per setting. Example: with calendars [3, 7], two unindented
     * "Included Calendar:" lines appear between the launch package line and the meeting radar
     * line.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Drive:").append("\r\n");
        sb.append("  Enable WiFi: " + this.enableWiFi).append("\r\n");
        sb.append("  Disable WiFi: " + this.disableWiFi).append("\r\n");
        sb.append("  Enable Bluetooth: " + this.enableBluetooth).append("\r\n");
        sb.append("  Disable Bluetooth: " + this.disableBluetooth).append("\r\n");
        sb.append("  Vibrate: " + this.vibrate).append("\r\n");
        sb.append("  Silent: " + this.silent).append("\r\n");
        sb.append("  Ring Volume: " + this.ringerVolume).append("\r\n");
        sb.append("  Media Volume: " + this.mediaVolume).append("\r\n");
        sb.append("  Ring Tone: " + this.ringtoneUri).append("\r\n");
        sb.append("  Forward Calls: " + this.forwardCalls).append("\r\n");
        sb.append("  Call Forward Number: " + this.callForwardNumber).append("\r\n");
        sb.append("  Launch App Package: " + this.launchAppPackage).append("\r\n");
        // With a null list, no calendar lines are written at all.
        if (includedCalendars != null) {
            for (Long id : includedCalendars) {
            	sb.append("Included Calendar: " + id).append("\r\n");
            }
        }
        sb.append("  Meeting Radar: " + this.meetingRadar).append("\r\n");
        return sb.toString();
    }
}
