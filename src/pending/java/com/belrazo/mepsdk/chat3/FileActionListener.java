package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.pdf.form.DecoratedFeed;

import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import app.resources.StringRes;
import app.resources.ColorIds;
import app.ApplicationDelegate;
import app.ui.BaseListAdapter;
import feed.text.HandlerRegistry;
import themes.ThemeColors;

/**
 * List adapter that binds DecoratedFeed chat items, covering transaction progress, status text,
 * tag text, share badge and tint colours. Colour fields use 0 to mean "not set, use the theme".
 */
public class FileActionListener extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    private Context context2;

    private ColorFilter tintFilter;

    private BitmapDrawable bitmapDrawableThree;
    private BitmapDrawable avatarDrawable;

    private int highlightColor = 0;
    private int fileTextColor = 0;
    private int ownSubTextColor = 0;
    private int defaultTextColor = 0;
    private int highlightIndex = 0;
    private int mentionCount = 0;
    private int badgeColor2 = 0;

    private BoardUser binder;

    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();

    protected ItemFormatter textFormatter;
    private boolean hasHeader = false;
    private List<Boolean> expandedStates;

    /**
     * Item kinds passed to createTypeIconSpan to pick the inline type icon.
     */
    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    private void bindTransaction(ViewHolder viewHolder, DecoratedFeed item) {
        String title = null;
        String amount = null;
        BinderTransaction transaction = item.getFeed().getTransaction();
        int status = transaction.getStatus();
        // Status 30 and above is treated as final and shows an icon instead of the progress pie.
        // Only 30, 40 and 50 set text. Any other final status leaves title and amount null and
        // keeps the default icon.
        if (status >= 30) {
            BinderTransaction.DisplayStatus displayStatus = transaction.getDisplayStatus();
            if (displayStatus != null) {
                viewHolder.transactionStatus.setVisibility(View.VISIBLE);
                viewHolder.transactionStatus.setStatus(displayStatus);
            }
            viewHolder.transactionProgress.setVisibility(View.GONE);
            viewHolder.signerIcon.setVisibility(View.VISIBLE);
            int drawableId = ResourceIdsMain.ic_chat_art_active_3;
            if (status == 30) {
                title = ApplicationDelegate.getStringById(StringRes.txn_all_done);
                amount = ApplicationDelegate.getStringById(StringRes.txn_all_done_detail);
                drawableId = ResourceIdsMain.ic_chat_art_active_48;
            } else if (status == 40) {
                title = ApplicationDelegate.getStringById(StringRes.txn_closed);
                amount = ApplicationDelegate.getStringById(StringRes.txn_closed_detail);
                viewHolder.transactionStatus.showCancelled();
            } else if (status == 50) {
                title = ApplicationDelegate.getStringById(StringRes.txn_closed);
                amount = ApplicationDelegate.getStringById(StringRes.txn_closed_detail);
                viewHolder.transactionStatus.showTrashed();
            }
            viewHolder.signerIcon.setImageResource(drawableId);
        } else {
            viewHolder.transactionStatus.setVisibility(View.GONE);
            viewHolder.transactionProgress.setVisibility(View.VISIBLE);
            viewHolder.signerIcon.setVisibility(View.GONE);
            List<BinderTransaction.Step> steps = transaction.getSteps();
            // first holds the order number of the earliest unfinished step in list order. A step
            // counts as finished when it has a last action log. Integer.MIN_VALUE means no step is
            // unfinished, which selects the DONE pie and the "all done" text below. With an empty
            // step list it also stays MIN_VALUE, so the view shows 0 of 0 as done.
            int first = Integer.MIN_VALUE;
            int size = steps.size();
            int index = 0;
            int progressSize = 0;
            // myProgressOrderNumber and period record only the first step assigned to the current
            // user. period is the 1-based list index, which is why the step is later read with
            // steps.get(period - 1).
            int myProgressOrderNumber = Integer.MIN_VALUE;
            int period = 0;
            int beforeSteps = 0;
            TransactionProgressView.Status pieStatus = TransactionProgressView.Status.PROGRESS;
            for (BinderTransaction.Step step : steps) {
                index++;
                List<BinderTransaction.ActionLog> actionLogs = step.getActionLogs();
                BinderTransaction.ActionLog actionLog = (actionLogs != null && !actionLogs.isEmpty()) ?
                        actionLogs.get(actionLogs.size() - 1) : null;
                if (actionLog != null) {
                    progressSize++;
                } else if (first == Integer.MIN_VALUE || first == step.getOrderNumber()) {
                    first = step.getOrderNumber();
                }
                BoardUser assignee = step.getAssignee();
                if (assignee != null && assignee.isMyself()) {
                    if (myProgressOrderNumber == Integer.MIN_VALUE) {
                        myProgressOrderNumber = step.getOrderNumber();
                        period = index;
                    }
                }
            }
            if (first == Integer.MIN_VALUE) {
                pieStatus = TransactionProgressView.Status.DONE;
            } else if (myProgressOrderNumber == Integer.MIN_VALUE) {
                pieStatus = TransactionProgressView.Status.DISABLE;
            }

            // count the unfinished steps ordered before the current user's step
            for (BinderTransaction.Step step : steps) {
                List<BinderTransaction.ActionLog> actionLogs = step.getActionLogs();
                BinderTransaction.ActionLog actionLog = (actionLogs != null && !actionLogs.isEmpty()) ?
                        actionLogs.get(actionLogs.size() - 1) : null;
                if (actionLog != null) {
                    continue;
                }
                // Without a step assigned to the current user there is nothing to count against,
                // and beforeSteps stays 0.
                if (myProgressOrderNumber != Integer.MIN_VALUE) {
                    if (myProgressOrderNumber > step.getOrderNumber()) {
                        beforeSteps++;
                    }
                }
            }
            if (first == Integer.MIN_VALUE) {//round complete
                title = ApplicationDelegate.getStringById(StringRes.txn_all_done);
                amount = ApplicationDelegate.getStringById(StringRes.txn_all_done_detail);
            } else {
                if (myProgressOrderNumber == Integer.MIN_VALUE) {
                    title = ApplicationDelegate.getStringById(StringRes.txn_not_assigned_title);
                    amount = ApplicationDelegate.getStringWithArgs(StringRes.txn_steps_remaining, (size - progressSize));
                } else if (myProgressOrderNumber == first) {
                    if (steps.get(period - 1).getStatus() == 20) {
                        title = ApplicationDelegate.getStringById(StringRes.txn_pending_title);
                        amount = ApplicationDelegate.getStringWithArgs(StringRes.txn_steps_remaining,
                                (size - progressSize));
                    } else if (steps.get(period - 1).getStatus() == 30) {
                        title = ApplicationDelegate.getStringById(StringRes.txn_my_step_closed_title);
                        amount = ApplicationDelegate.getStringById(StringRes.txn_closed);
                    } else {
                        title = ApplicationDelegate.getStringById(StringRes.txn_my_turn_title);
                        amount = ApplicationDelegate.getStringById(StringRes.txn_my_turn_detail);
                        if (viewHolder.noteText != null) {
                            // The note is shown only while the whole transaction has status 10. It
                            // carries the feed item as its tag so a click handler can find it.
                            viewHolder.noteText.setVisibility(status == 10 ?
                                    View.VISIBLE : View.GONE);
                            viewHolder.noteText.setTag(item);
                        }
                    }
                } else if (myProgressOrderNumber > first) {
                    title = ApplicationDelegate.getStringById(StringRes.txn_waiting_title);
                    amount = ApplicationDelegate.getStringWithArgs(StringRes.txn_steps_ahead, beforeSteps);
                } else if (myProgressOrderNumber < first) {
                    title = ApplicationDelegate.getStringById(StringRes.txn_pending_title);
                    amount = ApplicationDelegate.getStringWithArgs(StringRes.txn_steps_remaining,
                            (size - progressSize));
                }
            }
            viewHolder.transactionProgress.setMaxNum(steps.size());
            // When all steps are finished the pie is filled to the full step count. Otherwise it
            // shows the finished steps, e.g. 4 steps with 1 done gives 1 of 4.
            viewHolder.transactionProgress.setProgressNum(first == Integer.MIN_VALUE ? (float) steps.size() :
                    progressSize);
            viewHolder.transactionProgress.setStartAngle(-90f);
            viewHolder.transactionProgress.setStatus(pieStatus);
        }

        // Title and amount are written only when non-empty. A recycled row otherwise keeps its
        // previous text, and transactionAmount is never hidden here.
        if (!TextUtils.isEmpty(title)) {
            if (viewHolder.transactionTitle != null) {
                viewHolder.transactionTitle.setText(title);
            }
        }
        if (!TextUtils.isEmpty(amount)) {
            if (viewHolder.transactionAmount != null) {
                viewHolder.transactionAmount.setVisibility(View.VISIBLE);
                viewHolder.transactionAmount.setText(amount);
            }
        }
    }

    /**
     * A null feed or holder binds nothing. Rows without files are reset instead of bound, so no
     * stale attachments remain.
     */
    private void bindView(ViewHolder viewHolder, DecoratedFeed feed, Context context) {
        if (feed == null || viewHolder == null) {
            return;
        }

        if (viewHolder.timeText != null) {
            viewHolder.timeText.setText(feed.getFeed().getSubTitle());
        }

        resetColors(viewHolder, feed);

        bindAvatar(viewHolder, feed);


        List<FileItem> files = feed.getFeed().getFiles();
        if (files != null && !files.isEmpty()) {
            bindAttachments(feed, viewHolder);
        } else {
            resetViews(viewHolder);
        }

        // Tinting runs last so it overrides colours set while binding avatar and attachments.
        applyTintColors(feed, viewHolder);
    }

    private void resetColors(ViewHolder viewHolder, DecoratedFeed feed) {
        applyAvatarColors(viewHolder, feed, false);
    }

    private void bindTagText(ViewHolder viewHolder, DecoratedFeed feed) {
        // Newlines are stripped so the tag description stays on one line.
        String simpleDescription = ItemStatusText.getDescription(feed.getFeed()).replace("\n", "");
        String tag = "[TAGICON] " + simpleDescription;
        String description = ApplicationDelegate.getStringWithArgs(StringRes.file_tag_description, tag);

        int highlightColor;
        int textColor;
        if (feed.isSharedFeed()) {
            highlightColor = ownSubTextColor;
            textColor = fileTextColor;
        } else {
            highlightColor = mentionCount;
            textColor = highlightIndex;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(description);

        //Add the icon for the tag
        ssb.setSpan(createTypeIconSpan(feed, ItemKind.FILE),
                description.indexOf("[TAGICON]"),
                description.indexOf("[TAGICON]") + "[TAGICON]".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan srcSpan;
        // A colour of 0 means none was set, so the accent colour from the theme is used instead.
        // The same rule applies to the text colour below.
        if (highlightColor != 0) {
            srcSpan = new ForegroundColorSpan(highlightColor);
        } else {
            highlightColor = ThemeColors.resolveColor(context2, ColorIds.accentColor, 0);
            srcSpan = new ForegroundColorSpan(highlightColor);
        }
        // The highlight span runs from the start up to where the simple description begins. It
        // relies on the formatted string ending with that description. For example, "Tag:
        // [TAGICON] Foo" colours everything before "Foo".
        ssb.setSpan(srcSpan, 0, description.length() - simpleDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.dateText.setText(ssb);
        //Change the text color for simple description
        if (textColor != 0) {
            viewHolder.dateText.setTextColor(textColor);
        } else {
            int textColor2 = ThemeColors.resolveColor(context2, ColorIds.secondaryTextColor, 0);
            viewHolder.dateText.setTextColor(textColor2);
        }
    }


    private void applyTintColors(DecoratedFeed feed, ViewHolder viewHolder) {
        if (feed == null || viewHolder == null) {
            return;
        }
        int textColor;
        int tintColor;
        if (feed.isSharedFeed()) {
            textColor = highlightColor;
            tintColor = ownSubTextColor;
        } else {
            textColor = defaultTextColor;
            tintColor = mentionCount;
        }
        // A zero colour leaves the current text colour and filters untouched.
        if (viewHolder.timeText != null && textColor != 0) {
            viewHolder.timeText.setTextColor(textColor);
        }
        if (viewHolder.fileIcon != null && tintColor != 0) {
            // With a multiply of 0xFF000000 every RGB channel is zeroed and then replaced by
            // tintColor's RGB, while alpha is kept. The icon is therefore redrawn as a solid
            // silhouette in the tint colour.
            ColorFilter filter = new LightingColorFilter(0xFF000000, tintColor);
            viewHolder.fileIcon.setColorFilter(filter);
        }
        if (viewHolder.actionContainer != null && tintColor != 0) {
            ColorFilter filter = new LightingColorFilter(0xFF000000, tintColor);
            for (int i = 0, size = viewHolder.actionContainer.getChildCount(); i < size; ++i) {
                // Each child of actionContainer must be a ViewGroup, or this cast throws. Children
                // without a ViewIds.icon view are skipped.
                AppCompatImageView cb = ((ViewGroup) viewHolder.actionContainer.getChildAt(i)).
                        findViewById(ViewIds.icon);
                if (cb != null) {
                    cb.setColorFilter(filter);
                }
            }
        }
    }

    private void bindExtras(ViewHolder viewHolder, DecoratedFeed feed, Context context) {
        bindAttachment(viewHolder, feed);
        bindTitleAndAttachments(viewHolder, feed);
    }

    private void bindStatusText(ViewHolder viewHolder, DecoratedFeed feed) {
        BinderTransaction transaction = feed.getFeed().getTransaction();
        BinderFeed feed2 = feed.getFeed();
        if (viewHolder.expiryText != null) {
            // The enabled flags are reset to true on every bind because rows are recycled. Only
            // feed type 1221 turns them off again.
            if (transaction != null) {
                viewHolder.expiryText.setText(transaction.getTitle());
            }
            viewHolder.expiryText.setEnabled(true);
        }
        if (viewHolder.arrowIcon != null) {
            viewHolder.arrowIcon.setEnabled(true);
        }
        if (viewHolder.hintText != null) {
            viewHolder.hintText.setText(CountFormatter.formatTimestamp(feed2.getTimestamp()));
        }
        String countdownMsg;
        switch (feed2.getType()) {
            case 1221: {
                if (viewHolder.expiryText != null) {
                    viewHolder.expiryText.setText(feed2.getActivityTransactionTitle());
                    viewHolder.expiryText.setEnabled(false);
                }
                if (viewHolder.arrowIcon != null) {
                    viewHolder.arrowIcon.setEnabled(false);
                }
                String actorName;
                if (feed2.isActorConfirmed()) {
                    actorName = context2.getString(StringRes.actor_you);
                } else {
                    actorName = ItemStatusText.getActorName(feed2);
                }
                int type = feed2.getActivityTransactionType();
                if (type == 10) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_workflow, actorName);
                } else if (type == 20) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_signature, actorName);
                } else if (type == 50) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_form, actorName);
                } else if (type == 75) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_agreement, actorName);
                } else if (type == 77) {
                    countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_update_public_form, actorName);
                } else {
                    // Transaction types without their own string are formatted by the handler
                    // registered for that type.
                    countdownMsg = HandlerRegistry.INSTANCE.handlerForType(type).buildMessage(context2, feed2).getText();
                }
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(countdownMsg);
                }
            }
            break;
            case 1222: {
                // A null transaction returns without touching countdownText, so a recycled row
                // keeps its old message. The same applies to the other cases that return early.
                if (transaction == null) {
                    return;
                }
                boolean activityTransactionIsPending = feed2.isTransactionPending();
                String actorName;
                if (feed2.isActorConfirmed()) {
                    actorName = ApplicationDelegate.getStringById(StringRes.actor_you);
                } else {
                    actorName = ItemStatusText.getActorName(feed2);
                }
                if (viewHolder.countdownText != null) {
                    int type = transaction.getType();
                    if (type == 10) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(
                                    context2.getString(StringRes.txn_pending_workflow, actorName));
                        } else if (feed2.getActivityTransactionSteps() != null && !feed2.getActivityTransactionSteps().isEmpty()) {
                            Contact user = feed2.getActivityTransactionSteps().get(0).getAssignee();
                            String workflow;
                            if (user.isMyself()) {
                                workflow = ApplicationDelegate.getStringById(StringRes.assignee_you);
                            } else {
                                workflow = ActorNames.getDisplayName(user);
                            }
                            viewHolder.countdownText.setText(context2.getString(StringRes.txn_assigned_workflow, workflow));
                        } else if (feed2.getTransactionStatus() == 30) {
                            countdownMsg = context2.getString(StringRes.txn_workflow_active);
                            viewHolder.countdownText.setText(countdownMsg);
                        } else if (feed2.getTransactionStatus() == 40) {
                            countdownMsg = context2.getString(StringRes.txn_workflow_finished);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else if (type == 20) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(
                                    context2.getString(StringRes.txn_pending_signature, actorName));
                        } else if (feed2.getActivityTransactionSteps() != null && !feed2.getActivityTransactionSteps().isEmpty()) {
                            Contact user = feed2.getActivityTransactionSteps().get(0).getAssignee();
                            String mbrName;
                            if (user.isMyself()) {
                                mbrName = ApplicationDelegate.getStringById(StringRes.assignee_you);
                            } else {
                                mbrName = ActorNames.getDisplayName(user);
                            }
                            viewHolder.countdownText.setText(context2.getString(StringRes.txn_assigned_signature, mbrName));
                        } else {
                            countdownMsg = context2.getString(StringRes.txn_signature_waiting);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else if (type == 50) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(
                                    context2.getString(StringRes.txn_pending_form, actorName));
                        } else {
                            countdownMsg = context2.getString(StringRes.txn_form_waiting);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else if (type == 75) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(context2.getString(StringRes.txn_pending_agreement, actorName));
                        } else if (feed2.getActivityTransactionSteps() != null && !feed2.getActivityTransactionSteps().isEmpty()) {
                            Contact user = feed2.getActivityTransactionSteps().get(0).getAssignee();
                            String mbrName;
                            if (user.isMyself()) {
                                mbrName = ApplicationDelegate.getStringById(StringRes.assignee_you);
                            } else {
                                mbrName = ActorNames.getDisplayName(user);
                            }
                            viewHolder.countdownText.setText(context2.getString(StringRes.txn_assigned_agreement, mbrName));
                        } else if (feed2.getTransactionStatus() == 30) {
                            countdownMsg = context2.getString(StringRes.txn_agreement_active);
                            viewHolder.countdownText.setText(countdownMsg);
                        } else if (feed2.getTransactionStatus() == 40) {
                            countdownMsg = context2.getString(StringRes.txn_agreement_finished);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else if (type == 77) {
                        if (activityTransactionIsPending) {
                            viewHolder.countdownText.setText(
                                    context2.getString(StringRes.txn_pending_public_form, actorName));
                        } else if (feed2.getActivityTransactionSteps() != null && !feed2.getActivityTransactionSteps().isEmpty()) {
                            viewHolder.countdownText.setText(context2.getString(StringRes.txn_public_form_assigned));
                        } else {
                            countdownMsg = context2.getString(StringRes.txn_public_form_waiting);
                            viewHolder.countdownText.setText(countdownMsg);
                        }
                    } else {
                        String message = HandlerRegistry.INSTANCE.handlerForType(type).buildMessage(context2, feed2).getText();
                        viewHolder.countdownText.setText(message);
                    }
                }

            }
            break;
            case 1223: {
                String actorName;
                if (feed2.isActorConfirmed()) {
                    actorName = ApplicationDelegate.getStringById(StringRes.actor_you);
                } else {
                    actorName = ItemStatusText.getActorName(feed2);
                }
                String countdownText = ItemStatusText.getShareTarget(feed2);
                countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.file_shared_by, actorName, countdownText);
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(countdownMsg);
                }
            }
            break;
            case 1229: {
                if (transaction == null) {
                    return;
                }
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(
                            context2.getString(StringRes.txn_viewed_by, feed.getFeed().isActorConfirmed() ?
                                    context2.getString(StringRes.actor_you) :
                                    ItemStatusText.getActorName(feed2)));
                }
            }
            break;
            case 1227: {
                if (transaction == null) {
                    return;
                }
                int type = transaction.getType();
                long expirationTime = feed2.getTransactionExpirationDate();
                boolean expired = CountFormatter.isExpired(expirationTime);
                String timeString = "";
                // The due time is formatted only while not expired. Expired items use a fixed
                // string with no time argument.
                if (!expired) {
                    timeString = DateFormatter.formatTime(expirationTime, false);
                }
                if (type == 10) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.workflow_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.workflow_due, timeString);
                } else if (type == 20) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.signature_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.signature_due, timeString);
                } else if (type == 50) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.form_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.form_due, timeString);
                } else if (type == 75) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.agreement_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.agreement_due, timeString);
                } else if (type == 77) {
                    countdownMsg = expired ?
                            ApplicationDelegate.getStringById(StringRes.public_form_expired) :
                            ApplicationDelegate.getStringWithArgs(StringRes.public_form_due, timeString);
                } else {
                    countdownMsg = HandlerRegistry.INSTANCE.handlerForType(type).buildMessage(context2, feed2).getText();

                }
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(countdownMsg);
                }

            }
            break;
            case 1232: {
                if (transaction == null) {
                    return;
                }
                int type = transaction.getType();
                List<BinderTransaction.Step> steps = feed2.getActivityTransaction().getSteps();
                BoardUser currentUser = null;
                String timeString = "";
                boolean isMe = false;
                if (steps != null && !steps.isEmpty()) {
                    currentUser = steps.get(0).getAssignee();
                }
                if (currentUser != null) {
                    // timeString carries the first step's assignee name, used for the public-form
                    // text when that assignee is someone else.
                    timeString = ActorNames.getName(currentUser);
                    isMe = currentUser.isMyself();
                }
                // These four types share the generic "started" text. Only type 77 distinguishes
                // the current user's turn.
                if (type == 10
                        || type == 20
                        || type == 75
                        || type == 50) {
                    String timeText = ItemStatusText.getStartedText(
                            feed2, ItemStatusText.DEFAULT_FORMAT);
                    countdownMsg = timeText;
                } else if (type == 77) {
                    if (isMe) {
                        countdownMsg = ApplicationDelegate.getStringById(StringRes.txn_public_form_your_turn);
                    } else {
                        countdownMsg = ApplicationDelegate.getStringWithArgs(StringRes.txn_public_form_assignee_turn, timeString);
                    }
                } else {
                    countdownMsg = HandlerRegistry.INSTANCE.handlerForType(type).buildMessage(context2, feed2).getText();

                }
                if (viewHolder.countdownText != null) {
                    viewHolder.countdownText.setText(countdownMsg);
                }

            }
            break;
            case 1225: {
                if (transaction == null) {
                    return;
                }
                if (transaction.getType() == 0) {
                    String state = ItemStatusText.getActionState(feed2);
                    if (viewHolder.countdownText != null) {
                        viewHolder.countdownText.setText(String.format("%1$s %2$s",
                                feed.getFeed().isActorConfirmed() ?
                                        context2.getString(StringRes.actor_you) :
                                        ItemStatusText.getActorName(feed2), state));
                    }
                } else {
                    String countDownText = ItemStatusText.getActionText(
                            feed2, ItemStatusText.DEFAULT_FORMAT);
                    if (viewHolder.countdownText != null) {
                        viewHolder.countdownText.setText(countDownText);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    private boolean isLastOfGroup(int position) {
        boolean last = true;
        // The last position always ends a group. Otherwise the next item starts a new group when
        // its type is 20, 21, 3, 30 or 31, when its assignee status differs, or when it is
        // expanded.
        if (position < getCount() - 1) {
            int nextIndex = position + 1;
            BinderFeed nextGroup = getItem(nextIndex).getFeed();
            BinderFeed lastGroup = getItem(position).getFeed();

            int nextType = getItem(nextIndex).getType();
            boolean isLastGroup = nextType == 20
                    || nextType == 21
                    || nextType == 3
                    || nextType == 30
                    || nextType == 31
                    || !TextUtils.equals(nextGroup.getAssignee2().getStatus(),
                    lastGroup.getAssignee2().getStatus());

            // expandedStates is indexed by adapter position and must hold at least getCount()
            // entries.
            isLastGroup = isLastGroup || expandedStates.get(nextIndex);

            if (!isLastGroup) {
                last = false;
            }
        }
        return last;
    }

    private void bindShareIcon(ViewHolder viewHolder, DecoratedFeed feed) {
        if (viewHolder.pinIcon == null) {
            return;
        }

        BinderEntity chat = feed.getFeed().getSelfMember();
        if (chat == null) {
            return;
        }

        List<BoardUser> members = chat.getFilteredMembers(true);

        // Deleted users are dropped before counting, so a chat with one live member and any number
        // of deleted ones is not a group.
        for(Iterator<BoardUser> it = members.iterator();it.hasNext();) {
            BoardUser user = it.next();
            if(user.isDeleted()){
                it.remove();
            }
        }

        boolean isGroup = members.size() > 1;
        // The share badge is hidden when actions are not allowed or the chat is one-to-one. For a
        // non-shared feed in a group, the badge's visibility is left unchanged.
        if (!isActionAllowed() || !isGroup) {
            if (viewHolder.pinIcon != null) {
                viewHolder.pinIcon.setVisibility(View.GONE);
            }
            return;
        }
        boolean share = feed.isSharedFeed();
        if (share) {
            if (viewHolder.pinIcon != null) {
                viewHolder.pinIcon.setVisibility(View.VISIBLE);
                viewHolder.pinIcon.setImageResource(ResourceIdsMain.ic_share_badge);
                long lastAccessedTime = binder != null ? binder.getLastAccessedTime()
                        : 0L;
                // Feeds created before the last access get tintFilter, and newer ones get the
                // accent colour. A null binder yields 0, so every shared feed counts as new.
                if (lastAccessedTime > feed.getFeed().getCreatedTime()) {
                    viewHolder.pinIcon.setColorFilter(tintFilter);
                } else {
                    int color = ThemeColors.resolveColor(context2, ColorIds.accentColor, 0);
                    ColorFilter filter = new LightingColorFilter(0xFF000000, color);
                    viewHolder.pinIcon.setColorFilter(filter);
                }
            }
        }
    }

    private BitmapDrawable createIconDrawable(int resId) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context2.getResources(),
                BitmapFactory.decodeResource(context2.getResources(),
                        resId));
        int w = bitmapDrawable.getIntrinsicWidth();
        int h = bitmapDrawable.getIntrinsicHeight();
        int pixMarginRight = UiUtils.dpToPx(context2, 3f);
        // The drawable is widened by 3dp. With right gravity the bitmap sits at the right edge and
        // the gap falls on its left. A non-positive size becomes 0 so an empty drawable gains no
        // margin.
        w = w <= 0 ? 0 : w + pixMarginRight;
        h = h <= 0 ? 0 : h;
        bitmapDrawable.setBounds(0, 0, w, h);
        bitmapDrawable.setGravity(Gravity.RIGHT);
        return bitmapDrawable;
    }

}
