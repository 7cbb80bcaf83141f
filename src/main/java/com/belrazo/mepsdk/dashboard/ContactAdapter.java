/*
 * Shows WebApp quick-link tiles in a RecyclerView, adding a trailing "more" tile when the list is
 * cut short. In grid mode (viewMode 2 or a tablet) every entry of contacts is shown. In the other
 * modes getItemCount rebuilds visibleContacts from the first three entries, or four in compact
 * mode, plus the shared moreItem sentinel. getItem reads visibleContacts in those modes, so
 * positions are valid only against the most recent getItemCount result. The sentinel gives view
 * type 1, which picks a "more" layout, and ContactViewHolder.bind fills either a contact tile or
 * that tile. addContacts and setContacts sort contacts with the quick-link comparator, the remove
 * and update methods edit it in place, and a tap hands the row's WebApp, kept as the view tag, to
 * the listener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.helpers.DashboardSectionHelper;
import com.belrazo.mepsdk.helpers.QuickLinksUtil;
import com.belrazo.mepsdk.util2.BinderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ApplicationDelegate;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    /**
     * The full sorted list. setContacts replaces it with the caller's own list object.
     */
    private List<WebApp> contacts = new ArrayList<>();
    /**
     * Derived from contacts and rebuilt on every getItemCount call outside grid mode; it holds the
     * leading entries and possibly moreItem.
     */
    private List<WebApp> visibleContacts = new ArrayList<>();

    private ContactClickListener listener;

    /**
     * When set, the edge items get outer margins at the list's ends, and the more tile an outer
     * bottom margin in viewMode 0.
     */
    private boolean bottomSpacing = false;
    // Sentinel entry rendered as the "more" tile
    public static final WebApp moreItem = new WebApp();

    // 0: default list, 1: compact, 2: all items shown
    private int viewMode;

    public interface ContactClickListener {
        void onContactClick(WebApp webApp);
    }

    public ContactAdapter(Context context, int viewMode, ContactClickListener listener) {
        this.listener = listener;
        this.context = context;
        this.viewMode = viewMode;
    }

    /**
     * Grid mode indexes contacts directly; other modes index the truncated visibleContacts.
     */
    private WebApp getItem(int index) {
        return isGridMode() ? contacts.get(index) : visibleContacts.get(index);
    }

    /**
     * A tablet shows every item, whatever viewMode is.
     */
    private boolean isGridMode() {
        return viewMode == 2 ||
                AndroidUtils.isTablet(context);
    }


    @Override
    public int getItemCount() {
        // Example outside grid mode: viewMode 0 with 5 contacts gives 3 contacts plus moreItem, so
        // 4 items. With exactly 3 there is no more tile. viewMode 1 with 6 gives 4 plus moreItem,
        // so 5 items. A null list, possible through setContacts, yields 0.
        if(isGridMode()) {
            return contacts.size();
        } else {
            int maxVisible = viewMode == 1 ? 4 : 3;
            visibleContacts.remove(moreItem);
            if(contacts != null) {
                visibleContacts.clear();
                if(contacts.size() > maxVisible) {
                    visibleContacts.addAll(contacts.subList(0, maxVisible));
                    visibleContacts.add(moreItem);
                } else {
                    visibleContacts.addAll(contacts);
                }
                return visibleContacts.size();
            } else {
                return 0;
            }
        }

    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;

        boolean isDarkMode = MyProfileInteractorImpl.getInstance().getSettings().isDarkMode();
        boolean isCompact = viewMode == 1;

        // Type 1 is the more tile. Compact mode picks a dark or light variant from the profile's
        // dark-mode setting; modes 0 and 2 always use the regular layouts.
        if (viewType == 1) {
            layout = isCompact ?
                    (isDarkMode ? LayoutRes.quick_link_more_compact_dark : LayoutRes.quick_link_more_compact) :
                    LayoutRes.quick_link_more;
        } else {
            layout = isCompact ?
                    (isDarkMode ? LayoutRes.quick_link_item_compact_dark : LayoutRes.quick_link_item_compact) :
                    LayoutRes.quick_link_item;
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        WebApp item = getItem(position);
        // Identity comparison, so only the shared sentinel instance counts as the more tile, never
        // an equal WebApp.
        return item == moreItem ? 1 : 0;
    }

    /**
     * Counts all contacts, not the tiles currently shown.
     */
    public int getContactCount() {
        return contacts.size();
    }

    /**
     * Removes every entry whose getExtraTwo equals the binder's board id. It does not notify the
     * adapter, so the caller must refresh the view.
     */
    public void removeBinder(UserBinder binder) {
        Iterator<WebApp> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            WebApp webApp = iterator.next();
            if(TextUtils.equals(webApp.getExtraTwo(), binder.getBoardId())) {
                iterator.remove();
            }
        }
    }

    public void setListener(ContactClickListener listener) {
        this.listener = listener;
    }

    /**
     * Null or empty input is ignored. New entries are appended and the whole list is re-sorted,
     * with no adapter notification.
     */
    public void addContacts(List<WebApp> contacts) {
        if(contacts != null && !contacts.isEmpty()) {
            this.contacts.addAll(contacts);
            Collections.sort(this.contacts, QuickLinksUtil.getQuickLinkComparator());
        }
    }

    public void setBottomSpacing(boolean bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    /**
     * For each feed entry, at most the first contact whose getExtraTwo equals the object id and
     * whose getExtraThreeValue equals the feed id is removed. The adapter is notified only when
     * the argument is non-null.
     */
    public void removeMembers(List<BinderFeed> binderFeeds) {
        if(binderFeeds != null) {
            for (BinderFeed memberRemoved: binderFeeds) {
                Iterator<WebApp> iterator = contacts.iterator();
                while (iterator.hasNext()) {
                    WebApp webApp = iterator.next();
                    if(TextUtils.equals(memberRemoved.getObjectId(), webApp.getExtraTwo()) &&
                            TextUtils.equals(memberRemoved.getId(), webApp.getExtraThreeValue())) {
                        iterator.remove();
                        break;
                    }

                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Merges by isSameApp: the first matching entry is updated in place if the icon is visible on
     * Android, or removed if not. Unmatched visible icons are appended through addContacts, which
     * re-sorts. For example, existing [A, B] with incoming [hidden A, visible C] gives a sorted
     * [B, C]. In-place updates alone do not re-sort.
     */
    public void updateContacts(List<WebApp> contacts) {
        List<WebApp> toBeAdded = new ArrayList<>();
        for(WebApp icon : contacts) {
            boolean added = false;
            Iterator<WebApp> iterator = this.contacts.iterator();
            while (iterator.hasNext()) {
                WebApp existing = iterator.next();
                if(icon.isSameApp(existing)) {
                    if(QuickLinksUtil.isVisibleOnAndroid(icon)) {
                        existing.copyFrom(icon);
                        added = true;
                    } else {
                        iterator.remove();
                    }
                    break;
                }
            }
            if (!added && QuickLinksUtil.isVisibleOnAndroid(icon)) {
                toBeAdded.add(icon);
            }
        }

        if(!toBeAdded.isEmpty()) {
            addContacts(toBeAdded);
        }

        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list by reference and sorts it in place, so that list must be non-null
     * and mutable, and the caller sees the new order.
     */
    public void setContacts(List<WebApp> contacts) {
        this.contacts = contacts;
        Collections.sort(this.contacts, QuickLinksUtil.getQuickLinkComparator());
    }


    class ContactViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;
        private TextView nameView;
        private TextView subtitleView;
        private TextView moreCountView;

        public ContactViewHolder(View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(ViewIds.avatar);
            nameView   = (TextView)  itemView.findViewById(ViewIds.title);
            subtitleView = itemView.findViewById(ViewIds.subtitle);
            moreCountView = itemView.findViewById(ViewIds.more_count);

            // Registered once per holder; the clicked item is read from the tag at tap time, so a
            // recycled holder reports its current item.
            itemView.setOnClickListener(this::onItemClick);
        }

        /**
         * Used only for the more tile. viewMode 0 makes it full width with edge-aware margins;
         * other modes give it the fixed compact tile size.
         */
        private void applyListMargins() {
            if(viewMode == 0) {
                RecyclerView.LayoutParams params = new
                        RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
                params.rightMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
                params.topMargin = context.getResources().getDimensionPixelSize(DimenRes.inner_margin);
                if(bottomSpacing) {
                    params.bottomMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
                } else {
                    params.bottomMargin = context.getResources().getDimensionPixelSize(DimenRes.inner_margin);

                }
                itemView.setLayoutParams(params);
            } else {
                int width = context.getResources().getDimensionPixelSize(DimenRes.compact_item_width);
                int height = context.getResources().getDimensionPixelSize(DimenRes.compact_item_height);
                RecyclerView.LayoutParams params = new
                        RecyclerView.LayoutParams(width, height);

                params.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.inner_margin);
                params.rightMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
                params.topMargin = context.getResources().getDimensionPixelSize(DimenRes.vertical_margin);
                params.bottomMargin = context.getResources().getDimensionPixelSize(DimenRes.vertical_margin);

                itemView.setLayoutParams(params);
            }
        }

        /**
         * Used for non-compact contact tiles. With bottomSpacing, position 0 gets the outer top
         * margin and the last position the outer bottom margin. A single item is both, but the
         * else-if gives it only the top margin.
         */
        private void applyCardMargins(int position) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int leftMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
            int rightMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
            int defaultMargin = context.getResources().getDimensionPixelSize(DimenRes.inner_margin);
            int topMargin = defaultMargin;
            int bottomMargin = defaultMargin;
            if (bottomSpacing) {
                if (position == 0) {
                    //first item
                    topMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
                } else if (position == getItemCount() - 1) {
                    //last item
                    bottomMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
                }
            }

            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            itemView.setLayoutParams(params);
        }

        private void onItemClick(View view) {
            WebApp item = (WebApp)view.getTag();
            if(listener != null) {
                listener.onContactClick(item);
            }
        }

        /**
         * With a non-empty getExtraTwo, the string comes from BinderUtil.downloadResource;
         * otherwise from getDisplayName for the id. Either result goes to loadImage, and errors
         * are ignored, leaving the placeholder.
         */
        private void loadAvatar(WebApp icon, String userId) {
            if (!TextUtils.isEmpty(icon.getExtraTwo())) {
                BinderUtil.downloadResource(icon.getExtraTwo(), userId, new Callback<String>() {
                    @Override
                    public void onCompleted(String s) {
                        loadImage(s);
                    }

                    @Override
                    public void onError(int i, String s) {
                    }
                });
            } else {
                MyProfileInteractorImpl.getInstance().getDisplayName(userId, new Callback<String>() {
                    @Override
                    public void onCompleted(String s) {
                        loadImage(s);
                    }

                    @Override
                    public void onError(int i, String s) {
                    }
                });
            }
        }

        private void loadImage(String url) {
            // An empty result leaves the placeholder set by bindContact. Glide shows the same
            // placeholder while loading and on failure.
            if (!TextUtils.isEmpty(url)) {
                ((RequestBuilder) ((RequestBuilder) Glide.with(ApplicationDelegate.getContext()).load(url)
                        .placeholder(ResourceIdsMain.avatar_placeholder))
                        .error(ResourceIdsMain.avatar_placeholder))
                        .into(avatarView);
            }
        }

        /**
         * Tile width is half of the screen width minus 40 dp. For example, a 1080 px screen at
         * density 3 gives (1080 - 120) / 2 = 480 px. The ends get an outer margin and inner sides
         * an inner one.
         */
        private void applyHorizontalMargins(int position) {
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            float margins = context.getResources().getDisplayMetrics().density * 40.0F;
            float totalWidth = screenWidth - margins;

            int size = (int)(totalWidth / 2.0F);
            int height = context.getResources().getDimensionPixelSize(DimenRes.compact_item_height);
            RecyclerView.LayoutParams params = new
                    RecyclerView.LayoutParams(size, height);

            if(position == 0) {
                params.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
                params.rightMargin = context.getResources().getDimensionPixelSize(DimenRes.inner_margin);
            } else if(position == getItemCount() - 1) {
                params.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.inner_margin);
                params.rightMargin = context.getResources().getDimensionPixelSize(DimenRes.outer_margin);
            } else {
                params.leftMargin = context.getResources().getDimensionPixelSize(DimenRes.inner_margin);
                params.rightMargin = context.getResources().getDimensionPixelSize(DimenRes.inner_margin);
            }

            params.topMargin = context.getResources().getDimensionPixelSize(DimenRes.vertical_margin);
            params.bottomMargin = context.getResources().getDimensionPixelSize(DimenRes.vertical_margin);

            itemView.setLayoutParams(params);
        }

        private void bindContact(WebApp icon) {
            boolean isCompact = viewMode == 1;
            Resources resources = context.getResources();
            // Resetting to the placeholder first keeps a recycled tile from showing the previous
            // contact's image while the new one loads.
            avatarView.setImageDrawable(ResourcesCompat.getDrawable(resources, ResourceIdsMain.avatar_placeholder, null));
            if (isCompact) {
                loadPhoto(icon);
            } else {
                loadThumbnail(icon);
            }
            nameView.setText(icon.getName());
            subtitleView.setText(icon.getDescription());

            // Only compact tiles tint the name's first compound drawable, the left one, with the
            // accent color and take half-width margins; other tiles get card margins.
            if(isCompact) {
                Drawable[] drawables = nameView.getCompoundDrawables();
                if(drawables != null && drawables.length > 0) {
                    Drawable drawableStart = drawables[0];
                    AndroidUtils.tintDrawable(drawableStart, ThemeColors.getColorFromView(nameView, ColorIds.accent));
                }
                applyHorizontalMargins(getAdapterPosition());
            } else {
                applyCardMargins(getAdapterPosition());
            }
        }

        /**
         * Takes the id from the icon URL's last path segment, dropping any query. For example,
         * "a/b/c123?size=2" yields "c123". A URL without a slash loads nothing.
         */
        private void loadThumbnail(WebApp icon) {
            String url = icon.getIcon();
            if(TextUtils.isEmpty(url)) {
                return;
            }

            int slashIndex = url.lastIndexOf("/");
            int qIndex = url.indexOf("?", slashIndex + 1);

            if(slashIndex >= 0 && slashIndex < url.length()) {
                if(qIndex != -1) {
                    String userId = url.substring(slashIndex + 1, qIndex);
                    loadAvatar(icon, userId);
                } else {
                    String userId = url.substring(slashIndex + 1);
                    loadAvatar(icon, userId);
                }
            }
        }

        /**
         * Same id extraction as loadThumbnail, applied to the tiled icon that compact tiles use.
         */
        private void loadPhoto(WebApp icon) {
            String url = icon.getTiledIcon();
            if(TextUtils.isEmpty(url)) {
                return;
            }

            int slashIndex = url.lastIndexOf("/");
            int qIndex = url.indexOf("?", slashIndex + 1);

            if(slashIndex >= 0 && slashIndex < url.length()) {
                if(qIndex != -1) {
                    String userId = url.substring(slashIndex + 1, qIndex);
                    loadAvatar(icon, userId);
                } else {
                    String userId = url.substring(slashIndex + 1);
                    loadAvatar(icon, userId);
                }
            }
        }

        public void bind(WebApp item) {
            // The tag is set before anything else so the click handler always reads the bound
            // item.
            itemView.setTag(item);

            if(item != moreItem) {
                bindContact(item);
            } else {

                // The more text is set only in viewMode 0 with over three contacts. For example, 7
                // contacts give rest = 4. A non-empty "quicklink" section label shows the see-all
                // string instead of the count; other modes keep the layout's own text.
                if(viewMode == 0) {
                    if (contacts.size() > 3) {
                        int rest = contacts.size() - 3;
                        if (rest > 0) {
                            if (!DashboardSectionHelper.getSectionLabel("quicklink").isEmpty()) {
                                moreCountView.setText(context.getString(StringRes.see_all));
                            } else {
                                moreCountView.setText(context.getResources().
                                        getQuantityString(PluralRes.more_count, rest, rest));
                            }
                        }
                    }
                }

                applyListMargins();
            }
        }


    }
}
