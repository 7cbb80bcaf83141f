package usertag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON value of a user tag such as "Internal_User_Get_Started": whether the user has been
 * through getting started.
 */
public class UserTagPayload {
    private static final String KEY_GET_STARTED = "get_started";

    private Boolean getStarted;

    public Boolean isGetStarted() {
        return getStarted;
    }

    public void setGetStarted(Boolean getStarted) {
        this.getStarted = getStarted;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (getStarted != null) {
                json.put(KEY_GET_STARTED, getStarted.booleanValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Null for a value that is not a JSON object. */
    public static UserTagPayload fromJson(String value) {
        if (value == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            UserTagPayload payload = new UserTagPayload();
            if (json.has(KEY_GET_STARTED)) {
                payload.getStarted = json.getBoolean(KEY_GET_STARTED);
            }
            return payload;
        } catch (JSONException e) {
            return null;
        }
    }
}
