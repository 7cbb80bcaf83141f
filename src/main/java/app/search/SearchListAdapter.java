/*
 * RecyclerView adapter that filters UserRelation groups by name and binds each match as a row with
 * a title, a member count and an action button. setItems and applyFilter store the source list and
 * the query, then run an android.widget.Filter. Its performFiltering builds a new matched list off
 * the UI thread. publishResults then installs that list as filteredItems, refreshes the rows and
 * reports the count to the item listener.
 */
package app.search;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.mepsdk.util2.CountFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ApplicationDelegate;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.ItemHolder> {
    /**
     * Declares no methods; the fragment only registers itself through it.
     */
    interface HeaderListener {

    }

    private HeaderListener headerListener;
    private GroupListFragment.AdapterListener itemListener;

    protected Filter filter;
    private String query;
    /**
     * When true, an empty query yields no rows instead of every item.
     */
    private boolean hideAllWhenEmpty;

    private List<UserRelation> allItems = new ArrayList<>();
    private List<UserRelation> filteredItems = new ArrayList<>();
    
    /**
     * Held only while the empty-query branch builds its result list.
     */
    protected final Object lock = new Object();

    @Override
    public int getItemCount() {
        return filteredItems != null ? filteredItems.size() : 0;
    }
    
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }
    
    /**
     * The query is stored before filtering because matchesQuery reads this field rather than the
     * filter's constraint.
     */
    public void applyFilter(String query, boolean hideAllWhenEmpty) {
        this.query = query;
        this.hideAllWhenEmpty = hideAllWhenEmpty;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }

    }
    
    /**
     * The caller's list becomes the source as given, and the current query is applied again with
     * hideAllWhenEmpty reset to false.
     */
    public void setItems(List<UserRelation> groups) {
        this.allItems = groups;
        applyFilter(query, false);
    }

    public void setHeaderListener(HeaderListener headerListener) {
        this.headerListener = headerListener;
    }

    public void setItemListener(GroupListFragment.AdapterListener listener) {
        this.itemListener = listener;
    }

    class ItemFilter extends Filter {
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            final List<UserRelation> matched = new ArrayList<>();
            // A null or empty constraint yields either every item or none, depending on
            // hideAllWhenEmpty.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    if (!hideAllWhenEmpty) {
                        matched.addAll(allItems);
                    }
                }
                // results.values is a new list; it becomes the displayed list in publishResults.
                results.values = matched;
                results.count = matched.size();
            } else {
                // A typed query keeps the items whose names contain it, ignoring case, in their
                // source order.
                for (int i = 0; i < allItems.size(); ++i) {
                    UserRelation entry = allItems.get(i);
                    if (matchesQuery(entry)) {
                        matched.add(entry);
                    }
                }
                results.values = matched;
                results.count = matched.size();
            }
            return results;
        }


        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The new list replaces filteredItems as a whole, and every row is bound again.
            filteredItems = (List<UserRelation>) results.values;
            notifyDataSetChanged();
            if (itemListener != null) {
                // The second argument is true only when a non-empty query matched nothing, for
                // example "xyz" over names that do not contain that text.
                itemListener.onResultCount(results.count, results.count == 0 && !TextUtils.isEmpty(query));
            }
        }
    }

    protected boolean matchesQuery(UserRelation entry) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        String name = entry.getName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Items without a name never match; both sides are lowercased with Locale.ENGLISH, so
        // "sig" matches "Design".
        return name.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }

    public List<UserRelation> getFilteredItems() {
        return filteredItems;
    }

    @Override
    public void onBindViewHolder(ItemHolder itemHolder, final int position) {
        final UserRelation item = filteredItems.get(position);
        itemHolder.titleView.setText(ApplicationDelegate.getStringWithArgs(StringRes.gH, item.getName()));
        itemHolder.subtitleView.setText(ApplicationDelegate.getStringWithArgs(StringRes.w0, CountFormatter.formatCount(item.getMemberCount())));
        itemHolder.actionButton.setOnClickListener(view -> onItemClicked(item, view));
        // The last row takes the DimenRes.D bottom margin and every other row gets back the margin
        // recorded at creation, because a recycled holder may still carry the last-row margin.
        if (position == getItemCount() - 1) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemHolder.itemView.getLayoutParams();
            params.bottomMargin = itemHolder.itemView.getResources().getDimensionPixelSize(DimenRes.D);
            itemHolder.itemView.setLayoutParams(params);
        } else {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemHolder.itemView.getLayoutParams();
            params.bottomMargin = itemHolder.defaultBottomMargin;
            itemHolder.itemView.setLayoutParams(params);
        }
    }

    private void onItemClicked(UserRelation item, final View button) {
        if (itemListener != null) {
            itemListener.onItemClicked(item);
        }
    }

    @Override
    public SearchListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.o5, parent, false);
        return new ItemHolder(itemView);
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private MaterialButton actionButton;
        private int defaultBottomMargin;

        public ItemHolder(View itemView) {
            super(itemView);
            // Records the layout's own bottom margin before any binding changes it, so
            // onBindViewHolder can restore it.
            defaultBottomMargin = ((RecyclerView.LayoutParams)itemView.getLayoutParams()).bottomMargin;
            titleView = itemView.findViewById(ViewIds.po);
            subtitleView = itemView.findViewById(ViewIds.oo);
            actionButton = itemView.findViewById(ViewIds.no);
        }
    }

}
