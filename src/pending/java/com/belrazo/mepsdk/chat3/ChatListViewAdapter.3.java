package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import app.ui.BaseListAdapter;
import app.ApplicationDelegate;
import app.pdf.form.DecoratedFeed;
import app.chat.settings.ChatConfig;
import app.binder.controller.ChatController;
import feed.text.HandlerRegistry;
import feed.text.TransactionType;
import app.resources.LayoutRes;
import res.StringRes;
import app.resources.ViewIds;
import app.settings.AppSettings;
import signature.SignatureHelper;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.JobUtil;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over decorated feeds that also handles row clicks and long clicks. The binding
 * helpers write into holder views, and any of those views may be missing from a layout.
 */
public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    protected ChatController chatController;

    private Context context2;

    private Bitmap avatarBitmap;

    private Bitmap bitmapTwo;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this adapter must be
     * created on such a thread, normally the main one.
     */
    private Handler uiHandler = new Handler();

    /**
     * 0 means no highlight color; applyHighlightColor skips it.
     */
    private int dividerColor2 = 0;

    private ChatConfig chatSession;

    /**
     * Fills the time, badge, expiry text and arrow for workflow-type feed codes. Each holder view
     * may be absent, so every write is guarded. Codes not listed change only the time.
     */
    private void setWorkflowInfo(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        BinderFeed feed = decoratedFeed.getFeed();
        if (holder.hintText != null) {
            // Update the updated time
            holder.hintText.setText(CountFormatter.formatTime(feed.getTimestamp()));
        }
        // Starting empty means any path that finds no data writes "" to the label rather than
        // leaving earlier text in place.
        String badgeText = "";
        switch (decoratedFeed.getFeedCode()) {
            case 604:
                BaseTask todo =  feed.getTodo();
                if (todo != null) {
                    BoardUser actor = feed.getFirstEffectedUser();
                    if (actor != null) {
                        if (actor.isMyself()) {
                            badgeText = ApplicationDelegate.getString(StringRes.todo_for_you);
                        }else{
                            badgeText = ApplicationDelegate.formatString(StringRes.todo_for_user, ActorNames.getShortName(actor));
                        }
                    }
                    if (holder.expiryText != null) {
                        holder.expiryText.setText(todo.getName());
                        holder.expiryText.setEnabled(true);
                    }
                    if (holder.arrowIcon != null) {
                        holder.arrowIcon.setEnabled(true);
                    }
                }
                if (holder.countdownText != null) {
                    holder.countdownText.setText(badgeText);
                }
                break;
            case 1331:
                String actorName = "";
                BoardUser actor = feed.getActor();
                if (actor.isMyself()) {
                    actorName = context.getString(StringRes.you);
                } else {
                    actorName = ActorNames.getFullName(actor);
                }
                String expiryTimeText = "";
                boolean expiryEnabled = false;
                // This stays false on every path except a multi-step delete. Applying it below
                // makes the expiry text visible again on a reused row that was hidden before.
                boolean bExpiryTextGone = false;

                WorkflowStep step = feed.getWorkflowStep();
                if (TextUtils.equals(feed.getWorkflowUpdateAction(), "DELETE_STEP")) {
                    int stepCount = feed.getDeletedWorkflowStepsCount();
                    // The plural text is used only above one, so deleting 3 steps gives
                    // deleted_steps with the actor name and 3, and hides the expiry text. A count
                    // of 1 or 0 takes the single-step text, which also names the step's actor.
                    if (stepCount > 1) {
                        bExpiryTextGone = true;
                        badgeText = ApplicationDelegate.formatString(StringRes.deleted_steps, actorName, stepCount);
                    } else {
                        bExpiryTextGone = false;
                        badgeText = ApplicationDelegate.formatString(StringRes.deleted_step, ItemStatusText.getActorName(feed), actorName);
                    }

                    // Update the expiry time text for displaying step deleted.
                    expiryTimeText = step.getTitle();
                    expiryEnabled = false;
                } else {
                    if (TextUtils.equals(feed.getWorkflowUpdateAction(), "ADD_STEP")) {
                        // The text depends on the type of the added step
                        int type = feed.getWorkflowStep().getType();
                        // Types 60 and 74 share one string. Type 72 also passes the step name. Any
                        // type not listed falls through to the registry handler chosen by
                        // TransactionType.fromStepType.
                        if (type == 60) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step,actorName);
                        } else if (type == 74) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step,actorName);
                        } else if (type == 30) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_30,actorName);
                        } else if (type == 31) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_31,actorName);
                        } else if (type == 20) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_20,actorName);
                        } else if (type == 40) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_40,actorName);
                        } else if (type == 41) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_41,actorName);
                        } else if (type == 50) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_50,actorName);
                        } else if (type == 70) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_70,actorName);
                        } else if (type == 72) {
                            badgeText = ApplicationDelegate.formatString(StringRes.added_step_72, actorName,context.getString(StringRes.step_72_name));
                        } else {
                            // get action text from integration action text handler
                            badgeText = HandlerRegistry.INSTANCE.handlerFor(TransactionType.fromStepType(type)).getActionContent(context2, feed).getText();
                        }
                        // Update the expiry time text for status
                        expiryTimeText = step.getDescription();
                        // An empty description falls back to the step title.
                        if (TextUtils.isEmpty(expiryTimeText)) {
                            expiryTimeText = step.getTitle();
                        }
                    } else if (TextUtils.equals(feed.getWorkflowUpdateAction(), "UPDATE_STEP")) {
                        // An updated step shows no text
                        expiryTimeText = "";
                    }
                    // Every action other than a delete enables the expiry text and arrow,
                    // including UPDATE_STEP and any unrecognised action. Those actions keep an
                    // empty badge and empty expiry text.
                    expiryEnabled = true;
                }
                if (holder.countdownText != null) {
                    holder.countdownText.setText(badgeText);
                }
                if (holder.expiryText != null) {
                    holder.expiryText.setText(expiryTimeText);
                    holder.expiryText.setEnabled(expiryEnabled);
                    holder.expiryText.setVisibility(bExpiryTextGone ? View.GONE : View.VISIBLE);
                }
                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(expiryEnabled);
                }
                break;
            case 1200:
                // The expiry text shows the original file's name, and only when a current
                // signature file exists.
                SignatureFile sigFile = feed.getFeedSignatureFile();
                SignatureFile originalSigFile = feed.getFeedOriginalSignatureFile();
                if (holder.expiryText != null) {
                    if (sigFile != null) {
                        holder.expiryText.setText(originalSigFile.getName());
                    }
                    holder.expiryText.setEnabled(true);
                }

                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(true);
                }

                String name = "";
                if (sigFile != null) {
                    // For files signed in order, only the first signee is named.
                    if (sigFile.isSignByOrder()) {
                        Signature signees = (Signature) sigFile.fetchSignees().get(0);
                        Contact user =  signees.getActor();
                        if (user.isMyself()) {
                            name = ApplicationDelegate.getString(StringRes.signee_you);
                        } else {
                            name = ActorNames.getFullName(user);
                        }
                        badgeText = ApplicationDelegate.formatString(StringRes.sent_to_one,name);
                    } else {
                        List<Signature> signees = sigFile.fetchSignees();
                        List<Contact> users = new ArrayList<Contact>();
                        boolean bIsMe = false;
                        for (Signature signee : signees) {
                            Contact contact = signee.getActor();
                            users.add(contact);
                            if (SignatureHelper.isMySignature(signee)) {
                                bIsMe = true;
                            }
                        }
                        //If signature file was signed by only one signee or to only one user.
                        Contact user = users.get(0);
                        // Any signee that is the current user turns the name into "you", even when
                        // that signee is not first in the list; the count passed for sent_to_many
                        // is still users.size() - 1.
                        if (bIsMe) {
                            name = context.getString(StringRes.signee_you);
                        } else {
                            name = ActorNames.getFullName(user);
                        }
                        if (users.size() == 1) {
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_one,name);
                        } else if (users.size() == 2) {
                            // If signature file was signed by two signees or to two users.
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_two,name);
                        } else {
                            //  If signature file was signed by more than two signees or to more than two users.
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_many,name, users.size() -1);

                        }
                    }
                }
                if (holder.countdownText != null) {
                    holder.countdownText.setText(badgeText);
                }
                break;
            case 1310:
            case 1320:
            case 1321:
                // A feed with no workflow leaves the expiry text, badge and arrow as they were.
                if (feed.getWorkflow() != null) {
                    if (holder.expiryText != null) {
                        String text = JobUtil.getJobDescription(feed);
                        // Empty text is written explicitly so a reused row does not keep an old
                        // description.
                        if (!TextUtils.isEmpty(text)) {
                            holder.expiryText.setText(text);
                        } else {
                            holder.expiryText.setText("");
                        }
                        holder.expiryText.setEnabled(true);
                    }
                    // The outer switch already limits the code to these three, so this only
                    // chooses the label.
                    switch (decoratedFeed.getFeedCode()) {
                        case 1310:
                            if (holder.countdownText != null) {
                                holder.countdownText.setText(context2.getString(StringRes.job_updated));
                            }
                            break;
                        case 1320:
                            if (holder.countdownText != null) {
                                holder.countdownText.setText(context2.getString(StringRes.job_step_updated));
                            }
                            break;
                        case 1321:
                            if (holder.countdownText != null) {
                                holder.countdownText.setText(context2.getString(StringRes.job_initiated));
                            }
                            break;
                    }

                    if (holder.arrowIcon != null) {
                        holder.arrowIcon.setEnabled(true);
                    }
                }
                break;
            case 1220:
                BinderTransaction transaction = feed.getActivityTransaction();
                if (holder.expiryText != null) {
                    if (transaction != null) {
                        holder.expiryText.setText(transaction.getTitle());
                    }
                    holder.expiryText.setEnabled(true);
                }
                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(true);
                }
                // The assignee comes from feed.getTransaction(), while the title above comes from
                // getActivityTransaction(). Only the first step's assignee is used, and it is used
                // only by type 77.
                List<BinderTransaction.Step> steps = feed.getTransaction().getSteps();
                boolean bIsMe = false;
                String processor = "";
                BoardUser user = null;
                if (steps != null && !steps.isEmpty()) {
                    user = steps.get(0).getAssignee();
                }
                if (user != null) {
                    processor = ActorNames.getShortName(user);
                    bIsMe = user.isMyself();
                }
                if (transaction != null) {
                    int type = transaction.getType();
                    // These four types share the generic transaction text. Type 77 shows a
                    // work-log line for the assignee. All other types get their text from the
                    // handler registered for that type.
                    if (type == 10
                            || type == 20
                            || type == 75
                            || type == 50) {
                        badgeText = ItemStatusText.getTransactionText(feed, ItemStatusText.FORMAT_DEFAULT);
                    } else if (type == 77) {
                        if (bIsMe) {
                            badgeText = ApplicationDelegate.getString(StringRes.worklog_by_you);
                        } else {
                            badgeText = ApplicationDelegate.formatString(StringRes.worklog_by_user,processor);
                        }
                    } else {
                        // get action text from integration action text handler
                        badgeText = HandlerRegistry.INSTANCE.handlerForType(type).getActionContent(context2, feed).getText();
                    }
                } else {
                    // Without a transaction, the badge stays empty and the title and arrow are set
                    // only where views exist.
                    Log.w("ChatListViewAdapter", "setWorkflowInfo: invalid transaction feed!!");
                }
                if (holder.countdownText != null) {
                    holder.countdownText.setText(badgeText);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Inflates a separate layout for the user's own items and for others' items. The null root
     * means the view gets layout params only when it is added.
     */
    private void addFileItemView(ViewGroup viewGroup, FileItem fileItem, DecoratedFeed item, int position) {
        View emailView = null;
        if (item.isMine()) {
            emailView = View.inflate(viewGroup.getContext(), LayoutRes.chat_list_attachment_item_mine, null);
        } else {
            emailView = View.inflate(viewGroup.getContext(), LayoutRes.chat_list_attachment_item, null);
        }

        if (emailView != null) {
            TextView emailNameText = (TextView) emailView.findViewById(ViewIds.attachment_name);
            if (emailNameText != null) {
                emailNameText.setText(fileItem.getName());
                // Both listeners capture the item and position as they were when this view was
                // built.
                emailNameText.setOnClickListener(v -> onEmailResourceClick(item, position, v));
            }

            ImageView share = (ImageView) emailView.findViewById(ViewIds.attachment_share);
            if (share != null) {
                share.setOnClickListener(v -> bindItemAt(item, position, v));
                // The share button is hidden when the app-wide setting is off. A freshly inflated
                // view needs no reset to visible.
                boolean bFlagShareShow = AppSettings.getInstance().isShareShown();
                if (chatSession != null && chatSession.isShareEnabled()) {
                    bFlagShareShow = bFlagShareShow && chatSession.isShareEnabled();
                }
                if (!bFlagShareShow) {
                    share.setVisibility(View.GONE);
                }
            }

            // Observers are notified once for each attachment added.
            viewGroup.addView(emailView);
            notifyDataSetChanged();
        }
    }

    /**
     * Null arguments are ignored. A color of 0 means "no override", so fully transparent black can
     * never be applied.
     */
    private void applyHighlightColor(DecoratedFeed item, ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        if (holder.timeText != null) {
            if (dividerColor2 != 0) {
                holder.timeText.setTextColor(dividerColor2);
            }
        }
    }

    /**
     * Fills the time, badge, expiry text and arrow for signature feed codes. The arrow starts
     * enabled, and individual cases may turn it off.
     */
    private void setSignInfo(ViewHolder holder, DecoratedFeed decoratedfeed) {
        BinderFeed feed = decoratedfeed.getFeed();
        if (holder.hintText != null) {
            // Update the updated time
            holder.hintText.setText(CountFormatter.formatTime(feed.getTimestamp()));
        }
        String badgeText = "";
        SignatureFile sigFile = feed.getFeedSignatureFile();
        SignatureFile originalSigFile = feed.getFeedOriginalSignatureFile();
        // Expiry text is set and enabled only when a signature file exists. Its name comes from
        // the original file, not the current one.
        if (holder.expiryText != null && sigFile != null) {
            holder.expiryText.setText(originalSigFile.getName());
            holder.expiryText.setEnabled(true);
        }

        if (holder.arrowIcon != null) {
            holder.arrowIcon.setEnabled(true);
        }
        // Owner is "you" when the feed actor is the current user; otherwise the name comes from
        // ItemStatusText.
        String owner = "";
        if (feed.getActor().isMyself()) {
            owner = context2.getString(StringRes.you);
        } else {
            owner = ItemStatusText.getOwnerName(feed);
        }

        String name = "";
        String actorText = "";

        switch (decoratedfeed.getFeedCode()) {
            // A created signature disables the arrow and expiry text that were enabled above, and
            // shows the feed's signature name.
            case 1201:
                badgeText = ApplicationDelegate.formatString(StringRes.signature_created,owner);

                if (holder.arrowIcon != null) {
                    holder.arrowIcon.setEnabled(false);
                }
                if (holder.expiryText != null) {
                    holder.expiryText.setEnabled(false);
                    holder.expiryText.setText(feed.getSignatureName());
                }
                break;
            case 1208:
                if (sigFile != null) {
                    if (sigFile.isSignByOrder()) {
                        Signature signee = (Signature) sigFile.fetchSignees().get(0);
                        Contact user = signee.getActor();
                        if (user.isMyself()) {
                            name = context2.getString(StringRes.signee_you);
                        } else {
                            name = ActorNames.getFullName(user);
                        }
                        badgeText = ApplicationDelegate.formatString(StringRes.sent_to_one,name);
                    } else {
                        List<Signature> signees = sigFile.fetchSignees();
                        List<Contact> users = new ArrayList<Contact>();
                        boolean bIsMe = false;
                        for (Signature signee : signees) {
                            Contact contact = signee.getActor();
                            users.add(contact);
                            if (SignatureHelper.isMySignature(signee)) {
                                bIsMe = true;
                            }
                        }
                        //If signature file was signed by only one signee or to only one user.
                        Contact user = users.get(0);
                        if (bIsMe) {
                            name = context2.getString(StringRes.signee_you);
                        } else {
                            name = ActorNames.getFullName(user);
                        }
                        if (users.size() == 1) {
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_one,name);
                        } else if (users.size() == 2) {
                            // If signature file was signed by two signees or to two users.
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_two,name);
                        } else {
                            //  If signature file was signed by more than two signees or to more than two users.
                            badgeText = ApplicationDelegate.formatString(StringRes.sent_to_many,name, users.size() -1);

                        }
                    }

                    if (holder.arrowIcon != null) {
                        holder.arrowIcon.setEnabled(true);
                    }
                    if (holder.expiryText != null) {
                        holder.expiryText.setEnabled(true);
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_REOPEN. Invalid signature file!!");
                    badgeText = "";
                }
                break;
            case 1200:
                if (sigFile != null) {
                    int fileStatus = sigFile.getStatus();
                    switch (fileStatus) {
                        case 40:
                            // A file with signees names the owner as finisher. A file with none
                            // shows plain completed text.
                            if (sigFile.fetchSignees() != null && !sigFile.fetchSignees().isEmpty()) {
                                badgeText = ApplicationDelegate.formatString(StringRes.completed_by,owner);
                            } else {
                                badgeText = ApplicationDelegate.getString(StringRes.completed);
                            }
                            break;
                        case 30:
                            // Self-signed files show signing_by and others show waiting_for, both
                            // with the owner.
                            if (feed.isFeedSelfSign()) {
                                badgeText = ApplicationDelegate.formatString(StringRes.signing_by, owner);
                            } else {
                                badgeText = ApplicationDelegate.formatString(StringRes.waiting_for, owner);
                            }
                            break;
                        case 0:
                            // In this status a badge appears only when it is the current user's
                            // turn. Otherwise the label stays empty.
                            if (feed.getFeedSignatureSignee().isMyTurn()) {
                                badgeText = ApplicationDelegate.formatString(StringRes.signing_by, owner);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_STATUS_UPDATE. Invalid signature file!!");
                    badgeText = "";
                }
                break;
            case 1204:
                if (sigFile != null) {
                    long dueDateTime = sigFile.getDueDate();
                    // The choice between "you" and the owner follows isActorConfirmed, not the
                    // actor.isMyself() check used to build owner.
                    actorText = feed.isActorConfirmed() ? ApplicationDelegate.getString(StringRes.you) : owner;
                    // Update due date
                    if (dueDateTime == 0) {
                        // remove due date
                        badgeText = ApplicationDelegate.formatString(StringRes.due_date_removed, actorText);
                    } else {
                        // update due date
                        String dueDateTxt;
                        // A due date on the current day reads as "today" instead of a formatted
                        // date.
                        if (CountFormatter.isToday(dueDateTime)) {
                            dueDateTxt = ApplicationDelegate.getString(StringRes.today);
                        } else {
                            dueDateTxt = DateFormatter.formatDateMaybeTime(dueDateTime, false);
                        }
                        if (feed.isActorConfirmed()) {
                            badgeText = ApplicationDelegate.formatString(StringRes.due_date_changed_by_you, dueDateTxt);
                        } else {
                            badgeText = ApplicationDelegate.formatString(StringRes.due_date_changed_by_user, owner, dueDateTxt);
                        }
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_UPDATE. Invalid signature file!!");
                    badgeText = "";
                }
                break;
            case 1205:
                if (sigFile != null) {
                    // No zero check is made here, so the stored date is always shown as today or
                    // as a formatted date.
                    long dueDateTime = sigFile.getDueDate();
                    if (CountFormatter.isToday(dueDateTime)) {
                        badgeText = ApplicationDelegate.getString(StringRes.due_today);
                    } else {
                        badgeText = ApplicationDelegate.formatString(StringRes.due_on, DateFormatter.formatDateMaybeTime(dueDateTime, false));
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_ARRIVE. Invalid signature file!!");
                    badgeText = "";
                }
                break;
            case 1209:
                // The second argument comes from ItemStatusText.getActorName, while the first is
                // "you" or the owner.
                actorText = feed.isActorConfirmed() ? ApplicationDelegate.getString(StringRes.you) : owner;
                badgeText = ApplicationDelegate.formatString(StringRes.signature_action, actorText, ItemStatusText.getActorName(feed));
                break;
            default:
                break;
        }

        // This runs for every feed code, including the default branch, so an unhandled code clears
        // the label to an empty string. In setWorkflowInfo, unhandled codes instead keep whatever
        // text the view already held.
        if (holder.countdownText != null) {
            holder.countdownText.setText(badgeText);
        }
    }

    /**
     * Static helper that builds a page placeholder bitmap and hands it to the comment preview with
     * the annotation's index, position and the page rotation.
     */
    private static void loadAvatar(final Page page, ViewHolder holder, Position annotation) {
        // The placeholder image.
        Drawable drawable = PageHelper.createPagePlaceholder(page);
        Bitmap bitmap = AndroidUtils.drawableToBitmap(drawable);
        // Page width and height are cast to int, which drops any fraction; 612.9 becomes 612.
        holder.commentPreview.setComment(bitmap, annotation.getCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), annotation.getX(), annotation.getY(), page.getRotate());
    }
}
