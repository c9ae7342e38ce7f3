/*
 * Holds the string keys and names the SDK uses for Insight readings, binary state and power
 * values, notify events, home and device records, access point details and firmware upgrade
 * events. Each field is a plain String literal with no logic, so changing a literal changes the
 * key at every use of that field.
 */
package com.soldelor.wemo.localsdk;

/**
 * Constant keys and names.
 * <p>
 * All members of this class are public and static and in uppercase.
 */
public class JSONConstants {

	/**
	 * Keys for each Insight parameter value
	 */
	public static String STATE_DURATION_TEXT        = "state_duration_text";
	/**
	 * The stored texts spell entier, not entire, so code matching these keys must use the
	 * constants rather than retype the word from the field name.
	 */
	public static String STATE_DURATION_ENTIRE_VALUE = "state_duration_entier_value";
	public static String STATE_DURATION_ENTIRE_UNIT = "state_duration_entier_unit";
	public static String STATE_DURATION_FRACT_VALUE = "state_duration_fract_value";
	public static String STATE_DURATION_FRACT_UNIT  = "state_duration_fract_unit";
	public static String SINCE_TEXT                 = "since_text";
	public static String SINCE_TIME                 = "since_time";
	public static String SINCE_DATE                 = "since_date";
	public static String SINCE_UNIT                 = "since_unit";
	public static String ON_TODAY_HOURS             = "on_today_hours";
	public static String ON_TODAY_MIN               = "on_today_min";
	public static String ON_AVG_DAY_HOURS           = "on_avg_day_hours";
	public static String ON_AVG_DAY_MIN             = "on_avg_day_min";
	public static String EST_MONTH_VALUE            = "est_month_value";
	public static String COST_TODAY_VALUE           = "cost_today_value";
	public static String POWER_AVG                  = "power_avg";
	public static String POWER_NOW                  = "power_now";
	public static String POWER_UNIT                 = "power_unit";
	/**
	 * Json keys for Insight parameters
	 */
	public static String INSIGHT_STATE_CHANGE_TS    = "stateChangeTS";
	/**
	 * These keys are camelCase, unlike the snake_case keys above, so the two groups are distinct
	 * texts even where they name similar quantities, such as powerNow and power_now.
	 */
	public static String INSIGHT_ON_FOR             = "onFor";
	public static String INSIGHT_TTTON              = "tttOn";
	public static String INSIGHT_PAST_14_TOTAL_TIME = "past14TotalTime";
	public static String INSIGHT_HRS_CONNECTED      = "hrsConnected";
	public static String INSIGHT_AVG_POWER_ON       = "avgPowerOn";
	public static String INSIGHT_POWER_NOW          = "powerNow";
	public static String INSIGHT_TODAY_TOTAL_KWH    = "todayTotalKwh";
	public static String INSIGHT_PAST_14_DAYS_KWH   = "past14DaysKwh";
	public static String INSIGHT_POWER_THRESHOLD    = "powerThreshold";
	/**
	 * Key names for binary state and power values
	 */
	public static String BINARY_STATE               = "BinaryState";
	/**
	 * PowerThreshold here differs only in case from powerThreshold above; Java string comparison
	 * is case-sensitive, so the two are separate keys.
	 */
	public static String NEW_VALUE_POWER_THRESHOLD  = "PowerThreshold";
	public static String INSTANT_POWER              = "InstantPower";
	/**
	 * Key for notifyType
	 */
	public static String NOTIFY_TYPE                = "notifyType";


	/**
	 * Keys for home and device json objects
	 */
	public static final String HOME_ID               = "homeId";
	/**
	 * From here to the access point group the fields are final and cannot be reassigned, unlike
	 * the earlier groups, which are static but not final.
	 */
	public static final String PRIVATE_KEY_PHONE     = "privateKeyPhone";
	public static final String PRIVATE_KEY_PLUGIN    = "privateKeyPlugIn";
	public static final String STATUS_CODE           = "statusCode";
	public static final String DEVICE_PLUGIN_ID      = "pluginId";
	public static final String DEVICE_TYPE           = "type";
	public static final String DEVICE_UDN            = "udn";
	public static final String DEVICE_FRIENDLY_NAME  = "friendlyName";
	public static final String DEVICE_ICON_URL       = "iconUrl";
	public static final String DEVICE_FIRMWARE       = "devicefirmware";
	public static final String DEVICE_MAC_ADDRESS    = "macAddress";
	public static final String DEVICE_STATE          = "state";
	// Access point information
	public static final String AP_SSID               = "SSID";
	/**
	 * Access point keys begin with a capital letter, as in SSID and Channel, so a lookup must
	 * match that case exactly.
	 */
	public static final String AP_CHANNEL            = "Channel";
	public static final String AP_SIGNAL_STRENGTH    = "SignalStrength";
	public static final String AP_SECURITY_STRENGTH  = "SecurityStrength";
	/*
	 * Upgrade firmware Notify events keys
	 */
	public static String NEW_FIRMWARE_VERSION       = "newFirmwareVersion";
	/**
	 * Like the earlier non-final groups, these firmware keys are static but not final.
	 */
	public static String NEW_FIRMWARE_URL           = "newFirmwareURL";
	public static String NEW_FIRMWARE_SIGNATURE     = "newFirmwareSignature";

}
