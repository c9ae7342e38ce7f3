/*
 * Predicts where the user is heading from place-entry, place-exit and alarm broadcasts. It
 * attaches those predictions to the current track and turns their route and traffic estimates into
 * spoken alerts and one inbox notification. Leaving a place starts a background prediction that
 * gathers candidates from meetings, past transitions, nearby places, rules, notes, alert actions
 * and custom places. Entering a place clears the predictions and sets an alarm that predicts again
 * later. While the user moves, checkForTraffic checks arrival against the newest plot: once every
 * candidate is reached it predicts further ahead, otherwise it refreshes up to three pending ones,
 * at most every three minutes. Confirmation and cancellation broadcasts run or reverse place
 * actions, using flags on the current track to remember what ran.
 */
package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unnamed.ActionDispatcher;
import unnamed.IdidHelper;
import unnamed.AddressLookup;
import unnamed.AlertActionsDatabase;
import unnamed.CalendarEvents;
import unnamed.EventFilter;
import unnamed.LocationTriggerList;
import unnamed.CalendarEvent;
import unnamed.MeetingMonitor;
import unnamed.NoteDatabase;
import unnamed.Venue;
import unnamed.Prediction;
import unnamed.PlaceFinder;
import unnamed.PlotList;
import unnamed.DirectionsFetcher;
import unnamed.DirectionsResponse;
import unnamed.PlaceDatabase;
import unnamed.TrackRecorder;
import unnamed.CalendarEvent2;
import unnamed.SpeechAlerter;
import unnamed.TransitionDatabase;
import unnamed.TransitionRule;
import unnamed.TransitionRuleStore;
import unnamed.TriggerData;
import unnamed.VoiceNavigator;

public class PredictionsManager extends BroadcastReceiver {
    private static final String className = PredictionsManager.class.getSimpleName();
    /**
     * Set by the constructor and cleared by release, so getInstance returns null before
     * construction and after release; a second construction replaces the stored object.
     */
    private static PredictionsManager instance = null;
    /**
     * Alarms keyed by place id, so a later left-place broadcast for the same id can cancel the
     * check scheduled when that place was entered.
     */
    private HashMap<String, PendingIntent> pendingAlarms = new HashMap<>();
    /**
     * Guards against registering this receiver twice and against unregistering it when it is not
     * registered, which Android rejects with an IllegalArgumentException.
     */
    private boolean registered = false;
    /**
     * Time in milliseconds of the last prediction or refresh. updateDistances writes it on
     * background threads and onTrackUpdated writes it before a refresh; isRefreshDue reads it to
     * keep refreshes at least three minutes apart. It starts at 0, so the first refresh is always
     * due.
     */
    private long lastPredictionTime = 0;

    PredictionsManager(final iDidService iDidService) {
        instance = this;
        registerReceiver();
    }

    public static PredictionsManager getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The entered-place branch resets the trip: it empties the predictions kept on the current
        // track, removes the traffic notification and schedules a delayed traffic check for the
        // place.
        if (intent.getAction().equals("com.norbetix.idid.public.action.entered.place")) {
            // Remove all previous predictions.
            if (TrackRecorder.getInstance().getCurrent() != null
                    && TrackRecorder.getInstance().getCurrent().getEntries() != null) {
                Collection<Prediction> entries = TrackRecorder.getInstance().getCurrent().getEntries();
                // Cleared under the collection's own lock because onTrackUpdated scans and sorts
                // the same collection on a background thread while holding that lock.
                synchronized (entries) {
                    entries.clear();
                }
            }
            cancelNotification();
            String keyPlaceId = intent.getStringExtra("keyPlaceId");
            // Default delay is 1800000 ms, which is thirty minutes.
            long delay = 1800000;
            Venue currentPlace = PlaceDatabase.getInstance().getPlaceByKey(keyPlaceId);
            // For a place whose sampleCount is above 600, the delay becomes the excess times 1000
            // ms. A sampleCount of 900 gives (900 - 600) * 1000 = 300000 ms, five minutes, and
            // 2400 gives the same thirty minutes as the default.
            if (currentPlace != null && currentPlace.sampleCount > 600) {
                delay = (currentPlace.sampleCount - 600) * 1000;
            }
            scheduleTrafficCheck(keyPlaceId, delay);
        } else if (intent.getAction().equals("com.norbetix.idid.public.action.left.place")) {
            // Leaving the place makes its pending check pointless, so the check is cancelled
            // before predicting from the exit coordinates.
            cancelTrafficCheck(intent.getStringExtra("keyPlaceId"));
            String placeId = intent.getStringExtra("keyPlaceId");
            // Coordinates missing from the extras default to 0.0, giving a location at (0, 0)
            // rather than null, so requestPredictions still runs.
            Location location = new Location((String) null);
            location.setLatitude(intent.getDoubleExtra("keyLatitude", 0.0));
            location.setLongitude(intent.getDoubleExtra("keyLongitude", 0.0));
            // Passing null as the known predictions makes the background task take the
            // predictDestinations path.
            requestPredictions(placeId, location, null);
        } else if (intent.getAction().equals("23.com.norbetix.idid.action.check.for.traffic")) {
            String placeId = intent.getStringExtra("keyPlaceId");
            // Fired by the alarm from scheduleTrafficCheck. It uses the freshest known location,
            // and if none is available requestPredictions does nothing.
            Location location = iDidService.getBestLocation(iDidApplication.getInstance());
            requestPredictions(placeId, location, null);
        } else if (intent.getAction().equals("25.com.norbetix.idid.action.destination.canceled")) {
            Location start = new Location((String) null);
            start.setLatitude(intent.getDoubleExtra("keyStartLatitude", 0.0));
            start.setLongitude(intent.getDoubleExtra("keyStartLongitude", 0.0));
            Location end = new Location((String) null);
            end.setLatitude(intent.getDoubleExtra("keyEndLatitude", 0.0));
            end.setLongitude(intent.getDoubleExtra("keyEndLongitude", 0.0));
            // keyHour defaults to -1 when the extra is absent, and that value reaches
            // removeTransition unchanged.
            onDestinationCanceled(start,
                    intent.getStringExtra("keyStartPlaceId"),
                    end,
                    intent.getStringExtra("keyEndPlaceId"),
                    intent.getIntExtra("keyHour", -1));
        } else if (intent.getAction().equals("24.com.norbetix.idid.action.destination.confirmed")) {
            // Coordinates default to 0.0, which onDestinationConfirmed treats as missing, and it
            // then does nothing.
            Location start = new Location((String) null);
            start.setLatitude(intent.getDoubleExtra("keyStartLatitude", 0.0));
            start.setLongitude(intent.getDoubleExtra("keyStartLongitude", 0.0));
            Location end = new Location((String) null);
            end.setLatitude(intent.getDoubleExtra("keyEndLatitude", 0.0));
            end.setLongitude(intent.getDoubleExtra("keyEndLongitude", 0.0));
            onDestinationConfirmed(
                    start,
                    end,
                    intent.getStringExtra("keyEndPlaceId"));
        }
    }

    /**
     * Runs the prediction on a background thread and applies the result on the main thread. A null
     * location skips everything, and a null or empty result leaves the track's existing
     * predictions untouched.
     */
    private void requestPredictions(final String placeId, final Location location, final Collection<Prediction> known) {
        if (location != null) {
            new AsyncTask<Void, Void, Collection<Prediction>>() {
                @Override
                protected Collection<Prediction> doInBackground(Void... params) {
                    // With earlier predictions available, which is the case when onTrackUpdated
                    // finds every one of them reached, it searches ahead along the direction of
                    // travel; otherwise it builds a fresh list from the place being left.
                    return known != null && !known.isEmpty()
                            ? predictAhead(placeId, location, known)
                            : predictDestinations(placeId, location);
                }

                @Override
                protected void onPostExecute(Collection<Prediction> result) {
                    super.onPostExecute(result);
                    if (result != null && !result.isEmpty()) {
                        if (TrackRecorder.getInstance().getCurrent() != null) {
                            // The result replaces the current track's predictions, so later
                            // checkForTraffic calls work on this collection.
                            TrackRecorder.getInstance().getCurrent().setEntries(result);
                        }
                        // Traffic is reported only when the user is not asleep and the drive
                        // traffic option is on. Speaking the list is governed separately by the
                        // soundNavigation setting.
                        if (!SleepActionManager.getInstance().isSleeping()
                                && DriveActionManager.getInstance().getDriveActions().isTraffic()) {
                            notifyTraffic(result);
                        }
                        if (iDidApplication.getInstance().getNotificationSettings().soundNavigation) {
                            logPredictions(result);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * When iDid detects that we arrived to a certain destination, it fires up
     * actions based on the place we came from and the actual destination.
     */
    private void onDestinationConfirmed(Location start, Location end, String toPlaceId) {
        // A coordinate pair of exactly (0, 0) counts as missing, because the broadcast extras
        // default to 0.0; in that case no actions run and no notes are shown.
        if (start != null && (start.getLatitude() != 0 || start.getLongitude() != 0)
                && end != null && (end.getLatitude() != 0 || end.getLongitude() != 0)) {
            // Rules are matched between the two points with 0 as the last argument, and only rules
            // whose action is not already active are dispatched.
            Collection<TransitionRule> rules = TransitionRuleStore.getInstance().findBetween(start, end, 0);
            if (rules != null && !rules.isEmpty()) {
                for (TransitionRule rule : rules) {
                    if (rule.action != null
                            && !rule.action.active) {
                        ActionDispatcher.getInstance().dispatchAll(rule.action.actions);
                        if (TrackRecorder.getInstance().getCurrent() != null) {
                            // The flag records that actions ran for this destination;
                            // onDestinationCanceled checks it before reversing anything.
                            TrackRecorder.getInstance().getCurrent().addFlag(toPlaceId);
                        }
                    }
                }
            }

            // Independently of the rules, a custom place at the destination has its dwell actions
            // dispatched and sets the same flag, so both sources can flag one destination.
            Venue place = PlaceDatabase.getInstance().findCustomPlaceByKey(toPlaceId);
            if (place != null && place.place != null) {
                ActionDispatcher.getInstance().dispatchAll(place.place.onDwellActions);
                if (TrackRecorder.getInstance().getCurrent() != null) {
                    TrackRecorder.getInstance().getCurrent().addFlag(toPlaceId);
                }
            }

            // Notes tied to the arrival location are shown last, after all actions have been
            // dispatched.
            NotesManager.getInstance().showNotesForLocation(end, null, null, false, true);
        }
    }

    /**
     * When iDid detects we finally did not drive to a certain destination, it fires up
     * some actions in order to undo the ones that were activated on {@link #onDestinationConfirmed(Location, Location, String)}.
     */
    private void onDestinationCanceled(Location start,
                                       String startPlaceId, final Location end,
                                       String endPlaceId, final int previousHour) {
        // The transition for this start, end and hour is removed first, even when no actions ran,
        // so the cancelled trip does not stay in the transition database.
        TransitionDatabase.getInstance().removeTransition(startPlaceId, endPlaceId, previousHour);

        // Only destinations flagged by onDestinationConfirmed have actions to undo; for unflagged
        // ones the method ends after removing the transition.
        if (TrackRecorder.getInstance().getCurrent() != null
                && TrackRecorder.getInstance().getCurrent().hasFlag(endPlaceId)) {
            final Venue place = PlaceDatabase.getInstance().findCustomPlaceByKey(endPlaceId);
            // Without a custom place there are no exit actions to run, and the method returns with
            // the flag still set.
            if (place == null || place.place == null) {
                return;
            }

            if (iDidApplication.getInstance().getNotificationSettings().soundNavigation) {
                // The spoken text is the reversing phrase, the place's user name and the period
                // resource, joined with no separators added here.
                SpeechAlerter.getInstance().speak(iDidApplication.getInstance().getString(R.string.sayReversingActions) + place.userName + iDidApplication.getInstance().getString(R.string.sayPeriod));
            }
            // Exit actions act as the reversal of the dwell actions. The flag is cleared
            // afterwards, so a repeated cancel for the same destination dispatches nothing.
            ActionDispatcher.getInstance().dispatchAll(place.place.onExitActions);
            TrackRecorder.getInstance().getCurrent().removeFlag(endPlaceId);
        }
    }

    private void registerReceiver() {
        if (!registered) {
            // Place entry and exit use the default registration, while the three internal actions
            // are registered as not exported on API 33 and later, so other apps cannot deliver
            // them there.
            IntentFilter filter = new IntentFilter("com.norbetix.idid.public.action.entered.place");
            filter.addAction("com.norbetix.idid.public.action.left.place");
            iDidApplication.getInstance().registerReceiver(this, filter);

            IntentFilter appFilter = new IntentFilter("23.com.norbetix.idid.action.check.for.traffic");
            appFilter.addAction("24.com.norbetix.idid.action.destination.confirmed");
            appFilter.addAction("25.com.norbetix.idid.action.destination.canceled");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                iDidApplication.getInstance().registerReceiver(this, appFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                iDidApplication.getInstance().registerReceiver(this, appFilter);
            }
            registered = true;
        }
    }

    private void unregisterReceiver() {
        if (registered) {
            // One call removes both filters, because both were registered for this same receiver
            // object.
            iDidApplication.getInstance().unregisterReceiver(this);
            registered = false;
        }
    }

    protected void scheduleTrafficCheck(final String keyPlaceId, long delay) {
        // Null or empty place ids schedule nothing.
        if (keyPlaceId != null && !keyPlaceId.isEmpty()) {
            // Any earlier alarm for this id is cancelled first, so the map never holds two checks
            // for one place.
            cancelTrafficCheck(keyPlaceId);

            Intent intent = new Intent("23.com.norbetix.idid.action.check.for.traffic");
            intent.putExtra("keyPlaceId", keyPlaceId);
            // The PendingIntent carries the place id, which onReceive reads back when the alarm
            // fires. FLAG_CANCEL_CURRENT drops any existing matching PendingIntent, meaning the
            // same action and request code, since extras are not compared.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmMgr = (AlarmManager) iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP measures the delay against wall-clock time and wakes the device. On API
            // 19 and later set is inexact, so the check may arrive later than the delay.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
            pendingAlarms.put(keyPlaceId, alarmIntent);
        }
    }

    private void cancelTrafficCheck(final String keyPlaceId) {
        PendingIntent alarmIntent = pendingAlarms.get(keyPlaceId);
        if (alarmIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(alarmIntent);
        }
        // The map entry is removed whether or not an alarm was found, so an unknown or null id is
        // a no-op.
        pendingAlarms.remove(keyPlaceId);
    }

    protected void release() {
        // After this, getInstance returns null and no further broadcasts reach this object; alarms
        // already set are not cancelled here.
        unregisterReceiver();
        instance = null;
    }

    /**
     * Checks the current session's track for traffic while we're commuting.
     */
    public void checkForTraffic() {
        // Checked once on the calling thread so that no task starts with nothing to do, and again
        // in the background because the current track can change or start hovering before the task
        // runs.
        if (TrackRecorder.getInstance().getCurrent() != null
                && !TrackRecorder.getInstance().getCurrent().isHover()
                && TrackRecorder.getInstance().getCurrent().getLastSegment() != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (TrackRecorder.getInstance().getCurrent() != null
                            && !TrackRecorder.getInstance().getCurrent().isHover()
                            && TrackRecorder.getInstance().getCurrent().getLastSegment() != null) {
                        // onTrackUpdated therefore always runs on a background thread, with the
                        // newest segment.
                        onTrackUpdated(TrackRecorder.getInstance().getCurrent().getLastSegment());
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Every time we have new territory to explore, this method selects the three most
     * likely places that we will be potentially going to and sends them for analysis.
     */
    private void onTrackUpdated(final PlotList track) {
        // Works on the live collection owned by the current track, not a copy, so every scan and
        // sort below takes its lock.
        final Collection<Prediction> results = TrackRecorder.getInstance().getCurrent().getEntries();
        if (results == null || results.isEmpty()) {
            return;
        }

        boolean allArrived = true;
        synchronized (results) {
            for (Prediction entry : results) {
                try {
                    // Arrival is judged against the newest plot only. An empty plot list or any
                    // failure in checkArrival is caught and logged for that entry, and such an
                    // entry does not clear allArrived.
                    entry.checkArrival(track.plots.get(track.plots.size() - 1));
                    if (allArrived && !entry.arrived) {
                        allArrived = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // All the next destinations have been visited therefore we need to do another prediction.
        if (allArrived) {
            new AsyncTask<Void, Void, Venue>() {
                @Override
                protected Venue doInBackground(Void... params) {
                    // Looks back over the past 24 hours for the last place stayed at for at least
                    // five minutes, to use as the new origin.
                    return createPreviousPlace(System.currentTimeMillis());
                }

                @Override
                protected void onPostExecute(Venue place) {
                    super.onPostExecute(place);
                    if (place != null) {
                        // results is non-empty here, so requestPredictions takes the predictAhead
                        // path and looks for places beyond those already reached.
                        requestPredictions(place.id, place.location, results);
                    }
                }
            }.execute();
        } else {
            // Sort by approach count, highest first.
            synchronized (results) {
                // sortByPriority casts to List, so the track's entries must be held in a List.
                sortByPriority(results);
            }

            long currentTime = System.currentTimeMillis();
            // Update up to three destinations not yet reached and notify about them.
            if (isRefreshDue()) {
                // The timestamp is set before the task starts, so calls arriving within the next
                // three minutes do not launch a second refresh.
                lastPredictionTime = currentTime;
                new AsyncTask<Void, Void, Collection<Prediction>>() {
                    @Override
                    protected Collection<Prediction> doInBackground(Void... params) {
                        Collection<Prediction> selected = new ArrayList<>(3);
                        List<Prediction> snapshot;
                        synchronized (results) {
                            // A copy is taken under the lock so that updatePredictions, which may
                            // be slow, runs without blocking the entered-place clear.
                            snapshot = new ArrayList<>(results);
                        }
                        for (Prediction result : snapshot) {
                            // Reached destinations are skipped, and because the list was sorted by
                            // approach count, the entries kept are the highest-ranked unreached
                            // ones. With entries ranked A (arrived), B, C, D and E, the refresh
                            // updates B, C and D.
                            if (result.arrived) {
                                continue;
                            }
                            result.updatePredictions(track.plots.get(track.plots.size() - 1));

                            selected.add(result);
                            if (selected.size() >= 3) {
                                break;
                            }
                        }
                        return selected;
                    }

                    @Override
                    protected void onPostExecute(Collection<Prediction> selected) {
                        super.onPostExecute(selected);
                        // notifyTraffic still requires the soundTraffic setting before it speaks
                        // or posts anything.
                        notifyTraffic(selected);
                    }
                }.execute();
            }
        }
    }

    /**
     * Checks if it is the right time for us to update the predictions.
     */
    protected boolean isRefreshDue() {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict. With lastPredictionTime at t, a call at t + 180000 ms returns
        // false and a call at t + 180001 ms returns true.
        return currentTime - lastPredictionTime > 3 * 60 * 1000; // 3 minutes
    }

    protected long getLastPredictionTime() {
        return lastPredictionTime;
    }

    /**
     * Provides a predicted list of places we may be going to from the given place.
     */
    public Collection<Prediction> predictDestinations(final String placeId, final Location location) {
        // Candidates are gathered from seven sources in a fixed order. Most sources check contains
        // first, which relies on Prediction.equals, so an entry equal to one already present is
        // not added again.
        Collection<Prediction> result = new ArrayList<>();
        Venue startPlace = PlaceFinder.createPlace(placeId, null, location);
        long time = System.currentTimeMillis();

        // Upcoming meetings and events.
        Collection<CalendarEvent> meetings = MeetingMonitor.getInstance().getUpcomingEvents();
        // Each meeting location is geocoded on this background thread. Meetings without an
        // address, at (0, 0), or within 300 m of the current location are left out, and meeting
        // entries are added without a duplicate check.
        if (meetings != null && !meetings.isEmpty()) {
            for (CalendarEvent meetingEvent : meetings) {
                Address address = AddressLookup.geocode(meetingEvent.location);
                if (address != null) {
                    Location meetingLocation = address.getLocation();
                    if (meetingLocation != null && (meetingLocation.getLatitude() != 0 || meetingLocation.getLongitude() != 0)
                            && meetingLocation.distanceTo(location) > 300) {
                        Venue place = PlaceFinder.createPlace(address.getStreetAddress(), meetingLocation);
                        place.userName = meetingEvent.title;
                        Prediction placeEntry = new Prediction();
                        placeEntry.endPlace = place;
                        placeEntry.startPlace = startPlace;
                        result.add(placeEntry);
                    }
                }
            }
        }

        // Past transitions.
        Collection<TriggerData> nowToTriggers = TransitionsManager.getInstance().findTransitions(startPlace, time);
        // Past transitions from the start place at the current time. Targets under 600 m from the
        // start and places failing isRelevant are dropped.
        if (nowToTriggers != null && !nowToTriggers.isEmpty()) {
            for (TriggerData trigger : nowToTriggers) {
                // Skip the ones that are too close.
                if (trigger.targetLocation.distanceTo(startPlace.location) < 600) {
                    continue;
                }
                Venue keyPlace = PlaceDatabase.getInstance().getPlaceByKey(trigger.endPlaceId);
                if (keyPlace != null && isRelevant(keyPlace)) {
                    Prediction placeEntry = new Prediction();
                    placeEntry.endPlace = keyPlace;
                    placeEntry.startPlace = startPlace;
                    placeEntry.hour = IdidHelper.hourOfDayPlusThirtyMinutes(time);
                    if (!result.contains(placeEntry)) {
                        result.add(placeEntry);
                    }
                }
            }
        }
        // Just fall back to nearby locations if we can't find any other suggestions.
        if (result.isEmpty()) {
            // The nearby fallback runs only when neither meetings nor transitions produced
            // anything, because the later sources are added after this check. Nearby places within
            // 300 m of the start are excluded.
            List<Venue> locations = IdidHelper.getNearbyPlaces();
            if (locations != null && !locations.isEmpty()) {
                for (Venue nearbyPlace : locations) {
                    if (nearbyPlace.location.distanceTo(startPlace.location) > 300) {
                        Prediction placeEntry = new Prediction();
                        placeEntry.endPlace = nearbyPlace;
                        placeEntry.startPlace = startPlace;
                        if (!result.contains(placeEntry)) {
                            result.add(placeEntry);
                        }
                    }
                }
            }
        }

        // Alerts for going anywhere.
        Collection<TransitionRule> alerts = TransitionRuleStore.getInstance().findNearby(location, 0);
        // Only repeating rule actions near the current location count. The action's description is
        // used as the place key, and rules whose key resolves to no place are skipped.
        if (alerts != null && !alerts.isEmpty()) {
            for (TransitionRule transitionRule : alerts) {
                if (transitionRule.action != null
                        && transitionRule.action.repeating) {
                    Prediction placeEntry = new Prediction();
                    placeEntry.endPlace = PlaceDatabase.getInstance().getPlaceByKey(transitionRule.action.description);
                    if (placeEntry.endPlace == null) {
                        continue;
                    }
                    placeEntry.startPlace = startPlace;
                    // eta is filled from the action's triggerDistance. When an equal entry already
                    // exists, only its eta is overwritten, through updateExisting.
                    placeEntry.eta = transitionRule.action.triggerDistance;
                    if (!result.contains(placeEntry)) {
                        result.add(placeEntry);
                    } else {
                        updateExisting(placeEntry, result);
                    }
                }
            }
        }

        // Places mentioned in notes.
        List<NoteInfo> notes = (List<NoteInfo>) NoteDatabase.getInstance().getNotesRaiseBeforeArrive(true);
        if (notes != null && !notes.isEmpty()) {
            // Place resolution falls back in steps: the place database by id; then, for ids not
            // starting with iDid-, PlaceFinder by id and the nearest place; then the note's
            // address; and finally its bare location.
            for (NoteInfo noteInfo : notes) {
                Venue place = null;
                if (noteInfo.getPlaceId() != null) {
                    place = PlaceDatabase.getInstance().getPlaceByKey(noteInfo.getPlaceId());
                    if (place == null && !noteInfo.getPlaceId().startsWith("iDid-")) {
                        place = PlaceFinder.findPlaceById(noteInfo.getPlaceId());
                        if (place == null) {
                            place = PlaceFinder.findNearestPlace(noteInfo.getLocation());
                        }
                    }
                }
                if (place == null && noteInfo.getAddress() != null && !noteInfo.getAddress().isEmpty()) {
                    place = PlaceFinder.createPlace(noteInfo.getAddress(), noteInfo.getLocation());
                }
                if (place == null) {
                    place = PlaceFinder.createPlace(null, noteInfo.getLocation());
                }
                if (place != null) {
                    Prediction placeEntry = new Prediction();
                    placeEntry.endPlace = place;
                    placeEntry.startPlace = startPlace;
                    if (!result.contains(placeEntry)) {
                        result.add(placeEntry);
                    }
                }
            }
        }

        // Future locations suggested by alert actions.
        List<AlertActions> actions = AlertActionsDatabase.getInstance().getAll();
        if (actions != null && !actions.isEmpty()) {
            for (AlertActions action : actions) {
                // Every stored alert action contributes a place built from its id, name and
                // location, unless createPlace returns null.
                Venue place = PlaceFinder.createPlace(action.placeId, action.placeName, action.getLocation());
                if (place != null) {
                    Prediction placeEntry = new Prediction();
                    placeEntry.endPlace = place;
                    placeEntry.startPlace = startPlace;
                    if (!result.contains(placeEntry)) {
                        result.add(placeEntry);
                    }
                }
            }
        }

        // Some custom places actions.
        Collection<Venue> customPlaces = PlaceDatabase.getInstance().getCustomPlaces();
        if (customPlaces != null && !customPlaces.isEmpty()) {
            for (Venue place : customPlaces) {
                // A custom place is included only when it has a place record and its dwell actions
                // hold at least one automation or some enabled setting.
                if (place.place == null || ((place.place.onDwellActions.automations.automations == null || place.place.onDwellActions.automations.automations.isEmpty()) && !place.place.onDwellActions.settings.isAny())) {
                    continue;
                }
                Prediction placeEntry = new Prediction();
                placeEntry.endPlace = place;
                placeEntry.startPlace = startPlace;
                if (!result.contains(placeEntry)) {
                    result.add(placeEntry);
                }
            }
        }

        // Sorting, the distance update and the lastPredictionTime stamp all happen in
        // updateDistances.
        return updateDistances(result);
    }

    private Collection<Prediction> logPredictions(Collection<Prediction> result) {
        if (iDidApplication.getInstance().getNotificationSettings().soundNavigation) {
            StringBuilder spokenText = new StringBuilder();
            spokenText.append("Most likely destinations are: ");
            try {
                int index = 0;
                for (Prediction entry : result) {
                    // The user-given name is preferred over the place name when it is non-empty. A
                    // null endPlace throws; the exception is caught, and the text built so far is
                    // still spoken.
                    spokenText.append(entry.endPlace.userName != null && !entry.endPlace.userName.isEmpty() ? entry.endPlace.userName : entry.endPlace.name);
                    spokenText.append(", ");
                    // The check runs after appending, so up to four names are spoken: index values
                    // 0, 1 and 2 continue, and the fourth entry, at index 3, ends the loop. Each
                    // name is followed by a comma.
                    if (index++ > 2) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SpeechAlerter.getInstance().speak(spokenText.toString());
        }
        return result;
    }

    private Collection<Prediction> updateDistances(Collection<Prediction> result) {
        // sortByVisits casts to List, and both callers pass ArrayLists. The most-visited
        // destinations come first.
        sortByVisits(result);
        // Quickly calculate the approximate distance to the destinations.
        Location bestLocation = iDidService.getBestLocation(iDidApplication.getInstance());
        // A location at exactly (0, 0) is treated as unknown, and the entries then keep their
        // earlier distance values.
        if (bestLocation != null
                && (bestLocation.getLatitude() != 0 || bestLocation.getLongitude() != 0)) {
            for (Prediction placeEntry : result) {
                placeEntry.update(bestLocation);
            }
        }
        // Stamping here makes any fresh prediction count as a refresh, so onTrackUpdated waits
        // three minutes from this moment before refreshing.
        lastPredictionTime = System.currentTimeMillis();
        return result;
    }

    protected Collection<Prediction> predictAhead(String placeId, Location currentLocation, Collection<Prediction> previousPredictions) {
        Collection<Prediction> result = null;
        Location location = iDidService.getBestLocation(iDidApplication.getInstance());
        if (location != null) {
            // currentLocation is the previous place's location when called from onTrackUpdated, so
            // the bearing from it to the present position gives the direction of travel.
            float bearing = currentLocation.bearingTo(location);

            // Two points lie 16093.4 m, ten miles, from the present position, at 60 degrees either
            // side of that bearing. The search box below spans just these two points.
            Location one = IdidHelper.offsetLocation(location, bearing - 60, 16093.4f);
            Location three = IdidHelper.offsetLocation(location, bearing + 60, 16093.4f);

            LatLngBounds.Builder builder = LatLngBounds.builder();
            builder.include(new LatLng(one.getLatitude(), one.getLongitude()));
            builder.include(new LatLng(three.getLatitude(), three.getLongitude()));
            LatLngBounds latLngBounds = builder.build();
            Location northeast = new Location((String) null);
            northeast.setLatitude(latLngBounds.northeast.latitude);
            northeast.setLongitude(latLngBounds.northeast.longitude);
            Location southwest = new Location((String) null);
            southwest.setLatitude(latLngBounds.southwest.latitude);
            southwest.setLongitude(latLngBounds.southwest.longitude);
            // Places inside the box are fetched with 20 as the third argument, and
            // removeNearbyDuplicates then collapses places within 300 m of one already kept.
            Collection<Venue> places = removeNearbyDuplicates(PlaceDatabase.getInstance().getPlacesInBounds(
                    northeast, southwest,
                    20));
            if (places != null && !places.isEmpty()) {
                Collection<Prediction> entries = new ArrayList<>(places.size());
                for (Venue place : places) {
                    if (isRelevant(place)) {
                        Prediction placeEntry = new Prediction();
                        placeEntry.endPlace = place;
                        // startPlace is rebuilt from placeId alone, with no name or location.
                        placeEntry.startPlace = PlaceFinder.createPlace(placeId, null, null);

                        // Add it to the list if it does not already exist in the current predictions.
                        if (!previousPredictions.contains(placeEntry)) {
                            entries.add(placeEntry);
                        }
                    }
                }
                result = updateDistances(entries);
            }
        }

        // Returns null when there is no location or no place in the box; requestPredictions treats
        // null as nothing found.
        return result;
    }

    private boolean isRelevant(Venue place) {
        long time = System.currentTimeMillis();
        // A place passes when it has at least two visits and its weekday or weekend majority
        // matches today; equal counts match both. For timeCluster 0, at least timeSpace days must
        // also have passed since the last visit. With timeSpace 7 and a last visit three days ago,
        // such a place is rejected for four more days.
        return place.visits >= 2
                && !((place.weekdayCount > place.weekendCount)
                && IdidHelper.isWeekend(System.currentTimeMillis()))
                && !((place.weekdayCount < place.weekendCount)
                && !IdidHelper.isWeekend(System.currentTimeMillis()))
                && !(place.timeCluster == 0 && time < place.lastVisitTime + place.timeSpace * 24.0 * 60.0 * 60.0 * 1000.0);
    }

    private void sortByVisits(Collection<Prediction> result) {
        if (result != null && !result.isEmpty()) {
            // Descending by visit count. Collections.sort is stable, so places with equal counts
            // keep the order in which their sources added them.
            Collections.sort((List<Prediction>) result, new Comparator<Prediction>() {
                @Override
                public int compare(Prediction lhs, Prediction rhs) {
                    return rhs.endPlace.visits - lhs.endPlace.visits;
                }
            });
        }
    }

    private void updateExisting(Prediction placeEntry, Collection<Prediction> result) {
        // We cheat here, we already know that we have the place in our predictions
        // therefore we need to find it and update the eta field only.
        for (Prediction cached : result) {
            // Every equal entry gets the new eta, not only the first.
            if (cached.equals(placeEntry)) {
                cached.eta = placeEntry.eta;
            }
        }
    }

    public static Collection<Venue> removeNearbyDuplicates(Collection<Venue> places) {
        // Null or empty input is returned as given; otherwise a new list is returned.
        if (places != null && !places.isEmpty()) {
            List<Venue> nonDuplicates = new ArrayList<>(places.size());
            placesLoop: for (Venue place : places) {
                for (Venue nonDuplicate : nonDuplicates) {
                    // Greedy and order-dependent: each place is compared only with places already
                    // kept and is dropped if any lies within 300 m. With A, B 200 m from A, and C
                    // 250 m from B but 400 m from A, A and C are kept and B is dropped.
                    if (place.location.distanceTo(nonDuplicate.location) <= 300) {
                        continue placesLoop;
                    }
                }
                nonDuplicates.add(place);
            }
            places = nonDuplicates;
        }
        return places;
    }

    public void notifyTraffic(Collection<Prediction> predictions) {
        boolean heavyTraffic = false;
        boolean moderateTraffic = false;
        boolean placesClosed = false;

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        // Each unreached prediction can add up to two lines: an hourly note reminder and a
        // slow-traffic report. The three flags collect which kinds occurred.
        for (Prediction placeEntry : predictions) {
            if (placeEntry.arrived) {
                continue;
            }
            long currentTime = System.currentTimeMillis();
            // Notify the user about reported notes every hour.
            if (placeEntry.note != null && !placeEntry.note.isEmpty() && (currentTime - placeEntry.startTime) > 60 * 60 * 1000) {
                placeEntry.startTime = currentTime;
                placesClosed = true;
                SpannableStringBuilder finalText = new SpannableStringBuilder();
                finalText.append(placeEntry.endPlace.getLabel());
                finalText.append(placeEntry.note);
                finalText.setSpan(new ForegroundColorSpan(iDidApplication.getInstance().getResources().getColor(android.R.color.holo_blue_dark)), 0, finalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                inboxStyle.addLine(finalText);
            }
            // Skip if traffic is normal or if it has been reported in a 60 minutes window.
            if (placeEntry.score != -2
                    && placeEntry.score != -1
                    || (((currentTime - placeEntry.lastSeen) <= 60 * 60 * 1000)
                    && placeEntry.score == placeEntry.count)) {
                continue;
            }
            if (placeEntry.score == -2) {
                heavyTraffic = true;
            }
            if (placeEntry.score == -1) {
                moderateTraffic = true;
            }
            // count holds the last reported score and lastSeen its time; the skip test above
            // compares against both.
            placeEntry.lastSeen = currentTime;
            placeEntry.count = placeEntry.score;
            // Each line reads as the place label, the traffic duration text with the now marker,
            // the plain duration text with the normal marker, and the type name when present.
            SpannableStringBuilder finalText = new SpannableStringBuilder();
            finalText.append(placeEntry.endPlace.getLabel());
            finalText.append(": ");
            finalText.append(placeEntry.label);
            finalText.append("(");
            finalText.append(iDidApplication.getInstance().getString(R.string.textNow));
            finalText.append(") ");
            finalText.append(placeEntry.name);
            finalText.append("(");
            finalText.append(iDidApplication.getInstance().getString(R.string.textNormal));
            finalText.append(")");
            if (placeEntry.typeName != null && !placeEntry.typeName.isEmpty()) {
                finalText.append(" - ");
                finalText.append(placeEntry.typeName);
            }
            finalText.setSpan(new ForegroundColorSpan(iDidApplication.getInstance().getResources().getColor(android.R.color.holo_blue_dark)), 0, finalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            inboxStyle.addLine(finalText);
        }
        // Speaking also needs an active, non-hovering track; posting the notification below does
        // not.
        if ((heavyTraffic || moderateTraffic || placesClosed)
                && iDidApplication.getInstance().getNotificationSettings().soundTraffic
                && TrackRecorder.getInstance().getCurrent() != null
                && !TrackRecorder.getInstance().getCurrent().isHover()) {
            String trafficReport = VoiceNavigator.getInstance().buildTrafficReport(predictions);
            if (trafficReport != null && !trafficReport.isEmpty()) {
                SpeechAlerter.getInstance().speak(trafficReport);
            }
        }
        if ((heavyTraffic || moderateTraffic || placesClosed)
                && iDidApplication.getInstance().getNotificationSettings().soundTraffic) {
            Intent notificationIntent = new Intent(iDidApplication.getInstance(), DestinationsActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(iDidApplication.getInstance(), 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // Title and text follow the most severe finding: heavy traffic, then moderate traffic,
            // then closed places.
            Notification.Builder builder = iDidApplication.newNotificationBuilder(iDidApplication.getInstance()).
                    setAutoCancel(true).
                    setWhen(System.currentTimeMillis()).
                    setContentIntent(contentIntent).setContentTitle(
                    heavyTraffic || moderateTraffic ? iDidApplication.getInstance().getText(R.string.titlePossibleTraffic) : iDidApplication.getInstance().getText(R.string.titlePlacesClosed)).
                    setContentText(heavyTraffic ? iDidApplication.getInstance().getString(R.string.textSomeHeavyTraffic) :
                            moderateTraffic ? iDidApplication.getInstance().getString(R.string.textSomeModerateTraffic) :
                                    placesClosed ? iDidApplication.getInstance().getString(R.string.textSomePlacesAreClosed) :
                                            "").setSmallIcon(
                    R.drawable.notification_navigate_red_32);
            inboxStyle.setBigContentTitle(iDidApplication.getInstance().getString(R.string.titlePossibleTraffic));
            inboxStyle.setSummaryText(heavyTraffic ? iDidApplication.getInstance().getString(R.string.textSomeHeavyTraffic) :
                    moderateTraffic ? iDidApplication.getInstance().getString(R.string.textSomeModerateTraffic) :
                            placesClosed ? iDidApplication.getInstance().getString(R.string.textSomePlacesAreClosed) :
                                    "");
            builder.setStyle(inboxStyle);
            Notification notification = builder.build();
            if (iDidApplication.getInstance().getNotificationSettings().soundTraffic) {
                notification.sound = Uri.parse("android.resource://" + iDidApplication.getInstance().getPackageName() + "/" + R.raw.failure);
            }
            NotificationManager nm = (NotificationManager) iDidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 995 makes each post replace the previous one, and cancelNotification
            // removes it when a place is entered.
            nm.notify(995, notification);
        }
    }

    public Venue getUpcomingPlace(long time) {
        String upcomingPlaceId = findUpcomingPlaceId(time);
        return upcomingPlaceId != null && !upcomingPlaceId.isEmpty() ? PlaceDatabase.getInstance().getPlaceByKey(upcomingPlaceId) : null;
    }

    private String findUpcomingPlaceId(long time) {
        // Searches the 24 hours starting 1 ms after time and returns the place of the first event,
        // in the order CalendarEvents gives them, that lasts at least five minutes. Returns null
        // when none qualifies.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time + 1);
        // For time = T the window runs from T + 1 to T + 1 + 86400000 ms.
        time = start.getTimeInMillis() + 24 * 60 * 60 * 1000;

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(time);
        List<CalendarEvent2> events = CalendarEvents.getEvents(start, end, EventFilter.hover(), true);
        if (events != null && !events.isEmpty()) {
            for (CalendarEvent2 event : events) {
                // Skip short routes to cut down some noise.
                if (event.getEndTime() - event.getStartTime() < 5 * 60 * 1000) {
                    continue;
                }
                return event.getPlaceId();
            }
        }
        return null;
    }

    private String findPreviousPlaceId(long time) {
        // Mirror of findUpcomingPlaceId over the 24 hours ending 1 ms before time, called with
        // false as the last argument.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(time - 1);
        // For time = T the window runs from T - 1 - 86400000 to T - 1 ms.
        time = end.getTimeInMillis() - 24 * 60 * 60 * 1000;

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);
        List<CalendarEvent2> events = CalendarEvents.getEvents(start, end, EventFilter.hover(), false);
        if (events != null && !events.isEmpty()) {
            for (CalendarEvent2 event : events) {
                // Skip short routes to cut down some noise.
                if (event.getEndTime() - event.getStartTime() < 5 * 60 * 1000) {
                    continue;
                }
                return event.getPlaceId();
            }
        }
        return null;
    }

    public Venue getPreviousPlace(long time) {
        String placeId = findPreviousPlaceId(time);
        // Looks the id up in the place database, while createPreviousPlace builds a place from the
        // same id through PlaceFinder. Both return null when no event qualifies.
        return placeId != null && !placeId.isEmpty() ? PlaceDatabase.getInstance().getPlaceByKey(placeId) : null;
    }

    protected Venue createPreviousPlace(long time) {
        String previousPlaceId = findPreviousPlaceId(time);
        // onTrackUpdated uses this as the origin for predicting ahead.
        return previousPlaceId != null && !previousPlaceId.isEmpty() ? PlaceFinder.createPlace(previousPlaceId, null, null) : null;
    }

    public static void loadPlaceDescription(Prediction placeEntry) {
        if (placeEntry != null && placeEntry.endPlace != null
                && placeEntry.endPlace.id != null && !placeEntry.endPlace.id.isEmpty()) {
            // The description becomes the entry's note, which notifyTraffic repeats hourly as a
            // highlighted line.
            placeEntry.note = PlaceFinder.getPlaceDescription(placeEntry.endPlace.id);
        }
    }

    public static void updateTrafficEstimate(Prediction placeEntry, Location start, boolean iterated) {
        computeTrafficEstimate(placeEntry, start, iterated);
    }

    private static void computeTrafficEstimate(Prediction placeEntry, Location start, boolean iterated) {
        try {
            // A cached estimate for the same destination location is copied in, so no directions
            // request is made.
            Prediction cached = LocationTriggerList.getInstance().find(placeEntry.endPlace.location);
            if (cached != null) {
                placeEntry.copyFrom(cached);
            } else {
                DirectionsResponse routeSummary;
                // When iterated is true the route is reversed, asking for directions from the
                // destination back to start.
                if (!iterated) {
                    routeSummary = DirectionsFetcher.getDirections(start, placeEntry.endPlace.location);
                } else {
                    routeSummary = DirectionsFetcher.getDirections(placeEntry.endPlace.location, start);
                }
                int duration = routeSummary.getDuration();
                // A duration of -1 means no route; the entry and the cache are then left
                // unchanged.
                if (duration != -1) {
                    int trafficDuration = routeSummary.getTrafficDuration();
                    // sampleCount takes the larger of the plain and traffic durations.
                    placeEntry.sampleCount = (trafficDuration > duration ? trafficDuration : duration);
                    placeEntry.name = routeSummary.getDurationText();
                    placeEntry.label = routeSummary.getTrafficDurationText();
                    placeEntry.averageDuration = routeSummary.getDistance();
                    placeEntry.timestamp = System.currentTimeMillis();
                    // Traffic counts only when it adds more than 240 to the duration, and it is
                    // heavy when it also exceeds 1.75 times the duration. With duration 600, a
                    // traffic duration of 1200 scores -2 (over 1050), 900 scores -1, and 800
                    // scores 1 (only 200 more).
                    if (trafficDuration - duration > 240) {
                        if (trafficDuration > (duration * 1.75)) {
                            placeEntry.score = -2;
                        } else {
                            placeEntry.score = -1;
                        }
                    } else {
                        placeEntry.score = 1;
                    }
                    // Only fresh results are cached; a cache hit is not added again.
                    LocationTriggerList.getInstance().add(placeEntry);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing route summary, is logged and swallowed, so callers
            // see no error.
            e.printStackTrace();
        }
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) iDidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted by notifyTraffic under the same id.
        nm.cancel(995);
    }

    /**
     * Sorts the list by approach count, highest first.
     */
    private static void sortByPriority(Collection<Prediction> results) {
        // Reorders in place, and the caller holds the collection's lock. The sort is stable, so
        // equal approach counts keep their order.
        Collections.sort((List<Prediction>) results, new Comparator<Prediction>() {
            @Override
            public int compare(Prediction lhs, Prediction rhs) {
                return rhs.approachCount - lhs.approachCount;
            }
        });
    }

    /**
     * Returns a sorted copy of the results with custom places first.
     */
    public static Collection<Prediction> sortHighlightedFirst(Collection<Prediction> results) {
        if (results != null && !results.isEmpty()) {
            // Copies before sorting, so the caller's collection, possibly the track's shared one,
            // is not reordered. The stable sort keeps each group's existing order.
            List<Prediction> resultsCopy = new ArrayList<>(results.size());
            resultsCopy.addAll(results);
            Collections.sort(resultsCopy, new Comparator<Prediction>() {
                @Override
                public int compare(Prediction lhs, Prediction rhs) {
                    // Equal custom flags compare as 0, so only the custom-or-not split changes the
                    // order.
                    if (lhs.endPlace.custom == rhs.endPlace.custom) {
                        return 0;
                    }
                    return lhs.endPlace.custom ? -1 : 1;
                }
            });
            results = resultsCopy;
        }
        return results;
    }
}
