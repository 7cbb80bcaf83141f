package com.google.android.libraries.places.compat;

import android.content.Context;

/**
 * Stand-in for the Google Places compat library (not served here): hands out a GeoDataClient
 * that looks places up with the platform's Geocoder.
 */
public final class Places {

    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient(context.getApplicationContext());
    }
}
