/*
 * Shows the contacts that have a phone number as a checklist sorted by name, and returns the
 * chosen contact ids. Ids passed in "keySelectedContacts" are resolved to names and start out
 * checked. A view binder draws each row as a checkbox whose state follows selectedContacts, and
 * clicks move ids between selectedContacts and unselectedContacts. Only the back key returns a
 * result: RESULT_OK with the selected ids and, when there are any, the ids unchecked during the
 * session.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiContactSelectorActivity extends Activity
{
	private final static String TAG = MultiContactSelectorActivity.class.getSimpleName();

	/**
	 * Contact id to display name. The map keys keep each id only once.
	 */
	Map<String, String> selectedContacts = new HashMap<String, String>();
	/**
	 * Ids unchecked in this session. Each uncheck adds the id and each check removes it, so
	 * toggling a box off, on, then off leaves one entry.
	 */
	List<String> unselectedContacts = new ArrayList<String>();
	Cursor contactsCursor = null;

	/**
	 * Set as the checkbox tag so that the click handler knows its contact after the cursor has
	 * moved on.
	 */
	class ContactEntry
	{
		String contactId;
		String displayName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_list);

		String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
		String[] from = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
		// _ID is bound to a dummy view. The binder returns false for it, so the adapter's default
		// binding handles it.
		int[] to = new int[]{R.id.textViewDummy, R.id.checkBoxContactName};
		// The "1" in selectionArgs limits the list to contacts that have a phone number.
		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";
		String[] selectionArgs = new String[]{"1"};
		Intent introIntent = getIntent();
		if(introIntent != null)
		{
			TextView introMsg = (TextView) findViewById(R.id.textSelectorIntro);
			String msg = introIntent.getStringExtra("keySelectorIntro");
			if(msg != null && !msg.isEmpty())
			{
				introMsg.setVisibility(View.VISIBLE);
				introMsg.setText(msg);
			}
			else introMsg.setVisibility(View.GONE);

			// Each preselected id is looked up on its own. Ids that aren't found are dropped and
			// so are not returned. Ids found but without a phone number stay selected even though
			// they aren't listed.
			List<String> contactIds = introIntent.getStringArrayListExtra("keySelectedContacts");
			if(contactIds != null && !contactIds.isEmpty())
			{
				for(String id : contactIds)
				{
					String[] selectionArgs2 = new String[]{id};
					Cursor recipientCur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
							ContactsContract.Contacts._ID + " = ?", selectionArgs2, null);
					if(recipientCur != null && recipientCur.moveToFirst())
					{
						String name = recipientCur.getString(recipientCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						selectedContacts.put(id, name);
					}
					if(recipientCur != null) recipientCur.close();
				}
			}
		}

		final ListView contacts = (ListView) findViewById(R.id.listContacts);
		contactsCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		// Lets the activity manage the cursor's lifecycle along with its own.
		startManagingCursor(contactsCursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.contact_row, contactsCursor, from, to);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				boolean processed = true;
				// Only the name column is handled here. Returning false for other columns leaves
				// them to the default binding.
				if(columnIndex == cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
				{
					CheckBox contactName = (CheckBox) view;

					ContactEntry entry = new ContactEntry();
					entry.contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					entry.displayName = cursor.getString(columnIndex);

					contactName.setTag(entry);
					contactName.setText(entry.displayName);
					// The check state and listener are set on every bind because list rows are
					// reused for other contacts.
					if(selectedContacts.keySet().contains(entry.contactId)) contactName.setChecked(true);
					else contactName.setChecked(false);
					contactName.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							CheckBox contactName = (CheckBox) view;
							ContactEntry entry = (ContactEntry) view.getTag();
							if(contactName.isChecked())
							{
								selectedContacts.put(entry.contactId, entry.displayName);
								unselectedContacts.remove(entry.contactId);
							}
							else
							{
								selectedContacts.remove(entry.contactId);
								unselectedContacts.add(entry.contactId);
							}
						}
					});
				}
				else processed = false;
				return processed;
			}
		});
		contacts.setAdapter(adapter);
	}

	@Override
	public void onBackPressed()
	{
		if(contactsCursor != null && !contactsCursor.isClosed()) contactsCursor.close();

		Intent result = new Intent();
		ArrayList<String> contactIds = new ArrayList<String>(selectedContacts.size());
		// HashMap key order, so the returned ids are unordered.
		for(String id : selectedContacts.keySet()) contactIds.add(id);
		result.putStringArrayListExtra("keySelectedContacts", contactIds);

		// The unselected list is added only when it is non-empty, so callers must handle the extra
		// being absent.
		if(unselectedContacts != null && !unselectedContacts.isEmpty())
		{
			result.putStringArrayListExtra("keyUnselectedContacts", (ArrayList<String>) unselectedContacts);
		}

		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
