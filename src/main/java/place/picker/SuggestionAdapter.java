/*
 * Fills a dropdown with place suggestions that a subclass looks up. The filter calls
 * findSuggestions from performFiltering on its worker thread, then publishResults replaces the
 * rows and notifies observers. Each row shows the description through toString, and
 * convertResultToString returns the same description for a picked row.
 */
package place.picker;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The search box's dropdown of place suggestions. Each row shows a suggestion's description; the
 * filter asks findSuggestions for the typed text off the main thread and shows what it returns.
 */
public abstract class SuggestionAdapter extends ArrayAdapter<SuggestionAdapter.Suggestion> {

    public static class Suggestion {
        public final String placeId;
        public final String description;

        public Suggestion(String placeId, String description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public SuggestionAdapter(Context context, int resource) {
        super(context, resource, new ArrayList<>());
    }

    /** Runs on the filter's worker thread. */
    protected abstract List<Suggestion> findSuggestions(CharSequence constraint);

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint skips the lookup and yields an empty list with count 0;
                // findSuggestions must not return null, since size() is called on its result.
                List<Suggestion> found = constraint == null ? new ArrayList<>() : findSuggestions(constraint);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The old rows are cleared before the new ones are added, and listeners are
                // notified only after both steps.
                clear();
                addAll((List<Suggestion>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Suggestion) resultValue).description;
            }
        };
    }
}
