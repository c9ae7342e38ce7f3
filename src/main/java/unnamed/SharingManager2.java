/*
 * Keeps one shared list of users who receive this device's location, and decides when to push
 * updates to them through SharingManager. Consumers are grouped by sharing action. Period and
 * always shares also get expiry entries. The always group is saved to the default shared
 * preferences, and the constructor restores it when getInstance first creates the object.
 * updateFromCurrentTrip drops expired consumers and then sends only after a move of at least 100
 * m, an hour without sending, or a newly added consumer.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.norbetix.idid.AutomationActivity;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SharingManager2 
{
	private static final String TAG = SharingManager2.class.getSimpleName();
	private static SharingManager2 instance = null;
	private boolean enabled = false;
	/**
	 * Maps an action string to the users added under it. addConsumers skips anyone already in
	 * consumers, so a user is added under only one action at a time.
	 */
	private HashMap<String,List<String>> consumersByType = null;
	/**
	 * Flat list of current recipients, which is what gets passed to SharingManager.sendLocation.
	 */
	private List<String> consumers = null;
	/**
	 * Each entry pairs a user with a wall-clock expiry time in milliseconds.
	 */
	private List<TimestampedText> expiringEntries = null;
	/**
	 * Starts as a Location with no fix at 0,0, so the null branch in sendLocation is not taken.
	 * The first send depends instead on lastUpdateTime still being 0.
	 */
	private Location lastLocation = null;
	/**
	 * Set whenever a consumer is added, so the next trip update sends whatever the distance and
	 * time.
	 */
	private boolean forceUpdate = false;
	/**
	 * elapsedRealtime of the last trip-driven send; 0 means none has happened yet.
	 */
	private long lastUpdateTime = 0L;

	/**
	 * Sharing is enabled only when SharingManager is logged in and the keySharingContext
	 * preference is true. Saved always-consumers are added again with a null duration, which also
	 * shows the turn-on notification when sharing is disabled.
	 */
	protected SharingManager2()
	{
        consumersByType = new HashMap<String,List<String>>();
		consumers = new ArrayList<String>();
		expiringEntries = new ArrayList<TimestampedText>();
		lastLocation = new Location((String)null);
		
		enabled = SharingManager.getInstance().isLoggedIn() 
				&& PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getBoolean("keySharingContext", false);
		
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getStringSet("keyAlwaysConsumers", null);				
		if (set != null && set.size() > 0)				
			addConsumers("B.com.norbetix.idid.action.share.always", new ArrayList<String>(set), null);
	}
	
    public static SharingManager2 getInstance()
    {
        if (instance == null)
            instance = new SharingManager2();
        return instance;
    }
	
	public Collection<String> getConsumers()
	{
		return consumers;
	}
	
	public boolean isSharingWith(String username)
	{
		return consumers != null && consumers.contains(username); 
	}
	
	public void enable()
	{
		enabled = true;
	}
	
	public void disable()
	{
		enabled = false;
	}
	
	public void updateFromCurrentTrip()
	{
		if (TrackRecorder.getInstance().getCurrent() != null)
		{
	        sendLocation(TrackRecorder.getInstance().getCurrent().getLastSegment());
		}
	}	
	
	/**
	 * The trip only decides whether to send; the position sent comes from
	 * iDidService.getBestLocation. Expired entries are removed first, even when nothing is sent.
	 * The iterator's remove is used here because removeConsumer does not touch expiringEntries.
	 */
	private void sendLocation(PlotList currentTrip)
	{
		if (expiringEntries.size() > 0)
		{
			long now = System.currentTimeMillis();
			Iterator<TimestampedText> iterator = expiringEntries.iterator();
			while (iterator.hasNext())
			{
				TimestampedText entry = iterator.next();
				if (entry.time < now) // expired
				{
					iterator.remove();
					removeConsumer(entry.text);
					
					// Removes the expired user from every action list, not only the always list
					// that removeConsumer cleans.
					for (List<String> consumers : consumersByType.values())
					{
						consumers.remove(entry.text);
					}
				}
			}		
		}
		
		if (currentTrip != null 
			&& enabled 
			&& !consumers.isEmpty())
		{
			Location location = iDidService.getBestLocation(iDidApplication.getInstance());
			if (location != null)
			{
				// For example, a 40 m move 20 minutes after the last send sends nothing, while the
				// same move after 61 minutes sends.
				boolean nearbyMove = false;
				if (lastLocation != null)				
				{
					nearbyMove = location.distanceTo(lastLocation) >= 100f; // 100 meters
				}
				else
					nearbyMove = true;
				
				boolean recentUpdate = false;
				if (lastUpdateTime != 0L)
				{
					long delta = SystemClock.elapsedRealtime() - lastUpdateTime;
					recentUpdate = delta < 3600*1000L; // updated at least once per hour
				}
				else
					recentUpdate = false;
				
				if (nearbyMove 
					|| recentUpdate == false
					|| forceUpdate)
				{
					SharingManager.getInstance().sendLocation(location, consumers);			
	    			lastLocation = location;
	    			lastUpdateTime = SystemClock.elapsedRealtime();
	    			forceUpdate = false;
				}
			}
		}
	}
	
	/**
	 * Sends at once to all consumers, with no distance or time check, and leaves lastLocation and
	 * lastUpdateTime unchanged.
	 */
	public void sendCurrentLocation()
	{
		if (enabled)
		{
			Location location = iDidService.getBestLocation(iDidApplication.getInstance());
			if (location != null)
			{
				SharingManager.getInstance().sendLocation(location, consumers);
			}
		}
	}
	
	public void addConsumers(String action, List<String> friends, Long duration)
	{
		// When sharing is disabled, the notification asks the user to turn it on, but the
		// consumers are still recorded.
		if (!enabled)
			showSharingNotification();
		
		List<String> consumersForType = consumersByType.get(action);
		if (consumersForType == null)
		{
			consumersForType = new ArrayList<String>();
			consumersByType.put(action, consumersForType);
		}
		
		for (String friend : friends)
		{
			if (!consumers.contains(friend)) // ignore duplicates
			{
				consumersForType.add(friend);
				// Called after the friend is put in this action's list, so the saved always set
				// already includes them.
				addConsumer(friend, action);

				// Friends already sharing were skipped above, so re-adding a user extends no
				// expiry. A duration of 30 minutes arrives as 1,800,000 ms; a null duration gives
				// one hour.
				if (action.equals("1.com.norbetix.idid.action.share.for.period"))
				{
					long startTime = System.currentTimeMillis();				
					long delta = 60*60*1000l; // default 1 hour
					if (duration != null)
						delta = duration.longValue();
					long ends = startTime+delta;
					
					TimestampedText entry = new TimestampedText(friend, ends);
					expiringEntries.add(entry);
				}
				else if (action.equals("B.com.norbetix.idid.action.share.always"))
				{
					long delta = 365*24*60*60*1000l; // one year
					long ends = System.currentTimeMillis()+delta;
					
					TimestampedText entry = new TimestampedText(friend, ends);
					expiringEntries.add(entry);
				}
			}
		}
	}
	
	public void removeConsumers(List<String> friends)
	{
		// A null list means stop sharing with everyone. The always set is then saved from the
		// now-empty consumers list, which clears it. Otherwise each friend is removed from
		// consumers, the always list, the expiry entries and every action list.
		if (friends == null)
		{
			consumers.clear();
			expiringEntries.clear();
			consumersByType.clear();

			// clear persisted list of consumers on a complete stop
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
            	.putStringSet("keyAlwaysConsumers", new HashSet<String>(consumers))
            	.commit();  
		}
		else
		{
			for (String friend : friends)
			{
				removeConsumer(friend);
				for (Iterator<TimestampedText> iterator = expiringEntries.iterator(); iterator.hasNext();)
					if (iterator.next().text.equals(friend))
						iterator.remove();
			}
			
			// update lists in hash table
			for (List<String> list : consumersByType.values())
			{
				for (String friend : friends)
				{
					list.remove(friend);
				}
			}
		}
	}
	
	public boolean hasConsumers()
	{
		return consumers.size() > 0;
	}
	
	/**
	 * addConsumers creates no expiry entries for trip shares, so only the lists need clearing
	 * here.
	 */
	protected void clearTripConsumers()
	{
		List<String> friends = consumersByType.get("0.com.norbetix.idid.action.share.current.trip");
		if (friends != null)
		{
			for (String friend : friends)
			{
				removeConsumer(friend);
			}
			friends.clear();
		}
	}
		
	/**
	 * Saves the always set only for the always action, and reads it from consumersByType, so the
	 * caller must already have added the user to that list.
	 */
	private void addConsumer(String user, String Action)
	{
		consumers.add(user);
		forceUpdate = true;
		
		// Persist list of always-on consumers
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit();
		
		if (Action.equals("B.com.norbetix.idid.action.share.always"))
		{			
            List<String> friends = consumersByType.get(Action);		
            if (friends != null && friends.size() > 0)
            {            	
            	editor.putStringSet("keyAlwaysConsumers", new HashSet<String>(friends));
            } 
		}
        editor.commit();
	}
	
	/**
	 * Saves the always list after each removal whenever that list exists, even when the user was
	 * not in it.
	 */
	private void removeConsumer(String user)
	{
		List<String> list = consumersByType.get("B.com.norbetix.idid.action.share.always");
		if (list != null && list.size() > 0)
			list.remove(user);
		
		consumers.remove(user);
		
		if (list != null)
		{
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
	        	.putStringSet("keyAlwaysConsumers", new HashSet<String>(list))
	        	.commit();
		}
	}
	
	/**
	 * Tapping opens AutomationActivity in a fresh task. The current-time action makes each intent
	 * distinct, and FLAG_CANCEL_CURRENT replaces any earlier pending intent. The fixed
	 * notification id makes a new notification replace the previous one.
	 */
	private void showSharingNotification()
	{
		NotificationManager notificationManager = (NotificationManager) iDidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(iDidApplication.getInstance());
		String title = iDidApplication.getInstance().getString(R.string.titleSharingContext);
		builder.setContentTitle(title)
			.setContentText(iDidApplication.getInstance().getString(R.string.textTurnOnSharingContext))
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(PendingIntent.getActivity(iDidApplication.getInstance(), 0, new Intent(iDidApplication.getInstance(),
			                        AutomationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
			                        .setAction(Long.toString(System.currentTimeMillis())),
			                        PendingIntent.FLAG_CANCEL_CURRENT))
			.setSmallIcon(R.drawable.ic_menu_allfriends)
			.setLights(0, 0, 0);
		Notification notification = builder.build();
		notificationManager.notify(986, notification);
	}
}
