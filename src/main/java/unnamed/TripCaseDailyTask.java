package unnamed;

import com.norbetix.idid.DailyTaskExecutor;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

import java.util.Calendar;

/**
 * Once a day, when auto-add is on, sends the day's trips and visits to TripCase.
 */
public class TripCaseDailyTask extends CalendarCallback {
    private static TripCaseDailyTask instance = null;

    private iDidService service = null;
    private boolean autoAddEnabled = false;

    /**
     * Sole constructor
     * @param service An active instance of iDidService.
     */
    public TripCaseDailyTask(iDidService service) {
        this.service = service;
        instance = this;

        if (iDidApplication.getInstance().getDataManager().filterAutoAdd) {
            enableAutoAdd();
        }

        // Register with manager as a daily task
        DailyTaskExecutor.getInstance().addTask(this);
    }

    /**
     * Returns the sole instance of this class or null, if no instance has been constructed yet.
     */
    public static TripCaseDailyTask getInstance() {
        return instance;
    }

    /**
     * Enables the daily export to TripCase.
     */
    public void enableAutoAdd() {
        autoAddEnabled = true;
    }

    /**
     * Disables the daily export to TripCase.
     */
    public void disableAutoAdd() {
        autoAddEnabled = false;
    }

    @Override
    public void onCalendarSet(Calendar calendar) {
        // Export the day's events, as long as there is a TripCase address to send them to
        String userEmail = iDidApplication.getInstance().getDataManager().userEmail;
        if (autoAddEnabled && userEmail != null && !userEmail.isEmpty()) {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.setTimeInMillis(calendar.getTimeInMillis() + (24 * 3600 * 1000));

            TripCaseExporter.getInstance().exportTrips(service, calendar, tomorrow);
        }
    }
}
