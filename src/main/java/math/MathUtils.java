/*
 * Gives public static access to the min, max, clamp and pair/size helpers of the NumberMath class
 * it extends. Each method passes its arguments on unchanged and returns NumberMath's result.
 */
package math;

/**
 * These static methods have the same signatures as the NumberMath methods they call, so they hide
 * those methods rather than override them. A call through MathUtils resolves here and then
 * delegates.
 */
public final class MathUtils extends NumberMath {

    public static float minFloat(float value1, float value2) {
        return NumberMath.minFloat(value1, value2);
    }

    public static int minInt(int value1, int value2) {
        return NumberMath.minInt(value1, value2);
    }

    public static long minLong(long value1, long value2) {
        return NumberMath.minLong(value1, value2);
    }

    public static float maxFloat(float value1, float value2) {
        return NumberMath.maxFloat(value1, value2);
    }

    public static int maxInt(int value1, int value2) {
        return NumberMath.maxInt(value1, value2);
    }

    public static long maxLong(long value1, long value2) {
        return NumberMath.maxLong(value1, value2);
    }

    public static int clampInt(int value, int min, int max) {
        return NumberMath.clampInt(value, min, max);
    }

    public static long clampLong(long value, long min, long max) {
        return NumberMath.clampLong(value, min, max);
    }

    public static Pair createPair(int width, int height) {
        return NumberMath.createPair(width, height);
    }

    public static Pair scaleBy(Pair src, int scale) {
        return NumberMath.scaleBy(src, scale);
    }

    public static Size createSize(int width, int height) {
        return NumberMath.createSize(width, height);
    }
}
