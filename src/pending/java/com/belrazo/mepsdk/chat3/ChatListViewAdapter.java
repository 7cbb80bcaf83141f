package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderGroup;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.document.DocumentTemplate;
import com.belrazo.mepsdk.action.TransactionExtensionsKt;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.BaseListAdapter;
import app.branding.OrgBranding;
import app.binder.support.SharedCache;
import app.chat.settings.ChatConfig;
import app.binder.controller.ChatController;
import app.pdf.form.DecoratedFeed;
import app.flags.FlagManager;
import feed.text.FeedIconStyle;
import feed.text.FeedItemFactoryImpl;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import binder.steps.TransactionStepsKt;
import strings.StringHelper;
import theme.ThemeColors;

/**
 * List adapter for chat feeds. It binds transaction, pin, reference and attachment rows into a
 * shared ViewHolder, and it serves as the click and long-click handler for the row widgets.
 */
public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The callback receives the action, the feed item, the view that triggered it (null when there
     * is none) and an action-specific payload.
     */
    public interface ItemActionListener {

        void onItemAction(ItemAction action, DecoratedFeed item, View widgetSource, Object data);
    }

    public static final Pattern BELRAZO_URL_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));
    private BinderGroup binderEntity;
    private EntityBase entity;
    private Bitmap avatarBitmap;
    private Bitmap bitmapTwo;
    private Bitmap bitmapThree;
    private Bitmap bitmapFour;
    private BitmapDrawable bitmapDrawableOne;
    private BitmapDrawable bitmapDrawableTwo;
    private BitmapDrawable bitmapDrawableThree;
    private BitmapDrawable meetIcon;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable bitmapDrawableSix;
    private BitmapDrawable bitmapDrawableSeven;
    private BitmapDrawable bitmapDrawableEight;
    private ItemActionListener listener;
    private BitmapDrawable meetChatDrawable;
    private int defaultTextSize = OrgBranding.getInstance().getOutgoingTextSize2();
    private int defaultColor = OrgBranding.getInstance().getIncomingBackground();
    private int highlightColor = 0;
    private int fileTextColor = 0;
    private int ownSubTextColor = 0;
    private int quaternaryColor = 0;
    private int badgeColor3 = 0;
    private int accentColor2 = 0;
    private int badgeColor = 0;
    private int highlightIndex = 0;
    private int mentionCount = 0;
    private int dividerColor2 = 0;
    private int dividerColor = 0;
    private int groupNameColor = 0;
    private int badgeColor2 = 0;
    private int defaultTextColor = 0;
    HashMap<String, AsyncTask> asyncTasks = new HashMap<String, AsyncTask>();
    private boolean hasHeader = false;
    private int accentColor = 0;
    private Handler uiHandler = new Handler();
    private Context context2;
    private ColorFilter tintFilter;
    protected ItemFormatter textFormatter;
    private List<Boolean> expandedStates;
    protected ChatController chatController;
    private ChatConfig chatSession;

    public ChatListViewAdapter(Context context, ItemFormatter formatter) {
        super(context);
        this.context2 = context;

        accentColor = ThemeColors.resolveColor(context, ColorIds.tintColor, 0);

        // Multiplying by black zeroes the source RGB, and adding accentColor then gives every
        // pixel the accent color while alpha is kept. The result is a solid tint that follows the
        // drawable's shape.
        tintFilter = new LightingColorFilter(Color.BLACK, accentColor);

        this.textFormatter = formatter;
        expandedStates = new ArrayList<>();
        // With a null formatter there is no controller lookup, no style load, and hasHeader stays
        // false. loadStyle runs only when SharedCache holds a ChatController under the formatter's
        // title.
        if (formatter != null) {
            chatController = (ChatController) SharedCache.getInstance().get(formatter.getTitle(), "ChatController");
            if (chatController != null) {
                chatSession = chatController.getConfig();
                loadStyle();
            }
            hasHeader = textFormatter.isEditable();
        }
    }

    /**
     * Both types bind the transaction part first. Only 605 and 606 then add their own item part.
     */
    private void bindTransactionFeed(ViewHolder holder, DecoratedFeed feed) {
        Post todoComment = feed.getFeed().getTodoComment();
        bindTransaction(feed, holder);
        // 605: folder action, 606: task action
        if (feed.getFeed().getType() == 605) {
            bindFileItem(holder, feed, todoComment);
        } else if (feed.getFeed().getType() == 606) {
            bindTaskItem(holder, feed);
        }
    }

    private void applyTextColors(DecoratedFeed feed, ViewHolder holder) {
        if (feed == null || holder == null) {
            return;
        }

        // These locals shadow the field of the same name. The pair is taken from the
        // file/own-subtext fields for shared feeds and from the highlightIndex/mentionCount fields
        // otherwise.
        int highlightColor = 0;
        int subtitleColor = 0;
        if (feed.isSharedFeed()) {
            highlightColor = this.fileTextColor;
            subtitleColor = this.ownSubTextColor;
        } else {
            highlightColor = this.highlightIndex;
            subtitleColor = this.mentionCount;
        }

        // A color of 0 means unset, so the view keeps its current color. The fields start at 0 and
        // only a non-zero value is applied.
        if (holder.pageText != null && subtitleColor != 0) {
            holder.pageText.setTextColor(subtitleColor);
        }
        if (holder.errorText != null && highlightColor != 0) {
            holder.errorText.setTextColor(highlightColor);
        }
        if (holder.nameLabel != null && subtitleColor != 0) {
            holder.nameLabel.setTextColor(subtitleColor);
        }
        if (holder.roleText != null && highlightColor != 0) {
            holder.roleText.setTextColor(highlightColor);
        }
        if (holder.payload != null) {
            applyBadgeCount(feed, holder.payload);
        }
        applyTextColor(feed, holder.richText);
    }

    private void bindAttachment(ViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        Post boardComment = feed.getFeed().getBoardComment();

        bindQuoteItem(holder, feed, boardComment);
    }

    /**
     * Nothing is bound when the feed has no transaction reference. The sender line is told whether
     * the reference was deleted and whether the feed is shared.
     */
    private void bindEntity(ViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }

        Binder2 binder = feed.getFeed().getTransactionReference();
        if (binder != null) {
            bindSenderLine(holder, binder, binder.isDeleted(), feed.isSharedFeed());
        }
    }

    /**
     * The list position is passed as the data argument. Nothing happens without a listener or a
     * feed.
     */
    private void notifyEmailResourceShare(DecoratedFeed feed, Integer position) {
        if (this.listener != null && feed != null) {
           this.listener.onItemAction(ItemAction.EMAIL_RESOURCE_SHARE, feed, null, position);
        }
    }

    private void bindTransactionView(ViewHolder holder, DecoratedFeed feed, Context context) {
        // The header call must run first. It resets noteText, transactionStatus, transactionDate,
        // highlightView and touchArea to GONE, so a recycled row starts clean. The progress and
        // due-date steps below then re-show only the views that this transaction needs.
        bindTransactionHeader(holder, feed, context);

        BinderTransaction transaction = feed.getFeed().getTransaction();
        if (transaction != null) {
            bindTransactionProgress(holder, feed);
            if (FeedItemFactoryImpl.isIntegration(transaction)) {
                FeedItemFactoryImpl.loadIcon(context2, transaction, holder.thumbnail, FeedIconStyle.ACTION_ICON);
            } else {
                int icon = BinderActionUtil.getTransactionTitleRes(transaction);
                Glide.with(context).load(icon).e0(icon).l(icon).into(holder.thumbnail);
            }
            String transactionDesciption = BinderActionUtil.getTransactionLabel(transaction, true);
            holder.senderText.setText(transactionDesciption);

            // 75: transaction carrying signed document data
            if (transaction.getType() == 75) {
                JSONObject jsonObject = transaction.getDocuSignData();
                if (jsonObject != null) {
                    try {
                        JSONArray dataArray = jsonObject.optJSONArray("documents");
                        // The documents array is wrapped under "data" so that Gson can map it onto
                        // DocumentTemplate. If "documents" is absent, putOpt adds nothing,
                        // getData() comes back null, and the else branch hides the row.
                        JSONObject object = new JSONObject();
                        object.putOpt("data", dataArray);
                        DocumentTemplate template = new Gson().fromJson(object.toString(), DocumentTemplate.class);
                        if (template != null && template.getData() != null && template.getData().size() > 0) {
                            holder.videoIcon.setVisibility(View.VISIBLE);
                            holder.quoteText.setVisibility(View.VISIBLE);
                            holder.quoteText.setText(((DocumentTemplate.Document) template.getData().get(0)).getName());
                            if (template.getData().size() > 1) {
                                holder.sizeText.setVisibility(View.VISIBLE);
                                // At most nine extra documents are counted. A size of 10 shows
                                // "+9" and a size of 11 or more shows "9+". The first document is
                                // already named in quoteText, so 3 documents give "+2".
                                if (template.getData().size() > 10) {
                                    holder.sizeText.setText("9+");
                                } else {
                                    holder.sizeText.setText(String.format("+%d", template.getData().size() - 1));
                                }
                            } else {
                                holder.sizeText.setVisibility(View.GONE);
                            }
                        } else {
                            holder.videoIcon.setVisibility(View.GONE);
                            holder.quoteText.setVisibility(View.GONE);
                            holder.sizeText.setVisibility(View.GONE);
                            holder.separator.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        holder.videoIcon.setVisibility(View.GONE);
                        holder.quoteText.setVisibility(View.GONE);
                        holder.sizeText.setVisibility(View.GONE);
                        holder.separator.setVisibility(View.GONE);
                    }

                } else {
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.quoteText.setVisibility(View.GONE);
                    holder.sizeText.setVisibility(View.GONE);
                    holder.separator.setVisibility(View.GONE);
                }
            } else {

                List<Binder2> refs = null;
                // 30: only pending references are listed
                if (transaction.getType() == 30) {
                    // Only pending references are kept, so the count and the first name reflect
                    // the open items alone.
                    refs = transaction.getTransactionReferences(reference -> isPendingTransaction(reference));
                 } else {
                    refs = transaction.getTransactionReferences(null);
                }
                // An empty reference list hides the whole attachment line, including the
                // separator.
                if (refs.isEmpty()) {
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.quoteText.setVisibility(View.GONE);
                    holder.sizeText.setVisibility(View.GONE);
                    holder.separator.setVisibility(View.GONE);
                } else {
                    holder.separator.setVisibility(View.VISIBLE);
                    // Only the first file of the first reference is named. The other references
                    // are counted in sizeText.
                    List<EntityBase> pages = refs.get(0).getReferenceFiles();
                    EntityBase file = null;
                    if (pages != null && !pages.isEmpty()) {
                        file = pages.get(0);
                    }
                    if (file != null) {
                        String val = null;
                        BinderPage firstPage = null;
                        if (file instanceof Document2) {
                            Document2 doc = (Document2) file;
                            firstPage = doc.getFirstPage();
                            val = doc.getName();
                        } else if (file instanceof BinderPage) {
                            firstPage = (BinderPage) file;
                            val = firstPage.getName();
                        }
                        // If the file has no name, a type 60 page falls back to the host of its
                        // URL and any other page falls back to its type label. firstPage is null
                        // when the file is neither Document2 nor BinderPage.
                        if (TextUtils.isEmpty(val)) {
                            // 60: web link page
                            if (firstPage != null && firstPage.getPageType() == 60) {
                                val = Uri.parse(firstPage.getUrl()).getHost();
                            } else {
                                val = PageHelper.getTypeLabel(firstPage);
                            }
                        }
                        holder.videoIcon.setVisibility(View.VISIBLE);
                        holder.quoteText.setVisibility(View.VISIBLE);
                        holder.quoteText.setText(val);
                    }
                    if (refs.size() > 1) {
                        holder.sizeText.setVisibility(View.VISIBLE);
                        // This follows the same cap as the signed-document branch. 2 references
                        // give "+1", 10 give "+9" and 11 or more give "9+", because the first
                        // reference is already shown.
                        if (refs.size() > 10) {
                            holder.sizeText.setText("9+");
                        } else {
                            holder.sizeText.setText(String.format("+%d", refs.size() - 1));
                        }
                    } else {
                        holder.sizeText.setVisibility(View.GONE);
                    }
                }
            }

            final int status = transaction.getStatus();
            final long expiration = transaction.getExpirationDate();

            if (holder.transactionDate != null) {
                // The due date is shown only when an expiration is set and status is below 30. The
                // text is still refreshed whenever expiration > 0, and status >= 30 is passed so
                // the formatter can word it as past.
                holder.transactionDate.setVisibility(expiration > 0 && status < 30 ? View.VISIBLE : View.GONE);
            }
            if (expiration > 0 && holder.transactionDate != null) {
                holder.transactionDate.setTextColor(ThemeColors.resolveColor(this.context2, ColorIds.dueDateColor, 0));
                holder.transactionDate.setText(DateFormatter.formatRelativeLabel(
                        this.context2, expiration, status >= 30));
            }
        }
    }

    private void bindReference(ViewHolder holder, DecoratedFeed feed) {
        bindReferenceHeader(holder, feed);
        bindEntity(holder, feed);
    }

    /**
     * Positions 0 and 1 always get a header, and so does a position at or past getCount().
     * Otherwise the header is hidden only when the previous item's type is not 20, 21, 3, 30 or
     * 31, the actor matches, and expandedStates at this position is false. expandedStates must
     * hold an entry for position whenever two consecutive items share an actor.
     */
    private boolean shouldShowHeader(int position) {
        boolean showHeader = false;
        if (position > 1 && position < this.getCount()) {
            BinderFeed prevFeed = getItem(position - 1).getFeed();
            BinderFeed nextFeed = getItem(position).getFeed();
            int type = getItem(position - 1).getType();
            if (type != 20 && type != 21 &&
                    type != 3 && type != 30 &&
                    type != 31) {
                if (TextUtils.equals(prevFeed.getActor2().getUserId(), nextFeed.getActor2().getUserId())) {
                    if (!expandedStates.get(position)) {
                        showHeader = false;
                    } else {
                        showHeader = true;
                    }
                } else {
                    showHeader = true;
                }
            } else {
                showHeader = true;
            }
        } else {
            showHeader = true;
        }
        return showHeader;
    }

    private void bindStatusAndAction(ViewHolder holder, DecoratedFeed feed) {
        if (holder.actionText != null) {
            String messageAction = StringHelper.format(StringRes.meetEnded, CountFormatter.formatTime(feed.getFeed().getMeetEndedTime()));
            holder.actionText.setText(messageAction);
        }
        // The overlay click is wired only for direct chats. Other rows keep whatever listener the
        // overlay already had.
        if (holder.selectionOverlay != null && isDirectChat(feed)) {
            holder.selectionOverlay.setOnClickListener(this);
        }
    }

    private void bindTransactionProgress(ViewHolder holder, DecoratedFeed feed) {
        BinderTransaction transaction = feed.getFeed().getTransaction();
        String title = null, amount = null;
        final int status = transaction.getStatus();
        BinderTransaction.DisplayStatus displayStatus = transaction.getDisplayStatus();
        if (displayStatus != null) {
            if (holder.transactionStatus != null) {
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setStatus(displayStatus);
            }
        } else {
            // Status 50 shows the completed state. 30 and 40 are the closed states, with rejected
            // and canceled titles. Any other status is treated as in progress.
            if (status == 50) {
                if (holder.transactionStatus != null) {
                    holder.transactionStatus.setVisibility(View.VISIBLE);
                    holder.transactionStatus.showCompleted();
                }
            } else if (status == 30 || status == 40) {
                if (holder.touchArea != null) {
                    holder.touchArea.setVisibility(View.VISIBLE);
                }
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signerIcon.setVisibility(View.VISIBLE);

                // Canceled (40) keeps the generic closed icon. Only rejected (30) swaps in its own
                // icon.
                int iconRes = ResourceIdsMain.transactionClosedIcon;
                if (status == 30) {
                    title = StringHelper.get(StringRes.rejected);
                    iconRes = ResourceIdsMain.transactionRejectedIcon;
                } else if (status == 40) {
                    title = StringHelper.get(StringRes.canceled);
                }
                // An empty string, rather than null, makes the amount view show up and clears any
                // step count left from an earlier binding.
                amount = "";

                holder.signerIcon.setImageResource(iconRes);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.touchArea != null) {
                    holder.touchArea.setVisibility(View.VISIBLE);
                }
                if (holder.transactionStatus != null) {
                    holder.transactionStatus.setVisibility(View.GONE);
                }
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.signerIcon.setVisibility(View.GONE);

                List<BinderTransaction.Step> steps = transaction.getSteps();
                holder.highlightView.setVisibility(View.VISIBLE);
                title = StringHelper.get(StringRes.inProgress);

                BinderTransaction.Step currentStep = TransactionStepsKt.getCurrentStep(transaction);
                int firstPendingOrder = TransactionStepsKt.getFirstPendingStepOrder(transaction);
                int stepsDone = TransactionStepsKt.countHiddenSteps(transaction);
                int stepsLeft = TransactionStepsKt.countStepsAfterCurrent(transaction);

                TransactionProgressView.Status progressStatus = TransactionProgressView.Status.PROGRESS;
                if (currentStep == null) {
                    // When there is no current step, the text reads done/total. Integer.MIN_VALUE
                    // from getFirstPendingStepOrder means no step is pending, so 4 steps show
                    // "4/4". Otherwise stepsDone is used, so 2 hidden steps out of 4 show "2/4".
                    amount = (firstPendingOrder == Integer.MIN_VALUE ? steps.size() : stepsDone) + "/" + steps.size();
                    progressStatus = TransactionProgressView.Status.DISABLE;
                } else if (currentStep.getOrderNumber() > firstPendingOrder) {
                    amount = StringHelper.format(StringRes.stepsLeft, stepsLeft);
                } else if (currentStep.getOrderNumber() == firstPendingOrder && !currentStep.isFinished()) {
                    holder.highlightView.setVisibility(View.GONE);
                    if (holder.noteText != null) {
                        holder.noteText.setVisibility(status == 10 ?
                                View.VISIBLE : View.GONE);
                        holder.noteText.setTag(feed);
                        if (transaction.getType() == 30
                                && !TransactionExtensionsKt.hasUploadAction(currentStep)) {
                            holder.noteText.setText(context2.getString(StringRes.todoNotVisible));
                        } else {
                            holder.noteText.setText(context2.getString(StringRes.todoHint));
                        }
                    }
                    amount = null;
                } else {
                    amount = StringHelper.get(StringRes.waitingForOthers);
                }

                holder.transactionProgress.setMaxNum(steps.size());
                // This mirrors the text above. With no pending step the ring is filled to
                // steps.size(), and otherwise it is filled to stepsDone.
                holder.transactionProgress.setProgressNum(firstPendingOrder == Integer.MIN_VALUE ? (float) steps.size() : stepsDone);
                holder.transactionProgress.setStartAngle(-90.0F);
                holder.transactionProgress.setStatus(progressStatus);
            }
        }
        if (title != null && holder.transactionTitle != null) {
            holder.transactionTitle.setText(title);
        }
        if (amount != null && holder.transactionAmount != null) {
            holder.transactionAmount.setVisibility(View.VISIBLE);
            holder.transactionAmount.setText(amount);
        }
    }

    private void bindFeedPin(ViewHolder holder, DecoratedFeed feed) {
        if (holder != null && feed != null) {
            BinderEntity pinned = feed.getFeed().getPinnedEntity();
            if (pinned == null) {
                if (holder.pinContainer != null) {
                    holder.pinContainer.setVisibility(View.GONE);
                }
            } else {
                if (holder.pinContainer != null) {
                    holder.pinContainer.setVisibility(View.VISIBLE);
                }
                if (holder.pinText != null) {
                    holder.pinText.setText(BinderUtil.getPinDescription(feed.getFeed()));
                }
                String pinTitle = feed.getFeed().getPinnedEntity().getDisplayName();
                if (holder.pinTitle != null) {
                    // An empty display name falls back to a default pin title built from the feed.
                    String title = TextUtils.isEmpty(pinTitle) ? getDefaultPinTitle(feed) : pinTitle;
                    holder.pinTitle.setText(title);
                }
                if (holder.pinCount != null) {
                    // The plural is chosen by member count and lowercased to fit the pin line. It
                    // is hidden in read-only mode.
                    holder.pinCount.setText(StringHelper.getPlural(PluralRes.memberCount, pinned.getMemberCount(),
                            Integer.valueOf(pinned.getMemberCount())).toLowerCase());
                    holder.pinCount.setVisibility(textFormatter.isReadOnly() ? View.GONE : View.VISIBLE);
                }
                if (holder.pinBadge != null) {
                    holder.pinBadge.setText(StringHelper.format(StringRes.badgeFormat,
                            context2.getString(StringRes.badgeLabel).toUpperCase()));
                }
                if (holder.pinBadge != null) {
                    // Read-only views never show the badge. Otherwise the flag decides whether any
                    // external member counts, or only the pinned entity's own external mark.
                    if (textFormatter.isReadOnly()) {
                        holder.pinBadge.setVisibility(View.GONE);
                    } else if (FlagManager.getInstance().isEnabled(ChatFeature.externalPinBadge)) {
                        holder.pinBadge.setVisibility(BinderUtil.hasExternalMembers(pinned) ? View.VISIBLE : View.GONE);
                    } else {
                        holder.pinBadge.setVisibility(pinned.isExternal() ? View.VISIBLE : View.GONE);
                    }
                }
            }
            return;
        }
        // This is reached only when holder or feed is null. Nothing is bound in that case.
        Log.e("ChatListViewAdapter", "setFeedPin(), holder = " + holder + ", feed = " + feed);
    }

    /**
     * This sets title and description when a transaction exists. An empty description hides its
     * view instead of showing a blank line.
     */
    private void bindTransactionHeader(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderTransaction transaction = feed.getFeed().getTransaction();
        if (holder.noteText != null) {
            holder.noteText.setVisibility(View.GONE);
        }
        if (holder.transactionStatus != null) {
            holder.transactionStatus.setVisibility(View.GONE);
        }
        if (holder.transactionDate != null) {
            holder.transactionDate.setVisibility(View.GONE);
        }
        if (holder.highlightView != null) {
            holder.highlightView.setVisibility(View.GONE);
        }
        if (holder.touchArea != null) {
            holder.touchArea.setVisibility(View.GONE);
        }
        if (transaction != null) {
            if (holder.titleText != null) {
                holder.titleText.setText(transaction.getTitle());
            }
            String description = transaction.getDescription();
            if (TextUtils.isEmpty(description)) {
                if (holder.descriptionText != null) {
                    holder.descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (holder.descriptionText != null) {
                    holder.descriptionText.setVisibility(View.VISIBLE);
                    holder.descriptionText.setText(description);
                }
            }
        }
    }
}
