/*
 * Dashboard section that shows feed pages in a horizontal GeneralFeedsAdapter list, with a title
 * and a spacer that appear and disappear together with the list. The title and list start hidden.
 * showFeeds appends pages and reveals the views; setGeneralFeedsData replaces the pages and shows
 * or hides all three views depending on whether there is data. updateBinders removes each given
 * binder's items and hides the three views once hasItems reports an empty adapter.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.binderlist.Page;

import java.util.Collection;
import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class YourFeedLayout extends LinearLayout {
    private Context context;

    private TextView titleView;
    private RecyclerView recyclerView;
    private Space spaceView;

    private GeneralFeedsAdapter adapter;

    public YourFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        View v = LayoutInflater.from(context).inflate(LayoutRes.layout_your_feed, this);

        titleView = v.findViewById(ViewIds.your_feed_title);
        // The title and list stay hidden until showFeeds or setGeneralFeedsData supplies pages.
        titleView.setVisibility(GONE);

        recyclerView = v.findViewById(ViewIds.your_feed_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new GeneralFeedsAdapter(getContext(), null);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.GONE);

        spaceView = v.findViewById(ViewIds.your_feed_space);
    }

    public void updateBinders(Collection<UserBinder> binders) {
        if (null != binders) {
            for (UserBinder binder : binders) {
                adapter.removeItemsOf(binder);
            }
            adapter.notifyDataSetChanged();
        }
        // After the removals, an empty adapter hides the spacer, the title and the list. Each view
        // is changed only if it is not already gone.
        if (!hasItems()) {
            if (spaceView.getVisibility() != GONE) {
                spaceView.setVisibility(GONE);
            }
            if (titleView.getVisibility() != GONE) {
                titleView.setVisibility(GONE);
            }
            if (recyclerView.getVisibility() != GONE) {
                recyclerView.setVisibility(GONE);
            }
        }
    }

    public void showFeeds(List<Page> feeds) {
        // An empty page list returns before anything changes, so the views keep their current
        // visibility.
        if (adapter == null || feeds.isEmpty()) {
            return;
        }
        adapter.addItems(feeds);
        adapter.notifyDataSetChanged();
        if (spaceView.getVisibility() != VISIBLE) {
            spaceView.setVisibility(VISIBLE);
        }
        if (titleView.getVisibility() != VISIBLE) {
            titleView.setVisibility(VISIBLE);
        }
        if (recyclerView.getVisibility() != VISIBLE) {
            recyclerView.setVisibility(VISIBLE);
        }
    }

    /**
     * False both when the adapter is missing and when it holds no items; updateBinders relies on
     * this to decide whether to hide the section.
     */
    public boolean hasItems() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    public void updateFeeds(List<BinderFeed> feeds) {
        adapter.removeItemsById(feeds);
    }

    public void setMenuItems(List<Page> feeds) {
        adapter.updateItems(feeds);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setGeneralFeedsData(List<Page> data) {
        // With null or empty data, all three views are hidden and the adapter keeps its previous
        // items.
        if (data != null && !data.isEmpty()) {
            spaceView.setVisibility(VISIBLE);
            recyclerView.setVisibility(VISIBLE);
            titleView.setVisibility(VISIBLE);
            if (adapter != null) {
                adapter.setItems(data);
                adapter.notifyDataSetChanged();
            }
        } else {
            spaceView.setVisibility(GONE);
            recyclerView.setVisibility(GONE);
            titleView.setVisibility(GONE);
        }
    }

    public void setListener(GeneralFeedsAdapter.OnFeedClickListener listener) {
        adapter.setListener(listener);
    }

    public void setSpaceVisible(boolean visible) {
        if (spaceView != null) {
            spaceView.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
