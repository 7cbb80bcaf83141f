/*
 * Lists the search types available in the current scope and reports taps as type keys through
 * TypeSelectionListener. The viewType given at construction fixes one style for every row. A value
 * of 1 gives tab-style titles with one selected row and edge margins; any other value gives
 * icon-and-label rows with no selection. populateTypes builds the items from the binder and the
 * feature settings, then redraws the list.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.feature.MeetFeatureConfig;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

public class SearchTypeAdapter extends RecyclerView.Adapter<SearchTypeAdapter.SearchTypeViewHolder> {

    /**
     * Receives the key of the chosen type, such as "search_type_files".
     */
    interface TypeSelectionListener {
        void onTypeSelected(String type);
    }

    // 1 shows the tab style, any other value the icon style
    private int viewType;

    private Context context;

    private TypeSelectionListener listener;

    private List<SearchTypeItem> items = new ArrayList<>();

    /**
     * Position of the highlighted row in the tab style. It starts at the first row and is then
     * read from the tapped view's tag.
     */
    private int selectedPos = 0;

    public SearchTypeAdapter(Context context, int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    @Override
    public SearchTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (this.viewType == 1) {
            view = LayoutInflater.from(context).inflate(LayoutRes.search_tab_item, null);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.search_type_item, parent, false);
        }

        return new SearchTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchTypeViewHolder holder, int position) {
        SearchTypeItem item = items.get(position);
        if (viewType == 1) {
            holder.titleView.setText(item.getTitle());
            // The position is stored as a tag so the click handler can read which row was tapped.
            holder.itemView.setTag(position);
            holder.titleView.setSelected(selectedPos == position);

            int padding = UiUtils.dpToPx(context, 8.0F);
            int margin = UiUtils.dpToPx(context, 16.0F);
            // the first item gets a wide left margin, the last one a wide right margin
            int left = padding;
            int right = 0;
            // Example with three rows: row 0 gets 16dp left and 0 right, row 1 gets 8dp left and 0
            // right, and row 2 gets 8dp left and 16dp right. A single row counts as the first, so
            // it gets 16dp left and no right margin.
            if (position == 0) {
                left = margin;
            } else if (position == getItemCount() - 1) {
                right = margin;
            }

            // The cast requires titleView's parent in search_tab_item to be a LinearLayout.
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
            lp.setMargins(left, padding, right, padding);

            holder.itemView.setOnClickListener(v -> onSelectedTypeClick(item, v));
        } else {
            holder.iconView.setImageResource(item.getIconRes());
            holder.labelView.setText(item.getTitle());

            holder.itemView.setOnClickListener(v -> onTypeClick(item, v));
        }
    }

    /**
     * Marks the tapped row and redraws every row so the previous selection is cleared, then passes
     * the type key to the listener.
     */
    private void onSelectedTypeClick(SearchTypeItem item, View v) {
        selectedPos = (Integer) v.getTag();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onTypeSelected(item.getType());
        }
    }

    /**
     * The icon style keeps no selection and only forwards the type key.
     */
    private void onTypeClick(SearchTypeItem item, View v) {
        if (listener != null) {
            listener.onTypeSelected(item.getType());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Looks up all three views. Those missing from the inflated layout stay null, so each style
     * uses only its own fields.
     */
    class SearchTypeViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        TextView labelView;

        public SearchTypeViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = itemView.findViewById(ViewIds.tab_title);
            iconView = itemView.findViewById(ViewIds.type_icon);
            // setForceDarkAllowed exists from API 29; turning it off stops force dark from
            // recoloring the type icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (iconView != null) {
                    iconView.setForceDarkAllowed(false);
                }
            }
            labelView = itemView.findViewById(ViewIds.type_label);
        }
    }

    /**
     * Appends to the current items without clearing them. Messages is always added. Files is added
     * without a binder or with audio permission. Actions is added unless the sync manager hides
     * action entries, isAcd() is true, or a binder is set while audio is disabled. Meetings needs
     * the meet feature and no binder, and workspace needs no binder. The same checks pick the tabs
     * in GlobalSearchResultLayout.setupTabs.
     */
    public void populateTypes(BinderEntity binderSearch) {
        items.add(
                new SearchTypeItem(ApplicationDelegate.getStringById(StringRes.messages),
                        ResourceIdsMain.ic_search_messages,
                        "search_type_message"));

        boolean hasBinder = binderSearch != null;
        if (!hasBinder || MeetFeatureConfig.hasAudioPermission()) {
            items.add(
                    new SearchTypeItem(ApplicationDelegate.getStringById(StringRes.files),
                            ResourceIdsMain.ic_search_files,
                            "search_type_files"));
        }
        if ((binderSearch == null || !binderSearch.isAcd()) &&
                !CoreManager.getInstance().getUserManager().getSyncManager().isHideActionEntries() &&
                (!hasBinder || MeetFeatureConfig.isAudioEnabled())) {

            items.add(
                    new SearchTypeItem(ApplicationDelegate.getStringById(StringRes.actions),
                            ResourceIdsMain.ic_search_actions,
                            "search_type_actions"));
        }
        if (MeetFeatureConfig.isMeetEnabled() && binderSearch == null) {
            items.add(
                    new SearchTypeItem(ApplicationDelegate.getStringById(StringRes.meetings),
                            ResourceIdsMain.ic_search_meetings,
                            "search_type_meetings"));
        }
        if (!hasBinder) {
            items.add(
                    new SearchTypeItem(ApplicationDelegate.getStringById(StringRes.workspaces),
                            ResourceIdsMain.ic_search_workspaces,
                            "search_type_workspace"));
        }

        notifyDataSetChanged();
    }

    public void setListener(TypeSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * One row: the display title, the icon resource and the type key passed to the listener.
     */
    class SearchTypeItem {
        private String title;
        private int iconRes;
        private String type;

        public SearchTypeItem(String text, int icon, String type) {
            title = text;
            iconRes = icon;
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getType() {
            return type;
        }
    }
}
