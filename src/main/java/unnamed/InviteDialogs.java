/*
 * Builds a cancelable invite prompt for a friend and sends an invite email if the user accepts.
 * createDialog first converts FriendInfo into a ReminderRecord. createInviteDialog returns null
 * when that record has no recipients, so callers must check the result before showing it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.norbetix.idid.FriendInfo;
import com.norbetix.idid.R;

import java.util.List;

public class InviteDialogs {

    private static final String TAG = InviteDialogs.class.getSimpleName();

    public static Dialog createDialog(Activity activity, FriendInfo friendInfo) {
        return createInviteDialog(activity, toInviteInfo(friendInfo));
    }

    /**
     * Returns null for a null record or a null or empty recipient list; otherwise returns an
     * AlertDialog with a title, a message and two buttons.
     */
    public static Dialog createInviteDialog(final Activity activity, final ReminderRecord record) {
        Dialog dialog = null;
        if (record != null && record.recipients != null && !record.recipients.isEmpty()) {
            // One listener serves both buttons; only the positive button sends the email, and the
            // negative one just lets the dialog close.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            IdidHelper.sendInviteEmail(activity, record);
                            break;
                        default:
                            break;
                    }
                }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.dialogInviteFriend))
                    .setPositiveButton(activity.getString(R.string.actionPlease), listener)
                    .setNegativeButton(activity.getString(R.string.actionNotNow), listener);
            dialogBuilder.setTitle(activity.getString(R.string.titleInviteFriend));
            dialog = dialogBuilder.create();
            // Gives the dialog a transparent window background and dims the content behind it by
            // half.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.50f);
            // Touching outside the dialog or pressing back dismisses it without sending anything.
            dialog.setCancelable(true);
        }

        return dialog;
    }

    /**
     * Copies the friend's emails, contact id, mobile number and display name into a record.
     */
    private static ReminderRecord toInviteInfo(FriendInfo friendInfo) {
        ReminderRecord record = new ReminderRecord();
        record.recipients = (List) friendInfo.getEmails();
        record.contactId = friendInfo.getContactId();
        record.mobileNumber = friendInfo.getMobileNumber();
        record.displayName = friendInfo.getDisplayName();
        return record;
    }
}
