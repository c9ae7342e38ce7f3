package com.norbetix.idid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CalendarAccount;
import unnamed.CalendarInfo;
import unnamed.CalendarManager;
import unnamed.CalendarSelection;

/**
 * Activity for choosing which calendar the user wants to use.
 */
public class SelectCalendarActivity extends Activity 
{
	private static final String TAG = SelectCalendarActivity.class.getSimpleName();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_calendar);
        
        populateCalendars();
    }
	
	/**
	 * Fill the radio buttons with entries for each of the user's calendars.
	 */
	@SuppressLint("UseSparseArrays")
	private void populateCalendars()
	{
		// get a convenience reference to the linear layout holding all the radio buttons
		final LinearLayout calendarLayout = (LinearLayout) findViewById(R.id.layoutCalendarList);
		
		// remember the previously chosen calendar so we can display it checked
		final CalendarSelection previousCalendar = CalendarManager.getInstance().getSelectedCalendar();
		
		// remember all the radio groups so that we can disable all others when the user checks one
		final List<RadioGroup> groups = new ArrayList<RadioGroup>();
		
		// remember all of the radio buttons so we can check them when the user presses the finished button
	    final Map<Integer,RadioButton> buttonsById = new HashMap<Integer,RadioButton>();
	    
	    // each accountName/calendar needs a unique ID so we can put entries in the buttons array efficiently
	    int id = Integer.MAX_VALUE;

	    // used to hold a radio button for each calendar
	    RadioButton radioButton = null;
	    boolean previousCalendarMatched = false;
	    // Button ids count down from Integer.MAX_VALUE, one per calendar across all accounts. Each
	    // id is unique on this screen and serves as the key in buttonsById.
	    for (CalendarAccount account : CalendarManager.getInstance().getAccounts())
	    {
		    // add title of account
	    	View accountView = View.inflate(this, R.layout.selectable_calendar, null);
	    	TextView titleTextView = (TextView)accountView.findViewById(R.id.textViewAccountName);
			titleTextView.setText(account.accountName);
			// The account type is kept in the title's tag, and the title view in the group's tag.
			// The Done handler reads both back from the checked button's group.
			titleTextView.setTag(account.accountType);
			
			RadioGroup calendarGroup = (RadioGroup)accountView.findViewById(R.id.radioGroupSelectableCalendars);
			calendarGroup.setTag(titleTextView);
			groups.add(calendarGroup);
			
		    // add a list of calendars that can be selected under the account title
		    for (CalendarInfo calendar : account.calendars)
		    {
		    	// use the default radio button layout to hold the calendar name
		    	radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_row, null);
		    	radioButton.setText(calendar.name);
		    	// give each row a unique ID so it can be found again when the user is done
		    	radioButton.setId(id--);
		    	// select the calendar if it matches the user's previous choice
				if (previousCalendar != null)
				{
					// A saved choice matches only when calendar name, account name and account
					// type all agree.
					if (previousCalendar.calendarName.equals(calendar.name) && previousCalendar.accountName.equals(account.accountName) && previousCalendar.accountType.equals(account.accountType))
					{
						// Checking the button before addView lets its RadioGroup record it as the
						// group's checked id.
						radioButton.setChecked(true);
						previousCalendarMatched = true;
					}
				}
				// if we have no previous selection and if no previously matched
				if (previousCalendar == null && !previousCalendarMatched)
				{
					// default to the first calendar whose name contains "gmail"
					if (radioButton.getText().toString().contains("gmail"))
					{
						// With no saved choice, the first calendar whose name contains lowercase
						// "gmail" is preselected, and the flag stops later matches from also being
						// checked. If no name matches, nothing is checked.
						radioButton.setChecked(true);
						previousCalendarMatched = true;
					}
				}
		    	// when the user chooses a calendar, only allow the choice for the current group
				radioButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// get the group holding the clicked radio button
						RadioGroup selectedGroup = (RadioGroup) ((RadioButton) view).getParent();
		
						// loop through all the other groups and uncheck them
						for (RadioGroup group : groups)
						{
							// Each account has its own RadioGroup, which only limits the choice
							// within that account. Clearing the other groups keeps a single choice
							// across all accounts.
							if (!group.equals(selectedGroup))
								group.clearCheck();
						}
					}
				});
		    	// add the calendar name to the account group
		    	calendarGroup.addView(radioButton);
		    	// enter the radio button into the system by its id
		    	buttonsById.put(radioButton.getId(), radioButton);
		    }
		    
		    // add the filled account/calendar group to the linear layout
		    calendarLayout.addView(accountView);
	    }
	    
	    // clicking the done button saves the user's choice and closes this activity
	    Button doneButton = (Button) findViewById(R.id.buttonDone);
	    doneButton.setOnClickListener(new Button.OnClickListener() 
	    {
		    public void onClick(View v) 
		    {
		    	// save the name of the selected calendar
		    	for (RadioGroup group : groups)
		    	{
		    		// skip if nothing checked
		    		if (group.getCheckedRadioButtonId() == -1)
		    			continue;
		    		
		    		// get the radio button that the user selected using its ID
		    		RadioButton checked = buttonsById.get(group.getCheckedRadioButtonId());
		    		// The first group with a checked button wins, and the loop stops there.
		    		if (checked != null && checked.isChecked())
		    		{
		    			CalendarSelection selectedCalendar = new CalendarSelection();
		    			
		    			// The parent is the account's RadioGroup because buttons are added to it
		    			// directly.
		    			selectedCalendar.accountType = (String) ((TextView) ((RadioGroup) checked.getParent()).getTag()).getTag();
		    			selectedCalendar.accountName = ((TextView) ((RadioGroup) checked.getParent()).getTag()).getText().toString();
		    			selectedCalendar.calendarName = checked.getText().toString();
		    			CalendarManager.getInstance().saveSelectedCalendar(selectedCalendar);
		    			
		    			// we have stored the selection, so stop looking through the radio buttons
		    			break;
		    		}
		    	}
		    	// RESULT_OK is returned even when no calendar was checked and nothing was saved.
		    	setResult(RESULT_OK);
		    	finish();
		    }
	    });		
	}
	
}
