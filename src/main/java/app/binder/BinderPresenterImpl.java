/*
 * Drives one binder screen: it holds a UserBinder with a matching BinderEntity, loads them through
 * a BinderInteractor, and pushes results to an attached BinderView. attachBinder must run before
 * attachView, because attachView reads userBinder and triggers the first load through the
 * interactor that attachBinder creates. Member changes arrive through listener callbacks, are kept
 * in `members`, forwarded as FeedEntry events to the chat controller's list observer, and
 * re-checked by updateCallButton. Call and meet methods go through LiveMeetManager and hide the
 * view's loading state in their callbacks. cleanup undoes the registrations made in attachBinder
 * and drops the interactor and connection helper.
 */
package app.binder;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.addfile.AddFilePresenter;
import com.belrazo.mepsdk.model.ChatMemberImpl;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ConnectionStatusHelper;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.binder.controller.ChatController;
import binder.members.MemberInviter;
import app.binder.support.InteractorFactory;
import app.binder.support.SharedCache;
import app.call.Call;
import app.call2.CallManager2;
import app.callback.ResultCallback;
import chatmodel.FeedEntry;
import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.feed.RepositoryListener;
import app.feed.model.ActionResult;
import app.livechat.MEPClientDelegate;
import com.belrazo.sdk.meet.model.MeetSession;
import app.meet.ui.MeetFloatingManager;
import app.resources.StringRes;
import util.StringUtils;
import app.util.EntityListFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Receives binder load and sync callbacks as a BinderInteractor.BinderListener and numbered
 * ActionResult events as a BinderEventListener; `binder`, `userBinder`, `view`,
 * `customContentProvider` and `pendingUploadCount` are inherited from AddFilePresenter.
 */
public class BinderPresenterImpl extends AddFilePresenter<BinderView> implements BinderEventListener, BinderInteractor.BinderListener {

    private static final String TAG = "BinderPresenterImpl";

    /**
     * Null until a callback fills it. loadPendingItems replaces it wholesale, onItemsDeleted
     * appends to it and onItemsUpdated removes from it; updateCallButton and setPageCount read it.
     */
    private List<BoardUser> members;
    /**
     * Created in attachBinder and set back to null in cleanup, so every use is guarded by a null
     * check except in onOfflineChanged.
     */
    private BinderInteractor binderInteractor;
    /**
     * At most one helper is held at a time. onRequestCanceled replaces it, and it is released once
     * the awaited status arrives or on cleanup.
     */
    private ConnectionStatusHelper connectionCallback;
    /**
     * When this map is null or lacks a key, the option checks below treat that option as enabled.
     */
    private Map<String, String> settings;
    /**
     * The other participant of a 1:1 conversation. It is set in onOfflineChanged or
     * startAudioCall, and cleared when a conversation falls below two members or on cleanup.
     */
    private BoardUser peerMember;

    /**
     * Sets the view's selection mode from the binder state, checking in order; the first rule that
     * matches wins. Busy binders and binders with exactly one visible member get false. A
     * conversation gets true only when its peer has a user id and starting meets is allowed. Any
     * other binder gets true only when it is over the channel limit and starting meets is allowed.
     * Example: a conversation with peer id "u1" and no settings map gives true.
     */
    private void updateCallButton() {
        if (binder == null || binderInteractor == null) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }

        if (view == null) {
            Log.w(TAG, "checkCallButton: mView is null!");
            return;
        }

        // Checked before the member count, so an org public board turns selection off even when it
        // has many members.
        if (isBinderBusy()) {
            view.setSelectionMode(false);
            return;
        }

        // 只有一人
        if (members != null && EntityListFilter.filterVisibleEntities(members).size() == 1) {
            view.setSelectionMode(false);
            return;
        }

        if (binder.isConversation()) {
            // disable call when 1:1 conversation don't have the correct peer
            if (peerMember == null || StringUtils.isEmpty(peerMember.getUserId())) {
                view.setSelectionMode(false);
            } else {
                view.setSelectionMode(isStartMeetFromBinder());
            }
        } else if (BinderUtil.isOverChannelLimit(binder) && isStartMeetFromBinder()) {
            view.setSelectionMode(true);
        } else {
            view.setSelectionMode(false);
        }
    }

    /**
     * Example: {"Show_Binder_Options":"1"} or an absent key gives true, while "0" or any other
     * string gives false.
     */
    private boolean isShowBinderOptions() {
        return settings == null || !settings.containsKey("Show_Binder_Options") || settings.get("Show_Binder_Options").equals("1");
    }

    /**
     * Uses the same rule as isShowBinderOptions, for the Start_Meet_From_Binder key.
     */
    private boolean isStartMeetFromBinder() {
        return settings == null || !settings.containsKey("Start_Meet_From_Binder") || settings.get("Start_Meet_From_Binder").equals("1");
    }

    /**
     * Wraps each BoardUser in a ChatMemberImpl tagged with the given action. It returns an empty,
     * non-null list for null or empty input, so observers can always be called with the result.
     */
    private List<FeedEntry> createMemberEvents(List<BoardUser> boardUsers, FeedEntry.Action action) {
        List<FeedEntry> events = new ArrayList<>();
        if (boardUsers == null || boardUsers.isEmpty()) {
            return events;
        }
        for (BoardUser boardUser : boardUsers) {
            ChatMemberImpl member = new ChatMemberImpl(boardUser);
            events.add(new FeedEntry(action, member));
        }
        return events;
    }

    /**
     * Does nothing before attachBinder or after cleanup, when there is no interactor. The null
     * second argument means no completion callback; results come back through the listener
     * methods.
     */
    private void fetchBinder() {
        if (binderInteractor != null) {
            binderInteractor.loadUserBinder(userBinder, null);
        }
    }

    /**
     * 接受Binder的邀请
     * @param binder the User's Binder.
     */
    private void acceptBinder(final UserBinder binder) {
        // The caller must pass a non-null binder; both callers pass userBinder.
        Log.d(TAG, "acceptBinder: ");
        // Status 10 triggers acceptBinder on the shared interactor from InteractorFactory rather
        // than on binderInteractor, so it does not depend on this presenter's own interactor.
        if (binder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().getBinderInteractor().acceptBinder(binder,
                    new Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.i(TAG, "acceptBinder: success");
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMessage);
                        }
                    });
        } else if (binder.getAccessedTime() == 0 && app.util.BinderUtil.shouldApplyDefaultSettings(binder) && !binder.isOwner()) {
            Log.i(TAG, "acceptBinder: already joined, but default notification settings not applied. Apply now.");
            // Runs only for a binder that has never been accessed, qualifies for default settings
            // and is not owned by the current user. It passes a null callback, so the outcome is
            // not observed.
            InteractorFactory.getInstance().getBinderInteractor().archiveBinder(binder, null);
        }
    }

    /**
     * Prefers a non-empty display name. Otherwise it returns the path part after the last
     * File.separator: "/sdcard/docs/a.pdf" with a null name gives "a.pdf", and "a.pdf" with no
     * separator is returned whole. When both are empty it returns "".
     */
    public static String getDisplayName(String filePath, String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (!TextUtils.isEmpty(filePath)) {
            String fileName = filePath;
            int pos = fileName.lastIndexOf(File.separator);
            if (pos >= 0) {
                fileName = fileName.substring(pos + 1);
            }
            return fileName;
        }
        return "";
    }

    /**
     * Starts an audio call to one chosen member with the options tied to this binder; onEvent198
     * uses it when its payload names a member.
     */
    private void startMeetWithMember(final BoardUser boardUser) {
        if (view != null) {
            view.showLoading();
        }
        MemberInviter.InviteOptions options = new MemberInviter.InviteOptions();
        options.binder = userBinder;
        LiveMeetManager.getInstance().startAudioCall(null, new UserContactAdapter(boardUser), options, new ResultCallback<Call>() {
            @Override
            public void onSuccess(Call meet) {
                // The call is stored in CallManager2 before the view is updated, so it is kept
                // even when the view has gone.
                CallManager2.getInstance().setCall(meet);
                if (view != null) {
                    view.showTemplate(boardUser);
                    view.hideLoading();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideLoading();
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Starts the meet attached to a scheduled meet binder. On success the first meet flag is
     * always true, and the second is true only when the meet is not audio-only and the host video
     * is on.
     */
    private void startBinderMeet(UserBinder meetBinder) {
        if (view != null) {
            view.showProgress();
        }

        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().startMeetForBinder(meetBinder, null, new com.belrazo.binder.ui.meet.LiveMeetManager.StartCallback() {
            @Override
            public void onStartSuccess(String title) {
                MeetItem item = new MeetItem(meetBinder);
                if (!item.isAudioOnly() && meetBinder.isHostVideoOn()) {
                    com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().applyMeetFlags(true, true);
                } else {
                    com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().applyMeetFlags(true, false);
                }
                if (view != null) {
                    view.showTitle(title);
                    view.hideLoading();
                }
            }

            @Override
            public void onStartFailed(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Re-checks the call button at most once, and only when the list contains the current user. It
     * then forwards UPDATED events for the whole list, or an empty list when the list is null.
     */
    @Override
    public void onItemsLoaded(List<BoardUser> list) {
        Log.d(TAG, "onBinderMembersUpdated");

        if (null != list) {
            for (BoardUser boardUser : list) {
                if (boardUser.isMyself()) {
                    updateCallButton();
                    break;
                }
            }
        }

        if (customContentProvider != null && customContentProvider.getListObserver() != null) {
            customContentProvider.getListObserver().onChanged(createMemberEvents(list, FeedEntry.Action.UPDATED));
        }
    }

    /**
     * Builds one BinderMemberVO per filtered member, carrying its object id and id, for the member
     * picker shown by startAudioCall. It returns null when there is no binder, and each BoardUser
     * is cast to EntityBase.
     */
    public ArrayList<EntityVO> getMemberEntities() {
        if (binder != null) {
            List<BoardUser> list = binder.getFilteredMembers(true);
            ArrayList<EntityVO> items = new ArrayList<>();
            EntityVO item;
            for (Iterator<BoardUser> iterator = list.iterator(); iterator.hasNext(); ) {
                EntityBase entity = (EntityBase) iterator.next();
                item = new BinderMemberVO();
                item.setObjectId(entity.getObjectId());
                item.setItemId(entity.getId());
                items.add(item);
            }
            return items;
        }
        return null;
    }

    /**
     * Re-shows the add menu when the binder is opened.
     */
    @Override
    public void onBinderOpened() {
        Log.d(TAG, "onBinderUpdated");
        if (view != null) {
            view.showAddMenu();
        }
    }

    /**
     * Ignores events for other binders: the payload must have the same binder id as userBinder,
     * and the event's tag is the subtitle text.
     */
    @Override
    public void onEvent165(ActionResult result) {
        UserBinder updateBinder = (UserBinder) result.getPayload();
        if (updateBinder != null && userBinder != null && BinderUtil.isSameBinderId(updateBinder, userBinder)) {
            final String subtitle = (String) result.getTag();
            if (view != null) {
                view.showSubtitle(subtitle);
            }
        }
    }

    /**
     * Invites through the interactor only while one exists. After a successful invite of a binder
     * that is not restricted, it fetches the owner capabilities, and the view shows
     * showErrorDialog only when "has_board_owner_delegate" is present and true. Every other
     * success path, including a failed capability fetch, shows showNoPermission. An invite error
     * is passed to UserCapUtil and then shown.
     */
    public void inviteMembers(InviteesVO vo) {
        if (binderInteractor != null) {
            binderInteractor.inviteGuests(vo, 200, null, true, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "inviteMembers onCompleted");

                    // The interactor is checked again here because cleanup may have run while the
                    // invite was in flight.
                    if (binderInteractor != null && BinderUtil.isNotRestricted(binder)) {
                        binderInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                            @Override
                            public void onSuccess(Map<String, Object> settings) {
                                if (settings.containsKey("has_board_owner_delegate")) {
                                    Boolean value = (Boolean) settings.get("has_board_owner_delegate");
                                    boolean hasDelegate = value;
                                    Log.d(TAG, "fetchOwnerCap: value={}", value);
                                    if (view != null) {
                                        if (hasDelegate) {
                                            view.showErrorDialog();
                                        } else {
                                            view.showNoPermission();
                                        }
                                    }
                                } else {
                                    if (view != null) {
                                        view.showNoPermission();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (view != null) {
                                    view.showNoPermission();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.showNoPermission();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    UserCapUtil.handleBoardUsersError(errorCode);
                    if (view != null) {
                        view.showErrorMessage(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Resets selection and clears the message with (null, -1). Progress shows only when the binder
     * manager is ready and the binder is not a group conversation. acceptBinder runs here only
     * while a view is attached.
     */
    @Override
    public void onSyncStarted() {
        Log.d(TAG, "onBinderUpToDate");
        if (view != null) {
            view.clearSelection();
            view.showMessage(null, -1);
            view.setProgressVisible(CoreManager.getInstance().getBinderManager().isReady() && !BinderUtil.isGroupConversation(binder));

            acceptBinder(userBinder);
        }
    }

    /**
     * Session-level listener added in attachBinder and removed in cleanup. Only deletions act: the
     * screen closes when the deleted collection contains this userBinder, judged by the
     * collection's contains.
     */
    private final RepositoryListener<UserBinder> binderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> collection) {
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (collection == null || userBinder == null) {
                return;
            }

            if (collection.contains(userBinder)) {
                Log.d(TAG, "on user binder deleted");
                if (view != null) {
                    view.finishView();
                }
            }
        }
    };

    public void fetchEntityBySequence(final String type, final long sequence) {
        Log.d(TAG, "fetchEntityBySequence()");
        if (binderInteractor != null) {
            binderInteractor.fetchEntityBySequence(type, sequence, new Callback<EntityBase>() {
                @Override
                public void onSuccess(EntityBase entity) {
                    Log.d(TAG, "fetchEntityBySequence() onCompleted");
                    if (view != null && entity != null) {
                        if (entity instanceof BinderFeed) {
                            BinderFeed feed = (BinderFeed) entity;
                            view.showSharePanel(feed);
                        } else if (entity instanceof BoardItem) {
                            BoardItem item = (BoardItem) entity;
                            view.showPageDetail(item);
                        } else if (entity instanceof BaseTask) {
                            BaseTask folder = (BaseTask) entity;
                            view.showFolder(folder);
                        } else if (entity instanceof Page) {
                            Page page = (Page) entity;
                            view.showPageItem(page);
                        } else if (entity instanceof SignatureFile) {
                            SignatureFile file = (SignatureFile) entity;
                            view.showSignatureFile(file);
                        } else if (entity instanceof Document2) {
                            Document2 document = (Document2) entity;
                            view.showBinderEntity(document);
                        }
                    } else if (view != null && entity == null && (type.equals("feed") || type.equals("file") || type.equals("todo"))) {
                        view.scrollToItem(sequence);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * When a meet is already running, this either brings the current meet to full screen (same
     * session key) or only logs, and returns in both cases. A binder with an empty session key
     * returns before any loading is shown. A successful join always applies the flags (true,
     * false).
     */
    public void joinMeet(UserBinder meetBinder) {
        if (com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress()) {
            if (com.belrazo.binder.ui.meet.LiveMeetManager.isCurrentMeet(meetBinder.getMeetSessionKey())) {
                MeetFloatingManager.getInstance().switchToFullScreen();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + meetBinder.getMeetSessionKey());
        if (TextUtils.isEmpty(meetBinder.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().joinMeetWithVideo(meetBinder.getMeetSessionKey(), new com.belrazo.binder.ui.meet.LiveMeetManager.JoinCallback() {
                    @Override
                    public void onJoinSuccess(String title) {
                        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().applyMeetFlags(true, false);
                        if (view != null) {
                            view.showTitle(title);
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onJoinFailed(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onJoinStateChanged(com.belrazo.binder.ui.meet.LiveMeetManager.JoinWaitState state) {

                    }
                }, null
        );
    }

    /**
     * Re-shows the add menu once sync finishes.
     */
    @Override
    public void onSyncFinished() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (view != null) {
            view.showAddMenu();
        }
    }

    /**
     * Requires binder, userBinder and binderInteractor to be non-null, which holds between
     * attachBinder and cleanup. For a conversation it takes the first member who is not the
     * current user as the peer, replacing any earlier peer. It refreshes the view and then loads
     * the member list, which replaces `members` and re-checks the call button.
     */
    @Override
    public void onOfflineChanged(boolean isLoaded) {
        Log.d(TAG, "The binder was loaded: {}", userBinder.getBoardId());
        if (binder.isConversation()) {
            for (BoardUser boardUser : binder.getMembers()) {
                if (!boardUser.isMyself()) {
                    peerMember = boardUser;
                    break;
                }
            }
        }
        if (view != null) {
            view.showToast(BinderUtil.getEntityDisplayName(binder));
            view.refreshView();
            view.showAddMenu();
            view.notifyDataChanged();
            view.setMenuVisible(isShowBinderOptions());
            view.hideLoading();
            updateCallButton();
            // Gives the same result as the progress rule in onSyncStarted: visible only when the
            // manager is ready and the binder is not a group conversation.
            if (!CoreManager.getInstance().getBinderManager().isReady() || BinderUtil.isGroupConversation(binder)) {
                view.setProgressVisible(false);
            } else {
                view.setProgressVisible(true);
            }
        }
        // Runs even without a view, unlike the call in onSyncStarted.
        acceptBinder(userBinder);
        binderInteractor.loadPendingItems(new Callback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> boardUsers) {
                members = boardUsers;
                updateCallButton();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeMembers errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Must follow attachBinder, since userBinder is read directly.
     */
    public void attachView(BinderView view) {
        super.attachView(view);
        // Here progress depends on whether userBinder has a channel type, not on the
        // group-conversation test used by the sync callbacks.
        this.view.setProgressVisible(CoreManager.getInstance().getBinderManager().isReady() && !BinderUtil.hasChannelType(userBinder));
        this.view.showLoading();

        // The chat controller is shared through SharedCache under the board id and the key
        // "ChatController". When it is present, its host becomes the chat action handler and its
        // list observer receives member events.
        customContentProvider = (ChatController) SharedCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        if (customContentProvider != null) {
            super.setChatActionHandler(customContentProvider.getHost());
        }
        super.setCustomChatContentListener(MEPClientDelegate.getChatContentHandler());
        // Accepts any pending invitation before the first fetch, so the load sees the joined
        // state.
        BinderUtil.acceptPendingBinder(userBinder);
        fetchBinder();
    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate update) {

    }

    @Override
    public void onItemProgress(BoardUser boardUser, long l) {

    }

    @Override
    public void onStatusChanged(int i) {

    }

    /**
     * Removes from `members` every entry whose id matches an id in the given list. Example: ids
     * [a, b, c] with list [b] leave [a, c]. It then emits LEFT events for the given list and
     * updates the page count to the remaining size.
     */
    @Override
    public void onItemsUpdated(List<BoardUser> deleted) {
        Log.d(TAG, "onBinderMembersDeleted");
        if (members == null) {
            members = new ArrayList<>();
        }
        for (Iterator<BoardUser> iterator = members.iterator(); iterator.hasNext(); ) {
            EntityBase oldEntity = (EntityBase) iterator.next();
            for (BoardUser boardUser : deleted) {
                EntityBase newEntity = (EntityBase) boardUser;
                if (oldEntity.getId().equals(newEntity.getId())) {
                    iterator.remove();
                }
            }
        }

        if (customContentProvider != null && customContentProvider.getListObserver() != null) {
            customContentProvider.getListObserver().onChanged(createMemberEvents(deleted, FeedEntry.Action.LEFT));
        }

        // Uses `members` after removal: a conversation with fewer than two members has no peer
        // left to call.
        if (userBinder != null && userBinder.isConversation() && members.size() < 2) {
            peerMember = null;
        }

        if (view != null) {
            updateCallButton();
            view.setPageCount(this.members.size());
        }
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Appends the given users to `members` without checking for duplicates, emits JOINED events
     * for them, and sets the page count to the new size.
     */
    @Override
    public void onItemsDeleted(List<BoardUser> list) {
        Log.d(TAG, "onBinderMembersCreated");
        if (members == null) {
            members = new ArrayList<>();
        }
        members.addAll(list);

        if (customContentProvider != null && customContentProvider.getListObserver() != null) {
            customContentProvider.getListObserver().onChanged(createMemberEvents(list, FeedEntry.Action.JOINED));
        }

        if (view != null) {
            updateCallButton();
            view.setPageCount(this.members.size());
        }
    }

    /**
     * Only errorCode 3000 triggers recovery. Any previous helper is unsubscribed first, so only
     * one subscription is live. When a status of 1 arrives the binder is fetched again and the
     * helper is released; other statuses keep the subscription waiting.
     */
    @Override
    public void onRequestCanceled(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errorCode, errorMsg);
        if (errorCode == 3000) {
            if (connectionCallback != null) {
                connectionCallback.unsubscribe();
            }
            connectionCallback = new ConnectionStatusHelper();
            connectionCallback.subscribe(new Callback<Integer>() {
                @Override
                public void onSuccess(Integer status) {
                    if (status.intValue() == 1) {
                        fetchBinder();
                        if (connectionCallback != null) {
                            connectionCallback.unsubscribe();
                            connectionCallback = null;
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "registerConnectionStatusCallback errorCode={},message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errorCode, errorMsg);
    }

    /**
     * Only errorCode 406 closes the screen; other codes are only logged.
     */
    @Override
    public void onRequestWarning(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errorCode, errorMsg);
        if (errorCode == 406) {
            if (view != null) {
                view.finishView();
            }
        }
    }

    /**
     * The payload is a Boolean disable flag, so true makes the view read-only.
     */
    @Override
    public void onEvent162(ActionResult result) {
        boolean disable = (boolean) result.getPayload();
        if (view != null) {
            view.setEditable(!disable);
        }
    }

    /**
     * Resets the view to position 0.
     */
    @Override
    public void onEvent128(ActionResult result) {
        if (view != null) {
            view.setPosition(0);
        }
    }

    /**
     * Opens the Task carried in the payload; a null payload is ignored.
     */
    @Override
    public void onEvent129(ActionResult result) {
        Task task = (Task) result.getPayload();
        if (task != null && view != null) {
            view.showDocument(task);
        }
    }

    @Override
    public void onEvent132(ActionResult result) {
        if (view != null) {
            view.refreshMenu();
        }
    }

    @Override
    public void onEvent215(ActionResult result) {
        if (view != null) {
            view.showEmptyView();
        }
    }

    /**
     * Uses the same binder-id check as onEvent165 but shows the tag as a toast.
     */
    @Override
    public void onEvent136(ActionResult result) {
        UserBinder updateBinder = (UserBinder) result.getPayload();
        if (updateBinder != null && userBinder != null && BinderUtil.isSameBinderId(updateBinder, userBinder)) {
            final String msg = (String) result.getTag();
            if (view != null) {
                view.showToast(msg);
            }
        }
    }

    /**
     * True only for an org public board; updateCallButton turns selection off for it.
     */
    public boolean isBinderBusy() {
        return userBinder != null && userBinder.isOrgPublicBoard();
    }

    /**
     * Sets userBinder, a new BinderEntity carrying only the board id, and the interactor before
     * super.attachBinder runs. The entity has no members until a load completes. The relay and
     * session registrations here are undone in cleanup.
     */
    @Override
    public void attachBinder(UserBinder binder) {
        BinderEventRelay.register();
        userBinder = binder;
        this.binder = new BinderEntity();
        this.binder.setBinderId(userBinder.getBoardId());
        binderInteractor = createBinderInteractor();
        binderInteractor.addBinderListener(this);
        super.attachBinder(binder);
        CoreManager.getInstance().getSessionManager().addListener(binderListener);
    }

    /**
     * Package-private factory, so a subclass in this package can supply a different interactor.
     */
    BinderInteractor createBinderInteractor() {
        return new BinderInteractorImpl();
    }


    /**
     * With exactly two members, it scans the filtered members. Any board-member-type member blocks
     * the direct call, and the first other user becomes the peer only if none is set yet. With a
     * peer and no such member, it places a VOIP call, or, when VOIP is unavailable, starts a
     * simple meet and invites the peer. Every other case shows the member picker. Example: members
     * [me, Ann] call Ann, while three members open the picker.
     */
    public void startAudioCall() {
        Log.d(TAG, "startAudioCall: begin");
        if (binder != null) {
            // only two members: call the peer member directly
            if (binder.getMembersCount() == 2) {
                boolean hasBm = false;
                List<BoardUser> members = binder.getFilteredMembers(true);
                if (null != members) {
                    for (BoardUser member : members) {
                        if (member.isBoardMemberType()) {
                            hasBm = true;
                        } else if (!member.isMyself()) {
                            if (peerMember == null) {
                                peerMember = member;
                            }
                        }
                    }
                }
                Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);
                if (peerMember != null && !hasBm) {
                    // 使用VOIP拨号
                    if (MeetFeatureConfig.hasVOIP()) {
                        // Called without a null check, so a view must be attached on this path.
                        view.showLoading();
                        MemberInviter.InviteOptions options = new MemberInviter.InviteOptions();
                        options.binder = userBinder;
                        LiveMeetManager.getInstance().startAudioCall(null, new UserContactAdapter(peerMember), options, new ResultCallback<Call>() {
                            @Override
                            public void onSuccess(Call meet) {
                                CallManager2.getInstance().setCall(meet);
                                if (view != null) {
                                    view.showTemplate(peerMember);
                                    view.hideLoading();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (view != null) {
                                    view.hideLoading();
                                    view.hideLoading();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.showProgress();
                        }
                        // The meet topic is built from the audio-call string resource and the
                        // current user's display name.
                        String inviteText = ApplicationDelegate.getStringWithArgs(StringRes.audio_call_topic, MyProfileInteractorImpl.getInstance().getSettings().getDisplayName());
                        LiveMeetManager.getInstance().startMeetSimple(inviteText, null, new LiveMeetManager.StartCallback() {
                            @Override
                            public void onStartSuccess(String title) {
                                InviteesVO vo = new InviteesVO();
                                List<String> emails = new ArrayList<>();
                                if (!TextUtils.isEmpty(peerMember.getEmail())) {
                                    emails.add(peerMember.getEmail());
                                }
                                vo.setEmails(emails);

                                // The peer is invited by email when one is set; otherwise it falls
                                // back to their user id.
                                if (emails.isEmpty()) {
                                    List<String> userIds = new ArrayList<>();
                                    userIds.add(peerMember.getUserId());
                                    vo.setUserIds(userIds);
                                }
                                com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().inviteToMeetFromVo(vo, null, null);

                                if (view != null) {
                                    view.showTitle(title);
                                    view.hideLoading();
                                }
                            }

                            @Override
                            public void onStartFailed(int errorCode, String errorMsg) {
                                if (view != null) {
                                    view.hideLoading();
                                }
                            }
                        });
                    }
                } else {
                    ((BinderView) view).showEntities(getMemberEntities());
                }
            } else {
                ((BinderView) view).showEntities(getMemberEntities());
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    @Override
    public void onBinderClosed() {

    }

    @Override
    public void onCompleted2() {

    }

    /**
     * Closes the screen when this callback fires.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "onBinderDeleted");
        if (view != null) {
            view.finishView();
        }
    }

    @Override
    public void cleanup() {
        // The superclass is cleaned up first. The interactor's listeners are then cleared before
        // the reference is dropped, which stops further callbacks into this presenter.
        super.cleanup();
        Log.d(TAG, "cleanup()");
        peerMember = null;
        if (binderInteractor != null) {
            binderInteractor.clearListeners();
            binderInteractor = null;
        }
        // Resets the inherited upload counter so a later attach starts from zero.
        pendingUploadCount = 0;
        if (connectionCallback != null) {
            connectionCallback.unsubscribe();
            connectionCallback = null;
        }
        BinderEventRelay.unregister();
        CoreManager.getInstance().getSessionManager().removeListener(binderListener);
    }

    @Override
    public void onEvent145(ActionResult result) {
    }

    /**
     * A null payload starts the default audio call, which calls the peer or shows the picker. A
     * BoardUser payload calls that member directly.
     */
    @Override
    public void onEvent198(ActionResult result) {
        BoardUser member = (BoardUser) result.getPayload();
        if (member == null) {
            startAudioCall();
        } else {
            startMeetWithMember(member);
        }
    }


    /**
     * Rejects the call when a meet is already running or the binder is not a meet. Otherwise it
     * joins a meet that has already started, or starts the binder's meet.
     */
    public void startScheduledMeet(UserBinder binder) {
        if (com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (binder == null || !binder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (binder.isMeetStarted()) {
            //join the meet
            joinMeet(binder);
        } else {
            startBinderMeet(binder);
        }
    }
}
