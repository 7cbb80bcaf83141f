/*
 * Static helpers that answer questions about binders (the UserBinder wrapper and its BinderEntity)
 * and build their display text. They cover meet timing (start, end, join and restart windows),
 * chat review and blocking rules, channel status derived from relation records, member lookup and
 * matching, retention-time merging, and a few asynchronous server requests. Many checks come in
 * pairs, one taking a UserBinder and a near-mirror taking a BinderEntity, so a change to one
 * usually belongs in its twin as well. The class keeps no mutable state of its own. It reads the
 * shared singletons CoreManager, MyProfileInteractorImpl and SdkManager, and the request helpers
 * report back through a Callback.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;

import app.ApplicationDelegate;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.util.Log;

import app.feature.MeetFeatureConfig;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.RelationManager;
import app.feed.RelationManager;
import app.livechat.MEPClientDelegate;
import app.resources.ChatCallbacks;
import app.resources.ClientInternal;
import app.resources.MepClient;
import app.resources.StringRes;
import rpc.BinderService;
import app.chat.settings.ChatConfig;
import app.binder.support.InteractorFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class BinderUtil {
    private static final String TAG = "BinderUtil";

    /**
     * Eight hours in milliseconds (8 × 3,600 × 1,000 = 28,800,000). isEnded and canJoinMeet add it
     * to a scheduled end time as a grace period.
     */
    public static final Long EIGHT_HOURS = 8 * 3600 * 1000L;
    /**
     * Puts owners before non-owners, then orders by ascending sequence. Two owners, or two
     * non-owners, fall through to the sequence comparison. joinMemberNames and joinEntityNames
     * sort with it, so it decides whose names appear first in a title.
     */
    private static final Comparator<BoardUser> PRIORITY_ORDER = new Comparator<BoardUser>() {
        @Override
        public int compare(BoardUser user1, BoardUser user2) {
            if (user1.isOwner() && !user2.isOwner()) {
                return -1;
            } else if (!user1.isOwner() && user2.isOwner()) {
                return 1;
            } else {
                return Long.compare(user1.getSequence(), user2.getSequence());
            }

        }
    };

    /**
     * Null or empty input gives "". Lengths 8 and 9 are split 3-3-rest, length 10 is split 3-4-3,
     * and any other length is returned unchanged. For example, "12345678" becomes "123 456 78" and
     * "1234567890" becomes "123 4567 890".
     */
    public static String formatPhone(String phone) {
        if (TextUtils.isEmpty(phone))
            return "";
        if (phone.length() == 8)
            return String.format("%s %s %s", phone.substring(0, 3), phone.substring(3, 6), phone.substring(6));
        else if (phone.length() == 9)
            return String.format("%s %s %s", phone.substring(0, 3), phone.substring(3, 6), phone.substring(6));
        else if (phone.length() == 10)
            return String.format("%s %s %s", phone.substring(0, 3), phone.substring(3, 7), phone.substring(7));
        else
            return phone;
    }

    /**
     * Decides whether a chat needs attention before use. The order of checks matters: a peer
     * change or a client member in a support chat returns true before any per-type check runs.
     * Types other than conversation and shared channel end at false. A null entity is never
     * flagged.
     */
    public static boolean needsReview(BinderEntity entity) {
        if (entity == null)
            return false;

        if (entity.isPeerChanged())
            return true;

        if (hasPrimaryMember(entity))
            return true;

        if (entity.isConversation()) {
            BoardUser peerUser = entity.getOwner();
            BoardUser first = getCounterpartMember(entity);
            // Both the owner and the counterpart must exist, be enabled, and not be deactivated as
            // resolveUser reports it. resolveUser prefers the relation or business-member record
            // over the bare board user. If either side fails any test, the conversation needs
            // review.
            if (peerUser == null || peerUser.isDisabled() || resolveUser(peerUser).isDeactivated() ||
                    first == null || first.isDisabled() || resolveUser(first).isDeactivated()) {
                return true;
            }
        } else if (entity.isSharedChannel()) {
            // A shared channel whose status is 10 or 20 (see getChannelStatusOfEntity) skips the
            // member checks below and is never flagged.
            if (isChannelActive(entity)) {
                return false;
            }

            BoardUser peerUser = entity.getOwner();
            BoardUser first = getCounterpartMember(entity);
            if (peerUser == null || peerUser.isDisabled() || resolveUser(peerUser).isDeactivated() ||
                    first == null || first.isDisabled() || resolveUser(first).isDeactivated()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a comma-separated title from a member list. It shows at most three names and falls
     * back to a localized placeholder when nobody qualifies.
     */
    private static String joinMemberNames(List<BoardUser> members) {
        String memberNames = "";
        String displayName;
        int count;

        // one
        if (members.size() == 1) {
            BoardUser user = members.get(0);
            if (user != null && user.isMyself()) {
                memberNames = ActorNames.getDisplayName(user);
            }
        }
        // group
        else {
            count = 0;
            // Sorts the list it is given in place, so the caller's list is reordered by
            // PRIORITY_ORDER after this call.
            Collections.sort(members, PRIORITY_ORDER);
            for (BoardUser user : members) {
                if (user == null || user.isRemoved())
                    continue;

                displayName = ActorNames.getDisplayName(user);

                // skip myself unless the member is a team
                if (user.isTeam() || !user.isMyself()) {
                    if (TextUtils.isEmpty(memberNames)) {
                        memberNames = String.format("%s", displayName);
                    } else {
                        memberNames = String.format("%s, %s", memberNames, displayName);
                    }
                    count++;
                }

                // At most 3 members' display name included
                if (count >= 3) {
                    break;
                }
            }
        }

        // Make sure memberNames is not empty
        if (TextUtils.isEmpty(memberNames)) {
            // Reached, for example, by a group holding only myself and removed members, or by a
            // single non-self member.
            memberNames = ApplicationDelegate.getString(StringRes.no_members_title);
        }
        return memberNames;
    }

    public static boolean hasMultipleMembers(UserBinder chat) {
        return chat != null && chat.getMemberCount() > 1;
    }

    /**
     * Asks the server to bump a content-library use count. The type string and sequence come from
     * whichever instanceof branch matches first, so a class matching several branches is reported
     * under the earliest one.
     */
    public static void increaseContentUseCount(EntityBase file, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("INCREASE_CONTENT_LIBRARY_USED_COUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(file.getObjectId());
        if (file instanceof SignatureFile) {
            req.addParam("type", "signature");
            req.addParam("sequence", ((SignatureFile) file).getSequence());
        } else if (file instanceof BinderTransaction) {
            req.addParam("type", "transaction");
            req.addParam("sequence", ((BinderTransaction) file).getSequence());
        } else if (file instanceof Task) {
            req.addParam("type", "todo");
            req.addParam("sequence", ((Task) file).getSequence());
        } else if (file instanceof Document2) {
            req.addParam("type", "file");
            req.addParam("sequence", ((Document2) file).getSequence());
        } else {
            // For any other entity type nothing is sent and the callback is never invoked.
            Log.w(TAG, "increaseUseCount: entity not recognized!!");
            return;
        }
        Log.d(TAG, "increaseUseCount: req={}", req);
        // Success calls onSuccess(null) and any other status calls onError3 with the server's code
        // and message. A null callback simply gets no report.
        SdkManager.getSdk().startRequestAsync(req, (response, msg) -> {
            Log.d(TAG, "increaseUseCount: response={}", response);
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                if (callback != null) {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Only support chats can be true. The result is true when the member list exists and holds no
     * internal user, which includes an empty list. A null list or any other chat type gives false.
     */
    public static boolean hasNoActiveMembers(BinderEntity entity) {
        if (entity.isSupportChat()) {
            List<BoardUser> members = entity.getMembers();

            if (members != null) {
                for (BoardUser member : members) {
                    if (member.isInternalUser()) {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Auto join to the chat
     */
    public static void autoJoinChat(UserBinder binder, Callback<Void> callback) {
        // The callback must be non-null: each path below invokes it exactly once. Only status 10
        // triggers an acceptBinder call; every other status continues at once.
        if (binder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().getBinderInteractor().acceptBinder(
                    binder, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.i(TAG, "acceptBinder: success");
                            callback.onSuccess(null);
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, message);
                            // A failed accept is only logged and is still reported as
                            // onSuccess(null), so the caller continues the same way whether or not
                            // the join worked.
                            callback.onSuccess(null);
                        }
                    });
        } else {
            callback.onSuccess(null);
        }
    }

    /**
     * True only for a chat that is not archived, not ended by isEnded's rules, already joined, and
     * not yet started.
     */
    public static boolean isJoinable(UserBinder chat) {
        return chat != null && !chat.isArchived() && !isEnded(chat) && chat.isJoined() && !chat.isStarted();
    }

    /**
     * Shared response handler for generateViewToken. A null callback drops the result. On success,
     * the token is the "view_token" string in the response data.
     */
    private static void handleViewTokenResponse(Callback<String> callback, ApiResponse response, String response2) {
        if (callback == null) {
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            callback.onSuccess(response.getData().getString("view_token"));
        } else {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * True only for a support chat that has at least one client among all of its members. Every
     * other chat type gives false without scanning.
     */
    public static boolean hasPrimaryMember(BinderEntity entity) {
        boolean hasPrimaryMember = false;
        if (entity.isSupportChat()) {
            for (BoardUser member : entity.getAllMembers()) {
                if (member.isClient()) {
                    hasPrimaryMember = true;
                    break;
                }
            }
        }

        return hasPrimaryMember;
    }

    /**
     * Requests a view token for the board. Each request gets a fresh random request id, and the
     * result arrives through handleViewTokenResponse.
     */
    public static void generateViewToken(String boardId, Callback<String> callback) {
        ApiRequest req = new ApiRequest("CREATE_BOARD_VIEW_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        Log.i(TAG, "generateViewToken: req={}", req);
        SdkManager.getSdk().startRequestAsync(req, (response, msg) -> handleViewTokenResponse(callback, response, msg));
    }

    /**
     * The threshold of 200 is inclusive, so a chat with exactly 200 members counts. A blocked
     * binder never counts as over the limit, whatever its size.
     */
    public static boolean exceedsMemberLimit(UserBinder chat) {
        if (chat == null) {
            return false;
        } else if (chat.getTotalMembers() >= 200 && !isBlockedBinder(chat)) {
            return true;
        } else {
            return false;
        }
    }

    public static void downloadResource(String boardId, String pageId, final Callback<String>
            callback) {
        // An empty or null board id returns without a request and without invoking the callback.
        if (TextUtils.isEmpty(boardId)) {
            Log.w(TAG, "downloadBinderResource: invalid binder id");
            return;
        }
        ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        try {
            // Integer.valueOf throws for a null or non-numeric pageId. The exception is caught and
            // the request still goes out without a "sequence" parameter.
            req.addParam("sequence", Integer.valueOf(pageId));
        } catch (Exception e) {
            Log.e(TAG, "sequence is non digital");
        }
        Log.d(TAG, "downloadBinderResource: req={}", req);
        SdkManager.getSdk().startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String response2) {
                Log.d(TAG, "downloadBinderResource: response={}", response);
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // A successful response with no data, or with no "properties" object, returns
                    // without calling the callback. The caller then hears nothing.
                    if (response.getData() == null || response.getData().getObject("properties") == null) {
                        return;
                    }
                    if (callback != null) {
                        callback.onSuccess(response.getData().getObject("properties").getString("resource"));
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Updates the relation with the peer of a conversation binder when needed.
     *
     * @param userBinder target binder
     */
    public static void acceptPendingBinder(UserBinder userBinder) {
        // do nothing when conditions are not met
        if (userBinder.isOwner()
                || ClientInternal.isGuestMode()
                || !needsPeerSetup(userBinder)) {
            return;
        }
        // getPrimaryMember returns the owner, or the counterpart when the owner is myself. This
        // relation confirmation proceeds only when that user has a direct relation record.
        BoardUser client = getPrimaryMember(userBinder);
        if (client == null) {
            return;
        }
        UserRelation relation = CoreManager.getInstance().getRelationManager().findRelation(client.getUserId());
        // There is no direct relation with the client
        if (relation == null) {
            return;
        }

        // A new interactor is created and initialized for each call. confirmRelation is given a
        // null callback, so its result is neither observed nor reported.
        UserRelationInteractorImpl userRelationInteractor = new UserRelationInteractorImpl();
        userRelationInteractor.init(SdkManager.getSdk(), null);
        userRelationInteractor.confirmRelation(relation, false, null);
    }

    public static boolean isFeatureEnabled() {
        return MyProfileInteractorImpl.getInstance().getSettings().isFeatureEnabled();
    }

    /**
     * Non-support chats give false. A support chat gives true only when no member is an internal
     * user who is still active, so an empty member list also gives true.
     */
    public static boolean allMembersAccepted(BinderEntity entity) {
        if (!entity.isSupportChat()) {
            return false;
        }

        for (BoardUser member : entity.getMembers()) {
            if (member.isInternalUser() && !member.isDeactivated()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The default is true. When the client delegate supplies a filter, the filter decides instead.
     * The session's UserBinder for the entity's user board id is wrapped when one exists;
     * otherwise the bare entity is wrapped.
     */
    public static boolean canAddUserInChat(BinderEntity entity) {
        boolean canAdd = true;
        ChatCallbacks.ChatFilter filter = ((MEPClientDelegate) MepClient.getClient()).getAddContentListener();

        if (filter != null && entity != null) {
            Log.d(TAG, "canAddUserInChat: callback to third-party");
            UserBinder binder = CoreManager.getInstance().getSessionManager()
                    .getBinder(entity.getUserBoardId());
            if (binder != null) {
                canAdd = filter.shouldShowChat(new ChatWrapper((new ChatImpl(binder))));
            } else {
                canAdd = filter.shouldShowChat(new ChatWrapper(new ChatImpl(entity)));
            }
        }
        Log.d(TAG, "canAddUserInChat: result={}", canAdd);
        return canAdd;
    }

    /**
     * Returns the first client member of the binder that is not myself and not removed
     *
     * @param binder {@link UserBinder} instance of which the client member should be returned
     * @return first client member
     */
    public static BoardUser getFirstClientMember(UserBinder binder) {
        // Delegates to getFirstActiveMember, which also searches invited members when no current
        // member qualifies. The result can be null.
        return getFirstActiveMember(binder.getEntity());
    }

    /**
     * True only for status 10 with an RSVP status of 0, and only when the binder is scheduled or
     * not yet ended.
     */
    public static boolean isMeetStartable(UserBinder binder) {
        return binder != null && binder.getStatus() == 10
                && binder.getRsvpStatus(true) == 0
                && (binder.isScheduled() || isNotEnded(binder));
    }

    public static boolean isGroupChannel(BinderEntity entity) {
        return ConversationManager.isGroupChannel(entity);
    }

    /**
     * Identical references match immediately. Distinct objects must agree on both the id and the
     * board id.
     */
    public static boolean isSameBinder(UserBinder first, UserBinder second) {
        if (second == null || first == null)
            return false;
        if (first == second)
            return true;
        return first.getId().equals(second.getId())
                && first.getBoardId().equals(second.getBoardId());
    }

    /**
     * For a conversation, the counterpart is the member ConversationManager picks opposite the
     * current user.
     */
    public static BoardUser getRelatedMember(UserBinder binder) {
        return ConversationManager.getCounterpart(binder.getEntity());
    }

    /**
     * This will check if the client needs to show "Restart" action for an ended meet
     *
     * @param binder   user binder
     * @param binders the meet list that from main list
     * @return {@code true} if client can restart
     */
    public static boolean canRestartMeet(UserBinder binder, List<UserBinder> binders) {
        // unscheduled meets cannot be restarted
        if (isUnscheduled(binder)) {
            return false;
        }
        // only an ended meet owned by myself, before its scheduled end time
        if (!binder.isEnded()
                || !binder.getOwner().isMyself()
                || binder.getScheduledEndTime() <= System.currentTimeMillis()) {
            // For example, a meet scheduled to end at 11:00 never shows Restart after 11:00, even
            // if it ended early.
            return false;
        }

        Log.d(TAG, "isMeetCanRestart topic = {}", binder.getTopic());

        // Compares the day the meet actually started with the day it was scheduled to start. The
        // result also gates two of the checks after the loop.
        boolean isSameDay = CountFormatter.isSameDay(binder.getMeetStartTime(), binder.getScheduledStartTime());
        if (!isSameDay) {
            Log.d(TAG, "isMeetCanRestart meetStartTime = {}, scheduledStartTime = {}", CountFormatter.formatTime(binder.getMeetStartTime()), CountFormatter.formatTime(binder.getScheduledStartTime()));
            // The meet did not start on its scheduled day: compare with the schedule end time on the start day
            Calendar scheduleStartTimeCal = Calendar.getInstance();
            scheduleStartTimeCal.setTimeInMillis(binder.getMeetStartTime());

            Calendar scheduleEndTimeCal = Calendar.getInstance();
            scheduleEndTimeCal.setTimeInMillis(binder.getScheduledEndTime());
            // Calendar.set(year, month, day) keeps the scheduled end's time of day but moves it to
            // the day the meet started. For example, a meet scheduled Mon 9:00–10:00 that started
            // Tue 9:30 is compared against Tue 10:00.
            scheduleEndTimeCal.set(scheduleStartTimeCal.get(Calendar.YEAR),
                    scheduleStartTimeCal.get(Calendar.MONTH),
                    scheduleStartTimeCal.get(Calendar.DAY_OF_MONTH));

            // Only scheduled meets are refused at this point; others go on to the list checks.
            if (binder.isScheduled()
                    && scheduleEndTimeCal.getTimeInMillis() <= System.currentTimeMillis()) {
                Log.d(TAG, "isMeetCanRestart meet's schedule date is not today and meet is past the today's schedule end time");
                return false;
            }
        }

        // stopTimeMeets gathers every ended meet in the list, including this binder when the list
        // holds it. currentDayMeets gathers meets scheduled on this meet's start day; it is filled
        // before the other tests, so started or ended meets count in it too.
        List<UserBinder> stopTimeMeets = new ArrayList<>();
        List<UserBinder> currentDayMeets = new ArrayList<>();
        for (UserBinder meet :
                binders) {
            if (meet == null) continue;

            // meets scheduled on the day this meet started
            if (CountFormatter.isSameDay(binder.getMeetStartTime(), meet.getScheduledStartTime())) {
                currentDayMeets.add(meet);
            }

            // another meet is in progress
            if (meet.isStarted()) {
                // Any started meet in the list blocks a restart. The loop returns at once, so the
                // remaining meets are not examined.
                Log.d(TAG, "isMeetCanRestart meet ({}) is started ", meet.getTopic());
                return false;
            }

            // collect ended meets
            if (meet.isEnded()) {
                // The continue skips the same-day scheduling test below, so an ended meet on the
                // same day never blocks.
                stopTimeMeets.add(meet);
                continue;
            }

            // another meet is scheduled on the same day
            if (CountFormatter.isSameDay(binder.getMeetStartTime(), meet.getScheduledStartTime())) {
                // A pending meet, neither started nor ended, scheduled on the day this meet
                // started blocks a restart.
                Log.d(TAG, "isMeetCanRestart meet ({}) is scheduled ", meet.getTopic());
                return false;
            }
        }

        // If the list holds no ended meet, for example when it is empty or lacks this binder, the
        // method ends with false.
        if (!stopTimeMeets.isEmpty()) {
            // a scheduled meet that started on another day needs a meet scheduled on that day
            if (binder.isScheduled() && !isSameDay && currentDayMeets.isEmpty()) {
                // An empty currentDayMeets means no meet in the list was scheduled on the day this
                // one actually started.
                Log.d(TAG, "isMeetCanRestart no today's schedule time's meet ({})", binder.getTopic());
                return false;
            }

            //If the meeting is scheduled and ended before scheduled start time, cannot restart
            if (binder.isScheduled() && binder.getMeetEndTime() < binder.getScheduledStartTime() && isSameDay) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is ended before schedule start time", binder.getTopic());
                return false;
            }

            // sort ended meets by start time
            Collections.sort(stopTimeMeets,
                    (o1, o2) -> compareByStartTime(o1, o2));

            // the last ended meet can be restarted
            if (binder.equals(stopTimeMeets.get(stopTimeMeets.size() - 1))) {
                // The sort key is getSortKey, so ended meets are ordered by actual start, or by
                // scheduled start when that is 0. Only a binder equal to the latest of them
                // returns true. For example, with ended meets started at 9:00 and 14:00, only the
                // 14:00 meet shows Restart.
                Log.d(TAG, "isMeetCanRestart meet ({}) is the last ended meet and show restart", binder.getTopic());
                return true;
            }
        }

        return false;
    }

    /**
     * A null entity or a social type of 0 gives false. Otherwise the result is true when the
     * channel status is 20 or 10.
     */
    public static boolean isChannelActive(BinderEntity entity) {
        if (entity == null)
            return false;

        return isGroupConversation(entity) && (getChannelStatusOfEntity(entity) == 20 || getChannelStatusOfEntity(entity) == 10);
    }

    /**
     * A null or archived chat gives false. Otherwise the chat is available when the RSVP status
     * chosen by isPeer is 10, or when the binder status is 0.
     */
    public static boolean isAvailable(UserBinder chat, boolean isPeer) {
        if (chat == null)
            return false;

        if (chat.isArchived())
            return false;

        return chat.getRsvpStatus(isPeer) == 10 || chat.getStatus() == 0;
    }

    /**
     * Returns the owner of a Binder, or the counterpart when the owner is myself
     *
     * @param binder {@link UserBinder} from which primary member needs to be extracted
     * @return {@link BoardUser} which is primary member
     */
    public static BoardUser getPrimaryMember(UserBinder binder) {
        // The owner must be non-null. The counterpart returned for a self-owned binder may itself
        // be null.
        BoardUser boardUser = binder.getOwner();

        if (boardUser.isMyself())
            return getRelatedMember(binder);
        else
            return boardUser;
    }

    /**
     * The order of checks below matters: archived, ended, declined and unavailable cases are
     * refused before a started meet is accepted. Only a not-started meet reaches the schedule
     * window.
     */
    public static boolean canJoinMeet(UserBinder binder, boolean isPeer, boolean isChat) {
        if (binder == null)
            return false;
        //if binder is archived then cannot join
        if (binder.isArchived())
            return false;
        //if binder is ended then cannot join
        if (isEnded(binder))
            return false;
        // The isChat flag, not isPeer, selects which RSVP status is read here. The same flag is
        // also passed to isAvailable.
        if (binder.getRsvpStatus(isChat) == 20)
            return false;
        // Callers that are not peers must also be available. Peers skip this requirement.
        if (!isPeer && !isAvailable(binder, isChat))
            return false;

        // started meets can always be joined
        if (binder.isStarted())
            return true;

        if (binder.isEnded())
            return false;

        // scheduled meets can be joined from 30 minutes before start
        long startTime = binder.getScheduledStartTime();
        long endTime = binder.getScheduledEndTime();
        long now = System.currentTimeMillis();

        // The window opens 30 minutes before the scheduled start and closes eight hours after the
        // scheduled end. For example, a meet scheduled 10:00–11:00 is joinable from 9:30 until
        // just before 19:00.
        boolean canJoinScheduled = binder.isScheduled() && (startTime - now <= 30 * 60 * 1000L)
                && (endTime + EIGHT_HOURS) > now;

        // Always true outside the internal app. Inside it, true only when the member list holds no
        // entry for myself.
        boolean notManagedBySchedule = true;
        // Inside the internal app, the participant list is scanned for my own entry. Finding one
        // makes the final check depend on isPeer or availability.
        if (MepClient.isInternalApp()) {
            BoardUser myMember = null;
            List<BoardUser> members = binder.getParticipants();
            for (BoardUser member : members) {
                if (!member.isMyself()) continue;

                myMember = member;
                break;
            }
            notManagedBySchedule = myMember == null;
        }

        // All three must hold: the time window is open, the client has not joined yet, and the
        // meet is either not tracked through my membership entry, or the caller is a peer, or the
        // binder is available.
        if (canJoinScheduled
                && !binder.isJoined() // client has not joined yet
                && (notManagedBySchedule
                    || isPeer
                    || isAvailable(binder, isChat))) {
            return true;
        } else
            return false;
    }

    /**
     * To check if conversation is a plainConversation
     *
     * @param entity conversation entity
     * @return if entity is a plainConversation {@code true} otherwise {@code false}
     */
    public static boolean isPlainConversation(BinderEntity entity) {
        // True only when the entity is none of the nine listed kinds, so a newly added kind is
        // "plain" until it is listed here.
        return !(entity.isChannel() || entity.isConversation() || entity.isSupportChat() || entity.isSharedChannel() || entity.isMeet()
                || entity.isNote() || entity.isTransaction() || entity.isWorkflow() || entity.isFlowTemplate());
    }

    /**
     * Each ContactInfo is compared on one key: email when both sides have one, otherwise user id
     * when both have one, otherwise entity id. A differing email never falls back to the user id.
     * For example, emails a@x and b@x give no match even when the user ids agree. The members list
     * must be non-null.
     */
    public static boolean containsMember(List<ContactInfo> members, BoardUser member) {
        if (member == null) {
            return false;
        }

        int count = members.size();
        String email = member.getEmail();
        String username = member.getUserId();
        // A team member is matched on its team id instead of a user id.
        if (member.isTeam()) {
            username = member.getTeam().getTeamId();
        }
        String id = member.getId();

        for (int i = 0; i < count; i++) {
            ContactInfo contact = members.get(i);
            if (contact == null)
                continue;

            String cEmail = contact.getEmail();
            String cUsername = contact.getUserId();
            String cId = null;

            if (contact.getObject() instanceof EntityBase) {
                cId = ((EntityBase) contact.getObject()).getId();
            }

            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(cEmail)) {
                if (TextUtils.equals(email, cEmail))
                    return true;
            } else if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(cUsername)) {
                if (TextUtils.equals(username, cUsername))
                    return true;
            } else if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(cId)) {
                if (TextUtils.equals(id, cId))
                    return true;
            }
        }

        return false;
    }

    /**
     * Get relation entity or user entity of peer
     */
    public static User2 getPeerEntity(UserBinder binder) {
        BoardUser peerUser = null;

        // Internal users take the peer from ConversationManager. Other users take the last removed
        // member who joined before the peer change, and fall back to the binder owner.
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            peerUser = ConversationManager.getPeerOfBinder(binder);
        } else {
            if (binder.isPeerChanged()) {
                peerUser = findLatestMemberBefore(binder.getPeerChangeTime(), binder.getEntity().getDistinctRemovedUsers());
            }

            if (peerUser == null) {
                peerUser = binder.getOwner();
            }
        }

        if (peerUser == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", binder.getBoardId());
            return null;
        }


        // Use relation object whenever possible
        UserRelation r = CoreManager.getInstance().getRelationManager().findRelation(peerUser.getUserId());
        // The relation record is returned in preference to the board user when one exists for the
        // peer's user id, because it carries relation data.
        if (r != null) {
            return r;
        }

        return peerUser;
    }

    /**
     * Matches on user id alone. A null or empty list, or a null entity, gives false.
     */
    public static boolean hasMatchingId(List<BoardUser> members, User2 entity) {
        if (members != null && members.size() > 0 && entity != null) {
            for (BoardUser member : members) {
                if (member.getUserId().equals(entity.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any non-zero social type counts as a group conversation here. The same test drives the
     * channel-status and title logic.
     */
    public static boolean isGroupConversation(BinderEntity entity) {
        return entity.getSocialType() != 0;
    }

    /**
     * checks if the list {@code members} already contains the {@link ContactInfo} {@code contact}
     *
     * @param members {@code List} which needs to be checked if contains the {@link ContactInfo}
     * @param contact {@link ContactInfo} which needs to be checked if contains in the {@code
     *                members} list
     * @return {@code true} if the {@code members} list contains
     */
    public static boolean containsMatchingMember(List<BoardUser> members, ContactInfo contact) {
        // The mirror of containsMember: the contact's email, user id or entity id is compared
        // against each member with the same one-key precedence. Team members are compared by team
        // id.
        if (contact == null) {
            return false;
        }

        int count = members.size();
        String email = contact.getEmail();
        String username = contact.getUserId();
        String id = null;

        if (contact.getObject() instanceof EntityBase) {
            id = ((EntityBase) contact.getObject()).getId();
        }

        for (int i = 0; i < count; i++) {
            BoardUser member = members.get(i);
            if (member == null)
                continue;

            String mEmail = member.getEmail();
            String mUsername = member.getUserId();
            if (member.isTeam()) {
                mUsername = member.getTeam().getTeamId();
            }
            String mId = member.getId();

            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(mEmail)) {
                if (TextUtils.equals(email, mEmail))
                    return true;
            } else if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(mUsername)) {
                if (TextUtils.equals(username, mUsername))
                    return true;
            } else if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(mId)) {
                if (TextUtils.equals(id, mId))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns one of -1, 0, 10 or 20. For a binder with a social type: -1 when no relation or no
     * client member is found, 20 when the client is disabled, 0 when the client's status is 0, and
     * 10 otherwise.
     */
    public static int getChannelStatus(UserBinder binder) {
        if (hasChannelType(binder)) {
            if (CoreManager.getInstance().getRelationManager().findRelationOf(binder) == null) {
                return -1;
            }
            BoardUser client = RelationManager.getClientMember(binder);
            if (client == null) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", binder.getItemId());
                return -1;
            }
            if (client.isDisabled()) {
                return 20;
            } else if (client.getStatus() == 0) {
                return 0;
            } else {
                return 10;
            }
        } else {
            UserRelation r = CoreManager.getInstance().getRelationManager().findRelationOf(binder);
            if (r != null) {
                int state = r.getRelationStatus();
                // Without a social type, only relation statuses 200 and 100 map to a result (0 and
                // 10). Any other status, or a missing relation, is logged and gives -1.
                if (state == 200) {
                    return 0;
                } else if (state == 100) {
                    return 10;
                }
            }

            Log.w(TAG, "Get channel[id={}] status failed, relation={}", binder.getItemId(), r);
            return -1;
        }
    }

    /**
     * Both lists must describe the same people. Every attendee must be found among the members,
     * and every member except myself (non-team) and removed members must be found among the
     * attendees. Either list being null counts as a match.
     */
    public static boolean matchesAllMembers(List<BoardUser> members, List<ContactInfo> attendees) {
        if (members == null || attendees == null)
            return true;

        for (ContactInfo c : attendees) {
            if (!containsMatchingMember(members, c)) {
                return false;
            }
        }

        for (BoardUser user : members) {
            if ((!user.isTeam() && user.isMyself()) || user.isRemoved()) {
                continue;
            }
            if (!containsMember(attendees, user)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A null entity, or one with no member record for me, gives true. Being the owner or being
     * restricted both make it false.
     */
    public static boolean isNotRestricted(BinderEntity entity) {
        boolean isOwner = false;
        boolean isRestricted = false;
        if (entity != null) {
            BoardUser myMember = entity.getMyMember();
            isOwner = myMember != null && myMember.isOwner();
            isRestricted = myMember != null && myMember.isRestricted();
        }
        return !(isOwner || isRestricted);
    }

    /**
     * Returns 0 outright when float mode is not allowed. Otherwise the ACL retention time is
     * merged with the config's modify-expire time.
     */
    public static long getEarliestRetention(ChatConfig config) {
        if (!MeetFeatureConfig.isFloatModeAllowed()) {
            return 0;
        }
        long runtimeValue = CoreManager.getInstance().getAclManager().getRetentionTime();
        if (config != null) {
            long configValue = config.getModifyExpireTime();
            // A value of -1 on one side yields the other side's value, and two real values yield
            // the smaller. For example, runtime 30 and config 7 give 7, and runtime -1 and config
            // 7 give 7. Without a config, the runtime value is returned as it is.
            if (runtimeValue == -1) {
                return configValue;
            }
            if (configValue == -1) {
                return runtimeValue;
            }
            runtimeValue = Math.min(runtimeValue, configValue);
        }
        return runtimeValue;
    }

    /**
     * The client member's last access time, for relation binders only. Everything else gives 0.
     */
    public static long getChannelReadTime(UserBinder binder) {
        if (RelationManager.isRelationBinder(binder)) {
            BoardUser client = RelationManager.getClientMember(binder);
            if (client != null) {
                return client.getLastAccessedTime();
            }
        }
        return 0;
    }

    /**
     * Frequency 1 gives a daily or every-n-days text. Frequencies 2 and 3 give weekly or monthly
     * texts that list the selected days. Any other frequency, or a null entity, gives "".
     */
    public static String getRepeatDescription(RepeatEntity repeatEntity) {
        String repeatDescription = "";
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 1) {
                if (repeatEntity.getInterval() <= 1) {
                    repeatDescription = ApplicationDelegate.getString(StringRes.repeat_desc_daily);
                } else {
                    repeatDescription = ApplicationDelegate.formatString(StringRes.repeat_desc_every_n_days, repeatEntity.getInterval());
                }
            } else if (repeatEntity.getFreqType() == 2 || repeatEntity.getFreqType() == 3) {
                String selectDays = repeatEntity.getSelectDays().toString();
                // Drops the first and last characters of the list's text form, which are the
                // brackets, and pads the commas with a space.
                selectDays = selectDays.substring(1, selectDays.length() - 1).replace(",", ", ");

                // With no selected days, weekly and monthly repeats produce "".
                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            repeatDescription = ApplicationDelegate.formatString(StringRes.repeat_desc_weekly, selectDays);
                        } else {
                            repeatDescription = ApplicationDelegate.formatString(StringRes.repeat_desc_every_n_weeks, String.valueOf(repeatEntity.getInterval()), selectDays);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeatDescription = ApplicationDelegate.formatString(StringRes.repeat_desc_monthly, selectDays);
                    }
                }
            }
        }

        return repeatDescription;
    }

    /**
     * A running or upcoming meet ends at its scheduled end, or one hour after its actual start
     * when unscheduled. An ended meet uses its actual end and falls back to the scheduled end.
     */
    public static long getEndTime(UserBinder binder) {
        long endTime;
        if (isNotEnded(binder)) {
            if (isUnscheduled(binder)) {
                // For example, an unscheduled meet started at 10:00 reports an end of 11:00.
                endTime = binder.getMeetStartTime() + 3600 * 1000L;
            } else {
                endTime = binder.getScheduledEndTime();
            }
        } else {
            endTime = binder.getMeetEndTime();
            if (endTime == 0) {
                endTime = binder.getScheduledEndTime();
            }
        }
        // When every source is 0, the end is one hour after the actual start.
        if (endTime == 0) {
            endTime = binder.getMeetStartTime() + 3600 * 1000L;
        }
        return endTime;
    }

    /**
     * Mirrors getEndTime: the scheduled start is used unless the meet is unscheduled, and an ended
     * meet prefers its actual start. There is no one-hour fallback, so the result can be 0.
     */
    public static long getStartTime(UserBinder binder) {
        long startTime;
        if (isNotEnded(binder)) {
            if (isUnscheduled(binder)) {
                startTime = binder.getMeetStartTime();
            } else {
                startTime = binder.getScheduledStartTime();
            }
        } else {
            startTime = binder.getMeetStartTime();
            if (startTime == 0) {
                startTime = binder.getScheduledStartTime();
            }
        }
        return startTime;
    }

    /**
     * Creates a new interactor for each call and leaves the result to it through the callback.
     */
    public static void fetchBinder(String boardId, Callback<UserBinder> callback) {
        UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
        interactor.fetchBinder(boardId, callback);
    }

    /**
     * All four must hold: retention is on (assumed on when there is no ACL manager), the org's
     * bundle id is empty or "SERVICE_DEFAULT", the org is ready, and the current user is internal.
     */
    public static boolean isBinderSupported() {
        boolean isRetentionEnabled = true;
        if (CoreManager.getInstance().getAclManager() != null)
            isRetentionEnabled = CoreManager.getInstance().getAclManager().isRetentionEnabled();

        String bundleId = CoreManager.getInstance().getOrgManager().getOrg().getBundleId();
        boolean isConfigUploadedToFirebase = !TextUtils.isEmpty(bundleId) && !TextUtils.equals(bundleId, "SERVICE_DEFAULT");
        boolean isConfigAcquired = CoreManager.getInstance().getOrgManager().getOrg().isReady();
        boolean isEnabled = MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser();

        return isRetentionEnabled && !isConfigUploadedToFirebase && isConfigAcquired && isEnabled;
    }

    /**
     * True for a real shared channel, and also for any entity ConversationManager treats as a
     * direct chat for the current user.
     */
    public static boolean isSharedChannel(BinderEntity entity) {
        return entity != null && (entity.isSharedChannel() || isActivePeer(entity));
    }

    /**
     * Archived chats and chats with no positive scheduled start give false.
     */
    public static boolean isScheduledMeet(UserBinder chat) {
        if (chat == null || chat.isArchived()) {
            return false;
        }
        if (chat.getScheduledStartTime() <= 0) {
            return false;
        }
        int state = chat.getRsvpStatus(true);
        // Qualifies when status is 10 with RSVP status 0, or when RSVP status is 30. The result
        // then depends only on whether the meet has ended.
        if ((chat.getStatus() == 10 && state == 0)
                || state == 30) {
            return isNotEnded(chat);
        }
        return false;
    }

    /**
     * Compares item ids only. An empty id on either side gives false, even for two binders that
     * would otherwise match.
     */
    public static boolean isSameBinderId(UserBinder first, UserBinder second) {
        if (second == null || first == null)
            return false;
        if (first == second)
            return true;
        if (TextUtils.isEmpty(first.getItemId()) || TextUtils.isEmpty(second.getItemId())) {
            return false;
        }
        return first.getItemId().equals(second.getItemId());
    }

    /**
     * Orders binders by getSortKey, which is getStartTime. canRestartMeet uses it to find the
     * latest ended meet.
     */
    private static int compareByStartTime(UserBinder ub1, UserBinder ub2) {
        return Long.compare(getSortKey(ub1), getSortKey(ub2));
    }

    /**
     * Same -1 merge as getEarliestRetention, using the config's purge time. Unlike retention, it
     * has no float-mode gate.
     */
    public static long getEarliestPurgeTime(ChatConfig config) {
        long runtimeValue = CoreManager.getInstance().getAclManager().getRetentionTime();
        if (config != null) {
            long configValue = config.getPurgeTime();
            if (runtimeValue == -1) {
                return configValue;
            }
            if (configValue == -1) {
                return runtimeValue;
            }
            runtimeValue = Math.min(runtimeValue, configValue);
        }
        return runtimeValue;
    }

    /**
     * A chat that needs review can never start a chat. A workflow needs workflow status 10. A
     * shared channel qualifies only with a social type of 0. Among the remaining types, only plain
     * conversations and conversations qualify.
     */
    public static boolean canInitiateChat(BinderEntity entity) {
        if (needsReview(entity)) {
            return false;
        }
        if (entity.isWorkflow()) {
            Workflow workflow = entity.getWorkflow();
            return workflow != null && workflow.getStatus() == 10;
        }
        if (isPlainConversation(entity)) {
            return true;
        } else if (entity.isSharedChannel()) {
            return !isGroupConversation(entity);
        } else {
            return entity.isConversation();
        }
    }

    /** The title lists show for a binder (getBinderTitle) or an entity (getEntityTitle). */
    public static String getDisplayTitle(UserBinder binder) {
        return getBinderTitle(binder);
    }

    public static String getDisplayTitle(BinderEntity entity) {
        return getEntityTitle(entity);
    }

    /**
     * The checks run in order of precedence: channel template name, then support-chat naming, then
     * relation or channel-binder naming, then the binder's own name or a member list. A
     * social-type suffix is appended afterwards to every path that reaches the end.
     */
    public static String getBinderTitle(UserBinder binder) {
        Context context = ApplicationDelegate.getContext();

        if (binder == null) {
            return "";
        }
        // A channel with no matching template falls through to the general rules below.
        if (binder.isChannel()) {
            BinderTemplate template = ChannelUtil.getChannelById(binder.getChannelId());
            if (template != null) {
                return template.getName();
            }
        }
        if (binder.isSupportChat()) {
            User2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();

            // Non-internal or unknown users see the org name. Internal users see the client's full
            // name plus a suffix. A support chat with no client member falls through to the
            // general rules.
            if (user == null || !user.isInternalUser()) {
                return CoreManager.getInstance().getOrgManager().getOrg().getName();
            }
            BoardUser boardUser = getFirstClientMember(binder);
            if (boardUser != null) {
                return ActorNames.getFullName(boardUser) + " (" + context.getString(StringRes.support_chat_suffix) + ")";
            }
        }

        String title;
        // For a relation binder, the title names the peer first and then up to two other members,
        // via joinEntityNames.
        if (RelationManager.isRelationBinder(binder)) {
            User2 peer;
            if (binder.isOwner()) {
                peer = getPrimaryMember(binder);
            } else {
                peer = getPeerEntity(binder);
            }
            if (peer == null) {
                peer = binder.getOwner();
            }
            title = joinEntityNames(peer, binder.getEntity().getMembers());

        } else if (isSpecialBinder(binder)) {
            // A channel binder with no primary member is named starting from the current user.
            User2 primary = getPrimaryMember(binder);
            title = joinEntityNames(primary == null
                    ? MyProfileInteractorImpl.getInstance().getCurrentUser() : primary, binder.getEntity().getMembers());
        } else {
            if (binder.isConversation() || binder.isSharedChannel()) {
                title = "";
            } else {
                title = binder.getName();
            }

            // These default names ("Conversation", "Chat", "New Chat", in any case) count as no
            // name, so the member list replaces them.
            boolean isNameNotSet = "Conversation".equalsIgnoreCase(title)
                    || "Chat".equalsIgnoreCase(title)
                    || "New Chat".equalsIgnoreCase(title);

            // Conversations with two or fewer members always use member names, even when they have
            // a custom name. A missing entity leaves the title as it stands.
            if (TextUtils.isEmpty(title) || (binder.isConversation() && (isNameNotSet || binder.getMemberCount() <= 2))) {
                if(binder.getEntity() != null) {
                    title = joinMemberNames(binder.getEntity().getMembers());
                }
            }
        }

        // Social types 10, 30 and 20 each add a localized suffix in parentheses. Any other value
        // adds nothing.
        int socialType = binder.getSocialType();
        if (socialType == 10) {
            title += " (" + context.getString(StringRes.social_type_10_label) + ")";
        } else if (socialType == 30) {
            title += " (" + context.getString(StringRes.social_type_30_label) + ")";
        } else if (socialType == 20) {
            title += " (" + context.getString(StringRes.social_type_20_label) + ")";
        }
        return title;
    }

    /**
     * Same filter rule as canAddUserInChat, but it always wraps the binder itself and does no
     * session lookup.
     */
    public static boolean canAddUserInBinderChat(UserBinder binder) {
        boolean canAdd = true;
        ChatCallbacks.ChatFilter filter = ((MEPClientDelegate) MepClient.getClient()).getAddContentListener();
        if (filter != null && binder != null) {
            Log.d(TAG, "canAddUserInChat: callback to third-party");
            canAdd = filter.shouldShowChat(new ChatWrapper(new ChatImpl(binder)));
        }
        Log.d(TAG, "canAddUserInChat: result={}", canAdd);
        return canAdd;
    }

    /**
     * Builds a short "first+first" label for chats and formats it into a localized pattern. Other
     * binders reuse getBinderTitle inside a separate pattern.
     */
    public static String getBinderDisplayName(UserBinder binder) {
        Context context = ApplicationDelegate.getContext();
        User2 client = MyProfileInteractorImpl.getInstance().getCurrentUser();
        String displayName;

        if (binder.isSharedChannel() || hasChannelType(binder)) {
            String boardName = "";
            // The owner's first name comes first, then the first client member's first name. With
            // no client member, the text ends with "+".
            boardName += binder.getOwner().getFirstName() + "+";
            for (BoardUser user : binder.getEntity().getMembers()) {
                if (user.isClient()) {
                    boardName += user.getFirstName();
                    break;
                }
            }
            displayName = context.getString(StringRes.joined_names_format, boardName);
        } else if (binder.isConversation()) {
            User2 primary = binder.getOwner();
            User2 secondary = getRelatedMember(binder);
            String boardName;

            // The owner goes first when the counterpart is a client or the owner is myself.
            // Otherwise the counterpart goes first. For example, owner A (not me) and non-client
            // counterpart B give "B+A".
            if (secondary.isClient()) {
                boardName = primary.getFirstName() + "+" + secondary.getFirstName();
            }
            else if (primary.isMyself()) {
                boardName = primary.getFirstName() + "+" + secondary.getFirstName();
            } else {
                boardName = secondary.getFirstName() + "+" + primary.getFirstName();
            }

            displayName = context.getString(StringRes.joined_names_format, boardName);
        } else if (binder.isSupportChat()) {
            displayName = context.getString(StringRes.joined_names_format, client.getFirstName());
        } else {
            displayName = context.getString(StringRes.binder_title_format, getBinderTitle(binder));
        }

        return displayName;
    }

    /**
     * A null entity gives false. Otherwise it is true for conversations, shared channels,
     * workflows and plain conversations.
     */
    public static boolean isOverChannelLimit(BinderEntity entity) {
        if (entity == null) {
            return false;
        }

        return entity.isConversation() || entity.isSharedChannel() || entity.isWorkflow() || isPlainConversation(entity);
    }

    /**
     * Only meets with exactly two members qualify. The result is the first member that is neither
     * myself nor a team, or null.
     */
    public static BoardUser getSingleCounterpart(UserBinder chat) {
        BoardUser peer = null;

        if (chat != null && chat.isMeet() && chat.getMemberCount() == 2) {
            for (BoardUser user : chat.getEntity().getMembers()) {
                if (!user.isMyself() && !user.isTeam()) {
                    peer = user;
                    break;
                }
            }
        }

        return peer;
    }

    /**
     * A joined meet that has not started, is not archived, and has not ended.
     */
    public static boolean isPendingJoin(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        return binder.isJoined() && !binder.isStarted()
                && !binder.isArchived()
                && isNotEnded(binder);
    }

    /**
     * The sort key is the start time that getStartTime chooses.
     */
    public static long getSortKey(UserBinder binder) {
        return getStartTime(binder);
    }

    /**
     * The threshold of 200 is inclusive. Entities that need review never count as over the limit.
     */
    public static boolean exceedsEntityMemberLimit(BinderEntity entity) {
        if (entity == null) {
            return false;
        }

        return entity.getMembersCount() >= 200 && !needsReview(entity);
    }

    /**
     * Meets use their actual start once started, otherwise their scheduled start. Other binders
     * use the last feed time, then the entity's update time, then the creation time, each fallback
     * taken when the previous value is 0 or negative.
     */
    public static long getLastActivityTime(UserBinder binder) {
        long time;
        if (binder.isMeet()) {
            if (binder.isStarted()) {
                time = binder.getMeetStartTime();
            } else {
                time = binder.getScheduledStartTime();
            }
        } else {
            time = binder.getLastFeedTime();
            if (time <= 0) {
                time = binder.getEntity().getUpdatedTime();
                if (time <= 0) {
                    time = binder.getCreatedTime();
                }
            }
        }
        return time;
    }

    /**
     * Check if a binder is active and not ended yet.
     *
     * @param chat user binder
     * @return {@code true} if client is active in the binder and the chat has not ended
     */
    public static boolean isAvailableForChat(UserBinder chat) {
        return isPendingActive(chat) || isPendingConversation(chat);
    }

    public static boolean isNotEnded(UserBinder chat) {
        return !isEnded(chat);
    }

    /**
     * Searches current members first and invited members only when none qualifies. The result is
     * the first client that is not myself and not removed, or null.
     */
    public static BoardUser getFirstActiveMember(BinderEntity entity) {
        BoardUser member = null;

        for (BoardUser user : entity.getMembers()) {
            if (!user.isMyself() && !user.isRemoved() && user.isClient()) {
                member = user;
                break;
            }
        }

        if (member == null) {
            for (BoardUser user : entity.getInvitedMembers()) {
                if (!user.isMyself() && !user.isRemoved() && user.isClient()) {
                    member = user;
                    break;
                }
            }
        }

        return member;
    }

    /**
     * Delegates to ConversationManager, passing whether the current user is a client.
     */
    public static boolean isSharedBinder(UserBinder binder) {
        User2 client = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return ConversationManager.isDirectBinder(binder, client.isClient());
    }

    /**
     * Status 20 is never treated as waiting. Otherwise the binder must be joined and neither
     * started nor ended.
     */
    public static boolean isWaitingToStart(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder.getStatus() == 20) {
            return false;
        }

        return binder.isJoined() && !binder.isStarted() && !binder.isEnded();
    }

    /**
     * The UserBinder mirror of needsReview. The same order of checks applies, and an active shared
     * channel short-circuits to false before its member checks.
     */
    public static boolean isBlockedBinder(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder.isPeerChanged()) {
            return true;
        }
        if (hasRelatedMember(binder)) {
            return true;
        }
        if (binder.isConversation()) {
            BoardUser peerUser = binder.getOwner();
            BoardUser first = getRelatedMember(binder);
            if (peerUser == null || peerUser.isDisabled() || resolveUser(peerUser).isDeactivated() || first == null || first.isDisabled() || resolveUser(first).isDeactivated()) {
                return true;
            }
        } else if (binder.isSharedChannel()) {
            if (isActiveChannel(binder)) {
                return false;
            }

            BoardUser peerUser = binder.getOwner();
            BoardUser first = getRelatedMember(binder);
            if (peerUser == null || peerUser.isDisabled() || resolveUser(peerUser).isDeactivated() || first == null || first.isDisabled() || resolveUser(first).isDeactivated()) {
                return true;
            }
        }

        return false;
    }

    public static BoardUser getCounterpartMember(BinderEntity entity) {
        return ConversationManager.getCounterpart(entity);
    }

    public static boolean isChatType(UserBinder binder) {
        return binder.isConversation() || binder.isSharedChannel() || binder.isSupportChat();
    }

    /**
     * Not started, not archived and not ended. Callers add the joined or membership conditions
     * themselves.
     */
    private static boolean isLiveBinder(UserBinder binder) {
        return binder != null && !binder.isStarted()
                && !binder.isArchived()
                && isNotEnded(binder);
    }

    /**
     * Same test as hasPrimaryMember, but a null member list gives false instead of being iterated.
     */
    public static boolean hasRelatedMember(UserBinder binder) {
        boolean hasRelatedMember = false;

        if (binder.isSupportChat()) {
            List<BoardUser> members = binder.getEntity().getAllMembers();
            if (members != null) {
                for (BoardUser member : members) {
                    if (member.isClient()) {
                        hasRelatedMember = true;
                        break;
                    }
                }
            }
        }
        return hasRelatedMember;
    }

    /**
     * Returns the owner of the entity, or the counterpart when the owner is myself
     *
     * @param entity {@link BinderEntity} for which the member needs to be returned
     * @return primary/peer {@link BoardUser}
     */
    public static BoardUser getPrimaryPeer(BinderEntity entity) {
        BoardUser boardUser = entity.getOwner();

        if (boardUser.isMyself())
            return getCounterpartMember(entity);
        else
            return boardUser;
    }

    /**
     * Only a scheduled start of exactly 0 counts as unscheduled. A null binder gives false.
     */
    public static boolean isUnscheduled(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        boolean needUpdate = binder.getScheduledStartTime() == 0;
        if (needUpdate) {
            return true;
        }
        return false;
    }

    /**
     * Same result as isActiveAndLive: joined and live.
     */
    public static boolean isPendingActive(UserBinder chat) {
        if (chat == null) {
            return false;
        }
        if (chat.isJoined()) {
            return isLiveBinder(chat);
        }
        return false;
    }

    /**
     * Binders with no positive scheduled end are excluded, however isEnded judges them.
     */
    public static boolean isEndedWithTime(UserBinder chat) {
        return chat.getScheduledEndTime() > 0 && isEnded(chat);
    }

    /**
     * The BinderEntity mirror of getPeerEntity, with the same internal and external rules and the
     * same preference for a relation record.
     */
    public static User2 getPeerRelationOfEntity(BinderEntity entity) {
        BoardUser peerUser = null;

        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            peerUser = ConversationManager.getPeerOfEntity(entity);
        } else {
            if (entity.isPeerChanged()) {
                peerUser = findLatestMemberBefore(entity.getPeerChangeTime(), entity.getDistinctRemovedUsers());
            }

            if (peerUser == null) {
                peerUser = entity.getOwner();
            }
        }

        if (peerUser == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", entity.getBoardId());
            return null;
        }

        UserRelation r = CoreManager.getInstance().getRelationManager().findRelation(peerUser.getUserId());
        if (r != null) {
            return r;
        }
        return peerUser;
    }

    /**
     * Only conversations qualify. A client user always qualifies, and other users only once
     * joined.
     */
    public static boolean needsPeerSetup(UserBinder binder) {
        if (!binder.isConversation()) {
            return false;
        }

        boolean isClient = MyProfileInteractorImpl.getInstance().getCurrentUser().isClient();
        return isClient || binder.isJoined();
    }

    /**
     * Status 20 gives false. A joined chat only needs to be live. An unjoined chat also needs a
     * membership record for me and no schedule.
     */
    public static boolean isPendingConversation(UserBinder chat) {
        if (chat == null) {
            return false;
        }
        if (chat.getStatus() == 20) {
            return false;
        }
        if (chat.isJoined()) {
            return isLiveBinder(chat);
        }

        if (chat.getEntity().getMyMember() == null && chat.getEntity().getSelfBoardUser() == null) {
            return false;
        }
        if (chat.isScheduled()) {
            return false;
        }

        return isLiveBinder(chat);
    }

    public static boolean isSpecialBinder(UserBinder binder) {
        return ConversationManager.isChannelBinder(binder);
    }

    /**
     * The BinderEntity mirror of getChannelStatus, with the same -1, 0, 10 and 20 results.
     */
    public static int getChannelStatusOfEntity(BinderEntity entity) {
        if (isGroupConversation(entity)) {
            if (CoreManager.getInstance().getRelationManager().findRelation(entity) == null) {
                return -1;
            }
            BoardUser client = RelationManager.getClientMemberOfEntity(entity);
            if (client == null) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", entity.getBoardId());
                return -1;
            }
            if (client.isDisabled()) {
                return 20;
            } else if (client.getStatus() == 0) {
                return 0;
            } else {
                return 10;
            }
        } else {
            UserRelation r = CoreManager.getInstance().getRelationManager().findRelation(entity);
            if (r != null) {
                int state = r.getRelationStatus();
                if (state == 200) {
                    return 0;
                } else if (state == 100) {
                    return 10;
                }
            }

            Log.w(TAG, "Get channel[id={}] status failed, relation={}", entity.getBoardId(), r);
            return -1;
        }
    }

    /**
     * Check if a binder has ended.
     *
     * @param binder user binder
     * @return {@code true} if the binder state is ended(cannot join anymore)
     */
    public static boolean isEnded(UserBinder binder) {
        // The explicit ended flag wins. A started meet is never ended. Otherwise a meet ends eight
        // hours after its scheduled end.
        if (binder.isEnded())
            return true;

        long stopTime;
        long now = System.currentTimeMillis();

        if (binder.isStarted()) {
            // Already started
            return false;
        }

        // For example, a scheduled end of 10:00 counts as ended after 18:00. A scheduled end of 0
        // gives 28,800,000 ms since the epoch, so an unstarted meet with no scheduled end always
        // counts as ended.
        stopTime = binder.getScheduledEndTime() + EIGHT_HOURS;

        return stopTime < now;
    }

    /**
     * True for a shared channel or for a binder ConversationManager treats as a direct chat.
     */
    public static boolean isDirectChat(UserBinder binder) {
        return binder != null && (binder.isSharedChannel() || isSharedBinder(binder));
    }

    /**
     * A null binder or a social type of 0 gives false. Otherwise the result is true when
     * getChannelStatus returns 20 or 10.
     */
    public static boolean isActiveChannel(UserBinder binder) {
        if (binder == null)
            return false;

        return hasChannelType(binder) && (getChannelStatus(binder) == 20 || getChannelStatus(binder) == 10);
    }

    /**
     * Unlike getChannelReadTime, direct chats found by isActivePeer also qualify. The result is 0
     * when no client member is found.
     */
    public static long getChannelReadTimeOfEntity(BinderEntity entity) {
        if (RelationManager.isRelationEntity(entity) ||
                isActivePeer(entity)) {
            BoardUser client = RelationManager.getClientMemberOfEntity(entity);
            if (client != null) {
                return client.getLastAccessedTime();
            }
        }
        return 0;
    }

    /**
     * Same test as isGroupConversation, applied to the UserBinder.
     */
    public static boolean hasChannelType(UserBinder binder) {
        return binder.getSocialType() != 0;
    }

    /**
     * Use this method to check if binder is "Un locked"
     *
     * @return {@code true} if binder is not blocked and can be used
     */
    public static boolean isUnlockedBinder(UserBinder binder) {
        // Blocked binders always give false. The remaining rules match canInitiateChat, except
        // that group chats always qualify.
        if (isBlockedBinder(binder)) {
            return false;
        }
        if (binder.isWorkflow()) {
            Workflow workflow = binder.getWorkflow();
            return workflow != null && workflow.getStatus() == 10;
        }
        if (binder.isGroupChat()) {
            return true;
        }
        if (binder.isSharedChannel()) {
            return !hasChannelType(binder);
        }
        return binder.isConversation();
    }

    /**
     * Same -1 merge as getEarliestRetention, using the config's delete time, with no float-mode
     * gate.
     */
    public static long getEarliestDeleteTime(ChatConfig config) {
        long runtimeValue = CoreManager.getInstance().getAclManager().getRetentionTime();
        if (config != null) {
            long configValue = config.getDeleteTime();
            if (runtimeValue == -1) {
                return configValue;
            }
            if (configValue == -1) {
                return runtimeValue;
            }
            runtimeValue = Math.min(runtimeValue, configValue);
        }
        return runtimeValue;
    }

    /**
     * The BinderEntity mirror of getBinderTitle. Ownership is read from isSelfOwned, and the peer
     * comes from getPrimaryPeer or getPeerRelationOfEntity.
     */
    public static String getEntityDisplayName(BinderEntity entity) {
        Context context = ApplicationDelegate.getContext();

        if (entity == null) {
            return "";
        }
        if (entity.isChannel()) {
            BinderTemplate template = ChannelUtil.getChannelById(entity.getChannelId());
            if (template != null) {
                return template.getName();
            }
        }
        if (entity.isSupportChat()) {
            User2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();

            if (user == null || !user.isInternalUser()) {
                return CoreManager.getInstance().getOrgManager().getOrg().getName();
            }
            BoardUser boardUser = getFirstActiveMember(entity);
            if (boardUser != null) {
                return ActorNames.getFullName(boardUser) + " (" + context.getString(StringRes.support_chat_suffix) + ")";
            }
        }

        String title;
        if (RelationManager.isRelationEntity(entity)) {
            User2 peer;
            if (entity.isSelfOwned()) {
                peer = getPrimaryPeer(entity);
            } else {
                peer = getPeerRelationOfEntity(entity);
            }
            if (peer == null) {
                peer = entity.getOwner();
            }
            title = joinEntityNames(peer, entity.getMembers());

        } else if (isGroupChannel(entity)) {
            User2 primary = getPrimaryPeer(entity);
            title = joinEntityNames(primary == null
                    ? MyProfileInteractorImpl.getInstance().getCurrentUser() : primary, entity.getMembers());
        } else {
            if (entity.isConversation() || entity.isSharedChannel()) {
                title = "";
            } else {
                title = entity.getName();
            }

            boolean isNameNotSet = "Conversation".equalsIgnoreCase(title)
                    || "Chat".equalsIgnoreCase(title)
                    || "New Chat".equalsIgnoreCase(title);

            if (TextUtils.isEmpty(title) || (entity.isConversation() && (isNameNotSet || entity.getMemberCount() <= 2))) {
                title = joinMemberNames(entity.getMembers());
            }
        }

        if (entity.getSocialType() == 10) {
            title += " (" + context.getString(StringRes.social_type_10_label) + ")";
        } else if (entity.getSocialType() == 30) {
            title += " (" + context.getString(StringRes.social_type_30_label) + ")";
        } else if (entity.getSocialType() == 20) {
            title += " (" + context.getString(StringRes.social_type_20_label) + ")";
        }
        return title;
    }

    /**
     * Picks the member with the latest join time that is strictly before the given time. Ties keep
     * the earlier entry in the list, and an empty list gives null.
     */
    private static BoardUser findLatestMemberBefore(long time, List<BoardUser> members) {
        BoardUser latestMember = null;
        for (BoardUser member : members) {
            if (member.getJoinedTime() < time) {
                if (latestMember == null
                        || latestMember.getJoinedTime() < member.getJoinedTime()) {
                    latestMember = member;
                }
            }
        }

        return latestMember;
    }

    public static boolean isActiveAndLive(UserBinder binder) {
        if (binder != null && binder.isJoined()) {
            return isLiveBinder(binder);
        }

        return false;
    }

    /**
     * Returns the relation record when one exists, else the business-member entry, else the given
     * user. Status checks therefore read the most specific record available.
     */
    private static User2 resolveUser(User2 entity) {
        RelationManager manager = CoreManager.getInstance().getRelationManager();
        UserRelation r = manager.findRelation(entity.getUserId());
        if (r != null) {
            return r;
        }

        ResourceEntry re = CoreManager.getInstance().getSyncManager().findBizMember(entity.getUserId());
        if (re != null) {
            return re;
        }

        return entity;
    }

    /**
     * The BinderEntity mirror of getBinderDisplayName. The final branch formats
     * getEntityDisplayName.
     */
    public static String getEntityTitle(BinderEntity entity) {
        Context context = ApplicationDelegate.getContext();
        User2 client = MyProfileInteractorImpl.getInstance().getCurrentUser();
        String displayName;

        if (entity.isSharedChannel() || isGroupConversation(entity)) {
            String boardName = "";
            boardName += entity.getOwner().getFirstName() + "+";
            for (BoardUser user : entity.getMembers()) {
                if (user.isClient()) {
                    boardName += user.getFirstName();
                    break;
                }
            }
            displayName = context.getString(StringRes.joined_names_format, boardName);
        } else if (entity.isConversation()) {
            User2 primary = entity.getOwner();
            User2 secondary = getCounterpartMember(entity);
            String boardName;

            if (secondary.isClient()) {
                boardName = primary.getFirstName() + "+" + secondary.getFirstName();
            }
            else if (primary.isMyself()) {
                boardName = primary.getFirstName() + "+" + secondary.getFirstName();
            } else {
                boardName = secondary.getFirstName() + "+" + primary.getFirstName();
            }

            displayName = context.getString(StringRes.joined_names_format, boardName);
        } else if (entity.isSupportChat()) {
            displayName = context.getString(StringRes.joined_names_format, client.getFirstName());
        } else {
            displayName = context.getString(StringRes.binder_title_format, getEntityDisplayName(entity));
        }

        return displayName;
    }

    /**
     * The checks use the chat's own entity from getEntity, while the title comes from the chat. A
     * missing or default title, or a conversation of at most two members, gives the member-name
     * list.
     */
    public static String getChatTitle(BinderEntity chat) {
        if (chat == null) {
            return "";
        }
        String title = chat.getTitle();
        boolean isNameNotSet = "Conversation".equalsIgnoreCase(title)
                || "Chat".equalsIgnoreCase(title)
                || "New Chat".equalsIgnoreCase(title);
        BinderEntity entity = chat.getEntity();
        if (TextUtils.isEmpty(title) || (entity.isConversation() && (isNameNotSet || entity.getMemberCount() <= 2))) {
            return joinMemberNames(entity.getMembers());
        }
        return title;
    }

    /**
     * A workspace that is not also a workflow.
     */
    public static boolean isPlainWorkspace(UserBinder binder) {
        return binder.isWorkspace() && !binder.isWorkflow();
    }

    /**
     * Generates name list format from {@code owner} & {@code members}
     *
     * @param owner   user entity
     * @param members members of the binder
     */
    private static String joinEntityNames(User2 owner, List<BoardUser> members) {
        // Lists the owner's full name first, then up to two other members.
        String memberNames;
        ArrayList<BoardUser> names = new ArrayList<BoardUser>(members.size());

        // Excludes myself, anyone sharing the owner's user id, anyone flagged as owner, and
        // removed members, so the owner is not repeated.
        for (BoardUser member : members) {
            if (!member.isMyself()
                    && !member.getUserId().equals(owner.getUserId())
                    && !member.isOwner()
                    && !member.isRemoved()) {
                names.add(member);
            }
        }

        Collections.sort(names, PRIORITY_ORDER);

        StringBuilder sb = new StringBuilder();
        sb.append(ActorNames.getFullName(owner));

        // The limit i <= 1 allows two extra names. For example, owner O with remaining members at
        // sequences 7, 2 and 9 gives "O, <seq 2>, <seq 7>".
        for (int i = 0; i < names.size() && i <= 1; i++) {
            sb.append(", ");
            sb.append(ActorNames.getFullName(names.get(i)));
        }

        memberNames = sb.toString();

        return memberNames;
    }

    /**
     * Determine if the entity is a direct conversation with an active peer.
     *
     * @param entity to be checked
     * @return true if the entity is a direct conversation for the current user
     */
    public static boolean isActivePeer(BinderEntity entity) {
        // Delegates to ConversationManager, passing whether the current user is a client.
        User2 client = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return ConversationManager.isDirectEntity(entity, client.isClient());
    }

    /**
     * Same structure as getRepeatDescription, but it uses the shorter label strings.
     */
    public static String getRepeatLabel(RepeatEntity repeatEntity) {
        String repeat = "";
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 1) {
                if (repeatEntity.getInterval() <= 1) {
                    repeat = ApplicationDelegate.getString(StringRes.repeat_label_daily);
                } else {
                    repeat = ApplicationDelegate.formatString(StringRes.repeat_label_every_n_days, Integer.valueOf(repeatEntity.getInterval()));
                }
            } else if (repeatEntity.getFreqType() == 2 || repeatEntity.getFreqType() == 3) {
                String selectDays = repeatEntity.getSelectDays().toString();
                selectDays = selectDays.substring(1, selectDays.length() - 1).replace(",", ", ");

                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            repeat = ApplicationDelegate.formatString(StringRes.repeat_label_weekly, selectDays);
                        } else {
                            repeat = ApplicationDelegate.formatString(StringRes.repeat_label_every_n_weeks, String.valueOf(repeatEntity.getInterval()), selectDays);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeat = ApplicationDelegate.formatString(StringRes.repeat_label_monthly, selectDays);
                    }
                }
            }
        }
        return repeat;
    }

    /**
     * A null binder gives false. Otherwise it is true for conversations, shared channels,
     * workflows and group chats.
     */
    public static boolean isChatLike(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        return (binder.isConversation() || binder.isSharedChannel() || binder.isWorkflow() || binder.isGroupChat());
    }

    /*
     * The names other screens call these checks by.
     */
    public static String getBinderName(UserBinder binder) {
        // Name aliases that forward to the title, display-name and time methods above.
        return getBinderTitle(binder);
    }

    public static String getBinderName(BinderEntity entity) {
        return getEntityTitle(entity);
    }

    public static String getDisplayName(UserBinder binder) {
        return getBinderDisplayName(binder);
    }

    /**
     * Archive time is the merged retention time, so it is also 0 when float mode is not allowed.
     */
    public static long getArchiveTime(ChatConfig config) {
        return getEarliestRetention(config);
    }

    public static long getDeleteTime(ChatConfig config) {
        return getEarliestDeleteTime(config);
    }

    public static long getPurgeTime(ChatConfig config) {
        return getEarliestPurgeTime(config);
    }

    /**
     * The first team among the entity's members, or null when none is a team.
     */
    public static BoardUser getTeamMemberOfEntity(BinderEntity entity) {
        for (BoardUser user : entity.getMembers()) {
            if (user.isTeam()) {
                return user;
            }
        }
        return null;
    }

    public static BoardUser getTeamMemberOfBinder(UserBinder binder) {
        return getTeamMemberOfEntity(binder.getEntity());
    }

    /**
     * A binder the current user owns, the same test BinderFileUtil makes for a file's binder.
     */
    public static boolean isLinkedEntity(BinderEntity entity) {
        BoardUser owner = entity.getOwner();
        // A missing owner gives false.
        return owner != null && owner.isCurrentUser();
    }

    /**
     * The user may write to the binder: as its owner or with editor access (access type 200 or
     * more, as the binder privileges read it).
     */
    public static boolean canWrite(UserBinder binder) {
        // The access-type threshold of 200 is inclusive.
        return binder.isOwner() || binder.getAccessType() >= 200;
    }

    /**
     * Files can't be uploaded to binders while the current org has file upload turned off.
     */
    public static boolean isUploadRestricted(UserBinder binder) {
        return !CoreManager.getInstance().getUserManager().getCurrentGroup().isFileUploadEnabled();
    }

    /**
     * Whether any member of the binder is an external user.
     */
    public static boolean hasExternalMembers(BinderEntity binder) {
        // Stops at the first external member found. An empty member list gives false.
        for (BoardUser member : binder.getMembers()) {
            if (member.isExternal()) {
                return true;
            }
        }
        return false;
    }
}
