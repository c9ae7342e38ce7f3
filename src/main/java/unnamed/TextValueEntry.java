package unnamed;

/**
 * Holds a text and an int value, tagged with the JSON names "text" and "value".
 */
class TextValueEntry {

  @JsonName(name = "text")
  String text;

  @JsonName(name = "value")
  int value;
}
