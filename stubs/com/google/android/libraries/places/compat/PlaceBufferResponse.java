package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Places compat PlaceBufferResponse (not served here): the places one
 * GeoDataClient lookup found; release drops them.
 */
public class PlaceBufferResponse {

    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = new ArrayList<>(places);
    }

    public Place get(int index) {
        return places.get(index);
    }

    public void release() {
        places.clear();
    }
}
