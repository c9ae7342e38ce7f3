package unnamed;

/**
 * Plain holder. Only subject and body are public, and the other fields are package-visible.
 */
public class MailMessage {
  String from;
  public String body;
  public String subject;
  String to;

  MailMessage() {}

}
