package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap pixel helpers.
 */
public final class BitMapUtils {
    /** Pixels whose brightness (0..255) is at or above this become transparent. */
    private static final int BRIGHTNESS_THRESHOLD = 200;

    private BitMapUtils() {
    }

    /**
     * Returns a mutable ARGB copy in which near-white pixels (a stamp's paper background) are
     * made fully transparent; the source bitmap is left unchanged.
     */
    public static Bitmap makeHighBrightnessPixelsTransparent(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int brightness = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            if (brightness >= BRIGHTNESS_THRESHOLD) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }
}
