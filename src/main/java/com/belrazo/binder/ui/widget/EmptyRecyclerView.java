/*
 * Swaps visibility between this list and a separate empty view, depending on whether the adapter
 * has any items. One shared observer is moved from the old adapter to the new one in setAdapter.
 * That observer, setAdapter and setEmptyView all lead to updateEmptyState, which does nothing
 * until both an adapter and an empty view are set.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the empty view instead of the list while the adapter has no items.
 * <p/>
 * Call {@link EmptyRecyclerView#setEmptyView(View)} to set the {@link View} shown when the list is empty
 */

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only these three notifications re-check the count; each one can change whether the adapter
     * is empty.
     */
    final private AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    /**
     * The two views always get opposite visibilities. For example, 0 items shows the empty view
     * and hides the list, and 3 items does the reverse.
     */
    private void updateEmptyState() {
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregister before the swap, because after super.setAdapter the getAdapter call returns
        // the new adapter and the old one would keep this observer.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        // Registering an observer fires no notification, so the state is applied here for the
        // adapter's current contents.
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Applies right away, so the empty view can be set before or after the adapter.
        updateEmptyState();
    }
}
