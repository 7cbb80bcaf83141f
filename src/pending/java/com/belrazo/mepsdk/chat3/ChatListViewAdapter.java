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
import app.resources.ResourceIdsMain;
import resources.StringRes;
import binder.steps.TransactionStepsKt;
import strings.StringHelper;
import theme.ThemeColors;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import app.ApplicationDelegate;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.ItemStatusText;
import ezvcard.VCard;
import links.LinkStyler;
import app.resources.ViewIds;
import signing.SignatureHelper;
import uikit.ClickSpan;
import app.contact.vcard.VCardParseTask;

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
    /**
     * Parse tasks still running, keyed by content URL; each task removes its entry when its result
     * is bound.
     */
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
    private BoardUser binder;
    private BitmapDrawable bitmapDrawableNine;
    private BitmapDrawable bitmapDrawableTen;
    private BitmapDrawable bindPreviewView;
    private BitmapDrawable ownQuoteDrawable;
    private BitmapDrawable bindImagePreview;
    private List<Boolean> itemFlags;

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

    /**
     * Selects which cached icon createTypeIconSpan returns, and for QUOTE it also selects bottom
     * alignment.
     */
    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * True only for a type-30 feed whose meet has a live board item, exactly two members and no
     * scheduled start time (0).
     */
    private static boolean isDirectChat(DecoratedFeed item) {
        if (item.getType() != 30) {
            return false;
        }
        BinderFeed feed = item.getFeed();
        if (feed == null || feed.getMeet() == null) {
            return false;
        }
        UserBinder meet = feed.getMeet();
        BoardUser binder = meet.getBoardItem();
        if (binder == null || binder.isDeleted()) {
            return false;
        }
        if (meet.getInnerBoard().getMembers().size() == 2 && 0 == meet.getScheduledStartTime()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds a transaction row. When the card text is non-empty, it is rendered as a link view in
     * signersLayout instead of the body text. Otherwise the title goes into the body.
     */
    private void bindTransactionInfo(ViewHolder holder, DecoratedFeed item, final Context context) {
        bindTransactionHeader(holder, item, context);

        BinderFeed feed = item.getFeed();
        BinderTransaction trx = feed.getTransaction();
        if (trx != null) {
            String subTitle = trx.getCard();
            if (!TextUtils.isEmpty(subTitle)) {
                bindTransactionProgress(holder, item);
                holder.bodyText.setVisibility(View.GONE);
                int color = accentColor;
                LinkStyler.setLinkColor(color);
                View view = LinkStyler.createTextView(context, subTitle, true, null);
                // Clear previous children first, because the holder may have held another
                // transaction's view.
                holder.signersLayout.removeAllViews();
                holder.signersLayout.addView(view);
                holder.signersLayout.setVisibility(View.VISIBLE);
            } else {
                bindTransaction(holder, item);
                if (holder.bodyText != null) {
                    holder.bodyText.setVisibility(View.VISIBLE);
                    holder.bodyText.setText(trx.getTitle());
                }
                holder.signersLayout.setVisibility(View.GONE);
            }

            int status = trx.getStatus();
            long dueDate = trx.getExpirationDate();
            if(holder.transactionDate != null) {
                // The due date is shown only when one is set and the status is below 30. Its text
                // is still set when it is hidden.
                holder.transactionDate.setVisibility(dueDate > 0 && status < 30 ? View.VISIBLE : View.GONE);
            }
            if (dueDate > 0) {
                if(holder.transactionDate != null) {
                    String explainText = ApplicationDelegate
                            .getStringWithArgs(StringRes.due_date_label, CountFormatter.formatCountdown(dueDate, false));
                    holder.transactionDate.setText(explainText);
                }
            }
        }
    }

    /**
     * Builds the inline icon that replaces "[ICONTAG]" in a message. Icons are cached per kind and
     * per shared or own feed, so every span built from one cached drawable shares its color
     * filter. Retinting it for one row also recolors earlier rows that use the same drawable.
     */
    private ImageSpan createTypeIconSpan(DecoratedFeed item, ItemKind kind) {
        // A result of 0 means no tint, and the cached drawable keeps whatever filter it was last
        // given.
        int tintColor = 0;
        switch (item.getType()) {
            case 2:
            case 24:
            case 25:
                // Types 2, 24 and 25 use separate colors for quote icons; types 3, 20, 21 and 23
                // always use one color regardless of who shared the feed.
                if (kind == ItemKind.QUOTE) {
                    tintColor = item.isSharedFeed() ? ownSubTextColor : mentionCount;
                } else {
                    tintColor = item.isSharedFeed() ? fileTextColor : highlightIndex;
                }
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                tintColor = dividerColor2;
                break;
            default:
                tintColor = item.isSharedFeed() ? fileTextColor : highlightIndex;
                break;
        }

        BitmapDrawable drawable = null;
        // 1 is DynamicDrawableSpan.ALIGN_BASELINE; only QUOTE switches to bottom alignment.
        int align = 1;
        switch (kind) {
            case TODO:
                if (item.isSharedFeed()) {
                    if (avatarDrawable == null) {
                        avatarDrawable = createIconDrawable(ResourceIdsMain.ic_todo);
                    }
                    if (tintColor != 0) {
                        // Multiplying by black zeroes the icon's RGB and then adds tintColor, so
                        // every visible pixel becomes tintColor while its alpha is kept.
                        avatarDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = avatarDrawable;
                } else {
                    if (audioDrawable == null) {
                        audioDrawable = createIconDrawable(ResourceIdsMain.ic_todo);
                    }
                    if (tintColor != 0) {
                        audioDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = audioDrawable;
                }
                break;
            case MEET:
                if (item.isSharedFeed()) {
                    if (bindPreviewView == null) {
                        bindPreviewView = createIconDrawable(ResourceIdsMain.ic_meet);
                    }
                    if (tintColor != 0) {
                        bindPreviewView.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bindPreviewView;
                } else {
                    if (meetIcon == null) {
                        meetIcon = createIconDrawable(ResourceIdsMain.ic_meet);
                    }
                    if (tintColor != 0) {
                        meetIcon.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = meetIcon;
                }
                break;
            case FILE:
                BinderFeed feed = item.getFeed();
                SignatureFile sigfile = feed.getFeedSignatureFile();
                // A completed signature file signed by someone else gets a fresh drawable on each
                // call with the shared tintFilter, so it never disturbs the cached own or shared
                // file icons.
                if (feed.getType() == 1200 && sigfile != null
                        && sigfile.getStatus2() == 30 && !feed.isFeedSelfSign()) {
                    drawable = createIconDrawable(ResourceIdsMain.ic_file);
                    drawable.setColorFilter(tintFilter);
                } else if (item.isSharedFeed()) {
                    if (bindImagePreview == null) {
                        bindImagePreview = createIconDrawable(ResourceIdsMain.ic_file);
                    }
                    if (tintColor != 0) {
                        bindImagePreview.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bindImagePreview;
                } else {
                    if (bitmapDrawableThree == null) {
                        bitmapDrawableThree = createIconDrawable(ResourceIdsMain.ic_file);
                    }
                    if (tintColor != 0) {
                        bitmapDrawableThree.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bitmapDrawableThree;
                }
                break;
            case QUOTE:
                if (item.isSharedFeed()) {
                    if (ownQuoteDrawable == null) {
                        ownQuoteDrawable = createIconDrawable(ResourceIdsMain.ic_quote);
                    }
                    if (tintColor != 0) {
                        ownQuoteDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = ownQuoteDrawable;
                } else {
                    if (bitmapDrawableOne == null) {
                        bitmapDrawableOne = createIconDrawable(ResourceIdsMain.ic_quote);
                    }
                    if (tintColor != 0) {
                        bitmapDrawableOne.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bitmapDrawableOne;
                }
                align = DynamicDrawableSpan.ALIGN_BOTTOM;
                break;
            case TRANSACTION:
                if (item.isSharedFeed()) {
                    if (bitmapDrawableTen == null) {
                        bitmapDrawableTen = createIconDrawable(ResourceIdsMain.ic_file);
                    }
                    if (tintColor != 0) {
                        bitmapDrawableTen.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bitmapDrawableTen;
                } else {
                    if (bitmapDrawableNine == null) {
                        bitmapDrawableNine = createIconDrawable(ResourceIdsMain.ic_file);
                    }
                    if (tintColor != 0) {
                        bitmapDrawableNine.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
                    }
                    drawable = bitmapDrawableNine;
                }
                break;
        }

        // Reached only if kind matches no case; callers pass the result straight to setSpan.
        if (drawable == null) {
            return null;
        }

        return new ImageSpan(drawable, align);
    }

    /**
     * Binds a signature-file row. Every optional view is reset first because holders are reused,
     * and a previous row may have left them visible.
     */
    private void bindFileSignature(ViewHolder holder, DecoratedFeed item) {
        SignatureFile sigFile = item.getFeed().getFeedOriginalSignatureFile();
        if (holder.noteText != null) {
            holder.noteText.setVisibility(View.GONE);
        }
        if (holder.mediaContainer != null) {
            holder.mediaContainer.setVisibility(View.GONE);
        }
        if (holder.transactionDate != null) {
            holder.transactionDate.setVisibility(View.GONE);
        }
        if (holder.highlightView != null) {
            holder.highlightView.setVisibility(View.GONE);
        }
        if (holder.touchArea != null) {
            holder.touchArea.setVisibility(View.VISIBLE);
        }

        if (holder.transactionAmount != null) {
            holder.transactionAmount.setVisibility(View.GONE);
        }
        // With no signature file, only the resets above are applied, and the row keeps its other
        // content.
        if (sigFile != null) {
            holder.thumbnail.setImageResource(ResourceIdsMain.ic_signature_file);

            holder.senderText.setText(context2.getString(StringRes.signature_file_sender));

            if (holder.dateText != null) {
                holder.dateText.setText(sigFile.getName());
            }
            String description = sigFile.getDescription();
            if (TextUtils.isEmpty(description)) {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.GONE);
                }
            } else {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(description);
                }
            }

            holder.separator.setVisibility(View.VISIBLE);
            holder.videoIcon.setVisibility(View.VISIBLE);
            holder.quoteText.setVisibility(View.VISIBLE);
            holder.quoteText.setText(sigFile.getDisplayName());
            holder.sizeText.setVisibility(View.GONE);

            // Status 30 is completed and 40 is declined; both replace the progress ring with a
            // fixed icon.
            if (sigFile.getStatus2() == 30) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signerIcon.setVisibility(View.VISIBLE);
                holder.signerIcon.setImageResource(ResourceIdsMain.ic_signed);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.transactionTitle != null) {
                    String strTitle = ApplicationDelegate.getStringById(StringRes.status_completed);
                    holder.transactionTitle.setText(strTitle);
                }
            } else if (sigFile.getStatus2() == 40) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signerIcon.setVisibility(View.VISIBLE);
                holder.signerIcon.setImageResource(ResourceIdsMain.ic_declined);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.transactionTitle != null) {
                    String strTitle = ApplicationDelegate.getStringById(StringRes.status_declined);
                    holder.transactionTitle.setText(strTitle);
                }
            } else if (SignatureHelper.isUnknownSignee(sigFile.getCurrentSignee())) {
                if (holder.noteText != null) {
                    holder.noteText.setVisibility(View.VISIBLE);
                    holder.noteText.setTag(item);
                    holder.noteText.setText(context2.getString(StringRes.current_signee_note));
                }
            } else {
                // indexPending ends as the first signee not yet submitted. indexNext ends as the
                // first signee for which isUnknownSignee holds and that is not submitted, or as
                // the last such signee if all of them are submitted. For [submitted, pending,
                // pending+match], that gives indexPending=1, indexNext=2 and submittedCount=1.
                List<Signature> signees = sigFile.fetchSignees();
                int indexPending = -1, indexNext = -1, submittedCount = 0;
                if (signees != null && !signees.isEmpty()) {
                    for (int i = 0; i < signees.size(); i++) {
                        final Signature signee = signees.get(i);
                        if (signee.isSubmitted()) {
                            ++submittedCount;
                        } else if (indexPending == -1) {
                            indexPending = i;
                        }
                        if (SignatureHelper.isUnknownSignee(signee) && (indexNext == -1 || signees.get(indexNext).isSubmitted())) {
                            indexNext = i;
                        }
                    } // for each signing request(i.e. signee)
                }
                if (holder.transactionTitle != null) {
                    String strTitle = ApplicationDelegate.getStringById(StringRes.status_in_progress);
                    holder.transactionTitle.setText(strTitle);
                }
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.signerIcon.setVisibility(View.GONE);
                holder.highlightView.setVisibility(View.VISIBLE);

                holder.transactionProgress.setMaxNum(signees.size());
                holder.transactionProgress.setProgressNum(submittedCount);
                // -90 degrees starts the progress ring at the top.
                holder.transactionProgress.setStartAngle(-90.0F);
                holder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);

                boolean sequential = sigFile.isSequential();
                final String doneText = ApplicationDelegate.getStringById(StringRes.status_ready);
                String amountText = null;
                // In parallel signing, "ready" is shown as soon as any matching signee exists;
                // otherwise the text shows submitted/total, e.g. "1/3".
                if (!sequential) {
                    amountText = (indexNext != -1) ? ApplicationDelegate.getStringById(StringRes.status_ready) :
                            submittedCount + "/" + signees.size();
                } else {
                    if (indexNext == -1) {
                        amountText = submittedCount + "/" + signees.size();
                    } else if (indexPending == -1) {
                        amountText = doneText;
                    } else if (indexNext > indexPending) {
                        amountText = ApplicationDelegate.getStringWithArgs(StringRes.status_waiting_count, indexNext - indexPending);
                    } else if (indexNext < indexPending) {
                        amountText = doneText;
                    } else {
                        final Signature signee = signees.get(indexNext);
                        amountText = signee.isSubmitted() ? doneText : null;
                    }
                }
                if (holder.transactionAmount != null) {
                    holder.transactionAmount.setVisibility(View.VISIBLE);
                    holder.transactionAmount.setText(amountText);
                }
            }
            long dueDate = sigFile.getDueDate();
            // The due date is shown only while the file is still open (status below 30); 30 is
            // completed and 40 is declined.
            if(holder.transactionDate != null) {
                holder.transactionDate.setVisibility(dueDate > 0 && sigFile.getStatus2() < 30
                        ? View.VISIBLE : View.GONE);
            }
            if (dueDate > 0) {
                if (holder.transactionDate != null) {
                    holder.transactionDate.setTextColor(ThemeColors.resolveColor(context2, ColorIds.due_date_color, 0));
                    final boolean completed = sigFile.getStatus2() >= 30;
                    holder.transactionDate.setText(DateFormatter.formatRelativeLabel(context2, dueDate, completed));
                }
            }
        }
    }

    /**
     * Binds a comment's text. Rich text wins over plain text, and edited comments get the edit
     * marker appended.
     */
    private void bindTitle(ViewHolder holder, DecoratedFeed item) {
        if (holder.bodyText == null) {
            return;
        }
        BinderFeed feed = item.getFeed();
        BoardItem flowItem = feed.getFlow();

        if (flowItem != null && flowItem.isFlowTodo()) {
            if (holder.nameAndTime != null) {
                int desiredWidth2 = holder.nameAndTime.getRealWidth() + UiUtils.dpToPx(context2, 20.0F);
                holder.bodyText.setMinWidth(desiredWidth2);
            }
        } else {
            holder.bodyText.setMinWidth(0);
        }

        Post flowComment = feed.getBoardComment();
        if (flowComment != null) {
            String _content;
            if (!TextUtils.isEmpty(flowComment.getRichText())) {
                _content = flowComment.getRichText();
            } else {
                _content = flowComment.getText();
            }
            if (flowComment.isModified()) {
                _content += "~!@#_EDIT_TAG_~!@#";
            }
            holder.bodyText.setText(_content);
        } else {
            // Set explicitly so that a reused holder does not show the previous item's text.
            holder.bodyText.setText("");
        }
        holder.bodyText.setTag(item);

        if (holder.uploadProgress != null) {
            // The upload progress stays visible until the feed comes from the server.
            holder.uploadProgress.setVisibility(feed.isServerFeed() ? View.GONE : View.VISIBLE);
        }

        if (flowComment != null) {
            bindFileEntry(holder, flowComment, item);
        }
    }

    /**
     * Shows a contact card. A vCard already held by the item is bound at once; otherwise the file
     * content is fetched and parsed off the main thread.
     */
    private void bindMessageImage(final ViewHolder holder, final DecoratedFeed item, Context context) {
        if(holder.amountText != null) {
            holder.amountText.setText("");
            holder.amountText.setVisibility(View.GONE);
        }
        if (holder.secondaryAvatar != null) {
            holder.secondaryAvatar.setVisibility(View.GONE);
        }
        if (holder.priceText != null) {
            holder.priceText.setTag(item);
        }

        if (item.getVcard() != null) {
            VCard card = item.getVcard();
            bindVcard(holder, item, card);
            if (holder.priceText != null) {
                holder.priceText.setTag(ViewIds.tag_vcard, item.getVcard());
            }
        } else {
            final FileItem fileItem = item.getFeed().getResource();
            fileItem.fetchContent(new EntityBase.PropertyListener() {

                @Override
                public void onIntProperty(String propertyName, int errorCode, String errorMessage) {
                    Log.e("ChatListViewAdapter", "download errorCode={},errorMessage={}", errorCode, errorMessage);
                }

                @Override
                public void onStringProperty(String propertyName, final String url) {
                    // parse the vcard file
                    boolean hugeFile = fileItem.getContentLength() > 64 * 1000L;
                    AsyncTask<String, Void, VCard> task = new VCardParseTask(hugeFile,
                            card -> onVcardParsed(item, holder, url, card));
                    // The thread pool lets several cards parse at once instead of queueing behind
                    // other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    // Tracked by URL until parsing finishes; a second request for the same URL
                    // replaces the earlier entry.
                    asyncTasks.put(url, task);
                }

                @Override
                public void onLongProperty(String propertyName, long current, long total) {
                }

                private void onVcardParsed(DecoratedFeed item, ViewHolder holder, String url, final VCard card) {
                    item.setHidden(true);
                    bindVcard(holder, item, card);
                    // remove the task
                    if (asyncTasks != null) {
                        asyncTasks.remove(url);
                    }
                }
            });
        }
    }

    private static Boolean isStatusFive(BinderEntity entity) {
        return entity.getStatus() == 5;
    }

    /**
     * Builds the activity line, which always ends in " - " plus the formatted timestamp.
     */
    private void bindMessageText(ViewHolder holder, DecoratedFeed item, Context context) {
        final BinderFeed feed = item.getFeed();
        final String timeText = " - " + CountFormatter.formatTimestamp(item.getFeed().getTimestamp());
        switch (feed.getType()) {
            case 603:
            case 805:
                String strTimestamp = timeText;
                final String itemName = ItemStatusText.getDisplayName(feed);
                String strTemplate = null;
                ItemKind itemKind = ItemKind.TODO;
                SpannableString finalText = null;
                String message = null;
                if (feed.getType() == 603) {
                    itemKind = ItemKind.TODO;
                    String title = feed.getActivityTodo().getName();
                    String html = "[ICONTAG] " + title;
                    strTemplate = ApplicationDelegate.getStringWithArgs(StringRes.item_sent_message, itemName, html);
                    message = String.format("%s%s", strTemplate, strTimestamp);
                } else {
                    itemKind = ItemKind.MEET;
                    String meetTopic = feed.getMeetTopic();
                    String html = "[ICONTAG] " + meetTopic;
                    strTemplate = ApplicationDelegate.getStringWithArgs(StringRes.meet_started_message, itemName, html);
                    message = String.format("%s%s", strTemplate, strTimestamp);
                }

                finalText = new SpannableString(message);
                // 9 is the length of "[ICONTAG]", so the image replaces exactly the tag. 33 is
                // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge is not covered.
                // The string template must keep its argument, or indexOf returns -1 and setSpan
                // throws.
                finalText.setSpan(createTypeIconSpan(item, itemKind), message.indexOf("[ICONTAG]"), message.indexOf("[ICONTAG]")
                        + 9, 33);
                if(holder.timeText != null) {
                    holder.timeText.setText(finalText);
                }
                break;

            case 1200:
                String signerName = SignatureHelper.getFeedDisplayName(feed);
                String signedMessage = ApplicationDelegate.getStringWithArgs(StringRes.file_signed_message, "[ICONTAG] " + signerName);
                ItemKind fileItemKind = ItemKind.FILE;
                signedMessage = String.format("%s%s", signedMessage, timeText);

                SpannableString ss2 = new SpannableString(signedMessage);
                ss2.setSpan(createTypeIconSpan(item, fileItemKind), signedMessage.indexOf("[ICONTAG]"),
                        signedMessage.indexOf("[ICONTAG]") + 9, 33);
                // Only the first occurrence of the signer's name is made clickable.
                // LinkMovementMethod below is what lets the ClickSpan receive taps.
                ss2.setSpan(new ClickSpan(accentColor, (v, span) ->
                                handleSpanClick(item, holder, v, span)), signedMessage.indexOf(signerName),
                        signedMessage.indexOf(signerName) + signerName.length(), 33);

                if (holder.timeText != null) {
                    holder.timeText.setText(ss2);
                    holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;

            case 1221:
                signerName = ItemStatusText.getDisplayName(feed);
                String title = feed.getTitle();
                // A null title becomes empty so that the tag is still followed by nothing rather
                // than "null".
                String html = "[ICONTAG] " + (title == null ? "" : title);
                signedMessage = ApplicationDelegate.getStringWithArgs(StringRes.item_sent_message,
                        signerName, html);
                fileItemKind = ItemKind.TRANSACTION;
                signedMessage = String.format("%s%s", signedMessage, timeText);

                ss2 = new SpannableString(signedMessage);
                ss2.setSpan(createTypeIconSpan(item, fileItemKind), signedMessage.indexOf("[ICONTAG]"),
                        signedMessage.indexOf("[ICONTAG]") + 9, 33);
                if (holder.timeText != null) {
                    holder.timeText.setText(ss2);
                    holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;

            default:
                SpannableStringBuilder span2 = textFormatter.buildSpannable(context, item);
                span2.append(timeText);
                int status = feed.getStatus();
                // Statuses 10, 20 and 30 guard timeText against null; other statuses assume it
                // exists.
                if(status == 10 || status == 20 || status == 30) {
                    if (holder.timeText != null) {
                        holder.timeText.setText(span2);
                        holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    holder.timeText.setText(span2);
                    holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
        }
    }

    private void bindMessageDetails(ViewHolder holder, DecoratedFeed item) {
        bindSignatureFile(holder, item);
        bindContentSummary(holder, item);
    }

    /**
     * Returns null for a null item; otherwise it delegates to the text formatter.
     */
    private String formatMessageText(DecoratedFeed item) {
        if (item == null) {
            return null;
        }
        BinderFeed feed = item.getFeed();
        return textFormatter.getDisplayName(feed);
    }

    /**
     * Switches the row to type 28 in place. notifyDataSetChanged is needed so that the list
     * rebinds it with the deleted layout.
     */
    private void markAsDeleted(DecoratedFeed decoratedFeed) {
        decoratedFeed.type = 28;
        notifyDataSetChanged();
    }
}
