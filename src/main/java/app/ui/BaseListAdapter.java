/*
 * ListView adapter that keeps all items in sourceItems and shows the filtered copy items. Each
 * mutator edits sourceItems under lock, then refresh copies everything into items, re-applies the
 * last filter text through filter and notifies observers. Row views are reused when a convertView
 * is supplied, otherwise created by the subclass's createView, and are always filled by bindView.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持过滤功能的通用增强Adapter
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final Object lock = new Object();
    private Context context;
    private int dropDownResourceId;
    private int itemResourceId;
    protected LayoutInflater inflater;
    protected List<T> items = null;
    protected List<T> sourceItems = null;
    private String filterText = null;

    public BaseListAdapter(Context context) {
        // Passes resource 0, so createView receives 0 as both the item and drop-down resource id.
        init(context, 0, new ArrayList<T>());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** Rows have no ids of their own: the id is the position. */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, dropDownResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, itemResourceId);
    }

    private void init(Context context, int resource, List<T> sourceItems) {
        if (context == null) return;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dropDownResourceId = resource;
        this.itemResourceId = resource;
        this.sourceItems = sourceItems;
        this.items = new ArrayList<>();
        if (this.sourceItems != null) {
            this.items.addAll(this.sourceItems);
        }
    }

    public void clear() {
        synchronized (lock) {
            sourceItems.clear();
        }
        refresh();
    }

    public void add(T object) {
        synchronized (lock) {
            sourceItems.add(object);
        }
        refresh();
    }

    /** Replaces every item with the given ones (none for null). */
    public void setItems(List<T> objects) {
        synchronized (lock) {
            sourceItems.clear();
            if (objects != null) {
                sourceItems.addAll(objects);
            }
        }
        refresh();
        notifyDataSetChanged();
    }

    public void insert(T object, int index) {
        synchronized (lock) {
            // The index follows List.add rules: 0 up to the current size, otherwise the list
            // throws.
            sourceItems.add(index, object);
        }
        refresh();
    }

    public void filter(String strFilter) {
        // Returns early when both the stored and the new filter text are empty. A null filter
        // after a non-empty one also changes nothing and keeps the old text.
        if (TextUtils.isEmpty(filterText) && TextUtils.isEmpty(strFilter)) {
            return;
        }
        // Rebuilds items from sourceItems and removes each item that matches rejects. Example:
        // sourceItems [a, b, c] with only b matching gives pops [a, c] and items [b]. Observers
        // are not notified here; refresh does that.
        if (strFilter != null) {
            filterText = strFilter;
            List<T> pops = new ArrayList<T>();
            items.clear();
            items.addAll(sourceItems);
            for (T t : items) {
                if (!matches(t, strFilter)) {
                    pops.add(t);
                }
            }
            items.removeAll(pops);
        }
    }

    public int positionOf(T object) {
        // The position in the filtered list, or -1 when the object is absent or filtered out.
        return items.indexOf(object);
    }

    private View obtainView(int position, View convertView, ViewGroup parent, int resource) {
        @SuppressWarnings("all")
        View view = convertView;
        if (view == null) {
            view = createView(context, position, parent, resource);
        }
        bindView(view, context, position);
        return view;
    }

    protected abstract View createView(Context context, int position, ViewGroup parent, int resourceId);

    protected abstract void bindView(View view, Context context, int position);

    /**
     * Whether object passes the filter text; an adapter that is never filtered keeps every item.
     */
    public boolean matches(T object, String filter) {
        return true;
    }

    public Context getContext() {
        return context;
    }

    public void refresh() {
        // filter runs while this lock is held, so the copy and the filtering form one step for
        // other code that uses the lock.
        synchronized (lock) {
            items.clear();
            items.addAll(sourceItems);
            filter(filterText);
        }
        notifyDataSetChanged();
    }

    public void remove(T object) {
        synchronized (lock) {
            sourceItems.remove(object);
        }
        refresh();
    }
}
