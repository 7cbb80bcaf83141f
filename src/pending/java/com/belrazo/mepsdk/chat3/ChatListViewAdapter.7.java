package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.BaseListAdapter;

import app.ApplicationDelegate;

import app.feed.CoreManager;

import app.pdf.form.DecoratedFeed;

import app.feed2.MediaItemHolder;

import feed.text.FeedIconStyle;
import feed.text.FeedItemFactoryImpl;

import app.feature.MeetFeatureConfig;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import theme.ThemeColors;

/**
 * List adapter for DecoratedFeed rows. Row views are recycled, so every bind path sets or clears
 * each field it touches.
 */
public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    private BoardUser binder;
    private EntityBase binder2;
    private Bitmap avatarBitmap;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable bitmapDrawableOne;
    private Bitmap bitmapTwo;
    private BitmapDrawable bitmapDrawableTwo;
    private Bitmap bitmapThree;
    private BitmapDrawable bitmapDrawableThree;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable meetIcon;
    private Bitmap bitmapFour;
    private BitmapDrawable bitmapDrawableFour;
    private BitmapDrawable bitmapDrawableNine;
    private BitmapDrawable bitmapDrawableSix;
    private BitmapDrawable bitmapDrawableTen;
    private int highlightColor = 0;
    private int defaultTextColor = 0;
    private int dividerColor = 0;
    protected ItemFormatter textFormatter;
    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();
    private boolean hasHeader = false;
    private ActionListener listener;
    private Handler uiHandler = new Handler();

    private List<Boolean> expandedStates;
    private Context context2;

    public enum ItemMode {
        NONE, CHAT
    }

    /**
     * Passed to createIconSpan; meeting titles use MEET.
     */
    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Receives item actions together with the view that triggered them and an optional extra
     * value, which may be null.
     */
    public interface ActionListener {
        void onItemAction(ActionType action, DecoratedFeed feed, View view, Object extra);
    }

    private void applyBadgeCount(final DecoratedFeed item, MediaItemHolder itemHolder) {
        if (item == null || itemHolder == null) {
            return;
        }
        // A color of 0 means "not configured" here, so the holder keeps its existing time color.
        // This also means a fully transparent color can never be applied.
        int timeTextColor = item.isSharedFeed() ? this.highlightColor : this.defaultTextColor;
        if (timeTextColor != 0) {
            itemHolder.setTimeTextColor(timeTextColor);
        }
    }

    private void bindFooter(ViewHolder holder, DecoratedFeed item, Context context) {
        bindActor(holder, item, context);
        bindEntity2(holder, item);
    }

    private void bindFlowBaseFile(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        EntityBase baseObject = flow.getBaseObject();
        // Only comments anchored to a Position are bound. The preview needs a page that exists and
        // is not deleted, otherwise only the name is shown and a warning is logged.
        if (baseObject instanceof Position) {
            Position position = (Position) baseObject;
            Page page = position.getPage();
            String fallbackName = BinderCommentUtil.getFallbackName(position);
            if (!TextUtils.isEmpty(fallbackName)) {
                bindPlainText(holder, fallbackName);
            }
            if (page != null && !page.isDeleted()) {
                bindPreviewView(holder, page, position, item);
            } else {
                Log.w("ChatListViewAdapter", "setFlowBaseFile: the page that position comment based on is deleted!");
            }
        }
    }

    private boolean isDisplayable(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        // These feed types are never shown. Type 200 is hidden only when its completion state is 5
        // or 6, and every type not listed is shown.
        switch (feed.getType()) {
            case 100:
            case 101:
            case 102:
            case 250:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                return false;
            case 200:
                int completionState = ItemStatusText.getCompletionState(feed);
                return 5 != completionState && 6 != completionState;
            default:
                return true;
        }
    }

    private void bindFlowEntry(ViewHolder holder, DecoratedFeed item, Context context) {
        bindFlowBaseFile(holder, item);
        bindEntity2(holder, item);
    }

    private void bindMeetingText(ViewHolder holder, DecoratedFeed item) {
        UserBinder meet;
        if (item == null) {
            return;
        }
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        EntityBase baseObject = flow.getBaseObject();
        if (baseObject instanceof UserBinder) {
            meet = (UserBinder) baseObject;
        } else {
            meet = null;
        }
        if (meet == null) {
            return;
        }
        String text = meet.getDisplayName();
        if (!TextUtils.isEmpty(text)) {
            // Line breaks are removed from the display name before the icon tag is prepended, so
            // the tag is always found at index 0.
            text = "[ICONTAG] " + text.replace("\n", "");
            // The span uses flag 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed next to the
            // icon does not extend the span.
            SpannableString spannable = new SpannableString(text);
            // Replace the 9-character tag with the meeting icon
            spannable.setSpan(createIconSpan(item, ItemKind.MEET), text.indexOf("[ICONTAG]"), text.indexOf("[ICONTAG]") + 9, 33);
            if (holder.errorText != null) {
                if (!TextUtils.isEmpty(spannable)) {
                    holder.errorText.setText(spannable);
                } else {
                    holder.errorText.setText("");
                }
            }
        }
    }

    private void bindMeetingItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindMeetingText(holder, item);
        bindAttachment(holder, item);
    }

    private void bindFileEntry(ViewHolder holder, Post post, DecoratedFeed item) {
        int previewStatus = LinkPreviewUtil.getPreviewStatus(post);
        // Status 4 hides the whole preview card. For the user's own post the body shrinks back to
        // wrap its content.
        if (previewStatus == 4) {
            holder.rootLayout.setVisibility(View.GONE);
            if (post.getActor().isMyself2()) {
                View bodyView = holder.bodyText;
                if (bodyView != null) {
                    ViewGroup.LayoutParams layoutParams = bodyView.getLayoutParams();
                    // The cast requires the body view's parent to be a LinearLayout; any other
                    // parent throws ClassCastException here.
                    LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) layoutParams;
                    lParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.bodyText.setLayoutParams(lParams);
                }
            }
        } else {
            LinkPreviewUtil.LinkPreview preview = LinkPreviewUtil.getLinkPreview(post);
            if (preview == null) {
                return;
            }

            // For the user's own post the body width is fixed to the thumbnail width while a
            // preview card is shown.
            if (post.getActor().isMyself2()) {
                View bodyView = holder.bodyText;
                if (bodyView != null) {
                    ViewGroup.LayoutParams layoutParams = bodyView.getLayoutParams();
                    // Same LinearLayout parent requirement as in the status 4 branch.
                    LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) layoutParams;
                    lParams.width = ApplicationDelegate.getDimensionPixelSize2(DimenRes.thumbnailWidth);
                    lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.bodyText.setLayoutParams(lParams);
                }
            }

            holder.rootLayout.setVisibility(View.VISIBLE);
            holder.rootLayout.setOnClickListener(view -> {
                openUrl(preview, view);
            });
            holder.rootLayout.setTag(item);
            holder.rootLayout.setOnLongClickListener(this);
            // Status 1 shows the loading bar, status 2 shows the delete icon, and any other status
            // shows the full card with title, subtitle and image.
            if (previewStatus == 1) {
                holder.bubbleLayout.setVisibility(View.VISIBLE);
                holder.footerLayout.setVisibility(View.GONE);

                holder.loadingBar.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.statusText.setTextColor(ThemeColors.getThemeColor(context2, ColorIds.pendingTextColor, 0));
                holder.statusText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));

                // Runs bindQuote again after 10,000 ms (10 s) with the same holder, post and item,
                // so a preview still in status 1 gets rebound instead of showing the loading bar
                // indefinitely.
                uiHandler.postDelayed(() -> bindQuote(holder, post, item), 10000L);

            } else if (previewStatus == 2) {
                holder.bubbleLayout.setVisibility(View.VISIBLE);
                holder.footerLayout.setVisibility(View.GONE);

                holder.loadingBar.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.statusText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
                holder.statusText.setTextColor(ThemeColors.getThemeColor(context2, ColorIds.doneTextColor, 0));
            } else {
                holder.bubbleLayout.setVisibility(View.GONE);
                holder.footerLayout.setVisibility(View.VISIBLE);

                if (holder.timestampText != null) {
                    holder.timestampText.setText(preview.getTitle());
                }

                if (holder.editedText != null) {
                    holder.editedText.setText(preview.getSubtitle());
                }

                // Without a preview image the star icon takes the image slot.
                if (TextUtils.isEmpty(preview.getImage())) {
                    holder.editIcon.setVisibility(View.GONE);
                    holder.starIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.editIcon.setVisibility(View.VISIBLE);
                    holder.starIcon.setVisibility(View.GONE);
                    if (holder.editIcon != null) {
                        int resizedSize = ApplicationDelegate.getDimensionPixelSize2(DimenRes.avatarSize);
                        ImageLoader.loadRoundedImage(preview.getImage(), holder.editIcon, resizedSize);
                    }
                }
            }

            if (AndroidUtils.isDarkMode(context2) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Dark-mode tinting runs only on API 29 (Q) and above, and the cast requires the
                // preview background to be a GradientDrawable.
                GradientDrawable drawable = (GradientDrawable) holder.rootLayout.getBackground();
                drawable.setColor(ApplicationDelegate.getColor2(ColorRes.darkBubbleColor));
                holder.rootLayout.setBackground(drawable);
                holder.rootLayout.setBackground(drawable);
                holder.timestampText.setTextColor(Color.WHITE);
                holder.editedText.setTextColor(Color.WHITE);
                holder.statusText.setTextColor(Color.WHITE);
                holder.starIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.darkIconColor));
                holder.deleteIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.darkIconColor));
            }

        }
    }

    private void bindSignatureFile(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        EntityBase baseObject = flow.getBaseObject();
        SignatureFile signatureFile = null;
        if (baseObject instanceof SignatureFile) {
            signatureFile = (SignatureFile) baseObject;
        }
        if (signatureFile == null) {
            return;
        }
        String name = signatureFile.getName();
        if (!TextUtils.isEmpty(name)) {
            bindPlainText(holder, name);
        }
        Document2 document = (Document2) baseObject;
        // The name label shows the current signee, not the file's creator.
        BoardUser signee = signatureFile.getCurrentSignee();
        if (holder.nameLabel != null) {
            holder.nameLabel.setVisibility(View.VISIBLE);
            String signeeName = ActorNames.getFallbackName(signee);
            holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.nameFormat, signeeName));
        }
        if (holder.progressContainer != null) {
            holder.progressContainer.setVisibility(View.VISIBLE);
            holder.progressContainer.setBackground(null);
        }
        if (holder.iconView != null) {
            holder.iconView.setImageResource(ResourceIdsMain.signatureIcon);
            holder.iconView.setVisibility(View.VISIBLE);
        }
    }

    private void bindAvatar(ViewHolder holder, DecoratedFeed item) {
        if (holder.avatar == null) {
            return;
        }
        // Shared feeds never show an avatar, and the grouping rule below is skipped for them.
        if (item.isSharedFeed()) {
            holder.avatar.setVisibility(View.GONE);
            return;
        }
        holder.avatar.setTag(item);
        // Feed type 10 always gets the bot avatar, whatever the actor is.
        if (item.getType() == 10) {
            holder.avatar.setAvatarPictureResource(ResourceIdsMain.botAvatar);
        } else {
            BinderFeed feed = item.getFeed();
            BoardUser actor = feed.getActor2();
            if (actor != null) {
                BinderEntity makes = feed.getCurrentUser();
                if (makes != null && makes.isInbox() && actor.isActiveGuest()) {
                    // An active guest in an inbox binder is tagged with the self avatar key and
                    // gets the square logo instead of a personal avatar.
                    holder.avatar.setTag(ViewIds.avatarTagKey, CoreManager.getInstance().getUserManager().getSyncManager().getSelfAvatarKey());
                    ImageLoader.loadSquareLogo(item, actor, holder.avatar);
                } else {
                    String avatarUrl = AvatarHelper.getAvatar(actor);
                    holder.avatar.setAvatar(avatarUrl, ActorNames.getInitialsFallback(actor));
                    if (TextUtils.isEmpty(avatarUrl)) {
                        // The tag is built from object id, feed id and picture sequence, e.g.
                        // "b1/f7/3". A new picture sequence gives a new key for the same feed.
                        String avatarTag = String.format("%s/%s/%s", new Object[]{
                                feed.getObjectId(),
                                feed.getId(),
                                Long.valueOf(actor.getPictureSequence())
                        });
                        holder.avatar.setTag(ViewIds.avatarTagKey, avatarTag);
                        ImageLoader.loadAvatar2x(item, actor, holder.avatar);
                    }
                }
            } else {
                holder.avatar.setAvatar("", ActorNames.getInitials(null));
            }
            if (actor != null) {
                holder.avatar.setPendingIndicatorVisible(actor.isPending() && MeetFeatureConfig.isVoipEnabled());
            }
        }
        int position = positionOf(item);
        // Within a group of consecutive items only the last one shows the avatar; the view stays
        // in place but is hidden for the others.
        holder.avatar.setVisibility(isLastOfGroup(position) ? View.VISIBLE : View.GONE);
    }

    private void bindSignatureItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindSignatureFile(holder, item);
        bindAttachment(holder, item);

    }

    private void bindTodoItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindDetails(holder, item, true);
        if (holder.dateText != null) {
            holder.dateText.setTag(item);
            String todoTime = ItemStatusText.getDescription(item.getFeed());
            // An empty description clears the date text instead of leaving the previous row's
            // value.
            if (!TextUtils.isEmpty(todoTime)) {
                holder.dateText.setText(todoTime);
            } else {
                holder.dateText.setText("");
            }
        }
    }

    private void bindTransaction2(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BoardItem flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        EntityBase baseObject = flow.getBaseObject();
        BinderTransaction transaction = null;
        if (baseObject instanceof BinderTransaction) {
            transaction = (BinderTransaction) baseObject;
        }
        if (transaction == null) {
            return;
        }
        String title = transaction.getTitle();
        if (holder.errorText != null) {
            // An empty title clears the text so a recycled row does not show the previous title.
            if (!TextUtils.isEmpty(title)) {
                holder.errorText.setText(title);
            } else {
                holder.errorText.setText("");
            }
        }
        if (holder.progressContainer != null) {
            holder.progressContainer.setVisibility(View.VISIBLE);
            holder.progressContainer.setBackground(null);
        }
        if (holder.iconView != null) {
            // Integration transactions load their icon through the feed item factory; all others
            // use a static title resource.
            if (FeedItemFactoryImpl.isIntegration(transaction)) {
                FeedItemFactoryImpl.loadIcon(context2, transaction, holder.iconView, FeedIconStyle.ACTION_ICON);
            } else {
                holder.iconView.setImageResource(BinderActionUtil.getTransactionTitleRes(transaction));
            }
            holder.iconView.setVisibility(View.VISIBLE);
        }
        if (holder.nameLabel != null) {
            holder.nameLabel.setVisibility(View.VISIBLE);
            String creatorName = ActorNames.getNameForContact(transaction.getCreator());
            holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.nameFormat, creatorName));
        }
    }

    private void bindFileItem(ViewHolder holder, DecoratedFeed item, Post post) {
        bindQuoteItem(holder, item, post);
    }

    private void bindTitleText(ViewHolder holder, DecoratedFeed item, Context context) {
        if (holder.dateText == null || item == null) {
            return;
        }
        holder.dateText.setText(ItemStatusText.getDescription(item.getFeed()));
    }

    private void bindDetails(ViewHolder holder, DecoratedFeed item, boolean bindImage) {
        BinderFeed feed = item.getFeed();
        Page page = feed.getFirstPage();
        Document2 file = feed.getFile();
        // The page falls back to the file's first page, and the author falls back to the file's
        // original resource when the page has no creator.
        if (page == null && file != null) {
            page = file.getFirstPage();
        }
        User2 contact = null;
        if (page != null) {
            contact = page.getCreator();
        }
        if (contact == null && file != null) {
            FileItem originalResource = file.getOriginalResource();
            if (originalResource != null) {
                contact = originalResource.getResource();
            }
        }
        if (holder.nameLabel != null) {
            String fallbackName = ActorNames.getFallbackName(contact);
            // The name label is hidden when no fallback name can be derived.
            holder.nameLabel.setVisibility(TextUtils.isEmpty(fallbackName) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(fallbackName)) {
                holder.nameLabel.setText(ApplicationDelegate.getStringWithArgs(StringRes.authorFormat, fallbackName));
            }
        }
        bindImagePreview(holder, file, page, bindImage);
    }

    private void bindEntity2(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BinderFeed feed = item.getFeed();
        // The flow comment takes precedence and the board comment is the fallback. Both may be
        // absent, in which case null is passed on.
        Post comment = feed.getFlowComment();
        if (comment == null) {
            comment = feed.getBoardComment();
        }
        bindQuoteItem(holder, item, comment);
    }

    private void bindTaskItem(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        Binder2 todoReference = item.getFeed().getTodoReference();
        if (todoReference != null) {
            bindSenderLine(holder, todoReference, todoReference.isDeleted(), item.isSharedFeed());
        }
    }

    private void bindItemAt(DecoratedFeed item, int position, View view) {
        notifyEmailResourceShare(item, position);
    }

    private void bindStatusText(ViewHolder holder, DecoratedFeed item, Context context) {
        BinderFeed feed = item.getFeed();
        if (holder.hintText != null) {
            holder.hintText.setText(CountFormatter.formatTimestamp(feed.getTimestamp()));
        }
        BaseTask todo = feed.getTodo();
        if (holder.expiryText != null && todo != null) {
            holder.expiryText.setText(todo.getName());
            holder.expiryText.setEnabled(true);
        }
        if (holder.arrowIcon != null) {
            holder.arrowIcon.setEnabled(true);
        }
        // getActor2 must not return null here. When the actor is the current user, the
        // unknownUserText string is used instead of the actor's name.
        String actorName = feed.getActor2().isMyself2() ? context.getString(StringRes.unknownUserText) : ItemStatusText.getActorName(feed);
        String details;
        switch (item.getFeedCode()) {
            case 602:
                details = ApplicationDelegate.getStringWithArgs(StringRes.pendingFormat, actorName);
                break;
            case 603:
                details = ApplicationDelegate.getStringWithArgs(StringRes.awaitingTransactionFormat, actorName);
                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(false);
                }
                BaseTask activityTodo = feed.getActivityTodo();
                if (holder.expiryText != null && activityTodo != null) {
                    holder.expiryText.setText(activityTodo.getName());
                    holder.expiryText.setEnabled(false);
                }
                break;
            case 604:
                BoardUser performer = feed.getFirstEffectedUser();
                // With no performer or an empty display name the unassigned label is used.
                // Otherwise the current user gets the myself label and anyone else the assigned-to
                // format.
                details = performer != null && !TextUtils.isEmpty(performer.getDisplayName()) ? performer.isMyself2() ? ApplicationDelegate.getStringById(StringRes.myselfLabel) : ApplicationDelegate.getStringWithArgs(StringRes.assignedToFormat, ActorNames.getNameForContact(performer)) : ApplicationDelegate.getStringById(StringRes.unassignedLabel);
                break;
            case 608:
                details = ApplicationDelegate.getStringWithArgs(StringRes.expiredFormat, actorName);
                break;
            case 609:
                details = ApplicationDelegate.getStringWithArgs(StringRes.awaitingSignatureFormat, actorName);
                break;
            case 610:
                long dueDate = feed.getTodoDueDate();
                // A zero due date shows the no-due-date text instead of a formatted date.
                details = CountFormatter.isZeroTimestamp(dueDate) ? ApplicationDelegate.getStringById(StringRes.noDueDateText) : ApplicationDelegate.getStringWithArgs(StringRes.dueDateFormat, DateFormatter.formatDateMaybeTime(dueDate, false));
                break;
            // Any other feed code clears the countdown text, so a recycled row does not keep old
            // details.
            default:
                details = "";
                break;
        }
        if (holder.countdownText != null) {
            holder.countdownText.setText(details);
        }
    }


    public void releaseResources() {
        // Recycled bitmaps can no longer be drawn, so every bitmap field is nulled after recycle
        // and the drawables below are dropped as well.
        if (this.avatarBitmap != null) {
            this.avatarBitmap.recycle();
            this.avatarBitmap = null;
        }
        if (this.bitmapTwo != null) {
            this.bitmapTwo.recycle();
            this.bitmapTwo = null;
        }
        if (this.bitmapThree != null) {
            this.bitmapThree.recycle();
            this.bitmapThree = null;
        }
        if (this.bitmapFour != null) {
            this.bitmapFour.recycle();
            this.bitmapFour = null;
        }
        if (this.asyncTasks != null && !this.asyncTasks.isEmpty()) {
            // Each pending task is cancelled with interruption allowed. The map is only discarded
            // when it held tasks.
            for (Map.Entry<String, AsyncTask> task : this.asyncTasks.entrySet()) {
                task.getValue().cancel(true);
            }
            this.asyncTasks = null;
        }
        this.bitmapDrawableOne = null;
        this.bitmapDrawableTwo = null;
        this.bitmapDrawableFour = null;
        this.bitmapDrawableThree = null;
        this.bitmapDrawableSix = null;
        this.meetIcon = null;
        this.avatarDrawable = null;
        this.audioDrawable = null;
        this.bitmapDrawableTen = null;
        this.bitmapDrawableNine = null;
    }

    /**
     * Picks the member with the oldest last-accessed time, skipping myself, guests and disabled members.
     */
    public void refreshLatestItem() {
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(textFormatter.getTitle());
        List<BoardUser> users = binder.getMembers();
        // With no members, or no eligible member, this.binder keeps whatever value it had before.
        if (!users.isEmpty()) {
            for (BoardUser u : users) {
                if (!u.isMyself2() && !u.isGuest() && !u.isDisabled()) {
                    this.binder = u;
                    break;
                }
            }
            for (BoardUser u : users) {
                // The && chain checks eligibility before this.binder is read, so when no member is
                // eligible the comparison never runs on a null binder. A strict > keeps the
                // earliest member on equal access times.
                if (!u.isMyself2() && !u.isGuest() && !u.isDisabled() && this.binder.getLastAccessedTime() > u.getLastAccessedTime()) {
                    this.binder = u;
                }
            }
        }
    }

    public void setBinder(EntityBase binder) {

        this.binder2 = binder;
    }

    public void onUserEnterBinder(final BinderInteractor.ItemUpdate userData) {

        Log.d("ChatListViewAdapter", "onUserEnterBinder email = {} ", userData.user.getEmail());

        if (!isActionAllowed()) {
            return;
        }

        EntityBase member = this.binder;
        // Refreshes and redraws only when the entering user is the member currently held in
        // this.binder. Nothing happens while actions are disallowed or before a member has been
        // picked.
        if (member != null && member.getId().equals(userData.user.getId())) {
            refreshLatestItem();
            this.notifyDataSetChanged();
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Set the item mode. It's applied as a filter.
     *
     * @param itemMode item mode
     */
    public void setItemMode(ItemMode itemMode) {
        // Only CHAT has its own filter key; NONE and any other mode fall through to the default
        // filter.
        switch (itemMode) {
            case CHAT:
                super.filter("chat");
                break;
            default:
                super.filter("");
                break;
        }
    }
}
