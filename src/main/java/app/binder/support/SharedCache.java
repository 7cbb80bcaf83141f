package app.binder.support;

import android.text.TextUtils;

import com.belrazo.mepsdk.util2.StringHelper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache shared through a holder-class singleton. Entries are keyed by the two key
 * parts joined with no separator, so pairs such as ("ab", "c") and ("a", "bc") share one entry.
 */
public final class SharedCache {
    private ConcurrentHashMap<String, Object> cache;

    public static SharedCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SharedCache() {
        if (cache == null) {
            cache = new ConcurrentHashMap<>();
        }
    }

    private String buildKey(String firstKey, String secondKey) {
        return StringHelper.emptyIfBlank(firstKey) + StringHelper.emptyIfBlank(secondKey);
    }

    public Object get(String firstKey, String secondKey) {
        String key = buildKey(firstKey, secondKey);
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        return null;
    }

    public void put(String firstKey, String secondKey, Object object) {
        String key = buildKey(firstKey, secondKey);
        // ConcurrentHashMap rejects null values, so a null object is silently not stored. The same
        // happens when the combined key is empty.
        if (!TextUtils.isEmpty(key) && object != null) {
            cache.put(key, object);
        }
    }

    public void remove(String firstKey, String secondKey) {
        String key = buildKey(firstKey, secondKey);
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
    }

    private static class SingletonHolder {
        private static final SharedCache INSTANCE = new SharedCache();
    }
}
