package app.mentions;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.ViewStyle;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverViews;

import java.util.ArrayList;
import java.util.List;

import richtext.ItemEntry;

import app.feed.CoreManager;

import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.res.StyleIds;
import app.resources.ColorIds;

import app.ApplicationDelegate;
import theme.ThemeColors;

/**
 * Shows mention rows, plus at most one trailing placeholder row (view type 1) while more pages
 * exist. Only appendItems notifies on its own; after setItems, removeItem or clear, the caller
 * must notify.
 */
public class MentionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final MentionClickListener listener;
    private final List<MentionItem> items = new ArrayList<>(0);
    private final long lastReadTimestamp;
    private boolean hasLoadMore;

    private void onItemClicked(MentionItem item, View v) {
        MentionClickListener mentionClickListener = this.listener;
        if (mentionClickListener != null) {
            mentionClickListener.onMentionClick(item);
        }
    }

    public MentionAdapter(MentionClickListener l) {
        this.listener = l;
        // Read once, when the adapter is built. If the tag is absent the value is 0, so every
        // mention with a positive timestamp shows as unread. A value that is not numeric makes
        // Long.valueOf throw NumberFormatException here.
        Tag tag = MyProfileInteractorImpl.getInstance().getTag("Mention_List_Last_Timestamp");
        this.lastReadTimestamp = tag == null ? 0 : Long.valueOf(tag.getValue()).longValue();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // Items without a binder id are the trailing load-more placeholder (type 1)
    @Override
    public int getItemViewType(int position) {
        return TextUtils.isEmpty(this.items.get(position).getBinderId()) ? 1 : 0;
    }

    public List<MentionItem> getItems() {
        return this.items;
    }

    /**
     * A position at or past the end gives null instead of throwing; a negative position still
     * throws from List.get.
     */
    public MentionItem getItem(int position) {
        if (this.items.size() > position) {
            return this.items.get(position);
        }
        return null;
    }

    /**
     * Drops the old trailing placeholder, appends the page, then adds a new placeholder if more
     * pages exist.
     */
    public void appendItems(List<MentionItem> items2, boolean hasMore) {
        this.hasLoadMore = hasMore;
        // A list that holds only the placeholder keeps it, because this check needs at least two
        // items.
        if (this.items.size() > 1) {
            MentionItem item = this.items.get(this.items.size() - 1);
            if (TextUtils.isEmpty(item.getBinderId())) {
                this.items.remove(item);
            }
        }
        // With null input nothing is appended and no placeholder is added, but hasLoadMore is
        // still updated.
        if (items2 != null) {
            this.items.addAll(items2);
            if (hasMore) {
                this.items.add(new MentionItem());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by identity, so the argument must be the same instance the list holds. The caller
     * must notify.
     */
    public void removeItem(MentionItem item) {
        this.items.remove(item);
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            this.progressBar = itemView.findViewById(ViewIds.load_more_progress);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MentionViewHolder) {
            MentionItem item = this.items.get(position);
            if (item == null) {
                return;
            }
            UserBinder binder = CoreManager.getInstance().getSessionManager().getUserBinder(item.getBinderId());
            long timestamp = item.getTimestamp();
            // Strictly later than the last-read time counts as new; an equal timestamp counts as
            // read.
            boolean hasNew = timestamp > this.lastReadTimestamp;
            MentionViewHolder vh = (MentionViewHolder) holder;
            vh.unreadIndicator.setVisibility(hasNew ? View.VISIBLE : View.GONE);
            BoardUser member = item.getUser();
            if (member != null) {
                CoverViews.showMemberAvatarOrSelf(vh.avatarView, member, false);
            }
            String mentionGroupName = BinderUtil.getBinderTitle(binder);
            // Falls back to the sender name when the binder has no title.
            if (TextUtils.isEmpty(mentionGroupName)) {
                mentionGroupName = item.getSenderName();
            }
            vh.titleText.setText(ApplicationDelegate.getStringWithArgs(StringRes.mention_in_chat, mentionGroupName));
            String nickName = ActorNames.getNameForContact(member);
            vh.nameText.setText(nickName);
            // The rich-text view is configured again on every bind because holders are recycled
            // between rows.
            vh.contentView.setMaxLines(4);
            vh.contentView.setEllipsize(TextUtils.TruncateAt.END);
            vh.contentView.setNeedHighLightMentionMe(true);
            vh.contentView.setHighlightType(ViewStyle.BOLD);
            vh.contentView.setTextColor(ThemeColors.getColor(vh.contentView, ColorIds.content_text_color));
            vh.contentView.setLineHeight(24);
            vh.contentView.setFirstBaselineToTopHeight(11);
            vh.contentView.setLastBaselineToBottomHeight(7);
            vh.contentView.setTextAppearance(StyleIds.mention_content_text);
            vh.contentView.setLinkClickable(true);
            vh.contentView.setImgClickable(true);
            vh.contentView.setRootViewClickEnabled(false);
            // The width is the screen width minus 96dp. For example, a 1080px screen at density 3
            // gives 1080 - 288 = 792px.
            vh.contentView.setMaxWidth((int) UiUtils.getScreenSize(vh.contentView.getContext()).width - UiUtils.dpToPx(vh.contentView.getContext(), 96.0f));
            vh.contentView.setOnViewClickListener(new FlexibleRichTextView.OnRichTextClickListener() {

                @Override
                public void onImageClick(ImageView clickedImageView) {
                    UiUtils.openImageFromTag(clickedImageView.getContext(), clickedImageView);
                }

                @Override
                public void onViewClick(View view) {
                }

                @Override
                public boolean onViewLongClick(View view) {
                    return false;
                }

                @Override
                public void onButtonClick(View buttonViews) {
                }

                @Override
                public void onSpanClick(ItemEntry richSpan) {
                }
            });
            Post mentionBinderFeed = item.getBinder();
            if (mentionBinderFeed != null) {
                String content = BinderCommentUtil.getDisplayName(mentionBinderFeed);
                vh.contentView.setText(content);
            }
            vh.timeText.setText(CountFormatter.formatTimestamp(timestamp, false));
            holder.itemView.setLongClickable(true);
            // The listener captures this bind's item; binding the holder again replaces it.
            holder.itemView.setOnClickListener(view -> onItemClicked(item, view));
            return;
        }
        ((LoadingViewHolder) holder).progressBar.setVisibility(this.hasLoadMore ? View.VISIBLE : View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 matches the placeholder type from getItemViewType.
        if (viewType == 1) {
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_load_more, parent, false));
        }
        return new MentionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_mention, parent, false));
    }

    public void clear() {
        this.items.clear();
    }

    /**
     * Does not notify. Passing null makes ArrayList.addAll throw NullPointerException.
     */
    public void setItems(List<MentionItem> items2, boolean hasMore) {
        this.items.clear();
        this.items.addAll(items2);
        this.hasLoadMore = hasMore;
        if (hasMore) {
            this.items.add(new MentionItem());
        }
    }

    public static class MentionViewHolder extends RecyclerView.ViewHolder {
        View unreadIndicator;
        TextView nameText;
        TextView timeText;
        MXCoverView avatarView;
        FlexibleRichTextView contentView;
        TextView titleText;

        public MentionViewHolder(View itemView) {
            super(itemView);
            this.unreadIndicator = itemView.findViewById(ViewIds.unread_indicator);
            this.nameText = itemView.findViewById(ViewIds.sender_name);
            this.timeText = itemView.findViewById(ViewIds.mention_time);
            this.avatarView = itemView.findViewById(ViewIds.sender_avatar);
            this.contentView = itemView.findViewById(ViewIds.mention_content);
            this.titleText = itemView.findViewById(ViewIds.chat_title);
        }
    }

    public interface MentionClickListener {
        void onMentionClick(MentionItem mentionItem);
    }
}
