/*
 * Collects the calendars the device calendar provider holds for one account, named by type and
 * name. loadCalendars queries the provider for that account and appends a CalendarInfo for each
 * calendar with a non-empty display name. It returns whether anything was added, so the caller can
 * drop accounts without calendars.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.List;

public class CalendarAccount {
	private static final String TAG = CalendarAccount.class.getSimpleName();
	public String accountType = null;
	public String accountName = null;
	/**
	 * Filled only by loadCalendars, which appends, so entries accumulate over repeated calls.
	 */
	public List<CalendarInfo> calendars = null;
	
	CalendarAccount( String accountType, String accountName ) {
		super();
		this.accountType = accountType;
		this.accountName = accountName;
		this.calendars = new ArrayList<CalendarInfo>();
	}
	
	protected boolean loadCalendars( Context context ){	
		boolean added = false;
		
		String[] projection = new String[] {   		  
		    Calendars._ID,                           // 0
		    Calendars.CALENDAR_DISPLAY_NAME,         // 1
		    Calendars.SYNC_EVENTS                    // 2
		};
		
		ContentResolver cr = context.getContentResolver();

	     // Run query
		String[] selectionArgs = new String[] { this.accountName, this.accountType };
	    // The selection args are bound in order, name then type, to match the two placeholders.
	    Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI, 
	    		projection, 
	            "((" + Calendars.ACCOUNT_NAME + " = ?) AND ("
	          + Calendars.ACCOUNT_TYPE + " = ?))" 
	          , 
	          selectionArgs, 
	          null
	    );
	    if (cur != null) {
		    // Write results
		    while (cur.moveToNext()) {		    					    	
		        String calendarName = cur.getString(1);
		        
		        if ((calendarName != null) && !calendarName.isEmpty()) {			        					        	
			        // The sync flag is stored as an integer; only the value 1 counts as syncing.
			        boolean syncEvents = (cur.getLong(2) == 1);
			        
			        this.calendars.add(new CalendarInfo( calendarName, syncEvents, cur.getLong(0) ));
			        added = true;
		        }		                        		        
		    }	
	        
	        // Close cursor
	        cur.close();      
	    }
	    
	    // False when the cursor is null or no row had a display name.
	    return added;
	}	
}
