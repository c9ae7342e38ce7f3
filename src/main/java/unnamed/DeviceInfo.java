package unnamed;

import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

/**
 * Holds basic information about a device.
 */
class DeviceInfo {
	
	/**
	 * The kind of the device.
	 */
	int kind = -1;
	
	/**
	 * A code for the device.
	 */
	int code = -1;
	
	/**
	 * A level value for the device.
	 */
	int level = -1;
	
	/**
	 * The title of the device.
	 */
	String title = null;
	
	/**
	 * A brief summary of the device.
	 */
	String summary = null;
	
	/**
	 * A label, unknown by default.
	 */
	String unknownLabel = iDidApplication.getInstance().getString(R.string.textUnknown);
	
}
