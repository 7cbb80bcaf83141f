/*
 * RecyclerView adapter that keeps every item in allItems and shows the subset accepted by the
 * subclass's matches in items. Android's Filter calls performFiltering off the main thread, where
 * allItems is copied under lock and tested. It then calls publishResults on the main thread, which
 * swaps in the new list and refreshes the view. addItem and clear edit both lists under the same
 * lock without notifying.
 */
package app.ui;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFilterableRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable {

    protected final Object lock = new Object();
    /**
     * Stored at the start of each filtering pass because matches receives only the item, so
     * subclasses read the constraint from here.
     */
    protected CharSequence constraint;
    protected List<T> allItems = new ArrayList<>();
    protected List<T> items = new ArrayList<>();
    protected Filter filter;

    /**
     * Decides whether one item is shown under the current constraint.
     */
    protected abstract boolean matches(T inst);

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    BaseFilterableRecyclerAdapter.this.constraint = constraint;
                    Filter.FilterResults results = new Filter.FilterResults();
                    if (allItems == null) {
                        synchronized (lock) {
                            allItems = new ArrayList<>(items);
                        }
                    }
                    // A null or empty constraint skips matches and yields a copy of every item.
                    if (constraint == null || constraint.length() == 0) {
                        List<T> list;
                        synchronized (lock) {
                            list = new ArrayList<>(allItems);
                        }
                        results.values = list;
                        results.count = list.size();
                    } else {
                        final List<T> list;
                        final List<T> newValues = new ArrayList<>();
                        synchronized (lock) {
                            list = new ArrayList<>(allItems);
                        }
                        // Example: allItems [a, b, c] with matches true only for b gives items [b]
                        // and count 1.
                        for (int i = 0; i < list.size(); i++) {
                            T value = list.get(i);
                            if (matches(value)) {
                                newValues.add(value);
                            }
                        }
                        results.values = newValues;
                        results.count = newValues.size();
                    }
                    return results;
                }


                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    items = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public T getItem(int position) {
        return items != null && items.size() > position && position >= 0 ? items.get(position) : null;
    }

    public void clear() {
        synchronized (lock) {
            if (allItems != null)
                allItems.clear();
            if (items != null)
                items.clear();
        }
    }

    public void addItem(T inst) {
        synchronized (lock) {
            if (allItems != null) {
                allItems.add(inst);
            }
            // The new item is shown only if it matches the current constraint; callers must still
            // notify the adapter themselves.
            if (items != null && matches(inst)) {
                items.add(inst);
            }
        }
    }

    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }
}
