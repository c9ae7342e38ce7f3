/*
 * Gson model carrying the numeric value of a JSON distance object.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

class Distance {

	@SerializedName("value")
	int value;
}
