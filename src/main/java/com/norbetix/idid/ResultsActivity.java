package com.norbetix.idid;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import unnamed.CalendarColumn;
import unnamed.CalendarEvent2;

/**
 * Shows the events passed in the "eventValues" extra as a list, followed by one bold totals row.
 * Tapping an event opens it in the calendar app.
 */
public class ResultsActivity extends iDidBaseActivity 
{
	private static final String TAG = ResultsActivity.class.getSimpleName();
	
	// columns we store from the events table
	protected static final String[] cursorColumns = new String[] 
			{	
				CalendarColumn.TAG_ID.toString(), 
				CalendarColumn.TAG_EVENT_TITLE.toString(),
				CalendarColumn.TAG_EVENT_END_LOCATION.toString(),
				CalendarColumn.TAG_EVENT_START_TIME.toString(),
				CalendarColumn.TAG_EVENT_DURATION.toString(),
				CalendarColumn.TAG_EVENT_DISTANCE.toString(),
				CalendarColumn.TAG_EVENT_EXPENSE.toString()
			};
	
	// these cursor columns are mapped to these layout view ids
	protected static final String[] fromColumns = new String[]
			{
				CalendarColumn.TAG_ID.toString(),
				CalendarColumn.TAG_EVENT_TITLE.toString(),
				CalendarColumn.TAG_EVENT_END_LOCATION.toString(),
				CalendarColumn.TAG_EVENT_START_TIME.toString(),
				CalendarColumn.TAG_EVENT_DURATION.toString(),
				CalendarColumn.TAG_EVENT_DISTANCE.toString(),
				CalendarColumn.TAG_EVENT_EXPENSE.toString()
			};
	/**
	 * Must stay the same length and order as fromColumns, because entry i receives column i.
	 * onResume also fills rows by index 0 to 6 in cursorColumns order.
	 */
	protected static final int[] toViewIds = new int[]
			{
				R.id.textEventId,
				R.id.textEventTitle,
				R.id.textEventEndLocation,
				R.id.textEventStartTime,
				R.id.textEventDuration,
				R.id.textEventDistance,
				R.id.textEventExpense
			};
		
    private ListView resultsList = null;
    private MatrixCursor resultsCursor = null;
    
    // remember all the events we retrieve so we can access them later using their row id
    private HashMap<String, CalendarEvent2> eventsById = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results);
        
        // used to display the results from the event query
        resultsList = (ListView) findViewById(R.id.listResults);
        
        // initialize our index of event objects by their ids
        eventsById = new HashMap<String, CalendarEvent2>();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_idid, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
        // bind the parceled events to the view
    	resultsCursor = new MatrixCursor(cursorColumns);
    	// A fresh cursor and index are built on every resume from the same intent extras, so the
    	// rows and totals never pile up across resumes.
    	startManagingCursor(resultsCursor);
    	
    	// totals we will use for some statistics
    	int durationTotal = 0;
    	float distanceTotal = 0.0f;
    	float expenseTotal = 0.0f;
    	String expenseUnit = null;
    	
    	// re-initialize the event query result index
    	eventsById.clear();
    	
    	// read the values from the intent and create a cursor bound to a view from the query results
        List<ContentValues> parcelledValues = this.getIntent().getParcelableArrayListExtra("eventValues");
        // ReportActivity only starts this screen after attachEvents stored at least one entry
        // under "eventValues".
        for (ContentValues values : parcelledValues)
        {
			CalendarEvent2 event = new CalendarEvent2(values);
	        
			String[] columnValues = new String[cursorColumns.length];
	        columnValues[0] = event.getIdString();
	        columnValues[1] = event.getTitle();
	        columnValues[2] = event.getLocationText();
	        columnValues[3] = event.getFormattedDateTime();
	        columnValues[4] = event.getDurationString();
	        // Only events with a displayed duration add to the total. The summary below treats the
	        // sum as minutes, and intValue drops any fraction.
	        if (!columnValues[4].isEmpty())
	        	durationTotal += event.getDuration().intValue();
	        columnValues[5] = event.getDistanceString();
	        if (!columnValues[5].isEmpty())
	        	distanceTotal += event.getDistance();
	        // Expense may be null, unlike the other strings checked here. The label of the last
	        // event with an expense is used for the whole total.
	        columnValues[6] = event.getExpense();
	        if (columnValues[6] != null && !columnValues[6].isEmpty())
	        {
	        	expenseTotal += event.getExpenseAmount();
	        	expenseUnit = event.getExpenseLabel();
	        }
	        resultsCursor.addRow(columnValues);
	        
	        // Keyed by the id string shown in column 0. If an id repeats, the map keeps only the
	        // later event.
	        eventsById.put(columnValues[0], event);
        }

        //look up totals
        String[] summaryRowValues = new String[cursorColumns.length];
        // The summary row is always the last row. The binder and the click handler find it by
        // position, not by this id.
        summaryRowValues[0] = "1";
        summaryRowValues[1] = getString(R.string.labelEventsSummary);
        summaryRowValues[2] = "";
        summaryRowValues[3] = "";
        StringBuilder hoursText = new StringBuilder();
        // Totals over 60 minutes split into hours and minutes, so 135 gives "2h 15m". Exactly 60
        // stays "60 mins", 1 gives "1 min" and 0 gives "0 min".
        if (durationTotal > 60)
        {
        	int hours = durationTotal / 60;
        	hoursText.append(hours);
        	hoursText.append("h ");
        	hoursText.append(durationTotal - (hours * 60));
        	hoursText.append("m");
        }
        else
        {
        	hoursText.append(durationTotal);
        	if (durationTotal > 1)
        		hoursText.append(" mins");
        	else
        		hoursText.append(" min");
        }
        summaryRowValues[4] = hoursText.toString();
        // The word after the digits is literal text in the pattern: 12.5 shows as "12.5 miles" and
        // 0 as "0 miles".
        DecimalFormat distanceFormat = new DecimalFormat("#.## miles");
        summaryRowValues[5] = distanceFormat.format(distanceTotal);
        // A zero total leaves the cell blank. Otherwise the unit is put in front, so a label "$"
        // and 4.5 give "$4.5".
        if (expenseTotal > 0.0f)
        {
        	if (expenseUnit != null)
        		summaryRowValues[6] = expenseUnit.concat(new DecimalFormat("#.##").format(expenseTotal));
        	else
        		summaryRowValues[6] = new DecimalFormat("#.##").format(expenseTotal);
        }
        else
        	summaryRowValues[6] = "";
        
        resultsCursor.addRow(summaryRowValues);
        
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.results_row, resultsCursor, fromColumns, toViewIds);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				// The last row is the summary and is drawn bold. Both branches set the typeface
				// because list rows are recycled, and a reused bold row would otherwise stay bold.
				if (cursor.isLast())
				{
	    			TextView textView = (TextView)view;
	       	        textView.setText(cursor.getString(columnIndex));
	       	     	textView.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					TextView textView = (TextView)view;
		       	    textView.setText(cursor.getString(columnIndex));
		       	    textView.setTypeface(null, Typeface.NORMAL);
				}
				// Returning true tells the adapter that this binder has already set the view.
				return true;
			}
        });
        
        // bind the result rows to listview
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) 
			{
				// The last row is the summary and has no event behind it, so taps on it are
				// ignored.
				if (position != parent.getAdapter().getCount() - 1)
				{
                    Cursor selectedRowCursor = (Cursor) parent.getItemAtPosition(position);
    				String eventId = selectedRowCursor.getString(selectedRowCursor.getColumnIndex(CalendarColumn.TAG_ID.toString()));
    				
    				if (eventId != null && !eventId.isEmpty())
    				{
    					// Only events indexed in onResume can be opened, so an unknown id does
    					// nothing.
    					CalendarEvent2 selectedEvent = eventsById.get(eventId);
    					if (selectedEvent != null)
    					{
	                		// the calendar event content URI is based on the ID
	                		// use the ContentUris convenience method to append it to the events URI
	                		// a URI is more or less a big string that points to specific data
	    					Uri selectedEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, selectedEvent.getId());
	                		// start the calendar activity with our uri that points at this particular data
	                		Intent calendarIntent = new Intent(Intent.ACTION_VIEW).setData(selectedEventUri);
	                		// show this particular event
	                		calendarIntent.putExtra("beginTime", selectedEvent.getStartTime());
	                		// beginTime and endTime are the extras the calendar reads for the
	                		// instance times, matching CalendarContract.EXTRA_EVENT_BEGIN_TIME and
	                		// EXTRA_EVENT_END_TIME.
	                		calendarIntent.putExtra("endTime", selectedEvent.getEndTime());
	                		// start the calendar
	                		startActivity(calendarIntent);
    					}
    				}
				}
			}
        });
    }
}
