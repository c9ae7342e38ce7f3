package unnamed;

import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

/**
 * Holds basic information about a device.
 */
class DeviceInfo {
	
	/**
	 * The device id.
	 */
	int id = -1;
	
	/**
	 * The device category.
	 */
	int category = -1;
	
	/**
	 * A level value for the device.
	 */
	int level = -1;
	
	/**
	 * The device name.
	 */
	String name = null;
	
	/**
	 * The house the device is in.
	 */
	String house = null;
	
	/**
	 * The on/off text, unknown by default.
	 */
	String state = iDidApplication.getInstance().getString(R.string.textUnknown);
	
}
