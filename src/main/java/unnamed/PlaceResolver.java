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

    protected void resolveLocation(final TripSession trip, final SessionRoute route) {
        if (route != null) {
            // Start resolving interest location
            new AsyncTask<Void, Void, Place>() {

                @Override
                protected void onCancelled(Place place) {
                    notifyCancelled(place);
                }

                @Override
                protected void onPostExecute(Place place) {
                    notifyResolved(place);
                }

                @Override
                protected Place doInBackground(Void... voids) {
                    return resolvePlace(voids);
                }

                protected Place resolvePlace(Void... voids) {
                    Place place = null;

                    Location endLocation = iDidService.getBestLocation(iDidApplication.getInstance());
                    if (endLocation == null) {
                        endLocation = route.getLocation();
                    } else {
                        route.setLocation(endLocation);
                    }

                    // Does it match a custom place?
                    place = SavedPlaces.getInstance().findCustomPlaceNear(endLocation);
                    if (place == null) {
                        place = PlaceFinder.findPlaceForTrip(endLocation, route.getStartTime());
                        if (place == null) {
                            // Determine the place from its pick up location and save it
                            place = PlaceFinder.getInstance().findNearestPlace(endLocation);
                        } else if (place.category == null || place.category.isEmpty()) {
                            // If we could find a better match, let's adjust the name
                            Place location = PlaceFinder.getInstance().findNearestPlace(place.location);
                            if (location != null) {
                                PlaceFinder.copyDetails(place, location);
                            }
                        }

                        if (place != null) {
                            place.lastVisitTime = 0L;
                            SavedPlaces.getInstance().savePlace(place);
                        }
                    }

                    return place;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    trip.assignPlace(null);
                }

                protected void notifyCancelled(Place place) {
                    super.onCancelled(place);
                    trip.assignPlace(null);
                }

                protected void notifyResolved(Place place) {
                    super.onPostExecute(place);
                    trip.assignPlace(place);
                }
            }.execute();
        }
    }
}
