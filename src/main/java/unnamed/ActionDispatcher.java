/*
 * Carries out the follow-up steps held in an Actions object: a reminder notification with optional
 * speech, an SMS, an email and a deferred phone call, plus settings and automations in the fuller
 * variants. Callers reach it through the lazily created shared instance. The dispatch,
 * handleCallActions and dispatchAll methods each test the Actions fields for null or empty and run
 * only the steps whose data is present. The private helpers add the reminder prefix, the SMS
 * signature and the HTML email signature from string resources, and showNotification builds and
 * posts the notification. Sending an email suppresses the call, and in dispatchAll running
 * automations suppresses it too.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.norbetix.idid.Actions;
import com.norbetix.idid.EventListPagerActivity;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

public class ActionDispatcher {

    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    private static ActionDispatcher instance = null;

    public static ActionDispatcher getInstance() {
        if (instance == null) {
            instance = new ActionDispatcher();
        }

        return instance;
    }

    /**
     * Runs the note, SMS, email and call steps, but neither applies settings nor runs automations;
     * a null Actions does nothing. Each step is skipped when its own fields are null or empty, so
     * an SMS, for example, needs both a number and a text.
     */
    public void dispatch(Actions actions) {
        if (actions != null) {
            // Tracks whether an email went out, because the call at the end is placed only when no
            // email was sent.
            boolean emailSent = false;
            if (actions.notes != null && !actions.notes.isEmpty()) {
                String text = prefixReminder(actions.notes);
                // Speech is an extra on top of the notification; the notification is shown whether
                // or not soundVerbose is set.
                if (iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
                    SpeechAlerter.getInstance().playSound(text);
                }
                showNotification(text);
            }

            if (actions.textNumber != null && !actions.textNumber.isEmpty() &&
                    actions.text != null && !actions.text.isEmpty()) {
                SmsSender.getInstance().sendSms(actions.textNumber, appendSignature(actions.text));
            }

            if (actions.emails != null && !actions.emails.isEmpty() &&
                    actions.emailText != null && !actions.emailText.isEmpty()) {
                // The subject comes from a string resource, the body gets the HTML signature, and
                // the email list is joined into one comma-separated recipient string.
                EmailNotifier.getInstance().sendIfChanged(
                        iDidApplication.getInstance().getString(R.string.textiDidAppEmailSubject),
                        buildEmailBody(actions.emailText),
                        IdidHelper.joinCommaList(actions.emails, false)
                );
                emailSent = true;
            }

            // Example: with notes, emails, emailText and callNumber all set, the notification and
            // the email go out and no call is dialed.
            if (!emailSent && actions.callNumber != null && !actions.callNumber.isEmpty()) {
                DeferredCallDialer.getInstance().dialWhenIdle(actions.callNumber);
            }
        }
    }

    /**
     * Applies the stored settings, then runs automations when their list is non-empty, passing
     * launchAppPackage along; no notification, message or call is produced here.
     */
    public void handleCallActions(Actions actions) {
        if (actions != null) {
            SettingsManager.getInstance().applySettings(actions.settings);
            if (actions.automations.automations != null && !actions.automations.automations.isEmpty()) {
                MakerSettings.getInstance().runAutomations(actions.automations, actions.launchAppPackage);
            }
        }
    }

    /**
     * Combines dispatch and handleCallActions: settings are applied first, before any
     * notification, and then notes, SMS, email and automations run in that order.
     */
    public void dispatchAll(Actions actions) {
        if (actions != null) {
            boolean emailSent = false;
            SettingsManager.getInstance().applySettings(actions.settings);
            if (actions.notes != null && !actions.notes.isEmpty()) {
                String text = prefixReminder(actions.notes);
                if (iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
                    SpeechAlerter.getInstance().playSound(text);
                }
                showNotification(text);
            }

            if (actions.textNumber != null && !actions.textNumber.isEmpty() &&
                    actions.text != null && !actions.text.isEmpty()) {
                SmsSender.getInstance().sendSms(actions.textNumber, appendSignature(actions.text));
            }

            if (actions.emails != null && !actions.emails.isEmpty() &&
                    actions.emailText != null && !actions.emailText.isEmpty()) {
                EmailNotifier.getInstance().sendIfChanged(
                        iDidApplication.getInstance().getString(R.string.textiDidAppEmailSubject),
                        buildEmailBody(actions.emailText),
                        IdidHelper.joinCommaList(actions.emails, false)
                );
                emailSent = true;
            }

            if (actions.automations.automations != null && !actions.automations.automations.isEmpty()) {
                MakerSettings.getInstance().runAutomations(actions.automations, actions.launchAppPackage);
                // Running automations also sets emailSent, so in this method a rule with
                // automations never dials its callNumber.
                emailSent = true;
            }

            if (!emailSent && actions.callNumber != null && !actions.callNumber.isEmpty()) {
                DeferredCallDialer.getInstance().dialWhenIdle(actions.callNumber);
            }
        }
    }

    /**
     * The resource text is placed directly before the note, and no separator is added here.
     */
    private String prefixReminder(String text) {
        return iDidApplication.getInstance().getString(R.string.textReminder) + text;
    }

    /**
     * Adds one space and then the signature resource after the SMS text.
     */
    private String appendSignature(String text) {
        return text + " " + iDidApplication.getInstance().getString(R.string.textAppTextSignature);
    }

    /**
     * Returns HTML in this order: the body and two line breaks, the first signature part and two
     * more breaks, then the second part with a link whose target and label both come from
     * resources, and finally the thank-you text.
     */
    protected String buildEmailBody(String body) {
        return body + "<br/><br/>"
                + iDidApplication.getInstance().getString(R.string.textEmailBodySignaturePart1) + "<br/><br/>"
                + iDidApplication.getInstance().getString(R.string.textEmailBodySignaturePart2)
                + "<a href=\"" + iDidApplication.getInstance().getString(R.string.urliDidIncWebsite) + "\">"
                + iDidApplication.getInstance().getString(R.string.textiDidIncWebsite) + ".</a><br/><br/>"
                + iDidApplication.getInstance().getString(R.string.textThankYou);
    }

    /**
     * Posts the note as a notification that opens EventListPagerActivity in a fresh task, passing
     * the note text and a from-notification flag as extras.
     */
    private void showNotification(String note) {
        Intent intent = new Intent(iDidApplication.getInstance(), EventListPagerActivity.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK removes
        // whatever that task already held.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Dummy identifying, to avoid reusing previous pending intent.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtra("keyFromNotification", true);
        intent.putExtra("keyNoteText", note);

        Context context = iDidApplication.getInstance();
        // The lights are magenta, on for 500 ms and off for 4000 ms. The content intent uses
        // request code 0 with FLAG_UPDATE_CURRENT, and tapping the notification cancels it.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.labelAppName))
                .setContentText(note)
                .setAutoCancel(true)
                .setLights(Color.argb(255, 255, 0, 255), 500, 4000)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.drawable.notification_note_black_96);

        // The expanded view shows one inbox line holding the whole note, coloured by a span that
        // runs from index 0 to the note's length.
        Notification.InboxStyle style = new Notification.InboxStyle();
        style.setBigContentTitle(context.getString(R.string.labelAppName));
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(note);
        spannableStringBuilder.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_dark)),
                0,
                spannableStringBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        style.addLine(spannableStringBuilder);
        builder.setStyle(style);

        Notification notification = builder.build();
        // The sound is set on the already built Notification, so it is present only when
        // soundAlerts is on; the beep is addressed by an android.resource URI pointing to this
        // package's raw resource.
        if (iDidApplication.getInstance().getNotificationSettings().soundAlerts) {
            notification.sound = Uri.parse(
                    "android.resource://" + iDidApplication.getInstance().getPackageName() + "/" + R.raw.minute_minder_beep);
        }

        // The ID is derived from the note text, so posting the same text again replaces the
        // earlier notification instead of adding a second one.
        int id = note.hashCode();
        // Hashes below -1000 have their sign bit cleared, so they become non-negative; all other
        // hashes stay as they are. For example, -500 stays -500.
        id = id + 1000 < 0 ? (id & Integer.MAX_VALUE) : id;
        ((NotificationManager)iDidApplication.getInstance().getSystemService(
                Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
