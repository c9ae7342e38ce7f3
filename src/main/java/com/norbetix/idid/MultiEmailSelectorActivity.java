/*
 * Shows contacts that have an email address as a list with one checkbox per row, and returns the
 * addresses the user ticked. The caller's intent supplies an optional intro text, a list of
 * addresses already chosen and a single-choice flag. The result carries the updated list under the
 * same key it arrived with. The search and clear buttons rewrite the selection fields and restart
 * loader 0, whose creation callback reads those fields, so the query follows the last button
 * pressed. The checkbox binder reads and edits the shared selectedEmails list. The done button,
 * the back key and a tick in single-choice mode all return RESULT_OK with that list.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;


public class MultiEmailSelectorActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = MultiEmailSelectorActivity.class.getSimpleName();

    private ListView emailList = null;
    private SimpleCursorAdapter adapter = null;
    private boolean selectOne = false;
    /**
     * Addresses ticked so far, seeded from the intent; finishWithSelection casts it to ArrayList
     * for the result extra, so it has to stay one.
     */
    private Collection<String> selectedEmails = new ArrayList<String>();

    /**
     * Columns loaded for each row, mapped in order onto viewIds: the _ID column lands on the
     * checkbox, which the binder fills itself, and name and address go to the two text views.
     */
    final String[] projection = new String[] {
        ContactsContract.CommonDataKinds.Email._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Email.DATA1
    };
    int[] viewIds = new int[] { 
        R.id.checkBoxEmail,
        R.id.textName,
        R.id.textEmail
    };
    /**
     * Base filter that skips rows whose email column is empty; the search and clear handlers reset
     * to this same text.
     */
    private String selection = "data1 NOT LIKE ''";
    /**
     * Values for the ? placeholders in selection; null while the base filter, which has none, is
     * in use.
     */
    private String[] selectionArgs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_list);

        Button buttonSearch = (Button)findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editTextSearch = (EditText)findViewById(R.id.editTextSearch);
                // Empty search text falls back to the unfiltered query rather than matching with a
                // bare pattern.
                if (!editTextSearch.getText().toString().isEmpty())
                {
                    // build the full query
                    StringBuilder selectionBuilder = new StringBuilder();
                    // Produces (data1 NOT LIKE '') AND (display_name LIKE ?), keeping the
                    // empty-address filter while narrowing by name.
                    selectionBuilder.append("(").append("data1 NOT LIKE ''").append(") AND (").append("display_name").append(" LIKE ?)");
                    // Wrapping in % makes a substring match: typing ann gives %ann%, which matches
                    // any name containing ann, and SQLite's LIKE ignores case for ASCII letters.
                    String selectionArg = "%" + editTextSearch.getText().toString() + "%";

                    // set the query parameters
                    MultiEmailSelectorActivity.this.selection = selectionBuilder.toString();
                    // Both fields must be set before the restart, because onCreateLoader reads
                    // them when the restarted loader builds its query.
                    MultiEmailSelectorActivity.this.selectionArgs = new String[] { selectionArg };

                    // re-query to apply the new query parameters
                    getLoaderManager().restartLoader(0, null, MultiEmailSelectorActivity.this);
                }
                else
                {
                    // no search text: list every contact that has an email address
                    MultiEmailSelectorActivity.this.selection = "data1 NOT LIKE ''";
                    MultiEmailSelectorActivity.this.selectionArgs = null;
                    getLoaderManager().restartLoader(0, null, MultiEmailSelectorActivity.this);
                }
            }
        });

        Button buttonClear = (Button)findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editTextSearch = (EditText)findViewById(R.id.editTextSearch);
                editTextSearch.setText("");
                // Same reset as an empty search, plus blanking the search field.
                MultiEmailSelectorActivity.this.selection = "data1 NOT LIKE ''";
                MultiEmailSelectorActivity.this.selectionArgs = null;
                getLoaderManager().restartLoader(0, null, MultiEmailSelectorActivity.this);
            }
        });

        TextView textSelectorIntro = (TextView)findViewById(R.id.textSelectorIntro);
        Intent intent = getIntent();
        String textSelectorIntroValue = intent.getStringExtra("keySelectorIntro");
        // The intro view is shown only for a non-empty text; otherwise it is removed from the
        // layout.
        if (textSelectorIntroValue != null && !textSelectorIntroValue.isEmpty())
        {
            textSelectorIntro.setVisibility(View.VISIBLE);
            textSelectorIntro.setText(textSelectorIntroValue);
        }
        else
        {
            textSelectorIntro.setVisibility(View.GONE);
        }

        // Preselected addresses are copied as given, without lowercasing, which is why the binder
        // checks both forms when matching.
        Collection<String> multiEmails = intent.getStringArrayListExtra("keySelectedEmails");
        if (multiEmails != null && !multiEmails.isEmpty())
        {
            this.selectedEmails.addAll(multiEmails);
        }

        // When true, ticking one box replaces the whole selection and closes the screen at once.
        this.selectOne = intent.getBooleanExtra("keySelectOne", false);

        emailList = (ListView)findViewById(R.id.listEmails);

        // Starts with no cursor; rows appear once the loader delivers one to onLoadFinished.
        this.adapter = new SimpleCursorAdapter(this, R.layout.email_row, null, this.projection, this.viewIds, 0);
        this.adapter.setViewBinder(new CheckBoxBinder());
        this.emailList.setAdapter(this.adapter);
        // initLoader reuses loader 0 if it already exists, for example after a configuration
        // change; otherwise it calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

        Button buttonDone = (Button)findViewById(R.id.buttonDone);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithSelection();
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows whose display name has no @ sort first, then by name, then by address ignoring
        // case, so a contact named only by its address comes after the named ones.
        CursorLoader cursorLoader = new CursorLoader(this, ContactsContract.CommonDataKinds.Email.CONTENT_URI, this.projection, this.selection, this.selectionArgs, "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, display_name, data1 COLLATE NOCASE");
        return cursorLoader;
    }

    public void swapCursor(Loader<Cursor> loader, Cursor cursor)
    {
        // changeCursor closes the previous cursor, so each new load replaces and releases the old
        // result.
        this.adapter.changeCursor(cursor);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is about to close, so the list stops reading from it.
        this.adapter.changeCursor(null);
    }

    @Override
    public void onBackPressed()
    {
        // Back returns the current selection as RESULT_OK instead of cancelling.
        finishWithSelection();
    }

    private void finishWithSelection()
    {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("keySelectedEmails", (ArrayList<String>)this.selectedEmails);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Binds each row's checkbox to the selection; list rows are recycled, so the checked state,
     * tag and click listener are all reset on every bind.
     */
    class CheckBoxBinder implements SimpleCursorAdapter.ViewBinder
    {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean handled = true;

            if (view.getId() == R.id.checkBoxEmail)
            {
                final CheckBox checkBox = (CheckBox)view;

                // Reads the address column by name rather than through columnIndex, because the
                // column bound to the checkbox is _ID.
                String emailAddress = cursor.getString(cursor.getColumnIndex("data1"));
                checkBox.setTag(emailAddress.toLowerCase().trim());
                // Both normalised and raw forms are checked, so addresses preselected by the
                // caller in their original case still show as ticked.
                if (MultiEmailSelectorActivity.this.selectedEmails.contains((String)checkBox.getTag())
                        || MultiEmailSelectorActivity.this.selectedEmails.contains(emailAddress))
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // isChecked already reflects the new state when the click listener runs.
                        if (checkBox.isChecked())
                        {
                            // In single-choice mode the newly ticked address replaces any earlier
                            // ones and the result is returned immediately.
                            if (MultiEmailSelectorActivity.this.selectOne == true)
                            {
                                MultiEmailSelectorActivity.this.selectedEmails.clear();
                                MultiEmailSelectorActivity.this.selectedEmails.add((String)checkBox.getTag());
                                finishWithSelection();
                            }
                            else
                            {
                                MultiEmailSelectorActivity.this.selectedEmails.add((String)checkBox.getTag());
                            }
                        }
                        else
                        {
                            // ArrayList.remove drops only the first matching entry.
                            MultiEmailSelectorActivity.this.selectedEmails.remove((String)checkBox.getTag());   // remove email address
                        }
                    }
                });
            }
            else
            {
                // Returning false lets the adapter bind the name and address text itself.
                handled = false;
            }

            return handled;
        }
    }
}
