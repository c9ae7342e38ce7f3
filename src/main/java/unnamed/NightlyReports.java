package unnamed;

import android.preference.PreferenceManager;
import android.util.Log;

import com.norbetix.idid.DailyTaskExecutor;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

import java.util.Calendar;
import java.util.List;

/**
 * Once a day, when enabled, sends a report of the day's events to self.
 */
public class NightlyReports extends CalendarCallback {
    private static final String TAG = NightlyReports.class.getSimpleName();

    private static NightlyReports instance = null;

    private iDidService service = null;
    private boolean nightlyEnabled = false;

    /**
     * Sole constructor
     * @param service An active instance of iDidService.
     */
    public NightlyReports(iDidService service) {
        this.service = service;
        instance = this;

        if (PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getBoolean("keyNightlyReports", false)) {
            enable();
        }

        // Register with manager as a daily task
        DailyTaskExecutor.getInstance().addTask(this);
    }

    /**
     * Returns the sole instance of this class or null, if no instance has been constructed yet.
     */
    public static NightlyReports getInstance() {
        return instance;
    }

    /**
     * Enables the nightly reports.
     */
    public void enable() {
        nightlyEnabled = true;
    }

    /**
     * Disables the nightly reports.
     */
    public void disable() {
        nightlyEnabled = false;
    }

    @Override
    public void onCalendarSet(Calendar calendar) {
        // Build and send the report for the day
        if (nightlyEnabled) {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.setTimeInMillis(calendar.getTimeInMillis() + (24 * 3600 * 1000));

            List<CalendarEvent2> events = CalendarEvents.getEvents(calendar, tomorrow, EventFilter.all(), true);
            try {
                String body = IdidHelper.buildEventsHtml(service, events);
                if (body != null) {
                    EmailNotifier.getInstance().send(
                            IdidHelper.buildEventsEmailSubject(service, IdidHelper.formatDate(calendar)),
                            body);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to send to self.");
            }
        }
    }
}
