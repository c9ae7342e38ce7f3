/*
 * Keeps one automation authorization per device in an in-memory map keyed by deviceId. The map is
 * loaded from default shared preferences when the lazily created singleton is built, and save
 * writes it back in full. getDevices merges the map with the registry's current devices and
 * creates defaults for new ones. isAllowed decides whether a requested automation may run, based
 * on the command's source, the device's settings, place proximity and the spoken phrase. When a
 * device has no settings, or its settings ask for it, matchesFrequentCommand accepts only phrases
 * that name a place visited often in the last week.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.norbetix.idid.Automation;
import com.norbetix.idid.FriendInfo;
import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;
import com.norbetix.idid.iDidDevice;
import com.norbetix.idid.iDidService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provides support for automation authorizations.
 */
public class Authorizations {
    private static final String TAG = Authorizations.class.getSimpleName();
    private static Authorizations instance = null;
    /**
     * Keyed by deviceId. getDevices adds entries but never removes them, so devices that have left
     * the registry stay listed.
     */
    private Map<String, Authorization> authorizations = new HashMap<String, Authorization>();

    /**
     * Returns the sole instance of this class.
     */
    public static Authorizations getInstance() {
        if (instance == null) {
            instance = new Authorizations();
        }

        return instance;
    }

    Authorizations() {
        // An entry that Authorization.fromJson rejects is skipped on its own. Any other parse
        // failure stops the loop but keeps the entries already read.
        try {
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(iDidApplication.getInstance());
            String json = preferences.getString("keyAuthorizations", null);
            if (json != null && !json.isEmpty()) {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Authorization model = Authorization.fromJson(jsonArray.getJSONObject(i));
                    if (model != null) {
                        authorizations.put(model.deviceId, model);
                    }
                }
            }
        } catch (Exception e) {
            IdidHelper.logException(TAG, e);
        }
    }

    /**
     * Returns the list of all device allow automation settings.
     */
    public List<Authorization> getDevices() {
        List<Authorization> devices = null;

        // Refresh devices
        List<iDidDevice> iDidDevices = DeviceRegistry.getInstance().refreshDevices();
        if (iDidDevices != null && !iDidDevices.isEmpty()) {
            for (iDidDevice device : iDidDevices) {
                boolean add = true;

                if (!authorizations.isEmpty()) {
                    for (Authorization automation : authorizations.values()) {
                        // An existing authorization keeps its rules but takes the device's current
                        // name, type and maker.
                        if (device.globalId.equals(automation.deviceId)) {
                            // Sync device reference
                            automation.device = device;
                            automation.deviceName = device.name;
                            automation.deviceType = device.type;
                            automation.maker = device.maker;
                            add = false;
                            break;
                        }
                    }
                } else {
                    add = true;
                }

                if (add) {
                    Authorization automation = new Authorization();
                    automation.device = device;
                    automation.deviceName = device.name;
                    automation.maker = device.maker;
                    automation.deviceId = device.globalId;
                    automation.deviceType = device.type;

                    // New door or lock devices start secured and limited to phrases that name a
                    // frequent place, with no required on/off state and allowAlexa off. Other
                    // types start unsecured with allowAlexa on. New entries stay only in memory
                    // until save is called.
                    if (automation.deviceType.equals("type_door")
                        || automation.deviceType.equals("type_lock")) {
                        automation.secured = true;
                        automation.recentPlace = true;
                        automation.on = null;
                        automation.allowAlexa = false;
                    } else {
                        automation.allowAlexa = true;
                    }

                    authorizations.put(automation.deviceId, automation);
                }
            }

            // Lists every stored authorization in HashMap order, not only those for the refreshed
            // devices.
            devices = new ArrayList<Authorization>(authorizations.values());
        }

        return devices;
    }

    /**
     * Returns the automation settings for device allow automation settings.
     */
    public Authorization getById(String id) {
        return authorizations.get(id);
    }

    /**
     * Expects a non-null auth. It counts as active only when it is secured and at least one
     * restriction applies: allowAlexa off, recentPlace on, an auth phrase set, or a place set
     * together with a proximity flag. For example, a secured auth with a placeId, both flags off
     * and allowAlexa on is not active.
     */
    public static boolean isActive(Authorization auth) {
        return auth.secured &&
                (
                        (!auth.allowAlexa) ||
                        auth.recentPlace ||
                        (auth.authPhrase != null && !auth.authPhrase.isEmpty()) ||
                        (auth.placeId != null && !auth.placeId.isEmpty() && (auth.whereIAm || auth.whereTheyAre))
                );
    }

    /**
     * Persists and overwrites the value of the specified automation.
     */
    public void save(Authorization auth) {
        // Replaces any entry with the same deviceId, then rewrites the whole map as one JSON
        // array.
        authorizations.put(auth.deviceId, auth);

        JSONArray jsonArray = new JSONArray();
        int index = 0;
        for (Authorization model : authorizations.values()) {
            try {
                // index advances only after a successful put, so a failed entry leaves no gap in
                // the array.
                jsonArray.put(index, model.toJson());
                index++;
            } catch (JSONException e) {
                IdidHelper.logException(TAG, e);
            }
        }

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(iDidApplication.getInstance());
        // commit writes synchronously on the calling thread.
        preferences.edit().putString("keyAuthorizations",
                jsonArray.toString())
                .commit();
    }

    /**
     * Returns true if automation is allowed, false otherwise in context of location and phrase.
     */
    public boolean isAllowed(Automation automation, String phrase, String agent) {
        boolean connected;

        // The agent is checked before any settings are read. Friend commands are refused and app
        // commands are allowed.
        if (agent != null && agent.equals("1.command.source.friend")) {
            // Do not allow commands from friends
            connected = false;
        } else if (agent != null && agent.equals("2.command.source.self")) {
            // Do not check allowed limits, if activity is from app
            connected = true;
        } else {
            // Settings are looked up with automation.maker as the key. If there is no entry, the
            // decision falls through to the frequent-place phrase check.
            Authorization info = authorizations.get(automation.maker);
            if (info != null) {
                if (info.secured) {
                    // If on is set and the requested state differs from it, the command passes
                    // without further checks. With on = true, a request to turn off passes, while
                    // a request to turn on goes through the checks below.
                    if (info.on != null && (
                        (info.on && !automation.state) ||
                        (!info.on && automation.state))) {
                        // No further checks when the requested state differs from the configured one
                        connected = true;
                    } else if (!info.allowAlexa && agent != null && agent.equals("0.command.source.alexa")) {
                        connected = false;
                    } else {
                        if (info.placeId != null && !info.placeId.isEmpty()) {
                            // A configured place that is no longer in the database refuses the
                            // command.
                            Venue place = PlaceDatabase.getInstance().getPlaceByKey(info.placeId);
                            if (place == null) {
                                return false;
                            }

                            if (info.whereIAm) {
                                Location currentLocation = iDidService
                                        .getBestLocation(iDidApplication.getInstance());
                                // distanceTo is in metres, so the user must be within 300 m of the
                                // place. An unknown current location does not refuse the command.
                                if (currentLocation != null && currentLocation.distanceTo(place.location) > 300.0F) {
                                    return false;
                                }
                            }

                            if (info.whereTheyAre) {
                                // Only friends whose email is in the sharing consumer list count.
                                // If none of them is within 300 m, the user's own location is
                                // checked instead. An empty friend collection skips this check
                                // entirely.
                                Collection<FriendInfo> friendInfos = FriendLookup.getInstance().getFriends().values();
                                if (friendInfos != null && !friendInfos.isEmpty()) {
                                    boolean friendNearby = false;
                                    for (FriendInfo friendInfo : friendInfos) {
                                        if (IdidHelper.containsIgnoreCase(
                                                SharingManager2.getInstance().getConsumers(), friendInfo.getEmail()) &&
                                                friendInfo.getLocation().distanceTo(place.location) <= 300F) {
                                            friendNearby = true;
                                            break;
                                        }
                                    }

                                    if (!friendNearby) {
                                        Location currentLocation = iDidService
                                                .getBestLocation(iDidApplication.getInstance());
                                        if (currentLocation != null && currentLocation.distanceTo(place.location) > 300.0F) {
                                            // Couldn't find user or friend in the requested location
                                            return false;
                                        }
                                    }
                                }
                            }
                        }

                        // An auth phrase must equal the trimmed phrase, ignoring case, and then no
                        // frequent-place check runs. Without an auth phrase, recentPlace hands the
                        // whole decision to matchesFrequentCommand.
                        if (info.authPhrase != null && !info.authPhrase.isEmpty()) {
                            if (phrase == null || !info.authPhrase.equalsIgnoreCase(phrase.trim())) {
                                return false;
                            }
                        } else if (info.recentPlace) {
                            return matchesFrequentCommand(phrase);
                        }

                        connected = true;
                    }
                } else {
                    // Default action for not secured devices has no limits.
                    connected = true;
                }
            } else {
                // Without settings, allow only phrases that match a recently visited place
                connected = matchesFrequentCommand(phrase);
            }
        }

        return connected;
    }

    private boolean matchesFrequentCommand(String phrase) {
        // The range starts 7 days before 1 ms past today's midnight and ends at that moment. 1000
        // * 3600 * 24 * 7 is 604,800,000 ms, which still fits in an int.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 00);
        today.set(Calendar.MINUTE, 00);
        today.set(Calendar.SECOND, 00);
        today.set(Calendar.MILLISECOND, 1);

        Calendar lastWeek = Calendar.getInstance();
        lastWeek.setTimeInMillis(today.getTimeInMillis() - (1000 * 3600 * 24 * 7));

        Map<String, Integer> hoveredPlaceLabels = new HashMap<String, Integer>();

        List<CalendarEvent2> events = CalendarEvents.getEvents(lastWeek, today, EventFilter.hover(), false);
        if (events != null && !events.isEmpty()) {
            for (CalendarEvent2 event : events) {
                // Skips place ids with the iDid- prefix and custom places. The rest are counted by
                // label, so two places with the same label share one count.
                if (!event.getPlaceId().startsWith("iDid-")) {
                    Venue model = PlaceDatabase.getInstance().getPlaceByKey(event.getPlaceId());
                    if (model != null && !model.custom) {
                        final String label = model.getLabel();
                        Integer visits = hoveredPlaceLabels.get(label);
                        if (visits != null) {
                            hoveredPlaceLabels.put(label, visits + 1);
                        } else {
                            hoveredPlaceLabels.put(label, new Integer(1));
                        }
                    }
                }
            }
        }

        boolean recognized = false;

        // Return true if the phrase names a place visited more than 3 times in the last week
        for (Map.Entry<String, Integer> entry : hoveredPlaceLabels.entrySet()) {
            // A label needs more than 3 visits, so 4 qualifies and 3 does not. Before matching,
            // the first whole-word, case-sensitive occurrence of each of three localized article
            // strings is removed from the label. The result is passed with the phrase to
            // IdidHelper.containsWord.
            if ((entry.getValue() > 3) &&
                IdidHelper.containsWord(phrase,
                        entry.getKey().replaceFirst("\\b" + iDidApplication.getInstance()
                                .getString(R.string.commandThe) + "\\b", "").
                                replaceFirst("\\b" + iDidApplication.getInstance()
                                        .getString(R.string.commandAn) + "\\b", "").
                                replaceFirst("\\b" + iDidApplication.getInstance()
                                        .getString(R.string.commandA) + "\\b", ""))) {
                recognized = true;
                break;
            }
        }

        return recognized;
    }
}
