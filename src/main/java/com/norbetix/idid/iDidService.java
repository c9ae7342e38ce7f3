/*
 * Runs the app as a started, unbound foreground service. On every start command it re-registers a
 * receiver for sharing and report broadcasts. It then creates a long chain of process-wide
 * singleton components in a fixed order, most of them only when their getInstance() is still null.
 * If a vital component cannot be created, the service stops itself and asks not to be restarted.
 * Otherwise it renames old photo directories, goes to the foreground and resumes path tracing.
 * onDestroy releases the components in its own order, and the class also offers static helpers for
 * picking a location and for checking whether the service is running.
 */
package com.norbetix.idid;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import unnamed.CalendarManager;
import unnamed.CalendarSelection;
import unnamed.FriendLookup;
import unnamed.Listener;
import unnamed.MeetingMonitor;
import unnamed.NightlyReports;
import unnamed.PlaceFinder;
import unnamed.PlaceResolver;
import unnamed.PlaceSyncManager;
import unnamed.SharingManager;
import unnamed.SharingManager2;
import unnamed.SpeechAlerter;
import unnamed.TaskManager;
import unnamed.TrackRecorder;
import unnamed.TransitionActionMigrator;
import unnamed.TripCaseDailyTask;

/**
 * Main Service
 */
public class iDidService extends Service implements Listener
{
	private static final String TAG = iDidService.class.getSimpleName();
	
	/**
	 * Looked up once and kept across start commands; onDestroy uses it to cancel the app's
	 * notifications.
	 */
	private NotificationManager notificationManager = null;
	/**
	 * Non-null exactly while a receiver is registered by this service; replaced on every start
	 * command and cleared in onDestroy.
	 */
	private SharingActionReceiver sharingReceiver = null;
	/**
	 * Wall-clock milliseconds of the last sync requested from onStop; 0 means none has been
	 * requested yet.
	 */
	private long lastRefreshTime = 0L;

	
	@Override
	public IBinder onBind ( Intent intent ) {
		// Binding is not offered, so the service can only be started.
		return null;
	}
	
	/**
	 * May run many times for one service instance. Each call re-registers the receiver and walks
	 * the whole initialization again, and components that already exist are kept rather than
	 * recreated.
	 */
	public int onStartCommand ( final Intent intent, final int flags, final int startId )
	{
		boolean exitAfterInitialization = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( iDidService.this );
		
		// attach broadcast receiver
		if ( sharingReceiver != null ) unregisterReceiver( sharingReceiver );
		// The previous receiver is unregistered first so repeated start commands never leave two
		// receivers that would each handle every broadcast.
		sharingReceiver = new SharingActionReceiver();
		// Only these actions reach SharingActionReceiver. Its onReceive branches on the share,
		// stop, stop-all and daily-report actions, so any other registered action arrives at its
		// final else and is only logged.
		IntentFilter filter = new IntentFilter();
		filter.addAction( "0.com.norbetix.idid.action.share.current.trip" );
		filter.addAction( "1.com.norbetix.idid.action.share.for.period" );
		filter.addAction( "2.com.norbetix.idid.action.share.till.meet" );
		filter.addAction( "B.com.norbetix.idid.action.share.always" );
		filter.addAction( "17.com.norbetix.idid.action.share.stop" );
		filter.addAction( "7.com.norbetix.idid.action.stop.all.sharing" );
		filter.addAction( "D.com.norbetix.idid.action.create.alert.me" );
		filter.addAction( "I.com.norbetix.idid.action.notify.user" );
		filter.addAction( "K.com.norbetix.idid.action.create.alert.friend" );
		filter.addAction( "8.com.norbetix.idid.action.activate.daily.report" );
		// From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
		// are not delivered to it; older versions use the plain two-argument form.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
			registerReceiver( sharingReceiver, filter, Context.RECEIVER_NOT_EXPORTED );
		else
			registerReceiver( sharingReceiver, filter );
		
		// a failure of a vital component skips the remaining initialization
		initialization:
		{
			// get notification manager
			if ( notificationManager == null )
			{
				// Each break initialization jumps past the rest of the labelled block straight to
				// the exitAfterInitialization check, so every later component is skipped.
				notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
				if ( notificationManager == null )
				{
					Log.e( TAG, "NotificationManager is not supported." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// initially connect to data layer
			FriendLookup.getInstance();

			// do we have to ask the user for the calendar?
			if ( CalendarManager.getInstance().getSelectedCalendar() == null )
			{
				// check if calendar is already chosen
				CalendarSelection selectedCalendar = CalendarManager.loadSelectedCalendarFromFile( this );
				// A calendar saved to file earlier is copied into the CalendarManager. Without one
				// the service cannot continue and stops, returning START_NOT_STICKY.
				if ( selectedCalendar != null )
				{
					CalendarManager.getInstance().saveSelectedCalendar( selectedCalendar );
				}
				else
				{
					Log.e( TAG, "Calendar not selected yet." );
					exitAfterInitialization = true;
					break initialization;
				}
			}

			// instantiate geocoder manager
			if ( TaskManager.getInstance() == null )
			{
				// The pattern used throughout: the constructor is expected to make getInstance()
				// non-null, and the re-check right after new treats a still-null instance as a
				// failure.
				new TaskManager( this );
				if ( TaskManager.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate GeocoderManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// create sleep reporter
			if ( SleepReporter.getInstance() == null )
			{
				new SleepReporter( this );
				if ( SleepReporter.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate SleepReporter." );
					// Unlike most failures, this one and the CallReporter one set the flag without
					// breaking. The remaining components are still created, but the service stops
					// after the block.
					exitAfterInitialization = true;
				}
			}
			
			// create call reporter
			if ( CallReporter.getInstance() == null )
			{
				new CallReporter( this );
				if ( CallReporter.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate CallReporter." );
					exitAfterInitialization = true;
				}
			}

			// check for context sharing enabled in preferences
			boolean sharingEnabled = PreferenceManager.getDefaultSharedPreferences( iDidApplication.getInstance() ).getBoolean( "keySharingContext", false );
			// Read again on every start command, so a changed "keySharingContext" value takes
			// effect at the next start; a missing key means disabled.
			if ( sharingEnabled )
				SharingManager2.getInstance().enable();
			else
				SharingManager2.getInstance().disable();
					
			// --- Passive components --- //
			
			// create passive flight reporter
			if ( PassiveFlightReporter.getInstance() == null )
			{
				new PassiveFlightReporter( this );
				if ( PassiveFlightReporter.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate PassiveFlightReporter." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// start WiFi receiver
			WiFiStatusReceiver.getInstance();
			
			
			// --- Background components --- //
			
			// start place action manager
			if ( PlaceActionManager.getInstance() == null ) {
				new PlaceActionManager( this );
				if ( PlaceActionManager.getInstance() == null ) {
					Log.e( TAG, "Unable to instantiate PlaceActionManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// create the drive action manager
			if ( DriveActionManager.getInstance() == null ) {
				new DriveActionManager( this );
				if ( DriveActionManager.getInstance() == null ) {
					Log.e( TAG, "Unable to instantiate DriveActionManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// create call forwarder
			if ( CallForwarderManager.getInstance() == null ) {
				new CallForwarderManager( this );
				if (  CallForwarderManager.getInstance() == null ) {
					Log.e( TAG, "Unable to instantiate CallForwarderManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// create meeting action manager
			if ( MeetingActionManager.getInstance() == null ) {
				new MeetingActionManager( this );
				if ( MeetingActionManager.getInstance() == null ) {
					Log.e( TAG, "Unable to instantiate MeetingActionManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}

			// create meeting radar
			if ( MeetingMonitor.getInstance() == null )
			{
				new MeetingMonitor( this );
				if ( MeetingMonitor.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate MeetingRadar." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// start charger manager
			if ( ChargerManager.getInstance() == null )
			{
				new ChargerManager( this );
				if ( ChargerManager.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate ChargerManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// instantiate place-finder
			if ( PlaceFinder.getInstance() == null )
			{
				new PlaceFinder( this );
				if ( PlaceFinder.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate PlacesAPI." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// instantiate place-resolver
			PlaceResolver.getInstance();
			
			
			// --- Background sync components --- //
			
			// instantiate daily task generator; a new one (after a restart) gets its daily tasks anew
			boolean newExecutor = DailyTaskExecutor.getInstance() == null;
			// newExecutor is captured before the executor is created. For example, on a first
			// start it is true and both daily tasks below are built. On a later start with the
			// executor still alive it is false, and each task is built only if its own instance is
			// null.
			if ( DailyTaskExecutor.getInstance() == null ) {
				new DailyTaskExecutor( this );
				if ( DailyTaskExecutor.getInstance() == null ) {
					Log.e( TAG, "Unable to instantiate DailyTaskExecutor." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			// check for daily tasks
			if ( DailyTaskExecutor.getInstance() != null )
			{
				// instantiate activity generator
				if ( NightlyReports.getInstance() == null || newExecutor )
				{
					new NightlyReports( iDidService.this );
					if ( NightlyReports.getInstance() == null )
					{
						Log.e( TAG, "Unable to instantiate ActivityReporter." );
						exitAfterInitialization = true;
						break initialization;
					}
				}
				// activate trip-case reporter
				if ( TripCaseDailyTask.getInstance() == null || newExecutor )
				{
					new TripCaseDailyTask( this );
					if ( TripCaseDailyTask.getInstance() == null )
					{
						Log.e( TAG, "Unable to instantiate NightlyTripCaseReporter." );
						exitAfterInitialization = true;
						break initialization;
					}
				}
			}
			
			if ( PlaceSyncManager.getInstance() == null )
			{
				// instantiate data miner
				new PlaceSyncManager( this );
				if ( PlaceSyncManager.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate DataMiner." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			// instantiate coupon collector
			if ( CouponCollector.getInstance() == null )
			{
				new CouponCollector( this );
				if ( CouponCollector.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate CouponCollector." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
		
			// instantiate sleep tracker
			if ( SleepActionManager.getInstance() == null )
			{
				new SleepActionManager( this );
				if ( SleepActionManager.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate SleepActionManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// instantiate notes manager
			if ( NotesManager.getInstance() == null )
			{
				new NotesManager( this );
				if ( NotesManager.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate NotesManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// create wemo manager
			WeMoManager.getInstance();
			
			// create notes player
			if ( NotesPlayer.getInstance() == null )
			{
				new NotesPlayer( this );
				if ( NotesPlayer.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate NotesPlayer." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// create transitions manager
			if ( TransitionsManager.getInstance() == null )
			{
				new TransitionsManager( this );
				if ( TransitionsManager.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate TransitionsManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// create expense manager
			if ( ExpenseManager.getInstance() == null )
			{
				new ExpenseManager( this );
				if ( ExpenseManager.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate ExpenseManager." );
					exitAfterInitialization = true;
					break initialization;
				}
				else if ( prefs.getBoolean( "keyExpenseTracking", false ) )
				{
					// The expense preference is applied only when the manager is first created; if
					// it already exists, a later change to "keyExpenseTracking" is not reapplied
					// here.
					ExpenseManager.getInstance().enableReports();
				}
				else
				{
					ExpenseManager.getInstance().disableReports();
				}
			}
			
			// start activity monitor
			if ( ActivityMonitor.getInstance() == null )
			{
				new ActivityMonitor( this );
				if ( ActivityMonitor.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate ActivityMonitor." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// start predictions manager
			if ( PredictionsManager.getInstance() == null )
			{
				new PredictionsManager( this );
				if ( PredictionsManager.getInstance() == null )
				{
					Log.e( TAG, "Unable to instantiate PredictionsManager." );
					exitAfterInitialization = true;
					break initialization;
				}
			}
			
			// start transition actions
			TransitionActionMigrator.getInstance();
			
			// register with WiFi receiver
			WiFiStatusReceiver.getInstance().addListener( this );
			
			// start voice alerter
			SpeechAlerter.getInstance();
			
			SharingManager.getInstance().pollMessages();
		}
		
	    // check for failures
	    if ( exitAfterInitialization )
	    {
	    	// stopSelf leads to onDestroy, which unregisters the receiver registered above;
	    	// START_NOT_STICKY keeps the system from recreating the service after it is stopped.
	    	Log.e( TAG, "We don't have vital services, so we are shutting down for now." );
	    	stopSelf();
	    	return Service.START_NOT_STICKY;
	    }
	    
		// migrate photos to .nomedia
		renamePhotoDirectories();
		
		// set notification
		Notification notification = iDidApplication.getInstance().buildNotification(getString( R.string.textStarted ), null, null);
		// 1000 is the notification id passed to startForeground. START_STICKY below lets the
		// system recreate the service after it is killed, calling onStartCommand with a null
		// intent, which this method never reads.
		startForeground( 1000, notification );
		
		// Start path tracing
		PlotStream.getInstance().resumeTracking();

		return Service.START_STICKY;
	}

	
	/**
	 * Each component is released only when its instance exists, except for the four singletons
	 * near the end, which are reached through getInstance() unconditionally. The receiver goes
	 * first and its field is nulled so the next start command does not unregister it again.
	 */
	@Override
	public void onDestroy ( )
	{
		// cancel receiver
		if ( sharingReceiver != null ) {
			unregisterReceiver( sharingReceiver );
			sharingReceiver = null;
		}
		
		// stop path tracing
		PlotStream.getInstance().shutdown();
		
		// shutdown geocoder service
		if ( TaskManager.getInstance() != null )
			TaskManager.getInstance().shutdown();
		
		// free passive sensors
		if ( PassiveFlightReporter.getInstance() != null )
			PassiveFlightReporter.getInstance().unregister();
		if ( WiFiStatusReceiver.getInstance() != null )
			WiFiStatusReceiver.getInstance().shutdown();
		if ( PlaceActionManager.getInstance() != null )
			PlaceActionManager.getInstance().destroy();
		if ( CallForwarderManager.getInstance() != null )
			CallForwarderManager.getInstance().release();
		if ( MeetingActionManager.getInstance() != null )
			MeetingActionManager.getInstance().destroy();
		if ( DriveActionManager.getInstance() != null )
			DriveActionManager.getInstance().release();
		if ( ChargerManager.getInstance() != null )
			ChargerManager.getInstance().unregister();
		if ( SleepReporter.getInstance() != null )
			SleepReporter.getInstance().unregister();
		if ( CallReporter.getInstance() != null )
			CallReporter.getInstance().unregister();
		
		// shutdown background sync
		if ( CouponCollector.getInstance() != null )
			CouponCollector.getInstance().destroy();
		// shutdown daily tasks
		if ( DailyTaskExecutor.getInstance() != null )
			DailyTaskExecutor.getInstance().release();
		if ( PlaceSyncManager.getInstance() != null )
			PlaceSyncManager.getInstance().clearInstance();
		if ( SleepActionManager.getInstance() != null )
			SleepActionManager.getInstance().destroy();
		if ( NotesManager.getInstance() != null )
			NotesManager.getInstance().destroy();
		if ( WeMoManager.getInstance() != null )
			WeMoManager.getInstance().shutdown();
		if ( NotesPlayer.getInstance() != null )
			NotesPlayer.getInstance().destroy();
		if ( TransitionsManager.getInstance() != null )
			TransitionsManager.getInstance().release();
		if ( ActivityMonitor.getInstance() != null )
			ActivityMonitor.getInstance().stop();
		if ( PredictionsManager.getInstance() != null )
			PredictionsManager.getInstance().release();
		if ( ExpenseManager.getInstance() != null )
			ExpenseManager.getInstance().release();
		// shutdown alert actions
		AlertActionsManager.getInstance().release();
		
		// shutdown voice alerter
		SpeechAlerter.getInstance().release();
		
		// shutdown light sensor
		LightSensorReader.getInstance().stopReading();
		
		// shutdown notes command executor
		NoteCommandExecutor.getInstance().release();
		
		// shutdown the notification
		if ( notificationManager != null )
			notificationManager.cancelAll();

		// notify we are shutting down
		Toast.makeText( this, R.string.textiDidPaused, Toast.LENGTH_SHORT ).show();

		// and we are done 
		super.onDestroy();
	}

	
	@Override
	public void onTrimMemory(int level) 
	{
		super.onTrimMemory(level);
	}
	
	
	@Override
	public void onLowMemory() 
	{
		// Forwards as the strongest trim level. onTrimMemory here only passes it on to the base
		// class.
		super.onLowMemory();
		onTrimMemory( ComponentCallbacks2.TRIM_MEMORY_COMPLETE );
	}
	
	
	/**
	 * Chooses between the current track's last plot and PlotStream's last location. The PlotStream
	 * fix is dropped when its accuracy radius exceeds 300 m, and the track fix, possibly null, is
	 * returned. Otherwise the strictly newer fix wins, and a tie goes to the PlotStream one.
	 * Example: a track fix at time 1000 against a PlotStream fix at time 900 with 50 m accuracy
	 * returns the track fix. Any exception is printed and yields null.
	 */
	public synchronized static Location getBestLocation ( final Context context ) {
		try {
			Location trackLocation = null;
			if ( TrackRecorder.getInstance() != null && TrackRecorder.getInstance().getCurrent() != null )
				trackLocation = TrackRecorder.getInstance().getCurrent().getLastPlot();
			Location fallbackLocation = PlotStream.getInstance().getLastLocation();
			if ( fallbackLocation != null && fallbackLocation.getAccuracy() > 300.0f )
				fallbackLocation = null;
			
			if ( fallbackLocation == null )
				return trackLocation;
			
			if ( trackLocation != null && trackLocation.getTime() > fallbackLocation.getTime() )
				return trackLocation;
			
			return fallbackLocation;
		} catch ( Exception err ) {
			err.printStackTrace();
		}
		
		return null;
	}

    /**
     * Called from SharingActionReceiver for the daily-report action; relies on NightlyReports
     * having been created during initialization.
     */
    private void setDailyReportEnabled(final boolean enable ) {
        if ( enable ) 
        	NightlyReports.getInstance().enable();
        else
        	NightlyReports.getInstance().disable();
    }
	
	
	@Override
	public void onStop() {
		// sync at most once every 30 seconds
		final long now = System.currentTimeMillis();
		// Throttles syncs to one per 30000 ms. Example: with lastRefreshTime at 10,000, a call at
		// 35,000 does nothing because 35,000 is not above 40,000, while a call at 40,001 syncs.
		// The first call always syncs because the field starts at 0.
		if ( lastRefreshTime == 0L || now > lastRefreshTime + 1000*30 ) {
			lastRefreshTime = now;
			// request a track sync
			requestPlotSync();
		}
	}

	
	@Override
	public void onStart() {
		// Refreshes the place of the track currently being recorded, if there is one.
		if ( TrackRecorder.getInstance().getCurrent() != null )
			TrackRecorder.getInstance().getCurrent().updatePlace();
	}
	
	
	/**
	 * This method, requestPlotUpdate and requestPlotSync all make the same PlotStream.onForeground
	 * call.
	 */
	protected void requestPlotRefresh() {
        // request plot refresh
        PlotStream.getInstance().onForeground();
	}
	
	
	protected void requestPlotUpdate() {
		// request plot refresh
        PlotStream.getInstance().onForeground();
	}
	
	
	private void requestPlotSync() {
		// request plot sync
		PlotStream.getInstance().onForeground();
	}
	
	
	public static boolean isServiceRunning ( final Context context )
	{
		// Matches running services by fully qualified class name; Integer.MAX_VALUE puts no cap on
		// how many entries are returned.
		ActivityManager manager = (ActivityManager) context.getSystemService( ACTIVITY_SERVICE );
		if ( manager != null )
			for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE ) )
			{
				if ( iDidService.class.getName().equals( service.service.getClassName() ) ) {
					return true;
				}
			}
		
		return false;
	}
	
	
	private void renamePhotoDirectories()
	{
		// Each existing directory under the external storage root is renamed to a dot-prefixed
		// name, for example idid_place_photos to .idid_place_photos. A .nomedia file is then
		// created in whichever directory holds the photos, which is the old one if the rename
		// failed. A failed rename is therefore retried on the next start.
		String[] oldDirectories = new String[]{ "idid_place_photos", "idid_street_views", "idid_address_photos" };
		for ( String dir : oldDirectories )
		{
			File photoDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dir + File.separator );
			if ( photoDir.exists() )
			{
				File newDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "." + dir + File.separator );
				boolean renamed = photoDir.renameTo( newDir );
				if ( !renamed )
					Log.e( TAG, "Unable to rename photo directory." );
				// mark as no media
				try
				{
					new File( ( renamed ? newDir : photoDir ).getAbsolutePath(), ".nomedia" ).createNewFile();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	
	// data collector to listen to share/alert actions
	class SharingActionReceiver extends BroadcastReceiver{
		/**
		 * Dispatches on the action string. Stop removes the consumers listed under
		 * "keyTripConsumers", and stop-all passes null to removeConsumers. The four share actions
		 * pass their own action string to addConsumers along with the listed consumers. The
		 * daily-report action uses "keyDailyReport", defaulting to false. The registered filter
		 * only delivers intents whose action is in its list, so getAction() is non-null here.
		 */
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			if ( intent.getAction().equals( "17.com.norbetix.idid.action.share.stop" ) )
				SharingManager2.getInstance().removeConsumers( intent.getStringArrayListExtra( "keyTripConsumers" ) );
			else if ( intent.getAction().equals( "7.com.norbetix.idid.action.stop.all.sharing" ) )
				SharingManager2.getInstance().removeConsumers( (List)null );
			else if ( intent.getAction().equals( "0.com.norbetix.idid.action.share.current.trip" ) || intent.getAction().equals( "1.com.norbetix.idid.action.share.for.period" )
						|| intent.getAction().equals( "2.com.norbetix.idid.action.share.till.meet" ) || intent.getAction().equals( "B.com.norbetix.idid.action.share.always" ) )
				SharingManager2.getInstance().addConsumers( intent.getAction(), intent.getStringArrayListExtra( "keyTripConsumers" ), null );
			else if ( intent.getAction().equals( "8.com.norbetix.idid.action.activate.daily.report" ) )
				setDailyReportEnabled( intent.getBooleanExtra( "keyDailyReport", false ) );
			else
				Log.e( TAG, "Unknown action given to service." );
		}
	}
	
}
