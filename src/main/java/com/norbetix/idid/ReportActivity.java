package com.norbetix.idid;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.CalendarEvent2;
import unnamed.CalendarEvents;
import unnamed.EmailNotifier;
import unnamed.EventFilter;
import unnamed.GoogleAuthManager;
import unnamed.IdidHelper;

/**
 * Activity for querying events before showing them on the results view
 */
public class ReportActivity extends iDidBaseActivity {
	
	private static final String TAG = ReportActivity.class.getSimpleName();
	
    /**
     * Both bounds are whole local days: startDate at 00:00:00.000 and endDate at 23:59:59.999, so
     * equal dates cover that full day.
     */
    Calendar startDate = null;
    Calendar endDate = null;
    
    CheckBox callsCheckBox = null;
    CheckBox drivesCheckBox = null;
    CheckBox flightsCheckBox = null;
    CheckBox placesCheckBox = null;
    CheckBox sleepCheckBox = null;
    EditText searchEditText = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);
        
        initViews();
    }
    
    /**
     * Set up click listeners on the view components for this activity
     */
    private void initViews()
    {
    	// set up default start date to today
    	Calendar now = Calendar.getInstance();
    	final int year = now.get(Calendar.YEAR);
        final int month = now.get(Calendar.MONTH);
        final int day = now.get(Calendar.DAY_OF_MONTH);
        startDate = Calendar.getInstance();
        // clear() zeroes every field first; set(y, m, d, h, m, s) leaves MILLISECOND alone, so
        // without it the start would carry the current milliseconds.
        startDate.clear();
        startDate.set(year, month, day, 0, 0, 0);
        
        // set up default end date to today
        endDate = Calendar.getInstance();
        endDate.clear();
        endDate.set(year, month, day, 23, 59, 59);
        // Milliseconds are set separately so the last day is included up to 23:59:59.999.
        endDate.set(Calendar.MILLISECOND, 999);
        
        // display the start date button
        final Button startDateButton = (Button) findViewById(R.id.buttonStartDate);
        // Calendar months are zero-based, hence the +1. The year shows without century or padding,
        // so 7 March 2015 reads "3/7/15" and 2005 reads "5".
        startDateButton.setText(
        		(startDate.get(Calendar.MONTH) + 1) + "/" + 
        		startDate.get(Calendar.DAY_OF_MONTH) + "/" + 
        		(startDate.get(Calendar.YEAR) - 2000)
        		);
        
        // clicking the start date button shows a date picker
        startDateButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// The picker always opens on the day the activity was created, not on the last
            	// chosen start date.
            	DatePickerDialog picker = new DatePickerDialog
            	(
        			ReportActivity.this,
        			new DatePickerDialog.OnDateSetListener() 
        			{
        				@Override
        				public void onDateSet(DatePicker view, int year, int monthOfYear,	int dayOfMonth) {
        		            startDateButton.setText(
        		            		(1 + monthOfYear) + "/" + 
        		            		dayOfMonth + "/" + 
        		            		(year - 2000));
        		            
        		            // Cleared again so no hour or millisecond from the previous choice
        		            // survives and the start stays at midnight.
        		            startDate.clear();
        		            startDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        				}
        			},
            		year, month, day);
            	
            	// only allow past and current dates to be selected
            	picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            	
    			picker.show();
            }
        });
        
        // display the end date button
        final Button endDateButton = (Button) findViewById(R.id.buttonEndDate);
        endDateButton.setText(
        		(endDate.get(Calendar.MONTH) + 1) + "/" + 
        		endDate.get(Calendar.DAY_OF_MONTH) + "/" + 
        		(endDate.get(Calendar.YEAR) - 2000)
        		);
        
        // clicking the end date button shows a date picker
        endDateButton.setOnClickListener(new Button.OnClickListener() {
        	
            public void onClick(View v) {
            	// Like the start picker, this one opens on the day the activity was created.
            	DatePickerDialog picker = new DatePickerDialog
            	(
            		ReportActivity.this, 
            		new DatePickerDialog.OnDateSetListener() 
            		{
            			@Override
            			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
            				endDateButton.setText(
                            		(1 + monthOfYear) + "/" + 
                            		dayOfMonth + "/" + 
                            		(year - 2000));
            				
            				// Clearing and then setting 23:59:59 plus 999 ms keeps the chosen day
            				// inclusive for the query.
            				endDate.clear();
            				endDate.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
            				endDate.set(Calendar.MILLISECOND, 999);
            			}
            		},
            		year, month, day);
            	
            	picker.show();
            }
        });
        
        // capture references to component views
        callsCheckBox = (CheckBox) findViewById(R.id.checkBoxCalls);
        drivesCheckBox = (CheckBox) findViewById(R.id.checkBoxDrives);
        flightsCheckBox = (CheckBox) findViewById(R.id.checkBoxFlights);
        placesCheckBox = (CheckBox) findViewById(R.id.checkBoxPlaces);
        sleepCheckBox = (CheckBox) findViewById(R.id.checkBoxSleep);
        searchEditText = (EditText) findViewById(R.id.editTextSearch);
        
        // clicking this button emails the matching events to the user's account
        Button emailButton = (Button) findViewById(R.id.buttonEmailReport);
        emailButton.setOnClickListener(new Button.OnClickListener() {
            // Spans use the stored bounds, so N calendar days measure N days minus 1 ms, and up to
            // 720 calendar days pass. The limit is computed in long because 720 days is
            // 62,208,000,000 ms, far outside int range.
            public void onClick(View v) {
            	
            	// check if the user has selected too large a date range (more than 720 days)
            	if (endDate.getTimeInMillis() - startDate.getTimeInMillis() > 720L * 24L * 60L * 60L * 1000L)
            	{
            		AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivity.this);
        			AlertDialog alert = builder.setMessage(getString(R.string.textEmailReportDateLimits))
        			.setPositiveButton(R.string.actionOkay, new DialogInterface.OnClickListener()
        			{
        			   public void onClick(DialogInterface dialog, int which) 
        			   {
        					dialog.dismiss();
        			   }
        			})
        			.create();
        			alert.show();
            	}
            	// only users signed in with Google can have reports emailed
            	else if (GoogleAuthManager.getInstance().getEmail() == null)
        		{
        			// A null email is treated as not signed in with Google, and no report is
        			// queried.
        			AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivity.this);
        			AlertDialog alert = builder
        			.setIcon(R.drawable.btn_google_signin_light_normal_hdpi)
        			.setTitle(getString(R.string.titleGoogleSignIn))
					.setMessage(getString(R.string.textAllowNightlyReports))
        			.setNeutralButton(R.string.actionOkay, new DialogInterface.OnClickListener() 
					{
	        			public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
	        				IdidHelper.openAutomation(ReportActivity.this);
	        			}
					}).show();
        		}
        		else
        		{
	            	// querying the database could take a long time, so do it in the background
	            	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
	            	{
	            		boolean failed = false;
	            		
	            		protected Void doInBackground(Void... params)
	            		{
	            			return sendReport(params);
	            		}
	            		
	            		protected Void sendReport(Void... params)
	            		{
	        				// Every exception from the query, HTML building or sending is printed
	        				// and recorded. onPostExecute runs whether or not a message was sent.
	        				try
	            			{	// query the database for events matching the activity settings and email them to the user
	            				Cursor cursor = CalendarEvents.queryCursor(startDate, endDate, buildFilter(), true);
	            				String emailBody = null;
	            				// A null cursor or a null body means no email is sent.
	            				if (cursor != null)
	            				{
	            					emailBody = IdidHelper.buildEventsHtmlFromCursor(ReportActivity.this, cursor);
	            					cursor.close();
	            				}
	            				if (emailBody != null)
	            				{
	            					String startNameString = IdidHelper.formatDate(startDate);
	            		            String toString = getString(R.string.textTo);
	            		            String endNameString = IdidHelper.formatDate(endDate);
	            					// The subject text is the start date, textTo and the end date
	            					// joined with no added spaces, so textTo must carry its own.
	            					EmailNotifier.getInstance().send(IdidHelper.buildEventsEmailSubject(ReportActivity.this, startNameString + toString + endNameString), emailBody);
	            				}
	            			}
	            			catch (Exception e) {
	            				e.printStackTrace();
	            				failed = true;
	            			}
	            			return null;
	            		}
	            		
	            		protected void onPostExecute(Void unused) 
	            		{
	        				super.onPostExecute(unused);
	        				if (failed)
	        					return;
	        				
	        				// The address is appended directly to textReportEmailed, so any
	        				// separator has to be part of that string.
	        				String toastString = getString(R.string.textReportEmailed);
	    					String emailString = GoogleAuthManager.getInstance().getEmail();
	        				Toast.makeText(ReportActivity.this, toastString + emailString, Toast.LENGTH_SHORT).show();
	            		}
	            	};
	            		
	                // start sending the events for emailing
	                task.execute();
        		}
            }
        });
        
        // clicking this button queries the event table and shows the matching events in a list
        Button showButton = (Button) findViewById(R.id.buttonShowReport);
        showButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	
            	// only allow a limited time period (120 days) to be shown
            	if (endDate.getTimeInMillis() - startDate.getTimeInMillis() > 120L * 24L * 60L * 60L * 1000L)
            	{
            		AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivity.this);
        			AlertDialog alert = builder.setMessage(getString(R.string.textShowReportDateLimits))
        			.setPositiveButton(R.string.actionOkay, new DialogInterface.OnClickListener()
        			{
        			   public void onClick(DialogInterface dialog, int which) 
        			   {
        					dialog.dismiss();
        			   }
        			})
        			.create();
        			alert.show();
            	}
            	else
            	{
	            	// querying the database could take a long time, so do it in the background
	            	AsyncTask<Void, Void, List<CalendarEvent2>> task = new AsyncTask<Void, Void, List<CalendarEvent2>>()
	            	{
	            		protected List<CalendarEvent2> doInBackground(Void... params)
	            		{
	            			return queryEvents(params);
	            		}
	            		
	            		// This is the same query as the map button, except the last argument is
	            		// true here and false there.
	            		protected List<CalendarEvent2> queryEvents(Void... params)
	            		{
	            			// query the database for events matching the activity settings
	            			return CalendarEvents.getEvents(startDate, endDate, buildFilter(), true);
	            		}
	            		
	            		protected void onPostExecute(List<CalendarEvent2> matchingEvents) 
	            		{
	            			showResults(matchingEvents);
	            		}
	
	            		protected void showResults(List<CalendarEvent2> matchingEvents)
	            		{
	            			// open the results activity
			                Intent resultsIntent = new Intent(ReportActivity.this, ResultsActivity.class);
			                // attachEvents returns false for a null or empty list, and then the
			                // toast is shown instead of the results screen.
			                if (attachEvents(resultsIntent, matchingEvents))
			                	startActivity(resultsIntent);
			                else
			                	Toast.makeText(ReportActivity.this, getString(R.string.toastNoResults), Toast.LENGTH_LONG).show();
	            		}
	            	}; // end of AsyncTask
	            		
	                // start querying the events
	                task.execute();
            	}
            }
        }); // end of showButton's onClickListener
        
        // add click listener to "show on map" button
        Button mapButton = (Button) findViewById(R.id.buttonShowOnMap);
        mapButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	
            	// querying the database could take a long time, so do it in the background
            	AsyncTask<Void, Void, List<CalendarEvent2>> task = new AsyncTask<Void, Void, List<CalendarEvent2>>()
            	{
            		protected List<CalendarEvent2> doInBackground(Void... params)
            		{
            			return queryEventsForMap(params);
            		}
            		
            		protected List<CalendarEvent2> queryEventsForMap(Void... params)
            		{
            			// query the database for events matching the activity settings
            			return CalendarEvents.getEvents(startDate, endDate, buildFilter(), false);
            		}
            		
            		protected void onPostExecute(List<CalendarEvent2> matchingEvents) 
            		{
            			showResultsOnMap(matchingEvents);
            		}

            		protected void showResultsOnMap(List<CalendarEvent2> matchingEvents)
            		{
            			// open the map activity
		                Intent mapIntent = new Intent(ReportActivity.this, MapActivity.class);
		                mapIntent.setAction("1.com.norbetix.idid.action.plot.results");
		                if (attachEvents(mapIntent, matchingEvents))
		                	startActivity(mapIntent);
		                else
		                	Toast.makeText(ReportActivity.this, getString(R.string.toastNoResults), Toast.LENGTH_LONG).show();
            		}
            	}; // end of AsyncTask
            		
                // start querying the events
                task.execute();
            }
        }); // end of mapButton's onClickListener
        
    }
    
    /**
     * Turn the checkboxes the user has chosen into an event attribute query filter
     * @return parameters for querying the user's events
     */
    protected EventFilter buildFilter()
    {
    	// Unchecked boxes leave EventFilter's own defaults. searchText is only set for non-empty
    	// input, so a blank field leaves it at its default.
    	EventFilter filter = new EventFilter();
		if (callsCheckBox.isChecked())
			filter.hasCall = true;
		if (drivesCheckBox.isChecked())
			filter.hasDriving = true;
		if (flightsCheckBox.isChecked())
			filter.hasFlying = true;
		if (placesCheckBox.isChecked())
			filter.hasHover = true;
		if (sleepCheckBox.isChecked())
			filter.hasSleep = true;
		
		// search string
		if (searchEditText.getText().length() > 0)
			filter.searchText = searchEditText.getText().toString();
		return filter;
    }
    
    /**
     * Given an Intent and list of CalendarEvents from the database, add the content values to the Intent as a parcelable part of the intent.
     * @param eventIntent the intent to attach the events to
     * @param events the events to attach
     * @return true if any events were attached
     */
    protected static boolean attachEvents(Intent eventIntent, List<CalendarEvent2> events)
    {
    	// The extras key "eventValues" must match the key ResultsActivity reads. Events are copied
    	// in list order through getValues(), and ContentValues is Parcelable, so the list can
    	// travel in the Intent.
    	boolean found = false;
		if (events != null && events.size() > 0)
		{
			// build a list whose elements can be stored as a parcelable
			ArrayList<ContentValues> parcel = new ArrayList<ContentValues>(events.size());
			for (CalendarEvent2 event2 : events)
				parcel.add(event2.getValues());

			eventIntent.putParcelableArrayListExtra("eventValues", parcel);
			found = true;
		}
		return found;
    }
}
