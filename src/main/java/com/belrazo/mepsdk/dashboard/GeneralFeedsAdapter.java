/*
 * Shows feed pages as cards, capping the display at four pages plus a shared 'more' card. Every
 * page is kept in allItems, sorted by the feed comparator. visibleItems is rebuilt from allItems
 * each time getItemCount runs, and getItemViewType and onBindViewHolder both index visibleItems,
 * so they rely on that count call having happened first. Each FeedViewHolder tags its view with
 * the bound page, fills in text, sizes itself by position and fetches its icon asynchronously. It
 * shows the icon only if the view still carries the same page, and clicks pass the tagged page to
 * the listener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.binderlist.Page;
import com.belrazo.mepsdk.helpers.GeneralFeedsUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ApplicationDelegate;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import theme.ThemeColors;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.FeedViewHolder> {

    /**
     * Sentinel page compared by identity: it becomes view type 1, is bound with no text or icon,
     * and is what the listener receives when the 'more' card is tapped.
     */
    static final Page moreItem = new Page();

    public interface OnFeedClickListener {
        void onFeedClick(Page menuItem);
    }

    private OnFeedClickListener listener;
    private List<Page> allItems = new ArrayList<>();
    /**
     * Rebuilt on every getItemCount call and holds at most five entries.
     */
    private List<Page> visibleItems = new ArrayList<>();
    private Context context;

    class FeedViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView iconView;
        private TextView nameView;
        private TextView descriptionView;

        /**
         * Read from the outer adapter's context when the holder is constructed, so that context
         * must already be set when any holder is created.
         */
        private final int itemHeight = context.getResources().getDimensionPixelSize(DimenRes.FEED_ITEM_HEIGHT);
        private final int moreItemWidth = context.getResources().getDimensionPixelSize(DimenRes.FEED_MORE_ITEM_WIDTH);

        public FeedViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(ViewIds.feedTitle);
            iconView = itemView.findViewById(ViewIds.feedIcon);
            nameView = itemView.findViewById(ViewIds.feedName);
            descriptionView = itemView.findViewById(ViewIds.feedDescription);

            itemView.setOnClickListener(view -> {
                onItemClicked(view);
            });
        }

        private void applyLayoutParams(int position) {
            // Normal cards span the screen width minus one edge margin on each side; for example a
            // 1080 px screen with a 16 px edge margin gives 1048 px. The 'more' card (view type 1)
            // uses its own fixed width instead.
            int itemWidth = (int) (UiUtils.getScreenSize(context).width - context.getResources().getDimensionPixelSize(DimenRes.FEED_EDGE_MARGIN) * 2);
            int viewType = getItemViewType();
            ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(viewType == 1 ? moreItemWidth : itemWidth, itemHeight);

            // set left/right margin for each item
            if (position == 0) {
                // Only the first card gets the edge margin on its left and only the last gets a
                // right margin; when there is a single card the first-position branch is the one
                // that applies.
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.FEED_EDGE_MARGIN);
            } else if (position == getItemCount() - 1) {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.FEED_ITEM_MARGIN);
                layoutParams.rightMargin = context.getResources().getDimensionPixelSize(DimenRes.FEED_EDGE_MARGIN);
            } else {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.FEED_ITEM_MARGIN);
            }
            layoutParams.topMargin = context.getResources().getDimensionPixelSize(DimenRes.FEED_ITEM_MARGIN);
            layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(DimenRes.FEED_ITEM_MARGIN);
            itemView.setLayoutParams(layoutParams);
        }

        private void onItemClicked(View view) {
            // The tag is set in bind, so this is the page currently shown, which may be the
            // moreItem sentinel.
            Page item = (Page) view.getTag();
            if (listener != null) {
                listener.onFeedClick(item);
            }
        }

        private void loadIcon(Page item, String resourceId) {
            // Board links that have a board id download the resource by id, group links look up a
            // string for the id, and other pages keep the default icon; either result is then
            // treated as an image URL.
            if (Page.isBoardLink(item) && !TextUtils.isEmpty(item.getBoardId())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil.downloadResource(item.getBoardId(), resourceId, new Callback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // The holder may have been rebound to another page while the request ran,
                        // and this identity check drops such stale results.
                        if (itemView.getTag() == item) {
                            showIcon(s);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
            } else if (Page.isGroupLink(item)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                MyProfileInteractorImpl.getInstance().getDisplayName(resourceId, new Callback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        if (itemView.getTag() == item) {
                            showIcon(s);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
            }
        }

        private void showIcon(String iconUrl) {
            if (!TextUtils.isEmpty(iconUrl)) {
                // An empty URL leaves whatever drawable is already showing.
                Glide.with(ApplicationDelegate.getContext()).load(iconUrl).placeholder(ResourceIdsMain.DEFAULT_FEED_ICON).error(ResourceIdsMain.DEFAULT_FEED_ICON).into(iconView);
            }
        }

        private void loadIconFromUrl(@NonNull Page item) {
            String imageUrl = item.getImage();
            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }
            // The resource id is the text after the last slash, up to a '?' if one follows: for
            // 'a/b/icon7?v=2' the slash is at index 3, so the id is 'icon7'. With no slash,
            // slashIndex is -1 and the check below skips loading.
            int slashIndex = imageUrl.lastIndexOf("/");
            int iconNameStart = slashIndex + 1;
            // the resource id ends where the query string begins
            int iconNameEnd = imageUrl.indexOf("?", iconNameStart);
            if (slashIndex >= 0 && slashIndex < imageUrl.length()) {
                String resourceId;
                if (iconNameEnd != -1) {
                    resourceId = imageUrl.substring(iconNameStart, iconNameEnd);
                } else {
                    resourceId = imageUrl.substring(iconNameStart);
                }
                loadIcon(item, resourceId);
            }
        }

        public void bind(final Page item) {
            // Set first so that click handling and the async icon callbacks see the page now
            // bound.
            itemView.setTag(item);
            if (item != moreItem) {
                // Reset to the default icon before loading so a recycled view does not keep the
                // previous page's icon while the new one loads.
                iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), ResourceIdsMain.DEFAULT_FEED_ICON, null));
                loadIconFromUrl(item);
                nameView.setText(item.getName());
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    // The subtitle takes precedence over the description, and HTML is rendered and
                    // flattened to plain text. The field is cleared when both are empty so
                    // recycled views do not keep old text.
                    descriptionView.setText(Html.fromHtml(item.getSubtitle()).toString());
                } else if (!TextUtils.isEmpty(item.getDescription())) {
                    descriptionView.setText(Html.fromHtml(item.getDescription()).toString());
                } else {
                    descriptionView.setText("");
                }

                Drawable[] drawables = nameView.getCompoundDrawables();
                if (drawables != null && drawables.length > 0) {
                    // Index 0 of the compound drawables is the left one; it is tinted with the
                    // theme's secondary text color.
                    AndroidUtils.tintDrawable(drawables[0], ThemeColors.getColor(nameView, ColorIds.SECONDARY_TEXT));
                }

                titleView.setVisibility(TextUtils.isEmpty(item.getExtraFour()) ? View.GONE : View.VISIBLE);
                titleView.setText(item.getExtraFour());

            }
            // Runs for the sentinel too; the adapter position decides which margins apply.
            applyLayoutParams(getAdapterPosition());
        }
    }

    public GeneralFeedsAdapter(Context context, OnFeedClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The sentinel is removed and the list cleared, then refilled from allItems. Six pages
        // give the first four plus the sentinel (count 5); three pages give those three (count 3).
        visibleItems.remove(moreItem);
        if (allItems != null) {
            visibleItems.clear();
            int totalSize = allItems.size();
            if (totalSize > 4) { // maximum number is 4 + 1
                visibleItems.addAll(allItems.subList(0, 4)); // only show the first 4 items
                visibleItems.add(moreItem);
            } else {
                visibleItems.addAll(allItems);
            }
            return visibleItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Page item = visibleItems.get(position);
        if (item == moreItem) {
            return 1;
        } else {
            return 0;
        }
    }

    public void removeItemsOf(UserBinder binder) {
        // Removes every page whose board id matches the binder's. Only allItems changes here, and
        // no change notification is sent.
        Iterator<Page> iterator = allItems.iterator();
        while (iterator.hasNext()) {
            Page item = iterator.next();
            if (TextUtils.equals(item.getBoardId(), binder.getBoardId())) {
                iterator.remove();
            }
        }
    }

    public void setListener(OnFeedClickListener listener) {
        this.listener = listener;
    }

    public void addItems(List<Page> list) {
        // Null or empty input is ignored; otherwise the whole list is re-sorted after appending,
        // with no notification sent.
        if (list != null && !list.isEmpty()) {
            allItems.addAll(list);
            Collections.sort(allItems, GeneralFeedsUtil.getFeedComparator());
        }
    }

    public void removeItemsById(List<BinderFeed> feeds) {
        if (feeds != null) {
            // For each feed at most one page is removed: the first whose board id equals the
            // feed's object id and whose extraTwo equals the feed's id.
            for (BinderFeed feed : feeds) {
                Iterator<Page> iterator = allItems.iterator();
                while (iterator.hasNext()) {
                    Page item = iterator.next();
                    if (TextUtils.equals(feed.getObjectId(), item.getBoardId()) && TextUtils.equals(feed.getId(), item.getExtraTwo())) {
                        iterator.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void updateItems(List<Page> list) {
        List<Page> newItems = null;
        // Pages matching an existing one by isSameItem are copied into it in place, keeping its
        // current position. The rest are collected and passed to addItems, which re-sorts, and a
        // change notification is always sent at the end.
        for (Page item : list) {
            boolean updated = false;
            for (Page oldItem : allItems) {
                if (item.isSameItem(oldItem)) {
                    oldItem.copyFrom(item);
                    updated = true;
                    break;
                }
            }
            if (updated) {
                continue;
            }

            // we can not find the item in the list
            if (newItems == null) {
                newItems = new ArrayList<>();
            }

            // new item
            newItems.add(item);
        }

        if (newItems != null && !newItems.isEmpty()) {
            addItems(newItems);
        }

        notifyDataSetChanged();
    }

    public void setItems(List<Page> list) {
        // Keeps the caller's list object itself and sorts it in place, so the caller and the
        // adapter share one list.
        this.allItems = list;
        Collections.sort(list, GeneralFeedsUtil.getFeedComparator());
    }

    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder viewHolder, int i) {
        Page item = visibleItems.get(i);
        viewHolder.bind(item);
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView;
        // View type 1 is the sentinel, which gets the 'more' layout.
        if (viewType == 1) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.FEED_MORE_ITEM, viewGroup, false);
        } else {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.FEED_ITEM, viewGroup, false);
        }
        return new FeedViewHolder(itemView);
    }
}
