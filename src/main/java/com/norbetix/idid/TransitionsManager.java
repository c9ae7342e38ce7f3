package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import unnamed.IdidHelper;
import unnamed.CalendarCallback;
import unnamed.EventFilter;
import unnamed.CalendarEvents;
import unnamed.Venue;
import unnamed.PlaceFinder;
import unnamed.PlaceDatabase;
import unnamed.CalendarEvent2;
import unnamed.TransitionDatabase;
import unnamed.TransitionRouteStore;
import unnamed.TriggerData;

/**
 * This class manages the transitions database. A transition is stored when the user
 * arrives at a place after staying at another place, along with the time when they
 * left and where they went to. Stored transitions can be queried by location, place
 * type and time of day.
 */
public class TransitionsManager extends BroadcastReceiver
{
	protected static final String TAG = TransitionsManager.class.getSimpleName();

	private static TransitionsManager instance = null; // Only one instance in a process.

	private boolean registered = false;
	private CalendarCallback placeListener = null;

	/**
	 * Creates a TransitionsManager. It starts listening for place entered
	 * broadcasts and schedules a daily pruning of old data.
	 * 
	 * @param service The iDidService.
	 */
	TransitionsManager(iDidService service)
	{
		instance = this;
		registerReceiver();
		placeListener = new CalendarCallback()
		{
			@Override
			public void onCalendarSet(Calendar calendar)
			{
				pruneOldData();
			}
		};
		DailyTaskExecutor.getInstance().addTask(placeListener);
		migrateDefaultCount();
	}

	/**
	 * Returns the one instance of this class.
	 * 
	 * @return The one instance of this class.
	 */
	public static TransitionsManager getInstance()
	{
		return instance;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("com.norbetix.idid.public.action.entered.place"))
		{
			String placeKey = intent.getStringExtra("keyPlaceId");
			Location location = new Location((String)null);
			location.setLatitude(intent.getDoubleExtra("keyLatitude", 0));
			location.setLongitude(intent.getDoubleExtra("keyLongitude", 0));
			onPlaceEntered(placeKey, location);
		}
	}

	/**
	 * Stops listening to events and releases resources.
	 */
	protected void release()
	{
		unregisterReceiver();
		instance = null;
	}

	/**
	 * Attempts to look back through previous transitions to compile a database of
	 * movements and labels. This is asynchronous.
	 */
	public static void backfillTransitions()
	{
		(new AsyncTask<Void, Void, Void>()
		{
			private boolean succeeded = false;

			/* (non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					TransitionDatabase.getInstance().clearTransitions();
					final long oneHundredTwentyDays = 10368000000L;
					Calendar startCalendar = Calendar.getInstance();
					startCalendar.setTimeInMillis(System.currentTimeMillis() - oneHundredTwentyDays);
					List<CalendarEvent2> events =
							CalendarEvents.getEvents(
									startCalendar,
									Calendar.getInstance(),
									EventFilter.hover(),
									true);
					if ( (events != null) && (!events.isEmpty()) )
					{
						for (int i = 1; i < events.size(); i++)
						{
							CalendarEvent2 session1 = events.get(i - 1);
							CalendarEvent2 session2 = events.get(i);
							if (session2 == null) break;
							if ( (session1.getEndTime() - session1.getStartTime() < 5 * 60 * 1000)
									|| (session1.getLocation().distanceTo(session2.getLocation()) < 300) )
							{
								continue;
							}
							TriggerData transition = new TriggerData();
							transition.location = session1.getLocation();
							transition.targetLocation = session2.getLocation();
							transition.utc = session1.getEndTime();
							transition.hour = IdidHelper.hourOfDayPlusThirtyMinutes(session1.getEndTime());
							if ( (session1.getPlaceId() != null) && (!session1.getPlaceId().isEmpty()) )
							{
								transition.startPlaceId = session1.getPlaceId();
								if (!session1.getPlaceId().startsWith("iDid-"))
								{
									Venue place = PlaceDatabase.getInstance().getPlaceByKey(session1.getPlaceId());
									if (place != null)
									{
										transition.startPlaceTypes = PlaceFinder.getInstance().filterPlaceTypes(place.tags);
									}
								}
							}
							if ( (session2.getPlaceId() != null) && (!session2.getPlaceId().isEmpty()) )
							{
								transition.endPlaceId = session2.getPlaceId();
								if (!session2.getPlaceId().startsWith("iDid-"))
								{
									Venue place = PlaceDatabase.getInstance().getPlaceByKey(session2.getPlaceId());
									if (place != null)
									{
										transition.endPlaceTypes = PlaceFinder.getInstance().filterPlaceTypes(place.tags);
									}
								}
							}
							TransitionDatabase.getInstance().addTransition(transition);
						}
					}
					succeeded = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				if (succeeded)
				{
					PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
							.putBoolean("keyTransitionsPopulated", true).commit();
				}
			}

		}).execute();
	}

	/**
	 * Registers for place entered broadcasts.
	 */
	private void registerReceiver()
	{
		if (!registered)
		{
			IntentFilter filter = new IntentFilter("com.norbetix.idid.public.action.entered.place");
			iDidApplication.getInstance().registerReceiver(this, filter);
			registered = true;
		}
	}

	/**
	 * Unregisters for place entered broadcasts.
	 */
	private void unregisterReceiver()
	{
		if (registered)
		{
			iDidApplication.getInstance().unregisterReceiver(this);
			registered = false;
		}
	}

	/**
	 * Creates a TriggerData object from two places and a time of day.
	 * 
	 * @param from The place the transition starts at.
	 * @param to The place the transition ends at.
	 * @param time The time of day of the transition, or -1 for none.
	 * @return The new transition, or null if a place is missing or the time is -1.
	 */
	public TriggerData createTransition(Venue from, Venue to, int time)
	{
		TriggerData result = null;
		if ( (time != -1) && (from != null) && (to != null) )
		{
			result = new TriggerData();
			result.startPlaceId = from.id;
			result.startPlaceTypes = PlaceFinder.getInstance().filterPlaceTypes(from.tags);
			result.location = from.location;
			result.targetLocation = to.location;
			result.endPlaceId = to.id;
			result.endPlaceTypes = PlaceFinder.getInstance().filterPlaceTypes(to.tags);
			result.utc = System.currentTimeMillis();
			result.hour = time;
		}
		return result;
	}

	/**
	 * Called when a place is entered. This stores an arrival from the first
	 * event of the last day that lasted at least five minutes.
	 * 
	 * @param placeId The ID of the place that was entered.
	 * @param location The location of the place that was entered.
	 */
	protected void onPlaceEntered(String placeId, Location location)
	{
		final long aDay = 60 * 60 * 24 * 1000;
		long fromTime = System.currentTimeMillis() - aDay;
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis(fromTime);
		List<CalendarEvent2> events =
				CalendarEvents.getEvents(
						startCalendar,
						Calendar.getInstance(),
						EventFilter.hover(),
						false);
		if ( (events != null) && (!events.isEmpty()) )
		{
			for (CalendarEvent2 event : events)
			{
				if (event.getEndTime() - event.getStartTime() >= 5 * 60 * 1000)
				{
					saveArrival(event, placeId, location);
					break;
				}
			}
		}
	}

	/**
	 * Saves an event when a place is entered.
	 * 
	 * @param event The event that contains the place that was left.
	 * @param placeId The ID of the place that is now entered.
	 * @param location The location of the place that is now entered.
	 */
	private void saveArrival(
			final CalendarEvent2 event,
			final String placeId,
			final Location location)
	{
		(new AsyncTask<Void, Void, TriggerData>()
		{
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected TriggerData doInBackground(Void... params)
			{
				TriggerData trigger = new TriggerData();
				trigger.targetLocation = location;
				trigger.utc = System.currentTimeMillis();
				trigger.hour = IdidHelper.hourOfDayPlusThirtyMinutes(event.getEndTime());
				trigger.location = event.getLocation();
				if ( (event.getPlaceId() != null) && (!event.getPlaceId().isEmpty()) )
				{
					trigger.startPlaceId = event.getPlaceId();
					if (!event.getPlaceId().startsWith("iDid-"))
					{
						Venue place = PlaceFinder.findPlaceById(event.getPlaceId());
						if (place != null)
						{
							trigger.startPlaceTypes = PlaceFinder.getInstance().filterPlaceTypes(place.tags);
						}
					}
				}
				if ( (placeId != null) && (!placeId.isEmpty()) )
				{
					trigger.endPlaceId = placeId;
					if (!placeId.startsWith("iDid-"))
					{
						Venue place = PlaceFinder.findPlaceById(placeId);
						if (place != null)
						{
							trigger.endPlaceTypes = PlaceFinder.getInstance().filterPlaceTypes(place.tags);
						}
					}
				}
				return trigger;
			}

			protected void onPostExecute(TriggerData result)
			{
				super.onPostExecute(result);
				TransitionDatabase.getInstance().addTransitionAsync(result);
			}

		}).execute();
	}

	/**
	 * Queries the transition database for a list of places that were previously
	 * visited from the given place. Duplicates are removed.
	 * 
	 * @param place The Place record to search from.
	 * @param timeOfDay The time to match, in milliseconds.
	 * @return The list of nearby transitions, or null if the place has no location.
	 */
	protected Collection<TriggerData> findTransitions(Venue place, long timeOfDay)
	{
		Collection<TriggerData> result = null;
		if ( (place != null) && ( (place.location.getLatitude() != 0) || (place.location.getLongitude() != 0) ) )
		{
			final int maxCount = 20;
			Collection<TriggerData> nearbyTransitions = TransitionDatabase.getInstance().queryByLocation(
					place.location,
					IdidHelper.hourOfDayPlusThirtyMinutes(timeOfDay),
					maxCount);
			Collection<TriggerData> typeTransitions = null;
			if ( (place != null) && (!place.id.startsWith("iDid-")) )
			{
				typeTransitions = TransitionDatabase.getInstance().queryByPlaceType(
						IdidHelper.joinColonList(PlaceFinder.getInstance().filterPlaceTypes(place.tags)),
						IdidHelper.hourOfDayPlusThirtyMinutes(timeOfDay),
						maxCount);
			}
			if (typeTransitions != null)
			{
				nearbyTransitions.addAll(typeTransitions);
			}
			Collection<TriggerData> nearTimeTransitions =
					TransitionDatabase.getInstance().queryByHour(
						IdidHelper.hourOfDayPlusThirtyMinutes(timeOfDay + (30 * 60 * 1000)), maxCount);
			if (nearTimeTransitions != null)
			{
				nearbyTransitions.addAll(nearTimeTransitions);
			}
			result = removeDuplicateTransitions(nearbyTransitions);
		}
		return result;
	}

	/**
	 * Removes old records from the database.
	 */
	private void pruneOldData()
	{
		if (TransitionDatabase.getInstance().getTransitionCount() > 1000)
		{
			// Keep at least 3 months of data.
			final long aDay = 60 * 60 * 24 * 1000;
			final long threeMonthsAgo = 90 * aDay;
			TransitionDatabase.getInstance().deleteOlderThan(System.currentTimeMillis() - threeMonthsAgo);
		}
		if (TransitionRouteStore.getInstance().getRouteCount() > 500)
		{
			// Keep at least 3 months of data.
			final long aDay = 60 * 60 * 24 * 1000;
			final long threeMonthsAgo = 90 * aDay;
			TransitionRouteStore.getInstance().clearOldRoutes(System.currentTimeMillis() - threeMonthsAgo);
		}
	}

	/**
	 * Removes duplicates from a list of transition database entries.
	 *
	 * @param transitions A list of unfiltered transitions.
	 * @return A list of filtered transitions with duplicates removed.
	 */
	protected static Collection<TriggerData> removeDuplicateTransitions(Collection<TriggerData> transitions)
	{
		Collection<TriggerData> result = transitions;
		if ( (transitions != null) && (!transitions.isEmpty()) )
		{
			final int distanceEpsilon = 600; // Meters
			result = new ArrayList<TriggerData>(transitions.size());
			for (TriggerData transition : transitions)
			{
				boolean matched = false;
				for (TriggerData existingTransition : result)
				{
					if (transition.targetLocation.distanceTo(existingTransition.targetLocation) <= distanceEpsilon)
					{
						matched = true;
						break;
					}
				}
				if (!matched)
				{
					result.add(transition);
				}
			}
			List<TriggerData> list = (ArrayList<TriggerData>)result;
			Collections.sort(list, Collections.reverseOrder(
					new TriggerData.PriorityComparator()));
			result = list;
		}
		return result;
	}

	/**
	 * Updates the default transition counts in the database once.
	 */
	private void migrateDefaultCount()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
		if (!settings.getBoolean("keyTransitionDefaultCountUpdated", false))
		{
			TransitionDatabase.getInstance().boostCountsAsync();
			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
					.putBoolean("keyTransitionDefaultCountUpdated", true).commit();
		}
	}
}
