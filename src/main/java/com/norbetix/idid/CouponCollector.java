package com.norbetix.idid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import unnamed.CouponCache;
import unnamed.CouponFetcher;

/**
 Coupon collector.

 Listens for: 
   1) Entered place events from system 
   2) Deleted coupon notifications
   3) Left place events from system
 
 Does:
    1) Fetches coupons near the entered place asynchronously
    2) Posts a notification with the count of new coupons to the 
       notification tray
    3) After 3 deleted notifications no more notifications are posted
    4) Cancels the coupon notification when the user leaves a place
 */
public class CouponCollector extends BroadcastReceiver {
	// Keep the singleton reference
	private static CouponCollector instance = null;

	// The service where this class is running under 
	private iDidService service = null;
	
	// Keeps if we are registered for these events 
	private boolean registered = false;

	/**
	 * Constructor
	 */
	protected CouponCollector(iDidService service) {
		// Keep the service that this class lives under
		this.service = service;
		
		// Keep the singleton
		instance = this;
		
		// Start listening for notices
		register();
	}
	
	/** 
	 * Returns the singleton instance of this class if available
	 *   
	 * @return The singleton instance
	 */
	protected static CouponCollector getInstance() {
		return instance;
	}
	
	/**
	 * Three actions share this receiver: entering a place starts a fetch, a dismissed notification
	 * bumps a persisted counter, and leaving a place clears the notification.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Get received action as string
		String action = intent.getAction();

		// Missing coordinate extras default to 0.
		if (action.equals("com.norbetix.idid.public.action.entered.place")) {
			// User has just entered a place
			// We have to simply fetch coupons from location
			
			// Build location
			Location location = new Location((String)null);
			
			// Extract latitude
			double latitude = intent.getDoubleExtra("keyLatitude", 0);
			location.setLatitude(latitude);
			
			// Extract longitude
			double longitude = intent.getDoubleExtra("keyLongitude", 0);
			location.setLongitude(longitude);

			// TODO: Add accuracy
			
			// We do not have an altitude at this point 
			location.setAltitude(0);
			
			// Fetch coupons
			fetchCouponsNear(location);
		} else if (action.equals("10.com.norbetix.idid.action.coupon.notification.deleted")) {
			// The user deleted a coupon notification
			
			// Get the preferences 
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
			
			// Get the previous count
			int count = prefs.getInt("keyPreferenceNoCouponNotification", 0); 
			// Counts how many coupon notifications the user has dismissed, kept across restarts in
			// default shared preferences.
			count++;
			
			// Save the new count
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("keyPreferenceNoCouponNotification", count);
			// commit writes synchronously, so a later handleCoupons reads the new count.
			editor.commit();
			
			// From the third dismissal on, every dismissal shows the toast. handleCoupons uses the
			// same threshold of 3 to stop posting.
			if (count >= 3) {
				Toast toast = null;
				int duration = Toast.LENGTH_LONG;
				int resourceId = R.string.textNoCoupons;
				
				// Make the toast
				toast = Toast.makeText(service, resourceId, duration);
				
				// Show the toast
				toast.show();
			}
		} else if (action.equals("com.norbetix.idid.public.action.left.place")) {
			// User has just left a place
			
			// Cancel any coupon notifications that might be visible
			NotificationManager manager = (NotificationManager) iDidApplication.getInstance().
					getSystemService(Context.NOTIFICATION_SERVICE);
			
			// 997 is the id postNotification uses, so this removes the coupon notification if it
			// is showing.
			manager.cancel(997);
		}
	}
	
	/**
	 * Destructor for this object. It will unregister it from system services
	 * it has been listening to.
	 */
	protected void destroy() {
		// Unregister from all system services
		unregister();
		
		// Drop the singleton
		instance = null;
	}
	
	/**
	 * Registers to listen to places events 
	 */
	private void register() {
		// Registering twice would deliver each broadcast twice.
		if (registered) {
			// We have already registered ignore
			return;
		}
		
		// Register for place and coupon notification events
		IntentFilter filter = new IntentFilter("com.norbetix.idid.public.action.entered.place");
		filter.addAction("10.com.norbetix.idid.action.coupon.notification.deleted");
		filter.addAction("com.norbetix.idid.public.action.left.place");
		
		service.registerReceiver(this, filter);
		
		// Remember that we are registered
		registered = true;
	}

	/**
	 * Unregisters from receiving place notifications 
	 */
	private void unregister() {
		if (registered) {
			// Unregister ALL notifications
			service.unregisterReceiver(this);
			
			// Mark as unregistered so we don't do it more than once
			registered = false;
		}
	}
	
	/**
	 * Fetches coupons for the given location
	 */
	private void fetchCouponsNear(final Location location) {
		// The fetch runs on a background thread and the result is handled on the main thread. A
		// null or empty array is ignored.
		new AsyncTask<Void, Void, Coupon[]>() {
			protected Coupon[] fetchInBackground(Void... parms) {
				return CouponFetcher.fetchCoupons(location);
			}
			
			protected void onCouponsFetched(Coupon[] coupons) {
				super.onPostExecute(coupons);

				if (coupons == null || coupons.length <= 0) {
					// Given location has no coupons, cool but we got nothing	
				} else {
					// Coupons found
					handleCoupons(location, coupons);
				}
			}

			@Override
			protected void onPostExecute(Coupon[] result) {
				// Got coupons
				onCouponsFetched(result);
			}

			@Override
			protected Coupon[] doInBackground(Void... arg0) {
				return fetchInBackground(arg0);
			}
		}.execute();
	}

	/**
	 * Function to handle any coupons successfully fetched
	 * 
	 * @param location The possitions where the coupons were fetched for
	 * @param coupons The array of coupons 
	 */
	private void handleCoupons(Location location, Coupon[] coupons) {
		// Only coupons the cache reports as new count. A fetch returning only cached coupons posts
		// nothing.
		int newCoupons = 0;
		
		// Add coupons to cache and get the count of new ones
		newCoupons = CouponCache.addCoupons(coupons);
		
		if (newCoupons > 0) {
			// We have some new coupons depending upon preferences 
			boolean show = false;
			
			// Get the shared preferences 
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);

			// Get the count of deleted notifications
			int count = prefs.getInt("keyPreferenceNoCouponNotification", 0); 

			if (count < 3) {
				show = true;
			} else {
				show = false;
			}
			
			if (show) {
				postNotification(location, newCoupons);
			}
		}
	}
	
	/**
	 * Posting with the fixed id 997 replaces any coupon notification already showing.
	 */
	protected void postNotification(Location location, int count) {
		// Get the notification manager
		NotificationManager manager = (NotificationManager) iDidApplication.getInstance().
				getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Post the new notification
		manager.notify(
				997, 
				buildNotification(location, count));
	}
	
	/**
	 * The count of new deals goes in the content info. Tapping opens ListCouponsActivity with the
	 * location extras, and dismissing broadcasts the deleted action this class listens for. Lights
	 * blink 500 ms on and 4000 ms off.
	 */
	private Notification buildNotification(Location location, int newCoupons)
	{
		// Create the intent for deleting notifications
		Intent deleteIntent = new Intent("10.com.norbetix.idid.action.coupon.notification.deleted");

		// Create the intent
		Intent intent = new Intent(iDidApplication.getInstance(), ListCouponsActivity.class);
		
		// Start the activity in a new task
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Clear any existing task before the activity is started.
		// Works together with setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		// A unique action keeps every pending intent distinct
		intent.setAction(Long.toString(System.currentTimeMillis()));
		
		// Tell the list which location we received deals for
		intent.putExtra("keyLatitude", location.getLatitude());
		intent.putExtra("keyLongitude", location.getLongitude());

		// Build the notification
		
		// TODO: Notification.Builder is available only on Android 3 or above
		Notification notification = new Notification.Builder(iDidApplication.getInstance())
				.setContentTitle(iDidApplication.getInstance().getString(R.string.titleNewDealsFound))
				.setContentText(iDidApplication.getInstance().getString(R.string.textNewDealsFound))
				.setContentInfo(Integer.toString(newCoupons))
				.setAutoCancel(true)
				.setLights(Color.argb(255, 255, 0, 255), 500, 4000)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getActivity(
						iDidApplication.getInstance(), 
						0, 
						intent, 
						PendingIntent.FLAG_UPDATE_CURRENT))
				.setDeleteIntent(PendingIntent.getBroadcast(
						iDidApplication.getInstance(),
						0,
						deleteIntent,
						0))
				.setSmallIcon(R.drawable.notification_deal_75)
				.getNotification();

		// If we are supposed to play a sound
		if (iDidApplication.getInstance().getNotificationSettings().soundCoupons) {
			notification.sound = 
					Uri.parse("android.resource://" + iDidApplication.getInstance().
							getPackageName() + "/2131034112");				
		}
		
		return notification;
	}
}
