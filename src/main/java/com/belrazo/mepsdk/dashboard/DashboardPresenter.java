/*
 * Presenter for a dashboard screen that merges members, binders, meets, transactions, quick links,
 * feeds and channels into one view. initialize must run first: it takes the managers from the
 * CoreManager singleton and registers the repository listeners. attachView then stores the view,
 * starts the first loads and registers the rest of the listeners, and cleanup removes them.
 * Listener callbacks update the presenter's own lists (projectBinders, groupBinders, inboxBinders,
 * ongoingMeets, memberItems) and push trimmed or filtered copies to the view. Every view call
 * checks for null, because asynchronous results can arrive after detachView.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.call2.CallManager2;
import app.channel.repo.ChannelRepository;
import app.chat.TransactionProcessor;
import app.factory.ItemFactory;
import app.feed.AclManager;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.GeneralSubscriptionManager;
import app.feed.ListListener;
import app.feed.MemberManager;
import app.feed.PresenceManager;
import app.feed.RepositoryListener;
import app.feed.SubscriptionManager;
import app.feed.TransactionManager;
import app.feed.model.ActionResult;
import app.livechat.MEPClientDelegate;
import app.resources.ChatCallbacks;
import app.resources.ClientInternal;
import app.resources.FeatureFlags;
import app.resources.MepClient;
import app.settings.AppSettings;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.SRChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.binderlist.BinderActionListener;
import com.belrazo.mepsdk.binderlist.MemberItem;
import com.belrazo.mepsdk.binderlist.Page;
import com.belrazo.mepsdk.binderlist.TransactionGroups;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.mepsdk.helpers.BinderTransactionUtils;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.DashboardSectionHelper;
import com.belrazo.mepsdk.helpers.GeneralFeedsUtil;
import com.belrazo.mepsdk.helpers.QuickLinksUtil;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ConnectionStatusHelper;
import com.belrazo.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.call.Call;
import app.callback.ResultCallback;
import binder.members.MemberInviter;
import org.greenrobot.eventbus.EventBus;
import com.google.gson.annotations.SerializedName;
import app.module.ModuleManager;
import app.lookup.ModuleLookup;
import sync.SyncHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Because it implements many listener interfaces, several callbacks share a name and differ only
 * in parameter types: onDeleted takes a List of binders, a Collection of transactions, or nothing.
 */
public class DashboardPresenter
    implements
        BinderActionListener,
        UserBinderInteractor.BinderObserver,
        BinderInteractor4.BinderBatchListener,
        PresenceManager.BatchStatusListener,
        BinderSettingsInteractor.StateListener,
        ListListener<UserBinderTransaction>,
        TransactionProcessor.ProcessListener,
        AclManager.ChangeListener,
        BinderSettingsInteractor.TagListener {
    /**
     * Package-private so that ConfirmRelationCallback and QueryBinderCallback can reach the view.
     * It is null before attachView and after detachView, and every use checks for that.
     */
    DashboardView view;
    private ConnectionStatusHelper connectionStatusHelper;
    private UserBinderInteractor userBinderInteractor;
    private MemberManager memberManager;
    private ConversationManager conversationManager;
    private TransactionManager transactionManager;
    private TransactionProcessor transactionProcessor;
    private PresenceManager presenceManager;
    /**
     * Null until the first handleRelationDataChange, which rebuilds it on each call. After
     * trimming it holds at most three items, which the presence queries and presence updates read.
     */
    private List<MemberItem> memberItems;
    private BinderInteractor4 binderInteractor;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the presenter, so
     * that thread must have one. The timer task posts through it so refreshMeetList runs on that
     * thread and not on the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only between onViewResumed and onViewPaused.
     */
    private Timer timer;
    /**
     * Meets that have started and whose RSVP status is not 20. refreshMeetList rebuilds it, the
     * meet callbacks edit it one item at a time, and handleOngoingMeetDataChange prunes it before
     * each render.
     */
    private final List<UserBinder> ongoingMeets = new ArrayList<>();
    private UserRelationInteractorImpl userRelationInteractor;
    private ChannelRepository channelRepository;
    /**
     * Replaced as a whole by each templatesCallback success. It stays null until the first result,
     * and while it is null handleRelationDataChange skips the loading-state update.
     */
    private List<BinderTemplate> templates;
    /**
     * Created in attachView, handed to connectionStatusHelper in subscribe and dropped again in
     * unsubscribe.
     */
    private Callback<Integer> connectionStatusCallback;

    private SRChannelListInteractorImpl srChannelListInteractor;

    /**
     * These three lists are filled by refreshBinderCategories and then changed one binder at a
     * time by the UserBinderInteractor callbacks. A binder goes into at most one of them.
     */
    private List<UserBinder> projectBinders = new ArrayList<>();
    private List<UserBinder> groupBinders = new ArrayList<>();
    private List<UserBinder> inboxBinders = new ArrayList<>();

    /**
     * Reached only through the main-looper post in onProcessProgress, so the view is touched on
     * the main thread.
     */
    private void updateCounts(int processing, int succeeded, int failed) {
        if (view != null) {
            view.updateCounts(processing, succeeded, failed);
        }
    }

    /**
     * Scans the profile tags in order and returns the first one whose key is "qrcode_url", or null
     * if none matches.
     */
    private static Tag findQrCodeTag() {
        for (Tag tag : MyProfileInteractorImpl.getInstance().getTags()) {
            if ("qrcode_url".equals(tag.getKey())) {
                return tag;
            }
        }

        return null;
    }

    /**
     * Rebuilds the member section from three sources: member relations, direct binders with no
     * matching relation, and peer binders. Items that are shown go into memberItems. Hidden items
     * (disabled relations with a binder, unmatched direct binders, blocked peers) go into
     * invisibleList and count only toward the "more" total. Returns before initialize has set
     * memberManager, which is when conversationManager is set too.
     */
    private void handleRelationDataChange() {
        Log.i("DashboardPresenter", "handleRelationDataChange");
        if (memberManager == null) {
            return;
        }
        // Cleared and refilled rather than replaced, except when the trim below swaps in the first
        // three entries.
        if (memberItems == null) {
            memberItems = new ArrayList<>();
        }

        memberItems.clear();
        List<MemberItem> invisibleList = new ArrayList<>();

        // A relation takes its active binder first and falls back to a binder it owns. Only an
        // active binder is removed from the direct-binder collection.
        List<UserRelation> teams = memberManager.getMemberList();
        Collection<UserBinder> binders = conversationManager.getDirectBinders();
        if (teams != null) {
            for (UserRelation relation : teams) {
                MemberItem holder = new MemberItem();
                holder.setRelation(relation);
                UserBinder binder = conversationManager.findActiveBinder(relation.getUserId());
                if (binder != null) {
                    holder.setBinder(binder);
                    // Removing a matched binder here leaves only direct binders without an active
                    // relation for the second loop below.
                    binders.remove(binder);
                } else {
                    binder = conversationManager.findOwnedBinder(relation.getUserId());
                    if (binder != null) {
                        holder.setBinder(binder);
                    }
                }
                // A disabled relation is counted as hidden only if it has a binder; without one it
                // is dropped. An enabled relation is shown unless its binder is archived.
                if (relation.isDisabled()) {
                    if (holder.getBinder() != null) {
                        invisibleList.add(holder);
                    }
                } else {
                    if (isVisibleBinder(holder.getBinder())) {
                        memberItems.add(holder);
                    }
                }
            }

            // Direct binders that no relation claimed are never shown, only counted. Inactive ones
            // are left out of the count entirely while the feature flag is on.
            for (UserBinder binder : binders) {
                if (FeatureFlags.isFeatureEnabled() && binder.isInactive()) {
                    continue;
                }
                if (!isVisibleBinder(binder)) {
                    continue;
                }
                MemberItem holder = new MemberItem();
                holder.setBinder(binder);
                invisibleList.add(holder);
            }
        }

        // A peer binder whose user is a known relation is kept only if conversationManager has an
        // active binder for that user. Peer binders with no board item, or whose user is not a
        // known relation, are always considered.
        for (UserBinder binder : conversationManager.getPeerBinders()) {
            BoardUser boardItem = binder.getBoardItem();
            User2 user = boardItem == null ? null : CoreManager.getInstance().getSyncStatus().findRelation(boardItem.getUserId());
            if (user != null) {
                if (conversationManager.findActiveBinder(user.getUserId()) == null) {
                    continue;
                }
            }
            if (!isVisibleBinder(binder)) {
                continue;
            }
            MemberItem holder = new MemberItem();
            holder.setBinder(binder);
            if (BinderUtil.isBlockedBinder(binder)) {
                invisibleList.add(holder);
            } else {
                memberItems.add(holder);
            }
        }

        // Sorting happens before trimming, so the first three are the highest-ranked items.
        sortMemberItems(memberItems);

        int available;
        int unreadItems;
        // For example, 5 visible and 2 hidden items give available 5 - 3 + 2 = 4, and unreadItems
        // is the feed unread sum of the items at indexes 3 and 4. With 3 or fewer visible items,
        // available is just the hidden count and unreadItems is 0.
        if (memberItems.size() <= 3) {
            available = invisibleList.size();
            unreadItems = 0;
        } else {
            unreadItems = 0;
            for (int i = 3; i < memberItems.size(); i++) {
                UserBinder item = memberItems.get(i).getBinder();
                if (item != null) {
                    unreadItems += item.getFeedUnreadCount();
                }
            }
            available = memberItems.size() - 3 + invisibleList.size();
            // From here on memberItems is a subList view of the list built in this pass, holding
            // only the first three items.
            memberItems = memberItems.subList(0, 3);
        }

        if (view != null) {
            view.showTabs(memberItems, available, unreadItems);
            // The loading state depends on whether members exist, so it is recomputed here, but
            // only once templates have arrived.
            if (templates != null) {
                updateLoadingState();
            }
        }

        // Presence is queried only for the items just shown.
        queryPresenceStatus();
    }

    /**
     * Sorts projectBinders in place: active binders first, then by latest activity. For example,
     * with 5 binders the first 3 are shown, available is 2, and unreadItems is the unread sum of
     * the last two. With 3 or fewer, all are shown with zero counts.
     */
    private void handleProjectDataChange() {
        Log.i("DashboardPresenter", "handleProjectDataChange");
        sortBinders(projectBinders);
        if (projectBinders.size() <= 3) {
            if (view != null) {
                view.showPage(projectBinders, 0, 0);
            }
        } else {
            List<UserBinder> binders = new ArrayList<>();
            int available = 0;
            int unreadItems = 0;
            for (int i = 0; i < projectBinders.size(); i++) {
                UserBinder item = projectBinders.get(i);
                if (i < 3) {
                    binders.add(item);
                } else {
                    available += 1;
                    unreadItems += item.getFeedUnreadCount();
                }
            }
            if (view != null) {
                view.showPage(binders, available, unreadItems);
            }
        }
    }

    /**
     * Shows a QR code avatar for the profile's "qrcode_url" tag, or clears the avatar when there
     * is no such tag. When the tag exists but neither the module lookup nor an installer is
     * available, the view is left unchanged.
     */
    private void refreshQrCode() {
        Tag tag = findQrCodeTag();
        if (tag != null) {
            ModuleLookup lookup = (ModuleLookup) ModuleManager.getModule(ItemFactory.class);
            // The install callback calls this method again once installation finishes, and by then
            // the lookup is present.
            if (ModuleManager.getInstaller() != null && lookup == null) {
                // the scanner module is not available yet, install it and show the QR code once installed.
                ModuleManager.getInstaller().install("QRScanner", this::onInstallStateUpdated);
            } else {
                // The tag value and the number 600 are passed straight to generateQrCode; the flag
                // true marks the avatar as present.
                if (view != null && lookup != null) {
                    view.showAvatar(lookup.generateQrCode(tag.getValue(), 600), true);
                }
            }
        } else {
            if (view != null) {
                view.showAvatar(null, false);
            }
        }
    }

    private void showSections() {
        if (view != null) {
            view.showGroups(DashboardSectionHelper.getSections());
        }
    }

    /**
     * Links each channel template to the chat binder whose board id equals the template's binder
     * id, then shows all channels. getChannels must return a non-null list, because its size is
     * read without a check. When several binders match one template, the last one in the chat list
     * wins.
     */
    private void refreshChannels() {
        if (channelRepository == null) {
            return;
        }
        List<UserBinder> all = CoreManager.getInstance().getChatRepository().retrieve();
        List<BinderTemplate> channels = channelRepository.getChannels();

        if (all != null) {
            if (channels.size() > 0) {
                for (UserBinder channel : all) {
                    for (BinderTemplate template : channels) {
                        // A nested scan: each chat binder is compared with each template, for
                        // chats times templates comparisons.
                        if (Objects.equals(channel.getBoardId(), template.getBinderId())) {
                            template.setBinder(channel);
                        }
                    }
                }
            }
        }

        if (view != null) {
            view.showSearchResults(channels);
        }
    }

    /**
     * States other than INSTALLED are only logged, so a failed or pending install leaves the
     * avatar as it is.
     */
    private void onInstallStateUpdated(ModuleManager.InstallState state) {
        Log.i("DashboardPresenter", "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        if (state == ModuleManager.InstallState.INSTALLED) {
            refreshQrCode();
        }
    }

    /**
     * For each presence entry, scans the users that are still unmatched and copies the status into
     * the matching user's rank. The matched user is then removed, so it cannot match again, and
     * the method returns whether any match happened. For example, data [A] with users [A, B] sets
     * A's rank, leaves users [B] and returns true. The caller's list is changed in place.
     */
    private static boolean updatePresence(Collection<PresenceInteractor.PresenceData> data, List<User2> users) {
        boolean ret = false;
        for (PresenceInteractor.PresenceData presence : data) {
            Iterator<User2> iter = users.iterator();
            while (iter.hasNext()) {
                User2 user = iter.next();
                // Users with no id are skipped but not removed, so they are checked again, and
                // logged again, for every presence entry.
                if (null == user || null == user.getUserId() || TextUtils.isEmpty(user.getUserId())) {
                    Log.e("DashboardPresenter", "onPresentitiesUpdated user is null or userId is null");
                    continue;
                }
                if (presence.userId.equals(user.getUserId())) {
                    user.setRank(presence.status);
                    iter.remove();
                    ret = true;
                }
            }
        }
        return ret;
    }


    /**
     * Errors are only logged; the view keeps whatever feed pages it already has.
     */
    private void fetchGeneralFeeds() {
        GeneralFeedsUtil.fetchAllFeeds(new Callback<List<Page>>() {
            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e("DashboardPresenter", "onError: errorCode={}, message={}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(List<Page> data) {
                if (view != null) {
                    view.showContacts(data);
                }
            }
        });
    }

    /**
     * Any create, update or delete rebuilds the whole member section. The initial load is ignored
     * because attachView does the first build itself.
     */
    final private RepositoryListener<UserRelation> relationListener = new RepositoryListener<UserRelation>() {
        @Override
        public void onItemsLoaded(Collection<UserRelation> collection) {

        }

        @Override
        public void onDeleted(Collection<UserRelation> collection) {
            handleRelationDataChange();
        }

        @Override
        public void onCreated(Collection<UserRelation> collection) {
            handleRelationDataChange();
        }

        @Override
        public void onUpdated(Collection<UserRelation> collection) {
            handleRelationDataChange();
        }
    };

    /**
     * Peer binders feed the same member section, so their changes trigger the same full rebuild.
     */
    final private RepositoryListener<UserBinder> peerBinderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> collection) {

        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            handleRelationDataChange();

        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            handleRelationDataChange();
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            handleRelationDataChange();
        }
    };

    /**
     * Takes the managers from the CoreManager singleton and registers the repository-level
     * listeners. attachView relies on these fields: transactionManager is used there without a
     * null check. The parameter is ignored.
     */
    @Override
    public void initialize(Void param) {
        Log.i("DashboardPresenter", "initialize");

        userBinderInteractor = new UserBindersInteractorImpl();
        userBinderInteractor.addListener(this);

        presenceManager = CoreManager.getInstance().getTeamManager();

        binderInteractor = new UserMeetsInteractor();
        binderInteractor.addBatchListener(this);

        connectionStatusHelper = new ConnectionStatusHelper();

        transactionManager = CoreManager.getInstance().getFileManager();
        transactionProcessor = TransactionProcessor.getInstance();

        memberManager = CoreManager.getInstance().getSyncManager();
        memberManager.addMemberListener(relationListener);

        conversationManager = CoreManager.getInstance().getSessionManager();
        conversationManager.addPeerListener(peerBinderListener);

        userRelationInteractor = new UserRelationInteractorImpl();
        // The interactor is set up with the SDK instance and null as its second argument.
        userRelationInteractor.init(SdkManager.getSdk(), null);

        channelRepository = new ChannelRepository();
        channelRepository.setChangeListener(binderTemplateListener);

        CoreManager.getInstance().getChatRepository().addListener(channelListener);

        // One listener object is registered under two interfaces, so the casts pick which
        // addListener overload is used. cleanup must remove it with the same two casts.
        binderListener = new BinderListener();
        CoreManager.getInstance().getNoteRepository().addListener((ListListener<UserBinder>) binderListener);
        CoreManager.getInstance().getNoteRepository().addListener((SubscriptionManager.FeedListener) binderListener);

        teamListener = new TeamListener();
        CoreManager.getInstance().getNotificationManager().addListener((ListListener<UserBinder>) teamListener);
        CoreManager.getInstance().getNotificationManager().addListener((GeneralSubscriptionManager.FeedListener) teamListener);

        // The SR channel interactor exists only if the setting is on at this point. Later calls to
        // subscribeSrChannels do nothing when it was not created here, even if the setting is
        // turned on afterwards.
        if (CoreManager.getInstance().getUserManager().getSettings().isSrChannelEnabled()) {
            srChannelListInteractor = new SRChannelListInteractorImpl();
        }
    }

    /**
     * Only drops the view reference. Listeners stay registered and keep updating the presenter's
     * lists until cleanup.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Maps repository events onto the view: loaded templates are appended, changed ones refresh
     * the list, and a delete replaces the list with the given templates.
     */
    callbacks.ChangeListener<BinderTemplate> binderTemplateListener = new callbacks.ChangeListener<BinderTemplate>() {
        @Override
        public void onLoaded(java.util.List<BinderTemplate> binderTemplates) {
            if (view != null) {
                view.appendBinderList(binderTemplates);
            }
        }

        @Override
        public void onChanged(java.util.List<BinderTemplate> binderTemplates) {
            if (view != null) {
                view.refreshBinderList(binderTemplates);
            }
        }

        @Override
        public void onDeleted(List<BinderTemplate> binderTemplates) {
            if (view != null) {
                view.setBinderList(binderTemplates);
            }
        }
    };

    /**
     * A new chat binder may complete a template, so creation relinks all channels. Updates and
     * deletes only ask the view to refresh, passing null.
     */
    ListListener<UserBinder> channelListener = new ListListener<UserBinder>() {
        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.refreshBinderList(null);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            refreshChannels();
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.refreshBinderList(null);
            }
        }
    };

    /**
     * Registered in attachView, reload and onSaved when SR channels are enabled. Creation reloads
     * the whole room list from the repository; deletions and updates pass the changed collection
     * straight to the view.
     */
    ListListener<UserBinder> archivedListener = new ListListener<UserBinder>() {
        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.showAdded(collection);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            loadArchivedBinders();
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.replaceAll(collection);
            }
        }
    };

    /**
     * The view is stored first so that the synchronous member build below can render. The
     * connection callback is only created here; subscribe must be called afterwards to register
     * it. Listeners added here are removed in cleanup, not in detachView.
     */
    @Override
    public void attachView(DashboardView dashboardView) {
        Log.i("DashboardPresenter", "onViewCreate");
        this.view = dashboardView;
        handleRelationDataChange();

        if (userBinderInteractor != null) {
            // The binder list arrives asynchronously and is split into the three categories. An
            // error leaves the lists as they were.
            userBinderInteractor.listBinders(false, new Callback<Collection<UserBinder>>() {
                @Override
                public void onSuccess(Collection<UserBinder> data) {
                    ArrayList<UserBinder> binders = new ArrayList<>(data);
                    refreshBinderCategories(binders);
                }

                @Override
                public void onError3(int errorCode, String message) {

                }
            });
        }
        if (binderInteractor != null) {
            // Called with a null callback, so nothing here handles a result.
            binderInteractor.getAllBinders(null);
        }
        connectionStatusCallback = new Callback<Integer>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.i("DashboardPresenter", "Connection status errorCode = {}, message = {}", errorCode, message);
            }

            @Override
            public void onSuccess(Integer data) {
                Log.i("DashboardPresenter", "Connection status changed to {}", data);
                if (view != null) {
                    view.showCount(data);
                }
            }
        };

        // The profile state listener receives onLoadStarted, onSaved and the log-only callbacks.
        // The group listener receives the meet batch callbacks.
        MyProfileInteractorImpl.getInstance().addStateListener(this);
        CoreManager.getInstance().getBinderManager().addGroupListener(this);
        if (presenceManager != null) {
            presenceManager.addBatchStatusListener(this);
        }

        // transactionManager must already be set by initialize, because it is dereferenced without
        // a check.
        transactionManager.addListener(this);
        refreshTransactions();
        if (transactionProcessor != null) {
            transactionProcessor.addListener(this);
        }
        getProcessingInfo();

        loadQuickLinks();
        // While the profile is upgrading, feeds, channels and SR channels are not loaded here;
        // onSaved performs the same loads.
        if (MyProfileInteractorImpl.getInstance().getUpgradeState() != BinderSettingsInteractor.UpgradeState.UPGRADING) {
            fetchGeneralFeeds();
            refreshChannels();
            if (CoreManager.getInstance().getUserManager().getSettings().isSrChannelEnabled()) {
                subscribeSrChannels();
                CoreManager.getInstance().getRoomRepository().addListener(archivedListener);
                loadArchivedBinders();
            }
        }
        // Done regardless of the upgrade state: the QR avatar depends only on the profile tags.
        refreshQrCode();
        MyProfileInteractorImpl.getInstance().addTagListener(DashboardPresenter.this);
        showSections();
    }


    @Override
    public void retryTransactions() {
        if (transactionProcessor != null) {
            transactionProcessor.processPending();
        }
    }

    /**
     * Starts the meet timer only once. Further calls are no-ops until onViewPaused clears it. The first
     * run happens immediately (delay 0).
     */
    @Override
    public void onViewResumed() {
        Log.i("DashboardPresenter", "startTimer");
        // A non-null timer means one is already running, so repeated resumes do not stack tasks.
        if (timer == null) {
            timer = new Timer();
            // refresh the meet list every 5 minutes
            timer.scheduleAtFixedRate(new TimerTask() {
                private void refreshMeets() {
                    refreshMeetList();
                }

                @Override
                public void run() {
                    // The task runs on the Timer's own thread, so it posts to the handler to run
                    // refreshMeetList on the handler's thread.
                    handler.post(this::refreshMeets);
                }
            }, 0, 300000);
        }
    }

    /**
     * Notifies the client's reload callback, triggers a sync, then re-renders quick links,
     * members, groups and the inbox from the data already held. Project and meet sections are not
     * redrawn here. Channel and SR channel sections follow the current settings, so turning a
     * setting off clears or stops its section.
     */
    public void reload() {
        ClientInternal.SimpleCallback reloadListener = ClientInternal.getSimpleCallback();
        if (reloadListener != null) {
            reloadListener.onDone();
        }
        SyncHelper.sync();
        loadQuickLinks();
        handleRelationDataChange();
        refreshGroupSection();
        handleInboxDataChange();
        if (CoreManager.getInstance().getUserManager().getSettings().isChannelEnabled()) {
            // Re-registers the template listener before relinking channels. When channels are
            // disabled, the results are cleared by passing null.
            channelRepository.setChangeListener(binderTemplateListener);
            refreshChannels();
        } else {
            if (view != null) {
                view.showSearchResults(null);
            }
        }
        if (CoreManager.getInstance().getUserManager().getSettings().isSrChannelEnabled()) {
            if (view != null) {
                // Loading is turned on before subscribing. templatesCallback then settles it
                // through updateLoadingState, or turns it off on error.
                view.setLoading(true);
            }
            subscribeSrChannels();
            CoreManager.getInstance().getRoomRepository().addListener(archivedListener);
            loadArchivedBinders();
        } else {
            if (view != null) {
                view.setLoading(false);
            }
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so it is dropped here and onViewResumed creates a
     * new one.
     */
    @Override
    public void onViewPaused() {
        Log.i("DashboardPresenter", "stopTimer");
        // Callers must pair this with a preceding onViewResumed, because timer is used without a
        // null check.
        timer.cancel();
        timer.purge();
        timer = null;
    }

    /**
     * Unregisters everything that initialize and attachView registered, and cancels subscriptions.
     * Interactors are set to null so later calls such as refreshMeetList and subscribeSrChannels
     * do nothing. The managers themselves are kept.
     */
    @Override
    public void cleanup() {
        Log.i("DashboardPresenter", "cleanup");
        if (userBinderInteractor != null) {
            userBinderInteractor.reset();
            userBinderInteractor = null;
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (connectionStatusHelper != null) {
            connectionStatusHelper.unsubscribe();
            connectionStatusHelper = null;
        }
        if (presenceManager != null) {
            presenceManager.removeBatchStatusListener(this);
        }

        if (transactionManager != null) {
            transactionManager.removeListener(this);
        }
        if (transactionProcessor != null) {
            transactionProcessor.removeListener(this);
        }

        // conversationManager is set in the same initialize step as memberManager, so one check
        // guards both removals.
        if (memberManager != null) {
            memberManager.removeMemberListener(relationListener);
            conversationManager.removePeerListener(peerBinderListener);
        }

        if (userRelationInteractor != null) {
            userRelationInteractor.cleanup();
            userRelationInteractor = null;
        }

        // Released but not set to null, so refreshChannels can still reach it after cleanup.
        if (channelRepository != null) {
            channelRepository.release();
        }

        if (srChannelListInteractor != null) {
            srChannelListInteractor.cancelChannelSubscription();
        }

        CoreManager.getInstance().getChatRepository().removeListener(channelListener);
        MyProfileInteractorImpl.getInstance().removeStateListener(this);
        CoreManager.getInstance().getBinderManager().removeGroupListener(this);
        CoreManager.getInstance().getNoteRepository().removeListener((ListListener<UserBinder>) binderListener);
        CoreManager.getInstance().getNoteRepository().removeListener((SubscriptionManager.FeedListener) binderListener);
        CoreManager.getInstance().getNotificationManager().removeListener((ListListener<UserBinder>) teamListener);
        CoreManager.getInstance().getNotificationManager().removeListener((GeneralSubscriptionManager.FeedListener) teamListener);
        CoreManager.getInstance().getRoomRepository().removeListener(archivedListener);
        MyProfileInteractorImpl.getInstance().removeTagListener(DashboardPresenter.this);
    }

    /**
     * Turns loading on only when some template applies. With no shown members, any template
     * counts. With members shown, only templates that are not unassigned-client-only count. For
     * example, members [X] and templates [t1 unassigned-client-only] give false.
     */
    private void updateLoadingState() {
        removeDeletedTemplates();
        boolean hasTemplate = false;
        if (memberItems == null || memberItems.size() == 0) {
            if (templates != null && templates.size() > 0) {
                hasTemplate = true;
            }
        } else if (templates != null) {
            // Stops at the first template that qualifies.
            for (BinderTemplate template : templates) {
                if (!template.isUnassignedClientOnly()) {
                    hasTemplate = true;
                    break;
                }
            }
        }
        if (view != null) {
            view.setLoading(hasTemplate);
        }
    }

    /**
     * Changes the list held in templates in place, which is the list the callback delivered.
     */
    private void removeDeletedTemplates() {
        if (templates != null) {
            Iterator<BinderTemplate> iter = templates.iterator();
            while (iter.hasNext()) {
                if (iter.next().isDeleted()) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Removes meets whose scheduled start time is 0 from the list passed in and returns that same
     * list. Null or empty input is returned unchanged.
     */
    private List<UserBinder> filterInstantMeets(List<UserBinder> meets) {
        if (meets == null || meets.isEmpty()) {
            return meets;
        }
        Log.d("DashboardPresenter", "filterInstantMeet meets:" + meets.size());
        Iterator<UserBinder> iter = meets.iterator();
        while (iter.hasNext()) {
            UserBinder binder = iter.next();
            if (binder.getScheduledStartTime() == 0) {
                iter.remove();
                Log.d("DashboardPresenter", "filterInstantMeet remove instant meet: " + binder);
            }
        }
        Log.d("DashboardPresenter", "filterInstantMeet meets:" + meets.size());
        return meets;
    }

    /**
     * Keeps scheduled meets that start between one calendar day before now and four calendar
     * months after now. Unscheduled meets and meets outside that window are removed from the list
     * passed in, and the same list is returned.
     */
    private List<UserBinder> filterMeetsOutOfRange(List<UserBinder> meets) {
        if (meets == null || meets.isEmpty()) {
            return meets;
        }
        Log.d("DashboardPresenter", "filterMeetOutOfTimeRange meets:" + meets.size());
        Calendar start = Calendar.getInstance();
        // Going back a day and then forward a day returns to now, so the end of the window is now
        // plus four months.
        start.add(Calendar.DAY_OF_MONTH, -1);
        long timeStart = start.getTimeInMillis();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, 4);
        long timeEnd = start.getTimeInMillis();

        Iterator<UserBinder> iter = meets.iterator();
        while (iter.hasNext()) {
            UserBinder binder = iter.next();
            // Both bounds are inclusive: a start exactly at timeStart or timeEnd is kept.
            if (binder.getScheduledStartTime() > timeEnd
                || binder.getScheduledStartTime() < timeStart
                || BinderUtil.isUnscheduled(binder)) {
                iter.remove();
                Log.d("DashboardPresenter", "filterMeetOutOfTimeRange remove instant meet: " + binder);
            }
        }
        Log.d("DashboardPresenter", "filterMeetOutOfTimeRange meets:" + meets.size());
        return meets;
    }

    /**
     * Collects one contact per shown item, preferring the relation over the binder's board user,
     * and fetches their presence. presenceManager is used without a check, so this must follow
     * initialize. On success the view re-reads its relation data.
     */
    private void queryPresenceStatus() {
        if (memberItems == null) {
            return;
        }
        List<User2> contacts = new ArrayList<>();
        for (MemberItem item : memberItems) {
            if (item.getRelation() != null) {
                contacts.add(item.getRelation());
            } else if (item.getBinder() != null) {
                contacts.add(item.getBinder().getBoardItem());
            }
        }
        presenceManager.fetchPresence(contacts, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d("DashboardPresenter", "query presence status successfully.");
                if (view != null) {
                    view.updateRelationData();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d("DashboardPresenter", "query presence status failed, code={}, msg={}", errorCode, message);
            }
        });
    }

    /**
     * A null or empty result returns before clearing, so the previous categories stay on screen.
     * Otherwise the three lists are rebuilt from scratch and every section is re-rendered.
     */
    private void refreshBinderCategories(List<UserBinder> data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        projectBinders.clear();
        groupBinders.clear();
        inboxBinders.clear();

        for (UserBinder binder : data) {
            // Archived binders are left out of every category.
            if (binder.isArchive()) {
                continue;
            }
            // Precedence is inbox, then board type 100, then standard. A binder matching none of
            // these is dropped.
            if (binder.isInbox()) {
                inboxBinders.add(binder);
            } else if (binder.isBoardType100()) {
                groupBinders.add(binder);
            } else if (binder.isStandard()) {
                projectBinders.add(binder);
            }
        }

        refreshAllLists();
    }

    /**
     * Re-renders all four sections, including ongoing meets, which have no category list of their
     * own.
     */
    private void refreshAllLists() {
        refreshGroupSection();
        handleInboxDataChange();
        handleProjectDataChange();
        handleOngoingMeetDataChange();
    }

    /**
     * The counts array is read as processing, succeeded, failed. For example, {4, 3, 1} means
     * every item has finished, so zeros are shown; {4, 2, 1} is shown as it is.
     */
    private void getProcessingInfo() {
        Log.d("DashboardPresenter", "getProcessingInfo");
        int[] counts = transactionProcessor.countStatuses();
        int processing = counts[0];
        int succeeded = counts[1];
        int failed = counts[2];
        // everything has been processed, nothing to show
        if (processing == succeeded + failed) {
            if (view != null) {
                view.updateCounts(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.updateCounts(processing, succeeded, failed);
            }
        }
    }

    private void loadQuickLinks() {
        // The defaults are computed before the fetch so that both outcomes can use them.
        List<WebApp> defaultItems = QuickLinksUtil.getQuickLinks(1);
        QuickLinksUtil.fetchAllQuickLinks(new Callback<List<WebApp>>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e("DashboardPresenter", "onError: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showMembers(defaultItems);
                }
            }

            @Override
            public void onSuccess(List<WebApp> data) {
                // Fetched links come first and the defaults are appended after them. A null result
                // is passed to the view as null, without the defaults.
                if (data != null) {
                    data.addAll(defaultItems);
                }
                if (view != null) {
                    view.showMembers(data);
                }
            }
        });
    }

    /**
     * Shared by subscribeChannels and queryItems, so whichever delivers last sets the templates.
     * An error only turns loading off and keeps the previous templates.
     */
    private Callback<List<BinderTemplate>> templatesCallback = new Callback<List<BinderTemplate>>() {
        @Override
        public void onError3(int errorCode, String message) {
            if (view != null) {
                view.setLoading(false);
            }
        }

        @Override
        public void onSuccess(List<BinderTemplate> data) {
            // The loading state is recomputed against the current members whenever templates
            // arrive.
            templates = data;
            updateLoadingState();
        }
    };

    private void subscribeSrChannels() {
        if (srChannelListInteractor != null) {
            // Both calls use the profile's binder description and the same callback, so a
            // subscription update and the initial query are handled the same way.
            srChannelListInteractor.subscribeChannels(MyProfileInteractorImpl.getInstance().getBinderDescription(), templatesCallback);
            srChannelListInteractor.queryItems(MyProfileInteractorImpl.getInstance().getBinderDescription(), templatesCallback);
        }
    }

    /**
     * Reads the room repository synchronously and shows its current contents.
     */
    private void loadArchivedBinders() {
        List<UserBinder> binders = CoreManager.getInstance().getRoomRepository().retrieve();
        if (view != null) {
            view.showRecent(binders);
        }
    }

    private BinderListener binderListener;
    private TeamListener teamListener;

    /**
     * Adds each binder to its category without checking for an existing entry or for archive
     * state. Only sections that received a binder are refreshed.
     */
    @Override
    public void onBindersLoaded(List<UserBinder> binders) {
        Log.i("DashboardPresenter", "onUserBindersCreated: " + binders);
        boolean refreshGroup = false;
        boolean refreshInbox = false;
        boolean refreshProject = false;
        // Binders that are neither inbox, board type 100 nor standard are ignored.
        for (UserBinder binder : binders) {
            if (binder.isInbox()) {
                inboxBinders.add(binder);
                refreshInbox = true;
            } else if (binder.isBoardType100()) {
                groupBinders.add(binder);
                refreshGroup = true;
            } else if (binder.isStandard()) {
                projectBinders.add(binder);
                refreshProject = true;
            }
        }
        if (refreshGroup) {
            refreshGroupSection();
        }
        if (refreshInbox) {
            handleInboxDataChange();
        }
        if (refreshProject) {
            handleProjectDataChange();
        }
    }

    @Override
    public void unsubscribe() {
        Log.d("DashboardPresenter", "unregisterConnectionStatus: ");
        if (connectionStatusHelper != null) {
            connectionStatusHelper.unsubscribe();
        }
    }

    /**
     * Brings the categories up to date for changed binders. Inbox binders are added if absent.
     * Relation binders trigger a member rebuild. Group and project binders move in or out of their
     * list according to their archive flag. After the refreshes the same list is posted on the
     * default EventBus with code 220.
     */
    @Override
    public void onBindersChanged(List<UserBinder> binders) {
        Log.i("DashboardPresenter", "onUserBindersUpdated: " + binders);
        boolean refreshRelation = false;
        boolean refreshGroup = false;
        boolean refreshInbox = false;
        boolean refreshProject = false;
        for (UserBinder binder : binders) {
            if (binder.isInbox()) {
                // The inbox is never pruned here, even for an archived binder; it is only added
                // to.
                if (!inboxBinders.contains(binder)) {
                    inboxBinders.add(binder);
                }
                refreshInbox = true;
            } else if (binder.isRelation()) {
                refreshRelation = true;
            } else if (binder.isBoardType100()) {
                // A changed group or project binder may have been archived or restored, so
                // toggleInList decides whether to add or remove it.
                toggleInList(binder, groupBinders);
                refreshGroup = true;
            } else if (binder.isStandard()) {
                toggleInList(binder, projectBinders);
                refreshProject = true;
            }
        }
        if (refreshRelation) {
            handleRelationDataChange();
        }
        if (refreshGroup) {
            refreshGroupSection();
        }
        if (refreshInbox) {
            handleInboxDataChange();
        }
        if (refreshProject) {
            handleProjectDataChange();
        }

        EventBus.getDefault().post(new ActionResult(binders, 220));
    }

    /**
     * Joins the meet by its session key. It refuses while another meet is in progress, and returns
     * before progress is shown when the key is empty. On success the meet flags are applied as
     * (true, false) and the session string goes to view.showError.
     */
    @Override
    public void joinMeet(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w("DashboardPresenter", "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d("DashboardPresenter", "joinMeet meetId" + binder.getMeetSessionKey());
        String meetId = binder.getMeetSessionKey();
        if (TextUtils.isEmpty(meetId)) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().joinMeet(meetId, new LiveMeetManager.JoinCallback() {
            @Override
            public void onJoinSuccess(String session) {
                LiveMeetManager.getInstance().applyMeetFlags(true, false);

                if (null != view) {
                    view.showError(session);
                    view.hideProgress();
                }
            }

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                if (null != view) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoinStateChanged(LiveMeetManager.JoinWaitState state) {

            }
        }, null);
    }

    /**
     * Package-private so that QueryBinderCallback can call it after fetching the binder. A binder
     * without a board user cannot be called, so the dialog is dismissed.
     */
    final void doStartAudioCall(UserBinder userBinder, UserRelation userRelation) {
        Log.d("DashboardPresenter", "doStartAudioCall()");
        BoardUser peer = userBinder.getBoardItem();
        if (peer != null) {
            String meetServiceType = CoreManager.getInstance().getUserManager().getSettings().getMeetServiceType();
            Log.d("DashboardPresenter", "doStartAudioCall: meetServiceType={}", meetServiceType);
            // With the default meet service the call starts in the app. Any other service type is
            // handed to the view together with the binder and the peer.
            if ("SERVICE_DEFAULT".equals(meetServiceType)) {
                startPeerAudioCall(userBinder, peer);
            } else {
                if (view != null) {
                    view.showMember(meetServiceType, userBinder, peer);
                    view.hideProgress();
                }
            }
        } else {
            Log.w("DashboardPresenter", "Peer is null.");
            if (view != null) {
                view.dismiss();
                view.hideProgress();
            }
        }
    }

    /**
     * view.showEmpty is called before the meet starts. Both outcomes hide progress, and success
     * applies the meet flags as (true, false) and passes the session to view.showError.
     */
    private void startScheduledMeetForBinder(UserBinder binder) {
        if (view != null) {
            view.showEmpty();
        }
        LiveMeetManager.getInstance().startMeetForBinder(binder, null,
            new LiveMeetManager.StartCallback() {
                @Override
                public void onStartSuccess(String session) {
                    LiveMeetManager.getInstance().applyMeetFlags(true, false);

                    if (view != null) {
                        view.showError(session);
                        view.hideProgress();
                    }
                }

                @Override
                public void onStartFailed(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
    }

    /**
     * Starts a chain of calls: ConfirmRelationCallback fetches the binder by the returned id, and
     * QueryBinderCallback then calls doStartAudioCall.
     */
    private void confirmRelation(UserRelation relation) {
        userRelationInteractor.confirmRelation(relation, false,
            new ConfirmRelationCallback(this, relation));
    }

    private void startPeerAudioCall(UserBinder binder, BoardUser peer) {
        MemberInviter.InviteOptions options = new MemberInviter.InviteOptions();
        // The peer is invited by SMS and not by email, with editing disabled, inside the given
        // binder.
        options.smsEnabled = true;
        options.emailEnabled = false;
        options.binder = binder;
        options.canEdit = false;
        LiveMeetManager.getInstance().startAudioCall(null, new UserContactAdapter(peer), options, new ResultCallback<Call>() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.w("DashboardPresenter", "startAudioCall() onError, errorCode={}, message={}", errCode, errMsg);
                if (view != null) {
                    // For error code 258 the view is not dismissed; progress is hidden for every
                    // error.
                    if (errCode != 258) {
                        view.dismiss();
                    }
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(Call call) {
                // The new call is registered with CallManager2 before the view is updated.
                CallManager2.getInstance().setCall(call);
                if (view != null) {
                    view.showRole(peer);
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Decides who handles a call tap, in order: the client's chat action listener, then its
     * user-added listener, then this presenter. The client delegate must be a MEPClientDelegate,
     * or the casts throw ClassCastException. In the listener branches the binder is preferred over
     * the relation, and nothing happens when both are null.
     */
    @Override
    public void startAudioCall(UserBinder binder, UserRelation relation) {
        Log.d("DashboardPresenter", "startAudioCall()");
        ChatCallbacks.UserRemovedListener chatActionListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getChatActionListener();
        if (chatActionListener != null) {
            Log.i("DashboardPresenter", "startAudioCall: didTapCall");
            if (binder != null) {
                chatActionListener.onUserRemoved(new ChatWrapper(new ChatImpl(binder)), null);
            } else {
                if (relation != null) {
                    chatActionListener.onUserRemoved(null, new UserContactAdapter(relation));
                }
            }
        } else {
            ChatCallbacks.UserAddedListener userAddedListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getUserBinderListener();
            if (userAddedListener != null) {
                Log.i("DashboardPresenter", "startAudioCall: didTapMeetNow");
                if (binder != null) {
                    userAddedListener.onUserAdded(new ChatWrapper(new ChatImpl(binder)), null);
                } else {
                    if (relation != null) {
                        userAddedListener.onUserAdded(null, new UserContactAdapter(relation));
                    }
                }
            } else {
                // Handled in the app: with no binder the relation is confirmed first to obtain
                // one; otherwise the call starts directly.
                if (view != null) {
                    view.hideLoading();
                }

                if (binder == null) {
                    Log.d("DashboardPresenter", "confirmRelation()");
                    confirmRelation(relation);
                } else {
                    doStartAudioCall(binder, relation);
                }
            }
        }
    }

    private final Comparator<UserBinder> binderComparator = (binder1, binder2) -> compareBinders(binder1, binder2);

    /**
     * Sorts by blocked state, then by the newest sort key first, then by ascending relation order
     * number when both items have a relation. Anything else compares equal, and Collections.sort
     * is stable, so such items keep their build order.
     */
    final private Comparator<MemberItem> memberComparator = new Comparator<MemberItem>() {
        @Override
        public int compare(MemberItem lhs, MemberItem rhs) {
            // blocked members are always shown last
            UserBinder lb = lhs.getBinder();
            UserBinder rb = rhs.getBinder();
            boolean lblocked = false;
            boolean rblocked = false;
            if (lb != null) {
                lblocked = BinderUtil.isBlockedBinder(lb);
            }
            if (rb != null) {
                rblocked = BinderUtil.isBlockedBinder(rb);
            }
            if (lblocked && !rblocked) {
                return 1;
            } else if (!lblocked && rblocked) {
                return -1;
            }

            // For example, keys 100 and 200 return 1, which places the right-hand item, the newer
            // one, first.
            long leftSortKey = getSortKey(lhs);
            long rightSortKey = getSortKey(rhs);
            if (leftSortKey < rightSortKey) {
                return 1;
            }
            if (leftSortKey > rightSortKey) {
                return -1;
            }
            UserRelation leftRelation = lhs.getRelation();
            UserRelation rightRelation = rhs.getRelation();
            if (leftRelation != null && rightRelation != null) {
                int leftOrder = leftRelation.getOrderNumber();
                int rightOrder = rightRelation.getOrderNumber();
                if (leftOrder > rightOrder) {
                    return 1;
                }
                if (leftOrder < rightOrder) {
                    return -1;
                }
            }
            return 0;
        }

        // The binder's last activity time takes priority over the relation's updated time; an item
        // with neither sorts as 0, after every item with a positive time.
        public long getSortKey(MemberItem item) {
            UserBinder binder = item.getBinder();
            User2 user = item.getRelation();
            if (binder != null) {
                return BinderUtil.getLastActivityTime(binder);
            }
            if (user != null) {
                return user.getUpdatedTime();
            }
            return 0;
        }
    };

    /**
     * Caching is turned on for every binder just for the duration of the sort and turned off again
     * afterwards.
     */
    private void sortMemberItems(List<MemberItem> items) {
        for (MemberItem item : items) {
            EntityBase binder = item.getBinder();
            if (binder != null) {
                binder.setCacheEnabled(true);
            }
        }
        Collections.sort(items, memberComparator);
        for (MemberItem item : items) {
            EntityBase binder = item.getBinder();
            if (binder != null) {
                binder.setCacheEnabled(false);
            }
        }
    }

    /**
     * Two separate checks for each meet: a started meet with RSVP status other than 20 is added to
     * ongoingMeets, and an unscheduled meet is removed from the list passed in. An unscheduled
     * meet can therefore still be ongoing.
     */
    private void collectOngoingMeets(List<UserBinder> meets) {
        if (meets != null) {
            Iterator<UserBinder> iterator = meets.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                    ongoingMeets.add(binder);
                }

                if (BinderUtil.isUnscheduled(binder)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A null binder counts as visible, so relations without any binder are still shown.
     */
    private boolean isVisibleBinder(UserBinder binder) {
        if (binder == null) {
            return true;
        }
        return !binder.isArchive();
    }

    /**
     * Reconciles ongoingMeets with fresh server data, using equals for membership. A listed meet
     * is removed once it is no longer started or its RSVP status is 20; an unlisted meet is added
     * when it is started and its status is not 20.
     */
    private void updateOngoingMeets(List<UserBinder> fromServer) {
        for (UserBinder item : fromServer) {
            if (ongoingMeets.contains(item)) {
                if (!item.isMeetStarted() || item.getRsvpStatus() == 20) {
                    ongoingMeets.remove(item);
                }
            } else {
                if (item.isMeetStarted() && item.getRsvpStatus() != 20) {
                    ongoingMeets.add(item);
                }
            }
        }
    }

    /**
     * Asks for meets starting from two calendar days before now up to four months ahead, a wider
     * window than the filters used for the create and update callbacks.
     */
    private void refreshMeetList() {
        Log.i("DashboardPresenter", "refreshMeetList");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -2);
        long startTime = start.getTimeInMillis();
        start.add(Calendar.DAY_OF_MONTH, 2);

        // Show 4 month's future meet
        start.add(Calendar.MONTH, 4);
        long endTime = start.getTimeInMillis();
        if (binderInteractor != null) {
            binderInteractor.getBindersInRange(startTime, endTime, new Callback<Collection<UserBinder>>() {
                @Override
                public void onSuccess(Collection<UserBinder> items) {
                    // Cleared first so the ongoing list reflects only this response. An error
                    // keeps the previous list.
                    ongoingMeets.clear();
                    ArrayList<UserBinder> result = new ArrayList<UserBinder>(items);
                    collectOngoingMeets(result);
                    handleOngoingMeetDataChange();
                    if (view != null) {
                        // The instant-meet filter runs on the list that collectOngoingMeets has
                        // already stripped of unscheduled meets.
                        List<UserBinder> binders = filterInstantMeets(result);
                        view.showFavorites(binders);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Archived and present means removed; not archived and absent means added. The other two cases
     * leave the list unchanged.
     */
    private void toggleInList(UserBinder binder, List<UserBinder> groups) {
        boolean toDelete = binder.isArchive();
        boolean exist = groups.contains(binder);
        if (exist && toDelete) {
            groups.remove(binder);
        } else if (!exist && !toDelete) {
            groups.add(binder);
        }
    }

    /**
     * Active binders come before inactive ones, then more recent activity comes first. For
     * example, two active binders with times 500 and 900 return 1, so the binder at 900 is placed
     * first.
     */
    private static int compareBinders(UserBinder binder1, UserBinder binder2) {
        boolean isLhsInactive = binder1.isInactive();
        boolean isRhsInactive = binder2.isInactive();
        if (isLhsInactive && !isRhsInactive) {
            return 1;
        }
        if (!isLhsInactive && isRhsInactive) {
            return -1;
        }
        long leftSortKey = BinderUtil.getLastActivityTime(binder1);
        long rightSortKey = BinderUtil.getLastActivityTime(binder2);
        if (leftSortKey < rightSortKey) {
            return 1;
        }
        if (leftSortKey > rightSortKey) {
            return -1;
        }
        return 0;
    }

    /**
     * As with the member sort, caching is enabled only while the list is being sorted in place.
     */
    private void sortBinders(List<UserBinder> list) {
        for (UserBinder binder : list) {
            binder.setCacheEnabled(true);
        }
        Collections.sort(list, binderComparator);
        for (UserBinder binder : list) {
            binder.setCacheEnabled(false);
        }

    }

    /**
     * Passes the live inbox list unsorted and without trimming.
     */
    private void handleInboxDataChange() {
        Log.i("DashboardPresenter", "handleInboxDataChange");
        if (view != null) {
            view.showShared(inboxBinders);
        }
    }

    /**
     * Prunes ongoingMeets in place before showing it. A meet is removed when it is not a meet, has
     * not started, has an empty display name, was dismissed at or after its start time, or is a
     * recurring occurrence whose original recurrent copy has a different id.
     */
    private void handleOngoingMeetDataChange() {
        Log.i("DashboardPresenter", "handleOngoingMeetDataChange");
        Iterator<UserBinder> iterator = ongoingMeets.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (!binder.isMeet() || !binder.isMeetStarted() || TextUtils.isEmpty(binder.getDisplayName())) {
                iterator.remove();
                continue;
            }
            // For example, dismissed at 1000 with a start at 900 is removed; dismissed at 800 with
            // a start at 900 stays, since the dismissal came before this start.
            if (binder.getDismissedTime() >= binder.getMeetStartTime()) {
                iterator.remove();
                continue;
            }
            if (binder.isRecurringMeet()) {
                EntityBase raw = binder.copyWithOriginalRecurrent();
                if (raw != null && !binder.getId().equals(raw.getId())) {
                    iterator.remove();
                }
            }
        }
        if (view != null) {
            view.showAll(ongoingMeets);
        }
    }

    private void refreshGroupSection() {
        if (view == null) {
            return;
        }
        // Returns before sorting when no view is attached, so the group order is only updated
        // while visible.
        sortBinders(groupBinders);
        int pageSize = 3;
        int available = 0;
        List<UserBinder> list = new ArrayList<>(pageSize);
        for (int i = 0; i < groupBinders.size(); i++) {
            UserBinder entity = groupBinders.get(i);
            if (i < pageSize) {
                list.add(entity);
            } else {
                // Unlike the project section, available here is the unread sum of the binders
                // beyond the first three. For example, five groups with unread counts 2 and 4 at
                // indexes 3 and 4 give three shown, hasMore true and available 6.
                available += entity.getFeedUnreadCount();
            }
        }
        boolean hasMore = groupBinders.size() > pageSize;
        view.showFiltered(list, hasMore, available);
    }

    /**
     * A meet that has not started is started, and only if no other meet is in progress. A started
     * meet is joined, and joinMeet makes the same in-progress check.
     */
    @Override
    public void viewMeet(UserBinder binder) {
        if (binder != null && binder.isMeet()) {
            if (!binder.isMeetStarted()) {
                if (LiveMeetManager.isMeetInProgress()) {
                    Log.w("DashboardPresenter", "startScheduledMeet(), meet already started!");
                    return;
                }
                Log.i("DashboardPresenter", "startScheduledMeet: peer={}", BinderUtil.getPeerEntity(binder));
                startScheduledMeetForBinder(binder);
            } else {
                joinMeet(binder);
            }
        } else {
            Log.w("DashboardPresenter", "startScheduledMeet(), the parameter is invalid!");
        }
    }

    /**
     * Deletes every ongoing meet, then hides progress and re-renders once all callbacks have
     * returned. The meets are not removed from the list here; handleOngoingMeetDataChange prunes
     * them by their state.
     */
    @Override
    public void leave() {
        if (view != null) {
            view.showProgress();
        }

        if (!ongoingMeets.isEmpty()) {
            // Counts pending deletes. For example, two meets raise it to 2, each callback lowers
            // it, and the callback that brings it to 0, success or error, finishes the operation.
            AtomicInteger count = new AtomicInteger(0);
            for (UserBinder binder : ongoingMeets) {
                count.incrementAndGet();
                binderInteractor.deleteBinder(binder, new Callback<Void>() {

                    @Override
                    public void onSuccess(Void result) {

                        if (count.decrementAndGet() <= 0) {
                            hideProgress();
                            handleOngoingMeetDataChange();
                        }

                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        if (count.decrementAndGet() <= 0) {
                            hideProgress();
                            handleOngoingMeetDataChange();
                        }
                    }
                });

            }
        } else {
            hideProgress();
            handleOngoingMeetDataChange();
        }
    }

    public void confirm() {

    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * Removes each binder from all three categories. The |= keeps track of whether any removal
     * touched each list, so only the changed sections are refreshed.
     */
    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        Log.i("DashboardPresenter", "onUserBindersDeleted: " + binders);
        boolean toggleInbox = false;
        boolean toggleGroups = false;
        boolean toggleProject = false;
        for (UserBinder binder : binders) {
            toggleInbox |= inboxBinders.remove(binder);
            toggleGroups |= groupBinders.remove(binder);
            toggleProject |= projectBinders.remove(binder);
        }
        if (toggleGroups) {
            refreshGroupSection();
        }
        if (toggleInbox) {
            handleInboxDataChange();
        }
        if (toggleProject) {
            handleProjectDataChange();
        }
    }

    /**
     * Adds started meets with RSVP status other than 20 without checking for duplicates, then
     * re-renders. The incoming list is filtered in place, dropping instant meets and meets outside
     * the window, before it is shown.
     */
    @Override
    public void onChanged2(List<UserBinder> meets) {
        Log.i("DashboardPresenter", "onMeetsCreated: " + meets);
        for (UserBinder binder : meets) {
            if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                ongoingMeets.add(binder);
            }
        }
        handleOngoingMeetDataChange();

        if (view != null) {
            List<UserBinder> filtered = filterInstantMeets(meets);
            filtered = filterMeetsOutOfRange(filtered);
            view.showArchived(filtered);
        }
    }

    /**
     * Removes the deleted meets from ongoingMeets and passes all of them to view.showUnread.
     */
    @Override
    public void onDeleted(List<UserBinder> binders) {
        Log.i("DashboardPresenter", "onMeetsDeleted: " + binders);
        for (UserBinder binder : binders) {
            ongoingMeets.remove(binder);
        }
        handleOngoingMeetDataChange();

        if (view != null) {
            view.showUnread(binders);
        }
    }

    /**
     * Reconciles the ongoing meets, then splits the incoming list in place. Meets that are
     * unscheduled or outside the window go to view.showUnread, and the rest go to view.showPinned.
     * Each call is skipped when its part is empty.
     */
    @Override
    public void onLoaded2(List<UserBinder> binders) {
        Log.i("DashboardPresenter", "onMeetsUpdated: " + binders);
        updateOngoingMeets(binders);
        handleOngoingMeetDataChange();

        // The same window as filterMeetsOutOfRange: one calendar day back to four calendar months
        // ahead.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        long timeStart = start.getTimeInMillis();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, 4);
        long timeEnd = start.getTimeInMillis();

        if (view != null && binders != null) {
            List<UserBinder> mRemove = new ArrayList<>();
            Iterator<UserBinder> iterator = binders.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (BinderUtil.isUnscheduled(binder)
                    || binder.getScheduledStartTime() > timeEnd
                    || binder.getScheduledStartTime() < timeStart) {
                    mRemove.add(binder);
                    iterator.remove();
                }
            }

            if (mRemove.size() > 0) {
                view.showUnread(mRemove);
            }

            if (binders.size() > 0) {
                view.showPinned(binders);
            }
        }
    }

    public void onMeetRoomUpdated(BinderEntity room) {
        Log.d("DashboardPresenter", "onMeetRoomUpdated");
    }

    /**
     * Any tag change may add, change or remove the QR tag, so all three tag callbacks re-scan the
     * tags.
     */
    @Override
    public void onTagAdded(Tag tag) {
        refreshQrCode();
    }

    @Override
    public void onTagChanged(Tag tag) {
        refreshQrCode();
    }

    @Override
    public void onTagRemoved(Tag tag) {
        refreshQrCode();
    }

    /**
     * Copies the transactions into a new list before categorizing them, then shows the resulting
     * groups.
     */
    public void refreshTransactions() {
        List<UserBinderTransaction> transactions = transactionManager.getAllTransactions();
        TransactionGroups state = BinderTransactionUtils.categorizeTransactions(new ArrayList<>(transactions));
        if (view != null) {
            view.showState(state);
        }
    }

    /**
     * Every transaction change, of any kind, recomputes the whole grouping.
     */
    @Override
    public void onDeleted(Collection<UserBinderTransaction> collection) {
        refreshTransactions();
    }

    @Override
    public void onCreated(Collection<UserBinderTransaction> collection) {
        refreshTransactions();
    }

    @Override
    public void onUpdated(Collection<UserBinderTransaction> collection) {
        refreshTransactions();
    }

    /**
     * Handles note repository events. New binders each fetch their quick links, and each result is
     * shown as it arrives. Removed feeds are converted to links with hidden links dropped; added
     * feeds are converted without that step.
     */
    private class BinderListener implements ListListener<UserBinder>, SubscriptionManager.FeedListener {
        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.removeFromList(collection);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            if (collection != null) {
                for (UserBinder binder : collection) {
                    // One request per binder, so a batch of new binders leads to several separate
                    // view updates.
                    QuickLinksUtil.fetchBinderQuickLinks(binder, new Callback<List<WebApp>>() {
                        @Override
                        public void onSuccess(List<WebApp> data) {
                            if (view != null) {
                                view.showStates(data);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
        }

        @Override
        public void onFeedsLoaded(List<BinderFeed> binderFeeds) {
            if (view != null) {
                view.showItems(binderFeeds);
            }
        }

        @Override
        public void onFeedsRemoved(List<BinderFeed> binderFeeds) {
            if (binderFeeds != null) {
                List<WebApp> webApps = new ArrayList<>();
                for (BinderFeed feed : binderFeeds) {
                    List<WebApp> builders = QuickLinksUtil.toQuickLinks(feed);
                    // Drops hidden links from the converted list before it is checked and merged.
                    QuickLinksUtil.removeHiddenLinks(builders);
                    if (builders != null && !builders.isEmpty()) {
                        webApps.addAll(builders);
                    }
                }

                if (view != null) {
                    view.showGuests(webApps);
                }
            }
        }

        @Override
        public void onFeedsAdded(List<BinderFeed> binderFeeds) {
            if (binderFeeds != null) {
                List<WebApp> webApps = new ArrayList<>();
                for (BinderFeed feed : binderFeeds) {
                    List<WebApp> builders = QuickLinksUtil.toQuickLinks(feed);
                    if (builders != null && !builders.isEmpty()) {
                        webApps.addAll(builders);
                    }
                }

                if (view != null) {
                    view.showStates(webApps);
                }
            }
        }
    }

    /**
     * Handles notification manager events with general feed pages. It follows the same per-binder
     * fetch pattern as BinderListener and merges converted pages for removed and reset feeds.
     */
    private class TeamListener implements ListListener<UserBinder>, GeneralSubscriptionManager.FeedListener {
        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.addToList(collection);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            if (collection != null) {
                for (UserBinder binder : collection) {
                    // Errors for individual binders are ignored, so only successful fetches reach
                    // the view.
                    GeneralFeedsUtil.fetchBinderFeeds(binder, new Callback<List<Page>>() {
                        @Override
                        public void onSuccess(List<Page> data) {
                            if (view != null) {
                                view.showUsers(data);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String message) {

                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {

        }

        @Override
        public void onFeedsRemoved(List<BinderFeed> binderFeeds) {
            if (binderFeeds != null) {
                List<Page> webApps = new ArrayList<>();
                for (BinderFeed feed : binderFeeds) {
                    List<Page> items = GeneralFeedsUtil.toFeedData(feed);
                    if (items != null && !items.isEmpty()) {
                        webApps.addAll(items);
                    }
                }
                if (view != null) {
                    view.showGroupList(webApps);
                }
            }
        }

        @Override
        public void onFeedsReset(List<BinderFeed> binderFeeds) {
            if (binderFeeds != null) {
                List<Page> webApps = new ArrayList<>();
                for (BinderFeed feed : binderFeeds) {
                    List<Page> items = GeneralFeedsUtil.toFeedData(feed);
                    if (items != null && !items.isEmpty()) {
                        webApps.addAll(items);
                    }
                }

                if (view != null) {
                    view.showUsers(webApps);
                }
            }
        }

        @Override
        public void onFeedsChanged(List<BinderFeed> binderFeeds) {
            if (view != null) {
                view.showMore(binderFeeds);
            }
        }
    }

    @Override
    public void onLoadStarted() {
        if (view != null) {
            view.onRefresh();
        }
    }

    /**
     * Called from the profile state listener. Settings are reset before the channel flags are
     * read. The main logo broadcast is sent through LocalBroadcastManager, then feeds, channels
     * and SR channels are reloaded as in attachView.
     */
    @Override
    public void onSaved() {
        AppSettings settings = CoreManager.getInstance().getUserManager().getSettings();
        settings.reset();

        Intent intent = new Intent("ACTION_SHOW_COLOR_MAIN_LOGO");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

        fetchGeneralFeeds();

        if (settings.isChannelEnabled()) {
            channelRepository.setChangeListener(binderTemplateListener);
            refreshChannels();
        }

        if (settings.isSrChannelEnabled()) {
            subscribeSrChannels();
            CoreManager.getInstance().getRoomRepository().addListener(archivedListener);
            loadArchivedBinders();
        }
    }

    @Override
    public void onLoadFinished() {
        Log.d("DashboardPresenter", "onOrgUpToDate");
    }

    /**
     * Only relation-backed items among the shown members are updated; items with only a binder
     * never match. The view refreshes only when at least one user's rank changed.
     */
    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> data) {
        if (null == data || data.isEmpty() || null == memberItems) {
            Log.e("DashboardPresenter", "onPresentitiesUpdated data or mYourTeamDataList is null or empty");
            return;
        }

        Log.i("DashboardPresenter", "PresenceData: " + data);
        List<User2> users = new ArrayList<>();
        for (MemberItem item : memberItems) {
            UserRelation relation = item.getRelation();
            if (relation != null) {
                users.add(relation);
            }
        }
        boolean refresh = updatePresence(data, users);
        if (refresh) {
            if (view != null) {
                Log.i("DashboardPresenter", "updateRelationData");
                view.updateRelationData();
            }
        }
    }

    /**
     * A plain holder for Gson; the SerializedName annotations map JSON keys such as
     * mobile_order_number onto the camel-case fields.
     */
    public class OrderedItem {
        @SerializedName("id")
        public String id;
        @SerializedName("mobile_order_number")
        public int mobileOrderNumber;
        @SerializedName("label")
        public String label;
        @SerializedName("is_customized")
        public boolean customized;
    }

    /**
     * Subscribes the callback created in attachView. unsubscribe undoes it.
     */
    @Override
    public void subscribe() {
        Log.d("DashboardPresenter", "registerConnectionStatus: ");
        if (connectionStatusHelper != null) {
            connectionStatusHelper.subscribe(connectionStatusCallback);
        }
    }

    /**
     * Posting to the main looper means updateCounts, and so the view, run on the main thread
     * whatever thread reports the progress.
     */
    @Override
    public void onProcessProgress(int processing, int succeeded, int failed) {
        Log.d("DashboardPresenter", "onProcessResult");
        new Handler(Looper.getMainLooper()).post(() -> updateCounts(processing, succeeded, failed));
    }

    /**
     * This callback and the ones that follow only log; they change no state and do not touch the
     * view.
     */
    @Override
    public void onLoadFailed() {
        Log.d("DashboardPresenter", "onUserUpgrading");
    }

    @Override
    public void onUpdated() {
        Log.d("DashboardPresenter", "onUserUpgrading");
    }

    @Override
    public void onChanged() {
        Log.d("DashboardPresenter", "onUserOrgUpdated");
    }

    @Override
    public void startCall(UserBinder binder) {
        if (view != null) {
            view.showProgress();
        }

        // The binder is wrapped in a MeetItem for joining. On success the call is registered with
        // CallManager2 before the binder is shown.
        MeetItem item = new MeetItem(binder);
        LiveMeetManager.getInstance().joinAudioCall(item, new ResultCallback<Call>() {
            @Override
            public void onSuccess(Call call) {
                Log.i("DashboardPresenter", "joinAudioCall: completed");
                CallManager2.getInstance().setCall(call);
                if (view != null) {
                    view.hideProgress();
                    view.showBinder(binder);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("DashboardPresenter", "joinAudioCall: errorCode={}, errorMsg={}", errCode, errMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onClosed() {
        Log.d("DashboardPresenter", "onUserLoadCompleted");
    }

    @Override
    public void onDeleted() {
        Log.d("DashboardPresenter", "onUserDeleted");
    }

    @Override
    public void onCancelled() {
        Log.d("DashboardPresenter", "onUserLoadCancelled");
    }

    @Override
    public void onInfoChanged(BinderEntity binder) {
        Log.d("DashboardPresenter", "onUserInfoChanged");
    }
}
