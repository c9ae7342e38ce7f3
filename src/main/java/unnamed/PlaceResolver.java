/*
 * Resolves where a trip ended on a background AsyncTask, then hands the resulting Venue, or null,
 * to the trip on the main thread. The location used is the best current fix, otherwise the route's
 * own location. It is matched in order against custom places, places visited since the route
 * started, and finally a nearby lookup. A null route does nothing, and the trip is not notified.
 */
package unnamed;

import android.location.Location;
import android.os.AsyncTask;

import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidService;

public class PlaceResolver {
    protected static final String TAG = PlaceResolver.class.getSimpleName();

    private static PlaceResolver instance = null;

    public static PlaceResolver getInstance() {
        if (instance == null) {
            instance = new PlaceResolver();
        }

        return instance;
    }

    protected void resolveLocation(final TripSession trip, final CalendarEvent2 route) {
        if (route != null) {
            // Start resolving interest location
            new AsyncTask<Void, Void, Venue>() {

                @Override
                protected void onCancelled(Venue place) {
                    notifyCancelled(place);
                }

                @Override
                protected void onPostExecute(Venue place) {
                    notifyResolved(place);
                }

                @Override
                protected Venue doInBackground(Void... voids) {
                    return resolvePlace(voids);
                }

                protected Venue resolvePlace(Void... voids) {
                    Venue place = null;

                    // When a current fix exists, it also overwrites the route's location, so the
                    // route holds the point actually used for the lookup.
                    Location endLocation = iDidService.getBestLocation(iDidApplication.getInstance());
                    if (endLocation == null) {
                        endLocation = route.getLocation();
                    } else {
                        route.setLocation(endLocation);
                    }

                    // Does it match a custom place?
                    place = PlaceDatabase.getInstance().findCustomPlaceNear(endLocation);
                    // A custom place match is returned as is and is not saved again.
                    if (place == null) {
                        place = PlaceFinder.findVisitedPlace(endLocation, route.getStartTime());
                        if (place == null) {
                            // Determine the place from its pick up location and save it
                            place = PlaceFinder.getInstance().lookupNearby(endLocation);
                        } else if (place.category == null || place.category.isEmpty()) {
                            // If we could find a better match, let's adjust the name
                            Venue location = PlaceFinder.findNearestPlace(place.location);
                            // A visited place with no category takes its details from the nearest
                            // known place, when one is found.
                            if (location != null) {
                                PlaceFinder.mergeDetails(place, location);
                            }
                        }

                        if (place != null) {
                            // Non-custom matches get their visit time stamped and are saved,
                            // whether they were found or newly looked up.
                            place.lastVisitTime = System.currentTimeMillis();
                            PlaceDatabase.getInstance().savePlace(place);
                        }
                    }

                    return place;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // Cancellation hands null to the trip, the same as a lookup that found
                    // nothing.
                    trip.assignPlace(null);
                }

                protected void notifyCancelled(Venue place) {
                    super.onCancelled(place);
                    trip.assignPlace(null);
                }

                protected void notifyResolved(Venue place) {
                    super.onPostExecute(place);
                    // Runs on the main thread after doInBackground. place may be null when no
                    // lookup found a match.
                    trip.assignPlace(place);
                }
            }.execute();
        }
    }
}
