package unnamed;

/**
 * Plain holder. Only label is public, and the other fields are package-visible.
 */
public class MailMessage {
  String name;
  String detail;
  public String label;
  String source;

  MailMessage() {}

}
