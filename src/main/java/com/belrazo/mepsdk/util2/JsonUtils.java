/*
 * Turns a JSON text into plain Java collections. parseJsonToMap tokenizes the text and requires a
 * top-level object, which toMap copies key by key. Array values become lists through toList, and
 * each array element is in turn passed to toMap. Nested objects met directly as values are stored
 * as they are, not converted. Conversion failures keep whatever was collected up to that point
 * rather than failing the whole parse.
 */
package com.belrazo.mepsdk.util2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {
    private static final String logTag = "J";

    /**
     * Each element is cast to JSONObject, so an array holding plain values yields the entries
     * before the first non-object element and nothing after it.
     */
    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList();
        try {
            int i = 0;
            while (i < array.length()) {
                list.add(toMap((JSONObject) array.get(i)));
                i++;
            }
        } catch (Exception e) {
            // Stops at the first element that cannot be converted; keeps what was collected.
        }
        return list;
    }

    /**
     * Returns null for null input, a parse error, or a top-level value that is not an object,
     * since the cast then fails. The full input text is written to the debug log.
     */
    public static Map<String, Object> parseJsonToMap(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        Log.d(logTag, "parse STR=" + jsonString);
        try {
            return toMap((JSONObject) new JSONTokener(jsonString).nextValue());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Values other than arrays, including nested JSONObject instances and JSONObject.NULL, are put
     * into the map unchanged.
     */
    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    map.put(key, toList((JSONArray) value));
                    continue;
                }
                map.put(key, value);
            }
        } catch (Exception e) {
            // Stops at the first failing key; keeps what was collected.
        }
        return map;
    }
}
