/*
 * Gson-mapped holder of a text string and its integer value.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

class TextValueItem {

  @SerializedName("text")
  String text;

  @SerializedName("value")
  int value;
}
