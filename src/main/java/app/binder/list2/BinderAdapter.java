/*
 * Supplies binder rows to a list and filters them by title. Rows split into two view types,
 * conversations and the rest, and subclasses create and bind the row views. BinderFilter snapshots
 * the inherited items into originalItems once and builds the matching list under the shared lock.
 * publishResults then swaps that list in as items and notifies the list and, on a non-empty
 * result, an optional FilterListener.
 */
package app.binder.list2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BinderAdapter extends app.base.BaseListAdapter<UserBinder> {

    private boolean scrolling = false;
    private FilterListener listener;

    public BinderAdapter(Context context) {
        super(context);
    }

    /**
     * Created on first use and cached in the inherited filter field, so every call returns the
     * same BinderFilter and therefore keeps the same snapshot.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new BinderAdapter.BinderFilter();
        }
        return filter;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Conversation binders get type 1; other binders and null items get type 0, which matches the
     * two types reported above.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        UserBinder binder = super.getItem(position);
        if (binder == null) {
            return viewType;
        }
        if (binder.isConversation()) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    protected boolean isBinderSelectable(UserBinder binder) {
        return true;
    }

    /**
     * Must be overridden together with bindView; these base versions throw, so an adapter that
     * does not override them fails on its first row.
     */
    protected View newView(Context context, int pos, ViewGroup parent, int type) {
        throw new AbstractMethodError();
    }


    protected void bindView(View view, Context context, int pos) {
        throw new AbstractMethodError();
    }

    private class BinderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Only the first filtering copies the current items, and later passes keep filtering
            // that copy, so narrowing and then widening the text brings back binders that were
            // hidden earlier.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<UserBinder>(items);
                }
            }

            // A null or empty constraint returns a fresh copy of every snapshot item.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    ArrayList<UserBinder> list = new ArrayList<UserBinder>(originalItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Otherwise the binders whose title holds the text, ignoring case.
                String keyword = constraint.toString().toLowerCase(Locale.ENGLISH);
                ArrayList<UserBinder> list = new ArrayList<UserBinder>();
                synchronized (lock) {
                    for (UserBinder binder : originalItems) {
                        String title = BinderUtil.getBinderTitle(binder);
                        // Both sides are lowercased with the English locale, so the text "Pro"
                        // matches a title such as "my project"; binders whose title is null never
                        // match.
                        if (title != null && title.toLowerCase(Locale.ENGLISH).contains(keyword)) {
                            list.add(binder);
                        }
                    }
                }
                results.values = list;
                results.count = list.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list becomes the live items; with zero matches the list is invalidated
            // and the listener is not called.
            items = (List<UserBinder>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onResultsPublished();
                }
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Looks the binder up with equals in the current, possibly filtered, items, so -1 can also
     * mean that the binder is only filtered out.
     */
    public int indexOfBinder(UserBinder binder) {
        return items.indexOf(binder);
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public interface FilterListener {

        void onResultsPublished();
    }

    public static class ViewHolder {
        public ImageView flagIcon;
        public MXCoverView coverView;
        public TextView nameView;
        public ImageView selectIcon;
    }
}
