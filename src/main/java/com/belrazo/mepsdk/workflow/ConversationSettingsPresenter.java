/*
 * Backs a settings and member-list screen for one board, reached through the MemberPresenter
 * interface plus the interactor, presence and event-bus callbacks it registers for. initialize
 * stores the UserBinder and builds the helpers, and attachView then starts loading. The binder
 * listener's onOfflineChanged marks the board loaded and starts the tag, member and team
 * subscriptions. Member lists flow from the interactor callbacks into onMembersLoaded, then into
 * refreshMemberList, which merges, sorts and splits them into view sections. Most permission
 * queries answer from conversation once binderLoaded is true and from the UserBinder snapshot
 * before that. cleanup undoes the registrations made in initialize and attachView.
 */
package com.belrazo.mepsdk.workflow;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import account2.AccountManager;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.members.MembersUpdateListener;
import com.belrazo.mepsdk.members.UserListPresenter;
import com.belrazo.mepsdk.timeline.TimelineUtils;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FieldState;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.util.Log;

import app.feed.model.ActionResult;
import app.binder.controller.ChatController;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.feed.CoreManager;
import app.feed.ListListener;
import app.feed.MemberManager;
import app.feed.PresenceManager;
import app.feed.RelationManager;
import app.feed.RepositoryListener;
import app.feed.ConversationManager;
import app.feed.PinManager;
import app.livechat.MEPClientDelegate;
import app.resources.ChatCallbacks;
import app.resources.ClientInternal;
import app.resources.FeatureFlags;
import app.resources.MepClient;
import app.binder.support.InteractorFactory;
import app.binder.support.SharedCache;
import app.util.LocalBoardUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The presenter is itself the comment, item and batch-presence listener: the constructor passes it
 * to addListeners, attachView to addItemListener and addBatchStatusListener, and initialize
 * registers it on the default EventBus for onSubscribeEvent.
 */
public class ConversationSettingsPresenter implements MemberPresenter, BinderInteractor.CommentListener,
        BinderInteractor.ItemListener, PresenceManager.BatchStatusListener {

    private static final String TAG = "ConversationSettings";

    /**
     * Cleared by detachView while async requests may still be running, which is why callbacks test
     * it for null before touching the screen.
     */
    private MemberListView2 view;
    /**
     * The UserBinder given to initialize; permission queries fall back to it until binderLoaded
     * becomes true.
     */
    private UserBinder binder;
    /**
     * Replaced in initialize by a new entity carrying only the board id as object id; once
     * binderLoaded is true, most queries read this instead of binder.
     */
    private BinderEntity conversation;

    /**
     * Set true by onOfflineChanged and onSyncFinished and reset to false by attachView; it decides
     * whether conversation or binder answers isLocked, canManage, getTitle and the other dual-path
     * queries.
     */
    private boolean binderLoaded = false;

    /**
     * Holds the non-guest users, plus limited-access guests when the conversation is an inbox,
     * from the latest load; getMemberCount and the section counts use its size.
     */
    private final List<BoardUser> members = new ArrayList<>();
    /**
     * Visible users that survive the type-specific filter in onMembersLoaded, plus extra bots for
     * group conversations.
     */
    private final List<BoardUser> otherMembers = new ArrayList<>();
    /**
     * Cleared and refilled from BinderActionUtil each time refreshMemberList runs with a view
     * attached; getRequiredMembers hands out this same map.
     */
    private final HashMap<String, FieldState> statusMap = new HashMap<>();

    /**
     * When true, users flagged as from a team are skipped in the member lists and the teams list
     * is appended instead, and attachView also registers the item listener.
     */
    private boolean showTeams = true;
    /**
     * Replaced wholesale by the subscribeTeams callback; onItemsAdded removes entries from
     * whichever list is current and onItemsRemoved appends to it.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Records whether the current user came in through a team, taken from the last member load;
     * showsAddLabel returns false when it is set.
     */
    private boolean selfFromTeam = false;

    /**
     * Registered in the constructor; onOfflineChanged is the point where the board counts as
     * loaded and the rest of the setup begins.
     */
    private final BinderInteractor.BinderListener binderListener = new BinderInteractor.EmptyBinderListener() {
        @Override
        public void onOfflineChanged(boolean upToDate) {
            Log.d(TAG, "onOfflineChanged, upToDate={}", upToDate);
            // Set first so that every query made further down, including updateEditability, reads
            // conversation rather than binder.
            binderLoaded = true;
            // Tag changes go to handleSocialSuspended both here and through the comment callbacks,
            // so the suspended flag follows the tag.
            binderInteractor.subscribeTags(new Callback<List<KeyValue>>() {
                @Override
                public void onSuccess(List<KeyValue> items) {
                    handleSocialSuspended(items);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
            // The member count is seeded from the resource's current list and afterwards moved up
            // or down by feedListener as feeds are created or deleted.
            resource.addListener(feedListener);
            memberCount = resource.retrieve().size();
            if (view != null) {
                view.showCount(memberCount);
            }
            // Does something only when the binder status is 10; the same call is repeated from
            // onSyncFinished.
            autoJoinBinder(binder);
            if (view != null) {
                view.showNoMembers();
                view.hideAddButton();
                view.showEmptyState();
                view.hideLoading();
                view.showRefreshing();
                // Member and team subscriptions start only when a view is attached at this moment;
                // otherwise they wait for later listener events to reload.
                subscribeMembers();
                if (showTeams) {
                    subscribeTeams();
                }
                updateEditability();
                view.showBinderInfo(conversation);
            }
        }

        @Override
        public void onItemsUpdated(List<BoardUser> members) {
            Log.d(TAG, "onItemsUpdated()");
            if (view != null) {
                view.showNoMembers();
            }
            reloadMembers(false);
            updateEditability();
        }

        @Override
        public void onItemsLoaded(List<BoardUser> members) {
            Log.d(TAG, "onItemsLoaded()");
            reloadMembers(false);
        }

        // If any deleted member is the current user, the reload is told to check whether the user
        // is still present before rebuilding the list.
        @Override
        public void onItemsDeleted(List<BoardUser> members) {
            Log.d(TAG, "onItemsDeleted()");
            boolean isLeft = false;
            for (BoardUser member : members) {
                if (member.isMyself()) {
                    isLeft = true;
                    break;
                }
            }
            Log.d(TAG, "isLeft = {}", isLeft);
            reloadMembers(isLeft);
        }

        // A closed board only shows the add button; member lists are left untouched.
        @Override
        public void onBinderClosed() {
            Log.d(TAG, "onBinderClosed");
            if (view != null) {
                view.showAddButton();
            }
        }

        // Marks the board loaded even if onOfflineChanged never fired, then reloads members and
        // retries the auto-join.
        @Override
        public void onSyncFinished() {
            Log.d(TAG, "onSyncFinished");
            binderLoaded = true;
            reloadMembers(false);
            autoJoinBinder(binder);
        }

        // Refreshes the screen controls and title info without reloading any member data.
        @Override
        public void onRefresh() {
            Log.d(TAG, "onRefresh");
            if (view != null) {
                view.showNoMembers();
                view.hideAddButton();
                view.showEmptyState();
                updateEditability();
                view.showBinderInfo(conversation);
                view.hideLoading();
            }
        }
    };

    /**
     * Delegates to the static compareMembers so the ordering rules sit in one place.
     */
    private final Comparator<MemberItem> memberComparator = (lhs, rhs) -> compareMembers(lhs, rhs);

    /**
     * Registered with the session manager in initialize and removed in cleanup; only the entry
     * whose board id equals binder's is applied, and the loop stops at that match.
     */
    private final RepositoryListener<UserBinder> teamBinderListener = new RepositoryListener<UserBinder>() {


        @Override
        public void onItemsLoaded(Collection<UserBinder> userBinders) {

        }

        @Override
        public void onCreated(Collection<UserBinder> userBinders) {
            if (view == null) return;
            for (UserBinder userBinder : userBinders) {
                if (userBinder.getBoardId().equals(binder.getBoardId())) {
                    // The editable flag is driven by the matching entry's archive state.
                    view.setEditable(userBinder.isArchive());
                    break;
                }
            }

        }

        @Override
        public void onDeleted(Collection<UserBinder> userBinders) {

        }

        @Override
        public void onUpdated(Collection<UserBinder> userBinders) {
            if (view == null) return;
            for (UserBinder userBinder : userBinders) {
                if (userBinder.getBoardId().equals(binder.getBoardId())) {
                    view.setEditable(userBinder.isArchive());
                    // On updates, the favorite toggle and the manage control are also refreshed,
                    // using the manage check computed from binder.
                    view.setControls(TimelineUtils.canManageBinder(binder), userBinder.isFavorite());
                    break;
                }
            }
        }
    };

    /**
     * Computed once at construction from whether the current user is a client user; many checks
     * below negate it to allow actions only for non-client users.
     */
    private final boolean settingsFlag = MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser();
    private final UserBinderInteractor userBinderInteractor;
    private final PresenceManager presenceManager;
    private final RelationManager relationManager;
    private UserRelation relation;
    private UserRelationInteractorImpl userRelationInteractor;
    private MemberManager memberManager;
    /**
     * Changed only by onOfflineChanged and feedListener, and passed straight to view.showCount.
     */
    private int memberCount;
    /**
     * Derived from the social-suspended tag in handleSocialSuspended; it widens updateEditability
     * and opens the canAddMembers branches.
     */
    private boolean socialSuspended;

    /**
     * Added in initialize only for relation binders where a relation was found, and removed in
     * cleanup under the same condition.
     */
    private final RelationManager.RelationListener relationListener = new RelationManager.RelationListener() {
        @Override
        public void onRelationUpdated(UserRelation relation) {
            if (view != null) {
                view.showNoMembers();
                refreshMemberList();
                updateEditability();
            }
        }

        @Override
        public void onRelationDeleted(UserRelation relation) {
            updateEditability();
        }
    };

    /**
     * Handed to the UserListPresenter, which pushes team member lists that are copied before
     * reaching view.showTeams.
     */
    private final MembersUpdateListener memberListener = new MembersUpdateListener() {
        @Override
        public void onMembersUpdated(List<? extends BoardUser> members) {
            if (view != null) {
                view.showTeams(new ArrayList<>(members));
            }
        }
    };
    private final UserListPresenter userListPresenter;
    private final BinderInteractor binderInteractor;
    private PinManager resource;

    /**
     * The binder listener is attached here, but loading only starts from attachView, which uses
     * the binder stored by initialize.
     */
    public ConversationSettingsPresenter() {
        userBinderInteractor = new UserBindersInteractorImpl();
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.addListeners(binderListener, this);
        userListPresenter = new UserListPresenter(binderInteractor, memberListener);
        presenceManager = CoreManager.getInstance().getTeamManager();
        relationManager = CoreManager.getInstance().getSyncStatus();
    }

    /**
     * The last list given to setVisibleMembers; onBatchStatusChanged writes presence ranks into
     * these same user objects.
     */
    List<BoardUser> presenceMembers;
    private ChatController chatController;
    /**
     * Keeps memberCount in step with feed changes by size deltas: starting from 5 retrieved,
     * onCreated with 2 feeds shows 7 and a later onDeleted with 1 shows 6.
     */
    private ListListener<Feed> feedListener = new ListListener<Feed>() {

        @Override
        public void onUpdated(Collection<Feed> feeds) {

        }

        @Override
        public void onCreated(Collection<Feed> feeds) {
            memberCount += feeds.size();
            if (view != null) {
                view.showCount(memberCount);
            }
        }

        @Override
        public void onDeleted(Collection<Feed> feeds) {
            memberCount -= feeds.size();
            if (view != null) {

                view.showCount(memberCount);
            }
        }
    };

    /**
     * Serves as the tab-state supplier for a newly built ChatController: it returns true when the
     * client delegate has a resend-invitation listener. The cast requires the delegate to be an
     * MEPClientDelegate.
     */
    private static boolean hasChatCallback() {
        MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
        return delegate.getResendInvitationListener() != null;
    }

    /**
     * Only type-user conversations can match; the user id is compared against each participant id
     * of the conversation's last workflow.
     */
    private boolean isInFilterSet(BoardUser user) {
        if (conversation.isTypeUser()) {
            Set<String> filters = WorkflowUtil.getParticipantIds(conversation.getLastWorkflow());
            for (String pid : filters) {
                if (user.getUserId().equals(pid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the current user's status is 0, read from the loaded self board user, or
     * from binder before loading; a missing self user gives false.
     */
    private boolean hasNoOtherOwners() {
        if (binderLoaded) {
            BoardUser me = conversation.getSelfBoardUser();
            return me != null && me.getStatus() == 0;
        } else {
            return binder.getStatus() == 0;
        }
    }

    /**
     * Moves limited-access users and bots into a first section and leaves the rest in a second.
     * For example, on a channel-type binder with [active limited A, deleted bot B, regular C], the
     * first section is [A, B] with active count 2, and the second is [C] with count minus 2.
     */
    private void partitionMembers(List<BoardUser> members, int count) {
        if (members == null || members.isEmpty()) {
            return;
        }
        int activeCount = 0;
        List<BoardUser> auMembers = new ArrayList<>();
        for (BoardUser member : members) {
            if (member.isLimitedAccess() || member.isBot()) {
                auMembers.add(member);
                // A member counts as active unless it is deleted and either not a bot or the
                // binder has no channel type, so deleted bots still count on channel binders.
                if (!(member.isBoardUserDeleted() && (!member.isBot() || !BinderUtil.hasChannelType(binder)))) {
                    activeCount++;
                }
            }
        }
        // Mutates the list passed in; refreshMemberList passes its own local copy.
        members.removeAll(auMembers);
        if (view != null) {
            // count is the caller's member total, so the second section's figure is whatever
            // remains after the active first-section members are subtracted.
            view.showSections(auMembers, activeCount, members, count - activeCount);
        }
    }

    /**
     * Installed as the ChatController navigator: when a relation is given and the delegate has a
     * resend listener, it notifies that listener with the wrapped chat and the relation's sequence
     * and returns true; otherwise false, meaning nothing handled it.
     */
    private static boolean resendInvite(Chat chat, User2 relation) {
        if (relation != null) {
            MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
            ChatCallbacks.UnreadCountListener listener = delegate.getResendInvitationListener();
            if (listener != null) {
                Log.i(TAG, "click resend invite: notify callback, chat={}, relationID={}", relation.getSequence());
                listener.onUnreadCountChanged(new ChatWrapper(chat), relation.getSequence());
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null after cleanup because userRelationInteractor is nulled there; social type 0
     * looks the relation up through the sync-status manager, and any other type uses the primary
     * member of the binder.
     */
    private User2 getInviteRelation() {
        if (userRelationInteractor != null && binder != null) {
            if (binder.getSocialType() == 0) {
                return CoreManager.getInstance().getSyncStatus().findRelationOf(binder);
            } else {
                return RelationManager.findPrimaryMemberOf(binder);
            }
        }
        return null;
    }

    /**
     * Guests go to a separate list shown through showMemberList, while everyone else, plus
     * limited-access guests in an inbox, becomes the members field. The visible users are then
     * filtered into otherMembers and the combined list is redrawn.
     */
    private void onMembersLoaded(List<BoardUser> members) {
        List<BoardUser> inbox = new ArrayList<>();
        List<BoardUser> items = new ArrayList<>();
        if (members != null) {
            for (BoardUser member : members) {
                if (!member.isGuest() || (conversation.isInbox() && member.isLimitedAccess())) {
                    items.add(member);
                } else {
                    inbox.add(member);
                }
                if (member.isMyself()) {
                    selfFromTeam = member.isFromTeam();
                }
            }
        }

        if (view != null) {
            view.showMemberList(inbox, inbox.size());
        }
        this.members.clear();
        this.members.addAll(items);
        otherMembers.clear();

        // In this loop, continue keeps a user and it.remove() drops one, and the removal acts on
        // the list that getVisibleUsers returned.
        List<BoardUser> users = conversation.getVisibleUsers();
        for (Iterator<BoardUser> it = users.iterator(); it.hasNext();) {
            BoardUser user = it.next();
            // keep the users matching the conversation type, drop all others
            if (conversation.isRelation()) {
                // For relation conversations only bots survive.
                if (user.isBot()) {
                    continue;
                }
            } else {
                // Outside relations, limited-access users always survive; a locked conversation
                // keeps only the counterpart besides them.
                if (user.isLimitedAccess()) {
                    continue;
                }
                if (isLocked()) {
                    if (user.getUserId().equals(BinderUtil.getCounterpartMember(conversation).getUserId())) {
                        continue;
                    }
                } else if (conversation.isInbox() ? !settingsFlag && user.isBot()
                        : conversation.isTypeUser() && isInFilterSet(user)) {
                    continue;
                }
            }
            it.remove();
        }
        otherMembers.addAll(users);
        // Group conversations add every bot from the full user list that is not already present,
        // with contains comparing by equals.
        if (BinderUtil.isGroupConversation(conversation)) {
            for (BoardUser user : conversation.getUsers()) {
                if (!otherMembers.contains(user) && user.isBot()) {
                    otherMembers.add(user);
                }
            }
        }

        refreshMemberList();
        if (view != null) {
            view.showNoMembers();
            view.hideLoading();
            view.showRefreshing();
        }
    }

    /**
     * Used for workflow binders: it lifts the last workflow's participants into the first section
     * and stops scanning once as many users as ids are selected. With ids {u1,u2} and users
     * [u3,u1,u2,u4], the scan stops before u4, giving selected [u1,u2] and rest [u3,u4]. If u2 is
     * deleted the active figure is 1. An empty id set breaks immediately and selects nobody.
     */
    private void filterSelectedMembers(List<BoardUser> members, int count) {

        if (members == null || members.isEmpty()) {
            return;
        }
        Set<String> ids = WorkflowUtil.getParticipantIds(conversation.getLastWorkflow());
        List<BoardUser> selected = new ArrayList<>();
        int counter = 0;
        for (BoardUser user : members) {
            if (selected.size() == ids.size()) {
                break;
            }
            for (String id : ids) {
                if (id.equals(user.getUserId())) {
                    selected.add(user);
                    counter += user.isBoardUserDeleted() ? 0 : 1;
                }
            }
        }
        members.removeAll(selected);
        if (view != null) {
            view.showSections(selected, counter, members, count - counter);
        }
    }

    /**
     * Looks only for the social-suspended key and stops at its first occurrence; a value of "1"
     * means suspended and any other value clears the flag, while a missing key leaves the previous
     * state.
     */
    private void handleSocialSuspended(List<KeyValue> items) {
        if (items != null) {
            for (KeyValue item : items) {
                if (item.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(item.getValue());
                    if (view != null) {
                        // The view's loading indicator is tied directly to the suspended flag.
                        view.setLoading(socialSuspended);
                    }
                    refreshMemberList();
                    updateEditability();
                    break;
                }
            }
        }
    }

    /**
     * Pending items are delivered to onMembersLoaded just as a subscribeMembers result would be;
     * errors are ignored.
     */
    private void subscribeMembers() {
        binderInteractor.loadPendingItems(new Callback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> members) {
                onMembersLoaded(members);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * teams is cleared right away and later replaced by the callback's list object, so membership
     * edits from the item callbacks apply to that new list.
     */
    private void subscribeTeams() {
        teams.clear();
        this.binderInteractor.subscribeTeams(new Callback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> teams) {
                Log.d(TAG, "subscribeTeams teams = {}", teams);
                ConversationSettingsPresenter.this.teams = teams;
            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    /**
     * Callers only reach this when workspace id and invite code are both non-empty; a null invite
     * code would throw at getBytes. The Base64 output is unwrapped and URL-encoded before it is
     * put into the query.
     */
    private static String buildWebSocketUrl(BinderEntity binder) {
        String host = AccountManager.getInstance().getDomain();
        String boardId = binder.getWorkspaceId();
        String pwd = binder.getInviteCode();
        String password = Uri.encode(Base64.encodeToString(pwd.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return String.format("https://%s/ws?id=%s&pwd=%s", host, boardId, password);
    }

    /**
     * Builds MemberItems from members, otherMembers and, when teams are shown, the team list,
     * skipping team-sourced users in the first two. Sorting and rendering happen only with a view
     * attached.
     */
    private void refreshMemberList() {
        List<MemberItem> list = new ArrayList<>();
        List<BoardUser> members2 = new ArrayList<>();
        for (BoardUser user : members) {
            if (showTeams && user.isFromTeam()) {
                continue;
            }
            members2.add(user);
            MemberItem item = MemberItem.of(user);
            // Items stay flagged temporary while the list is assembled and sorted, and the flag is
            // cleared as each one is unwrapped back to its BoardUser below.
            item.setTemporary(true);
            list.add(item);
        }

        for (BoardUser user : otherMembers) {
            if (showTeams && user.isFromTeam()) {
                continue;
            }
            MemberItem item = MemberItem.of(user);
            item.setTemporary(true);
            list.add(item);
        }

        if (showTeams) {
            for (BoardUser user : teams) {
                MemberItem item = MemberItem.of(user);
                item.setTemporary(true);
                list.add(item);
            }
        }

        if (view != null) {
            Collections.sort(list, memberComparator);
            List<BoardUser> users = new ArrayList<>();
            for (MemberItem item : list) {
                item.setTemporary(false);
                users.add(item.getBoardUser());
            }
            // The required-member map is rebuilt from the conversation on every redraw, so callers
            // holding it see the new contents.
            statusMap.clear();
            statusMap.putAll(BinderActionUtil.getBinderUserMap(conversation));
            // Relation, inbox and shared binders split limited and bot users off, workflow binders
            // split off workflow participants, and everything else shows one section counted by
            // members.size().
            if (binder.isRelation() || binder.isInbox() || BinderUtil.isSharedBinder(binder)) {
                partitionMembers(users, members.size());
            } else if (binder.isWorkflow()) {
                filterSelectedMembers(users, members.size());
            } else {
                view.showSections(users, members.size(), null, 0);
            }
            view.hideProgress();
        }
    }

    /**
     * Status 10 triggers an accept through the factory's binder interactor; the result is only
     * logged and nothing retries on failure.
     */
    private void autoJoinBinder(final UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.d(TAG, "acceptBinder(): auto join to the binder");
            // Accept invitation automatically.
            InteractorFactory.getInstance().getBinderInteractor().acceptBinder(binder, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Applies only to relation conversations. Edit mode needs a non-local board with channel
     * status 10 or 20, or a suspended social tag on an active board: status 30 with the tag
     * suspended and not inactive still gives true.
     */
    private void updateEditability() {
        if (view != null && conversation != null && conversation.isRelation()) {
            int status = BinderUtil.getChannelStatusOfEntity(conversation);
            boolean editMode = !conversation.isLocal() &&
                    (status == 10 || status == 20
                            || (socialSuspended && !conversation.isInactive()));
            view.setVisible(editMode);
        }
    }

    /**
     * Owners first, then active before inactive; among active members, those neither pending nor
     * invited come before pending or invited ones, and ties fall back to a case-insensitive name
     * order. An owner "zed" precedes a non-owner "amy", and an active invited "Bob" follows an
     * active "carl".
     */
    private static int compareMembers(MemberItem lhs, MemberItem rhs) {
        if (lhs.isOwner() && !rhs.isOwner()) {
            return -1;
        }
        if (rhs.isOwner() && !lhs.isOwner()) {
            return 1;
        }
        if (lhs.isActive() && !rhs.isActive()) {
            return -1;
        }
        if (!lhs.isActive() && rhs.isActive()) {
            return 1;
        }
        if (lhs.isActive() && rhs.isActive()) {
            if ((lhs.isPending() || lhs.isInvited()) && !(rhs.isPending() || rhs.isInvited())) {
                return 1;
            }
            if (!(lhs.isPending() || lhs.isInvited()) && (rhs.isPending() || rhs.isInvited())) {
                return -1;
            }
        }
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    /**
     * Re-subscribes to members; when the call follows a deletion that included the current user
     * and the new list lacks that user, only the add button is shown and the list is not rebuilt.
     */
    private void reloadMembers(final boolean wasLeft) {
        if (binderInteractor != null) {
            binderInteractor.subscribeMembers(false, new Callback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> members) {
                    if (wasLeft) {
                        boolean no = true;
                        for (BoardUser user : members) {
                            if (user.isMyself()) {
                                no = false;
                                break;
                            }
                        }
                        if (no) {
                            Log.i(TAG, "I was deleted or leave from this binder");
                            if (view != null) {
                                view.showAddButton();
                            }
                        } else {
                            onMembersLoaded(members);
                        }
                    } else {
                        onMembersLoaded(members);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    /**
     * Only drops the view reference; listener registrations stay until cleanup.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Must run before attachView, since attachView and the listeners read binder, conversation and
     * resource set up here.
     */
    @Override
    public void initialize(final UserBinder binder) {
        this.binder = binder;
        showTeams = true; // show team members by default.
        // Relation binders also get a relation listener and a member listener; the latter
        // re-resolves the relation on creation events while the known relation still has status 0.
        if (binder.isRelation()) {
            relation = relationManager.findRelationOf(this.binder);
            if (relation != null) {
                relationManager.addRelationListener(relation, relationListener);
            }
            memberManager = CoreManager.getInstance().getSyncManager();
            memberManager.addMemberListener(new RepositoryListener<UserRelation>() {
                @Override
                public void onCreated(Collection<UserRelation> items) {
                    if (relation != null && relation.getRelationStatus() == 0) {
                        // update relation when added
                        relation = relationManager.findRelationOf(ConversationSettingsPresenter.this.binder);
                    }
                    if (view != null) {
                        view.showNoMembers();
                    }
                }

                @Override
                public void onDeleted(Collection<UserRelation> userRelations) {
                }

                @Override
                public void onUpdated(Collection<UserRelation> userRelations) {
                }

                @Override
                public void onItemsLoaded(Collection<UserRelation> items) {
                }
            });
        }
        // A fresh entity holding only the board id as its object id.
        conversation = new BinderEntity();
        conversation.setObjectId(this.binder.getBoardId());
        userRelationInteractor = new UserRelationInteractorImpl();
        userRelationInteractor.init(SdkManager.getSdk(), null);
        // A ChatController cached for this board id is reused as it is; only a newly built one
        // gets this class's navigator and tab-state supplier.
        chatController = (ChatController) SharedCache.getInstance().get(
                this.binder.getBoardId(), "ChatController");
        if (chatController == null) {
            chatController = new ChatController(new ChatImpl(this.binder), false);
            chatController.setNavigator(ConversationSettingsPresenter::resendInvite);
            chatController.setTabState(ConversationSettingsPresenter::hasChatCallback);
        }
        // The pin resource is built here, but its listener is attached only in onOfflineChanged;
        // cleanup resets it and nulls the field.
        resource = new PinManager(SdkManager.getSdk(), this.binder.getBoardId());
        EventBus.getDefault().register(this);
        CoreManager.getInstance().getSessionManager().addBinderListener(teamBinderListener);
    }

    /**
     * A local board is removed through LocalBoardUtils without the progress indicator; any other
     * board is deleted through the interactor with progress shown until the result.
     */
    @Override
    public void archive() {
        if (conversation != null && conversation.isLocal()) {
            LocalBoardUtils.deleteLocalBoard(conversation.getObjectId(), new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "deleteLocalBoard: ");
                    if (view != null) {
                        view.showAddButton();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        } else {
            if (view != null) {
                view.showProgress();
            }
            binderInteractor.deleteBinder(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "deleteBinder: ");
                    if (view != null) {
                        view.hideProgress();
                        view.showAddButton();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "deleteBinder: errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Resets binderLoaded so queries fall back to binder until the loaded event arrives again;
     * loadUserBinder gets no callback, and its results reach this class only through the
     * registered listeners.
     */
    @Override
    public void attachView(MemberListView2 view) {
        this.view = view;
        view.showProgress();
        binderLoaded = false;
        BinderUtil.acceptPendingBinder(binder);
        // load data from SDK.
        binderInteractor.loadUserBinder(binder, null);
        // setup listeners
        if (showTeams) {
            binderInteractor.addItemListener(this);
        }
        if (presenceManager != null) {
            presenceManager.addBatchStatusListener(this);
        }
    }

    /**
     * Leaving uses the same deleteBinder request as archiving a non-local board, with the add
     * button shown on success.
     */
    @Override
    public void leave() {
        if (view != null) {
            view.showProgress();
        }
        binderInteractor.deleteBinder(new Callback<Void>() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "leave conversation[binder={}] failed, error={}, msg={}.", binder.getBoardId(), code, message);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "leave conversation[binder={}] successfully.", binder.getBoardId());
                if (view != null) {
                    view.hideProgress();
                    view.showAddButton();
                }
            }
        });
    }

    @Override
    public boolean supportsBots() {
        return BinderUtil.isChatLike(binder);
    }

    public boolean isEmailMasked() {
        return CoreManager.getInstance().getUserManager().getSyncManager().hasEmailPrivacy();
    }

    /**
     * Returns the interactor's own binder info, not the conversation field.
     */
    @Override
    public BinderEntity getBinder() {
        if (binderInteractor == null) return null;
        return binderInteractor.getBinderInfo();
    }

    /**
     * Deactivation goes through the UserListPresenter; success shows message code 200 and failure
     * shows the returned error.
     */
    @Override
    public void toggleMember(BoardUser user) {
        if (view != null) {
            view.showProgress();
        }
        userListPresenter.deactivateUser(user, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.showMessage(200);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showErrorCode(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * A tab-state supplier that reports disabled blocks the card outright. Otherwise the card
     * shows unless the conversation needs review, or, when conversation is still null, unless
     * binder is blocked; with neither set it returns true.
     */
    @Override
    public boolean canShowRelationCard() {
        if (chatController != null && chatController.getTabState() != null) {
            if (!chatController.getTabState().isEnabled()) return false;
        }
        boolean review;
        if (conversation != null) {
            review = BinderUtil.needsReview(conversation);
        } else if (binder != null) {
            review = BinderUtil.isBlockedBinder(binder);
        } else {
            return true;
        }
        return !review;
    }

    @Override
    public String getChatId() {
        return conversation.getEmailAddress();
    }

    @Override
    public int getMemberCount() {
        return members.size();
    }

    /**
     * Every gate must pass: loaded board, office-binder editing allowed, a type-user or plain
     * conversation, and the binder manager enabled; the last test allows owners, or anyone who is
     * not a client user.
     */
    @Override
    public boolean canEditTitle() {
        if (!binderLoaded) {
            return false;
        }
        if (!CoreManager.getInstance().getUserManager().getSyncManager().canEditOfficeBinders()) {
            return false;
        }
        if (!conversation.isTypeUser() && !BinderUtil.isPlainConversation(conversation)) {
            return false;
        }
        if (!CoreManager.getInstance().getBinderManager().isEnabledByDefault()) {
            return false;
        }
        BoardUser owner = conversation.getOwner();
        return (owner != null && owner.isMyself()) || !settingsFlag;
    }

    @Override
    public void onCommentsAdded(List<KeyValue> items) {
        handleSocialSuspended(items);
    }

    /**
     * Once loaded, a known owner decides; a loaded conversation with no owner and any unloaded
     * state fall back to binder.isOwner().
     */
    @Override
    public boolean canManage() {
        if (binderLoaded) {
            BoardUser owner = conversation.getOwner();
            if (owner != null) {
                return owner.isMyself();
            }
        }
        return binder.isOwner();
    }

    @Override
    public boolean isLocked() {
        if (binderLoaded) {
            return conversation.isConversation();
        } else {
            return binder.isConversation();
        }
    }

    /**
     * Only failures reach the view; success leaves the screen as it is.
     */
    @Override
    public void setActive(boolean selected) {
        userBinderInteractor.setLocked(binder, selected, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.showErrorCode(errorCode, errorMsg);
                }
            }
        });

    }

    /**
     * Items added to the board leave the team list and reappear through members, and
     * onItemsRemoved reverses this by appending to teams.
     */
    @Override
    public void onItemsAdded(List<BoardUser> items) {
        teams.removeAll(items);
        refreshMemberList();
    }

    /**
     * Stores the list first so batch presence updates can write into the same objects, then
     * fetches presence and redraws those members on success.
     */
    @Override
    public void setVisibleMembers(final List<BoardUser> members) {
        presenceMembers = members;
        presenceManager.fetchPresence(members, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.updatePresence(members);
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", code, message);
            }
        });
    }

    /**
     * Client users never get read-only mode here; for other users, relation, inbox, direct and
     * type-user conversations are read-only once loaded, and relation, inbox, shared and workflow
     * binders before that.
     */
    @Override
    public boolean isReadOnly() {
        if (binderLoaded) {
            return !settingsFlag && (conversation.isRelation() || conversation.isInbox()
                    || ConversationManager.isDirectEntity(conversation, MyProfileInteractorImpl.getInstance().getCurrentUser().isClient()) || conversation.isTypeUser());
        } else {
            return !settingsFlag && (binder.isRelation() || binder.isInbox()
                    || BinderUtil.isSharedBinder(binder) || binder.isWorkflow());
        }
    }

    @Override
    public void onCommentsRemoved(List<KeyValue> items) {
        handleSocialSuspended(items);
    }

    /**
     * Requires a non-client user, a plain conversation, an active binder, an existing client
     * group, invite permission, and neither an inbox nor a workflow.
     */
    @Override
    public boolean canDuplicate() {
        boolean alive = ClientInternal.hasClientGroup();
        boolean enabled = CoreManager.getInstance().getBinderManager().canInvite();
        boolean inbox = conversation != null && conversation.isInbox();
        return !settingsFlag && BinderUtil.isPlainConversation(conversation) &&
                !binder.isInactive() && alive && enabled && !inbox && !binder.isWorkflow();
    }

    @Override
    public void onCommentsChanged(List<KeyValue> items) {
        handleSocialSuspended(items);
    }

    /**
     * Nulling resource and userRelationInteractor makes the guards in sendInvitation,
     * sendConnectionRequest and getInviteRelation return early after destroy.
     */
    @Override
    public void cleanup() {
        // Teardown mirrors initialize and attachView: session, EventBus, user-list, interactor,
        // relation and presence registrations are all released.
        CoreManager.getInstance().getSessionManager().removeBinderListener(teamBinderListener);
        EventBus.getDefault().unregister(this);
        userListPresenter.unregister();
        binderInteractor.clearListeners();
        if (relation != null) {
            relationManager.removeRelationListener(relation, relationListener);
        }
        if (userRelationInteractor != null) {
            userRelationInteractor.release();
            userRelationInteractor = null;
        }
        if (resource != null) {
            resource.reset();
            resource = null;
        }
        if (presenceManager != null) {
            presenceManager.removeBatchStatusListener(this);
        }
        // With chatController null, handledByCallback returns false from then on.
        chatController = null;
    }

    @Override
    public Map<String, FieldState> getRequiredMembers() {
        return statusMap;
    }

    /**
     * checkGroupUser is called with true; success shows message 100, error code 2407241 shows
     * message 110, and any other error only hides progress.
     */
    @Override
    public void addMember(final BoardUser user) {
        if (view != null) {
            view.showProgress();
        }
        userListPresenter.checkGroupUser(user, true, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view != null) {
                    view.hideProgress();
                    view.showMessage(100);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 2407241) {
                        view.showMessage(110);
                    }
                }
            }
        });
    }

    /**
     * Files are available only for boards with no channel type that are also not workflows.
     */
    @Override
    public boolean canOpenFiles() {
        return !BinderUtil.hasChannelType(binder) && !binder.isWorkflow();
    }

    /**
     * Uses the chat title of the loaded conversation, otherwise the binder's own title.
     */
    @Override
    public String getTitle() {
        if (binderLoaded) {
            return BinderUtil.getChatTitle(conversation);
        }
        return BinderUtil.getBinderTitle(binder);
    }

    /**
     * Runs only for channel-type binders while the relation interactor exists; on failure the
     * retry dialog repeats the call with the same anchor and contact.
     */
    @Override
    public void sendConnectionRequest(final View anchor, final String contact) {
        if (userRelationInteractor != null && BinderUtil.hasChannelType(binder)) {
            userRelationInteractor.reactivateSocialConnection(binder.getBoardId(), binder.getSocialType(), contact,
                    new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.showBinder(binder, true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showBinder(binder, false);
                        view.showRetryDialog(errorCode, (di, id) -> sendConnectionRequest(anchor, contact));
                    }
                }
            });
        }
    }

    /**
     * Both outcomes refresh the controls from binder.isFavorite(), so the toggle shows whatever
     * binder reports after the request.
     */
    @Override
    public void setNotificationEnabled(final boolean favorite) {
        if (view != null) {
            view.showProgress();
        }
        userBinderInteractor.setFavorite(binder, favorite, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.setControls(TimelineUtils.canManageBinder(binder), binder.isFavorite());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.setControls(TimelineUtils.canManageBinder(binder), binder.isFavorite());
                    view.showRetryDialog(errorCode, (di, id) -> setNotificationEnabled(favorite));
                }
            }
        });
    }

    /**
     * A null user is ignored. After a successful removal, boards with owner delegation enabled
     * fetch the owner capability and show the owner prompt when the delegate flag is true.
     */
    @Override
    public void removeMember(final BoardUser user) {
        if (user == null) {
            return;
        }
        binderInteractor.removeMember(user, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "removeMember: completed");
                if (conversation.isOwnerDelegateEnabled()) {
                    binderInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                        @Override
                        public void onSuccess(Map<String, Object> result) {
                            // The value under this key is cast to Boolean and unboxed before being
                            // checked.
                            if (result.containsKey("has_board_owner_delegate")) {
                                Boolean value = (Boolean) result.get("has_board_owner_delegate");
                                boolean hasDelegate = value;
                                Log.i(TAG, "fetchOwnerCap: value={}", value);
                                if (view != null && hasDelegate) {
                                    view.showOwnerCap();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.showRetryDialog(errorCode, (di, id) -> removeMember(user));
                }
            }
        });
    }

    /**
     * Success also shows the empty-state marker; the new name itself is not pushed to the view
     * here.
     */
    @Override
    public void updateTitle(final String name) {
        if (view != null) {
            view.showProgress();
        }
        Log.d(TAG, "updateTitle(), name: {}", name);
        binderInteractor.renameBinder(name, new Callback<Void>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "rename conversation[binder={}, name={}] failed, error={}, msg={}.",
                        binder.getBoardId(), name, errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "rename conversation[binder={}, name={}] successfully.", binder.getBoardId(), name);
                if (view != null) {
                    view.showNoMembers();
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onItemsRemoved(List<BoardUser> items) {
        teams.addAll(items);
        refreshMemberList();
    }

    @Override
    public boolean hasBinder() {
        return binderLoaded;
    }

    /**
     * Delegates to the navigator with a fresh ChatImpl for the binder and the invite relation; a
     * missing controller, navigator or relation yields false.
     */
    @Override
    public boolean handledByCallback() {
        if (chatController == null || chatController.getNavigator() == null) {
            return false;
        }
        User2 invitation = getInviteRelation();
        if (invitation == null) return false;
        return chatController.getNavigator().accept(new ChatImpl(binder), invitation);
    }

    /**
     * Loaded boards can be left when they are group conversations; before loading, any
     * channel-type binder qualifies.
     */
    @Override
    public boolean canLeave() {
        if (binderLoaded) {
            return BinderUtil.isGroupConversation(conversation);
        } else {
            return BinderUtil.hasChannelType(binder);
        }
    }

    /**
     * Copies each reported status into the rank of the first stored member with the same user id,
     * then asks the view to redraw presence with a null argument, even when no members were
     * stored.
     */
    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> presenceData) {
        if (presenceMembers != null && presenceMembers.size() > 0) {
            // put the fetched presence into the user item.
            for (PresenceInteractor.PresenceData data : presenceData) {
                for (User2 user : presenceMembers) {
                    if (data.userId.equals(user.getUserId())) {
                        user.setRank(data.status);
                        break;
                    }
                }
            }

        }

        if (view != null) {
            view.updatePresence(null);
        }
    }

    /**
     * True is reachable only when the channel is inactive and the social tag is not suspended; an
     * active channel or a suspended tag falls through to false. For example, a loaded, unreviewed,
     * inactive, unlocked board where the user's status is 0 and the user is not a client gives
     * true.
     */
    @Override
    public boolean canAddMembers() {
        if (!CoreManager.getInstance().getBinderManager().isEnabledByDefault()) {
            return false;
        }
        if (binderLoaded) {
            if (BinderUtil.needsReview(conversation)) {
                return false;
            }
            if (!BinderUtil.isChannelActive(conversation) && !socialSuspended) {
                if (isLocked() && !ConversationManager.isDirectEntity(conversation, MyProfileInteractorImpl.getInstance().getCurrentUser().isClient())) {
                    return false;
                }
                if (!hasNoOtherOwners()) {
                    return false;
                }
                if (settingsFlag && !conversation.getOwner().isMyself()) {
                    return false;
                }
                return !conversation.isRelation() || !settingsFlag;
            }
        } else {
            if (BinderUtil.isBlockedBinder(binder)) {
                return false;
            }
            if (!BinderUtil.isActiveChannel(binder) && !socialSuspended) {
                if (isLocked() && !BinderUtil.isSharedBinder(binder)) {
                    return false;
                }
                if (!hasNoOtherOwners()) {
                    return false;
                }
                if (settingsFlag && !binder.isOwner()) {
                    return false;
                }
                return !binder.isRelation() || !settingsFlag;
            }
        }
        return false;
    }

    @Override
    public boolean isRestricted() {
        return settingsFlag;
    }

    /**
     * Client users need the client email-address setting and a conversation, relation, standard or
     * workflow binder; everyone else depends on the group visibility setting.
     */
    @Override
    public boolean canShareLink() {
        if (settingsFlag) {
            if (!CoreManager.getInstance().getUserManager().getSyncManager().isConversationEmailAddressForClientEnabled()) {
                Log.d(TAG, "showEmail: conversation email address for client users is unchecked");
                return false;
            } else {
                return binder != null && (binder.isConversation() || binder.isRelation()
                        || binder.isStandard() || binder.isWorkflow());
            }
        } else {
            return CoreManager.getInstance().getBinderManager().isVisibleInGroup();
        }
    }

    /**
     * Only results with code 221 trigger a member reload; all other codes are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        if (result.getCode() == 221) {
            reloadMembers(false);
        }
    }

    /**
     * Hiding does nothing; becoming visible redraws from the stored lists without a new fetch.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            refreshMemberList();
            if (view != null) {
                view.showNoMembers();
                view.hideAddButton();
                view.hideLoading();
                view.showRefreshing();
            }
        }
    }

    /**
     * With both workspace id and invite code present the link is shown at once; otherwise only the
     * missing pieces are requested, and each callback rechecks both fields on conversation,
     * showing the link only when neither is empty any more.
     */
    @Override
    public void copyShareLink() {
        Callback<String> callback = new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view == null) return;
                if (!TextUtils.isEmpty(conversation.getWorkspaceId()) && !TextUtils.isEmpty(conversation.getInviteCode())) {
                    view.showTitle(buildWebSocketUrl(conversation));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        };
        boolean id = !TextUtils.isEmpty(conversation.getWorkspaceId());
        boolean code = !TextUtils.isEmpty(conversation.getInviteCode());
        if (id && code) {
            if (view != null) {
                view.showTitle(buildWebSocketUrl(conversation));
            }
        } else {
            if (!id) {
                binderInteractor.renewWorkspaceId(null, callback);
            }
            if (!code) {
                binderInteractor.resetInviteCode(callback);
            }
        }
    }

    /**
     * Social type 0 either shows the anchor, when emails are masked or the relation or its email
     * is missing, or confirms a freshly looked-up relation; other types invite the binder's
     * primary member by id, email and phone.
     */
    @Override
    public void sendInvitation(final View anchor) {
        if (userRelationInteractor == null || binder == null) return;
        if (binder.getSocialType() == 0) {
            if (isEmailMasked() || relation == null || TextUtils.isEmpty(relation.getEmail())) {
                if (view != null) {
                    view.showAnchor(anchor);
                }
            } else {
                userRelationInteractor.confirmRelation(CoreManager.getInstance().getSyncStatus()
                        .findRelationOf(binder), true, new Callback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (view != null) {
                            view.showBinder(binder, true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.showBinder(binder, false);
                            view.showRetryDialog(errorCode, (di, id) -> sendInvitation(anchor));
                        }
                    }
                });
            }
        } else {
            BoardUser member = RelationManager.findPrimaryMemberOf(binder);
            if (member == null) {
                if (view != null) {
                    view.showBinder(binder, false);
                }
                return;
            }
            userRelationInteractor.createSocialConnectionWithResend(member.getUserId(), member.getEmail(),
                    member.getPhoneNumber(), binder.getSocialType(), new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.showBinder(binder, true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showBinder(binder, false);
                        view.showRetryDialog(errorCode, (di, id) -> sendInvitation(anchor));
                    }
                }
            });
        }
    }

    /**
     * A level equal to the current push notification level returns at once, with no request and no
     * progress shown.
     */
    @Override
    public void setRole(final int level) {
        if (getRole() == level) return;
        if (view != null) {
            view.showProgress();
        }
        userBinderInteractor.setRole(binder, level, new Callback<Void>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "update notification level[binder={}, level={}] failed, error={}, msg={}"
                        , binder.getBoardId(), level, errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "update notification level[binder={}, level={}] successfully.", binder.getBoardId(), level);
                if (view != null) {
                    view.hideAddButton();
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * The feature flag and the client notification setting must both allow it, and then only
     * conversation, inbox, relation, standard or workflow binders qualify.
     */
    @Override
    public boolean canChangeRole() {
        if (FeatureFlags.isClientNotificationDisabled()) {
            Log.d(TAG, "showClientNotificationSettings: disabled in feature config");
            return false;
        }
        if (!CoreManager.getInstance().getUserManager().getSyncManager().isClientNotificationSettingsEnabled()) {
            Log.d(TAG, "showClientNotificationSettings: client notification settings is unchecked");
            return false;
        } else {
            return binder != null && (binder.isConversation() || binder.isInbox() || binder.isRelation()
                    || binder.isStandard() || binder.isWorkflow());
        }
    }

    /**
     * Returns a new list of members plus teams when shown; otherMembers is not included.
     */
    @Override
    public List<BoardUser> getMembers() {
        List<BoardUser> members = new ArrayList<>();
        members.addAll(this.members);
        if (showTeams) {
            members.addAll(teams);
        }
        return members;
    }

    @Override
    public boolean canArchive() {
        return canManage() && !binder.isConversation() && !binder.isRelation();
    }

    @Override
    public int getRole() {
        return binder.getPushNotificationLevel();
    }

    /**
     * Sends a single-element list holding the binder id along with both flags; success clears the
     * view list, and failure offers a retry with the same arguments.
     */
    @Override
    public void setMuted(final boolean enable, final boolean showEmail) {
        List<String> user_list = new ArrayList<>();
        user_list.add(binder.getId());
        if (userBinderInteractor != null) {
            userBinderInteractor.checkEmails(user_list, enable, showEmail, new Callback<List<String>>() {
                @Override
                public void onSuccess(List<String> result) {
                    if (view != null) {
                        view.clearList();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // give retry dialog
                    if (view != null) {
                        view.showRetryDialog(errorCode, (di, id) -> setMuted(enable, showEmail));
                    }
                }
            });
        }
    }

    @Override
    public void onItemsChanged(List<BoardUser> items) {
        refreshMemberList();
    }

    /**
     * False when the team feature is off, the user is a client, joined through a team or can
     * manage, or the conversation needs review; otherwise true unless the conversation is a group
     * channel.
     */
    @Override
    public boolean showsAddLabel() {
        if (!FeatureFlags.isTeamFeatureEnabled() || settingsFlag || selfFromTeam
                || canManage()) {

            return false;
        }

        if (BinderUtil.needsReview(conversation)) {
            return false;
        }

        return conversation == null || !BinderUtil.isGroupChannel(conversation);

    }

    /**
     * Makes the clicked member an owner; on failure the retry dialog re-runs this method for the
     * same user.
     */
    @Override
    public void handleMemberClick(final BoardUser user) {
        view.showProgress();
        binderInteractor.setMemberAsOwner(user, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showRetryDialog(errorCode, (dialog, id) -> handleMemberClick(user));
                }
            }
        });
    }
}
