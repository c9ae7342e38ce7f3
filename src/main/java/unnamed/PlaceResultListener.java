/*
 * Single-method callback that hands one MailMessage result to its implementer.
 */
package unnamed;

public interface PlaceResultListener {

  void onResult(MailMessage mailMessage);
}
