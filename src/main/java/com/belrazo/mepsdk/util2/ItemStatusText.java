/*
 * Builds the readable status lines, labels, counts and flags shown for binder feed items. Most
 * results come from branching on the feed's integer type and, for transactions, on the
 * transaction's type and one of three length formats. getStatusMessage is the main entry point. It
 * resolves an actor name through getActorName and switches over feed types. Transaction summaries
 * go to getTransactionSummary, which picks the single, two or many recipient builder, and
 * launch-related text goes to getLaunchActionMessage and getFirstActionMessage. Cases with no
 * local wording ask the HandlerRegistry handler for the type. Every member is static, the only
 * fields are the three format selectors, and several methods read global singletons such as
 * CoreManager, MyProfileInteractorImpl and ApplicationDelegate's context.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.ClientInternal;
import app.resources.StringRes;
import app.util.CollectionUtils;
import binder.steps.StepRowViews;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import feed.text.HandlerRegistry;
import signature.SignatureHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Callers pass a BinderFeed, or one of its transactions, and get back a string, a count or a
 * boolean; no instance is needed.
 */
public class ItemStatusText {
    /**
     * Format selectors for the message builders. LONG usually adds the document title as an extra
     * format argument, while MEDIUM and SHORT pass only names and counts. An int that equals none
     * of the three matches no branch in the recipient builders, which then return their ""
     * default.
     */
    public static int FORMAT_LONG = 202;
    public static int FORMAT_MEDIUM = 203;
    public static int FORMAT_SHORT = 204;

    /**
     * Name of the first affected user. A board group user gives its team name; any other user
     * gives the contact name from ActorNames. A null feed or a null or empty affected-user list
     * returns "". getStatusMessage uses this for cases 504 to 506 and 1110.
     */
    public static String getFirstUserName(BinderFeed feed) {
        String name = "";
        List<BoardUser> recipients;

        if (feed == null) {
            return "";
        }

        recipients = feed.getEffectedUsers();
        if (recipients == null || recipients.isEmpty())
            return name;

        BoardUser boardUser = recipients.get(0);
        if (boardUser.isBoardGroupUser())
            name = boardUser.getTeamName();
        else
            name = ActorNames.getNameForContact(boardUser);

        return name;
    }

    /**
     * Returns the wording for the button that was clicked in the first transaction step. The first
     * action log's click-button id is compared with the id of each action of the first step. On a
     * match, a non-empty feedMsg is returned as is. Otherwise the action's text (or "" when null)
     * and the actor's display name fill StringRes.k6. Empty steps, logs or actions, or no match,
     * return "". Example: actions with ids "a" and "b", a log that clicked "b", an empty feedMsg
     * and the text "Approve" give k6 filled with the actor and "Approve".
     */
    public static String getTransactionActionText(BinderFeed feed) {
        String actionText = "";
        if (feed == null) {
            return "";
        }
        List<BinderTransaction.Step> steps = feed.getTransactionSteps();
        if (CollectionUtils.isEmpty(steps)) {
            return actionText;
        }
        List<BinderTransaction.ActionLog> logs = feed.getTransactionStepLogs();
        if (CollectionUtils.isEmpty(logs)) {
            return actionText;
        }

        List<BinderTransaction.StepAction> actions = steps.get(0).getActions();
        if (CollectionUtils.isEmpty(actions))
            return actionText;

        BinderTransaction.ActionLog log = logs.get(0);

        for (int i = 0; i < actions.size(); i++) {
            BinderTransaction.StepAction action = actions.get(i);

            // A null action id never matches. Ids are compared with String.equals, so a null
            // click-button id also matches nothing.
            if (action.id != null && action.id.equals(log.getClickButtonId())) {
                if (!TextUtils.isEmpty(action.feedMsg)) {
                    return action.feedMsg;
                }
                if (action.text != null) {
                    actionText = action.text;
                }
                String userName = ActorNames.getDisplayNameOfEntity(feed.getActor2());
                return ApplicationDelegate.getContext().getString(StringRes.k6, userName, actionText);
            }
        }
        return actionText;
    }

    public static int getPageCount(BinderFeed feed) {
        int iCount = 0;
        if (feed==null)
            return iCount;
        BoardItem flow = feed.getFlow();
        Task todo = feed.getTodo();
        if (flow != null) {
            Object baseObject = flow.getBaseObject();
            if (baseObject instanceof Page) {
                Page firstPage = feed.getFirstPage();
                if (firstPage != null) {
                    iCount = firstPage.getCommentsCount();
                }
            } else {        //file
                iCount = flow.getTotalComments();
            }
        } else { // todo
            if (todo != null) {
                iCount = todo.getCommentCount();
            }
        }

        return iCount;
    }

    /**
     * Returns a title only when the feed type or the pinned content type is 200 or 260 and the
     * first page has page type 60. The page's display name is used, or its type label when the
     * name is empty. Anything else returns "". currentFeed is dereferenced at once, so it must not
     * be null. getDescription calls this after it has checked page type 60 itself.
     */
    private static String getFileTitle(BinderFeed currentFeed) {
        if ((currentFeed.getType() == 200 ||
                currentFeed.getPinnedContentType() == 200) ||
                (currentFeed.getType() == 260 ||
                        currentFeed.getPinnedContentType() == 260)) {
            Page firstPage = currentFeed.getFirstPage();

            if ((firstPage != null) && (firstPage.getPageType() == 60)) {
                String displayName = PageHelper.getDisplayName(firstPage);
                if (TextUtils.isEmpty(displayName)) {
                    return PageHelper.getTypeLabel(firstPage);
                } else {
                    return displayName;
                }
            }
        }
        return "";
    }

    /**
     * Uses the same gate as getFileTitle (type or pinned type 200 or 260, and a first page of type
     * 60) but returns the page's URL rather than a name. Any other case returns "". currentFeed
     * must not be null.
     */
    public static String getFileName(BinderFeed currentFeed) {
        if ((currentFeed.getType() == 200 ||
                currentFeed.getPinnedContentType() == 200) ||
                (currentFeed.getType() == 260 ||
                        currentFeed.getPinnedContentType() == 260)) {
            Page firstPage = currentFeed.getFirstPage();

            if ((firstPage != null) && (firstPage.getPageType() == 60)) {
                return firstPage.getUrl();
            }
        }
        return "";
    }

    /**
     * True exactly when the feed has a board comment that reports hasMedia(). A null feed or a
     * missing comment gives false.
     */
    public static boolean isOverdue(BinderFeed feed) {
        if (feed==null)
            return false;
        Post boardComment = feed.getBoardComment();
        if (boardComment!=null && boardComment.hasMedia())
            return true;
        return false;
    }

    /**
     * Result of isFlowReply, with false for a null feed.
     */
    public static boolean isFinished(BinderFeed feed) {
        if (feed==null)
            return false;
        return feed.isFlowReply();
    }

    /**
     * Returns if this feed needs to show an action button to its status view.
     * @return true if an action is required.
     */
    public static boolean isStatusActionable(BinderFeed feed) {
        // A null feed is not actionable. For other feeds the decision rests on the type alone,
        // except for 1222, whose transaction is inspected.
        if (feed == null)
            return false;
        int feedType = feed.getType();

        // For 1222 the result is false when the transaction type is 75 and the activity
        // transaction status is 10. Otherwise it is true unless the feed is a meet with empty
        // display and the transaction type is 0. Example: transaction type 0 with
        // isMeetWithEmptyDisplay true gives false, while type 20 gives true. getTransaction and
        // getActivityTransaction are dereferenced without checks, so a 1222 feed needs both.
        if (feedType == 1222) {
            BinderTransaction transaction = feed.getTransaction();
            if (transaction.getType() == 75
                    && feed.getActivityTransaction().getStatus() == 10) {
                return false;
            }
            return !feed.isMeetWithEmptyDisplay() || transaction.getType() != 0;
        } else if (feedType == 230 ||
                feedType == 604 ||
                feedType == 608 ||
                feedType == 609 ||
                feedType == 602 ||
                feedType == 605 ||
                feedType == 606 ||
                feedType == 607 ||
                feedType == 610 ||
                feedType == 611 ||
                feedType == 802 ||
                feedType == 803 ||
                feedType == 806 ||
                feedType == 805 ||
                feedType == 801 ||
                feedType == 804 ||
                feedType == 1200 ||
                feedType == 1202 ||
                feedType == 1204 ||
                feedType == 1205 ||
                feedType == 1206 ||
                feedType == 1207 ||
                feedType == 1225 ||
                feedType == 1229 ||
                feedType == 1230 ||
                feedType == 1227 ||
                feedType == 1231 ||
                feedType == 260 ||
                feedType == 262 ||
                feedType == 270 ||
                feedType == 240 ||
                feedType == 102 ||
                feedType == 104 ||
                feedType == 1302 ||
                feedType == 1331 ||
                feedType == 1208 ||
                feedType == 1209 ||
                feedType == 1232 ||
                feedType == 1400 ||
                feedType == 1220 ||
                feedType == 1234 ||
                feedType == 1223
                ) {
            // Each listed type is actionable whatever the feed holds. Any type that is neither
            // listed nor 1222, including 0, ends at the false below.
            return true;
        }

        return false;
    }

    /**
     * Result of BinderFileUtil.isPlayableFile on the feed's resource. The feed itself must not be
     * null.
     */
    public static boolean isLocked(BinderFeed feed) {
        return BinderFileUtil.isPlayableFile(feed.getResource());
    }

    /**
     * Counts the transaction's references that already existed when this feed was created and that
     * belong to the same submitter as the feed. A reference matches when its custom step equals
     * the raw sequence of the feed's first activity step. A reference with no custom step matches
     * when its creator equals the feed's actor. When the activity transaction allows only a single
     * uploader, the match is not required. Live references only need an earlier creation time.
     * Deleted ones must also have an update time at or after the feed's creation.
     */
    public static int countPreviousTransactions(BinderFeed currentFeed, BinderTransaction transaction) {

        long createdTime = currentFeed.getCreatedTime();
        boolean isSingleUploader = StepRowViews.isSingleUploaderOnly(currentFeed.getActivityTransaction());
        List<BinderEntity> references = transaction.getTransactionReferences(null);
        int n = 0;
        for (BinderEntity reference : references) {
            boolean accept;
            // The first activity step is read only for references that carry a custom step. In
            // that case the feed must have at least one activity step, or get(0) throws.
            if (reference.getCustomStep() != null) {
                accept = (reference.getCustomStep().longValue() == currentFeed.getActivityTransactionSteps().get(0).getRawSequence());
            } else {
                accept = currentFeed.getActor2().equals(reference.getCreator());
            }
            // The comparison is strict. With the feed created at 100, a reference created at 100
            // is not counted and one created at 99 is.
            if (reference.getCreatedTime() < createdTime && (accept || isSingleUploader)) {
                n++;
            }
        }

        // The deleted references are checked with the same matching rule, but with a window.
        // Example: feed created at 100; a deleted reference created at 50 and updated at 120
        // counts, one updated at 90 does not, and one updated at exactly 100 still counts.
        references = transaction.getDeletedReferences(null);
        for (BinderEntity reference : references) {
            boolean accept;
            if (reference.getCustomStep() != null) {
                accept = (reference.getCustomStep().longValue() == currentFeed.getActivityTransactionSteps().get(0).getRawSequence());
            } else {
                accept = currentFeed.getActor2().equals(reference.getCreator());
            }
            if (reference.getCreatedTime() < createdTime && createdTime <= reference.getUpdatedTime() && (accept || isSingleUploader)) {
                n++;
            }
        }

        return n;
    }

    /**
     * Picks the viewer label. StringRes.z0 is used when the feed's actor is not among the current
     * user's members and users. The StringRes.qv string is used when the actor is the current
     * user. Otherwise the name comes from ActorNames.getNameFromFeed. Membership is decided by
     * List.contains, so BoardUser.equals settles it, and a null name is turned into "".
     */
    public static String getViewerStatus(Context context, BinderFeed feed) {

        BinderEntity currentUser = feed.getCurrentUser();
        List<BoardUser> users = currentUser.getMembers();
        users.addAll(currentUser.getUsers());

        String statusText = null;
        if (!users.contains(feed.getActor2())) {
            statusText = context.getString(StringRes.z0);
        } else {
            if (feed.isActorMyself()) {
                statusText = context.getString(StringRes.qv);
            } else {
                statusText = ActorNames.getNameFromFeed(feed);
            }
        }

        if (statusText == null) {
            statusText = "";
        }

        return statusText;
    }

    /**
     * Summarises the activity transaction by its step assignees. Each step's assignee is collected
     * in order, the method records whether the current user is among them, and it records whether
     * the steps carry different order numbers. If they do, only the first assignee is named
     * through getSingleRecipientMessage. Otherwise one, two or more assignees select the single,
     * two or many recipient builder. The builders are given feed.getTransaction(), not the
     * activity transaction, for type and title. No activity transaction, or no steps, returns "".
     */
    public static String getTransactionSummary(BinderFeed feed, int format) {
        BinderTransaction transaction = feed.getActivityTransaction();
        if (transaction != null) {
            BinderTransaction tx = feed.getTransaction();
            boolean selfRecipient = false;
            boolean multipleRecipients = false;
            int previousOrder = -1;
            List<BinderTransaction.Step> feedSteps = transaction.getSteps();
            List<User2> participants = new ArrayList<>();
            String actionText = "";

            for (BinderTransaction.Step step : feedSteps) {
                // previousOrder starts at -1, so the first step never sets the flag and any later
                // step with a different order number does. Example: order numbers 1, 1 keep it
                // false and use the two-recipient text; 1, 2 set it and name only the first
                // assignee.
                if (previousOrder != -1 && previousOrder != step.getOrderNumber()) {
                    multipleRecipients = true;
                }
                previousOrder = step.getOrderNumber();
                // Repeated assignees are not removed, so two steps with the same person count as
                // two participants. isMyself is called on each assignee, so getAssignee must not
                // return null.
                User2 participant = step.getAssignee();
                participants.add(participant);
                if (participant.isMyself()) {
                    selfRecipient = true;
                }
            }

            if (multipleRecipients) {
                actionText = getSingleRecipientMessage(tx, participants.get(0), format);
            } else {
                if (participants.size() == 1) {
                    actionText = getSingleRecipientMessage(tx, participants.get(0), format);
                } else if (participants.size() == 2) {
                    // Only the first participant is passed. When selfRecipient is set, the builder
                    // shows the StringRes.XH string in place of that participant's name.
                    actionText = getTwoRecipientsMessage(tx, selfRecipient, participants.get(0), format);
                } else if (!participants.isEmpty()) {
                    actionText = getManyRecipientsMessage(tx, selfRecipient, participants, format);
                }
            }
            return actionText;
        }
        return "";
    }

    public static String getStatusMessage(BinderFeed feed, boolean expandInboxBinder) {
        Context context = ApplicationDelegate.getContext();
        UserBinder inboxBoard = feed.getCurrentUser().getUserBoard();
        int feedType = feed.getType();

        String statusText = "";
        if (feedType == 0) {
            return "";
        }
        String actor;
        // When expandInboxBinder is set and the actor is an active guest, the current user's own
        // name from CoreManager's user manager replaces the contextual actor name. getActor2 is
        // dereferenced here, so the feed needs an actor when the flag is set.
        if (expandInboxBinder && feed.getActor2().isActiveGuest()) {
            actor = CoreManager.getInstance().getUserManager().getCurrentUser().getName();
        } else {
            actor = getActorName(feed);
        }
        // Replaced by the "you" label when the actor is the confirmed user.
        String displayActor = feed.isActorMyself() ? ApplicationDelegate.getStringById(StringRes.qv) : actor;
        // actor is the contextual name. displayActor equals it except when the actor is the
        // current user, in which case it is the StringRes.qv string. Each case uses one or the
        // other depending on how its resource names the actor.
        switch (feedType) {
            case 200:
            case 201: {
                feed.getFileName();
                Page page = feed.getFirstPage();
                if (page != null) {
                    int pageType = page.getPageType();
                    // The first page's type picks the resource. A page type not listed here, or no
                    // first page at all, falls back to StringRes.px. Example: a first page of type
                    // 20 gives rx filled with the actor.
                    switch (pageType) {
                        case 0:
                            statusText = context.getString(StringRes.ux, actor);
                            break;
                        case 10:
                            statusText = context.getString(StringRes.sx, actor);
                            break;
                        case 20:
                            statusText = context.getString(StringRes.rx, actor);
                            break;
                        case 30:
                            statusText = context.getString(StringRes.tx, actor);
                            break;
                        case 40:
                            statusText = context.getString(StringRes.wx, actor);
                            break;
                        case 60:
                            statusText = context.getString(StringRes.qx, actor);
                            break;
                        case 70:
                            statusText = context.getString(StringRes.TB, actor);
                            break;
                        case 90:
                            statusText = context.getString(StringRes.zC, actor);
                            break;
                        default:
                            statusText = context.getString(StringRes.px, actor);
                            break;
                    }
                } else {
                    statusText = context.getString(StringRes.px, actor);
                }
                break;
            }
            case 1121:
            case 1122: {
                // The requester's contact method is the email, or the phone number when the email
                // is empty. Status 30 uses Pt with actor, name and contact, or Qt when there is no
                // contact. Status 10 names only the requester through Ut. Any other status, or no
                // requesting user, gives Bt.
                BoardUser creator = feed.getRequestingUser();
                if (creator==null)
                    statusText = context.getString(StringRes.Bt);
                else {
                    String name = ActorNames.getDisplayName(creator);
                    String conMethod = creator.getEmail();
                    if (TextUtils.isEmpty(conMethod)) {
                        conMethod = creator.getPhoneNumber();
                    }
                    int status = feed.getRequestingUserStatus();
                    if (status == 30) {
                        if (TextUtils.isEmpty(conMethod)) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Qt, actor, name);
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Pt, actor, name, conMethod);
                        }
                    } else {
                        if (status == 10) {
                            statusText = context.getString(StringRes.Ut, name);
                        } else {
                            statusText = context.getString(StringRes.Bt);
                        }
                    }
                }

                break;
            }
            case 100:
                statusText = context.getString(StringRes.SF, actor);
                break;
            case 101:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.OH, actor, feed.getDetailText());
                break;
            case 102: {
                Post boardComment = feed.getBoardComment();
                if (boardComment != null) {
                    // A comment with media, or with a positive media duration, uses R2. Any other
                    // comment is quoted by its fallback name from BinderCommentUtil through WH.
                    // With no board comment the text stays "".
                    if (boardComment.hasMedia() || boardComment.getMediaDuration() > 0) {
                        statusText = context.getString(StringRes.R2, actor);
                    } else {
                        String summary = BinderCommentUtil.getFallbackName(boardComment);
                        statusText = context.getString(StringRes.WH, actor, summary);
                    }
                }
                break;
            }
            case 104:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.Ay, actor);
                break;
            case 230:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.rh, actor);
                break;
            case 240:
                statusText = context.getString(StringRes.HD, actor);
                break;
            case 250: {
                int itemCount = feed.getItemCount();
                // Plural wording is used only above one item. An itemCount of 3 gives By with 3,
                // while 1 or 0 gives yy with the actor alone.
                statusText = itemCount > 1 ? context.getString(StringRes.By, actor, itemCount)
                        : context.getString(StringRes.yy, actor);
                break;
            }
            case 260:
            case 605: {
                Post post = getExpiryFor(feed);
                if (post != null) {
                    if (post.isDeleted()) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.Ay, actor);
                    } else {
                        if (post.hasMedia() || post.getMediaDuration() > 0) {
                            String text = ApplicationDelegate.getStringById(StringRes.sz);
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Wx, actor, text);
                        } else {
                            String summary = BinderCommentUtil.getFallbackName(post);
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Wx, actor, summary);
                        }
                    }
                }
                break;
            }
            case 300:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.RH, actor);
                break;
            case 600:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.UD, displayActor, feed.getTodo().getName());
                break;
            case 602:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.ID, actor);
                break;
            case 603:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.ZG, displayActor);
                break;
            case 604: {
                BaseTask todo = feed.getTodo();
                BoardUser delegate = feed.getFirstEffectedUser();
                if (delegate != null && !TextUtils.isEmpty(delegate.getMessage())) {
                    String todoName = todo.getName();
                    if (delegate.isMyself()) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.Or, todoName);
                    } else {
                        String username = ActorNames.getNameForContact(delegate);
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.Lr, username, todoName);
                    }
                } else {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.aC, displayActor);
                }
                break;
            }
            case 606:
            case 1206:
            case 1231: {
                BinderEntity reference;
                if (feed.getType() == 606) {
                    reference = feed.getTodoReference();
                } else if (feed.getType() == 1206) {
                    reference = feed.getSignatureReference();
                } else if (feed.getType() == 1231) {
                    reference = feed.getTransactionReference();
                } else {
                    reference = null;
                }
                String referenceName;
                if (reference != null) {
                    referenceName = reference.getName();
                } else {
                    referenceName = null;
                }
                if (!feed.isFromTodo() && !feed.isFromTransaction() && !feed.isFromSignature() && !feed.isFromWorkflow()) {
                    if (feed.getType() == 606) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.FG, displayActor, referenceName);
                    } else if (feed.getType() == 1206) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.FG, displayActor, referenceName);
                    } else if (feed.getType() == 1231) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.FG, displayActor, referenceName);
                    } else {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.ph, actor, referenceName);
                    }
                } else {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.JH, displayActor, referenceName);
                }
                break;
            }
            case 607:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.wC, actor);
                break;
            case 608:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.HE, displayActor, feed.getTodo().getName());
                break;
            case 609:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.GF, displayActor, feed.getTodo().getName());
                break;
            case 610: {
                Task t = feed.getTodo();
                if (t != null) {
                    long time = t.getDueDate();
                    if (DateFormatter.isUnset(time)) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.xr, t.getName());
                    } else {
                        String dateStr = DateFormatter.formatDateMaybeTime(time, false);
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.wr, dateStr, t.getName());
                    }
                }
                break;
            }
            case 1000:
            case 1010:
                break;
            case 1100: {
                // The affected users' names are joined with comma and space, so ["A", "B"] becomes
                // "A, B". Relation type 10 uses X9 with the inbox binder's title. Types 20 and 30
                // also pass the related user's display name, or "" when it is missing, through V9
                // and W9. Any other relation type leaves the text "".
                String names = String.join(", ", getUserNames(feed));
                BoardUser relatedUser = feed.getRelatedUser();
                String relatedName;
                if (relatedUser != null) {
                    relatedName = ActorNames.getDisplayNameOfEntity(relatedUser);
                } else {
                    relatedName = null;
                }
                if (TextUtils.isEmpty(relatedName)) {
                    relatedName = "";
                }
                int relationType = feed.getRelationType();
                if (relationType == 10) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.X9, actor, names, BinderUtil.getBinderTitle(inboxBoard));
                } else if (relationType == 20) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.V9, actor, names, BinderUtil.getBinderTitle(inboxBoard), relatedName);
                } else if (relationType == 30) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.W9, actor, names, BinderUtil.getBinderTitle(inboxBoard), relatedName);
                }
                break;
            }
            case 1110:
                // inboxBoard, read at the top from the current user's board, supplies the binder
                // title here and in case 1100.
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.S9, actor, getFirstUserName(feed), BinderUtil.getBinderTitle(inboxBoard));
                break;
            case 1208: {
                SignatureFile signatureFile = feed.getFeedSignatureFile();
                String docTitle = SignatureHelper.getSignatureLabel(feed);
                String recipientName = null;
                // With sign-by-order, only the first fetched signee is named: StringRes.XH when it
                // is the current user, its fallback name otherwise. fetchSignees must return at
                // least one signee here and in the branch below, because get(0) is read without a
                // check.
                if (signatureFile.isSignByOrder()) {
                    List<Signature> orderedSignees = signatureFile.fetchSignees();
                    Signature firstSignature = orderedSignees.get(0);
                    User2 firstOne = firstSignature.getActor();
                    if (firstOne.isMyself()) {
                        recipientName = ApplicationDelegate.getStringById(StringRes.XH);
                    } else {
                        recipientName = ActorNames.getFallbackName(firstOne);
                    }
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.t8, recipientName, docTitle);
                } else {
                    // Signees are deduplicated by User2.equals while the current user's presence
                    // is tracked. The first participant is named unless the current user is
                    // present, in which case XH is used. One participant uses t8, two use s8, and
                    // more use p8 with the number of others. Example: signees A, B, A, C give
                    // three participants and p8 with 2.
                    List<Signature> signees = signatureFile.fetchSignees();
                    List<User2> participants = new ArrayList<>();
                    boolean myselfIncluded = false;
                    for (Signature signee : signees) {
                        User2 participant = signee.getActor();
                        if (!participants.contains(participant)) {
                            participants.add(participant);
                        }
                        if (participant.isMyself()) {
                            myselfIncluded = true;
                        }
                    }
                    User2 firstOne = participants.get(0);
                    if (myselfIncluded) {
                        recipientName = ApplicationDelegate.getStringById(StringRes.XH);
                    } else {
                        recipientName = ActorNames.getFallbackName(firstOne);
                    }

                    if (participants.size() == 1) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.t8, recipientName, docTitle);
                    } else if (participants.size() == 2) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.s8, recipientName, docTitle);
                    } else {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.p8, recipientName, (participants.size() - 1), docTitle);
                    }
                }

                break;
            }
            case 1220:
            case 1232: {
                BinderTransaction tx = feed.getTransaction();
                if (tx != null) {
                    // The first activity step's assignee, if there is one, supplies recipientName
                    // and isMyself. Transaction types 10, 20, 75 and 50 delegate to
                    // getTransactionSummary in long format. Type 77 uses Qe when that assignee is
                    // the current user and Ne otherwise. Any other type takes the last-feed text
                    // from its registry handler. With no transaction the text stays "".
                    List<BinderTransaction.Step> transactionSteps = feed.getActivityTransaction().getSteps();
                    BoardUser selfSignee = null;
                    if (transactionSteps != null && !transactionSteps.isEmpty()) {
                        selfSignee = transactionSteps.get(0).getAssignee();
                    }

                    String docTitle = tx.getTitle();
                    String recipientName = "";
                    boolean isMyself = false;
                    if (selfSignee != null) {
                        if (selfSignee.isMyself()) {
                            recipientName = ApplicationDelegate.getStringById(StringRes.XH);
                        } else {
                            recipientName = ActorNames.getNameForContact(selfSignee);
                        }
                        isMyself = selfSignee.isMyself();
                    }


                    int type = tx.getType();
                    if (type == 10 || type == 20 || type == 75) {
                        statusText = getTransactionSummary(feed, FORMAT_LONG);
                    } else if (type == 50) {
                        statusText = getTransactionSummary(feed, FORMAT_LONG);
                    } else if (type == 77) {
                        if (isMyself) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Qe, docTitle);
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Ne, recipientName, docTitle);
                        }
                    } else {
                        statusText = HandlerRegistry.INSTANCE.handlerForType(type).createLastFeed(ClientInternal.getApplication(), feed).getText();
                    }
                }
                break;
            }
            case 1221: {
                // Only the transaction type matters. Types 10, 20, 50, 75 and 77 each have a
                // resource filled with displayActor, and any other type uses its registry
                // handler's last-feed text.
                int type = feed.getTransactionType();
                if (type == 10) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.y6, displayActor);
                } else if (type == 20) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.x6, displayActor);
                } else if (type == 50) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.B6, displayActor);
                } else if (type == 75) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.z6, displayActor);
                } else if (type == 77) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.D6, displayActor);
                } else {
                    statusText = HandlerRegistry.INSTANCE.handlerForType(type).createLastFeed(ClientInternal.getApplication(), feed).getText();
                }
                break;
            }
            case 1222: {
                BinderTransaction tx3 = feed.getTransaction();
                if (tx3 != null) {
                    String docTitle = tx3.getTitle();
                    String recipientName;
                    // While the transaction status is active, the method returns from inside this
                    // switch and skips the shared return at the end. Otherwise types 10, 20 and 75
                    // name the first activity step's assignee, or StringRes.XH for the current
                    // user. Without activity steps, types 10 and 75 choose by transaction status
                    // 30 or 40 and leave other statuses "", while type 20 uses A. Type 50 uses Ob,
                    // type 77 picks ff or Te by whether activity steps exist, and other types use
                    // the handler.
                    if (feed.isTransactionStatusActive()) {
                        int type = tx3.getType();
                        switch (type) {
                            case 10:
                                return ApplicationDelegate.getStringWithArgs(StringRes.WE, displayActor);
                            case 20:
                                return ApplicationDelegate.getStringWithArgs(StringRes.VE, displayActor);
                            case 50:
                                return ApplicationDelegate.getStringWithArgs(StringRes.aF, displayActor);
                            case 75:
                                return ApplicationDelegate.getStringWithArgs(StringRes.XE, displayActor);
                            case 77:
                                return ApplicationDelegate.getStringWithArgs(StringRes.bF, displayActor);
                            default:
                                return HandlerRegistry.INSTANCE.handlerForType(type).createLastFeed(ClientInternal.getApplication(), feed).getText();
                        }
                    } else {
                        if (tx3.getType() == 10) {
                            if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                                User2 signee = feed.getActivityTransactionSteps().get(0).getAssignee();
                                if (signee.isMyself()) {
                                    recipientName = ApplicationDelegate.getStringById(StringRes.XH);
                                } else {
                                    recipientName = ActorNames.getFallbackName(signee);
                                }
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.u1, recipientName, docTitle);
                            } else {
                                if (feed.getTransactionStatus() == 30) {
                                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.C1, docTitle);
                                } else if (feed.getTransactionStatus() == 40) {
                                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.z1, docTitle);
                                }
                            }
                        } else if (tx3.getType() == 20) {
                            if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                                User2 signee = feed.getActivityTransactionSteps().get(0).getAssignee();
                                if (signee.isMyself()) {
                                    recipientName = ApplicationDelegate.getStringById(StringRes.XH);
                                } else {
                                    recipientName = ActorNames.getFallbackName(signee);
                                }
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.v, recipientName, docTitle);
                            } else {
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.A, docTitle);
                            }
                        } else if (tx3.getType() == 50) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Ob, docTitle);
                        } else if (tx3.getType() == 75) {
                            if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                                User2 signee = feed.getActivityTransactionSteps().get(0).getAssignee();
                                if (signee.isMyself()) {
                                    recipientName = ApplicationDelegate.getStringById(StringRes.XH);
                                } else {
                                    recipientName = ActorNames.getFallbackName(signee);
                                }
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.A7, recipientName, docTitle);
                            } else {
                                if (feed.getTransactionStatus() == 30) {
                                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.G7, docTitle);
                                } else if (feed.getTransactionStatus() == 40) {
                                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.D7, docTitle);
                                }
                            }
                        } else if (tx3.getType() == 77) {
                            if (!CollectionUtils.isEmpty(feed.getActivityTransactionSteps())) {
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.ff, docTitle);
                            } else {
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.Te, docTitle);
                            }
                        } else {
                            statusText = HandlerRegistry.INSTANCE.handlerForType(tx3.getType()).createLastFeed(ClientInternal.getApplication(), feed).getText();
                        }
                    }
                }
                break;
            }
            case 1225: {
                // A non-zero transaction type uses getLaunchActionMessage in long format. Type 0
                // joins actor, clicked action text and title with single spaces, e.g. "Lee Approve
                // Contract", and an empty action text leaves two spaces in the middle.
                // getTransaction must not be null for this type.
                if (feed.getTransaction().getType() != 0) {
                    statusText = getLaunchActionMessage(feed, FORMAT_LONG);
                } else {
                    statusText = String.format("%1$s %2$s %3$s", actor,
                            getTransactionActionText(feed), feed.getTransaction().getTitle());
                }
                break;
            }
            case 1227: {
                BinderTransaction transaction1 = feed.getTransaction();
                // A missing transaction counts as launch type 0 and goes straight to the handler
                // for that type. For the known types, an unset expiration date uses a resource
                // with the title only, and a set date puts the formatted date before the title.
                // timeString is computed once and stays "" when the date is unset.
                int launchType = (transaction1 != null) ? transaction1.getType() : 0;
                if (launchType != 0) {
                    String docTitle = transaction1.getTitle();
                    long postDueDate = feed.getExpirationDate();
                    int type = transaction1.getType();
                    boolean isUnset = DateFormatter.isUnset(postDueDate);
                    String timeString = isUnset ? "" : DateFormatter.formatDateMaybeTime(postDueDate, false);
                    if (type == 10) {
                        if (isUnset) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.M1, docTitle);
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.I1, timeString, docTitle);
                        }
                    } else if (type == 20) {
                        if (isUnset) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.I, docTitle);
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.E, timeString, docTitle);
                        }
                    } else if (type == 50) {
                        if (isUnset) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Xb, docTitle);
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Tb, timeString, docTitle);
                        }
                    } else if (type == 75) {
                        if (isUnset) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.O7, docTitle);
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.K7, timeString, docTitle);
                        }
                    } else if (type == 77) {
                        if (isUnset) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.bf, docTitle);
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.Xe, timeString, docTitle);
                        }
                    } else {
                        statusText = HandlerRegistry.INSTANCE.handlerForType(launchType).createLastFeed(ClientInternal.getApplication(), feed).getText();
                    }
                } else {
                    statusText = HandlerRegistry.INSTANCE.handlerForType(launchType).createLastFeed(ClientInternal.getApplication(), feed).getText();
                }
                break;
            }
            case 1229:
                // getTransaction() is dereferenced without a check for type 1229.
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.EF, displayActor, feed.getTransaction().getTitle());
                break;
            case 1310:
                statusText = context.getString(StringRes.rb);
                break;
            case 1320:
                statusText = context.getString(StringRes.ob);
                break;
            case 1321:
                statusText = context.getString(StringRes.nb);
                break;
            case 270:
            case 1202: {
                // A non-empty resource name uses MH with the actor and that name. An empty or null
                // name uses LH with the actor alone.
                String resourceName = feed.getResourceName();
                if (!TextUtils.isEmpty(resourceName)) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.MH, actor, resourceName);
                } else {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.LH, actor);
                }
                break;
            }
            case 271:
                break;
            case 272: {
                // Case 272 follows the same rule with the file name: EH when it is present, DH
                // otherwise.
                String fileName = feed.getFileName();
                if (!TextUtils.isEmpty(fileName)) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.EH, actor, fileName);
                } else {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.DH, actor);
                }
                break;
            }
            case 500: {
                // allTeamMember starts as true, so an empty affected-user list counts as all team
                // members. getEffectedUsers must not be null, or the loop throws. The loop stops
                // at the first user outside the team.
                List<BoardUser> effectedUsers = feed.getEffectedUsers();
                List<String> userNamesForDisplay = getUserNamesForDisplay(feed);
                boolean allTeamMember = true;
                for (BoardUser boardUser : effectedUsers) {
                    if (!boardUser.isFromTeam()) {
                        allTeamMember = false;
                        break;
                    }
                }
                // With an actor, or any non-team user, the text is about the actor. A first
                // affected user whose id differs from the actor's uses oh with getRecipientName
                // when its assignment type is 100, and uh with the joined display names for other
                // types. Otherwise uH names only the actor. With no actor and only team members,
                // cG or hG is chosen by whether exactly one display name remains.
                if (feed.hasActor() || !allTeamMember) {
                    BoardUser actorUser = feed.getActor2();
                    BoardUser effectedUser = feed.getFirstEffectedUser();
                    // Objects.equals accepts null ids, and two null ids count as equal, which
                    // leads to uH.
                    if (actorUser != null && effectedUser != null && !Objects.equals(actorUser.getUserId(), effectedUser.getUserId())) {
                        if (effectedUser.getAssignmentType() == 100) {
                            statusText = context.getString(StringRes.oh, actor, getRecipientName(feed));
                        } else {
                            String names = String.join(", ", getUserNamesForDisplay(feed));
                            statusText = context.getString(StringRes.uh, actor, names);
                        }
                    } else {
                        statusText = context.getString(StringRes.uH, actor);
                    }
                } else {
                    String names = String.join(", ", userNamesForDisplay);
                    statusText = (userNamesForDisplay.size() == 1) ?
                            context.getString(StringRes.cG, names) :
                            context.getString(StringRes.hG, names);
                }
                break;
            }
            case 501:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.vH, actor);
                break;
            case 502: {
                List<String> userNamesForDisplay = getUserNamesForDisplay(feed);
                // The display names of every affected user with a non-empty name are joined into
                // one argument, e.g. "A, B".
                statusText = context.getString(StringRes.rH, actor, String.join(", ", userNamesForDisplay));
                break;
            }
            case 503:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.YG, actor);
                break;
            case 504:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.Jh, actor, getFirstUserName(feed));
                break;
            case 505:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.IH, actor, getFirstUserName(feed));
                break;
            case 506: {
                // The first affected user's access picks the string. Owner access uses NG. Full
                // access uses LG for an owner delegate and MG otherwise. Any other access, or no
                // affected user, uses KG. Every branch passes the actor and getFirstUserName.
                BoardUser effectedUser = feed.getFirstEffectedUser();
                if (effectedUser != null) {
                    if (effectedUser.isOwnerAccess()) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.NG, actor, getFirstUserName(feed));
                    } else {
                        if (effectedUser.isFullAccess()) {
                            statusText = ApplicationDelegate.getStringWithArgs(effectedUser.isOwnerDelegate() ?
                                    StringRes.LG : StringRes.MG, actor, getFirstUserName(feed));
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.KG, actor, getFirstUserName(feed));
                        }
                    }
                } else {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.KG, actor, getFirstUserName(feed));
                }
                break;
            }
            case 700:
                // The folder cases pass the actor and the folder name; 702 and 703 share aH.
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.RG, actor, feed.getFolderName());
                break;
            case 701:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.NH, actor, feed.getFolderName());
                break;
            case 702:
            case 703:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.aH, actor, feed.getFolderName());
                break;
            case 800:
                // The meet cases pass the meet name. 804 leaves out the actor, and 805 goes
                // through context.getString rather than getStringWithArgs.
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.Dh, actor, feed.getMeetName());
                break;
            case 801:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.Bh, actor, feed.getMeetName());
                break;
            case 802:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.xh, actor, feed.getMeetName());
                break;
            case 803:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.wh, actor, feed.getMeetName());
                break;
            case 804:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.yh, feed.getMeetName());
                break;
            case 805:
                statusText = context.getString(StringRes.Qx, actor, feed.getMeetName());
                break;
            case 806:
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.GD, actor, feed.getMeetName());
                break;
            case 1200: {
                SignatureFile signatureFile = feed.getFeedSignatureFile();
                String docTitle = SignatureHelper.getSignatureLabel(feed);
                // The signature file's status selects the text, and the file must not be null.
                // Status 0 uses PF only when the signee was notified and stays "" otherwise.
                // Status 20 repeats the recipient rules of case 1208. Status 40 uses WG with
                // displayActor when signees exist and w8 otherwise. Status 30 uses PF for
                // self-sign and z8 otherwise. Other statuses leave "".
                int status = signatureFile.getStatus2();
                switch (status) {
                    case 0: {
                        if (feed.getFeedSignatureSignee().isSigneeNotified()) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.PF, displayActor, docTitle);
                        }
                        break;
                    }

                    case 20: {
                        if (signatureFile.isSignByOrder()) {
                            List<Signature> orderedSignees = signatureFile.fetchSignees();
                            Signature firstSignature = orderedSignees.get(0);
                            User2 firstOne = firstSignature.getActor();
                            String recipientName;
                            if (firstOne.isMyself()) {
                                recipientName = ApplicationDelegate.getStringById(StringRes.XH);
                            } else {
                                recipientName = ActorNames.getFallbackName(firstOne);
                            }
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.t8, recipientName, docTitle);
                        } else {
                            List<Signature> signees = signatureFile.fetchSignees();
                            List<User2> participants = new ArrayList<>();
                            boolean myselfIncluded = false;
                            for (Signature signee : signees) {
                                User2 participant = signee.getActor();
                                if (!participants.contains(participant)) {
                                    participants.add(participant);
                                }
                                if (participant.isMyself()) {
                                    myselfIncluded = true;
                                }
                            }
                            User2 firstOne = participants.get(0);
                            String recipientName;
                            if (myselfIncluded) {
                                recipientName = ApplicationDelegate.getStringById(StringRes.XH);
                            } else {
                                recipientName = ActorNames.getFallbackName(firstOne);
                            }

                            if (participants.size() == 1) {
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.t8, recipientName, docTitle);
                            } else if (participants.size() == 2) {
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.s8, recipientName, docTitle);
                            } else {
                                statusText = ApplicationDelegate.getStringWithArgs(StringRes.p8, recipientName, (participants.size() - 1), docTitle);
                            }
                        }
                        break;
                    }

                    case 40: {
                        List<Signature> signees = signatureFile.fetchSignees();
                        if (signees != null && !signees.isEmpty()) {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.WG, displayActor, docTitle);
                        } else {
                            statusText = ApplicationDelegate.getStringWithArgs(StringRes.w8, docTitle);
                        }
                        break;
                    }
                    case 30: {
                        statusText = feed.isSelfSign() ?
                                ApplicationDelegate.getStringWithArgs(StringRes.PF, displayActor, docTitle) :
                                ApplicationDelegate.getStringWithArgs(StringRes.z8, docTitle);
                        break;
                    }
                }
                break;
            }
            case 1201: {
                statusText = ApplicationDelegate.getStringWithArgs(StringRes.bH, displayActor);
                break;
            }
            case 1204: {
                SignatureFile signatureFile = feed.getFeedSignatureFile();
                // A missing signature file is treated as due time 0 and gives bC. A non-zero time
                // that DateFormatter still calls unset shows the iD string as its time text. The
                // current user as actor gets ew with the time; other actors get mH with their name
                // and the time.
                long dueTime = signatureFile != null ? signatureFile.getDueDate() : 0;
                if (dueTime == 0) {
                    statusText = ApplicationDelegate.getStringWithArgs(StringRes.bC, displayActor);
                } else {
                    String timeString;
                    if (DateFormatter.isUnset(dueTime)) {
                        timeString = ApplicationDelegate.getStringById(StringRes.iD);
                    } else {
                        timeString = DateFormatter.formatDateMaybeTime(dueTime, false);
                    }
                    if (feed.isActorMyself()) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.ew, timeString);
                    } else {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.mH, actor, timeString);
                    }
                }
                break;
            }
            case 1205: {
                SignatureFile signatureFile = feed.getFeedSignatureFile();
                // With no signature file the text stays "". An unset due date uses G8 with the
                // file name; a set one puts the formatted date before the name in D8.
                if (signatureFile != null) {
                    long dueTime = signatureFile.getDueDate();
                    if (DateFormatter.isUnset(dueTime)) {
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.G8, signatureFile.getName());
                    } else {
                        String timeString = DateFormatter.formatDateMaybeTime(dueTime, false);
                        statusText = ApplicationDelegate.getStringWithArgs(StringRes.D8, timeString, signatureFile.getName());
                    }
                }
                break;
            }
            default:
                // Any feed type without its own case, including ones handled elsewhere such as
                // 1230 or 1400, shows the generic StringRes.Bt text.
                statusText = context.getString(StringRes.Bt);
                break;
        }
        return statusText;
    }

    /**
     * Generate message for one-recipient cases.
     */
    public static String getSingleRecipientMessage(BinderTransaction transaction, User2 participant,
                                                   int format) {
        // Builds the one-recipient sentence for a transaction in the requested format. The
        // recipient is the StringRes.XH string when it is the current user, and its fallback name
        // otherwise. Types 10, 20, 75, 40 and 50 have a fixed resource per format. Other types,
        // and type 78 in the branch below, take their resource from the HandlerRegistry handler's
        // createDetails for the sub type. An unknown format, or a resource id of 0, returns "".
        int resId = 0;
        String actionText = "";
        String recipientName;
        if (participant.isMyself()) {
            recipientName = ApplicationDelegate.getStringById(StringRes.XH);
        } else {
            recipientName = ActorNames.getFallbackName(participant);
        }

        int txType = transaction.getType();
        String labelKey = transaction.getSubType();
        String docTitle = transaction.getTitle();

        // Type 78 takes its own path unless its sub type equals the one excluded literal, compared
        // without case. In that case it falls to the else branch, where 78 matches no fixed id and
        // is still resolved through the handler like any other type.
        if (txType == 78 && !"Jumio".equalsIgnoreCase(labelKey)) {
            // createDetails is called twice: first to read the resource id, then, bound to the
            // transaction, to read the label that fills the first placeholder.
            resId = HandlerRegistry.INSTANCE.handlerForType(txType).createDetails(ClientInternal.getApplication(), labelKey, format).getTextResId();
            if (resId != 0) {
                String labelText = HandlerRegistry.INSTANCE.handlerForType(txType).createDetails(ClientInternal.getApplication(), labelKey, format)
                        .withTransaction(transaction).getLabel();

                // Long format adds the document title as a third argument. Medium and short pass
                // only the label and the recipient, so the two calls look the same.
                if (format == FORMAT_LONG) {
                    actionText = ApplicationDelegate.getStringWithArgs(resId, labelText, recipientName, docTitle);
                } else if (format == FORMAT_MEDIUM) {
                    actionText = ApplicationDelegate.getStringWithArgs(resId, labelText, recipientName);
                } else if (format == FORMAT_SHORT) {
                    actionText = ApplicationDelegate.getStringWithArgs(resId, labelText, recipientName);
                }
            }
        } else {
            // Each format has its own table for the same five types. The long resources take
            // recipient and title, while medium and short take the recipient only.
            if (format == FORMAT_LONG) {
                if (txType == 10) {
                    resId = StringRes.u1;
                } else if (txType == 20) {
                    resId = StringRes.v;
                } else if (txType == 75) {
                    resId = StringRes.A7;
                } else if (txType == 40) {
                    resId = StringRes.ig;
                } else if (txType == 50) {
                    resId = StringRes.Jb;
                } else {
                    resId = HandlerRegistry.INSTANCE.handlerForType(txType).createDetails(ClientInternal.getApplication(), labelKey, format).getTextResId();
                }
                // A 0 id from the handler leaves actionText as "" rather than formatting an empty
                // resource.
                if (resId != 0) {
                    actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName, docTitle);
                }
            } else if (format == FORMAT_MEDIUM) {
                if (txType == 10) {
                    resId = StringRes.s1;
                } else if (txType == 20) {
                    resId = StringRes.t;
                } else if (txType == 75) {
                    resId = StringRes.s7;
                } else if (txType == 40) {
                    resId = StringRes.gg;
                } else if (txType == 50) {
                    resId = StringRes.Hb;
                } else {
                    resId = HandlerRegistry.INSTANCE.handlerForType(txType).createDetails(ClientInternal.getApplication(), labelKey, format).getTextResId();
                }
                if (resId != 0) {
                    actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName);
                }
            } else if (format == FORMAT_SHORT) {
                if (txType == 10) {
                    resId = StringRes.t1;
                } else if (txType == 20) {
                    resId = StringRes.u;
                } else if (txType == 75) {
                    resId = StringRes.t7;
                } else if (txType == 40) {
                    resId = StringRes.hg;
                } else if (txType == 50) {
                    resId = StringRes.Ib;
                } else {
                    resId = HandlerRegistry.INSTANCE.handlerForType(txType).createDetails(ClientInternal.getApplication(), labelKey, format).getTextResId();
                }
                if (resId != 0) {
                    actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName);
                }
            }
        }

        return actionText;
    }

    /**
     * Generate message for two-recipient cases.
     */
    public static String getTwoRecipientsMessage(BinderTransaction transaction, boolean selfRecipient,
                                                 User2 participant, int format) {
        // Builds the two-recipient wording. The named recipient is the StringRes.XH string when
        // the current user is one of the two, otherwise the given participant's fallback name.
        // Types 10, 20, 75, 79, 50 and 30 have fixed resources per format. There is no handler
        // fallback, so any other type, or an unknown format, returns "".
        int resId = 0;
        String actionText = "";
        String recipientName;
        if (selfRecipient) {
            recipientName = ApplicationDelegate.getStringById(StringRes.XH);
        } else {
            recipientName = ActorNames.getFallbackName(participant);
        }

        int txType = transaction.getType();
        String docTitle = transaction.getTitle();
        // In long format the resource receives the recipient and the document title. In the medium
        // and short branches it receives the recipient alone.
        if (format == FORMAT_LONG) {
            if (txType == 10) {
                resId = StringRes.r1;
            } else if (txType == 20) {
                resId = StringRes.s;
            } else if (txType == 75) {
                resId = StringRes.z7;
            } else if (txType == 79){
                resId = StringRes.Ir;
            } else if (txType == 50) {
                resId = StringRes.Gb;
            } else if (txType == 30) {
                resId = StringRes.Na;
            }
            if (resId != 0) {
                actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName, docTitle);
            }
        } else if (format == FORMAT_MEDIUM) {
            if (txType == 10) {
                resId = StringRes.p1;
            } else if (txType == 20) {
                resId = StringRes.q;
            } else if (txType == 75) {
                resId = StringRes.x7;
            } else if (txType == 79){
                resId = StringRes.Gr;
            } else if (txType == 50) {
                resId = StringRes.Eb;
            } else if (txType == 30) {
                resId = StringRes.La;
            }
            if (resId != 0) {
                actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName);
            }
        } else if (format == FORMAT_SHORT) {
            if (txType == 10) {
                resId = StringRes.q1;
            } else if (txType == 20) {
                resId = StringRes.r;
            } else if (txType == 75) {
                resId = StringRes.y7;
            } else if (txType == 79){
                resId = StringRes.Hr;
            } else if (txType == 50) {
                resId = StringRes.Fb;
            } else if (txType == 30) {
                resId = StringRes.Ma;
            }
            if (resId != 0) {
                actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName);
            }
        }

        return actionText;
    }

    /**
     * Generate message for more than two recipient cases.
     */
    public static String getManyRecipientsMessage(BinderTransaction transaction, boolean selfRecipient,
                                                  List<User2> participants, int format) {
        // The type table has the same shape as the two-recipient builder, but each resource also
        // receives the number of other recipients, participants.size() - 1; four participants give
        // 3. The list must be non-empty, because its first element is read before any check. When
        // the current user is among them, StringRes.XH replaces the first name.
        User2 participant = participants.get(0);
        int resId = 0;
        String actionText = "";
        String recipientName;
        if (selfRecipient) {
            recipientName = ApplicationDelegate.getStringById(StringRes.XH);
        } else {
            recipientName = ActorNames.getFallbackName(participant);
        }

        int txType = transaction.getType();
        String docTitle = transaction.getTitle();
        if (format == FORMAT_LONG) {
            if (txType == 10) {
                resId = StringRes.o1;
            } else if (txType == 20) {
                resId = StringRes.p;
            } else if (txType == 75) {
                resId = StringRes.w7;
            } else if (txType == 79){
                resId = StringRes.Fr;
            } else if (txType == 50) {
                resId = StringRes.Db;
            } else if (txType == 30) {
                resId = StringRes.Ka;
            }
            if (resId != 0) {
                // Argument order for long format is recipient, count of others, then title. Medium
                // and short drop the title.
                actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName, (participants.size() - 1), docTitle);
            }
        } else if (format == FORMAT_MEDIUM) {
            if (txType == 10) {
                resId = StringRes.m1;
            } else if (txType == 20) {
                resId = StringRes.n;
            } else if (txType == 75) {
                resId = StringRes.u7;
            } else if (txType == 79){
                resId = StringRes.Dr;
            } else if (txType == 50) {
                resId = StringRes.Bb;
            } else if (txType == 30) {
                resId = StringRes.Ia;
            }
            if (resId != 0) {
                actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName, (participants.size() - 1));
            }
        } else if (format == FORMAT_SHORT) {
            if (txType == 10) {
                resId = StringRes.n1;
            } else if (txType == 20) {
                resId = StringRes.o;
            } else if (txType == 75) {
                resId = StringRes.v7;
            } else if (txType == 79){
                resId = StringRes.Er;
            } else if (txType == 50) {
                resId = StringRes.Cb;
            } else if (txType == 30) {
                resId = StringRes.Ja;
            }
            if (resId != 0) {
                actionText = ApplicationDelegate.getStringWithArgs(resId, recipientName, (participants.size() - 1));
            }
        }

        return actionText;
    }

    /**
     * Status message of the last feed of the given binder.
     */
    public static String getBinderStatusMessage(UserBinder binder) {
        // Renders the binder's last feed, with expandInboxBinder set to the inner board's inbox
        // flag. The binder, its inner board and the last feed must be non-null, because
        // getStatusMessage dereferences the feed.
        BinderEntity board = binder.getInnerBoard();
        BinderFeed lastFeed = board.getLastFeed();
        return getStatusMessage(lastFeed, board.isInbox());
    }

    /**
     * Whether the time stamp lies within the configured time window; -1 means no limit.
     */
    public static boolean isRecentTimestamp(long timeStamp) {
        // -1 disables the check, so every timestamp counts as recent.
        long threshold = CoreManager.getInstance().getBinderManager().getRetentionTime();
        if (threshold == -1) {
            return true;
        }
        long currentTime = MyProfileInteractorImpl.getInstance().getSettings().getAppproxyServerTime();
        // A server time of 0 or less is replaced by the device clock in milliseconds, so
        // timestamps are compared on that scale.
        currentTime = (currentTime <= 0) ? System.currentTimeMillis() : currentTime;
        // The difference is taken as an absolute value, so a timestamp ahead of now also passes
        // when it is close enough. Example: threshold 1000, now 5000 and a timestamp of 4200 give
        // 800, which is true; a timestamp of 6500 gives 1500, which is false.
        return Math.abs(currentTime - timeStamp) <= threshold;
    }

    /**
     * The result is isActorMyself, with one exception. When the first page has type 20, feed
     * status is not hidden in settings and the actor is the current user, the result is true only
     * if the page's last feed flag is 0.
     */
    public static boolean isAwaitingAction(BinderFeed item) {
        boolean isConfirmed = item.isActorMyself();

        Page page = item.getFirstPage();
        if (page != null) {
            if ((page.getPageType() == 20)) {
                if (!MyProfileInteractorImpl.getInstance().getSettings().isFeedStatusHidden() && isConfirmed) {
                    return (page.getLastFeedFlag() == 0);
                }
            }
        }

        return isConfirmed;
    }

    public static boolean isWithinTimeWindow(BinderFeed input, long timeWindow) {
        if (input == null)
            return false;

        // Unlike isRecentTimestamp, the server time is used without any fallback to the device
        // clock. A window of -1 accepts every non-null feed, and a null feed gives false.
        long currentTime = MyProfileInteractorImpl.getInstance().getSettings().getAppproxyServerTime();
        return (timeWindow == -1) || (Math.abs(currentTime - input.getCreatedTime()) <= timeWindow);
    }

    /**
     * True only when newFeed has type 1200, equals currentFeed by BinderFeed.equals, and has a
     * signature file whose status is 20. Every other combination, including a null newFeed, gives
     * false.
     */
    public static boolean isPendingForCurrentUser(BinderFeed currentFeed, BinderFeed newFeed) {
        if (newFeed != null && newFeed.getType() == 1200 &&
                newFeed.equals(currentFeed)) {

            SignatureFile doc = newFeed.getFeedSignatureFile();
            if (doc != null) {
                return (doc.getStatus2() == 20);
            }
        }
        return false;
    }

    /**
     * Builds the owner label from the first affected user. A placeholder id is resolved by
     * PeerNames against the current user's last workflow. The current user gets the StringRes.XH
     * string, and anyone else gets the ActorNames owner name. With no affected user the label is
     * "".
     */
    public static String getOwnerLabel(Context context, BinderFeed item) {
        String ownerName = "";
        BoardUser boardItemOwner = item.getFirstEffectedUser();
        if (boardItemOwner != null) {
            if (boardItemOwner.isPlaceholderId()) {
                ownerName = PeerNames.getName(ApplicationDelegate.getContext(), item.getCurrentUser().getLastWorkflow(), boardItemOwner.getUserId());
            } else if (boardItemOwner.isMyself()) {
                ownerName = ApplicationDelegate.getStringById(StringRes.XH);
            } else {
                ownerName = ActorNames.getOwnerName(item);
            }
        }
        return ownerName;
    }

    /**
     * Types 10, 20, 50, 30 and 79 are worded by getFirstActionMessage. For other types, the first
     * step's actions are matched against the first log's clicked button id, as in
     * getTransactionActionText. Type 75 and type 77 build fixed wording on a match. Other types
     * take the handler's taken-action text and keep searching when it is empty. Missing steps,
     * logs or actions return "". The feed's transaction must not be null.
     */
    public static String getLaunchActionMessage(BinderFeed feed, int format) {
        if (feed == null) {
            return "";
        }
        BinderTransaction tx = feed.getTransaction();
        int type = tx.getType();

        if (type == 10 ||
                type == 20 ||
                type == 50 ||
                type == 30 ||
                type == 79) {
            return getFirstActionMessage(feed, format);
        }

        List<BinderTransaction.Step> steps = feed.getTransactionSteps();
        if (CollectionUtils.isEmpty(steps))
            return "";
        List<BinderTransaction.ActionLog> logs = feed.getTransactionStepLogs();
        if (CollectionUtils.isEmpty(logs))
            return "";

        BinderTransaction.Step step = steps.get(0);
        List<BinderTransaction.StepAction> actions = step.getActions();
        if (CollectionUtils.isEmpty(actions))
            return "";
        String user = getActorName(feed);
        // user becomes the StringRes.qv string when the actor is the current user, the same
        // substitution as displayActor in getStatusMessage.
        user = feed.isActorMyself() ? ApplicationDelegate.getStringById(StringRes.qv) : user;
        String docTitle = tx.getTitle();
        BinderTransaction.ActionLog log = logs.get(0);

        for (int i = 0; i < actions.size(); i++) {
            BinderTransaction.StepAction action = actions.get(i);

            if (action.id != null && action.id.equals(log.getClickButtonId())) {
                if (type == 75) {
                    // Type 75 wording depends on the first activity step's status, which is 0 when
                    // there are no activity steps. Status 20 uses one pair of resources for step
                    // type 100 and another for other step types. Status 30 uses a third pair. Any
                    // other status returns "".
                    List<BinderTransaction.Step> activitySteps = feed.getActivityTransaction().getSteps();
                    int activityStatus = 0;
                    if (!activitySteps.isEmpty()) {
                        BinderTransaction.Step activityStep = activitySteps.get(0);
                        if (activityStep != null) {
                            activityStatus = activityStep.getStatus();
                        }
                    }

                    int resId = 0;
                    if (activityStatus == 20) {
                        if (step.getType() == 100) {
                            // Long format returns at once with both user and title. Medium and
                            // short only pick a resId and share the one-argument getString after
                            // the branches.
                            if (format == ItemStatusText.FORMAT_LONG) {
                                return ApplicationDelegate.getContext().getString(StringRes.gG, user, docTitle);
                            } else if (format == ItemStatusText.FORMAT_MEDIUM) {
                                resId = StringRes.eG;
                            } else if (format == ItemStatusText.FORMAT_SHORT) {
                                resId = StringRes.fG;
                            }
                        } else {
                            if (format == ItemStatusText.FORMAT_LONG) {
                                return ApplicationDelegate.getContext().getString(StringRes.NF, user, docTitle);
                            } else if (format == ItemStatusText.FORMAT_MEDIUM) {
                                resId = StringRes.MF;
                            } else if (format == ItemStatusText.FORMAT_SHORT) {
                                resId = StringRes.QF;
                            }
                        }
                    } else if (activityStatus == 30) {
                        if (format == ItemStatusText.FORMAT_LONG) {
                            return ApplicationDelegate.getContext().getString(StringRes.RE, user, docTitle);
                        } else if (format == ItemStatusText.FORMAT_MEDIUM) {
                            resId = StringRes.QE;
                        } else if (format == ItemStatusText.FORMAT_SHORT) {
                            resId = StringRes.TE;
                        }
                    } else {
                        return "";
                    }
                    return ApplicationDelegate.getContext().getString(resId, user);
                } else if (type == 77) {
                    int resId = 0;
                    // A matched action whose type is ACTION_TYPE_LAUNCH uses the hF, gF and kF
                    // resources. Any other action type uses FE, EE and ME.
                    if ("ACTION_TYPE_LAUNCH".equals(action.type)) {
                        if (format == ItemStatusText.FORMAT_LONG) {
                            return ApplicationDelegate.getContext().getString(StringRes.hF, user, docTitle);
                        } else if (format == ItemStatusText.FORMAT_MEDIUM) {
                            resId = StringRes.gF;
                        } else if (format == ItemStatusText.FORMAT_SHORT) {
                            resId = StringRes.kF;
                        }
                    } else {
                        if (format == ItemStatusText.FORMAT_LONG) {
                            return ApplicationDelegate.getContext().getString(StringRes.FE, user, docTitle);
                        } else if (format == ItemStatusText.FORMAT_MEDIUM) {
                            resId = StringRes.EE;
                        } else if (format == ItemStatusText.FORMAT_SHORT) {
                            resId = StringRes.ME;
                        }
                    }
                    return ApplicationDelegate.getContext().getString(resId, user);
                } else {
                    String label = HandlerRegistry.INSTANCE.handlerForType(type)
                            .createTakenActionFeed(ClientInternal.getApplication(), feed, action, format).getText();
                    if (!TextUtils.isEmpty(label)) {
                        return label;
                    }
                }
            }
        }

        // This part is reached when no action matched, or when the handler's text was empty. For
        // type 77, a MANUAL_COMPLETE_ACTION log gives mF or wF when the step's assignee is the
        // feed's actor, and nF or xF naming the assignee otherwise; long format has no wording
        // here and ends with "". Other types use the handler's empty-feed text.
        if (type == 77) {
            if ("MANUAL_COMPLETE_ACTION".equals(log.getType())) {
                BoardUser signee = step.getAssignee();
                String signeeName;
                if (signee.isMyself()) {
                    signeeName = ApplicationDelegate.getStringById(StringRes.qv);
                } else {
                    signeeName = ActorNames.getNameForContextual(signee, feed.getCurrentUser());
                }

                BoardUser currentUser = feed.getActor2();
                if (format == ItemStatusText.FORMAT_MEDIUM) {
                    // currentUser holds the feed's actor, so this compares the step's assignee
                    // with the actor, not with the signed-in user.
                    if (signee.equals(currentUser)) {
                        return ApplicationDelegate.getStringWithArgs(StringRes.mF, user);
                    } else {
                        return ApplicationDelegate.getStringWithArgs(StringRes.nF, user, signeeName);
                    }
                } else if (format == ItemStatusText.FORMAT_SHORT) {
                    if (signee.equals(currentUser)) {
                        return ApplicationDelegate.getStringWithArgs(StringRes.wF, user);
                    } else {
                        return ApplicationDelegate.getStringWithArgs(StringRes.xF, user, signeeName);
                    }
                }
            }
        } else {
            String label = HandlerRegistry.INSTANCE.handlerForType(type)
                    .createEmptyFeed(ClientInternal.getApplication(), feed, format).getText();
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
        }
        return "";
    }

    /**
     * True when the actor is the current user, or when the board's self member is the current user
     * and is allowed to respond. getSelfMember must not return null.
     */
    public static boolean canRespond(BinderFeed item) {
        BoardUser myBoardUser = item.getCurrentUser().getSelfMember();
        return item.isActorMyself() || (myBoardUser.isMyself() && myBoardUser.isAllowedResponse());
    }

    public static String getFirstActionMessage(BinderFeed feed, int format) {
        // Worded from the first activity step, while type and title come from
        // feed.getTransaction(). Types 10, 20 and 50 use fixed resources: long with user and
        // title, medium and short with user only. Other types pass the step's first action, or
        // null when it has none, to the handler's taken-action text. No activity steps, or empty
        // handler text, return "".
        List<BinderTransaction.Step> steps = feed.getActivityTransactionSteps();
        if (CollectionUtils.isEmpty(steps))
            return "";
        BinderTransaction.Step step = steps.get(0);
        List<BinderTransaction.StepAction> actions = step.getActions();
        BinderTransaction.StepAction action = (actions != null && !actions.isEmpty()) ? actions.get(0) : null;
        BinderTransaction tx = feed.getTransaction();
        int type = tx.getType();
        String docTitle = tx.getTitle();
        String user = getActorName(feed);
        user = feed.isActorMyself() ? ApplicationDelegate.getStringById(StringRes.qv) : user;

        if (type == 10) {
            if (format == ItemStatusText.FORMAT_LONG) {
                return ApplicationDelegate.getContext().getString(StringRes.oE, user, docTitle);
            } else {
                int resId = 0;
                if (format == ItemStatusText.FORMAT_MEDIUM) {
                    resId = StringRes.nE;
                } else if (format == ItemStatusText.FORMAT_SHORT) {
                    resId = StringRes.pE;
                }

                return ApplicationDelegate.getContext().getString(resId, user);
            }

        } else if (type == 20) {
            if (format == ItemStatusText.FORMAT_LONG) {
                return ApplicationDelegate.getContext().getString(StringRes.ND, user, docTitle);
            } else {
                int resId = 0;
                if (format == ItemStatusText.FORMAT_MEDIUM) {
                    resId = StringRes.MD;
                } else if (format == ItemStatusText.FORMAT_SHORT) {
                    resId = StringRes.OD;
                }

                return ApplicationDelegate.getContext().getString(resId, user);
            }

        } else if (type == 50) {
            if (format == ItemStatusText.FORMAT_LONG) {
                return ApplicationDelegate.getContext().getString(StringRes.XF, user, docTitle);
            } else {
                int resId = 0;
                if (format == ItemStatusText.FORMAT_MEDIUM) {
                    resId = StringRes.WF;
                } else if (format == ItemStatusText.FORMAT_SHORT) {
                    resId = StringRes.YF;
                }

                return ApplicationDelegate.getContext().getString(resId, user);
            }

        } else {
            String label = HandlerRegistry.INSTANCE.handlerForType(type)
                    .createTakenActionFeed(ClientInternal.getApplication(), feed, action, format).getText();
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
        }
        return "";
    }

    /**
     * Same result as isActorMyself.
     */
    public static boolean isCurrentUserTurn(BinderFeed item) {
        return item.isActorMyself();
    }

    /**
     * The main title for the list display.
     */
    public static String getTransactionTitle(BinderFeed item) {
        String text;
        WorkflowStep workflowStep = item.getWorkflowStep();
        if (workflowStep != null) {
            text = BinderActionUtil.getStepTypeLabel(workflowStep, false);
        } else {
            BinderTransaction tx = item.getTransaction();
            if (tx != null) {
                text = BinderActionUtil.getTransactionLabel(tx, false);
            } else {
                if (item.getTodo() != null) {
                    text = ApplicationDelegate.getStringById(StringRes.or);
                } else if (item.getFeedSignatureFile() != null) {
                    text = ApplicationDelegate.getStringById(StringRes.k8);
                } else {
                    text = "";
                }
            }
        }

        return text;
    }

    /**
     * Contextual name of the feed's actor, resolved against the feed's current user by ActorNames.
     */
    public static String getActorName(BinderFeed item) {
        return ActorNames.getNameForContextual(item.getActor2(), item.getCurrentUser());
    }

    public static String getDisplayName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }

        String name;
        int feedType = feed.getType();
        if (feedType == 500) {
            name = getActorName(feed);
        } else if (feedType == 501) {
            BoardUser effectedUser = feed.getFirstEffectedUser();
            if (effectedUser != null && (effectedUser.isBoardGroupUser() || effectedUser.isBoardMemberType())) {
                name = effectedUser.getTeamName();
            } else {
                name = getActorName(feed);
            }

        } else if ((feedType == 502) ||
                (feedType == 503) ||
                (feedType == 504) ||
                (feedType == 505) ||
                (feedType == 506)) {
            BoardUser actor = feed.getActor2();
            if (actor != null && (actor.isBoardGroupUser() || actor.isBoardMemberType())) {
                name = actor.getTeamName();
            } else {
                name = getActorName(feed);
            }
        } else if (feedType == 610) {
            BaseTask todo = feed.getTodo();
            if (todo != null) {
                name = String.format("\"%s\"", todo.getName());
            } else {
                name = "\"\"";
            }
        } else {
            name = getActorName(feed);
        }

        if (TextUtils.isEmpty(name)) {
            name = ApplicationDelegate.getContext().getString(StringRes.Kg).toLowerCase();
        }
        return name;
    }

    /**
     * Returns the post that belongs to the feed type, or null.
     */
    public static Post getExpiryFor(BinderFeed feed) {
        // Only types 102, 260 and 605 have a post; every other type returns null. getStatusMessage
        // calls this for 260 and 605, and feed must not be null.
        Post post = null;
        switch (feed.getType()) {
            case 102:
                post = feed.getBoardComment();
                break;
            case 260:
                post = feed.getFlowComment();
                break;
            case 605:
                post = feed.getTodoComment();
                break;
            default:
                break;
        }
        return post;
    }

    /**
     * The first affected user is named by team name when it is a board group user, and by
     * contextual name otherwise. With no affected user, the actor's name is used. A null or empty
     * result becomes the lowercased StringRes.Kg string, and a null item returns "".
     */
    public static String getRecipientName(BinderFeed item) {
        if (item == null) {
            return "";
        }
        String name = "";
        BoardUser effectedUser = item.getFirstEffectedUser();
        if (effectedUser != null) {
            if (effectedUser.isBoardGroupUser()) {
                name = effectedUser.getTeamName();
            } else {
                name = ActorNames.getNameForContextual(effectedUser, item.getCurrentUser());
            }
        } else {
            name = getActorName(item);
        }
        if (name == null || TextUtils.isEmpty(name)) {
            name = ApplicationDelegate.getContext().getString(StringRes.Kg).toLowerCase();
        }

        return name;
    }

    /**
     * Null entries and empty names are skipped, so the list can be shorter than the affected
     * users. Group users give their team name and others give ActorNames.getDisplayNameForActor. A
     * null item or a null user list gives an empty list.
     */
    public static List<String> getUserNames(BinderFeed item) {
        if (item == null) {
            return new ArrayList<>();
        }

        List<String> userNames = new ArrayList<>();
        List<BoardUser> users = item.getEffectedUsers();
        if (users != null) {
            for (BoardUser user : users) {
                if (user == null) {
                    continue;
                }
                String name = user.isBoardGroupUser() ? user.getTeamName() :
                        ActorNames.getDisplayNameForActor(user, item.getCurrentUser());
                if (!TextUtils.isEmpty(name)) {
                    userNames.add(name);
                }
            }
        }
        return userNames;
    }

    /**
     * Differs from getUserNames in two ways: the team name is also used for board member types,
     * and other users get the contextual name. This is the list getStatusMessage joins for cases
     * 500 and 502.
     */
    public static List<String> getUserNamesForDisplay(BinderFeed item) {
        if (item == null) {
            return new ArrayList<>();
        }

        List<String> userNames = new ArrayList<>();
        List<BoardUser> users = item.getEffectedUsers();
        if (users != null) {
            for (BoardUser user : users) {
                if (user == null) {
                    continue;
                }
                String name = (user.isBoardGroupUser() || user.isBoardMemberType()) ? user.getTeamName() :
                        ActorNames.getNameForContextual(user, item.getCurrentUser());
                if (!TextUtils.isEmpty(name)) {
                    userNames.add(name);
                }
            }
        }
        return userNames;
    }

    /**
     * Returns a state code for type 200 feeds; a null feed or any other type gives 0. With neither
     * a resource nor a first page the result is 1, and a first page without a resource gives 0.
     */
    public static int getCompletionState(BinderFeed feed) {
        if (feed == null) {
            return 0;
        }
        int completionState = 0;

        if (feed.getType() == 200) {
            if (feed.getResource() != null ||
                    feed.getFirstPage() != null) {
                if (feed.getResource() == null) {
                    return completionState;
                }

                Resource file = feed.getResource();
                int fileItemStatus = file.getStatus();
                String fileExt = BinderInteractor.getFileType(file.getFileBaseName());
                boolean documentType = BinderInteractor.isPreviewableType(fileExt);
                // For files that are not previewable, text files map status 40 to 6. Status 20 or
                // 30 gives 5 when the page count is positive and equals the loaded pages list
                // size, and 4 otherwise. Other statuses give 4. Example: page count 3 with 3
                // loaded pages gives 5, with 2 loaded gives 4. Non-text files give 4 at sequence 0
                // and 5 otherwise.
                if (!documentType) {
                    if (BinderInteractor.isTextType(file.getFileBaseName())) {
                        if (40 == fileItemStatus) {
                            completionState = 6;
                        } else if (30 == fileItemStatus ||
                                20 == fileItemStatus) {
                            int pageSize = feed.getPagesCount();
                            if (pageSize > 0 && pageSize == feed.getPages().size())
                                completionState = 5;
                            else
                                completionState = 4;
                        } else {
                            completionState = 4;
                        }
                    } else {
                        if (file.getSequence() == 0L) {
                            completionState = 4;
                        } else {
                            completionState = 5;
                        }
                    }
                    return completionState;
                }
                // Previewable files with pages but no first page give 2 unless the status is 40,
                // which gives 6. Every other previewable case reaches the 1 below.
                if (feed.getFirstPage() == null && feed.getPagesCount() != 0) {
                    if (feed.getFirstPage() == null && 40 != fileItemStatus) {
                        return 2;
                    }
                    return 6;
                }
            }
            completionState = 1;
        }

        return completionState;
    }

    /**
     * A first page of type 60 defers to getFileTitle, which can still return "" when the feed type
     * does not pass its gate. Otherwise the file comes from the feed, then from the resource, then
     * from the first page. A non-empty file name is returned. An unnamed file on a page of type 0
     * gets the StringRes.Pu string, and everything else gives "".
     */
    public static String getDescription(BinderFeed currentFeed) {
        if (currentFeed == null) {
            return "";
        }

        Page firstPage = currentFeed.getFirstPage();
        if ((firstPage != null) && (firstPage.getPageType() == 60)) {
            return getFileTitle(currentFeed);
        }

        Document2 file = currentFeed.getFile();
        Resource item = currentFeed.getResource();
        if (file == null && item != null) {
            file = item.getResourceFile();
        }
        if (file == null && firstPage != null) {
            file = firstPage.getFile();
        }

        if (file == null) {
            return "";
        }

        String name = file.getName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        Page page = currentFeed.getFirstPage();
        if (page != null && page.getPageType() == 0) {
            return ApplicationDelegate.getContext().getString(StringRes.Pu);
        }

        return "";
    }

    /**
     * The title of the action a feed is about, or "" when it has none.
     */
    public static String getActionTitle(Context context, BinderFeed feed) {
        // The transaction's title, with "" when there is no transaction or the title is null. The
        // feed itself must not be null.
        BinderTransaction tx = feed.getTransaction();
        String title = tx != null ? tx.getTitle() : null;
        return title != null ? title : "";
    }
}
