/*
 * Converts between packed ARGB colors, CIE XYZ and L* lightness. ARGB channels pass through the
 * sRGB curve to linear values scaled 0–100 and are multiplied by SRGB_TO_XYZ; the reverse uses
 * XYZ_TO_SRGB and the inverse curve. L* depends on Y alone.
 */
package app.color;

public class ColorConverter {
    /**
     * The middle row's weights sum to 1, so linear white (100, 100, 100) maps to Y = 100.
     */
    static final double[][] SRGB_TO_XYZ = {
            {
                    0.41233895d,
                    0.35762064d,
                    0.18051042d
            },
            {
                    0.2126d,
                    0.7152d,
                    0.0722d
            },
            {
                    0.01932141d,
                    0.11916382d,
                    0.95034478d
            }
    };

    static final double[][] XYZ_TO_SRGB = {
            {
                    3.2413774792388685d,
                    -1.5376652402851851d,
                    -0.49885366846268053d
            },
            {
                    -0.9691452513005321d,
                    1.8758853451067872d,
                    0.04156585616912061d
            },
            {
                    0.05562093689691305d,
                    -0.20395524564742123d,
                    1.0571799111220335d
            }
    };

    /**
     * Reference white with Y = 100, on the same 0–100 scale as the XYZ values here.
     */
    static final double[] WHITE_POINT = {
            95.047d,
            100.0d,
            108.883d
    };

    /**
     * Returns the shared array itself, so a caller that writes into it changes the white point for
     * every other caller.
     */
    public static double[] getWhitePoint() {
        return WHITE_POINT;
    }

    /**
     * XYZ is converted to linear RGB, then each component goes through the transfer curve.
     * Components are expected on the 0–100 scale, and values outside it clip to 0 or 255.
     */
    public static int xyzToArgb(double[] xyz) {
        double[] linear = ColorMath.multiplyMatrix(xyz, XYZ_TO_SRGB);
        return packArgb(linearToGammaChannel(linear[0]), linearToGammaChannel(linear[1]), linearToGammaChannel(linear[2]));
    }

    public static int packArgb(int red, int green, int blue) {
        // Alpha is always 0xff and each channel is masked to 8 bits, so out-of-range input wraps
        // instead of clamping; for example, red 300 becomes 44.
        return ((((red & 255) << 16) | 0xff000000) | ((green & 255) << 8)) | (blue & 255);
    }

    public static int redChannel(int argb) {
        return (argb >> 16) & 255;
    }

    public static int greenChannel(int argb) {
        return (argb >> 8) & 255;
    }

    public static int blueChannel(int argb) {
        return argb & 255;
    }

    public static double[] argbToXyz(int argb) {
        return ColorMath.multiplyMatrix(new double[]{gammaToLinear(redChannel(argb)), gammaToLinear(greenChannel(argb)), gammaToLinear(blueChannel(argb))}, SRGB_TO_XYZ);
    }

    public static double argbToLstar(int argb) {
        // White gives Y = 100, so f(1) = 1 and L* = 100; black gives f(0) = 16/116, so L* = 0.
        return (labF(argbToXyz(argb)[1] / 100.0d) * 116.0d) - 16.0d;
    }

    public static double lstarToY(double lstar) {
        return inverseLabF((lstar + 16.0d) / 116.0d) * 100.0d;
    }

    public static int lstarToGray(double lstar) {
        int gray = linearToGammaChannel(lstarToY(lstar));
        return packArgb(gray, gray, gray);
    }

    static double labF(double t) {
        if (t > 0.008856451679035631d) {
            return Math.pow(t, 0.3333333333333333d);
        }
        return ((t * 903.2962962962963d) + 16.0d) / 116.0d;
    }

    static double inverseLabF(double ft) {
        double cubed = ft * ft * ft;
        if (cubed > 0.008856451679035631d) {
            return cubed;
        }
        return ((ft * 116) - 16) / 903.2962962962963d;
    }

    public static double gammaToLinear(int channel) {
        double channelF = ((double) channel) / 255.0d;
        // Maps 0–255 onto 0–100: 0 gives 0, 255 gives 100, and the lowest channel values take the
        // straight-line segment.
        return 100.0d * (channelF <= 0.040449936d ? channelF / 12.92d : Math.pow((channelF + 0.055d) / 1.055d, 2.4d));
    }

    public static int linearToGammaChannel(double linearChannel) {
        double normalized = linearChannel / 100.0d;
        // For example, 100 normalizes to 1, and 1.055 − 0.055 = 1 scales to 255; results are
        // rounded and clamped to 0–255.
        double linear = normalized <= 0.0031308d ? normalized * 12.92d : (Math.pow(normalized, 0.4166666666666667d) * 1.055d) - 0.055d;
        return ColorMath.clampInt(0, 255, (int) Math.round(linear * 255.0d));
    }

}
