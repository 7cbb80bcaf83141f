/*
 * Inflates the dashboard section and keeps its own list of shown requests in binders. Every change
 * is applied to that list first, then the whole list is handed to BinderListAdapter through
 * replaceBinders. setSRBinders replaces the list, updateBinders merges changes in and
 * removeBinders deletes; the space and tip views are toggled only by the caller, never by the
 * list's content.
 */
package com.belrazo.mepsdk.sr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.binderlist.BinderListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;

/**
 * Dashboard section with the user's service requests: a title that opens the full list
 * (SRListActivity), the requests themselves, and a get-started tip shown while there are none to
 * show.
 */
public class SRLayout extends LinearLayout {
    /**
     * Matching here uses UserBinder's equals, both when merging and when removing.
     */
    private final List<UserBinder> binders = new ArrayList<>();
    private View spaceView;
    private TextView tipsView;
    private BinderListAdapter adapter;

    public SRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(LayoutRes.layout_dashboard_sr, this);
        spaceView = findViewById(ViewIds.sr_space);
        tipsView = findViewById(ViewIds.sr_get_start_tips);
        findViewById(ViewIds.sr_title).setOnClickListener(v -> getContext().startActivity(SRListActivity.newIntent(getContext())));
        RecyclerView recyclerView = findViewById(ViewIds.sr_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Created once; every later change reaches the list through this adapter.
        adapter = new BinderListAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    /** Replaces the requests shown; null shows none. */
    public void setSRBinders(List<UserBinder> list) {
        binders.clear();
        if (list != null) {
            binders.addAll(list);
        }
        adapter.replaceBinders(binders);
    }

    /** Replaces each changed request in place and appends new ones. */
    public void updateBinders(Collection<UserBinder> changed) {
        if (changed == null) {
            return;
        }
        for (UserBinder binder : changed) {
            // A changed request already in the list keeps its position; an unknown one goes to the
            // end, in the order the collection yields.
            int index = binders.indexOf(binder);
            if (index >= 0) {
                binders.set(index, binder);
            } else {
                binders.add(binder);
            }
        }
        adapter.replaceBinders(binders);
    }

    public void removeBinders(Collection<UserBinder> removed) {
        if (removed != null) {
            // removeAll drops every entry equal to any removed one, duplicates included; a null
            // collection changes nothing and skips the adapter update.
            binders.removeAll(removed);
            adapter.replaceBinders(binders);
        }
    }

    public void setSpaceVisible(boolean visible) {
        spaceView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setShowGetStartTips(boolean show) {
        tipsView.setVisibility(show ? VISIBLE : GONE);
    }
}
