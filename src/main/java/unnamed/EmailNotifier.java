/*
 * Sends an HTML e-mail, with a signature appended, to the address known to GoogleAuthManager, or
 * posts a sign-in notification when no address is known. One shared instance remembers the last
 * subject, body and send time, and sendIfChanged uses them to drop a repeat of the same text
 * within one second.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norbetix.idid.AutomationActivity;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

/**
 * Sends e-mail messages to the signed-in account
 */
public class EmailNotifier {
  private static EmailNotifier instance = null;

  /**
   * Zero and empty at start, so the first message always passes the repeat check.
   */
  private long lastSentTime = 0;
  private String lastSubject = "";
  private String lastBody = "";


  public static EmailNotifier getInstance() {
    if (instance == null) {
      instance = new EmailNotifier();
    }
    return instance;
  }


  /**
   * The address is looked up on every call; without one nothing is sent and the notification is
   * shown.
   */
  public void send(final String subject, final String body) {
    if (GoogleAuthManager.getInstance().getEmail() != null) {
      sendIfChanged(subject, body, GoogleAuthManager.getInstance().getEmail());
    } else {
      showSignInNotification();
    }
  }


  protected void sendIfChanged(final String subject, final String body, final String to) {
    if ((subject == null || subject.isEmpty()) &&
        (body == null || body.isEmpty()))
    {
      // input is empty, so exit
      return;
    }

    if (to == null || to.isEmpty()) {
      // there is no recipient
      return;
    }

    // Skipped only when subject and body both equal the last ones, case ignored, and under 1000 ms
    // have passed: the same text 400 ms later is dropped, at 1000 ms it is sent.
    if (!lastSubject.equalsIgnoreCase(subject) ||
        !body.equalsIgnoreCase(lastBody) ||
        System.currentTimeMillis() - lastSentTime >= 1000)
    {
      // The remembered values change only after sendMail returns, so after a failure the same
      // message can be sent again at once.
      try {
        String sig =  IdidHelper.emailSignatureHtml();
        GmailSender.getInstance().sendMail(subject, body.concat(sig), to);
        lastSubject = subject != null ? subject : "";
        lastBody = body;
        lastSentTime = System.currentTimeMillis();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }


  /**
   * Shows a notification asking the user to sign in with Google so that e-mail can be sent
   */
  private void showSignInNotification() {
    NotificationManager nm = (NotificationManager) iDidApplication.getInstance()
        .getSystemService(Context.NOTIFICATION_SERVICE);

    // The fixed id makes a new sign-in notification replace an earlier one; the time-based action
    // and FLAG_CANCEL_CURRENT give a fresh PendingIntent opening AutomationActivity in a new,
    // cleared task.
    nm.notify(986, new Notification.Builder(iDidApplication.getInstance())
        .setContentTitle(iDidApplication.getInstance().getString(R.string.titleGoogleSignIn))
        .setContentText(iDidApplication.getInstance().getString(R.string.textAllowGoogleSendEmail)).setAutoCancel(true)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(PendingIntent.getActivity(iDidApplication.getInstance(), 0, new Intent(iDidApplication.getInstance(), AutomationActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .setAction(Long.toString(System.currentTimeMillis())), PendingIntent.FLAG_CANCEL_CURRENT))
        .setSmallIcon(R.drawable.btn_google_signin_light_normal_hdpi)
        .setLights(0, 0, 0)
        .build());
  }
}
