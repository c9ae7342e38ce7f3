package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.norbetix.idid.ListMyPlacesActivity;
import com.norbetix.idid.MyPlacesContentProvider;
import com.norbetix.idid.R;
import com.norbetix.idid.TransitionsManager;

import java.util.Calendar;
import java.util.List;

/**
 * Rebuilds the saved places from the visits (HOVER events) in the calendar, in the background,
 * then rebuilds the transitions between them.
 */
public class PlaceSyncManager {

	private static final String TAG = PlaceSyncManager.class.getSimpleName();

	// The same history as TransitionsManager.backfillTransitions reads.
	private static final long HISTORY_MILLIS = 10368000000L;

	private static PlaceSyncManager instance = null;

	private Context context = null;
	private AsyncTask<Void, Void, Integer> syncTask = null;

	public PlaceSyncManager(Context context) {
		this.context = context;
		instance = this;
	}

	public static PlaceSyncManager getInstance() {
		return instance;
	}

	public void clearInstance() {
		if (syncTask != null) {
			syncTask.cancel(false);
		}
		instance = null;
	}

	/**
	 * Replays the visits of the last 120 days into the saved places; visits a place already counts
	 * are skipped. With force (the user's "recreate my places") the places and place-type visits
	 * are cleared first, custom places keep their names and actions, and a notification tells
	 * when it is done. Without a calendar to read nothing changes. A sync already running is not
	 * started again.
	 */
	public void syncPlaces(final boolean force) {
		if (syncTask != null && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}

		syncTask = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return rebuildPlaces(force, this);
			}

			@Override
			protected void onPostExecute(Integer count) {
				onPlacesSynced(force, count);
			}
		};
		// The thread pool keeps the long replay from holding up the app's serial tasks.
		syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private int rebuildPlaces(boolean force, AsyncTask<Void, Void, Integer> task) {
		PlaceDatabase places = PlaceDatabase.getInstance();
		if (places == null) {
			return 0;
		}

		List<Venue> customPlaces = null;
		try {
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(System.currentTimeMillis() - HISTORY_MILLIS);
			List<CalendarEvent2> visits = CalendarEvents.getEvents(start, Calendar.getInstance(), EventFilter.hover(), true);
			if (visits == null) {
				// No calendar to read the history from: the places stay as they are.
				return places.getPlaceCount();
			}

			if (force) {
				customPlaces = places.getCustomPlaces();
				places.clearPlaces();
				if (PlaceTypeDatabase.getInstance() != null) {
					PlaceTypeDatabase.getInstance().clearPlaceTypes();
				}
			}

			for (CalendarEvent2 visit : visits) {
				if (task.isCancelled()) {
					break;
				}
				if (visit == null || visit.getStartTime() == null) {
					continue;
				}

				Venue place = findVisitedPlace(visit);
				if (place == null) {
					continue;
				}
				long time = visit.getStartTime();
				Venue saved = places.getPlaceByKey(place.id);
				if (saved != null && saved.lastVisitTime >= time) {
					continue;
				}

				// The same two inputs TripSession gives savePlace for a visit: its start and
				// its length in seconds.
				place.lastVisitTime = time;
				place.sampleCount = visit.getEndTime() != null ? (int) ((visit.getEndTime() - time) / 1000) : 0;
				places.savePlace(place);
				if (!place.hidden) {
					IdidHelper.recordPlaceVisit(place, time);
				}
			}

			if (customPlaces != null) {
				for (Venue custom : customPlaces) {
					if (places.getPlaceByKey(custom.id) != null) {
						places.updatePlace(custom);
					} else {
						places.savePlace(custom);
					}
				}
			}

			TransitionsManager.backfillTransitions();
			return places.getPlaceCount();
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			if (customPlaces != null) {
				try {
					for (Venue custom : customPlaces) {
						if (places.getPlaceByKey(custom.id) != null) {
							places.updatePlace(custom);
						} else {
							places.savePlace(custom);
						}
					}
					return places.getPlaceCount();
				} catch (Exception restoreError) {
					IdidHelper.logException(TAG, restoreError);
				}
			}
		}
		return 0;
	}

	/**
	 * The place of a visit: by its place id, else its reference, else what is at its location.
	 */
	private Venue findVisitedPlace(CalendarEvent2 visit) {
		Venue place = null;
		String placeId = visit.getPlaceId();
		if (placeId != null && !placeId.isEmpty()) {
			place = PlaceFinder.findPlaceById(placeId);
			if (place == null && placeId.startsWith("iDid-")) {
				place = PlaceFinder.createPlace(visit.getAddress(), visit.getLocation());
				if (place != null) {
					place.id = placeId;
				}
			}
		}
		if (place == null) {
			place = PlaceFinder.findPlaceByReference(visit.getPlaceReference());
		}
		if (place == null && PlaceFinder.getInstance() != null) {
			place = PlaceFinder.getInstance().lookupNearby(visit.getLocation());
		}
		return place;
	}

	private void onPlacesSynced(boolean force, Integer count) {
		Log.i(TAG, "Saved places after sync: " + count);

		context.getContentResolver().notifyChange(MyPlacesContentProvider.CONTENT_URI, null);
		context.sendBroadcast(new Intent("13.com.norbetix.idid.action.my.places.changed"));

		if (force) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(997, new Notification.Builder(context)
					.setContentTitle(context.getString(R.string.titleMyPlaces))
					.setContentText(count + context.getString(R.string.textPluralPeriod))
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(PendingIntent.getActivity(context, 0,
							new Intent(context, ListMyPlacesActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setSmallIcon(R.drawable.ic_menu_home_amber)
					.build());
		}
	}
}
