package app.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe collection checks and log text.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** The element count for a log line: "size=N", or "null". */
    public static String toLogString(Collection<?> c) {
        return c == null ? "null" : "size=" + c.size();
    }

    /** The elements themselves for a log line: "[a, b]", or "null". */
    public static String describe(Collection<?> c) {
        return c == null ? "null" : c.toString();
    }
}
