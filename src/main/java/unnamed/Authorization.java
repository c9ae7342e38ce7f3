/*
 * Holds the automation rules for one device, keyed and compared by deviceId, and converts them to
 * and from a JSON object with snake_case keys. Authorizations keeps these objects in a map by
 * deviceId and persists them as a JSON array, so every key written by toJson must match the key
 * read by fromJson.
 */
package unnamed;

import com.norbetix.idid.iDidDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a device's automation authorization settings.
 */
public class Authorization {
    private static final String TAG = Authorization.class.getSimpleName();

    public String deviceId = null;
    public String maker = null;
    public String deviceName = null;
    public String deviceType = null;
    @Deprecated
    transient iDidDevice device = null;
    public boolean secured = false;
    /**
     * Null means no required on/off state. org.json drops a key whose value is null, so toJson
     * omits it and fromJson reads the missing key back as null.
     */
    public Boolean on = null;
    public String setMode = null;
    public String authPhrase = null;
    public String placeId = null;
    public boolean whereIAm = false;
    public boolean whereTheyAre = false;
    public boolean recentPlace = false;
    public boolean allowAlexa = true;

    String phrase = null;

    @Override
    public boolean equals(Object another) {
        boolean equal = false;

        if (another != null && another instanceof Authorization) {
            Authorization automation = (Authorization) another;
            // Equality rests only on deviceId. A null deviceId on either side means the two are
            // not equal, which keeps hashCode's 0 for null consistent.
            equal = deviceId != null && automation.deviceId != null && deviceId.equals(automation.deviceId);
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return deviceId != null ? deviceId.hashCode() : 0;
    }

    protected JSONObject toJson() {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject
                    .put("device_id", deviceId)
                    .put("maker", maker)
                    .put("device_name", deviceName)
                    .put("device_type", deviceType)
                    .put("secured", secured)
                    .put("on", on)
                    .put("set_mode", setMode)
                    .put("auth_phrase", authPhrase)
                    .put("place_id", placeId)
                    .put("where_i_am", whereIAm)
                    .put("where_they_are", whereTheyAre)
                    .put("recent_place", recentPlace)
                    .put("allow_alexa", allowAlexa)
                    .put("phrase", phrase)
            ;
        } catch (JSONException e) {
            IdidHelper.logException(TAG, e);
        }

        return jsonObject;
    }

    protected static Authorization fromJson(JSONObject jsonObject) {
        Authorization model = null;

        if (jsonObject != null) {
            try {
                model = new Authorization();
                // device_id, maker, device_name, device_type, secured and the four boolean flags
                // are all required. If any of them is missing, the getter throws and the whole
                // model becomes null. For example, an authorization saved with a null maker has no
                // maker key and will not load back.
                model.deviceId = jsonObject.getString("device_id");
                model.maker = jsonObject.getString("maker");
                model.deviceName = jsonObject.getString("device_name");
                model.deviceType = jsonObject.getString("device_type");
                model.secured = jsonObject.getBoolean("secured");
                model.on = jsonObject.has("on") ? Boolean.valueOf(jsonObject.getBoolean("on")) : null;
                model.setMode = jsonObject.has("set_mode") ? jsonObject.getString("set_mode") : null;
                model.authPhrase = jsonObject.has("auth_phrase") ? jsonObject.getString("auth_phrase") : null;
                model.placeId = jsonObject.has("place_id") ? jsonObject.getString("place_id") : null;
                model.whereIAm = jsonObject.getBoolean("where_i_am");
                model.whereTheyAre = jsonObject.getBoolean("where_they_are");
                model.recentPlace = jsonObject.getBoolean("recent_place");
                model.allowAlexa = jsonObject.getBoolean("allow_alexa");
                model.phrase = jsonObject.has("phrase") ? jsonObject.getString("phrase") : null;
            } catch (JSONException e) {
                IdidHelper.logException(TAG, e);
                model = null;
            }
        }

        return model;
    }
}
