package app.places;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.GeoDataClient;

import java.util.ArrayList;
import java.util.List;

import place.picker.SuggestionAdapter;

/**
 * Place suggestions for the typed text within the bounds around the device (PlacePickerPresenter
 * moves them with the location); a suggestion's place id is the name GeoDataClient looks up.
 */
class NearbyPlacesAdapter extends SuggestionAdapter {

    private final GeoDataClient client;
    private LatLngBounds bounds;

    NearbyPlacesAdapter(Context context, int resource, GeoDataClient client, LatLngBounds bounds) {
        super(context, resource);
        this.client = client;
        this.bounds = bounds;
    }

    void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    @Override
    protected List<Suggestion> findSuggestions(CharSequence constraint) {
        List<Suggestion> suggestions = new ArrayList<>();
        try {
            for (String name : Tasks.await(client.getAutocompletePredictions(constraint.toString(), bounds))) {
                suggestions.add(new Suggestion(name, name));
            }
        } catch (Exception e) {
            // No suggestions when the lookup fails.
        }
        return suggestions;
    }
}
