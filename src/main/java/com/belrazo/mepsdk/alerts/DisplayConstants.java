/*
 * Shared sizes and colours are exposed as interface constants, so any class can read them by
 * implementing or naming the interface. The size entries are two-element arrays. The int arrays
 * are opaque ARGB colours, and the hex palette holds ten "#RRGGBB" strings.
 */
package com.belrazo.mepsdk.alerts;

import android.graphics.Color;

public interface DisplayConstants {
    /**
     * Interface fields are implicitly public static final, but array contents stay writable, so a
     * write to an element changes the value every reader sees.
     */
    int [] thumbSize = {320, 280};
    int [] previewSize = {320, 280};
    int [] fullSize = {320, 280};
    int [] squareSize = {280, 280};
    int [] largeSize = {1024, 1024};
    float [] cardSize = {138.0f, 164.05103f};
    float [] cardSizeLarge = {196.0f, 233.0f};
    float [] bannerSize = {139.0f, 183.0f};
    float [] bannerSizeLarge = {185.0f, 242.0f};
    float [] iconSize = {140.0f, 140.0f};
    float [] iconSizeLarge = {180.0f, 180.0f};
    float [] avatarSize = {92.0f, 92.0f};
    float [] avatarSizeWide = {92.0f, 96.0f};
    float [] badgeSize = {98.0f, 110.0f};
    int colorWhite = Color.rgb(255, 255, 255);
    int colorOrange = Color.rgb(255, 165, 0);
    /**
     * Each literal has alpha byte 0xFF, so all five colours are fully opaque.
     */
    int[] colorPalette = {0xFF004499, 0xFF425900, 0xFF660000, 0xFF630063, 0xFF7A5100};
    final String [] colorHexPalette = {"#0C5E6F", "#A7340F", "#8A2DA3", "#07479A", "#673F15", "#3D660C", "#AC1E4A", "#5334BC", "#20664D", "#552C6D"};
}
