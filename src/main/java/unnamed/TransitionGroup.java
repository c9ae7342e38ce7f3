/*
 * Plain holder pairing one transition's place ids, type strings and location with a timestamp,
 * plus a key and label.
 */
package unnamed;

import android.location.Location;

class TransitionGroup {
    class TransitionEntry {
        long id;
        String startPlaceId;
        String startPlaceTypes;
        String endPlaceId;
        String endPlaceTypes;
        Location location;
    }

    class TransitionCounter {
        long timestamp;
    }

    TransitionEntry entry;
    TransitionCounter counter;
    String placeKey;
    String placeLabel;

    /**
     * Creates both nested holders up front, so entry and counter start non-null.
     */
    TransitionGroup() {
        super();
        this.counter = new TransitionCounter();
        this.entry = new TransitionEntry();
    }
}
