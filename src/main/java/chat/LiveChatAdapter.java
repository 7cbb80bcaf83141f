/*
 * Renders chat comments in four row layouts, chosen by whether a comment is a text message (type
 * 1) or a file, and by whether its sender roster is the current user. getItemViewType picks the
 * layout, newView inflates and styles it and keeps its views in a ViewHolder tag, and bindView
 * fills in text, time, avatar and the delete button for each position. The delete button carries a
 * Document2 built from the comment, and clicking it hands that document to the ItemActionListener.
 * Avatars that are not cached yet are loaded asynchronously, and the whole list is re-notified
 * when one arrives.
 */
package chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.alerts.ObjectListAdapter;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.feature.MeetFeatureConfig;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import app.theme.ThemeColors;

public class LiveChatAdapter extends ObjectListAdapter<Comment> implements View.OnClickListener {

    private Context adapterContext;
    private ItemActionListener listener;
    /**
     * Stays true unless the binder manager exists when the adapter is built.
     */
    boolean canDelete = true;

    public interface ItemActionListener {

        void onItemAction(Document2 doc);

    }

    public LiveChatAdapter(Context context, ItemActionListener itemActionListener) {
        super(context);
        adapterContext = context;
        listener = itemActionListener;
        // Deletion needs both the meet link feature and the binder manager's permission.
        if (CoreManager.getInstance().getBinderManager() != null) {
            canDelete = MeetFeatureConfig.isMeetLinkAllowed() && CoreManager.getInstance().getBinderManager().isDeleteAllowed();
        }
    }

    private void dispatchAction(Document2 doc) {
        if (listener != null) {
            listener.onItemAction(doc);
        }
    }

    /**
     * showName is true for rows from other senders; such a row shows the sender name beside the
     * time.
     */
    private void bindItem(ViewHolder viewHolder, Comment comment, boolean showName) {
        if (comment == null) {
            return;
        }

        // Text comments fill the message view; every other type is a file row, which fills the
        // file name and may show the delete button.
        if (comment.getType() == 1) {
            if (viewHolder.messageText != null) {
                viewHolder.messageText.setText(comment.getText());
            }
        } else {
            if (viewHolder.nameText != null) {
                viewHolder.nameText.setText(comment.getName());
            }
            if (viewHolder.deleteButton != null) {
                SessionRoster hostRoster = LiveMeetManager.getInstance().getHostRoster();
                // The button appears only when the current user is the meeting host. The tag holds
                // a Document2 carrying just the comment's object id and id, which onClick later
                // reads.
                if (canDelete && hostRoster != null && hostRoster.isMyself()) {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    Document2 doc = new Document2();
                    doc.setObjectId(comment.getObjectId());
                    doc.setId(comment.getId());
                    viewHolder.deleteButton.setTag(doc);
                } else {
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }
            }
        }
        SessionRoster roster = (SessionRoster) comment.getRoster();
        if (viewHolder.timeText != null) {
            // Example: a row from another sender with a roster gets the formatted name-and-time
            // string; a row from the current user, or one with no roster, gets the time alone.
            if (showName) {
                if (roster != null) {
                    viewHolder.timeText.setText(ApplicationDelegate.getStringWithArgs(StringRes.chat_name_and_time, roster.getDisplayName(),
                            CountFormatter.formatTime(comment.getCreatedTime())));
                } else {
                    viewHolder.timeText.setText(CountFormatter.formatTime(comment.getCreatedTime()));
                }
            } else {
                viewHolder.timeText.setText(CountFormatter.formatTime(comment.getCreatedTime()));
            }
        }
        String avatar = null;
        if (roster != null) {
            // A roster without a user id gets an initials image uri instead of a downloaded
            // avatar.
            if (TextUtils.isEmpty(roster.getUserId())) {
                Uri initialsUri = AvatarHelper.getInitialsUri(roster);
                if (initialsUri != null) {
                    avatar = initialsUri.toString();
                }
            } else {
                avatar = AvatarHelper.getAvatar(roster);
                if (TextUtils.isEmpty(avatar)) {
                    // The avatar field stays null for this bind; when the download reports a
                    // string property, the whole list is rebound so the new avatar shows, and an
                    // int property is logged as an error.
                    AvatarHelper.loadAvatar(roster, new EntityBase.PropertyListener() {

                        @Override
                        public void onIntProperty(String propKey, int value, String msg) {
                            Log.e("LiveChatAdapter", "downloadAvatar errorCode={}, message={}", value, msg);
                        }

                        @Override
                        public void onStringProperty(String propKey, String value) {
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onLongProperty(String propKey, long valueHi, long valueLow) {

                        }
                    });
                }
            }
        }
        if (viewHolder.avatar != null) {
            // The roster is stored as the avatar's tag, and the display name supplies initials
            // when there is no picture.
            viewHolder.avatar.setTag(roster);
            viewHolder.avatar.setAvatarPictureWithInitials(avatar, ContactInfo.buildDisplayName(roster));
            viewHolder.avatar.setIndicatorVisible(false);
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int itemLayoutRes) {
        // The switch covers every value getItemViewType can return (0 to 3); each layout is cached
        // through its ViewHolder tag.
        int viewType = getItemViewType(position);
        ViewHolder localViewHolder = null;
        RelativeLayout localViewGroup = null;
        GradientDrawable bubble;
        float radius;
        switch (viewType) {
            case 0:
                localViewHolder = new ViewHolder();
                localViewGroup = (RelativeLayout) View.inflate(parent.getContext(), LayoutRes.row_live_chat_text_self, null);
                localViewHolder.timeText = localViewGroup.findViewById(ViewIds.chat_time);
                localViewHolder.messageText = localViewGroup.findViewById(ViewIds.chat_message);
                localViewHolder.messageText.setTextColor(context.getResources().getColor(ColorRes.chat_message_text));
                localViewHolder.messageText.setLinkClickable(false);
                localViewHolder.messageText.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(DimenRes.chat_message_max_width));
                localViewHolder.avatar = localViewGroup.findViewById(ViewIds.chat_avatar);
                bubble = (GradientDrawable) localViewGroup.findViewById(ViewIds.chat_bubble).getBackground();
                bubble.setStroke(1, context.getResources().getColor(ColorRes.chat_bubble_stroke));
                radius = context.getResources().getDimension(DimenRes.chat_bubble_corner_radius);
                // GradientDrawable takes four x/y radius pairs in the order top-left, top-right,
                // bottom-right, bottom-left; here the bottom-right corner is square, marking the
                // user's own bubble.
                bubble.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, radius, radius });
                localViewGroup.setTag(localViewHolder);
                break;
            case 1:
                localViewGroup = (RelativeLayout) View.inflate(parent.getContext(), LayoutRes.row_live_chat_text_other, null);
                localViewHolder = new ViewHolder();
                localViewHolder.timeText = localViewGroup.findViewById(ViewIds.chat_time);
                localViewHolder.messageText = localViewGroup.findViewById(ViewIds.chat_message);
                localViewHolder.messageText.setTextColor(context.getResources().getColor(ColorRes.chat_message_text));
                localViewHolder.messageText.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(DimenRes.chat_message_max_width));
                localViewHolder.avatar = localViewGroup.findViewById(ViewIds.chat_avatar);
                bubble = (GradientDrawable) localViewGroup.findViewById(ViewIds.chat_bubble).getBackground();
                radius = context.getResources().getDimension(DimenRes.chat_bubble_corner_radius);
                // Here the bottom-left corner is square instead, marking a bubble from another
                // sender.
                bubble.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, 0, 0 });
                localViewGroup.setTag(localViewHolder);
                break;
            case 2:
                localViewGroup = (RelativeLayout) View.inflate(parent.getContext(), LayoutRes.row_live_chat_file_self, null);
                localViewHolder = new ViewHolder();
                localViewHolder.timeText = localViewGroup.findViewById(ViewIds.chat_time);
                localViewHolder.nameText = localViewGroup.findViewById(ViewIds.chat_file_name);
                localViewHolder.nameText.setTextColor(ThemeColors.resolveColor(localViewHolder.nameText, ColorIds.chat_name_text));
                localViewHolder.avatar = localViewGroup.findViewById(ViewIds.chat_avatar);
                localViewHolder.deleteButton = localViewGroup.findViewById(ViewIds.chat_item_button);
                // Only file rows have a delete button, and the adapter itself handles its clicks.
                localViewHolder.deleteButton.setOnClickListener(this);
                bubble = (GradientDrawable) localViewGroup.findViewById(ViewIds.chat_bubble).getBackground();
                bubble.setColor(context.getResources().getColor(ColorRes.chat_bubble_fill));
                bubble.setStroke(1, context.getResources().getColor(ColorRes.chat_bubble_stroke));
                radius = context.getResources().getDimension(DimenRes.chat_bubble_corner_radius);
                bubble.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, radius, radius });
                localViewGroup.setTag(localViewHolder);
                break;
            case 3:
                localViewGroup = (RelativeLayout) View.inflate(parent.getContext(), LayoutRes.row_live_chat_file_other, null);
                localViewHolder = new ViewHolder();
                localViewHolder.timeText = localViewGroup.findViewById(ViewIds.chat_time);
                localViewHolder.timeText.setTextColor(Color.BLACK);
                localViewHolder.nameText = localViewGroup.findViewById(ViewIds.chat_file_name);
                localViewHolder.nameText.setTextColor(ThemeColors.resolveColor(localViewHolder.nameText, ColorIds.chat_name_text));
                localViewHolder.avatar = localViewGroup.findViewById(ViewIds.chat_avatar);
                localViewHolder.deleteButton = localViewGroup.findViewById(ViewIds.chat_item_button);
                localViewHolder.deleteButton.setOnClickListener(this);
                bubble = (GradientDrawable) localViewGroup.findViewById(ViewIds.chat_bubble).getBackground();
                radius = context.getResources().getDimension(DimenRes.chat_bubble_corner_radius);
                bubble.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, 0, 0 });
                localViewGroup.setTag(localViewHolder);
                break;
        }
        return localViewGroup;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        Comment comment = super.getItem(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        int type = getItemViewType(position);
        // Types 1 and 3 are rows from other senders, so only they show the sender name.
        bindItem(viewHolder, comment, type == 1 || type == 3);
    }

    @Override
    public int getItemViewType(int position) {
        Comment comment = getItem(position);
        if (comment != null) {
            MeetParticipant2 localMeetParticipant2 = comment.getRoster();
            if (localMeetParticipant2 != null) {
                if (comment.getType() == 1) {
                    if (localMeetParticipant2.isMyself()) {
                        return 0;
                    }
                    return 1;
                }
                if (localMeetParticipant2.isMyself()) {
                    return 2;
                }
                return 3;
            }
            if (comment.getType() != 1) {
                return 3;
            }
        }
        return 1;
    }

    @Override
    public void onClick(View view) {
        // Reads the Document2 placed in the tag by bindItem and passes it on to the listener.
        if (view.getId() == ViewIds.chat_item_button) {
            Document2 doc = (Document2) view.getTag();
            dispatchAction(doc);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four cases in getItemViewType and newView.
        return 4;
    }


    /**
     * Fields that a row layout lacks stay null, which is why bindItem checks each one before use.
     */
    private static class ViewHolder {

        TextView timeText;
        TextView nameText;
        FlexibleRichTextView messageText;
        MXAvatarImageView avatar;
        ImageView deleteButton;
    }

}
