/*
 * Looks up a phone contact on a background thread and turns it into a ReminderRecord for a
 * listener. queryContact first reads the contact's id and display name from the given URI, then
 * uses that id to collect the contact's email addresses and its first mobile number. The finished
 * record, or null when the URI matched no row, is handed back on the main thread through
 * onPostExecute and deliverResult to the RecordListener supplied at construction.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.norbetix.idid.R;

import java.util.ArrayList;

/**
 * Performs a lookup of a phone contact from a contact URI.
 */
public class ContactLookupTask extends AsyncTask<Uri, Integer, ReminderRecord> {
 
	private static final String TAG = ContactLookupTask.class.getSimpleName();

	private RecordListener listener = null;

	private Context context = null;
	
	/**
	 * Creates a contact lookup task.
	 * 
	 * @param c The current context.
	 * @param l A listener for retrieving results of the operation.
	 */
	public ContactLookupTask(Context c, RecordListener l) {
		context = c;
		listener = l;
	}
	
	@Override
	protected ReminderRecord doInBackground(Uri... uris) {
		return queryContact(uris);
	}
	
    protected ReminderRecord queryContact(Uri... uris) {
    	long id = -1;
    	ReminderRecord record = null;
        // Only the first URI is queried, and only its first row is read; with no row the record
        // stays null and id stays -1.
        Cursor cursor = context.getContentResolver().query(uris[0], new String[]{Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
        if (cursor.moveToFirst()) {
        	id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        	
        	// Apply basic information to make the name reasonably usable.
        	record = new ReminderRecord();
        	record.contactId = id;
        	record.displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        }
        cursor.close();
        
        // Fall back to a placeholder when the contact has no name.
        if (record != null && (record.displayName == null || record.displayName.isEmpty())) {
        	record.displayName = context.getString(R.string.errorNoName);
        }

        // An id of -1 means no contact row was found, so record is null; this guard keeps the
        // email and phone loops from dereferencing it.
        if (id != -1) {
        	Cursor emailCursor = context.getContentResolver().query(
                	Email.CONTENT_URI, new String[]{ Email.DATA }, Email.CONTACT_ID + " = ?", new String[] {Long.toString(id)}, null);
            while (emailCursor.moveToNext()) {
            	// The list is created on the first email row, so recipients stays null for a
            	// contact with no email rows.
            	if (record.recipients == null) {
            		record.recipients = new ArrayList<String>();
            	}
            	String recipient = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
            	if (recipient != null && !recipient.isEmpty()) {
            		// Addresses are lowercased before storing, so the same address in different
            		// case is kept as two entries.
            		record.recipients.add(recipient.toLowerCase());
            	}
            }
            emailCursor.close();

            Cursor phoneCursor = context.getContentResolver().query(
            		Phone.CONTENT_URI, new String[]{ Phone.NUMBER, Phone.TYPE }, Phone.CONTACT_ID + " = ?", new String[] {Long.toString(id)}, null);
            while (phoneCursor.moveToNext()) {
            	String phone = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
            	if (phone != null && !phone.isEmpty()) {
            		phone = IdidHelper.stripPhoneFormatting(phone);
                	// A number made only of formatting characters becomes empty after stripping
                	// and is skipped.
                	if (phone.isEmpty()) {
                		continue;
                	}
            		int type = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
                	// Only a mobile number is kept; the first one ends the scan, while
                	// other types keep it going.
                	switch (type) {
	                	case Phone.TYPE_MOBILE:
	                		record.mobileNumber = phone;
	                		break;
	                	default:
	                		continue;
                	}
                	// This break is reached only after the mobile case, because the default case
                	// continues the loop, so the break ends the scan at the first mobile number.
                	break;
            	}
            }
            phoneCursor.close();
        }
        
        return record;
    }
    
    /**
     * The listener may receive null when the contact URI matched nothing.
     */
    protected void deliverResult(ReminderRecord record) {
    	super.onPostExecute(record);
    	if (listener != null) {
        	listener.onRecord(record);
    	}
    }
    
    @Override
    protected void onPostExecute(ReminderRecord record) {
    	deliverResult(record);
    }

}
