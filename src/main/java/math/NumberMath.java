package math;

/**
 * Small number helpers behind MathUtils: the lesser and greater of two values, a value clamped to
 * a range, and width-height pairs and sizes.
 */
public class NumberMath {

    public static float minFloat(float value1, float value2) {
        return Math.min(value1, value2);
    }

    public static int minInt(int value1, int value2) {
        return Math.min(value1, value2);
    }

    public static long minLong(long value1, long value2) {
        return Math.min(value1, value2);
    }

    public static float maxFloat(float value1, float value2) {
        return Math.max(value1, value2);
    }

    public static int maxInt(int value1, int value2) {
        return Math.max(value1, value2);
    }

    public static long maxLong(long value1, long value2) {
        return Math.max(value1, value2);
    }

    /** value, or min when it is below min, or max when it is above max. */
    public static int clampInt(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static long clampLong(long value, long min, long max) {
        return value < min ? min : Math.min(value, max);
    }

    public static Pair createPair(int width, int height) {
        return new Pair(width, height);
    }

    /** Both sides multiplied by scale. */
    public static Pair scaleBy(Pair src, int scale) {
        return new Pair(src.width * scale, src.height * scale);
    }

    public static Size createSize(int width, int height) {
        return new Size(width, height);
    }
}
