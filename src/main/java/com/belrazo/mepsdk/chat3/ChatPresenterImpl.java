/*
 * Drives one chat screen over a single binder. It turns interactor callbacks about feeds, members,
 * tags and relations into calls on the attached ChatListView, and turns view requests into
 * interactor calls. After the binder loads, onOfflineChanged subscribes to feeds, tags, pending
 * invites, owner capabilities, members, teams and bots. A local window of feeds in feedList is
 * paged by reloadFeeds, loadFeedsBy and setToolbarState, and reachedOldest is set once that window
 * is known to reach the latest feed. Copy, move, email and forward flows take two steps: a view
 * call stores a pending* field, and a later ActionResult in onSubscribeEvent consumes and clears
 * it. buildSpannable turns system feeds into display text chosen by feed type, and onActions keeps
 * a due-date map plus a daily timer that refreshes items due today.
 */
package com.belrazo.mepsdk.chat3;

import app.ApplicationDelegate;
import app.binder.controller.ChatController;
import app.binder.support.InteractorFactory;
import app.binder.support.SharedCache;
import draft.ChatMessageDraft;
import app.feature.FeatureConfigHolder;
import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.feed.PinManager;
import app.feed.RelationManager;
import app.feed.RepositoryListener;
import app.feed.model.ActionResult;
import app.feed.model.FeedAction;
import app.files.AttachmentProvider;
import app.flags.FlagManager;
import app.livechat.MEPChatFeed;
import app.livechat.MEPClientDelegate;
import app.pdf.form.DecoratedFeed;
import app.push.BinderNotificationManager;
import app.resources.ChatCallbacks;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.FeatureFlags;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.share.ShareInfo;
import app.theme.ThemeColors;
import app.thirdparty.ThirdPartyCallback;
import app.ui.BasePresenter;
import app.ui.MentionSpan;
import app.upload.UploadDispatcher;
import app.util.LocalBoardUtils;
import richtext.EmojiReplacer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.View;

import com.google.gson.Gson;
import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.ObjectReference;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractor5;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.ParticipantInteractor;
import com.belrazo.binder.model.interactor.RecordingUrlCallback;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractorImpl;
import com.belrazo.binder.model.interactor.TransactionListInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.meet.ModelHolder;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.actionfilter.ActionEntity;
import com.belrazo.mepsdk.actionfilter.ActionsInteractor;
import com.belrazo.mepsdk.actionfilter.BinderActionsInteractorImpl;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.members.MembersUpdateListener;
import com.belrazo.mepsdk.members.UserListPresenter;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChannelUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.util2.LinkUtil;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

/**
 * 聊天页面.
 */
public class ChatPresenterImpl extends BasePresenter<ChatListView, UserBinder> implements ChatView,
        ItemFormatter, BinderInteractor.BinderListener, AttachmentProvider,
        BinderItemInteractor.BinderItemListener, BinderInteractor.CommentListener,
        ActionsInteractor.Listener, BinderItemInteractor.BinderItemsListener {
    /**
     * Lifecycle: initialize() builds the interactors, attachView() registers on the EventBus and
     * starts loading the binder, and onBinderLoadSuccess() wires the subscriptions. cleanup()
     * undoes all of this and nulls the interactors, so callbacks that arrive later find them null
     * and do nothing.
     */
    private static final String TAG = "ChatPresenterImpl";
    /**
     * Set as soon as a sync of a local-only board starts, not when it finishes. A second call
     * therefore never starts another sync, and after a failure the flag stays set until
     * resyncLocalBoard() or cleanup() clears it.
     */
    private boolean localBoardSynced;
    /**
     * Created in initialize() and nulled by cleanup(). resolveTarget, requestRelation and
     * startRelation check it first, so after cleanup they return without doing anything.
     */
    private UserRelationInteractorImpl relationInteractor;
    /**
     * Mirrors the binder tag API_BELRAZO_SOCIAL_SUSPENDED, where "1" means set. It makes
     * isReadOnly() true, and in updateInputState() it can enable input for a social binder that is
     * not a client binder.
     */
    private boolean socialSuspended;
    /**
     * Scoped to this binder's object id in initialize(). cleanup() resets it but keeps the
     * reference, so setPinned() still reaches it afterwards.
     */
    private PinManager pinInteractor;
    /**
     * The last action list passed to onActions(). The daily TimerTask reads it on the timer thread
     * to find items due today.
     */
    private List<ActionEntity> currentItems;
    /**
     * Daemon timer for the daily due-date refresh. onActions() cancels and replaces it on every
     * call so only one schedule is live, and cleanup() cancels the last one.
     */
    private Timer refreshTimer;
    /**
     * Callback from a connect() made while the board was still local-only. onOfflineChanged()
     * replays it through connect() once the binder has loaded, then clears it.
     */
    private Callback<Void> pendingSwitchCallback;
    /**
     * Reports the member count to the view. It is built in initialize(), registered in
     * onOfflineChanged() and unregistered in cleanup().
     */
    private UserListPresenter userListPresenter;
    private BinderItemInteractor chatInteractor;
    private BinderInteractor boardInteractor;
    private BinderContentInteractor2 copyInteractor;
    private ActionsInteractor memberInteractor;
    private RelationManager entityProvider;
    /**
     * The relation record of this binder, looked up in onOfflineChanged(). Besides deciding
     * whether the relation listener is added, startRelation() reads its email to choose between
     * confirming the relation and showing options.
     */
    private UserRelation unreadTracker;
    /**
     * Set by initialize() and not cleared by cleanup(). Many methods dereference it directly, so
     * they must not run before initialize().
     */
    private UserBinder userBinder;
    /**
     * Created in initialize() holding only the binder id as its object id. Permission checks,
     * buildSpannable and getDisplayName all read it.
     */
    private BinderEntity boardEntity;
    /**
     * Fetched in attachView() from SharedCache under the binder id and the key "ChatController".
     * It stays null before attachView() or when nothing is cached there, and each use checks for
     * that.
     */
    private ChatController chatController;
    /**
     * Taken from the has_board_owner_delegate entry of fetchOwnerCap. It stays false until that
     * call completes and is left unchanged when the entry is missing.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Tags from the "tags" entry of fetchOwnerCap. While this is null, canEdit() and
     * canCopyMoveToAnotherBinder() apply no tag-based restriction.
     */
    private Map<String, String> binderTags;
    /**
     * These pending fields hold an item between a view request and the ActionResult that names its
     * target. onSubscribeEvent consumes each one and clears it when its request ends. cleanup()
     * clears all of them except pendingTask.
     */
    private Task pendingTask = null;
    private BinderFeed pendingFeed = null;
    private Resource pendingFile = null;
    private Document2 pendingEntity = null;
    private List<Document2> pendingEntities = null;
    /**
     * Holds the latest element list from any getAttachments() subscription. The subscription
     * callback writes it and getAttachments() reads it.
     */
    private AtomicReference<List<Element2>> elementsRef = new AtomicReference<>();
    /**
     * setBaseFeed() sets only one mode at a time. Either a feed sequence centres the window, or an
     * entity id plus its sequence is first resolved to a feed by reloadFeeds(). With all three
     * null, the latest feeds load.
     */
    private Long baseFeedSequence = null;
    private String baseEntityId = null;
    private Long baseEntitySequence = null;
    /**
     * Local copy of the feed window shown in the view. setToolbarState() inserts backward pages at
     * the head and appends forward pages at the tail. loadFeedsBy() replaces it whole, onChanged()
     * removes deleted feeds, and onRemoved() appends new feeds only while reachedOldest is true.
     */
    private final LinkedList<BinderFeed> feedList = new LinkedList<>();
    /**
     * Set by reloadFeeds() when it loads without a base, or by setToolbarState() when a forward
     * page comes back empty. It is cleared when reloading around a base feed. It blocks forward
     * paging in loadMoreFeeds(), makes refreshFeeds() show the no-more hint, and lets onRemoved()
     * and onComplete() act on the window.
     */
    private boolean reachedOldest = false;
    /**
     * Null until onOfflineChanged() or onSyncStarted() runs. isUpToDate() reads null as false,
     * while canChat() uses the null state itself to pick its rule.
     */
    private Boolean upToDate = null;
    /**
     * While this is false, updateUnreadAndNotify() skips marking the binder read but still cancels
     * its notifications.
     */
    private boolean autoRefresh = true;
    /**
     * The last member access time seen by onMemberLastSeenChanged(). Updates are compared against
     * it to drop repeats.
     */
    private long lastReadTime = 0L;
    /**
     * Members plus teams as last stored by refreshBinder(). sendTextMessage() and
     * sendVoiceMessage() pass it to the view. The member subscription in onOfflineChanged() shows
     * members without storing them here.
     */
    private List<BoardUser> members = new ArrayList<>();
    /**
     * Maps each action entity id to a transaction's expiration date, a task's due date, or 0 for
     * any other entity. onActions() compares against it to spot changed due dates, and its keys
     * are the ids the view refreshes.
     */
    private HashMap<String, Long> entityIdToSequence = new HashMap<>();
    /**
     * Set and cleared by ActionResult code 219. For guest binders, setBinderNotify() marks the
     * binder read only while this is true.
     */
    private boolean syncSuspended = false;
    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that creates the presenter. The daily TimerTask posts here so refreshItems runs on that
     * thread and not on the timer thread. msg.obj carries the list of entity ids.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (view != null) {
                view.refreshItems((List<String>) msg.obj, true);
            }
        }
    };
    /**
     * Relation changes can flip whether input is allowed, so both callbacks recompute the input
     * state and permissions. The listener is registered in onBinderLoadSuccess and removed in
     * cleanup().
     */
    private final RelationManager.RelationListener entityListener = new RelationManager.RelationListener() {
        @Override
        public void onRelationDeleted(UserRelation entity) {
            updateInputState();
            refreshView();
        }

        @Override
        public void onRelationUpdated(UserRelation entity) {
            updateInputState();
            refreshView();
        }
    };
    /**
     * Keeps the title in step with session changes. For each created or updated batch it finds the
     * entry with this binder id and sets the title unless that binder is a guest binder, then
     * stops. It is registered in initialize() and removed in cleanup(). Deletes and bulk loads are
     * ignored.
     */
    private RepositoryListener<UserBinder> binderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onCreated(Collection<UserBinder> collection) {
            if (userBinder == null) {
                return;
            }
            for (UserBinder binder : collection) {
                if (!binder.getBinderId().equals(userBinder.getBinderId())) {
                    continue;
                }
                if (!binder.isGuest()) {
                    view.setTitle(BinderUtil.getBinderTitle(binder));
                }
                break;
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (userBinder == null) {
                return;
            }
            for (UserBinder binder : collection) {
                if (!binder.getBinderId().equals(userBinder.getBinderId())) {
                    continue;
                }
                if (!binder.isGuest()) {
                    view.setTitle(BinderUtil.getBinderTitle(binder));
                }
                break;
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
        }

        @Override
        public void onItemsLoaded(Collection<UserBinder> collection) {
        }
    };

    /**
     * Passed to the chat interactor as a hook in initialize() when a third-party callback exists.
     * It wraps the draft's feed and the attached entity, and passes null as the first argument.
     */
    private static void notifyThirdPartyPreAction(ThirdPartyCallback callback,
                                                  ChatMessageDraft draft, Attachable entity) {
        Log.d(TAG, "onPreAction: send callback to third-party");
        callback.onAction(null, new MEPChatFeed(draft.getFeed()), new ModelHolder(entity));
    }

    /**
     * Replaces the whole window with one query around the given sequence, where null means
     * starting from the latest feed, and gives the view a copy of the list. A null result or a
     * detached view leaves feedList unchanged. Errors are only logged.
     */
    private void loadFeedsBy(final Long baseFeedSequence,
                             Integer limitForward, Integer limitBackward) {
        Log.i(TAG, "loadFeedsBy, mBaseFeedSequence = {}", baseFeedSequence);
        chatInteractor.queryItems(baseFeedSequence, limitForward, limitBackward, new Callback<Collection<BinderFeed>>() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.d(TAG, "loadFeedsBy, baseFeedSequence={}, error={}, message={}",
                        baseFeedSequence, errCode, errMsg);
            }

            @Override
            public void onCompleted(Collection<BinderFeed> entities) {
                if (entities == null) {
                    return;
                }
                Log.i(TAG, "loadFeedsBy, baseFeedSequence={}, count={}", baseFeedSequence, entities.size());
                if (view == null) {
                    return;
                }
                feedList.clear();
                feedList.addAll(entities);
                view.setListItems(new ArrayList<>(feedList));
            }
        });
    }

    /**
     * Used by the more-link span that buildSpannable attaches for feed type 500. Expanding the
     * feed makes the next buildSpannable call list every name, and notifyDataChanged() triggers
     * that rebind.
     */
    private void onMentionMoreClicked(DecoratedFeed decorated, View v, MentionSpan mentionSpan) {
        decorated.setExpanded(true);
        if (view != null) {
            view.notifyDataChanged();
        }
    }

    // Clears the selection once the current user is no longer one of the binder members.
    private void clearSelectionIfRemoved() {
        if (boardInteractor == null) {
            return;
        }
        // The loop returns at the first member flagged as the current user. If none is found,
        // including when the list is empty, the selection is cleared.
        for (BoardUser member : boardInteractor.getBinderInfo().getMembers()) {
            if (member.isMyself()) {
                return;
            }
        }
        clearSelection();
    }

    /**
     * Comment-queue hook used by updateTodoComment(). It builds the same arguments as
     * notifyThirdPartyPreAction() but does not log.
     */
    private static void notifyThirdPartyAction(ThirdPartyCallback callback, ChatMessageDraft draft,
                                               Attachable entity) {
        callback.onAction(null, new MEPChatFeed(draft.getFeed()), new ModelHolder(entity));
    }

    /**
     * The same expand-and-rebind step, for the more-link span built for feed type 502.
     */
    private void onAssigneeMoreClicked(DecoratedFeed decorated, View v, MentionSpan mentionSpan) {
        decorated.setExpanded(true);
        if (view != null) {
            view.notifyDataChanged();
        }
    }

    /**
     * Passes false as the second argument. The error path of setOfficeStatus() passes true for the
     * same view call.
     */
    private void updateUnreadState() {
        if (view != null) {
            view.updateBinderStatus(boardEntity, false);
        }
    }

    /**
     * The same expand-and-rebind step, for the more-link span built for feed type 505.
     */
    private void onRecipientMoreClicked(DecoratedFeed decorated, View v, MentionSpan mentionSpan) {
        decorated.setExpanded(true);
        if (view != null) {
            view.notifyDataChanged();
        }
    }

    /**
     * True only for an ACD binder whose ACD status ClientInternal does not ignore, and only when
     * the app-wide office state equals 60. Example: office state 60 with a non-ACD binder gives
     * false. An ACD binder whose status is ignored also gives false, without the state being read.
     */
    static boolean isOfficeClosed(BinderEntity entity) {
        boolean closed = false;
        if (entity != null && entity.isAcd() && !ClientInternal.shouldIgnoreOfficeStatus((int) entity.getAcdSrStatus())) {
            Integer state = (Integer) ApplicationDelegate.getInstance().getOfficeState().getValue();
            int value = state;
            Log.d(TAG, "isOfficeClosed: office status={}", state);
            if (value == 60) {
                closed = true;
            }
        }
        return closed;
    }

    /**
     * Shows the pending-invite count only to users allowed to invite. That is an owner when the
     * org enables direct invitation, an owner delegate when hasBoardOwnerDelegate is set, or
     * anyone when the board lets anyone invite. Everyone else sees 0. Nothing happens when the
     * entity or the view is missing.
     */
    private void updateBinderPermissions() {
        if (boardEntity != null) {
            BoardUser user = boardEntity.getCurrentMember();
            if (view != null) {
                // && binds tighter than ||. The alternatives are therefore (owner and direct
                // invitation), (delegate and delegate allowed), or canAnyoneInvite(), all guarded
                // by user != null.
                if (user != null && (user.isOwner() && CoreManager.getInstance().getOrgManager().getOrgConfig().isDirectInvitationEnabled()
                        || user.isOwnerDelegate() && hasBoardOwnerDelegate() || boardEntity.canAnyoneInvite())) {
                    view.setPendingCount(boardEntity.getPendingInviteCount());
                    return;
                }
                view.setPendingCount(0);
            }
        }
    }

    /**
     * On success it takes two steps. The sync returns a unique id and the binder for that id is
     * fetched. A FEED_CREATED FeedAction pairing the old object id with the fetched binder is then
     * posted on the EventBus, and the callback gets the binder. A sync error goes only to the
     * view, so only a fetch error reaches the callback.
     */
    private void syncLocalBoard(Callback<UserBinder> callback) {
        if (!localBoardSynced) {
            LocalBoardUtils.syncLocalBoard(boardEntity.getObjectId(), new Callback<String>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.onSyncLocalBoardFailed(errorCode);
                    }
                }

                @Override
                public void onCompleted(String uniqueId) {
                    Log.i(TAG, "syncLocalBoard: response={}", uniqueId);
                    InteractorFactory.getInstance().getBinderInteractor().fetchBinderById(uniqueId, new Callback<UserBinder>() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }
                        }

                        @Override
                        public void onCompleted(UserBinder binder) {
                            Log.i(TAG, "queryBinder: success");
                            FeedAction action = new FeedAction(FeedAction.ActionType.FEED_CREATED, boardEntity.getObjectId(), binder);
                            EventBus.getDefault().post(action);
                            if (callback != null) {
                                callback.onCompleted(binder);
                            }
                        }
                    });
                }
            });
            // The flag is set right after the async sync starts, while its callbacks are still
            // pending.
            localBoardSynced = true;
        }
    }

    /**
     * True only when the routing channel's template exists and requires review, and the ACD status
     * is 40 or 60 or the board is local-only. Example: status 50 on a board that is not local-only
     * gives false even when review is required.
     */
    static boolean isPendingReview(BinderEntity binderEntity) {
        BinderTemplate template = ChannelUtil.getChannelById(binderEntity.getRoutingChannel());
        if (template == null) {
            return false;
        }
        long officeStatus = binderEntity.getAcdSrStatus();
        return template.requiresReview() && (officeStatus == 40L || officeStatus == 60L || binderEntity.isLocalOnly());
    }

    /**
     * Only social binders are touched. Input is enabled when the board is not local-only and
     * either the channel status is 10 or 20, or the social connection is suspended and the binder
     * is not a client binder. Example: status 30, suspended, not a client binder and not
     * local-only gives enabled. The same board while local-only gives disabled.
     */
    private void updateInputState() {
        if (view != null && boardEntity != null && boardEntity.isSocialBinder()) {
            int myRole = BinderUtil.getChannelStatusOfEntity(boardEntity);
            boolean inputEnabled = !boardEntity.isLocalOnly()
                    && (myRole == 10 || myRole == 20 || socialSuspended && !boardEntity.isClientBinder());
            view.setInputEnabled(inputEnabled);
        }
    }

    /**
     * True for the same object, or when BinderUtil.isSameBinder matches. Copy flows pass this
     * result to onCopiedToBinder so the view knows whether the target is this chat.
     */
    private boolean isSameMember(UserBinder another) {
        if (another != null) {
            if (another == userBinder) {
                return true;
            }
            return BinderUtil.isSameBinder(userBinder, another);
        }
        return false;
    }

    /**
     * The view hears only of a nonzero time that differs from the last one. The stored time is
     * updated even to 0, so 500, then 0, then 500 reports 500 twice, while 500 then 500 reports
     * nothing the second time.
     */
    private void onMemberLastSeenChanged(BoardUser member) {
        if (member != null) {
            long ts = member.getLastAccessedTime();
            if (ts != lastReadTime && ts != 0L) {
                if (view != null) {
                    view.updateLastSeen(ts);
                }
            }
            lastReadTime = ts;
        }
    }

    /**
     * Marks the binder read only while autoRefresh is on, passing the flag through. The binder's
     * notifications are cancelled either way.
     */
    private void updateUnreadAndNotify(boolean forAll) {
        if (autoRefresh) {
            setBinderNotify(forAll);
        }
        if (userBinder != null) {
            BinderNotificationManager.getInstance().cancelBinderNotifications(userBinder.getBinderId());
        }
    }

    /**
     * Non-guest binders are marked read on each call, and guest binders only while syncSuspended
     * is true. The second markAsRead argument is null, so no result is reported.
     */
    private void setBinderNotify(boolean notify) {
        if (userBinder != null) {
            if (userBinder.isGuest()) {
                if (syncSuspended) {
                    userBinder.markAsRead(notify, null);
                }
            } else {
                userBinder.markAsRead(notify, null);
            }
        }
    }

    /**
     * Resets the selection by firing the controller's reset observer with null. This needs an
     * attached view and a controller that has an observer.
     */
    private void clearSelection() {
        if (view != null && chatController != null && chatController.getResetObserver() != null) {
            chatController.getResetObserver().onChanged(null);
        }
    }

    /**
     * With an unread count of 0 the relation comes from the relation manager; otherwise the
     * relation member is looked up on the binder. Returns null before initialize() or after
     * cleanup().
     */
    private User2 resolveTarget() {
        if (relationInteractor != null && userBinder != null) {
            if (userBinder.getUnreadCount() == 0) {
                return CoreManager.getInstance().getRelationManager().getRelation(userBinder);
            }
            return RelationManager.findRelationMember(userBinder);
        }
        return null;
    }

    /**
     * Handles ActionResult 126. It acts only when action_module is 2 and the parcel is a
     * BinderFileVO. It then moves a stub Document2 that carries only the item and object ids to
     * the payload binder, into the chosen folder or with a null parent when none was chosen. Names
     * are made unique against arg_file_list, and the temporary interactor is cleaned up on both
     * outcomes.
     */
    private void moveFilesToFolder(ActionResult event) {
        Bundle args = event.getExtras();
        if (args == null) {
            return;
        }
        if (args.getInt("action_module") != 2) {
            return;
        }
        Object entity = Parcels.unwrap(args.getParcelable("entity"));
        if (!(entity instanceof BinderFileVO)) {
            return;
        }
        Document2 target = new Document2();
        EntityVO source = (BinderFileVO) entity;
        target.setItemId(source.getItemId());
        target.setObjectId(source.getObjectId());
        List<Document2> entities = new ArrayList<>();
        entities.add(target);
        BinderFolderVO vo = (BinderFolderVO) Parcels.unwrap(event.getExtras().getParcelable("BinderFolderVO"));
        Folder parent = vo != null ? vo.toBinderFolder() : null;
        final UserBinder targetBinder = (UserBinder) event.getPayload();
        BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        interactor.initializeWithDefaults(boardInteractor.getBinderInfo(), null, null);
        interactor.moveFiles(entities, targetBinder, parent,
                BinderFileUtil.makeUniqueNames(entities, args.getStringArrayList("arg_file_list")),
                new Callback<Void>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (view != null) {
                            view.onCopyFailed();
                        }
                        Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errCode, errMsg);
                        interactor.cleanup();
                    }

                    @Override
                    public void onCompleted(Void arg) {
                        if (view != null) {
                            view.onFilesMoved(targetBinder);
                        }
                        interactor.cleanup();
                    }
                });
    }

    /**
     * Once invites are known the pending-invite count is recomputed. Failures are only logged;
     * onRequestCanceled handles the count reset.
     */
    private void subscribePendingInvites() {
        if (chatInteractor != null) {
            chatInteractor.subscribePendingInvites(new Callback<Collection<BinderFeed>>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Collection<BinderFeed> feeds) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    updateBinderPermissions();
                }
            });
        }
    }

    /**
     * True when BinderUtil reports the board as not restricted. refreshView() passes it to the
     * view as the edit flag.
     */
    private boolean canEditBoard() {
        return BinderUtil.isNotRestricted(boardEntity);
    }

    /**
     * Feeds isReadOnly(), where true means read-only. On a shared channel owned by someone else,
     * it is true if the current user is one of the teams; otherwise the current user's member
     * record decides by its full-access flag. In every other case, including when no record
     * matches, the result is true for a shared channel with channel status 20 or 10.
     */
    private boolean hasAnyEditor() {
        if (BinderUtil.isSharedChannel(boardEntity) && !boardEntity.getOwner().isMyself()) {
            for (BoardUser user : boardEntity.getTeams()) {
                if (user.isCurrentUser()) {
                    return true;
                }
            }
            for (BoardUser participant : boardEntity.getMembers()) {
                if (participant.isCurrentUser()) {
                    return participant.isFullAccess();
                }
            }
        }
        return BinderUtil.isSharedChannel(boardEntity)
                && (BinderUtil.getChannelStatusOfEntity(boardEntity) == 20 || BinderUtil.getChannelStatusOfEntity(boardEntity) == 10);
    }

    /**
     * Applies to an ACD binder that is not local-only and has ACD status 40, 0 or 50. The first
     * new feed from the client whose type is not 104, 250, 1550, 500 or 505 sets the office status
     * to 10, at most once per call. Example: a client feed of type 104 followed by one of type 300
     * triggers on the second.
     */
    private void autoSetStatusIfNeeded(List<BinderFeed> feeds) {
        if (boardEntity != null && !boardEntity.isLocalOnly() && boardEntity.isAcd()
                && (boardEntity.getAcdSrStatus() == 40L || boardEntity.getAcdSrStatus() == 0L
                || boardEntity.getAcdSrStatus() == 50L) && feeds != null && !feeds.isEmpty()) {
            for (BinderFeed feed : feeds) {
                if (!feed.isByClient()) {
                    continue;
                }
                int type = feed.getType();
                if (type == 104 || type == 250 || type == 1550 || type == 500 || type == 505) {
                    continue;
                }
                setOfficeStatus(10L);
                return;
            }
        }
    }

    /**
     * Only inbox binders. A per-user tag decides when present. Otherwise the tip shows, unless the
     * user has a sharing policy and the chat allows neither external sharing nor invites. A null
     * tag list leaves the tip as it is.
     */
    private void updateInboxTip(List<KeyValue> keyValues) {
        if (!boardEntity.isInbox()) {
            return;
        }
        if (keyValues == null) {
            return;
        }
        // 0: show, 1: hidden
        for (KeyValue keyValue : keyValues) {
            // The key includes the current user id, so each user's choice is stored separately on
            // the same binder. setInboxTipShown() writes the same key.
            if (keyValue.getKey().equals("MXInboxTipShownFlag_"
                    + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                if (view != null) {
                    view.showInboxTip("0".equals(keyValue.getValue()));
                }
                return;
            }
        }
        boolean policyEnabled = MyProfileInteractorImpl.getInstance().getCurrentUser().hasSharingPolicy();
        boolean enabled = true;
        if (policyEnabled) {
            ChatPermissions perm = new ChatPermissions(boardEntity, hasBoardOwnerDelegate());
            if (!perm.canShareExternally() && !perm.isInviteEnabled()) {
                enabled = false;
            }
        }
        if (view != null) {
            view.showInboxTip(enabled);
        }
    }

    /**
     * Only the first entry with the suspension key is applied. A list without that key leaves
     * socialSuspended unchanged. Input state and permissions are recomputed because both depend on
     * it.
     */
    private void updateSocialSuspended(List<KeyValue> keyValues) {
        if (keyValues == null) {
            return;
        }
        for (KeyValue keyValue : keyValues) {
            if (keyValue.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                socialSuspended = "1".equals(keyValue.getValue());
                if (view != null) {
                    view.setSocialSuspended(socialSuspended);
                }
                updateInputState();
                refreshView();
                break;
            }
        }
    }

    /**
     * Skips null or marked references. It collects documents as they are and the file behind each
     * page, dropping pages without a file and any other entity type. It then deletes them through
     * a temporary interactor that is cleaned up on both outcomes. An empty collection is still
     * sent.
     */
    private void deleteMessageFiles(ObjectReference msg) {
        if (msg != null && !msg.isMarked()) {
            List<EntityBase> items = msg.getObjects();
            List<Document2> entities = new ArrayList<>();
            for (EntityBase entity : items) {
                if (entity instanceof Document2) {
                    entities.add((Document2) entity);
                    continue;
                }
                if (entity instanceof Page) {
                    Document2 file = ((Page) entity).getFile();
                    if (file != null) {
                        entities.add(file);
                    }
                }
            }
            BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
            interactor.initializeWithDefaults(boardInteractor.getBinderInfo(), null, null);
            interactor.deleteFiles(entities, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errCode, errMsg);
                    interactor.cleanup();
                }

                @Override
                public void onCompleted(Void v) {
                    interactor.cleanup();
                }
            });
        }
    }

    /**
     * Rebuilds the id-to-date map from the new list so removed entities drop out. dueChanged is
     * set when an entity already in the map has a different date that is now due soon. Example:
     * task T stored with 100 now has 200 and isDueSoon(200) holds, so the view refreshes with
     * dueChanged true. A task seen for the first time never sets it.
     */
    @Override
    public void onActions(List<ActionEntity> items, List<ActionEntity> otherItems, boolean hasMore,
                                 boolean isFiltered, boolean isReset) {
        currentItems = items;
        HashMap<String, Long> map = new HashMap<>();
        boolean dueChanged = false;
        for (ActionEntity item : items) {
            EntityBase entity = item.getEntity();
            // For ids already in the map, the new date is compared with the stored one. Other
            // entity types store 0 so their ids still reach the view.
            if (entityIdToSequence.containsKey(entity.getId())) {
                if (entity instanceof BinderTransaction) {
                    long dueDate = ((BinderTransaction) entity).getExpirationDate();
                    long oldDueDate = entityIdToSequence.get(entity.getId());
                    map.put(entity.getId(), dueDate);
                    if (oldDueDate != dueDate && CountFormatter.isDueSoon(dueDate) && !dueChanged) {
                        dueChanged = true;
                    }
                    continue;
                }
                if (entity instanceof Task) {
                    long dueDate = ((Task) entity).getDueDate();
                    if (entityIdToSequence.get(entity.getId()) != dueDate && CountFormatter.isDueSoon(dueDate) && !dueChanged) {
                        dueChanged = true;
                    }
                    map.put(entity.getId(), dueDate);
                    continue;
                }
                map.put(entity.getId(), 0L);
                continue;
            }
            if (entity instanceof BinderTransaction) {
                map.put(entity.getId(), ((BinderTransaction) entity).getExpirationDate());
                continue;
            }
            if (entity instanceof Task) {
                map.put(entity.getId(), ((Task) entity).getDueDate());
                continue;
            }
            map.put(entity.getId(), 0L);
        }
        entityIdToSequence.clear();
        entityIdToSequence = map;
        if (view != null) {
            view.refreshItems(new ArrayList<>(entityIdToSequence.keySet()), dueChanged);
        }
        // Cancelling and purging the previous timer keeps repeated calls from stacking daily
        // tasks.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        // Passing true makes the timer thread a daemon, so it does not keep the process alive.
        refreshTimer = new Timer(true);
        // First run shortly after the coming midnight, then once a day.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 10);
        Date time = instance.getTime();
        // Today at 00:00:10 lies in the past except during the first ten seconds of the day, so it
        // is moved to tomorrow. Calendar is lenient by default, so setting the day of month to day
        // + 1 rolls over month ends; for example, 31 January becomes 1 February. Milliseconds are
        // not reset, so the time keeps the current millisecond.
        if (time.before(new Date())) {
            Calendar next = Calendar.getInstance();
            next.setTime(time);
            next.set(Calendar.DAY_OF_MONTH, instance.get(Calendar.DAY_OF_MONTH) + 1);
            time = next.getTime();
        }
        // 86400000 ms is 24 hours, so the task repeats daily from the first run time.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. The first transaction or task due today triggers one
                // message carrying every known id, and the loop stops there. Other entity types
                // are skipped.
                for (ActionEntity item : currentItems) {
                    EntityBase entity = item.getEntity();
                    if (entity instanceof BinderTransaction) {
                        if (!CountFormatter.isDueToday(((BinderTransaction) entity).getExpirationDate())) {
                            continue;
                        }
                    } else if (!(entity instanceof Task) || !CountFormatter.isDueToday(((Task) entity).getDueDate())) {
                        continue;
                    }
                    Message message = new Message();
                    message.obj = new ArrayList<>(entityIdToSequence.keySet());
                    refreshHandler.sendMessage(message);
                    break;
                }
            }
        }, time, 86400000L);
    }

    /**
     * The current user's record is posted as ActionResult 153 and drives permissions and the
     * last-seen time. The member list is then reloaded, even for a null argument.
     */
    @Override
    public void onItemsLoaded(List<BoardUser> updatedMembers) {
        if (updatedMembers != null) {
            for (BoardUser member : updatedMembers) {
                if (!member.isMyself()) {
                    continue;
                }
                ActionResult result = new ActionResult(153);
                result.setTag(member);
                EventBus.getDefault().post(result);
                refreshView();
                updateBinderPermissions();
                onMemberLastSeenChanged(member);
                break;
            }
            if (view != null) {
                view.notifyDataChanged();
                updateInputState();
            }
        }
        refreshBinder();
    }

    /**
     * Asks the chat interactor for a web-app token URL for the feed and hands it to the view.
     * Loading is hidden on both outcomes.
     */
    @Override
    public void showItemDetails(BinderFeed entity) {
        showLoading();
        if (chatInteractor != null) {
            chatInteractor.createWebappToken(entity, new Callback<String>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    hideLoading();
                }

                @Override
                public void onCompleted(String url) {
                    hideLoading();
                    if (view != null) {
                        view.showFeedUrl(url);
                    }
                }
            });
        }
    }

    /**
     * Pushes updated feeds to the view. While the chat is active, it marks the binder read once if
     * any of them is unread; the flag passed is true when the binder has a first unread time.
     */
    @Override
    public void onLoaded(List<BinderFeed> feeds) {
        Log.d(TAG, "onBinderFeedsUpdated()");
        if (view != null) {
            view.onFeedsUpdated(feeds);
            updateBinderPermissions();
        }
        if (ApplicationDelegate.getInstance().isChatActive() && feeds != null && !feeds.isEmpty()) {
            for (BinderFeed feed : feeds) {
                if (feed.isUnread()) {
                    updateUnreadAndNotify(userBinder.getFirstUnreadTime() > 0L);
                    break;
                }
            }
        }
    }

    /**
     * Only the first page names the file, but all pages go to the URL request. The name is the
     * file name, or else the page number. Type 70 appends .mp4 and type 20 appends .html. Without
     * keepFormat, everything from the first dot is replaced by .pdf. Example: "report.v2.docx"
     * becomes "report.pdf", and page 3 of type 70 with keepFormat becomes "3.mp4".
     */
    @Override
    public void requestPagesDownloadUrl(String viewPath, List<Page> pages, boolean keepFormat) {
        Log.d(TAG, "requestDownloadUrl(), url={}", viewPath);
        if (pages != null && !pages.isEmpty()) {
            Page page = pages.get(0);
            Document2 file = page.getFile();
            String name;
            if (file != null) {
                name = file.getName();
            } else {
                name = "";
            }
            if (TextUtils.isEmpty(name)) {
                name = String.valueOf(page.getPageNumber());
            }
            if (page.getPageType() == 70) {
                name = name + ".mp4";
            }
            if (page.getPageType() == 20) {
                name = name + ".html";
            }
            if (!keepFormat) {
                if (name.contains(".")) {
                    name = name.substring(0, name.indexOf("."));
                }
                name = name + ".pdf";
            }
            if (view != null) {
                view.showProgress();
            }
            BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
            interactor.initializeWithDefaults(boardInteractor.getBinderInfo(), null, null);
            final String fileName = name;
            interactor.getPublicViewUrl(null, pages, new RecordingUrlCallback() {
                @Override
                public void onCompleted(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl,
                            pictureUrl, downloadUrl);
                    // The shared link is the server URL, "/board/", the binder id and viewPath,
                    // followed by the download URL's tail from its last "&t=". Example: a download
                    // URL ending in "?x=1&t=abc" adds "&t=abc".
                    String url = ApplicationDelegate.getInstance().getServerUrl() + "/board/"
                            + userBinder.getBinderId() + viewPath;
                    String fullUrl = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.hideProgress();
                        view.shareDownloadUrl(fullUrl, fileName, file);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errCode, errMsg);
                    if (view != null) {
                        view.hideProgress();
                        view.onDownloadUrlFailed(errCode, errMsg);
                    }
                }
            });
        }
    }

    @Override
    public void addTodo(String summary, List<String> previousIds) {
        createTodo(summary, null, previousIds);
    }

    public void createTodo(String summary, String todoId, List<String> previousIds) {
        if (chatInteractor != null) {
            chatInteractor.createTodo(summary, todoId, previousIds, new Callback<Task>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Task todo) {
                }
            });
        }
    }

    /**
     * ACD binders need the org setting that allows editing office binders and the Meet feature. A
     * Show_Add_File tag with any value other than "1" also blocks. Otherwise
     * MeetFeatureConfig.canAddFile() decides. Example: a tag value of "0" gives false before the
     * Meet check is reached.
     */
    @Override
    public boolean canEdit() {
        // office binder without edit permission
        if (boardEntity != null && boardEntity.isAcd()
                && (!CoreManager.getInstance().getOrgManager().getOrgConfig().canEditOfficeBinders()
                || !MeetFeatureConfig.isFeatureEnabled())) {
            return false;
        }
        if (binderTags != null && binderTags.containsKey("Show_Add_File")
                && !binderTags.get("Show_Add_File").equals("1")) {
            return false;
        }
        return MeetFeatureConfig.canAddFile();
    }

    /**
     * A chained load: members first, then teams appended to that same list, which becomes the
     * members field and goes to the view. An error in either step leaves the members field as it
     * was.
     */
    @Override
    public void refreshBinder() {
        if (boardInteractor != null) {
            boardInteractor.retrieveMembers(false, new Callback<List<BoardUser>>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "retrieveMembers errorCode={},message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(List<BoardUser> boardUsers) {
                    boardInteractor.subscribeTeams(new Callback<List<BoardUser>>() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "subscribeTeams errorCode={},message={}", errCode, errMsg);
                        }

                        @Override
                        public void onCompleted(List<BoardUser> teams) {
                            boardUsers.addAll(teams);
                            members = boardUsers;
                            if (view != null) {
                                view.setMembers(boardUsers);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void showItemMenu(BinderFeed entity) {
        if (entity == null) {
            return;
        }
        Task todo = entity.getTodo();
        if (todo != null && !todo.isDeleted()) {
            deleteMessageFiles(entity.getTodoReference());
        }
    }

    /**
     * Recomputes the input state and permissions once a view is attached.
     */
    @Override
    public void onBinderOpened() {
        if (view != null) {
            updateInputState();
            refreshView();
        }
    }

    /**
     * Hands a member tap to the controller's user listener, wrapped in a UserContactAdapter.
     * Returns true only when that listener exists and was called.
     */
    @Override
    public boolean canHandleItem(BoardUser entity) {
        if (entity != null && userBinder != null) {
            if (chatController != null && chatController.getUserListener() != null) {
                chatController.getUserListener().onAction(null, new UserContactAdapter(entity));
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the feed. markAsIgnore is true when the feed carries a non-empty reference.
     */
    @Override
    public void showItemInfo(BinderFeed entity) {
        if (entity != null) {
            String reference = entity.getReference();
            deleteFeed(entity, reference != null && reference.length() > 0);
        }
    }

    /**
     * Sets the reminder time on a fresh transaction interactor, with no callback.
     */
    @Override
    public void onTransactionUpdated(BinderTransaction transaction, long updates) {
        BinderTransactionInteractorImpl interactor = new BinderTransactionInteractorImpl();
        interactor.setTransaction(transaction, null);
        interactor.setReminderTime(updates, null);
    }

    /**
     * Deletes the post's URL preview and reports the outcome through the view's retry callbacks.
     */
    @Override
    public void showFolder(Post entity) {
        if (chatInteractor != null) {
            chatInteractor.deleteURLPreview(entity, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.onCommentRetryFailed(entity);
                    }
                }

                @Override
                public void onCompleted(Void v) {
                    if (view != null) {
                        view.onCommentRetried();
                    }
                }
            });
        }
    }

    /**
     * Imports the link as a URL file into parent; uploadOpenInFiles() passes null. The returned
     * document is not used.
     */
    public void createUrlFile(String linkUrl, Folder parent, String note) {
        FileImportInteractor interactor = new FileImportInteractorImpl();
        interactor.setBinder(boardEntity);
        interactor.setDestination(null, MEPClientDelegate.getChatContentHandler());
        interactor.createUrlFile2(null, parent, linkUrl, note, false, null, new Callback<Document2>() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errCode, errMsg);
            }

            @Override
            public void onCompleted(Document2 document) {
            }
        });
    }

    /**
     * Pages the window around its first feed when going backward, or its last feed when going
     * forward. With an empty window the base is null. The backward count is 30, or feedCount + 30
     * when feedCount is at least 30 (45 gives 75). Forward pages are 30.
     */
    @Override
    public void setToolbarState(boolean isBackward, Integer feedCount, boolean atBottom) {
        Log.d(TAG, "loadMoreFeeds, isBackward={}", isBackward);
        BinderFeed baseFeed = null;
        if (!feedList.isEmpty()) {
            baseFeed = isBackward ? feedList.get(0) : feedList.get(feedList.size() - 1);
        }
        Integer limit;
        if (feedCount == null) {
            limit = 30;
        } else if (feedCount < 30) {
            limit = 30;
        } else {
            limit = feedCount + 30;
        }
        // Backward requests send the count as the second argument and null as the third. Forward
        // requests do the reverse, with 30.
        chatInteractor.queryItems(baseFeed == null ? null : Long.valueOf(baseFeed.getSequence()),
                isBackward ? limit : null, isBackward ? null : Integer.valueOf(30),
                new Callback<Collection<BinderFeed>>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.d(TAG, "loadMoreFeeds, isBackward={}, error={}, message={}",
                                isBackward, errCode, errMsg);
                    }

                    @Override
                    public void onCompleted(Collection<BinderFeed> entities) {
                        if (entities == null) {
                            return;
                        }
                        Log.d(TAG, "loadMoreFeeds, isBackward={}, count={}", isBackward, entities.size());
                        // Backward results go in at the head in the order received, with the index
                        // moving past each insert so their order is kept. Forward results go to
                        // the tail. An empty forward page sets reachedOldest.
                        int index = 0;
                        for (BinderFeed feed : entities) {
                            if (isBackward) {
                                feedList.add(index++, feed);
                            } else {
                                feedList.addLast(feed);
                            }
                        }
                        if (!isBackward && entities.isEmpty()) {
                            reachedOldest = true;
                        }
                        if (view != null) {
                            view.appendFeeds(new ArrayList<>(entities), isBackward, atBottom);
                        }
                    }
                });
    }

    /**
     * False without an entity. Otherwise any one of the listed conditions makes the chat
     * read-only, and hasAnyEditor() counts as one of them.
     */
    @Override
    public boolean isReadOnly() {
        return boardEntity != null && (hasAnyEditor()
                || socialSuspended
                || isOfficeClosed(boardEntity)
                || userBinder.isArchived()
                || isPendingReview(boardEntity));
    }

    /**
     * Reports whether the org has any integration. startRelation() confirms a relation directly
     * only when this is false.
     */
    @Override
    public boolean isEditable() {
        return CoreManager.getInstance().getOrgManager().getOrgConfig().hasAnyIntegration();
    }

    /**
     * Builds the same shareable URL as requestPagesDownloadUrl(), for a single resource named by
     * its file name. A null file returns at once. Loading is hidden on both outcomes.
     */
    @Override
    public void requestFileDownloadUrl(String viewPath, Resource file) {
        Log.d(TAG, "requestDownloadUrl(), url={}", viewPath);
        if (file == null) {
            return;
        }
        final String name = file.getFileName();
        if (boardInteractor != null) {
            showLoading();
            boardInteractor.fetchPublicViewUrl(file, new RecordingUrlCallback() {
                @Override
                public void onCompleted(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl,
                            pictureUrl, downloadUrl);
                    String url = ApplicationDelegate.getInstance().getServerUrl() + "/board/"
                            + userBinder.getBinderId() + viewPath;
                    String fullUrl = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.shareDownloadUrl(fullUrl, name, file.getResourceFile());
                    }
                    hideLoading();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errCode, errMsg);
                    if (view != null) {
                        view.onDownloadUrlFailed(errCode, errMsg);
                    }
                    hideLoading();
                }
            });
        }
    }

    @Override
    public int getUnreadCount() {
        if (userBinder != null) {
            return userBinder.getUnreadCount();
        }
        return 0;
    }

    /**
     * Emoji replacement uses String.replaceAll, so each key is read as a regular expression and
     * "$" or "\" in a value is special. altComment carries the original text when any replacement
     * changed it, and "" otherwise. For null or empty input, both values stay equal to the input.
     */
    @Override
    public void updateComment(BinderFeed feed, String comment, List<String> userIds, boolean flag,
                              String imagePreview) {
        if (chatInteractor != null) {
            String newComment;
            String altComment;
            if (!TextUtils.isEmpty(comment)) {
                newComment = comment;
                for (Map.Entry<String, String> entry : EmojiReplacer.getReplacements().entrySet()) {
                    newComment = newComment.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                altComment = comment;
                if (newComment.equals(comment)) {
                    altComment = "";
                }
            } else {
                newComment = comment;
                altComment = newComment;
            }
            chatInteractor.updateTextMessage(feed, newComment, altComment, userIds, flag, imagePreview, null, null,
                    new Callback<Void>() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errCode, errMsg);
                        }

                        @Override
                        public void onCompleted(Void v) {
                            // After a successful edit, a link-preview JSON with neither title nor
                            // image triggers a fetch, and the fetched preview is written back on
                            // the feed. Parse errors are caught and logged.
                            if (!TextUtils.isEmpty(imagePreview)) {
                                try {
                                    LinkPreviewUtil.LinkPreview ret = new Gson().fromJson(imagePreview, LinkPreviewUtil.LinkPreview.class);
                                    if (ret != null && TextUtils.isEmpty(ret.getTitle()) && TextUtils.isEmpty(ret.getImage())) {
                                        LinkPreviewUtil.fetchLinkPreview(ret.getUrl(), new LinkPreviewUtil.LinkPreviewCallback() {
                                            @Override
                                            public void onFailed() {
                                                Log.e(TAG, "onParseError");
                                            }

                                            @Override
                                            public void onLoaded(LinkPreviewUtil.LinkPreview result) {
                                                try {
                                                    chatInteractor.updateURLPreview(feed, new Gson().toJson(result), null, null);
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "parse url preview error");
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public boolean isUpToDate() {
        // A null upToDate counts as not up to date.
        return upToDate != null && upToDate;
    }

    /**
     * Sends the ACD status. If it fails for status 10 or 12, the view is asked to refresh the
     * binder status with true. Success is only logged.
     */
    @Override
    public void setOfficeStatus(long status) {
        if (boardInteractor != null) {
            boardInteractor.updateACDRequest((int) status, null, null, true, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "errorCode= {} ,message={}", errCode, errMsg);
                    if (view != null) {
                        if (status == 10L || status == 12L) {
                            view.updateBinderStatus(boardEntity, true);
                        }
                    }
                }

                @Override
                public void onCompleted(Void v) {
                    Log.i(TAG, "response==status=" + status);
                }
            });
        }
    }

    /**
     * Marks the binder up to date, ends the syncing indicator and tells the view feeds are ready,
     * then marks the binder read without notify.
     */
    @Override
    public void onSyncStarted() {
        Log.d(TAG, "onBinderUpToDate");
        upToDate = Boolean.TRUE;
        if (view != null) {
            view.hideSyncing();
            view.updateFeatures();
            view.onFeedsReady();
        }
        updateReadState(false);
    }

    /**
     * A flow reply carries its comment in getFlowComment(), and the page comes from that comment.
     * Otherwise the board comment and the feed's page are used. altContent is the original text
     * only when emoji replacement changed it. The temporary page interactor is cleaned up on both
     * outcomes.
     */
    @Override
    public void updatePageComment(BinderFeed feed, String content, List<String> previousIds) {
        if (feed == null) {
            return;
        }
        Page page;
        Post post;
        if (feed.isFlowReply()) {
            post = feed.getFlowComment();
            page = post.getPage();
        } else {
            post = feed.getBoardComment();
            page = feed.getPage();
        }
        if (post != null && page != null) {
            String altContent;
            String newContent;
            if (!TextUtils.isEmpty(content)) {
                newContent = content;
                for (Map.Entry<String, String> entry : EmojiReplacer.getReplacements().entrySet()) {
                    newContent = newContent.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                altContent = newContent.equals(content) ? "" : content;
            } else {
                newContent = content;
                altContent = newContent;
            }
            final PageProfileInteractor interactor = new PageProfileInteractorImpl();
            interactor.registerListener(page, null);
            interactor.setListener(MEPClientDelegate.getChatContentHandler());
            interactor.updateComment(post, newContent, altContent, previousIds, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errCode, errMsg);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onCompleted(Void arg) {
                    Log.i(TAG, "PAGE updateComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    /**
     * ShareLinkFetcher loads the other binder, fetches its file's public URL, and releases its own
     * interactor.
     */
    @Override
    public void fetchShareLink(BinderFeed feed, UserBinder binder, long sequence) {
        new ShareLinkFetcher(feed, sequence).shareTo(binder);
    }

    /**
     * Passes the flag to the board interactor's setOffline().
     */
    @Override
    public void setAutoRead(boolean enabled) {
        if (boardInteractor != null) {
            boardInteractor.setOffline(enabled);
        }
    }

    /**
     * The value shown to the view is the board interactor's binder id.
     */
    @Override
    public void loadBinderEmail() {
        if (boardInteractor != null) {
            String email = boardInteractor.getBinderId();
            if (view != null) {
                view.showBinderEmail(email);
            }
        }
    }

    /**
     * Main setup after the binder loads. It records upToDate, shows the accepted board or the
     * syncing state, subscribes to feeds and reloads the window, then subscribes to tags, invites,
     * owner capabilities, members and bots. It then starts actions and the member count, hooks
     * relation changes, replays a pending connect, and finally marks the binder read when it is
     * already up to date.
     */
    @Override
    public void onOfflineChanged(boolean isUpToDate) {
        Log.i(TAG, "onBinderLoadSuccess, upToData={}", isUpToDate);
        hideLoading();
        upToDate = isUpToDate;
        if (view != null && canShowAcceptedBoard()) {
            view.showAcceptedBoard(boardEntity);
        }
        if (!isUpToDate) {
            if (view != null) {
                view.showSyncing();
            }
        }
        if (chatInteractor != null) {
            // Both feed subscriptions pass null callbacks; results arrive through the listeners
            // added in initialize().
            chatInteractor.subscribeAllFeeds(null);
            chatInteractor.subscribeRawFeeds(null);
            reloadFeeds();
        }
        if (boardInteractor != null) {
            boardInteractor.subscribeTags(new Callback<List<KeyValue>>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "subscribeTags errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(List<KeyValue> keyValues) {
                    updateSocialSuspended(keyValues);
                    updateInboxTip(keyValues);
                }
            });
        }
        subscribePendingInvites();
        if (boardInteractor != null) {
            boardInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "fetchOwnerCap errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Map<String, Object> stringObjectMap) {
                    // The cast unboxes, so the entry must be a Boolean. The tags entry is taken as
                    // a String map without checking.
                    if (stringObjectMap.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (Boolean) stringObjectMap.get("has_board_owner_delegate");
                    }
                    if (stringObjectMap.containsKey("tags")) {
                        binderTags = (Map<String, String>) stringObjectMap.get("tags");
                    }
                }
            });
            // Members and teams are combined for the view only; the members field is filled by
            // refreshBinder().
            boardInteractor.subscribeMembers(false, new Callback<List<BoardUser>>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "subscribeMembers errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(List<BoardUser> boardUsers) {
                    boardInteractor.subscribeTeams(new Callback<List<BoardUser>>() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "subscribeTeams errorCode={}, message={}", errCode, errMsg);
                        }

                        @Override
                        public void onCompleted(List<BoardUser> teams) {
                            boardUsers.addAll(teams);
                            if (view != null) {
                                view.setMembers(boardUsers);
                            }
                        }
                    });
                }
            });
            boardInteractor.fetchBots(new Callback<List<Bot>>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "fetchBots errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(List<Bot> bots) {
                    if (view != null) {
                        view.setBots(bots);
                    }
                }
            });
            refreshView();
        }
        if (memberInteractor != null) {
            memberInteractor.reload();
        }
        // The member list counts requesting members once the binder is loaded; cleanup()
        // unregisters it.
        if (userListPresenter != null) {
            userListPresenter.register();
        }
        // The relation listener is registered only when this binder already has a relation;
        // cleanup() removes it under the same condition.
        unreadTracker = entityProvider.getRelation(userBinder);
        if (unreadTracker != null) {
            entityProvider.addRelationListener(unreadTracker, entityListener);
        }
        // connect() runs before the field is cleared, so the replayed callback gets this single
        // attempt and is then dropped.
        if (pendingSwitchCallback != null) {
            connect(pendingSwitchCallback);
            pendingSwitchCallback = null;
        }
        updateInputState();
        updateUnreadState();
        // When the binder is already up to date, the view is told feeds are ready and the binder
        // is marked read here. Otherwise onSyncStarted() does this later.
        if (isUpToDate) {
            if (view != null) {
                view.onFeedsReady();
            }
            updateReadState(false);
        }
    }

    /**
     * Stored for the copy started by ActionResult 115.
     */
    @Override
    public void setPendingTodo(Task task) {
        pendingTask = task;
    }

    /**
     * Removes deleted feeds from the window and the view, but only while a view is attached.
     */
    @Override
    public void onChanged(List<BinderFeed> removedFeeds) {
        Log.d(TAG, "onBinderFeedsDeleted()");
        if (view != null) {
            feedList.removeAll(removedFeeds);
            view.removeFeeds(removedFeeds);
        }
    }

    /**
     * Picks the post and page with the same flow-reply rule as updatePageComment(). It deletes the
     * comment through a temporary interactor that is cleaned up on both outcomes.
     */
    @Override
    public void deletePageComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        Post post;
        Page page;
        if (feed.isFlowReply()) {
            post = feed.getFlowComment();
            page = post.getPage();
        } else {
            post = feed.getBoardComment();
            page = feed.getPage();
        }
        if (post != null && page != null) {
            final BinderInteractor5 interactor = new PageProfileInteractorImpl();
            interactor.registerListener(page, null);
            interactor.deleteComment(post, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errCode, errMsg);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onCompleted(Void arg) {
                    Log.i(TAG, "PAGE deleteComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    /**
     * Chooses one of three modes from the base fields. With a feed sequence, the window loads 30
     * feeds each way around it and reachedOldest is cleared. With an entity id, the entity is
     * fetched first. With neither, the latest 30 feeds load and reachedOldest is set.
     */
    @Override
    public void reloadFeeds() {
        Log.i(TAG, "reloadFeeds, mBaseFeedSequence = {}", baseFeedSequence);
        Integer pageSize = 30;
        if (baseFeedSequence != null) {
            reachedOldest = false;
            loadFeedsBy(baseFeedSequence, pageSize, pageSize);
        } else if (baseEntitySequence != null && baseEntityId != null) {
            BinderInteractor interactor = boardInteractor;
            if (interactor != null) {
                interactor.fetchEntityBySequence(baseEntityId, baseEntitySequence, new Callback<EntityBase>() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "fetchEntityBySequence errorCode={}  ,message= {}", errorCode, errorMessage);
                    }

                    @Override
                    public void onCompleted(EntityBase entity) {
                        // Trace: setBaseFeed("T1", 42) fetches entity T1. If it is a task whose
                        // base feed has sequence 900, baseFeedSequence becomes 900, the entity
                        // fields clear, and the recursive call loads 30 each way around 900. If no
                        // feed is found, the recursion loads the latest feeds instead. A null
                        // entity stops here and keeps the entity fields.
                        if (entity == null) {
                            return;
                        }
                        BinderFeed feed;
                        if (entity instanceof BinderFeed) {
                            feed = (BinderFeed) entity;
                        } else if (entity instanceof Task) {
                            feed = ((Task) entity).getBaseObjectFeed();
                        } else {
                            feed = null;
                        }
                        if (feed != null) {
                            baseFeedSequence = feed.getSequence();
                        }
                        if (view != null) {
                            view.setBaseFeed(feed);
                        }
                        baseEntityId = null;
                        baseEntitySequence = null;
                        reloadFeeds();
                    }
                });
            }
        } else {
            reachedOldest = true;
            loadFeedsBy(null, pageSize, null);
        }
    }

    /**
     * Removed members may include the current user, so the selection is cleared if needed before
     * the member list reloads.
     */
    @Override
    public void onItemsUpdated(List<BoardUser> removedMembers) {
        clearSelectionIfRemoved();
        refreshBinder();
    }

    /**
     * Writes "0" when the tip should show and "1" when it is hidden, under the per-user key that
     * updateInboxTip() reads.
     */
    @Override
    public void setInboxTipShown(boolean isShow) {
        Map<String, String> tags = new HashMap<>();
        tags.put("MXInboxTipShownFlag_" + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
                isShow ? "0" : "1");
        if (boardInteractor != null) {
            boardInteractor.createUniqueTags(tags, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "createUniqueTags errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                }
            });
        }
    }

    /**
     * Forward paging stops once reachedOldest is set. Backward paging goes on with the default
     * page of 30.
     */
    @Override
    public void loadMoreFeeds(boolean isBackward) {
        if (!isBackward && reachedOldest) {
            return;
        }
        setToolbarState(isBackward, null, false);
    }

    /**
     * Deletes the uploading feed item; the outcome is only logged.
     */
    @Override
    public void cancelUploading(BinderFeed feed) {
        if (chatInteractor != null) {
            chatInteractor.deleteItem(feed, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "cancelUploading(), errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                    Log.d(TAG, "cancelUploading(), success!");
                }
            });
        }
    }

    @Override
    public void onCommentsAdded(List<KeyValue> keyValues) {
        updateSocialSuspended(keyValues);
        updateInboxTip(keyValues);
    }

    /**
     * Sends the binder id, false and newState to checkEmails on the shared binder interactor. The
     * view gets success, or failure together with newState.
     */
    @Override
    public void markAsUnarchived(boolean newState) {
        if (userBinder != null) {
            Log.d(TAG, "markAsUnarchived: ");
            InteractorFactory.getInstance().getBinderInteractor().checkEmails(
                    Collections.singletonList(userBinder.getId()), false, newState,
                    new Callback<List<String>>() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.onMarkArchivedFailed(errorCode, errorMessage, newState);
                            }
                        }

                        @Override
                        public void onCompleted(List<String> binderIds) {
                            if (view != null) {
                                view.onMarkedUnarchived();
                            }
                        }
                    });
        } else {
            Log.w(TAG, "markAsUnarchived: invalid user binder!");
        }
    }

    /**
     * With reachedOldest set, the view shows the no-more hint instead of a reload.
     */
    @Override
    public void refreshFeeds() {
        if (reachedOldest) {
            if (view != null) {
                view.showNoMoreFeeds();
            }
        } else {
            reloadFeeds();
        }
    }

    /**
     * The binder entity is stored in FeatureConfigHolder before the controller's handler runs.
     * True tells the caller that the handler was invoked.
     */
    @Override
    public boolean showMoreOptions() {
        if (userBinder != null && chatController != null && chatController.getMoreOptionsHandler() != null) {
            FeatureConfigHolder.setEntityPair(boardEntity, null);
            chatController.getMoreOptionsHandler().invoke(null, null);
            return true;
        }
        return false;
    }

    /**
     * Handles newly created feeds. A local-only board starts its sync, at most once because of
     * localBoardSynced. Otherwise, once up to date, client activity may set the ACD status. The
     * view and feedList are then updated.
     */
    @Override
    public void onRemoved(List<BinderFeed> newFeeds) {
        Log.i(TAG, "onBinderFeedsCreated() feeds.size() {}", newFeeds.size());
        if (boardEntity != null && boardEntity.isLocalOnly()) {
            syncLocalBoard(null);
        } else if (upToDate) {
            autoSetStatusIfNeeded(newFeeds);
        }
        if (view != null) {
            // The new-message hint appears when the window does not reach the latest feeds and the
            // list is not scrolled to the bottom. feedList takes the new feeds only when the
            // window does reach the latest feeds.
            if (!reachedOldest && !view.isAtBottom()) {
                view.showNewMessageHint(true, newFeeds.size());
            }
            view.addFeeds(newFeeds, reachedOldest);
            if (reachedOldest) {
                feedList.addAll(newFeeds);
            }
            updateBinderPermissions();
        }
        if (ApplicationDelegate.getInstance().isChatActive() && !newFeeds.isEmpty()) {
            for (BinderFeed feed : newFeeds) {
                if (feed.isUnread()) {
                    updateUnreadAndNotify(userBinder.getFirstUnreadTime() > 0L);
                    break;
                }
            }
        }
        // ActionResult 218 with the new feeds is posted on each call, even for an empty list and
        // without a view.
        EventBus.getDefault().post(new ActionResult(newFeeds, 218));
    }

    /**
     * Clearing the flag lets syncLocalBoard() start a fresh sync, for example after a failed one.
     */
    @Override
    public void resyncLocalBoard() {
        if (boardEntity != null && boardEntity.isLocalOnly()) {
            localBoardSynced = false;
            syncLocalBoard(null);
        }
    }

    /**
     * Deletes the files in the feed's file group.
     */
    @Override
    public void deleteFeedFiles(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        deleteMessageFiles(feed.getFileGroup());
    }

    /**
     * A disabled tab state in the controller blocks actions outright. Otherwise the board entity
     * decides through BinderUtil, falling back to the user binder's restriction. With neither
     * object, actions are allowed.
     */
    @Override
    public boolean isActionAllowed() {
        if (chatController != null && chatController.getTabState() != null
                && !chatController.getTabState().isEnabled()) {
            return false;
        }
        boolean restricted;
        if (boardEntity != null) {
            restricted = !BinderUtil.isNotRestricted(boardEntity);
        } else {
            if (userBinder == null) {
                return true;
            }
            restricted = app.util.BinderUtil.isRestrictedBinder(userBinder);
        }
        return !restricted;
    }

    @Override
    public void onCommentsRemoved(List<KeyValue> keyValues) {
        updateSocialSuspended(keyValues);
        updateInboxTip(keyValues);
    }

    /**
     * Posts the state on the EventBus as ActionResult 162.
     */
    @Override
    public void postInputStateChanged(boolean state) {
        ActionResult result = new ActionResult(Boolean.valueOf(state), 162);
        EventBus.getDefault().post(result);
    }

    /**
     * Uses the same emoji replacement as updateComment(), but altComment is null, not "", when
     * nothing changed. The view's onMessageSent() runs right after the send starts, without
     * waiting for it to complete, and gets the cached members list.
     */
    @Override
    public void sendTextMessage(String comment, String prompt, long ts, String url,
                                List<String> userIds, String imagePreview) {
        if (chatInteractor != null) {
            String newComment = comment;
            for (Map.Entry<String, String> entry : EmojiReplacer.getReplacements().entrySet()) {
                newComment = newComment.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            String altComment = newComment.equals(comment) ? null : comment;
            chatInteractor.sendTextMessage(newComment, altComment, userIds, imagePreview,
                    new Callback<BinderFeed>() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errCode, errMsg);
                        }

                        @Override
                        public void onCompleted(BinderFeed feed) {
                            if (!TextUtils.isEmpty(imagePreview)) {
                                try {
                                    LinkPreviewUtil.LinkPreview ret = new Gson().fromJson(imagePreview, LinkPreviewUtil.LinkPreview.class);
                                    if (ret != null && TextUtils.isEmpty(ret.getTitle()) && TextUtils.isEmpty(ret.getImage())) {
                                        LinkPreviewUtil.fetchLinkPreview(ret.getUrl(), new LinkPreviewUtil.LinkPreviewCallback() {
                                            @Override
                                            public void onFailed() {
                                                Log.e(TAG, "onParseError");
                                            }

                                            @Override
                                            public void onLoaded(LinkPreviewUtil.LinkPreview result) {
                                                try {
                                                    chatInteractor.updateURLPreview(feed, new Gson().toJson(result), null, null);
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "parse url preview error");
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            if (view != null) {
                view.onMessageSent(userIds, members);
            }
        }
    }

    /**
     * A fire-and-forget typing signal; errors are logged.
     */
    @Override
    public void sendTypingIndication() {
        if (boardInteractor != null) {
            boardInteractor.sendTypingIndication(new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "sendTypingIndication errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                }
            });
        }
    }

    @Override
    public void onCommentsChanged(List<KeyValue> keyValues) {
        updateSocialSuspended(keyValues);
        updateInboxTip(keyValues);
    }

    /**
     * Only feeds with a signature file are handled; the result is logged.
     */
    @Override
    public void deleteSignatureFile(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        SignatureFile file = feed.getSignatureFile();
        if (boardInteractor != null && file != null) {
            boardInteractor.deleteSignatureFile(file, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deleteSignatureFile(), errorCode={}, message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                    Log.i(TAG, "deleteSignatureFile(), completed.");
                }
            });
        }
    }

    /**
     * Sends the URL through uploadFiles() as a single path. The boardInteractor check only skips
     * the upload after cleanup().
     */
    @Override
    public void sendVideoUrl(String videoUrl) {
        if (boardInteractor != null) {
            uploadFiles(java.util.Collections.singletonList(videoUrl));
        }
    }

    /**
     * Must run before attachView(), which uses the interactors and userBinder. The chat interactor
     * is bound to a new entity holding the binder id. Action entries load only for non-guest
     * binders when the org does not hide them, and the session listener keeps the title current.
     */
    @Override
    public void initialize(UserBinder binder) {
        userBinder = binder;
        chatInteractor = createChatInteractor();
        boardEntity = new BinderEntity();
        boardEntity.setObjectId(userBinder.getBinderId());
        chatInteractor.addItemsListenerWithSync(boardEntity, this, this);
        chatInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
        ThirdPartyCallback callback = MEPClientDelegate.getThirdPartyCallback();
        if (callback != null) {
            // When a third-party callback is registered, it gets a pre-action call for each draft;
            // otherwise the hook is set to null.
            chatInteractor.subscribe((draft, entity) -> notifyThirdPartyPreAction(callback, draft, entity));
        } else {
            chatInteractor.subscribe(null);
        }
        boardInteractor = createBoardInteractor();
        copyInteractor = createContentInteractor();
        copyInteractor.setCopier(MEPClientDelegate.getChatContentHandler());
        entityProvider = CoreManager.getInstance().getRelationManager();
        relationInteractor = new UserRelationInteractorImpl();
        relationInteractor.init(SdkManager.getSdk(), null);
        pinInteractor = new PinManager(SdkManager.getSdk(), boardEntity.getObjectId());
        if (!userBinder.isGuest() && !CoreManager.getInstance().getOrgManager().getOrgConfig().isHideActionEntries()) {
            memberInteractor = new BinderActionsInteractorImpl(false);
            memberInteractor.loadBinderActions(boardEntity, this);
        }
        // The listener pushes the size of each updated member list to the view as the member
        // count.
        userListPresenter = new UserListPresenter(boardInteractor, new MembersUpdateListener() {
            @Override
            public void onMembersUpdated(List<? extends BoardUser> list) {
                if (view != null) {
                    view.setMemberCount(list.size());
                }
            }
        });
        CoreManager.getInstance().getSessionManager().addListener(binderListener);
    }

    /**
     * Shows loading until the favourite change completes or fails.
     */
    @Override
    public void setFavorite(BinderFeed feed, boolean isFavorite) {
        if (chatInteractor != null) {
            showLoading();
            chatInteractor.setFavorite(feed, isFavorite, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "setFavorite errorCode = {}, message = {}", errCode, errMsg);
                    hideLoading();
                }

                @Override
                public void onCompleted(Void v) {
                    hideLoading();
                }
            });
        }
    }

    /**
     * Resets the pending count in the view to 0.
     */
    @Override
    public void onRequestCanceled(int errCode, String errMsg) {
        if (view != null) {
            view.setPendingCount(0);
        }
    }

    /**
     * super.cleanup() runs first. Each interactor is nulled after cleanup so late callbacks and
     * later calls skip it. The daily due-date timer is cancelled, and unregistering from the
     * EventBus pairs with the register in attachView().
     */
    public void showLoading() {
        // Reading the field once into a local keeps the null check and the call on the same
        // object, even if the field changes in between.
        ChatListView view = this.view;
        if (view != null) {
            view.showLoading();
        }
    }

    public void hideLoading() {
        ChatListView view = this.view;
        if (view != null) {
            view.hideLoading();
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The listener was added only when a relation existed, so it is removed under the same
        // condition.
        if (unreadTracker != null) {
            entityProvider.removeRelationListener(unreadTracker, entityListener);
        }
        if (chatInteractor != null) {
            chatInteractor.cleanup();
            chatInteractor = null;
        }
        CoreManager.getInstance().getSessionManager().removeListener(binderListener);
        // Called without a null check, so cleanup() expects initialize() to have run.
        userListPresenter.unregister();
        if (boardInteractor != null) {
            boardInteractor.cleanup();
            boardInteractor = null;
        }
        if (copyInteractor != null) {
            copyInteractor.cleanup();
            copyInteractor = null;
        }
        if (memberInteractor != null) {
            memberInteractor.stop();
            memberInteractor = null;
        }
        pendingFeed = null;
        pendingEntities = null;
        pendingFile = null;
        pendingEntity = null;
        elementsRef.set(null);
        // Resetting the flag lets a later load sync a local-only board again.
        localBoardSynced = false;
        if (relationInteractor != null) {
            relationInteractor.cleanup();
            relationInteractor = null;
        }
        // The pin manager is reset but kept, unlike the interactors above.
        if (pinInteractor != null) {
            pinInteractor.reset();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean hasReachedOldest() {
        return reachedOldest;
    }

    /**
     * Stores the document as pendingEntity so an email request (ActionResult 112, link type 1) can
     * use it. The temporary interactor is cleaned up on both outcomes.
     */
    @Override
    public void requestPublicViewUrl(Document2 entity, List<Page> selectedPages) {
        if (entity == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        pendingEntity = entity;
        BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        interactor.initializeWithDefaults(boardInteractor.getBinderInfo(), null, null);
        interactor.getPublicViewUrl(Arrays.asList(entity), selectedPages, new RecordingUrlCallback() {
            @Override
            public void onCompleted(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.onPublicViewUrlReady(entity, selectedPages, viewUrl, pictureUrl, downloadUrl);
                }
                interactor.cleanup();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errCode, errMsg);
                if (view != null) {
                    view.hideProgress();
                    view.onPublicViewUrlFailed(errCode, errMsg);
                }
                interactor.cleanup();
            }
        });
    }

    @Override
    public boolean isStarred() {
        return userBinder != null && userBinder.isFavorite();
    }

    @Override
    public void deletePureTodo(BinderFeed feed) {
        BoardItem item = feed.getFlow();
        if (item == null) {
            return;
        }
        if (boardInteractor != null) {
            boardInteractor.deleteTodo(item, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                }
            });
        }
    }

    /**
     * The list comes from elementsRef, which holds whatever the latest completed subscription
     * stored. It is null until any subscription has completed and after cleanup().
     */
    @Override
    public List<Element2> getAttachments(Page page) {
        BinderInteractor5 interactor = new PageProfileInteractorImpl();
        interactor.registerListener(page, null);
        interactor.subscribeElements(new Callback<List<Element2>>() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errCode, errMsg);
            }

            @Override
            public void onCompleted(List<Element2> items) {
                elementsRef.set(items);
            }
        });
        // The read happens right after subscribing, so this call's own result is returned only if
        // the subscription completed before subscribeElements() returned.
        return elementsRef.get();
    }

    @Override
    public boolean canInvite() {
        return BinderUtil.canAddUserInChat(boardEntity);
    }

    /**
     * Builds a feed for the id through createVoiceMessageFeed() and gives it to the view as the
     * base feed.
     */
    @Override
    public void findFeed(String feedId) {
        if (chatInteractor != null) {
            BinderFeed feed = chatInteractor.createVoiceMessageFeed(feedId);
            if (view != null) {
                view.setBaseFeed(feed);
            }
        }
    }

    /**
     * Stores the resource as pendingFile for an email request (ActionResult 112, link type 2),
     * then hands the share URLs to the view. Loading is hidden on both outcomes.
     */
    @Override
    public void fetchPublicViewUrlForShare(BinderFeed feed, Resource file) {
        if (boardInteractor != null) {
            pendingFile = file;
            showLoading();
            boardInteractor.fetchPublicViewUrl(file, new RecordingUrlCallback() {
                @Override
                public void onCompleted(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",
                            viewUrl, pictureUrl, downloadUrl);
                    if (view != null) {
                        view.onShareUrlReady(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    hideLoading();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errCode, errMsg);
                    if (view != null) {
                        view.onShareUrlFailed(errCode, errMsg);
                    }
                    hideLoading();
                }
            });
        }
    }

    @Override
    public String getBinderId() {
        if (userBinder != null) {
            return userBinder.getBinderId();
        }
        return null;
    }

    /**
     * Posts the member on the EventBus as ActionResult 198.
     */
    @Override
    public void viewMember(BoardUser member) {
        EventBus.getDefault().post(new ActionResult(member, 198));
    }

    /**
     * Shows the member's typing indicator with the given time.
     */
    @Override
    public void onItemProgress(BoardUser member, long timestamp) {
        Log.d(TAG, "ChatPresenter onBinderMemberTyping");
        if (view != null) {
            view.showTyping(member, timestamp);
        }
    }

    @Override
    public void setRemindMe(Task task, long reminderTime) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", reminderTime);
        final BinderInteractor3 interactor = new TodoProfileInteractor();
        interactor.bindTodo(task, null);
        interactor.setReminder(reminderTime, true, new Callback<Void>() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "setRemindMe: errorCode={}, message={}", errCode, errMsg);
                if (interactor != null) {
                    interactor.cleanup();
                }
            }

            @Override
            public void onCompleted(Void arg) {
                Log.i(TAG, "setRemindMe: success");
                if (interactor != null) {
                    interactor.cleanup();
                }
            }
        });
    }

    /**
     * For each raw feed whose actor is the current user, the chat update listener gets the chat
     * and the feed, one call per feed. The ACD flag comes from the user binder.
     */
    @Override
    public void onItems(List<BinderFeed> feeds) {
        Log.i(TAG, "onBinderRawFeedsCreated: ");
        if (feeds != null && !feeds.isEmpty()) {
            for (BinderFeed feed : feeds) {
                if (!feed.getActor().isMyself()) {
                    continue;
                }
                ChatCallbacks.ChatUpdateListener listener = MEPClientDelegate.getChatUpdateListener();
                if (listener != null) {
                    listener.onChatUpdated(new ChatWrapper(new ChatImpl(userBinder)),
                            new MEPChatFeed(feed, userBinder.isAcd()));
                }
            }
        }
    }

    /**
     * The postback runs in BinderService, which gets the view. Loading is shown before it starts.
     */
    @Override
    public void sendPostback(BinderFeed feed, String label, String prompt, String url, String code) {
        showLoading();
        new BinderService(feed, label, prompt, url, code, view).execute();
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate pageElements) {
        if (view != null) {
            view.onPageUpdated(pageElements);
        }
    }

    /**
     * Trace: with a first unread time of 1000, a feed created at 1500 is skipped and one created
     * at 800 is sent. With a first unread time of 0, every feed is sent.
     */
    @Override
    public void setFeedUnread(BinderFeed feed) {
        if (feed.getCreatedTime() > userBinder.getFirstUnreadTime() && userBinder.getFirstUnreadTime() != 0L) {
            Log.d(TAG, "setFeedUnread: the feed create time is > first unread time, skip");
            return;
        }
        if (boardInteractor != null) {
            Log.d(TAG, "setFeedUnread feed = {}", feed);
            boardInteractor.setFeedUnread(feed, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "errorCode={} ,message={}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                    Log.d(TAG, "setFeedUnread onCompleted");
                }
            });
        }
    }

    /**
     * Returns false, so the error is left to the caller. Reading the notify config does not affect
     * the result.
     */
    @Override
    public boolean handleError(int errorCode, String message) {
        FeatureConfigHolder.getNotifyConfig();
        return false;
    }

    /**
     * Only for direct chats. The unread count and the account id go with the reactivation, and on
     * failure the account id is reported to the view.
     */
    @Override
    public void requestRelation(View anchor, String accountId) {
        if (relationInteractor != null && BinderUtil.isDirectChat(userBinder)) {
            relationInteractor.reactivateSocialConnection(userBinder.getBinderId(), userBinder.getUnreadCount(), accountId,
                    new Callback<Void>() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.onRelationUpdated(userBinder, false);
                                view.onRelationFailed(errorCode, false, accountId);
                            }
                        }

                        @Override
                        public void onCompleted(Void arg) {
                            if (view != null) {
                                view.onRelationUpdated(userBinder, true);
                            }
                        }
                    });
        }
    }

    /**
     * Only comment feeds; their board comment is deleted and errors are logged.
     */
    @Override
    public void deleteCommentFeed(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        if (feed.isComment()) {
            chatInteractor.deleteComment(feed.getBoardComment(), new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deleteComment errorCode = {}, message = {}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                }
            });
        }
    }

    @Override
    public void onItemsDeleted(List<BoardUser> teamMembers) {
        refreshBinder();
    }

    /**
     * Opens contact info for the relation target from resolveTarget(). Returns false when there is
     * no navigator or no target, and otherwise the navigator's answer.
     */
    @Override
    public boolean openContactInfo() {
        if (chatController != null && chatController.getNavigator() != null) {
            User2 target = resolveTarget();
            if (target == null) {
                return false;
            }
            return chatController.getNavigator().accept(new ChatImpl(userBinder), target);
        }
        return false;
    }

    /**
     * Package-private factory called by initialize(), as are the other two below. Overriding them
     * in the same package swaps the implementations the presenter uses.
     */
    BinderContentInteractor2 createContentInteractor() {
        return new BinderFileFolderInteractor();
    }

    /**
     * Before any load result, while upToDate is null, the user binder's direct-chat check decides.
     * Afterwards, the entity's shared-channel check decides.
     */
    @Override
    public boolean canChat() {
        if (upToDate != null) {
            return BinderUtil.isSharedChannel(boardEntity);
        }
        return BinderUtil.isDirectChat(userBinder);
    }

    /**
     * Reloads the window only when it already reaches the latest feeds.
     */
    @Override
    public void onComplete() {
        Log.d(TAG, "onBinderTooManyFeeds()");
        if (hasReachedOldest()) {
            reloadFeeds();
        }
    }

    BinderInteractor createBoardInteractor() {
        return new BinderInteractor2();
    }

    /**
     * Marks the binder read regardless of autoRefresh, then cancels its notifications.
     */
    @Override
    public void updateReadState(boolean notify) {
        setBinderNotify(notify);
        if (userBinder != null) {
            BinderNotificationManager.getInstance().cancelBinderNotifications(userBinder.getBinderId());
        }
    }

    /**
     * Keeps exactly one base mode. No entity id means a feed sequence, or the latest feeds when
     * the sequence is also null. An entity id means reloadFeeds() resolves it first. Nothing
     * reloads until reloadFeeds() is called.
     */
    @Override
    public void setBaseFeed(String entityId, Long sequence) {
        if (entityId == null) {
            baseFeedSequence = sequence;
            baseEntityId = null;
            baseEntitySequence = null;
        } else {
            baseFeedSequence = null;
            baseEntityId = entityId;
            baseEntitySequence = sequence;
        }
    }

    BinderItemInteractor createChatInteractor() {
        return new BinderFeedsInteractor();
    }

    /**
     * Delivered on the main thread. As a sticky subscriber, it receives the latest sticky
     * ActionResult as soon as attachView() registers. Only code 128 removes its sticky event, so a
     * sticky event with another code is handled again by the next registration. A return inside a
     * case leaves the whole method.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(ActionResult event) {
        switch (event.getCode()) {
            case 112: {
                // Code 112 emails a public view link to the picked contacts. Link type 2 uses
                // pendingFile through the board interactor; link type 1 uses pendingEntity through
                // a temporary file interactor. The pending field is cleared on both outcomes.
                int linkType = event.getExtras().getInt("email_public_link_type");
                List contactInfos = (List) event.getPayload();
                List<String> emails = new ArrayList<>();
                if (contactInfos != null) {
                    for (ContactInfo contactInfo : (List<ContactInfo>) contactInfos) {
                        emails.add(contactInfo.getEmail());
                    }
                }
                if (linkType == 2) {
                    if (boardInteractor != null && pendingFile != null) {
                        boardInteractor.emailPublicViewUrl(pendingFile, emails, null, new Callback<Void>() {
                            @Override
                            public void onError(int errCode, String errMsg) {
                                Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errCode, errMsg);
                                pendingFile = null;
                            }

                            @Override
                            public void onCompleted(Void v) {
                                Log.d(TAG, "emailPublicViewUrl onCompleted");
                                pendingFile = null;
                            }
                        });
                    }
                } else if (linkType == 1) {
                    if (pendingEntity == null) {
                        return;
                    }
                    BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
                    // This interactor is initialised with boardEntity itself, where the other
                    // temporary file interactors use the board interactor's binder info.
                    interactor.initializeWithDefaults(boardEntity, null, null);
                    List<Document2> entities = new ArrayList<>();
                    entities.add(pendingEntity);
                    interactor.emailPublicViewUrl(null, entities, null, emails, null, new Callback<Void>() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errCode, errMsg);
                            pendingEntity = null;
                        }

                        @Override
                        public void onCompleted(Void v) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            pendingEntity = null;
                        }
                    });
                }
                break;
            }
            // Code 124 copies pendingEntities into the payload binder and folder; a null target
            // drops them. File names are made unique against arg_file_list, and deduplication
            // follows the FILE_DEDUPLICATION flag.
            case 124: {
                Bundle args = event.getExtras();
                if (args.getInt("action_module") == 2) {
                    BinderFolderVO vo = (BinderFolderVO) Parcels.unwrap(event.getExtras().getParcelable("BinderFolderVO"));
                    Folder parent = vo != null ? vo.toBinderFolder() : null;
                    final UserBinder target = (UserBinder) event.getPayload();
                    if (target == null) {
                        pendingEntities = null;
                        return;
                    }
                    if (copyInteractor != null && pendingEntities != null) {
                        boolean dedupe = FlagManager.getInstance().isEnabled(FeatureFlags.FILE_DEDUPLICATION);
                        List<String> fileNames = BinderFileUtil.makeUniqueNames(pendingEntities,
                                args.getStringArrayList("arg_file_list"));
                        copyInteractor.copyFiles(pendingEntities, target.getBinderId(), parent, fileNames, dedupe,
                                false, null, new Callback<List<Document2>>() {
                                    @Override
                                    public void onError(int errCode, String errMsg) {
                                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errCode, errMsg);
                                        if (view != null) {
                                            view.onCopyFailed();
                                        }
                                        pendingEntities = null;
                                    }

                                    @Override
                                    public void onCompleted(List<Document2> copied) {
                                        if (view != null) {
                                            view.onCopiedToBinder(target, isSameMember(target));
                                        }
                                        pendingEntities = null;
                                    }
                                });
                    }
                }
                break;
            }
            case 126:
                moveFilesToFolder(event);
                break;
            // Code 128 opens the filter for the feed and removes this sticky event so it is not
            // delivered again.
            case 128: {
                BinderFeed feed = (BinderFeed) event.getPayload();
                if (feed != null) {
                    if (view != null) {
                        view.showFilter(feed, true);
                    }
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            }
            // Code 219 compares the payload by identity with Boolean.TRUE, which matches autoboxed
            // or Boolean.valueOf values. On suspension, the binder is marked read at once without
            // notify, including a guest binder, because syncSuspended is already true.
            case 219:
                if (event.getPayload() == Boolean.TRUE) {
                    syncSuspended = true;
                    setBinderNotify(false);
                } else {
                    syncSuspended = false;
                }
                break;
            // Code 114 forwards text from the tag bundle to another binder. A separate board
            // interactor loads that binder's account and is cleaned up right after the forward
            // starts. The item interactor lives until the forward ends. Empty text stops here.
            case 114: {
                UserBinder binder = (UserBinder) event.getPayload();
                Bundle extra = (Bundle) event.getTag();
                String text;
                String previewData;
                String oldInfo;
                if (extra != null) {
                    text = extra.getString("data");
                    previewData = extra.getString("url_preview");
                    oldInfo = extra.getString("old_custom_info", "");
                } else {
                    text = null;
                    previewData = "";
                    oldInfo = "";
                }
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                Log.d(TAG, "chat copy \"{}\" to binder {}:", text, binder.getName());
                BinderEntity entity = new BinderEntity();
                entity.setObjectId(binder.getBinderId());
                BinderInteractor interactor = new BinderInteractor2();
                interactor.addBinderListener(null);
                interactor.loadAccount(binder.getBinderId(), null);
                BinderItemInteractor itemInteractor = new BinderFeedsInteractor();
                itemInteractor.addItemsListener(entity, null);
                itemInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
                showLoading();
                itemInteractor.forwardTextMessage(text, null, previewData, oldInfo, null, new Callback<Void>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}", errCode, errMsg);
                        hideLoading();
                        itemInteractor.cleanup();
                    }

                    @Override
                    public void onCompleted(Void arg) {
                        hideLoading();
                        itemInteractor.cleanup();
                    }
                });
                interactor.cleanup();
                break;
            }
            // pendingTask stays set until the copy ends.
            case 115: {
                final UserBinder binder = (UserBinder) event.getPayload();
                if (pendingTask == null || binder == null) {
                    return;
                }
                Log.d(TAG, "todo copy to binder: {}", binder.getName());
                showLoading();
                BinderInteractor3 interactor = new TodoProfileInteractor();
                interactor.bindTodo(pendingTask, null);
                interactor.copyTodoToUserBinder(binder, new Callback<Task>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "copyTodo errorCode = {}, message = {}", errCode, errMsg);
                        pendingTask = null;
                        hideLoading();
                    }

                    @Override
                    public void onCompleted(Task todo) {
                        if (view != null) {
                            view.onCopiedToBinder(binder, isSameMember(binder));
                        }
                        pendingTask = null;
                        hideLoading();
                    }
                });
                break;
            }
            // Code 119 copies pendingFeed's resource to the payload binder and folder, under a
            // name made unique against arg_file_list. A null target drops pendingFeed. Nothing
            // happens without a chat interactor or a pending feed.
            case 119: {
                Bundle args = event.getExtras();
                if (args.getInt("action_module") == 2 && chatInteractor != null && pendingFeed != null) {
                    BinderFolderVO vo = (BinderFolderVO) Parcels.unwrap(event.getExtras().getParcelable("BinderFolderVO"));
                    Folder parent = vo != null ? vo.toBinderFolder() : null;
                    final UserBinder target = (UserBinder) event.getPayload();
                    if (target == null) {
                        pendingFeed = null;
                        return;
                    }
                    String fileName = BinderFileUtil.makeUniqueFileName(pendingFeed.getResourceName(),
                            args.getStringArrayList("arg_file_list"));
                    chatInteractor.copyResource(pendingFeed, target, parent, fileName, new Callback<Void>() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errCode, errMsg);
                            if (view != null) {
                                view.onCopyFailed();
                            }
                            pendingFeed = null;
                        }

                        @Override
                        public void onCompleted(Void v) {
                            if (view != null) {
                                view.onCopiedToBinder(target, isSameMember(target));
                            }
                            pendingFeed = null;
                        }
                    });
                }
                break;
            }
            // Code 120 reaches the view only for requests tagged REQUEST_FROM=CHAT, the marker
            // that uploadFiles() sets.
            case 120: {
                Bundle args = event.getExtras();
                if (args != null && "CHAT".equals(args.getString("REQUEST_FROM"))) {
                    if (view != null) {
                        view.handleDownloadRequest();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True unless the Allow_CopyMove_AnotherBinder tag is present with a value other than "1".
     * Without tags, copying is allowed.
     */
    @Override
    public boolean canCopyMoveToAnotherBinder() {
        return binderTags == null
                || !binderTags.containsKey("Allow_CopyMove_AnotherBinder")
                || binderTags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    /**
     * For a local-only board, the callback is stored for replay, the board is synced, and the new
     * binder is joined through a temporary interactor that is cleaned up afterwards. If a sync
     * already started, syncLocalBoard() does nothing and the stored callback waits for
     * onOfflineChanged(). Otherwise the current binder is joined directly.
     */
    @Override
    public void connect(Callback<Void> callback) {
        if (boardEntity != null && boardEntity.isLocalOnly()) {
            pendingSwitchCallback = callback;
            syncLocalBoard(new Callback<UserBinder>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "switchToNewBinder errorCode={}  ,message= {}", errorCode, errorMessage);
                }

                @Override
                public void onCompleted(UserBinder binder) {
                    BinderInteractor interactor = new BinderInteractor2();
                    interactor.addBinderListener(null);
                    interactor.loadAccount(binder.getBinderId(), null);
                    interactor.joinBinder(binder.getBinderId(), new Callback<Void>() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            if (callback != null) {
                                callback.onError(errCode, errMsg);
                            }
                            interactor.cleanup();
                        }

                        @Override
                        public void onCompleted(Void v) {
                            if (callback != null) {
                                callback.onCompleted(v);
                            }
                            interactor.cleanup();
                        }
                    });
                }
            });
        } else {
            if (boardInteractor != null) {
                boardInteractor.joinBinder(userBinder.getBinderId(), callback);
            }
        }
    }

    /**
     * The view is told at once, with no user ids; the send result is only logged.
     */
    @Override
    public void sendVoiceMessage(BinderFeed feed, String duration, long ts, String url) {
        if (chatInteractor != null) {
            chatInteractor.sendVoiceMessage(feed, duration, ts, url, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "sendVoiceMessage errorCode = {}, message = {}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                    Log.d(TAG, "sendVoiceMessage success");
                }
            });
            if (view != null) {
                view.onMessageSent(null, members);
            }
        }
    }

    /**
     * The text and title go to the controller's share handler. Returns true only when that handler
     * exists.
     */
    @Override
    public boolean shareText(String text, String subject, String title) {
        if (userBinder != null && chatController != null && chatController.getShareHandler() != null) {
            chatController.getShareHandler().handle(null, new ShareInfo(text, title));
            return true;
        }
        return false;
    }

    /**
     * Deletes the feed's transaction through a fresh interactor with no callback.
     */
    @Override
    public void processTransactionFeed(BinderFeed feed) {
        TransactionListInteractorImpl interactor = new TransactionListInteractorImpl();
        interactor.setBinder(boardEntity);
        interactor.deleteTransaction(feed.getTransaction(), null);
    }

    /**
     * Hides the feed item, marking it ignored when asked. Only errors are logged.
     */
    @Override
    public void deleteFeed(BinderFeed feed, boolean markAsIgnore) {
        if (chatInteractor != null) {
            chatInteractor.setItemHidden(feed, markAsIgnore, new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errCode, errMsg);
                }

                @Override
                public void onCompleted(Void v) {
                }
            });
        }
    }

    /**
     * Refreshes the binder status shown in the view.
     */
    @Override
    public void onConnected() {
        updateUnreadState();
    }

    /**
     * Creates or deletes the pin, and on success tells the view the new pin state.
     */
    @Override
    public void setPinned(String pinId, String pinType, boolean isCreate) {
        if (pinInteractor != null) {
            if (isCreate) {
                pinInteractor.createPin(pinId, pinType, new Callback<Void>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "create pin errorCode=" + errCode + " ,message=" + errMsg);
                    }

                    @Override
                    public void onCompleted(Void v) {
                        if (view != null) {
                            view.onPinChanged(true);
                        }
                    }
                });
            } else {
                pinInteractor.deletePin(pinId, pinType, new Callback<Void>() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "delete pin errorCode=" + errCode + " ,message=" + errMsg);
                    }

                    @Override
                    public void onCompleted(Void v) {
                        if (view != null) {
                            view.onPinChanged(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Formats the owner name and the date of the given feed.
     */
    @Override
    public String getDisplayName(BinderFeed entity) {
        // The name is the board owner's, not the feed actor's, and a missing name becomes "". The
        // date is the feed's update time, shown with date and year.
        String name;
        if (boardEntity.getOwner() != null) {
            name = ActorNames.getDisplayName(boardEntity.getOwner());
        } else {
            name = null;
        }
        String date = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getContext(),
                entity.getUpdatedTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return ApplicationDelegate.formatString(StringRes.feed_owner_time, TextUtils.isEmpty(name) ? "" : name, date);
    }

    /**
     * Types 200 and 201 give a file-shared line only when the completion state is 6. Other types
     * go through the chain below, and any type or sub-case it does not match yields an empty
     * builder. For bot actors in an inbox, the actor name is replaced by the org's bot name.
     */
    @Override
    public SpannableStringBuilder buildSpannable(Context context, DecoratedFeed decorated) {
        int primaryColor = ThemeColors.getColor(context, ColorIds.accent_color, 0);
        BinderFeed item = decorated.getFeed();
        String name = ItemStatusText.getActorName(item);
        if (boardEntity.isInbox() && item.getActor() != null && item.getActor().isBot()) {
            name = CoreManager.getInstance().getOrgManager().getOrgConfig().getBotName();
        }
        int status = item.getType();
        String message = "";
        if (status != 200 && status != 201) {
            if (status == 500) {
                List<BoardUser> teams = item.getEffectedUsers();
                List<String> pendingTeams = ItemStatusText.getUserNames(item);
                // Type 500 reports a removal when the feed is not an invite and every affected
                // user is removed, using the singular string for exactly one name. An empty
                // affected list counts as all removed.
                boolean allRemoved = true;
                for (BoardUser entity : teams) {
                    if (!entity.isRemoved()) {
                        allRemoved = false;
                        break;
                    }
                }
                if (!item.isInvite() && allRemoved) {
                    String teamNames = String.join(", ", pendingTeams);
                    message = pendingTeams.size() == 1 ? ApplicationDelegate.formatString(StringRes.team_removed, teamNames)
                            : ApplicationDelegate.formatString(StringRes.teams_removed, teamNames);
                } else {
                    BoardUser actor = item.getActor();
                    BoardUser target = item.getEffectedUser();
                    // For an actor adding someone else, a target of user type 100 gets the
                    // live-user strings. A collapsed feed with more than five names gets a
                    // clickable "more" link, and an expanded one lists every name.
                    if (actor != null && target != null && !Objects.equals(actor.getUserId(), target.getUserId())) {
                        if (target.getUserTypeValue() == 100) {
                            if (pendingTeams.size() > 1) {
                                String teamNames = String.join(", ", pendingTeams);
                                message = ApplicationDelegate.formatString(StringRes.live_user_teams_added, name, teamNames);
                            } else {
                                message = ApplicationDelegate.formatString(StringRes.live_user_team_added, name,
                                        ItemStatusText.getRecipientName(item));
                            }
                        } else if (decorated.isExpanded()) {
                            String teamNames = String.join(", ", pendingTeams);
                            message = ApplicationDelegate.formatString(StringRes.members_added, name, teamNames);
                        } else {
                            // Trace: eight names give the first five plus the plural "more" label
                            // for 3, joined with ", ". The span starts where the joined names
                            // begin in the text, plus where the label sits in them, and covers the
                            // label's length.
                            if (pendingTeams.size() > 5) {
                                int moreCount = pendingTeams.size() - 5;
                                List<String> subList = pendingTeams.subList(0, 5);
                                String more = ApplicationDelegate.getPlural(PluralRes.more_count, moreCount, moreCount);
                                subList.add(more);
                                String newNames = String.join(", ", subList);
                                String text = ApplicationDelegate.formatString(StringRes.members_added, name, newNames);
                                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                                int index = text.indexOf(newNames) + newNames.indexOf(more);
                                builder.setSpan(new MentionSpan(primaryColor,
                                                (v, span) -> onMentionMoreClicked(decorated, v, span)),
                                        index, more.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                return builder;
                            }
                            String teamNames = String.join(", ", pendingTeams);
                            message = ApplicationDelegate.formatString(StringRes.members_added, name, teamNames);
                        }
                    } else {
                        message = ApplicationDelegate.formatString(StringRes.member_added, name);
                    }
                }
            } else if (status == 1550) {
                message = ApplicationDelegate.formatString(StringRes.review_instant, name);
            } else if (status == 1551) {
                message = ApplicationDelegate.getString(StringRes.review_pending);
            } else if (status == 1502) {
                message = ApplicationDelegate.formatString(StringRes.office_working, name);
            } else if (status == 501) {
                // Type 501 names the recipient for a target of user type 100, and the actor
                // otherwise.
                BoardUser target = item.getEffectedUser();
                message = target != null && target.getUserTypeValue() == 100
                        ? ApplicationDelegate.formatString(StringRes.member_left, ItemStatusText.getRecipientName(item))
                        : ApplicationDelegate.formatString(StringRes.member_left, name);
            } else if (status == 502) {
                // Type 502 uses the same five-name cut-off. It uses "someone" when no names
                // resolve, and the live-user strings for a target of user type 100.
                List<String> pendingNames = ItemStatusText.getUserNames(item);
                String names = String.join(", ", pendingNames);
                BoardUser target = item.getEffectedUser();
                if (target != null && target.getUserTypeValue() == 100) {
                    message = pendingNames.size() > 1
                            ? ApplicationDelegate.formatString(StringRes.live_user_teams_added, name, names)
                            : ApplicationDelegate.formatString(StringRes.live_user_team_added, name, names);
                } else if (TextUtils.isEmpty(names)) {
                    String someone = ApplicationDelegate.getString(StringRes.someone);
                    message = ApplicationDelegate.formatString(StringRes.members_added, name, someone);
                } else if (decorated.isExpanded()) {
                    message = ApplicationDelegate.formatString(StringRes.members_added, name, names);
                } else {
                    if (pendingNames.size() > 5) {
                        int moreCount = pendingNames.size() - 5;
                        List<String> subList = pendingNames.subList(0, 5);
                        String more = ApplicationDelegate.getPlural(PluralRes.more_count, moreCount, moreCount);
                        subList.add(more);
                        String newNames = String.join(", ", subList);
                        String text = ApplicationDelegate.formatString(StringRes.members_added, name, newNames);
                        SpannableStringBuilder builder = new SpannableStringBuilder(text);
                        int index = text.indexOf(newNames) + newNames.indexOf(more);
                        builder.setSpan(new MentionSpan(primaryColor,
                                        (v, span) -> onAssigneeMoreClicked(decorated, v, span)),
                                index, more.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return builder;
                    }
                    message = ApplicationDelegate.formatString(StringRes.members_added, name, names);
                }
            } else if (status == 503) {
                message = ApplicationDelegate.formatString(StringRes.office_commented, name);
            } else if (status != 504 && status != 505) {
                if (status == 506) {
                    BoardUser target = item.getEffectedUser();
                    // Type 506 picks one string for a pending target, one for an external target
                    // (delegate or client), and a default for everything else, including a null
                    // target.
                    message = target != null
                            ? target.isPending() ? ApplicationDelegate.formatString(StringRes.member_status_pending, name, ItemStatusText.getRecipientName(item))
                            : target.isExternalUser() ? ApplicationDelegate.formatString(target.isOwnerDelegate() ? StringRes.member_status_delegate : StringRes.member_status_client, name, ItemStatusText.getRecipientName(item))
                            : ApplicationDelegate.formatString(StringRes.member_status_default, name, ItemStatusText.getRecipientName(item))
                            : ApplicationDelegate.formatString(StringRes.member_status_default, name, ItemStatusText.getRecipientName(item));
                } else if (status == 250) {
                    // Type 250 uses the count string only for more than one item.
                    int totalCount = item.getItemCount();
                    message = totalCount > 1
                            ? ApplicationDelegate.formatString(StringRes.items_added_count, name, Integer.valueOf(totalCount))
                            : ApplicationDelegate.formatString(StringRes.item_added, name);
                } else if (status == 101) {
                    message = ApplicationDelegate.formatString(StringRes.subject_changed, name, item.getEmailSubject());
                } else if (status == 100) {
                    message = ApplicationDelegate.formatString(StringRes.member_joined, name);
                } else if (status == 240) {
                    message = item.getLinkCount() > 1
                            ? ApplicationDelegate.formatString(StringRes.links_created_count, Integer.valueOf(item.getLinkCount()))
                            : ApplicationDelegate.getString(StringRes.link_created);
                } else if (status == 700) {
                    String detail = item.getDetail();
                    message = ApplicationDelegate.formatString(StringRes.detail_created, name, detail);
                } else if (status == 701) {
                    String detail = item.getDetail();
                    message = ApplicationDelegate.formatString(StringRes.detail_updated, name, detail);
                } else if (status == 703) {
                    String detail = item.getDetail();
                    message = ApplicationDelegate.formatString(StringRes.detail_deleted, name, detail);
                } else if (status == 270) {
                    String type = item.getCategoryName();
                    message = ApplicationDelegate.formatString(StringRes.category_changed, name, type);
                } else if (status == 272) {
                    String where = item.getResourceName();
                    message = !TextUtils.isEmpty(where) ? ApplicationDelegate.formatString(StringRes.saved_to, where)
                            : ApplicationDelegate.getString(StringRes.saved);
                } else if (status == 1110) {
                    String pendingNames = String.join(", ", ItemStatusText.getUserNames(item));
                    BoardUser owner = item.getOwner();
                    String ownerName;
                    if (owner != null) {
                        ownerName = ActorNames.getDisplayName(owner);
                    } else {
                        ownerName = null;
                    }
                    if (TextUtils.isEmpty(ownerName)) {
                        ownerName = "";
                    }
                    // Access types 10, 20 and 30 each pick a string; any other access type leaves
                    // the message empty. A missing owner name becomes "".
                    int access = item.getAccessType();
                    if (access == 10) {
                        message = ApplicationDelegate.formatString(StringRes.binder_unlinked_default, name,
                                pendingNames, BinderUtil.getBinderTitle(userBinder));
                    } else if (access == 20) {
                        message = ApplicationDelegate.formatString(StringRes.binder_unlinked_members, name,
                                pendingNames, BinderUtil.getBinderTitle(userBinder), ownerName);
                    } else if (access == 30) {
                        message = ApplicationDelegate.formatString(StringRes.binder_unlinked_inviters, name,
                                pendingNames, BinderUtil.getBinderTitle(userBinder), ownerName);
                    }
                } else if (status == 1100) {
                    String pendingNames = String.join(", ", ItemStatusText.getUserNames(item));
                    BoardUser owner = item.getOwner();
                    String ownerName;
                    if (owner != null) {
                        ownerName = ActorNames.getDisplayName(owner);
                    } else {
                        ownerName = null;
                    }
                    if (TextUtils.isEmpty(ownerName)) {
                        ownerName = "";
                    }
                    int access = item.getAccessType();
                    if (access == 10) {
                        message = ApplicationDelegate.formatString(StringRes.binder_linked_default, name,
                                pendingNames, BinderUtil.getBinderTitle(userBinder));
                    } else if (access == 20) {
                        message = ApplicationDelegate.formatString(StringRes.binder_linked_members, name,
                                pendingNames, BinderUtil.getBinderTitle(userBinder), ownerName);
                    } else if (access == 30) {
                        message = ApplicationDelegate.formatString(StringRes.binder_linked_inviters, name,
                                pendingNames, BinderUtil.getBinderTitle(userBinder), ownerName);
                    }
                } else if (status == 1210) {
                    BoardUser target = item.getEditor();
                    message = target != null && target.getUserTypeValue() == 100
                            ? ApplicationDelegate.formatString(StringRes.edit_members_enabled_live, name)
                            : ApplicationDelegate.formatString(StringRes.edit_members_enabled, name);
                } else if (status == 1211) {
                    BoardUser target = item.getEditor();
                    message = target != null && target.getUserTypeValue() == 100
                            ? ApplicationDelegate.formatString(StringRes.edit_members_disabled_live, name)
                            : ApplicationDelegate.formatString(StringRes.edit_members_disabled, name);
                } else if (status == 1201) {
                    message = ApplicationDelegate.formatString(StringRes.item_added, name);
                } else if (status == 1202) {
                    String category = item.getCategoryName();
                    message = ApplicationDelegate.formatString(StringRes.category_created, name, category);
                } else if (status == 104) {
                    message = FlagManager.getInstance().isEnabled(FeatureFlags.ALT_UPLOAD_MESSAGE)
                            ? ApplicationDelegate.formatString(StringRes.file_uploaded_alt, name)
                            : ApplicationDelegate.formatString(StringRes.file_uploaded, name);
                } else if (status == 606) {
                    String attachmentName = BinderFileUtil.getEntityName(item.getResource());
                    message = ApplicationDelegate.formatString(StringRes.attachment_shared, name, attachmentName);
                } else if (status == 1121 || status == 1122) {
                    // A signer is shown with their email, or their phone number when the email is
                    // empty. Signer types 10 and 30 pick the self or other strings through
                    // context.getString. Any other type, or a missing signer, leaves the message
                    // empty.
                    BoardUser signer = item.getSigner();
                    if (signer != null) {
                        String signerName = ActorNames.getFullName(signer);
                        String email = signer.getEmail();
                        if (TextUtils.isEmpty(email)) {
                            email = signer.getPhoneNumber();
                        }
                        int signerType = item.getSignerType();
                        if (signerType == 10) {
                            message = TextUtils.isEmpty(email) ? context.getString(StringRes.signer_self, signerName)
                                    : context.getString(StringRes.signer_self_email, signerName, email);
                        } else if (signerType == 30) {
                            message = TextUtils.isEmpty(email) ? context.getString(StringRes.signer_other, name, signerName)
                                    : context.getString(StringRes.signer_other_email, name, signerName, email);
                        }
                    }
                }
            } else {
                // Types 504 and 505 use the same removal rule as type 500. Type 504 names the
                // deleted recipient, and type 505 lists team members with the five-name cut-off.
                List<BoardUser> actors = item.getEffectedUsers();
                List<String> pendingMembers = ItemStatusText.getUserNames(item);
                boolean allRemoved = true;
                for (BoardUser entity : actors) {
                    if (!entity.isRemoved()) {
                        allRemoved = false;
                        break;
                    }
                }
                if (!item.isInvite() && allRemoved) {
                    String memberNames = String.join(", ", pendingMembers);
                    message = pendingMembers.size() == 1 ? ApplicationDelegate.formatString(StringRes.member_removed, memberNames)
                            : ApplicationDelegate.formatString(StringRes.members_removed, memberNames);
                } else {
                    BoardUser target = item.getEffectedUser();
                    if (target != null && target.getUserTypeValue() == 100) {
                        message = ApplicationDelegate.formatString(StringRes.live_user_member_changed, name,
                                ItemStatusText.getRecipientName(item));
                    } else if (status == 504) {
                        message = ApplicationDelegate.formatString(StringRes.member_deleted, name,
                                ItemStatusText.getRecipientName(item));
                    } else if (status == 505) {
                        if (decorated.isExpanded()) {
                            String memberNames = String.join(", ", pendingMembers);
                            message = ApplicationDelegate.formatString(StringRes.team_members_added, name, memberNames);
                        } else {
                            if (pendingMembers.size() > 5) {
                                int moreCount = pendingMembers.size() - 5;
                                List<String> subList = pendingMembers.subList(0, 5);
                                String more = ApplicationDelegate.getPlural(PluralRes.more_count, moreCount, moreCount);
                                subList.add(more);
                                String newNames = String.join(", ", subList);
                                String text = ApplicationDelegate.formatString(StringRes.team_members_added, name, newNames);
                                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                                int index = text.indexOf(newNames) + newNames.indexOf(more);
                                builder.setSpan(new MentionSpan(primaryColor,
                                                (v, span) -> onRecipientMoreClicked(decorated, v, span)),
                                        index, more.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                return builder;
                            }
                            String memberNames = String.join(", ", pendingMembers);
                            message = ApplicationDelegate.formatString(StringRes.team_members_added, name, memberNames);
                        }
                    } else {
                        message = null;
                    }
                }
            }
        } else if (ItemStatusText.getCompletionState(item) == 6) {
            Resource file = item.getResource();
            message = file != null && !TextUtils.isEmpty(file.getFileName())
                    ? ApplicationDelegate.formatString(StringRes.file_shared_named, file.getFileName())
                    : ApplicationDelegate.getString(StringRes.file_shared);
        } else {
            message = null;
        }
        return new SpannableStringBuilder(message == null ? "" : message);
    }

    @Override
    public void updateTodoComment(BinderFeed feed, String content, List<String> previousIds) {
        if (feed == null) {
            return;
        }
        Task todo = feed.getTodo();
        if (todo != null && !todo.isDeleted()) {
            String altContent;
            String newContent;
            if (!TextUtils.isEmpty(content)) {
                newContent = content;
                for (Map.Entry<String, String> emoji : EmojiReplacer.getReplacements().entrySet()) {
                    newContent = newContent.replaceAll(emoji.getKey().toString(), emoji.getValue().toString());
                }
                altContent = newContent.equals(content) ? "" : content;
            } else {
                newContent = content;
                altContent = newContent;
            }
            final BinderInteractor3 interactor = new TodoProfileInteractor();
            interactor.bindTodo(todo, null);
            interactor.setMessageSender(MEPClientDelegate.getChatContentHandler());
            ThirdPartyCallback callback = MEPClientDelegate.getThirdPartyCallback();
            if (callback != null) {
                interactor.setCommentQueue((draft, entity) -> notifyThirdPartyAction(callback, draft, entity));
            } else {
                interactor.setCommentQueue(null);
            }
            interactor.updateComment(feed.getTodoComment(), newContent, altContent, previousIds, null, null,
                    new Callback<Void>() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errCode, errMsg);
                            if (interactor != null) {
                                interactor.cleanup();
                            }
                        }

                        @Override
                        public void onCompleted(Void arg) {
                            Log.i(TAG, "Todo updateTodoComment(), completed.");
                            if (interactor != null) {
                                interactor.cleanup();
                            }
                        }
                    });
        }
    }

    /**
     * With an unread count of 0: if isEditable() is false and the relation has an email, the
     * relation is confirmed directly; otherwise the view shows options at the anchor. With a
     * nonzero count, the relation member is invited with resend, and a missing member is reported
     * to the view as a failure.
     */
    @Override
    public void startRelation(View anchor) {
        if (relationInteractor != null && userBinder != null) {
            if (userBinder.getUnreadCount() == 0) {
                if (!isEditable() && unreadTracker != null && !TextUtils.isEmpty(unreadTracker.getEmail())) {
                    relationInteractor.confirmRelation(CoreManager.getInstance().getRelationManager().getRelation(userBinder),
                            true, new Callback<String>() {
                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    if (view != null) {
                                        view.onRelationUpdated(userBinder, false);
                                        view.onRelationFailed(errorCode, true, null);
                                    }
                                }

                                @Override
                                public void onCompleted(String accountId) {
                                    if (view != null) {
                                        view.onRelationUpdated(userBinder, true);
                                    }
                                }
                            });
                } else {
                    if (view != null) {
                        view.showRelationOptions(anchor);
                    }
                }
            } else {
                BoardUser entity = RelationManager.findRelationMember(userBinder);
                if (entity == null) {
                    if (view != null) {
                        view.onRelationUpdated(userBinder, false);
                    }
                    return;
                }
                relationInteractor.createSocialConnectionWithResend(entity.getUserId(), entity.getEmail(), entity.getPhoneNumber(),
                        userBinder.getUnreadCount(), new Callback<Void>() {
                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (view != null) {
                                    view.onRelationUpdated(userBinder, false);
                                    view.onRelationFailed(errorCode, true, null);
                                }
                            }

                            @Override
                            public void onCompleted(Void arg) {
                                if (view != null) {
                                    view.onRelationUpdated(userBinder, true);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Sets the flow item's enabled state to newState through a temporary interactor that is
     * cleaned up on both outcomes.
     */
    @Override
    public void setBookmark(BoardItem item, boolean newState) {
        if (item == null) {
            return;
        }
        final ParticipantInteractor interactor = new BinderFlowInteractor();
        interactor.init(item, null, null);
        interactor.setEnabled(newState, new Callback<Void>() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "setBookmark errorCode = {}, message = {}", errCode, errMsg);
                interactor.cleanup();
            }

            @Override
            public void onCompleted(Void arg) {
                interactor.cleanup();
            }
        });
    }

    /**
     * Acts only on the switch from off to on. updateUnreadAndNotify() runs before autoRefresh is
     * updated, so autoRefresh is still false at that moment. Notifications are cancelled, but this
     * call does not mark the binder read.
     */
    @Override
    public void setAutoRefresh(boolean enabled) {
        if (autoRefresh != enabled && enabled) {
            updateUnreadAndNotify(userBinder.getFirstUnreadTime() > 0L);
        }
        autoRefresh = enabled;
    }

    /**
     * Recomputes the invite, edit and read-only flags and passes the ACD flag, then rebinds the
     * list.
     */
    @Override
    public void refreshView() {
        if (view != null && boardEntity != null) {
            boolean canInvite = canInvite();
            boolean readOnly = isReadOnly();
            view.updatePermissions(canInvite, canEditBoard(), readOnly, boardEntity.isAcd());
            view.notifyDataChanged();
        }
    }

    /**
     * Posts the paths on the event bus as an upload request tagged as coming from the chat.
     * Nothing is sent for null or empty input.
     */
    public void uploadFiles(List<String> paths) {
        if (paths != null && !paths.isEmpty()) {
            // The paths travel as the tag of ActionResult 123, which carries no payload.
            ActionResult result = new ActionResult(null, 123);
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            result.setExtras(args);
            result.setTag(paths);
            EventBus.getDefault().post(result);
        }
    }

    /**
     * Acts only when there are pending open-in URIs and they belong to this binder. View links
     * become URL files, other web URLs are sent as text, and file-scheme paths are collected. If
     * any path was collected, only those paths are uploaded; otherwise all URIs go to
     * uploadUris(), including ones already handled as links. The pending URIs are cleared
     * afterwards.
     */
    @Override
    public void uploadOpenInFiles(UserBinder binder) {
        Log.d(TAG, "uploadOpenInFiles()");
        if (binder == null) {
            return;
        }
        UserBinder openInBinder = ApplicationDelegate.getInstance().getOpenInBinder();
        List<Uri> uris = ApplicationDelegate.getInstance().getOpenInUris();
        if (uris != null && !uris.isEmpty() && openInBinder != null && BinderUtil.isSameBinder(binder, openInBinder)) {
            List<String> paths = new ArrayList<>();
            for (Uri uri : uris) {
                if (LinkUtil.isViewLink(uri.toString())) {
                    createUrlFile(uri.toString(), null, uri.toString());
                    continue;
                }
                if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                    sendTextMessage(uri.toString(), null, 0L, null, null, null);
                    continue;
                }
                if ("file".equals(uri.getScheme())) {
                    String path = uri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        paths.add(path);
                    }
                }
            }
            if (!paths.isEmpty()) {
                uploadFiles(paths);
            } else {
                uploadUris(uris);
            }
            ApplicationDelegate.getInstance().setOpenInUris(null);
        }
    }

    /**
     * Deletes the files in the feed's file group, as deleteFeedFiles() does.
     */
    @Override
    public void deleteRelatedFiles(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        deleteMessageFiles(feed.getFileGroup());
    }

    /**
     * A closed board is excluded at once. Otherwise the board must be neither pending acceptance
     * nor declined, and must name an inviter.
     */
    @Override
    public boolean canShowAcceptedBoard() {
        if (boardEntity != null && boardEntity.isClosed()) {
            return false;
        }
        return boardEntity != null && !boardEntity.isPendingAccept() && !boardEntity.isDeclined()
                && !TextUtils.isEmpty(boardEntity.getInviter());
    }

    @Override
    public void deleteTodoComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        Task todo = feed.getTodo();
        if (todo != null && !todo.isDeleted()) {
            final BinderInteractor3 interactor = new TodoProfileInteractor();
            interactor.bindTodo(todo, null);
            interactor.deleteComment(feed.getTodoComment(), new Callback<Void>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errCode, errMsg);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onCompleted(Void arg) {
                    Log.i(TAG, "Todo deleteComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    /**
     * Requires an upload dispatcher instance; nothing is sent for a null or empty list.
     */
    public void uploadUris(List<Uri> uris) {
        if (uris != null && !uris.isEmpty() && UploadDispatcher.getInstance() != null) {
            UploadDispatcher.getInstance().uploadUris(uris, null);
        }
    }

    /**
     * Stored for the copy started by ActionResult 124.
     */
    @Override
    public void setPendingEntities(List<Document2> entities) {
        pendingEntities = entities;
    }

    /**
     * Requires initialize() first. Registering on the EventBus delivers any sticky ActionResult
     * right away. The loading indicator shown here is hidden in onOfflineChanged(). Listeners are
     * added before loadUserBinder() so its callbacks reach this presenter.
     */
    @Override
    public void attachView(ChatListView view) {
        super.attachView(view);
        EventBus.getDefault().register(this);
        showLoading();
        chatController = (ChatController) SharedCache.getInstance().get(userBinder.getBinderId(), "ChatController");
        boardInteractor.addListeners(this, this);
        copyInteractor.initializeWithDefaults(boardEntity, null, null);
        boardInteractor.loadUserBinder(userBinder, null);
    }

    /**
     * Listener callbacks this presenter does not act on.
     */
    @Override
    public void onBinderClosed() {
    }

    @Override
    public void onCompleted2() {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onRequestFailed(int errorCode, String message) {
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void onRequestWarning(int errorCode, String message) {
    }

    @Override
    public void onCompletedActions(List<ActionEntity> items, boolean isAction) {
    }

    // Loads the binder that holds the shared file, then fetches the public view url of the file.
    private class ShareLinkFetcher {
        private final BinderFeed feed;
        private final long sequence;
        private final BinderInteractor interactor;
        /**
         * Guards against a second start, because both listener callbacks call fetchShareUrl().
         */
        private boolean fetchStarted;

        ShareLinkFetcher(BinderFeed feed, long sequence) {
            this.feed = feed;
            this.sequence = sequence;
            interactor = new BinderInteractor2();
            // Whichever load callback arrives first starts the url fetch, whether or not the binder
            // was already up to date.
            interactor.addBinderListener(new BinderInteractor.EmptyBinderListener() {
                @Override
                public void onSyncStarted() {
                    fetchShareUrl();
                }

                @Override
                public void onOfflineChanged(boolean isUpToDate) {
                    fetchShareUrl();
                }
            });
        }

        private void release() {
            interactor.cleanup();
        }

        /**
         * Starts loading the target binder; the listener added in the constructor takes over from
         * there.
         */
        private void shareTo(UserBinder binder) {
            interactor.loadUserBinder(binder, null);
        }

        private void fetchShareUrl() {
            if (fetchStarted) {
                return;
            }
            fetchStarted = true;
            // The resource is looked up in the loaded binder by the given sequence. Without one,
            // the interactor is released and nothing is shown.
            Resource file = interactor.getMemberById(sequence);
            if (file == null) {
                release();
                return;
            }
            showLoading();
            interactor.fetchPublicViewUrl(file, new RecordingUrlCallback() {
                @Override
                public void onCompleted(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",
                            viewUrl, pictureUrl, downloadUrl);
                    if (view != null) {
                        view.onShareUrlReady(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    hideLoading();
                    // The interactor is released on both outcomes once the view has its answer.
                    ShareLinkFetcher.this.release();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errCode, errMsg);
                    if (view != null) {
                        view.onShareUrlFailed(errCode, errMsg);
                    }
                    hideLoading();
                    ShareLinkFetcher.this.release();
                }
            });
        }
    }

    /**
     * Input state and permissions both read the office state through isReadOnly(), so both are
     * recomputed.
     */
    @Override
    public void onOfficeStatusChanged() {
        updateInputState();
        refreshView();
    }

    /** Saves the binder's description (BinderInteractor2 sends it as UPDATE_BOARD). */
    @Override
    public void updateDescription(String description) {
        if (boardInteractor != null) {
            boardInteractor.joinBinder(description, null);
        }
    }
}
