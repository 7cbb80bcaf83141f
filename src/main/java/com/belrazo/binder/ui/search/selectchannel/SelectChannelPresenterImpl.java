/*
 * Connects the fragment's BinderListView to three sources: archived-binder changes from the
 * ConversationManager, keyword search through a UserSearchController, and, when searchMode is on,
 * channel templates from the EntityListInteractor. initialize must run before showMessage or
 * cleanup, since it creates the controller. attachView registers the archived listener that
 * cleanup removes. Each callback first reports through setLoading whether more can be loaded, then
 * hands the binders to one of the view's show methods. Loaded items replace the list, created
 * items and search results are appended, updates trigger a re-filter and deletions are removed.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.text.TextUtils;

import app.binderlist.BinderActionView;
import app.binderlist.BinderListView;

import app.feed.ConversationManager;
import app.feed.RepositoryListener;

import app.timeline.BinderUsersCallback;

import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.timeline.UserSearchController;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectChannelPresenterImpl implements BinderActionView, BinderUsersCallback, RepositoryListener<UserBinder> {

    private static final String TAG = "c";

    private final ConversationManager conversationRepository;
    private final EntityListInteractor channelInteractor;
    /**
     * Comes from the fragment's "show_ACD" argument. When false, getChannelBinders returns an
     * empty collection.
     */
    private final boolean searchMode;

    private BinderListView view;
    private UserSearchController timelineSearch;

    SelectChannelPresenterImpl(ConversationManager conversationRepository, EntityListInteractor channelInteractor,
            boolean canSearch) {

        this.conversationRepository = conversationRepository;
        this.channelInteractor = channelInteractor;
        this.searchMode = canSearch;
    }

    /**
     * For each channel template with a non-empty binder id, adds the archived binder with the same
     * id. The returned collection is the one onSuccess fills; on error it is left as is and the
     * error is logged.
     */
    private Collection<UserBinder> getChannelBinders() {
        Collection<UserBinder> channalBinders = new ArrayList<>();
        if (searchMode) {
            final Collection<UserBinder> allBinders = conversationRepository.getArchivedBinders();
            channelInteractor.retrieveChannels(new Callback<List<BinderTemplate>>() {
                @Override
                public void onSuccess(List<BinderTemplate> binderTemplateList) {
                    for (BinderTemplate binderTemplate: binderTemplateList) {
                        String binderId = binderTemplate.getBinderId();
                        if (TextUtils.isEmpty(binderId)) {
                            continue;
                        }
                        for (UserBinder binder : allBinders) {
                            if (binderId.equals(binder.getBinderId())) {
                                channalBinders.add(binder);
                                // Stops at the first match, so each template contributes at most
                                // one binder.
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "retrieveChannels errorCode={} ,message={}", errorCode, errorMessage);
                }
            });

        }
        return channalBinders;
    }

    @Override
    public void initialize(Void data) {
        // The controller reports back to this presenter, so search results arrive in
        // onUsersLoaded.
        timelineSearch = new UserSearchController(this);
    }

    private void registerListener() {
        conversationRepository.addArchivedListener(this);
    }

    @Override
    public void attachView(BinderListView view) {
        this.view = view;
        // The listener is registered on every attach, and cleanup is where it is removed.
        this.registerListener();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onCreated(Collection<UserBinder> userBinders) {
        Log.d(TAG, "subscribeTimeline onInit: onCreated conversations.size() = {}", userBinders.size());
        if (view != null) {
            // setLoading is called before the show method so the footer count is already in place
            // when the adapter notifies.
            view.setLoading(conversationRepository.hasArchived());
            view.showRecentBinders(userBinders);
        }
    }

    @Override
    public void onUpdated(Collection<UserBinder> userBinders) {
        Log.d(TAG, "subscribeTimeline onInit: onUpdated conversations.size() = {}", userBinders.size());
        if (view != null) {
            view.setLoading(conversationRepository.hasArchived());
            view.showStarredBinders(userBinders);
        }
    }

    @Override
    public void onDeleted(Collection<UserBinder> userBinders) {
        Log.d(TAG, "subscribeTimeline onInit: onDeleted conversations.size() = {}", userBinders);
        if (view != null) {
            view.setLoading(conversationRepository.hasArchived());
            view.showSharedBinders(userBinders);
        }
    }

    @Override
    public void showMessage(String message) {
        Log.d(TAG, "search keyword = {}", message);
        // The cache is cleared first so the previous keyword's results are not mixed into the new
        // search.
        timelineSearch.clearCache();
        timelineSearch.search(message);
    }

    @Override
    public void cleanup() {
        timelineSearch.clearCache();
        conversationRepository.removeArchivedListener(this);
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> userBinders) {
        Log.d(TAG, "subscribeTimeline onInit: conversations conversations.size() = {}", userBinders.size());
        Collection<UserBinder> channelBinders = getChannelBinders();
        // Loaded items come first, followed by channel binders. A binder present in both lists
        // appears twice.
        ArrayList<UserBinder> favoriteBinders = new ArrayList<>(userBinders.size()+channelBinders.size());
        favoriteBinders.addAll(userBinders);
        favoriteBinders.addAll(channelBinders);
        if (view != null) {
            view.setLoading(conversationRepository.hasArchived());
            view.showFavoriteBinders(favoriteBinders);
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(int errorCode, String errorMessage) {

    }

    @Override
    public void onUsersLoaded(Collection<? extends UserBinder> userBinders) {
        Log.d(TAG, "onSearched hasMore = {}, userBinders.size() = {}", timelineSearch.hasMoreResults(),userBinders.size());
        if (view != null) {
            // During a search, the controller's hasMoreResults drives the footer row and
            // scroll-triggered loading.
            view.setLoading(timelineSearch.hasMoreResults());
            view.showRecentBinders((Collection<UserBinder>) userBinders);
        }
    }

    @Override
    public void setButtonEnabled(boolean isSearch) {
        Log.d(TAG, "loadMore isSearch = {}", isSearch);
        // The fragment passes true while searching, which calls resetSearch on the controller.
        // Otherwise it passes false, which calls clearArchive(null) on the repository.
        if (isSearch) {
            timelineSearch.resetSearch();
        } else {
            conversationRepository.clearArchive(null);

        }
    }
}
