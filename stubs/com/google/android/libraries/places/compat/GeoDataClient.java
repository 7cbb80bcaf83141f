package com.google.android.libraries.places.compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Google Places compat GeoDataClient (not served here). Predictions are the
 * address lines the platform's Geocoder finds for a text within bounds (null: anywhere); a place
 * id is looked up as such a name or address. Lookups run off the main thread; getPlaceById's task
 * fails when the Geocoder finds nothing for an id.
 */
public class GeoDataClient {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final Geocoder geocoder;

    GeoDataClient(Context context) {
        geocoder = new Geocoder(context);
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        return Tasks.call(EXECUTOR, () -> {
            List<Place> places = new ArrayList<>();
            for (String placeId : placeIds) {
                List<Address> found = geocoder.getFromLocationName(placeId, 1);
                if (found == null || found.isEmpty()) {
                    throw new IOException("No place found for " + placeId);
                }
                Address address = found.get(0);
                places.add(new Place(nameOf(address, placeId), addressOf(address),
                        new LatLng(address.getLatitude(), address.getLongitude())));
            }
            return new PlaceBufferResponse(places);
        });
    }

    public Task<List<String>> getAutocompletePredictions(String query, LatLngBounds bounds) {
        return Tasks.call(EXECUTOR, () -> {
            List<Address> found = bounds == null ? geocoder.getFromLocationName(query, 5)
                    : geocoder.getFromLocationName(query, 5, bounds.southwest.latitude,
                    bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
            List<String> names = new ArrayList<>();
            if (found != null) {
                for (Address address : found) {
                    names.add(addressOf(address));
                }
            }
            return names;
        });
    }

    private static String nameOf(Address address, String placeId) {
        return address.getFeatureName() != null ? address.getFeatureName() : placeId;
    }

    private static String addressOf(Address address) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (lines.length() > 0) {
                lines.append(", ");
            }
            lines.append(address.getAddressLine(i));
        }
        return lines.toString();
    }
}
