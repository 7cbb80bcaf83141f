/*
 * Binds a list of BinderTemplate entries into RecyclerView rows, each showing a name, a status
 * label styled by the attached binder's status code, an unread count and an icon loaded
 * asynchronously. The owning view fills the list through setItems, addItems or removeItems and
 * must then call notifyDataSetChanged itself, because none of these methods notify. Each bind also
 * reads an idle-duration value from ApplicationDelegate's shared state, so storing a new value
 * there and then notifying redraws the default-status rows. Row clicks go to the single listener
 * registered with setOnItemClickListener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

public class ACDAdapter extends RecyclerView.Adapter<ACDAdapter.ItemHolder> {
    private Context context;
    /**
     * setItems clears this list and copies the given elements into it, so the adapter never keeps
     * a reference to the caller's list.
     */
    private List<BinderTemplate> items = new ArrayList<>();
    private OnItemClickListener listener;

    /**
     * Orders templates by compareByRank; sortItems is the only place this comparator is applied.
     */
    private final Comparator<BinderTemplate> comparator = (bt1, bt2) -> {
        return compareByRank(bt1, bt2);
    };

    /**
     * Compares the two order numbers numerically, so a template whose order number parses as 2
     * comes before one whose order number parses as 10. A NumberFormatException from either value
     * makes the pair compare equal, which leaves such entries wherever the sort happens to put
     * them.
     */
    private static int compareByRank(BinderTemplate bt1, BinderTemplate bt2) {
        try {
            return Integer.compare(Integer.valueOf(bt1.getOrderNum()), Integer.valueOf(bt2.getOrderNum()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public ACDAdapter(Context context) {
        this.context = context;
    }

    /**
     * A click is dropped when no listener is registered.
     */
    private void handleClick(BinderTemplate item, View v) {
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void sortItems() {
        Collections.sort(items, comparator);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Appends with no duplicate check, so adding a template that is already present shows it
     * twice.
     */
    public void addItems(List<BinderTemplate> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.addAll(items);
    }

    /**
     * removeAll matches elements with BinderTemplate.equals, and it removes every matching
     * occurrence.
     */
    public void removeItems(List<BinderTemplate> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.removeAll(items);
    }

    /**
     * Copies the elements at call time, so passing a subList view is fine: later changes to the
     * backing list do not reach the adapter.
     */
    public void setItems(List<BinderTemplate> binders) {
        items.clear();
        items.addAll(binders);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        BinderTemplate bt = items.get(position);
        boolean hasBot = bt.hasBot();
        holder.titleText.setText(bt.getName());
        UserBinder binder = bt.getBinder();
        // Rows with no binder, or with status code 0, 40, 50 or 60, get the plain style: no
        // background, the theme text colour and mixed case.
        if (binder == null ||
                binder.getAcdSrStatus() == 0 ||
                binder.getAcdSrStatus() == 40 ||
                binder.getAcdSrStatus() == 50 ||
                binder.getAcdSrStatus() == 60
        ) {
            holder.statusText.setBackground(null);
            holder.statusText.setTextColor(ThemeColors.getColor(holder.statusText, ColorIds.acd_status_text_color));
            holder.statusText.setAllCaps(false);
            // The value comes from the shared state that ACDLayout's poll writes. When it equals
            // 60 and the template has no bot, the text switches to the idle string, using the
            // custom variant if the current user has a custom idle status.
            int idleDuration = (Integer) ApplicationDelegate.getInstance().getState().getValue();
            int statusText = StringRes.acd_status_default;
            if (idleDuration == 60 && !hasBot) {
                statusText = CoreManager.getInstance().getUserManager().getCurrentUser().hasCustomIdleStatus() ? StringRes.acd_status_idle_custom : StringRes.acd_status_idle;
            }
            holder.statusText.setText(statusText);
            // When there is no binder, the badge shows 0.
            holder.unreadBadge.setUnreadCount(binder != null ? binder.getFeedUnreadCount() : 0);
        } else if (binder.getAcdSrStatus() == 10) {
            holder.statusText.setTextColor(ApplicationDelegate.getColor2(ColorRes.acd_status_pending));
            holder.statusText.setBackgroundResource(ResourceIdsMain.bg_acd_status_pending);
            holder.statusText.setAllCaps(true);
            holder.statusText.setText(StringRes.acd_status_pending);
            holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount());
        } else if (binder.getAcdSrStatus() == 12) {
            holder.statusText.setTextColor(ApplicationDelegate.getColor2(ColorRes.acd_status_pending));
            holder.statusText.setBackgroundResource(ResourceIdsMain.bg_acd_status_pending);
            holder.statusText.setAllCaps(true);
            holder.statusText.setText(StringRes.acd_status_reopen_pending);
            holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount());
        } else if (binder.getAcdSrStatus() == 20 ||
                binder.getAcdSrStatus() == 70) {
            holder.statusText.setTextColor(ApplicationDelegate.getColor2(ColorRes.acd_status_assigned));
            holder.statusText.setBackgroundResource(ResourceIdsMain.bg_acd_status_assigned);
            holder.statusText.setAllCaps(true);
            holder.statusText.setText(StringRes.acd_status_assigned);
            holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount());
        }


        // The picture sequence is passed as a string. The callback's result is loaded as an image
        // URL with rounded corners, using the acd_icon_corner_radius dimension as the radius. An
        // empty result loads nothing, so the icon keeps whatever it already shows.
        MyProfileInteractorImpl.getInstance().getDisplayName(bt.getPictureSequence() + "", new Callback<String>() {
            @Override
            public void onSuccess(String url) {
                if (!TextUtils.isEmpty(url)) {
                    int avatarSize = (int) context.getResources().getDimension(DimenRes.acd_icon_corner_radius);
                    RequestOptions opts = RequestOptions.bitmapTransform(new RoundedCorners(avatarSize));
                    Glide.with(ApplicationDelegate.getContext()).load(url)
                            .placeholder(ResourceIdsMain.ic_acd_placeholder).error(ResourceIdsMain.ic_acd_placeholder)
                            .apply(opts).into(holder.icon);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
            }
        });
        // The click listener is set again on every bind so that it captures this position's
        // template, not the template from an earlier bind of a recycled holder.
        holder.itemView.setOnClickListener((v) -> {
            handleClick(bt, v);
        });
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_acd, parent, false);
        return new ItemHolder(v);
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView icon, avatar;
        private TextView titleText;
        private TextView statusText;
        private ExUnreadBadgeTextView unreadBadge;

        public ItemHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(ViewIds.acd_icon);
            this.titleText = itemView.findViewById(ViewIds.acd_name);
            this.statusText = itemView.findViewById(ViewIds.acd_status);
            this.unreadBadge = itemView.findViewById(ViewIds.acd_unread_badge);
            this.avatar = itemView.findViewById(ViewIds.acd_avatar);
        }
    }

    /**
     * Implemented by ACDLayout, which opens the clicked template's live chat.
     */
    interface OnItemClickListener {
        void onItemClick(BinderTemplate item);
    }
}
