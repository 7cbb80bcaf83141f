/*
 * Dashboard section that lists inbox binders through a BinderListAdapter in a vertical
 * RecyclerView. setInboxBinders replaces the adapter's binders and shows the section, or hides it
 * when there are none; setEmptyTextVisible toggles the empty-state text on its own.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.binderlist.BinderListAdapter;

import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class InboxLayout extends FrameLayout {
    private View contentView;
    private RecyclerView recyclerView;
    private TextView emptyText;

    private BinderListAdapter adapter;

    public InboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        contentView = LayoutInflater.from(context).inflate(LayoutRes.layout_inbox, this);
        emptyText = findViewById(ViewIds.inbox_empty_text);
        recyclerView = contentView.findViewById(ViewIds.inbox_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BinderListAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    public void setEmptyTextVisible(boolean visible) {
        if (emptyText != null) {
            emptyText.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setInboxBinders(List<UserBinder> binders) {
        // contentView is this layout itself (inflate returns the root it attaches to), so a null
        // or empty list hides the whole section, including the empty text.
        if (binders != null && binders.size() > 0) {
            contentView.setVisibility(VISIBLE);
            adapter.replaceBinders(binders);
            adapter.notifyDataSetChanged();
        } else {
            contentView.setVisibility(GONE);
        }
    }
}
