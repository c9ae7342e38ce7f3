/*
 * Resolves a place for a recorded stay and writes it as a calendar event on its own thread. The
 * run method looks for a venue near the current location among saved places, then among visited
 * places, then through a nearby lookup, and saves it with its visit time and duration. If no
 * address is known, it walks back through the plots to find one. It then extends the event title,
 * sets the event location and description in the shared ContentValues, and queues the insert.
 * Whether an address was found decides whether TaskManager is told the task finished or updated,
 * and the copy constructor lets a new thread carry the same data and attempt count.
 */
package unnamed;

import android.content.ContentValues;
import android.location.Location;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.norbetix.idid.Plot;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidService;

import java.text.DecimalFormat;
import java.util.List;

public class PlotTask extends Thread {

    private static final String TAG = PlotTask.class.getSimpleName();
    /**
     * Recorded positions; run reads the first and last elements for times and fallback
     * coordinates.
     */
    private List<Plot> plots = null;
    private Location location = null;
    /**
     * Event row under construction; run reads DTSTART, TITLE and DESCRIPTION from it and writes
     * TITLE, EVENT_LOCATION and DESCRIPTION back before inserting it.
     */
    private ContentValues values = null;
    private iDidService service = null;
    /**
     * Number of runs so far, incremented at the start of run and carried over by the copy
     * constructor.
     */
    protected int attempts = 0;

    /**
     * Shares, rather than copies, the plots list and ContentValues of the given task, so both
     * tasks refer to the same event data.
     */
    protected PlotTask(PlotTask task) {
        this.service = task.service;
        this.plots = task.plots;
        this.location = task.location;
        this.values = task.values;
        this.attempts = task.attempts;
    }

    protected PlotTask(iDidService service, List<Plot> plots, Location location, ContentValues values) {
        this.plots = plots;
        this.location = location;
        this.values = values;
        this.service = service;
    }

    /**
     * True from the third run on: attempts 3 gives true, and attempts 2 gives false.
     */
    protected boolean hasExceededRetries() {
        return attempts > 2;
    }

    @Override
    public void run() {
        attempts++;
        Venue venue = null;
        if (location != null) {
            // Lookup order is saved custom place, then a visited place at the event start time,
            // then a nearby lookup. A visited place with no category gets its details merged from
            // a nearby result.
            venue = PlaceDatabase.getInstance().findCustomPlaceNear(location);
            if (venue == null) {
                venue = PlaceFinder.findVisitedPlace(location, values.getAsLong(Events.DTSTART));
                if (venue == null) {
                    venue = PlaceFinder.getInstance().lookupNearby(location);
                }
                else {
                    if (venue.category == null || venue.category.isEmpty()) {
                        Venue supplementVenue = PlaceFinder.getInstance().lookupNearby(location);
                        if (supplementVenue != null) {
                            PlaceFinder.mergeDetails(venue, supplementVenue);
                        }
                    }
                }
            }

            if (venue != null) {
                // sampleCount holds the whole seconds between the first and last plot; for
                // example, times 1,000,000 ms and 1,090,000 ms give 90.
                venue.lastVisitTime = plots.get(0).getTime();
                venue.sampleCount = (int)((plots.get(plots.size() - 1).getTime() - plots.get(0).getTime()) / 1000L);
                PlaceDatabase.getInstance().savePlace(venue);
                // Hidden venues are still saved, but no visit is recorded for them.
                if (!venue.hidden) {
                    IdidHelper.recordPlaceVisit(venue, values.getAsLong(Events.DTSTART));
                }
            }
        }

        String title = null;
        boolean location_found = false;
        if (venue == null || venue.address == null || venue.address.isEmpty()) {
            // Walk back from the current location through the plots until one resolves to an address
            for (int position = plots.size(); position >= 0; position--) {
                Plot plot;
                if (position == plots.size()) {
                    if (location != null) {
                        plot = new Plot(location);
                    }
                    else {
                        continue;
                    }
                }
                else {
                    plot = plots.get(position);
                }

                try {
                    Venue locationVenue = PlaceFinder.getInstance().lookupNearby(plot);
                    if (locationVenue != null) {
                        if (venue == null) {
                            venue = locationVenue;
                        }
                        else {
                            // An existing venue keeps its name and takes only the address from the
                            // lookup.
                            venue.address = locationVenue.address;
                        }

                        if (venue.address != null && !venue.address.isEmpty()) {
                            location_found = true;
                            // Title preference is userName, then name, then the detail name; a
                            // detail name already contained in the address gives the address
                            // itself instead.
                            if (venue.name != null && !venue.name.isEmpty()) {
                                if (venue.userName != null && !venue.userName.isEmpty()) {
                                    title = venue.userName;
                                }
                                else {
                                    title = venue.name;
                                }
                            }
                            else if (venue.details.name != null && !venue.details.name.isEmpty()) {
                                if (venue.address.contains(venue.details.name)) {
                                    title = venue.address;
                                }
                                else {
                                    title = venue.details.name;
                                }
                            }
                            else {
                                title = venue.address;
                            }

                            break;
                        }
                    }
                }
                catch (Exception e) {
                    // A failed lookup for one plot is logged, and the walk moves on to the next
                    // older plot.
                    Log.e(TAG, "Unable to get a location name for " + plot.getLatitude() + "/" + plot.getLongitude());
                }
            }
        }
        else {
            // The venue already has an address, so no walk is needed; the title is the user's name
            // for the place, or else its name.
            location_found = true;
            if (venue.userName != null && !venue.userName.isEmpty()) {
                title = venue.userName;
            }
            else {
                title = venue.name;
            }
        }

        StringBuilder builder = new StringBuilder();
        String initialTitle = values.getAsString(Events.TITLE);
        // Call and sleep events keep their title; other titles get the venue title appended with
        // no separator.
        if (initialTitle.contains(service.getString(R.string.eventTitleIncomingCall)) ||
                initialTitle.contains(service.getString(R.string.eventTitleOutgoingCall)) ||
                initialTitle.contains(service.getString(R.string.eventTitleSleep))) {
            // Unchanged
        }
        else {
            builder.append(initialTitle);
            if (title != null && !title.isEmpty()) {
                builder.append(title);
            }
            values.put(Events.TITLE, builder.toString());
        }

        String location;
        // The event location falls back from the venue address to the current coordinates and then
        // to the last plot. Coordinates are formatted with up to seven decimals, so 47.1234567891
        // becomes 47.1234568 and 47.5 stays 47.5.
        if (venue != null && venue.address != null && !venue.address.isEmpty()) {
            location = venue.address;
        }
        else if (this.location != null) {
            location = new DecimalFormat("#.#######").format(this.location.getLatitude()) + "/" +
                    new DecimalFormat("#.#######").format(this.location.getLongitude());
        }
        else {
            location = new DecimalFormat("#.#######").format(plots.get(plots.size() - 1).getLatitude()) + "/" +
                    new DecimalFormat("#.#######").format(plots.get(plots.size() - 1).getLongitude());
        }

        values.put(Events.EVENT_LOCATION, location);
        // The place description is appended only when an address was found, not for a venue that
        // resolved without one.
        if (venue != null && location_found) {
            String desc = values.getAsString(Events.DESCRIPTION);
            String placeDescription = PlaceFinder.describePlace(venue);
            values.put(Events.DESCRIPTION, desc + placeDescription);
        }
        // The event is inserted on every run, whether or not an address was found.
        CalendarManager.getInstance().insertEventAsync(values);
        // Without an address, TaskManager gets onTaskUpdated instead of onTaskFinished.
        if (location_found) {
            TaskManager.getInstance().onTaskFinished(this);
        }
        else {
            TaskManager.getInstance().onTaskUpdated(this);
        }
    }
}
