/*
 * Collects location fixes from the Play Services fused provider and the platform LocationManager,
 * filters them, and groups accepted fixes into still, moving and trail batches that start, extend
 * or end tracks in TrackRecorder. Both sources call onLocationChanged, which runs isPlotAccepted
 * and then processPlot. processPlot estimates speed against the previous accepted plot and, by the
 * kind of the current track, decides when a batch is full and what it becomes. Two alarms keep the
 * loop going: the wait-time alarm re-feeds a copy of the last plot stamped with the current time,
 * and the wakeup alarm restarts updates with a wake lock held. setHighPower and setLowPower swap
 * all thresholds together and re-register updates, while one shared instance is kept in a static
 * field.
 */
package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.FriendLookup;
import unnamed.IdidHelper;
import unnamed.PlaceDatabase;
import unnamed.PlotList;
import unnamed.SharingManager2;
import unnamed.SpeechAlerter;
import unnamed.TrackRecorder;
import unnamed.TrackRefresher;
import unnamed.Venue;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * One object is the receiver for both alarms and the listener for both location sources, so every
 * callback works on the same batch lists and lastPlot.
 */
public class PlotStream extends BroadcastReceiver implements
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    private static final String TAG = PlotStream.class.getSimpleName();
    /**
     * Set by the constructor and cleared by shutdown, so the next getInstance after a shutdown
     * builds a fresh object with fresh setup.
     */
    private static PlotStream instance = null;

    /**
     * Delay before the wakeup alarm fires. Besides the one-minute default, useDrivingWaitTime sets
     * 30 minutes, and that exact value also acts as a marker: setLowPower keeps it, and
     * processPlot treats it as a long stop.
     */
    private long waitTimeMillis = 1 * 60 * 1000;
    /**
     * Fixes whose accuracy radius exceeds this many meters are dropped in isPlotAccepted.
     */
    private int maxInaccuracy = 60;
    /**
     * In processPlot, the part of an accuracy radius above this value is subtracted from the
     * distance between plots.
     */
    private int accuracyThreshold = 20;
    private long requestIntervalMillis = 15000;
    /**
     * Derived from the 15000 ms interval: fastest 10000 ms, minimum plot gap 5000 ms and stale age
     * 30000 ms. The power setters recompute them whenever the interval changes.
     */
    private long fastestIntervalMillis = (long) (2.0 / 3.0 * requestIntervalMillis);
    private long minPlotIntervalMillis = (long) (1.0 / 3.0 * requestIntervalMillis);
    /**
     * Also the delay of the wait-time alarm, so a copy of the last plot is injected once no fresh
     * fix arrives for this long.
     */
    private long staleMillis = 2 * requestIntervalMillis;
    private int minDistance = 0;
    private int stillBatchSize = 4;
    private int movingBatchSize = 2;
    /**
     * Computed once from the initial movingBatchSize, giving 6. The power setters do not recompute
     * it, so it stays 6.
     */
    private int trailBatchSize = movingBatchSize * 3;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Tell whether each source currently has a request registered; refreshLocation re-registers
     * both when either is false.
     */
    private boolean locationRequested = false;
    private boolean locationUpdatesActive = false;
    /**
     * Both start false, so the first call to either power setter always runs.
     */
    private boolean highPower = false;
    private boolean lowPower = false;
    private boolean receiverRegistered = false;

    private LocationManager locationManager = null;
    private Criteria criteria = null;
    private LocationRequest locationRequest = null;
    private GoogleApiClient googleApiClient = null;

    /**
     * Most recent accepted plot; it is the reference for speed, ordering and minimum-interval
     * checks and the source of the wait-time copy.
     */
    private Plot lastPlot = null;
    /**
     * Slow plots waiting to confirm a stop; cleared whenever a batch is handed to TrackRecorder.
     */
    private List<Plot> stillPlots = new ArrayList<Plot>();
    /**
     * Plots faster than the walking threshold, counted towards starting a driving track or, above
     * the upper limit, stopping tracking.
     */
    private List<Plot> movingPlots = new ArrayList<Plot>();
    /**
     * Plots that will be appended as the next path segment of the current track.
     */
    private List<Plot> trailPlots = new ArrayList<Plot>();

    /**
     * Assigns the static field before setup, so any getInstance call made during the setup steps
     * returns this object instead of building a second one.
     */
    protected PlotStream() {
        super();

        instance = this;
        // The fused request is built from the initial field values. Until registerWakeupReceiver
        // creates the wake lock, acquiring and releasing it do nothing.
        setupGoogleApi();
        setupLocationManager();
        registerWakeupReceiver();
    }

    /**
     * Creates the instance lazily on first call; later calls return the same object until shutdown
     * clears it.
     */
    public static PlotStream getInstance() {
        if (instance == null) {
            instance = new PlotStream();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any exception from either action, including a missing action, is logged, and
            // rescheduleWakeup(true) stops updates and arms the next wakeup so the cycle keeps
            // running.
            if (intent.getAction().equals("9.com.norbetix.idid.wakeup")) {
                refreshLocation();
            } else if (intent.getAction().equals("0.com.norbetix.idid.plot.wait.time.expired")) {
                onWaitTimeExpired();
            }
        } catch (Exception ex) {
            IdidHelper.logException(TAG, ex);
            rescheduleWakeup(true);
        }
    }

    protected void shutdown() {
        // rescheduleWakeup arms a wakeup alarm as a side effect, so cancelWakeupAlarm has to run
        // after it, at the end.
        rescheduleWakeup(true);
        unregisterWakeupReceiver();
        teardownLocationManager();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        cancelWakeupAlarm();
        instance = null;
    }

    protected boolean isLowPower() {
        return lowPower;
    }

    protected void useDrivingWaitTime() {
        // Only a driving track switches to the 30-minute wait; otherwise the value is left as it
        // was.
        if (TrackRecorder.getInstance().getCurrent() != null &&
                TrackRecorder.getInstance().getCurrent().isDriving()) {
            waitTimeMillis = 30 * 60 * 1000;
        }
    }

    protected void resetWaitTime() {
        waitTimeMillis = 1 * 60 * 1000;
    }

    protected void onForeground() {
        refreshLocation();
    }

    public void resumeTracking() {
        // Switches to high power first, so refreshLocation registers updates with the high-power
        // request values.
        setHighPower();
        refreshLocation();
        SharingManager2.getInstance().updateFromCurrentTrip();
    }

    /**
     * Ends the current track and starts a new hover track at the last accepted plot. It is asked
     * on every refresh once the screen has been off for 4 hours, so a track begun within the last
     * 4 hours (begun with the screen off) is kept.
     */
    protected void startNewSession() {
        // Example: if the last plot is 5 hours after the track's start, the gap exceeds 4 ×
        // 3,600,000 = 14,400,000 ms and a new hover track begins; at 3 hours nothing changes.
        // Before the first accepted plot this does nothing.
        if (lastPlot != null && (TrackRecorder.getInstance().getCurrent() == null
                || lastPlot.getTime() - TrackRecorder.getInstance().getCurrent().getEvent().getStartTime() > 4 * 60 * 60 * 1000)) {
            List<Plot> plots = new ArrayList<Plot>(1);
            plots.add(lastPlot);
            // All three lists are cleared so plots gathered for the old track are not merged into
            // the new one.
            clearLists(stillPlots, trailPlots, movingPlots);
            TrackRecorder.getInstance().startHoverTrack(new PlotList(plots));
        }
    }

    /**
     * Removes both registrations and requests them again, so new values in locationRequest and
     * criteria take effect. If the client is not connected, connect() is called instead, and
     * onConnected registers later and sets locationRequested. Separate try blocks let a failed
     * removal still be followed by a new request.
     */
    private synchronized void restartLocationUpdates() {
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                locationRequested = false;
            }

            if (locationManager != null) {
                locationManager.removeUpdates(this);
                locationUpdatesActive = false;
            }
        } catch (Exception ex) {
            IdidHelper.logException(TAG, ex);
        }

        try {
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                            locationRequest, this);
                    locationRequested = true;
                } else {
                    googleApiClient.connect();
                }
            }

            if (locationManager != null) {
                // The platform registration uses requestIntervalMillis and minDistance directly;
                // criteria picks the provider.
                locationManager.requestLocationUpdates(
                        requestIntervalMillis,
                        minDistance, criteria, this, null);
                locationUpdatesActive = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the wake lock and arms the wait-time alarm before asking for a fix, then pushes the
     * last known location through the normal filter. That fix is rejected if it is older than
     * staleMillis or not newer than lastPlot.
     */
    private void refreshLocation() {
        try {
            acquireWakeLock();
            setWaitTimeAlarm();
            // Without Play Services, googleApiClient is null, so locationRequested never becomes
            // true and every refresh re-registers platform updates.
            if (!locationRequested || !locationUpdatesActive) {
                restartLocationUpdates();
            }
            onLocationChanged(getLastLocation());
        } catch (Exception ex) {
            IdidHelper.logException(TAG, ex);
            rescheduleWakeup(true);
        }
    }

    /**
     * Guarded by the flag, so repeated calls cost nothing. Values: interval 15000 ms gives fastest
     * 10000, minimum plot gap 5000 and stale 30000; updates need 30 m of movement; a stop needs 8
     * slow plots.
     */
    private void setHighPower() {
        if (!highPower) {
            maxInaccuracy = 60;
            accuracyThreshold = 20;
            requestIntervalMillis = 15000;
            fastestIntervalMillis = (long) (2.0 / 3.0 * requestIntervalMillis);
            minPlotIntervalMillis = (long) (1.0 / 3.0 * requestIntervalMillis);
            minDistance = 30;
            staleMillis = 2 * requestIntervalMillis;
            stillBatchSize = 8;
            movingBatchSize = 2;
            waitTimeMillis = 60000;

            // locationRequest and criteria must be updated before restartLocationUpdates, because
            // the restart re-registers with these same objects.
            if (locationRequest != null) {
                locationRequest.setPriority(100);
                locationRequest.setInterval(requestIntervalMillis);
                locationRequest.setFastestInterval(fastestIntervalMillis);
                locationRequest.setSmallestDisplacement((float) minDistance);
            }
            if (criteria != null) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            }
            restartLocationUpdates();

            highPower = true;
            lowPower = false;
            iDidApplication.getInstance().updateNotification();
            if (iDidApplication.getInstance().getNotificationSettings().soundDebug) {
                SpeechAlerter.getInstance().speak("Setting high power.");
            }
        }
    }

    /**
     * Values: interval 30000 ms gives fastest 20000, minimum plot gap 10000 and stale 60000;
     * accuracy up to 150 m is accepted; updates need 100 m of movement.
     */
    private void setLowPower() {
        if (!lowPower) {
            maxInaccuracy = 150;
            accuracyThreshold = 50;
            requestIntervalMillis = 30000;
            fastestIntervalMillis = (long) (2.0 / 3.0 * requestIntervalMillis);
            minPlotIntervalMillis = (long) (1.0 / 3.0 * requestIntervalMillis);
            minDistance = 100;
            staleMillis = 2 * requestIntervalMillis;
            stillBatchSize = 6;
            movingBatchSize = 3;

            // A 30-minute wait set by useDrivingWaitTime is kept. Otherwise the wait is reset to
            // one minute and doubled to two minutes when the current event's place resolves to a
            // custom venue.
            if (waitTimeMillis != 1000 * 60 * 30) {
                waitTimeMillis = 1000 * 60 * 1;
                if (TrackRecorder.getInstance().getCurrent() != null &&
                        TrackRecorder.getInstance().getCurrent().getEvent().getPlace() != null) {
                    Venue venue = PlaceDatabase.getInstance()
                            .getPlaceByKey(TrackRecorder.getInstance().getCurrent().getEvent().getPlace().id);
                    if (venue != null && venue.custom) {
                        waitTimeMillis *= 2;
                    }
                }
            }

            if (locationRequest != null) {
                locationRequest.setPriority(102);
                locationRequest.setInterval(requestIntervalMillis);
                locationRequest.setFastestInterval(fastestIntervalMillis);
                locationRequest.setSmallestDisplacement((float) minDistance);
            }
            if (criteria != null) {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }
            restartLocationUpdates();

            lowPower = true;
            highPower = false;
            iDidApplication.getInstance().updateNotification();
            if (iDidApplication.getInstance().getNotificationSettings().soundDebug) {
                SpeechAlerter.getInstance().speak("Setting low power.");
            }
        }
    }

    /**
     * With stop set, the wait-time alarm is cancelled and both registrations are removed, so the
     * next wakeup finds the flags false and re-registers. Either way the wakeup alarm is armed
     * waitTimeMillis from now in elapsed time, and the wake lock is released.
     */
    private void rescheduleWakeup(boolean stop) {
        if (stop) {
            cancelWaitTimeAlarm();
            try {
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                            this);
                    locationRequested = false;
                }

                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                    locationUpdatesActive = false;
                }
            } catch (Exception ex) {
                IdidHelper.logException(TAG, ex);
            }
        }

        setWakeupAlarm(waitTimeMillis + SystemClock.elapsedRealtime());
        releaseWakeLock();
    }

    /**************
     * GPS SERVICE (LISTENER)
     *************************/

    public Location getLastLocation() {
        Location loc = null;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        if (loc == null && locationManager != null) {
            loc = locationManager.getLastKnownLocation(locationManager
                    .getBestProvider(criteria, true));
        }
        return loc;
    }

    /**
     * The copy has zero distance from lastPlot, so processPlot computes speed 0. A device that
     * gets no new fixes, for example because of the minimum-distance filter, still fills the still
     * or trail batches.
     */
    private void onWaitTimeExpired() {
        Log.e(TAG, "Plot Collector Timer expired.");
        if (lastPlot != null) {
            Plot plot = new Plot(lastPlot);
            plot.setTime(System.currentTimeMillis());
            onLocationChanged(plot);
        }
        // The alarm is re-armed each time, so copies keep arriving every staleMillis until real
        // fixes reset it through refreshLocation.
        setWaitTimeAlarm();
    }

    @Override
    public synchronized void onLocationChanged(Location loc) {
        if (loc == null)
            return;

        loc.setAltitude(0);

        if (isPlotAccepted(loc)) {
            Plot plot = new Plot(loc);
            processPlot(plot);
            // lastPlot is updated only after processPlot, so processPlot compares against the
            // previous plot.
            lastPlot = plot;
        }
    }

    /**
     * Speed example with accuracyThreshold 20: a 100 m move between a 25 m fix and a 10 m fix
     * gives d = 100 − 5 = 95. Over 15 s, t = 15.001 and s ≈ 6.33 m/s, which counts as moving.
     */
    private void processPlot(Plot plot) {
        boolean reschedule = false;
        boolean longStop = false;

        // The first accepted plot has nothing to compare with, so it goes to stillPlots without a
        // speed.
        if (lastPlot == null) {
            stillPlots.add(plot);
        } else {
            float d = plot.distanceTo(lastPlot);
            if (plot.getAccuracy() >= accuracyThreshold) {
                d = d - (plot.getAccuracy() - accuracyThreshold);
            }
            if (lastPlot.getAccuracy() >= accuracyThreshold) {
                d = d - (lastPlot.getAccuracy() - accuracyThreshold);
            }
            // The extra millisecond keeps t above zero. A negative or NaN speed fails the s > 0
            // test and becomes 0.
            double t = (plot.getTime() - lastPlot.getTime() + 1) / 1000.0;
            double s = d / t / 1;
            if (!(s > 0))
                s = 0;

            plot.setSpeed((float) s);

            if (TrackRecorder.getInstance().getCurrent() != null) {
                if (TrackRecorder.getInstance().getCurrent().isHover()) {
                    // 7 mph in m/s
                    if (s > 3.1292800903320312) {
                        movingPlots.add(plot);
                        // With movingBatchSize 2, a driving track starts after 4 fast plots, or
                        // after 2 if ActivityMonitor reports driving. It is seeded with trail and
                        // moving plots in time order, and high power is set first.
                        if (movingPlots.size() >= movingBatchSize + 2 ||
                                (movingPlots.size() >= movingBatchSize &&
                                        ActivityMonitor.getInstance().isDriving())
                                ) {
                            PlotList tPlotList = new PlotList(mergeLists(trailPlots, movingPlots));
                            clearLists(stillPlots, trailPlots, movingPlots);
                            setHighPower();
                            TrackRecorder.getInstance().startDrivingTrack(tPlotList);
                            TrackRefresher.getInstance().refresh(true);
                        }
                    } else {
                        // Fast plots are not cleared by slow ones, so they keep counting until the
                        // trail batch of 6 is flushed together with them.
                        trailPlots.add(plot);
                        if (trailPlots.size() >= trailBatchSize) {
                            trailPlots = mergeLists(trailPlots, movingPlots);
                            // Power drops only if the flushed batch held no fast plots.
                            if (movingPlots.isEmpty()) {
                                setLowPower();
                                reschedule = true;
                                // Only the 30-minute wait counts as a long stop, so
                                // rescheduleWakeup(true) removes updates; otherwise updates keep
                                // running and only the wakeup alarm is re-armed.
                                longStop = (waitTimeMillis == 1000 * 60 * 30);
                            }
                            TrackRecorder.getInstance().getCurrent().addSegment(new PlotList(trailPlots));
                            clearLists(trailPlots, movingPlots);
                            TrackRefresher.getInstance().refresh(false);
                        }
                    }
                } else if (TrackRecorder.getInstance().getCurrent().isDriving()) {
                    if (s <= 3.1292800903320312) {
                        stillPlots.add(plot);
                        // Any pending path is saved as a segment before the hover track starts.
                        // The hover track gets one plot with the position of the last slow plot
                        // and the time of the first, dating the stop to when slowing began.
                        if (stillPlots.size() >= stillBatchSize) {
                            List<Plot> pList = mergeLists(trailPlots, movingPlots);
                            if (!pList.isEmpty()) {
                                TrackRecorder.getInstance().getCurrent().addSegment(new PlotList(pList));
                                TrackRefresher.getInstance().refresh(true);
                            }
                            List<Plot> plots = new ArrayList<Plot>(1);
                            plots.add(new Plot(stillPlots.get(stillPlots.size() - 1)));
                            plots.get(0).setTime(stillPlots.get(0).getTime());
                            PlotList tPlotList = new PlotList(plots);
                            clearLists(stillPlots, trailPlots, movingPlots);
                            TrackRecorder.getInstance().startHoverTrack(tPlotList);
                            TrackRefresher.getInstance().refresh(true);
                        }
                    } else if (s > 89.40799713134766) { // 200 mph in m/s
                        movingPlots.add(plot);
                        // Tracking stops after 2 × movingBatchSize such plots, which is 4 at
                        // either power setting.
                        if (movingPlots.size() >= movingBatchSize * 2) {
                            PlotList tPlotList = new PlotList(movingPlots);
                            clearLists(movingPlots);
                            TrackRecorder.getInstance().stopTracking(tPlotList);
                            TrackRefresher.getInstance().refresh(true);
                        }
                    } else {
                        // Pending slow and outlier plots are folded back into the trail, so a
                        // brief slowdown is kept as path once normal speed resumes.
                        trailPlots = mergeLists(stillPlots, trailPlots, movingPlots);
                        clearLists(stillPlots, movingPlots);
                        trailPlots.add(plot);
                        if (trailPlots.size() >= trailBatchSize) {
                            TrackRecorder.getInstance().getCurrent().addSegment(new PlotList(trailPlots));
                            clearLists(stillPlots, trailPlots, movingPlots);
                            TrackRefresher.getInstance().refresh(false);
                        }
                    }
                } else if (TrackRecorder.getInstance().getCurrent().isFlying()) {
                    if (s <= 3.1292800903320312) {
                        stillPlots.add(plot);
                        // The hover track starts with every collected slow plot, after any pending
                        // trail has been saved as a segment.
                        if (stillPlots.size() >= stillBatchSize) {
                            if (!trailPlots.isEmpty()) {
                                TrackRecorder.getInstance().getCurrent().addSegment(new PlotList(trailPlots));
                                TrackRefresher.getInstance().refresh(true);
                            }
                            PlotList tPlotList = new PlotList(stillPlots);
                            clearLists(stillPlots, trailPlots, movingPlots);
                            TrackRecorder.getInstance().startHoverTrack(tPlotList);
                            TrackRefresher.getInstance().refresh(true);
                        }
                    } else {
                        trailPlots.add(plot);
                        if (trailPlots.size() >= trailBatchSize) {
                            trailPlots = mergeLists(stillPlots, trailPlots, movingPlots);
                            TrackRecorder.getInstance().getCurrent().addSegment(new PlotList(trailPlots));
                            // Power drops only when no slow plots were pending when the trail
                            // batch was flushed.
                            if (stillPlots.isEmpty()) {
                                setLowPower();
                                reschedule = true;
                            }
                            clearLists(stillPlots, trailPlots, movingPlots);
                            TrackRefresher.getInstance().refresh(false);
                        }
                    }
                }
            } else {
                // With no current track, a hover track starts once stillBatchSize plots are
                // collected, at any speed.
                stillPlots.add(plot);
                if (stillPlots.size() >= stillBatchSize) {
                    PlotList tPlotList = new PlotList(stillPlots);
                    clearLists(stillPlots, trailPlots, movingPlots);
                    TrackRecorder.getInstance().startHoverTrack(tPlotList);
                    TrackRefresher.getInstance().refresh(true);
                }
            }
        }

        // Rescheduling happens after all list work, so a stop removes updates only once the batch
        // has been handed on.
        if (reschedule)
            rescheduleWakeup(longStop);
    }

    /**
     * Clears each list in place. trailPlots may have been reassigned to a merged list, so callers
     * pass the current references.
     */
    private void clearLists(List<Plot>... lists) {
        if (lists != null & lists.length > 0) {
            for (List<Plot> l : lists) {
                l.clear();
            }
        }
    }

    /**
     * Returns a new list holding every element, sorted with Plot.TimeComparator. It returns null
     * only when no lists are given, and every call here passes at least one.
     */
    private List<Plot> mergeLists(List<Plot>... lists) {
        List<Plot> plots = null;

        if (lists != null && lists.length > 0) {
            plots = new ArrayList<Plot>();

            for (List<Plot> l : lists) {
                plots.addAll(l);
            }

            Collections.sort(plots, new Plot.TimeComparator());
        }

        return plots;
    }

    /**
     * Checks run in this order: accuracy, age, ordering, minimum gap, speed. At high power, a 70 m
     * fix, a fix 31 s old, or one arriving 4 s after the last is dropped.
     */
    private boolean isPlotAccepted(Location loc) {
        if (loc == null) {
            return false;
        }

        if (loc.getAccuracy() > maxInaccuracy) {
            Log.e(TAG,
                    "Dropping inaccurate plot with accuracy: "
                            + loc.getAccuracy());
            return false;
        }

        long now = System.currentTimeMillis();
        if (now - loc.getTime() > staleMillis) {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm:s.S", Locale.US);
            Log.e(TAG,
                    "Received stale location: ignoring. Now: "
                            + sdf.format(now) + " Plot time: "
                            + sdf.format(loc.getTime()));
            return false;
        }

        // Rejecting times at or before lastPlot keeps the time difference positive, so the speed
        // division below cannot divide by zero or go negative.
        if (lastPlot != null && lastPlot.getTime() >= loc.getTime()) {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm:s.S", Locale.US);
            Log.e(TAG,
                    "Plot is not aging: ignoring. Previous: "
                            + sdf.format(lastPlot.getTime()) + " Current: "
                            + sdf.format(loc.getTime()));
            return false;
        }

        if ((lastPlot != null)
                && ((loc.getTime() - lastPlot.getTime()) < minPlotIntervalMillis)) {
            Log.e(TAG, "Dropping plot that came too soon: "
                    + (loc.getTime() - lastPlot.getTime()) + " ms.");
            return false;
        }

        // Speed in m/s above which a plot is treated as bogus
        if ((lastPlot != null)
                && ((loc.distanceTo(lastPlot) / ((loc.getTime() - lastPlot
                .getTime()) / 1000.0)) > 1020.8699951171875)) {
            Log.e(TAG, "Dropping plot that is too fast.");
            return false;
        }

        return true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only logged; updates from the other source are unaffected.
        Log.e(TAG, "Location provider: " + provider + " is disabled.");
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-enabling a provider triggers a refresh, which re-registers updates if either flag is
        // false.
        refreshLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // An available provider triggers a refresh; out-of-service is only logged, and any other
        // status is ignored.
        switch (status) {
            case LocationProvider.AVAILABLE:
                refreshLocation();
                break;
            case LocationProvider.OUT_OF_SERVICE:
                Log.e(TAG, "Location provider: " + provider + " is out of service.");
                break;
            default:
                break;
        }
    }

    /**************
     * GPS SERIVCE IMPLEMENTATION (LOCATION PROVIDER)
     ***********************************************/

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; platform updates are registered separately in restartLocationUpdates, so
        // fixes can still arrive.
        Log.e(TAG, "Google Play Services Location Manager failed. Using native." + connectionResult.getErrorCode());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs after connect() from setup or from restartLocationUpdates. It registers fused
        // updates, then feeds the last fused fix through the filter and announces it with a
        // broadcast.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                locationRequest, this);
        locationRequested = true;
        Location loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (loc != null) {
            FriendLookup.getInstance().loadSelfFromAccount();
            onLocationChanged(loc);
            Intent returnIntent = new Intent("38.com.norbetix.idid.action.location.available");
            iDidApplication.getInstance().sendBroadcast(returnIntent);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; locationRequested stays true, so refreshLocation does not re-register
        // because of a suspension.
        Log.e(TAG, "Google Play Services Location Client Suspended");
    }

    private void registerWakeupReceiver() {
        // Registers for both alarm actions on the application context and creates one partial wake
        // lock. The flag keeps a second call from registering twice.
        if (!receiverRegistered) {
            IntentFilter iF = new IntentFilter("0.com.norbetix.idid.plot.wait.time.expired");
            iF.addAction("9.com.norbetix.idid.wakeup");
            iDidApplication.getInstance().registerReceiver(this, iF);
            receiverRegistered = true;
            wakeLock = ((PowerManager) iDidApplication.getInstance().getSystemService(iDidApplication.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "9.com.norbetix.idid.wakeup");
        }
    }

    private void unregisterWakeupReceiver() {
        if (receiverRegistered) {
            iDidApplication.getInstance().unregisterReceiver(this);
            receiverRegistered = false;
        }
        // The wake lock is released even when the receiver was not registered.
        releaseWakeLock();
    }

    private synchronized void acquireWakeLock() {
        // Acquired with no timeout. The isHeld check keeps at most one acquire outstanding, so a
        // single release frees the lock.
        if ((wakeLock != null) && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private synchronized void releaseWakeLock() {
        if ((wakeLock != null) && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**************
     * ALARMS
     *****************************/

    private void setWakeupAlarm(long time) {
        // Uses an elapsed-time alarm that wakes the device. The same action and request code with
        // FLAG_CANCEL_CURRENT mean each call replaces any pending wakeup.
        AlarmManager am = (AlarmManager) iDidApplication.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("9.com.norbetix.idid.wakeup");

        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time,
                PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, i,
                        PendingIntent.FLAG_CANCEL_CURRENT));
    }

    private void cancelWakeupAlarm() {
        AlarmManager mgr = (AlarmManager) iDidApplication.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        // Builds an intent with the same action and request code so the cancel matches the alarm
        // set in setWakeupAlarm.
        Intent i = new Intent("9.com.norbetix.idid.wakeup");
        PendingIntent pI = PendingIntent.getBroadcast(
                iDidApplication.getInstance(), 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.cancel(pI);
    }

    private void setWaitTimeAlarm() {
        AlarmManager am = (AlarmManager) iDidApplication.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("0.com.norbetix.idid.plot.wait.time.expired");
        long elapsedTime = SystemClock.elapsedRealtime();

        // Uses a non-waking elapsed-time alarm, so it fires staleMillis from now only while the
        // device is awake, replacing any pending one.
        am.set(AlarmManager.ELAPSED_REALTIME, elapsedTime + staleMillis,
                PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, i,
                        PendingIntent.FLAG_CANCEL_CURRENT));
    }

    private void cancelWaitTimeAlarm() {
        AlarmManager mgr = (AlarmManager) iDidApplication.getInstance()
                .getSystemService(Context.ALARM_SERVICE);
        // Matches the action and request code used by setWaitTimeAlarm so the pending wait alarm
        // is the one cancelled.
        Intent i = new Intent("0.com.norbetix.idid.plot.wait.time.expired");
        PendingIntent pI = PendingIntent.getBroadcast(
                iDidApplication.getInstance(), 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.cancel(pI);
    }

    private void setupGoogleApi() {
        GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
        // Without Play Services, locationRequest and googleApiClient stay null and every fused
        // path is skipped, leaving only the platform manager.
        if (checker.isGooglePlayServicesAvailable(iDidApplication.getInstance()) == ConnectionResult.SUCCESS) {
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(100);
            locationRequest.setInterval(requestIntervalMillis);
            locationRequest.setFastestInterval(fastestIntervalMillis);
            locationRequest.setSmallestDisplacement((float) minDistance);

            googleApiClient = new GoogleApiClient.Builder(
                    iDidApplication.getInstance())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
            googleApiClient.connect();
        } else {
            Log.e(TAG, "Google location services not available on device.");
        }
    }

    private void setupLocationManager() {
        locationManager = (LocationManager) iDidApplication.getInstance()
                .getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            // Starts with fine accuracy; setLowPower switches it to coarse and setHighPower back
            // to fine.
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
        } else {
            Log.e(TAG, "No native location services available on device.");
        }
    }

    private void teardownLocationManager() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
                // With the manager set to null, later restarts and lookups skip the platform
                // source.
                locationManager = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
