package unnamed;

/**
 * Plain holder. Only label and detail are public, and the other fields are package-visible.
 */
public class MailMessage {
  String name;
  public String detail;
  public String label;
  String source;

  MailMessage() {}

}
