package app.base;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.belrazo.mepsdk.alerts.ObjectListAdapter;

import java.util.Collection;
import java.util.List;

/**
 * An ObjectListAdapter for lists of binders that can be filtered: the subclass supplies the
 * Filter (stored in filter), which keeps the unfiltered items in originalItems once it first runs
 * and publishes the shown ones into items. Rows whose item isBinderSelectable returns false are
 * disabled.
 */
public abstract class BaseListAdapter<T> extends ObjectListAdapter<T> implements Filterable {

    protected Filter filter;
    /** The unfiltered items; null until the filter first runs. */
    protected List<T> originalItems;

    public BaseListAdapter(Context context) {
        super(context);
    }

    protected abstract boolean isBinderSelectable(T item);

    @Override
    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && isBinderSelectable(item);
    }

    /**
     * Empties the shown and the unfiltered items. Neither clearItems nor addItems notifies the
     * adapter, so callers must do it.
     */
    public void clearItems() {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            }
            items.clear();
        }
    }

    public void addItems(Collection<? extends T> newItems) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.addAll(newItems);
            }
            items.addAll(newItems);
        }
    }
}
