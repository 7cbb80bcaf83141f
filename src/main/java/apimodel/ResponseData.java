/*
 * Holds response data as a tree of nodes, each wrapping a map from key to value; the JSON
 * constructor turns nested JSONObjects into child nodes and JSONArrays into Lists, recursively.
 * Typed getters read one key and coerce or filter its value, giving null, 0 or false instead of
 * throwing when the key is missing or holds another type. Many getters are aliases that forward to
 * getObject, getList or getDouble, and put returns the node so calls can be chained.
 */
package apimodel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of the data a response carries: named values, where a value is a string, number,
 * boolean, another node or a list of either.
 */
public class ResponseData {
    /**
     * The no-argument and JSON constructors make a fresh LinkedHashMap; the Map constructor keeps
     * the caller's map itself, so the caller's later changes to it show in this node.
     */
    private final Map<String, Object> values;

    public ResponseData() {
        this(new LinkedHashMap<>());
    }

    public ResponseData(Map<String, Object> values) {
        this.values = values;
    }

    /** A node holding the values of a JSON object; nested objects and arrays become nodes and lists. */
    public ResponseData(JSONObject json) {
        this(new LinkedHashMap<>());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, fromJson(json.opt(key)));
        }
    }

    /**
     * Recursive: an object inside an array inside an object ends up as a ResponseData inside a
     * List inside this node. JSONObject.NULL becomes Java null, so hasKey stays true for such a
     * key while get returns null.
     */
    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return new ResponseData((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public ResponseData put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public boolean has(String key) {
        return hasKey(key);
    }

    public boolean contains(String key) {
        return hasKey(key);
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return values.entrySet();
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are truncated by longValue (2.9 gives 2); strings are parsed, and unparsable text, a
     * missing key or any other type gives 0, so 0 cannot tell a real zero from an absent value.
     */
    public long getLong(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public int getInt(String key) {
        // Casts the long, so values beyond int range wrap: 4294967297 becomes 1.
        return (int) getLong(key);
    }

    public double getDouble(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public double getNumber(String key) {
        return getDouble(key);
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        // A missing key gives String.valueOf(null), the text "null", which parses to false; the
        // string "TRUE" gives true because parseBoolean ignores case.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public ResponseData getObject(String key) {
        Object value = values.get(key);
        return value instanceof ResponseData ? (ResponseData) value : null;
    }

    public ResponseData getChild(String key) {
        return getObject(key);
    }

    /** The nodes listed under key, or null when there is no such list. */
    public List<ResponseData> getList(String key) {
        Object value = values.get(key);
        if (value instanceof ResponseData) {
            // A single node stored under key comes back as a one-element list, so callers get a
            // list whether the JSON held an object or an array.
            return Collections.singletonList((ResponseData) value);
        }
        if (!(value instanceof Collection)) {
            return null;
        }
        List<ResponseData> list = new ArrayList<>();
        // Items that are not nodes (strings, numbers, nulls) are skipped, so an array of strings
        // gives an empty list, not null.
        for (Object item : (Collection<?>) value) {
            if (item instanceof ResponseData) {
                list.add((ResponseData) item);
            }
        }
        return list;
    }

    public List<ResponseData> getDataList(String key) {
        return getList(key);
    }

    public List<ResponseData> getChildren(String key) {
        return getList(key);
    }

    public List<ResponseData> getObjectList(String key) {
        return getList(key);
    }

    public List<ResponseData> getArray(String key) {
        return getList(key);
    }

    /** The strings listed under key, or null when there is no such list. */
    public List<String> getStringList(String key) {
        Object value = values.get(key);
        if (!(value instanceof Collection)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object item : (Collection<?>) value) {
            // Every item is kept: a null item becomes the text "null" and a nested node becomes
            // its map text.
            list.add(String.valueOf(item));
        }
        return list;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
