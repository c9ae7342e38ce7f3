/*
 * Holds a place's coordinates and radius, deprecated per-place device settings, and three Actions
 * lists for enter, exit and dwell. Gson maps the private fields through their underscore-prefixed
 * SerializedName keys. Renaming a Java field therefore keeps stored JSON readable, but changing a
 * SerializedName value does not. toJson and fromJson catch any exception, print its stack trace
 * and return null, so callers must handle a null result. toLocation and toString only read the
 * stored values.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import android.location.Location;

import com.norbetix.idid.Actions;

import java.text.DecimalFormat;

/**
 * A saved place: coordinates, legacy per-place settings and enter/exit/dwell actions. It is
 * converted to and from JSON through Gson.
 */
public class Place {
	// NOTE: The deprecated fields are serialized under their "_"-prefixed JSON names.
	
	// General properties
	@SerializedName("_name")
	@Deprecated
	private			String	name = null;
	@SerializedName("_address")
	@Deprecated
	private			String	address = null;
	@SerializedName("_public_name")
	@Deprecated
	private			String  publicName = null; 
	/**
	 * When the JSON lacks these keys the coordinates stay at 0.0, and toLocation reports that
	 * point.
	 */
	@SerializedName("_latitude")
	@Deprecated
	private			double	latitude;
	@SerializedName("_longitude")
	@Deprecated
	private			double	longitude;
	@SerializedName("_radius")
	@Deprecated
	private			float	radius = 100;
	@SerializedName("_reference")
	@Deprecated
	private			String	reference = null;
	@SerializedName("_placeId")
	@Deprecated
	private			String	placeId = null;
	@SerializedName("_bssid")
	@Deprecated
	private			String	bssid = null;
	@SerializedName("_id")
	@Deprecated
	private			String	id = null;
	
	// WiFi and Bluetooth
	@SerializedName("_enableWiFi")
	@Deprecated
	private			boolean	enableWiFi = false;
	@SerializedName("_disableWiFi")
	@Deprecated
	private			boolean	disableWiFi = false;
	@SerializedName("_enableBluetooth")
	@Deprecated
	private			boolean	enableBluetooth = false;
	@SerializedName("_disableBluetooth")
	@Deprecated
	private			boolean	disableBluetooth = false;
	
	// Ringtone & Volume
	@SerializedName("_vibrate")
	@Deprecated
	private			boolean	vibrate = false;
	@SerializedName("_silent")
	@Deprecated
	private			boolean	silent = false;
	@SerializedName("_ringerVolume")
	@Deprecated
	private			int		ringerVolume = -1;
	/**
	 * JSON without the volume keys keeps -1, the value a new Place starts with.
	 */
	@SerializedName("_mediaVolume")
	@Deprecated
	private			int		mediaVolume = -1;
	@SerializedName("_ringtoneUri")
	@Deprecated
	private			String	ringtoneUri = null;
	
	// Call forwarding
	@SerializedName("_forwardCalls")
	@Deprecated
	private			boolean forwardCalls = false;
	@SerializedName("_callForwardNumber")
	@Deprecated
	private 		String  callForwardNumber = null;

	// Launch app
	@SerializedName("_launchAppPackage")
	@Deprecated
	private			String	launchAppPackage = null;

	// Actions
	public			Actions onEnterActions = new Actions();
	public			Actions onExitActions = new Actions();
	public			Actions onDwellActions = new Actions();

	public String toJson()
	{
		String jsonPlace = null;
		
		try
		{
	        // Create the mapper...
	        Gson mapper = new Gson();

	        // Map it to a JSON string
	        jsonPlace = mapper.toJson(this);
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return jsonPlace;
	}
	
	public static Place fromJson(String jsonPlace)
	{
		Place place = null;

		try
		{
			// Create the mapper...
			Gson mapper = new Gson();
	
	        // Load the place
	        place = mapper.fromJson(jsonPlace, Place.class);
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return place;
	}
	
	@Deprecated
	public String getName() {
		return name;
	}

	@Deprecated
	public String getAddress() {
		// Unlike getName, the stored address is passed through IdidHelper.cleanAddressText, the
		// same call Venue.getAddress uses.
		return IdidHelper.cleanAddressText(address);
	}
	
	@Deprecated
	public void setPublicName(String publicName) {
		this.publicName = publicName;
	}

	@Deprecated
	public String getReference() {
		return reference;
	}

	@Deprecated
	public void setPlaceId(String s) {
		placeId = s;
	}

	@Deprecated
	public String getPlaceId() {
		return placeId;
	}

	@Deprecated
	public String getBssid() {
		return bssid;
	}

	@Deprecated
	public float getRadius() {
		return radius;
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

	public Location toLocation() {
		// The cast picks Location(String) over Location(Location), since a bare null would be
		// ambiguous; only latitude and longitude carry data, and altitude is fixed at 0.
		Location loc = new Location((String)null);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAltitude(0);
		return loc;
	}

	@Override
	public String toString() {

		String nameStr = "  Name: " + name;
		String idStr = "  Id: " + id;
		String placeIdStr = "  PlaceId: " + placeId;
		String publicNameStr = "  Public Name: " + publicName;
		String addressStr = "  Address: " + address;
		// Coordinates print with up to seven decimals and no trailing zeros, so 12.345678912
		// prints "12.3456789"; the radius allows two decimals, so 100 prints "100".
		String locationStr = "  Location: " + new DecimalFormat("#.#######").format(latitude) + "/" + new DecimalFormat("#.#######").format(longitude);
		String radiusStr = "  Radius: " + new DecimalFormat("#.##").format(radius);
		String enableWiFiStr = "  Enable WiFi: " + enableWiFi;
		String disableWiFiStr = "  Disable WiFi: " + disableWiFi;
		String enableBluetoothStr = "  Enable Bluetooth: " + enableBluetooth;
		String disableBluetoothStr = "  Disable Bluetooth: " + disableBluetooth;
		String vibrateStr = "  Vibrate: " + vibrate;
		String silentStr = "  Silent: " + silent;
		String ringerVolumeStr = "  Ring Volume: " + ringerVolume;
		String mediaVolumeStr = "  Media Volume: " + mediaVolume;
		String ringtoneUriStr = "  Ring Tone: " + ringtoneUri;
		String forwardCallsStr = "  Forward Calls: " + forwardCalls;
		String callForwardNumberStr = "  Call Forward Number: " + callForwardNumber;
		String launchAppPackageStr = "  Launch App Package: " + launchAppPackage;
		
		// Each line starts with two spaces and ends with CRLF; null fields print as "null", and
		// the three action lists are not included.
		String placeStr = "Place:\r\n" + nameStr + "\r\n" + idStr + "\r\n" + placeIdStr + "\r\n" + publicNameStr + "\r\n" + addressStr + "\r\n" + locationStr + "\r\n" + radiusStr + "\r\n" + enableWiFiStr + "\r\n" +
						  disableWiFiStr + "\r\n" + enableBluetoothStr + "\r\n" + disableBluetoothStr + "\r\n" + vibrateStr + "\r\n" + silentStr + "\r\n" + ringerVolumeStr + "\r\n" +
						  mediaVolumeStr + "\r\n" + ringtoneUriStr + "\r\n" + forwardCallsStr + "\r\n" + callForwardNumberStr + "\r\n" + launchAppPackageStr + "\r\n";
		
		return placeStr;
	}
}
