/*
 * Shows a list of board users in a RecyclerView, drawing each one either as a person row or as a
 * team row. The caller passes users through setItems, which copies them into the adapter's own
 * list and redraws everything. onCreateViewHolder inflates one row layout, ItemViewHolder looks up
 * its six views once, and onBindViewHolder fills them for the user at each position. The optional
 * binder decides whether the viewing user's own row is drawn as an inbox row. Clicks and long
 * clicks go to an ItemListener, set through setListener, which receives the bound BoardUser.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverViews;

import java.util.ArrayList;
import java.util.List;

public class CalendarItemAdapter extends RecyclerView.Adapter<CalendarItemAdapter.ItemViewHolder> {
    private final Context context;
    private final UserBinder binder;
    /**
     * Starts empty and is only changed in place by setItems, so getItemCount returns zero until
     * the first call.
     */
    private List<BoardUser> items = new ArrayList<>(0);
    private ItemListener listener;

    public CalendarItemAdapter(Context context, UserBinder binder) {
        this.context = context;
        this.binder = binder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ItemListener {

        void onItemClick(BoardUser item);

        void onItemLongClick(View view, BoardUser item);
    }

    void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given users rather than keeping the caller's list, and null just empties the
     * adapter. A full notifyDataSetChanged follows, so every visible row is rebound.
     */
    public void setItems(List<BoardUser> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int pos) {
        final BoardUser item = items.get(pos);
        if (!item.isTeam()) {
            holder.icon.setVisibility(MepUiUtil.isExternalRestricted(item) ? View.VISIBLE : View.GONE);
            boolean isInbox = false;
            // A person row counts as an inbox row only when a binder is present, that binder is an
            // inbox and the user is the viewing user. The title and cover then show the current
            // user instead of the member.
            if (binder != null && binder.isInbox() && item.isMyself()) {
                isInbox = true;
            }
            if (isInbox) {
                // show current user name for inbox.
                holder.title.setText(CoreManager.getInstance().getUserManager().getSyncManager().getDisplayName());
            } else {
                holder.title.setText(ActorNames.getNameForContact(item));
            }
            // A bot label wins over the inbox label. Any other user gets their full display name
            // as the subtitle.
            String subtitle;
            if (item.isBot()) {
                subtitle = ApplicationDelegate.getStringById(StringRes.botLabel);
            } else {
                if (isInbox) {
                    subtitle = ApplicationDelegate.getStringById(StringRes.inboxLabel);
                } else {
                    subtitle = MepUiUtil.getFullDisplayName(item);
                }
            }
            holder.subtitle.setText(subtitle);
            // Pending or disabled rows are dimmed to half opacity. Disabled only gets the disabled
            // label, disabled and pending gets the pending-disabled label, and pending only keeps
            // the subtitle chosen above. Alpha is set in both branches because holders are reused
            // for other rows.
            if (item.isDisabled() || item.isPending()) {
                if (!item.isPending()) {
                    holder.subtitle.setText(StringRes.disabledLabel);
                } else if (item.isDisabled()) {
                    holder.subtitle.setText(StringRes.pendingDisabledLabel);
                }
                holder.itemView.setAlpha(0.5f);
            } else {
                holder.itemView.setAlpha(1.0f);
            }

            UserBinder bd = binder;
            // Status is hidden for every row of an inbox binder whenever the profile setting is
            // enabled.
            boolean hideStatus = (bd != null && bd.isInbox() && MyProfileInteractorImpl.getInstance().getSettings().isSettingEnabled());
            // Example: a pending user who is not disabled never shows status, while a disabled
            // user with a non-zero status shows it unless hideStatus is true.
            boolean showStatus = (!item.isPending() || item.isDisabled()) && item.getStatus() != 0 && !hideStatus;
            holder.statusText.setVisibility(showStatus ? View.VISIBLE : View.GONE);

            // Visibility is reset on every bind because a recycled holder may last have shown a
            // different row.
            holder.extraText.setVisibility(View.GONE);
            if (isInbox)
                CoverViews.showCurrentUserCover(holder.cover, true);
            else {
                CoverViews.showMemberAvatarOrSelf(holder.cover, item, true);
            }
        } else {
            // Team rows take the team name as title. The count from getUserGroupCount both picks
            // the plural form and is the number shown, with the group plural used when the team
            // type is 20 and the team plural otherwise.
            boolean restricted = MepUiUtil.isRestrictedItem(item.getTeam());
            holder.icon.setVisibility(restricted ? View.VISIBLE : View.GONE);
            holder.title.setText(item.getTeamName());
            int type = item.getTeam().getType();
            String subtitle = context.getResources().getQuantityString(type == 20 ? PluralRes.groupMembers : PluralRes.teamMembers, item.getUserGroupCount(), item.getUserGroupCount());
            holder.subtitle.setText(subtitle);
            CoverViews.showItemCover(holder.cover, item);
            holder.itemView.setAlpha(1.0f);

            holder.statusText.setVisibility(View.GONE);
            holder.extraText.setVisibility(View.GONE);
        }

        // The listeners capture the item bound here, so a click reports the user this row
        // currently shows.
        if (listener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(v, item);
                    return true;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    @Override
    public CalendarItemAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.calendarItem, parent, false);
        return new CalendarItemAdapter.ItemViewHolder(view);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView title;
        private TextView subtitle;
        private ImageView icon;
        private TextView statusText;
        private TextView extraText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.cover = itemView.findViewById(ViewIds.itemCover);
            this.icon = itemView.findViewById(ViewIds.itemIcon);
            this.title = itemView.findViewById(ViewIds.itemTitle);
            this.subtitle = itemView.findViewById(ViewIds.itemSubtitle);
            this.extraText = itemView.findViewById(ViewIds.itemExtraText);
            this.statusText = itemView.findViewById(ViewIds.itemStatusText);
        }
    }
}
