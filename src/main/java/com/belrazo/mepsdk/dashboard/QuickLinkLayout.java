/*
 * Dashboard section of quick-link WebApp entries held in a ContactAdapter. When the column count
 * is 1 the entries form a horizontal strip with a paging indicator and no title; otherwise they
 * form a vertical list. The mode is fixed at construction by getColumnCount. setQuickLinksData
 * replaces the entries and addQuickLinks appends them; after these calls, and after
 * updateQuickLinks and the remove methods, the indicator is recomputed from the adapter's contact
 * count. Entry clicks go to the listener given to setOnActionClickListener, while this view's own
 * onClick opens QuickLinkListFragment.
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
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import app.resources.LayoutRes;
import app.resources.ResourceIdsC;
import app.resources.ViewIds;

public class QuickLinkLayout extends LinearLayout implements View.OnClickListener {
    private Context context;

    private View container;
    private TextView titleView;
    private RecyclerView recyclerView;
    private Space spaceView;

    private ContactAdapter adapter;
    private HorizontalPagingIndicator pagingIndicator;
    private int viewMode = 0;
    private boolean showTitle = true;

    public QuickLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    /**
     * When site names are enabled, the layout is forced to a single column, which means horizontal
     * mode; otherwise the count comes from an integer resource.
     */
    public static int getColumnCount(Context context) {
        if (AndroidUtils.isSiteNameEnabled(context)) {
            return 1;
        }

        return context.getResources().getInteger(ResourceIdsC.quick_links_view_mode);
    }

    /**
     * Tablets always hide the indicator. Otherwise, 6 contacts set 3 positions, 4 contacts set 3,
     * 3 contacts set 2, and 2 or fewer hide it. When the adapter is null, the indicator's
     * visibility is left unchanged.
     */
    private void checkPagingIndicatorVisibility() {
        if (AndroidUtils.isTablet(getContext())) {
            Log.d("QuickLinkLayout", "checkPagingIndicatorVisibility: always hidden on tablet");
            pagingIndicator.setVisibility(GONE);
            return;
        }

        if (adapter != null) {
            int total = adapter.getContactCount();
            Log.d("QuickLinkLayout", "checkPagingIndicatorVisibility: total={}", total);
            if (total > 4) {
                pagingIndicator.setItemCountAndPosition(3, 0);
                pagingIndicator.setVisibility(VISIBLE);
            } else if (total > 2) {
                pagingIndicator.setItemCountAndPosition(total - 1, 0);
                pagingIndicator.setVisibility(VISIBLE);
            } else {
                pagingIndicator.setVisibility(GONE);
            }
        }
    }

    private void initViews(Context context) {
        View v = LayoutInflater.from(context).inflate(LayoutRes.layout_quick_links, this);
        container = v.findViewById(ViewIds.quick_links_container);
        titleView = v.findViewById(ViewIds.quick_links_title);
        recyclerView = v.findViewById(ViewIds.quick_links_list);
        viewMode = getColumnCount(getContext());
        // Mode 1 scrolls horizontally; every other value uses a vertical list.
        if (viewMode == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        } else {
            recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        }
        adapter = new ContactAdapter(context, viewMode, null);
        recyclerView.setAdapter(adapter);

        spaceView = v.findViewById(ViewIds.quick_links_space);
        pagingIndicator = v.findViewById(ViewIds.quick_links_paging_indicator);
        pagingIndicator.attachToRecyclerView(recyclerView);
    }

    public void removeBinders(Collection<UserBinder> binders) {
        // A null collection leaves both the adapter and the indicator unchanged.
        if (null != binders) {
            for (UserBinder binder : binders) {
                adapter.removeBinder(binder);
            }
            adapter.notifyDataSetChanged();
            checkPagingIndicatorVisibility();
        }
    }

    public void removeMembers(List<BinderFeed> binders) {
        adapter.removeMembers(binders);
        // The container is hidden once the adapter is empty; this method never shows it again, so
        // only a later add or set call can.
        if (adapter != null && adapter.getItemCount() == 0) {
            container.setVisibility(GONE);
        }
        checkPagingIndicatorVisibility();
    }

    public void addQuickLinks(List<WebApp> webApps) {
        // An empty list changes nothing. The title is shown only when showTitle is set and the
        // layout is not in horizontal mode.
        if (!webApps.isEmpty()) {
            container.setVisibility(VISIBLE);
            titleView.setVisibility((showTitle && viewMode != 1) ? VISIBLE : GONE);
            if (adapter != null) {
                adapter.addContacts(webApps);
                adapter.notifyDataSetChanged();
            }
            checkPagingIndicatorVisibility();
        }
    }

    public void updateQuickLinks(List<WebApp> webApps) {
        adapter.updateContacts(webApps);
        checkPagingIndicatorVisibility();
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public void onClick(View v) {
        UiUtils.startStackActivityWithArg(context, Navigator.getActivityClass(8), QuickLinkListFragment.class.getName(), null, "QuickLinkListFragment");
    }

    public void setOnActionClickListener(ContactAdapter.ContactClickListener listener) {
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    public void setQuickLinksData(List<WebApp> data) {
        Log.d("QuickLinkLayout", "setQuickLinksData: mQuickLinksViewMode={}", viewMode);
        // Mode 0 hides the indicator before any data is applied. Only mode 1 recomputes the
        // indicator here; other modes leave it as it was.
        if (viewMode == 0) {
            pagingIndicator.setVisibility(GONE);
        }
        if (data != null && !data.isEmpty()) {
            container.setVisibility(VISIBLE);
            titleView.setVisibility((showTitle && viewMode != 1) ? VISIBLE : GONE);
            if (adapter != null) {
                adapter.setContacts(data);
                adapter.notifyDataSetChanged();
            }

            if (viewMode == 1) {
                checkPagingIndicatorVisibility();
            }
        } else {
            // Null or empty data hides the whole container.
            container.setVisibility(GONE);
        }
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        // Passing false hides the title at once. Passing true only takes effect at the next
        // addQuickLinks or setQuickLinksData call.
        if (!this.showTitle) {
            titleView.setVisibility(GONE);
        }
    }

    public void setSpaceVisible(boolean visible) {
        if (spaceView != null) {
            spaceView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
