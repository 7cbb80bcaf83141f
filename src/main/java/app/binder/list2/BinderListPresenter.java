/*
 * Builds the list of binders a user may pick as a target, keeps it sorted, and hands the pick to
 * the rest of the app as an ActionResult posted on the EventBus. initialize(Void) must run before
 * attachView, because attachView registers binderListener with the session manager obtained there.
 * The four-argument initialize sets the filter state that filterBinders reads. Binders arrive
 * either through binderListener callbacks or through user-search results in onUsersLoaded, and
 * every batch passes through filterBinders before it joins the shared binders list. When templates
 * are enabled, repository binders that match channel templates from the interactor are added too.
 */
package app.binder.list2;

import android.os.Bundle;
import android.text.TextUtils;

import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.RepositoryListener;
import app.feed.model.ActionResult;
import app.timeline.BinderUsersCallback;
import app.ui.BasePresenter;

import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.ChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.timeline.UserSearchController;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The binders list is the one in-memory model that both the repository path and the search path
 * write into, and every setListItems call receives that same list instance.
 */
public class BinderListPresenter extends BasePresenter<BinderListView, Void> implements
        SelectBinderPresenter, BinderUsersCallback {
    private static final String TAG = "e";
    private ConversationManager binderManager;
    private List<UserBinder> binders = new ArrayList<>();
    private Comparator<UserBinder> binderComparator = (binder1, binder2) -> compareBinders(binder1, binder2);
    private UserSearchController userSearchController;
    private EntityListInteractor binderInteractor;
    /**
     * When false, filterBinders drops the binder whose board id equals currentBinderId. With the
     * default empty id, nothing is dropped and no binder sorts as current.
     */
    private boolean includeCurrent = false;
    private String currentBinderId = "";
    private boolean showFlowConversations = true;
    /**
     * Passed to removeReadOnlyBinders. In onItemsLoaded, the values 115 and 180 also skip the
     * template-channel lookup.
     */
    private int actionType = 0;

    private boolean isInteractorAvailable() {
        // Templates are used only when both the current user and the profile settings allow them.
        // initialize, loadBinders and onItemsLoaded each check this again.
        return CoreManager.getInstance().getUserManager().getCurrentUser().isTemplateEnabled() && MyProfileInteractorImpl.getInstance().getSettings().isTemplateAllowed();
    }

    /**
     * Shared refresh for the repository path: hides loading, takes has-more from
     * binderManager.hasArchived, sorts in place, then pushes the list. With no view attached
     * nothing is sorted or shown.
     */
    private void updateView() {
        if (view != null) {
            view.hideLoading();
            view.setHasMore(binderManager.hasArchived());
            Collections.sort(binders, binderComparator);
            view.setListItems(binders);
        }
    }

    /**
     * Puts the current binder first, then sorts by activity time descending, then by display name
     * ignoring case. A null name on either side leaves the pair equal. Activity time is
     * lastFeedTime, or updatedTime when lastFeedTime is not positive. For example, with o1 at feed
     * 0 and updated 500, and o2 at feed 300, t1 = 500 and t2 = 300, so o1 sorts first.
     */
    private int compareBinders(UserBinder o1, UserBinder o2) {
        if (isCurrentBinder(o1)) {
            return -1;
        }
        if (isCurrentBinder(o2)) {
            return 1;
        }
        long t1 = o1.getLastFeedTime() > 0 ? o1.getLastFeedTime() : o1.getUpdatedTime();
        long t2 = o2.getLastFeedTime() > 0 ? o2.getLastFeedTime() : o2.getUpdatedTime();
        if (t1 > t2) {
            return -1;
        }
        if (t1 < t2) {
            return 1;
        }
        String name1 = BinderUtil.getDisplayName(o1);
        String name2 = BinderUtil.getDisplayName(o2);
        if (name1 != null && name2 != null) {
            return name1.compareToIgnoreCase(name2);
        }
        return 0;
    }

    /**
     * Copies userBinders, then appends every local binder whose board id equals a template's
     * binder id. A local binder that matches two templates is appended twice. If either lookup
     * list is null, the plain copy is returned.
     */
    private List<UserBinder> mergeBinders(List<UserBinder> userBinders,
                                          List<BinderTemplate> binderTemplates,
                                          List<UserBinder> localBinders) {
        List<UserBinder> result = new ArrayList<>(userBinders);
        if (binderTemplates == null || localBinders == null) {
            return result;
        }
        for (BinderTemplate template : binderTemplates) {
            for (UserBinder binder : localBinders) {
                if (Objects.equals(template.getBinderId(), binder.getBoardId())) {
                    result.add(binder);
                }
            }
        }
        return result;
    }

    private RepositoryListener<UserBinder> binderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            // Removal keeps the remaining order, so the list is pushed without re-sorting. If no
            // view is attached, the event leaves the list untouched.
            if (view != null) {
                binders.removeAll(collection);
                view.setHasMore(binderManager.hasArchived());
                view.setListItems(binders);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            binders.addAll(filterBinders(collection));
            updateView();
        }

        // Updates are ignored, so a changed binder keeps its old position until the next full
        // load.
        @Override
        public void onUpdated(Collection<UserBinder> collection) {
        }

        @Override
        public void onItemsLoaded(Collection<UserBinder> collection) {
            binders.clear();
            binders.addAll(filterBinders(collection));
            // For action types 115 and 180, or when templates are disabled, the filtered batch is
            // shown as is. Otherwise channel templates are fetched first, and the view is
            // refreshed only from the callback, on success and on error alike.
            if (!isInteractorAvailable() || actionType == 115
                    || actionType == 180) {
                updateView();
            } else {
                if (binderInteractor != null) {
                    binderInteractor.retrieveChannels(new Callback<List<BinderTemplate>>() {
                        @Override
                        public void onSuccess(List<BinderTemplate> binderTemplates) {
                            // Keeps non-deleted chat-repository binders whose board id matches a
                            // returned template. The local binders list shadows the presenter
                            // field.
                            List<UserBinder> userBinders = CoreManager.getInstance().getChatRepository().retrieve();
                            List<UserBinder> binders = new ArrayList<>();
                            if (binderTemplates != null && userBinders != null) {
                                for (BinderTemplate template : binderTemplates) {
                                    for (UserBinder binder : userBinders) {
                                        if (Objects.equals(template.getBinderId(), binder.getBoardId())) {
                                            if (!binder.isDeleted()) {
                                                binders.add(binder);
                                            }
                                        }
                                    }
                                }
                                binders = filterBinders(binders);
                                // The matches go through the same filtering and are appended to
                                // the presenter's list; updateView then sorts the combined list.
                                BinderListPresenter.this.binders.addAll(binders);
                            }
                            updateView();
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            updateView();
                        }
                    });
                }
            }
        }
    };

    /**
     * Removes in place every binder that is not editable (see hasEditPermission) or is blocked.
     * For action types 124 and 125, upload-restricted binders are removed as well: with actionType
     * 124 such a binder is dropped, and with actionType 0 it stays. A null collection is only
     * logged.
     */
    public static void removeReadOnlyBinders(Collection<UserBinder> binders,
                                             int actionType) {
        if (binders == null) {
            Log.w(TAG, "removeReadOnlyBinders: ignored!");
            return;
        }

        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (hasEditPermission(binder) && !BinderUtil.isBlockedBinder(binder)) {
                if (actionType != 124 && actionType != 125 || !BinderUtil.isUploadRestricted(binder)) {
                    continue;
                }
            }
            it.remove();
        }
    }

    /**
     * Removes at most the first binder whose board id equals binderId. A null collection or an
     * empty id leaves everything as is.
     */
    public static void removeCurrentBinder(Collection<UserBinder> binders, String binderId) {
        if (binders == null || TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "removeCurrentBinder: ignored!");
            return;
        }

        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (!TextUtils.isEmpty(binderId) && TextUtils.equals(binder.getBoardId(), binderId)) {
                it.remove();
                break;
            }
        }
    }

    public static void removeFlowConversationBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            Log.w(TAG, "removeFlowConversationBinders: ignored!");
            return;
        }

        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (binder.isWorkflow()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the given list merged with chat-repository binders that match the fetched templates.
     * On error the callback still gets onSuccess, with a copy of the unmerged list.
     */
    private void fetchBindersWithInteractor(List<UserBinder> binders,
                                            Callback<List<UserBinder>> callback) {
        if (binderInteractor != null) {
            binderInteractor.retrieveChannels(new Callback<List<BinderTemplate>>() {
                @Override
                public void onSuccess(List<BinderTemplate> binderTemplates) {
                    List<UserBinder> userBinders = CoreManager.getInstance().getChatRepository().retrieve();
                    List<UserBinder> userBinders1 = mergeBinders(binders, binderTemplates, userBinders);
                    if (callback != null) {
                        callback.onSuccess(userBinders1);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onSuccess(new ArrayList<>(binders));
                    }
                }
            });
        }
    }

    /**
     * Works on a copy, so the caller's collection is not altered. It drops the current binder
     * first, then read-only binders, then workflow binders. A null input yields an empty list.
     */
    private List<UserBinder> filterBinders(Collection<UserBinder> binders) {
        List<UserBinder> result = new ArrayList<>();
        if (binders != null) {
            result.addAll(binders);
            if (!includeCurrent) {
                removeCurrentBinder(result, currentBinderId);
            }
            removeReadOnlyBinders(result, actionType);
            if (!showFlowConversations) {
                removeFlowConversationBinders(result);
            }
        }
        return result;
    }

    public static boolean hasEditPermission(UserBinder binder) {
        return binder != null && BinderUtil.canWrite(binder) && !binder.isArchived();
    }

    private boolean isCurrentBinder(UserBinder binder) {
        if (TextUtils.isEmpty(currentBinderId)) {
            return false;
        }
        return TextUtils.equals(currentBinderId, binder.getBoardId());
    }

    /**
     * Filtering state applies only to batches filtered after this call, so it should be set before
     * loading starts.
     */
    @Override
    public void initialize(boolean includeCurrent, String currentBinderId, boolean showFlowConversations, int actionType) {
        this.includeCurrent = includeCurrent;
        this.currentBinderId = currentBinderId;
        this.showFlowConversations = showFlowConversations;
        this.actionType = actionType;
    }

    @Override
    public void onComplete() {
        if (view != null) {
            view.showLoading();
        }
    }

    /**
     * Returns the archived list through the callback, merged with template binders when templates
     * are enabled. It does not touch the presenter's list or the view.
     */
    @Override
    public void loadBinders(Callback<List<UserBinder>> callback) {
        List<UserBinder> userBinderList = binderManager.getArchivedList();
        if (!isInteractorAvailable()) {
            if (callback != null) {
                callback.onSuccess(userBinderList);
            }
        } else {
            fetchBindersWithInteractor(userBinderList, callback);
        }
    }

    @Override
    public void loadMore() {
        binderManager.clearArchive(null);
    }

    /**
     * Nulling binderInteractor makes any later template fetch skip silently.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        binderManager.removeArchivedListener(binderListener);
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    /**
     * The interactor is created only if templates are allowed at this moment. Later availability
     * checks do not create it.
     */
    @Override
    public void initialize(Void aVoid) {
        binderManager = CoreManager.getInstance().getSessionManager();
        userSearchController = new UserSearchController(this);
        if (isInteractorAvailable()) {
            binderInteractor = new ChannelListInteractorImpl();
            binderInteractor.init(MyProfileInteractorImpl.getInstance().getBinderDescription(), null);
        }
    }

    /**
     * Removing first keeps repeated calls, from attachView and from each collapsed search, from
     * registering the listener more than once.
     */
    @Override
    public void onSearchCollapsed() {
        binderManager.removeArchivedListener(binderListener);
        binderManager.addArchivedListener(binderListener);
    }

    @Override
    public void attachView(BinderListView binderListView) {
        super.attachView(binderListView);
        view.showLoading();
        onSearchCollapsed();
    }

    /**
     * A remote search only resets the controller and keeps the current list. A local search clears
     * the list and the view, drops cached results, and starts a query whose results arrive in
     * onUsersLoaded.
     */
    @Override
    public void search(String text, boolean searchRemotely) {
        if (searchRemotely) {
            userSearchController.resetSearch();
            return;
        }

        if (view != null) {
            binders.clear();
            view.setListItems(binders);
        }
        userSearchController.clearCache();
        userSearchController.search(text);
    }

    /**
     * Each page of results is filtered and appended, so pages accumulate until search clears the
     * list. Here has-more comes from the search controller, not from binderManager.
     */
    @Override
    public void onUsersLoaded(Collection<? extends UserBinder> binders) {
        List<UserBinder> userBinders = new ArrayList<>();
        userBinders.addAll(binders);
        this.binders.addAll(filterBinders(userBinders));
        Collections.sort(this.binders, binderComparator);
        if (view != null) {
            view.hideLoading();
            view.setHasMore(userSearchController.hasMoreResults());
            view.setListItems(this.binders);
        }
    }

    @Override
    public void onError(int i, String s) {

    }

    /**
     * extraArgs must be non-null. Its action_id (0 if absent) and the binder form the
     * ActionResult, the whole bundle travels along as its tag, and the result is posted on the
     * default EventBus.
     */
    @Override
    public void forwardBinder(UserBinder binder, Bundle extraArgs) {
        if (binder == null) {
            Log.w(TAG, "onBoardSelected: invalid binder!");
            return;
        }

        ActionResult result = new ActionResult(binder, extraArgs.getInt("action_id"));
        result.setTag(extraArgs);
        EventBus.getDefault().post(result);
    }
}
