/*
 * Turns binder feed entries into localized one-line summaries, and builds participant rows for a
 * transaction's step list. getFeedContent and getTransFeedContent each switch on the feed's
 * numeric type. They pull actor, date, signee or transaction details from the feed and fill a
 * string resource through ApplicationDelegate, while some unhandled subtypes are handed to a
 * HandlerRegistry handler that builds the text. addParticipantView inflates one row, picks its
 * label, status icon and dimmed colors from the step and transaction statuses, and appends it to
 * the parent when one is given. All methods are static and share no state.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ApplicationDelegate;
import app.resources.ClientInternal;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import resources.StringIdsMain;
import app.resources.ViewIds;

import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.util.Log;

import feed.text.TransactionType2;
import feed.text.HandlerRegistry;
import feed.text.TransactionType;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils2;

/**
 * Holds only static methods and no fields, so callers use it without creating an instance.
 */
public class BinderFlowUtil {

    /**
     * Picks a string resource by feed type and fills it with names or dates read from the feed.
     * actorName is resolved once up front and reused by most cases. Cases that break out, and
     * types not listed, reach the final return and yield an empty string rather than null.
     */
    public static String getFeedContent(BinderFeed feed) {
        String actorName = ActorNames.getFeedActorName(feed);
        int type = feed.getType();
        switch (type) {
            // Types 104, 262 and 611 fall through to one shared string whose only argument is the
            // actor's name.
            case 104:
            case 262:
            case 611:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.binder_created_text, actorName);
            case 230:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_230_text, actorName);
            case 240:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_240_text, actorName);
            // Types 270 and 1202 share one string, filled with the actor's name.
            case 270:
            case 1202:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_270_text, actorName);
            case 602: {
                // When the current user made the change, the self_name string replaces the actor's
                // name; many cases below repeat this choice.
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : actorName;
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_60_text, operatorName);
            }
            case 604: {
                // Only the first affected user is looked at. A user with a non-empty id chooses
                // between the self text and the user text, and the user text takes a name from
                // getNameFromFeed rather than actorName. A missing user or a blank id falls back
                // to feed_604_text with the actor's name.
                BoardUser boardUser = feed.getFirstEffectedUser();
                String operatorName = ActorNames.getNameFromFeed(feed);
                if (boardUser != null && !StringUtils2.isEmpty(boardUser.getUserId())) {
                    if (boardUser.isMyself()) {
                        return ApplicationDelegate.getStringById(StringIdsMain.feed_604_self_text);
                    } else {
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_604_user_text, operatorName);
                    }
                }
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_604_text, actorName);
            }
            case 606: {
                // The attachment's display name comes from the feed's related file and is passed
                // with the actor's name.
                String attachmentName = BinderFileUtil.getEntityName(feed.getRelatedFile());
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_attachment_text, actorName, attachmentName);
            }
            case 607: {
                Task todo = feed.getTodo();
                long dueDate;
                if (todo != null) {
                    dueDate = todo.getDueDate();
                } else {
                    dueDate = 0L;
                }
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : actorName;
                // A due date of 0 means none is set, and the text names only the operator, for
                // example the self name when isByMe is true.
                if (dueDate == 0L) {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_no_due_date_text, operatorName);
                }
                String dateString;
                // An expired due date is shown as the expired_date_text string instead of a
                // formatted date; otherwise DateFormatter formats it.
                if (CountFormatter.isExpired(dueDate)) {
                    dateString = ApplicationDelegate.getStringById(StringIdsMain.expired_date_text);
                } else {
                    dateString = DateFormatter.formatDateMaybeTime(dueDate, false);
                }
                // The self version takes only the date string, while the other version takes the
                // actor's name and the date.
                if (feed.isByMe()) {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.self_due_date_text, dateString);
                } else {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_due_date_text, actorName, dateString);
                }
            }
            case 608: {
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : actorName;
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_608_text, operatorName);
            }
            case 609: {
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : actorName;
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_609_text, operatorName);
            }
            case 610: {
                // Unlike type 607, the due date is read straight from the feed and a value of 0 is
                // not special-cased, so it goes through the expiry check like any other value.
                long dueDate = feed.getTodoDueDate();
                if (CountFormatter.isExpired(dueDate)) {
                    return ApplicationDelegate.getStringById(StringIdsMain.feed_610_expired_text);
                }
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_610_text, DateFormatter.formatDateMaybeTime(dueDate, false));
            }
            case 801:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_801_text, actorName);
            case 802:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_802_text, actorName);
            case 803:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_803_text, actorName);
            case 804:
                // Type 804 uses a fixed string with no arguments.
                return ApplicationDelegate.getStringById(StringIdsMain.feed_804_text);
            case 805:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_805_text, actorName);
            case 806:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_806_text, actorName);
            case 1200: {
                // The operator is resolved before the signature file is checked, because several
                // status branches below need it.
                String operatorName;
                if (feed.isByMe()) {
                    operatorName = ApplicationDelegate.getStringById(StringIdsMain.self_name);
                } else {
                    operatorName = actorName;
                }
                SignatureFile file = feed.getSignatureFile();
                // Without a signature file nothing can be described, so an error is logged and the
                // switch is left, which returns an empty string.
                if (file == null) {
                    Log.e("BinderFlowUtil", "feed get signature file is null");
                    break;
                }
                // The signature file's status selects the text for statuses 0, 20, 30 and 40; any
                // other status breaks out and returns an empty string.
                int status = file.getStatus();
                if (status == 0) {
                    // Status 0 gives text only when the feed's signee has submitted; otherwise
                    // control falls to the break below and the result is empty.
                    if (feed.getSignee().isSubmitted()) {
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.signature_actor_text, operatorName);
                    }
                } else if (status == 20) {
                    // In a workflow binder the pending signees are named; otherwise the generic
                    // detail text is used with actorName, so the self name is not put in there.
                    if (feed.getBinderObject().isWorkflow()) {
                        // Ordered signing reads get(0), so it expects at least one signee. The
                        // self contact name replaces that signee's name when the signee is the
                        // current user.
                        if (file.isSignByOrder()) {
                            // Only the first signee is named when signing in order
                            User2 contact = file.getSignees().get(0).getContact();
                            String signeeName = contact.isMyself() ? ApplicationDelegate.getStringById(StringIdsMain.self_contact_name) : ActorNames.getFallbackName(contact);
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.pending_one_signee_text, signeeName);
                        }
                        // Without ordering, every signee's contact is collected and the loop notes
                        // whether the current user is among them.
                        List<Signature> signees = file.getSignees();
                        List<User2> contacts = new ArrayList<>();
                        boolean includesMe = false;
                        for (Signature signee : signees) {
                            User2 contact = signee.getContact();
                            contacts.add(contact);
                            if (contact.isMyself()) {
                                includesMe = true;
                            }
                        }
                        // If the current user is any of the signees, even not the first, the self
                        // contact name is shown; otherwise the first contact's fallback name.
                        // get(0) expects at least one signee.
                        User2 firstContact = contacts.get(0);
                        String signeeName;
                        if (includesMe) {
                            signeeName = ApplicationDelegate.getStringById(StringIdsMain.self_contact_name);
                        } else {
                            signeeName = ActorNames.getFallbackName(firstContact);
                        }
                        // The count picks the plural form. For example, four signees give
                        // pending_signees_text with the chosen name and 3 as the count of others.
                        if (contacts.size() == 1) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.pending_one_signee_text, signeeName);
                        } else if (contacts.size() == 2) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.pending_two_signees_text, signeeName);
                        } else {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.pending_signees_text, signeeName, contacts.size() - 1);
                        }
                    }
                    // Non-workflow binders with status 20 use the detail text with the actor's
                    // name and the signature_detail_text string as its two arguments.
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_detail_text, actorName, ApplicationDelegate.getStringById(StringIdsMain.signature_detail_text));
                } else if (status == 30) {
                    // Status 30 names the operator when the feed has an actor, and otherwise uses
                    // a fixed string.
                    if (feed.hasActor()) {
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.signature_actor_text, operatorName);
                    }
                    return ApplicationDelegate.getStringById(StringIdsMain.signature_status_30_text);
                } else if (status == 40) {
                    // Status 40 names the operator only when the file has a non-null, non-empty
                    // signee list; otherwise the fixed empty-signee text is used.
                    if (file.getSignees() != null && !file.getSignees().isEmpty()) {
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.signature_status_40_text, operatorName);
                    }
                    return ApplicationDelegate.getStringById(StringIdsMain.signature_status_40_empty_text);
                }
                break;
            }
            case 1201:
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_1201_text, actorName);
            // Follows the same steps as type 607, but the due date comes from the signature file,
            // and a missing file counts as no due date.
            case 1204: {
                SignatureFile file = feed.getSignatureFile();
                long dueDate;
                if (file != null) {
                    dueDate = file.getDueDate();
                } else {
                    dueDate = 0L;
                }
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : actorName;
                if (dueDate == 0L) {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_no_due_date_text, operatorName);
                }
                String dateString;
                if (CountFormatter.isExpired(dueDate)) {
                    dateString = ApplicationDelegate.getStringById(StringIdsMain.expired_date_text);
                } else {
                    dateString = DateFormatter.formatDateMaybeTime(dueDate, false);
                }
                if (feed.isByMe()) {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.self_due_date_text, dateString);
                } else {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_due_date_text, actorName, dateString);
                }
            }
            case 1205: {
                // The due date stays 0 when there is no signature file. No zero check follows, so
                // 0 goes through the expiry check and the formatter like any other value.
                long dueDate = 0L;
                SignatureFile file = feed.getSignatureFile();
                if (file != null) {
                    dueDate = file.getDueDate();
                }
                if (CountFormatter.isExpired(dueDate)) {
                    return ApplicationDelegate.getStringById(StringIdsMain.signature_expired_due_date_text);
                }
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.signature_due_date_text, DateFormatter.formatDateMaybeTime(dueDate, false));
            }
            case 1206: {
                // Types 1206 and 1231 build their text exactly as type 606 does.
                String attachmentName = BinderFileUtil.getEntityName(feed.getRelatedFile());
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_attachment_text, actorName, attachmentName);
            }
            case 1207: {
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : actorName;
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_50_text, operatorName);
            }
            case 1208: {
                // Uses the same pending-signee naming as the workflow branch of status 20, without
                // checking the file's status; a missing file breaks out to an empty string.
                SignatureFile file = feed.getSignatureFile();
                if (file != null) {
                    if (file.isSignByOrder()) {
                        User2 contact = file.getSignees().get(0).getContact();
                        String signeeName = contact.isMyself() ? ApplicationDelegate.getStringById(StringIdsMain.self_contact_name) : ActorNames.getFallbackName(contact);
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.pending_one_signee_text, signeeName);
                    }
                    List<Signature> signees = file.getSignees();
                    List<User2> contacts = new ArrayList<>();
                    boolean includesMe = false;
                    for (Signature signee : signees) {
                        User2 contact = signee.getContact();
                        contacts.add(contact);
                        if (contact.isMyself()) {
                            includesMe = true;
                        }
                    }
                    User2 firstContact = contacts.get(0);
                    String signeeName;
                    if (includesMe) {
                        signeeName = ApplicationDelegate.getStringById(StringIdsMain.self_contact_name);
                    } else {
                        signeeName = ActorNames.getFallbackName(firstContact);
                    }
                    if (contacts.size() == 1) {
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.pending_one_signee_text, signeeName);
                    } else if (contacts.size() == 2) {
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.pending_two_signees_text, signeeName);
                    } else {
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.pending_signees_text, signeeName, contacts.size() - 1);
                    }
                }
                break;
            }
            case 1209: {
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : actorName;
                // The transaction title from ItemStatusText fills the second argument after the
                // operator.
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_item_text, operatorName, ItemStatusText.getTransactionTitle(feed));
            }
            case 1231: {
                String attachmentName = BinderFileUtil.getEntityName(feed.getRelatedFile());
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_attachment_text, actorName, attachmentName);
            }
            case 1331: {
                // actorName is overwritten with the self name here, so every step string below
                // names the current user when they made the change.
                if (feed.isByMe()) {
                    actorName = ApplicationDelegate.getStringById(StringIdsMain.self_name);
                }
                // The workflow step's type picks a pair of strings, and the update action string
                // picks between them. TextUtils.equals accepts a null action, which matches
                // neither value. Any action other than UPDATE_STEP or ADD_STEP breaks out and
                // gives an empty string.
                int stepType = feed.getWorkflowStep().getType();
                String stepAction = feed.getWorkflowUpdateAction();
                switch (stepType) {
                    // Step types 60 and 74 share the same pair of strings.
                    case 60:
                    case 74:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_60_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_60_text, actorName);
                        }
                        break;
                    case 30:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_30_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_30_text, actorName);
                        }
                        break;
                    case 31:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_31_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_31_text, actorName);
                        }
                        break;
                    case 20:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_20_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_20_text, actorName);
                        }
                        break;
                    case 40:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_40_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_40_text, actorName);
                        }
                        break;
                    case 41:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_41_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_41_text, actorName);
                        }
                        break;
                    case 50:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_50_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_50_text, actorName);
                        }
                        break;
                    case 70:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_70_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_70_text, actorName);
                        }
                        break;
                    case 72:
                        if (TextUtils.equals(stepAction, "UPDATE_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_72_text, actorName);
                        }
                        if (TextUtils.equals(stepAction, "ADD_STEP")) {
                            return ApplicationDelegate.getStringWithArgs(StringIdsMain.step_added_72_text, actorName);
                        }
                        break;
                    default:
                        // Step types without their own strings are mapped with
                        // TransactionType.fromValue, and the registered handler builds a chat feed
                        // whose text is returned.
                        return HandlerRegistry.INSTANCE.handlerForIntegrationType(TransactionType.fromValue(stepType)).createChatFeed(ClientInternal.getApplication(), feed).getText();
                }
                break;
            }
            case 1400: {
                // The actor and title come from ItemStatusText and fill both arguments of every
                // action string. actionType must be non-null, because a switch on a null String
                // throws NullPointerException.
                String actionActor = ItemStatusText.getActorName(feed);
                String actionTitle = ItemStatusText.getActionTitle(ClientInternal.getApplication(), feed);
                String actionType = feed.getActionType();
                switch (actionType) {
                    case "launch_web_app":
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.action_launch_web_app_text, actionActor, actionTitle);
                    case "form":
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.action_form_text, actionActor, actionTitle);
                    case "todo":
                    case "transaction_todo":
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.action_todo_text, actionActor, actionTitle);
                    case "acknowledge":
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.action_acknowledge_text, actionActor, actionTitle);
                    case "signature":
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.action_signature_text, actionActor, actionTitle);
                    case "approval":
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.action_approval_text, actionActor, actionTitle);
                    case "meet_request":
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.action_meet_request_text, actionActor, actionTitle);
                    case "file_request":
                        return ApplicationDelegate.getStringWithArgs(StringIdsMain.action_file_request_text, actionActor, actionTitle);
                    default:
                        // Action types not listed above are rendered by the handler registered for
                        // the matching TransactionType2.
                        return HandlerRegistry.INSTANCE.handlerForNotificationType(TransactionType2.fromValue(actionType)).createChatFeed(ClientInternal.getApplication(), feed).getText();
                }
            }
            // Types not listed above break out to the empty-string return.
            default:
                break;
        }
        // Every path that did not return a built string ends here with an empty string.
        return "";
    }

    /**
     * The title and message are resolved to strings through the context, while the button label is
     * passed as a resource id. The click callback runs onAlertButtonClicked.
     */
    public static void showAlertDialog(final Context context) {
        MXAlertDialog.showAlert(context, context.getString(StringIdsMain.alert_title), context.getString(StringIdsMain.alert_message), StringIdsMain.alert_button, () -> onAlertButtonClicked());
    }

    /**
     * Builds one participant row from a transaction step and attaches it to parent. forRecipient
     * selects between two sets of status checks. index is compared with the step's sequence to
     * mark the current participant, and current is compared with length - 1 to mark the last one.
     */
    public static void addParticipantView(final Context context, ViewGroup parent, BinderTransaction transaction, BinderTransaction.Step participant, int index, int length, int current, boolean forRecipient) {
        // Inflating with a null root and attachToRoot false leaves the row detached, so it is
        // added to parent explicitly at the end of the method.
        View mView = LayoutInflater.from(context).inflate(LayoutRes.participant_item, null, false);
        final MXAvatarImageView atar = mView.findViewById(ViewIds.avatar);
        ImageView uncheckIcon = mView.findViewById(ViewIds.status_icon);
        TextView action = mView.findViewById(ViewIds.action_text);
        TextView indexTextView = mView.findViewById(ViewIds.index_text);
        TextView name = mView.findViewById(ViewIds.name_text);

        // The index label is filled with the length argument, not with index.
        indexTextView.setText(String.valueOf(length));
        final BoardUser boardUser = participant.getAssignee();
        // With no assignee, the avatar and name keep whatever the inflated layout holds.
        if (boardUser != null ) {
            atar.setAvatarPictureWithInitials(AvatarHelper.getAvatar(boardUser), ActorNames.getInitialsFallback(boardUser));
            atar.setEnabled(true);
            name.setText(ActorNames.getNameForContact(boardUser));

        }

        // In the recipient view the status icon is hidden. Recorded actions are checked first,
        // then transaction status 50, then 40, and any other case shows the waiting text.
        if (forRecipient) {
            uncheckIcon.setVisibility(View.GONE);
            List<BinderTransaction.StepAction> actions = participant.getActions();
            // A step that has any action counts as acted. The row is dimmed by disabling the
            // avatar and giving the index, action and name labels the inactive color; later
            // branches repeat this dimming.
            if (actions != null && !actions.isEmpty()) {
                action.setText(context.getString(StringIdsMain.participant_acted_text));
                atar.setEnabled(false);
                indexTextView.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                action.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                name.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
            } else if (transaction.getStatus() == 50) {
                action.setText(context.getString(StringIdsMain.transaction_status_50_text));
                uncheckIcon.setVisibility(View.GONE);
                atar.setEnabled(false);
                indexTextView.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                action.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                name.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
            } else if (transaction.getStatus() == 40) {
                action.setText(context.getString(StringIdsMain.transaction_status_40_text));
                uncheckIcon.setVisibility(View.GONE);
                atar.setEnabled(false);
                indexTextView.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                action.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                name.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
            }else {
                // The waiting text keeps the default colors and the avatar's enabled state.
                action.setText(context.getString(StringIdsMain.participant_waiting_text));
            }
        } else {
            // In the non-recipient view the step's own status comes first: status 20 and status 30
            // each show the icon with its own image and dim the row.
            int status = participant.getStatus();
            if (status == 20) {
                uncheckIcon.setVisibility(View.VISIBLE);
                uncheckIcon.setImageResource(ResourceIdsMain.ic_participant_status_20);
                action.setText(context.getString(StringIdsMain.participant_acted_text));
                atar.setEnabled(false);
                indexTextView.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                action.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                name.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
            } else if (status == 30) {
                uncheckIcon.setVisibility(View.VISIBLE);
                uncheckIcon.setImageResource(ResourceIdsMain.ic_participant_status_30);
                action.setText(context.getString(StringIdsMain.participant_status_30_text));
                atar.setEnabled(false);
                indexTextView.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                action.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                name.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
            } else {
                // Any other step status makes the action label visible and then looks at the
                // transaction: statuses 30, 40 and 50 each dim the row and hide the icon.
                action.setVisibility(View.VISIBLE);
                if (transaction.getStatus() == 30) {
                    action.setText(context.getString(StringIdsMain.transaction_status_30_text));
                    uncheckIcon.setVisibility(View.GONE);
                    atar.setEnabled(false);
                    indexTextView.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                    action.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                    name.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                } else if (transaction.getStatus() == 40) {
                    action.setText(context.getString(StringIdsMain.transaction_status_40_text));
                    uncheckIcon.setVisibility(View.GONE);
                    atar.setEnabled(false);
                    indexTextView.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                    action.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                    name.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                }
                else if (transaction.getStatus() == 50) {
                    action.setText(context.getString(StringIdsMain.transaction_status_50_text));
                    uncheckIcon.setVisibility(View.GONE);
                    atar.setEnabled(false);
                    indexTextView.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                    action.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                    name.setTextColor(context.getResources().getColor(ColorRes.inactive_text));
                } else {
                    // For an active transaction, a step whose sequence equals index is marked
                    // current. For example, with index 2 and sequence 3, current 4 and length 5
                    // give the last text, and current 2 gives the waiting text.
                    if (index == participant.getSequence()) {
                        action.setText(context.getString(StringIdsMain.participant_current_text));
                    } else {
                        if (current == length - 1) {
                            action.setText(context.getString(StringIdsMain.participant_last_text));
                        } else {
                            action.setText(context.getString(StringIdsMain.participant_waiting_text));
                        }
                    }
                }
            }
        }

        // A null parent leaves the row unattached, and since nothing is returned the caller cannot
        // reach it.
        if (parent != null) {
            parent.addView(mView);
        }
    }

    /**
     * Starts from an empty result. Most cases assign feedContent and break, while a few return
     * early. Unlisted types, and cases whose transaction is missing, return the empty string.
     */
    public static String getTransFeedContent(BinderFeed feed) {
        String feedContent = "";
        int type = feed.getType();
        switch (type) {
            case 1220: {
                // Only a non-null transaction is described. Its type comes from getTransaction,
                // while the steps are read from getRelatedTransaction.
                BinderTransaction transaction = feed.getTransaction();
                if (transaction != null) {
                    List<BinderTransaction.Step> preps = feed.getRelatedTransaction().getSteps();
                    BoardUser participant = null;
                    if (preps != null && !preps.isEmpty()) {
                        // The first step's assignee is taken as the participant; with no steps,
                        // the name stays empty and isMe stays false.
                        participant = preps.get(0).getAssignee();
                    }
                    String participantName = "";
                    boolean isMe = false;
                    if (participant != null) {
                        participantName = ActorNames.getNameForContact(participant);
                        isMe = participant.isMyself();
                    }
                    int transType = transaction.getType();
                    // Types 10, 20, 75 and 50 use the short summary from ItemStatusText. Type 77
                    // names the participant, or uses the self string when the participant is the
                    // current user. Other types go to the handler registered for that type.
                    if (transType == 10
                            || transType == 20
                            || transType == 75
                            || transType == 50) {
                        feedContent = ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_SHORT);
                    } else if (transType == 77) {
                        if (isMe) {
                            feedContent = ApplicationDelegate.getStringById(StringIdsMain.self_pending_77_text);
                        } else {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.participant_pending_77_text, participantName);
                        }
                    } else {
                        feedContent = HandlerRegistry.INSTANCE.handlerForType(transType).createChatFeed(ClientInternal.getApplication(), feed).getText();
                    }
                }
                break;
            }
            case 1222: {
                BinderTransaction transaction = feed.getTransaction();
                // The transaction's type selects the branch, while transState comes from the
                // related transaction's status. That status is read inside the non-null check,
                // which covers only getTransaction.
                BinderTransaction transaction1 = feed.getRelatedTransaction();
                if (transaction != null) {
                    // When the feed is an approval-and-sign change, each type maps to a
                    // step-updated string that names the user; otherwise the feed's own steps are
                    // used.
                    boolean isApprovalAndSign = feed.isApprovalAndSign();
                    String userName = "";
                     if (feed.isByMe()) {
                        userName = ApplicationDelegate.getStringById(StringIdsMain.self_name);
                    } else {
                        userName = ItemStatusText.getActorName(feed);
                    }
                    int transType = transaction.getType();
                    int transState = transaction1.getStatus();
                    if (transType == 10) {
                        if (isApprovalAndSign) {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_40_text, userName);
                        } else {
                            // If the feed has steps, the first step's assignee is named. Otherwise
                            // transState 30 or 40 selects a fixed text; for example, type 10 with
                            // no steps and state 40 gives transaction_10_status_40_text. Other
                            // states leave the result empty.
                            if ((feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty())) {
                                User2 userCT = feed.getTransactionSteps().get(0).getAssignee();
                                String name = userCT.isMyself() ? ApplicationDelegate.getStringById(StringIdsMain.self_contact_name) : ActorNames.getFallbackName(userCT);
                                feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.transaction_10_participant_text, name);
                            } else{
                                if (transState == 30) {
                                    feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_10_status_30_text);
                                } else if (transState == 40) {
                                    feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_10_status_40_text);
                                }

                            }
                        }
                    } else if (transType == 20) {
                        if (isApprovalAndSign) {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_41_text, userName);
                        } else {
                            if ((feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty())) {
                                User2 userCT = feed.getTransactionSteps().get(0).getAssignee();
                                String name = userCT.isMyself() ? ApplicationDelegate.getStringById(StringIdsMain.self_contact_name) : ActorNames.getFallbackName(userCT);
                                feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.transaction_20_participant_text, name);
                            } else {
                                // Type 20 with no steps uses a single fixed text, whatever the
                                // related transaction's status.
                                feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_20_text);
                            }
                        }
                    } else if (transType == 50) {
                        if (isApprovalAndSign) {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_20_text, userName);
                        } else {
                            // Outside approval-and-sign, type 50 ignores steps and uses one fixed
                            // text.
                            feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_50_text);
                        }
                    }else if (transType == 75) {
                        if (isApprovalAndSign) {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_70_text, userName);
                        } else {
                            if ((feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty())) {
                                User2 userCT = feed.getTransactionSteps().get(0).getAssignee();
                                String name = userCT.isMyself() ? ApplicationDelegate.getStringById(StringIdsMain.self_contact_name) : ActorNames.getFallbackName(userCT);
                                feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.transaction_75_participant_text, name);
                            } else{
                                if (transState == 30) {
                                    feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_75_status_30_text);
                                } else if (transState == 40) {
                                    feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_75_status_40_text);
                                }
                            }
                        }
                    } else if (transType == 77) {
                        if (isApprovalAndSign) {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.step_updated_72_text, userName);
                        } else {
                            if ((feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty())) {
                                // For type 77, the presence of steps only selects which fixed
                                // string is shown; no name is filled in.
                                feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_77_participant_text);
                            } else{
                                feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_77_text);
                            }

                        }
                    } else {
                        // Other transaction types are handled by the handler registered for the
                        // type.
                        feedContent = HandlerRegistry.INSTANCE.handlerForType(transType).createChatFeed(ClientInternal.getApplication(), feed).getText();
                    }
                }
                break;
            }
            case 1223: {
                // Builds the same actor-and-title text as type 1209, but the actor's name comes
                // from ItemStatusText.
                String userName = ItemStatusText.getActorName(feed);
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : userName;
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_item_text, operatorName, ItemStatusText.getTransactionTitle(feed));
            }
            case 1225: {
                BinderTransaction transaction = feed.getTransaction();
                // A missing transaction is only logged as a warning, and the result stays empty.
                if (transaction == null) {
                    Log.w("###", "getTransFeedContent: invalid transaction!");
                } else {
                    String userName = ItemStatusText.getActorName(feed);
                    if (feed.isByMe()) {
                        userName = ApplicationDelegate.getStringById(StringIdsMain.self_name);
                    }
                    // A non-zero type uses the short summary. Type 0 joins the user name and the
                    // action text with one space through positional format arguments, so name N
                    // and action A give "N A".
                    if (transaction.getType() != 0) {
                        feedContent = ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_SHORT);
                    } else {
                        feedContent = String.format("%1$s %2$s", userName, ItemStatusText.getTransactionActionText(feed));
                    }
                }
                break;
            }
            case 1227: {
                BinderTransaction transaction = feed.getTransaction();
                if (transaction != null) {
                    int transType = transaction.getType();
                    // The due date is the feed's expiration date, and it is checked for expiry
                    // once. dateTime is left empty when the date has expired, but only the
                    // non-expired strings use it. A zero date gets no special handling here.
                    long dueDate = feed.getExpirationDate();
                    boolean isExpired = CountFormatter.isExpired(dueDate);
                    String dateTime;
                    if (!isExpired) {
                        dateTime = DateFormatter.formatDateMaybeTime(dueDate, false);
                    } else {
                        dateTime = "";
                    }
                    // Each of types 10, 20, 50, 75 and 77 has its own expired string and its own
                    // due-date string.
                    if (transType == 10) {
                        if (isExpired) {
                            feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_10_expired_text);
                        } else {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.transaction_10_due_date_text, dateTime);
                        }
                    } else if (transType == 20) {
                        if (isExpired) {
                            feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_20_expired_text);
                        } else {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.transaction_20_due_date_text, dateTime);
                        }
                    } else if (transType == 50) {
                        if (isExpired) {
                            feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_50_expired_text);
                        } else {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.transaction_50_due_date_text, dateTime);
                        }
                    } else if (transType == 75) {
                        if (isExpired) {
                            feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_75_expired_text);
                        } else {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.transaction_75_due_date_text, dateTime);
                        }
                    } else if (transType == 77) {
                        if (isExpired) {
                            feedContent = ApplicationDelegate.getStringById(StringIdsMain.transaction_77_expired_text);
                        } else {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.transaction_77_due_date_text, dateTime);
                        }
                    } else {
                        // Types without their own strings are handled by the handler registered
                        // for the type.
                        feedContent = HandlerRegistry.INSTANCE.handlerForType(transType).createChatFeed(ClientInternal.getApplication(), feed).getText();
                    }
                }
                break;
            }
            case 1229: {
                String userName = ItemStatusText.getActorName(feed);
                // The self name replaces the actor's name when the current user made the change.
                return ApplicationDelegate.getStringWithArgs(StringIdsMain.feed_1229_text, feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : userName);
            }
            case 1230: {
                String todoName = ItemStatusText.getActorName(feed);
                long dueDate = feed.getExpirationDate();
                String operatorName = feed.isByMe() ? ApplicationDelegate.getStringById(StringIdsMain.self_name) : todoName;
                // An expiration date of 0 means no due date, so only the operator is named.
                if (dueDate == 0) {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_no_due_date_text, operatorName);
                }
                String dateString;
                if (CountFormatter.isExpired(dueDate)) {
                    dateString = ApplicationDelegate.getStringById(StringIdsMain.expired_date_text);
                } else {
                    dateString = DateFormatter.formatDateMaybeTime(dueDate, false);
                }
                if (feed.isByMe()) {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.self_due_date_text, dateString);
                } else {
                    return ApplicationDelegate.getStringWithArgs(StringIdsMain.actor_due_date_text, todoName, dateString);
                }
            }
            case 1232: {
                // Like type 1220, except that both the steps and the type come from the related
                // transaction, and the null check applies to that same object.
                BinderTransaction transaction = feed.getRelatedTransaction();
                if (transaction != null) {
                    List<BinderTransaction.Step> preps = transaction.getSteps();
                    BoardUser participant = null;
                    if (preps != null && !preps.isEmpty()) {
                        participant = preps.get(0).getAssignee();
                    }
                    String participantName = "";
                    boolean isMe = false;
                    if (participant != null) {
                        participantName = ActorNames.getNameForContact(participant);
                        isMe = participant.isMyself();
                    }
                    int transType = transaction.getType();
                    if (transType == 10
                            || transType == 20
                            || transType == 75
                            || transType == 50) {
                        feedContent = ItemStatusText.getTransactionSummary(feed, ItemStatusText.FORMAT_SHORT);
                    } else if (transType == 77) {
                        if (isMe) {
                            feedContent = ApplicationDelegate.getStringById(StringIdsMain.self_pending_77_text);
                        } else {
                            feedContent = ApplicationDelegate.getStringWithArgs(StringIdsMain.participant_pending_77_text, participantName);
                        }
                    } else {
                        feedContent = HandlerRegistry.INSTANCE.handlerForType(transType).createChatFeed(ClientInternal.getApplication(), feed).getText();
                    }
                }
                break;
            }
            case 1234: {
                // Returns the feed's own content text as it is, without going through a string
                // resource.
                return feed.getContentText();
            }
            default:
                break;
        }

        // Holds the text set by the case that ran, or the initial empty string.
        return feedContent;
    }

    // The alert needs no action when its button is clicked.
    private static void onAlertButtonClicked() {
    }
}
