/*
 * Tracks one predicted trip from startPlace to endPlace and decides, fix by fix, whether the user
 * is heading there. update must run first: it stores the distance to endPlace, refreshes estimates
 * through PredictionsManager, derives eta and requiredCount, and sets active, without which
 * checkArrival ignores fixes. checkArrival then confirms the destination once enough closer fixes
 * accumulate and cancels after two that are not closer. Each change is announced by a broadcast
 * Intent and, when enabled, by speech. Two predictions are equal when their endPlace ids match.
 */
package unnamed;

import android.content.Intent;
import android.location.Location;

import com.norbetix.idid.PredictionsManager;
import com.norbetix.idid.iDidApplication;

public class Prediction {

    public Venue startPlace;
    public Venue endPlace;
    public int hour = -1;
    
    public int score = 0;
    
    public String typeName = null;
    public String name = null;
    public String label = null;
    
    public long timestamp = 0;

    public int count = 0;
    public long lastSeen = 0;
    public String note = null;
    public long startTime = 0;

    public int averageDuration;
    public int sampleCount;
    
    public int approachCount = 0;
    int farCount = 0;
    boolean confirmed = false;
    public boolean arrived = false;
    
    float lastDistance = 0;
    public int eta = 0;
    /**
     * Number of closer fixes needed to confirm, set by updateEta; while it is 0, checkArrival
     * cannot confirm.
     */
    int requiredCount = 0;
    int arrivalThreshold = 2;
    boolean active = false;
    boolean approaching = false;
    
    @Override
    public boolean equals(Object o) {
        // Equal only when both endPlace ids are non-null, non-empty and identical; a prediction
        // without an id is not equal even to itself.
        if (o != null && o instanceof Prediction) {
            Prediction p = (Prediction) o;
            if (endPlace != null && endPlace.id != null && !endPlace.id.isEmpty()) {
                if (p.endPlace != null && p.endPlace.id != null && !p.endPlace.id.isEmpty()) {
                    if (endPlace.id.equals(p.endPlace.id)) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        // Requires endPlace and its id to be non-null.
        return endPlace.id.hashCode();
    }
    
    /**
     * Copies scoring and description fields only; places, hour, counters and arrival flags keep
     * their values, and a null argument is ignored.
     */
    public void copyFrom(Prediction p) {
        if (p != null) {
            score = p.score;
            typeName = p.typeName;
            name = p.name;
            label = p.label;
            averageDuration = p.averageDuration;
            sampleCount = p.sampleCount;
            timestamp = p.timestamp;
        }
    }
    
    public String getName() {
        if (label != null && !label.isEmpty()) {
            return label;
            
        } else {
            return name;
        }
    }
    
    public void updatePredictions(Location location) {
        PredictionsManager.updateTrafficEstimate(this, location, false);
        PredictionsManager.loadPlaceDescription(this);
    }
    
    public void update(Location location) {
        // A null fix, or one at exactly 0,0, counts as no fix, as does an endPlace without a
        // usable location; in those cases nothing changes, not even active.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
            return;
            
        } else if (endPlace.location == null || (endPlace.location.getLatitude() == 0 && endPlace.location.getLongitude() == 0)) {
            return;
        }
        
        lastDistance = location.distanceTo(endPlace.location);
        
        updatePredictions(location);
        
        updateEta(location);
        
        active = true;
    }
    
    /**
     * On the first call, eta is set to 65% of averageDuration, e.g. 1800 gives 1170. Later calls
     * set approaching and subtract the distance from startPlace, but only while the fix is no
     * farther from endPlace than startPlace is. With samples, distanceTraveled is sampleCount *
     * eta / averageDuration in integer arithmetic, e.g. 200 * 1170 / 1800 = 130; otherwise it is
     * eta / 11, e.g. 106. Either way requiredCount = 130 / 90 = 1. Any exception is caught and
     * yields false.
     */
    private boolean updateEta(Location location) {
        boolean result = false;
        
        try {
            int distanceBetween = (int) location.distanceTo(startPlace.location);
            
            //an estimate already exists
            if (eta > 0) {
                approaching = true;
                
                //only count down while not farther from endPlace than startPlace is
                if (location.distanceTo(endPlace.location) <= startPlace.location.distanceTo(endPlace.location)) {
                    eta = (eta - distanceBetween > 0) ? eta - distanceBetween : 1072;
                }
                
            //first estimate
            } else {
                eta = (int) (averageDuration * 0.65);
            }
            
            int distanceTraveled = 0;
            if (sampleCount > 0 && averageDuration > 0) {
                float distancePerSecond = (sampleCount * eta) / averageDuration;
                distanceTraveled = (int) distancePerSecond;
                
            } else {
                distanceTraveled = eta / 11;
            }
            
            requiredCount = distanceTraveled / 90;
            result = true;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        
        return result;
    }
    
    /**
     * A fix at an equal distance counts as not closer. Confirming needs requiredCount > 0 and
     * either approachCount >= requiredCount, or approachCount above 75% of it within 600 m. With
     * requiredCount 8, the 7th closer fix confirms inside 600 m and the 8th confirms anywhere,
     * provided approaching is set or the fix is within 6000 m. Once confirmed, further closer
     * fixes change nothing until a cancel resets the flag.
     */
    public void checkArrival(Location location) {
        if (!active)
            return;
        
        float currentDistance = location.distanceTo(endPlace.location);
        
        //check if we are going in or out
        if (lastDistance > currentDistance) {
            farCount = 0;
            approachCount++;

            // After arrived is set, three closer fixes in a row clear it and rerun update, which
            // refreshes lastDistance itself, hence the early return.
            if (arrived && approachCount > 2) {
                arrived = false;

                update(location);
                
                return;
            }
            
            //approaching the destination
            else if (!arrived && !confirmed) {
                if (requiredCount > 0 && ((approachCount >= requiredCount) || (approachCount > requiredCount * 0.75 && currentDistance < 600))) {
                    if (approaching || currentDistance < 6000) {
                        confirmed = true;
                        arrived = false;
                        
                        broadcastConfirmed();
                    }
                }
            }
            
        //moving out of the destination
        } else {
            farCount++;

            if (!arrived) {
                // Two consecutive fixes that are not closer cancel; flags and counters are reset,
                // so a new approach starts counting from zero.
                if (farCount >= 2) {
                    arrived = true;
                    confirmed = false;
                    farCount = 0;
                    approachCount = 0;
                    requiredCount = 0;
                    
                    broadcastCanceled();
                }
            }
        }
        
        lastDistance = currentDistance;
    }
    
    /**
     * Speech is optional and its failure is swallowed. The broadcast is sent regardless and
     * carries both places' coordinates and ids plus hour, so both places need locations. userName
     * wins over name when non-empty.
     */
    private void broadcastConfirmed() {
        if (iDidApplication.getInstance().getNotificationSettings().soundNavigation) {
            try {
                StringBuilder message = new StringBuilder();
                message.append("Destination predicted: ");
                
                if (endPlace.userName != null && !endPlace.userName.isEmpty()) {
                    message.append(endPlace.userName);
                    
                } else {
                    message.append(endPlace.name);
                }
                
                SpeechAlerter.getInstance().speak(message.toString());
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        Intent intent = new Intent("24.com.norbetix.idid.action.destination.confirmed");
        intent.putExtra("keyStartLatitude", startPlace.location.getLatitude());
        intent.putExtra("keyStartLongitude", startPlace.location.getLongitude());
        intent.putExtra("keyStartPlaceId", startPlace.id);
        
        intent.putExtra("keyEndLatitude", endPlace.location.getLatitude());
        intent.putExtra("keyEndLongitude", endPlace.location.getLongitude());
        intent.putExtra("keyEndPlaceId", endPlace.id);
        
        intent.putExtra("keyHour", hour);
        
        try {
            iDidApplication.getInstance().sendBroadcast(intent);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same payload as broadcastConfirmed under a different action, so receivers tell the two apart
     * by action alone.
     */
    private void broadcastCanceled() {
        if (iDidApplication.getInstance().getNotificationSettings().soundNavigation) {
            try {
                StringBuilder message = new StringBuilder();
                message.append("Prediction removed: ");
                
                if (endPlace.userName != null && !endPlace.userName.isEmpty()) {
                    message.append(endPlace.userName);
                    
                } else {
                    message.append(endPlace.name);
                }
                
                SpeechAlerter.getInstance().speak(message.toString());
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        Intent intent = new Intent("25.com.norbetix.idid.action.destination.canceled");
        intent.putExtra("keyStartLatitude", startPlace.location.getLatitude());
        intent.putExtra("keyStartLongitude", startPlace.location.getLongitude());
        intent.putExtra("keyStartPlaceId", startPlace.id);
        
        intent.putExtra("keyEndLatitude", endPlace.location.getLatitude());
        intent.putExtra("keyEndLongitude", endPlace.location.getLongitude());
        intent.putExtra("keyEndPlaceId", endPlace.id);
        
        intent.putExtra("keyHour", hour);
        
        try {
            iDidApplication.getInstance().sendBroadcast(intent);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
