package app.util;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonDefaults {

    public static JSONObject getEmptyObject() {
        // NOTE: The returned object is a shared instance; treat it as read-only.
        return EMPTY_OBJECT;
    }

    // Returns the shared empty array when the key holds no JSONArray.
    public static JSONArray optArrayOrEmpty(JSONObject json, String key) {
        // optJSONArray yields null for a missing key or a non-array value. The shared EMPTY_ARRAY
        // returned then must not be modified.
        JSONArray array = json.optJSONArray(key);
        return array != null ? array : EMPTY_ARRAY;
    }

    /**
     * Same rule for objects. The shared EMPTY_OBJECT must not be modified.
     */
    public static JSONObject optObjectOrEmpty(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        return object != null ? object : EMPTY_OBJECT;
    }

    private static final JSONObject EMPTY_OBJECT = new JSONObject();
    private static final JSONArray EMPTY_ARRAY = new JSONArray();
}
