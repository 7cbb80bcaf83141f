package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import app.ApplicationDelegate;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.util.Log;
import app.binder.controller.ChatController;
import ezvcard.VCard;
import app.pdf.form.DecoratedFeed;
import java.util.HashMap;
import java.util.List;
import links.LinkStyler;
import app.resources.ColorIds;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import signing.SignatureHelper;
import theme.ThemeColors;
import app.ui.BaseListAdapter;
import uikit.ClickSpan;
import app.contact.vcard.VCardParseTask;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    private ItemActionListener listener;
    private Context context2;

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
    private BoardUser binder;
    private boolean hasHeader = false;
    private BitmapDrawable bitmapDrawableOne;
    private BitmapDrawable bitmapDrawableThree;
    private int highlightIndex = 0;
    private BitmapDrawable bitmapDrawableNine;
    private BitmapDrawable bitmapDrawableTen;
    private BitmapDrawable bindPreviewView;
    private int dividerColor2 = 0;
    private int mentionCount = 0;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable meetIcon;
    private BitmapDrawable ownQuoteDrawable;
    private int ownSubTextColor = 0;
    private BitmapDrawable bindImagePreview;
    private int badgeColor2 = 0;
    private int fileTextColor = 0;
    private int badgeColor3 = 0;
    private ColorFilter tintFilter;
    private List<Boolean> itemFlags;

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

    /**
     * Parse tasks still running, keyed by content URL; each task removes its entry when its result
     * is bound.
     */
    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();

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

    protected ChatTextFormatter textFormatter;

    protected ChatController chatController;

    private int accentColor = 0;

}
