/*
 * Drives the signed-in user's own profile screen through a BinderDetailsView. It shows the member,
 * a QR code built from the member's "qrcode_url" tag, presence, quick-link lists and counts, and
 * it runs the logout or unlink action. The constructor wires the settings interactor and the
 * presence manager. initialize registers the repository and group listeners, attachView sets the
 * view and starts the QR and presence work, and onItemLoaded starts the quick-link fetch and the
 * child presenters. Callbacks read the shared view field, which detachView nulls, and skip drawing
 * when it is null. cleanup removes the listeners added by the constructor, initialize and
 * attachView.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.resources.FeatureFlags;
import app.resources.MepClient;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.feed.ListListener;
import app.feed.PresenceManager;
import app.feed.SubscriptionManager;
import app.members.MemberCallback;
import app.members.PendingInvitesPresenter;
import app.factory.ItemFactory;
import app.search.InboxEntryPresenter;
import app.search.PositionListener;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor.StateListener;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor.TagListener;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor.PresenceData;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.AccountManager.AccountListener;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.clientgroup.BinderDetailsPresenter;
import com.belrazo.mepsdk.clientgroup.BinderDetailsView;
import com.belrazo.mepsdk.clientgroup.PresencePresenterImpl;
import com.belrazo.mepsdk.helpers.QuickLinksUtil;
import com.belrazo.mepsdk.util2.ActivityTask;
import com.belrazo.mepsdk.util2.TaskQueue;
import com.belrazo.util.Log;

import app.callback.ResultCallback;
import app.lookup.ModuleLookup;
import files.FileUtils;
import app.module.ModuleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class MyProfilePresenter implements BinderDetailsPresenter, PositionListener, MemberCallback, TagListener {
    /**
     * Set by attachView and nulled by detachView. Callbacks read it at delivery time, so results
     * that arrive after detach are dropped.
     */
    private BinderDetailsView view;
    /**
     * Created in initialize. cleanup removes these same instances, so the removal matches what was
     * registered.
     */
    private BinderListListener binderListener;
    private SubscriptionRefreshListener refreshListener;
    /**
     * Bound to the main looper; the leaveMeetSafely callbacks post logout through it so that
     * logout runs on the UI thread whatever thread reports the meet result.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Redraws the member header on load start, finish and cancel, and ignores the other state
     * events. It is registered in the constructor and removed in cleanup.
     */
    private final StateListener interactorListener = new StateListener() {
        @Override
        public void onLoadStarted() {
            if (view != null) {
                view.showItemDetail(currentUser);
            }
        }

        @Override
        public void onLoadFinished() {
            if (view != null) {
                view.showItemDetail(currentUser);
            }
        }

        @Override
        public void onLoadFailed() {

        }

        @Override
        public void onCancelled() {
            if (view != null) {
                view.showItemDetail(currentUser);
            }
        }

        @Override
        public void onSaved() {

        }

        @Override
        public void onUpdated() {

        }

        @Override
        public void onDeleted() {

        }

        @Override
        public void onInfoChanged(BinderEntity binderEntity) {

        }

        @Override
        public void onClosed() {

        }
    };

    /**
     * Shows the merged quick-link list. The local links are read synchronously before the remote
     * fetch starts. On success they are appended after the fetched items; on error only the local
     * links are shown.
     */
    private void fetchSubscriptionFeeds() {
        final List<WebApp> links = QuickLinksUtil.getQuickLinks(255);
        QuickLinksUtil.fetchAllQuickLinks(new Callback<List<WebApp>>() {
            @Override
            public void onSuccess(List<WebApp> result) {
                Log.i("MyProfile", "fetchSubscriptionFeeds: success");
                // On a null result nothing is merged and showMembers receives null.
                if (result != null) {
                    // addAll changes the returned list in place. For example, 3 fetched links and
                    // 2 local links reach the view as 5, with the fetched ones first.
                    result.addAll(links);
                }
                if (view != null) {
                    view.showMembers(result);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e("MyProfile","fetchSubscriptionFeeds: errorCode={}, message={}",errorCode, errorMsg);
                if (view != null) {
                    view.showMembers(links);
                }
            }
        });
    }

    private final PresenceManager meetManager;
    /**
     * Pushes each presence change to the view along with the current settings member. It is added
     * in attachView only when presence is enabled.
     */
    private final PresenceManager.StatusListener meetListener = new PresenceManager.StatusListener() {
        @Override
        public void onStatusChanged(PresenceData status) {
            if (view != null) {
                view.showItemResult(status, binderInteractor.getSettings());
            }
        }
    };

    private final BinderSettingsInteractor binderInteractor;
    /**
     * Taken once in the constructor from the settings interactor; header redraws reuse this same
     * object.
     */
    private final Member currentUser;
    private final PresencePresenterImpl userInfoPresenter;
    private final InboxEntryPresenter subscriptionLoader;
    private final PendingInvitesPresenter feedLoader;

    /**
     * interactorListener is registered here, before any view exists. Its null checks cover state
     * events that arrive before attachView.
     */
    MyProfilePresenter() {
        meetManager = CoreManager.getInstance().getTeamManager();

        // Must come first, because currentUser and userInfoPresenter are both derived from it on
        // the next lines.
        binderInteractor = MyProfileInteractorImpl.getInstance();
        currentUser = binderInteractor.getSettings();
        userInfoPresenter = new PresencePresenterImpl(currentUser);
        binderInteractor.addStateListener(interactorListener);

        subscriptionLoader = new InboxEntryPresenter();
        feedLoader = new PendingInvitesPresenter();

    }

    /**
     * Takes the first tag keyed "qrcode_url" and draws a QR code of its value. If the QR module is
     * missing and an installer exists, it requests the install and draws nothing;
     * onQrModuleStateChanged calls this method again once the state is INSTALLED. With no such tag
     * the cover is cleared.
     */
    private void loadQrCode() {
        Tag tag = null;
        for (Tag t : MyProfileInteractorImpl.getInstance().getTags()) {
            if ("qrcode_url".equals(t.getKey())) {
                tag = t;
                break;
            }
        }

        if (tag != null) {
            ModuleLookup lookup = (ModuleLookup) ModuleManager.getModule(ItemFactory.class);
            // When there is no installer and no module, neither branch runs and the cover is left
            // unchanged.
            if (ModuleManager.getInstaller() != null && lookup == null) {
                // the QR scanner module is installed on demand; retry once it is available
                ModuleManager.getInstaller().requestInstall("QRScanner", state -> onQrModuleStateChanged(state));
            } else if (view != null && lookup != null) {
                view.showCover(lookup.generateQrCode(tag.getValue(), 600), true);
            }
        } else if (view != null) {
            view.showCover(null, false);
        }
    }

    @Override
    public void onPositionChanged(int total) {
        if (view != null) {
            view.showCount(total);
        }
    }

    @Override
    public void onResult(int count) {
        if (view != null) {
            view.showTotal(count);
        }
    }

    @Override
    public void attachView(BinderDetailsView view) {
        this.view = view;
        // The header is drawn at once from the cached member, before any asynchronous work starts.
        view.showItemDetail(currentUser);
        loadQrCode();
        // Removing before adding keeps a single registration when attachView runs more than once.
        MyProfileInteractorImpl.getInstance().removeTagListener(this);
        MyProfileInteractorImpl.getInstance().addTagListener(this);

        // With the flag on, presence is queried once and then followed through meetListener; with
        // it off, neither happens.
        if (FeatureFlags.isPresenceEnabled()) {
            meetManager.queryPresence(currentUser, new Callback<PresenceData>() {
                @Override
                public void onSuccess(PresenceData presenceData) {
                    if (MyProfilePresenter.this.view != null) {
                        // The one-shot result is paired with the cached currentUser, while
                        // meetListener passes a fresh getSettings() value.
                        MyProfilePresenter.this.view.showItemResult(presenceData, currentUser);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.e("MyProfile", "query errorCode={}, message={}", errorCode, errorMsg);
                }
            });
            meetManager.addStatusListener(meetListener);
        }
    }

    @Override
    public Member getItem() {
        return currentUser;
    }

    /**
     * Starts the quick-link fetch, attaches userInfoPresenter to the current view, and initializes
     * both child loaders with this presenter while giving them a null view.
     */
    @Override
    public void onItemLoaded() {
        fetchSubscriptionFeeds();

        userInfoPresenter.attachView(view);

        subscriptionLoader.initialize(this);
        subscriptionLoader.attachView(null);

        feedLoader.initialize(this);
        feedLoader.attachView(null);
    }

    /**
     * Acts as the logout action. Internal apps end any running meet first and then log out; other
     * apps unlink the client instead. Progress is shown here and hidden by whichever callback ends
     * the flow.
     */
    @Override
    public void onItemChanged() {
        if (view != null) {
            view.showProgress();
        }

        if (MepClient.isInternalApp()) {
            if (LiveMeetManager.isMeetInProgress()) {
                Log.i("MyProfile", "logout: exists in-progress meeting, will end it.");
                // logout runs after the meet ends, whether leaving succeeded or failed.
                LiveMeetManager.getInstance().leaveMeetSafely(new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        mainHandler.post(() -> logout());
                    }

                    @Override
                    public void onError(MeetError error) {
                        mainHandler.post(() -> logout());
                    }
                });
            } else {
                Log.i("MyProfile", "logout: log out directly.");
                logout();
            }
        } else {
            // On success the view switches to loading and hides progress; on error only progress
            // is hidden.
            MepClient.unlink(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.showLoading();
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Asks AccountManager to log out the current account. onSwitched and onLoggedOut hide progress
     * and queue an ActivityTask that shows an account message for the affected account; the task
     * is queued only while a view is attached. onError only hides progress, and onDeleted does
     * nothing.
     */
    private void logout() {
        Log.d("MyProfile", "logoutForM0: ");
        AccountManager.getInstance().logoutCurrentAccount(new AccountListener() {
            @Override
            public void onSwitched(Account oldAccount, Account newAccount) {
                if (view != null) {
                    view.showLoading();

                    // hide progress bar
                    view.hideProgress();
                    view.hideLoading();

                    // The message needs an Activity, which this presenter does not hold, so the
                    // work is queued as an ActivityTask that receives one.
                    TaskQueue.getInstance().addTask(new ActivityTask() {
                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showAccountMessage(activity, oldAccount);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    // hide progress bar
                    view.hideProgress();
                }
            }

            @Override
            public void onLoggedOut(Account account) {
                if (view != null) {
                    view.showLoading();

                    // hide progress bar
                    view.hideProgress();

                    TaskQueue.getInstance().addTask(new ActivityTask() {
                        @Override
                        public void run(Activity activity) {
                            // clear cache directory files
                            FileUtils.clearDirectory(activity.getCacheDir());
                            // Runs after the cache directory has been cleared.
                            AccountManager.getInstance().showAccountMessage(activity, account);
                        }
                    });
                }
            }

            @Override
            public void onDeleted(Account account) {

            }
        });
    }

    /**
     * Any state other than INSTALLED is only logged. After INSTALLED, loadQrCode finds the module
     * and draws the code.
     */
    private void onQrModuleStateChanged(ModuleManager.InstallState state) {
        Log.i("MyProfile", "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        if (state == ModuleManager.InstallState.INSTALLED) {
            loadQrCode();
        }
    }

    /**
     * Any tag event re-runs loadQrCode, since the changed tag may be "qrcode_url"; for other tags
     * the same result is redrawn.
     */
    @Override
    public void onTagAdded(Tag tag) {
        loadQrCode();
    }

    @Override
    public void onTagChanged(Tag tag) {
        loadQrCode();
    }

    @Override
    public void onTagRemoved(Tag tag) {
        loadQrCode();
    }

    /**
     * The view is nulled first so that in-flight callbacks stop drawing, then the children detach.
     * Listeners stay registered until cleanup.
     */
    @Override
    public void detachView() {
        view = null;
        userInfoPresenter.detachView();
        subscriptionLoader.detachView();
        feedLoader.detachView();
    }

    /**
     * A single BinderListListener is registered twice on the note repository, once per listener
     * interface; the casts choose the role of each call, and cleanup repeats the same casts to
     * remove both.
     */
    @Override
    public void initialize(Void intentExtras) {
        userInfoPresenter.initialize(intentExtras);
        binderListener = new BinderListListener();
        CoreManager.getInstance().getNoteRepository().addListener((ListListener<UserBinder>) binderListener);
        CoreManager.getInstance().getNoteRepository().addListener((SubscriptionManager.FeedListener) binderListener);
        refreshListener = new SubscriptionRefreshListener();
        CoreManager.getInstance().getBinderManager().addGroupListener(refreshListener);
    }

    @Override
    public void cleanup() {
        binderInteractor.removeStateListener(interactorListener);
        userInfoPresenter.cleanup();

        CoreManager.getInstance().getNoteRepository().removeListener((ListListener<UserBinder>) binderListener);
        CoreManager.getInstance().getNoteRepository().removeListener((SubscriptionManager.FeedListener) binderListener);
        CoreManager.getInstance().getBinderManager().removeGroupListener(refreshListener);

        subscriptionLoader.cleanup();
        feedLoader.cleanup();

        meetManager.removeStatusListener(meetListener);
        MyProfileInteractorImpl.getInstance().removeTagListener(this);
    }

    /**
     * Any group change refetches the whole quick-link list.
     */
    private class SubscriptionRefreshListener implements AclManager.ChangeListener {

        @Override
        public void onChanged() {
            fetchSubscriptionFeeds();
        }
    }

    private class BinderListListener implements ListListener<UserBinder>, SubscriptionManager.FeedListener {

        /**
         * Fetches quick links for each created binder separately. Each success calls showAdmins
         * with that one binder's links, so with several binders the view gets one call per reply.
         * A null collection does nothing.
         */
        @Override
        public void onCreated(Collection<UserBinder> binders) {
            if (binders != null) {
                for(UserBinder binder:binders) {
                    QuickLinksUtil.fetchBinderQuickLinks(binder, new Callback<List<WebApp>>() {
                        @Override
                        public void onSuccess(List<WebApp> webApps) {
                            if (view != null) {
                                view.showAdmins(webApps);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errorMsg) {
                            Log.e("MyProfile","fetchSubscriptionFeeds errorCode={}, message={}",errorCode, errorMsg);
                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> binders) {
        }

        /**
         * Hands the deleted binders straight to showUsers.
         */
        @Override
        public void onDeleted(Collection<UserBinder> binders) {
            if (view != null) {
                view.showUsers(binders);
            }
        }

        @Override
        public void onFeedsLoaded(List<BinderFeed> feeds) {
            if (view != null) {
                view.showContacts(feeds);
            }
        }

        /**
         * Collects quick links from the removed feeds after dropping hidden links, and shows them
         * as admins. Empty per-feed lists add nothing; for example, feeds yielding 2 and 0 links
         * produce a list of 2. A null feeds list draws nothing.
         */
        @Override
        public void onFeedsRemoved(List<BinderFeed> feeds) {
            if (feeds != null) {
                List<WebApp> links = new ArrayList<>();
                for (BinderFeed feed: feeds) {
                    List<WebApp> l = QuickLinksUtil.toQuickLinks(feed);
                    QuickLinksUtil.removeHiddenLinks(l);
                    if (l != null && !l.isEmpty()) {
                        links.addAll(l);
                    }
                }

                if (view != null) {
                    view.showAdmins(links);
                }
            }
        }

        /**
         * Same collection as onFeedsRemoved, except that hidden links are not filtered and the
         * result goes to showPending.
         */
        @Override
        public void onFeedsAdded(List<BinderFeed> feeds) {
            if (feeds != null) {
                List<WebApp> links = new ArrayList<>();
                for (BinderFeed feed: feeds) {
                    List<WebApp> l = QuickLinksUtil.toQuickLinks(feed);
                    if (l != null && !l.isEmpty()) {
                        links.addAll(l);
                    }
                }

                if (view != null) {
                    view.showPending(links);
                }
            }
        }
    }
}
