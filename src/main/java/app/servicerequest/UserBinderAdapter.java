/*
 * Shows one user binder as a RecyclerView list: a header row at adapter position 0, followed by
 * one row per feed entry in items. Each feed entry's type code picks its row kind: types 104, 1502
 * and 250 get a system row, and all others get a message row. Long-pressing a message row stores
 * its index in selectedPosition, which getSelectedItem later reads back. The header is built from
 * binder, binderColor, userId and unreadCount, so these setters must run before the header is
 * bound. Tapping the unread count, the unread arrow or the view-all text opens the attachment
 * screen for the binder.
 */
package app.servicerequest;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;
import app.resources.R;
import richtext.ItemEntry;
import theme.ThemeColors;

public class UserBinderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Feed entries in display order; entry i is shown at adapter position i + 1, because position
     * 0 is the header.
     */
    private List<BinderFeed> items = new ArrayList<>();

    /**
     * Passed to Color.parseColor when the header is bound, so it must be a color string that
     * method accepts.
     */
    private String binderColor;
    private UserBinder binder;
    private int unreadCount;
    /**
     * Used only to build the id of the template whose name fills the header badge.
     */
    private long userId;

    /**
     * An index into items, not an adapter position. It starts at 0, so before any long press
     * getSelectedItem checks the first entry.
     */
    private int selectedPosition;

    /**
     * 获取已经选择的可长按显示菜单显示的聊天消息
     *
     * @return selected chat item 只有可以通过长按弹出菜单显示的消息，其他不可以通过长按 弹出菜单显示的消息不属于已选中范畴，返回 null
     */
    public BinderFeed getSelectedItem() {
        // A selection left at -2 by a long press on an unplaced row fails the `< 0` test here and
        // gives null.
        if (selectedPosition < 0 || items == null || selectedPosition >= items.size()) {
            return null;
        }
        BinderFeed item = this.items.get(selectedPosition);
        // Only entries of type 102 count as selected. Any other type at the stored index gives
        // null.
        if (item.getType() == 102) {
            return item;
        }
        return null;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header row. With 3 feed entries the list has 4 rows.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        // Returns 2 for the header, 1 for a system row and 0 for a message row. onCreateViewHolder
        // relies on these codes.
        if (position == 0) {
            return 2;
        }

        // Shifts by one to skip the header, so position 3 reads items.get(2).
        if (items.get(position - 1).getType() != 104 &&
                items.get(position - 1).getType() != 1502 &&
                items.get(position - 1).getType() != 250) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_list_item_chat_message, parent, false);
            return new MessageViewHolder(itemView);
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_view_service_request_binder_header, parent, false);
            return new HeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mepsdk_list_item_chat_system_message, parent, false);
            return new SystemViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's class, not the position, picks the bind path. Each item path reads items at
        // position - 1 to account for the header.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            bindHeader(headerHolder);
        } else if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageHolder = (MessageViewHolder) holder;
            BinderFeed feed = items.get(position - 1);
            bindMessageItem(messageHolder, feed);
        } else if (holder instanceof SystemViewHolder) {
            SystemViewHolder systemHolder = (SystemViewHolder) holder;
            BinderFeed feed = items.get(position - 1);
            bindSystemItem(systemHolder, feed);
        }
    }

    /**
     * Only types 104, 250 and 1502 reach this method, as getItemViewType routes them. So the inner
     * else covers just 104 and 250.
     */
    private void bindSystemItem(SystemViewHolder systemHolder, BinderFeed feed) {
        // A 1502 row shows the trailing icon and names the actor. It uses the "You" string when
        // the actor is the current user.
        if (feed.getType() == 1502) {
            systemHolder.leadingIcon.setVisibility(View.GONE);
            systemHolder.trailingIcon.setVisibility(View.VISIBLE);
            String name = feed.getActor2().isMyself2() ? systemHolder.messageText.getResources().getString(R.string.You) : ItemStatusText.getActorName(feed);
            systemHolder.messageText.setText(ApplicationDelegate.getStringWithArgs(R.string.closed_this_msg, name));
        } else {
            // Both icons' visibility is set on every path because a recycled holder may still show
            // the other layout's icon.
            systemHolder.trailingIcon.setVisibility(View.GONE);
            systemHolder.leadingIcon.setVisibility(View.VISIBLE);
            systemHolder.leadingIcon.setImageResource(R.drawable.mepsdk_svr_request_leading_icon);

            if (feed.getType() == 104) {
                systemHolder.messageText.setText(ApplicationDelegate.getStringWithArgs(R.string.Approved_the_service_request_with_price_currency, ItemStatusText.getActorName(feed)));
            } else if (feed.getType() == 250) {
                systemHolder.messageText.setText(ApplicationDelegate.getStringWithArgs(R.string.Opened_a_service_request_in_this_feed, ItemStatusText.getActorName(feed)));
            }
        }
        // The timestamp is set for all three types, after the branch.
        systemHolder.timeText.setText(DateFormatter.formatTodayShortcut(feed.getTimestamp()));
    }

    /**
     * Holds the views of one message row. Long presses on either the row or its rich-text content
     * record which feed entry was pressed.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView cover;
        private NameAndTimeTextView nameView;
        private FlexibleRichTextView contentView;
        private TextView systemMessageView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_avatar);
            // Avatar and name are not long-clickable, so a long press on them does not start the
            // selection.
            cover.setLongClickable(false);
            nameView = itemView.findViewById(R.id.tv_name_and_time);
            nameView.setLongClickable(false);
            contentView = itemView.findViewById(R.id.tv_content);
            contentView.setOnViewClickListener(new FlexibleRichTextView.OnRichTextClickListener() {
                @Override
                public void onViewClick(View v) {
                }

                @Override
                public void onButtonClick(View v) {

                }

                // Returns false, so the long press is recorded but not consumed, and other
                // long-click handling still runs.
                @Override
                public boolean onViewLongClick(View v) {
                    selectCurrentItem();
                    return false;
                }

                @Override
                public void onSpanClick(ItemEntry span) {

                }

                @Override
                public void onImageClick(ImageView imageView) {

                }
            });
            systemMessageView = itemView.findViewById(R.id.tv_system_message);

            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(v -> onItemLongPress(v));
        }

        private void selectCurrentItem() {
            // Subtracts 1 for the header to get an index into items. An unplaced holder gives -1,
            // which becomes -2.
            selectedPosition = getBindingAdapterPosition() - 1;
        }

        private boolean onItemLongPress(View view) {
            selectCurrentItem();
            return false;
        }
    }

    /**
     * Holds a system row: one of two icons, the message text and the time.
     */
    class SystemViewHolder extends RecyclerView.ViewHolder {

        private ImageView leadingIcon;
        private ImageView trailingIcon;

        private TextView messageText;
        private TextView timeText;

        public SystemViewHolder(View itemView) {
            super(itemView);
            leadingIcon = itemView.findViewById(R.id.iv_leading_icon);
            trailingIcon = itemView.findViewById(R.id.iv_trailing_icon);
            messageText = itemView.findViewById(R.id.tv_message);
            timeText = itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Fills a message row. The avatar and name-with-time are set for every type, but the body
     * depends on the type: 200 shows clickable description text, and 102 shows the comment's rich
     * text.
     */
    private void bindMessageItem(MessageViewHolder messageHolder, BinderFeed feed) {

        BoardUser actor = feed.getActor2();

        CoverViews.showMemberAvatarOrSelf(messageHolder.cover, actor, false);

        messageHolder.nameView.setNameAndTime(ItemStatusText.getActorName(feed), CountFormatter.formatTimeLabel(feed.getTimestamp()));

        // Type 200 hides the rich-text view and shows the plain text view in the theme's clickable
        // color. A tap passes the feed to the item click listener.
        if (feed.getType() == 200) {
            messageHolder.contentView.setVisibility(View.GONE);
            messageHolder.systemMessageView.setTextColor(ThemeColors.getColor(messageHolder.systemMessageView, R.attr.clickableTextColor));
            String comment = ItemStatusText.getDescription(feed);
            if (messageHolder.systemMessageView != null) {
                messageHolder.systemMessageView.setText(comment);
            }
            messageHolder.systemMessageView.setVisibility(View.VISIBLE);
            messageHolder.systemMessageView.setOnClickListener(view -> notifyItemClicked(feed, view));

        } else if (feed.getType() == 102) {
            messageHolder.systemMessageView.setVisibility(View.GONE);
            messageHolder.contentView.setVisibility(View.VISIBLE);
            Post post = feed.getBoardComment();
            String postText = BinderCommentUtil.getDisplayName(post);
            // For an edited comment, a fixed marker string is appended to the text given to the
            // rich-text view.
            if (post.isModified()) {
                messageHolder.contentView.setText(postText + "~!@#_EDIT_TAG_~!@#");
            } else {
                messageHolder.contentView.setText(postText);
            }
        }
    }

    /**
     * Holds the views of the header row. unreadIcon and extraIcon are both looked up from the same
     * view id.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView ownerText;
        private TextView createdText;
        private TextView updatedText;
        private TextView countText;
        private ImageView unreadIcon;
        private TextView actionText;
        private MXSRTypeBadgeView typeBadge;
        private ImageView updatedIcon;

        private ImageView leadingIcon;
        private ImageView trailingIcon;
        private ImageView actionIcon;
        private ImageView extraIcon;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            ownerText = itemView.findViewById(R.id.tv_assigneeName);
            createdText = itemView.findViewById(R.id.tv_createDate);
            updatedText = itemView.findViewById(R.id.tv_updateDate);
            countText = itemView.findViewById(R.id.tv_unread_count);
            unreadIcon = itemView.findViewById(R.id.iv_unread_arrow);
            actionText = itemView.findViewById(R.id.tv_view_all);
            typeBadge = itemView.findViewById(R.id.tv_do);
            updatedIcon = itemView.findViewById(R.id.iv_ref2);

            leadingIcon = itemView.findViewById(R.id.iv_icon1);
            trailingIcon = itemView.findViewById(R.id.iv_icon2);
            actionIcon = itemView.findViewById(R.id.iv_ref1);
            extraIcon = itemView.findViewById(R.id.iv_unread_arrow);
        }
    }

    /**
     * Does nothing while binder is null, so the header stays blank until setBinder is called and
     * the row is rebound.
     */
    private void bindHeader(HeaderViewHolder holder) {

        if (binder != null) {

            holder.nameText.setText(BinderUtil.getBinderTitle(binder));
            holder.ownerText.setText(binder.getInnerBoard().getName());
            bindCreatedDate(holder);
            bindUpdatedDate(holder);
            bindUnreadBadge(holder);
            // Throws if binderColor is not a color string that parseColor accepts.
            holder.typeBadge.setTypeColor(Color.parseColor(binderColor));

            if (binder != null) {
                // The badge text comes from a template whose id packs userId into the last,
                // zero-padded 12 digits of a UUID-style string. For example, userId 42 gives
                // 00000000-0000-0000-0000-000000000042.
                BinderTemplate bt = new BinderTemplate();
                bt.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
                bt.setId(String.format("00000000-0000-0000-0000-%012d", userId));
                String tag = bt.getName();
                holder.typeBadge.setText(tag);
            }

            // White tinting applies only from Android Q (API 29) upward and only when dark mode is
            // on. Otherwise the icons are not touched here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean dayNightMode = AndroidUtils.isDarkMode(ApplicationDelegate.getContext());
                if (dayNightMode) {
                    holder.leadingIcon.setColorFilter(Color.WHITE);
                    holder.trailingIcon.setColorFilter(Color.WHITE);
                    holder.actionIcon.setColorFilter(Color.WHITE);
                    holder.extraIcon.setColorFilter(Color.WHITE);
                }
            }
        }
    }

    /**
     * Points the three unread views' clicks at this adapter's onClick. Then it shows all three
     * only when unreadCount is above zero, so zero or a negative count hides them.
     */
    private void bindUnreadBadge(HeaderViewHolder holder) {

        holder.countText.setOnClickListener(this);
        holder.unreadIcon.setOnClickListener(this);
        holder.actionText.setOnClickListener(this);

        int visibility = View.GONE;
        if (unreadCount > 0) {
            visibility = View.VISIBLE;
        }

        if (holder.actionText != null) {
            holder.actionText.setVisibility(visibility);
        }

        if (holder.unreadIcon != null) {
            holder.unreadIcon.setVisibility(visibility);
        }

        if (holder.countText != null) {
            holder.countText.setVisibility(visibility);

            // The count text is written only while visible. A hidden count keeps its old text,
            // which is never seen.
            if (visibility == View.VISIBLE) {
                holder.countText.setText(String.valueOf(unreadCount));
            }
        }
    }

    private void bindCreatedDate(HeaderViewHolder holder) {
        long time = binder.getCreatedTime();
        // Uses the day-form string when the time is today or yesterday, and the
        // date-form string otherwise.
        boolean isTodayOrYesterday = CountFormatter.isToday(time) || CountFormatter.isYesterday(time);
        if (!isTodayOrYesterday) {
            holder.createdText.setText(ApplicationDelegate.getStringWithArgs(R.string.date_summit_str, DateFormatter.formatRelativeShort(time), false, true));
        } else {
            holder.createdText.setText(ApplicationDelegate.getStringWithArgs(R.string.day_summit_str, DateFormatter.formatRelativeShort(time), false, true));
        }
    }

    /**
     * A reopen time of 0 hides both the reopen text and its icon. Any other value shows both, with
     * the day-form or date-form string chosen the same way as for the created date.
     */
    private void bindUpdatedDate(HeaderViewHolder holder) {
        long updatedTime = binder.getReopenTime();

        if (updatedTime != 0) {
            holder.updatedText.setVisibility(View.VISIBLE);
            holder.updatedIcon.setVisibility(View.VISIBLE);
            boolean isTodayOrYesterday = CountFormatter.isToday(updatedTime) || CountFormatter.isYesterday(updatedTime);
            if (!isTodayOrYesterday) {
                holder.updatedText.setText(ApplicationDelegate.getStringWithArgs(R.string.reopen_date_summit_str, DateFormatter.formatRelativeShort(updatedTime), false, true));
            } else {
                holder.updatedText.setText(ApplicationDelegate.getStringWithArgs(R.string.reopen_day_summit_str, DateFormatter.formatRelativeShort(updatedTime), false, true));
            }

        } else {
            holder.updatedText.setVisibility(View.GONE);
            holder.updatedIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the feed behind a tapped type-200 message row.
     */
    interface ItemClickListener {
        void onItemInfoClick(BinderFeed feed);
    }

    private ItemClickListener itemClickListener;

    /**
     * With no listener set, the tap is dropped.
     */
    private void notifyItemClicked(BinderFeed feed, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemInfoClick(feed);
        }
    }

    /**
     * Rebinds only the header row, which is always position 0, so the new count shows without
     * redrawing the feed rows.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        notifyItemChanged(0);
    }

    public void setBinderColor(String binderColor) {
        this.binderColor = binderColor;
    }

    /**
     * Appends to the current list without notifying RecyclerView. The rows refresh only once the
     * caller notifies the adapter.
     */
    public void addItems(List<BinderFeed> items) {
        this.items.addAll(items);
    }

    public void setItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * Removes every entry equal to one in removedItems, again without notifying RecyclerView.
     */
    public void removeItems(List<BinderFeed> removedItems) {
        items.removeAll(removedItems);
    }

    /**
     * Keeps the caller's list itself, so later addItems and removeItems calls change that same
     * list. It does not notify RecyclerView.
     */
    public void setItems(List<BinderFeed> items) {
        this.items = items;
    }

    /**
     * Called by all three unread views in the header. It opens the attachment screen as a stacked
     * activity, passing the binder wrapped as a parcel under the simple class name of
     * UserBinderVO.
     */
    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        bundle.putParcelable(UserBinderVO.class.getSimpleName(), Parcels.wrap(vo));
        UiUtils.startStackActivityWithArg(
                ApplicationDelegate.getContext(),
                Navigator.getActivityClass(8),
                AttachmentFragment.class.getName(), bundle,
                AttachmentFragment.TAG);
    }
}
