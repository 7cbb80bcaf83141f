package app.ui;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter for suggestion dropdowns (an AutoCompleteTextView's adapter): it holds all items,
 * shows those that pass {@link #filterItem} for the current {@link #filterText}, and lets the
 * subclass create and bind the rows.
 *
 * @param <T> the item type
 */
public abstract class FilterableAdapter<T> extends BaseAdapter implements Filterable {

    protected final Context context;
    /** Every item, in the comparator's order when one is set. */
    protected final ArrayList<T> items = new ArrayList<>();
    /** The text the shown items are filtered by; empty shows all. */
    protected CharSequence filterText = "";

    private List<T> shownItems = new ArrayList<>();
    private Comparator<? super T> comparator;
    private boolean loading;
    private Filter filter;
    /** Bumped on the main thread each time the shown items are rebuilt. */
    private volatile int version;

    public FilterableAdapter(Context context) {
        this.context = context;
    }

    /** Replaces every item, then filters again with the current text. */
    public void replaceItems(List<T> newItems) {
        synchronized (items) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
        }
        refresh();
    }

    public void add(T item) {
        synchronized (items) {
            items.add(item);
        }
        refresh();
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
        refresh();
    }

    /** Sorts the items now and after each change; null keeps the order they were added in. */
    public void setComparator(Comparator<? super T> comparator) {
        this.comparator = comparator;
        refresh();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Shows the items that match text; null or empty shows all. */
    public void filter(String text) {
        filterText = text == null ? "" : text;
        refresh();
    }

    public void setQuery(String query) {
        filter(query);
    }

    public void search(String query) {
        filter(query);
    }

    /** Whether item is shown for the current {@link #filterText}; all items by default. */
    protected boolean filterItem(T item) {
        return true;
    }

    /** The text the input gets when the user picks resultValue. */
    protected CharSequence getDisplayText(Object resultValue) {
        return resultValue == null ? "" : resultValue.toString();
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int itemType);

    protected abstract void bindView(View view, Context context, int position);

    private void refresh() {
        if (comparator != null) {
            synchronized (items) {
                Collections.sort(items, comparator);
            }
        }
        version++;
        shownItems = matching();
        notifyDataSetChanged();
    }

    private List<T> matching() {
        List<T> result = new ArrayList<>();
        List<T> copy;
        synchronized (items) {
            copy = new ArrayList<>(items);
        }
        for (T item : copy) {
            if (filterItem(item)) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(context, position, parent, getItemViewType(position));
        bindView(view, context, position);
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    filterText = constraint == null ? "" : constraint;
                    int started = version;
                    List<T> result = matching();
                    FilterResults results = new FilterResults();
                    results.values = new Pair<>(started, result);
                    results.count = result.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Pair<Integer, List<T>> filtered = (Pair<Integer, List<T>>) results.values;
                    if (filtered == null) {
                        shownItems = new ArrayList<>();
                    } else if (filtered.first != version) {
                        shownItems = matching();
                        results.count = shownItems.size();
                    } else {
                        shownItems = filtered.second;
                    }
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return getDisplayText(resultValue);
                }
            };
        }
        return filter;
    }
}
