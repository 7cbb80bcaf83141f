package com.belrazo.mepsdk.util2;

/**
 * The size of the display in pixels, as UiUtils.getScreenSize reads it.
 */
public class ScreenSize {
    public float width;
    public float height;
}
