/*
 * Numeric helpers for the color code: a 3×3 matrix–vector product, degree wrapping, clamping,
 * linear interpolation and sign.
 */
package app.color;

public class ColorMath {
    /**
     * Each output is one matrix row dotted with the vector, so this computes matrix × column
     * vector even though the vector comes first.
     */
    public static double[] multiplyMatrix(double[] vector, double[][] matrix) {
        double x = (matrix[0][0] * vector[0]) + (matrix[0][1] * vector[1]) + (matrix[0][2] * vector[2]);
        double y = (matrix[1][0] * vector[0]) + (matrix[1][1] * vector[1]) + (matrix[1][2] * vector[2]);
        double z = (matrix[2][0] * vector[0]) + (matrix[2][1] * vector[1]) + (matrix[2][2] * vector[2]);
        return new double[]{x, y, z};
    }

    public static double normalizeDegrees(double degrees) {
        // Java's % keeps the dividend's sign, so −30 stays −30 and is shifted to 330, while 370
        // gives 10.
        double m = degrees % 360.0d;
        return m < 0.0d ? m + 360.0d : m;
    }

    public static double clampDouble(double min, double max, double value) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static int clampInt(int min, int max, int value) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static double lerp(double start, double end, double amount) {
        // An amount of 0 returns start and 1 returns end; values outside 0–1 extrapolate, because
        // nothing clamps them.
        return (start * (1.0d - amount)) + (end * amount);
    }

    public static int signum(double num) {
        if (num < 0.0d) {
            return -1;
        }
        if (num == 0.0d) {
            return 0;
        }
        return 1;
    }
}
