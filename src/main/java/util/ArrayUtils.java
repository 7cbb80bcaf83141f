package util;

import java.util.Objects;

/**
 * Array lookups.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** The index of the first element equal to value, or -1 (also for a null array). */
    public static <T> int indexOf(T[] array, T value) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }
}
