package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ImageRecycler;

import app.chat.settings.ChatConfig;
import app.ui.BaseListAdapter;
import app.binder.controller.ChatController;
import app.branding.OrgBranding;
import app.feed2.MediaItemHolder;
import app.pdf.form.DecoratedFeed;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.video.VideoSpan;
import theme.ThemeColors;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list adapter that builds one chat row per DecoratedFeed. It is the click and long-click
 * listener for most row children, so onClick and onLongClick receive views from every row type and
 * have to tell them apart by the view itself.
 */
public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    public static final Pattern APP_URL_PATTERN = Pattern.compile(
            String.format("%s://\\S*", "exampleapp"));

    protected ChatController chatController;

    protected ItemFormatter textFormatter;

    enum IconType {QUOTE, FILE, MEET, TODO, TRANSACTION}

    private Binder binder;
    private EntityBase binder2;

    private ChatConfig chatConfig;

    private ItemActionListener listener;

    private List<Boolean> expandedStates;

    private int defaultTextSize = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private BitmapDrawable bitmapDrawableOne;
    private BitmapDrawable bitmapDrawableTwo;
    private BitmapDrawable bitmapDrawableThree;
    private BitmapDrawable bitmapDrawableFour;
    private BitmapDrawable bitmapDrawableFive;
    private BitmapDrawable bitmapDrawableSix;
    private BitmapDrawable bitmapDrawableTen;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable avatarDrawable;
    private ColorFilter tintFilter;
    private Bitmap avatarBitmap;
    private Bitmap bitmapTwo;
    private Bitmap bitmapThree;
    private Bitmap bitmapFour;
    private Context context2;

    /**
     * Field initializers run once per adapter instance, so this branding colour is read at
     * construction. Later branding changes are not seen by an existing adapter.
     */
    private int defaultColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int highlightColor = 0;

    private int badgeColor3 = 0;

    private int lastIndex = 0;
    private int highlightIndex = 0;
    private int mentionCount = 0;
    private int accentColor2 = 0;
    private int badgeColor = 0;
    private int dividerColor = 0;
    private int dividerColor2 = 0;
    private int badgeColor2 = 0;

    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();

    private boolean hasHeader = false;

    private int accentColor = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter. The
     * adapter therefore has to be created on a thread that has a Looper, normally the main thread.
     */
    private Handler uiHandler = new Handler();

    @Override
    protected View createView(Context context, int position, ViewGroup parent, int viewType) {
        View rowView = null;
        DecoratedFeed feedItem = getItem(position);
        GradientDrawable bgDrawable = null;
        // Final because the anonymous rich-text listeners below capture holder and read its views
        // only when clicked.
        final ViewHolder holder = new ViewHolder();

        // Each view type inflates its own row layout and collects its views into the holder
        switch (feedItem.getType()) {
            case 0:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_message_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_message, null);
                }

                // Both type 0 layouts must contain play_button, since the result is used without a
                // null check. Its clicks go to this adapter's onClick.
                View playIcon = rowView.findViewById(ViewIds.play_button);
                playIcon.setOnClickListener(this);

                holder.payload = new MediaItemHolder(rowView);
                applyBadgeCount(feedItem, holder.payload);
                findViews(holder, rowView);

                // When the layout yields no rowContainer, the row gets no container click handling
                // and bgDrawable stays null, which is what ends up under tag_background.
                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    // The container background must be a GradientDrawable or this cast throws
                    // ClassCastException. A null background passes the cast and leaves a null
                    // background tag.
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 1:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_text_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_text, null);
                }

                holder.bodyText = rowView.findViewById(ViewIds.body_rich_text);
                // The body text gets the full bubble maximum width, without the 25dp reduction
                // applied to the media, rich-card and transaction text.
                holder.bodyText.setMaxWidth(context2.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width));
                holder.bodyText.setTextColor(ThemeColors.getColor(context2, ColorIds.chat_text_color, 0));
                FlexibleRichTextView.OnRichTextClickListener bodyTextListener = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        // The item is read from the text view's tag at click time instead of
                        // capturing feedItem, so the click acts on whatever item the tag holds
                        // then. A null tag ends the click with no action.
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.bodyText.getTag();
                        if (stickyItem == null) {
                            return;
                        }

                        // Group conversations never get an action from a view click. A direct
                        // conversation gets one only when the item reports isUnavailable, and then
                        // the listener is asked to show the keyboard.
                        if (BinderUtil.isGroupConversation(stickyItem.getFeed().getBinder())) {
                            return;
                        }

                        if (!stickyItem.isUnavailable()) {
                            return;
                        }

                        ItemAction action = ItemAction.FLOW_SHOW_KEYBOARD;

                        if (listener != null) {
                            listener.onItemAction(action, stickyItem, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View v) {
                        Object tag = holder.bodyText.getTag();
                        if (listener != null && tag instanceof DecoratedFeed) {
                            DecoratedFeed decoratedFeed = (DecoratedFeed) tag;
                            listener.onItemAction(ItemAction.CONTAINER_LONG, decoratedFeed, holder.bodyText, null);
                        }
                        // Returning true consumes the long click even when no listener is set or
                        // the tag is not a DecoratedFeed, so no other long-click handling runs on
                        // this view.
                        return true;
                    }

                    @Override
                    public void onSpanClick(VideoSpan span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.bodyText.getTag();
                        // The button index handed to the listener is always 0, whichever button
                        // inside the rich text was tapped.
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ItemAction.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };

                // Mention highlighting is off. Links and inline images are clickable, and image
                // taps go to openImageFromTag.
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(bodyTextListener);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);
                applyTextColor(feedItem, holder.bodyText);

                // Find the layout items
                holder.rootLayout = rowView.findViewById(ViewIds.root_layout);
                holder.bubbleLayout = rowView.findViewById(ViewIds.bubble_layout);
                holder.footerLayout = rowView.findViewById(ViewIds.footer_layout);
                holder.statusText = rowView.findViewById(ViewIds.status_text);
                holder.timestampText = rowView.findViewById(ViewIds.timestamp_text);
                holder.editedText = rowView.findViewById(ViewIds.edited_text);
                holder.editIcon = rowView.findViewById(ViewIds.edit_icon);
                holder.starIcon = rowView.findViewById(ViewIds.star_icon);
                holder.deleteIcon = rowView.findViewById(ViewIds.delete_icon);
                holder.loadingBar = rowView.findViewById(ViewIds.loading_bar);

                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 2:
            // Types 2, 24 and 25 share the media layouts and the same holder fields.
            case 24:
            case 25:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_media_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_media, null);
                }

                holder.iconView = rowView.findViewById(ViewIds.media_thumbnail);
                holder.iconView.setOnClickListener(this);
                holder.iconView.setOnLongClickListener(this);

                holder.errorText = rowView.findViewById(ViewIds.error_text);
                holder.errorText.setOnClickListener(this);
                holder.errorText.setOnLongClickListener(this);
                holder.pageText = rowView.findViewById(ViewIds.page_text);

                // Find the layout items
                holder.richText = rowView.findViewById(ViewIds.rich_text);
                // The rich text is kept 25dp narrower than the bubble maximum. With a 280dp
                // maximum on a density-2 screen, that is 560 - 50 = 510 pixels.
                holder.richText.setMaxWidth(context2.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width) - UiUtils.dpToPx(context2, 25.0F));
                holder.richText.setTextColor(ThemeColors.getColor(context2, ColorIds.chat_text_color, 0));

                FlexibleRichTextView.OnRichTextClickListener listener2 = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.richText.getTag();
                        if (stickyItem == null) {
                            return;
                        }

                        if (BinderUtil.isGroupConversation(stickyItem.getFeed().getBinder())) {
                            return;
                        }

                        if (!stickyItem.isUnavailable()) {
                            return;
                        }

                        if (stickyItem.getFeed().hasTask()) {
                            Task task = stickyItem.getFeed().getTask();
                            if (listener != null && task != null) {
                                listener.onItemAction(ItemAction.TODO, stickyItem, view, task);
                            }

                        } else {
                            if (listener != null) {
                                listener.onItemAction(ItemAction.FLOW_SHOW_KEYBOARD, stickyItem, view, null);
                            }
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View v) {
                        Object tag = holder.richText.getTag();
                        if (listener != null && tag instanceof DecoratedFeed) {
                            DecoratedFeed decoratedFeed = (DecoratedFeed) tag;
                            listener.onItemAction(ItemAction.CONTAINER_LONG, decoratedFeed, holder.richText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(VideoSpan span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.richText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ItemAction.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };

                holder.richText.setNeedHighLightMentionMe(false);
                holder.richText.setLinkClickable(true);
                holder.richText.setOnViewClickListener(listener2);
                holder.richText.setOnLongClickListener(this);
                holder.richText.setImgClickable(true);

                holder.nameLabel = rowView.findViewById(ViewIds.name_label);
                holder.detailsLayout = rowView.findViewById(ViewIds.details_layout);
                // The play button routes to the same onClick but is not kept in the holder.
                rowView.findViewById(ViewIds.play_button).setOnClickListener(this);
                holder.actionContainer = rowView.findViewById(ViewIds.action_container);
                holder.actionContainer.setOnClickListener(this);
                holder.actionContainer.setOnLongClickListener(this);

                // Find the labels
                holder.quoteText = rowView.findViewById(ViewIds.quote_text);
                holder.sizeText = rowView.findViewById(ViewIds.size_text);

                holder.muteIcon = rowView.findViewById(ViewIds.mute_icon);
                holder.payload = new MediaItemHolder(rowView);
                holder.progressContainer = rowView.findViewById(ViewIds.progress_container);
                holder.commentPreview = rowView.findViewById(ViewIds.media_comment_preview);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);

                applyTextColors(feedItem, holder);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 3:
            // Event types 3, 20, 21 and 23 share one layout with no shared variant, and get no
            // container listeners or background.
            case 20:
            case 21:
            case 23:
                rowView = View.inflate(parent.getContext(), LayoutRes.row_event, null);
                holder.timeText = rowView.findViewById(ViewIds.time_text);
                holder.labelText = rowView.findViewById(ViewIds.label_text);
                applyHighlightColor(feedItem, holder);
                break;

            case 5:
            case 8:
            case 12:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_file_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_file, null);
                }

                holder.downloadProgress = rowView.findViewById(ViewIds.download_progress);
                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.iconView.setOnClickListener(this);
                holder.iconView.setOnLongClickListener(this);
                holder.checkIcon = rowView.findViewById(ViewIds.check_icon);
                holder.checkIcon.setOnClickListener(this);
                // previewImage is optional in the file layouts and null-checked. iconView,
                // checkIcon and ownerText are used directly, so both file layouts must contain
                // them.
                holder.previewImage = (ImageView) rowView.findViewById(ViewIds.preview_image);
                if (holder.previewImage != null) {
                    holder.previewImage.setOnClickListener(this);
                }
                holder.dateText = rowView.findViewById(ViewIds.date_text);
                holder.ownerText = rowView.findViewById(ViewIds.owner_text);
                // The owner text is drawn at 60% opacity.
                holder.ownerText.setAlpha(0.6f);
                holder.progressContainer = (ViewGroup) rowView.findViewById(ViewIds.progress_frame);
                applyHighlight(feedItem, holder);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 6:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_applet_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_applet, null);
                }

                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                // holder.dateText holds the applet text view here. Holder fields are shared across
                // types, so what a field points to depends on the view type being bound.
                holder.dateText = rowView.findViewById(ViewIds.applet_text);
                holder.dateText.setOnClickListener(this);
                holder.progressContainer = (ViewGroup) rowView.findViewById(ViewIds.progress_container);
                applyTextColor(feedItem, holder.dateText);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 7:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_task_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_task, null);
                }

                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.iconView.setOnClickListener(this);
                holder.iconView.setOnLongClickListener(this);

                holder.progressContainer = (ViewGroup) rowView.findViewById(ViewIds.progress_frame);
                holder.dateText = rowView.findViewById(ViewIds.task_date_text);
                holder.subtitleText = rowView.findViewById(ViewIds.task_subtitle_text);
                holder.dueText = (TextView) rowView.findViewById(ViewIds.task_due_text);
                applyDateColor(feedItem, holder);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 9:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_card_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_card, null);
                }

                holder.timeText = rowView.findViewById(ViewIds.time_text);
                holder.dateText = rowView.findViewById(ViewIds.card_title_text);
                holder.subtitleText = rowView.findViewById(ViewIds.card_subtitle_text);
                holder.actionButton = rowView.findViewById(ViewIds.card_action_button);
                holder.actionButton.setOnClickListener(this);
                holder.infoText = rowView.findViewById(ViewIds.card_info_text);
                holder.descriptionText = rowView.findViewById(ViewIds.card_description_text);
                holder.headerContainer = rowView.findViewById(ViewIds.card_header_container);
                holder.bodyContainer = rowView.findViewById(ViewIds.card_body_container);
                holder.statusIcon = rowView.findViewById(ViewIds.card_status_icon);
                holder.buttonLayout = rowView.findViewById(ViewIds.card_button_layout);
                holder.buttonLayout.setOnClickListener(this);
                holder.footerContainer = rowView.findViewById(ViewIds.card_footer_container);
                holder.footerLabel = rowView.findViewById(ViewIds.card_footer_label);
                holder.captionText = rowView.findViewById(ViewIds.card_caption_text);
                holder.bottomSpace = rowView.findViewById(ViewIds.card_bottom_space);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 10:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_volume_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_volume, null);
                }

                holder.timeText = (TextView) rowView.findViewById(ViewIds.volume_time_text);
                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.iconView.setOnClickListener(this);
                holder.iconView.setOnLongClickListener(this);

                holder.fileIcon = (ImageView) rowView.findViewById(ViewIds.file_icon);
                // A single-element array, so code iterating optionViews sees exactly one view for
                // this type.
                holder.optionViews = new View[]{rowView.findViewById(ViewIds.option_view)};

                holder.actionContainer = (LinearLayout) rowView.findViewById(ViewIds.action_layout);

                holder.progressContainer = (ViewGroup) rowView.findViewById(ViewIds.progress_frame);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 11:
            case 22:
            case 32:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction, null);
                }

                holder.dateText = rowView.findViewById(ViewIds.date_text);
                holder.senderText = rowView.findViewById(ViewIds.sender_text);
                holder.thumbnail = (ImageView) rowView.findViewById(ViewIds.thumbnail);
                holder.contentText = (FlexibleRichTextView) rowView.findViewById(ViewIds.content_text);
                holder.transactionDate = (TextView) rowView.findViewById(ViewIds.transaction_date_text);
                holder.noteText = rowView.findViewById(ViewIds.note_text);
                holder.noteText.setOnClickListener(this);
                holder.highlightView = rowView.findViewById(ViewIds.highlight_view);
                holder.touchArea = rowView.findViewById(ViewIds.touch_area);
                holder.transactionProgress = (TransactionProgressView) rowView.findViewById(ViewIds.transaction_progress);
                holder.transactionTitle = (TextView) rowView.findViewById(ViewIds.transaction_title_text);
                holder.transactionAmount = (TextView) rowView.findViewById(ViewIds.transaction_amount_text);
                holder.signerIcon = (ImageView) rowView.findViewById(ViewIds.signer_icon);
                holder.quoteText = (TextView) rowView.findViewById(ViewIds.transaction_quote_text);
                holder.quoteDetailText = (TextView) rowView.findViewById(ViewIds.transaction_quote_detail_text);
                holder.videoIcon = rowView.findViewById(ViewIds.video_icon);
                holder.separator = rowView.findViewById(ViewIds.separator);

                // On API 29 and above, when AndroidUtils reports dark mode, the thumbnail's
                // background is removed. Below 29 it is always kept.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (AndroidUtils.isDarkMode(context2)) {
                        holder.thumbnail.setBackground(null);
                    }
                }

                findViews(holder, rowView);

                // Transaction rows get container listeners, but their background is not captured,
                // so tag_background stays null for types 11, 22 and 32.
                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                }

                // Same 25dp reduction from the bubble maximum as the media rows.
                holder.contentText.setMaxWidth(context2.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width) - UiUtils.dpToPx(context2, 25.0F));
                holder.contentText.setTextColor(ThemeColors.getColor(context2, ColorIds.chat_text_color, 0));
                FlexibleRichTextView.OnRichTextClickListener listener3 = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.contentText.getTag();
                        if (stickyItem == null) {
                            return;
                        }

                        if (BinderUtil.isGroupConversation(stickyItem.getFeed().getBinder())) {
                            return;
                        }

                        if (!stickyItem.isUnavailable()) {
                            return;
                        }

                        if (stickyItem.getFeed().hasTask()) {
                            Task task = stickyItem.getFeed().getTask();
                            if (listener != null && task != null) {
                                listener.onItemAction(ItemAction.TODO, stickyItem, view, task);
                            }

                        } else {
                            if (listener != null) {
                                listener.onItemAction(ItemAction.FLOW_SHOW_KEYBOARD, stickyItem, view, null);
                            }
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View v) {
                        Object tag = holder.contentText.getTag();
                        if (listener != null && tag instanceof DecoratedFeed) {
                            DecoratedFeed decoratedFeed = (DecoratedFeed) tag;
                            listener.onItemAction(ItemAction.CONTAINER_LONG, decoratedFeed, holder.contentText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(VideoSpan span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.contentText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ItemAction.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };

                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(listener3);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                break;

            case 16:
                // The unread mark row fills no holder fields, but the holder is still tagged, so
                // the binding code finds one on every row.
                rowView = View.inflate(parent.getContext(), LayoutRes.row_unread_mark, null);
                break;

            case 14:
                rowView = View.inflate(parent.getContext(), LayoutRes.row_audit, null);
                holder.detailText = rowView.findViewById(ViewIds.detail_text);
                holder.actionText = rowView.findViewById(ViewIds.action_text);
                holder.extraText = rowView.findViewById(ViewIds.extra_text);
                holder.nameText = rowView.findViewById(ViewIds.name_text);
                holder.extraText.setOnClickListener(this);
                holder.divider = rowView.findViewById(ViewIds.divider);
                holder.mediaContainer = (ViewGroup) rowView.findViewById(ViewIds.media_container);
                break;

            case 13:
                // The loading row is a plain ProgressBar built from the context argument, not
                // inflated, and has no child views or click handling.
                rowView = new ProgressBar(context);
                break;

            case 15:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_rich_card_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_rich_card, null);
                }

                holder.richText = rowView.findViewById(ViewIds.rich_text);
                // Same 25dp reduction from the bubble maximum as the media rows.
                holder.richText.setMaxWidth(context2.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width) - UiUtils.dpToPx(context2, 25.0F));
                holder.richText.setTextColor(ThemeColors.getColor(context2, ColorIds.chat_text_color, 0));

                FlexibleRichTextView.OnRichTextClickListener richTextCardListener = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.richText.getTag();
                        if (stickyItem == null) {
                            return;
                        }

                        if (BinderUtil.isGroupConversation(stickyItem.getFeed().getBinder())) {
                            return;
                        }

                        if (!stickyItem.isUnavailable()) {
                            return;
                        }

                        ItemAction action = ItemAction.FLOW_SHOW_KEYBOARD;

                        if (listener != null) {
                            listener.onItemAction(action, stickyItem, view, null);
                        }

                    }

                    @Override
                    public boolean onViewLongClick(View v) {
                        Object tag = holder.richText.getTag();
                        if (listener != null && tag instanceof DecoratedFeed) {
                            DecoratedFeed decoratedFeed = (DecoratedFeed) tag;
                            listener.onItemAction(ItemAction.CONTAINER_LONG, decoratedFeed, holder.richText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(VideoSpan span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.richText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ItemAction.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };

                holder.richText.setNeedHighLightMentionMe(false);
                holder.richText.setLinkClickable(true);
                holder.richText.setOnViewClickListener(richTextCardListener);
                holder.richText.setOnLongClickListener(this);
                holder.richText.setImgClickable(true);
                holder.commentPreview = rowView.findViewById(ViewIds.text_comment_preview);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                bindAvatarRow(feedItem, holder);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 28:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_video_conference_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_video_conference, null);
                }

                holder.secondaryAvatar = rowView.findViewById(ViewIds.secondary_avatar);
                holder.amountText = rowView.findViewById(ViewIds.amount_text);
                holder.priceText = rowView.findViewById(ViewIds.price_text);
                // priceText is optional in the video conference layouts; the other lookups here
                // are only stored, so they may be absent too.
                if (holder.priceText != null) {
                    holder.priceText.setOnClickListener(this);
                }
                holder.progressContainer = (ViewGroup) rowView.findViewById(ViewIds.progress_frame);
                holder.spinner = rowView.findViewById(ViewIds.spinner);

                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;


            case 18:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_screenshots_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_screenshots, null);
                }
                holder.timeText = rowView.findViewById(ViewIds.time_text);
                applyTextColor(feedItem, holder.timeText);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 19:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_recording_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_recording, null);
                }
                holder.timeText = rowView.findViewById(ViewIds.time_text);
                findViews(holder, rowView);

                // Unlike the other bubble cases, rowContainer is not null-checked here and gets no
                // click or long-click listener. rowContainer has to be set by this point, or this
                // line throws a NullPointerException.
                bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();

                break;

            case 26:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_update_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_update, null);
                }

                holder.dateText = rowView.findViewById(ViewIds.date_text);
                holder.iconView = rowView.findViewById(ViewIds.item_icon);
                holder.progressContainer = (ViewGroup) rowView.findViewById(ViewIds.progress_container);
                applyTextColor(feedItem, holder.dateText);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                    bgDrawable = (GradientDrawable) holder.rowContainer.getBackground();
                }
                break;

            case 29:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_creation_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_transaction_creation, null);
                }

                holder.bodyText = rowView.findViewById(ViewIds.body_rich_text);
                // Full bubble maximum width, as in the type 1 text rows.
                holder.bodyText.setMaxWidth(context2.getResources().getDimensionPixelSize(DimenRes.chat_bubble_max_width));
                holder.bodyText.setTextColor(ThemeColors.getColor(context2, ColorIds.chat_text_color, 0));
                FlexibleRichTextView.OnRichTextClickListener listener4 = new FlexibleRichTextView.OnRichTextClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.bodyText.getTag();

                        // A null tag also enters this branch, but the listener guard then skips
                        // the call. So only an unavailable item produces a FLOW action, and an
                        // available item does nothing on a view click.
                        if (stickyItem == null || stickyItem.isUnavailable()) {
                            ItemAction action = ItemAction.FLOW;

                            if (listener != null && stickyItem != null) {
                                listener.onItemAction(action, stickyItem, view, null);
                            }

                        }
                    }


                    @Override
                    public boolean onViewLongClick(View v) {
                        if (listener != null) {
                            // This long click reports the feedItem captured when the row was
                            // created, not the item in the body text's tag. If the row is later
                            // bound to another item, it still reports the original one.
                            listener.onItemAction(ItemAction.CONTAINER_LONG, feedItem, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onSpanClick(VideoSpan span) {
                    }

                    @Override
                    public void onImageClick(ImageView image) {
                        UiUtils.openImageFromTag(getContext(), image);
                    }

                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed stickyItem = (DecoratedFeed) holder.bodyText.getTag();
                        int index = 0;
                        if (listener != null && stickyItem != null) {
                            listener.onItemAction(ItemAction.MXBUTTON, stickyItem, view, index);
                        }
                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(listener4);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);

                applyTextColor(feedItem, holder.bodyText);

                holder.dateText = rowView.findViewById(ViewIds.date_text);
                holder.subtitleText = rowView.findViewById(ViewIds.content_text);
                holder.transactionDate = (TextView) rowView.findViewById(ViewIds.transaction_date_text);
                holder.noteText = rowView.findViewById(ViewIds.note_text);
                holder.noteText.setOnClickListener(this);
                holder.highlightView = rowView.findViewById(ViewIds.highlight_view);
                holder.touchArea = rowView.findViewById(ViewIds.touch_area);
                holder.transactionProgress = (TransactionProgressView) rowView.findViewById(ViewIds.transaction_progress);
                holder.transactionTitle = (TextView) rowView.findViewById(ViewIds.transaction_title_text);
                holder.transactionAmount = (TextView) rowView.findViewById(ViewIds.transaction_amount_text);
                holder.signersLayout = (LinearLayout) rowView.findViewById(ViewIds.signers_layout);
                holder.signerIcon = (ImageView) rowView.findViewById(ViewIds.signer_icon);
                holder.signersLayout = (LinearLayout) rowView.findViewById(ViewIds.signers_layout);
                holder.transactionStatus = (TransactionStatusView2) rowView.findViewById(ViewIds.transaction_status);
                findViews(holder, rowView);

                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                }
                break;

            case 30:
                // Type 30 chooses its layout by whether the chat is direct, not by isSharedFeed.
                if (isDirectChat(feedItem)) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_user_joined_direct, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_user_joined, null);
                }
                holder.selectionOverlay = rowView.findViewById(ViewIds.selection_overlay);
                holder.ackText = rowView.findViewById(ViewIds.ack_text);
                findViews(holder, rowView);
                break;

            case 31:
            case 33:
            case 34:
            case 35:
                if (feedItem.isSharedFeed()) {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_record_mark_shared, null);
                } else {
                    rowView = View.inflate(parent.getContext(), LayoutRes.row_record_mark, null);
                }
                holder.expiryText = rowView.findViewById(ViewIds.expiry_text);
                holder.arrowIcon = (ImageView) rowView.findViewById(ViewIds.arrow_icon);
                holder.countdownText = (TextView) rowView.findViewById(ViewIds.countdown_text);
                holder.hintText = rowView.findViewById(ViewIds.hint_text);
                // rowContainer is looked up directly here, before findViews, so the container
                // listeners are attached before findViews runs rather than after it as in the
                // other bubble cases.
                holder.rowContainer = (ViewGroup) rowView.findViewById(ViewIds.row_container);
                if (holder.rowContainer != null) {
                    holder.rowContainer.setOnClickListener(this);
                    holder.rowContainer.setOnLongClickListener(this);
                }
                findViews(holder, rowView);
                break;

            default:
                // Unknown view types fall back to an empty View, so rowView is never null when the
                // tags are set below. This one is built from context2.
                rowView = new View(context2);
                break;
        }

        // Both tags are set for every view type, including the progress and fallback rows.
        // tag_background holds null for types that never capture a background: events,
        // transactions, transaction creation, user joined, record marks, audit and the unread
        // mark.
        rowView.setTag(ViewIds.tag_background, bgDrawable);
        rowView.setTag(ViewIds.tag_holder, holder);
        // Every row sends raw touches to acceptTouch. When it returns true the event is consumed,
        // and the row's own touch handling does not see it.
        rowView.setOnTouchListener((view, motionEvent) -> acceptTouch(view, motionEvent));

        // Registration comes after the tags are set, so the registered view already carries its
        // holder and background tag.
        ImageRecycler.registerView(this, rowView);

        return rowView;
    }
}
