package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.CalendarManager;
import unnamed.EventMarker;
import unnamed.TaskManager;

/**
 * Detects phone calls and reports them
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CallReporter extends BroadcastReceiver {
	// The singleton instance of this class
	private static CallReporter instance = null;
	
	// The log tag 
	private static final String TAG = CallReporter.class.getSimpleName();
	
	// The service where this class is living under 
	private iDidService service = null;
	
	// Current call details
	CallRecord currentCall = null;
	
	// The telephony manager
	TelephonyManager telephonyManager = null;
	CallStateListener callStateListener = null;
	
	/**
	 * Constructor
	 * 
	 * @param owner The service where this class is living under
	 */
	protected CallReporter(iDidService owner)
	{
		// Keep the singleton
		instance = this;
		
		// Keep the service
		service = owner;
		
		// Register for updates
		register();
	}
	
	/**
	 * Holds the info for the call
	 */
	class CallRecord
	{
		// The phone number of the call
		String phoneNumber;
		
		// Start time
		long startTime;
		
		// End time
		long endTime;
		
		// Most recent call state
		String state;
		
		// Call direction: outbound or incoming
		String direction;
	}
	
	/**
	 * A listener of phone status
	 */
	class CallStateListener extends PhoneStateListener
	{
		/**
		 * Outgoing calls are opened in onReceive and incoming calls on RINGING. OFFHOOK moves the
		 * start time to the moment of connection, and IDLE closes and reports whatever record is
		 * open.
		 */
		@Override
		public void onCallStateChanged(int state, String phoneNumber) 
		{
			super.onCallStateChanged(state, phoneNumber);
			
			switch(state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// IDLE with no open record does nothing. Clearing the record after reporting keeps
				// a later IDLE from reporting the same call twice.
				if (currentCall != null) {
					// Mark the time of the call
					currentCall.endTime = System.currentTimeMillis(); 
					
					// Report the call
					reportCall(currentCall);
					
					// Make the current call null
					currentCall = null;
				}
				break;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// OFFHOOK without an open record is ignored, so a connection seen with no prior
				// ring or outgoing broadcast is not tracked. For a tracked call, the duration is
				// measured from here rather than from dialing or ringing.
				if (currentCall != null) {
					// A call has been established
					// Two possibilities, either an outgoing call that is getting through 
					// or call waiting has been fired
					currentCall.state = "0.established";
					
					// Mark the time of the call
					currentCall.startTime = System.currentTimeMillis(); 
				}
				break;
				
			case TelephonyManager.CALL_STATE_RINGING:
				// Only the first ring opens a record. A ring while a record is open, such as call
				// waiting, leaves the existing record untouched.
				if (currentCall == null) {
					currentCall = new CallRecord(); 
					
					// Mark the call as incoming
					currentCall.direction = "1.incoming.";
					
					// Record the phone number
					currentCall.phoneNumber = phoneNumber; 

					// Mark the time of the call
					currentCall.startTime = System.currentTimeMillis(); 
				}
				break;
			}
		}
		
		/**
		 * Reports the call to calendar
		 *  
		 * @param record The call info  
		 */
		private void reportCall(final CallRecord record)
		{
			// Calls measuring under one minute between start and end are dropped.
			if (!isLongEnough(record)) {
				// The call did not last longer than a minute. No need to report it 
				return;
			}
			
			// The contact lookup runs on a background thread. onPostExecute runs on the main
			// thread, and that is where the calendar insert starts.
			new AsyncTask() 
			{
				@Override
				protected Object doInBackground(Object[] params) {
					// The cast holds because execute below passes a Void[] array.
					return lookupName((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					// Resolved the name, make an event in calendar 
					finishLookup((String) result);
				}

				protected String lookupName(Void... params) {
					String retval = null;
					Uri uri = null;
					Cursor cursor = null;
					String[] projection = new String[] {
							PhoneLookup.TYPE,
							PhoneLookup.DISPLAY_NAME 
							}; 
					
					try {
						// Resolve the name using a system resolver
						uri = Uri.withAppendedPath(
								PhoneLookup.CONTENT_FILTER_URI, 
								Uri.encode(record.phoneNumber));
						
						// The number is URI-encoded and appended to the PhoneLookup filter URI.
						// With no selection, every matching contact row comes back.
						cursor = service.getContentResolver().query(
								uri, 
								projection, 
								null, 
								null, 
								null);
						
						if (cursor == null) {
							// No record found, fall back to the phone number
							return record.phoneNumber;
						}
						
						// The first row with a readable, non-empty display name wins. Rows whose
						// name is null, empty or unreadable are skipped.
						while (cursor.moveToNext()) {
							// Read the name of the matching contact
							String name = null;
							int type = Phone.TYPE_MAIN;
							
							try {
								// Read the contact's name
								name = cursor.getString(
										cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
								
								if (name == null) {
									continue;
								}
								
								if (name.isEmpty()) {
									continue;
								}
							} catch (Exception e) {
								continue;
							}
							
							try {
								// Read the phone type
								type = cursor.getInt(
										cursor.getColumnIndex(PhoneLookup.TYPE));
								
								// Translate the type to text
								String label = getLabelForType(type);
								// Types with no mapping give an empty label, so the name stays
								// bare. Otherwise the name becomes the name, one space, then the
								// label.
								if (label == null || label.isEmpty()) {
									// The label is for unknown type, no point adding
									// to the name 
								} else {
									// Now we have the label, append it to the name 
									// and return
									name = name.concat(" ").concat(label);
								}
								
							} catch (Exception e) {
								// Ignore any exceptions from the type parsing
							}
							
							// Return the name
							retval = name;
							break;
						}

						cursor.close();
					} catch (Exception e) {
						// Ignore exceptions from lookup 
					}

					// With no usable row, or if the lookup throws, the event shows the raw phone
					// number instead.
					if (retval == null || retval.isEmpty()) {
						// We were unable to resolve the name, simply return the 
						// phone number
						retval = record.phoneNumber;
					}
					
					return retval;
				}
				
				protected void finishLookup(String name)
				{
					super.onPostExecute(name);

					// Insert calendar event using the resolved name
					insertCalendarEvent(record, name);
				}
			}.execute(new Void[0]);
		}
		
		/**
		 * Inserts a calendar event using the specified call and name info
		 * 
		 * @param record The call info
		 * @param name The name to show in the event
		 */
		private void insertCalendarEvent(CallRecord record, String name) {
			// If we did not find the name, use No name
			if (name == null || name.isEmpty()) {
				// An empty or null name falls back to the errorNoName string.
				name = iDidApplication.getInstance().getString(R.string.errorNoName);
			}
			
			// Get the title for the event
			String eventTitle = null;
			// Any direction other than exactly "1.incoming." gets the outgoing title.
			if (record.direction.equals("1.incoming.")) {
				// Get incoming call title
				eventTitle = service
						.getApplicationContext()
						.getString(R.string.eventTitleIncomingCall);
			} else {
				// Get outgoing call title
				eventTitle = service
						.getApplicationContext()
						.getString(R.string.eventTitleOutgoingCall);
			}
			
			// Attach the name we just resolved to the event title
			eventTitle = eventTitle.concat(name);
			
			// The keys are calendar event column names. Start and end are epoch milliseconds.
			ContentValues values = new ContentValues();
			
			// Set the title
			values.put("title", eventTitle);

			// Set the time zone
			values.put("eventTimezone", 
					TimeZone.getDefault().getID());
			
			// Set the start date
			values.put("dtstart", record.startTime);
			
			// Set the end date
			values.put("dtend", record.endTime);

			// Set the event color 
			values.put(
					"eventColor",
					service.getResources().getColor(R.color.AliceBlue));

			// Build the event description
			StringBuilder markers = new StringBuilder();
			// The description is a fixed layout of marker lines separated by \r\n, with an
			// EventMarker tag before each value. Changing the order, tags or separators changes
			// the stored text format.
			markers.append("----Auto-generated. Do not modify below this line.----");
			markers.append("-----------------------------------------");
			markers.append("\r\n");
			markers.append("----------");
			markers.append(EventMarker.CALL.toString());
			markers.append("----------");
			markers.append("\r\n");
			markers.append("-----------------------------------------");
			markers.append("\r\n");
			markers.append(eventTitle);
			markers.append("\r\n");
			markers.append(EventMarker.PHONE.toString());
			markers.append(" ");
			markers.append(record.phoneNumber);
			markers.append("\r\n");
			
			// Compute the call duration
			double duration = 
					((double) (record.endTime - record.startTime)) / 1000. / 60.;
			
			markers.append(EventMarker.DURATION.toString());
			markers.append(" ");
			// intValue truncates toward zero: 150,000 ms is 2.5 minutes and is written as 2.
			// Reported calls are always at least 1, because shorter ones never get here.
			markers.append(Double.valueOf(duration).intValue());
			markers.append(
					service.getApplicationContext().getString(R.string.textMinutes));
			markers.append("\r\n");
			
			// Get the current location
			Location location = iDidService.getBestLocation(service);
			
			// With a location, the event goes to TaskManager together with a one-element plot
			// list. Without one, it is inserted directly through CalendarManager.
			if (location != null) {
				// Build the description
				StringBuilder description = new StringBuilder();
				
				description.append("End:");
				description.append("\r\n");
				
				Plot plot = new Plot(location);
				
				// This writes up to seven decimals and drops trailing zeros, so 37.5 stays "37.5".
				// The decimal separator is always ".", and "/" separates latitude
				// from longitude.
				String lat = new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(plot.getLatitude());
				String lon = new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(plot.getLongitude());
				
				description.append("   ");
				description.append(EventMarker.LATLONG.toString());
				description.append(" ");
				description.append(lat);
				description.append("/");
				description.append(lon);

				description.append("\r\n");
				
				markers.append(description.toString());
				
				values.put(
						"description", 
						markers.toString());
				
				List<Plot> plots = new ArrayList<Plot>(1);
				plots.add(plot);
				TaskManager.getInstance().submit(plots, null, values);				
			} else {	
				// Attach the description
				values.put(
						"description",
						markers.toString());
				
				// Insert into calendar
				CalendarManager.getInstance().insertEventAsync(values);
			}
		}
		
		/**
		 * Translate a phone type to text label
		 * 
		 * @param phoneType The phone type integer 
		 * @return The text label 
		 */
		private String getLabelForType(int phoneType) {
			// Types not listed below, such as TYPE_OTHER, return an empty label.
			String label = "";
			
			switch (phoneType)
			{
			// Several phone types share one label. For example, MAIN, ISDN and MMS all read as
			// mobile.
			case Phone.TYPE_HOME:
			case Phone.TYPE_FAX_HOME:
				label = service.getString(R.string.textHome);
				break;
				
			case Phone.TYPE_MOBILE:
			case Phone.TYPE_ISDN:
			case Phone.TYPE_MAIN:
			case Phone.TYPE_WORK_MOBILE:
			case Phone.TYPE_MMS:
				label = service.getString(R.string.textMobile);
				break;
				
			case Phone.TYPE_WORK:
			case Phone.TYPE_FAX_WORK:
			case Phone.TYPE_COMPANY_MAIN:
				label = service.getString(R.string.textWork);
				break;
				
			case Phone.TYPE_CAR:
				label = service.getString(R.string.textCar);
				break;
			}
			
			return label;
		}
	}

	/**
	 * Returns the singleton instance of this class
	 * 
	 * @return The singleton instance
	 */
	protected static CallReporter getInstance()
	{
		// Null before construction, after unregister, or when no telephony manager was available.
		return instance;
	}

	/**
	 * Determines if the specified call length is reportable or not
	 * 
	 * @param record The call record to be checked
	 * @return true if the call is reportable (not too short), false otherwise
	 */
	private boolean isLongEnough(CallRecord record)
	{
		// Define the minimum time
		double minutes = 1.;
		
		// Compute call length
		double currentLenght = 
				(double) (record.endTime - record.startTime) / 1000. / 60.;

		// The boundary is inclusive: exactly 60,000 ms counts as one minute and is reported.
		if (currentLenght < minutes) {
			// Call too short
			return false;
		}
		
		// Call long enough
		return true;		
	}
	
	/**
	 * Broadcast receiver method
	 * 
	 * @param context The context for the calling process
	 * @param intent The intent that we are expected to process
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    
	    // A new outgoing call replaces any open record without reporting it. The start time set
	    // here is later moved by OFFHOOK.
	    if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
	    	// Create a new call record	    
	    	currentCall = new CallRecord();
	    	
	    	// Extract the phone number
	    	currentCall.phoneNumber = 
	    			intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

	    	// Set the call direction
	    	currentCall.direction = "0.outgoing.";
	    	
	    	// Set the call state
	    	currentCall.state = "1.establishing";

	    	// Mark the time of the call
			currentCall.startTime = System.currentTimeMillis(); 
	    }
	}
	
	/**
	 * Unregister from receiving phone broadcasts
	 */
	protected void unregister()
	{
		// Unregister from phone notifications
		service.unregisterReceiver(this);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		
		// Reset the singleton instance
		instance = null;
	}

	/**
	 * Register to receive phone notifications
	 */
	private void register()
	{
		// Get the telephony manager
		telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Without a telephony manager nothing is registered, and the singleton is cleared even
		// though this object exists.
		if (telephonyManager == null) {
			instance = null;
		} else {
			// Register for call in-coming notifications 
			telephonyManager.listen(
					callStateListener = new CallStateListener(), 
					PhoneStateListener.LISTEN_CALL_STATE);
			
			// Register for out-going call notifications
			service.registerReceiver(
					this, 
					new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
		}
	}
}
