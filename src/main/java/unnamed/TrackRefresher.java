/*
 * Runs a throttled refresh in which several managers re-check meetings, sharing, sleep, traffic
 * and alerts, after which it broadcasts that a new track is available. Message processing inside
 * the refresh has its own, longer interval.
 */
package unnamed;

import android.content.Intent;
import android.os.SystemClock;

import com.norbetix.idid.AlertActionsManager;
import com.norbetix.idid.PredictionsManager;
import com.norbetix.idid.SleepReporter;
import com.norbetix.idid.iDidApplication;

import java.util.Map;

public class TrackRefresher {
    private static final String TAG = TrackRefresher.class.getSimpleName();

    private static TrackRefresher instance = null;

    private long lastRefresh = 0;
    private long lastSync = 0;

    public static TrackRefresher getInstance() {
        if (instance == null) {
            instance = new TrackRefresher();
        }

        return instance;
    }

    public void refresh(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime keeps this interval immune to wall-clock changes, and a lastRefresh of 0
        // means no refresh has run yet.
        if (force || (lastRefresh == 0) || ((now - lastRefresh) >= (1000 * 30))) {
            // Refresh the dependent managers at most every 30 seconds, unless forced
            lastRefresh = now;
            MeetingMonitor.getInstance().checkMeetings();
            SharingManager2.getInstance().updateFromCurrentTrip();
            SleepReporter.getInstance().checkSleepSession();
            PredictionsManager.getInstance().checkForTraffic();
            AlertActionsManager.getInstance().checkAlerts();

            // Process messages at most every 20 minutes
            long nowTime = System.currentTimeMillis();
            // Uses wall-clock time. 1000 * 60 * 20 is 1,200,000 ms, and because lastSync starts at
            // 0, the first refresh always processes messages.
            if ((nowTime - lastSync) > (1000 * 60 * 20)) {
                SharingManager.getInstance().processMessages((Map) null);
                lastSync = nowTime;
            }

            // Finally notify listeners of the new track
            Intent modelChanged = new Intent("9.com.norbetix.idid.action.new.track");
            iDidApplication.getInstance().sendBroadcast(modelChanged);
        }
    }
}
