/*
 * A FrameLayout that, once inflated, finds its RecyclerView child and gives it a grid layout
 * manager whose span count comes from an integer resource. It then attaches an EntityListAdapter.
 * setListItems and setOnPreviewClickListener only forward to that adapter. The adapter exists only
 * after onFinishInflate, so both setters do nothing before inflation finishes.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.files.EntityListAdapter;

import com.belrazo.binder.model.entity.Page;

import java.util.List;

import app.resources.ViewIds;
import app.resources.ResourceIdsC;

public class MultiPagesContainer extends FrameLayout {
    private EntityListAdapter mAdapter;
    private RecyclerView mRecyclerView;

    public MultiPagesContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override // android.widget.FrameLayout, android.view.ViewGroup, android.view.View
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mRecyclerView = super.findViewById(ViewIds.pages_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getContext().getResources().getInteger(ResourceIdsC.pages_grid_span_count));
        // Every item takes one span, so a span count of 3 puts three pages in each row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override // androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
            public int getSpanSize(int i) {
                return 1;
            }
        });
        this.mRecyclerView.setLayoutManager(gridLayoutManager);
        this.mAdapter = new EntityListAdapter();
        this.mRecyclerView.setAdapter(this.mAdapter);
    }

    public void setListItems(List<Page> list) {
        EntityListAdapter entityListAdapter = this.mAdapter;
        // Calls made before inflation finishes are dropped rather than queued.
        if (entityListAdapter != null) {
            entityListAdapter.setObjects(list);
        }
    }

    public void setOnPreviewClickListener(EntityListAdapter.EntityActionListener entityActionListener) {
        EntityListAdapter entityListAdapter = this.mAdapter;
        if (entityListAdapter != null) {
            entityListAdapter.setListener(entityActionListener);
        }
    }
}
