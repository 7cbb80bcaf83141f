package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Google Places compat Place (not served here): a Geocoder result. */
public class Place {

    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    Place(CharSequence name, CharSequence address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
