/*
 * Shows a filterable RecyclerView list of member items, each backed by a binder, a user relation
 * or both, in a plain or card row layout. setItems copies the incoming list into allItems and
 * rebuilds filteredItems, either as a full copy or by running filter with the current filterText.
 * getItemCount and onBindViewHolder read only filteredItems, so adapter positions always index the
 * filtered subset. filter matches case-insensitively against the binder title when a binder
 * exists, otherwise against the contact's fallback name, and for non-empty text reports the result
 * to the optional EmptyStateListener. A row tap opens the binder or hands the relation to
 * ChatItemListener, and the action button forwards both to its details callback.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.binderlist.MemberItem;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.LinkUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.ui2.HighlightBuilder;
import app.resources.ColorIds;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;
import app.util2.StringUtils;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {
    private Context context;
    /**
     * allItems keeps the last list given to setItems; filteredItems is the shown subset. Both are
     * created once and changed in place, never reassigned.
     */
    private List<MemberItem> allItems = new ArrayList<>(), filteredItems = new ArrayList<>();
    /**
     * An empty value means no filtering; the same text is also the highlight term when titles are
     * bound.
     */
    private String filterText = "";
    private ChatItemListener itemListener;
    /**
     * One highlighter is shared by every bound row, so its colors are set once in each
     * constructor.
     */
    private HighlightBuilder requestOptions;
    private EmptyStateListener emptyListener;
    /**
     * Picks the row layout in onCreateViewHolder; CARD also enables the trailing-margin adjustment
     * in onBindViewHolder.
     */
    private ListStyle style = ListStyle.NORMAL;

    public enum ListStyle {
        NORMAL,
        CARD
    }

    /**
     * Same setup as the three-argument constructor, with the NORMAL layout.
     */
    public ChatListAdapter(Context context,
                           ChatItemListener itemListener) {
        this.context = context;
        this.itemListener = itemListener;
        this.style = ListStyle.NORMAL;
        this.requestOptions = new HighlightBuilder();
        this.requestOptions.setBackgroundColor(Color.TRANSPARENT).setForegroundColor(ThemeColors.getColorFromContext(
                context, ColorIds.accent, Color.TRANSPARENT));
    }

    public ChatListAdapter(Context context,
                           ChatItemListener itemListener, ListStyle style) {
        this.context = context;
        this.itemListener = itemListener;
        this.style = style;
        this.requestOptions = new HighlightBuilder();
        this.requestOptions.setBackgroundColor(Color.TRANSPARENT).setForegroundColor(ThemeColors.getColorFromContext(
                context, ColorIds.accent, Color.TRANSPARENT));
    }

    /**
     * Looks up every row view once per inflated row; onBindViewHolder uses these views without
     * null checks, so both row layouts need all of these ids.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView coverView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView iconView;
        private ExUnreadBadgeTextView unreadBadge;
        private final ImageButton actionButton;
        private final View leadingView;
        private final View trailingView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            coverView      = (MXCoverView)itemView.findViewById(ViewIds.cover);
            iconView      = (ImageView) itemView.findViewById(ViewIds.icon);
            titleView      = itemView.findViewById(ViewIds.title);
            subtitleView   = itemView.findViewById(ViewIds.subtitle);
            unreadBadge    = (ExUnreadBadgeTextView)itemView.findViewById(ViewIds.unread_badge);
            actionButton   = itemView.findViewById(ViewIds.action_button);
            leadingView = itemView.findViewById(ViewIds.leading_view);
            trailingView = itemView.findViewById(ViewIds.trailing_view);
        }
    }

    /**
     * A binder takes priority: when present, OpenChat opens it and the listener is not called.
     * Only rows without a binder but with a relation reach onChatClick.
     */
    private void openChat(UserBinder binder, UserRelation relation, View anchor) {
        if (binder != null) {
            OpenChat openChat = new OpenChat(context, null);
            openChat.openChat(binder);
        } else if (relation != null && itemListener != null) {
            itemListener.onChatClick(relation);
        }
    }

    /**
     * Either argument may be null, depending on which one the row's item carries.
     */
    private void onInfoClick(UserBinder binder, UserRelation relation, View anchor) {
        if (itemListener != null) {
            itemListener.onDetailsClick(binder, relation);
        }
    }

    public interface ChatItemListener {
        void onDetailsClick(UserBinder binder, UserRelation role);
        void onChatClick(UserRelation relation);
    }

    @Override
    public int getItemCount() {
        return filteredItems != null ?
                filteredItems.size() : 0;
    }

    /**
     * Returns the internal list itself; changes made through it reach filteredItems only on the
     * next filter or setItems.
     */
    public List<MemberItem> getAllItems() {
        return allItems;
    }

    interface EmptyStateListener {
        void onEmpty();

        void onNotEmpty();
    }

    public void setEmptyListener(EmptyStateListener emptyListener) {
        this.emptyListener = emptyListener;
    }

    /**
     * The text is stored first so later setItems calls re-apply it. Null or empty text restores
     * the full list and does not notify emptyListener.
     */
    public void filter(String text) {
        filterText = text;
        if (StringUtils.isNullOrEmpty(filterText)) {
            filteredItems.clear();
            filteredItems.addAll(allItems);
            notifyDataSetChanged();
        } else {
            Iterator<MemberItem> it = allItems.listIterator();
            filteredItems.clear();
            while (it.hasNext()) {
                MemberItem memberItem = it.next();
                UserRelation user = memberItem.getRole();
                UserBinder chat = memberItem.getBinder();
                User2 contact = user;
                // Same contact rule as onBindViewHolder, so matching uses the name that is shown:
                // with no relation, a blank user id or relation status 0, the binder's board item
                // is used when there is a binder.
                if (contact == null ||
                        LinkUtil.isBlank(contact.getUserId()) ||
                        user.getRelationStatus() == 0 ) {
                    if (chat != null) {
                        contact = chat.getBoardItem();
                    }
                }
                // Binder rows match on the binder title only. For example, the filter "Ann" keeps
                // a row titled "Annual plan", since "annual plan" contains "ann".
                if (chat != null) {
                    if (BinderUtil.getBinderTitle(chat).toLowerCase().contains(filterText.toLowerCase())) {
                        filteredItems.add(memberItem);
                    }

                } else {
                    if (ActorNames.getFallbackName(contact).toLowerCase().contains(filterText.toLowerCase())) {
                        filteredItems.add(memberItem);
                    }
                }
            }

            if (emptyListener != null) {
                if (filteredItems.isEmpty()) {
                    emptyListener.onEmpty();
                } else {
                    emptyListener.onNotEmpty();
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * roles must be non-null, since addAll is called on it. filteredItems is cleared before either
     * branch; filter then refills it from allItems.
     */
    public void setItems(List<MemberItem> roles) {
        allItems.clear();
        allItems.addAll(roles);

        filteredItems.clear();
        if (StringUtils.isNullOrEmpty(filterText)) {
            filteredItems.addAll(roles);
            notifyDataSetChanged();
        } else {
            filter(filterText);
        }
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // Resolves the display contact by the same fallback rule that filter uses.
        UserRelation user = filteredItems.get(position).getRole();
        UserBinder chat  = filteredItems.get(position).getBinder();
        User2  contact  = user;
        if(contact == null
                || LinkUtil.isBlank(contact.getUserId())
                || user.getRelationStatus() == 0) {
            if(chat != null) {
                contact = chat.getBoardItem();
            }
        }
        if (chat != null) {
            // The whole title is bound each time, with matches of filterText highlighted; an empty
            // filter highlights nothing.
            requestOptions.highlight(BinderUtil.getBinderTitle(chat), filterText).into(holder.titleView);
        } else {
            requestOptions.highlight(ActorNames.getFallbackName(contact), filterText).into(holder.titleView);
        }

        boolean showName = true;
        // Blocked binders are dimmed to half alpha and lose the badge, icon and member avatar. The
        // other branch resets alpha and visibility, since a recycled holder may still show a
        // blocked row's state.
        if (chat != null && BinderUtil.isBlockedBinder(chat)) {
            holder.subtitleView.setText(ApplicationDelegate.getStringById(StringRes.blocked));
            holder.itemView.setAlpha(0.5f);
            holder.unreadBadge.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            showName = false;
        } else {
            holder.subtitleView.setText(MepUiUtil.getFullDisplayName(contact));
            holder.itemView.setAlpha(1.0f);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            // Rows without a binder always show an unread count of 0.
            int unreadCount = chat != null ? chat.getFeedUnreadCount() : 0;
            holder.unreadBadge.setUnreadCount(unreadCount);
        }

        // The contact avatar goes onto the cover only when the avatar flag is on, the row is not
        // blocked and default-cover-only is off; otherwise null or false is passed.
        boolean showAvatar = FeatureFlags.isMemberAvatarEnabled() && showName;
        boolean showMyAvatar = FeatureFlags.isDefaultCoverOnly();
        if (chat != null) {
            CoverViews.showBinderCoverFor(holder.coverView,
                    chat, (showAvatar && !showMyAvatar ? contact : null));
        } else {
            CoverViews.showMemberAvatarOrSelf(holder.coverView, contact,
                    showAvatar && !showMyAvatar);
        }

        // The lambda captures this row's binder and relation, so each rebind replaces the previous
        // row's handler.
        holder.itemView.setOnClickListener(v -> openChat(chat, user, v));

        boolean isProjectSubscribed = CoreManager.getInstance().getUserManager().getSyncManager().isDetailsEnabled() &&
                CoreManager.getInstance().getBinderManager().hasSubscription();

        // A row is inactive when the relation is missing or disabled, or the binder is inactive,
        // unless the binder is a conversation that is not blocked. For example, with no relation
        // and no binder the row is inactive; with no relation but an unblocked conversation it
        // stays active.
        boolean isActive = true;
        if ((user == null || user.isDisabled() ||
                (chat != null && chat.isInactive()))) {
            if (chat == null || !chat.isConversation() ||
                    BinderUtil.isBlockedBinder(chat)) {
                isActive = false;
            }
        }

        holder.leadingView.setVisibility(isProjectSubscribed ? View.VISIBLE : View.GONE);

        ViewGroup.LayoutParams layoutParams = holder.trailingView.getLayoutParams();
        // Only card rows with ConstraintLayout params get the trailing view's end margin: 40 dp
        // when subscribed, else 0. setLayoutParams makes the changed margin take effect.
        if(style == ListStyle.CARD &&
                layoutParams instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) layoutParams)
                    .setMarginEnd(UiUtils.dpToPx(context, isProjectSubscribed ? 40.0F : 0.0F));
            holder.trailingView.setLayoutParams(layoutParams);
        }

        // When not subscribed, the button's enabled state is left as it was.
        if (isProjectSubscribed) {
            holder.actionButton.setEnabled(isActive);
        }
        holder.actionButton.setOnClickListener(v -> onInfoClick(chat, user, v));
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout depends only on style; viewType is not consulted.
        View itemView = ListStyle.NORMAL == style ?
                LayoutInflater.from(parent.getContext()).inflate(LayoutRes.chat_item, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(LayoutRes.chat_item_card, parent, false);
        return new ChatViewHolder(itemView);
    }
}
