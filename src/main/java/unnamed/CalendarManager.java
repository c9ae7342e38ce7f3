/*
 * Tracks the device's calendar accounts and the user's chosen calendar, and writes events into
 * that calendar through the Android calendar provider. The constructor registers itself as the
 * shared instance and loads accounts once, so getInstance returns null until one has been built.
 * The selection is kept as three preference strings and resolved to a provider row id on every
 * read. saveEvent depends on that lookup and returns without writing when it fails. Events without
 * an id are inserted and the new id is written back into the values; events with an id are
 * updated.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.norbetix.idid.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * CalendarManager controls access to and storage of synced calendar data.
 */
public class CalendarManager {

	private static final String TAG = CalendarManager.class.getSimpleName();
	
	private static CalendarManager instance = null;
	
	/**
	 * Built once in the constructor: each account with at least one named calendar, followed by
	 * the LOCAL default entry.
	 */
	protected List< CalendarAccount > calendarAccounts = null;
	
	/**
	 * Cached selection. When it is null, getSelectedCalendar rebuilds it from preferences.
	 */
	private CalendarSelection selectedCalendar = null;
	private Application application = null;
	
    public CalendarManager( Application application ) {
        super();
        instance = this;
        this.calendarAccounts = new ArrayList<CalendarAccount>();
        this.application = application;
        
        this.loadAccounts(true);
    }

    public static CalendarManager getInstance() {
        return instance;
    }
    
    public List<CalendarAccount> getAccounts() {
        return this.calendarAccounts;
    }    
    
    public synchronized void saveSelectedCalendar( CalendarSelection calendarSelection ){
    	long calendarId = this.findCalendarId(calendarSelection.accountType, calendarSelection.accountName, calendarSelection.calendarName);
    	
    	// Only the built-in default LOCAL calendar is created on demand. Any other selection whose
    	// calendar is missing is still stored, with id -1.
    	if ( (calendarId == -1) && 
    			(calendarSelection.accountType.equals( "LOCAL" )) && 
    			(calendarSelection.accountName.equals( application.getString(R.string.defaultCalendarName) )) && 
    			(calendarSelection.calendarName.equals( application.getString(R.string.defaultCalendarName) ))
    	){
    		calendarId = this.getOrCreateCalendar(calendarSelection.accountType, calendarSelection.accountName, calendarSelection.calendarName);
    		// If creation fails, the earlier selection and the stored preferences are left
    		// unchanged.
    		if (calendarId == -1){
    			return;
    		}
    	}    	
    	this.selectedCalendar = calendarSelection;
    	this.selectedCalendar.calendarId = calendarId;
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.application);
		SharedPreferences.Editor editPrefs = prefs.edit();
		
		editPrefs.putString("keyCalendarAccountType", this.selectedCalendar.accountType);
		editPrefs.putString("keyCalendarAccountName", this.selectedCalendar.accountName);
		editPrefs.putString("keyCalendarName", this.selectedCalendar.calendarName);
		
		editPrefs.commit();
    }
    
    public synchronized CalendarSelection getSelectedCalendar(){
    	if (this.selectedCalendar == null){
    		try {
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.application);
	    		
	    		String accountType = prefs.getString("keyCalendarAccountType", null);
	    		String accountName = prefs.getString("keyCalendarAccountName", null);
	    		String calendarName = prefs.getString("keyCalendarName", null);
	    		
	    		// A missing or empty preference means there is no selection, so null is returned
	    		// and nothing is cached.
	    		if ((accountName != null) && (accountType != null) && (calendarName != null)){
	    			if( (!accountName.isEmpty()) && (!accountType.isEmpty()) && (!calendarName.isEmpty()) ){
			    		this.selectedCalendar = new CalendarSelection();
			    		this.selectedCalendar.accountType = accountType;
			    		this.selectedCalendar.accountName = accountName;
			    		this.selectedCalendar.calendarName = calendarName;
	    			}else{
	    				return null;
	    			}
	    		}else{
	    			return null;
	    		}
    		}catch( Exception e ){
    		}
    	}
    	// The id is looked up on every call, so a calendar removed from the provider makes this
    	// return null while the cached selection stays.
    	long calendarId = this.findCalendarId(this.selectedCalendar.accountType, this.selectedCalendar.accountName, this.selectedCalendar.calendarName);
    	if (calendarId != -1){
    		this.selectedCalendar.calendarId = calendarId;
    		return this.selectedCalendar;
    	}else{
    		return null;
    	}
    }
    
    private void loadAccounts( boolean showLocal ){
    	AccountManager mgr = AccountManager.get(application);
    	AuthenticatorDescription[] adList = mgr.getAuthenticatorTypes();
    	
    	if (adList != null){
    		for (AuthenticatorDescription ad : adList){
    			// LOCAL authenticator accounts are skipped unless showLocal is set; the
    			// constructor always passes true.
    			if (   ( ! ad.type.equalsIgnoreCase("LOCAL") )    				
    				|| 
    				showLocal 
    			){  				    			
		    		Account[] accounts = mgr.getAccountsByType(ad.type);
		    		
		    		for (Account account : accounts){
		    			CalendarAccount calendar = new CalendarAccount( ad.type, account.name.toLowerCase() );
		    			
		    			if (calendar.loadCalendars(application)){
		    				this.calendarAccounts.add(calendar);
		    			}
		    		}
    			}
    		}
    	}
    	
    	if (showLocal){
    		// The default LOCAL entry is added whatever the provider holds, with id 0;
    		// saveSelectedCalendar resolves its real id.
    		CalendarAccount calendar = new CalendarAccount( "LOCAL", application.getString(R.string.defaultCalendarName) );
    		calendar.calendars.add(new CalendarInfo(application.getString(R.string.defaultCalendarName), false, 0));
    		this.calendarAccounts.add(calendar);
    	}
    }
    
    /**
     * Returns the id of an existing calendar matching all three values, or inserts one and parses
     * the id from the returned URI. A URI ending in /42 yields 42; a failed insert or a
     * non-numeric last segment leaves -1.
     */
    public long getOrCreateCalendar(String targetType, String targetAccount, String targetName){
    	long calendarId = this.findCalendarId(targetType, targetAccount, targetName);
    	
    	if (calendarId == -1){    	
	    	ContentValues values = new ContentValues();
			values.put(Calendars.ACCOUNT_TYPE, targetType);
			values.put(Calendars.ACCOUNT_NAME, targetAccount);
			values.put(Calendars.NAME, targetName);   	
			values.put(Calendars.CALENDAR_DISPLAY_NAME, targetName);   
			values.put(Calendars.SYNC_EVENTS, 1);  
			values.put(Calendars.VISIBLE, 1);         
			values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);         	          
			values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());        
			values.put(Calendars.CALENDAR_COLOR, 8365275);
			values.put(Calendars.OWNER_ACCOUNT, targetAccount);
			
			Uri.Builder builder = Calendars.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(Calendars.ACCOUNT_NAME, targetAccount);
			builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, targetType);
			// Account name and type go into the URI and the call is flagged as a sync adapter, as
			// the provider requires for creating calendars.
			builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
		
			Uri newUri = this.application.getContentResolver().insert(builder.build(), values);
			
			String idString = (newUri != null) ? newUri.getLastPathSegment() : null;
			if ((idString != null) && (!idString.isEmpty())){
				try {
					calendarId = Long.parseLong(idString);
				}catch( NumberFormatException e ){				
				}
			}
    	}	
		return calendarId;
    }
    
	public void insertEventAsync( final ContentValues values ){
		// Runs saveEvent off the calling thread, because provider calls can block. No result is
		// reported back.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return insertEvent(params);
			}

			protected Void insertEvent(Void... params) {
				saveEvent( values );			
				return null;
			}
		};
		asyncTask.execute();	
	}
    
	synchronized public void saveEvent( ContentValues values ){
		CalendarSelection calendarSelection = this.getSelectedCalendar();
		if (calendarSelection != null){
			values.put(Events.CALENDAR_ID, calendarSelection.calendarId);
		}else{
			return;
		}
		
		Long id = values.getAsLong(Events._ID);
		// On success, the parsed id is put into the values, so saving the same ContentValues again
		// updates the event rather than inserting a second one.
		if (id == null){
			Uri.Builder builder = Events.CONTENT_URI.buildUpon();
								
			Uri newUri = this.application.getContentResolver().insert(builder.build(), values);
			
			String idString = (newUri != null) ? newUri.getLastPathSegment() : null;
			try {
				values.put( Events._ID, Long.parseLong(idString) );
			}catch( Exception e ){
				Log.e( TAG, "Unable to insert calendar event." );
				e.printStackTrace();
			}
		}else{ 					
			// Updates the row whose _ID equals the given id; the returned row count is not
			// checked.
			this.application.getContentResolver().update(
					Events.CONTENT_URI, 
					values, 
					Events._ID + " = ?", 
					new String[] {Long.toString(id)}
			);			            
		}
	}
	
	public void saveEventFromModel( CalendarEvent2 route ){
		ContentValues values = new ContentValues();
		// The model's id decides whether saveEvent inserts or updates.
		if (route.getId() != null){
			values.put( Events._ID, route.getId() );
		}
		
		values.put( Events.DESCRIPTION, route.getDescription() );
		values.put( Events.EVENT_TIMEZONE, TimeZone.getDefault().getID() );
		values.put( Events.DTSTART, route.getStartTime() );
		values.put( Events.DTEND, route.getEndTime() );
		values.put( Events.EVENT_COLOR, route.getColor() );
		values.put( Events.TITLE, route.getTitle() );
		values.put( Events.EVENT_LOCATION, route.getLocationText() );
		
		this.saveEvent( values );	
	}    

	/**
	 * Returns the id of the last row matching account name, type and display name, or -1 when
	 * nothing matches or the query returns null.
	 */
	private long findCalendarId(String targetType, String targetAccount, String targetName){
    	long calendarId = -1;
    	
	    ContentResolver cr = application.getContentResolver();	   
		String[] projection = new String[] {   		  
		    Calendars._ID
		};     
	     // Run query
		String[] selectionArgs = new String[] { targetAccount, targetType, targetName };
	    Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI, 
	    		projection, 
	            "((" + Calendars.ACCOUNT_NAME + " = ?) AND ("
	          + Calendars.ACCOUNT_TYPE + " = ?) AND ("
	          + Calendars.CALENDAR_DISPLAY_NAME + " = ?))" 
	          , 
	          selectionArgs, 
	          null
	    );
	    if (cur != null) {
		    // Write results
		    while (cur.moveToNext()) {					    	
		        calendarId = cur.getLong( 0 );
		    }	        
	        // Close cursor
	        cur.close();      
	    }
		return calendarId;
    }
	
	/**
	 * Reads a one-time selection from a file in the external files directory, one line each for
	 * account type, account name and calendar name. It returns null when the directory or file is
	 * absent. If the file has fewer lines, the missing fields are null, because readLine returns
	 * null at end of file.
	 */
	public static CalendarSelection loadSelectedCalendarFromFile(Context context) {
		CalendarSelection selected = null;
		
		try {
			File filesDir = context.getExternalFilesDir(null);
			if (filesDir != null) {
				File jsonFile = new File( filesDir, "selected_calendar.config" );				
				if (jsonFile.exists()) {		
					selected = new CalendarSelection();
					
					BufferedReader reader = new BufferedReader(new FileReader(jsonFile));
					
					try {
						selected.accountType = reader.readLine();
						selected.accountName = reader.readLine();
						selected.calendarName = reader.readLine();
					} finally {
						reader.close();
					}
									
					// Deleted after reading, so the selection in the file is picked up only once.
					jsonFile.delete(); //delete the file
		   		}
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to open selected calendar file: selected_calendar.config");
		}
		
		return selected;
	}
}
