package com.norbetix.idid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.CalendarContract.Events;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import unnamed.CalendarManager;
import unnamed.EventFilter;
import unnamed.EventMarker;
import unnamed.CalendarEvents;
import unnamed.TaskManager;
import unnamed.CalendarEvent;
import unnamed.MeetingMonitor;
import unnamed.PlotList;
import unnamed.TrackRecorder;
import unnamed.IdidHelper;
import unnamed.CalendarEvent2;

public class SleepReporter extends BroadcastReceiver {
	private static final String TAG = SleepReporter.class.getSimpleName();
	private static SleepReporter instance = null;
	
	private long screenOffTime = 0;
	private iDidService service = null;
	private boolean registered = false;
	
	protected SleepReporter(iDidService service)
	{
		this.service = service;
		this.screenOffTime = System.currentTimeMillis();
		instance = this;
		this.register();
	}
	
	public static SleepReporter getInstance() {
		return instance;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_ON))
    	{
    		long scrOn = System.currentTimeMillis();
    		// 4 * 60 * 60 * 1000 = 14,400,000 ms. Zero means no screen-off was seen since the last
    		// screen-on. The constructor sets the current time, so the first screen-on is measured
    		// from construction.
    		if ((this.screenOffTime != 0) && (scrOn > (this.screenOffTime + (4 * 60 * 60 * 1000))))
    		{    			
    			// This returns before screenOffTime is cleared, so a later foreground screen-on
    			// still measures sleep from the original screen-off time.
    			if ((intent.getFlags() & Intent.FLAG_FROM_BACKGROUND) == Intent.FLAG_FROM_BACKGROUND)
    				return;

    			PlotStream.getInstance().resumeTracking();

    			// This must run before screenOffTime is cleared below, because recordSleep reads
    			// it for DTSTART and the duration.
    			this.recordSleep(scrOn);

    			runBackgroundTasks();
    		}
    		// Cleared so that time with the screen on is never counted as sleep.
    		this.screenOffTime = 0;
    	}
    	else if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_OFF))
    	{
    		this.screenOffTime = System.currentTimeMillis();
    	}		
	}
	
	private void runBackgroundTasks() {
		try
		{
			if (PlaceActionManager.getInstance() != null)
			{
				// Runs off the receiver's main thread.
				new AsyncTask<Void, Void, Void>()
			    {
			        @Override
			        protected Void doInBackground(Void... params)
			        {
			        	PlaceActionManager.updateHomePlace(false);
			        	PlaceActionManager.updateWorkPlace(false);

			        	schedulePrediction();

			        	return null;
			        }
			    }.execute();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts a new session if the screen has been off for more than 4 hours
	 */
	public void checkSleepSession() {		
		if ((TrackRecorder.getInstance().getCurrent() == null))
		{
			return;			
		}	
		
		onSessionUpdate(TrackRecorder.getInstance().getCurrent().getLastSegment());
	}
	
	private void onSessionUpdate(PlotList session) {
		// screenOffTime is zero while the screen is on, so this only fires while the screen is
		// still off.
		if (this.screenOffTime != 0 && (System.currentTimeMillis() > (this.screenOffTime + (4 * 60 * 60 * 1000))))
		{
			// Screen has been off for 4 hours, start new session
			PlotStream.getInstance().startNewSession();
		}
	}
	
	protected void unregister() {
    	if (this.registered)
    	{
    		this.service.unregisterReceiver(this);
    		this.registered = false;
    	}
    	// Cleared even if the receiver was never registered.
    	instance = null;
	}
	
    private void register() {
    	if (!this.registered)
    	{
    		// Register receiver for screen off and screen on
    		IntentFilter filter = new IntentFilter(android.content.Intent.ACTION_SCREEN_OFF);
    		filter.addAction(android.content.Intent.ACTION_SCREEN_ON);
    		this.service.registerReceiver(this, filter);
    		this.registered = true;
    	}    	
	}

    private void recordSleep(long end) {
    	ContentValues values = new ContentValues();
    	values.put(Events.TITLE, this.service.getApplicationContext().getString(R.string.eventTitleSleep));
    	values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    	values.put(Events.DTSTART, this.screenOffTime);
    	values.put(Events.DTEND, end);
    	values.put(Events.EVENT_COLOR, this.service.getResources().getColor(R.color.WhiteSmoke));
    	
    	// For example, 18,000,000 ms gives 300 minutes. intValue below truncates, so 299.9 becomes
    	// 299.
    	double durationMinutes = ((double)(end - this.screenOffTime) / 1000 / 60); 
    	
    	StringBuilder sb = new StringBuilder();
    	
		sb.append("----Auto-generated. Do not modify below this line.----").append("-----------------------------------------").append("\r\n");
		sb.append("----------").append(EventMarker.SLEEP).append("---------").append("\r\n");
		sb.append("-----------------------------------------").append("\r\n");
		sb.append(EventMarker.DURATION).append(" ").append(Double.valueOf(durationMinutes).intValue())
			.append(this.service.getString(R.string.textMinutes)).append("\r\n");
		
		Location lastLoc = iDidService.getBestLocation(this.service);
		// With a location, the event goes through TaskManager along with the plot. Without one, it
		// is inserted directly.
		if (lastLoc != null)
		{
			Plot plot = new Plot(lastLoc);
			sb.append("End:").append("\r\n").append("   ").append(EventMarker.LATLONG.toString()).append(" ")
				.append((new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US))).format(plot.getLatitude()))
				.append("/").append((new DecimalFormat("#.#######", DecimalFormatSymbols.getInstance(Locale.US))).format(plot.getLongitude())).append("\r\n");
			values.put(Events.DESCRIPTION, sb.toString());
			List<Plot> plotList = new ArrayList<Plot>(1);
			plotList.add(plot);
			TaskManager.getInstance().submit(plotList, null, values);
		}		
		else
		{		    	
	    	values.put(Events.DESCRIPTION, sb.toString());
	    	CalendarManager.getInstance().insertEventAsync(values);
		}
	}
    
    /**
     * Finds the most frequent hour of the day among event end times of the past week,
     * capped by the hour of the next upcoming event, and schedules a traffic check
     * one hour before it.
     */    
    @SuppressLint("UseSparseArrays")
	private void schedulePrediction()
    {
    	final Calendar previousCalendar = Calendar.getInstance();
    	
    	// Subtract 7 days from begin
    	previousCalendar.setTimeInMillis(System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000));
    	
    	Collection<CalendarEvent2> driveEvents = unnamed.CalendarEvents.getEvents(
    		previousCalendar, Calendar.getInstance(), unnamed.EventFilter.driving(), false
    	);

    	// Keep only events ending before the start of the previous kept event's day
    	List<CalendarEvent2> events = new ArrayList<CalendarEvent2>(); 
		long thisDay;
		long checkEnd = Long.MAX_VALUE;
    	if ((driveEvents != null) && (!driveEvents.isEmpty()))
    	{
    		for (CalendarEvent2 event : driveEvents)
    		{
    			if (event.getEndTime() < checkEnd)
    			{
    				events.add(event);
    				thisDay = IdidHelper.startOfDayMillisOf(event.getEndTime());
    				// After an event is kept, nothing else ending on its day is kept. For example,
    				// a kept event ending Wed 18:00 gives checkEnd Wed 00:00, so the next kept
    				// event must end Tuesday or earlier.
    				checkEnd = thisDay; 
    			}
    		}	
    	}
    	
    	// Result will contain hours of the day: count 
    	Map<Integer, Integer> results = new HashMap<Integer, Integer>();
    	
		if (!events.isEmpty())
		{
			// Iterate events and increase hour of the day results by 1
			for (CalendarEvent2 event : events)
			{
				int endHour = IdidHelper.hourOfDayPlusThirtyMinutes(event.getEndTime());
				Integer count = results.get(endHour);
				results.put(endHour, (count == null) ? 1 : count + 1);
			}
		}
		
		// Search for most popular departure time
		int bestMatchCount = 0;
		// MAX_VALUE means no hour was found. It stays only if no drive events were counted and
		// there is no upcoming event.
		int bestMatchDeparure = Integer.MAX_VALUE;
		
		for (Map.Entry<Integer, Integer> entry : results.entrySet()) {
			// Because the comparison is strict, a tie keeps whichever entry comes first in HashMap
			// iteration, and that order is not defined.
			if (entry.getValue() > bestMatchCount)
			{
				bestMatchCount = entry.getValue();
				bestMatchDeparure = entry.getKey();
			}				
		}
    	
		Collection<CalendarEvent> upcomingEvents = MeetingMonitor.getInstance().getUpcomingEvents();
		
		if ((upcomingEvents != null) && (!upcomingEvents.isEmpty()))
		{
			CalendarEvent upcomingEvent = upcomingEvents.iterator().next();
			
			// If an upcoming event starts before the departure hour, predict that earlier hour
			int coming = IdidHelper.hourOfDayPlusThirtyMinutes(upcomingEvent.startTime);
			// The earlier of the two hours wins.
			if (bestMatchDeparure > coming)
				bestMatchDeparure = coming;
		}
		
    	if (bestMatchDeparure != Integer.MAX_VALUE)
    	{ 		
			Calendar dptTime = Calendar.getInstance();
			// Only the hour changes, so the minutes and seconds stay at the current time. If the
			// departure hour is already past today, the departure moves to tomorrow.
			dptTime.set(Calendar.HOUR_OF_DAY, bestMatchDeparure);
			if (dptTime.getTimeInMillis() <= System.currentTimeMillis())
				dptTime.add(Calendar.DAY_OF_MONTH, 1);
			
			// A place is required to schedule the traffic check
			if ((TrackRecorder.getInstance().getCurrent() != null) &&
				(TrackRecorder.getInstance().getCurrent().getEvent() != null) &&
				(TrackRecorder.getInstance().getCurrent().getEvent().getPlace() != null))
			{
				// Schedule check for an hour before departure
				PredictionsManager.getInstance().scheduleTrafficCheck(
					TrackRecorder.getInstance().getCurrent().getEvent().getPlace().id, 
					((dptTime.getTimeInMillis() - (60*60*1000)) - System.currentTimeMillis())
				);    			
			}			
    	}		
    }
}
