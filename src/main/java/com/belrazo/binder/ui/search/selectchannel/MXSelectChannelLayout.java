/*
 * Shows the selected binders as a horizontal strip, backed by a BinderListAdapter that the strip
 * creates in its constructor. An observer on that adapter hides the whole layout when the list
 * becomes empty and shows it again once a binder is added. Until the first change the observer has
 * not run, so the starting visibility comes from the layout's own attributes. Add and remove calls
 * ignore null input with a warning and otherwise pass straight to the adapter.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.ui2.SpacingItemDecoration;
import app.resources.DimenRes;

import java.util.List;

public class MXSelectChannelLayout extends LinearLayout {
    private RecyclerView recyclerView;
    private BinderListAdapter adapter;

    public MXSelectChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Field initializers run before the constructor body, so this observer exists by the time init
     * registers it.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // hide the layout when no binder is selected
            setVisibility(adapter.getItemCount() != 0 ? View.VISIBLE : View.GONE);
        }
    };

    private void init(Context context, AttributeSet attrs, int defStyle) {
        adapter = new BinderListAdapter();
        adapter.registerAdapterDataObserver(adapterObserver);

        recyclerView = new RecyclerView(context);
        // Rows are laid out horizontally, in a RecyclerView added as this layout's child.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(getContext(), DimenRes.channel_item_spacing, DimenRes.channel_item_spacing, DimenRes.channel_item_spacing));
        addView(recyclerView);
    }

    public void addBinder(UserBinder binder) {
        // A null binder is logged and dropped, so the adapter's list never holds null.
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.addBinder(binder);
        }
    }

    public void addBinders(List<UserBinder> binders) {
        if (binders == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.addBinders(binders);
        }
    }

    public void removeBinder(UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.removeBinder(binder);
        }
    }

    public int getItemCount() {
        if (adapter != null) {
            return adapter.getItemCount();
        }
        return 0;
    }

    public void setOnContactsListener(ContactsListener listener) {
    }

    /**
     * Taps on a row's remove button reach this listener just before that binder is removed from
     * the strip.
     */
    public void setOnBinderItemListener(BinderListAdapter.BinderItemListener listener) {
        if (adapter != null) {
            adapter.setOnBinderItemListener(listener);
        }
    }

    public interface ContactsListener {
    }
}
